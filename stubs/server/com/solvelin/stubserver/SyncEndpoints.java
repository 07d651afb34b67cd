package com.solvelin.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in server (see StubServer): bookmark sync. Keeps each user's bookmark records (UserID,
 * ItemID, LastModified, Deleted, RootCatId), starting from data/bookmarks.json; the GET answers a
 * user's records changed after "since", joined with the item's fields from the Catalog, and
 * the commit applies the posted delta where it is newer.
 */
final class SyncEndpoints {
    private final StubServer server;
    private final List<JSONObject> bookmarks;

    private SyncEndpoints(StubServer server) {
        this.server = server;
        bookmarks = server.catalog.bookmarks;
    }

    static void register(StubServer server) {
        SyncEndpoints sync = new SyncEndpoints(server);
        server.route("/user/syn_bookmark_get", sync::get);
        server.route("/user/syn_bookmark_commit", sync::commit);
    }

    /** "-1" when no one is signed in, "0" when nothing changed, else the records as a JSON array. */
    private synchronized void get(StubServer.Request request) throws IOException {
        String user = server.sessionUser;
        if (user == null) {
            request.text("-1");
            return;
        }
        String since = request.query.get("since");
        JSONArray out = new JSONArray();
        try {
            for (JSONObject b : bookmarks) {
                if (b.getString("UserID").equals(user)
                        && (since == null || b.getString("LastModified").compareTo(since) > 0)) {
                    out.put(server.catalog.joined(b, "ItemID", "LastModified", "Deleted", "RootCatId"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        request.text(out.length() == 0 ? "0" : out.toString());
    }

    /** Applies "delta=[...]"; answers the number of records it took. */
    private synchronized void commit(StubServer.Request request) throws IOException {
        String body = new String(request.body, StandardCharsets.UTF_8);
        int taken = 0;
        try {
            JSONArray delta = new JSONArray(URLDecoder.decode(
                    body.substring(body.indexOf('=') + 1).replace("+", "%2B"), "UTF-8"));
            for (int i = 0; i < delta.length(); i++) {
                JSONObject change = delta.getJSONObject(i);
                JSONObject current = find(change.getString("UserID"), change.getString("ItemID"));
                if (current == null) {
                    bookmarks.add(change);
                    taken++;
                } else if (change.getString("LastModified").compareTo(current.getString("LastModified")) > 0) {
                    bookmarks.set(bookmarks.indexOf(current), change);
                    taken++;
                }
            }
        } catch (JSONException e) {
            request.text("error");
            return;
        }
        request.text(String.valueOf(taken));
    }

    private JSONObject find(String user, String itemId) throws JSONException {
        for (JSONObject b : bookmarks) {
            if (b.getString("UserID").equals(user) && b.getString("ItemID").equals(itemId)) return b;
        }
        return null;
    }
}
