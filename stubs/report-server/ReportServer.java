/*
 * Stand-in for the report server, which can't be had. It listens on this machine (loopback)
 * and takes the three POSTs of the phone app's StateClient (/deviceState, /deviceInfo,
 * /alarmState), printing each JSON body it gets. Run: java stubs/report-server/ReportServer.java [port]
 * (port 8089 by default, 0 for a free one; the first line printed names the address).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : new String[] {"/deviceState", "/deviceInfo", "/alarmState"}) {
            server.createContext(path, new Report());
        }
        server.start();
        System.out.println("Report server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    static class Report implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int code;
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                code = body.trim().startsWith("{") ? 200 : 400;
                synchronized (System.out) {
                    System.out.println(exchange.getRequestURI().getPath() + " " + code + " " + body);
                    System.out.flush();
                }
            }
            byte[] answer = (code == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
    }
}
