/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is built with
 * the game and holds only what the game uses: a Canvas that takes the whole screen, so the soft
 * keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
