/*
 * dispatch serves the two provisioning-service sms-code paths itself; any other path needs
 * api/v1/<tenant>/, and among routes of its method and segment count the one with most literal
 * matches wins, a "*" scoring nothing. Except server/version, me/login and me/renew, routes need
 * an "ixrivik <token>" Authorization header of an unexpired session, whose user goes on the Req.
 * Handlers return a JsonObject, a Raw reply or null, or throw ApiError. Each PATCH route runs
 * Json.patch on a deep copy, stored only after it succeeds. Web sockets take a single-use ticket
 * from me/websocket and get only subscribed chat events another user caused.
 */
package com.ixrivik.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.WebSocket;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.ixrivik.standin.Json.a;
import static com.ixrivik.standin.Json.b;
import static com.ixrivik.standin.Json.fmt;
import static com.ixrivik.standin.Json.now;
import static com.ixrivik.standin.Json.o;
import static com.ixrivik.standin.Json.obj;
import static com.ixrivik.standin.Json.pub;
import static com.ixrivik.standin.Json.s;
import static com.ixrivik.standin.Json.time;

/**
 * The endpoints and the in-memory state of the stand-in for the app's REST server: users and
 * their sessions, addressables, communications, chats, drafts, appointments, to-dos, favourites,
 * wallboards, phone lines, settings and running calls, loaded from the seed and changed by the
 * calls. Calls are served one at a time.
 */
final class Api {
    private static final Logger LOG = Logger.getLogger("IxrivikStandIn");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> ADDRESSABLE_TYPES = Set.of("Person", "Organisation", "X1Object", "UnknownAddressable");
    private static final List<String> TELECOM_TYPES = List.of("Email", "Fax", "Telephone", "URL", "Beeper", "Telephone_and_SMS", "Mobile");
    private static final Set<String> USER_STATUSES = Set.of("automatic", "available", "unavailable", "dont_disturb", "at_appointment",
            "short_out_of_office", "long_out_of_office", "NO_STATUS");
    private static final Set<String> CALL_STRATEGIES = Set.of("direct", "callBack", "callThrough", "sip");

    /** An error as the client reads it: HTTP status and {"errorCode","message","info"}. */
    static final class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A reply that is not JSON (audio) or not wrapped. */
    record Raw(int status, String contentType, byte[] body) {
    }

    /** Oids of new objects (the kind says what for): a running number above the seed's, as the app reads oids as numbers. */
    static final class Ids {
        private final AtomicLong next = new AtomicLong(10000);

        String next(String kind) {
            return String.valueOf(next.incrementAndGet());
        }
    }

    record Session(String token, String user, LocalDateTime validUntil, String renewal, String device) {
    }

    static final class Req {
        final String method, host;
        final HttpUrl url;
        final List<String> seg;
        final Headers headers;
        final byte[] body;
        JsonObject user;
        Session session;

        Req(String method, String host, HttpUrl url, List<String> seg, Headers headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.url = url;
            this.seg = seg;
            this.headers = headers;
            this.body = body;
        }

        String p(int i) {
            return seg.get(i);
        }

        String q(String k) {
            return url.queryParameter(k);
        }

        int qi(String k, int def) {
            try {
                return q(k) == null ? def : Integer.parseInt(q(k));
            } catch (NumberFormatException e) {
                throw new ApiError(400, 10201, "Wrong parameter type for: " + k);
            }
        }

        /** The body as JSON; a body that is not JSON is a plain string (as a scalars converter sends it). */
        JsonElement json() {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            if (t.isEmpty()) return JsonNull.INSTANCE;
            try {
                return JsonParser.parseString(t);
            } catch (RuntimeException e) {
                return new JsonPrimitive(t);
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new ApiError(400, 10204, "Parameter is missing or malformed: body");
            return e.getAsJsonObject();
        }

        /** A bare string, enum or boolean body ("abc", true), or one wrapped in an object ({"callStrategy":"sip"}). */
        String text() {
            JsonElement e = json();
            if (e.isJsonNull()) return "";
            if (e.isJsonPrimitive()) return e.getAsString();
            for (String k : new String[]{"value", "object", "callStrategy", "text"}) if (e.getAsJsonObject().has(k)) return s(e.getAsJsonObject(), k);
            throw new ApiError(400, 10202, "Parameter is malformed: body");
        }
    }

    private interface Handler {
        Object handle(Req r);
    }

    private record Route(String method, String[] pattern, boolean open, Handler handler) {
    }

    /** A web socket's user and the chat events ("sessionOid|type") it subscribed to. */
    private record Subscriber(String user, Set<String> events) {
    }

    final Ids ids = new Ids();
    private final JsonObject seed;
    final String tenant, publicHost;
    Duration tokenLifetime;
    private final Map<String, JsonObject> users = new LinkedHashMap<>(), userByPerson = new HashMap<>(), addressables = new LinkedHashMap<>(),
            comms = new LinkedHashMap<>(), sessions = new LinkedHashMap<>(), appointments = new LinkedHashMap<>(),
            attachments = new LinkedHashMap<>(), wallboards = new LinkedHashMap<>(), phoneLines = new LinkedHashMap<>(),
            confirmations = new LinkedHashMap<>();
    private final Map<String, String> images = new HashMap<>(), smsCodes = new HashMap<>(), wsTickets = new HashMap<>(), calendarOf = new HashMap<>();
    private final List<JsonObject> calls = new ArrayList<>();
    private final Map<String, Session> tokens = new HashMap<>(), renewals = new HashMap<>();
    private final Map<String, Map<String, Long>> mru = new HashMap<>();
    private final Map<WebSocket, Subscriber> sockets = new HashMap<>();
    private final AtomicLong useCounter = new AtomicLong();
    private final List<Route> routes = new ArrayList<>();

    Api(JsonObject seed) {
        Json.resolveDates(seed);
        this.seed = seed;
        tenant = s(seed, "tenant", "master");
        publicHost = s(seed, "publicHost", "ixrivik.example");
        tokenLifetime = Duration.ofDays(seed.has("tokenLifetimeDays") ? seed.get("tokenLifetimeDays").getAsLong() : 60);
        load();
        routes();
    }

    private static void merge(JsonObject into, JsonElement from) {
        obj(from).entrySet().forEach(m -> into.add(m.getKey(), m.getValue()));
    }

    /** The seed's compact forms become the stored (wire) forms. */
    private void load() {
        a(seed, "addressables").forEach(e -> {
            JsonObject ao = e.getAsJsonObject();
            ao.addProperty("permissions", s(ao, "permissions", "ReadWrite"));
            addressables.put(s(ao, "oid"), ao);
        });
        a(seed, "attachments").forEach(e -> {
            JsonObject f = e.getAsJsonObject();
            f.addProperty("size", Base64.getDecoder().decode(s(f, "contentsB64String")).length);
            attachments.put(s(f, "oid"), f);
        });
        obj(seed.get("images")).entrySet().forEach(m -> images.put(m.getKey(), m.getValue().getAsString()));
        a(seed, "phoneLines").forEach(e -> phoneLines.put(s(e.getAsJsonObject(), "oid"), e.getAsJsonObject()));
        a(seed, "chatSessions").forEach(e -> sessions.put(s(e.getAsJsonObject(), "oid"), e.getAsJsonObject()));
        for (JsonElement e : a(seed, "users")) {
            JsonObject u = e.getAsJsonObject(), line = phoneLines.get(s(u, "line"));
            users.put(s(u, "userName"), u);
            userByPerson.put(s(u, "person"), u);
            JsonObject st = o("status", "automatic", "message", "", "dnd", false, "waitForCallConfirmation", false, "callStrategy", "sip", "callerId", "Default");
            merge(st, u.get("settings"));
            u.add("settings", st);
            JsonObject phone = o("oid", s(line, "oid"), "commonName", s(line, "commonName"), "objectType", "XCCUserPhoneLine", "timeout", 20,
                    "anonymous", false, "redirection", "", "redirectionActive", false, "redirectionTimeout", 20, "fallbackActive", false,
                    "voicemailActive", true, "permissions", "ReadWrite");
            merge(phone, u.get("phone"));
            u.add("phone", phone);
            JsonArray items = new JsonArray();
            a(u, "todo").forEach(t -> items.add(o("oid", s(obj(t), "oid"), "objectType", "X1ListItem", "comments", s(obj(t), "comments", ""),
                    "item", ref(s(obj(t), "item")))));
            u.add("todo", o("x1ListItems", items));
            u.add("devices", new JsonObject());
        }
        for (JsonElement e : a(seed, "communications")) {
            JsonObject c = e.getAsJsonObject(), stored = newComm(s(c, "objectType"), s(c, "oid"), s(c, "subject", ""), s(c, "text", ""), s(c, "date"));
            addParticipant(stored, "rtFrom", s(c, "from"));
            a(c, "to").forEach(p -> addParticipant(stored, "rtTo", p.getAsString()));
            a(c, "cc").forEach(p -> addParticipant(stored, "rtCc", p.getAsString()));
            for (String k : new String[]{"status", "durationSec", "voicemail", "flagged"}) if (c.has(k)) stored.add(k, c.get(k));
            a(c, "attachments").forEach(f -> a(stored, "attachments").add(o("oid", f)));
            if (c.has("recording")) stored.add("_recording", c.get("recording"));
            if (c.has("chatSession")) {
                stored.add("_session", c.get("chatSession"));
                stored.addProperty("chatSessionType", s(sessions.get(s(c, "chatSession")), "sessionType"));
            }
            if (c.has("displayedBy")) stored.add("_displayedBy", c.get("displayedBy"));
            comms.put(s(stored, "oid"), stored);
        }
        for (JsonElement e : a(seed, "appointments")) {
            JsonObject x = e.getAsJsonObject();
            JsonArray parts = new JsonArray();
            a(x, "participants").forEach(p -> parts.add(participantOf(p.getAsString())));
            appointments.put(s(x, "oid"), o("oid", s(x, "oid"), "commonName", s(x, "subject"), "objectType", "XCCAppointment",
                    "subject", s(x, "subject"), "starttime", s(x, "start"), "endtime", s(x, "end"), "allStartDay", b(x, "allDay"),
                    "allEndDay", b(x, "allDay"), "locationString", s(x, "location", ""), "internal", b(x, "internal"),
                    "userStatus", s(x, "userStatus", "at_appointment"), "participants", parts, "calendars", array(calendarRef(s(x, "owner"))),
                    "reminders", new JsonArray(), "permissions", "ReadWrite", "isRecurrence", false,
                    "comment", o("oid", ids.next("Comment"), "content", s(x, "comment", ""), "objectType", "Comment"), "_owner", s(x, "owner")));
        }
        for (JsonElement e : a(seed, "wallboards")) {
            JsonObject w = e.getAsJsonObject();
            JsonArray agents = new JsonArray();
            a(w, "agents").forEach(n -> {
                String person = s(users.get(n.getAsString()), "person");
                agents.add(o("id", person, "name", s(addressables.get(person), "commonName")));
            });
            w.add("agents", agents);
            wallboards.put(s(w, "id"), w);
        }
        a(seed, "calls").forEach(e -> calls.add(newCall(users.get(s(obj(e), "user")), s(obj(e), "remote"), s(obj(e), "direction"),
                s(obj(e), "state"), s(obj(e), "date"))));
    }

