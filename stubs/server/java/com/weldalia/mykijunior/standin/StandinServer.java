/*
 * Stand-in for the app's backend server, written from the app's requests (shared/protocol.md).
 * One HTTP server on 127.0.0.1 holds:
 *   POST /japi                      the main API (form field jreq), answered from the state below;
 *   POST /watch                     the watch's side, {"op":...} JSON (see watchOp), for the start command;
 *   POST /notif/register, /notif/unregister   the push-notification server (form fields);
 *   /ota/<watchId>/<deviceCode>/<lang>        the firmware check;
 *   GET  /live                      the live-support page;
 *   /tcpp/<slug>/...                terms and privacy documents and consent records;
 *   GET  /files/...                 uploaded files.
 * The video-call signalling server (Signalling) listens on wss://localhost:<wss port>/<callId>.
 * Pushes (Firebase can't be had) are kept per account in an outbox that takePushes empties.
 * Everything is kept in memory and guarded by this object's lock.
 */
package com.weldalia.mykijunior.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StandinServer {
    public static final int HTTP_PORT = 8765;
    public static final int WSS_PORT = 8766;
    /** The ICE server handed out with every call; no TURN server runs here. */
    public static final String TURN = "turn://user:pass@127.0.0.1:3478";
    private static final long TOKEN_LIFE = 24 * 3600;
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String msg) {
            super(msg);
        }
    }

    private static class Account {
        String password;
        /** name, phone, image {url, mtime}, lang and other setSetting values. */
        final JSONObject data = new JSONObject();
    }

    private static class Token {
        final String user;
        long exp;

        Token(String user, long exp) {
            this.user = user;
            this.exp = exp;
        }
    }

    private static class Watch {
        final String id;
        final String pin;
        String owner;
        String image;
        /** "busy", "unreachable" or null. */
        String callState;
        /** Granted privileges by username. */
        final Map<String, JSONObject> users = new LinkedHashMap<>();
        /** Pending privilege requests by username. */
        final Map<String, JSONObject> requests = new LinkedHashMap<>();
        JSONObject settings = new JSONObject();
        JSONObject status = new JSONObject();
        JSONObject contacts = new JSONObject();
        JSONObject approveList = new JSONObject();
        int serial = 1;
        long lastMsgId;
        final List<JSONObject> chat = new ArrayList<>();
        final List<JSONObject> locs = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();
        final List<JSONObject> calls = new ArrayList<>();
        /** What the server forwarded to the watch. */
        final List<JSONObject> inbox = new ArrayList<>();

        Watch(String id, String pin) {
            this.id = id;
            this.pin = pin;
        }
    }

    private static class Call {
        final String id;
        final Watch watch;
        final boolean fromWatch;
        /** The calling user, or for a watch's call the user who answered. */
        String user;
        /** ringing, accepted, connected, ended */
        String state = "ringing";
        WebSocket conn;
        final List<JSONObject> signals = new ArrayList<>();

        Call(String id, Watch watch, boolean fromWatch, String user) {
            this.id = id;
            this.watch = watch;
            this.fromWatch = fromWatch;
            this.user = user;
        }
    }

    private final int wantedHttpPort;
    private final int wantedWssPort;
    private HttpServer http;
    private Signalling wss;
    private ExecutorService exec;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Watch> watches = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, String> movedWatches = new HashMap<>();
    private final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> firmware = new HashMap<>();
    private final Map<String, JSONObject> notifRegistrations = new LinkedHashMap<>();
    private final Map<String, Long> consents = new HashMap<>();
    private final Map<String, Long> tokenLives = new HashMap<>();
    private final List<String> resetRequests = new ArrayList<>();
    /** Request kinds that fail for now (see fail). */
    private final Set<String> failing = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int notificationId;
    private int fileSeq;

    /** Ports 0 pick free ports. */
    public StandinServer(int httpPort, int wssPort) {
        wantedHttpPort = httpPort;
        wantedWssPort = wssPort;
    }

    public static void main(String[] args) throws Exception {
        StandinServer s = new StandinServer(HTTP_PORT, WSS_PORT);
        s.start();
        System.out.println("stand-in server: http://127.0.0.1:" + s.getHttpPort()
                + " wss://localhost:" + s.getWssPort());
        Thread.currentThread().join();
    }

    /** Makes the calling JVM trust the wss certificate (default SSLContext and HttpsURLConnection). */
    public static void trustLocalCertificate() throws IOException, GeneralSecurityException {
        LocalCert.trust();
    }

    public void start() throws IOException, GeneralSecurityException, InterruptedException {
        exec = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedHttpPort), 0);
        http.createContext("/", this::route);
        http.setExecutor(exec);
        http.start();
        wss = new Signalling(this, wantedWssPort, LocalCert.serverContext(), exec);
        wss.startAndWait();
    }

    public void stop() throws InterruptedException {
        if (wss != null) {
            wss.stop(1000);
        }
        if (http != null) {
            http.stop(0);
        }
        if (exec != null) {
            exec.shutdownNow();
            exec.awaitTermination(2, TimeUnit.SECONDS);
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getWssPort() {
        return wss.getPort();
    }

    private synchronized String movedTo(String wid) {
        return movedWatches.get(wid);
    }

    private String base() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- HTTP routing

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/japi")) {
                String jreq = form(body).get("jreq");
                JSONObject reply;
                try {
                    JSONObject q = new JSONObject(jreq == null ? "{}" : jreq);
                    String movedTo = movedTo(q.optString("wid"));
                    reply = movedTo != null && !movedTo.contains("//" + ex.getRequestHeaders().getFirst("Host"))
                            ? reply("setUrl").put("url", movedTo) : japi(q);
                } catch (Fail f) {
                    reply = new JSONObject().put("type", "error").put("msg", f.getMessage());
                }
                json(ex, reply);
            } else if (path.equals("/watch")) {
                JSONObject reply;
                try {
                    reply = watchOp(new JSONObject(body)).put("ok", true);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    reply = new JSONObject().put("ok", false).put("msg", e.getMessage());
                }
                json(ex, reply);
            } else if (path.equals("/notif/register") || path.equals("/notif/unregister")) {
                json(ex, notif(path.endsWith("/register"), form(body)));
            } else if (path.startsWith("/ota/")) {
                json(ex, ota(path.substring("/ota/".length()).split("/")));
            } else if (path.equals("/live")) {
                send(ex, 200, "text/html; charset=utf-8", live(ex.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/tcpp/")) {
                tcpp(ex, path.substring("/tcpp/".length()).split("/"), body);
            } else if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring("/files/".length()));
                }
                if (data == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found");
                } else {
                    send(ex, 200, contentType(path), data);
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain; charset=utf-8", "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String contentType(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    /** Stores base64 data (MIME line breaks allowed) and returns its URL. */
    private String storeFile(String b64, String name) {
        String key = (++fileSeq) + "/" + name;
        files.put(key, Base64.getMimeDecoder().decode(b64));
        return base() + "/files/" + key;
    }

    // ---------------------------------------------------------------- main API

    private synchronized JSONObject japi(JSONObject q) throws Fail, JSONException {
        String type = q.optString("type");
        if (failing.contains(type)) {
            throw new Fail("Service unavailable");
        }
        switch (type) {
            case "registerAccount": {
                String[] t = credentials(q.optString("newToken"));
                if (accounts.containsKey(t[0])) {
                    throw new Fail("Account already exists");
                }
                Account a = new Account();
                a.password = t[1];
                accounts.put(t[0], a);
                return reply("accountRegistered");
            }
            case "getSecureToken": {
                String user = login(q.optString("token"));
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                long exp = now() + tokenLives.getOrDefault(user, TOKEN_LIFE);
                tokens.put(token, new Token(user, exp));
                return reply("secureToken").put("sToken", token).put("exp", exp);
            }
            case "changePassword":
                try {
                    accounts.get(login(q.optString("token"))).password = q.optString("newPassword");
                } catch (Fail f) {
                    // The app reads this answer as "wrong current password".
                    throw new Fail("Permission denied");
                }
                return reply("ok");
            case "resetPass":
                if (!accounts.containsKey(q.optString("wid"))) {
                    throw new Fail("Unknown user");
                }
                resetRequests.add(q.optString("wid"));
                return reply("ok");
            default:
                return japiWithToken(type, q, user(q));
        }
    }

    private JSONObject japiWithToken(String type, JSONObject q, String user) throws Fail, JSONException {
        Account account = accounts.get(user);
        Watch w;
        switch (type) {
            case "deleteAccount":
                accounts.remove(user);
                tokens.values().removeIf(t -> t.user.equals(user));
                outbox.remove(user);
                for (Watch x : watches.values()) {
                    leave(x, user);
                }
                return reply("ok");
            case "nameMe": {
                account.data.put("name", q.optString("name")).put("phone", q.optString("phone"));
                JSONObject r = reply("ok");
                if (!q.optString("b64_png").isEmpty()) {
                    JSONObject image = new JSONObject().put("url", storeFile(q.optString("b64_png"), "me.jpg"))
                            .put("mtime", now());
                    account.data.put("image", image);
                    r.put("image", image);
                }
                return r;
            }
            case "setSetting":
                account.data.put(q.optString("var"), q.optString("val"));
                return reply("ok");
            case "hello":
                return reply("hello").put("serials", serials(user)).put("devices", devices(user));
            case "getSettings":
                if (!q.has("xid")) {
                    JSONObject r = new JSONObject(account.data.toString());
                    return r.put("type", "settings").put("privRequests", privRequests(user)).put("devices", devices(user));
                }
                w = watch(q.optString("wid"), user, null);
                JSONObject settings = new JSONObject(w.settings.toString()).put("type", "settings");
                if (w.image != null) {
                    settings.put("image", w.image);
                }
                return settings;
            case "setSettings": {
                w = watch(q.optString("wid"), user, "modify");
                JSONObject s = q.optJSONObject("settings");
                if (s == null) {
                    throw new Fail("No settings");
                }
                for (String k : keys(s)) {
                    if (!k.equals("type")) {
                        w.settings.put(k, s.get(k));
                    }
                }
                return reply("ok");
            }
            case "nameMyDevice":
                w = watch(q.optString("devID"), user, "modify");
                w.settings.put("name", q.optString("name"));
                if (q.has("b64_png")) {
                    w.image = storeFile(q.optString("b64_png"), "watch.jpg");
                }
                return reply("ok");
            case "getStatus":
                w = watch(q.optString("wid"), user, "track");
                return new JSONObject(w.status.toString()).put("type", "status").put("inSafeZones", inSafeZones(w));
            case "locate":
                w = watch(q.optString("wid"), user, "track");
                w.inbox.add(new JSONObject().put("type", "locate").put("from", user));
                return reply("ok");
            case "devCmd":
                w = watch(q.optString("wid"), user, null);
                w.inbox.add(new JSONObject().put("type", "devCmd").put("from", user).put("data", q.opt("data")));
                return reply("ok");
            case "otaUpdate":
                w = watch(q.optString("wid"), user, "modify");
                w.inbox.add(new JSONObject().put("type", "otaUpdate").put("from", user).put("url", q.optString("url")));
                return reply("ok");
            case "setSafeZone": {
                w = watch(q.optString("wid"), user, "modify");
                JSONObject zones = w.settings.optJSONObject("safeZones");
                if (zones == null) {
                    zones = new JSONObject();
                    w.settings.put("safeZones", zones);
                }
                JSONObject zone = q.optJSONObject("safeZone");
                String id = String.valueOf(q.optInt("safeZoneId"));
                if (zone == null || zone.length() == 0) {
                    zones.remove(id);
                } else {
                    zones.put(id, zone);
                }
                return reply("ok");
            }
            case "getLocHistory":
                w = watch(q.optString("wid"), user, "track");
                return reply("locHistory").put("locs", between(w.locs, "time",
                        utc(q.optString("fromTime")), utc(q.optString("toTime"))));
            case "getEventHistory":
                w = watch(q.optString("wid"), user, "track");
                return reply("eventHistory").put("events", between(w.events, "time",
                        utc(q.optString("fromTime")), utc(q.optString("toTime"))));
            case "getAllCallHistory":
                w = watch(q.optString("wid"), user, "track");
                return reply("allCallHistory").put("calls", between(w.calls, "tstamp",
                        q.optLong("tstampFr"), q.optLong("tstampTo")));
            case "getPhonebook":
                w = watch(q.optString("wid"), user, null);
                return reply("phonebook").put("contacts", new JSONObject(w.contacts.toString()))
                        .put("serial", w.serial).put("approveList", new JSONObject(w.approveList.toString()));
            case "setPhonebookContact": {
                w = watch(q.optString("wid"), user, "modify");
                JSONObject contact = q.optJSONObject("contact");
                if (contact == null || q.optString("contactId").isEmpty()) {
                    throw new Fail("No contact");
                }
                w.contacts.put(q.optString("contactId"), contact);
                w.approveList.remove(q.optString("contactId"));
                w.approveList.remove(contact.optString("username"));
                w.serial++;
                return reply("ok");
            }
            case "setPhonebook": {
                w = watch(q.optString("wid"), user, "modify");
                JSONObject pb = q.optJSONObject("phonebook");
                JSONObject given = pb == null ? null : pb.optJSONObject("contacts");
                if (given == null) {
                    throw new Fail("No phonebook");
                }
                for (String id : keys(w.contacts)) {
                    String group = w.contacts.getJSONObject(id).optString("group");
                    if (group.equals("Family") || group.equals("Friends")) {
                        w.contacts.remove(id);
                    }
                }
                for (String id : keys(given)) {
                    w.contacts.put(id, given.get(id));
                }
                w.serial = pb.optInt("serial", w.serial + 1);
                return reply("ok");
            }
            case "deletePhonebookContact": {
                w = watch(q.optString("wid"), user, "modify");
                String id = q.optString("contactId");
                String username = q.optString("username");
                for (String k : keys(w.contacts)) {
                    if (k.equals(id) || (id.isEmpty() && w.contacts.getJSONObject(k).optString("username").equals(username))) {
                        w.contacts.remove(k);
                    }
                }
                w.approveList.remove(id.isEmpty() ? username : id);
                w.serial++;
                return reply("ok");
            }
            case "uploadContactImg": {
                w = watch(q.optString("wid"), user, "modify");
                JSONObject contact = w.contacts.optJSONObject(q.optString("contact"));
                if (contact == null) {
                    throw new Fail("Unknown contact");
                }
                contact.put("image", new JSONObject().put("url", storeFile(q.optString("b64_data"), "contact.jpg"))
                        .put("mtime", now()));
                w.serial++;
                return reply("ok");
            }
            case "uploadFile": {
                w = watch(q.optString("wid"), user, "chat");
                String name = q.optString("filename");
                return reply("fileUploaded").put("filename", name).put("url", storeFile(q.optString("b64_data"), name));
            }
            case "chatMsg": {
                w = watch(q.optString("wid"), user, "chat");
                String msgid = q.optString("msgid");
                if (!w.status.optBoolean("online")) {
                    // An offline watch can't take the message: it is not kept, the app keeps it to resend.
                    return reply("chatDlr").put("msgid", msgid).put("dlr", "failed");
                }
                w.chat.removeIf(m -> m.optString("msgid").equals(msgid) && m.optString("xid").equals(user));
                JSONObject m = new JSONObject().put("msgid", msgid).put("xid", user).put("wid", w.id)
                        .put("data", q.optJSONObject("data")).put("dlr", "received");
                w.chat.add(m);
                w.inbox.add(new JSONObject(m.toString()).put("type", "chatMsg"));
                return reply("chatDlr").put("msgid", msgid).put("dlr", "received");
            }
            case "getMyChatHistory": {
                w = watch(q.optString("wid"), user, "chat");
                JSONArray msgs = new JSONArray();
                for (JSONObject m : w.chat) {
                    if (m.optString("xid").equals(user) || m.optString("wid").equals(user)) {
                        msgs.put(new JSONObject(m.toString())
                                .put("direction", m.optString("xid").equals(user) ? "outgoing" : "incoming"));
                    }
                }
                return reply("myChatHistory").put("msgs", msgs);
            }
            case "registerDevice":
                w = known(q.optString("wid"), q.optString("pin"));
                if (w.owner != null && !w.owner.equals(user)) {
                    throw new Fail("Device already registered");
                }
                w.owner = user;
                w.users.remove(user);
                w.requests.remove(user);
                if (q.has("name")) {
                    w.settings.put("name", q.optString("name"));
                }
                return reply("ok");
            case "requestPrivileges": {
                w = known(q.optString("to"), q.optString("pin"));
                if (w.owner == null) {
                    throw new Fail("Device not registered");
                }
                if (!w.owner.equals(user)) {
                    JSONObject privileges = q.optJSONObject("privileges");
                    if (privileges == null) {
                        privileges = new JSONObject();
                    }
                    w.requests.put(user, privileges);
                    push(w.owner, "privilegesRequest", w, "Access request",
                            account.data.optString("name", user) + " asks for access to " + nick(w),
                            "requesterID", user, "privileges", privileges.toString());
                }
                return reply("ok").put("name", nick(w)).put("image", w.image == null ? "" : w.image);
            }
            case "setPrivileges": {
                w = owned(q.optString("wid"), user);
                String to = q.optString("toUser");
                JSONObject privileges = q.optJSONObject("privileges");
                w.requests.remove(to);
                if (privileges == null || privileges.length() == 0) {
                    w.users.remove(to);
                } else if (accounts.containsKey(to) && !to.equals(w.owner)) {
                    w.users.put(to, privileges);
                    push(to, "privilegesGranted", w, "Access granted", "You now have access to " + nick(w));
                }
                return reply("ok");
            }
            case "getPrivileges": {
                w = watch(q.optString("wid"), user, null);
                boolean owner = user.equals(w.owner);
                JSONObject p = owner ? new JSONObject() : new JSONObject(w.users.get(user).toString());
                p.put("owner", owner);
                for (String k : new String[] {"track", "chat", "modify"}) {
                    p.put(k, owner || p.optBoolean(k));
                }
                return reply("privileges").put("privileges", p);
            }
            case "getPrivilegedUsers": {
                w = watch(q.optString("wid"), user, null);
                JSONObject users = new JSONObject();
                if (w.owner != null) {
                    users.put(w.owner, new JSONObject().put("owner", true));
                }
                for (Map.Entry<String, JSONObject> e : w.users.entrySet()) {
                    users.put(e.getKey(), new JSONObject(e.getValue().toString()));
                }
                return reply("privilegedUsers").put("users", users);
            }
            case "removeDevice":
                w = watches.get(q.optString("devId"));
                if (w != null) {
                    leave(w, user);
                }
                return reply("ok");
            case "unregisterDevice":
                w = owned(q.optString("wid"), user);
                w.owner = null;
                w.users.clear();
                w.requests.clear();
                if (q.optBoolean("factoryReset")) {
                    w.settings = new JSONObject();
                    w.status = new JSONObject();
                    w.contacts = new JSONObject();
                    w.approveList = new JSONObject();
                    w.serial = 1;
                    w.image = null;
                    w.chat.clear();
                    w.locs.clear();
                    w.events.clear();
                    w.calls.clear();
                }
                w.inbox.add(new JSONObject().put("type", "unregisterDevice").put("from", user)
                        .put("factoryReset", q.optBoolean("factoryReset")));
                return reply("ok");
            case "videoCall": {
                w = watch(q.optString("to"), user, "chat");
                if ("unreachable".equals(w.callState)) {
                    throw new Fail("Device unreachable");
                }
                if ("busy".equals(w.callState) || activeCall(w) != null) {
                    throw new Fail("Device busy");
                }
                Call c = new Call(newId(), w, false, user);
                calls.put(c.id, c);
                w.inbox.add(new JSONObject().put("type", "videoCall").put("from", user).put("callId", c.id));
                return reply("ok");
            }
            case "videoCallAbort": {
                w = watch(q.optString("to"), user, null);
                Call c = activeCall(w);
                if (c != null && !c.fromWatch && c.user.equals(user)) {
                    end(c);
                    w.inbox.add(new JSONObject().put("type", "videoCallAbort").put("from", user).put("callId", c.id));
                }
                return reply("ok");
            }
            case "videoCallAccept": {
                w = watch(q.optString("from"), user, "chat");
                Call c = activeCall(w);
                if (c == null || !c.fromWatch || !c.state.equals("ringing")) {
                    throw new Fail("No call to accept");
                }
                c.state = "accepted";
                c.user = user;
                for (String u : users(w, "chat")) {
                    if (!u.equals(user)) {
                        push(u, "videoCallAccepted", w, "Video call", nick(w) + " call answered",
                                "message", new JSONObject().put("uri", callUri(c)).put("from", user).toString(),
                                "turn", TURN);
                    }
                }
                w.inbox.add(new JSONObject().put("type", "videoCallAccepted").put("from", user).put("callId", c.id));
                return reply("videoCallAccepted").put("uri", callUri(c)).put("turn", TURN);
            }
            case "videoCallReject": {
                w = watch(q.optString("from"), user, null);
                Call c = activeCall(w);
                if (c != null && c.fromWatch) {
                    end(c);
                    w.inbox.add(new JSONObject().put("type", "videoCallRejected").put("from", user).put("callId", c.id));
                }
                return reply("ok");
            }
            default:
                throw new Fail("Unknown request type: " + type);
        }
    }

    private static JSONObject reply(String type) throws JSONException {
        return new JSONObject().put("type", type);
    }

    /** "user:password" split at the first colon. */
    private static String[] credentials(String token) throws Fail {
        int i = token.indexOf(':');
        if (i <= 0) {
            throw new Fail("Bad credentials");
        }
        return new String[] {token.substring(0, i), token.substring(i + 1)};
    }

    private String login(String token) throws Fail {
        String[] t = credentials(token);
        Account a = accounts.get(t[0]);
        if (a == null || !a.password.equals(t[1])) {
            throw new Fail("Wrong username or password");
        }
        return t[0];
    }

    /** The account of the request's sToken (newSToken for registerDevice). */
    private String user(JSONObject q) throws Fail {
        Token t = tokens.get(q.has("sToken") ? q.optString("sToken") : q.optString("newSToken"));
        if (t == null || !accounts.containsKey(t.user)) {
            throw new Fail("Wrong security token");
        }
        if (t.exp < now()) {
            throw new Fail("Permission denied");
        }
        return t.user;
    }

    private static boolean allowed(Watch w, String user, String privilege) {
        if (user.equals(w.owner)) {
            return true;
        }
        JSONObject p = w.users.get(user);
        return p != null && (privilege == null || p.optBoolean(privilege));
    }

    /** The watch, if user has privilege on it (null privilege: any access). */
    private Watch watch(String id, String user, String privilege) throws Fail {
        Watch w = watches.get(id);
        if (w == null) {
            throw new Fail("Unknown device");
        }
        if (!allowed(w, user, privilege)) {
            throw new Fail("Access denied");
        }
        return w;
    }

    private Watch owned(String id, String user) throws Fail {
        Watch w = watch(id, user, null);
        if (!user.equals(w.owner)) {
            throw new Fail("Access denied");
        }
        return w;
    }

    /** A watch identified by id and PIN, as its QR code gives them. */
    private Watch known(String id, String pin) throws Fail {
        Watch w = watches.get(id);
        if (w == null) {
            throw new Fail("Unknown device");
        }
        if (!w.pin.equals(pin)) {
            throw new Fail("Wrong PIN");
        }
        return w;
    }

    private static void leave(Watch w, String user) {
        w.users.remove(user);
        w.requests.remove(user);
        if (user.equals(w.owner)) {
            w.owner = null;
        }
    }

    private static List<String> users(Watch w, String privilege) {
        List<String> all = new ArrayList<>();
        if (w.owner != null) {
            all.add(w.owner);
        }
        for (String u : w.users.keySet()) {
            if (allowed(w, u, privilege)) {
                all.add(u);
            }
        }
        return all;
    }

    private static String nick(Watch w) {
        String name = w.settings.optString("name");
        return name.isEmpty() ? w.id : name;
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            k.add(it.next());
        }
        return k;
    }

    private JSONObject devices(String user) throws JSONException {
        JSONObject d = new JSONObject();
        for (Watch w : watches.values()) {
            if (allowed(w, user, null)) {
                JSONObject o = new JSONObject().put("name", w.settings.optString("name"))
                        .put("approveListSize", w.approveList.length());
                if (w.image != null) {
                    o.put("image", w.image);
                }
                d.put(w.id, o);
            }
        }
        return d;
    }

    /** Phonebook serial of each of the user's watches. */
    private JSONObject serials(String user) throws JSONException {
        JSONObject s = new JSONObject();
        for (Watch w : watches.values()) {
            if (allowed(w, user, null)) {
                s.put(w.id, w.serial);
            }
        }
        return s;
    }

    private JSONArray privRequests(String user) throws JSONException {
        JSONArray a = new JSONArray();
        for (Watch w : watches.values()) {
            if (!user.equals(w.owner)) {
                continue;
            }
            for (Map.Entry<String, JSONObject> e : w.requests.entrySet()) {
                Account r = accounts.get(e.getKey());
                if (r == null) {
                    continue;
                }
                JSONObject o = new JSONObject().put("wid", w.id).put("rWid", e.getKey())
                        .put("rName", r.data.optString("name")).put("rPhone", r.data.optString("phone"))
                        .put("privileges", e.getValue());
                if (r.data.has("image")) {
                    o.put("rImage", r.data.get("image"));
                }
                a.put(o);
            }
        }
        return a;
    }

    private static long utc(String s) throws Fail {
        try {
            return LocalDateTime.parse(s, UTC_TIME).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            throw new Fail("Bad time: " + s);
        }
    }

    /** Items whose key (epoch seconds) is in [from, to]. */
    private static JSONArray between(List<JSONObject> items, String key, long from, long to) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            long t = o.optLong(key);
            if (t >= from && t <= to) {
                a.put(new JSONObject(o.toString()));
            }
        }
        return a;
    }

    /** Ids of the zones the watch is in: WiFi zones by SSID seen, circles by distance. */
    private static JSONArray inSafeZones(Watch w) {
        JSONArray in = new JSONArray();
        JSONObject zones = w.settings.optJSONObject("safeZones");
        JSONObject loc = w.status.optJSONObject("loc");
        JSONArray wifis = w.status.optJSONArray("wifis");
        if (zones == null) {
            return in;
        }
        for (String id : keys(zones)) {
            JSONObject z = zones.optJSONObject(id);
            if (z == null || !z.optBoolean("on", true)) {
                continue;
            }
            boolean inside = false;
            for (int i = 0; z.has("ssid") && wifis != null && i < wifis.length(); i++) {
                inside |= z.optString("ssid").equals(wifis.optString(i));
            }
            if (z.has("radius") && loc != null) {
                inside |= metres(loc.optDouble("lat"), loc.optDouble("lon"),
                        z.optDouble("lat"), z.optDouble("lon")) <= z.optDouble("radius");
            }
            if (inside) {
                in.put(id);
            }
        }
        return in;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- pushes

    /** Queues the data map the real server would push to the user's devices. */
    private void push(String user, String notifType, Watch w, String description, String body, String... extra) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("notifType", notifType);
        m.put("watchID", w.id);
        m.put("watchNick", nick(w));
        m.put("description", description);
        m.put("body", body);
        m.put("notification_id", String.valueOf(++notificationId));
        for (int i = 0; i + 1 < extra.length; i += 2) {
            m.put(extra[i], extra[i + 1]);
        }
        outbox.computeIfAbsent(user, k -> new ArrayList<>()).add(m);
    }

    /** Takes (and empties) the push data maps queued for the account, oldest first. */
    public synchronized List<Map<String, String>> takePushes(String username) {
        List<Map<String, String>> l = outbox.remove(username);
        return l == null ? new ArrayList<>() : l;
    }

    // ---------------------------------------------------------------- the watch's side

    private Watch watch(String id) {
        Watch w = watches.get(id);
        if (w == null) {
            throw new IllegalArgumentException("Unknown watch " + id);
        }
        return w;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's clock passes the user's tokens: their next use answers "Permission denied". */
    public synchronized void expireTokens(String user) {
        tokens.values().stream().filter(t -> t.user.equals(user)).forEach(t -> t.exp = now() - 1);
    }

    /** The user's next tokens live this many seconds; a negative life hands them out already expired. */
    public synchronized void setTokenLife(String user, long seconds) {
        tokenLives.put(user, seconds);
    }

    /**
     * Requests of a kind fail, or work again: a main-API type answers an error, "notif" (the
     * notification server) HTTP 500.
     */
    public synchronized void fail(String kind, boolean fail) {
        if (fail) {
            failing.add(kind);
        } else {
            failing.remove(kind);
        }
    }

    /** The watch is now served at another address: requests for it elsewhere answer setUrl. */
    public synchronized void moveWatch(String id, String url) {
        movedWatches.put(id, url);
    }

    /** Makes a watch known by its id (IMEI) and PIN, as on its QR code. */
    public synchronized void addWatch(String id, String pin) {
        if (!watches.containsKey(id)) {
            watches.put(id, new Watch(id, pin));
        }
    }

    /** Merges the reported keys into the watch's status (online, bat, wifis, ...); timeStamp is now. */
    public synchronized void reportStatus(String id, JSONObject status) throws JSONException {
        Watch w = watch(id);
        for (String k : keys(status)) {
            w.status.put(k, status.get(k));
        }
        if (!status.has("timeStamp")) {
            w.status.put("timeStamp", now());
        }
    }

    /** A position fix: becomes the status' loc and a location-history point. */
    public synchronized void reportPosition(String id, double lat, double lon, int acc, String type) throws JSONException {
        Watch w = watch(id);
        JSONObject loc = new JSONObject().put("lat", lat).put("lon", lon).put("acc", acc)
                .put("type", type).put("time", now());
        w.status.put("loc", loc).put("timeStamp", now());
        w.locs.add(copy(loc));
    }

    /** Merges settings the watch reports about itself (fwVersion, deviceCode, serialNumber, ...). */
    public synchronized void reportSettings(String id, JSONObject settings) throws JSONException {
        Watch w = watch(id);
        for (String k : keys(settings)) {
            w.settings.put(k, settings.get(k));
        }
    }

    /**
     * A history event ({type:"pedo", steps, run, active} or {type:"sz", enter|exit:zoneId}); time is
     * now unless given. Safe-zone events are pushed to the users who track the watch.
     */
    public synchronized void reportEvent(String id, JSONObject event) throws JSONException {
        Watch w = watch(id);
        JSONObject e = copy(event);
        if (!e.has("time")) {
            e.put("time", now());
        }
        w.events.add(e);
        if (e.optString("type").equals("sz")) {
            boolean enter = e.has("enter");
            String zone = e.optString(enter ? "enter" : "exit");
            JSONObject zones = w.settings.optJSONObject("safeZones");
            JSONObject z = zones == null ? null : zones.optJSONObject(zone);
            String zoneName = z == null ? zone : z.optString("name", zone);
            for (String u : users(w, "track")) {
                push(u, enter ? "safeZoneEnter" : "safeZoneExit", w, "Safe zone",
                        nick(w) + (enter ? " entered " : " left ") + zoneName);
            }
        }
    }

    /** A call in the watch's call history; type voipIn|voipOut|cellIn|cellOut, duration s (-1 unanswered). */
    public synchronized void reportCall(String id, String xid, long tstamp, String type, int duration) throws JSONException {
        watch(id).calls.add(new JSONObject().put("xid", xid).put("tstamp", tstamp)
                .put("data", new JSONObject().put("type", type).put("duration", duration)));
    }

    /**
     * A chat message from the watch to a user (null: every user with chat). Returns its msgid and
     * pushes "chat" to the recipients.
     */
    public synchronized String watchChat(String id, String toUser, String type, String content) throws JSONException {
        Watch w = watch(id);
        w.lastMsgId = Math.max(now(), w.lastMsgId + 1);
        String msgid = String.valueOf(w.lastMsgId);
        for (String u : toUser == null ? users(w, "chat") : List.of(toUser)) {
            w.chat.add(new JSONObject().put("msgid", msgid).put("xid", w.id).put("wid", u)
                    .put("data", new JSONObject().put("type", type).put("content", content)).put("dlr", "received"));
            push(u, "chat", w, "Chat", nick(w) + " sent you a new chat message");
        }
        return msgid;
    }

    /** The watch's delivery receipt (received|seen|failed) for a message sent to it. */
    public synchronized void chatReceipt(String id, String msgid, String dlr) throws JSONException {
        for (JSONObject m : watch(id).chat) {
            if (m.optString("msgid").equals(msgid) && m.optString("wid").equals(id)) {
                m.put("dlr", dlr);
            }
        }
    }

    /** Takes (and empties) what was forwarded to the watch: chatMsg, devCmd, locate, otaUpdate, video calls. */
    public synchronized List<JSONObject> takeWatchInbox(String id) {
        Watch w = watch(id);
        List<JSONObject> l = new ArrayList<>(w.inbox);
        w.inbox.clear();
        return l;
    }

    /** Another watch or user asks to be this watch's friend: approveList entry and make_friend push. */
    public synchronized void friendRequest(String id, String from, String name) throws JSONException {
        Watch w = watch(id);
        w.approveList.put(from, new JSONObject().put("name", name)
                .put("image", new JSONObject().put("url", "").put("mtime", 0)));
        for (String u : users(w, "modify")) {
            push(u, "make_friend", w, "Friend request", name + " wants to be friends with " + nick(w),
                    "watch2ID", w.id);
        }
    }

    /** "busy", "unreachable" or null (reachable): what videoCall answers. */
    public synchronized void setCallState(String id, String state) {
        watch(id).callState = state;
    }

    /** The watch calls its users: pushes videoCall to everyone with chat. Returns the call id. */
    public synchronized String watchCalls(String id) {
        Watch w = watch(id);
        if (activeCall(w) != null) {
            throw new IllegalStateException("A call is already going on");
        }
        Call c = new Call(newId(), w, true, null);
        calls.put(c.id, c);
        for (String u : users(w, "chat")) {
            push(u, "videoCall", w, "Video call", nick(w) + " is calling you");
        }
        return c.id;
    }

    /**
     * The watch answers the user's video call: the caller gets videoCallAccepted with message
     * {"uri","from"} and turn. Returns that push data.
     */
    public synchronized Map<String, String> watchAnswersCall(String id) throws JSONException {
        Call c = ringing(id, false);
        c.state = "accepted";
        push(c.user, "videoCallAccepted", c.watch, "Video call", nick(c.watch) + " answered",
                "message", new JSONObject().put("uri", callUri(c)).put("from", c.user).toString(), "turn", TURN);
        List<Map<String, String>> l = outbox.get(c.user);
        return new LinkedHashMap<>(l.get(l.size() - 1));
    }

    /** The watch declines the user's video call: videoCallRejected to the caller. */
    public synchronized void watchRejectsCall(String id) {
        Call c = ringing(id, false);
        end(c);
        push(c.user, "videoCallRejected", c.watch, "Video call", nick(c.watch) + " declined the call");
    }

    /**
     * The watch hangs up: a call in progress gets SVRHUP; its own unanswered call is withdrawn
     * (videoCallAbort pushes); an unanswered call from a user is declined (videoCallRejected).
     */
    public synchronized void watchHangsUp(String id) {
        Watch w = watch(id);
        Call c = activeCall(w);
        if (c == null) {
            throw new IllegalStateException("No call");
        }
        if (c.conn != null) {
            c.conn.send("{\"type\":\"SVRHUP\"}");
        } else if (c.state.equals("ringing") && c.fromWatch) {
            for (String u : users(w, "chat")) {
                push(u, "videoCallAbort", w, "Video call", nick(w) + " cancelled the call");
            }
        } else if (c.state.equals("ringing")) {
            push(c.user, "videoCallRejected", w, "Video call", nick(w) + " declined the call");
        }
        end(c);
    }

    /** The signalling messages the app sent in the call (OFFER, ANSWER, CANDIDATE, ...). */
    public synchronized List<JSONObject> callSignals(String callId) {
        Call c = calls.get(callId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.signals);
    }

    /** Publishes a firmware version (epoch seconds) for a device code, for the OTA check. */
    public synchronized void publishFirmware(String deviceCode, long version, String url, String description, long size)
            throws JSONException {
        firmware.put(deviceCode, new JSONObject().put("version", String.valueOf(version)).put("url", url)
                .put("description", description).put("size", size));
    }

    /** The notification-server registrations by device_id (the form fields as JSON). */
    public synchronized Map<String, JSONObject> notifRegistrations() {
        return new LinkedHashMap<>(notifRegistrations);
    }

    /** Usernames that asked for a password reset, oldest first. */
    public synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    private JSONObject watchOp(JSONObject b) throws JSONException {
        String id = b.optString("id");
        JSONObject r = new JSONObject();
        switch (b.optString("op")) {
            case "add":
                addWatch(id, b.getString("pin"));
                break;
            case "status":
                reportStatus(id, b.getJSONObject("status"));
                break;
            case "position":
                reportPosition(id, b.getDouble("lat"), b.getDouble("lon"), b.optInt("acc", -1), b.optString("type", "gps"));
                break;
            case "settings":
                reportSettings(id, b.getJSONObject("settings"));
                break;
            case "event":
                reportEvent(id, b.getJSONObject("event"));
                break;
            case "call":
                reportCall(id, b.getString("xid"), b.optLong("tstamp", now()), b.getString("callType"),
                        b.optInt("duration", -1));
                break;
            case "chat":
                r.put("msgid", watchChat(id, b.has("to") ? b.getString("to") : null,
                        b.optString("msgType", "text"), b.getString("content")));
                break;
            case "receipt":
                chatReceipt(id, b.getString("msgid"), b.getString("dlr"));
                break;
            case "inbox":
                r.put("items", new JSONArray(takeWatchInbox(id)));
                break;
            case "friend":
                friendRequest(id, b.getString("from"), b.getString("name"));
                break;
            case "callState":
                setCallState(id, b.has("state") ? b.getString("state") : null);
                break;
            case "videoCall":
                r.put("callId", watchCalls(id));
                break;
            case "answer":
                r.put("push", new JSONObject(watchAnswersCall(id)));
                break;
            case "reject":
                watchRejectsCall(id);
                break;
            case "hangup":
                watchHangsUp(id);
                break;
            case "firmware":
                publishFirmware(b.getString("deviceCode"), b.getLong("version"), b.getString("url"),
                        b.optString("description"), b.optLong("size"));
                break;
            case "pushes": {
                JSONArray a = new JSONArray();
                for (Map<String, String> m : takePushes(b.getString("user"))) {
                    a.put(new JSONObject(m));
                }
                r.put("pushes", a);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown op " + b.optString("op"));
        }
        return r;
    }

    // ---------------------------------------------------------------- video calls

    private String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private String callUri(Call c) {
        return "wss://localhost:" + getWssPort() + "/" + c.id;
    }

    private Call activeCall(Watch w) {
        for (Call c : calls.values()) {
            if (c.watch == w && !c.state.equals("ended")) {
                return c;
            }
        }
        return null;
    }

    private Call ringing(String id, boolean fromWatch) {
        Call c = activeCall(watch(id));
        if (c == null || c.fromWatch != fromWatch || !c.state.equals("ringing")) {
            throw new IllegalStateException("No ringing call");
        }
        return c;
    }

    private void end(Call c) {
        c.state = "ended";
        c.conn = null;
    }

    private Call callOf(WebSocket conn) {
        for (Call c : calls.values()) {
            if (c.conn == conn) {
                return c;
            }
        }
        return null;
    }

    /** A session description from the watch's side, carrying the TLS certificate's fingerprint. */
    private String sdp(String kind) {
        try {
            return "v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE) + " 1 IN IP4 127.0.0.1\r\ns=" + kind
                    + "\r\nt=0 0\r\na=fingerprint:sha-256 " + LocalCert.fingerprint() + "\r\n";
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(String type, String key, Object value) {
        try {
            return new JSONObject().put("type", type).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app joined call callId: the watch is in (pcnt 2), or joins now and offers (pcnt 1). */
    synchronized void signalOpen(WebSocket conn, String callId) {
        Call c = calls.get(callId);
        if (c == null || !c.state.equals("accepted") || c.conn != null) {
            conn.send("{\"type\":\"SVRHUP\"}");
            conn.close();
            return;
        }
        c.conn = conn;
        c.state = "connected";
        if (c.fromWatch) {
            conn.send(message("SVRNEWP", "pcnt", 1));
            conn.send(message("OFFER", "sdp", sdp("offer")));
        } else {
            conn.send(message("SVRNEWP", "pcnt", 2));
        }
    }

    synchronized void signalMessage(WebSocket conn, String text) {
        Call c = callOf(conn);
        if (c == null) {
            return;
        }
        try {
            JSONObject m = new JSONObject(text);
            c.signals.add(m);
            if (m.optString("type").equals("OFFER")) {
                conn.send(message("ANSWER", "sdp", sdp("answer")));
            }
        } catch (JSONException e) {
            System.err.println("signalling: not JSON: " + text);
        }
    }

    /** The app left the call: it is over. */
    synchronized void signalClose(WebSocket conn) {
        Call c = callOf(conn);
        if (c != null) {
            end(c);
            try {
                c.watch.inbox.add(new JSONObject().put("type", "hangup").put("from", c.user).put("callId", c.id));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- other endpoints

    private synchronized JSONObject notif(boolean register, Map<String, String> f) throws JSONException {
        if (failing.contains("notif")) {
            throw new IllegalStateException("notification server unavailable");
        }
        if (register) {
            notifRegistrations.put(f.get("device_id"), new JSONObject(f));
        } else {
            notifRegistrations.remove(f.get("device_id"));
        }
        return new JSONObject().put("isok", true);
    }

    /** parts: watchId, deviceCode, lang. */
    private synchronized JSONObject ota(String[] parts) throws JSONException {
        JSONObject fw = parts.length >= 2 ? firmware.get(parts[1]) : null;
        if (fw == null) {
            return new JSONObject().put("isok", false)
                    .put("msg", "No firmware published for " + (parts.length >= 2 ? parts[1] : "?"));
        }
        return new JSONObject().put("isok", true).put("data", copy(fw));
    }

    private static String live(String rawQuery) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Live support</title></head><body><h1>Live support</h1><table>");
        for (Map.Entry<String, String> e : form(rawQuery).entrySet()) {
            sb.append("<tr><th>").append(html(e.getKey())).append("</th><td>").append(html(e.getValue()))
                    .append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    /** parts: slug, then lang/tc, lang/pp, agreed (GET ?user=) or agree (POST user=). */
    private void tcpp(HttpExchange ex, String[] parts, String body) throws IOException, JSONException {
        String slug = parts[0];
        if (parts.length == 3 && (parts[2].equals("tc") || parts[2].equals("pp"))) {
            String title = parts[2].equals("tc") ? "Terms and Conditions" : "Privacy Policy";
            send(ex, 200, "text/html; charset=utf-8", "<h3>" + title + "</h3><p>" + html(title) + " of "
                    + html(slug) + " (language " + html(parts[1]) + "), kept by the local stand-in server.</p>");
        } else if (parts.length == 2 && parts[1].equals("agreed")) {
            String user = form(ex.getRequestURI().getRawQuery()).get("user");
            boolean agreed;
            synchronized (this) {
                agreed = consents.containsKey(slug + "\n" + user);
            }
            json(ex, new JSONObject().put("agreed", agreed));
        } else if (parts.length == 2 && parts[1].equals("agree")) {
            String user = form(body).get("user");
            if (user == null || user.isEmpty()) {
                send(ex, 400, "application/json; charset=utf-8", "{\"ok\":false}");
                return;
            }
            synchronized (this) {
                consents.put(slug + "\n" + user, now());
            }
            json(ex, new JSONObject().put("ok", true));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
        }
    }
}
