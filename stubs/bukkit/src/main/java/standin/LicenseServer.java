/*
 * Stand-in for the maker's licence server: answers every licence check with a refusal, always,
 * and logs the key it refused. Listens on this machine only.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class LicenseServer {

    private LicenseServer() { }

    /** Starts answering on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            String q = x.getRequestURI().getRawQuery();
            String key = q != null && q.startsWith("key=") ? URLDecoder.decode(q.substring(4), StandardCharsets.UTF_8) : "";
            System.out.println("[licence server] refused key \"" + key + "\"");
            byte[] body = "no".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        s.start();
        return s;
    }

    /** java standin.LicenseServer PORT */
    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args.length > 0 ? args[0] : "8765"));
        System.out.println("[licence server] refusing every key on http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }
}
