package com.solvelin.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Stand-in server (see StubServer): image files. Each folder listed in data/images.txt answers any
 * file name under it with a PNG of the listed size, filled with a colour taken from the path.
 */
final class ImageEndpoints {
    private ImageEndpoints() {
    }

    static void register(StubServer server) {
        try {
            for (String line : Files.readAllLines(server.data("images.txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.trim().split("\\s+");
                String[] size = parts[1].split("x");
                int width = Integer.parseInt(size[0]);
                int height = Integer.parseInt(size[1]);
                server.route(parts[0], request -> request.send(200, "image/png",
                        image(width, height, new Color(request.uri.getPath().hashCode()), "png")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A picture of that size filled with the colour, in the format ("png", "jpg"). */
    static byte[] image(int width, int height, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