    private static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    synchronized Object dispatch(String method, String path, String host, Headers headers, byte[] body) {
        HttpUrl url = HttpUrl.get("https://standin" + path);
        List<String> seg = url.pathSegments();
        if (seg.size() == 5 && String.join("/", seg.subList(0, 4)).equals("provisioning-service/api/v1/sms-code") && method.equals("POST")) {
            Req r = new Req(method, host, url, seg, headers, body);
            if (seg.get(4).equals("send")) return smsCodeSend(r);
            if (seg.get(4).equals("login")) return smsCodeLogin(r);
        }
        if (seg.size() < 4 || !seg.get(0).equals("api") || !seg.get(1).equals("v1")) throw new ApiError(404, 10100, "Resource not found: " + path);
        if (!seg.get(2).equals(tenant)) throw new ApiError(404, 10100, "Resource not found: tenant " + seg.get(2));
        Req r = new Req(method, host, url, seg.subList(3, seg.size()), headers, body);
        Route best = null;
        int bestScore = -1;
        for (Route route : routes) {
            if (!route.method.equals(method) || route.pattern.length != r.seg.size()) continue;
            int score = 0;
            for (int i = 0; i < route.pattern.length && score >= 0; i++) {
                score = route.pattern[i].equals(r.seg.get(i)) ? score + 1 : route.pattern[i].equals("*") ? score : -1;
            }
            if (score > bestScore) {
                best = route;
                bestScore = score;
            }
        }
        if (best == null) throw new ApiError(404, 10100, "Resource not found: " + path);
        if (!best.open) {
            Session s = sessionOf(r);
            if (s == null) throw new ApiError(401, 10000, "Unauthenticated");
            if (s.validUntil.isBefore(now())) throw new ApiError(401, 10022, "Access token expired");
            r.session = s;
            r.user = users.get(s.user);
        }
        return best.handler.handle(r);
    }

    private Session sessionOf(Req r) {
        String h = r.headers.get("Authorization");
        return h == null || !h.regionMatches(true, 0, "ixrivik ", 0, 8) ? null : tokens.get(h.substring(8).trim());
    }

