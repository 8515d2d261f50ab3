/*
 * Stand-in for the licence server that LicenseManager posts to. It is NOT the real server: it
 * grants nothing and always refuses, answering each request with an error code LicenseManager
 * knows (same paths, JSON bodies and HTTP status the app reads):
 *
 *   POST /api/v1/register  without "business" or "phone"  -> 400 {"error":"faltan_datos"}
 *   POST /api/v1/register  otherwise                      -> 403 {"error":"codigo_invalido"}
 *   POST /api/v1/check                                    -> 404 {"error":"licencia_no_encontrada"}
 *   anything else                                         -> 404 {"error":"no_encontrado"}
 *
 * It serves HTTPS on 127.0.0.1 with a self-signed certificate (CN and SAN 127.0.0.1/localhost)
 * that it makes at start with the JDK's keytool, and writes that certificate into a trust store
 * so a client JVM can trust it with the standard properties.
 *
 * Run (JDK 17, no dependencies):
 *   java stubs/license-server/LicenseServerStub.java --port 8443 \
 *       --truststore target/license-stub-truststore.p12
 *
 *   --port N           port on 127.0.0.1 (default 8443; 0 picks a free one)
 *   --truststore PATH  where to write the PKCS12 trust store with the certificate
 *                      (default target/license-stub-truststore.p12; password "changeit",
 *                      which a client may also leave out)
 *
 * When it listens it prints one line "LISTENING https://127.0.0.1:<port>". The app reaches it only
 * through its own setting (owner's "URL del servidor de licencias" on the licence screen); the JVM
 * running the app is started with -Djavax.net.ssl.trustStore=<PATH> (the password is optional).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServerStub {

    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = 8443;
        String truststore = "target/license-stub-truststore.p12";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--truststore" -> truststore = args[i + 1];
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }

        Path dir = Files.createTempDirectory("license-stub");
        Path keystore = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", keystore.toString(),
            "-storepass", PASSWORD, "-file", cert.toString());
        File trust = new File(truststore).getAbsoluteFile();
        if (trust.getParentFile() != null) trust.getParentFile().mkdirs();
        Files.deleteIfExists(trust.toPath());
        // Certificate left unencrypted, so the trust store also loads without its password.
        keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-importcert", "-noprompt", "-alias", "license-stub", "-file", cert.toString(),
            "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        Files.delete(keystore);
        Files.delete(cert);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("LISTENING https://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        int code;
        String error;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            error = "metodo_no_permitido";
        } else if (path.equals("/api/v1/register")) {
            boolean missing = field(body, "business").isBlank() || field(body, "phone").isBlank();
            code = missing ? 400 : 403;
            error = missing ? "faltan_datos" : "codigo_invalido";
        } else if (path.equals("/api/v1/check")) {
            code = 404;
            error = "licencia_no_encontrada";
        } else {
            code = 404;
            error = "no_encontrado";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code + " " + error);
        byte[] out = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The string value of a top-level JSON field, "" when absent (enough for the app's flat bodies). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}
