/*
 * Stand-in for the app's backends, which can't be reached here: one local server program
 * (JDK com.sun.net.httpserver + Gson) with one HttpServer per backend on 127.0.0.1, at the
 * ports that the client resources name. Each backend keeps what is posted and answers from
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

    public static final String HOST = "127.0.0.1";

    private static final List<HttpServer> servers = new ArrayList<>();

    private StandInServer() {
    }

    /** Opens every backend once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (!servers.isEmpty()) {
            return;
        }
        try {
            // One line per backend (port from COORD.md).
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
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /** Binds one backend's handler to 127.0.0.1:port; also for HttpsServer users via add(). */
    static void serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        add(server, handler);
    }

    /** Registers an already created server (e.g. an HttpsServer) and starts it. */
    static void add(HttpServer server, HttpHandler handler) {
        server.createContext("/", Http.guard(handler));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-" + server.getAddress().getPort());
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
        System.out.println("stand-in backends listening on " + HOST + " (" + servers.size() + " ports); Ctrl-C stops");
        Thread.currentThread().join();
    }
}
