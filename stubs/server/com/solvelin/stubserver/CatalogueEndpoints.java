package com.solvelin.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in server (see StubServer): the main screen's data. The category tree, colours and recent
 * searches come from data/catalogue.json (each list of the tree in title order, each category counting
 * the Catalog's wallpapers in it or under it), the editor's collections from data/collections.json and
 * the app's remote config from data/config.json; the date list groups the shared Catalog's
 * wallpapers by the day they were added.
 */
final class CatalogueEndpoints {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final StubServer server;
    private final JSONObject catalogue;
    private final List<JSONObject> collections = new ArrayList<JSONObject>();
    private final String config;

    private CatalogueEndpoints(StubServer server) throws IOException, JSONException {
        this.server = server;
        catalogue = new JSONObject(read("catalogue.json"));
        catalogue.put("categories", byTitle(catalogue.getJSONArray("categories"), null));
        Catalog.load(server, "collections.json", collections);
        config = read("config.json");
    }

    static void register(StubServer server) throws IOException {
        try {
            CatalogueEndpoints c = new CatalogueEndpoints(server);
            server.route("/cat/", c::categories);
            server.route("/cat/date", c::dates);
            String colors = c.catalogue.getJSONArray("colors").toString();
            server.route("/cat/color", r -> r.json(colors));
            server.route("/cat/search", c::searches);
            server.route("/collection/", c::collections);
            server.route("/app/config", r -> r.json(c.config));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(server.data(name).toPath()), StandardCharsets.UTF_8);
    }

    /** cat/?id=: the children of a category ("0" for the roots), each with its own children as subcats. */
    private void categories(StubServer.Request r) throws IOException {
        try {
            JSONArray children = childrenOf(catalogue.getJSONArray("categories"), r.query.get("id"));
            if (children == null) {
                r.text("0");
            } else {
                r.json(rows(children).toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The nodes in title order, their children too, as the app takes the server's lists to come (its
     * sort only reverses them); notes each child's parent in the Catalog.
     */
    private JSONArray byTitle(JSONArray nodes, String parent) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (parent != null) server.catalog.parents.put(node.getString("ID"), parent);
            if (node.has("children")) node.put("children", byTitle(node.getJSONArray("children"), node.getString("ID")));
            list.add(node);
        }
        list.sort(Comparator.comparing((JSONObject node) -> node.optString("title")));
        return new JSONArray(list);
    }

    private static JSONArray childrenOf(JSONArray nodes, String id) throws JSONException {
        if ("0".equals(id)) return nodes;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (node.getString("ID").equals(id)) return node.optJSONArray("children");
            JSONArray found = node.has("children") ? childrenOf(node.getJSONArray("children"), id) : null;
            if (found != null) return found;
        }
        return null;
    }

    private JSONArray rows(JSONArray nodes) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("ID", node.getString("ID"));
            row.put("title", node.getString("title"));
            row.put("title2", node.optString("title2"));
            row.put("item_count", String.valueOf(count(node)));
            StringBuilder titles = new StringBuilder();
            JSONArray children = node.optJSONArray("children");
            if (children != null) {
                for (int j = 0; j < children.length(); j++) {
                    if (j > 0) titles.append(", ");
                    titles.append(children.getJSONObject(j).getString("title"));
                }
            }
            row.put("subcat_titles", titles.toString());
            row.put("subcats", children == null ? "" : rows(children).toString());
            rows.put(row);
        }
        return rows;
    }

    /** The Catalog's wallpapers in the category or under it: what its grid pages through. */
    private int count(JSONObject node) throws JSONException {
        int count = 0;
        for (JSONObject item : server.catalog.items) {
            if (server.catalog.inCategory(item, node.getString("ID"))) count++;
        }
        return count;
    }

    /** cat/date: one row per day on which wallpapers were added, newest first. */
    private void dates(StubServer.Request r) throws IOException {
        Map<String, Integer> days = new TreeMap<String, Integer>();
        for (JSONObject item : server.catalog.items) {
            String day = Catalog.day(item);
            if (day.length() == 8) days.merge(day, 1, Integer::sum);
        }
        if (days.isEmpty()) {
            r.text("0");
            return;
        }
        JSONArray rows = new JSONArray();
        try {
            for (Map.Entry<String, Integer> day : ((TreeMap<String, Integer>) days).descendingMap().entrySet()) {
                rows.put(new JSONObject().put("ID", day.getKey()).put("title", day.getKey())
                        .put("item_count", String.valueOf(day.getValue())));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        r.json(rows.toString());
    }

    /** cat/search: the terms searched in the last_days days up to start_date, or "0" for none. */
    private void searches(StubServer.Request r) throws IOException {
        try {
            LocalDate start = LocalDate.parse(r.query.get("start_date"), DAY);
            int lastDays = Integer.parseInt(r.query.get("last_days"));
            long daysBack = LocalDate.now().toEpochDay() - start.toEpochDay();
            JSONArray all = catalogue.getJSONArray("searches");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject search = all.getJSONObject(i);
                long age = search.getInt("days_ago") - daysBack;
                if (age >= 0 && age < lastDays) {
                    rows.put(new JSONObject().put("ID", search.getString("term")).put("title", search.getString("term")));
                }
            }
            r.text(rows.length() == 0 ? "0" : rows.toString());
        } catch (JSONException | RuntimeException e) {
            r.text("0");
        }
    }

    /** collection/: a user's collections, newest first, 50 a page, without the excluded categories. */
    private void collections(StubServer.Request r) throws IOException {
        String userId = r.query.get("user_id");
        List<String> excluded = Arrays.asList(r.query.getOrDefault("exclude_cat_ids", "").split(","));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject c : collections) {
            if (c.optString("user_id").equals(userId) && !excluded.contains(c.optString("cat_id"))) rows.add(c);
        }
        Catalog.page(r, rows);
    }
}
