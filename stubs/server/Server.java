/*
 * Stand-in for the maker's native command server library, which cannot be had here. It serves the
 * central system's commands over plain HTTP on 127.0.0.1: POST /<command> with a JSON array of the
 * command's string arguments as body; the reply body is the TerminalInvoker method's result. The
 * port is server.port of global_config.yaml in the config folder.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Server {

    /**
     * Serves until the calling thread is interrupted; returns at once when the config cannot be read
     * or the port cannot be bound.
     */
    public static void startServer(TerminalInvoker invoker, String configPath) {
        HttpServer http;
        try (InputStream in = new FileInputStream(new File(configPath, "global_config.yaml"))) {
            Map<?, ?> config = new Yaml().loadAs(in, Map.class);
            int port = ((Number) ((Map<?, ?>) config.get("server")).get("port")).intValue();
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (Exception e) {
            System.err.println("command server not started: " + e);
            return;
        }
        http.createContext("/", exchange -> handle(invoker, exchange));
        http.start();
        try {
            synchronized (Server.class) {
                while (true) {
                    Server.class.wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            http.stop(0);
        }
    }

    private static void handle(TerminalInvoker invoker, HttpExchange exchange) {
        int status = 200;
        String reply;
        try {
            String command = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] args = body.trim().isEmpty() ? new String[0] : new Gson().fromJson(body, String[].class);
            Method method = find(command);
            if (method == null) {
                status = 404;
                reply = "unknown command: " + command;
            } else if (args == null || args.length != method.getParameterCount()) {
                status = 400;
                reply = command + " takes " + method.getParameterCount() + " arguments";
            } else {
                reply = (String) method.invoke(invoker, (Object[]) args);
            }
        } catch (Exception e) {
            status = 500;
            reply = "error: " + e;
        }
        try {
            byte[] bytes = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("command server reply failed: " + e);
        }
    }

    private static Method find(String command) {
        for (Method method : TerminalInvoker.class.getMethods()) {
            if (method.getName().equals(command)) {
                return method;
            }
        }
        return null;
    }
}
