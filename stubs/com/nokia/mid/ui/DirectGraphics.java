package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. manipulation is a
 * rotation of 0, 90, 180 or 270 degrees counter-clockwise, or'ed with 0x2000 (mirror left to
 * right) and 0x4000 (mirror top to bottom); the mirrors apply to the rotated image.
 */
public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
