package errorserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Replacement for the error server behind AliyunIotManager.reportError: it takes each report
 * (POST /app/error/mess, a JSON object {mobile, type, error}) on this machine, hands it on (prints
 * it, when run from main) and answers with a JSON object.
 *
 * Run: java -cp target/classes errorserver.ErrorServer [port, 8081 by default]
 */
public class ErrorServer {

    public static final String PATH = "/app/error/mess";

    public static HttpServer start(int port, Consumer<String> onReport) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            int status = 405;
            String answer = "{\"code\":405,\"message\":\"POST only\"}";
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    onReport.accept(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                status = 200;
                answer = "{\"code\":0,\"message\":\"received\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = start(port, report -> System.out.println("error report: " + report));
        System.out.println("error server listening on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
