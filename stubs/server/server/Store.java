// Stands in for the backend server's database: the in-memory tables of the backend stand-in,
// loaded from stubs/server/seed.json. Rows are fastjson JSONObjects; every table is a list.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    private static final Pattern WHEN = Pattern.compile("@(now|today|week)([+-]\\d+)?([dhm]?)");

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** phone -> SMS code issued by GET auchcode and not yet used. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** phone -> validateCode handed out by GET auchcode/validate. */
    final Map<String, String> validateCodes = new HashMap<>();
    /** New ids: one sequence for every table, above the seeded ids. */
    private long nextId = 10000;

    Store(String seedJson) {
        JSONObject seed = JSON.parseObject(seedJson);
        for (String name : seed.keySet()) {
            if (name.startsWith("_")) {
                continue;
            }
            Object v = resolve(seed.get(name));
            List<JSONObject> rows = t(name);
            if (v instanceof JSONArray) {
                for (Object o : (JSONArray) v) {
                    rows.add((JSONObject) o);
                }
            } else {
                rows.add((JSONObject) v);
            }
        }
        for (JSONObject a : t("accounts")) {
            a.put("appKey", keyOf(a.getLongValue("id")));
        }
    }

    List<JSONObject> t(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** Rows whose fields equal the given key/value pairs. */
    List<JSONObject> where(String table, Object... kv) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : t(table)) {
            boolean ok = true;
            for (int i = 0; i < kv.length && ok; i += 2) {
                ok = same(row.get(kv[i]), kv[i + 1]);
            }
            if (ok) {
                out.add(row);
            }
        }
        return out;
    }

    JSONObject one(String table, Object... kv) {
        List<JSONObject> rows = where(table, kv);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row, giving it a new id unless it has one. */
    JSONObject add(String table, JSONObject row) {
        if (row.get("id") == null) {
            row.put("id", newId());
        }
        t(table).add(row);
        return row;
    }

    long newId() {
        return nextId++;
    }

    /** Numbers compare by value, anything else by its text ("501" equals 501). */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** The given fields of a row (missing ones as null). */
    static JSONObject copy(JSONObject src, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, src.get(k));
        }
        return o;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(BackendServer.UTF8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's key: derived from its id, so it is the same on every sign-in and after restarts. */
    static String keyOf(long accountId) {
        return md5("velvivo-backend-key/" + accountId);
    }

    /** Seed values "@now-2h", "@today+1", "@week+0" become epoch ms (see the seed's _comment). */
    private static Object resolve(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (String k : o.keySet()) {
                o.put(k, resolve(o.get(k)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolve(a.get(i)));
            }
        } else if (v instanceof String && WHEN.matcher((String) v).matches()) {
            return when((String) v);
        }
        return v;
    }

    private static long when(String s) {
        Matcher m = WHEN.matcher(s);
        m.matches();
        Calendar c = Calendar.getInstance();
        if (!m.group(1).equals("now")) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        if (m.group(1).equals("week")) {
            c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
        String unit = m.group(3);
        c.add(unit.equals("h") ? Calendar.HOUR_OF_DAY : unit.equals("m") ? Calendar.MINUTE : Calendar.DATE, n);
        return c.getTimeInMillis();
    }
}
