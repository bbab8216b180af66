package com.ixrivik.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON helpers of the stand-in server (part of the stand-in for the app's REST server): building
 * objects, the API's UTC date format, and applying the client's patch documents
 * ({"operations":[{"op","path","value"}]}) to the JSON the server keeps.
 */
final class Json {
    private Json() {
    }

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** An object from key/value pairs; null values are left out, as the client's Gson does. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            JsonElement v = el(kv[i + 1]);
            if (!v.isJsonNull()) o.add((String) kv[i], v);
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        return new JsonPrimitive(v.toString());
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String s(JsonObject o, String k, String def) {
        String v = s(o, k);
        return v == null ? def : v;
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }

    /** The array under k; when there is none, an empty one that is not added: reading leaves the object as it is. */
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The array under k to add to; when there is none, an empty one is added to the object. */
    static JsonArray addable(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(k, e);
        }
        return e.getAsJsonArray();
    }

    static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonObject find(JsonArray a, String oid) {
        for (JsonElement e : a) {
            if (e.isJsonObject() && oid.equals(s(e.getAsJsonObject(), "oid"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** A copy without the server's own bookkeeping keys (those starting with '_'). */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        }
        return c;
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    static String fmt(LocalDateTime t) {
        return t.format(DATE_TIME);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (UTC), or the Calendar object Gson writes; null if neither. */
    static LocalDateTime time(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("year")) return null;
            return LocalDateTime.of(c.get("year").getAsInt(), c.get("month").getAsInt() + 1, c.get("dayOfMonth").getAsInt(),
                    c.get("hourOfDay").getAsInt(), c.get("minute").getAsInt(), c.get("second").getAsInt());
        }
        String v = e.getAsString().trim();
        try {
            if (v.length() == 10) return LocalDate.parse(v, DATE).atStartOfDay();
            return LocalDateTime.parse(v.length() > 19 ? v.substring(0, 19) : v, DATE_TIME);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    static LocalDateTime time(JsonObject o, String k) {
        return time(o == null ? null : o.get(k));
    }

    /**
     * Seed dates relative to the start: "now-P2DT3H" (date-time from now), "today+P1DT9H" (from
     * midnight UTC), "day+P3D" (a date without time). Replaced in place, recursively.
     */
    static void resolveDates(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                String d = relative(a.get(i));
                if (d != null) a.set(i, new JsonPrimitive(d)); else resolveDates(a.get(i));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                String d = relative(m.getValue());
                if (d != null) m.setValue(new JsonPrimitive(d)); else resolveDates(m.getValue());
            }
        }
    }

    private static String relative(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        String v = e.getAsString();
        String base = v.startsWith("now") ? "now" : v.startsWith("today") ? "today" : v.startsWith("day") ? "day" : null;
        if (base == null || !(v.length() == base.length() || v.charAt(base.length()) == '+' || v.charAt(base.length()) == '-')) return null;
        String rest = v.substring(base.length());
        Duration d = rest.isEmpty() ? Duration.ZERO : Duration.parse(rest.charAt(0) == '+' ? rest.substring(1) : rest);
        LocalDateTime t = (base.equals("now") ? now() : now().toLocalDate().atStartOfDay()).plus(d);
        return base.equals("day") ? t.toLocalDate().format(DATE) : fmt(t);
    }

    /** What a patch does to the kind of object it is applied to. */
    interface Create {
        /** A new element of a relation (a JSON array) from the value of an "add" (an oid or nothing). */
        JsonObject create(String relation, JsonElement value, JsonObject owner);
    }

    interface Convert {
        /** The value to store for a "replace"/"add" of a field; may also update the target. */
        JsonElement convert(String field, JsonElement value, JsonObject target);
    }

    record Rules(Create create, Convert convert) {
    }

    /** Relations as the client names them in paths ("/employment/1") and as arrays in the JSON. */
    private static final Map<String, String> RELATIONS = new HashMap<>(Map.of(
            "employment", "employments", "telecomAddress", "telecomAddresses", "address", "addresses",
            "participant", "participants", "calendar", "calendars", "attachment", "attachments",
            "reminder", "reminders", "x1ListItem", "x1ListItems"));

    /**
     * Applies a patch document. A path runs through fields and relations; after a relation comes
     * the oid of one of its elements, or a number the same document gave to a new element
     * ("add /participants/100", then "replace /participants/100/address"). "remove" of a relation
     * element takes its oid. The same "add" twice in one document adds one element.
     */
    static void patch(JsonObject doc, JsonElement body, Rules rules, Api.Ids ids) {
        JsonArray ops = body != null && body.isJsonObject() ? body.getAsJsonObject().getAsJsonArray("operations") : null;
        if (ops == null) throw new Api.ApiError(400, 10200, "Required parameter is missing: operations");
        Map<String, JsonObject> created = new HashMap<>();
        for (JsonElement opE : ops) {
            JsonObject op = opE.getAsJsonObject();
            String kind = s(op, "op", ""), path = s(op, "path", "");
            JsonElement value = op.has("value") ? op.get("value") : JsonNull.INSTANCE;
            if (!path.startsWith("/") || path.length() < 2) throw new Api.ApiError(400, 10202, "Parameter is malformed: path " + path);
            String[] seg = path.substring(1).split("/");
            JsonObject cur = doc;
            for (int i = 0; i < seg.length; i++) {
                String name = seg[i];
                boolean last = i == seg.length - 1;
                String rel = RELATIONS.getOrDefault(name, name);
                if (!last && (cur.get(rel) == null || cur.get(rel).isJsonArray()) && (cur.has(rel) || RELATIONS.containsValue(rel))) {
                    JsonArray arr = addable(cur, rel);
                    String id = seg[++i];
                    String key = System.identityHashCode(arr) + "/" + id;
                    JsonObject el = find(arr, id);
                    if (el == null) el = created.get(key);
                    if (i == seg.length - 1) {
                        if (kind.equals("add")) {
                            if (el == null) {
                                el = rules.create().create(rel, value, cur);
                                if (!el.has("oid")) el.addProperty("oid", ids.next(rel));
                                arr.add(el);
                                created.put(key, el);
                            }
                        } else if (kind.equals("remove")) {
                            if (el != null) arr.remove(el);
                        } else {
                            throw new Api.ApiError(400, 10203, "Parameter is invalid: " + kind + " " + path);
                        }
                        break;
                    }
                    if (el == null) throw new Api.ApiError(404, 10100, "Resource not found: " + path);
                    cur = el;
                } else if (last) {
                    String field = name.equals("addresseeAddress") ? "address" : name;
                    if (kind.equals("remove")) cur.remove(field);
                    else if (kind.equals("add") || kind.equals("replace")) {
                        JsonElement v = rules.convert().convert(field, value, cur);
                        if (v == null || v.isJsonNull()) cur.remove(field); else cur.add(field, v);
                    } else throw new Api.ApiError(400, 10203, "Parameter is invalid: op " + kind);
                } else {
                    JsonElement child = cur.get(name);
                    if (child == null || !child.isJsonObject()) {
                        child = new JsonObject();
                        cur.add(name, child);
                    }
                    cur = child.getAsJsonObject();
                }
            }
        }
    }
}
