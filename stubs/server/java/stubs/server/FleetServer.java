/*
 * Stand-in for the app's server and for the directions service, which can't be had here.
 * It answers the URLs of src/main/res/values/server.xml on the loopback address, port 8089,
 * in the JSON the app parses, worked out from the fleet in stubs/server/seed.json (read from
 * the working directory, the project folder for Maven runs): users, cars going round their
 * day (see Track), alerts and vehicle settings. Times it sends are tracker times, as
 * Utils.getDateFromTimestamp reads them: epoch seconds - 1218182888.
 *
 * Run by hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.server.FleetServer
 * -Dexec.classpathScope=test
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FleetServer {

    public static final int PORT = 8089;
    /** Seconds between the epoch and tracker time 0 (Utils.getCustomTimestamp; GMT+1 has no DST). */
    public static final long TRACKER_OFFSET = 1218182888L;
    public static final String SEED = "stubs/server/seed.json";

    private static final long DAY = 86400;
    /** Const.TIME_ZONE is GMT+1: days start at 23:00 UTC. */
    private static final long ZONE_OFFSET = 3600;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject seed;
    private HttpServer http;
    private ExecutorService pool;
    private boolean verbose;

    // State, rebuilt from the seed by reset().
    private long anchor;
    private long clockOffsetMillis;
    private long historyStart;
    private String latestVersion;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<CarRec> cars = new ArrayList<>();
    private final Map<Integer, JsonObject> vehicles = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();

    private static final class CarRec {
        JsonObject seed;
        int id;
        int userId;
        String name;
        Track track;
        JsonObject codes;
        long silentFrom = Long.MAX_VALUE;
        long gpsOffFrom = Long.MAX_VALUE;
        String gpsOffStatus;
    }

    private FleetServer(JsonObject seed) {
        this.seed = seed;
    }

    /** Loads the seed, starts serving on the loopback address and returns the server. */
    public static FleetServer start(int port) {
        String path = System.getProperty("fleet.seed", SEED);
        FleetServer server;
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            server = new FleetServer(new Gson().fromJson(text, JsonObject.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed " + Paths.get(path).toAbsolutePath(), e);
        }
        server.reset();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        server.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "fleet-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) {
        FleetServer server = start(PORT);
        server.verbose = true;
        System.out.println("Fleet server stand-in on http://127.0.0.1:" + server.port() + "/");
        for (JsonObject u : server.users.values()) {
            System.out.println("  login " + u.get("login").getAsString() + " / " + u.get("password").getAsString()
                    + " (UserId " + u.get("UserId").getAsInt() + ", subscription expired)");
        }
        System.out.println("Stop it with Ctrl-C.");
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            try {
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pool = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Goes back to the seed: undoes vehicle updates, saved tokens, expiry and version changes and
     * any clock advance. The fleet's day is anchored at this moment again.
     */
    public synchronized void reset() {
        clockOffsetMillis = 0;
        anchor = System.currentTimeMillis() / 1000;
        historyStart = anchor - seed.get("historyDays").getAsLong() * DAY;
        latestVersion = seed.get("latestVersion").getAsString();
        tokens.clear();
        users.clear();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (u.get("ExpireTime").getAsInt() == 0) {
                throw new IllegalStateException("seed: ExpireTime 0 means no expiry to the app");
            }
            users.put(u.get("login").getAsString(), u);
        }
        cars.clear();
        JsonObject statusCodes = seed.getAsJsonObject("statusCodes");
        for (JsonElement e : seed.getAsJsonArray("cars")) {
            JsonObject o = e.getAsJsonObject();
            CarRec c = new CarRec();
            c.seed = o;
            c.id = o.get("CarId").getAsInt();
            c.userId = o.get("UserId").getAsInt();
            c.name = o.get("CarName").getAsString();
            c.codes = statusCodes.getAsJsonObject(o.get("NumTracker").getAsString().substring(0, 1));
            if (c.codes == null) {
                throw new IllegalStateException("seed: no status codes for the tracker of " + c.name);
            }
            c.track = new Track(o.getAsJsonArray("cycle"), anchor, o.get("nowAtMinute").getAsLong(),
                    o.get("MileageKm").getAsDouble(), c.name);
            if (o.has("silentSinceMinutes")) {
                c.silentFrom = anchor - o.get("silentSinceMinutes").getAsLong() * 60;
            }
            if (o.has("gpsOffSinceMinutes")) {
                c.gpsOffFrom = anchor - o.get("gpsOffSinceMinutes").getAsLong() * 60;
                c.gpsOffStatus = o.get("gpsOffStatus").getAsString();
            }
            cars.add(c);
        }
        vehicles.clear();
        for (CarRec c : cars) {
            JsonObject v = new JsonObject();
            v.addProperty("car_id", c.id);
            v.addProperty("VehicleName", c.name);
            v.addProperty("InsuranceExpiryAlarm", false);
            v.addProperty("TechicalVisitAlarm", false);
            v.addProperty("NextMaintenanceKm", 0);
            v.addProperty("NextMaintenanceAlert", false);
            vehicles.put(c.id, v);
        }
        for (JsonElement e : seed.getAsJsonArray("vehicles")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject v = vehicles.get(s.get("car_id").getAsInt());
            for (String key : new String[] {"NextMaintenanceKm", "NextMaintenanceAlert", "InsuranceExpiryAlarm",
                    "TechicalVisitAlarm"}) {
                if (s.has(key)) {
                    v.add(key, s.get(key));
                }
            }
            if (s.has("insuranceInDays")) {
                v.addProperty("InsuranceExpiryDate", dayDate(anchor + s.get("insuranceInDays").getAsLong() * DAY));
            }
            if (s.has("technicalVisitInDays")) {
                v.addProperty("TechnicalVistDate", dayDate(anchor + s.get("technicalVisitInDays").getAsLong() * DAY));
            }
        }
    }

    /** Gives an account another subscription end (a tracker time). Only tests call this. */
    public synchronized void setExpireTime(String login, int expireTime) {
        JsonObject u = users.get(login);
        if (u == null) {
            throw new IllegalArgumentException("no user " + login);
        }
        u.addProperty("ExpireTime", expireTime);
    }

    /** The raw JSON bodies posted to the token-save URL, in order. */
    public synchronized List<String> savedTokens() {
        return new ArrayList<>(tokens);
    }

    /** The version the update check offers; the seed's equals the app's AppVersion. */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Moves the server's clock on, so that cars go on along their tracks without waiting. */
    public synchronized void advanceClock(long millis) {
        clockOffsetMillis += millis;
    }

    /** Tracker time (what the app sends and reads) of an epoch time in milliseconds. */
    public static long trackerTime(long epochMillis) {
        return Math.floorDiv(epochMillis, 1000L) - TRACKER_OFFSET;
    }

    private long now() {
        return Math.floorDiv(System.currentTimeMillis() + clockOffsetMillis, 1000L);
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;

        Reply(int status, String text) {
            this.status = status;
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (BadRequest e) {
            reply = new Reply(400, e.getMessage());
            reply.type = "text/plain; charset=utf-8";
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, String.valueOf(e));
            reply.type = "text/plain; charset=utf-8";
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = post ? readBody(ex.getRequestBody()) : null;
        if (!post && !"GET".equals(ex.getRequestMethod())) {
            return new Reply(405, "");
        }
        synchronized (this) {
            switch (path) {
                case "/api/ValidateUser":
                    return json(validateUser(need(q, "login"), need(q, "password")));
                case "/api/GetCarList":
                    return json(carList(intParam(q, "userId")));
                case "/api/GetCarLastPosition":
                    return json(lastPosition(intParam(q, "carId")));
                case "/api/GetCarHistory":
                    return json(history(intParam(q, "carId"), longParam(q, "from"), longParam(q, "to")));
                case "/api/GetMileageReport":
                    return json(mileageReport(intParam(q, "userId"), intParam(q, "car_id"),
                            longParam(q, "startdate"), longParam(q, "enddate")));
                case "/api/GetAlertsListNew":
                    return json(alerts(intParam(q, "userId"), longParam(q, "since")));
                case "/api/GetVehicleData":
                    return json(vehicles.get(intParam(q, "carId")));
                case "/api/UpdateVehicleNotification":
                    return post ? json(updateVehicle(body)) : new Reply(405, "");
                case "/api/SaveToken":
                    return post ? json(saveToken(body)) : new Reply(405, "");
                case "/api/AskForUpdate":
                    return json(askForUpdate(need(q, "version")));
                case "/api/DownloadApk":
                    return apk(need(q, "version"));
                case "/maps/api/directions/json":
                    return json(directions(q.get("origin"), q.get("destination")));
                default:
                    return new Reply(404, "");
            }
        }
    }

    /** A JSON reply; null (unknown car or vehicle) is a 404. */
    private Reply json(JsonElement e) {
        if (e == null) {
            return new Reply(404, "null");
        }
        return new Reply(200, gson.toJson(e));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Query parameters, %-decoded; '+' stays '+' since the app sends login and password as typed. */
    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
            } catch (IllegalArgumentException e) {
                throw new BadRequest("bad escape in " + pair);
            }
        }
        return q;
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) {
            throw new BadRequest("missing " + name);
        }
        return v;
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(need(q, name).trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not a number");
        }
    }

    private static long longParam(Map<String, String> q, String name) {
        try {
            return Long.parseLong(need(q, name).trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not a number");
        }
    }

    // ---- Answers ----------------------------------------------------------------------------

    private JsonElement validateUser(String login, String password) {
        JsonObject u = users.get(login);
        if (u == null || !u.get("password").getAsString().equals(password)) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        JsonObject r = new JsonObject();
        r.add("UserId", u.get("UserId"));
        r.add("ExpireTime", u.get("ExpireTime"));
        return r;
    }

    private CarRec car(int id) {
        for (CarRec c : cars) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Epoch second of the car's latest fix: now, or the last one before its tracker went silent. */
    private long lastFixTime(CarRec c) {
        long now = now();
        if (c.silentFrom > now) {
            return now;
        }
        TreeSet<Long> times = c.track.fixTimes(c.silentFrom - 3600, c.silentFrom);
        return times.isEmpty() ? c.silentFrom : times.last();
    }

    /** The fix the car's tracker sends at that epoch second, GPS cut included. */
    private Track.Fix fix(CarRec c, long time) {
        Track.Fix f = c.track.at(time);
        f.status = c.codes.get(f.kind == Track.STOP ? "stop" : f.kind == Track.IDLE ? "idle" : "drive")
                .getAsString();
        f.valid = 1;
        if (time >= c.gpsOffFrom) {
            Track.Fix last = c.track.at(c.gpsOffFrom);
            f.lat = last.lat;
            f.lng = last.lng;
            f.head = last.head;
            f.odometer = last.odometer;
            f.speed = 0;
            f.valid = 0;
            f.status = c.gpsOffStatus;
        }
        return f;
    }

    /** The car's fixes between two epoch seconds that have happened and are still kept. */
    private List<Track.Fix> fixes(CarRec c, long from, long to) {
        long last = lastFixTime(c);
        from = Math.max(from, historyStart);
        to = Math.min(to, last);
        List<Track.Fix> list = new ArrayList<>();
        if (from > to) {
            return list;
        }
        TreeSet<Long> times = c.track.fixTimes(from, to);
        if (last >= from && last <= to) {
            times.add(last);
        }
        for (long t : times) {
            list.add(fix(c, t));
        }
        return list;
    }

    private static double round6(double x) {
        return Math.round(x * 1e6) / 1e6;
    }

    private JsonObject carJson(CarRec c, Track.Fix f) {
        JsonObject o = new JsonObject();
        o.addProperty("CarId", c.id);
        o.addProperty("CarName", c.name);
        o.add("GroupName", c.seed.get("GroupName"));
        o.addProperty("Latitude", round6(f.lat));
        o.addProperty("Longitude", round6(f.lng));
        o.addProperty("Acc", f.acc);
        o.add("Fuel", c.seed.get("Fuel"));
        o.addProperty("Head", f.head);
        o.addProperty("Mileage", (long) Math.floor(f.odometer));
        o.addProperty("Speed", f.speed);
        o.addProperty("Status", f.status);
        o.addProperty("Valid", f.valid);
        o.add("NumTracker", c.seed.get("NumTracker"));
        o.add("TelTracker", c.seed.get("TelTracker"));
        o.add("SimCode", c.seed.get("SimCode"));
        o.addProperty("GpsTime", f.time - TRACKER_OFFSET);
        o.addProperty("RcvTime", f.time + 2 - TRACKER_OFFSET);
        return o;
    }

    private JsonArray carList(int userId) {
        JsonArray a = new JsonArray();
        for (CarRec c : cars) {
            if (c.userId == userId) {
                a.add(carJson(c, fix(c, lastFixTime(c))));
            }
        }
        return a;
    }

    private JsonObject lastPosition(int carId) {
        CarRec c = car(carId);
        if (c == null) {
            return null;
        }
        Track.Fix f = fix(c, lastFixTime(c));
        JsonObject o = new JsonObject();
        o.addProperty("CarId", c.id);
        o.addProperty("DateUpdated", msDate(f.time * 1000));
        o.addProperty("Latitude", round6(f.lat));
        o.addProperty("Longitude", round6(f.lng));
        o.addProperty("Speed", f.speed);
        o.addProperty("Valid", f.valid);
        o.addProperty("GpsTime", f.time - TRACKER_OFFSET);
        return o;
    }

    private JsonArray history(int carId, long from, long to) {
        CarRec c = car(carId);
        if (c == null) {
            return null;
        }
        JsonArray a = new JsonArray();
        for (Track.Fix f : fixes(c, from + TRACKER_OFFSET, to + TRACKER_OFFSET)) {
            a.add(carJson(c, f));
        }
        return a;
    }

    /** Per GMT+1 day and car, from the track points of that day. carId 0: all the user's cars. */
    private JsonArray mileageReport(int userId, int carId, long start, long end) {
        long from = start + TRACKER_OFFSET;
        long to = end + TRACKER_OFFSET;
        JsonArray a = new JsonArray();
        if (from > to) {
            return a;
        }
        long firstDay = Math.floorDiv(from + ZONE_OFFSET, DAY);
        long lastDay = Math.floorDiv(to + ZONE_OFFSET, DAY);
        for (long d = firstDay; d <= lastDay; d++) {
            long dayStart = d * DAY - ZONE_OFFSET;
            for (CarRec c : cars) {
                if (c.userId != userId || (carId != 0 && c.id != carId)) {
                    continue;
                }
                List<Track.Fix> pts = fixes(c, Math.max(from, dayStart), Math.min(to, dayStart + DAY - 1));
                if (pts.isEmpty()) {
                    continue;
                }
                long runMs = 0;
                for (int i = 0; i + 1 < pts.size(); i++) {
                    if (pts.get(i).speed > 0) {
                        runMs += (pts.get(i + 1).time - pts.get(i).time) * 1000;
                    }
                }
                long mStart = (long) Math.floor(pts.get(0).odometer);
                long mEnd = (long) Math.floor(pts.get(pts.size() - 1).odometer);
                JsonObject o = new JsonObject();
                o.addProperty("car_id", c.id);
                o.addProperty("car_name", c.name);
                o.addProperty("mileage_date", msDate((d * DAY + DAY / 2) * 1000));
                o.addProperty("mileage_start", mStart);
                o.addProperty("mileage_end", mEnd);
                o.addProperty("mileage_mile", mEnd - mStart);
                o.addProperty("mileage_run_time", runMs);
                a.add(o);
            }
        }
        return a;
    }

    private JsonArray alerts(int userId, long since) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("alerts")) {
            JsonObject s = e.getAsJsonObject();
            CarRec c = car(s.get("car_id").getAsInt());
            if (c == null || c.userId != userId) {
                continue;
            }
            long time = anchor - s.get("minutesAgo").getAsLong() * 60;
            if (time - TRACKER_OFFSET < since) {
                continue;
            }
            Track.Fix f = fix(c, time);
            JsonObject o = new JsonObject();
            o.add("alarm_id", s.get("alarm_id"));
            o.addProperty("car_id", c.id);
            o.addProperty("car_name", c.name);
            o.add("alarm_type", s.get("alarm_type"));
            o.addProperty("alarm_time", time - TRACKER_OFFSET);
            o.add("alarm_body", s.get("alarm_body"));
            o.add("message_body", s.get("message_body"));
            o.add("sent", s.get("sent"));
            o.add("tracker_type", c.seed.get("TrackerType"));
            o.addProperty("Latitude", String.format(Locale.ROOT, "%.6f", f.lat));
            o.addProperty("Longitude", String.format(Locale.ROOT, "%.6f", f.lng));
            list.add(o);
        }
        Collections.sort(list, (x, y) -> Long.compare(y.get("alarm_time").getAsLong(), x.get("alarm_time").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private static JsonObject response(int code, String messages) {
        JsonObject o = new JsonObject();
        o.addProperty("CodeResponse", code);
        o.addProperty("messages", messages);
        return o;
    }

    private JsonObject parseObject(String body) {
        try {
            JsonElement e = gson.fromJson(body, JsonElement.class);
            if (e != null && e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // answered below
        }
        throw new BadRequest("the body is not a JSON object");
    }

    /** Takes the posted Vehicle: the fields it carries replace the stored ones. */
    private JsonObject updateVehicle(String body) {
        JsonObject posted = parseObject(body);
        JsonElement id = posted.get("car_id");
        JsonObject v = null;
        if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isNumber()) {
            v = vehicles.get(id.getAsInt());
        }
        if (v == null) {
            return response(0, "Unknown vehicle");
        }
        for (String key : new String[] {"InsuranceExpiryDate", "TechnicalVistDate"}) {
            JsonElement date = posted.get(key);
            if (date != null && !date.isJsonNull() && (!date.isJsonPrimitive()
                    || !date.getAsString().matches("/Date\\(-?\\d+([+-]\\d{4})?\\)/"))) {
                return response(0, "Bad date " + key);
            }
        }
        for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                v.add(e.getKey(), e.getValue());
            }
        }
        return response(1, "OK");
    }

    private JsonObject saveToken(String body) {
        parseObject(body);
        tokens.add(body);
        return response(1, "OK");
    }

    private JsonObject askForUpdate(String version) {
        return compareVersions(version, latestVersion) < 0 ? response(1, latestVersion) : response(0, latestVersion);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int r = i < y.length ? number(y[i]) : 0;
            if (p != r) {
                return Integer.compare(p, r);
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A small zip that stands for the APK of the latest version. */
    private Reply apk(String version) throws IOException {
        if (!version.equals(latestVersion)) {
            return new Reply(404, "");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("stand-in.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("Stand-in APK of version " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Reply r = new Reply(200, "");
        r.body = bytes.toByteArray();
        r.type = "application/vnd.android.package-archive";
        return r;
    }

    // ---- Directions -------------------------------------------------------------------------

    private JsonObject directions(String origin, String destination) {
        double[] a = latLng(origin);
        double[] b = latLng(destination);
        // The reply holds only status and routes, without the geocoded_waypoints list that the
        // real service also sends.
        JsonObject r = new JsonObject();
        JsonArray routes = new JsonArray();
        r.add("routes", routes);
        if (a == null || b == null) {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        // A gentle curve from origin to destination, as a road would bend.
        int n = 8;
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double f = i / (double) n;
            double bend = 0.15 * Math.sin(Math.PI * f);
            pts.add(new double[] {
                a[0] + (b[0] - a[0]) * f - (b[1] - a[1]) * bend,
                a[1] + (b[1] - a[1]) * f + (b[0] - a[0]) * bend});
        }
        double km = 0;
        for (int i = 1; i < pts.size(); i++) {
            km += Track.distanceKm(pts.get(i - 1), pts.get(i));
        }
        // Travel time is the distance at a fixed 40 km/h, where the real service estimates it from
        // the roads (and from traffic when asked); for example 10 km gives 900 s, and the text
        // rounds up to whole minutes as "15 min".
        long seconds = Math.round(km / 40.0 * 3600);
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(String.format(Locale.ROOT, "%.1f km", km), Math.round(km * 1000)));
        // The duration text is always a count of minutes, even past an hour, where the real
        // service writes hours and minutes and plural units.
        leg.add("duration", textValue((seconds + 59) / 60 + " min", seconds));
        leg.add("start_location", location(a));
        leg.add("end_location", location(b));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encodePolyline(pts));
        JsonObject route = new JsonObject();
        route.addProperty("summary", "");
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        routes.add(route);
        r.addProperty("status", "OK");
        return r;
    }

    private static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] p = s.split(",");
        if (p.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(p[0].trim());
            double lng = Double.parseDouble(p[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject location(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** Encoded polyline algorithm format: 1e5 fixed point deltas, 5-bit chunks plus 63. */
    static String encodePolyline(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---- Dates ------------------------------------------------------------------------------

    private static String msDate(long ms) {
        return "/Date(" + ms + "+0000)/";
    }

    /** The GMT+1 date of an epoch second, as noon UTC of that date, so every device zone reads it. */
    private static String dayDate(long epochSecond) {
        long d = Math.floorDiv(epochSecond + ZONE_OFFSET, DAY);
        return msDate((d * DAY + DAY / 2) * 1000);
    }
}
