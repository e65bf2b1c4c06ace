// Part of the stand-in for the app's servers (stubs/server): entry point, start/stop, and the HTTP API on 8080.
package standin.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.server.State.Account;

/**
 * Stands in for the app's servers on 127.0.0.1: XMPP on 5222, the HTTP API on 8080, an S3-compatible store on 8081.
 * Alone: java -cp target/test-classes standin.server.StandInServer (runs until killed).
 * In tests: StandInServer.start(), StandInServer.lastSmsCode(phone), StandInServer.stop().
 */
public final class StandInServer {

    public static final int XMPP_PORT = 5222;
    public static final int HTTP_PORT = 8080;
    public static final int S3_PORT = 8081;

    private static StandInServer running;

    private final State state = new State();
    private XmppServer xmpp;
    private HttpServer api;
    private HttpServer s3;
    private S3Store store;
    private ExecutorService httpThreads;

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
        new CountDownLatch(1).await();
    }

    /** Starts all three services with empty state; does nothing when already running. */
    public static synchronized void start() throws IOException {
        if (running != null) {
            return;
        }
        StandInServer server = new StandInServer();
        try {
            server.open();
        } catch (IOException e) {
            server.close();
            throw e;
        }
        running = server;
        log("running: xmpp 127.0.0.1:" + XMPP_PORT + ", http :" + HTTP_PORT + ", s3 :" + S3_PORT + " (objects in " + server.store + ")");
    }

    /** Closes every socket and thread and drops all state. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
            log("stopped");
        }
    }

    public static synchronized boolean isRunning() {
        return running != null;
    }

    /** The last verification code sent to this phone (by SMS or call), null if none. */
    public static String lastSmsCode(String phone) {
        StandInServer server;
        synchronized (StandInServer.class) {
            server = running;
        }
        if (server == null) {
            return null;
        }
        synchronized (server.state) {
            return server.state.lastCodes.get(State.digits(phone));
        }
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private void open() throws IOException {
        httpThreads = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in http");
                t.setDaemon(true);
                return t;
            }
        });
        xmpp = new XmppServer(state, XMPP_PORT);
        store = new S3Store(Files.createTempDirectory("standin-s3").toFile());
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        api.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    api(ex);
                } finally {
                    ex.close();
                }
            }
        });
        api.setExecutor(httpThreads);
        api.start();
        s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", S3_PORT), 0);
        s3.createContext("/", store);
        s3.setExecutor(httpThreads);
        s3.start();
    }

    private void close() {
        if (xmpp != null) {
            xmpp.stop();
        }
        if (api != null) {
            api.stop(0);
        }
        if (s3 != null) {
            s3.stop(0);
        }
        if (httpThreads != null) {
            httpThreads.shutdownNow();
        }
        if (store != null) {
            store.clear();
        }
    }

    // ---- HTTP API (GET)

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int status;
        byte[] body = new byte[0];
        String type = "text/plain; charset=utf-8";
        synchronized (state) {
            if (path.equals("/api/get_jid")) {
                Account a = state.account(q.get("jid"));
                status = a == null ? 404 : 200;
                body = text(a == null ? "" : state.jid(a));
            } else if (path.startsWith("/api/getAvatar/")) {
                Account a = state.account(path.substring("/api/getAvatar/".length()));
                String photo = a == null ? null : State.vcardPhoto(a.vcard);
                try {
                    body = photo == null ? new byte[0] : Base64.getMimeDecoder().decode(photo);
                } catch (IllegalArgumentException e) {
                    body = new byte[0];
                }
                status = body.length == 0 ? 404 : 200;
                if (status == 200) {
                    Xml photoType = a.vcard.child("PHOTO").child("TYPE");
                    type = photoType == null ? "image/jpeg" : photoType.text();
                }
            } else if (path.equals("/stub/sms_code")) {
                String code = state.lastCodes.get(State.digits(q.get("phone")));
                status = code == null ? 404 : 200;
                body = text(code == null ? "" : code);
            } else if (!q.containsKey("key")) {
                status = path.equals("/jid") || path.equals("/reset_password") || path.startsWith("/invite") ? 403 : 404;
            } else if (path.equals("/jid")) {
                Account a = state.byEmail(q.get("email"));
                status = 200;
                body = text(a == null ? "" : state.jid(a));
            } else if (path.equals("/reset_password")) {
                Account a = state.account(q.get("jid"));
                status = a == null ? 404 : 200;
                // No mail goes out: a password reset only writes this log line and answers with an
                // empty 200.
                if (a != null) {
                    log("password reset mail for " + a.user + " sent to " + a.email());
                }
            } else if (path.equals("/invite/") || path.equals("/invite")) {
                Account from = state.account(q.get("jid"));
                String email = q.get("email");
                Account existing = state.byEmail(email);
                if (from == null || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    status = 500;
                } else if (existing != null) {
                    status = 409;
                    body = text(state.jid(existing));
                } else {
                    // Likewise nothing is mailed to the invited address: the invitation is only
                    // logged.
                    status = 200;
                    log("invitation from " + from.user + " sent to " + email);
                }
            } else {
                status = 404;
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Query parameters; a literal '+' stays a plus (phones and e-mail addresses carry it). */
    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"));
        }
        return map;
    }
}
