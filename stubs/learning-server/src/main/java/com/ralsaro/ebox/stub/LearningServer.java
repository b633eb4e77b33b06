/*
 * Stand-in for the learning server (not the real server).
 * Starts the HTTP (80) and HTTPS (443) listeners, makes the self-signed key pair with the JDK's
 * keytool when it is missing, checks the login cookie and hands each request to its route in Api.
 *
 * Usage: java -jar stubs/learning-server/target/learning-server.jar [baseDir]
 *   baseDir (optional) holds data/data.json and data/templates/; default: the jar folder's parent.
 *   Optional system properties: -Dstub.httpPort=80 -Dstub.httpsPort=443
 */
package com.ralsaro.ebox.stub;

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public final class LearningServer {
    static final String STORE_PASSWORD = "changeit";
    static final String SESSION_EXPIRED = "Session expired, please login again";

    /** A login: the id handed out as JSESSIONID, its user and the keep-alive count. */
    record Login(String id, Data.User user, AtomicInteger livePings) {}

    interface Handler { void handle(Req r) throws Exception; }

    enum Auth { NONE, JSON, BYTES }

    record Route(String method, String[] pattern, Auth auth, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    void route(String method, String pattern, Auth auth, Handler h) {
        routes.add(new Route(method, pattern.split("/", -1), auth, h));
    }

    Login newLogin(Data.User user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        Login l = new Login(HexFormat.of().withUpperCase().formatHex(b), user, new AtomicInteger());
        logins.put(l.id(), l);
        return l;
    }

    void endLogin(String id) {
        logins.remove(id);
    }

    public static void main(String[] args) throws Exception {
        Path jarDir = jarDir();
        Path baseDir = args.length > 0 ? Paths.get(args[0]).toAbsolutePath() : jarDir.getParent();
        Data data = Data.load(baseDir.resolve("data"));
        LearningServer server = new LearningServer();
        new Api(data, server).register();

        Path keystore = jarDir.resolve("stub-keystore.p12");
        ensureKeys(jarDir, keystore);
        SSLContext ssl = sslContext(keystore);

        int httpPort = Integer.getInteger("stub.httpPort", 80);
        int httpsPort = Integer.getInteger("stub.httpsPort", 443);
        ExecutorService pool = Executors.newFixedThreadPool(16);
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", server::dispatch);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("data: " + baseDir.resolve("data"));
        System.out.println("HTTP on port " + httpPort + ", HTTPS on port " + httpsPort);
        System.out.println("truststore: " + jarDir.resolve("stub-truststore.p12") + " (password " + STORE_PASSWORD
                + "), PEM: " + jarDir.resolve("stub-cert.pem"));
        System.out.println("learning-server stand-in ready");
    }

    private static Path jarDir() throws Exception {
        Path p = Paths.get(LearningServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return p.toAbsolutePath().getParent(); // target/learning-server.jar or target/classes -> target/
    }

    /** Creates key pair, truststore and PEM with keytool unless all three are there already. */
    private static void ensureKeys(Path dir, Path keystore) throws IOException, InterruptedException {
        Path truststore = dir.resolve("stub-truststore.p12");
        Path pem = dir.resolve("stub-cert.pem");
        if (Files.exists(keystore) && Files.exists(truststore) && Files.exists(pem)) return;
        Files.createDirectories(dir);
        for (Path p : List.of(keystore, truststore, pem)) Files.deleteIfExists(p);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String ks = keystore.toString(), pw = STORE_PASSWORD;
        keytool(keytool, "-genkeypair", "-alias", "learning", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=learning.example",
                "-ext", "SAN=dns:learning.example,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks, "-storepass", pw, "-keypass", pw);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "learning", "-keystore", ks, "-storepass", pw,
                "-file", pem.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "learning", "-file", pem.toString(),
                "-storetype", "PKCS12", "-keystore", truststore.toString(), "-storepass", pw);
    }

    private static void keytool(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", Arrays.asList(cmd).subList(0, 2)) + "\n" + out);
        }
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void dispatch(HttpExchange ex) {
        Req r = null;
        try {
            r = Req.read(ex);
            handle(r);
        } catch (Req.Fail f) {
            try {
                // byte downloads answer a failed lookup with 404 rather than a JSON error saved as a file
                if (r.status == 0) r.json(f.code == 200 && r.bytes ? 404 : f.code, Req.error(f.getMessage()));
            } catch (IOException ignored) {
                // the client went away
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (r != null && r.status == 0) r.json(500, Req.error("Stand-in server error: " + t));
            } catch (IOException ignored) {
                // the answer was already (partly) sent
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> "
                    + (r == null ? "?" : r.status));
            ex.close();
        }
    }

    private void handle(Req r) throws Exception {
        String[] parts = r.path.split("/", -1);
        boolean pathKnown = false;
        for (Route route : routes) {
            List<String> args = match(route.pattern(), parts);
            if (args == null) continue;
            pathKnown = true;
            if (!route.method().equals(r.method)) continue;
            r.args = args;
            r.bytes = route.auth() == Auth.BYTES;
            if (route.auth() != Auth.NONE) {
                String sid = r.cookie("JSESSIONID");
                r.login = sid == null ? null : logins.get(sid);
                if (r.login == null) {
                    r.json(route.auth() == Auth.BYTES ? 401 : 200, Req.error(SESSION_EXPIRED));
                    return;
                }
            }
            route.handler().handle(r);
            return;
        }
        if (pathKnown) r.json(405, Req.error(r.method + " is not supported for " + r.path));
        else r.json(404, Req.error("Not found: " + r.path));
    }

    /** The path parts matched by "*" segments, or null when the path does not fit the pattern. */
    private static List<String> match(String[] pattern, String[] parts) {
        if (pattern.length != parts.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (pattern[i].equals("*")) {
                if (parts[i].isEmpty()) return null;
                args.add(parts[i]);
            } else if (!pattern[i].equals(parts[i])) {
                return null;
            }
        }
        return args;
    }
}
