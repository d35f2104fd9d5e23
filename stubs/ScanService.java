// Stand-in for the scan service, a server that can't be had here: java stubs/ScanService.java PORT
// records each code under its idDNS (200), or refuses (400) where either is empty.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanService {
    public static void main(String[] args) throws IOException {
        Map<String, List<String>> scans = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/scan", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String id = query.getOrDefault("idDNS", ""), code = query.getOrDefault("code", "");
            synchronized (scans) {
                if (id.isEmpty() || code.isEmpty()) {
                    System.out.println("refused " + exchange.getRequestURI());
                    exchange.sendResponseHeaders(400, -1);
                } else {
                    List<String> codes = scans.computeIfAbsent(id, key -> new ArrayList<>());
                    codes.add(code);
                    System.out.println(id + " sent " + code + " (" + codes.size() + " in all) app=" + query.get("app"));
                    exchange.sendResponseHeaders(200, -1);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("scan service stand-in on 127.0.0.1:" + args[0]);
    }
}
