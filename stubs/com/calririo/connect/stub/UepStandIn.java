/*
 * Each request goes through handle, which reads the body, records it in requests and picks a Reply
 * while holding the instance lock, so the synchronized helpers used by tests see a consistent
 * state. Any RuntimeException thrown while routing becomes a 400. route chooses a route from the
 * end of the path and the method. All state lives in the in-memory maps: vCards keyed "user/name",
 * push registrations, FMU devices per user id, feedbacks and topics. A user must first be seeded
 * with addUser. loginResult then builds its session, and the profile routes accept only a Bearer
 * token issued by the token endpoint for that user within the last hour.
 */
package com.calririo.connect.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the UEP servers (domain, push gateway, FMU gateway, profile API, OAuth host), which
 * cannot be had here; used by the start command and the tests.
 *
 * One HTTPS server on 127.0.0.1 (certificate uep-standin.p12 for localhost and 127.0.0.1, password
 * "standin"; read from the file named by the property uep.standin.keystore, by default the path
 * below the project directory). Everything is kept in memory. Routes match on the end of the
 * path, so gateway URLs may carry a prefix (loginResult uses /push/, /fmu and /profile/).
 */
public class UepStandIn {

    /** One request as received, with the status it was answered with. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final String body;
        public volatile int status;

        Recorded(HttpExchange ex, String body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String password;
        final JsonObject identities = new JsonObject();
        final JsonObject statuses = new JsonObject();

        Account(String password) {
            this.password = password;
            fill(identities, "", Map.of());
            fill(statuses, "", Map.of());
        }
    }

    /** Status, body, content type and at most one more header of an answer. */
    private static final class Reply {
        final int status;
        final String body;
        String type;
        String headerName;
        String headerValue;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
            this.type = body.startsWith("{") ? "application/json"
                    : body.startsWith("BEGIN:VCARD") ? "text/vcard; charset=utf-8" : "text/plain; charset=utf-8";
        }

