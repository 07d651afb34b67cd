package com.solvelin.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in server (see StubServer): the wallpapers, comments and bookmark records that every endpoint
 * group shares, and the members' profiles, loaded from data/*items.json, data/*comments.json,
 * data/bookmarks.json and data/profiles.json and kept in
 * memory, so that what the app adds through one endpoint (an upload, a comment, a synced bookmark)
 * shows in the others' lists.
 */
public final class Catalog {
    private static final int PAGE_SIZE = 50;
    private static final String AVATAR_URL = "http://api.photo-gallery.example/avatar/%s/%d.jpg";

    public final List<JSONObject> items = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> comments = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> bookmarks = new CopyOnWriteArrayList<JSONObject>();
    /** Each member's name, email, country, "secret_like" and "avatar_version". */
    public final List<JSONObject> profiles = new CopyOnWriteArrayList<JSONObject>();
    /** Each category's parent in the category tree (filled by CatalogueEndpoints). */
    public final Map<String, String> parents = new ConcurrentHashMap<String, String>();

    Catalog(StubServer server) throws IOException {
        load(server, "items.json", items);
        load(server, "grid_items.json", items);
        load(server, "account_items.json", items);
        load(server, "comments.json", comments);
        load(server, "account_comments.json", comments);
        load(server, "bookmarks.json", bookmarks);
        load(server, "profiles.json", profiles);
    }

    static void load(StubServer server, String name, List<JSONObject> into) throws IOException {
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(server.data(name).toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) into.add(all.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException(name, e);
        }
    }

    /** The wallpaper with this ItemID, or null. */
    public JSONObject item(String itemId) {
        for (JSONObject item : items) {
            if (itemId.equals(item.optString("ItemID"))) return item;
        }
        return null;
    }

    /** A copy of the record's wallpaper (only its ItemID when unknown) with the record's keys over it. */
    public JSONObject joined(JSONObject record, String... keys) throws JSONException {
        JSONObject item = item(record.optString("ItemID"));
        JSONObject row = new JSONObject(item != null ? item.toString() : "{}");
        for (String key : keys) row.put(key, record.optString(key));
        return row;
    }

    /** The day the wallpaper was added, in the date list's id form (yyyyMMdd). */
    public static String day(JSONObject item) {
        return item.optString("date_added").replace("-", "");
    }

    /** Whether the wallpaper's category is this one or lies under it. */
    public boolean inCategory(JSONObject item, String cat) {
        for (String c = item.optString("cat_id"); c != null; c = parents.get(c)) {
            if (c.equals(cat)) return true;
        }
        return false;
    }

    /** The member's profile, or null. */
    public JSONObject profile(String user) {
        for (JSONObject p : profiles) {
            if (p.optString("user_id").equals(user)) return p;
        }
        return null;
    }

    /** The member's current avatar picture. */
    public String avatarUrl(String user) {
        JSONObject p = profile(user);
        return String.format(AVATAR_URL, user, p != null ? p.optInt("avatar_version") : 0);
    }

    /** One page ("page", from 1) of "per_page" rows (50 unless asked) as a JSON array, or "0" past the end. */
    static void page(StubServer.Request r, List<JSONObject> rows) throws IOException {
        int page = Integer.parseInt(r.query.getOrDefault("page", "1").trim());
        int size = Integer.parseInt(r.query.getOrDefault("per_page", String.valueOf(PAGE_SIZE)));
        int from = (page - 1) * size;
        if (page < 1 || from >= rows.size()) {
            r.text("0");
            return;
        }
        r.json(new JSONArray(rows.subList(from, Math.min(rows.size(), from + size))).toString());
    }
}
