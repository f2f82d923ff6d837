/*
 * STAND-IN: a small working replacement for the app's PHP back end, which is not in this repo.
 * It is not the real server. It is an HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver)
 * that answers the actions the app posts to ADDRESS + "/index.php" and serves the FAQ and privacy
 * pages as plain HTML. Users, sessions, tracks, goals and Facebook ids live in memory only and are
 * gone when it stops. Requests are form fields with the session in the header PHPSESSID; replies
 * are JSON objects whose "result" is "y" on success and "n" otherwise.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInBackend {

    /** Calories per km per kg, as GlobalMethod's CONSTANT. */
    private static final double CALORIE_FACTOR = 0.653;
    private static final DateTimeFormatter CREATE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String BASE = "/series8";

    private static final class User {
        int id;
        String email;
        String password;
        String name;
        String gender;
        double height; // cm
        double weight; // kg
        double stride; // m
        String createDate;
        String fbId = "";
        Long goalSteps; // null: no goal
        int goalId;
        final List<Track> tracks = new ArrayList<Track>();
    }

    private static final class Track {
        long steps;
        double weight;
        double stride;
        LocalDate date;

        double km() {
            return steps * stride / 1000;
        }
    }

    private final HttpServer server;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private int nextUserId = 1;
    private int nextGoalId = 1;

    /** Binds 127.0.0.1 at the port (0 = any free port) and starts serving. */
    public static StandInBackend start(int port) throws IOException {
        StandInBackend backend = new StandInBackend(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        backend.server.start();
        return backend;
    }

    private StandInBackend(HttpServer server) {
        this.server = server;
        server.createContext(BASE + "/index.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleAction(exchange);
            }
        });
        page(BASE + "/faq/Series8_FAQ.html", "Action Tracker FAQ",
            "Record your steps on the Tracks screen; distance and calories follow from the stride and"
                + " weight in your profile.");
        page(BASE + "/privacy/privacy.html", "Privacy policy",
            "This stand-in server keeps your profile and tracks in memory only; they are gone when it stops.");
    }

    /** The address the app builds its URLs from: "http://127.0.0.1:PORT/series8". */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void page(final String path, String heading, String text) {
        final String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + heading
            + "</title></head>\n<body><h1>" + heading + "</h1>\n<p>" + text + "</p></body></html>\n";
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    notFound(exchange);
                } else {
                    send(exchange, "text/html; charset=utf-8", html);
                }
            }
        });
    }

    private void handleAction(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(BASE + "/index.php")) {
            notFound(exchange);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        String reply;
        try {
            reply = answer(params, exchange.getRequestHeaders().getFirst("PHPSESSID")).toString();
        } catch (JSONException e) {
            reply = "{\"result\":\"n\"}";
        }
        send(exchange, "application/json", reply);
    }

    private synchronized JSONObject answer(Map<String, String> p, String sessionId) throws JSONException {
        String action = p.get("action");
        if ("login".equals(action)) {
            User user = byEmail(p.get("email"));
            if (user == null || !user.password.equals(p.get("password"))) {
                return no();
            }
            return withSession(user);
        }
        if ("sign_up".equals(action)) {
            if (byEmail(p.get("email")) != null) {
                return no().put("code", "5");
            }
            User user = new User();
            if (!setProfile(user, p)) {
                return no().put("code", "1");
            }
            user.id = nextUserId++;
            user.createDate = LocalDateTime.now().format(CREATE_DATE);
            users.put(user.id, user);
            return withSession(user);
        }
        User user = sessionUser(p.get("uid"), sessionId);
        if (user == null || action == null) {
            return no();
        }
        switch (action) {
            case "update_user": {
                User other = byEmail(p.get("email"));
                if (other != null && other != user) {
                    return no().put("code", "5");
                }
                if (!setProfile(user, p)) {
                    return no().put("code", "1");
                }
                return yes().put("user", userJson(user));
            }
            case "update_fb_id": {
                String fbId = trimmed(p.get("fb_id"));
                if (fbId.isEmpty()) {
                    return no();
                }
                for (User other : users.values()) {
                    if (other.fbId.equals(fbId)) {
                        other.fbId = "";
                    }
                }
                user.fbId = fbId;
                return yes();
            }
            case "get_emails": {
                JSONObject reply = yes();
                for (String fbId : list(p.get("fb_ids"))) {
                    Object value = "";
                    for (User other : users.values()) {
                        if (other.fbId.equals(fbId)) {
                            value = new JSONObject().put("email", other.email).put("name", other.name);
                        }
                    }
                    reply.put(fbId, value);
                }
                return reply;
            }
            case "submit_track": {
                Long steps = count(p.get("steps"));
                Double weight = number(p.get("weight"));
                Double stride = number(p.get("stride"));
                if (steps == null || weight == null || stride == null) {
                    return no();
                }
                Track track = new Track();
                track.steps = steps;
                track.weight = weight;
                track.stride = stride;
                LocalDate day = date(p.get("date")); // optional; tests date a track with it
                track.date = day == null ? LocalDate.now() : day;
                user.tracks.add(track);
                return yes();
            }
            case "get_track": {
                JSONObject reply = yes();
                if (!user.tracks.isEmpty()) {
                    Track last = user.tracks.get(user.tracks.size() - 1);
                    reply.put("track", new JSONObject().put("steps", last.steps).put("weight", last.weight)
                        .put("stride", last.stride).put("date", last.date.toString()));
                }
                return reply;
            }
            case "get_steps_distances_calories":
                return totals(user, date(p.get("from_date")), date(p.get("to_date")));
            case "get_goal":
                return yes().put("steps", user.goalSteps == null ? "" : String.valueOf(user.goalSteps))
                    .put("id_goal", user.goalSteps == null ? "" : String.valueOf(user.goalId));
            case "submit_goal": {
                Long steps = count(p.get("steps"));
                if (steps == null) {
                    return no();
                }
                if (user.goalSteps == null) {
                    user.goalId = nextGoalId++;
                }
                user.goalSteps = steps;
                return yes();
            }
            case "get_weekly_goal_bool": {
                LocalDate today = LocalDate.now();
                LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                long weekSteps = 0;
                for (Track track : user.tracks) {
                    if (!track.date.isBefore(sunday) && !track.date.isAfter(today)) {
                        weekSteps += track.steps;
                    }
                }
                boolean reached = user.goalSteps != null && weekSteps >= 7 * user.goalSteps;
                return yes().put("weekly_goal_bool", reached ? "true" : "false");
            }
            case "get_group_steps": {
                JSONObject reply = yes();
                for (String email : list(p.get("emails"))) {
                    User member = byEmail(email);
                    long total = 0;
                    if (member != null) {
                        for (Track track : member.tracks) {
                            total += track.steps;
                        }
                    }
                    reply.put(email, new JSONObject().put("total_steps", total));
                }
                return reply;
            }
            case "reset_user":
                user.tracks.clear();
                user.goalSteps = null;
                user.goalId = 0;
                return yes();
            default:
                return no();
        }
    }

    /** One entry a day with tracks between from and to, both included, in date order. */
    private JSONObject totals(User user, LocalDate from, LocalDate to) throws JSONException {
        if (from == null || to == null) {
            return no();
        }
        TreeMap<LocalDate, double[]> days = new TreeMap<LocalDate, double[]>();
        for (Track track : user.tracks) {
            if (track.date.isBefore(from) || track.date.isAfter(to)) {
                continue;
            }
            double[] day = days.get(track.date);
            if (day == null) {
                day = new double[3]; // steps, km, kcal
                days.put(track.date, day);
            }
            day[0] += track.steps;
            day[1] += track.km();
            day[2] += track.km() * track.weight * CALORIE_FACTOR;
        }
        JSONArray steps = new JSONArray();
        JSONArray distances = new JSONArray();
        JSONArray calories = new JSONArray();
        for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
            String date = e.getKey().toString();
            steps.put(new JSONObject().put("date", date).put("total_steps", (long) e.getValue()[0]));
            distances.put(new JSONObject().put("date", date).put("total_distances", e.getValue()[1]));
            calories.put(new JSONObject().put("date", date).put("total_calories", e.getValue()[2]));
        }
        return yes().put("steps", steps).put("distances", distances).put("calories", calories);
    }

    /** Sets the profile fields from a sign_up or update_user request; false if one is missing or bad. */
    private static boolean setProfile(User user, Map<String, String> p) {
        String email = trimmed(p.get("email"));
        String password = p.get("password");
        String name = trimmed(p.get("name"));
        String gender = trimmed(p.get("gender"));
        Double height = number(p.get("height"));
        Double weight = number(p.get("weight"));
        Double stride = number(p.get("stride"));
        if (email.isEmpty() || password == null || password.isEmpty() || name.isEmpty()
            || !(gender.equals("0") || gender.equals("1")) || height == null || weight == null || stride == null) {
            return false;
        }
        user.email = email;
        user.password = password;
        user.name = name;
        user.gender = gender;
        user.height = height;
        user.weight = weight;
        user.stride = stride;
        return true;
    }

    private JSONObject withSession(User user) throws JSONException {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, user.id);
        return yes().put("session_id", sessionId).put("user", userJson(user));
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)
            .put("gender", user.gender).put("height", user.height).put("weight", user.weight)
            .put("stride", user.stride).put("create_date", user.createDate);
    }

    /** The user of uid, when the session id is one of that user's sessions. */
    private User sessionUser(String uid, String sessionId) {
        Integer owner = sessionId == null ? null : sessions.get(sessionId.trim());
        return owner != null && String.valueOf(owner).equals(trimmed(uid)) ? users.get(owner) : null;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(trimmed(email))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject yes() throws JSONException {
        return new JSONObject().put("result", "y");
    }

    private static JSONObject no() throws JSONException {
        return new JSONObject().put("result", "n");
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    /** The non-empty items of a comma-separated list. */
    private static List<String> list(String s) {
        List<String> items = new ArrayList<String>();
        for (String item : trimmed(s).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** A finite number >= 0, or null. */
    private static Double number(String s) {
        try {
            double d = Double.parseDouble(trimmed(s));
            return Double.isInfinite(d) || Double.isNaN(d) || d < 0 ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole number >= 0, or null. */
    private static Long count(String s) {
        try {
            long n = Long.parseLong(trimmed(s));
            return n < 0 ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "2026-3-1" or "2026-03-01", or null. */
    private static LocalDate date(String s) {
        String[] parts = trimmed(s).split("-");
        try {
            return parts.length == 3 ? LocalDate.of(Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
