package com.solvelin.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server (see StubServer): the account and community lists, the profiles and avatars.
 * The lists are read from the shared Catalog (wallpapers with their uploader "user_id", "needcrop"
 * and "crop_user_id", comments, bookmark records), newest first, 50 a page, answering "0" for an
 * empty page and "-1" for a user list without a signed-in user. data/account_items.json and
 * data/account_comments.json add rows to the Catalog, which also holds the profiles; avatars uploaded through user/update_avatar are kept in memory.
 */
final class AccountEndpoints {

    private final StubServer server;
    private final Catalog catalog;
    /** Avatar image bytes by path ("/avatar/1001/1.jpg"). */
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();

    private AccountEndpoints(StubServer server) {
        this.server = server;
        this.catalog = server.catalog;
    }

    static void register(StubServer server) {
        AccountEndpoints a = new AccountEndpoints(server);
        server.route("/user/get_item", r -> a.list(r, a.uploads(a.signedIn())));
        server.route("/user/get_comment", r -> a.list(r, a.comments(a.signedIn())));
        server.route("/community/get_item", r -> a.list(r, a.uploads(r.query.get("user_id"))));
        server.route("/community/get_comment", r -> a.list(r, a.comments(r.query.get("user_id"))));
        server.route("/community/get_bookmark", r -> a.list(r, a.likes(r.query.get("user_id"))));
        server.route("/community/get_needcrop", r -> a.list(r, a.needCrop()));
        server.route("/community/get_crop", r -> a.list(r, a.crops(r.query.get("user_id"))));
        server.route("/community/get_profile", a::communityProfile);
        server.route("/user/get_profile", a::profile);
        server.route("/user/update_profile", a::updateProfile);
        server.route("/user/update_avatar", a::updateAvatar);
        server.route("/avatar/*", a::avatar);
        server.route("/item/delete", a::delete);
    }

    /** The signed-in user's id, or "" when none (so a user list is answered with "-1"). */
    private String signedIn() {
        return server.sessionUser == null ? "" : server.sessionUser;
    }

    private void list(StubServer.Request r, List<JSONObject> rows) throws IOException {
        if (rows == null) {
            r.text("-1");
            return;
        }
        Collections.reverse(rows);
        Catalog.page(r, rows);
    }

