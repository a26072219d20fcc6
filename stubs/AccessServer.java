/*
 * Stand-in for the licence server, which can't be had here. It answers every POST with a refusal,
 * {"ok":false,"msg":...}, naming the code it read from the request body {"code":"..."}; no key, code
 * or setting makes it accept. Runs with the JDK alone on this machine's loopback:
 *   java stubs/AccessServer.java PORT
 * The app's string resource access_server points at it.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessServer {
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Matcher m = CODE.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The code stays JSON-escaped as it came, so it can stand inside the answer's string.
            String code = m.find() ? m.group(1) : "";
            byte[] out = ("{\"ok\":false,\"msg\":\"Kode " + code + " tidak terdaftar atau sudah tidak berlaku.\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("AccessServer listening on " + server.getAddress());
    }
}
