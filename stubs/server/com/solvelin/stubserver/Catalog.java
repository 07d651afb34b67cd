package com.solvelin.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in server (see StubServer): the wallpapers, comments and bookmark records that every endpoint
 * group shares, loaded from data/*items.json, data/*comments.json and data/bookmarks.json and kept in
 * memory, so that what the app adds through one endpoint (an upload, a comment, a synced bookmark)
 * shows in the others' lists.
 */
public final class Catalog {
    public final List<JSONObject> items = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> comments = new CopyOnWriteArrayList<JSONObject>();
    public final List<JSONObject> bookmarks = new CopyOnWriteArrayList<JSONObject>();

    Catalog(StubServer server) throws IOException {
        load(server, "items.json", items);
        load(server, "grid_items.json", items);
        load(server, "account_items.json", items);
        load(server, "comments.json", comments);
        load(server, "account_comments.json", comments);
        load(server, "bookmarks.json", bookmarks);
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
}
