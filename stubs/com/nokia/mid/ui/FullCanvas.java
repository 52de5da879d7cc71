/*
 * Stand-in for the Nokia UI library's FullCanvas (com.nokia.mid.ui), which no registry serves:
 * a Canvas that takes the whole screen, written over MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