    /** Items uploaded by the user (all uploads for null), or null for "" (nobody signed in). */
    private List<JSONObject> uploads(String user) {
        if ("".equals(user)) return null;
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject item : catalog.items) {
            if (item.has("user_id") && (user == null || user.equals(item.optString("user_id")))) rows.add(item);
        }
        return rows;
    }

    /** Comments by the user (all for null), each joined with its wallpaper and the writer's avatar. */
    private List<JSONObject> comments(String user) throws IOException {
        if ("".equals(user)) return null;
        List<JSONObject> rows = new ArrayList<JSONObject>();
        try {
            for (JSONObject c : catalog.comments) {
                if (user != null && !user.equals(c.optString("user_id"))) continue;
                JSONObject row = catalog.joined(c, "ItemID", "comment_id", "user_id", "username", "comment",
                        "comment_date_added");
                row.put("user_avatar", catalog.avatarUrl(c.optString("user_id")));
                rows.add(row);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return rows;
    }

    /** Wallpapers the user (anyone for null) has bookmarked and not deleted, each once. */
    private List<JSONObject> likes(String user) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject b : catalog.bookmarks) {
            if ((user == null || user.equals(b.optString("UserID"))) && "0".equals(b.optString("Deleted"))) {
                JSONObject item = catalog.item(b.optString("ItemID"));
                if (item != null && !rows.contains(item)) rows.add(item);
            }
        }
        return rows;
    }

    private List<JSONObject> needCrop() {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject item : catalog.items) {
            if (item.optInt("needcrop") == 1 && !item.has("crop_user_id")) rows.add(item);
        }
        return rows;
    }

    /** Wallpapers cropped by the user (by anyone for null). */
    private List<JSONObject> crops(String user) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject item : catalog.items) {
            if (item.has("crop_user_id") && (user == null || user.equals(item.optString("crop_user_id")))) {
                rows.add(item);
            }
        }
        return rows;
    }

    /** The public profile: name, country, avatar and the four counts. */
    private void communityProfile(StubServer.Request r) throws IOException {
        String user = r.query.get("user_id");
        JSONObject p = catalog.profile(user);
        if (p == null) {
            r.text("0");
            return;
        }
        try {
            r.json(new JSONObject().put("user_id", user).put("username", p.optString("username"))
                    .put("country", p.optString("country")).put("avatar", catalog.avatarUrl(user))
                    .put("like_count", String.valueOf(likes(user).size()))
                    .put("upload_count", String.valueOf(uploads(user).size()))
                    .put("comment_count", String.valueOf(comments(user).size()))
                    .put("crop_count", String.valueOf(crops(user).size())).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The signed-in member's own profile, one flat object. */
    private void profile(StubServer.Request r) throws IOException {
        JSONObject p = catalog.profile(server.sessionUser);
        if (p == null) {
            r.text("0");
            return;
        }
        try {
            r.json(new JSONObject().put("email", p.optString("email")).put("country", p.optString("country"))
                    .put("secret_like", p.optInt("secret_like")).put("avatar", catalog.avatarUrl(server.sessionUser))
                    .toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** POST secret_like=0|1 for the signed-in member. */
    private void updateProfile(StubServer.Request r) throws IOException {
        JSONObject p = catalog.profile(server.sessionUser);
        Map<String, String> form = r.form();
        try {
            if (p == null || !form.containsKey("secret_like")) {
                r.json("{\"result_code\":0,\"item\":\"\"}");
                return;
            }
            p.put("secret_like", Integer.parseInt(form.get("secret_like")));
        } catch (JSONException | NumberFormatException e) {
            r.json("{\"result_code\":0,\"item\":\"\"}");
            return;
        }
        r.json("{\"result_code\":1,\"item\":\"\"}");
    }

    /** Multipart POST with the image in part "img": the member's new avatar; answers its URL. */
    private void updateAvatar(StubServer.Request r) throws IOException {
        JSONObject p = catalog.profile(server.sessionUser);
        byte[] image = r.parts().get("img");
        if (p == null || image == null || image.length == 0) {
            r.json("{\"result_code\":0,\"item\":\"\"}");
            return;
        }
        try {
            p.put("avatar_version", p.optInt("avatar_version") + 1);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String url = catalog.avatarUrl(server.sessionUser);
        synchronized (avatars) {
            avatars.put(url.substring(url.indexOf("/avatar/")), image);
        }
        r.json("{\"result_code\":1,\"item\":\"" + url + "\"}");
    }

    /** An uploaded avatar, else a plain square made from the path. */
    private void avatar(StubServer.Request r) throws IOException {
        byte[] image;
        synchronized (avatars) {
            image = avatars.get(r.uri.getPath());
        }
        if (image != null) {
            r.send(200, "image/jpeg", image);
        } else {
            r.send(200, "image/png", ImageEndpoints.image(120, 120, new Color(r.uri.getPath().hashCode()), "png"));
        }
    }

    /** POST ids=1,2: deletes those of the signed-in member's uploads; 1 when any went, 2 when none, 0 logged out. */
    private void delete(StubServer.Request r) throws IOException {
        String user = server.sessionUser;
        String ids = r.form().get("ids");
        if (user == null || ids == null) {
            r.json("{\"result_code\":0}");
            return;
        }
        List<String> wanted = Arrays.asList(ids.split(","));
        boolean removed = false;
        for (JSONObject item : catalog.items) {
            if (wanted.contains(item.optString("ItemID")) && user.equals(item.optString("user_id"))) {
                removed |= catalog.items.remove(item);
            }
        }
        r.json("{\"result_code\":" + (removed ? 1 : 2) + "}");
    }
}
