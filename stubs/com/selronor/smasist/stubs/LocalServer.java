/*
 * Stand-in servers on this machine (loopback, a free port): the help web server that
 * HelpActivity reads, and the geocoding server that GpsToAddress asks.
 */
package com.selronor.smasist.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on the loopback address, on a port the system picks, and counts every
 * request before handing it to the handler that a factory supplies: help() maps /helpN.php to
 * pages/helpN.html, and geocoder() answers with the nearest of four fixed places.
 */
public class LocalServer implements AutoCloseable {
    /** Places the geocoding stand-in knows: latitude, longitude, address. */
    private static final Object[][] PLACES = {
            {35.6812, 139.7671, "1 Chome Marunouchi, Chiyoda City, Tokyo, Japan"},
            {37.5547, 126.9707, "405 Hangang-daero, Yongsan-gu, Seoul, South Korea"},
            {51.5033, -0.1196, "Riverside Building, County Hall, London SE1 7PB, UK"},
            {40.7580, -73.9855, "Times Square, Manhattan, New York, NY 10036, USA"},
    };
    private static final Pattern LATLNG = Pattern.compile("latlng=(-?[0-9.]+),(-?[0-9.]+)");
    private static final Pattern HELP = Pattern.compile("/help([0-9]+)\\.php");

    private final HttpServer server;
    /** How many requests the server has answered. */
    public final AtomicInteger requests = new AtomicInteger();

    private LocalServer(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        server.start();
    }

    /** Serves help&lt;N&gt;.php from the file help&lt;N&gt;.html in pages, 404 for a number it lacks. */
    public static LocalServer help(Path pages) throws IOException {
        return new LocalServer(exchange -> {
            Matcher m = HELP.matcher(exchange.getRequestURI().getPath());
            Path page = m.matches() ? pages.resolve("help" + m.group(1) + ".html") : null;
            if (page == null || !Files.exists(page)) {
                reply(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
            }
        });
    }

    /** The help pages that stubs/help holds. */
    public static LocalServer help() throws IOException {
        return help(Paths.get("stubs", "help"));
    }

    /** Answers ?latlng=LAT,LNG with the address of the nearest place it knows. */
    public static LocalServer geocoder() throws IOException {
        return new LocalServer(exchange -> {
            Matcher m = LATLNG.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (!m.find()) {
                reply(exchange, 400, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}"
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            double lat = Double.parseDouble(m.group(1));
            double lng = Double.parseDouble(m.group(2));
            // Nearness is squared degree difference on a flat grid, so any coordinate, however far
            // away, gets one of these four addresses, unlike a real reverse geocoder.
            Object[] nearest = PLACES[0];
            for (Object[] p : PLACES) {
                if (distance(p, lat, lng) < distance(nearest, lat, lng)) nearest = p;
            }
            String json = "{\"results\":[{\"formatted_address\":\"" + nearest[2] + "\"}],\"status\":\"OK\"}";
            reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static double distance(Object[] place, double lat, double lng) {
        double dLat = (Double) place[0] - lat;
        double dLng = (Double) place[1] - lng;
        return dLat * dLat + dLng * dLng;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The server's address, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