    private void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern.split("/"), pattern.equals("server/version") || pattern.startsWith("me/login") || pattern.equals("me/renew"), h));
    }

    /** For calls answered with no body: does the work and gives null. */
    private static Object none(Runnable work) {
        work.run();
        return null;
    }

    private void routes() {
        on("GET", "server/version", r -> seed.get("version").deepCopy());
        on("POST", "me/login", this::login);
        on("POST", "me/renew", this::renew);
        on("POST", "me/logout", r -> none(() -> {
            tokens.remove(r.session.token);
            renewals.remove(r.session.renewal);
        }));
        on("POST", "me/device/register", this::registerDevice);
        on("POST", "me/device/unregister", r -> {
            if (obj(r.user.get("devices")).remove(r.session.device) == null) throw new ApiError(400, 10050, "No phone device registered with session");
            return null;
        });
        on("GET", "me/info", r -> wrap(o("person", ao(me(r), true), "presenceInfo", presenceInfo(me(r)))));

        on("GET", "addressables", this::searchAddressables);
        on("POST", "addressables", this::createAddressable);
        on("GET", "addressables/*", r -> {
            touch(r, needAo(r.p(1)));
            return wrap(ao(r.p(1), r.q("include") != null && r.q("include").contains("status")));
        });
        on("PUT", "addressables/*", this::putAddressable);
        on("PATCH", "addressables/*", r -> none(() -> patchStored(addressables, needAo(r.p(1)), r.json(), aoRules(), null)));
        on("POST", "addressables/*/join", this::join);
        on("GET", "addressables/*/image", r -> {
            String f = images.get(needAo(r.p(1)));
            if (f == null) throw new ApiError(404, 10100, "Resource not found: image of " + r.p(1));
            return wrap(attachmentView(f, true));
        });
        on("GET", "addressables/*/colleagues", this::colleagues);
        on("GET", "addressables/*/contacts", this::hadContactWith);
        on("GET", "addressables/*/calendar", this::calendar);
        on("GET", "addressables/*/chat", this::chatSessionWith);

        on("POST", "appointments", this::createAppointment);
        on("GET", "appointments/*", r -> wrap(pub(need(appointments, r.p(1), "appointment"))));
        on("PATCH", "appointments/*", r -> none(() -> patchStored(appointments, s(need(appointments, r.p(1), "appointment"), "oid"), r.json(),
                appointmentRules(), this::checkAppointment)));
        on("DELETE", "appointments/*", r -> none(() -> appointments.remove(s(need(appointments, r.p(1), "appointment"), "oid"))));

        on("GET", "communications/recent", this::recent);
        on("GET", "communications", this::conversation);
        on("GET", "communications/*", r -> wrap(commView(visible(r, r.p(1)), r.user, true)));
        on("PATCH", "communications/*", this::patchCommunication);
        on("GET", "communications/*/audio", r -> {
            JsonObject f = attachments.get(s(visible(r, r.p(1)), "_recording", ""));
            if (f == null) throw new ApiError(404, 10100, "Resource not found: recording of " + r.p(1));
            return new Raw(200, s(f, "mimeType"), Base64.getDecoder().decode(s(f, "contentsB64String")));
        });

        on("PUT", "chats/*/delivered", this::delivered);
        on("GET", "chats/*/concept", r -> wrap(o("text", s(concept(r), "text", ""))));
        on("PUT", "chats/*/concept", r -> none(() -> concept(r).add("text", Json.el(s(r.jsonObject(), "text", "")))));
        on("POST", "chats/*/concept/attachment", r -> {
            String f = upload(r);
            Json.addable(concept(r), "attachments").add(f);
            return new Raw(200, "application/json", wrap(attachmentView(f, false)).toString().getBytes(StandardCharsets.UTF_8));
        });
        on("POST", "chats/*/messages", r -> {
            JsonObject body = r.jsonObject(), c = chatMessage(r, chatSession(r, r.p(1)), s(body, "text", ""), s(body, "clientId"), body.get("attachment"), null, false);
            concept(r).remove("text");
            concept(r).remove("attachments");
            return wrap(chatContents(c, r.user));
        });
        on("POST", "chats/*/is_typing", r -> none(() -> notifySession(s(chatSession(r, r.p(1)), "oid"), "chatTypingEvent", r.user)));
        on("POST", "communications/chat/*/reply", r -> {
            JsonObject original = chatOf(r, r.p(2)), body = r.jsonObject();
            return wrap(chatContents(chatMessage(r, chatSession(r, s(original, "_session")), s(body, "text", ""), s(body, "clientId"),
                    body.get("attachment"), s(original, "oid"), false), r.user));
        });
        on("POST", "communications/chat/*/forward", r -> {
            JsonObject original = chatOf(r, r.p(2)), body = r.jsonObject();
            JsonArray files = a(original, "attachments");
            return wrap(chatContents(chatMessage(r, chatSession(r, s(obj(body.get("chatSession")), "oid", "")), s(obj(original.get("contents")), "content", ""),
                    s(body, "clientId"), files.isEmpty() ? null : files.get(0), null, true), r.user));
        });
        on("POST", "communications/sms", this::sms);
        on("POST", "me/websocket", r -> {
            String ticket = token();
            wsTickets.put(ticket, s(r.user, "userName"));
            return wrap(new JsonPrimitive("wss://" + r.host + "/ws/" + ticket));
        });

        for (String kind : new String[]{"reply", "reply_all", "forward"}) on("POST", "communications/email/*/" + kind, this::replyDraft);
        on("GET", "communications/email/draft", r -> list(comms.values().stream()
                .filter(c -> s(r.user, "userName").equals(s(c, "_draft"))).map(c -> commView(c, r.user, true))));
        on("POST", "communications/email/draft", r -> wrap(commView(createDraft(r, r.jsonObject(), "", ""), r.user, true)));
        on("GET", "communications/email/draft/*", r -> wrap(commView(draft(r, r.p(3)), r.user, true)));
        on("PATCH", "communications/email/draft/*", r -> none(() -> patchStored(comms, s(draft(r, r.p(3)), "oid"), r.json(), commRules(), null)));
        on("DELETE", "communications/email/draft/*", r -> none(() -> comms.remove(s(draft(r, r.p(3)), "oid"))));
        on("POST", "communications/email/draft/*/send", this::sendEmail);
        on("POST", "communications/email/draft/*/attachment", r -> {
            JsonObject d = draft(r, r.p(3));
            String f = upload(r);
            a(d, "attachments").add(o("oid", f));
            return new Raw(200, "application/json", wrap(attachmentView(f, false)).toString().getBytes(StandardCharsets.UTF_8));
        });
        on("GET", "attachments/*", r -> wrap(attachmentView(s(need(attachments, r.p(1), "attachment"), "oid"), true)));

        on("GET", "me/favorites", r -> list(strings(a(r.user, "favorites")).stream().filter(addressables::containsKey).map(this::favourite)));
        on("PUT", "me/favorites/*", r -> a(r.user, "favorites").contains(new JsonPrimitive(needAo(r.p(2)))) ? null : none(() -> Json.addable(r.user, "favorites").add(r.p(2))));
        on("DELETE", "me/favorites/*", r -> none(() -> a(r.user, "favorites").remove(new JsonPrimitive(r.p(2)))));
        on("GET", "me/todo", r -> list(a(obj(r.user.get("todo")), "x1ListItems").asList().stream().map(JsonElement::deepCopy)));
        on("PATCH", "me/todo", r -> {
            JsonObject todo = obj(r.user.get("todo")).deepCopy();
            Json.patch(todo, r.json(), todoRules(), ids);
            return none(() -> r.user.add("todo", todo));
        });
        on("PATCH", "me/todo/*", r -> {
            JsonArray items = a(obj(r.user.get("todo")), "x1ListItems");
            JsonObject item = Json.find(items, r.p(2));
            if (item == null) throw new ApiError(404, 10100, "Resource not found: " + r.p(2));
            JsonObject copy = item.deepCopy();
            Json.patch(copy, r.json(), todoRules(), ids);
            return none(() -> items.set(items.asList().indexOf(item), copy));
        });

        on("GET", "wallboards", r -> list(wallboards.values().stream().filter(named(r.q("name"), "name")).map(JsonObject::deepCopy)));
        on("GET", "wallboards/*", r -> wrap(need(wallboards, r.p(1), "wallboard").deepCopy()));
        on("GET", "wallboards/*/stats", r -> wrap(stats(need(wallboards, r.p(1), "wallboard"))));
        on("GET", "me/wallboards", r -> list(strings(a(r.user, "wallboards")).stream().map(wallboards::get)
                .filter(named(r.q("name"), "name")).map(w -> o("oid", s(w, "id"), "commonName", s(w, "name")))));
        on("PUT", "me/wallboards/*", r -> a(r.user, "wallboards").contains(new JsonPrimitive(s(need(wallboards, r.p(2), "wallboard"), "id")))
                ? null : none(() -> Json.addable(r.user, "wallboards").add(r.p(2))));
        on("DELETE", "me/wallboards/*", r -> none(() -> a(r.user, "wallboards").remove(new JsonPrimitive(r.p(2)))));

        on("GET", "me/device/calls", r -> list(callsOf(r.user).stream().map(c -> legacyCalls() ? legacyCall(c) : runningCall(c))));
        on("GET", "me/device/callers", r -> list(callsOf(r.user).stream().map(this::callObject)));
        on("POST", "me/device/calls/transfer", this::transfer);
        on("POST", "me/device/pbx_call", r -> none(() -> dial(r, r.text())));
        on("POST", "me/device/call_through", r -> o("value", s(dial(r, r.text()), "_via", s(seed, "callThroughNumber"))));
        on("POST", "me/device/confirm_call", this::confirmCall);
        on("GET", "me/device/call_strategy", r -> wrap(settings(r).get("callStrategy")));
        on("PUT", "me/device/call_strategy", r -> none(() -> settings(r).add("callStrategy", oneOf(r.text(), CALL_STRATEGIES, "callStrategy"))));
        on("GET", "me/device/wait_until_call_confirmed", r -> wrap(settings(r).get("waitForCallConfirmation")));
        on("PUT", "me/device/wait_until_call_confirmed", r -> none(() -> settings(r).add("waitForCallConfirmation", bool(r))));
        on("GET", "me/device/do_not_disturb", r -> wrap(settings(r).get("dnd")));
        on("PUT", "me/device/do_not_disturb", r -> none(() -> settings(r).add("dnd", bool(r))));
        on("GET", "me/device/sip_info", r -> wrap(o("userName", s(obj(r.user.get("sip")), "userName"),
                "password", s(obj(r.user.get("sip")), "password"), "sipserver", s(seed, "sipServer"))));
        on("GET", "me/phone/caller_id", r -> wrap(settings(r).get("callerId")));
        on("PUT", "me/phone/caller_id", r -> {
            String id = r.text();
            if (!id.isEmpty() && !id.equals("Default") && !a(r.user, "callerIds").contains(new JsonPrimitive(id))) {
                throw new ApiError(400, 10203, "Parameter is invalid: caller id " + id);
            }
            return none(() -> settings(r).addProperty("callerId", id));
        });
        on("GET", "me/phone/caller_id_list", r -> wrap(a(r.user, "callerIds").deepCopy()));
        on("GET", "me/pbx_caller_id", r -> wrap(new JsonPrimitive(s(r.user, "pbxCallerId", ""))));
        on("GET", "me/phone/settings", r -> wrap(phoneSettings(r.user)));
        on("PATCH", "me/phone/settings", r -> {
            JsonObject phone = obj(r.user.get("phone")).deepCopy();
            Json.patch(phone, r.json(), phoneRules(r), ids);
            return none(() -> r.user.add("phone", phone));
        });
        on("GET", "me/capabilities", r -> {
            JsonObject caps = obj(seed.get("capabilities")).deepCopy();
            merge(caps, r.user.get("capabilities"));
            return wrap(caps);
        });
        on("GET", "me/status", r -> wrap(settings(r).get("status")));
        on("PUT", "me/status", r -> none(() -> settings(r).add("status", oneOf(r.text(), USER_STATUSES, "status"))));
        on("GET", "me/presence", r -> wrap(o("status", s(settings(r), "status"), "statusIcon", presence(r.user),
                "message", s(settings(r), "message"), "busy", busy(r.user))));
        on("PUT", "me/message", r -> none(() -> settings(r).addProperty("message", r.text())));
        on("GET", "phonelines", r -> {
            if (r.q("name") == null) throw new ApiError(400, 10200, "Required parameter is missing: name");
            return list(phoneLines.values().stream().filter(named(r.q("name"), "commonName")).map(l -> lineRef(s(l, "oid"))));
        });
    }

    // ------------------------------------------------------------------------------------------
    // Sign-in

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private JsonObject issue(JsonObject u, String device) {
        Session s = new Session(token(), s(u, "userName"), now().plus(tokenLifetime), token(), device);
        tokens.put(s.token, s);
        renewals.put(s.renewal, s);
        JsonObject v = seed.getAsJsonObject("version");
        return o("authentication", s.token, "renewalToken", s.renewal, "validUntil", fmt(s.validUntil),
                "version", s(v, "apiVersionMajor") + "." + s(v, "apiVersionMinor") + "." + s(v, "apiVersionPatch"),
                "serverVersion", s(v, "serverVersionMajor") + "." + s(v, "serverVersionUpdate") + "." + s(v, "serverVersionPatch"),
                "brand", s(v, "brand"), "buildNumber", s(v, "buildNumber"), "host", publicHost, "tenant", tenant, "userName", s.user);
    }

    private Object login(Req r) {
        JsonObject body = r.jsonObject(), u = users.get(s(body, "userName", ""));
        if (s(body, "userName", "").isEmpty()) throw new ApiError(400, 10002, "User name not specified");
        if (s(body, "password", "").isEmpty()) throw new ApiError(400, 10003, "Password not specified");
        if (u == null || !s(body, "password").equals(s(u, "password"))) throw new ApiError(401, 10004, "Wrong user name, password or tenant");
        if (b(u, "disabled")) throw new ApiError(401, 10006, "Account disabled");
        return issue(u, s(body, "userSpace"));
    }

    /** The body is the renewal token (used once), or, with a token in the header, the user's password. */
    private Object renew(Req r) {
        String value = r.text();
        Session s = renewals.remove(value), h = sessionOf(r);
        if (s == null && h != null && value.equals(s(users.get(h.user), "password"))) s = h;
        if (s == null) throw new ApiError(401, 10010, "Token not found");
        return issue(users.get(s.user), s.device);
    }

    private Object registerDevice(Req r) {
        JsonObject body = r.jsonObject();
        String uuid = s(body, "uuid", ""), number = s(body, "phoneNumber", "");
        if (uuid.isEmpty()) throw new ApiError(400, 10200, "Required parameter is missing: uuid");
        if (b(r.user, "unlicensed")) throw new ApiError(500, 11000, "Internal server error: Phone with number " + number + " has no license");
        boolean taken = !digits(number).isEmpty() && users.values().stream().filter(x -> x != r.user)
                .flatMap(x -> obj(x.get("devices")).entrySet().stream()).anyMatch(d -> digits(number).equals(digits(s(obj(d.getValue()), "phoneNumber"))));
        if (taken) throw new ApiError(500, 11000, "Internal server error: Phone with number " + number + " is already registered by another user");
        obj(r.user.get("devices")).add(uuid, body);
        Session s = new Session(r.session.token, r.session.user, r.session.validUntil, r.session.renewal, uuid);
        tokens.put(s.token, s);
        renewals.replace(s.renewal, s);
        return null;
    }

    private Object smsCodeSend(Req r) {
        String phone = s(r.jsonObject(), "phoneNumber", "");
        if (userByMobile(phone) == null) throw new ApiError(404, 10052, "No phone number found");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(digits(phone), code);
        LOG.info("SMS to " + phone + ": your code is " + code);
        return null;
    }

    private Object smsCodeLogin(Req r) {
        JsonObject body = r.jsonObject();
        String phone = digits(s(body, "phoneNumber", "")), code = smsCodes.get(phone);
        if (code == null || !code.equals(s(body, "code"))) throw new ApiError(401, 10004, "Wrong phone number or code");
        smsCodes.remove(phone);
        return issue(userByMobile(phone), s(body, "userSpace"));
    }

    synchronized String smsCode(String phone) {
        return smsCodes.get(digits(phone));
    }

    private JsonObject userByMobile(String phone) {
        return users.values().stream().filter(u -> !digits(phone).isEmpty() && digits(phone).equals(digits(s(u, "mobile")))).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------------------------------
    // Addressables

    private static JsonObject wrap(JsonElement e) {
        return o("object", e);
    }

    private static JsonObject list(Stream<? extends JsonElement> items) {
        JsonArray data = new JsonArray();
        items.forEach(e -> data.add(wrap(e)));
        return o("data", data);
    }

    private static List<String> strings(JsonArray a) {
        return a.asList().stream().map(JsonElement::getAsString).collect(Collectors.toList());
    }

    private static JsonObject need(Map<String, JsonObject> m, String oid, String what) {
        JsonObject o = m.get(oid);
        if (o == null) throw new ApiError(404, 10100, "Resource not found: " + what + " " + oid);
        return o;
    }

    private String needAo(String oid) {
        return s(need(addressables, oid, "addressable"), "oid");
    }

    private static String me(Req r) {
        return s(r.user, "person");
    }

    private JsonObject ref(String oid) {
        JsonObject a = addressables.get(oid);
        return a == null ? null : o("iconId", s(a, "iconId", ""), "commonName", s(a, "commonName"), "oid", oid, "objectType", s(a, "objectType"));
    }

    private JsonObject ao(String oid, boolean status) {
        JsonObject a = addressables.get(oid).deepCopy(), u = userByPerson.get(oid);
        a.addProperty("nrCommunications", String.valueOf(comms.values().stream().filter(c -> s(c, "_draft") == null && involves(c, oid)).count()));
        if (status && u != null) {
            a.addProperty("status", presence(u));
            a.addProperty("message", s(obj(u.get("settings")), "message"));
            a.addProperty("busy", busy(u));
        }
        return a;
    }

    private void touch(Req r, String oid) {
        mru.computeIfAbsent(s(r.user, "userName"), k -> new HashMap<>()).put(oid, useCounter.incrementAndGet());
    }

    /** The last nine digits: +31 20 123 and 020 123 are the same number. */
    private static String digits(String s) {
        String d = s == null ? "" : s.replaceAll("[^0-9]", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    private static List<JsonObject> telecoms(JsonObject a) {
        List<JsonObject> t = new ArrayList<>();
        a(a, "telecomAddresses").forEach(e -> t.add(e.getAsJsonObject()));
        if (a.has("telecomAddress")) t.add(a.getAsJsonObject("telecomAddress"));
        a(a, "employments").forEach(e -> a(e.getAsJsonObject(), "telecomAddresses").forEach(x -> t.add(x.getAsJsonObject())));
        return t;
    }

    /** The addressable that has a telephone number or e-mail address; null if none has. */
    private String lookup(String address) {
        if (address == null || address.isBlank()) return null;
        boolean mail = address.contains("@");
        for (JsonObject a : addressables.values()) {
            for (JsonObject t : telecoms(a)) {
                String v = s(t, "address", "");
                if (mail ? v.equalsIgnoreCase(address.trim()) : !digits(v).isEmpty() && digits(v).equals(digits(address))) return s(a, "oid");
            }
        }
        return null;
    }

    private static Predicate<JsonObject> named(String filter, String key) {
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return o -> s(o, key, "").toLowerCase(Locale.ROOT).contains(f);
    }

    private boolean matches(JsonObject a, String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.isEmpty() || s(a, "commonName", "").toLowerCase(Locale.ROOT).contains(n)
                || a(a, "keywords").asList().stream().anyMatch(k -> k.getAsString().toLowerCase(Locale.ROOT).contains(n))
                || !matchedAddresses(a, name).isEmpty();
    }

    /** The telecom addresses, as stored, that the search text matches. */
    private static List<String> matchedAddresses(JsonObject a, String name) {
        String n = name.trim().toLowerCase(Locale.ROOT), d = name.replaceAll("[^0-9]", "");
        return telecoms(a).stream().map(t -> s(t, "address", "")).filter(t -> !n.isEmpty() && t.toLowerCase(Locale.ROOT).contains(n)
                || d.length() >= 3 && t.replaceAll("[^0-9]", "").contains(d)).collect(Collectors.toList());
    }

    private Object searchAddressables(Req r) {
        String name = r.q("name"), include = r.q("include") == null ? "" : r.q("include");
        if (name == null) throw new ApiError(400, 10200, "Required parameter is missing: name");
        boolean chattable = "chattable".equals(r.q("type"));
        Map<String, Long> used = mru.getOrDefault(s(r.user, "userName"), Map.of());
        Comparator<JsonObject> order = Comparator.comparing(a -> s(a, "commonName", "").toLowerCase(Locale.ROOT));
        if (!"name".equals(r.q("order_by"))) order = Comparator.<JsonObject>comparingLong(a -> -used.getOrDefault(s(a, "oid"), 0L)).thenComparing(order);
        return list(addressables.values().stream()
                .filter(a -> matches(a, name))
                .filter(a -> !chattable || userByPerson.containsKey(s(a, "oid")) && !s(a, "oid").equals(me(r)))
                .sorted(order).limit(r.qi("limit", 50)).map(a -> {
                    JsonObject v = ao(s(a, "oid"), include.contains("status"));
                    if (!include.contains("employment")) v.remove("employments");
                    // Keywords are what matched: the app shows them highlighted and its SIP lookup looks for the caller's number.
                    JsonArray keywords = Json.addable(v, "keywords");
                    matchedAddresses(a, name).stream().filter(t -> !keywords.contains(Json.el(t))).forEach(keywords::add);
                    return v;
                }));
    }

    private Object createAddressable(Req r) {
        JsonObject body = r.jsonObject();
        String type = s(body, "objectType", ""), name = s(body, "commonName", "").trim(), oid = ids.next(type.isEmpty() ? "?" : type);
        if (!ADDRESSABLE_TYPES.contains(type)) throw new ApiError(400, 10203, "Parameter is invalid: objectType " + type);
        if (name.isEmpty()) throw new ApiError(400, 10200, "Required parameter is missing: commonName");
        JsonObject a = o("oid", oid, "objectType", type, "commonName", name, "iconId", "", "permissions", "ReadWrite",
                "telecomAddresses", new JsonArray(), "addresses", new JsonArray(), "employments", new JsonArray(), "keywords", new JsonArray());
        if (type.equals("Person")) {
            a.addProperty("givenName", name.lastIndexOf(' ') < 0 ? "" : name.substring(0, name.lastIndexOf(' ')));
            a.addProperty("familyName", name.substring(name.lastIndexOf(' ') + 1));
        }
        addressables.put(oid, a);
        touch(r, oid);
        return wrap(ao(oid, true));
    }

    /** The body is Jackson's form of Person/Organisation/X1Object: bean names, enum constant names, dates in millis. */
    private Object putAddressable(Req r) {
        JsonObject a = addressables.get(needAo(r.p(1))).deepCopy(), body = r.jsonObject();
        for (String k : new String[]{"commonName", "givenName", "familyName", "initials", "namePrefix", "nameSuffix", "title", "gender",
                "communicationLanguage", "dateOfBirth", "fieldOfBusiness", "btwNumber", "kvkNumber", "keywords"}) {
            if (body.has(k) && !body.get(k).isJsonObject()) a.add(k, body.get(k));
        }
        if (body.has("additionalName")) a.add("additionalNames", body.get("additionalName"));
        if (body.has("telecomAddresses")) a.add("telecomAddresses", telecomsFrom(a(body, "telecomAddresses")));
        if (body.has("addresses")) {
            JsonArray out = new JsonArray();
            a(body, "addresses").forEach(e -> {
                JsonObject n = o("oid", s(obj(e), "oid", ids.next("DeliveryAddress")));
                for (String k : new String[]{"commonName", "street", "streetNumber", "additionalInformation", "zipCode", "city", "state",
                        "comments", "addressType", "country"}) n.add(k, Json.el(s(obj(e), k)));
                out.add(n);
            });
            a.add("addresses", out);
        }
        if (body.has("employments")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : a(body, "employments")) {
                JsonObject m = e.getAsJsonObject();
                String org = s(obj(m.get("organisation")), "oid");
                out.add(o("oid", s(m, "oid", ids.next("Employee")), "objectType", "Employee", "commonName", s(m, "commonName"),
                        "jobTitle", s(m, "jobTitle"), "startDate", s(m, "startDate"), "endDate", s(m, "endDate"), "departmentName", s(m, "departmentName"),
                        "orderNumber", m.has("orderNumber") ? m.get("orderNumber") : Json.el(out.size() + 1),
                        "organisation", org == null ? null : organisationRef(org), "telecomAddresses", telecomsFrom(a(m, "telecomAddresses"))));
            }
            a.add("employments", out);
        }
        return none(() -> addressables.put(s(a, "oid"), a));
    }

    private JsonArray telecomsFrom(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject t = e.getAsJsonObject();
            JsonElement used = t.has("lastUsedOn") ? t.get("lastUsedOn") : t.get("lastUsed");
            String lastUsed = used == null || used.isJsonNull() ? null : used.getAsJsonPrimitive().isNumber()
                    ? fmt(LocalDateTime.ofEpochSecond(used.getAsLong() / 1000, 0, ZoneOffset.UTC)) : used.getAsString();
            out.add(o("oid", s(t, "oid", ids.next("TelecomAddress")), "objectType", "TelecomAddress", "commonName", s(t, "commonName", ""),
                    "address", s(t, "address", ""), "addressType", telecomType(t.get("addressType")), "label", s(t, "label", ""),
                    "orderNumber", t.has("orderNumber") ? t.get("orderNumber") : Json.el(out.size() + 1), "lastUsedOn", lastUsed));
        }
        return out;
    }

    private static String telecomType(JsonElement v) {
        String t = v == null || v.isJsonNull() ? "" : v.getAsString();
        return TELECOM_TYPES.stream().filter(x -> x.equalsIgnoreCase(t)).findFirst().orElse("Telephone");
    }

    private JsonObject organisationRef(String oid) {
        JsonObject org = need(addressables, oid, "organisation");
        return o("oid", oid, "name", s(org, "commonName"), "commonName", s(org, "commonName"), "objectType", "Organisation",
                "permissions", "ReadWrite", "telecomAddresses", a(org, "telecomAddresses").deepCopy(), "addresses", a(org, "addresses").deepCopy());
    }

    private static ApiError badRelation(String relation) {
        return new ApiError(400, 10203, "Parameter is invalid: relation " + relation);
    }

    private Json.Rules aoRules() {
        return new Json.Rules((relation, value, owner) -> switch (relation) {
            case "employments" -> o("objectType", "Employee", "commonName", s(addressables.get(needAo(value.getAsString())), "commonName"),
                    "orderNumber", a(owner, relation).size() + 1, "organisation", organisationRef(value.getAsString()), "telecomAddresses", new JsonArray());
            case "telecomAddresses" -> o("objectType", "TelecomAddress", "commonName", "", "address", "", "addressType", "Telephone", "label", "",
                    "orderNumber", a(owner, relation).size() + 1);
            case "addresses" -> o("objectType", "DeliveryAddress");
            default -> throw badRelation(relation);
        }, (field, value, target) -> field.equals("addressType") && "TelecomAddress".equals(s(target, "objectType"))
                ? new JsonPrimitive(telecomType(value)) : value);
    }

    /** Patches a copy, checks it, then keeps it: a failing patch changes nothing. */
    private Object patchStored(Map<String, JsonObject> m, String oid, JsonElement body, Json.Rules rules, Consumer<JsonObject> check) {
        JsonObject copy = m.get(oid).deepCopy();
        Json.patch(copy, body, rules, ids);
        if (check != null) check.accept(copy);
        return m.put(oid, copy);
    }

    /** Joins an unknown addressable into a known one: its addresses and its communications move over. */
    private Object join(Req r) {
        JsonObject unknown = addressables.get(needAo(r.p(1)));
        String target = needAo(r.text());
        if (!"UnknownAddressable".equals(s(unknown, "objectType"))) throw new ApiError(400, 10203, "Parameter is invalid: " + r.p(1) + " is not unknown");
        JsonArray into = Json.addable(addressables.get(target), "telecomAddresses");
        for (JsonObject t : telecoms(unknown)) {
            if (into.asList().stream().anyMatch(x -> s(obj(x), "address", "").equalsIgnoreCase(s(t, "address")))) continue;
            JsonObject n = t.deepCopy();
            n.addProperty("oid", ids.next("TelecomAddress"));
            n.addProperty("orderNumber", into.size() + 1);
            into.add(n);
        }
        comms.values().forEach(c -> a(c, "participants").forEach(p -> {
            if (r.p(1).equals(s(obj(p), "_aoid"))) obj(p).addProperty("_aoid", target);
        }));
        return none(() -> addressables.remove(r.p(1)));
    }

    private Set<String> organisationsOf(String oid) {
        JsonObject a = addressables.get(oid);
        if ("Organisation".equals(s(a, "objectType"))) return Set.of(oid);
        return a(a, "employments").asList().stream().map(e -> s(obj(obj(e).get("organisation")), "oid")).filter(x -> x != null).collect(Collectors.toSet());
    }

    private Object colleagues(Req r) {
        String oid = needAo(r.p(1));
        Set<String> orgs = organisationsOf(oid);
        return list(addressables.values().stream()
                .filter(a -> "Person".equals(s(a, "objectType")) && !s(a, "oid").equals(oid) && organisationsOf(s(a, "oid")).stream().anyMatch(orgs::contains))
                .sorted(Comparator.comparing(a -> s(a, "commonName", ""))).limit(r.qi("limit", 100))
                .map(a -> ao(s(a, "oid"), "status".equals(r.q("include")))));
    }

    /** Who had contact with the addressable: the other parties of its communications, newest first. */
    private Object hadContactWith(Req r) {
        String oid = needAo(r.p(1));
        Map<String, JsonObject> byOther = new LinkedHashMap<>();
        comms.values().stream().filter(c -> s(c, "_draft") == null && involves(c, oid)).sorted(newestFirst())
                .forEach(c -> a(c, "participants").forEach(p -> {
                    String other = s(obj(p), "_aoid");
                    if (other == null || other.equals(oid) || !addressables.containsKey(other)) return;
                    JsonObject e = byOther.computeIfAbsent(other, k -> o("addressable", ao(k, true), "address", s(obj(p), "address"),
                            "notificationsCount", 0, "lastCommunicationDate", s(c, "date")));
                    e.addProperty("notificationsCount", e.get("notificationsCount").getAsInt() + 1);
                }));
        return list(byOther.values().stream().limit(r.qi("limit", 100)));
    }

    private static Comparator<JsonObject> newestFirst() {
        return Comparator.comparing((JsonObject c) -> s(c, "date")).thenComparing(c -> s(c, "oid")).reversed();
    }

    // ------------------------------------------------------------------------------------------
    // Appointments

    private JsonObject calendarRef(String person) {
        return o("oid", calendarOf.computeIfAbsent(person, p -> ids.next("Calendar")), "commonName", "Calendar of " + s(addressables.get(person), "commonName"),
                "objectType", "XCCCalendar");
    }

    private JsonObject participantOf(String person) {
        return o("oid", ids.next("AppointmentParticipant"), "objectType", "XCCAppointmentParticipant",
                "person", o("oid", person, "commonName", s(addressables.get(needAo(person)), "commonName"), "objectType", "Person"));
    }

    /** Create sends Gson's names ("available", "NO_STATUS"), a patch the lower-case constant names. */
    private static String userStatus(JsonElement v) {
        String t = v == null || v.isJsonNull() ? "" : v.getAsString();
        return t.equalsIgnoreCase("no_status") ? "NO_STATUS" : t.toLowerCase(Locale.ROOT);
    }

    private void checkAppointment(JsonObject ap) {
        LocalDateTime start = time(ap, "starttime"), end = time(ap, "endtime");
        if (start == null || end == null) throw new ApiError(400, 10202, "Parameter is malformed: starttime/endtime");
        if (end.isBefore(start)) throw new ApiError(400, 10203, "Parameter is invalid: endtime before starttime");
    }

    private boolean takesPart(JsonObject ap, String person) {
        return person.equals(s(ap, "_owner")) || Json.find(a(ap, "calendars"), calendarOf.getOrDefault(person, "")) != null
                || a(ap, "participants").asList().stream().anyMatch(p -> person.equals(s(obj(obj(p).get("person")), "oid")));
    }

    private Object createAppointment(Req r) {
        JsonObject body = r.jsonObject(), ap = new JsonObject(), comment = obj(body.get("comment"));
        for (String k : new String[]{"subject", "starttime", "endtime", "allStartDay", "allEndDay", "locationString", "internal", "reminders",
                "isRecurrence", "recurrenceType", "firstRecurrenceDate", "lastRecurrenceDate", "recurrenceTerminationType", "recurrenceTerminationDate",
                "recurrenceCount", "recurrenceInterval", "monthRecurrenceType", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
            if (body.has(k)) ap.add(k, body.get(k));
        }
        String oid = ids.next("Appointment");
        merge(ap, o("oid", oid, "objectType", "XCCAppointment", "commonName", s(body, "subject", ""), "permissions", "ReadWriteRemove", "_owner", me(r),
                "isRecurrence", b(body, "isRecurrence"), "userStatus", body.has("userStatus") ? userStatus(body.get("userStatus")) : null,
                "comment", o("oid", s(comment, "oid", ids.next("Comment")), "content", s(comment, "content", ""), "objectType", "Comment")));
        JsonArray parts = new JsonArray(), cals = new JsonArray();
        a(body, "participants").forEach(p -> parts.add(participantOf(s(obj(obj(p).get("person")), "oid", ""))));
        a(body, "calendars").forEach(c -> cals.add(o("oid", s(obj(c), "oid"), "commonName", s(obj(c), "commonName"), "objectType", "XCCCalendar")));
        if (cals.isEmpty()) cals.add(calendarRef(me(r)));
        ap.add("participants", parts);
        ap.add("calendars", cals);
        checkAppointment(ap);
        appointments.put(oid, ap);
        return wrap(pub(ap));
    }

    private Json.Rules appointmentRules() {
        return new Json.Rules((relation, value, owner) -> switch (relation) {
            case "participants" -> {
                JsonObject p = participantOf(value.getAsString());
                p.remove("oid");
                yield p;
            }
            case "calendars" -> o("oid", value.getAsString(), "commonName", value.getAsString(), "objectType", "XCCCalendar");
            case "reminders" -> o("objectType", "XCCAppointmentReminder");
            default -> throw badRelation(relation);
        }, (field, value, target) -> {
            if (field.equals("subject")) target.add("commonName", value);
            if (field.equals("recurrenceType")) target.addProperty("isRecurrence", !value.isJsonNull() && !value.getAsString().equals("no_recurrence"));
            return field.equals("userStatus") ? new JsonPrimitive(userStatus(value)) : !field.equals("comment") ? value
                    : o("oid", s(obj(target.get("comment")), "oid", ids.next("Comment")), "content", value.isJsonNull() ? "" : value.getAsString(), "objectType", "Comment");
        });
    }

    /** The appointments the addressable takes part in, a repeating one as each occurrence in the period (its own start and end). */
    private Object calendar(Req r) {
        String oid = needAo(r.p(1));
        LocalDateTime after = time(Json.el(r.q("after"))), before = time(Json.el(r.q("before")));
        int limit = r.qi("limit", 5001);
        return list(appointments.values().stream().filter(ap -> takesPart(ap, oid)).flatMap(ap -> occurrences(ap, after, before, limit).stream())
                .sorted(Comparator.comparing(ap -> time(ap, "starttime"))).limit(limit));
    }

    /**
     * An appointment's occurrences that meet the period (at most limit), each a copy with its start and end: the
     * appointment itself, or, when it repeats, every interval-th day, week (on its weekdays), month (on its day of the
     * month, or the same weekday of the same week) or year from its start, up to the recurrence's end date (that day
     * included) or count, or for ever.
     */
    private static List<JsonObject> occurrences(JsonObject ap, LocalDateTime after, LocalDateTime before, int limit) {
        LocalDateTime first = time(ap, "starttime");
        LocalDateTime until = time(ap, "recurrenceTerminationDate") != null ? time(ap, "recurrenceTerminationDate") : time(ap, "lastRecurrenceDate");
        Duration length = Duration.between(first, time(ap, "endtime"));
        boolean repeats = b(ap, "isRecurrence");
        String end = repeats ? s(ap, "recurrenceTerminationType", "forever") : "recurrenceCount";
        long count = repeats && ap.has("recurrenceCount") ? ap.get("recurrenceCount").getAsLong() : 1, n = 0;
        List<JsonObject> out = new ArrayList<>();
        for (long k = 0; ; k++) {
            List<LocalDateTime> starts = starts(ap, first, k);
            if (starts.isEmpty()) return out;
            for (LocalDateTime t : starts) {
                if (end.equals("recurrenceCount") && n++ >= count || end.equals("endDate") && until != null && t.toLocalDate().isAfter(until.toLocalDate())
                        || before != null && t.isAfter(before) || out.size() >= limit) return out;
                if (after != null && t.plus(length).isBefore(after)) continue;
                JsonObject v = pub(ap);
                if (!t.equals(first)) merge(v, o("starttime", like(s(ap, "starttime"), t), "endtime", like(s(ap, "endtime"), t.plus(length))));
                out.add(v);
            }
        }
    }

    /** The starts in the k-th day, week, month or year of a recurrence (k intervals from the first); none past the first if it has no type. */
    private static List<LocalDateTime> starts(JsonObject ap, LocalDateTime first, long k) {
        long n = k * Math.max(1, ap.has("recurrenceInterval") ? ap.get("recurrenceInterval").getAsLong() : 1);
        DayOfWeek day = first.getDayOfWeek();
        return switch (s(ap, "recurrenceType", "")) {
            case "daily" -> List.of(first.plusDays(n));
            case "weekly" -> Stream.of(DayOfWeek.values()).filter(d -> d == day || b(ap, d.name().toLowerCase(Locale.ROOT)))
                    .map(d -> first.plusWeeks(n).plusDays(d.ordinal() - day.ordinal())).filter(t -> !t.isBefore(first)).collect(Collectors.toList());
            case "monthly" -> List.of(!"dayOfWeek".equals(s(ap, "monthRecurrenceType")) ? first.plusMonths(n)
                    : first.plusMonths(n).with(TemporalAdjusters.dayOfWeekInMonth(first.getDayOfMonth() > 28 ? -1 : (first.getDayOfMonth() + 6) / 7, day)));
            case "yearly" -> List.of(first.plusYears(n));
            default -> k == 0 ? List.of(first) : List.of();
        };
    }

    /** A time written as the stored one is: a date alone, or a date and time. */
    private static String like(String stored, LocalDateTime t) {
        return stored.length() == 10 ? t.toLocalDate().format(Json.DATE) : fmt(t);
    }

    private boolean atAppointment(JsonObject u) {
        LocalDateTime t = now();
        return appointments.values().stream().anyMatch(ap -> !b(ap, "allStartDay") && takesPart(ap, s(u, "person"))
                && !t.isBefore(time(ap, "starttime")) && t.isBefore(time(ap, "endtime")));
    }

    // ------------------------------------------------------------------------------------------
    // Presence and settings

    private boolean online(JsonObject u) {
        return tokens.values().stream().anyMatch(s -> s.user.equals(s(u, "userName")) && s.validUntil.isAfter(now()));
    }

    private boolean busy(JsonObject u) {
        return callsOf(u).stream().anyMatch(c -> Set.of("Up", "Dialing", "Ringing").contains(s(c, "state")));
    }

    /** PresenceStatus of a user: offline without a session, else do-not-disturb, else the chosen status ("automatic": by the calendar). */
    private String presence(JsonObject u) {
        JsonObject st = obj(u.get("settings"));
        String status = s(st, "status", "automatic");
        if (!online(u)) return "offline";
        if (b(st, "dnd")) return "dont_disturb";
        if (status.equals("automatic")) return atAppointment(u) ? "at_appointment" : "available";
        return status.equals("NO_STATUS") ? "available" : status;
    }

    private JsonObject presenceInfo(String person) {
        JsonObject u = userByPerson.get(person);
        return u == null ? o("busy", false)
                : o("status", presence(u), "statusIcon", presence(u), "message", s(obj(u.get("settings")), "message"), "busy", busy(u));
    }

    private static JsonObject settings(Req r) {
        return obj(r.user.get("settings"));
    }

    private static JsonElement oneOf(String value, Set<String> allowed, String what) {
        if (!allowed.contains(value)) throw new ApiError(400, 10203, "Parameter is invalid: " + what + " " + value);
        return new JsonPrimitive(value);
    }

    private static JsonElement bool(Req r) {
        String t = r.text();
        if (!t.equals("true") && !t.equals("false")) throw new ApiError(400, 10201, "Wrong parameter type for: body");
        return new JsonPrimitive(Boolean.parseBoolean(t));
    }

    private JsonObject lineRef(String oid) {
        JsonObject l = phoneLines.get(oid);
        return l == null ? null : o("oid", oid, "commonName", s(l, "commonName"), "objectType", "XCCPhoneLine");
    }

    private JsonObject phoneSettings(JsonObject u) {
        JsonObject p = obj(u.get("phone")).deepCopy(), st = obj(u.get("settings"));
        merge(p, o("message", s(st, "message", ""), "doNotDisturb", b(st, "dnd"), "userStatus", s(st, "status"),
                "temporaryUserStatus", atAppointment(u) ? "at_appointment" : null));
        JsonArray listeners = new JsonArray();
        users.values().stream().filter(x -> s(u, "line").equals(s(x, "line"))).forEach(x -> listeners.add(o("userName", s(x, "userName"),
                "active", online(x), "hidden", false, "loginDate", online(x) ? fmt(now()) : "", "logoutDate", "", "serverHost", publicHost,
                "clientHost", "", "clientHostAddress", "", "lastFailedLogin", "", "lastFailedClientHost", "", "isAdministrator", b(x, "administrator"),
                "oid", s(x, "person"), "primaryLine", lineRef(s(x, "line")))));
        p.add("listeners", listeners);
        return p;
    }

    private Json.Rules phoneRules(Req r) {
        return new Json.Rules((relation, value, owner) -> {
            throw badRelation(relation);
        }, (field, value, target) -> {
            if (field.equals("fallback")) {
                JsonObject l = lineRef(value.getAsString());
                if (l == null) throw new ApiError(404, 10100, "Resource not found: phone line " + value.getAsString());
                return l;
            }
            if (field.equals("doNotDisturb") || field.equals("message")) settings(r).add(field.equals("message") ? field : "dnd", value);
            return value;
        });
    }

    // ------------------------------------------------------------------------------------------
    // Calls

    private JsonObject newCall(JsonObject u, String number, String direction, String state, String date) {
        String remote = lookup(number);
        return o("callId", ids.next("Kall"), "channelId", ids.next("Channel"), "state", state, "callDate", date, "callDirection", direction,
                "remoteNumber", number, "remoteName", remote == null ? number : s(addressables.get(remote), "commonName"),
                "_user", s(u, "userName"), "_remote", remote);
    }

    private List<JsonObject> callsOf(JsonObject u) {
        return calls.stream().filter(c -> s(u, "userName").equals(s(c, "_user"))).collect(Collectors.toList());
    }

    /** The running calls' form before API 1.9.1. */
    private boolean legacyCalls() {
        JsonObject v = seed.getAsJsonObject("version");
        return v.get("apiVersionMajor").getAsInt() * 10000 + v.get("apiVersionMinor").getAsInt() * 100 + v.get("apiVersionPatch").getAsInt() < 10901;
    }

    private JsonObject runningCall(JsonObject c) {
        JsonObject u = users.get(s(c, "_user"));
        return o("callId", s(c, "callId"), "channelId", s(c, "channelId"), "state", s(c, "state"), "callDate", s(c, "callDate"),
                "callDirection", s(c, "callDirection"), "localName", s(addressables.get(s(u, "person")), "commonName"),
                "localNumber", s(u, "pbxCallerId"), "localAddressable", ao(s(u, "person"), true), "phoneLine", lineRef(s(u, "line")),
                "personalLine", true, "remoteName", s(c, "remoteName"), "remoteNumber", s(c, "remoteNumber"),
                "remoteAddressable", s(c, "_remote") == null ? null : ao(s(c, "_remote"), true));
    }

    private JsonObject legacyCall(JsonObject c) {
        JsonObject local = ao(s(users.get(s(c, "_user")), "person"), true), remote = s(c, "_remote") == null ? null : ao(s(c, "_remote"), true);
        boolean in = "Inbound".equals(s(c, "callDirection"));
        return o("id", s(c, "channelId"), "phoneNumber", s(c, "remoteNumber"), "callDate", s(c, "callDate"), "state", s(c, "state"),
                "caller", in ? remote : local, "callee", in ? local : remote);
    }

    private JsonObject callObject(JsonObject c) {
        JsonObject u = users.get(s(c, "_user"));
        boolean in = "Inbound".equals(s(c, "callDirection"));
        JsonObject local = channel(c, s(c, "channelId"), s(u, "pbxCallerId"), ao(s(u, "person"), true), !in);
        JsonObject remote = channel(c, s(c, "channelId") + "-r", s(c, "remoteNumber"), s(c, "_remote") == null ? null : ao(s(c, "_remote"), true), in);
        return o("state", s(c, "state"), "callDate", s(c, "callDate"), "callDirection", s(c, "callDirection"),
                "caller", in ? remote : local, "callee", in ? local : remote);
    }

    private static JsonObject channel(JsonObject c, String id, String number, JsonObject addressable, boolean originator) {
        return o("channelId", id, "channelName", "SIP/" + number + "-" + id, "flowId", s(c, "callId"), "state", s(c, "state"),
                "creationDate", s(c, "callDate"), "phoneNumber", number, "isOriginator", originator, "addressable", addressable);
    }

    /** Call-back and call-through: a new outgoing call, held for the user's confirmation when the user wants that. */
    private JsonObject dial(Req r, String number) {
        if (digits(number).isEmpty()) throw new ApiError(400, 10200, "Required parameter is missing: number");
        if (s(r.user, "line") == null) throw new ApiError(404, 10054, "User has no phone line");
        boolean confirm = b(settings(r), "waitForCallConfirmation");
        JsonObject call = newCall(r.user, number, "Outbound", confirm ? "Down" : "Dialing", fmt(now()));
        calls.add(call);
        if (s(call, "_remote") != null) touch(r, s(call, "_remote"));
        if (confirm) {
            String id = ids.next("Confirmation");
            confirmations.put(id, o("user", s(r.user, "userName"), "callId", s(call, "callId")));
            LOG.info("Call to " + number + " for " + s(r.user, "userName") + " waits for confirmation " + id);
        }
        return call;
    }

    synchronized List<String> pushTokens(String userName) {
        return obj(users.get(userName).get("devices")).entrySet().stream().map(d -> s(obj(d.getValue()), "pushServiceRegistrationId")).collect(Collectors.toList());
    }

    synchronized List<String> confirmationIds(String userName) {
        return confirmations.entrySet().stream().filter(e -> userName.equals(s(e.getValue(), "user"))).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private Object confirmCall(Req r) {
        JsonObject body = r.jsonObject(), pending = confirmations.get(s(body, "confirmationId", ""));
        if (pending == null || !s(r.user, "userName").equals(s(pending, "user"))) {
            throw new ApiError(404, 10100, "Resource not found: confirmation " + s(body, "confirmationId"));
        }
        confirmations.remove(s(body, "confirmationId"));
        calls.stream().filter(c -> s(pending, "callId").equals(s(c, "callId"))).findFirst().ifPresent(call -> {
            if ("allow".equals(s(body, "status"))) call.addProperty("state", "Dialing"); else calls.remove(call);
        });
        return null;
    }

    /** Connects the user's two most recent calls with each other and leaves them; both go to the call log. */
    private Object transfer(Req r) {
        List<JsonObject> mine = callsOf(r.user).stream().filter(c -> !"Down".equals(s(c, "state")))
                .sorted(Comparator.comparing((JsonObject c) -> s(c, "callDate")).reversed()).limit(2).collect(Collectors.toList());
        if (mine.size() < 2) throw new ApiError(400, 10203, "Parameter is invalid: only one line found");
        for (JsonObject c : mine) {
            calls.remove(c);
            boolean in = "Inbound".equals(s(c, "callDirection"));
            JsonObject log = newComm("CallLog", null, "", "", fmt(now()));
            if (in) addAddressee(log, "rtFrom", s(c, "remoteNumber"));
            addParticipant(log, in ? "rtTo" : "rtFrom", me(r));
            if (!in) addAddressee(log, "rtTo", s(c, "remoteNumber"));
            merge(log, o("status", "Answer", "durationSec", Duration.between(time(c, "callDate"), now()).getSeconds()));
            comms.put(s(log, "oid"), log);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Communications

    private JsonObject newComm(String type, String oid, String subject, String text, String date) {
        return o("oid", oid != null ? oid : ids.next("Communication"), "objectType", type, "commonName", subject, "subject", subject,
                "date", date != null ? date : fmt(now()), "status", "Unknown",
                "contents", o("oid", ids.next("Comment"), "content", text, "contentType", "text/plain", "objectType", "Comment"),
                "participants", new JsonArray(), "attachments", new JsonArray(), "_displayedBy", new JsonArray(), "_retrievedBy", new JsonArray());
    }

    /** A participant from an addressable oid, or from an address the seed gives ("+31…"), as addAddressee does. */
    private void addParticipant(JsonObject c, String role, String who) {
        if (who == null) return;
        if (!addressables.containsKey(who)) addAddressee(c, role, who);
        else a(c, "participants").add(o("oid", ids.next("Addressee"), "objectType", "Addressee", "role", role,
                "address", addressFor(who, s(c, "objectType")), "_aoid", who));
    }

    /** A participant from a number or e-mail address, looked up in the addressables (an oid is a number too: not taken for one). */
    private void addAddressee(JsonObject c, String role, String address) {
        a(c, "participants").add(o("oid", ids.next("Addressee"), "objectType", "Addressee", "role", role, "address", address, "_aoid", lookup(address)));
    }

    /** The address of an addressable that suits a communication: e-mail for e-mails, a number for calls and SMS. */
    private String addressFor(String oid, String type) {
        JsonObject u = userByPerson.get(oid);
        if (type.equals("XCCUserChat")) return u != null ? s(u, "userName") : "";
        if (type.equals("SMSMessage") && u != null) return s(u, "mobile");
        boolean mail = type.equals("EmailMessage");
        return telecoms(addressables.get(oid)).stream().map(t -> s(t, "address", "")).filter(x -> mail == x.contains("@")).findFirst().orElse("");
    }

    private static String from(JsonObject c) {
        return a(c, "participants").asList().stream().map(Json::obj).filter(p -> "rtFrom".equals(s(p, "role"))).map(p -> s(p, "_aoid")).findFirst().orElse(null);
    }

    private static boolean involves(JsonObject c, String aoid) {
        return a(c, "participants").asList().stream().anyMatch(p -> aoid.equals(s(obj(p), "_aoid")));
    }

    private static boolean visible(JsonObject c, JsonObject u) {
        return s(c, "_draft") != null ? s(u, "userName").equals(s(c, "_draft")) : involves(c, s(u, "person"));
    }

    private JsonObject visible(Req r, String oid) {
        JsonObject c = comms.get(oid);
        if (c == null || !visible(c, r.user)) throw new ApiError(404, 10100, "Resource not found: communication " + oid);
        return c;
    }

    private static boolean seen(JsonObject c, String key, JsonObject u) {
        return a(c, key).contains(new JsonPrimitive(s(u, "userName")));
    }

    private JsonObject attachmentView(String oid, boolean contents) {
        JsonObject f = attachments.get(oid);
        boolean image = s(f, "mimeType", "").startsWith("image/");
        return o("oid", oid, "commonName", s(f, "commonName"), "originalLocation", s(f, "originalLocation", s(f, "commonName")),
                "mimeType", s(f, "mimeType"), "size", f.get("size"), "objectType", "Attachment", "hasThumbnail", image,
                "thumbnailB64String", image ? s(f, "contentsB64String") : null, "contentsB64String", contents ? s(f, "contentsB64String") : null);
    }

    /** A communication as the given user sees it (incoming or not, read by the user or not, the parties' current names). */
    private JsonObject commView(JsonObject c, JsonObject u, boolean thumbnails) {
        JsonObject v = pub(c), original = c.has("_original") ? comms.get(s(c, "_original")) : null;
        String text = s(obj(c.get("contents")), "content", "");
        boolean incoming = s(c, "_draft") == null && !s(u, "person").equals(from(c));
        JsonArray parts = new JsonArray(), files = new JsonArray();
        a(c, "participants").forEach(e -> {
            JsonObject p = obj(e), a = addressables.get(s(p, "_aoid", ""));
            parts.add(o("oid", s(p, "oid"), "objectType", "Addressee", "role", s(p, "role"), "address", s(p, "address"),
                    "commonName", a != null ? s(a, "commonName") : s(p, "address"), "addresseeLabel", s(p, "address"),
                    "iconId", a != null ? s(a, "iconId", "") : null, "addressable", a != null ? ref(s(a, "oid")) : null));
        });
        a(c, "attachments").forEach(f -> {
            JsonObject view = attachmentView(s(obj(f), "oid"), false);
            if (!thumbnails) view.remove("thumbnailB64String");
            files.add(view);
        });
        merge(v, o("participants", parts, "attachments", files, "incoming", incoming, "displayed", !incoming || seen(c, "_displayedBy", u),
                "retrieved", !incoming || seen(c, "_retrievedBy", u), "contentSummary", text.length() > 100 ? text.substring(0, 100) : text,
                "contentSummaryIsComplete", text.length() <= 100, "hasAttachment", !files.isEmpty(), "hasInlineAttachment", false,
                "chatSession", c.has("_session") ? o("oid", s(c, "_session"), "objectType", "XCCChatSession") : null,
                "original", original == null ? null : o("oid", s(original, "oid"), "commonName", s(original, "commonName"),
                        "subject", s(original, "subject"), "date", s(original, "date"), "objectType", s(original, "objectType"))));
        return v;
    }

    /** The inbox: per party, the newest incoming communication of the period before "before"; "previous" links to the period before. */
    private Object recent(Req r) {
        LocalDateTime before = time(Json.el(r.q("before"))) != null ? time(Json.el(r.q("before"))) : now().plusSeconds(1);
        LocalDateTime start = before.minusDays(r.qi("period", 14));
        int limit = r.qi("limit", 15);
        boolean incomingOnly = "incoming=true".equals(r.q("where"));
        Map<String, List<JsonObject>> byParty = new LinkedHashMap<>();
        comms.values().stream().filter(c -> s(c, "_draft") == null && visible(c, r.user) && (!incomingOnly || !me(r).equals(from(c))))
                .filter(c -> !time(c, "date").isBefore(start) && time(c, "date").isBefore(before)).sorted(newestFirst())
                .forEach(c -> byParty.computeIfAbsent(party(c, me(r)), k -> new ArrayList<>()).add(c));
        List<JsonObject> contacts = byParty.entrySet().stream().limit(limit).map(e -> {
            JsonObject last = e.getValue().get(0);
            String sender = a(last, "participants").asList().stream().map(Json::obj).filter(p -> "rtFrom".equals(s(p, "role")))
                    .map(p -> s(p, "address")).findFirst().orElse(null);
            return o("addressable", involves(last, e.getKey()) ? ao(e.getKey(), true) : null, "address", sender,
                    "notificationsCount", e.getValue().stream().filter(c -> !seen(c, "_displayedBy", r.user)).count(),
                    "lastCommunicationDate", s(last, "date"), "lastCommunication", commView(last, r.user, false));
        }).collect(Collectors.toList());
        LocalDateTime next = byParty.size() > limit ? time(contacts.get(limit - 1), "lastCommunicationDate") : start;
        String self = "https://" + r.host + "/api/v1/" + tenant + "/communications/recent?where=incoming%3Dtrue&period=" + r.qi("period", 14)
                + "&limit=" + limit + "&before=";
        JsonObject result = list(contacts.stream());
        result.add("meta", o("links", array(o("rel", "self", "href", self + encode(before), "method", "GET"),
                o("rel", "previous", "href", self + encode(next), "method", "GET")), "paging", new JsonObject()));
        return result;
    }

    private static String encode(LocalDateTime t) {
        return fmt(t).replace(" ", "+").replace(":", "%3A");
    }

    /** The other party of a communication: the sender, else the first other participant, else an address. */
    private static String party(JsonObject c, String person) {
        String f = from(c);
        if (f != null && !f.equals(person)) return f;
        return a(c, "participants").asList().stream().map(Json::obj).filter(p -> !person.equals(s(p, "_aoid")))
                .map(p -> s(p, "_aoid") != null ? s(p, "_aoid") : s(p, "address", "")).findFirst().orElse("");
    }

    /** A conversation, newest first, "limit" at a time; "after" is the nextId of the page before. */
    private Object conversation(Req r) {
        String with = r.q("with");
        if (with != null) touch(r, needAo(with));
        List<JsonObject> all = comms.values().stream().filter(c -> s(c, "_draft") == null && visible(c, r.user) && (with == null || involves(c, with)))
                .sorted(newestFirst()).collect(Collectors.toList());
        if ("ascending".equals(r.q("order"))) Collections.reverse(all);
        int from = r.q("after") == null ? 0 : all.indexOf(comms.get(r.q("after"))) + 1;
        if (from == 0 && r.q("after") != null) throw new ApiError(400, 10203, "Parameter is invalid: after " + r.q("after"));
        List<JsonObject> page = all.subList(from, Math.min(all.size(), from + r.qi("limit", 15)));
        boolean thumbnails = r.q("include") != null && r.q("include").contains("thumbnails");
        JsonObject result = list(page.stream().map(c -> commView(c, r.user, thumbnails)));
        result.add("meta", o("links", new JsonArray(), "paging", o("previousId", page.isEmpty() ? null : s(page.get(0), "oid"),
                "nextId", from + page.size() < all.size() ? s(page.get(page.size() - 1), "oid") : null)));
        return result;
    }

    private Json.Rules commRules() {
        return new Json.Rules((relation, value, owner) -> switch (relation) {
            case "participants" -> o("objectType", "Addressee", "role", "rtTo", "address", "");
            case "attachments" -> o("oid", s(need(attachments, value.getAsString(), "attachment"), "oid"));
            default -> throw badRelation(relation);
        }, (field, value, target) -> {
            if (field.equals("subject")) target.add("commonName", value);
            if (field.equals("address") && "Addressee".equals(s(target, "objectType"))) target.add("_aoid", Json.el(lookup(value.getAsString())));
            if (!field.equals("contents")) return value;
            JsonObject c = obj(target.get("contents")).deepCopy();
            c.addProperty("content", value.isJsonNull() ? "" : value.getAsString());
            return c;
        });
    }

    /** "/displayed" and "/retrieved" are the user's own marks; a chat read by its receiver tells the sender. */
    private Object patchCommunication(Req r) {
        JsonObject c = visible(r, r.p(1));
        JsonArray rest = new JsonArray();
        for (JsonElement e : r.jsonObject().getAsJsonArray("operations")) {
            String path = s(obj(e), "path", "");
            if (!path.equals("/displayed") && !path.equals("/retrieved")) {
                rest.add(e);
                continue;
            }
            JsonArray by = a(c, path.equals("/displayed") ? "_displayedBy" : "_retrievedBy");
            JsonPrimitive me = new JsonPrimitive(s(r.user, "userName"));
            if (!b(obj(e), "value")) by.remove(me);
            else if (!by.contains(me)) by.add(me);
            if (b(obj(e), "value") && path.equals("/displayed") && "XCCUserChat".equals(s(c, "objectType")) && !me(r).equals(from(c))) {
                if (s(c, "readByReceiver", "").isEmpty()) c.addProperty("readByReceiver", fmt(now()));
                notifySession(s(c, "_session"), "chatHasBeenReadEvent", r.user);
            }
        }
        return rest.isEmpty() ? null : none(() -> patchStored(comms, s(c, "oid"), o("operations", rest), commRules(), null));
    }

    // ------------------------------------------------------------------------------------------
    // Chats and SMS

    private Object chatSessionWith(Req r) {
        String oid = needAo(r.p(1));
        if (!userByPerson.containsKey(oid) || oid.equals(me(r))) {
            throw new ApiError(500, 11000, "Internal server error: Cannot find userprofile for " + s(addressables.get(oid), "commonName"));
        }
        JsonObject session = sessions.values().stream().filter(x -> "user".equals(s(x, "sessionType"))
                && new HashSet<>(strings(a(x, "participants"))).equals(Set.of(me(r), oid))).findFirst().orElse(null);
        if (session == null) {
            session = o("oid", ids.next("Session"), "sessionType", "user", "participants", array(new JsonPrimitive(me(r)), new JsonPrimitive(oid)));
            sessions.put(s(session, "oid"), session);
        }
        JsonArray parts = new JsonArray();
        strings(a(session, "participants")).forEach(p -> parts.add(ref(p)));
        return wrap(o("oid", s(session, "oid"), "commonName", s(session, "commonName", s(addressables.get(oid), "commonName")),
                "sessionType", s(session, "sessionType"), "objectType", "XCCChatSession", "participants", parts));
    }

    private JsonObject chatSession(Req r, String oid) {
        JsonObject session = sessions.get(oid);
        if (session == null || !strings(a(session, "participants")).contains(me(r))) {
            throw new ApiError(500, 11000, "Internal server error: Cannot find chatsession " + oid);
        }
        return session;
    }

    private JsonObject chatOf(Req r, String oid) {
        JsonObject c = visible(r, oid);
        if (!"XCCUserChat".equals(s(c, "objectType"))) throw new ApiError(400, 10203, "Parameter is invalid: " + oid + " is no chat message");
        return c;
    }

    /** The user's draft ("concept") of a chat session: text and uploaded attachments. */
    private JsonObject concept(Req r) {
        JsonObject session = chatSession(r, r.p(1)), concepts = obj(session.get("_concepts")), c = obj(concepts.get(s(r.user, "userName")));
        session.add("_concepts", concepts);
        concepts.add(s(r.user, "userName"), c);
        return c;
    }

    /** The attachment an e-mail or chat body names by oid, or a new one from its Base64 contents. */
    private String attachmentFrom(JsonElement e) {
        JsonObject f = obj(e);
        if (attachments.containsKey(s(f, "oid", ""))) return s(f, "oid");
        if (s(f, "contentsB64String", "").isEmpty()) return null;
        String oid = ids.next("File");
        attachments.put(oid, o("oid", oid, "commonName", s(f, "commonName", "attachment"), "originalLocation", s(f, "originalLocation"),
                "mimeType", s(f, "mimeType", "application/octet-stream"), "contentsB64String", s(f, "contentsB64String"),
                "size", Base64.getMimeDecoder().decode(s(f, "contentsB64String")).length));
        return oid;
    }

    /** The raw uploads: the body is the file, its name in Content-Disposition, its type in Content-Type. */
    private String upload(Req r) {
        String disposition = r.headers.get("Content-Disposition"), name = "attachment", oid = ids.next("File");
        if (disposition != null && disposition.contains("filename=")) name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
        if (r.body.length == 0) throw new ApiError(400, 10200, "Required parameter is missing: file");
        attachments.put(oid, o("oid", oid, "commonName", name, "originalLocation", name, "mimeType", r.headers.get("Content-Type") == null
                ? "application/octet-stream" : r.headers.get("Content-Type"), "contentsB64String", Base64.getEncoder().encodeToString(r.body), "size", r.body.length));
        return oid;
    }

    private JsonObject chatMessage(Req r, JsonObject session, String text, String clientId, JsonElement attachment, String original, boolean forwarded) {
        String file = attachmentFrom(attachment);
        if (text.isBlank() && file == null) throw new ApiError(400, 10200, "Required parameter is missing: text");
        JsonObject c = newComm("XCCUserChat", null, text, text, fmt(now()));
        addParticipant(c, "rtFrom", me(r));
        strings(a(session, "participants")).stream().filter(p -> !p.equals(me(r))).forEach(p -> addParticipant(c, "rtTo", p));
        if (file != null) a(c, "attachments").add(o("oid", file));
        merge(c, o("_session", s(session, "oid"), "chatSessionType", s(session, "sessionType"), "status", "Sent", "forwarded", forwarded,
                "deliveredToReceiver", "", "readByReceiver", "", "_clientId", clientId, "_original", original));
        comms.put(s(c, "oid"), c);
        return c;
    }

    private JsonObject chatContents(JsonObject c, JsonObject u) {
        JsonObject view = commView(c, u, true);
        JsonArray files = view.getAsJsonArray("attachments");
        return o("oid", s(c, "oid"), "contents", s(obj(c.get("contents")), "content"), "date", s(c, "date"), "incoming", view.get("incoming"),
                "read", view.get("displayed"), "clientId", s(c, "_clientId"), "forwarded", b(c, "forwarded"), "objectType", "XCCChat",
                "communication", view, "reference", files.isEmpty() ? null : files.get(0));
    }

    /** The user got the session's messages: they are marked delivered and the senders are told. */
    private Object delivered(Req r) {
        JsonObject session = chatSession(r, r.p(1));
        List<JsonObject> fresh = comms.values().stream().filter(c -> s(session, "oid").equals(s(c, "_session")) && !me(r).equals(from(c))
                && s(c, "deliveredToReceiver", "").isEmpty()).collect(Collectors.toList());
        fresh.forEach(c -> c.addProperty("deliveredToReceiver", fmt(now())));
        return fresh.isEmpty() ? null : none(() -> notifySession(s(session, "oid"), "chatHasBeenDeliveredEvent", r.user));
    }

    private Object sms(Req r) {
        JsonObject body = r.jsonObject();
        String text = s(obj(body.get("contents")), "content", s(body, "subject", ""));
        List<String> to = a(body, "participants").asList().stream().map(Json::obj).filter(p -> "rtTo".equals(s(p, "role")) && !s(p, "address", "").isBlank())
                .map(p -> s(p, "address")).collect(Collectors.toList());
        if (to.isEmpty()) throw new ApiError(400, 10200, "Required parameter is missing: rtTo");
        if (text.isBlank()) throw new ApiError(400, 10200, "Required parameter is missing: contents");
        JsonObject c = newComm("SMSMessage", null, text, text, fmt(now()));
        addParticipant(c, "rtFrom", me(r));
        to.forEach(t -> addAddressee(c, "rtTo", t));
        to.stream().map(this::lookup).filter(x -> x != null).forEach(x -> touch(r, x));
        c.addProperty("status", "Sent");
        return none(() -> comms.put(s(c, "oid"), c));
    }

    // ------------------------------------------------------------------------------------------
    // E-mail

    private JsonObject draft(Req r, String oid) {
        JsonObject d = comms.get(oid);
        if (d == null || !s(r.user, "userName").equals(s(d, "_draft"))) throw new ApiError(404, 10100, "Resource not found: draft " + oid);
        return d;
    }

    /** A draft from the client's EmailMessage; its subject and text, when empty, are the given ones. */
    private JsonObject createDraft(Req r, JsonObject body, String subject, String text) {
        String subj = s(body, "subject", "").isBlank() ? subject : s(body, "subject"), content = s(obj(body.get("contents")), "content", "");
        JsonObject d = newComm("EmailMessage", null, subj, content.isBlank() || content.equals(subj) ? text : content, fmt(now()));
        addParticipant(d, "rtFrom", me(r));
        a(body, "participants").asList().stream().map(Json::obj).filter(p -> !"rtFrom".equals(s(p, "role")) && !s(p, "address", "").isBlank())
                .forEach(p -> addAddressee(d, s(p, "role", "rtTo"), s(p, "address")));
        a(body, "attachments").asList().stream().map(this::attachmentFrom).filter(f -> f != null).forEach(f -> a(d, "attachments").add(o("oid", f)));
        merge(d, o("status", "Initial", "_draft", s(r.user, "userName")));
        comms.put(s(d, "oid"), d);
        return d;
    }

    private Object replyDraft(Req r) {
        JsonObject original = visible(r, r.p(2));
        if (!"EmailMessage".equals(s(original, "objectType"))) throw new ApiError(400, 10203, "Parameter is invalid: " + r.p(2) + " is no e-mail");
        String kind = r.p(3);
        JsonObject d = createDraft(r, r.jsonObject(), (kind.equals("forward") ? "Fwd: " : "Re: ") + s(original, "subject", ""),
                "\n\n-------- Original message --------\n" + s(obj(original.get("contents")), "content", ""));
        for (JsonElement e : kind.equals("forward") ? new JsonArray() : a(original, "participants")) {
            String role = s(obj(e), "role");
            if (me(r).equals(s(obj(e), "_aoid"))) continue;
            if (role.equals("rtFrom")) addAddressee(d, "rtTo", s(obj(e), "address"));
            else if (kind.equals("reply_all") && (role.equals("rtTo") || role.equals("rtCc"))) addAddressee(d, "rtCc", s(obj(e), "address"));
        }
        if (kind.equals("forward") && a(d, "attachments").isEmpty()) a(original, "attachments").forEach(f -> a(d, "attachments").add(f.deepCopy()));
        d.addProperty("_original", s(original, "oid"));
        return wrap(commView(d, r.user, true));
    }

    private Object sendEmail(Req r) {
        JsonObject d = draft(r, r.p(3));
        if (a(d, "participants").asList().stream().map(Json::obj).noneMatch(p -> Set.of("rtTo", "rtCc", "rtBcc").contains(s(p, "role"))
                && !s(p, "address", "").isBlank())) {
            throw new ApiError(400, 10200, "Required parameter is missing: rtTo");
        }
        d.remove("_draft");
        merge(d, o("status", "Sent", "date", fmt(now())));
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Favourites, to-dos, wallboards

    private JsonObject favourite(String oid) {
        JsonObject a = addressables.get(oid);
        String org = a(a, "employments").isEmpty() ? null : s(obj(obj(a(a, "employments").get(0)).get("organisation")), "oid");
        return o("commonName", s(a, "commonName"), "isUser", userByPerson.containsKey(oid), "addressable", ref(oid),
                "organisation", org == null ? null : ref(org), "presenceInfo", presenceInfo(oid));
    }

    private Json.Rules todoRules() {
        return new Json.Rules((relation, value, owner) -> {
            if (!relation.equals("x1ListItems")) throw badRelation(relation);
            return o("objectType", "X1ListItem", "comments", "", "item", ref(needAo(value.getAsString())));
        }, (field, value, target) -> {
            if (!field.equals("communication") || value.isJsonNull()) return value;
            JsonObject c = need(comms, value.getAsString(), "communication");
            return o("oid", s(c, "oid"), "commonName", s(c, "commonName"), "subject", s(c, "subject"), "objectType", s(c, "objectType"));
        });
    }

    /** Today's figures of each agent from the call log and the running calls; an entry sums the agents' figure of its id. */
    private JsonObject stats(JsonObject w) {
        LocalDateTime today = now().toLocalDate().atStartOfDay();
        JsonArray agents = new JsonArray(), acc = new JsonArray();
        Map<String, Long> sums = new HashMap<>();
        for (JsonElement e : a(w, "agents")) {
            String person = s(obj(e), "id");
            JsonObject u = userByPerson.get(person);
            long[] in = new long[2], out = new long[2];
            comms.values().stream().filter(c -> "CallLog".equals(s(c, "objectType")) && involves(c, person) && !time(c, "date").isBefore(today)).forEach(c -> {
                long[] t = person.equals(from(c)) ? out : in;
                t[0]++;
                t[1] += c.has("durationSec") ? c.get("durationSec").getAsLong() : 0;
            });
            long num = in[0] + out[0], total = in[1] + out[1];
            JsonObject agent = o("id", person, "name", s(obj(e), "name"), "totalCallDuration", total, "numCalls", num,
                    "totalInboundCallDuration", in[1], "numInboundCalls", in[0], "totalOutboundCallDuration", out[1], "numOutboundCalls", out[0],
                    "averageCallTime", num == 0 ? 0 : total / num, "activeCalls", callsOf(u).size(), "connected", online(u));
            agents.add(agent);
            agent.entrySet().forEach(m -> {
                if (m.getValue().getAsJsonPrimitive().isNumber()) sums.merge(m.getKey(), m.getValue().getAsLong(), Long::sum);
            });
            sums.merge("connected", online(u) ? 1L : 0L, Long::sum);
        }
        a(w, "entries").forEach(e -> acc.add(o("id", s(obj(e), "id"), "value", sums.getOrDefault(s(obj(e), "id"), 0L))));
        return o("id", s(w, "id"), "agentsStatistics", agents, "accumulatedStatistics", acc);
    }

    // ------------------------------------------------------------------------------------------
    // Web socket

    synchronized String socketUser(String ticket) {
        return wsTickets.remove(ticket);
    }

    synchronized void socketOpened(WebSocket ws, String user) {
        sockets.put(ws, new Subscriber(user, new HashSet<>()));
    }

    synchronized void socketClosed(WebSocket ws) {
        sockets.remove(ws);
    }

    /** Subscriptions ({"messageType":"notificationRequest","oid","notificationType","toggle"}); other requests are refused. */
    synchronized void socketMessage(WebSocket ws, String text) {
        Subscriber sub = sockets.get(ws);
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if ("notificationRequest".equals(s(m, "messageType"))) {
            JsonObject session = sessions.get(s(m, "oid", ""));
            if (sub == null || session == null || !strings(a(session, "participants")).contains(s(users.get(sub.user), "person"))) return;
            String key = s(m, "oid") + "|" + s(m, "notificationType");
            if (!m.has("toggle") || b(m, "toggle")) sub.events.add(key); else sub.events.remove(key);
        } else if (m.has("id")) {
            ws.send(o("id", m.get("id"), "error", o("id", 10100, "message", "Resource not found: " + s(m, "request"))).toString());
        }
    }

    private Object notifySession(String session, String type, JsonObject by) {
        String event = o("messageType", "notification", "oid", session, "notificationType", type,
                "notification", o("date", fmt(now()), "userName", s(by, "userName"))).toString();
        sockets.forEach((ws, sub) -> {
            if (!sub.user.equals(s(by, "userName")) && sub.events.contains(session + "|" + type)) ws.send(event);
        });
        return null;
    }
}
