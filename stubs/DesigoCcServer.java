/*
 * Stand-in for the Desigo CC server. The real server commands building devices and is not rebuilt
 * here: this one serves, over plain HTTP on this machine, only what the app's Connection calls, from
 * the client's side of SignalR 1.3 long polling (negotiate, connect, poll, abort), the events
 * subscription and the token deletion. It makes up no events: each JSON event object POSTed to
 * /stub/events goes to every subscribed connection, and a new subscription first gets the events
 * that are not closed. JDK only.
 *
 * Run: java stubs/DesigoCcServer.java <port> <accepted Authorization value>
 * Post an event: curl -d '{"EventId":1,"CategoryId":2,"State":"Unprocessed","CategoryDescriptor":"Fault",
 *   "Cause":"Smoke","SrcDescriptor":"Room 1","CreationTime":"2026-12-10T10:00:00","Commands":[]}'
 *   http://localhost:<port>/stub/events
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request on a daemon thread from a cached pool and keeps all shared state under this
 * object's monitor. A negotiate registers a client under a random connection id, and that id with
 * its token must come back on connect and poll. The subscription path must end in the same id and
 * carry the exact accepted Authorization value while the token is not revoked. Published events
 * and the snapshot of open events are queued as batches per client, and each change calls
 * notifyAll so a waiting poll returns early. A poll otherwise ends after the hold time, on abort
 * or on stop, and each reply raises the client's message counter.
 */
public class DesigoCcServer {

    private static final int CONNECTION_TIMEOUT_SECONDS = 110;
    private static final Pattern EVENT_ID = Pattern.compile("\"EventId\"\\s*:\\s*(\\d+)");
    private static final Pattern STATE = Pattern.compile("\"State\"\\s*:\\s*\"([^\"]*)\"");

    private static class Client {
        final String token = UUID.randomUUID().toString();
        final List<String> batches = new ArrayList<>();
        long messageId;
        boolean subscribed;
    }

    private final HttpServer http;
    private final String acceptedAuth;
    private final long pollHoldMillis;
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<Integer, String> openEvents = new LinkedHashMap<>();
    private boolean tokenRevoked;
    private boolean stopped;

    public DesigoCcServer(int port, String acceptedAuth, long pollHoldMillis) throws IOException {
        this.acceptedAuth = acceptedAuth;
        this.pollHoldMillis = pollHoldMillis;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized boolean isTokenRevoked() {
        return tokenRevoked;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
    }

    /** Hands an event to every subscribed connection; closed events leave the open list. */
    public synchronized int publish(String eventJson) {
        Matcher id = EVENT_ID.matcher(eventJson);
        if (!id.find()) throw new IllegalArgumentException("event without EventId");
        Matcher state = STATE.matcher(eventJson);
        if (state.find() && state.group(1).equals("Closed")) openEvents.remove(Integer.valueOf(id.group(1)));
        else openEvents.put(Integer.valueOf(id.group(1)), eventJson);

        int count = 0;
        for (Client client : clients.values()) {
            if (client.subscribed) {
                client.batches.add("[" + eventJson + "]");
                count++;
            }
        }
        notifyAll();
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        int code = 200;
        String answer = "";
        if (method.equals("GET") && path.equals("/signalr/negotiate")) {
            Client client = new Client();
            String id = UUID.randomUUID().toString();
            synchronized (this) {
                clients.put(id, client);
            }
            // Unlike an ASP.NET SignalR server, whose negotiate reply also carries a Url,
            // keep-alive and disconnect timeouts and a TryWebSockets flag, this stub sends only
            // the token, the id, the connection timeout and the protocol version.
            answer = "{\"ConnectionToken\":\"" + client.token + "\",\"ConnectionId\":\"" + id
                    + "\",\"ConnectionTimeout\":" + CONNECTION_TIMEOUT_SECONDS + ",\"ProtocolVersion\":\"1.3\"}";
        } else if (method.equals("POST") && (path.equals("/signalr/connect") || path.equals("/signalr/poll"))) {
            Client client = client(query);
            if (client == null) code = 400;
            else answer = messages(client, path.endsWith("connect"));
        } else if (method.equals("GET") && path.equals("/signalr/abort")) {
            synchronized (this) {
                clients.values().removeIf(c -> c.token.equals(query.get("connectionToken")));
                notifyAll();
            }
        } else if (method.equals("POST") && path.startsWith("/api/sr/eventssubscriptions/")) {
            synchronized (this) {
                Client client = clients.get(path.substring(path.lastIndexOf('/') + 1));
                if (!authorized(auth)) code = 401;
                else if (client == null) code = 404;
                else {
                    client.subscribed = true;
                    if (!openEvents.isEmpty()) client.batches.add(openEvents.values().toString());
                    notifyAll();
                }
            }
        } else if (method.equals("DELETE") && path.equals("/api/token")) {
            synchronized (this) {
                if (authorized(auth)) tokenRevoked = true;
                else code = 401;
            }
        } else if (method.equals("POST") && path.equals("/stub/events")) {
            try {
                answer = "sent to " + publish(body) + " connection(s)";
            } catch (IllegalArgumentException e) {
                code = 400;
                answer = e.getMessage();
            }
        } else {
            code = 404;
        }

        System.out.println("[stub] " + method + " " + path + (auth != null ? " (Authorization: " + auth + ")" : "") + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        try {
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // the client or stop() closed the connection
        }
    }

    private synchronized boolean authorized(String auth) {
        return !tokenRevoked && acceptedAuth.equals(auth);
    }

    private synchronized Client client(Map<String, String> query) {
        Client client = clients.get(query.get("connectionId"));
        return client != null && client.token.equals(query.get("connectionToken")) ? client : null;
    }

    /** Long polling: connect answers at once; a poll waits for batches until the hold time passes. */
    private synchronized String messages(Client client, boolean connect) {
        long end = System.currentTimeMillis() + pollHoldMillis;
        while (!connect && client.batches.isEmpty() && !stopped && clients.containsValue(client)
                && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        StringBuilder messages = new StringBuilder();
        for (String batch : client.batches) {
            if (messages.length() > 0) messages.append(',');
            messages.append("{\"H\":\"EventsHub\",\"M\":\"notifyEvents\",\"A\":[").append(batch).append("]}");
        }
        client.batches.clear();
        client.messageId++;
        return "{\"C\":\"" + client.messageId + "\"" + (connect ? ",\"S\":1" : "") + ",\"M\":[" + messages + "]}";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/DesigoCcServer.java <port> <accepted Authorization value>");
            System.exit(2);
        }
        DesigoCcServer server = new DesigoCcServer(Integer.parseInt(args[0]), args[1], 30000);
        System.out.println("[stub] Desigo CC stand-in on http://localhost:" + server.getPort());
    }
}
