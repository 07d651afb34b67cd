package com.solvelin.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in server (see StubServer): the thumbnail grid and the preview. The grid and search feeds
 * page the Catalog's wallpapers (data/grid_items.json adds a category of them) 50 at a time; the
 * wallpapers' images are drawn at the size their file name asks for; comments list and add; the
 * preview's set, report and crop posts are kept in memory (a set counts as a download, a crop
 * marks the wallpaper cropped); the info page describes a wallpaper.
 */
public final class GridEndpoints {
    private final StubServer server;
    /** The posts to item/set, item/report and item/crop, each as its form fields plus "path". */
    public static final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();

    private GridEndpoints(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        GridEndpoints g = new GridEndpoints(server);
        server.route("/grid", g::grid);
        server.route("/search/items", g::search);
        server.route("/uploads/items/*", g::image);
        server.route("/comment/item/*", g::comments);
        server.route("/comment/add", g::addComment);
        server.route("/item/set", g::set);
        server.route("/item/report", g::report);
        server.route("/item/crop", g::crop);
        server.route("/item/info", g::info);
    }

    /**
     * cat (the item's category or one above it, 0 for all), color, add_date (yyyyMMdd, as the date list
     * hands out) and collection_id select; exclude_cat_ids leaves out.
     */
    private void grid(StubServer.Request r) throws IOException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        String cat = r.query.get("cat");
        List<String> excluded = Arrays.asList(r.query.getOrDefault("exclude_cat_ids", "").split(","));
        for (JSONObject item : server.catalog.items) {
            if ((cat == null || cat.equals("0") || server.catalog.inCategory(item, cat))
                    && matches(r, "color", item.optString("color_id"))
                    && matches(r, "add_date", Catalog.day(item))
                    && matches(r, "collection_id", item.optString("collection_id"))
                    && !excluded.contains(item.optString("cat_id"))) {
                list.add(item);
            }
        }
        String order = r.query.getOrDefault("order_by", "recent");
        Catalog.page(r, sorted(list, order.equals("download") || order.equals("set") ? "downloads" : "date_added"));
    }

    private static boolean matches(StubServer.Request r, String param, String field) {
        String value = r.query.get(param);
        return value == null || value.isEmpty() || value.equals(field);
    }

    /** Titles that contain search_string, newest first. */
    private void search(StubServer.Request r) throws IOException {
        String text = r.query.getOrDefault("search_string", "").toLowerCase();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : server.catalog.items) {
            if (item.optString("title").toLowerCase().contains(text)) list.add(item);
        }
        Catalog.page(r, sorted(list, "date_added"));
    }

    /** Descending by the field (a number for "downloads"), then by ItemID. */
    private static List<JSONObject> sorted(List<JSONObject> list, String field) {
        Comparator<JSONObject> order = field.equals("downloads")
                ? Comparator.comparingLong((JSONObject o) -> o.optLong(field))
                : Comparator.comparing((JSONObject o) -> o.optString(field));
        list.sort(order.thenComparing((JSONObject o) -> o.optString("ItemID")).reversed());
        return list;
    }

    /**
     * /uploads/items/<id>/<file>: "thumb_mobi_3_<hash>.jpg" is a 300px wide thumbnail, "thumb_big_3"
     * 1920 wide, "thumb_big_2" 1280 wide, "<width><height><hash>.jpg" that size, "<hash>.jpg" the
     * size of the folder's source (the wallpaper, or its child_1 / child_2 folder). Colour from the hash.
     */
    private void image(StubServer.Request r) throws IOException {
        String[] parts = r.uri.getPath().split("/");
        JSONObject item = parts.length >= 5 ? server.catalog.item(parts[3]) : null;
        if (item == null) {
            r.notFound();
            return;
        }
        String name = parts[parts.length - 1].replaceAll("\\.jpg$", "");
        String hash = item.optString("entry_hash");
        int w = item.optInt("entry_width");
        int h = item.optInt("entry_height");
        int[] size = null;
        if (name.startsWith("thumb_mobi_3_")) {
            size = new int[] {300, 300 * h / w};
        } else if (name.startsWith("thumb_big_")) {
            int width = name.equals("thumb_big_3") ? 1920 : name.equals("thumb_big_2") ? 1280 : 960;
            size = new int[] {width, width * h / w};
        } else if (name.equals(hash)) {
            String folder = parts.length == 6 ? parts[4] : "";
            for (String child : new String[] {"child_1", "child_2"}) {
                if (folder.equals(item.optString(child + "_type"))) {
                    size = new int[] {item.optInt(child + "_width"), item.optInt(child + "_height")};
                }
            }
            if (size == null) size = new int[] {w, h};
        } else if (name.endsWith(hash) && name.substring(0, name.length() - hash.length()).matches("\\d+")) {
            size = splitSize(name.substring(0, name.length() - hash.length()));
        }
        if (size == null || size[0] <= 0 || size[1] <= 0) {
            r.notFound();
            return;
        }
        Color color = hash.matches("[0-9a-fA-F]{6}") ? new Color(Integer.parseInt(hash, 16)) : new Color(hash.hashCode());
        r.send(200, "image/jpeg", ImageEndpoints.image(size[0], size[1], color, "jpg"));
    }

    /** "19201080" is 1920x1080: the split whose sides are at least 100 with a ratio from 1 to 2. */
    static int[] splitSize(String digits) {
        for (int i = 3; i <= digits.length() - 3; i++) {
            if (digits.charAt(i) == '0') continue;
            int w = Integer.parseInt(digits.substring(0, i));
            int h = Integer.parseInt(digits.substring(i));
            if (h >= 100 && w >= h && w <= 2 * h) return new int[] {w, h};
        }
        return null;
    }

    /**
     * The comments of one wallpaper, oldest first, in the fields the preview's comment list reads; the
     * avatar is the writer's current picture.
     */
    private void comments(StubServer.Request r) throws IOException {
        String itemId = r.uri.getPath().substring("/comment/item/".length());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        JSONArray list = new JSONArray();
        for (JSONObject c : server.catalog.comments) {
            if (!itemId.equals(c.optString("ItemID"))) continue;
            try {
                list.put(new JSONObject().put("ItemID", itemId).put("comment", c.optString("comment"))
                        .put("date_added", format.format(new Date(c.optLong("comment_date_added") * 1000L)))
                        .put("user_id", c.optString("user_id")).put("username", c.optString("username"))
                        .put("user_avatar", server.catalog.avatarUrl(c.optString("user_id"))));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        r.json(list.toString());
    }

    /** data=[{"ItemID":..,"comment":..}] from the signed-in user: "1", or "0" when nobody is signed in. */
    private void addComment(StubServer.Request r) throws IOException {
        String user = server.sessionUser;
        if (user == null) {
            r.text("0");
            return;
        }
        try {
            JSONObject sent = new JSONArray(r.form().get("data")).getJSONObject(0);
            server.catalog.comments.add(new JSONObject().put("comment_id", String.valueOf(9000 + server.catalog.comments.size() + 1))
                    .put("ItemID", sent.getString("ItemID")).put("user_id", user).put("username", server.catalog.profile(user).optString("username"))
                    .put("comment", sent.getString("comment"))
                    .put("comment_date_added", String.valueOf(System.currentTimeMillis() / 1000L)));
        } catch (JSONException e) {
            r.text("0");
            return;
        }
        r.text("1");
    }

    /** Keeps the post with its path; the wallpaper it names by "id", or null. */
    private JSONObject keep(StubServer.Request r, Map<String, String> form) {
        form.put("path", r.uri.getPath());
        posts.add(form);
        return server.catalog.item(form.getOrDefault("id", ""));
    }

    /** A set counts as a download of the wallpaper (the grid's "set" order); "1", or "0" for an unknown wallpaper. */
    private void set(StubServer.Request r) throws IOException {
        JSONObject item = keep(r, r.form());
        try {
            if (item != null) item.put("downloads", item.optLong("downloads") + 1);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        r.text(item != null ? "1" : "0");
    }

    /** A crop by the signed-in user moves the wallpaper from the "needs crop" list to their crops; "1", or "0" for an unknown wallpaper. */
    private void crop(StubServer.Request r) throws IOException {
        JSONObject item = keep(r, r.form());
        try {
            if (item != null && server.sessionUser != null) item.put("crop_user_id", server.sessionUser);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        r.text(item != null ? "1" : "0");
    }

    /** A report needs the wallpaper id and a type; result_code 1, or 2 with a message. */
    private void report(StubServer.Request r) throws IOException {
        Map<String, String> form = r.form();
        boolean ok = keep(r, form) != null && !form.getOrDefault("type", "").isEmpty();
        r.json(ok ? "{\"result_code\":1}" : "{\"result_code\":2,\"result_msg\":\"Unknown wallpaper\"}");
    }

    /** A small HTML page with the wallpaper's title, size and date. */
    private void info(StubServer.Request r) throws IOException {
        JSONObject item = server.catalog.item(r.query.getOrDefault("id", ""));
        if (item == null) {
            r.send(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        r.send(200, "text/html; charset=utf-8", ("<html><body><h3>" + item.optString("title") + "</h3><p>"
                + item.optInt("entry_width") + "x" + item.optInt("entry_height") + ", " + item.optString("date_added")
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
