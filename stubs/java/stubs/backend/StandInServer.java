/*
 * Stand-in for the app's backends, which can't be reached here: one local server program
 * (JDK com.sun.net.httpserver + Gson) with one HttpServer per backend, each on its own loopback
 * address (the port-less hosts that the client resources name, see address()). Each backend keeps what is posted and answers from
 * that state and from the small data files in stubs/resources/backend/.
 * Start it from the app/tests with StandInServer.start(), or by hand with main().
 */
package stubs.backend;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static final List<HttpServer> servers = new ArrayList<>();

    private StandInServer() {
    }

    /** Opens every backend once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (!servers.isEmpty()) {
            return;
        }
        try {
            // One line per backend; address() turns its number into its loopback address.
            serve(18081, new VadbBackend());           // A VADB (profiles, garage, B2C services)
            serve(18082, new OAuthBackend());          // B OAuth
            serve(18083, new OssBackend());            // D OSS scheduling
            serve(18084, new SendEmailBackend());      // E send e-mail, nearest dealer
            serve(18085, new BrandBackend());          // F dealers, dealer info, recall PDF
            serve(18086, new TweddleBackend('G'));   // G Tweddle toolbox
            serve(18087, new TweddleBackend('H'));   // H Tweddle MSM assets
            serve(18088, new TweddleBackend('I'));   // I Tweddle Azure
            serve(18089, new TweddleBackend('J'));   // J MSXI vehicle kit
            serve(18090, new MoparWebBackend());       // L Mopar web
            serve(18091, new NextGenBackend());        // M NextGen
            serve(18092, new GeocodeBackend());        // N Google geocode
            serve(18093, new AutobodyBackend());       // P autobody locator
            add(StandInTls.server(18443), new TweddleBackend('K')); // K vehicle-kit ToC over TLS
        } catch (java.net.BindException e) {
            // Another copy of these classes (a second Robolectric sandbox of this JVM) or a
            // server started by hand already serves these addresses.
            stop();
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /**
     * The loopback address of the backend known by its number (18081 to 18093, and 18443 for the
     * one over TLS): 127.0.0.11 to 127.0.0.23, and 127.0.0.25. Android's Uri.Builder encodes a ':'
     * in an authority, so the resources name hosts without a port and each backend listens on the
     * scheme's default port (80, or 443) of its own address.
     */
    static String address(int backend) {
        return "127.0.0." + (backend == 18443 ? 25 : backend - 18070);
    }

    /** Binds one backend's handler to its address, port 80; also for HttpsServer users via add(). */
    static void serve(int backend, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address(backend), 80), 0);
        add(server, handler);
    }

    /** Registers an already created server (e.g. an HttpsServer) and starts it. */
    static void add(HttpServer server, HttpHandler handler) {
        server.createContext("/", Http.guard(handler));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-" + server.getAddress().getAddress().getHostAddress());
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backends listening on " + servers.size() + " addresses, 127.0.0.11 to 127.0.0.25; Ctrl-C stops");
        Thread.currentThread().join();
    }
}
