package com.sollavo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the station's server, which can't be had. It answers the app's model requests
 * (POST /V2Request.ashx, a JSON body with "requestType" and "args") in the envelope the app
 * parses, {status, data, dataHash}, computing each answer from the sample station's data file
 * (station.json). "${base}" in that file stands for this server's own base URL. It takes file
 * uploads (POST /V2UploadFile.ashx, a multipart form) and keeps each in its events log. It listens on the
 * loopback address only; port 0 takes a free port.
 */
public class StationServer {

    static final String REQUEST_PATH = "/V2Request.ashx";
    static final String UPLOAD_PATH = "/V2UploadFile.ashx";
    private static final String BASE_PLACEHOLDER = "${base}";

    private final HttpServer http;
    private final JSONObject data;
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final ZoneId zone = ZoneId.systemDefault();

    public StationServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new JSONObject(readAll(StationServer.class.getResourceAsStream("/station.json")));
        http.createContext(REQUEST_PATH, this::handleRequest);
        http.createContext(MediaFiles.PATH, MediaFiles::handle);
        http.createContext(UPLOAD_PATH, this::handleUpload);
        // streams stay open while they play: each exchange gets a thread of its own
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static StationServer start(int port) throws IOException {
        StationServer server = new StationServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The model requests received so far, oldest first. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * What the app reported, oldest first: plays, ends, events and logs, push registrations and
     * purchase tokens, each as {"type": request type, "args": its arguments}, and uploads, as
     * {"type": "upload", "args": the form's fields and, under "file", the file's "name",
     * "contentType" and "base64" content}.
     */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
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

    /** Stores an uploaded multipart form; 400 when it holds no file. */
    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        JSONObject form = new JSONObject();
        if (boundaryAt >= 0) {
            byte[] body = readBytes(exchange.getRequestBody());
            byte[] dashes = ("--" + contentType.substring(boundaryAt + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delimiter = new byte[dashes.length + 2];
            delimiter[0] = '\r';
            delimiter[1] = '\n';
            System.arraycopy(dashes, 0, delimiter, 2, dashes.length);
            // each part follows a delimiter line; the last delimiter ends in "--"
            int next = indexOf(body, dashes, 0) - 2;
            while (next >= -2 && next + delimiter.length + 2 <= body.length && body[next + delimiter.length] != '-') {
                int at = next + delimiter.length + 2;
                next = indexOf(body, delimiter, at);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
                String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (fileName != null) {
                    int typeAt = headers.toLowerCase(Locale.ROOT).indexOf("content-type:");
                    form.put(name, new JSONObject().put("name", fileName)
                            .put("contentType", typeAt < 0 ? "" : headers.substring(typeAt + 13).split("\r\n")[0].trim())
                            .put("base64", java.util.Base64.getEncoder().encodeToString(content)));
                } else if (name != null) {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        boolean stored = form.optJSONObject("file") != null;
        if (stored) {
            record("upload", form);
        }
        byte[] reply = (stored ? envelope(new JSONObject().put("stored", true)) : refusal()).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(stored ? 200 : 400, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The quoted value of a Content-Disposition parameter, such as name="title". */
    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The data of the answer, or null for a request this server refuses.
     */
    private JSONObject answer(String requestType, JSONObject args) {
        JSONObject arguments = args != null ? args : new JSONObject();
        switch (requestType) {
            case "getClientPages":
                return data.getJSONObject("config");
            case "getCurrentShow":
                return onAir(station(arguments), ZonedDateTime.now(zone));
            case "getShows":
                return new JSONObject().put("shows", shows(station(arguments), arguments.optString("sourceIds", "null")));
            case "getTritonStream":
                return new JSONObject().put("streamUrl", station(arguments).getString("liveStreamUrl"));
            case "getPlayingSongs":
                return playingSongs(ZonedDateTime.now(zone));
            case "getPosts":
                return new JSONObject().put("posts", posts(arguments));
            case "getClientModel":
                return new JSONObject().put("clientId", "client-" + Integer.toHexString(arguments.toString().hashCode()));
            case "getGenericList":
                return genericList(arguments.optString("listID"), arguments.optString("Text", null));
            case "homeTiles":
                return data.getJSONObject("feed");
            case "homeTile":
                return tile(arguments.optString("id"));
            case "getUserCharts":
                return data.getJSONObject("chart");
            case "onPlay":
                record(requestType, arguments);
                return new JSONObject().put("audioUrl", data.getJSONObject("config").optString("prerollUrl"));
            case "onEnd":
            case "recordEvent":
            case "registerPush":
            case "purchasedItem":
                record(requestType, arguments);
                return new JSONObject().put("recorded", true);
            default:
                return null;
        }
    }

    /** The station the request names, the first one when it names none. */
    private JSONObject station(JSONObject args) {
        JSONObject stations = data.getJSONObject("stations");
        String id = args.optString("stationId", null);
        return stations.has(id == null ? "" : id) ? stations.getJSONObject(id) : stations.getJSONObject(stations.keys().next());
    }

    private synchronized void record(String requestType, JSONObject args) {
        events.add(new JSONObject().put("type", requestType).put("args", args));
    }

    /**
     * A show of the daily schedule on that day: its start and end as ISO-8601, the live stream,
     * and live while now is within it.
     */
    private JSONObject scheduled(JSONObject station, JSONObject slot, LocalDate day, ZonedDateTime now) {
        ZonedDateTime start = day.atTime(LocalTime.parse(slot.getString("start"))).atZone(zone);
        String endText = slot.getString("end");
        ZonedDateTime end = "24:00".equals(endText) ? day.plusDays(1).atStartOfDay(zone)
                : day.atTime(LocalTime.parse(endText)).atZone(zone);
        JSONObject show = new JSONObject(slot.toString());
        show.remove("start");
        show.remove("end");
        return show.put("startTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(start))
                .put("endTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(end))
                .put("streamUrl", station.getString("liveStreamUrl"))
                .put("isLive", !now.isBefore(start) && now.isBefore(end))
                .put("endless", true);
    }

    private JSONObject onAir(JSONObject station, ZonedDateTime now) {
        for (JSONObject slot : objects(station.getJSONArray("schedule"))) {
            JSONObject show = scheduled(station, slot, now.toLocalDate(), now);
            if (show.getBoolean("isLive")) {
                return show;
            }
        }
        return null;
    }

    /** The station's shows of today and tomorrow with those show ids ("null" for every show). */
    private JSONArray shows(JSONObject station, String sourceIds) {
        List<String> wanted = "null".equals(sourceIds) ? null : Arrays.asList(sourceIds.split(","));
        ZonedDateTime now = ZonedDateTime.now(zone);
        JSONArray shows = new JSONArray();
        for (LocalDate day : new LocalDate[]{now.toLocalDate(), now.toLocalDate().plusDays(1)}) {
            for (JSONObject slot : objects(station.getJSONArray("schedule"))) {
                if (wanted == null || wanted.contains(slot.getString("showID"))) {
                    shows.put(scheduled(station, slot, day, now));
                }
            }
        }
        return shows;
    }

    /** The song of the moment: the list goes round, one song every four minutes. */
    private JSONObject playingSongs(ZonedDateTime now) {
        JSONArray songs = data.getJSONArray("songs");
        int slot = (now.getHour() * 60 + now.getMinute()) / 4;
        return new JSONObject().put("currentSong", songs.getJSONObject(slot % songs.length())).put("isLive", true);
    }

    /**
     * The posts of a type and source ("null" for every podcast), newest first, narrowed by a
     * filter text ("null" for none) on their titles.
     */
    private JSONArray posts(JSONObject args) {
        boolean premium = "podcasts_premium".equals(args.optString("type"));
        String source = args.optString("source", "null");
        String filter = args.optString("filter", "null");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : objects(data.getJSONArray("posts"))) {
            boolean isPremium = post.getJSONObject("show").optBoolean("premium");
            boolean sourceMatches = "null".equals(source) ? !isPremium && "podcast".equals(post.optString("type"))
                    : source.equals(post.getString("source"));
            if (sourceMatches && (!premium || isPremium) && ("null".equals(filter) || contains(post.getString("title"), filter))) {
                found.add(post);
            }
        }
        found.sort((a, b) -> b.getString("date").compareTo(a.getString("date")));
        return new JSONArray(found);
    }

    /**
     * A list by its id, or the free-text search "$FreeTextSearch$Text=<text>$" (a "$" of the text
     * doubled) over the names and descriptions of every list's items.
     */
    private JSONObject genericList(String listId, String text) {
        JSONObject lists = data.getJSONObject("lists");
        JSONArray items;
        String searchPrefix = "$FreeTextSearch$Text=";
        if (listId.startsWith(searchPrefix)) {
            String query = text != null ? text
                    : listId.substring(searchPrefix.length(), listId.length() - 1).replace("$$", "$");
            items = new JSONArray();
            for (Iterator<String> ids = lists.keys(); ids.hasNext(); ) {
                for (JSONObject item : objects(lists.getJSONArray(ids.next()))) {
                    String words = item.optString("Name") + " " + item.optString("DisplayName") + " "
                            + item.optString("Description") + " " + item.optString("Text");
                    if (!"list".equals(item.optString("type")) && contains(words, query.trim())) {
                        items.put(item);
                    }
                }
            }
        } else if (lists.has(listId)) {
            items = lists.getJSONArray(listId);
        } else {
            return null;
        }
        return new JSONObject().put("GenericList id", listId).put("Items", items);
    }

    private JSONObject tile(String id) {
        for (JSONObject tile : objects(data.getJSONObject("feed").getJSONArray("tiles"))) {
            if (id.equals(tile.getString("id"))) {
                return tile;
            }
        }
        return null;
    }

    /** The array's objects (Android's JSONArray, which the app's tests use, is not Iterable). */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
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
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Starts the server: the port is the first argument, 8080 without one. */
    public static void main(String[] args) throws IOException {
        StationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Station server on " + server.getBaseUrl());
    }
}
