/*
 * Loads animation data files into shared static Animation fields. It also draws rectangular
 * regions of images, with optional rotation and mirroring, onto BoardCanvas.graphicsMain.
 * loadFrames opens one resource, hands the stream to Animation.load, and closes it. The draw
 * methods decode a transform code with isMirroredX, isMirroredY and getRotation, remap the source
 * rectangle into the transformed image's coordinates, clip to the destination rectangle and draw.
 * Untransformed draws use the standard Graphics, while any rotation or flip goes through Nokia's
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {

    /**
     * Image table that drawIndexedFrame reads through imgIdx, so it must be filled before that
     * method runs.
     */
    public static Image[] images;

    public static int imageCount;

    /**
     * Scratch stream shared by loadFrames. It holds an open stream only during a load and is set
     * back to null afterwards.
     */
    public static DataInputStream dataStream;

    public static Animation cursorFrames;
    public static Animation speed2Frames;
    public static Animation speed3Frames;
    public static Animation speed1Frames;
    public static Animation flashFrames;
    public static Animation lightningFrames;
    public static Animation bombFrames;
    public static Animation eraseFrames;
    public static Animation walkFrames;
    public static Animation bombEraseFrames;
    public static Animation levelClearFrames;

    /**
     * Resolves the absolute path against the classpath root via the String class, so the paths
     * passed here start with a slash.
     */
    public static final DataInputStream openResource(String path) {
        return new DataInputStream("a".getClass().getResourceAsStream(path));
    }

    /**
     * Each index from 2 to 12 maps to one .dat file and one field. Calling again with the same
     * index replaces that field with a fresh Animation. Exceptions are printed and swallowed, so
     * the caller gets no failure signal.
     */
    public static final void loadFrames(int index) {
        try {
            switch (index) {
                case 2: // biao.dat
                    dataStream = openResource("/biao.dat");
                    cursorFrames = new Animation();
                    cursorFrames.load(dataStream);
                    break;
                case 3: // speed2.dat
                    dataStream = openResource("/speed2.dat");
                    speed2Frames = new Animation();
                    speed2Frames.load(dataStream);
                    break;
                case 4: // shanGuang.dat
                    dataStream = openResource("/shanGuang.dat");
                    flashFrames = new Animation();
                    flashFrames.load(dataStream);
                    break;
                case 5: // shanDian.dat
                    dataStream = openResource("/shanDian.dat");
                    lightningFrames = new Animation();
                    lightningFrames.load(dataStream);
                    break;
                case 6: // speed1.dat
                    dataStream = openResource("/speed1.dat");
                    speed1Frames = new Animation();
                    speed1Frames.load(dataStream);
                    break;
                case 7: // zhaDan.dat
                    dataStream = openResource("/zhaDan.dat");
                    bombFrames = new Animation();
                    bombFrames.load(dataStream);
                    break;
                case 8: // xiaoChu.dat
                    dataStream = openResource("/xiaoChu.dat");
                    eraseFrames = new Animation();
                    eraseFrames.load(dataStream);
                    break;
                case 9: // zou.dat
                    dataStream = openResource("/zou.dat");
                    walkFrames = new Animation();
                    walkFrames.load(dataStream);
                    break;
                case 10: // zhaDanXiaoChu.dat
                    dataStream = openResource("/zhaDanXiaoChu.dat");
                    bombEraseFrames = new Animation();
                    bombEraseFrames.load(dataStream);
                    break;
                case 11: // speed3.dat
                    dataStream = openResource("/speed3.dat");
                    speed3Frames = new Animation();
                    speed3Frames.load(dataStream);
                    break;
                case 12: // tongGuan.dat
                    dataStream = openResource("/tongGuan.dat");
                    levelClearFrames = new Animation();
                    levelClearFrames.load(dataStream);
                    break;
            }
            // Closing after the switch handles every case in one place, and nulling the field
            // drops the reference once the data has been read.
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final boolean isMirroredX(int t) {
        return (t & 1) != 0;
    }

    public static final boolean isMirroredY(int t) {
        return (t & 2) != 0;
    }

    /**
     * Bits are checked in a fixed order, so only one angle wins: t = 0x0C has both the 4 and 8
     * bits set and yields 270. Mirror bits 1 and 2 are independent of these.
     */
    public static final int getRotation(int t) {
        if ((t & 4) != 0) return 270;
        if ((t & 8) != 0) return 180;
        if ((t & 0x10) != 0) return 90;
        return 0;
    }

    /**
     * sx, sy, sw and sh describe the region in the untransformed image, and bx, by is its top-left
     * corner on screen.
     */
    public static final void drawIndexedFrame(int bx, int by, int sx, int sy, int sw, int sh, int t, int imgIdx) {
        int matrix = 0;
        int rot = SpriteDrawer.getRotation(t);
        int imgX = sx;
        int imgY = sy;
        int imgW = sw;
        int imgH = sh;
        int texW = images[imgIdx].getWidth();
        int texH = images[imgIdx].getHeight();
        // DirectGraphics draws the whole transformed image, so the source rectangle must be
        // re-expressed in transformed coordinates. For example, rotating 90 on a 64x32 image with
        // region (8,4,16,8) gives region (4,40,8,16) on a 32x64 texture.
        if (rot != 0) {
            switch (rot) {
                case 90:
                    imgX = sy;
                    imgY = texW - (sx + sw);
                    imgW = sh;
                    imgH = sw;
                    texW = texH;
                    texH = images[imgIdx].getWidth();
                    matrix = 90;
                    break;
                case 180:
                    imgX = texW - (sx + sw);
                    imgY = texH - (sy + sh);
                    matrix = 180;
                    break;
                case 270:
                    imgX = texH - (sy + sh);
                    imgY = sx;
                    imgW = sh;
                    imgH = sw;
                    texW = texH;
                    texH = images[imgIdx].getWidth();
                    matrix = 270;
                    break;
            }
            sx = imgX;
            sy = imgY;
            sw = imgW;
            sh = imgH;
        }
        // 0x2000 and 0x4000 are DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL. Mirroring uses
        // the post-rotation texture size, so continuing the example, a horizontal flip moves sx
        // from 4 to 32 - (4 + 8) = 20.
        if (SpriteDrawer.isMirroredX(t)) {
            matrix |= 0x2000;
            sx = texW - (sx + sw);
        }
        if (SpriteDrawer.isMirroredY(t)) {
            matrix |= 0x4000;
            sy = texH - (sy + sh);
        }
        // clipRect intersects with the current clip so that only the sw by sh region shows. The
        // whole image is then placed at bx - sx, by - sy so the chosen region lands at bx, by.
        BoardCanvas.graphicsMain.clipRect(bx, by, sw, sh);
        if (matrix == 0) {
            BoardCanvas.graphicsMain.drawImage(images[imgIdx], bx - sx, by - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(BoardCanvas.graphicsMain);
            dg.drawImage(images[imgIdx], bx - sx, by - sy, Graphics.TOP | Graphics.LEFT, matrix);
        }
        // Resets the clip to a fixed rectangle 128 wide and full screen height, regardless of any
        // clip the caller had set.
        BoardCanvas.graphicsMain.setClip(0, 0, 128, BoardCanvas.screenHeight);
    }

    /**
     * Uses the same algorithm as drawIndexedFrame, but takes the Image directly instead of
     * indexing images, so it works with images outside that table.
     */
    public static final void drawImageFrame(int bx, int by, int sx, int sy, int sw, int sh, int t, Image img) {
        int matrix = 0;
        int rot = getRotation(t);
        int imgX = sx;
        int imgY = sy;
        int imgW = sw;
        int imgH = sh;
        int texW = img.getWidth();
        int texH = img.getHeight();
        if (rot != 0) {
            switch (rot) {
                case 90:
                    imgX = sy;
                    imgY = texW - (sx + sw);
                    imgW = sh;
                    imgH = sw;
                    texW = texH;
                    texH = img.getWidth();
                    matrix = 90;
                    break;
                case 180:
                    imgX = texW - (sx + sw);
                    imgY = texH - (sy + sh);
                    matrix = 180;
                    break;
                case 270:
                    imgX = texH - (sy + sh);
                    imgY = sx;
                    imgW = sh;
                    imgH = sw;
                    texW = texH;
                    texH = img.getWidth();
                    matrix = 270;
                    break;
            }
            sx = imgX;
            sy = imgY;
            sw = imgW;
            sh = imgH;
        }
        if (isMirroredX(t)) {
            matrix |= 0x2000;
            sx = texW - (sx + sw);
        }
        if (isMirroredY(t)) {
            matrix |= 0x4000;
            sy = texH - (sy + sh);
        }
        BoardCanvas.graphicsMain.clipRect(bx, by, sw, sh);
        if (matrix == 0) {
            BoardCanvas.graphicsMain.drawImage(img, bx - sx, by - sy, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(BoardCanvas.graphicsMain);
            dg.drawImage(img, bx - sx, by - sy, Graphics.TOP | Graphics.LEFT, matrix);
        }
        // As in drawIndexedFrame, any drawing after this call sees the fixed clip, not the clip
        // that was in place before the call.
        BoardCanvas.graphicsMain.setClip(0, 0, 128, BoardCanvas.screenHeight);
    }
}
