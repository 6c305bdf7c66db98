/*
 * Part of the stand-in backends (see StandInServer): TLS for backend K, the one call a client makes
 * over hard-coded https (PelvizoWebClient.getDynamicToC to 127.0.0.25:443). At start the JDK's
 * keytool makes a fresh self-signed RSA key pair for that address (kept in memory only); the server
 * serves with it, and this JVM is made to trust it besides the JDK's own CAs: the default
 * SSLContext and HttpsURLConnection's default socket factory, which Volley's HurlStack uses
 * (under Robolectric too, since java.net and javax.net come from the host JDK there).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class StandInTls {

    private StandInTls() {
    }

    /** An unstarted HttpsServer on the TLS backend's address, port 443, with a new key that this JVM now trusts. */
    static HttpsServer server(int port) throws IOException {
        try {
            char[] pass = UUID.randomUUID().toString().toCharArray();
            KeyStore keys = newKeyPair(pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, new SecureRandom());
            trust((X509Certificate) keys.getCertificate("stand-in"));
            HttpsServer server = HttpsServer.create(new InetSocketAddress(StandInServer.address(port), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("stand-in TLS key: " + e, e);
        }
    }

    /** keytool -genkeypair into a temporary PKCS12 file, read back and deleted. */
    private static KeyStore newKeyPair(char[] pass) throws IOException, GeneralSecurityException, InterruptedException {
        Path dir = Files.createTempDirectory("stand-in-tls");
        Path file = dir.resolve("key.p12");
        try {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=" + StandInServer.address(18443) + ", O=Stand-in backends",
                    "-ext", "SAN=ip:" + StandInServer.address(18443) + ",dns:localhost", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, pass);
            }
            return ks;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    /** Default SSLContext and HttpsURLConnection factory: the JDK's CAs plus this certificate. */
    private static void trust(X509Certificate cert) throws GeneralSecurityException, IOException {
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
        own.load(null, null);
        own.setCertificateEntry("stand-in", cert);
        TrustManagerFactory ours = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        ours.init(own);
        X509TrustManager first = (X509TrustManager) ours.getTrustManagers()[0];
        X509TrustManager second = (X509TrustManager) jdk.getTrustManagers()[0];
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                second.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    first.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    second.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return second.getAcceptedIssuers();
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{both}, new SecureRandom());
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }
}
