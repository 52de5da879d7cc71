/*
 * Stand-in for the Nokia UI library's DirectGraphics (com.nokia.mid.ui), which no registry serves:
 * only the calls the game makes, done over MIDP 2.0 by DirectUtils.
 * Manipulation values: 90, 180, 270 turn counter-clockwise; 8192 flips horizontally after the turn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
