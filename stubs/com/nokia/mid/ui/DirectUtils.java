/*
 * Stand-in for the Nokia UI library's DirectUtils (com.nokia.mid.ui), which no registry serves:
 * hands out a DirectGraphics that draws through MIDP 2.0's drawRegion and drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
            }

            public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // format is ignored and every value is read as ARGB, whereas Nokia's
                        // drawPixels decodes the array by the format given, such as
                        // TYPE_INT_888_RGB.
                        int argb = pixels[offset + row * scanlength + col];
                        rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
                    }
                }
                int transform = toTransform(manipulation);
                if (transform == Sprite.TRANS_NONE) {
                    // Clipped here, as a phone clips it: MicroEmulator's drawRGB refuses pixels
                    // outside its image.
                    int left = Math.max(x, g.getClipX());
                    int top = Math.max(y, g.getClipY());
                    int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                    int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                    if (right > left && bottom > top) {
                        g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left,
                                bottom - top, transparency);
                    }
                } else {
                    Image img = Image.createRGBImage(rgb, width, height, transparency);
                    g.drawRegion(img, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        };
    }

    /** Nokia's counter-clockwise turn, then a horizontal flip, as a MIDP 2.0 transform. */
    static int toTransform(int manipulation) {
        boolean flip = (manipulation & 8192) != 0;
        // A vertical flip (16384) passes neither check and is dropped, unlike Nokia's
        // DirectGraphics, which applies FLIP_VERTICAL.
        switch (manipulation & 0x1FFF) {
        case 90:
            return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        case 180:
            return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        default:
            return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
