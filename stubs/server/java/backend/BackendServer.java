/* Stand-in for the app's backend server, which can't be had here: answers
 * {address}/api/api.php?func=NAME (GET query or form POST) from state kept in memory, started from
 * stubs/server/seed.json. Run alone: see the README. */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class BackendServer {
    private static final int PAGE_SIZE = 10;
    /** "near" lists events within this distance of the given point. */
    private static final double NEAR_KM = 30;
    /** The app shows times in Moscow time, so seeded times are set and written in it. */
    private static final TimeZone MOSCOW = TimeZone.getTimeZone("Europe/Moscow");

    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> answers = new HashMap<>();
    private final List<String[]> registrations = new ArrayList<>();
    private final List<JsonObject> reminders = new ArrayList<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final Map<String, String> queries = new HashMap<>();
    private final List<JsonObject> news = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final JsonArray places;
    private final JsonObject banners;
    private int nextReminderId = 1;

    public BackendServer(int port, Path seed) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            passwords.put(user.getAsJsonObject().get("mail").getAsString(), user.getAsJsonObject().get("pass").getAsString());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(MOSCOW);
        for (JsonElement element : data.getAsJsonArray("news")) {
            JsonObject item = element.getAsJsonObject();
            Calendar day = Calendar.getInstance(MOSCOW);
            day.add(Calendar.DAY_OF_MONTH, -item.remove("days_ago").getAsInt());
            item.addProperty("dt", format.format(day.getTime()));
            item.addProperty("dateTS", String.valueOf(day.getTimeInMillis() / 1000));
            item.addProperty("views", item.get("views").getAsString());
            item.addProperty("isEvent", "0");
            news.add(item);
        }
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject item = element.getAsJsonObject();
            String[] time = item.remove("time").getAsString().split(":");
            Calendar day = Calendar.getInstance(MOSCOW);
            day.add(Calendar.DAY_OF_MONTH, item.remove("day_offset").getAsInt());
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            day.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            day.set(Calendar.SECOND, 0);
            item.addProperty("event_dt", format.format(day.getTime()));
            item.addProperty("eventDateTS", String.valueOf(day.getTimeInMillis() / 1000));
            item.addProperty("dt", format.format(new Date()));
            item.addProperty("dateTS", String.valueOf(System.currentTimeMillis() / 1000));
            item.addProperty("views", "0");
            item.addProperty("isEvent", "1");
            events.add(item);
        }
        places = data.getAsJsonArray("places");
        banners = data.getAsJsonObject("banners");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/api.php", this::handle);
        http.start();
    }

    /** usage: BackendServer PORT [SEED_FILE] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        BackendServer server = new BackendServer(port, seed);
        System.out.println("Backend stand-in on " + server.address());
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** How many requests named this function. */
    public synchronized int calls(String func) {
        return calls.getOrDefault(func, 0);
    }

    /** The URL query of the last request that named this function. */
    public synchronized String queryOf(String func) {
        return queries.get(func);
    }

    /** The push token stored for the user of this e-mail, or null. */
    public synchronized String pushTokenOf(String mail) {
        return pushTokens.get(mail);
    }

    /** The event ids the user of this e-mail registered for. */
    public synchronized List<String> registrationsOf(String mail) {
        List<String> ids = new ArrayList<>();
        for (String[] registration : registrations) {
            if (registration[0].equals(mail)) {
                ids.add(registration[1]);
            }
        }
        return ids;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        try (InputStream body = exchange.getRequestBody()) {
            params.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        JsonObject answer;
        synchronized (this) {
            queries.put(params.getOrDefault("func", ""), query);
            answer = answer(params);
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null || !cookies.contains("visitor=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "visitor=" + UUID.randomUUID() + "; Max-Age=31536000; Path=/");
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(Map<String, String> p) {
        String func = p.getOrDefault("func", "");
        calls.merge(func, 1, Integer::sum);
        String user = sessions.get(p.getOrDefault("token", ""));
        switch (func) {
            case "login":
                if (!p.getOrDefault("pass", "").equals(passwords.get(p.get("mail")))) {
                    return error("Неверный e-mail или пароль");
                }
                return session(p.get("mail"));
            case "new_user":
                String mail = p.getOrDefault("mail", "");
                if (mail.isEmpty() || p.getOrDefault("pass", "").isEmpty()) {
                    return error("Укажите e-mail и пароль");
                }
                if (passwords.containsKey(mail)) {
                    return error("Пользователь с таким e-mail уже зарегистрирован");
                }
                passwords.put(mail, p.get("pass"));
                return session(mail);
            case "remind_password":
                return passwords.containsKey(p.get("mail")) ? ok() : error("Пользователь не найден");
            case "loginFB":
            case "loginVK":
                String idToken = p.getOrDefault("id_token", "");
                if (idToken.isEmpty()) {
                    return error("Нет токена");
                }
                String account = func.substring(5).toLowerCase(Locale.US) + ":" + idToken;
                passwords.putIfAbsent(account, UUID.randomUUID().toString());
                return session(account);
            case "get_banners":
                JsonObject banner = ok();
                boolean full = "full".equals(p.get("type"));
                banner.add("banners", banners.get(full ? "full" : "horizontal"));
                if (!full) {
                    banner.add("banner_pos", banners.get("banner_pos"));
                }
                return banner;
            case "get_global_news_page":
                return page(filter(news, p.get("search")), p.get("next_page_from"));
            case "get_events_page":
                List<JsonObject> found = filter(events, p.get("search"));
                if ("near".equals(p.get("qtype")) && p.containsKey("lat") && p.containsKey("lng")) {
                    return page(near(found, Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))), p.get("next_page_from"));
                }
                return page(found, p.get("next_page_from"));
            case "news_item_opened":
                return countView(news, p.get("id"));
            case "event_opened":
                return countView(events, p.get("id"));
            default:
        }
        if (user == null) {
            JsonObject unauthorized = new JsonObject();
            unauthorized.addProperty("status", 401);
            unauthorized.addProperty("message", "Требуется вход");
            return unauthorized;
        }
        switch (func) {
            case "logoff":
                sessions.values().remove(user);
                return ok();
            case "push_token":
                pushTokens.put(user, p.getOrDefault("push_token", ""));
                return ok();
            case "get_events":
                List<JsonObject> month = new ArrayList<>();
                for (JsonObject event : events) {
                    Calendar day = Calendar.getInstance(MOSCOW);
                    day.setTimeInMillis(Long.parseLong(event.get("eventDateTS").getAsString()) * 1000);
                    if (String.valueOf(day.get(Calendar.MONTH) + 1).equals(p.get("month"))
                            && String.valueOf(day.get(Calendar.YEAR)).equals(p.get("year"))) {
                        month.add(event);
                    }
                }
                return list(month);
            case "get_all_events":
                return list(events);
            case "get_poi_list":
                JsonObject poi = ok();
                poi.add("data", places);
                return poi;
            case "get_reminders":
                JsonArray own = new JsonArray();
                for (JsonObject reminder : reminders) {
                    if (reminder.get("user_id").getAsString().equals(user)
                            && reminder.get("event_id").getAsString().equals(p.get("event_id"))) {
                        own.add(reminder);
                    }
                }
                JsonObject result = ok();
                result.add("reminders", own);
                return result;
            case "set_reminder":
            case "remove_reminder":
                long before = (long) (Double.parseDouble(p.getOrDefault("hours", "0")) * 3600);
                reminders.removeIf(r -> r.get("user_id").getAsString().equals(user)
                        && r.get("event_id").getAsString().equals(p.get("event_id"))
                        && r.get("remind_before").getAsLong() == before);
                if (func.equals("set_reminder")) {
                    JsonObject reminder = new JsonObject();
                    reminder.addProperty("id", String.valueOf(nextReminderId++));
                    reminder.addProperty("event_id", p.get("event_id"));
                    reminder.addProperty("user_id", user);
                    reminder.addProperty("created_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                    reminder.addProperty("remind_before", before);
                    reminders.add(reminder);
                }
                return ok();
            case "registrationForSeminar":
                answers.put(user, JsonParser.parseString(p.getOrDefault("data", "{}")).getAsJsonObject());
                if (p.containsKey("event_id")) {
                    registrations.add(new String[]{user, p.get("event_id")});
                }
                return ok();
            case "registrationGetMyInfo":
                JsonObject info = ok();
                info.add("data", answers.containsKey(user) ? answers.get(user) : JsonNull.INSTANCE);
                return info;
            default:
                return error("Неизвестная функция " + func);
        }
    }

    private JsonObject session(String mail) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, mail);
        JsonObject result = ok();
        result.addProperty("token", token);
        return result;
    }

    private static List<JsonObject> filter(List<JsonObject> items, String search) {
        List<JsonObject> found = new ArrayList<>();
        String query = search == null ? "" : search.toLowerCase(Locale.ROOT);
        for (JsonObject item : items) {
            if (item.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)
                    || item.get("txt").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(item);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject item) -> Long.parseLong(
                item.has("eventDateTS") ? item.get("eventDateTS").getAsString() : item.get("dateTS").getAsString())).reversed());
        return found;
    }

    private static List<JsonObject> near(List<JsonObject> items, double lat, double lng) {
        Map<JsonObject, Double> distances = new LinkedHashMap<>();
        for (JsonObject item : items) {
            try {
                double km = distanceKm(lat, lng, Double.parseDouble(item.get("event_lat").getAsString()),
                        Double.parseDouble(item.get("event_lng").getAsString()));
                if (km <= NEAR_KM) {
                    distances.put(item, km);
                }
            } catch (NumberFormatException e) {
                // an event without coordinates is near nothing
            }
        }
        List<JsonObject> found = new ArrayList<>(distances.keySet());
        found.sort(Comparator.comparingDouble(distances::get));
        return found;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The page of items that follows the one with id nextPageFrom, or the first page. */
    private static JsonObject page(List<JsonObject> items, String nextPageFrom) {
        int start = 0;
        for (int i = 0; nextPageFrom != null && i < items.size(); i++) {
            if (items.get(i).get("id").getAsString().equals(nextPageFrom)) {
                start = i + 1;
            }
        }
        return list(items.subList(Math.min(start, items.size()), Math.min(start + PAGE_SIZE, items.size())));
    }

    private static JsonObject countView(List<JsonObject> items, String id) {
        for (JsonObject item : items) {
            if (item.get("id").getAsString().equals(id)) {
                item.addProperty("views", String.valueOf(Integer.parseInt(item.get("views").getAsString()) + 1));
                return ok();
            }
        }
        return error("Не найдено");
    }

    private static JsonObject list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        JsonObject result = ok();
        result.add("data", array);
        return result;
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("status", 0);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", 1);
        result.addProperty("message", message);
        return result;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }
}
