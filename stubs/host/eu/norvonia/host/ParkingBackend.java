/*
 * Stand-in for the parking backend, which can't be had here: a small server on 127.0.0.1 with
 * api/Parking/IsParkingSpot, StartParking and StopParking. IsParkingSpot answers the ParkingType
 * code of the first zone in stubs/zones.txt that holds the posted Location (NO_DATA outside them
 * all); StartParking and StopParking record the posted sessions. client() is the OkHttpClient that
 * routes the app's backend URLs to this server.
 */
package eu.norvonia.host;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingBackend implements Closeable {
    private static final int NO_DATA = 99;

    private final HttpServer server;
    private final List<double[]> zones = new ArrayList<>();
    public final List<JSONObject> startedSessions = new CopyOnWriteArrayList<>();
    public final List<JSONObject> stoppedSessions = new CopyOnWriteArrayList<>();

    public ParkingBackend() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/zones.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.trim().split("\\s+");
                zones.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                        Double.parseDouble(fields[2]), Double.parseDouble(fields[3])});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/Parking/IsParkingSpot", exchange -> answer(exchange, null));
        server.createContext("/api/Parking/StartParking", exchange -> answer(exchange, startedSessions));
        server.createContext("/api/Parking/StopParking", exchange -> answer(exchange, stoppedSessions));
        server.start();
    }

    private void answer(HttpExchange exchange, List<JSONObject> sessions) throws IOException {
        byte[] response;
        int status = 200;
        try {
            JSONObject posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            if (sessions != null) {
                sessions.add(posted);
                response = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject location = posted.getJSONObject("Location");
                response = new JSONObject().put("ParkingType", parkingType(
                        location.getDouble("Latitude"), location.getDouble("Longitude")))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            response = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(response);
        }
    }

    private int parkingType(double latitude, double longitude) {
        float[] distance = new float[1];
        for (double[] zone : zones) {
            Location.distanceBetween(latitude, longitude, zone[0], zone[1], distance);
            if (distance[0] <= zone[2]) {
                return (int) zone[3];
            }
        }
        return NO_DATA;
    }

    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                    .scheme("http")
                    .host(server.getAddress().getHostString())
                    .port(server.getAddress().getPort())
                    .build()).build());
        }).build();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
