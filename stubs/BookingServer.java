// Stand-in for the cinema's booking server and the payment provider's page, which can't be had
// here: a small HTTP server on the JDK alone that keeps orders, payments and bookings in memory.
// Start: java stubs/BookingServer.java [port]   (the app's settings name port 8642)
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BookingServer {
    // The page refers to these and the server does not serve them.
    static final String IGNORE_LIST = "favicon.ico,tracker.js";
    static final Map<String, String> paymentHandles = new HashMap<>();
    static final Map<String, String[]> payments = new HashMap<>(); // authCode, paymentRef, masked card
    static final Map<String, String> bookings = new HashMap<>(); // order to its card
    static int next = 1000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BookingServer::handle);
        server.start();
        System.out.println("Booking server on http://localhost:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath(), order = q.get("s") + "|" + q.get("hdl");
        if (path.equals("/api.php")) {
            String f = q.getOrDefault("f", "");
            if (!f.matches("checkStatus|getPaymentStatus|postOrder") || q.get("s") == null || q.get("hdl") == null) {
                send(exchange, 400, "error: unknown function or order");
            } else if (f.equals("checkStatus")) {
                paymentHandles.putIfAbsent(order, "PH" + next++);
                send(exchange, 200, "{\"admitOne\":{\"handle\":\"" + paymentHandles.get(order) + "\",\"ignoreList\":\"" + IGNORE_LIST + "\"}}");
            } else if (f.equals("getPaymentStatus")) {
                String[] p = payments.getOrDefault(order, new String[] {"", "", ""});
                send(exchange, 200, "{\"admitOne\":{\"authCode\":\"" + p[0] + "\",\"paymentRef\":\"" + p[1]
                        + "\",\"cardNumber\":\"" + p[2] + "\",\"paymentOK\":" + payments.containsKey(order) + "}}");
            } else {
                String[] p = payments.get(order);
                String booking = "";
                if (p != null && !bookings.containsKey(order) && p[0].equals(q.get("authCode")) && p[1].equals(q.get("paymentRef")) && p[2].equals(q.get("cardNumber"))) {
                    bookings.put(order, p[2]);
                    long withCard = bookings.values().stream().filter(p[2]::equals).count();
                    booking = "\"audit\":\"" + next++ + "\",\"altRef\":\"" + paymentHandles.get(order) + "\",\"pointsEarned\":" + 10 * withCard;
                }
                send(exchange, 200, "{\"admitOne\":{" + booking + "}}");
            }
        } else if (path.equals("/pay.php") && paymentHandles.containsKey(order)) {
            if (exchange.getRequestMethod().equals("POST")) {
                String card = query(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getOrDefault("card", "").replace(" ", "");
                if (luhn(card)) {
                    String handle = paymentHandles.get(order);
                    payments.put(order, new String[] {String.valueOf(next++), handle + "-" + next++, "************" + card.substring(card.length() - 4)});
                    exchange.getResponseHeaders().add("Location", "mobilesuccess.php");
                } else {
                    exchange.getResponseHeaders().add("Location", "mobilefail.php?e=Card+number+not+valid");
                }
                send(exchange, 302, "");
            } else {
                send(exchange, 200, "<html><head><link rel=\"icon\" href=\"favicon.ico\"><script src=\"tracker.js\"></script></head><body>"
                        + "<form method=\"post\" action=\"pay.php?" + exchange.getRequestURI().getRawQuery() + "\">Card number <input name=\"card\"> <button>Pay</button></form></body></html>");
            }
        } else if (path.equals("/mobilesuccess.php") || path.equals("/mobilefail.php")) {
            send(exchange, 200, "<html><body>Payment " + (path.contains("success") ? "approved" : "declined") + "</body></html>");
        } else {
            send(exchange, 404, "not found");
        }
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit / 5;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        String type = body.startsWith("{") ? "application/json" : body.startsWith("<") ? "text/html" : "text/plain";
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
