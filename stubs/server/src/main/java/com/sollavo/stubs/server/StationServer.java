package com.sollavo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the station's server, which can't be had. It answers the app's model requests
 * (POST /V2Request.ashx, a JSON body with "requestType" and "args") in the envelope the app
 * parses, {status, data, dataHash}, computing each answer from the sample station's data file
 * (station.json). "${base}" in that file stands for this server's own base URL. It listens on the
 * loopback address only; port 0 takes a free port.
 */
public class StationServer {

    static final String REQUEST_PATH = "/V2Request.ashx";
    private static final String BASE_PLACEHOLDER = "${base}";

    private final HttpServer http;
    private final JSONObject data;
    private final List<JSONObject> requests = new ArrayList<>();

    public StationServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new JSONObject(readAll(StationServer.class.getResourceAsStream("/station.json")));
        http.createContext(REQUEST_PATH, this::handleRequest);
    }

    public static StationServer start(int port) throws IOException {
        StationServer server = new StationServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The model requests received so far, oldest first. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
            synchronized (this) {
                requests.add(request);
            }
            JSONObject answer = answer(request.optString("requestType"), request.optJSONObject("args"));
            reply = answer != null ? envelope(answer) : refusal();
        } catch (Exception e) {
            // bad JSON; with Android's org.json (in the app's tests) JSONException is a checked one
            reply = refusal();
        }
        byte[] body = reply.toString().replace(BASE_PLACEHOLDER, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The data of the answer, or null for a request this server refuses.
     */
    private JSONObject answer(String requestType, JSONObject args) {
        switch (requestType) {
            case "getClientPages":
                return data.getJSONObject("config");
            default:
                return null;
        }
    }

    private static JSONObject envelope(JSONObject answer) {
        return new JSONObject()
                .put("status", 0)
                .put("data", answer)
                .put("dataHash", Integer.toHexString(answer.toString().hashCode()));
    }

    private static JSONObject refusal() {
        return new JSONObject().put("status", 1).put("data", new JSONObject());
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Starts the server: the port is the first argument, 8080 without one. */
    public static void main(String[] args) throws IOException {
        StationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Station server on " + server.getBaseUrl());
    }
}
