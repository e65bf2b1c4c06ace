/*
 * Encodes a 16x16 RGB image with one red pixel as JPEG bytes through ImageIO, so tests get valid
 * image data without resource files.
 */
package com.selvovia.messenger.contacts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A small real JPEG (made on the JVM) for avatars in tests. */
final class TestImages {
    private TestImages() {
    }

    static byte[] jpeg() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException.
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
