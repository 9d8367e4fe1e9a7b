/*
 * Stand-in replacing the inventory REST server behind NetworkService
 * (com.dalnora.internal.inventory.service.network.NetworkService). The real server is not
 * available, so this small HTTP server answers every endpoint of that interface from an in-memory
 * store loaded from a JSON data file (stubs/inventoryserver/data.json by default).
 *
 * Standalone: java inventoryserver.InventoryServer [dataFile] [port]
 * In tests:   InventoryServer server = InventoryServer.start(dataFile, 0); ... server.stop();
 */
package inventoryserver;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryServer {
    private static final List<String> DEVICE_STATUSES = Arrays.asList("ok", "problem", "broken");
    private static final List<String> TASK_STATUSES = Arrays.asList("in_progress", "completed");
    private static final String JSON = "application/json; charset=utf-8";

    // Store records, read from the data file. Tests may read them through task(), device(), user().
    public static class User {
        public String login, password, name;
        /** Image file name, relative to the data file's folder. */
        public String avatar;
        /** Push token registered through PUT register; null until then. */
        @Json(name = "push_token") public String pushToken;
    }

    public static class Location {
        public long id;
        public String name;
        @Json(name = "parent_id") public long parentId;
    }

    public static class Device {
        public String code, name, status, notes;
        @Json(name = "location_id") public long locationId;
        /** Login of the holder; null when the device is free. */
        @Json(name = "hold_by") public String holdBy;
    }

    public static class Task {
        public String token, name, assignee, status;
        /** Epoch milliseconds. */
        public long date;
        public List<String> devices = new ArrayList<>();
        /** Devices sent by the last PUT task/{token}/stuff, as sent. */
        public List<Scan> scanned = new ArrayList<>();
    }

    public static class Scan {
        public String code, status, notes;
        @Json(name = "location_id") public long locationId;
        @Json(name = "scan_date") public long scanDate;
    }

    static class Data {
        List<User> users = new ArrayList<>();
        List<Location> locations = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Task> tasks = new ArrayList<>();
    }

    // Request bodies.
    static class ScanList { List<Scan> devices; }
    static class StatusBody { String status; }
    static class TokenBody { String token; }
    static class ReleaseBody {
        String status, notes;
        @Json(name = "location_id") Long locationId;
    }

    private record Session(String login, long expiresAt) { }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Moshi moshi = new Moshi.Builder().build();
    private final Data data;
    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long tokenLifetimeSeconds = 3600;

    private InventoryServer(File dataFile, int port) throws IOException {
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = moshi.adapter(Data.class).fromJson(json);
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static InventoryServer start(File dataFile, int port) throws IOException {
        InventoryServer inventoryServer = new InventoryServer(dataFile, port);
        inventoryServer.server.start();
        System.out.println("Inventory server stand-in listening on " + inventoryServer.url());
        return inventoryServer;
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/inventoryserver/data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        InventoryServer inventoryServer = start(dataFile, port);
        Runtime.getRuntime().addShutdownHook(new Thread(inventoryServer::stop));
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Lifetime of tokens issued from now on (default 3600 s); 0 makes new tokens expire at once. */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public synchronized Task task(String token) {
        for (Task task : data.tasks) {
            if (task.token.equals(token)) return task;
        }
        return null;
    }

    /** Looks the device up by code, ignoring leading zeros. */
    public synchronized Device device(String code) {
        for (Device device : data.devices) {
            if (stripZeros(device.code).equals(stripZeros(code))) return device;
        }
        return null;
    }

    public synchronized User user(String login) {
        for (User user : data.users) {
            if (user.login.equals(login)) return user;
        }
        return null;
    }

    private Location location(long id) {
        for (Location location : data.locations) {
            if (location.id == id) return location;
        }
        return null;
    }

    private static String stripZeros(String code) {
        return code == null ? "" : code.replaceFirst("^0+(?!$)", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object body;
            synchronized (this) {
                body = route(exchange);
            }
            if (body instanceof byte[]) send(exchange, 200, "image/png", (byte[]) body);
            else if (body == null) send(exchange, 204, null, new byte[0]);
            else send(exchange, 200, JSON, toJson(body));
        } catch (HttpError e) {
            send(exchange, e.status, JSON, toJson(map("error", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, JSON, toJson(map("error", String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private byte[] toJson(Object value) {
        return moshi.adapter(Object.class).serializeNulls().toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private <T> T readBody(HttpExchange exchange, Class<T> type) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        T value;
        try {
            value = moshi.adapter(type).fromJson(text);
        } catch (IOException | JsonDataException e) {
            throw new HttpError(400, "Malformed body: " + e.getMessage());
        }
        if (value == null) throw new HttpError(400, "Missing body");
        return value;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void expect(HttpExchange exchange, String method) {
        if (!exchange.getRequestMethod().equals(method)) throw new HttpError(405, "Method not allowed");
    }

    /** Base URL as the client addressed this server, so image links work through forwarded ports. */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? url() : "http://" + host + "/";
    }

    // Dispatches on path and method; all endpoints but auth and avatar need a valid access-token.
    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path[0]) {
            case "auth":
                if (path.length != 1) break;
                expect(exchange, "GET");
                return authenticate(exchange);
            case "avatar":
                if (path.length != 2) break;
                expect(exchange, "GET");
                return avatar(path[1]);
            case "me":
                if (path.length != 1) break;
                expect(exchange, "GET");
                User me = user(authorize(query));
                return map("name", me.name, "avatarUrl", baseUrl(exchange) + "avatar/" + me.login + ".png");
            case "task":
                if (path.length == 1) {
                    expect(exchange, "GET");
                    return taskList(authorize(query));
                } else if (path.length == 2) {
                    expect(exchange, "PUT");
                    return updateTask(ownTask(authorize(query), path[1]), exchange);
                } else if (path.length == 3 && path[2].equals("stuff")) {
                    if (method.equals("GET")) return viewTask(ownTask(authorize(query), path[1]));
                    expect(exchange, "PUT");
                    return saveTask(ownTask(authorize(query), path[1]), exchange);
                }
                break;
            case "device":
                if (path.length == 1) {
                    expect(exchange, "GET");
                    authorize(query);
                    return getDevice(query.get("scancode"));
                } else if (path.length == 3 && path[2].equals("release")) {
                    expect(exchange, "POST");
                    authorize(query);
                    return releaseDevice(path[1], exchange);
                }
                break;
            case "location":
                if (path.length != 1) break;
                expect(exchange, "GET");
                authorize(query);
                List<Object> locations = new ArrayList<>();
                for (Location location : data.locations) locations.add(locationJson(location));
                return locations;
            case "register":
                if (path.length != 1) break;
                expect(exchange, "PUT");
                User caller = user(authorize(query));
                TokenBody body = readBody(exchange, TokenBody.class);
                if (body.token == null || body.token.isEmpty()) throw new HttpError(400, "Missing token");
                caller.pushToken = body.token;
                return null;
            default:
                break;
        }
        throw new HttpError(404, "No such endpoint");
    }

    private Object authenticate(HttpExchange exchange) {
        String clientId = exchange.getRequestHeaders().getFirst("Client-Id");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (clientId == null || clientId.isEmpty() || authorization == null || !authorization.startsWith("Basic ")) {
            throw new HttpError(401, "Missing credentials");
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Malformed credentials");
        }
        int colon = credentials.indexOf(':');
        User user = colon < 0 ? null : user(credentials.substring(0, colon));
        if (user == null || !user.password.equals(credentials.substring(colon + 1))) {
            throw new HttpError(401, "Wrong login or password");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, new Session(user.login, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        return map("access_token", token, "expire_in_seconds", tokenLifetimeSeconds);
    }

    /** Returns the login behind the access-token query parameter, or fails with 401. */
    private String authorize(Map<String, String> query) {
        String token = query.get("access-token");
        Session session = token == null ? null : sessions.get(token);
        if (session != null && session.expiresAt() <= System.currentTimeMillis()) {
            sessions.remove(token);
            session = null;
        }
        if (session == null) throw new HttpError(401, "Unknown or expired access token");
        return session.login();
    }

    private Object avatar(String fileName) throws IOException {
        User user = fileName.endsWith(".png") ? user(fileName.substring(0, fileName.length() - 4)) : null;
        if (user == null || user.avatar == null) throw new HttpError(404, "No such avatar");
        return Files.readAllBytes(new File(dataDir, user.avatar).toPath());
    }

    private Task ownTask(String login, String token) {
        Task task = task(token);
        if (task == null || !task.assignee.equals(login)) throw new HttpError(404, "No such task");
        return task;
    }

    private Object taskList(String login) {
        List<Object> tasks = new ArrayList<>();
        for (Task task : data.tasks) {
            if (task.assignee.equals(login) && !"completed".equals(task.status)) {
                tasks.add(map("token", task.token, "name", task.name, "date", task.date));
            }
        }
        return tasks;
    }

    private Object viewTask(Task task) {
        Set<Long> locationIds = new HashSet<>();
        Set<String> taskCodes = new HashSet<>();
        List<Object> devices = new ArrayList<>();
        for (String code : task.devices) {
            Device device = device(code);
            if (device == null) continue;
            taskCodes.add(stripZeros(code));
            Map<String, Object> json = map("status", device.status, "code", device.code,
                    "notes", nullToEmpty(device.notes), "location_id", device.locationId, "name", device.name);
            for (Scan scan : task.scanned) {
                if (stripZeros(scan.code).equals(stripZeros(code))) json.put("scan_date", scan.scanDate);
            }
            devices.add(json);
            // The device's location and all its ancestors.
            Location location = location(device.locationId);
            while (location != null && locationIds.add(location.id)) {
                location = location(location.parentId);
            }
        }
        List<Object> locations = new ArrayList<>();
        for (Location location : data.locations) {
            if (locationIds.contains(location.id)) locations.add(locationJson(location));
        }
        // Scans of codes that are not part of the task (e.g. unknown devices the app added).
        List<Object> otherScans = new ArrayList<>();
        for (Scan scan : task.scanned) {
            if (!taskCodes.contains(stripZeros(scan.code))) {
                otherScans.add(map("code", scan.code, "status", scan.status, "notes", scan.notes,
                        "location_id", scan.locationId, "scan_date", scan.scanDate));
            }
        }
        return map("token", task.token, "status", task.status, "locations", locations, "devices", devices,
                "other_scans", otherScans);
    }

    private Object saveTask(Task task, HttpExchange exchange) throws IOException {
        ScanList body = readBody(exchange, ScanList.class);
        if (body.devices == null) throw new HttpError(400, "Missing devices");
        for (Scan scan : body.devices) {
            if (scan == null || scan.code == null || scan.code.isEmpty()) throw new HttpError(400, "Missing code");
            checkStatus(scan.status);
            checkLocation(scan.locationId);
        }
        task.scanned = new ArrayList<>(body.devices);
        for (Scan scan : body.devices) {
            Device device = device(scan.code);
            if (device == null) continue;
            device.status = scan.status;
            device.notes = nullToEmpty(scan.notes);
            device.locationId = scan.locationId;
        }
        return null;
    }

    private Object updateTask(Task task, HttpExchange exchange) throws IOException {
        StatusBody body = readBody(exchange, StatusBody.class);
        if (!TASK_STATUSES.contains(body.status)) throw new HttpError(400, "Unknown task status: " + body.status);
        task.status = body.status;
        return null;
    }

    private Object getDevice(String scanCode) {
        if (scanCode == null || scanCode.isEmpty()) throw new HttpError(400, "Missing scancode");
        Device device = device(scanCode);
        if (device == null) throw new HttpError(404, "No such device");
        User holder = device.holdBy == null ? null : user(device.holdBy);
        String holdBy = holder != null ? holder.name : nullToEmpty(device.holdBy);
        return List.of(map("status", device.status, "code", device.code, "notes", nullToEmpty(device.notes),
                "hold_by", holdBy, "location_id", device.locationId, "name", device.name, "image_url", null));
    }

    private Object releaseDevice(String code, HttpExchange exchange) throws IOException {
        Device device = device(code);
        if (device == null) throw new HttpError(404, "No such device");
        ReleaseBody body = readBody(exchange, ReleaseBody.class);
        if (body.status != null) checkStatus(body.status);
        if (body.locationId != null) checkLocation(body.locationId);
        device.holdBy = null;
        if (body.status != null) device.status = body.status;
        if (body.notes != null) device.notes = body.notes;
        if (body.locationId != null) device.locationId = body.locationId;
        return null;
    }

    private void checkStatus(String status) {
        if (!DEVICE_STATUSES.contains(status)) throw new HttpError(400, "Unknown device status: " + status);
    }

    private void checkLocation(long id) {
        if (location(id) == null) throw new HttpError(400, "Unknown location: " + id);
    }

    private static Map<String, Object> locationJson(Location location) {
        return map("id", location.id, "name", location.name, "parent_id", location.parentId);
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