        Reply header(String name, String value) {
            headerName = name;
            headerValue = value;
            return this;
        }
    }

    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern DAV = Pattern.compile(".*/addressbooks/([^/]+)/PERSONAL/([^/]+)\\.vcf");
    private static final Pattern GATEWAY_DEVICE = Pattern.compile(".*/api/v1/users/([^/]+)/devices/([^/]+)");
    private static final Pattern FMU_DEVICES = Pattern.compile(".*/users/([^/]+)/devices");
    private static final Pattern FMU_DEVICE = Pattern.compile(".*/users/([^/]+)/devices/([^/]+)");

    private final HttpsServer server;
    private final List<Recorded> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> vCards = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private final Map<String, String> registrations = new LinkedHashMap<>();
    private final Map<String, JsonObject> fmuDevices = new HashMap<>();
    private final List<String> topics = new ArrayList<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private String covenRedirect;

    private UepStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static UepStandIn start() throws Exception {
        String file = System.getProperty("uep.standin.keystore", "stubs/com/calririo/connect/stub/uep-standin.p12");
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        UepStandIn standIn = new UepStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The domain setting the app uses: "localhost:PORT". */
    public String host() {
        return "localhost:" + port();
    }

    public String url(String path) {
        return "https://" + host() + (path.startsWith("/") ? path : "/" + path);
    }

    public void stop() {
        server.stop(0);
    }

    // ---- seeds and state for tests and the start command ----

    /** Registers a user; also creates its me.vcf with FN and a PHOTO (a small generated PNG). */
    public synchronized void addUser(String login, String password) {
        accounts.put(login, new Account(password));
        vCards.putIfAbsent(login + "/me", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + login + "\r\nN:;" + login
                + ";;;\r\nPHOTO;ENCODING=b;TYPE=PNG:" + Base64.getEncoder().encodeToString(avatar(login))
                + "\r\nEND:VCARD\r\n");
    }

    public synchronized String userId(String login) {
        return account(login).id;
    }

    public synchronized void setIdentities(String login, String current, Map<String, String> available) {
        fill(account(login).identities, current, available);
    }

    public synchronized void setStatuses(String login, String current, Map<String, String> available) {
        fill(account(login).statuses, current, available);
    }

    public synchronized String currentIdentity(String login) {
        return account(login).identities.get("current").getAsString();
    }

    public synchronized String currentStatus(String login) {
        return account(login).statuses.get("current").getAsString();
    }

    /** Stores a vCard as PUT would: /dav/addressbooks/&lt;user&gt;/PERSONAL/&lt;name&gt;.vcf. */
    public synchronized void putVCard(String user, String name, String text) {
        vCards.put(user + "/" + name, text);
    }

    public synchronized String vCard(String user, String name) {
        return vCards.get(user + "/" + name);
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized List<String> topics() {
        return new ArrayList<>(topics);
    }

    /** Push gateway registrations: "userId/deviceId" -> the JSON body posted. */
    public synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    /** FMU devices of a user as GET answers them: gatewayId -> {"data": {"MSISDN": ...}}. */
    public synchronized String fmuDevices(String userId) {
        return devices(userId).toString();
    }

    /**
     * Makes GET /.well-known/coven, when asked on another host name (Host header), answer 302 to
     * https://&lt;host&gt;/.well-known/coven, e.g. "127.0.0.1:" + port(); null ends it.
     */
    public synchronized void redirectCovenTo(String host) {
        covenRedirect = host;
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * The login result the UEP web app hands to the app (the JSON UserManager.update reads), or
     * null when the password is wrong. The session is a JWT (alg none) whose claims name this
     * server: profile = url("/profile/"), iss = "https://" + host() (the OAuth host, token endpoint
     * iss + "/oauth/token"), exp in seconds.
     */
    public synchronized String loginResult(String login, String password) {
        Account account = accounts.get(login);
        if (account == null || !account.password.equals(password)) {
            return null;
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", account.id);
        claims.addProperty("profile", url("/profile/"));
        claims.addProperty("iss", "https://" + host());
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String session = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";

        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", login);
        credentials.addProperty("csrf", UUID.randomUUID().toString());
        credentials.addProperty("session", session);
        JsonObject gateways = new JsonObject();
        gateways.addProperty("GCM", url("/push/"));
        gateways.addProperty("FMU", url("/fmu"));
        JsonObject data = obj("identities", account.identities.deepCopy());
        data.add("pbxs", obj("pbx", obj("statuses", account.statuses.deepCopy())));
        data.addProperty("fullname", login);
        data.add("gateways", obj("available", gateways));
        JsonObject result = obj("credentials", credentials);
        result.addProperty("userid", account.id);
        result.add("data", data);
        return result.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Recorded request = new Recorded(ex, body);
        Reply reply;
        synchronized (this) {
            requests.add(request);
            try {
                reply = route(request);
            } catch (RuntimeException e) {
                reply = new Reply(400, "bad request: " + e);
            }
        }
        request.status = reply.status;
        if (reply.headerName != null) {
            ex.getResponseHeaders().add(reply.headerName, reply.headerValue);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private Reply route(Recorded r) {
        String path = r.path;
        String method = r.method;
        Matcher m;
        if (path.equals("/.well-known/coven") && method.equals("GET")) {
            String asked = r.header("Host");
            if (covenRedirect != null && !covenRedirect.equalsIgnoreCase(asked)) {
                return new Reply(302, "").header("Location", "https://" + covenRedirect + "/.well-known/coven");
            }
            return json(200, obj("domain", new JsonPrimitive(asked)));
        }
        if ((m = DAV.matcher(path)).matches()) {
            String key = m.group(1) + "/" + m.group(2);
            if (method.equals("PUT")) {
                return new Reply(vCards.put(key, r.body) == null ? 201 : 204, "");
            }
            if (method.equals("GET")) {
                String card = vCards.get(key);
                return card == null ? new Reply(404, "no such vCard") : new Reply(200, card);
            }
        } else if (path.endsWith("/feedback/v1/feedbacks") && method.equals("POST")) {
            feedbacks.add(r.body);
            return json(200, obj("id", new JsonPrimitive(feedbacks.size())));
        } else if ((m = GATEWAY_DEVICE.matcher(path)).matches()) {
            String key = m.group(1) + "/" + m.group(2);
            if (method.equals("POST")) {
                registrations.put(key, JsonParser.parseString(r.body).getAsJsonObject().toString());
                return new Reply(200, registrations.get(key));
            }
            if (method.equals("DELETE")) {
                String removed = registrations.remove(key);
                return new Reply(removed == null ? 404 : 200, removed == null ? "no such device" : removed);
            }
        } else if (path.endsWith("/api/v1/topic") && method.equals("POST")) {
            topics.add(JsonParser.parseString(r.body).getAsJsonObject().toString());
            return new Reply(200, topics.get(topics.size() - 1));
        } else if ((m = FMU_DEVICES.matcher(path)).matches()) {
            JsonObject devices = devices(m.group(1));
            if (method.equals("GET")) {
                return json(200, devices);
            }
            if (method.equals("POST")) {
                String gatewayId = UUID.randomUUID().toString();
                JsonObject device = obj("data", JsonParser.parseString(r.body).getAsJsonObject());
                devices.add(gatewayId, device);
                JsonObject created = device.deepCopy();
                created.addProperty("gatewayId", gatewayId);
                return json(201, created);
            }
        } else if ((m = FMU_DEVICE.matcher(path)).matches() && method.equals("DELETE")) {
            // The app deletes by its phone number as well as by gatewayId.
            JsonObject devices = devices(m.group(1));
            JsonObject removed = new JsonObject();
            for (String id : new ArrayList<>(devices.keySet())) {
                JsonElement msisdn = devices.getAsJsonObject(id).getAsJsonObject("data").get("MSISDN");
                if (id.equals(m.group(2)) || new JsonPrimitive(m.group(2)).equals(msisdn)) {
                    removed.add(id, devices.remove(id));
                }
            }
            return removed.size() == 0 ? new Reply(404, "no such device") : json(200, removed);
        } else if (path.endsWith("/oauth/token") && method.equals("POST")) {
            return token(r);
        } else if (path.endsWith("/v2/identities") || path.endsWith("/v2/pbxs")
                || path.endsWith("/v2/identity") || path.endsWith("/v2/pbxs/pbx/statuses")) {
            return profile(r);
        }
        return new Reply(404, "no route for " + method + " " + path);
    }

    private Reply profile(Recorded r) {
        String authorization = r.header("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String login = accessTokens.get(token);
        if (login == null || accessExpiry.get(token) < System.currentTimeMillis()) {
            return new Reply(401, "{\"error\":\"invalid_token\"}").header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        }
        Account account = accounts.get(login);
        boolean put = r.method.equals("PUT");
        if (r.path.endsWith("/v2/identities") && !put) {
            return json(200, account.identities);
        }
        if (r.path.endsWith("/v2/pbxs") && !put) {
            return json(200, obj("pbx", obj("statuses", account.statuses)));
        }
        if (put) {
            JsonObject target = r.path.endsWith("/v2/identity") ? account.identities
                    : r.path.endsWith("/v2/pbxs/pbx/statuses") ? account.statuses : null;
            if (target != null) {
                String current = JsonParser.parseString(r.body).getAsJsonObject().get("current").getAsString();
                if (!target.getAsJsonObject("available").has(current)) {
                    return new Reply(400, "unknown value: " + current);
                }
                target.addProperty("current", current);
                return json(200, target);
            }
        }
        return new Reply(405, "method not allowed");
    }

    /** OAuth 2 token endpoint: password and refresh_token grants, form body or query parameters. */
    private Reply token(Recorded r) {
        Map<String, String> p = form(r.query);
        p.putAll(form(r.body));
        String login;
        String refresh = null;
        if ("password".equals(p.get("grant_type"))) {
            Account account = accounts.get(p.get("username"));
            login = account != null && account.password.equals(p.get("password")) ? p.get("username") : null;
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            refresh = p.get("refresh_token");
            login = refreshTokens.get(refresh);
        } else {
            return error("unsupported_grant_type");
        }
        if (login == null) {
            return error("invalid_grant");
        }
        if (refresh == null) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, login);
        }
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, login);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JsonObject issued = new JsonObject();
        issued.addProperty("access_token", access);
        issued.addProperty("refresh_token", refresh);
        issued.addProperty("token_type", "Bearer");
        issued.addProperty("expires_in", TOKEN_SECONDS);
        return json(200, issued);
    }

    private Account account(String login) {
        Account account = accounts.get(login);
        if (account == null) {
            throw new IllegalArgumentException("no user " + login);
        }
        return account;
    }

    private JsonObject devices(String userId) {
        return fmuDevices.computeIfAbsent(userId, k -> new JsonObject());
    }

    private static void fill(JsonObject choice, String current, Map<String, String> available) {
        JsonObject values = new JsonObject();
        available.forEach(values::addProperty);
        choice.addProperty("current", current);
        choice.add("available", values);
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, body.toString());
    }

    private static Reply error(String code) {
        return json(400, obj("error", new JsonPrimitive(code)));
    }

    /** A 16x16 PNG in a colour taken from the login. */
    private static byte[] avatar(String login) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[16 * 16];
        Arrays.fill(pixels, Color.HSBtoRGB((login.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        image.setRGB(0, 0, 16, 16, pixels, 0, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
