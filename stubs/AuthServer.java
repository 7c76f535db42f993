// Stand-in for the app server and the UAA sign-in server, for the tests and the example. JDK only.
// Users, clients, codes, tokens and sessions live in memory, made from the arguments and requests.
// Run: java stubs/AuthServer.java PORT CLIENT_ID:SECRET USER:PASSWORD...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {

    static final Map<String, String> users = new ConcurrentHashMap<>();
    static final Map<String, String> clients = new ConcurrentHashMap<>();
    // session id, token or code -> user name
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            (i == 1 ? clients : users).put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/session", AuthServer::session);
        server.createContext("/userinfo", AuthServer::userInfo);
        server.createContext("/logout", AuthServer::logout);
        server.createContext("/oauth/authorize", AuthServer::authorize);
        server.createContext("/oauth/token", AuthServer::token);
        server.start();
        System.out.println("AuthServer listening on 127.0.0.1:" + args[0]);
    }

    // POST: form credentials; GET: Authorization "<type> <token>" with a token issued here.
    static void session(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String user = null;
        if (exchange.getRequestMethod().equals("POST")) {
            user = checkPassword(params.get("username"), params.get("password"));
        } else {
            String[] authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).split(" ", 2);
            user = authorization.length == 2 ? tokens.get(authorization[1]) : null;
        }
        if (user == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else {
            startSession(exchange, user);
            send(exchange, 200, "{}");
        }
    }

    static void userInfo(HttpExchange exchange) throws IOException {
        String user = sessions.get(sessionId(exchange));
        send(exchange, user == null ? 401 : 200, user == null ? "{\"error\":\"unauthorized\"}" : "{\"user_name\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static void logout(HttpExchange exchange) throws IOException {
        sessions.remove(sessionId(exchange));
        send(exchange, 200, "{}");
    }

    // GET: the login form, posted back to the same URL. POST: redirect with a code or an error.
    static void authorize(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            send(exchange, 200, "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button>Sign in</button></form>");
            return;
        }
        Map<String, String> params = params(exchange);
        String user = checkPassword(params.get("username"), params.get("password"));
        // Unlike an OAuth 2.0 authorization server, which checks client_id and checks redirect_uri
        // against the registered client, this stub redirects to whatever redirect_uri is sent and
        // ignores client_id.
        String redirect = params.get("redirect_uri") + (params.get("redirect_uri").contains("?") ? "&" : "?");
        if (user == null) {
            redirect += "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            codes.put(code, user);
            startSession(exchange, user);
            redirect += "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", redirect);
        send(exchange, 302, "");
    }

    // Basic client auth; password or authorization_code grant.
    static void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] client = authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        String user = null;
        if (client.length == 2 && client[1].equals(clients.get(client[0]))) {
            if ("password".equals(params.get("grant_type"))) {
                user = checkPassword(params.get("username"), params.get("password"));
            } else if ("authorization_code".equals(params.get("grant_type")) && params.get("code") != null) {
                // Under OAuth 2.0 a code may only be redeemed by the client it was issued to, with
                // the same redirect_uri. Here any known client can redeem any code, though each
                // code still works only once.
                user = codes.remove(params.get("code"));
            }
        }
        if (user == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        // Unlike a UAA token response, this one has no expires_in or scope, and the token never
        // expires.
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    static String checkPassword(String user, String password) {
        return user != null && password != null && password.equals(users.get(user)) ? user : null;
    }

    // A session cookie: no expiry.
    static void startSession(HttpExchange exchange, String user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user);
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/");
    }

    static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION")) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return "";
    }

    // The query's and the form body's parameters.
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
