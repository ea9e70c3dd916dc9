/*
 * Stand-in for the app's backend server (part of BackendServer): the synced book-keeping rows.
 * The app uploads a zip holding one JSON object {"code":1,"bk_user":[..],"bk_user_charge":[..],..}
 * with the rows changed since its last sync version; the server keeps the newest copy of each
 * row (by cwritedate), stamps it with a server version and answers with a zip holding the rows
 * the user may see whose server version is above the client's, plus "syncversion".
 * Rows of a shared book (cbooksid of a shared book the user belongs to) are seen by all members.
 */
package com.lormevio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SyncStore {

    /** Key fields (JSON names) of each synced table. */
    static final Map<String, String[]> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("bk_user", new String[]{"cuserid"});
        KEYS.put("bk_user_bill_type", new String[]{"cuserid", "cbooksid", "cbillid"});
        KEYS.put("bk_fund_info", new String[]{"cfundid"});
        KEYS.put("bk_user_charge", new String[]{"ichargeid"});
        KEYS.put("bk_charge_period_config", new String[]{"iconfigid"});
        KEYS.put("bk_user_budget", new String[]{"ibid"});
        KEYS.put("bk_books_type", new String[]{"cuserid", "cbooksid"});
        KEYS.put("bk_member", new String[]{"cuserid", "cmemberid"});
        KEYS.put("bk_member_charge", new String[]{"ichargeid", "cmemberid"});
        KEYS.put("bk_user_remind", new String[]{"cremindid"});
        KEYS.put("bk_user_credit", new String[]{"cfundid"});
        KEYS.put("bk_loan", new String[]{"loanid"});
        KEYS.put("bk_credit_repayment", new String[]{"crepaymentid"});
        KEYS.put("bk_transfer_cycle", new String[]{"icycleid"});
        KEYS.put("bk_share_books", new String[]{"cbooksid"});
        KEYS.put("bk_share_books_member", new String[]{"cbooksid", "cmemberid"});
        KEYS.put("bk_share_books_friends_mark", new String[]{"cuserid", "cbooksid", "cfriendid"});
        KEYS.put("bk_wish", new String[]{"wishid"});
        KEYS.put("bk_wish_charge", new String[]{"chargeid"});
        KEYS.put("bk_recycle", new String[]{"rid"});
        KEYS.put("bk_fixed_finance_product", new String[]{"cproductid"});
    }

    static final class Row {
        final String owner;
        final long version;
        final JsonObject data;

        Row(String owner, long version, JsonObject data) {
            this.owner = owner;
            this.version = version;
            this.data = data;
        }
    }

    private final Map<String, Map<String, Row>> tables = new HashMap<>();
    private long serverVersion;

    synchronized long currentVersion() {
        return serverVersion;
    }

    /** Stores the uploaded rows of one user; returns how many were new or newer. */
    synchronized int upload(String userId, JsonObject file) {
        long version = ++serverVersion;
        int stored = 0;
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                if (el.isJsonObject() && put(e.getKey(), userId, el.getAsJsonObject(), version, false)) {
                    stored++;
                }
            }
        }
        return stored;
    }

    /** Stores a row the server itself wrote (shared books, members). */
    synchronized void putServerRow(String table, String owner, JsonObject row) {
        put(table, owner, row, ++serverVersion, true);
    }

    private boolean put(String table, String owner, JsonObject row, long version, boolean force) {
        Map<String, Row> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(table, rows);
        }
        String key = key(table, row);
        Row old = rows.get(key);
        if (old != null && !force) {
            String oldTime = string(old.data, "cwritedate");
            String newTime = string(row, "cwritedate");
            if (oldTime != null && newTime != null && oldTime.compareTo(newTime) > 0) {
                return false;
            }
        }
        String rowOwner = old != null && !"bk_user".equals(table) ? old.owner : owner;
        rows.put(key, new Row(rowOwner, version, row));
        return true;
    }

    static String key(String table, JsonObject row) {
        String[] fields = KEYS.get(table);
        if (fields != null) {
            StringBuilder sb = new StringBuilder();
            boolean complete = true;
            for (String f : fields) {
                String v = string(row, f);
                if (v == null) {
                    complete = false;
                }
                sb.append(v).append('|');
            }
            if (complete) {
                return sb.toString();
            }
        }
        return row.toString();
    }

    static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Rows of the user above the given version: own rows and rows of the user's shared books. */
    synchronized JsonObject changesSince(String userId, long since, Set<String> shareBookIds) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Map<String, Row>> t : tables.entrySet()) {
            JsonArray array = new JsonArray();
            for (Row r : t.getValue().values()) {
                if (r.version > since && visible(userId, t.getKey(), r, shareBookIds)) {
                    array.add(r.data);
                }
            }
            if (array.size() > 0) {
                out.add(t.getKey(), array);
            }
        }
        return out;
    }

    private static boolean visible(String userId, String table, Row r, Set<String> shareBookIds) {
        if ("bk_user".equals(table)) {
            return userId.equals(string(r.data, "cuserid"));
        }
        if (userId.equals(r.owner)) {
            return true;
        }
        // a member always gets their own membership row, also after leaving or being removed
        if ("bk_share_books_member".equals(table) && userId.equals(string(r.data, "cmemberid"))) {
            return true;
        }
        String booksId = string(r.data, "cbooksid");
        return booksId != null && shareBookIds.contains(booksId);
    }

    /** Rows of one table that belong to the user (own rows). */
    synchronized List<JsonObject> rowsOf(String table, String userId) {
        List<JsonObject> list = new ArrayList<>();
        Map<String, Row> rows = tables.get(table);
        if (rows != null) {
            for (Row r : rows.values()) {
                if (userId.equals(r.owner)) {
                    list.add(r.data);
                }
            }
        }
        return list;
    }

    /** Rows of one table whose field has the value. */
    synchronized List<JsonObject> rowsWhere(String table, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        Map<String, Row> rows = tables.get(table);
        if (rows != null) {
            for (Row r : rows.values()) {
                if (value.equals(string(r.data, field))) {
                    list.add(r.data);
                }
            }
        }
        return list;
    }

    /** Deletes every row the user owns; returns the count. */
    synchronized int clear(String userId) {
        int count = 0;
        for (Map<String, Row> rows : tables.values()) {
            Collection<Row> values = rows.values();
            for (java.util.Iterator<Row> it = values.iterator(); it.hasNext(); ) {
                if (userId.equals(it.next().owner)) {
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    /** Hands the rows of one user to another (account merge). */
    synchronized void moveOwner(String fromUserId, String toUserId) {
        long version = ++serverVersion;
        for (Map<String, Row> rows : tables.values()) {
            for (Map.Entry<String, Row> e : rows.entrySet()) {
                Row r = e.getValue();
                if (fromUserId.equals(r.owner)) {
                    e.setValue(new Row(toUserId, version, r.data));
                }
            }
        }
    }
}
