/*
 * Only getDirectGraphics is offered here, while Nokia's DirectUtils also has createImage methods.
 * Each drawImage call copies every pixel into a new transformed RGB image before drawing it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that builds the rotated and mirrored image pixel by pixel and draws it with the
 * given MIDP Graphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new TransformingGraphics(g);
    }

    private static final class TransformingGraphics implements DirectGraphics {

        private final Graphics g;

        TransformingGraphics(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] src = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            int rotation = manipulation & 0x1FF;
            boolean quarter = rotation == 90 || rotation == 270;
            int tw = quarter ? h : w;
            int th = quarter ? w : h;
            int[] dst = new int[tw * th];
            for (int sy = 0; sy < h; sy++) {
                for (int sx = 0; sx < w; sx++) {
                    int tx = sx;
                    int ty = sy;
                    if (rotation == 90) {
                        tx = sy;
                        ty = w - 1 - sx;
                    } else if (rotation == 180) {
                        tx = w - 1 - sx;
                        ty = h - 1 - sy;
                    } else if (rotation == 270) {
                        tx = h - 1 - sy;
                        ty = sx;
                    }
                    if ((manipulation & 0x2000) != 0) {
                        tx = tw - 1 - tx;
                    }
                    if ((manipulation & 0x4000) != 0) {
                        ty = th - 1 - ty;
                    }
                    dst[ty * tw + tx] = src[sy * w + sx];
                }
            }
            g.drawImage(Image.createRGBImage(dst, tw, th, true), x, y, anchor);
        }
    }
}
