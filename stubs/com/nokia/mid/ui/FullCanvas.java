/*
 * Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a Canvas that covers the whole screen (MIDP 2.0 full-screen mode).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
