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
import java.util.HashMap;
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
        String type = request.header("Content-Type");
        Map<String, byte[]> parts = type == null || !type.contains("boundary=") ? new HashMap<String, byte[]>()
                : parts(request.body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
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
                    .put("channel", text(parts, "channel"))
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

    /** The parts of a multipart/form-data body by their field name. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)),
                        Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
