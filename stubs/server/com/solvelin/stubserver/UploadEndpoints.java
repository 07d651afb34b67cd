package com.solvelin.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in server (see StubServer): photo upload. item/add takes the multipart form (channel, img,
 * title, desc) of the signed-in user, adds the photo to the Catalog as a new item of that user
 * (so it shows in the user's and the community's upload lists) and serves the image under the
 * item's entry_path. Answers {"result_code":1}, or 0 when no one is signed in or a part is missing.
 */
final class UploadEndpoints {
    private UploadEndpoints() {
    }

    static void register(StubServer server) {
        server.route("/item/add", request -> add(server, request));
    }

    private static synchronized void add(StubServer server, StubServer.Request request) throws IOException {
        String user = server.sessionUser;
        Map<String, byte[]> parts = request.parts();
        byte[] img = parts.get("img");
        BufferedImage image = img == null ? null : ImageIO.read(new ByteArrayInputStream(img));
        if (user == null || image == null || !parts.containsKey("title")) {
            request.json("{\"result_code\":0}");
            return;
        }
        int id = 1000;
        for (JSONObject item : server.catalog.items) id = Math.max(id, Integer.parseInt(item.optString("ItemID", "0")));
        String itemId = String.valueOf(id + 1);
        String path = "/uploads/items/" + itemId + "/";
        try {
            server.catalog.items.add(new JSONObject().put("ItemID", itemId).put("user_id", user)
                    .put("title", text(parts, "title")).put("desc", text(parts, "desc"))
                    .put("date_added", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                    .put("entry_hash", Integer.toHexString(Arrays.hashCode(img))).put("entry_type", "normal")
                    .put("entry_width", image.getWidth()).put("entry_height", image.getHeight())
                    .put("entry_filesize", img.length).put("entry_big_thumbs", "0")
                    .put("entry_path", "http://cdn.imagehost.example" + path));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.route(path + "*", r -> r.send(200, "image/jpeg", img));
        request.json("{\"result_code\":1}");
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
}
