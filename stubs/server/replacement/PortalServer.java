// Replacement for the three servers the app talks to and that can't be had here: the portal API
// (https://portal.example/api/v1/), the media server (http://media.example/image/...) and the
// registration service (https://registration.example/newzlib/jsp/...). One small HTTP server on
// 127.0.0.1:80 and an HTTPS server on 127.0.0.1:443 answer every request from a data store loaded
// from JSON (stubs/server/portal-data.json unless a test loads its own). The hosts file and the
// trust store given in surefire's argLine send the app's names here; no line of the app changes.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {
    /** The triple-DES key of the app's encrypted queries (RequestBuilder's, and Gcm's once mended). */
    private static final byte[] QUERY_KEY = "REPLACE_WITH_24BYTE_KEY!".getBytes(StandardCharsets.UTF_8);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("MM-dd-yy");
    private static final Pattern RELATIVE_DAY = Pattern.compile("today([+-]\\d+)?T(\\d\\d:\\d\\d:\\d\\d)");
    private static final Pattern RELATIVE_MINUTES = Pattern.compile("now([+-]\\d+)m");
    private static final Pattern IMAGE_PATH = Pattern.compile(".*/image/(\\d+)/(\\d+)/(-?\\d+)/(-?\\d+)/0/(\\d+)/?");
    private static final String[] FILTER_FIELDS = { null, "SportId", "RegionId", "LeagueId", "SchoolId", "CustomId" };

    private static HttpServer mHttp = null;
    private static HttpsServer mHttps = null;

    private static JSONObject mPortal;
    private static JSONArray mSports, mTeams, mUsers, mImages, mNews, mEvents;
    private static final Map<String, JSONObject> mPushTokens = new HashMap<String, JSONObject>();
    private static final Set<String> mPlainApiPaths = new HashSet<String>();
    private static long mNextUserId = 1000;

    private PortalServer() {
    }

    /** Starts both servers once, with the shipped data, and returns at once when they run. */
    public static synchronized void start() throws Exception {
        if (mHttp != null) {
            return;
        }
        // Resolved once and kept (sun.net.inetaddr.ttl=-1): a lookup in the hosts file fails when the
        // app cancels a task and interrupts its thread, which the app would take for a network error
        for (String host : new String[] { "portal.example", "media.example", "registration.example" }) {
            InetAddress.getByName(host);
        }
        load(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));

        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        mHttp.createContext("/", new Handler());
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();

        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", new Handler());
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttps.start();
    }

    /** Takes both servers down, as when the portal can't be reached; start() brings them back. */
    public static synchronized void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
        mHttp = null;
        mHttps = null;
    }

    /** Replaces the whole data store; account changes made so far are forgotten. */
    public static synchronized void load(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        mPortal = data.getJSONObject("portal");
        mSports = data.optJSONArray("sports");
        mTeams = data.optJSONArray("teams");
        mUsers = data.optJSONArray("users");
        mImages = data.optJSONArray("images");
        mNews = data.optJSONArray("news");
        mEvents = data.optJSONArray("events");
        mPushTokens.clear();
        mPlainApiPaths.clear();
    }

    /** Whether an API request on a path starting so came over plain HTTP since the data was loaded. */
    public static synchronized boolean heardInClear(String pathPrefix) {
        for (String path : mPlainApiPaths) {
            if (path.startsWith(pathPrefix)) {
                return true;
            }
        }
        return false;
    }

    /** The push registration stored for a device ({t, o, u}), or null. */
    public static synchronized JSONObject pushRegistration(String deviceId) {
        return mPushTokens.get(deviceId);
    }

    /** The account with this email or login id, or null. */
    public static synchronized JSONObject user(String emailOrLogin) {
        for (JSONObject user : list(mUsers)) {
            if (emailOrLogin.equalsIgnoreCase(user.optString("Email")) || emailOrLogin.equals(user.optString("LoginId"))) {
                return user;
            }
        }
        return null;
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] body;
            String type = "application/json";
            try {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                Matcher image = IMAGE_PATH.matcher(path);
                if (image.matches()) {
                    body = image(image);
                    type = "image/png";
                } else if (path.startsWith("/newzlib/jsp/")) {
                    body = registration(path, params(query)).getBytes(StandardCharsets.UTF_8);
                    type = "text/javascript";
                } else if (path.startsWith("/api/v1/")) {
                    if (!(exchange instanceof HttpsExchange)) {
                        synchronized (PortalServer.class) {
                            mPlainApiPaths.add(path);
                        }
                    }
                    Object answer = portal(path.substring("/api/v1/".length()).replaceAll("/+$", ""), query);
                    body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    body = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                body = null;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        }
    }

    private static synchronized Object portal(String path, String query) throws Exception {
        if (path.equals("user/auth/get") || path.equals("user/register/do") || path.equals("user/auth/push")) {
            Map<String, String> p = rawParams(decrypt(query));
            if (path.equals("user/auth/push")) {
                return push(p);
            }
            return path.equals("user/auth/get") ? signIn(p) : register(p);
        }
        Map<String, String> p = params(query);
        switch (path) {
            case "portal/sport/list":
                return mSports;
            case "portal/settings/get":
                return settings();
            case "portal/news/featured": {
                List<JSONObject> stories = newestFirst(list(mNews));
                stories.removeIf(story -> !story.optBoolean("isFeatured"));
                return stories(stories);
            }
            case "portal/news/all":
                return stories(page(newestFirst(list(mNews)), p));
            case "portal/news/item":
            case "user/teams/news/item": {
                JSONObject story = byId(mNews, p.get("story_id"));
                return story == null ? null : story(story);
            }
            case "portal/news/top10":
                return stories(page(top10(p), p));
            case "user/teams/news": {
                JSONObject user = byId(mUsers, p.get("user_id"));
                List<JSONObject> stories = newestFirst(list(mNews));
                stories.removeIf(story -> user == null || !shares(story.optJSONArray("TeamIds"), user.optJSONArray("Links")));
                return stories(stories);
            }
            case "portal/events/page":
                return events(p);
            case "user/teams/scores":
                return teamScores(p);
            case "portal/event/translate":
                for (JSONObject event : list(mEvents)) {
                    if (p.get("entry_id").equals(event.optString("HomeEventId")) || p.get("entry_id").equals(event.optString("AwayEventId"))) {
                        return new JSONObject().put("PortalEventId", event.getLong("Id"));
                    }
                }
                return null;
            case "portal/images/single": {
                JSONObject image = byId(mImages, p.get("image_id"));
                return image == null ? null : imageInfo(image);
            }
            case "portal/teams/search": {
                JSONArray found = new JSONArray();
                String phrase = p.containsKey("phrase") ? p.get("phrase").toLowerCase() : "";
                for (JSONObject team : list(mTeams)) {
                    if (team.getString("Name").toLowerCase().contains(phrase)) {
                        found.put(pick(team, "Id", "Name", "HasLogo", "SportId", "Gender", "Level"));
                    }
                }
                return found;
            }
            case "portal/teams/info": {
                JSONObject team = byId(mTeams, p.get("team_id"));
                return team == null ? null : pick(team, "Id", "Name", "Alias", "Locale", "TimezoneId", "Abbrev", "UrlName",
                        "Gender", "Level", "SportId", "SchoolId", "LeagueId", "GroupId");
            }
            default:
                return null;
        }
    }

    // Settings, with the dates of the data resolved
    private static JSONObject settings() throws JSONException {
        JSONObject settings = pick(mPortal, "Id", "Name", "DefaultTab", "IsNewsPaywalled", "PaywallNewsMins");
        for (String key : new String[] { "ScoresStart", "ScoresEnd", "HomeScoresStart", "HomeScoresEnd" }) {
            if (mPortal.has(key)) {
                settings.put(key, date(mPortal.getString(key)));
            }
        }
        return settings;
    }

    // Sign in by email or login id, or by Facebook id (the account made on first use)
    private static JSONObject signIn(Map<String, String> p) throws JSONException {
        JSONObject user = null;
        if (p.containsKey("f")) {
            for (JSONObject candidate : list(mUsers)) {
                if (p.get("f").equals(candidate.optString("FacebookId"))) {
                    user = candidate;
                }
            }
            if (user == null && p.get("f").length() > 0) {
                user = addUser(new JSONObject().put("FacebookId", p.get("f")).put("Email", p.get("fe"))
                        .put("FirstName", p.get("fn")).put("LastName", p.get("fl")));
            }
        } else if (p.containsKey("e")) {
            user = user(p.get("e"));
            if (user != null && !user.optString("Password").equals(p.get("p"))) {
                user = null;
            }
        }
        if (user == null) {
            return new JSONObject().put("Error", "Invalid credentials");
        }
        return pick(user, "Id", "FirstName", "LastName").put("Links", links(user)).put("isAuthed", user.optBoolean("Subscribed"));
    }

    private static JSONObject register(Map<String, String> p) throws JSONException {
        String email = p.get("e");
        if (email == null || email.length() == 0 || user(email) != null) {
            return new JSONObject().put("Error", "Email already registered");
        }
        JSONObject user = addUser(new JSONObject().put("Email", email).put("Password", p.get("p"))
                .put("FirstName", p.get("fn")).put("LastName", p.get("ln")).put("Notifications", "1".equals(p.get("n"))));
        return pick(user, "Id", "FirstName", "LastName").put("Links", links(user));
    }

    private static JSONObject push(Map<String, String> p) throws JSONException {
        String token = p.get("t");
        boolean registered = token != null && token.length() > 0 && !token.equals("null");
        if (registered) {
            mPushTokens.put(p.get("d"), new JSONObject().put("t", token).put("o", p.get("o")).put("u", p.get("u")));
        }
        return new JSONObject().put("isRegistered", registered);
    }

    // The registration service: an account check and a general user creation, as JSONP
    private static synchronized String registration(String path, Map<String, String> p) throws JSONException {
        String code;
        if (path.endsWith("/ci/non_sub_check_jso.jsp")) {
            code = user(p.get("email")) == null ? "0" : "1091";
        } else if (path.endsWith("/common/create_general_user_jso.jsp")) {
            String login = p.get("login_id");
            if (login == null || login.length() == 0 || user(login) != null || user(p.get("email")) != null) {
                code = "1092";
            } else {
                addUser(new JSONObject().put("LoginId", login).put("Email", p.get("email")).put("Password", p.get("password"))
                        .put("FirstName", p.get("fname")).put("LastName", p.get("lname")));
                code = "0";
            }
        } else {
            return null;
        }
        return "?(" + new JSONObject().put("exitcode", code) + ");";
    }

    private static JSONObject addUser(JSONObject user) throws JSONException {
        if (mUsers == null) {
            mUsers = new JSONArray();
        }
        user.put("Id", mNextUserId++).put("Links", new JSONArray());
        mUsers.put(user);
        return user;
    }

    // The ten highest rated stories that match the filter
    private static List<JSONObject> top10(Map<String, String> p) {
        List<JSONObject> stories = list(mNews);
        int filterType = p.containsKey("filter_type") ? Integer.parseInt(p.get("filter_type")) : 0;
        if (filterType > 0 && filterType < FILTER_FIELDS.length) {
            String field = FILTER_FIELDS[filterType];
            stories.removeIf(story -> !p.get("filter_id").equals(story.optString(field)));
        }
        int gender = p.containsKey("filter_gender") ? Integer.parseInt(p.get("filter_gender")) : 0;
        if (gender != 0) {
            stories.removeIf(story -> story.optInt("Gender") != gender);
        }
        stories.sort(Comparator.comparingDouble((JSONObject story) -> story.optDouble("Rating")).reversed());
        return stories.size() > 10 ? new ArrayList<JSONObject>(stories.subList(0, 10)) : stories;
    }

    // Events in [start_date, end_date), narrowed by each other parameter, sorted by date, then from..to
    private static JSONArray events(Map<String, String> p) throws JSONException {
        LocalDate start = LocalDate.parse(p.get("start_date"), QUERY_DATE);
        LocalDate end = LocalDate.parse(p.get("end_date"), QUERY_DATE);
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject event : list(mEvents)) {
            LocalDate day = dateTime(event.getString("Date")).toLocalDate();
            if (day.isBefore(start) || !day.isBefore(end)
                    || !matches(p.get("sport_id"), event.optString("SportId"))
                    || !matches(p.get("league_id"), event.optString("LeagueId"))
                    || !matches(p.get("level_id"), event.optString("Level"))
                    || !matches(p.get("gender"), event.optString("Gender"))
                    || !(matches(p.get("school_id"), schoolOf(event, "HomeTeamId")) || matches(p.get("school_id"), schoolOf(event, "AwayTeamId")))
                    || !teamNameMatches(p.get("home_team"), event, "HomeTeamId")
                    || !teamNameMatches(p.get("away_team"), event, "AwayTeamId")
                    || ("False".equalsIgnoreCase(p.get("show_uncovered")) && !event.optBoolean("HasLiveCoverage"))) {
                continue;
            }
            events.add(event);
        }
        events.sort(Comparator.comparing((JSONObject event) -> dateTime(event.optString("Date"))));
        if ("True".equalsIgnoreCase(p.get("desc"))) {
            Collections.reverse(events);
        }
        int total = events.size();
        JSONArray answer = new JSONArray();
        for (JSONObject event : page(events, p)) {
            answer.put(event(event, total));
        }
        return answer;
    }

    // Events of the user's teams from start to end, both days included
    private static JSONArray teamScores(Map<String, String> p) throws JSONException {
        JSONObject user = byId(mUsers, p.get("user_id"));
        LocalDate start = LocalDate.parse(p.get("start"), QUERY_DATE);
        LocalDate end = LocalDate.parse(p.get("end"), QUERY_DATE);
        JSONArray answer = new JSONArray();
        for (JSONObject event : list(mEvents)) {
            LocalDate day = dateTime(event.getString("Date")).toLocalDate();
            JSONArray teams = new JSONArray().put(event.optLong("HomeTeamId")).put(event.optLong("AwayTeamId"));
            if (user != null && !day.isBefore(start) && !day.isAfter(end) && shares(teams, user.optJSONArray("Links"))) {
                answer.put(event(event, 0));
            }
        }
        return answer;
    }

    private static JSONObject event(JSONObject event, int totalRows) throws JSONException {
        JSONObject json = pick(event, "Id", "SportId", "Period", "Time", "Started", "Halftime", "Finished", "ExcludeStanding",
                "HomeFinal", "AwayFinal", "HomeScores", "AwayScores", "WinCondition", "Name", "HomeTeamId", "AwayTeamId",
                "HomeEventId", "AwayEventId", "LeagueId", "Level", "Gender", "Recap", "HasLiveCoverage");
        JSONObject date = date(event.getString("Date"));
        json.put("Date", date).put("StartDate", date).put("PortalId", mPortal.getLong("Id"))
                .put("HomeTeam", teamName(event.optString("HomeTeamId"))).put("AwayTeam", teamName(event.optString("AwayTeamId")))
                .put("TotalRows", totalRows).put("IsMasterEvent", event.optBoolean("IsMasterEvent"));
        return json;
    }

    private static String teamName(String teamId) {
        JSONObject team = byId(mTeams, teamId);
        return team == null ? "" : team.optString("Name");
    }

    private static String schoolOf(JSONObject event, String teamKey) {
        JSONObject team = byId(mTeams, event.optString(teamKey));
        return team == null ? "" : team.optString("SchoolId");
    }

    private static boolean teamNameMatches(String wanted, JSONObject event, String teamKey) {
        return wanted == null || wanted.length() == 0 || teamName(event.optString(teamKey)).toLowerCase().contains(wanted.toLowerCase());
    }

    // -1, 0 or empty ask for any value
    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.length() == 0 || wanted.equals("-1") || wanted.equals("0") || wanted.equals(value);
    }

    private static JSONArray stories(List<JSONObject> stories) throws JSONException {
        JSONArray answer = new JSONArray();
        for (JSONObject story : stories) {
            answer.put(story(story));
        }
        return answer;
    }

    private static JSONObject story(JSONObject story) throws JSONException {
        return pick(story, "Id", "Title", "Summary", "Body", "Rating", "isFeatured", "isPromoted", "Cheers", "CommentCount",
                "ImageIds", "AuthorInfo", "EditorInfo", "Type").put("PostDate", date(story.getString("PostDate")));
    }

    private static List<JSONObject> newestFirst(List<JSONObject> stories) {
        stories.sort(Comparator.comparing((JSONObject story) -> dateTime(story.optString("PostDate"))).reversed());
        return stories;
    }

    // Positions from..to, 1-based and inclusive, when both are given
    private static List<JSONObject> page(List<JSONObject> items, Map<String, String> p) {
        if (!p.containsKey("from") || !p.containsKey("to")) {
            return items;
        }
        int from = Math.max(1, Integer.parseInt(p.get("from")));
        int to = Math.min(items.size(), Integer.parseInt(p.get("to")));
        return from > to ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(items.subList(from - 1, to));
    }

    private static JSONObject imageInfo(JSONObject image) throws JSONException {
        JSONObject info = pick(image, "Id", "EntityId", "CreatedBy", "AlbumId", "SeasonId", "PortalContainer", "Title",
                "Description", "FileName", "Cheers", "BadFlags", "Credit");
        if (image.has("UploadDate")) {
            info.put("UploadDate", date(image.getString("UploadDate")));
        }
        return info;
    }

    // A solid PNG of the image's colour at its stored size (full), half (medium) or a quarter (thumb)
    private static synchronized byte[] image(Matcher m) throws IOException {
        JSONObject image = byId(mImages, m.group(1));
        int size = Integer.parseInt(m.group(2));
        if (image == null || size > 2 || !m.group(3).equals(image.optString("EntityId")) || !m.group(4).equals(image.optString("CreatedBy"))
                || !m.group(5).equals(mPortal.optString("Id"))) {
            return null;
        }
        int divisor = size == 2 ? 1 : size == 1 ? 2 : 4;
        int width = Math.max(1, image.optInt("Width", 400) / divisor);
        int height = Math.max(1, image.optInt("Height", 300) / divisor);
        int rgb = Integer.parseInt(image.optString("Color", "#808080").substring(1), 16);
        return png(width, height, rgb);
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(int32(width));
        header.write(int32(height));
        header.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(int32(data.length));
        out.write(name);
        out.write(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** Decrypts an encrypted query: URL-encoded Base64 of triple-DES (ECB, PKCS5 padding). */
    public static String decrypt(String rawQuery) throws Exception {
        byte[] encrypted = Base64.getMimeDecoder().decode(URLDecoder.decode(rawQuery, "UTF-8"));
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(QUERY_KEY, "DESede"));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    // A plain query as the app writes it inside the encryption: values are not encoded
    private static Map<String, String> rawParams(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    // A query whose values are URL-encoded, or raw where they hold nothing to decode
    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (Map.Entry<String, String> entry : rawParams(query).entrySet()) {
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // a raw value with a lone '%' stays as it is
            }
            params.put(entry.getKey(), value);
        }
        return params;
    }

    private static JSONObject date(String value) throws JSONException {
        return new JSONObject().put("Date", DATE.format(dateTime(value))).put("ZoneId", ZoneId.systemDefault().getId());
    }

    // A date of the data: absolute, "today[+-N]THH:mm:ss" or "now[+-N]m", relative to this day
    private static LocalDateTime dateTime(String value) {
        Matcher day = RELATIVE_DAY.matcher(value);
        if (day.matches()) {
            int days = day.group(1) == null ? 0 : Integer.parseInt(day.group(1).replace("+", ""));
            return LocalDateTime.parse(LocalDate.now().plusDays(days) + "T" + day.group(2));
        }
        Matcher minutes = RELATIVE_MINUTES.matcher(value);
        if (minutes.matches()) {
            return LocalDateTime.now().withNano(0).plusMinutes(Integer.parseInt(minutes.group(1).replace("+", "")));
        }
        return LocalDateTime.parse(value, DATE);
    }

    private static JSONArray links(JSONObject user) {
        return user.optJSONArray("Links") == null ? new JSONArray() : user.optJSONArray("Links");
    }

    private static boolean shares(JSONArray first, JSONArray second) {
        if (first == null || second == null) {
            return false;
        }
        for (int i = 0; i < first.length(); i++) {
            for (int j = 0; j < second.length(); j++) {
                if (first.optLong(i) == second.optLong(j)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject byId(JSONArray items, String id) {
        for (JSONObject item : list(items)) {
            if (item.optString("Id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray items) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(items.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                picked.put(key, from.get(key));
            }
        }
        return picked;
    }
}
