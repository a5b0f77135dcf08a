/*
 * Stand-in for the account API server, which is not to be had. It answers from countries.csv (code,
 * name, latitude, longitude, VPN host) and accounts.csv (id, email, password, plan, traffic used and
 * limit in MB) and keeps sessions and each account's VPN state in memory. From the project root:
 * java stubs/server/ApiServer.java (it listens on 127.0.0.1:8765, where api_url points).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static HttpServer server;
    public static final List<String[]> countries = new ArrayList<>();
    public static final List<String[]> accounts = new ArrayList<>();
    public static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    public static final Set<String> vpnTurnedOn = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        if (countries.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get("stubs/server/countries.csv"))) {
                countries.add(line.split(","));
            }
            for (String line : Files.readAllLines(Paths.get("stubs/server/accounts.csv"))) {
                accounts.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        String[] account = sessions.get(params.getOrDefault("api_session", ""));
        int status = 200;
        String body = null;
        if (path.equals("/auth/signin")) {
            for (String[] a : accounts) {
                if (a[1].equals(params.get("email")) && a[2].equals(params.get("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, a);
                    body = "{\"session\":\"" + session + "\"}";
                }
            }
            if (body == null) {
                status = 401;
                body = error("bad_credentials", "Wrong email or password");
            }
        } else if (account == null) {
            status = 401;
            body = error("invalid_session", "Your session has ended, please sign in again");
        } else if (path.equals("/account/countries")) {
            StringJoiner list = new StringJoiner(",", "{\"countries\":[", "]}");
            for (String[] c : countries) {
                list.add(String.format("{\"code\":\"%s\",\"name\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                        c[0], c[1], c[2], c[3]));
            }
            body = list.toString();
        } else if (path.equals("/account/get")) {
            body = String.format("{\"id\":\"%s\",\"email\":\"%s\",\"plan\":\"%s\",\"vpn_traffic_used\":%s,"
                    + "\"vpn_traffic_limit\":%s,\"vpn_turned_on\":%s}", account[0], account[1], account[3],
                    account[4], account[5], vpnTurnedOn.contains(account[0]));
        } else if (path.equals("/account/disconnect")) {
            vpnTurnedOn.remove(account[0]);
            body = "{}";
        } else if (path.matches("/account/server/[^/]+/openvpn")) {
            String code = path.split("/")[3];
            for (String[] c : countries) {
                if (c[0].equals(code)) {
                    vpnTurnedOn.add(account[0]);
                    body = "{\"file\":\"client\\ndev tun\\nproto udp\\nremote " + c[4] + " 1194\\n\"}";
                }
            }
            if (body == null) {
                status = 404;
                body = error("unknown_country", "No server for " + code);
            }
        } else {
            status = 404;
            body = error("not_found", "No such call");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void parse(String query, Map<String, String> params) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    static String error(String error, String message) {
        return String.format("{\"error\":\"%s\",\"message\":\"%s\"}", error, message);
    }
}
