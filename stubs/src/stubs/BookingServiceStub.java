/*
 * Stand-in for the booking service, which can't be had: a small loopback HTTP server that answers
 * every com.huafu.doraemon.command.API_command method, and the privacy and terms pages, from
 * stubs/data.json. Dates in the data are relative to today (see its "_about"), so today always has
 * classes and bookings.
 * In a test: BookingServiceStub stub = BookingServiceStub.start(0); ... stub.port() ... stub.stop();
 * (start(0, data) answers from other data instead).
 * From the command line: java stubs.BookingServiceStub [port]  (default 8080).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingServiceStub {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SLASH_DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final Pattern RELATIVE = Pattern.compile("^@([+-]?\\d+)(.*)$");
    private static final String[] COURSE_TYPES = {"GroupCourse", "PrivateCourse", "TermCourse"};
    private static final int TEACHER_PAGE = 8;
    private static final long RESEND_WAIT_MS = 60_000;
    private static final int SENDS_PER_DAY = 3;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject raw;
    private JsonObject data;
    private LocalDate dataDay;
    private final Map<String, List<Long>> emailSends = new HashMap<>();

    private BookingServiceStub(int port, JsonObject raw) throws IOException {
        this.raw = raw;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "booking-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        for (String page : raw.getAsJsonObject("pages").keySet()) {
            server.createContext("/" + page, this::page);
        }
    }

    public static BookingServiceStub start(int port) throws IOException {
        return start(port, loadData());
    }

    public static BookingServiceStub start(int port, JsonObject data) throws IOException {
        BookingServiceStub stub = new BookingServiceStub(port, data);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BookingServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Booking service stand-in at http://127.0.0.1:" + stub.port() + "/");
        Thread.currentThread().join();
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = BookingServiceStub.class.getResourceAsStream("data.json");
        if (in == null) {
            in = Files.newInputStream(Paths.get("stubs", "data.json"));
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** An answer other than 200, sent as {"errorCode": code, "message": message}. */
    private static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static ApiError badRequest(String message) {
        return new ApiError(400, -10090, message);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            body = route(ex);
        } catch (ApiError e) {
            status = e.status;
            body = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(-10099, String.valueOf(e));
        }
        send(ex, status, "application/json", GSON.toJson(body));
    }

    /** A page of the data's "pages" (privacy policy, terms of service) as a short HTML page. */
    private void page(HttpExchange ex) throws IOException {
        JsonObject page = data().getAsJsonObject("pages").getAsJsonObject(ex.getHttpContext().getPath().substring(1));
        send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(page, "title")
                + "</title></head><body><h1>" + str(page, "title") + "</h1><p>" + str(page, "text") + "</p></body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    private JsonElement route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonObject d = data();
        if (method.equals("GET") && p.length == 1 && p[0].equals("bookings")) {
            return bookings(d, member(ex, d), q.get("yearMonth"));
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("wallet") && p[1].equals("invalid-tickets")) {
            return voidedTickets(member(ex, d), q.get("memberId"));
        }
        if (p.length == 3 && p[0].equals("brands")) {
            if (method.equals("POST") && p[2].equals("email-verify")) {
                return emailVerify(d, p[1], body(ex));
            }
            if (!p[1].equals(str(d.getAsJsonObject("brand"), "id"))) {
                throw new ApiError(404, -10001, "Unknown brand " + p[1]);
            }
            switch (method + " " + p[2]) {
                case "GET search-filter": return searchFilter(d);
                case "GET wallet": return wallet(d, member(ex, d));
                case "GET course-access": return courseAccess(d, member(ex, d));
                case "GET suspend-rule": return d.getAsJsonObject("brand").get("suspendRule");
                case "GET passcards": return passcards(d, member(ex, d));
                case "POST share-masks": return shareMasks(d, member(ex, d), body(ex));
                case "GET member": return memberInfo(member(ex, d));
                case "GET teachers": return teachers(d, q);
                case "GET stores": return stores(d, q.get("storeId"));
                case "GET schedules": return schedules(d, q);
                case "GET reservations": return reservations(d, member(ex, d), q);
                case "GET search": return search(d, q);
                case "GET timecard-config": return d.getAsJsonObject("brand").get("timeCardConfig");
                default: break;
            }
        }
        throw new ApiError(404, -10000, "No such API: " + method + " " + ex.getRequestURI().getPath());
    }

    // ---- data ----

    /** The data with relative dates resolved for today (resolved again after midnight). */
    private synchronized JsonObject data() {
        LocalDate today = LocalDate.now();
        if (!today.equals(dataDay)) {
            data = resolve(raw.deepCopy(), today).getAsJsonObject();
            dataDay = today;
        }
        return data;
    }

    private static JsonElement resolve(JsonElement e, LocalDate today) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                m.setValue(resolve(m.getValue(), today));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolve(a.get(i), today));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE.matcher(e.getAsString());
            if (m.matches()) {
                return new JsonPrimitive(today.plusDays(Long.parseLong(m.group(1))).format(DAY) + m.group(2));
            }
        }
        return e;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    private static JsonObject find(JsonObject d, String list, String id) {
        for (JsonElement e : array(d, list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (!value.isEmpty()) {
                    q.put(key, value);
                }
            }
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (Reader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(reader);
            if (!e.isJsonObject()) {
                throw badRequest("A JSON object body is required");
            }
            return e.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw badRequest("The body is not JSON");
        }
    }

    /** The member signed in with the request's "sessionId" header. */
    private static JsonObject member(HttpExchange ex, JsonObject d) {
        String session = ex.getRequestHeaders().getFirst("sessionId");
        JsonObject sessions = d.getAsJsonObject("sessions");
        if (session == null || !sessions.has(session)) {
            throw new ApiError(401, -10003, "Your session has expired, please sign in again");
        }
        return find(d, "members", sessions.get(session).getAsString());
    }

    private static LocalDate date(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null) {
            throw badRequest(key + " is required");
        }
        try {
            return LocalDate.parse(value, DAY);
        } catch (RuntimeException e) {
            throw badRequest(key + " must be yyyy-MM-dd");
        }
    }

    private static String time(Map<String, String> q, String key) {
        String value = q.get(key);
        try {
            return value == null ? null : LocalTime.parse(value).toString();
        } catch (RuntimeException e) {
            throw badRequest(key + " must be HH:mm");
        }
    }

    // ---- classes ----

    private static boolean onDay(JsonObject cls, LocalDate date) {
        for (JsonElement day : array(cls, "days")) {
            if (day.getAsInt() == date.getDayOfWeek().getValue()) {
                return true;
            }
        }
        return false;
    }

    private static String scheduleId(JsonObject cls, LocalDate date) {
        return str(cls, "id") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** The classes of one date that pass the filters (null = any; times: the class starts in [timeStart, timeEnd)), by start time. */
    private static JsonArray coursesOn(JsonObject d, LocalDate date, String storeId, String courseId, String teacherId,
                                       String timeStart, String timeEnd, boolean upcomingOnly) {
        List<JsonObject> found = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : array(d, "classes")) {
            JsonObject cls = e.getAsJsonObject();
            String start = str(cls, "start");
            if (onDay(cls, date)
                    && (storeId == null || storeId.equals(str(cls, "store")))
                    && (courseId == null || courseId.equals(str(cls, "course")))
                    && (teacherId == null || teacherId.equals(str(cls, "teacher")))
                    && (timeStart == null || start.compareTo(timeStart) >= 0)
                    && (timeEnd == null || start.compareTo(timeEnd) < 0)
                    && (!upcomingOnly || date.atTime(LocalTime.parse(start)).isAfter(now))) {
                found.add(cls);
            }
        }
        found.sort((a, b) -> str(a, "start").compareTo(str(b, "start")));
        JsonArray courses = new JsonArray();
        for (JsonObject cls : found) {
            JsonObject course = find(d, "courses", str(cls, "course"));
            JsonObject c = new JsonObject();
            c.addProperty("id", scheduleId(cls, date));
            c.addProperty("name", str(course, "name"));
            c.addProperty("startTime", str(cls, "start"));
            c.addProperty("endTime", str(cls, "end"));
            c.addProperty("teacherName", str(find(d, "teachers", str(cls, "teacher")), "name"));
            c.addProperty("storeName", str(find(d, "stores", str(cls, "store")), "name"));
            c.addProperty("detail", str(course, "description"));
            courses.add(c);
        }
        return courses;
    }

    private static JsonObject schedule(LocalDate date, JsonArray courses) {
        JsonObject o = new JsonObject();
        o.addProperty("date", date.format(SLASH_DAY));
        o.add("courses", courses);
        return o;
    }

    private static JsonArray schedules(JsonObject d, Map<String, String> q) {
        LocalDate start = date(q, "startDate");
        LocalDate end = date(q, "endDate");
        if (end.isBefore(start) || ChronoUnit.DAYS.between(start, end) > 31) {
            throw badRequest("endDate must be from startDate to 31 days after it");
        }
        String timeStart = time(q, "timeStart");
        String timeEnd = time(q, "timeEnd");
        JsonArray out = new JsonArray();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            out.add(schedule(day, coursesOn(d, day, q.get("storeId"), q.get("courseId"), q.get("teacherId"),
                    timeStart, timeEnd, false)));
        }
        return out;
    }

    /** The coming week's classes of a course, a teacher or a time range. */
    private static JsonObject search(JsonObject d, Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        String itemId = q.get("itemId");
        String timeStart = time(q, "timeStart");
        String timeEnd = time(q, "timeEnd");
        String courseId = null;
        String teacherId = null;
        JsonObject ecLink = new JsonObject();
        ecLink.addProperty("enabled", false);
        switch (type) {
            case "COURSE":
                JsonObject course = find(d, "courses", itemId == null ? "" : itemId);
                if (course == null) {
                    throw badRequest("Unknown course " + itemId);
                }
                courseId = itemId;
                if (str(course, "ecLinkId") != null) {
                    ecLink.addProperty("enabled", true);
                    ecLink.addProperty("id", str(course, "ecLinkId"));
                }
                timeStart = timeEnd = null;
                break;
            case "TEACHER":
                if (find(d, "teachers", itemId == null ? "" : itemId) == null) {
                    throw badRequest("Unknown teacher " + itemId);
                }
                teacherId = itemId;
                timeStart = timeEnd = null;
                break;
            case "TIME":
                if (timeStart == null || timeEnd == null || timeEnd.compareTo(timeStart) <= 0) {
                    throw badRequest("timeStart and timeEnd must give a time range");
                }
                break;
            default:
                throw badRequest("type must be COURSE, TEACHER or TIME");
        }
        JsonArray items = new JsonArray();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) {
            JsonArray courses = coursesOn(d, today.plusDays(i), q.get("storeId"), courseId, teacherId,
                    timeStart, timeEnd, true);
            if (courses.size() > 0) {
                items.add(schedule(today.plusDays(i), courses));
            }
        }
        JsonObject data = new JsonObject();
        data.add("ecLink", ecLink);
        data.add("items", items);
        JsonObject result = new JsonObject();
        result.add("data", data);
        return result;
    }

    private static JsonObject searchFilter(JsonObject d) {
        JsonArray stores = new JsonArray();
        for (JsonElement e : array(d, "stores")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(s, "id"));
            o.addProperty("name", str(s, "name"));
            o.addProperty("chineseName", str(s, "chineseName"));
            stores.add(o);
        }
        JsonArray courseGroups = new JsonArray();
        for (String type : COURSE_TYPES) {
            JsonArray courses = new JsonArray();
            for (JsonElement e : array(d, "courses")) {
                if (type.equals(str(e.getAsJsonObject(), "type"))) {
                    courses.add(idName(e.getAsJsonObject()));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", type);
            group.add("courses", courses);
            courseGroups.add(group);
        }
        JsonArray teacherGroups = new JsonArray();
        for (int type = 0; type <= 1; type++) {
            JsonArray teachers = new JsonArray();
            for (JsonElement e : array(d, "teachers")) {
                if (array(e.getAsJsonObject(), "types").contains(new JsonPrimitive(type))) {
                    teachers.add(idName(e.getAsJsonObject()));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("type", type);
            group.add("teachers", teachers);
            teacherGroups.add(group);
        }
        JsonObject out = new JsonObject();
        out.add("stores", stores);
        out.add("courseGroups", courseGroups);
        out.add("teacherGroups", teacherGroups);
        return out;
    }

    private static JsonObject idName(JsonObject o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(o, "id"));
        r.addProperty("name", str(o, "name"));
        return r;
    }

    /** type 0 group, 1 private, 2 all; a page of TEACHER_PAGE after the teacher "after". */
    private static JsonObject teachers(JsonObject d, Map<String, String> q) {
        int type;
        try {
            type = Integer.parseInt(q.getOrDefault("type", "2"));
        } catch (NumberFormatException e) {
            type = -1;
        }
        if (type < 0 || type > 2) {
            throw badRequest("type must be 0, 1 or 2");
        }
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : array(d, "teachers")) {
            if (type == 2 || array(e.getAsJsonObject(), "types").contains(new JsonPrimitive(type))) {
                matching.add(e.getAsJsonObject());
            }
        }
        int from = 0;
        String after = q.get("after");
        if (after != null) {
            from = -1;
            for (int i = 0; i < matching.size(); i++) {
                if (after.equals(str(matching.get(i), "id"))) {
                    from = i + 1;
                }
            }
            if (from < 0) {
                throw badRequest("Unknown teacher " + after);
            }
        }
        JsonArray page = new JsonArray();
        for (JsonObject t : matching.subList(from, Math.min(from + TEACHER_PAGE, matching.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("teacherId", str(t, "id"));
            o.addProperty("name", str(t, "name"));
            o.addProperty("photoUrl", str(t, "photoUrl"));
            o.addProperty("description", str(t, "description"));
            page.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", matching.size());
        out.add("teachers", page);
        return out;
    }

    // ---- stores ----

    private static JsonObject hourMinute(String hhmm) {
        LocalTime t = LocalTime.parse(hhmm);
        JsonObject o = new JsonObject();
        o.addProperty("hour", t.getHour());
        o.addProperty("minute", t.getMinute());
        return o;
    }

    private static JsonArray stores(JsonObject d, String storeId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(d, "stores")) {
            JsonObject s = e.getAsJsonObject();
            if (storeId == null || storeId.equals(str(s, "id"))) {
                out.add(store(s));
            }
        }
        if (out.size() == 0) {
            throw new ApiError(404, -10008, "Unknown store " + storeId);
        }
        return out;
    }

    private static JsonObject store(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("storeId", str(s, "id"));
        for (String key : new String[]{"name", "description", "phone", "address", "email", "facebook", "website",
                "instagram", "line"}) {
            o.addProperty(key, str(s, key));
        }
        o.addProperty("storeImage", str(s, "image"));
        o.addProperty("minBookEnabled", bool(s, "minBookEnabled"));
        o.addProperty("bookingSignInEnabled", bool(s, "bookingSignIn"));
        JsonArray hours = array(s, "hours");
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        JsonArray days = new JsonArray();
        String earliest = null;
        String latest = null;
        JsonObject business = new JsonObject();
        business.addProperty("suspended", bool(s, "suspended"));
        business.addProperty("hasOpenTime", false);
        business.add("openTime", hourMinute("00:00"));
        business.add("closeTime", hourMinute("00:00"));
        for (int i = 0; i < 7; i++) {
            if (hours.get(i).isJsonNull()) {
                continue;
            }
            String open = hours.get(i).getAsJsonArray().get(0).getAsString();
            String close = hours.get(i).getAsJsonArray().get(1).getAsString();
            DayOfWeek dow = DayOfWeek.of(i + 1);
            JsonObject day = new JsonObject();
            day.addProperty("dayOfWeek", dow.name());
            day.add("openTime", hourMinute(open));
            day.add("closeTime", hourMinute(close));
            day.addProperty("today", dow == today);
            days.add(day);
            earliest = earliest == null || open.compareTo(earliest) < 0 ? open : earliest;
            latest = latest == null || close.compareTo(latest) > 0 ? close : latest;
            if (dow == today && !bool(s, "suspended")) {
                business.addProperty("hasOpenTime", true);
                business.add("openTime", hourMinute(open));
                business.add("closeTime", hourMinute(close));
            }
        }
        JsonObject slot = new JsonObject();
        LocalTime from = LocalTime.parse(earliest == null ? "00:00" : earliest);
        LocalTime to = LocalTime.parse(latest == null ? "00:00" : latest);
        slot.addProperty("startHour", from.getHour());
        slot.addProperty("startMinute", from.getMinute());
        slot.addProperty("endHour", to.getHour());
        slot.addProperty("endMinute", to.getMinute());
        JsonObject weekly = new JsonObject();
        weekly.add("days", days);
        o.add("timeSlot", slot);
        o.add("businessHours", business);
        o.add("weeklyHours", weekly);
        return o;
    }

    // ---- member ----

    private static JsonObject memberInfo(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("suspend", bool(m, "suspend"));
        o.addProperty("autoSuspend", bool(m, "autoSuspend"));
        o.addProperty("foreverSuspend", bool(m, "foreverSuspend"));
        o.addProperty("suspendEndTime", str(m, "suspendEndTime"));
        return o;
    }

    private static JsonObject wallet(JsonObject d, JsonObject m) {
        LocalDate today = LocalDate.now();
        JsonArray tickets = new JsonArray();
        int usable = 0;
        for (JsonElement e : array(m, "tickets")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            if (str(t, "endDate") == null) {
                tickets.add(t); // an entry, such as the voided-tickets one, has no dates
                continue;
            }
            LocalDate end = LocalDate.parse(str(t, "endDate"), DAY);
            t.addProperty("ended", end.isBefore(today));
            t.addProperty("remaining", Math.max(0, ChronoUnit.DAYS.between(today, end)));
            if (t.get("status").getAsInt() == 0 && !end.isBefore(today)) {
                usable++;
            }
            tickets.add(t);
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", str(m, "name"));
        o.addProperty("welcome", str(m, "welcome"));
        o.addProperty("notice", str(m, "notice"));
        JsonObject link = m.has("link") ? m.getAsJsonObject("link") : new JsonObject();
        o.addProperty("linkVisible", bool(link, "visible"));
        o.addProperty("linkText", str(link, "text"));
        o.addProperty("linkUrl", str(link, "url"));
        JsonObject info = new JsonObject();
        info.addProperty("total", tickets.size());
        info.addProperty("usable", usable);
        o.add("ticketInfo", info);
        JsonObject verify = new JsonObject();
        verify.addProperty("verified", bool(m, "emailVerified"));
        verify.addProperty("accountId", str(m, "accountId"));
        verify.addProperty("email", str(m, "email"));
        o.add("emailVerify", verify);
        o.add("tickets", tickets);
        return o;
    }

    private static JsonArray voidedTickets(JsonObject m, String memberId) {
        if (!str(m, "id").equals(memberId)) {
            throw new ApiError(403, -10006, "These tickets belong to another member");
        }
        Map<String, String> groups = new LinkedHashMap<>();
        groups.put("expired", "Expired");
        groups.put("used", "Used");
        groups.put("refunded", "Refunded");
        JsonArray out = new JsonArray();
        for (Map.Entry<String, String> g : groups.entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement e : array(m, "voidedTickets")) {
                JsonObject t = e.getAsJsonObject();
                if (g.getKey().equals(str(t, "reason"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", str(t, "title"));
                    o.addProperty("subtitle", str(t, "name"));
                    o.addProperty("tag", g.getValue());
                    o.addProperty("ecTicketUrl", str(t, "ecTicketUrl"));
                    JsonArray lines = new JsonArray();
                    lines.add("Code " + str(t, "code"));
                    lines.add("Valid until " + str(t, "endDate"));
                    if (str(t, "usedAt") != null) {
                        lines.add("Used " + str(t, "usedAt"));
                    }
                    o.add("lines", lines);
                    list.add(o);
                }
            }
            if (list.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("groupName", g.getValue());
                group.add("dataList", list);
                out.add(group);
            }
        }
        return out;
    }

    private static JsonArray shareMasks(JsonObject d, JsonObject m, JsonObject body) {
        JsonObject masks = d.getAsJsonObject("shareMasks");
        List<String> own = new ArrayList<>();
        for (JsonElement e : array(m, "tickets")) {
            own.add(str(e.getAsJsonObject(), "maskId"));
        }
        String today = LocalDate.now().format(DAY);
        JsonArray out = new JsonArray();
        for (JsonElement id : array(body, "maskIds")) {
            if (!own.contains(id.getAsString()) || !masks.has(id.getAsString())) {
                throw badRequest("Unknown ticket mask " + id.getAsString());
            }
            JsonArray periods = new JsonArray();
            for (JsonElement e : array(masks.getAsJsonObject(id.getAsString()), "periods")) {
                JsonObject period = e.getAsJsonObject().deepCopy();
                period.addProperty("current", today.equals(str(period, "date")));
                periods.add(period);
            }
            JsonObject o = new JsonObject();
            o.addProperty("timeLimited", periods.size() > 0);
            o.add("periods", periods);
            out.add(o);
        }
        return out;
    }

    private static JsonObject passcards(JsonObject d, JsonObject m) {
        JsonArray cards = new JsonArray();
        for (JsonElement e : array(m, "passcards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            JsonArray names = new JsonArray();
            for (JsonElement id : array(card, "stores")) {
                names.add(str(find(d, "stores", id.getAsString()), "name"));
            }
            card.add("stores", names);
            cards.add(card);
        }
        JsonObject state = new JsonObject();
        state.addProperty("rememberPwd", bool(m, "rememberPwd"));
        state.addProperty("suspend", bool(m, "suspend"));
        JsonObject o = new JsonObject();
        o.add("accountState", state);
        o.add("theme", d.getAsJsonObject("brand").get("cardTheme"));
        o.add("cards", cards);
        return o;
    }

    private static JsonArray courseAccess(JsonObject d, JsonObject m) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(m, "courseAccess")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject course = find(d, "courses", str(a, "course"));
            if (course == null) {
                continue;
            }
            JsonObject o = a.deepCopy();
            o.remove("course");
            o.addProperty("id", str(course, "id"));
            o.addProperty("name", str(course, "name"));
            out.add(o);
        }
        return out;
    }

    /** Checks the request as the real service would, then "sends" the verification mail. */
    private synchronized JsonObject emailVerify(JsonObject d, String brandId, JsonObject body) {
        String hash = str(body, "hash");
        String accountId = str(body, "accountId");
        if (hash == null || accountId == null) {
            throw badRequest("hash and accountId are required");
        }
        if (!brandId.equals(str(d.getAsJsonObject("brand"), "id"))) {
            throw new ApiError(400, -10049, "This account does not belong to brand " + brandId);
        }
        JsonObject m = null;
        for (JsonElement e : array(d, "members")) {
            if (accountId.equals(str(e.getAsJsonObject(), "accountId"))) {
                m = e.getAsJsonObject();
            }
        }
        if (m == null) {
            throw new ApiError(400, -10004, "Unknown account " + accountId);
        }
        String email = str(m, "email");
        if (email == null || email.isEmpty()) {
            throw new ApiError(400, -10045, "The account has no email address");
        }
        if (!sha256(brandId + "_" + accountId + "_" + email).equals(hash)) {
            throw new ApiError(400, -10005, "The request could not be verified");
        }
        if (bool(m, "emailVerified")) {
            throw new ApiError(400, -10042, "The email address is already verified");
        }
        if (bool(m, "suspend")) {
            throw new ApiError(400, -10051, "The account is suspended");
        }
        for (JsonElement e : array(d, "members")) {
            JsonObject other = e.getAsJsonObject();
            if (other != m && email.equalsIgnoreCase(str(other, "email")) && bool(other, "emailVerified")) {
                throw new ApiError(400, -10050, "The email address is verified by another account");
            }
        }
        long now = System.currentTimeMillis();
        List<Long> sends = emailSends.computeIfAbsent(accountId, k -> new ArrayList<>());
        sends.removeIf(t -> now - t > 24 * 3600_000L);
        if (!sends.isEmpty() && now - sends.get(sends.size() - 1) < RESEND_WAIT_MS) {
            throw new ApiError(400, -10002, "A verification email was sent a moment ago");
        }
        int sentBefore = m.has("verifySentToday") ? m.get("verifySentToday").getAsInt() : 0;
        if (sentBefore + sends.size() >= SENDS_PER_DAY) {
            throw new ApiError(400, -10047, "Too many verification emails today");
        }
        sends.add(now);
        JsonObject o = new JsonObject();
        o.addProperty("message", "Verification email sent to " + email);
        return o;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- bookings ----

    private static LocalDate bookingDate(JsonObject b, JsonObject cls) {
        int day = b.has("day") ? b.get("day").getAsInt() : array(cls, "days").get(0).getAsInt();
        return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(b.get("week").getAsInt()).plusDays(day - 1);
    }

    private static JsonObject reservations(JsonObject d, JsonObject m, Map<String, String> q) {
        if (!str(m, "id").equals(q.get("memberId"))) {
            throw new ApiError(403, -10006, "These reservations belong to another member");
        }
        LocalDate start = date(q, "startDate");
        LocalDate end = date(q, "endDate");
        JsonArray infos = new JsonArray();
        for (JsonElement e : array(m, "bookings")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject cls = find(d, "classes", str(b, "class"));
            LocalDate date = bookingDate(b, cls);
            if (!"cancelled".equals(str(b, "status")) && !date.isBefore(start) && !date.isAfter(end)) {
                JsonObject o = new JsonObject();
                o.addProperty("date", date.format(DAY));
                o.addProperty("scheduleId", scheduleId(cls, date));
                infos.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("reservedInfos", infos);
        return out;
    }

    /** The member's bookings in one month ("yyyy-MM"), grouped by date, each date's by start time. */
    private static JsonObject bookings(JsonObject d, JsonObject m, String yearMonth) {
        YearMonth month;
        try {
            month = YearMonth.parse(yearMonth == null ? "" : yearMonth);
        } catch (RuntimeException e) {
            throw badRequest("yearMonth must be yyyy-MM");
        }
        LocalDateTime now = LocalDateTime.now();
        JsonObject buffer = d.getAsJsonObject("brand").getAsJsonObject("bookingBuffer");
        TreeMap<String, List<JsonObject>> byDate = new TreeMap<>();
        for (JsonElement e : array(m, "bookings")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject cls = find(d, "classes", str(b, "class"));
            LocalDate date = bookingDate(b, cls);
            if (YearMonth.from(date).equals(month)) {
                byDate.computeIfAbsent(date.format(DAY), k -> new ArrayList<>()).add(b);
            }
        }
        JsonArray dates = new JsonArray();
        JsonArray dataByList = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> entry : byDate.entrySet()) {
            LocalDate date = LocalDate.parse(entry.getKey(), DAY);
            entry.getValue().sort(Comparator.comparing(b -> str(find(d, "classes", str(b, "class")), "start")));
            JsonArray list = new JsonArray();
            for (JsonObject b : entry.getValue()) {
                JsonObject cls = find(d, "classes", str(b, "class"));
                JsonObject course = find(d, "courses", str(cls, "course"));
                JsonObject store = find(d, "stores", str(cls, "store"));
                String status = str(b, "status");
                boolean cancelled = "cancelled".equals(status);
                boolean past = date.atTime(LocalTime.parse(str(cls, "end"))).isBefore(now);
                String tag = cancelled ? "Cancelled" : !past ? "Booked" : "absent".equals(status) ? "Absent" : "Attended";
                String color = cancelled ? "#9E9E9E" : !past ? "#2196F3" : "absent".equals(status) ? "#F44336" : "#4CAF50";
                JsonObject o = new JsonObject();
                o.addProperty("bookingOrderId", str(b, "id"));
                o.addProperty("scheduleId", scheduleId(cls, date));
                o.addProperty("showCalendar", !cancelled && !past);
                o.addProperty("showTag", true);
                o.addProperty("tag", tag);
                o.addProperty("tagColor", color);
                JsonObject photo = new JsonObject();
                photo.addProperty("url", str(course, "photoUrl"));
                o.add("photo", photo);
                o.addProperty("startTime", str(cls, "start"));
                o.addProperty("title", str(course, "name"));
                long minutes = ChronoUnit.MINUTES.between(LocalTime.parse(str(cls, "start")), LocalTime.parse(str(cls, "end")));
                JsonArray lines = new JsonArray();
                lines.add(line(entry.getKey() + " (" + date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US) + ") "
                        + str(cls, "start") + "-" + str(cls, "end"), tag));
                lines.add(line(str(find(d, "teachers", str(cls, "teacher")), "name"), str(store, "name")));
                lines.add(line(str(course, "type"), minutes + " min"));
                o.add("newlines", lines);
                o.addProperty("bookingConflict", cancelled ? null : conflict(d, b, cls, entry.getValue()));
                o.addProperty("rRule", "TermCourse".equals(str(course, "type")) ? rRule(cls) : null);
                o.addProperty("enableAccess", !cancelled && bool(store, "bookingSignIn") && date.equals(now.toLocalDate()));
                o.addProperty("beforeBufferTime", buffer.get("before").getAsInt());
                o.addProperty("afterBufferTime", buffer.get("after").getAsInt());
                o.addProperty("storeId", str(store, "id"));
                list.add(o);
            }
            dates.add(entry.getKey());
            JsonObject day = new JsonObject();
            day.addProperty("date", entry.getKey());
            day.add("bookingList", list);
            dataByList.add(day);
        }
        JsonObject out = new JsonObject();
        out.add("bookingDates", dates);
        out.add("dataByList", dataByList);
        return out;
    }

    private static JsonObject line(String left, String right) {
        JsonObject o = new JsonObject();
        o.addProperty("left", left);
        o.addProperty("right", right);
        return o;
    }

    /** The course name of another live booking that day whose time overlaps, or null. */
    private static String conflict(JsonObject d, JsonObject booking, JsonObject cls, List<JsonObject> sameDay) {
        for (JsonObject other : sameDay) {
            JsonObject oc = find(d, "classes", str(other, "class"));
            if (other != booking && !"cancelled".equals(str(other, "status"))
                    && str(oc, "start").compareTo(str(cls, "end")) < 0 && str(cls, "start").compareTo(str(oc, "end")) < 0) {
                return str(find(d, "courses", str(oc, "course")), "name");
            }
        }
        return null;
    }

    private static String rRule(JsonObject cls) {
        StringBuilder days = new StringBuilder();
        for (JsonElement day : array(cls, "days")) {
            days.append(days.length() > 0 ? "," : "").append(DayOfWeek.of(day.getAsInt()).name(), 0, 2);
        }
        return "FREQ=WEEKLY;BYDAY=" + days;
    }
}
