/*
 * Stand-in for the report server, which can't be had. It listens on this machine (loopback)
 * and takes the three POSTs of the phone app's StateClient (/deviceState, /deviceInfo,
 * /alarmState), printing each JSON body it gets and answering 200 with no body.
 * Run: java stubs/report-server/ReportServer.java [port] (port 8089 by default, 0 for a free
 * one; the first line printed names the address).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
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
    }

    static class Report implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try (InputStream in = exchange.getRequestBody()) {
                System.out.println(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }
    }
}
