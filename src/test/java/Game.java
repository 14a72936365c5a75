import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the game in MicroEmulator's headless host the way the emulator does (GMIDlet on a
 * 128x160 device, file record store under the test home), presses keys through the display
 * and reads or sets the canvas's fields. The game's classes live in the emulator's MIDlet class
 * loader, so they are reached by reflection.
 */
final class Game {

    /** How many frames a wait may see painted: ten times the longest wait (game over, 155). */
    static final int LIMIT = 1500;
    /** How long no frame at all may be painted before a wait gives up: the game has stopped. */
    static final long STALL = 120000;

    static volatile int frames;
    static volatile long paintedAt;
    static Game last;
    static volatile java.awt.image.BufferedImage screen;

    final MIDlet midlet;
    final Object canvas;

    private Game(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * Starts the MIDlet; without keepRecords the record stores of earlier runs are removed. The
     * game an earlier test left running is ended, and the synthesizers earlier starts opened are
     * closed.
     */
    static Game start(boolean keepRecords) throws Exception {
        if (last != null) {
            last.set("exitRequested", 1);
        }
        Synthesizers.closeAll();
        if (!keepRecords) {
            File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
            for (int i = 0; suites != null && i < suites.length; i++) {
                File[] stores = suites[i].isDirectory() ? suites[i].listFiles() : new File[0];
                for (int j = 0; j < stores.length; j++) {
                    stores[j].delete();
                }
            }
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", "GMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before) {
            throw new AssertionError("GMIDlet did not start");
        }
        Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((org.microemu.EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        java.awt.Image painted = ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
                        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(painted.getWidth(null),
                                painted.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
                        copy.getGraphics().drawImage(painted, 0, 0, null);
                        screen = copy;
                        paintedAt = System.currentTimeMillis();
                        frames++;
                    }
                });
        long end = System.currentTimeMillis() + STALL;
        while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        last = new Game(midlet, Display.getDisplay(midlet).getCurrent());
        return last;
    }

    /** Starts the game and answers the title and the intro: music off, on to the main menu. */
    static Game toMainMenu() throws Exception {
        return toMainMenu(false);
    }

    static Game toMainMenu(boolean keepRecords) throws Exception {
        Game game = start(keepRecords);
        game.waitFor("the title", () -> game.num("screenState") == 10);
        game.key(-7);
        game.key(-6);
        game.key(-7);
        game.key(-7);
        game.waitFor("the main menu", () -> game.num("screenState") == 5);
        return game;
    }

    /** Presses and releases a key through the emulator's display, then lets two frames pass. */
    void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        frames(2);
    }

    void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Waits until n more frames have been painted, or the MIDlet has ended. */
    void frames(int n) throws Exception {
        final int target = frames + n;
        waitFor(n + " frames", () -> frames >= target || ended());
    }

    boolean ended() throws Exception {
        return midlet.getClass().getField("instance").get(null) == null;
    }

    /**
     * Whether the last painted frame holds colour rgb somewhere in the given rectangle, each
     * channel within 48 (text is smoothed).
     */
    boolean shows(int rgb, int x, int y, int w, int h) throws Exception {
        frames(1);
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int pixel = screen.getRGB(i, j);
                if (Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255)) <= 48
                        && Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255)) <= 48
                        && Math.abs((pixel & 255) - (rgb & 255)) <= 48) {
                    return true;
                }
            }
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits until the condition holds, for LIMIT more painted frames, or STALL milliseconds in
     * which no frame is painted: a busy machine slows the game down, the limit with it.
     */
    void waitFor(String what, Condition condition) throws Exception {
        int end = frames + LIMIT;
        long since = System.currentTimeMillis();
        while (!condition.holds()) {
            if (frames > end || System.currentTimeMillis() - Math.max(since, paintedAt) > STALL) {
                throw new AssertionError("timed out waiting for " + what + " (screenState "
                        + get("screenState") + ")");
            }
            Thread.sleep(10);
        }
    }

    /** Runs code on the emulator's event thread, between two paints. */
    void onUiThread(final Condition code) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    code.holds();
                } catch (Exception e) {
                    failure[0] = e;
                }
                done.countDown();
            }
        });
        if (!done.await(STALL, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("event thread did not run the code");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int num(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    int[][] board() throws Exception {
        return (int[][]) get("board");
    }

    /** Sets a field of any numeric or boolean type from an int (0 and 1 for booleans). */
    void set(String name, long value) throws Exception {
        Field f = field(name);
        Class type = f.getType();
        if (type == boolean.class) {
            f.setBoolean(canvas, value != 0);
        } else if (type == byte.class) {
            f.setByte(canvas, (byte) value);
        } else if (type == short.class) {
            f.setShort(canvas, (short) value);
        } else if (type == long.class) {
            f.setLong(canvas, value);
        } else {
            f.setInt(canvas, (int) value);
        }
    }

    Object call(String name, Object... args) throws Exception {
        Method[] methods = canvas.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the MIDlet as its Exit item does and waits for its thread to stop. */
    void exit() throws Exception {
        set("exitRequested", 1);
        waitFor("the MIDlet to end", () -> ended());
    }
}
