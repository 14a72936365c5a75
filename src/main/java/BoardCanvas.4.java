import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose paint method is a state machine keyed by `state`. Each branch draws one
 * screen and advances its own counters, so every paint pass is also one animation step. All layout
 * assumes a 128-pixel-wide screen; only the height comes from screenHeight.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {
    public int hintFrame = 0;
    public boolean showHint = false;
    public int offsetY = 16;
    public int spriteOffsetY = 16;
    public byte roundState = 0;
    public byte lastLevel = -1;
    public boolean enteringName = false;
    public int nameCursorX = 0;
    public int nameCursorY = 0;
    public int extraCounter = 0;
    public StringBuffer nameBuffer = new StringBuffer();
    // each entry: character id, score digits (x10000, x100, x1), six name characters
    public static short[][] scoreEntries = {{0, 0, 80, 0, 119, 119, 119, 32, 32, 32},
            {0, 0, 60, 0, 115, 97, 109, 112, 108, 101},
            {0, 0, 40, 0, 103, 97, 109, 101, 115, 32}, {0, 0, 20, 0, 99, 111, 109, 32, 32, 32}};
    public byte levelCursor = 0;
    public byte modeCursor = 0;
    public byte characterCursor = 0;
    public boolean forceDrop = false;
    public boolean arcadeMode = false;
    public int score = 0;
    public int timeBarX = 123;
    public int timeBarY = 122;
    public long comboTime = 0L;
    public boolean showingStory = false;
    public byte specialCount = 0;
    public boolean warningActive = false;
    public byte warningTimer = 0;
    public boolean stonesPresent = false;
    public boolean pendingBonus = false;
    public boolean idleFlag = false;
    public int[] columnIntroOffsets = {-170, -156, -170, -156, -170, -156, -170};
    public boolean columnsEntering = false;
    public boolean showRisingTiles = false;
    public boolean showCredits = false;
    public int rotateDelay = 200;
    public boolean debug = false;
    public boolean levelIntro = true;
    public static Player[] players = new Player[15];
    public boolean reverseRotation = false;
    public boolean rotatingSmall = false;
    public boolean rotatingLarge = false;
    public boolean dropFlag = false;
    public boolean crystalSelectable = false;
    public boolean dropping = false;
    public boolean dropInit = false;
    public boolean askMusic = true;
    public boolean levelStarting = false;
    public boolean gameOver = false;
    public boolean introScenes = false;
    public boolean introTextShown = false;
    public boolean recheckMatches = false;
    public boolean checkRefill = false;
    public boolean hasMarkedTiles = false;
    public boolean crystalSpawned = false;
    public boolean levelCleared = false;
    public byte clearedCount = 0;
    public byte movesLeft = 6;
    public short shakeOffset = 0;
    public byte chainLevel = 0;
    public boolean refilling = false;
    public byte effectType = 0;
    public byte effectColumn = -1;
    public byte effectRow = -1;
    public boolean clearing = false;
    public boolean clearingExtra = false;
    public boolean refillDone = true;
    public boolean timerActive = true;
    public static int debugValue = 0;
    public byte colorCount = 4;
    public byte rotateStep = 0;
    public byte comboCount = 0;
    public byte introPause = 0;
    public byte characterImage = 0;
    public byte clearTick = 0;
    public byte clearFrame = 0;
    public byte charSize = 12;
    public byte charsPerLine = 10;
    public byte level = 1;
    public byte dialogueEnd = 51;
    public byte portraitShift = 30;
    public byte volumeLevel = 11;
    public int progressX = 8;
    public int progressY = 134;
    public int enemyX = 118;
    public int enemyY = 134;
    public int pushStep;
    public int enemySpeed;
    public boolean pushPending = false;
    public byte menuIndex = 0;
    public byte pauseIndex = 0;
    public boolean inPauseMenu = false;
    public static String[] menuLabels = {"\u5f00\u59cb", "\u9009\u5173", "\u5e2e\u52a9", "\u9000\u51fa", "\u5173\u4e8e",
            "\u97f3\u4e50"};
    public static StringBuffer textBuffer;
    public int textScroll = 123;
    public byte lineHeight = 18;
    public int helpScroll = 0;
    public int aboutScroll = 0;
    public int animFrame = 0;
    public long timeMark = 0L;
    private int splashStep;
    private int splashTimer = 0;
    public int splashWidth = 7;
    public int splashHeight = 7;
    private int splashX;
    private int splashSpan;
    public byte rotateSpeed = 1;
    public byte dropSpeed = 20;
    public static int[][][] dropInfo;
    public static int[][][] dropTargets;
    public static int[][][] refillInfo;
    public static String[] storyTexts;
    public static String[] levelNames;
    public static int[][] introPaths;
    public static int[][] tileFrames;
    public static int[][] characterFrames;
    public int state = 6;
    public static short[][][] dropOffsets;
    public static Image[] images;
    public static int[][] board;
    public static int[][] marks;
    public static int[][] selection;
    public static Animation titleSprite;
    public static Animation backdropSprite;
    public static Animation flashSprite;
    public static Animation startSprite;
    public static Animation clearSprite;
    public static Animation heroSprite;
    public static Graphics graphics;
    public static long tick;
    public static int screenHeight;
    public int crystalX;
    public int crystalY;
    private long frameInterval = 10L;

    /**
     * One call equals one frame. Each state sets frameInterval, resets or advances animFrame, and
     * may switch `state` before returning. Since animFrame is shared by every screen, a state
     * change must also reset it, as the transitions below do.
     */
    public final void paint(Graphics g) {
        // While a level is starting with the timer active, dropSpeed is 0. That freezes the column
        // intro, the refill slide and the drop animation, which all move by dropSpeed. Otherwise
        // dropSpeed is forced to 17 on every pass, so the field initializer never survives the
        // first frame.
        if (levelStarting) {
            // levelStarting with the timer off is cancelled here, before the gameplay branch would
            // count animFrame through its 8-frame start sequence.
            if (!timerActive) {
                animFrame = 0;
                levelStarting = false;
            } else {
                dropSpeed = 0;
            }
        } else {
            dropSpeed = 17;
        }
        // The context is kept in the static field so that code outside this call reads the same
        // Graphics. It must be assigned before the first draw below.
        graphics = g;
        // MIDP constants: 32 is FACE_PROPORTIONAL, 0 is STYLE_PLAIN, 8 is SIZE_SMALL. The layout
        // uses charSize (12) as the glyph width, not the font's own metrics.
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.setColor(16777215);
        // Anchor 20 used throughout is TOP|LEFT (16|4), 3 is HCENTER|VCENTER and 17 is
        // TOP|HCENTER. The colour 16777215 is 0xFFFFFF.
        graphics.fillRect(0, 0, 128, screenHeight);
        int i = 0;
        // splash screens and loading
        if (state == 6) {
            frameInterval = 50L;
            switch (splashStep) {
                case 0:
                    loadImage(13);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, screenHeight);
                    graphics.drawImage(images[13], 64, screenHeight / 2, 3);
                    // Math.max stops the countdown at zero. A timer already at 0 on entry ends
                    // this step on the same pass and loads the next image.
                    splashTimer = Math.max(0, splashTimer - 1);
                    if (splashTimer == 0) {
                        loadImage(14);
                        splashTimer = 9;
                        splashStep = 1;
                    }
                    break;
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, screenHeight);
                    graphics.drawImage(images[14], (128 - images[14].getWidth()) / 2,
                            (screenHeight - images[14].getHeight()) / 2, 20);
                    splashTimer = Math.max(0, splashTimer - 1);
                    if (splashTimer == 0) {
                        splashStep = 2;
                    }
                    break;
                case 2:
                    loadImage(16);
                    splashWidth = images[16].getWidth();
                    // The image holds two frames stacked vertically, so one frame is half the
                    // height.
                    splashHeight = images[16].getHeight() / 2;
                    splashX = (128 - splashWidth) / 2;
                    splashSpan = splashWidth - 4;
                    splashTimer = 9;
                    splashStep++;
                    // falls through
                case 3:
                    drawSplash(graphics);
                    updateSplash();
                    break;
                case 4:
                    // The loading screen lasts 32 passes. Game data is set up once, at frame 15,
                    // partway through the bar.
                    if (animFrame < 32) {
                        if (animFrame == 15) {
                            initGameData();
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, screenHeight);
                        graphics.setColor(16776960);
                        graphics.drawString("\u6570\u636e\u8f7d\u5165\u4e2d..........", 64, screenHeight - 60, 17);
                        graphics.drawRoundRect(13, screenHeight - 20, 101, 6, 2, 2);
                        // One 2-pixel segment per elapsed frame, 3 pixels apart. At bar 31 the
                        // segment starts at 13 + 93 + 2 = 108 and ends at 110, inside the 101-wide
                        // frame that ends at 114.
                        for (int bar = 0; bar < animFrame; bar++) {
                            // The colour shifts per segment. At bar 0 it is (250, 150, 0) and at
                            // bar 31 it is (33, 243, 93).
                            graphics.setColor(250 - bar * 7, 150 + bar * 3, bar * 3);
                            graphics.fillRect(13 + 3 * bar + 2, screenHeight - 20 + 2, 2, 3);
                        }
                        loadingStep();
                    }
                    animFrame++;
                    if (animFrame == 32) {
                        splashStep++;
                    }
                    break;
                // Bumping splashStep first makes this release step run only once. The state then
                // becomes 10 and the title is drawn in this same pass.
                case 5:
                    splashStep++;
                    unloadImage(16);
                    unloadImage(13);
                    unloadImage(14);
                    unloadImage(15);
                    state = 10;
                    break;
                default:
                    break;
            }
            // Any splash step that did not reach state 10 ends the frame here. Otherwise the title
            // branch below runs immediately.
            if (state != 10) {
                return;
            }
        }
        if (state == 50) {
            drawBackground();
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 128, screenHeight);
            // (128 - 3 * 12) / 2 = 46 centres three 12-pixel glyphs. The softkey label at 128 - 2
            // * 12 - 3 = 101 right-aligns two glyphs with a 3-pixel margin.
            graphics.drawString("\u6682\u505c\u4e2d", (128 - 3 * charSize) / 2, (screenHeight - charSize) / 2, 20);
            graphics.drawString("\u8fd4\u56de", 128 - 2 * charSize - 3, screenHeight - charSize - 3, 20);
        }
        if (state == 10) {
            frameInterval = 10L;
            loadImage(18);
            drawBands(false, 0, 10, 58, 0, 64, 3, graphics);
            drawBands(false, 0, 10, 190, 64, 128, -3, graphics);
            titleSprite.mode = 1;
            titleSprite.setAction(0);
            titleSprite.setPosition(64, screenHeight / 2);
            titleSprite.draw();
            graphics.drawImage(images[18], (128 - images[18].getWidth()) / 2,
                    (screenHeight - images[18].getHeight()) / 2 - 20, 20);
            // While the music question is open, this returns before the continue prompt, so only
            // one bottom-line prompt is ever shown.
            if (askMusic) {
                graphics.setColor(16777215);
                graphics.drawString("\u6253\u5f00\u97f3\u4e50\uff1f", (128 - 4 * charSize) / 2, screenHeight - charSize - 5, 20);
                graphics.drawString("\u662f", 5, screenHeight - charSize - 5, 20);
                graphics.drawString("\u5426", 128 - charSize - 5, screenHeight - charSize - 5, 20);
                return;
            }
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u5de6\u952e\u7ee7\u7eed", (128 - 5 * charSize) / 2, screenHeight - charSize - 5, 20);
        } else if (state == 11) {
            if (levelCleared) {
                if (showCredits) {
                    graphics.setClip(0, 0, 128, screenHeight);
                    drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                    drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                    titleSprite.mode = 1;
                    titleSprite.draw();
                    frameInterval = 100L;
                    graphics.setClip(0, 0, 128, screenHeight);
                    // The credits screen rebuilds and redraws the same text every pass. textScroll
                    // is pinned at 11, so nothing scrolls here.
                    textScroll = 11;
                    charsPerLine = 10;
                    textBuffer = new StringBuffer();
                    textBuffer.append("\u4f01\u5212\uff1a\u5f20\u4e09\u3000\u3000\u674e\u5c0f\u660e\u7f8e\u5de5\uff1a\u738b\u82b3\u3000\u3000\u674e\u5c0f\u660e\u97f3\u4e50\uff1a\u8d75\u56db\u3000\u3000\u3000\u3000\u3000\u7a0b\u5e8f\uff1a\u5b59\u4e00\u3000\u3000\u3000\u3000\u3000\u6d4b\u8bd5\uff1a\u94b1\u4e8c\u3000\u3000\u3000\u3000\u3000\u8c22\u8c22\u8d4f\u73a9\uff01");
                    drawText(0, 0, 0, 0, 128, screenHeight, 16777215);
                    System.out.println(debugValue);
                    graphics.setClip(0, 0, 128, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fd4\u56de", 128 - 2 * charSize - 3, screenHeight - charSize - 3, 20);
                    return;
                }
                drawBands(false, 0, 10, 58, 0, 64, 3, graphics);
                drawBands(false, 0, 10, 190, 64, 128, -3, graphics);
                titleSprite.draw();
                textBuffer = new StringBuffer();
                textBuffer.append("\u5669\u68a6\u7ed3\u675f\u4e86\uff0c\u68a6\u9b47\u6076\u9b54\u5ef6\u65af\u518d\u5ea6\u6c89\u7761\uff0c\u516d\u661f\u5e7b\u5f69\u4e16\u754c\u6062\u590d\u4e86\u5f80\u65e5\u7684\u548c\u5e73\u3002        \u5929\u4f7f\u4eec\u7ee7\u7eed\u5e78\u798f\u7684\u751f\u6d3b\u7740\uff0c\u800c\u4f60\u4f5c\u4e3a\u6551\u4e16\u4e3b\uff0c\u8def\u8fd8\u5f88\u6f2b\u957f");
                drawText(0, 0, 0, 0, 128, screenHeight - charSize, 16777215);
                graphics.setClip(0, 0, 128, screenHeight);
                // The ending text scrolls up 2 pixels per pass and stops at -125.
                if (textScroll > -125) {
                    textScroll -= 2;
                }
                graphics.setColor(16777215);
                graphics.drawString("\u8df3\u8fc7", 128 - 2 * charSize, screenHeight - charSize, 20);
            } else {
                frameInterval = 20L;
                unloadImage(18);
                // In the intro scenes, frames 15–24 and 44 onward use the backdrop sprite behind
                // the pictures; all other frames use the title bands.
                if (introScenes && animFrame >= 15 && (animFrame <= 24 || animFrame >= 44)) {
                    drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                    drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                    backdropSprite.mode = 2;
                    backdropSprite.setAction(0);
                    backdropSprite.setPosition(64, screenHeight / 2);
                    backdropSprite.draw();
                } else {
                    drawBands(false, 0, 10, 58, 0, 64, 3, graphics);
                    drawBands(false, 0, 10, 190, 64, 128, -3, graphics);
                    titleSprite.draw();
                }
                if (!introScenes) {
                    // Before the scenes begin, animFrame opens the black curtains 5 pixels per
                    // pass until 60. Only then does the scrolling text start.
                    if (animFrame < 60) {
                        animFrame += 5;
                    } else {
                        introTextShown = true;
                    }
                    if (introTextShown) {
                        textBuffer = new StringBuffer();
                        textBuffer.append("\u6076\u9b54\u5ef6\u65af\u82cf\u9192\uff0c\u516d\u661f\u5e7b\u5f69\u7684\u548c\u5e73\u4e16\u754c\u5168\u9762\u544a\u6025          \uff18\u4f4d\u5929\u4f7f\u88ab\u56f0\u5728\u8bc5\u5492\u7684\u9b54\u6cd5\u4e2d\u547d\u5728\u65e6\u5915\u3002\u4e00\u4f4d\u53eb\u505a\u96f7\u7684\u8d85\u80fd\u529b\u9752\u5e74\u51b3\u5fc3\u6253\u5012\u6076\u9b54\u62ef\u6551\u5929\u4f7f\u3002");
                        drawText(0, 0, 0, 0, 128, screenHeight - charSize, 16777215);
                        graphics.setClip(0, 0, 128, screenHeight);
                        // At -173 the text has fully scrolled. The intro restarts animFrame at 0
                        // with introScenes set, and the next pass enters the picture sequence.
                        if (textScroll > -173) {
                            textScroll -= 2;
                        } else {
                            introScenes = true;
                            introTextShown = false;
                            animFrame = 0;
                        }
                    }
                    graphics.setColor(0);
                    // Two black bars close in from the top and bottom. Their edges are
                    // screenHeight / 2 ∓ animFrame, so they part by 5 pixels per pass on each
                    // side.
                    graphics.fillRect(0, 0, 128, screenHeight / 2 - animFrame);
                    graphics.fillRect(0, screenHeight / 2 + animFrame, 128, screenHeight / 2);
                    graphics.setColor(16777215);
                    graphics.drawString("\u8df3\u8fc7", 128 - 2 * charSize, screenHeight - charSize, 20);
                }
                if (introScenes) {
                    int unusedIndex = 0;
                    loadImage(4);
                    loadImage(8);
                    if (animFrame <= 10) {
                        // Both pictures rise 10 pixels per frame from the bottom edge and stop at
                        // offsetY.
                        graphics.drawImage(images[4], 37, Math.max(0, screenHeight - animFrame * 10) + offsetY, 20);
                        graphics.drawImage(images[8], -15, Math.max(0, screenHeight - animFrame * 10) + offsetY, 20);
                    }
                    // Frames 11–14 darken 10 pixels per frame from each edge, capped at 20.
                    if (animFrame > 10 && animFrame < 15) {
                        if (animFrame < 13) {
                            graphics.drawImage(images[4], 37, Math.min(10 * (animFrame - 10), 20) + offsetY, 20);
                            graphics.drawImage(images[8], -15, Math.min(10 * (animFrame - 10), 20) + offsetY, 20);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 10), 20));
                        graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 10), 20), 128, screenHeight / 2);
                        if (animFrame == 12) {
                            loadImage(21);
                            graphics.drawImage(images[21], 128 - images[21].getWidth(), screenHeight - images[21].getHeight(), 20);
                        }
                        if (animFrame == 13) {
                            graphics.drawImage(images[4], (128 - images[4].getWidth()) / 2,
                                    Math.min(10 * (animFrame - 10), 20) + offsetY, 20);
                            graphics.drawImage(images[8], (128 - images[4].getWidth()) / 2,
                                    Math.min(10 * (animFrame - 10), 20) + offsetY, 20);
                            graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 10), 20));
                            graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 10), 20), 128, screenHeight / 2);
                            graphics.drawImage(images[21], 128 - images[21].getWidth() + 40,
                                    screenHeight - images[21].getHeight(), 20);
                        }
                        if (animFrame == 14) {
                            graphics.drawImage(images[4], (128 - images[4].getWidth()) / 2 - 40,
                                    Math.min(10 * (animFrame - 10), 20), 20);
                            graphics.drawImage(images[8], (128 - images[4].getWidth()) / 2 + 40,
                                    Math.min(10 * (animFrame - 10), 20), 20);
                            graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 10), 20));
                            graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 10), 20), 128, screenHeight / 2);
                            graphics.drawImage(images[21], 128 - images[21].getWidth() + 40,
                                    screenHeight - images[21].getHeight(), 20);
                            // introPause counts 1..4 and wraps to 0. animFrame advances only when
                            // it is 0, so frames 14, 31, 37 and 59 each stay on screen for five
                            // passes.
                            introPause++;
                            if (introPause == 5) {
                                introPause = 0;
                            }
                        }
                    } else if (animFrame > 14 && animFrame < 21) {
                        // offsetY is raised to 32 only for these two draws and set back to 16 at
                        // once. Other states and helpers read the field.
                        offsetY = 32;
                        unloadImage(4);
                        unloadImage(8);
                        loadImage(5);
                        loadImage(9);
                        // Math.min(animFrame, 19) stops the slide after frame 19. The right
                        // picture moves 20 pixels per frame and the left one 15.
                        graphics.drawImage(images[5], 128 - (Math.min(animFrame, 19) - 15) * 20, 0 + offsetY, 20);
                        graphics.drawImage(images[9], -images[9].getWidth() + (Math.min(animFrame, 19) - 15) * 15,
                                0 + offsetY, 20);
                        offsetY = 16;
                    } else if (animFrame > 20 && animFrame < 25) {
                        graphics.drawImage(images[5], 128 - (Math.min(animFrame, 19) - 15) * 20,
                                Math.min(10 * (animFrame - 20), 20) + offsetY, 20);
                        graphics.drawImage(images[9], -images[9].getWidth() + (Math.min(animFrame, 19) - 15) * 15,
                                Math.min(10 * (animFrame - 20), 20) + offsetY, 20);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 20), 20));
                        graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 20), 20), 128, screenHeight / 2);
                    }
                    // Each scene block unloads the previous scene's images before loading its own,
                    // so only one scene's pictures are held at a time.
                    if (animFrame > 24 && animFrame < 38) {
                        unloadImage(5);
                        unloadImage(9);
                        loadImage(11);
                        loadImage(6);
                        SpriteDrawer.drawRegion((128 - images[11].getWidth()) / 2,
                                Math.min(-screenHeight + (animFrame - 24) * 25, 0), 0, 0, 86, 128, 2, images[11]);
                        if (animFrame == 31) {
                            introPause++;
                            if (introPause == 5) {
                                introPause = 0;
                            }
                        }
                        graphics.drawImage(images[6], (128 - images[6].getWidth()) / 2,
                                Math.max(0, screenHeight - (animFrame - 31) * 25) + offsetY, 20);
                        if (animFrame == 37) {
                            introPause++;
                            if (introPause == 5) {
                                introPause = 0;
                            }
                        }
                    }
                    if (animFrame > 37 && animFrame < 44) {
                        SpriteDrawer.drawRegion(0, -Math.min(10 * (animFrame - 37), 20), 0, 0, 86, 128, 2, images[11]);
                        graphics.drawImage(images[6], 48, Math.min(10 * (animFrame - 37), 20) + offsetY, 20);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 37), 20));
                        graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 37), 20), 128, screenHeight / 2);
                    }
                    // offsetY stays at 32 from here to the end of the next block, where it is
                    // reset to 16 at frame 54 and beyond. Both blocks must keep that pairing.
                    if (animFrame > 43 && animFrame < 55) {
                        offsetY = 32;
                        unloadImage(11);
                        unloadImage(6);
                        loadImage(7);
                        loadImage(10);
                        if (animFrame == 44) {
                            graphics.drawImage(images[7], -68, 0 + offsetY, 20);
                        }
                        if (animFrame == 45) {
                            graphics.drawImage(images[7], (128 - images[7].getWidth()) / 2, 0 + offsetY, 20);
                        }
                        if (animFrame == 46) {
                            graphics.drawImage(images[7], (128 - images[7].getWidth()) / 2 + 68, 0 + offsetY, 20);
                        }
                        if (animFrame == 48) {
                            graphics.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 68, 0 + offsetY, 20);
                        }
                        if (animFrame == 49) {
                            graphics.drawImage(images[10], (128 - images[10].getWidth()) / 2, 0 + offsetY, 20);
                        }
                        if (animFrame == 50) {
                            graphics.drawImage(images[10], -68, 0 + offsetY, 20);
                        }
                        if (animFrame == 52) {
                            graphics.drawImage(images[10], -38, 0 + offsetY, 20);
                            graphics.drawImage(images[7], (128 - images[7].getWidth()) / 2 + 48, 0 + offsetY, 20);
                        }
                        if (animFrame == 53) {
                            graphics.drawImage(images[10], (128 - images[10].getWidth()) / 2, 0 + offsetY, 20);
                            graphics.drawImage(images[7], (128 - images[7].getWidth()) / 2, 0 + offsetY, 20);
                        }
                        if (animFrame == 54) {
                            graphics.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 28, 0 + offsetY, 20);
                            graphics.drawImage(images[7], -18, 0 + offsetY, 20);
                        }
                    }
                    if (animFrame > 54 && animFrame < 64) {
                        if (animFrame < 60) {
                            graphics.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 28,
                                    Math.min(10 * (animFrame - 54), 20) + offsetY, 20);
                            graphics.drawImage(images[7], -18, Math.min(10 * (animFrame - 54), 20) + offsetY, 20);
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, Math.min(10 * (animFrame - 54), 20));
                        graphics.fillRect(0, screenHeight - Math.min(10 * (animFrame - 54), 20), 128, screenHeight / 2);
                        if (animFrame == 57) {
                            loadImage(23);
                            graphics.drawImage(images[23], 28, screenHeight - 103, 20);
                        }
                        if (animFrame == 58) {
                            graphics.drawImage(images[23], (128 - images[23].getWidth()) / 2 - 10, screenHeight - 103, 20);
                        }
                        if (animFrame == 59) {
                            graphics.drawImage(images[23], (128 - images[23].getWidth()) / 2 - 20, screenHeight - 103, 20);
                            introPause++;
                            if (introPause == 5) {
                                introPause = 0;
                            }
                        }
                        if (animFrame > 60) {
                            flashSprite.mode = 1;
                            flashSprite.setAction(0);
                            flashSprite.setPosition(64, screenHeight / 2);
                            flashSprite.draw();
                        }
                        offsetY = 16;
                    }
                    // Frames 64–72 move eight tiles along introPaths. Each path stores (x, y)
                    // pairs, so frame f reads indices 2 * (f - 64) and 2 * (f - 64) + 1. Paths
                    // need at least 18 entries.
                    if (animFrame > 63 && animFrame < 73) {
                        int shiftX = 0;
                        int shiftY = 0;
                        // Frames 64 and 65 share the same shift. Frame 72 has no shift and is
                        // drawn at the raw path position.
                        if (animFrame != 64 && animFrame != 65) {
                            if (animFrame == 66) {
                                shiftX = -20;
                                shiftY = -32;
                            } else if (animFrame == 67) {
                                shiftX = -17;
                                shiftY = -37;
                            } else if (animFrame == 68) {
                                shiftX = -17;
                                shiftY = -41;
                            } else if (animFrame == 69) {
                                shiftX = -17;
                                shiftY = -39;
                            } else if (animFrame == 70) {
                                shiftX = -18;
                                shiftY = -44;
                            } else if (animFrame == 71) {
                                shiftX = -20;
                                shiftY = 1;
                            }
                        } else {
                            shiftX = -18;
                            shiftY = -32;
                        }
                        loadImage(44);
                        // The tile id and the path row differ per call (tile 0 uses path 5, tile 6
                        // uses path 2, and so on). Keep each pair together when editing.
                        drawTile(0, introPaths[5][(animFrame - 64) * 2] + shiftX, introPaths[5][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[0][0], tileFrames[0][1], -1, -1);
                        drawTile(1, introPaths[7][(animFrame - 64) * 2] + shiftX, introPaths[7][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[1][0], tileFrames[1][1], -1, -1);
                        drawTile(2, introPaths[3][(animFrame - 64) * 2] + shiftX, introPaths[3][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[2][0], tileFrames[2][1], -1, -1);
                        drawTile(3, introPaths[4][(animFrame - 64) * 2] + shiftX, introPaths[4][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[3][0], tileFrames[3][1], -1, -1);
                        drawTile(6, introPaths[2][(animFrame - 64) * 2] + shiftX, introPaths[2][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[4][0], tileFrames[4][1], -1, -1);
                        drawTile(5, introPaths[0][(animFrame - 64) * 2] + shiftX, introPaths[0][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[5][0], tileFrames[5][1], -1, -1);
                        drawTile(4, introPaths[6][(animFrame - 64) * 2] + shiftX, introPaths[6][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[6][0], tileFrames[6][1], -1, -1);
                        drawTile(7, introPaths[1][(animFrame - 64) * 2] + shiftX, introPaths[1][(animFrame - 64) * 2 + 1] + shiftY,
                                tileFrames[7][0], tileFrames[7][1], -1, -1);
                    }
                    if (introPause == 0) {
                        animFrame++;
                    }
                    // Frame 73 draws nothing new. On the pass that moves past it the intro hands
                    // over to the main menu (state 5), with animFrame reset.
                    if (animFrame > 73) {
                        state = 5;
                        animFrame = 0;
                        stopSound();
                    }
                }
                graphics.setColor(16777215);
                graphics.drawString("\u8df3\u8fc7", 128 - 2 * charSize, screenHeight - charSize, 20);
            }
        }
        if (state == 20) {
            // The pause menu reuses the main menu's static labels, so entry 0 is swapped for this
            // screen and restored at the end of the branch. Skipping the restore would leave the
            // main menu showing the pause text.
            inPauseMenu = true;
            menuLabels[0] = "\u8fd4\u56de";
            loadImage(25);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, screenHeight);
            drawBackground();
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            int[][] positions = {{44, 1}, {84, 23}, {84, 67}, {45, 90}, {7, 69}, {5, 23}};
            for (int item = 0; item < 6; item++) {
                // Entries 1 and 4 are not drawn in the pause menu; only four of the six slots
                // appear.
                if (item != 1 && item != 4) {
                    graphics.setClip(positions[item][0], positions[item][1] + offsetY, 38, 38);
                    if (item != pauseIndex) {
                        // images[25] is a sheet of 38×38 cells. Row = item (y - item * 38); the
                        // highlighted variant is the next column (x - 38). The clip exposes
                        // exactly one cell.
                        graphics.drawImage(images[25], positions[item][0], positions[item][1] - item * 38 + offsetY, 20);
                    } else {
                        graphics.drawImage(images[25], positions[item][0] - 38, positions[item][1] - item * 38 + offsetY, 20);
                    }
                    // (38 - 2 * 12) / 2 = 7 centres a two-glyph label in the 38-pixel button. The
                    // +3 moves it down slightly.
                    drawOutlinedText(graphics, menuLabels[item], positions[item][0] + (38 - 2 * charSize) / 2,
                            positions[item][1] + (38 - 2 * charSize) / 2 + 3 + offsetY, colors[item][0], 0, 20);
                }
            }
            menuLabels[0] = "\u5f00\u59cb";
        }
        if (state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, screenHeight);
            drawBackground();
            int[][] buttonPositions = {{44, 1}, {84, 23}, {84, 67}, {45, 90}, {7, 69}, {5, 23}};
            int[][] linkPositions = {{81, 20}, {102, 59}, {81, 98}, {35, 98}, {13, 59}, {34, 19}};
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            graphics.setClip(6, 40 + offsetY, 108, 50);
            if (images[4] == null) {
                loadImage(4);
            }
            graphics.drawImage(images[4], 2, 40 + offsetY, 20);
            graphics.setClip(0, 0, 128, screenHeight);
            loadImage(25);
            for (int item = 0; item < 6; item++) {
                graphics.setClip(buttonPositions[item][0], buttonPositions[item][1] + offsetY, 38, 38);
                if (item != menuIndex) {
                    graphics.drawImage(images[25], buttonPositions[item][0], buttonPositions[item][1] - item * 38 + offsetY, 20);
                } else {
                    graphics.drawImage(images[25], buttonPositions[item][0] - 38,
                            buttonPositions[item][1] - item * 38 + offsetY, 20);
                }
                drawOutlinedText(graphics, menuLabels[item], buttonPositions[item][0] + (38 - 2 * charSize) / 2,
                        buttonPositions[item][1] + (38 - 2 * charSize) / 2 + 3 + offsetY, colors[item][0], 0, 20);
            }
            for (int item = 0; item < 6; item++) {
                // The connectors next to the selection are item and item - 1. They use the 13×13
                // variant from column 51 of the sheet; all others use the 20×20 variant from
                // column 12.
                if (item != menuIndex && item != menuIndex - 1) {
                    graphics.setClip(linkPositions[item][0], linkPositions[item][1] + offsetY, 20, 20);
                    // The connector row sits at 228 = 6 × 38 in the sheet, just below the six
                    // button rows.
                    graphics.drawImage(images[25], linkPositions[item][0] - 12, linkPositions[item][1] - 228 + offsetY, 20);
                } else {
                    graphics.setClip(linkPositions[item][0], linkPositions[item][1] + offsetY, 13, 13);
                    graphics.drawImage(images[25], linkPositions[item][0] - 51, linkPositions[item][1] - 228 + offsetY, 20);
                }
                // Selection 0 has no item -1, so connector 5 is lit here as well, closing the
                // ring.
                if (menuIndex == 0 && (item == 0 || item == 5)) {
                    graphics.setClip(linkPositions[item][0], linkPositions[item][1] + offsetY, 20, 20);
                    graphics.drawImage(images[25], linkPositions[item][0] - 51, linkPositions[item][1] - 228 + offsetY, 20);
                    graphics.setClip(linkPositions[5][0], linkPositions[5][1] + offsetY + offsetY, 20, 20);
                    graphics.drawImage(images[25], linkPositions[5][0] - 51, linkPositions[5][1] - 228, 20);
                }
            }
        } else {
            if (state == 9) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, screenHeight);
                drawBackground();
                drawTitle(4, 0);
                textBuffer = new StringBuffer();
                textBuffer.append("\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4         \u7248\u672c\uff1a1.0.0\u793a\u4f8b\u79fb\u52a8\u4ee3\u7406\u53d1\u884c\u5ba2\u670d\u7535\u8bdd\uff1a   \uff10\uff10\uff10-\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18    \u5ba2\u670d\uff45\uff4d\uff41\uff49\uff4c\uff1a\uff53\uff55\uff50\uff50\uff4f\uff52\uff54\uff20\uff4d\uff41\uff49\uff4c\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45");
                graphics.setClip(0, 0, 128, screenHeight);
                // The text starts at 70 plus the user's scroll offset. This is recomputed every
                // pass, so only aboutScroll carries state between frames.
                textScroll = 70;
                textScroll += aboutScroll;
                // charsPerLine is narrowed to 8 only for this block and put back to 10 afterwards,
                // because the field is shared with every other drawText call.
                charsPerLine = 8;
                drawText(0, -30 + offsetY, (128 - charsPerLine * charSize) / 2, 40 + offsetY, charsPerLine * charSize,
                        lineHeight * 4, 16777215);
                charsPerLine = 10;
                graphics.setClip(0, 0, 128, screenHeight);
                graphics.drawString("\u8fd4\u56de", 128 - 2 * charSize - 3, screenHeight - charSize - 3, 20);
                return;
            }
            if (state == 7) {
                loadImage(28);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, screenHeight);
                drawBackground();
                drawTitle(5, 0);
                // shift = 40 - 16 = 24 moves the slider art up to match offsetY. The track then
                // spans y 65..115, and the labels at 40 + 16 and 89 + 16 line up with its ends.
                int shift = 40 - offsetY;
                graphics.setColor(65, 65, 65);
                graphics.drawLine(62, 89 - shift, 62, 139 - shift);
                graphics.drawLine(58, 89 - shift, 68, 89 - shift);
                graphics.drawLine(58, 88 - shift, 68, 88 - shift);
                graphics.drawLine(58, 139 - shift, 68, 139 - shift);
                graphics.drawLine(58, 140 - shift, 68, 140 - shift);
                graphics.setColor(125, 125, 125);
                graphics.drawLine(63, 89 - shift, 63, 139 - shift);
                graphics.setColor(153, 153, 153);
                graphics.drawLine(64, 89 - shift, 64, 139 - shift);
                graphics.setColor(35, 128, 3);
                // The knob's top is 90 + volumeLevel - shift. A larger volumeLevel draws it lower
                // on the track. With volumeLevel 11 the knob sits at y 77.
                graphics.fillRect(58, 90 + volumeLevel - shift, 11, 5);
                graphics.setColor(60, 230, 0);
                graphics.fillRect(60, 91 + volumeLevel - shift, 7, 3);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 128, screenHeight);
                graphics.drawString("\u8fd4\u56de", 128 - 2 * charSize - 3, screenHeight - charSize - 3, 20);
                graphics.drawString("\u9ad8", 70, 40 + offsetY, 20);
                graphics.drawString("\u4f4e", 70, 89 + offsetY, 20);
                return;
            }
            if (state == 21) {
                loadImage(25);
                drawMenuBackground();
                graphics.setClip(42, 0, 38, 38);
                graphics.drawImage(images[25], 4, 0, 20);
                drawOutlinedText(graphics, "\u6392\u884c\u699c", 61 + (38 - 2 * charSize) / 2 - 25, 3 + (38 - 2 * charSize) / 2,
                        16762246, 0, 20);
                // characterIds is indexed by characterImage (0..11) and gives the id stored in
                // entry column 0. For example, characterImage 6 maps to 21.
                byte[] characterIds = {0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};
                int highlighted = 0;
                graphics.setClip(0, 0, 128, screenHeight);
                for (int entry = 0; entry < scoreEntries.length; entry++) {
                    // Only the first entry matching the character id, total score and all six name
                    // characters is highlighted. When id and score match, nameBuffer needs at
                    // least six characters, because charAt(0..5) is then evaluated.
                    if (highlighted == 0 && scoreEntries[entry][0] == characterIds[characterImage]
                            && score == scoreEntries[entry][1] * 10000 + scoreEntries[entry][2] * 100 + scoreEntries[entry][3]
                            && scoreEntries[entry][4] == (byte) nameBuffer.charAt(0)
                            && scoreEntries[entry][5] == (byte) nameBuffer.charAt(1)
                            && scoreEntries[entry][6] == (byte) nameBuffer.charAt(2)
                            && scoreEntries[entry][7] == (byte) nameBuffer.charAt(3)
                            && scoreEntries[entry][8] == (byte) nameBuffer.charAt(4)
                            && scoreEntries[entry][9] == (byte) nameBuffer.charAt(5)) {
                        highlighted = 1;
                        // The highlight blinks on a 20-tick cycle: red for tick % 20 in 11..19,
                        // yellow for 0..10.
                        if (tick % 20L > 10L) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(1229508);
                    }
                    // Columns 4..9 hold the six name characters, drawn 10 pixels apart from x 1.
                    for (int letter = 4; letter < 10; letter++) {
                        graphics.drawString(new StringBuffer().append((char) scoreEntries[entry][letter]).append("").toString(),
                                (letter - 4) * 10 + 1, entry * 23 + 34 + offsetY, 20);
                    }
                    graphics.setColor(16777215);
                    // The total is digits × 10000, × 100 and × 1. The first initial entry {0, 0,
                    // 80, 0} shows as 8000.
                    graphics.drawString(new StringBuffer()
                            .append(scoreEntries[entry][1] * 10000 + scoreEntries[entry][2] * 100 + scoreEntries[entry][3])
                            .append("").toString(), 90, 35 + entry * 23 + offsetY, 20);
                }
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u5b9a", 0, screenHeight - charSize, 20);
                return;
            }
            if (state == 19) {
                drawMenuBackground();
                drawOutlinedText(graphics, "\u6700\u540e\u5f97\u5206", 7, 5, 16776960, 0, 20);
                drawOutlinedText(graphics, new StringBuffer().append(score).append("").toString(), 7, 25, 16776960, 0, 20);
                // The portrait is loaded on demand because this screen can be reached without the
                // image being held.
                if (images[characterImage] == null) {
                    loadImage(characterImage);
                }
                graphics.drawImage(images[characterImage], 20, 50, 20);
                graphics.setColor(16777215);
                graphics.drawString("\u786e\u5b9a", 0, screenHeight - charSize, 20);
                // Without name entry, only the score and portrait are shown. The letter grid below
                // exists only for a qualifying score.
                if (!enteringName) {
                    return;
                }
                graphics.setClip(0, 0, 128, screenHeight);
                // letter grid A..Z plus a delete key, nine per row
                for (int code = 65; code < 92; code++) {
                    char letter = (char) code;
                    graphics.setColor(16776960);
                    if (code == 91) {
                        // Key position is derived from the code. For 'K' (75): index 10 gives x =
                        // 10 % 9 * 14 + 2 = 16 and y = 10 / 9 * 14 + 104 = 118. Code 91 is the
                        // 27th key and is drawn as an arrow.
                        graphics.drawString("\u2190", (code - 65) % 9 * 14 + 2, (code - 65) / 9 * 14 + 72 + 32, 20);
                    } else {
                        graphics.drawString(new StringBuffer().append(letter).append("").toString(), (code - 65) % 9 * 14 + 2,
                                (code - 65) / 9 * 14 + 72 + 32, 20);
                    }
                }
                graphics.setColor(65535);
                // nameCursorX and nameCursorY are pixel offsets in 14-pixel steps. The 14×14 box
                // is drawn 2 pixels left of each glyph, which sits at +2.
                graphics.drawRect(nameCursorX, 72 + nameCursorY + 32, 14, 14);
                graphics.setColor(16711680);
                // An empty name ends the branch with nothing further drawn. Otherwise the name is
                // shown and the frame ends.
                if (nameBuffer.length() != 0) {
                    drawOutlinedText(graphics, new StringBuffer().append(nameBuffer.toString()).append("").toString(), 38, 92,
                            16776960, 0, 20);
                    return;
                }
            } else {
                if (state == 18) {
                    loadImage(42);
                    loadImage(46);
                    drawMenuBackground();
                    drawOutlinedText(graphics, "\u9009\u62e9\u89d2\u8272", (128 - 4 * charSize) / 2, 10, 7868780, 16577280, 20);
                    // Each slot gives the x and y of a tile and its tile id in column 2. The same
                    // id indexes characterFrames for the enlarged character drawn at the cursor
                    // slot.
                    int[][] slots = {{3, 45, 6, 7}, {19, 36, 5, 9}, {19, 55, 7, 11}, {35, 46, 3, 10}, {35, 66, 2, 4},
                            {51, 37, 0, 6}, {51, 56, 4, 5}, {68, 47, 1, 8}};
                    for (int slot = 0; slot < slots.length; slot++) {
                        drawTile(slots[slot][2], slots[slot][0] + 15, slots[slot][1] + offsetY, 0, 0, 0, 0);
                    }
                    drawCharacter(slots[characterCursor][2], slots[characterCursor][0] + 10,
                            slots[characterCursor][1] - 3 + offsetY, characterFrames[slots[characterCursor][2]][0],
                            characterFrames[slots[characterCursor][2]][1]);
                    return;
                }
                if (state == 17) {
                    loadImage(21);
                    loadImage(25);
                    drawMenuBackground();
                    int storyShift = 0;
                    int versusShift = 0;
                    int rankingShift = 0;
                    // The selected mode's 38×38 button is drawn from the next sheet column (x -
                    // 38), matching the menu buttons.
                    if (modeCursor == 0) {
                        storyShift = 38;
                    } else if (modeCursor == 1) {
                        versusShift = 38;
                    } else if (modeCursor == 2) {
                        rankingShift = 38;
                    }
                    graphics.drawImage(images[21], -26, 43 + offsetY + 16, 20);
                    graphics.setClip(1, 6, 38, 38);
                    graphics.drawImage(images[25], 1 - storyShift, 6, 20);
                    drawOutlinedText(graphics, "\u6545\u4e8b", 1 + (38 - 2 * charSize) / 2, 6 + (38 - 2 * charSize) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphics, "\u6a21\u5f0f", 1 + (38 - 2 * charSize) / 2, 6 + (38 - 2 * charSize) / 2 + 3 + 8,
                            16762246, 0, 20);
                    graphics.setClip(53, 29, 38, 38);
                    graphics.drawImage(images[25], 53 - versusShift, 29, 20);
                    drawOutlinedText(graphics, "\u7ade\u6280", 53 + (38 - 2 * charSize) / 2, 29 + (38 - 2 * charSize) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphics, "\u6a21\u5f0f", 53 + (38 - 2 * charSize) / 2, 29 + (38 - 2 * charSize) / 2 + 3 + 8,
                            16762246, 0, 20);
                    graphics.setClip(89, 77, 38, 38);
                    graphics.drawImage(images[25], 89 - rankingShift, 77, 20);
                    drawOutlinedText(graphics, "\u67e5\u770b", 89 + (38 - 2 * charSize) / 2, 77 + (38 - 2 * charSize) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphics, "\u6392\u884c", 89 + (38 - 2 * charSize) / 2, 77 + (38 - 2 * charSize) / 2 + 3 + 8,
                            16762246, 0, 20);
                    return;
                }
                if (state == 16) {
                    drawMenuBackground();
                    drawTitle(1, 0);
                    graphics.setClip(0, 0, 128, screenHeight);
                    for (int item = 0; item < 9; item++) {
                        if (item != levelCursor) {
                            graphics.setColor(713461);
                        } else {
                            graphics.setColor(16770048);
                        }
                        // The grey colour is applied after the selection colour, so a locked entry
                        // stays grey even under the cursor. Entries 0..level are open; with level
                        // 1, entries 0 and 1 are lit.
                        if (item > level) {
                            graphics.setColor(6784655);
                        }
                        // The nine names form a 3×3 grid with 45-pixel columns and 30-pixel rows,
                        // starting 40 pixels below offsetY.
                        graphics.drawString(levelNames[item], item % 3 * 45, item / 3 * 30 + 40 + offsetY, 20);
                    }
                } else {
                    if (state == 8) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, screenHeight);
                        drawBackground();
                        drawTitle(2, 0);
                        textBuffer = new StringBuffer();
                        textBuffer.append("\u65b9\u5411\u952e\u4e0a\uff0c\u4e0b\uff0c\u5de6\u53f3\u76f8\u5bf9\u5e94\u6570\u5b57\u952e\uff12\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u5149\u5708\u4e0a\u4e0b\u5de6\u53f3\u76f8\u5e94\u79fb\u52a8       \u5149\u5708\u9009\u4e2d\u7684\uff13\u4e2a\u516d\u8fb9\u5f62\u4e3a\u4e00\u7ec4\u6309\u786e\u5b9a\u952e\u540e\u81ea\u52a8\u8fdb\u884c\u987a\u65f6\u9488\u65cb\u8f6c     \u5f53\u76f8\u90bb\u7684\u6709\uff13\u4e2a\u6216\uff13\u4e2a\u4ee5\u4e0a\u7684\u516d\u8fb9\u5f62\u989c\u8272\u76f8\u540c\u65f6\u5c31\u53ef\u6d88\u9664\u3002      \u6d88\u9664\uff13\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u53ef\u4f7f\u7070\u8272\u65b9\u5757\u5012\u9000\u4e00\u6bb5\u8ddd\u79bb\uff0c\u6d88\u9664\uff14\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u65f6\u53ef\u4f7f\u65b9\u5757\u8fd4\u56de\u8d77\u70b9\u9b54\u6cd5\u74f6\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u53d8\u6210\u77f3\u5934\u4e14\u65e0\u6cd5\u8f6c\u52a8\u70b8\u5f39\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u7206\u70b8\u5bfc\u81f4\u6e38\u620f\u5931\u8d25\u3002 \u6d88\u9664\u4e00\u4e2a\u6994\u5934\u5c31\u53ef\u4ee5\u6d88\u9664\u6240\u6709\u77f3\u5934 \u6c34\u6676\u7403\u53ef\u4ee5\u63a7\u5236\u4efb\u610f\u89d2\u5ea6\u65cb\u8f6c\uff0c\u6309\uff10\u952e\u53ef\u4ee5\u987a\u65f6\u9488\u65cb\u8f6c\u6c34\u6676\u7403\u5468\u56f4\u76846\u4e2a\u516d\u53d8\u5f62\u4e00\u6b21\u3002  \u5185\u6709\u5706\u5708\u7684\u516d\u53d8\u5f62\u968f\u7740\u6d88\u9664\u7684\u6b21\u6570\u800c\u989c\u8272\u4e0d\u65ad\u52a0\u6df1\uff0c\u5f53\u6700\u6df1\u989c\u8272\u7684\uff13\u4e2a\u5706\u5708\u8fde\u5230\u4e00\u8d77\u6d88\u9664\u65f6\u4f1a\u6709\u53cd\u8d25\u4e3a\u80dc\u7684\u673a\u4f1a");
                        graphics.setClip(0, 0, 128, screenHeight);
                        textScroll = 70;
                        textScroll += helpScroll;
                        charsPerLine = 8;
                        drawText(0, -30 + offsetY, (128 - charsPerLine * charSize) / 2, 40 + offsetY,
                                charsPerLine * charSize, lineHeight * 4, 16777215);
                        charsPerLine = 10;
                        graphics.setClip(0, 0, 128, screenHeight);
                        graphics.drawString("\u8fd4\u56de", 128 - 2 * charSize - 3, screenHeight - charSize - 3, 20);
                        return;
                    }
                    if (state == 12) {
                        frameInterval = 30L;
                        if (levelCleared) {
                            heroSprite.setAction(0);
                            progressX = 8;
                            progressY = 134;
                            enemyX = 118;
                            enemyY = 134;
                            loadImage(characterImage);
                            loadImage(21);
                            // After level 9 this dialogue never runs. That level goes to state 11
                            // instead, as set in the gameplay branch.
                            if (level != 9) {
                                graphics.setClip(0, 0, 128, screenHeight);
                                drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                                drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                                backdropSprite.mode = 1;
                                backdropSprite.draw();
                                graphics.setColor(0);
                                // The curtains open 15 pixels per pass from the middle. The top
                                // bar's height is clamped at 0 and the bottom bar's start at
                                // screenHeight.
                                graphics.fillRect(0, 0, 128, Math.max(0, screenHeight / 2 - animFrame * 15));
                                if (animFrame > 4) {
                                    // The portrait enters from the left 20 pixels per pass from
                                    // frame 5. It stops at the centre shifted left by
                                    // portraitShift.
                                    graphics.drawImage(images[characterImage],
                                            Math.min((128 - images[characterImage].getWidth()) / 2 - portraitShift,
                                            -images[characterImage].getWidth() + (animFrame - 4) * 20), 32, 20);
                                }
                                // animFrame advances only every textSpeed ticks. Level 7 slows to
                                // one step in six between frames 11 and 25, giving its longer
                                // lines more time.
                                int textSpeed = 1;
                                graphics.setClip(0, 0, 128, screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, Math.min(screenHeight, screenHeight / 2 + animFrame * 15), 128,
                                        screenHeight / 2);
                                if (level == 1) {
                                    dialogueEnd = 25;
                                    // The portraitShift set here is read by the portrait draw
                                    // above on the next pass, not this one.
                                    portraitShift = 0;
                                    drawDialogue(11, 18, 1,
                                            "\u8c22\u8c22\u4f60\u6551\u4e86\u6211\uff0c\u6211\u7684\u5c0f\u5e05\u54e5  ");
                                    drawDialogue(16, 25, 1,
                                            "\u60f3\u8981\u4ec0\u4e48\u5956\u8d4f\uff1f\u6765\u4e2a\u543b\u600e\u4e48\u6837\uff1f");
                                } else if (level == 2) {
                                    dialogueEnd = 25;
                                    portraitShift = 0;
                                    drawDialogue(11, 18, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                                    drawDialogue(16, 25, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                                } else if (level == 3) {
                                    dialogueEnd = 25;
                                    portraitShift = 25;
                                    drawDialogue(11, 18, 1,
                                            "\u5582\uff01\u8fd9\u4f4d\u5927\u53d4\uff0c\u5feb\u79bb\u5f00\u8fd9\u91cc\uff0c ");
                                    drawDialogue(16, 25, 1, "\u5f88\u5371\u9669\u7684\uff01");
                                } else if (level == 4) {
                                    frameInterval = 180L;
                                    dialogueEnd = 25;
                                    portraitShift = 25;
                                    drawDialogue(11, 18, 1,
                                            "\u6df7\u86cb\u5ef6\u65af\u522b\u60f3\u6e9c\u505a\u4e2a\u4e86\u65ad\u5427\uff01 ");
                                    drawDialogue(16, 25, 1,
                                            "\u55ef\uff1f\u4f60\u6123\u7740\u5e72\u561b\u8fd8\u4e0d\u5feb\u6765\u5e2e\u5fd9");
                                } else if (level == 5) {
                                    dialogueEnd = 25;
                                    portraitShift = 25;
                                    drawDialogue(11, 18, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                                    drawDialogue(16, 25, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                                } else if (level == 6) {
                                    dialogueEnd = 25;
                                    portraitShift = 25;
                                    drawDialogue(11, 18, 1,
                                            "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                                    drawDialogue(16, 25, 1,
                                            "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                                } else if (level == 7) {
                                    if (animFrame > 10 && animFrame < 26) {
                                        textSpeed = 6;
                                    }
                                    dialogueEnd = 25;
                                    portraitShift = 25;
                                    drawDialogue(11, 14, 1,
                                            "\u4e00\u4e2a\u4f53\u79ef\u4e3a50\u7acb\u65b9\u5398\u7c73\u7684\u76ae\u7403");
                                    drawDialogue(13, 16, 1, "\u5bc6\u5ea6\u4e3a0.6\u4e58\u4ee510\u76843\u6b21\u65b9");
                                    drawDialogue(15, 18, 1,
                                            "\u5343\u514b\u6bcf\u7acb\u65b9\u7c73,\u5b83\u6d6e\u5728\u6db2\u4f53\u4e2d\u6709");
                                    drawDialogue(17, 20, 1,
                                            "\u4e00\u534a\u4f53\u79ef\u9732\u51fa,\u90a3\u4f60\u77e5\u4e0d\u77e5\u9053\u8fd9");
                                    drawDialogue(19, 25, 1, "\u4e2a\u6db2\u4f53\u7684\u5bc6\u5ea6\u662f\u591a\u5927\u5462\uff1f");
                                } else if (level == 8) {
                                    dialogueEnd = 25;
                                    portraitShift = 10;
                                    drawDialogue(11, 18, 1,
                                            "\u54a6\uff1f\u6211\u7761\u8fc7\u5934\u4e86\u5417\uff1f\u65e9\u996d\u65f6\u95f4\u8fc7");
                                    drawDialogue(16, 25, 1, "\u4e86\u5417\uff1f");
                                }
                                // `tick % 1` is always 0, so with textSpeed 1 animFrame advances
                                // every pass.
                                if (tick % textSpeed == 0L) {
                                    animFrame++;
                                }
                                // Once animFrame reaches dialogueEnd (25) the confirm prompt
                                // appears and the frame ends. animFrame keeps rising only while
                                // below that limit.
                                if (animFrame >= dialogueEnd) {
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u786e\u5b9a", 0, screenHeight - charSize, 20);
                                    return;
                                }
                            }
                        } else {
                            loadImage(characterImage);
                            graphics.setClip(0, 0, 128, screenHeight);
                            drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                            drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                            backdropSprite.mode = 2;
                            backdropSprite.setAction(0);
                            backdropSprite.setPosition(64, screenHeight / 2);
                            backdropSprite.draw();
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 26);
                            // Entry animation: the portrait slides in 20 pixels per pass from
                            // off-screen left and stops when centred.
                            graphics.drawImage(images[characterImage],
                                    Math.min((128 - images[characterImage].getWidth()) / 2,
                                    -images[characterImage].getWidth() + animFrame * 20), 30, 20);
                            graphics.fillRect(0, screenHeight - 26, 128, screenHeight / 2);
                            // Frames 10–11 show the start sprite. Its sequence is chosen once, at
                            // frame 10: sequence 1 in story mode, sequence 0 in arcade mode.
                            if (animFrame >= 10 && animFrame < 12) {
                                startSprite.mode = 1;
                                if (animFrame == 10) {
                                    if (!arcadeMode) {
                                        startSprite.setSequence(1, 0);
                                    } else {
                                        startSprite.setSequence(0, 0);
                                    }
                                }
                                startSprite.setPosition(64, screenHeight / 2);
                                startSprite.draw();
                            }
                            if (animFrame >= 12 && animFrame < 18) {
                                heroSprite.mode = 1;
                                if (animFrame == 12) {
                                    heroSprite.setSequence(1, 0);
                                }
                                heroSprite.setPosition(64, screenHeight / 2);
                                heroSprite.draw();
                            }
                            animFrame++;
                            // After 19 passes, play begins: state 1 with levelStarting set.
                            // timeMark records the tick so that elapsed time counts from here.
                            if (animFrame >= 19) {
                                heroSprite.setAction(0);
                                animFrame = 0;
                                state = 1;
                                stopSound();
                                timeMark = tick;
                                levelStarting = true;
                                warningActive = false;
                                warningTimer = 0;
                                // The hint animation is only queued in story mode. The arcade HUD
                                // has no enemy bar to point at.
                                if (!arcadeMode) {
                                    showHint = true;
                                }
                                heroSprite.setSequence(0, 0);
                                hintFrame = 0;
                                return;
                            }
                        }
                    } else if (state == 1) {
                        // gameplay
                        graphics.setClip(0, 0, 128, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, screenHeight);
                        // The level intro resets every round flag before the board exists, so
                        // nothing from the previous level leaks into the first gameplay frame.
                        if (levelIntro) {
                            roundState = 0;
                            movesLeft = 6;
                            comboCount = 0;
                            rotatingSmall = false;
                            rotatingLarge = false;
                            dropping = false;
                            refilling = false;
                            gameOver = false;
                            levelCleared = false;
                            warningActive = false;
                            warningTimer = 0;
                            pendingBonus = false;
                            stonesPresent = false;
                            crystalSpawned = false;
                            columnsEntering = true;
                            frameInterval = 30L;
                            loadImage(21);
                            loadImage(23);
                            drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                            drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                            backdropSprite.mode = 2;
                            backdropSprite.setAction(0);
                            backdropSprite.setPosition(64, screenHeight / 2);
                            backdropSprite.draw();
                            // lastLevel records which level this intro was built for.
                            lastLevel = level;
                            if (animFrame > 4) {
                                graphics.setClip(0, 0, 128, screenHeight / 2);
                                // Both images slide 20 pixels per pass from frame 5 and stop at
                                // frame 11.
                                graphics.drawImage(images[23], 128 - (Math.min(animFrame, 11) - 4) * 20, 0, 20);
                                graphics.setClip(0, screenHeight / 2, 128, screenHeight / 2);
                                graphics.drawImage(images[21], -images[21].getWidth() + (Math.min(animFrame, 11) - 4) * 20,
                                        screenHeight / 2, 20);
                            }
                            // Levels 1 and 9 have a shorter banner lead of 10 frames; the others
                            // use 17. The intro then ends at frame 40 or 33 respectively.
                            int bannerDelay = 10;
                            if (level != 1 && level != 9) {
                                bannerDelay = 17;
                            }
                            if (animFrame > 35 - bannerDelay) {
                                // The banner enters from the right at 25 pixels per pass and stops
                                // at x 6. With bannerDelay 17 it first shows at frame 19, at x =
                                // 128 - (19 - 18) * 25 = 103.
                                drawLevelBanner(Math.max(6, 128 - (animFrame - 35 + bannerDelay) * 25), (screenHeight - 36) / 2,
                                        level);
                            }
                            animFrame++;
                            if (animFrame == 50 - bannerDelay) {
                                animFrame = 0;
                                levelIntro = false;
                                showingStory = true;
                                if (level == 1) {
                                    animFrame = 0;
                                }
                                stopSound();
                            }
                            // animFrame was just raised from 0, so this per-level setup runs
                            // exactly once, on the first intro pass. It must stay after the
                            // increment.
                            if (animFrame == 1) {
                                // Each level sets its portrait, its number of colours (4 on level
                                // 1, up to 8 on level 9) and the enemy's step size. The board is
                                // rebuilt with that colour count.
                                timerActive = true;
                                if (level == 1) {
                                    characterImage = 6;
                                    colorCount = 4;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 2) {
                                    characterImage = 8;
                                    colorCount = 5;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 3) {
                                    characterImage = 4;
                                    colorCount = 6;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 4) {
                                    characterImage = 10;
                                    colorCount = 6;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 5) {
                                    characterImage = 5;
                                    colorCount = 6;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 6) {
                                    characterImage = 9;
                                    colorCount = 6;
                                    initBoard();
                                    // Level 6 moves the enemy 9 pixels per step instead of 3. It
                                    // reaches the limit in 6 steps instead of 17.
                                    enemySpeed = 9;
                                } else if (level == 7) {
                                    characterImage = 7;
                                    colorCount = 7;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 8) {
                                    characterImage = 11;
                                    colorCount = 7;
                                    initBoard();
                                    enemySpeed = 3;
                                } else if (level == 9) {
                                    characterImage = 8;
                                    colorCount = 8;
                                    initBoard();
                                    enemySpeed = 3;
                                }
                                // Both bars restart from their outer ends: progress at 8, enemy at
                                // 118.
                                progressX = 8;
                                progressY = 134;
                                enemyX = 118;
                                enemyY = 134;
                                pushStep = 5;
                            }
                            graphics.setColor(16777215);
                            graphics.drawString("\u8df3\u8fc7", 128 - 2 * charSize, screenHeight - charSize, 20);
                            return;
                        }
                        if (showingStory) {
                            // offsetY is 32 only while the story screen draws and is restored to
                            // 16 before the return below.
                            offsetY = 32;
                            frameInterval = 30L;
                            graphics.setClip(0, 0, 128, screenHeight);
                            drawBands(true, 0, 10, 58, 0, screenHeight / 2, 3, graphics);
                            drawBands(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphics);
                            backdropSprite.mode = 1;
                            backdropSprite.draw();
                            if (level != 9) {
                                loadImage(characterImage);
                            } else {
                                loadImage(21);
                            }
                            // Rows are indexed by level 1..9 and only column 2 is read here. Row 0
                            // is empty, so level 0 would throw.
                            int[][] portraitOffsets = {new int[0], {-48, -108, 120}, {-48, -108, 120}, {-48, -108, 150},
                                    {-48, -117, 120}, {-48, -117, 120}, {-48, -108, 120}, {-48, -108, 120},
                                    {-48, -108, 120}, {-48, -108, 200}};
                            if (animFrame > 0 && level != 9) {
                                // The portrait slides in 20 pixels per pass and stops 20 pixels
                                // right of 128 - portraitOffsets[level][2]. For offset 120 it
                                // stops at x 28.
                                graphics.drawImage(images[characterImage],
                                        Math.max(128 - portraitOffsets[level][2] + 20, 128 - animFrame * 20), 0 + offsetY, 20);
                            } else if (level == 9) {
                                graphics.drawImage(images[21], Math.max(128 - portraitOffsets[level][2] + 50, 128 - animFrame * 20),
                                        0 + offsetY, 20);
                            }
                            if (animFrame > 7) {
                                graphics.setClip(0, 0, 128, screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(3, 89 + offsetY, 122, 38);
                                graphics.setColor(0, 198, 221);
                                graphics.drawRect(3, 89 + offsetY, 122, 38);
                                textScroll = 123;
                            }
                            if (animFrame > 7) {
                                charsPerLine = 8;
                                textScroll = 0;
                                textBuffer = new StringBuffer();
                                textBuffer.append(storyTexts[level]);
                                drawText(1, 92 + offsetY, 0, 0, 128, screenHeight, 16776960);
                                charsPerLine = 10;
                            }
                            animFrame++;
                            // The story screen lasts 100 passes, after which play starts.
                            if (animFrame >= 100) {
                                animFrame = 0;
                                showingStory = false;
                                stopSound();
                            }
                            graphics.setColor(16777215);
                            graphics.drawString("\u8df3\u8fc7", 128 - 2 * charSize, screenHeight - charSize, 20);
                            offsetY = 16;
                            return;
                        }
                        // These images are requested on every gameplay pass, so anything released
                        // elsewhere comes back before the board draws.
                        loadImage(39);
                        loadImage(50);
                        loadImage(40);
                        loadImage(44);
                        loadImage(43);
                        loadImage(42);
                        loadImage(41);
                        loadImage(46);
                        loadImage(45);
                        frameInterval = 15L;
                        if (refilling && comboCount > 0) {
                            timeMark = tick;
                        }
                        graphics.setClip(0, 0, 128, screenHeight);
                        drawBackground();
                        if (debug) {
                            System.out.println("\u5f00\u59cb\u7ed8\u5236");
                        }
                        int unusedFirst = 0;
                        int unusedSecond = 0;
                        // a crystal (28) in the selection turns the surrounding ring
                        if (board[selection[0][0]][selection[0][1]] != 28 && board[selection[1][0]][selection[1][1]] != 28
                                && board[selection[2][0]][selection[2][1]] != 28) {
                            crystalSelectable = false;
                        } else {
                            int unusedThird = 0;
                            if (debug) {
                                System.out.println("\u9009\u5b9a\u4e03\u4e2a\u4e00\u7ec4");
                            }
                            int crystalCol;
                            int crystalRow;
                            if (board[selection[0][0]][selection[0][1]] == 28) {
                                crystalCol = selection[0][0];
                                crystalRow = selection[0][1];
                                // Crystal pixel position: x = col * 24 - 24 and y = row * 14 - 26.
                                // For col 3, row 5 this gives (48, 44). centerCol and centerRow
                                // below invert it.
                                crystalX = 0 + selection[0][0] * 24 - 24;
                                crystalY = 2 + selection[0][1] * 14 - 28;
                            } else if (board[selection[1][0]][selection[1][1]] == 28) {
                                crystalCol = selection[1][0];
                                crystalRow = selection[1][1];
                                crystalX = 0 + selection[1][0] * 24 - 24;
                                crystalY = 2 + selection[1][1] * 14 - 28;
                            } else {
                                crystalCol = selection[2][0];
                                crystalRow = selection[2][1];
                                crystalX = 0 + selection[2][0] * 24 - 24;
                                crystalY = 2 + selection[2][1] * 14 - 28;
                            }
                            // The bounds limit the crystal to columns 1..5 and rows 2..8. That
                            // keeps all six neighbours (col, row ± 2) and (col ± 1, row ± 1)
                            // inside the board before they are indexed. Outside those bounds,
                            // crystalSelectable keeps its previous value.
                            if (crystalY >= 0 && crystalY <= 86 && crystalX >= 0 && crystalX <= 96) {
                                // Any neighbour holding 38 blocks the ring turn.
                                if (board[crystalCol][crystalRow - 2] != 38 && board[crystalCol][crystalRow + 2] != 38
                                        && board[crystalCol - 1][crystalRow - 1] != 38
                                        && board[crystalCol - 1][crystalRow + 1] != 38
                                        && board[crystalCol + 1][crystalRow - 1] != 38
                                        && board[crystalCol + 1][crystalRow + 1] != 38) {
                                    crystalSelectable = true;
                                } else {
                                    crystalSelectable = false;
                                }
                            }
                        }
                        int gapCount = 0;
                        // Cells [1][1], [3][1] and [5][1] still in 10..19 are settled at once by
                        // subtracting 10, but only when no other cell on the board is in 9..19.
                        if (board[1][1] > 9 && board[1][1] < 20 || board[3][1] > 9 && board[3][1] < 20
                                || board[5][1] > 9 && board[5][1] < 20) {
                            int foundOther = 0;
                            for (int col = 0; col < board.length; col++) {
                                for (int row = 0; row < board[col].length; row++) {
                                    if ((col != 1 || row != 1) && (col != 3 || row != 1) && (col != 5 || row != 1)
                                            && board[col][row] >= 9 && board[col][row] < 20) {
                                        foundOther = 1;
                                        break;
                                    }
                                }
                                if (foundOther != 0) {
                                    break;
                                }
                            }
                            if (board[1][1] > 9 && board[1][1] < 20 && foundOther == 0) {
                                board[1][1] -= 10;
                            }
                            if (board[3][1] > 9 && board[3][1] < 20 && foundOther == 0) {
                                board[3][1] -= 10;
                            }
                            if (board[5][1] > 9 && board[5][1] < 20 && foundOther == 0) {
                                board[5][1] -= 10;
                            }
                        }
                        if (dropping) {
                            if (debug) {
                                System.out.println("\u4e0b\u964d\u4e3a\u771f");
                            }
                            dropFlag = false;
                            int stillDropping = 0;
                            int stonesFound = 0;
                            hasMarkedTiles = false;
                            // This scan also refreshes stonesPresent (off when no 40..57 cell
                            // exists) and hasMarkedTiles (any 20..37 cell other than 28). The move
                            // check at the end of the frame relies on the latter.
                            for (int col = 0; col < board.length; col++) {
                                for (int row = 0; row < board[col].length; row++) {
                                    if (board[col][row] > 39 && board[col][row] < 58) {
                                        stonesFound = 1;
                                    } else if (board[col][row] > 19 && board[col][row] < 38 && board[col][row] != 28
                                            && !hasMarkedTiles) {
                                        hasMarkedTiles = true;
                                    }
                                    // A cell holding 9 means the drop is not finished. -1 cells
                                    // are outside the grid and are ignored.
                                    if (board[col][row] != -1) {
                                        if (board[col][row] == 9) {
                                            stillDropping = 1;
                                        }
                                        // dropInit is set elsewhere and cleared below after one
                                        // scan. Fall distances are therefore measured only once,
                                        // when the drop begins.
                                        if (dropInit) {
                                            if (debug) {
                                                System.out.println("\u4e0b\u964d\u521d\u59cb\u5316");
                                            }
                                            // A cell falls when some same-parity cell 2, 4, ...,
                                            // 10 rows below it holds 9. The bound 11 - col % 2
                                            // gives even columns rows 0..10 and odd columns rows
                                            // up to 9.
                                            if (row + 2 < 11 - col % 2 && board[col][row + 2] == 9 && board[col][row] != 9
                                                    || row + 4 < 11 - col % 2 && board[col][row + 4] == 9 && board[col][row] != 9
                                                    || row + 6 < 11 - col % 2 && board[col][row + 6] == 9 && board[col][row] != 9
                                                    || row + 8 < 11 - col % 2 && board[col][row + 8] == 9 && board[col][row] != 9
                                                    || row + 10 < 11 - col % 2 && board[col][row + 10] == 9
                                                    && board[col][row] != 9) {
                                                dropInfo[col][row][0] = col;
                                                dropInfo[col][row][1] = row;
                                                // The fall distance counts every 9 below the cell.
                                                // Each counted cell is 20 pixels, so two gaps below
                                                // mean a 40-pixel fall.
                                                if (row + 1 < board[col].length) {
                                                    for (int k = row + 1; k < board[col].length; k++) {
                                                        if (board[col][k] == 9) {
                                                            gapCount++;
                                                        }
                                                    }
                                                }
                                                dropInfo[col][row][2] = gapCount;
                                                dropTargets[col][row][2] = gapCount;
                                                // gapCount is a method-wide accumulator and must be
                                                // zeroed after each cell, or counts would add up
                                                // across cells.
                                                gapCount = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            if (stonesFound == 0) {
                                stonesPresent = false;
                            }
                            dropInit = false;
                            // With no 9 left the drop is over. Refill and match checks are
                            // requested for the following passes, and all fall targets are
                            // cleared.
                            if (stillDropping == 0) {
                                if (debug) {
                                    System.out.println("\u4e0b\u964d\u7ed3\u675f");
                                }
                                dropping = false;
                                showRisingTiles = false;
                                chainLevel = 0;
                                checkRefill = true;
                                recheckMatches = true;
                                rotatingSmall = false;
                                rotatingLarge = false;
                                // dropTargets is cleared using dropInfo's shape, so both arrays
                                // must have the same dimensions.
                                for (int col = 0; col < dropInfo.length; col++) {
                                    for (int row = 0; row < dropInfo[col].length; row++) {
                                        for (int k = 0; k < dropInfo[col][row].length; k++) {
                                            dropTargets[col][row][k] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // Only when nothing moves: any cell in 10..19 starts the refill phase. The
                        // search stops at the first hit, and checkRefill is consumed either way.
                        if (!dropping && !rotatingSmall && !rotatingLarge && checkRefill) {
                            int searching = 1;
                            for (int col = 0; col < board.length && searching != 0; col++) {
                                int row = 0;
                                while (row < board[col].length) {
                                    if (board[col][row] <= 9 || board[col][row] >= 20) {
                                        row++;
                                        continue;
                                    }
                                    refilling = true;
                                    if (debug) {
                                        System.out.println("\u6dfb\u52a0\u4e3a\u771f");
                                    }
                                    searching = 0;
                                    break;
                                }
                            }
                            checkRefill = false;
                        }
                        // The refill phase ends once no cell is in 10..19. At that point
                        // specialCount is recounted from cells in 60..68 and refillDone is set,
                        // which gates the move check and the level-clear test.
                        if (refilling && !dropping) {
                            int busy = 0;
                            int[] markedCols = {-1, -1, -1, -1, -1};
                            int[] markedRows = {-1, -1, -1, -1, -1};
                            for (int col = 0; col < board.length && busy == 0; col++) {
                                for (int row = 0; row < board[col].length; row++) {
                                    if (board[col][row] > 9 && board[col][row] < 20) {
                                        busy = 1;
                                        if (debug) {
                                            System.out.println("\u6dfb\u52a0\u8fdb\u884c\u4e2d");
                                        }
                                    }
                                }
                            }
                            if (busy == 0) {
                                if (debug) {
                                    System.out.println("\u6dfb\u52a0\u7ed3\u675f");
                                }
                                specialCount = 0;
                                for (int col = 0; col < board.length && busy == 0; col++) {
                                    for (int row = 0; row < board[col].length; row++) {
                                        if (board[col][row] > 19 && board[col][row] < 28) {
                                            for (int k = 0; k < markedCols.length; k++) {
                                                if (markedCols[k] == -1) {
                                                    markedCols[k] = col;
                                                    markedRows[k] = row;
                                                    break;
                                                }
                                            }
                                        }
                                        if (board[col][row] > 59 && board[col][row] < 69) {
                                            specialCount++;
                                        }
                                    }
                                }
                                refilling = false;
                                refillDone = true;
                            }
                        }
                        graphics.setClip(0, 0, 128, screenHeight);
                        // During the first four frames of a pass sequence, the enemy steps left by
                        // enemySpeed on ticks where tick % 40 == 1, if the board is idle. With
                        // speed 3 it takes 17 steps, or 680 ticks, to go from 118 to 67.
                        if (timerActive && animFrame < 4) {
                            if (!warningActive && tick % 40L == 1L && !gameOver && !rotatingSmall && !rotatingLarge
                                    && !dropping && !refilling && !levelCleared) {
                                enemyX -= enemySpeed;
                            }
                            // 67 is the right edge of the middle marker (60..66) and the enemy
                            // bar's lower limit. Reaching it while idle ends the game below.
                            if (enemyX <= 67) {
                                enemyX = 67;
                            }
                        }
                        if (!arcadeMode && !gameOver) {
                            spriteOffsetY = 25;
                            graphics.setClip(0, 0, 128, screenHeight);
                            graphics.setColor(85, 229, 250);
                            // The HUD has two 53-pixel bars flanking a centre box at x 60.
                            // Progress grows right from 8 toward 60; the enemy grows left from 118
                            // toward 67.
                            graphics.drawRect(1, 121 + spriteOffsetY, 6, 6);
                            graphics.drawRect(60, 121 + spriteOffsetY, 6, 6);
                            graphics.drawRect(119, 121 + spriteOffsetY, 6, 6);
                            graphics.drawRect(7, 121 + spriteOffsetY, 53, 6);
                            graphics.drawRect(66, 121 + spriteOffsetY, 53, 6);
                            graphics.setColor(0, 227, 94);
                            graphics.fillRect(2, 122 + spriteOffsetY, 5, 5);
                            graphics.setColor(223, 12, 59);
                            graphics.fillRect(61, 122 + spriteOffsetY, 5, 5);
                            graphics.setColor(141, 128, 144);
                            graphics.fillRect(120, 122 + spriteOffsetY, 5, 5);
                            graphics.setColor(183, 255, 176);
                            graphics.drawLine(8, 122 + spriteOffsetY, progressX, 122 + spriteOffsetY);
                            graphics.setColor(22, 226, 0);
                            graphics.drawLine(8, 123 + spriteOffsetY, progressX, 123 + spriteOffsetY);
                            graphics.drawLine(8, 124 + spriteOffsetY, progressX, 124 + spriteOffsetY);
                            graphics.drawLine(8, 125 + spriteOffsetY, progressX, 125 + spriteOffsetY);
                            graphics.setColor(0, 117, 26);
                            graphics.drawLine(8, 126 + spriteOffsetY, progressX, 126 + spriteOffsetY);
                            graphics.setColor(192, 183, 194);
                            graphics.drawLine(enemyX, 122 + spriteOffsetY, 118, 122 + spriteOffsetY);
                            graphics.setColor(141, 128, 144);
                            graphics.drawLine(enemyX, 123 + spriteOffsetY, 118, 123 + spriteOffsetY);
                            graphics.drawLine(enemyX, 124 + spriteOffsetY, 118, 124 + spriteOffsetY);
                            graphics.drawLine(enemyX, 125 + spriteOffsetY, 118, 125 + spriteOffsetY);
                            graphics.setColor(97, 84, 100);
                            graphics.drawLine(enemyX, 126 + spriteOffsetY, 118, 126 + spriteOffsetY);
                            graphics.setClip(0, 0, 128, screenHeight);
                            // spriteOffsetY is 25 only for the HUD. It is set back to 16 because
                            // the clear effect and hero sprite use it later.
                            spriteOffsetY = 16;
                        }
                        // Losing is only declared while the board is idle, so a match in flight
                        // can still push the enemy back.
                        if (enemyX <= 67 && timerActive && !rotatingSmall && !rotatingLarge && !dropping && !refilling) {
                            gameOver = true;
                        }
                        if (gameOver) {
                            // Frames 0–3 jolt the board 4 pixels up and down. Frames 4–6 set the
                            // offset to 300, which pushes every tile drawn with shakeOffset
                            // off-screen, and show the flash. The offset is left at 300
                            // afterwards.
                            if (animFrame == 0) {
                                shakeOffset = 4;
                            } else if (animFrame == 1) {
                                shakeOffset = 0;
                            } else if (animFrame == 2) {
                                shakeOffset = 4;
                            } else if (animFrame == 3) {
                                shakeOffset = 0;
                            } else if (animFrame > 3 && animFrame < 7) {
                                shakeOffset = 300;
                                flashSprite.mode = 1;
                                flashSprite.setAction(0);
                                flashSprite.setPosition(64, screenHeight / 2);
                                flashSprite.draw();
                            }
                            if (animFrame > 6) {
                                loadImage(23);
                                loadImage(38);
                                // The result images slide in from frame 7 and stop at frame 16.
                                // Only the top half of images[38] is shown through the clip.
                                graphics.drawImage(images[23], 128 - (Math.min(animFrame, 16) - 6) * 15, 45, 20);
                                graphics.setColor(0);
                                graphics.setClip((128 - images[38].getWidth()) / 2, 10, images[38].getWidth(),
                                        images[38].getHeight() / 2);
                                graphics.drawImage(images[38], (128 - images[38].getWidth()) / 2, 10, 20);
                            }
                            animFrame++;
                            // The two softkey labels appear only after the animation finishes at
                            // frame 17.
                            if (animFrame > 16) {
                                graphics.setClip(0, 0, 128, screenHeight);
                                graphics.setColor(16777215);
                                graphics.drawString("\u83dc\u5355", 0, screenHeight - charSize, 20);
                                graphics.setColor(16777215);
                                graphics.drawString("\u7ee7\u7eed", 128 - 2 * charSize, screenHeight - charSize, 20);
                            }
                        }
                        if (warningActive && !gameOver && !arcadeMode) {
                            graphics.setClip(0, 0, 128, screenHeight);
                            // The warning counts down one per pass while warningTimer is 10 or
                            // more, then one per 5 ticks. At 0 it switches off on the next tick
                            // divisible by 3.
                            if (warningTimer == 0 && tick % 3L == 0L) {
                                warningActive = false;
                            } else if (warningTimer >= 10) {
                                warningTimer--;
                            } else if (tick % 5L == 0L) {
                                warningTimer--;
                            }
                        }
                        // clearFrame is 2 on exactly one pass per clear cycle, because the cycle
                        // resets on the next pass. The push is therefore applied once per clear.
                        // For example, 5 cleared cells gives pushStep 5 / 2 + 1 = 3 pixels.
                        if (clearFrame == 2) {
                            pushPending = true;
                            pushStep = clearedCount / 2 + 1;
                        }
                        if (pushPending && clearFrame == 2 && !arcadeMode) {
                            progressX += pushStep;
                            pushPending = false;
                        }
                        if (!arcadeMode) {
                            // In story mode the arcade time bar is pinned at its start, so
                            // switching modes never inherits a drained bar.
                            timeBarX = 123;
                            timeBarY = 122;
                        } else {
                            // The arcade bar drains one pixel per 10 ticks from 123. Reaching 103
                            // takes 20 steps, or 200 ticks.
                            if (tick % 10L == 0L) {
                                timeBarX--;
                            }
                            graphics.setClip(0, 0, 128, screenHeight);
                            graphics.setColor(85, 226, 250);
                            graphics.drawRect(5, 122 + offsetY, 118, 10);
                            graphics.setColor(192, 183, 194);
                            graphics.drawLine(timeBarX, 123 + offsetY, 122, 123 + offsetY);
                            graphics.drawLine(timeBarX, 124 + offsetY, 122, 124 + offsetY);
                            graphics.setColor(141, 128, 144);
                            graphics.drawLine(timeBarX, 125 + offsetY, 122, 125 + offsetY);
                            graphics.drawLine(timeBarX, 126 + offsetY, 122, 126 + offsetY);
                            graphics.drawLine(timeBarX, 127 + offsetY, 122, 127 + offsetY);
                            graphics.drawLine(timeBarX, 128 + offsetY, 122, 128 + offsetY);
                            graphics.setColor(97, 84, 100);
                            graphics.drawLine(timeBarX, 129 + offsetY, 122, 129 + offsetY);
                            graphics.drawLine(timeBarX, 130 + offsetY, 122, 130 + offsetY);
                            // The colour count rises as the bar drains: 5 down to 104, 6 down to
                            // 73, 7 down to 42, 8 down to 11. Between 6 and 10 the count is
                            // unchanged. At 5 or below the round ends.
                            if (timeBarX <= 5) {
                                timeBarX = 5;
                                if (!rotatingLarge && !rotatingSmall && !dropping && !refilling && refillDone && !gameOver
                                        && !columnsEntering) {
                                    animFrame++;
                                    // 400 is Player.STARTED. The score screen waits until that
                                    // sound has stopped, the hero animation has reached frame 5
                                    // and more than 20 idle passes have gone by.
                                    if (heroSprite.frame == 5 && levelCleared && players[11].getState() != 400 && animFrame > 20) {
                                        state = 19;
                                        stopSound();
                                        // Stored scores replace the built-in table only if they
                                        // exist; otherwise the initial table is compared.
                                        if (hasStoredScores()) {
                                            loadScores();
                                        }
                                        // Entry 3 holds the lowest score (the initial table is
                                        // 8000, 6000, 4000, 2000). Name entry opens only for a
                                        // strictly higher score.
                                        if (score > scoreEntries[3][1] * 10000 + scoreEntries[3][2] * 100 + scoreEntries[3][3]) {
                                            enteringName = true;
                                        }
                                        animFrame = 0;
                                        return;
                                    }
                                    // levelCleared is set after the transition test, so at least
                                    // one pass draws the hero before the state can change.
                                    levelCleared = true;
                                    heroSprite.mode = 1;
                                    heroSprite.setAction(2);
                                    heroSprite.setPosition(timeBarX + 10, timeBarY - 5 + spriteOffsetY);
                                    if (heroSprite.frame != 5) {
                                        heroSprite.draw();
                                    }
                                }
                            } else if (timeBarX > 10 && timeBarX <= 41) {
                                colorCount = 8;
                            } else if (timeBarX > 41 && timeBarX <= 72) {
                                colorCount = 7;
                            } else if (timeBarX > 72 && timeBarX <= 103) {
                                // The crystal is placed at [3][5] once per round, the first time
                                // the bar enters the 73..103 band. crystalSpawned is cleared only
                                // by the level intro.
                                if (!crystalSpawned) {
                                    crystalSpawned = true;
                                    board[3][5] = 28;
                                }
                                colorCount = 6;
                            } else if (timeBarX > 103 && timeBarX <= 134) {
                                colorCount = 5;
                            } else if (timeBarX > 134 && timeBarX <= 165) {
                                colorCount = 4;
                            }
                        }
                        // These invert the crystal position: (48 + 24) / 24 = 3 and (44 + 26) / 14
                        // = 5. They use the last stored crystalX and crystalY even when no crystal
                        // is selected.
                        int centerCol = (crystalX + 24) / 24;
                        int centerRow = (crystalY + 28 - 2) / 14;
                        int evenDrop = 0;
                        int evenDropping = 0;
                        int oddDrop = 0;
                        int oddDropping = 0;
                        int introLimit = 100;
                        // introLimit is the first column still above -120. The columns from there
                        // on neither advance nor draw, so each column starts rising once its left
                        // neighbour is past -120.
                        for (int col = 0; col < 7; col++) {
                            if (columnIntroOffsets[col] < -120) {
                                introLimit = col;
                                break;
                            }
                        }
                        // Offsets rise by 2 × dropSpeed (34) per pass and snap to 0. From -170 a
                        // column lands in five passes: -136, -102, -68, -34, 0.
                        for (int col = 0; col < 7; col++) {
                            if (columnIntroOffsets[col] != 0) {
                                columnIntroOffsets[col] += dropSpeed * 2;
                                if (columnIntroOffsets[col] >= 0) {
                                    columnIntroOffsets[col] = 0;
                                }
                            }
                            if (col >= introLimit) {
                                break;
                            }
                            // Entering ends only when the loop reaches column 6 without stopping,
                            // that is, when every column is above -120.
                            if (col == 6) {
                                columnsEntering = false;
                            }
                        }
                        // even columns
                        for (int col = 0; col < 7 && col <= introLimit; col += 2) {
                            // Even columns use rows 10 down to 0 in steps of 2. Odd columns,
                            // below, use rows 9 down to 1. Rows are drawn bottom-up, and y = 2 +
                            // row * 10.
                            for (int row = 10; row >= 0; row -= 2) {
                                // Values in 50..57 and 70..77 drop by 10 on any pass where nothing
                                // is dropping or refilling.
                                if (!dropping && !refilling && board[col][row] > 49 && board[col][row] < 58) {
                                    board[col][row] -= 10;
                                }
                                if (!dropping && !refilling && board[col][row] > 69 && board[col][row] < 78) {
                                    board[col][row] -= 10;
                                }
                                if (debug && col == 0 && row == 10 && debug) {
                                    System.out.println("\u7ed8\u5236\u5076\u6570\u5217");
                                }
                                // While a column is still entering, only values 0..7, 20..28 and
                                // 60..68 are drawn, shifted by the column's offset. The 60..68
                                // range is drawn without tileFrames.
                                if (columnIntroOffsets[col] != 0) {
                                    if (board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29
                                            || board[col][row] > 59 && board[col][row] < 69) {
                                        if (board[col][row] > 59 && board[col][row] < 69) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col], 0, 0,
                                                    col, row);
                                        } else {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col],
                                                    tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                        }
                                    }
                                } else if ((!rotatingSmall || (col != selection[0][0] || row != selection[0][1])
                                        && (col != selection[1][0] || row != selection[1][1])
                                        && (col != selection[2][0] || row != selection[2][1]))
                                        && (!rotatingLarge || (col != centerCol || row != centerRow - 2)
                                        && (col != centerCol + 1 || row != centerRow - 1)
                                        && (col != centerCol + 1 || row != centerRow + 1)
                                        && (col != centerCol || row != centerRow + 2)
                                        && (col != centerCol - 1 || row != centerRow + 1)
                                        && (col != centerCol - 1 || row != centerRow - 1))) {
                                    // This branch is reached only for cells outside the turning
                                    // group. Once a 9 appears below, evenDrop stays set for the
                                    // rest of the column. Every cell above is left for the falling
                                    // pass, so it is not drawn at its settled place.
                                    if ((row + 2 < 11 && board[col][row + 2] == 9 || evenDrop != 0) && !clearing) {
                                        evenDrop = 1;
                                        evenDropping = 1;
                                    } else if ((board[col][row] > 9 && board[col][row] < 19
                                            || board[col][row] > 49 && board[col][row] < 58
                                            || board[col][row] > 69 && board[col][row] < 79) && !dropping && refilling) {
                                        // refillInfo[.][.][2] is a state: 2 means the slide needs
                                        // a start height, 1 means it is sliding, 0 means it is
                                        // idle.
                                        if (refillInfo[col][row][2] == 2) {
                                            int aboveCount = 0;
                                            for (int k = row + 1; k < board[col].length; k++) {
                                                if (board[col][k] > 9 && board[col][k] < 20) {
                                                    aboveCount++;
                                                }
                                            }
                                            // The start height is row * 10 + 2 + 40, plus 20 per
                                            // refilling cell above. Row 4 with one such cell above
                                            // starts 2 + 40 + 20 + 40 = 102 pixels up.
                                            refillInfo[col][row][3] = 2 + row * 10 + aboveCount * 20 + 40;
                                            refillInfo[col][row][2] = 1;
                                        }
                                        if (board[col][row] < 50) {
                                            drawTile(board[col][row] - 10, 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3],
                                                    tileFrames[board[col][row] - 10][0], tileFrames[board[col][row] - 10][1],
                                                    col, row);
                                        } else if (board[col][row] > 69 && board[col][row] < 79) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        }
                                        if (refillInfo[col][row][2] == 1) {
                                            // Each pass lowers the slide by dropSpeed + 10 (27).
                                            // On reaching 0 the cell settles by subtracting 10
                                            // from its value.
                                            refillInfo[col][row][3] -= dropSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && clearing) {
                                        // Settled tiles are drawn with shakeOffset, so the
                                        // game-over jolt and the 300-pixel push apply to them.
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset,
                                                tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset,
                                                tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && clearing) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && clearing) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    }
                                    // Value 38 is drawn without shakeOffset and hidden once the
                                    // game is over.
                                    if (board[col][row] == 38 && dropInfo[col][row][2] == 0 && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && clearing && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    // Values 30..37 slide in like refills, but are drawn as value
                                    // - 10 (20..27) and settle to that value. tileFrames must
                                    // therefore cover 20..27 as well as 0..7.
                                    if (board[col][row] > 29 && board[col][row] < 38) {
                                        if (refillInfo[col][row][2] == 2) {
                                            int aboveCount = 0;
                                            for (int k = row + 1; k < board[col].length; k++) {
                                                if (board[col][k] > 9 && board[col][k] < 20) {
                                                    aboveCount++;
                                                }
                                            }
                                            refillInfo[col][row][3] = 2 + row * 10 + aboveCount * 20 + 40;
                                            refillInfo[col][row][2] = 1;
                                        }
                                        drawTile(board[col][row] - 10, 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3],
                                                tileFrames[board[col][row] - 10][0], tileFrames[board[col][row] - 10][1], col, row);
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= dropSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    }
                                }
                            }
                            // The drop latch is per column, so it is cleared before the next
                            // column starts.
                            evenDrop = 0;
                        }
                        // odd columns
                        for (int col = 1; col < 7 && col <= introLimit; col += 2) {
                            for (int row = 9; row >= 1; row -= 2) {
                                if (!dropping && !refilling && board[col][row] > 49 && board[col][row] < 58) {
                                    board[col][row] -= 10;
                                }
                                if (!dropping && !refilling && board[col][row] > 69 && board[col][row] < 79) {
                                    board[col][row] -= 10;
                                }
                                if (debug && col == 1 && row == 9) {
                                    System.out.println("\u7ed8\u5236\u5947\u6570\u5217");
                                }
                                if (columnIntroOffsets[col] != 0) {
                                    if (board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29
                                            || board[col][row] > 59 && board[col][row] < 69) {
                                        if (board[col][row] > 59 && board[col][row] < 69) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col], 0, 0,
                                                    col, row);
                                        } else {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col],
                                                    tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                        }
                                    }
                                } else if ((!rotatingSmall || (col != selection[0][0] || row != selection[0][1])
                                        && (col != selection[1][0] || row != selection[1][1])
                                        && (col != selection[2][0] || row != selection[2][1]))
                                        && (!rotatingLarge || (col != centerCol || row != centerRow - 2)
                                        && (col != centerCol + 1 || row != centerRow - 1)
                                        && (col != centerCol + 1 || row != centerRow + 1)
                                        && (col != centerCol || row != centerRow + 2)
                                        && (col != centerCol - 1 || row != centerRow + 1)
                                        && (col != centerCol - 1 || row != centerRow - 1))) {
                                    // In odd columns, a 9 in the top row (row 1) also starts the
                                    // drop latch, even without a 9 below it.
                                    if ((row + 2 < 11 && board[col][row + 2] == 9 || oddDrop != 0) && !clearing
                                            || row == 1 && board[col][row] == 9) {
                                        oddDropping = 1;
                                        oddDrop = 1;
                                    } else if ((board[col][row] > 9 && board[col][row] < 20
                                            || board[col][row] > 49 && board[col][row] < 58
                                            || board[col][row] > 69 && board[col][row] < 79) && !dropping && refilling) {
                                        if (refillInfo[col][row][2] == 2) {
                                            int aboveCount = 0;
                                            for (int k = row + 1; k < board[col].length; k++) {
                                                if (board[col][k] > 9 && board[col][k] < 20) {
                                                    aboveCount++;
                                                }
                                            }
                                            refillInfo[col][row][3] = 2 + row * 10 + aboveCount * 20 + 40;
                                            refillInfo[col][row][2] = 1;
                                        }
                                        if (board[col][row] < 50) {
                                            drawTile(board[col][row] - 10, 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3],
                                                    tileFrames[board[col][row] - 10][0], tileFrames[board[col][row] - 10][1],
                                                    col, row);
                                        } else if (board[col][row] > 49 && board[col][row] < 58) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        } else if (board[col][row] > 69 && board[col][row] < 79) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        }
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= dropSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && clearing) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset,
                                                tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset,
                                                tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && clearing) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && dropInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && clearing) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + shakeOffset, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && dropInfo[col][row][2] == 0 && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && clearing && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    if (board[col][row] > 29 && board[col][row] < 38) {
                                        if (refillInfo[col][row][2] == 2) {
                                            int aboveCount = 0;
                                            for (int k = row + 1; k < board[col].length; k++) {
                                                if (board[col][k] > 9 && board[col][k] < 20) {
                                                    aboveCount++;
                                                }
                                            }
                                            refillInfo[col][row][3] = 2 + row * 10 + aboveCount * 20 + 40;
                                            refillInfo[col][row][2] = 1;
                                        }
                                        drawTile(board[col][row] - 10, 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3],
                                                tileFrames[board[col][row] - 10][0], tileFrames[board[col][row] - 10][1], col, row);
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= dropSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    }
                                }
                            }
                            oddDrop = 0;
                        }
                        graphics.setClip(0, 0, 128, screenHeight);
                        // clear effect on emptied cells
                        if (clearing || clearingExtra) {
                            for (int col = 0; col < 7; col += 2) {
                                for (int row = 10; row >= 0; row -= 2) {
                                    if (board[col][row] == 9) {
                                        // The effect is centred on the cell: +11 pixels across,
                                        // +10 down, plus the 16-pixel sprite offset.
                                        int drawX = 0 + col * 17 + 11;
                                        int drawY = 2 + row * 10 + 10 + spriteOffsetY;
                                        clearSprite.mode = 1;
                                        clearSprite.setSequence(0, 0);
                                        if (comboCount > 1) {
                                            clearSprite.setSequence(1, 0);
                                        }
                                        if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.setSequence(0, 0);
                                        }
                                        // The effect advances one sprite frame at clearFrame 1 and
                                        // two at clearFrame 2, after being reset to frame 0. It is
                                        // rebuilt from scratch every pass.
                                        if (clearFrame != 0) {
                                            if (clearFrame == 1) {
                                                if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                }
                                            } else if (clearFrame == 2) {
                                                if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                    heroSprite.nextFrame();
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                    clearSprite.nextFrame();
                                                }
                                            }
                                        }
                                        // On the last effect frame the sprite jumps to the
                                        // progress bar tip, so the cleared cells appear to fly
                                        // into the bar. The cell matching effectColumn and
                                        // effectRow uses the hero sprite instead.
                                        if (clearFrame == 2) {
                                            if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                heroSprite.setPosition(progressX, progressY - 15 + spriteOffsetY);
                                            } else {
                                                clearSprite.setPosition(progressX + 5, progressY - 12 + spriteOffsetY + 12);
                                            }
                                        } else if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.setPosition(drawX, drawY);
                                        } else {
                                            clearSprite.setPosition(drawX, drawY);
                                        }
                                        if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.draw();
                                        } else {
                                            clearSprite.draw();
                                        }
                                    }
                                }
                            }
                            for (int col = 1; col < 7; col += 2) {
                                for (int row = 9; row >= 1; row -= 2) {
                                    // In odd columns, cells in rows 1 and 3 of columns 1, 3 and 5
                                    // that are in 9..19 also get the effect, but only while
                                    // showRisingTiles is set.
                                    if (board[col][row] == 9 || (col == 1 && row == 1 && board[col][row] >= 9
                                            && board[col][row] < 20
                                            || col == 3 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 5 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 1 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 3 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 5 && row == 3 && board[col][row] >= 9 && board[col][row] < 20)
                                            && showRisingTiles) {
                                        int drawX = 0 + col * 17 + 11;
                                        int drawY = 2 + row * 10 + 10 + spriteOffsetY;
                                        clearSprite.mode = 1;
                                        clearSprite.setSequence(0, 0);
                                        if (comboCount > 1) {
                                            clearSprite.setSequence(1, 0);
                                        }
                                        if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.setSequence(0, 0);
                                        }
                                        if (clearFrame != 0) {
                                            if (clearFrame == 1) {
                                                if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                }
                                            } else if (clearFrame == 2) {
                                                if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                    heroSprite.nextFrame();
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                    clearSprite.nextFrame();
                                                }
                                            }
                                        }
                                        if (clearFrame == 2) {
                                            if (effectType == 2 && col == effectColumn && row == effectRow) {
                                                heroSprite.setPosition(progressX, progressY - 15 + spriteOffsetY);
                                            } else {
                                                clearSprite.setPosition(progressX + 5, progressY - 12 + spriteOffsetY + 12);
                                            }
                                        } else if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.setPosition(drawX, drawY);
                                        } else {
                                            clearSprite.setPosition(drawX, drawY);
                                        }
                                        if (effectType == 2 && col == effectColumn && row == effectRow) {
                                            heroSprite.draw();
                                        } else {
                                            clearSprite.draw();
                                        }
                                    }
                                }
                            }
                            // After a long chain (above 3), animFrame is zeroed on the second
                            // effect pass.
                            if (chainLevel > 3 && clearTick == 1) {
                                animFrame = 0;
                            }
                            // clearing is switched off on the first effect pass; only
                            // clearingExtra can keep the effect running after that.
                            if (clearTick == 0) {
                                clearing = false;
                            }
                            // The effect lasts three passes: clearFrame goes 1, 2 and then back to
                            // 0. The cycle also clears marks to -1, clears effectType and clears
                            // clearedCount.
                            clearTick++;
                            if (clearTick < 3) {
                                clearFrame++;
                            } else if (clearTick >= 3) {
                                clearTick = 0;
                                clearFrame = 0;
                                effectType = 0;
                                clearing = false;
                                clearingExtra = false;
                                for (int col = 0; col < marks.length; col++) {
                                    for (int row = 0; row < marks[col].length; row++) {
                                        if (marks[col][row] != -1) {
                                            marks[col][row] = -1;
                                        }
                                    }
                                }
                                clearedCount = 0;
                            }
                        }
                        // tiles falling into emptied cells, even columns
                        if (evenDropping != 0 || forceDrop) {
                            for (int col = 0; col < 7; col += 2) {
                                for (int row = 10; row >= 0; row -= 2) {
                                    if (debug && col == 0 && row == 10) {
                                        System.out.println("\u7ed8\u5236\u5076\u6570\u5217\u4e0b\u964d");
                                    }
                                    // Within a column, the first cell with a 9 below it sets the
                                    // latch. From there every higher cell is drawn at its falling
                                    // offset.
                                    if (row + 2 < 11 && board[col][row + 2] == 9 || evenDrop != 0) {
                                        evenDrop = 1;
                                        if ((board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69)
                                                && dropOffsets[col][row][0] != dropInfo[col][row][2] * 28) {
                                            if (board[col][row] == 38) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0],
                                                        tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                            }
                                        } else if (board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69) {
                                            if (board[col][row] == 38) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                // Plain tiles that are at their target are drawn at
                                                // the stored target distance (dropTargets × 20), not
                                                // at the live offset.
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropTargets[col][row][2] * 20,
                                                        tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                            }
                                        }
                                    }
                                    // Fall with a bounce: the offset grows by 17 until it passes
                                    // the target, clamped to target + 1. Next it steps back by 8,
                                    // then snaps to the target and clears the entry. A 40-pixel
                                    // fall goes 17, 34, 41, 33, 40.
                                    if (dropInfo[col][row][2] * 20 > dropOffsets[col][row][0]
                                            && dropOffsets[col][row][0] != dropInfo[col][row][2] * 20 && dropOffsets[col][row][1] != 1) {
                                        dropOffsets[col][row][0] += dropSpeed;
                                        if (dropInfo[col][row][2] * 20 < dropOffsets[col][row][0]) {
                                            dropOffsets[col][row][0] = (short) (dropInfo[col][row][2] * 20 + 1);
                                        }
                                    } else if (dropInfo[col][row][2] * 20 <= dropOffsets[col][row][0] && dropOffsets[col][row][1] == 0
                                            && dropOffsets[col][row][0] != dropInfo[col][row][2] * 20) {
                                        dropOffsets[col][row][0] -= dropSpeed - 9;
                                        dropOffsets[col][row][1] = 1;
                                    } else if (dropOffsets[col][row][1] == 1) {
                                        dropOffsets[col][row][0] = (short) (dropInfo[col][row][2] * 20);
                                        dropOffsets[col][row][1] = 0;
                                        dropInfo[col][row][2] = 0;
                                        dropInfo[col][row][0] = 0;
                                        dropInfo[col][row][1] = 0;
                                    }
                                }
                                // The column finishes only when no cell still has a fall distance.
                                // Then its offsets are cleared and it is settled.
                                int pending = 0;
                                for (int k = 0; k < dropInfo[col].length; k++) {
                                    if (dropInfo[col][k][2] != 0) {
                                        pending = 1;
                                    }
                                }
                                // settleEvenColumn runs only after every cell in the column has
                                // landed, so board values do not move while tiles are still drawn
                                // in flight.
                                if (pending == 0) {
                                    for (int k = 0; k < dropOffsets[col].length; k++) {
                                        dropOffsets[col][k][0] = 0;
                                        dropOffsets[col][k][1] = 0;
                                    }
                                    settleEvenColumn(col);
                                }
                                evenDrop = 0;
                            }
                        }
                        // tiles falling into emptied cells, odd columns
                        if (oddDropping != 0 || forceDrop) {
                            for (int col = 1; col < 7; col += 2) {
                                for (int row = 9; row >= 1; row -= 2) {
                                    if (debug && col == 1 && row == 9) {
                                        System.out.println("\u7ed8\u5236\u5947\u6570\u5217\u4e0b\u964d");
                                    }
                                    if (row + 2 < 11 && board[col][row + 2] == 9 || oddDrop != 0) {
                                        oddDrop = 1;
                                        if ((board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69)
                                                && dropOffsets[col][row][0] != dropInfo[col][row][2] * 28) {
                                            if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0],
                                                        tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                            }
                                        } else if (board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69) {
                                            if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + dropTargets[col][row][2] * 20,
                                                        tileFrames[board[col][row]][0], tileFrames[board[col][row]][1], col, row);
                                            }
                                        }
                                    }
                                    if (dropInfo[col][row][2] * 20 > dropOffsets[col][row][0]
                                            && dropOffsets[col][row][0] != dropInfo[col][row][2] * 20 && dropOffsets[col][row][1] != 1) {
                                        dropOffsets[col][row][0] += dropSpeed;
                                        if (dropInfo[col][row][2] * 20 < dropOffsets[col][row][0]) {
                                            dropOffsets[col][row][0] = (short) (dropInfo[col][row][2] * 20 + 1);
                                        }
                                    } else if (dropInfo[col][row][2] * 20 <= dropOffsets[col][row][0] && dropOffsets[col][row][1] == 0
                                            && dropOffsets[col][row][0] != dropInfo[col][row][2] * 20) {
                                        dropOffsets[col][row][0] -= dropSpeed - 9;
                                        dropOffsets[col][row][1] = 1;
                                    } else if (dropOffsets[col][row][1] == 1) {
                                        dropOffsets[col][row][0] = (short) (dropInfo[col][row][2] * 20);
                                        dropOffsets[col][row][1] = 0;
                                        dropInfo[col][row][2] = 0;
                                        dropInfo[col][row][0] = 0;
                                        dropInfo[col][row][1] = 0;
                                    }
                                }
                                int pending = 0;
                                for (int k = 0; k < dropInfo[col].length; k++) {
                                    if (dropInfo[col][k][2] != 0) {
                                        pending = 1;
                                    }
                                }
                                if (pending == 0) {
                                    for (int k = 0; k < dropOffsets[col].length; k++) {
                                        dropOffsets[col][k][0] = 0;
                                        dropOffsets[col][k][1] = 0;
                                    }
                                    settleOddColumn(col);
                                }
                                oddDrop = 0;
                            }
                        }
                        // forceDrop runs both falling passes for one frame even without a detected
                        // gap. It is consumed here.
                        forceDrop = false;
                        if (rotatingSmall) {
                            if (debug) {
                                System.out.println("\u7ed8\u5236\u5c0f\u8f6c\u52a8");
                            }
                            // The small turn runs six phases, each rotateSpeed passes long: slide,
                            // step, slide, step, slide, then a final rest. The reverse direction
                            // swaps the offset sets.
                            if (reverseRotation) {
                                if (rotateStep < rotateSpeed) {
                                    drawRotationSlide(0, -14, 0, 14, -24, 0);
                                } else if (rotateStep >= rotateSpeed && rotateStep < rotateSpeed * 2) {
                                    // Step phases set frameInterval to rotateDelay, holding the
                                    // step pose longer than a slide.
                                    drawRotationStep(17, -10, 0, 20, -17, -10);
                                    frameInterval = rotateDelay;
                                } else if (rotateStep >= rotateSpeed * 2 && rotateStep < rotateSpeed * 3) {
                                    drawRotationSlide(24, 0, -24, 28, -24, -28);
                                } else if (rotateStep >= rotateSpeed * 3 && rotateStep < rotateSpeed * 4) {
                                    drawRotationStep(17, 10, -17, 10, 0, -20);
                                    frameInterval = rotateDelay;
                                } else if (rotateStep >= rotateSpeed * 4 && rotateStep < rotateSpeed * 5) {
                                    drawRotationSlide(0, 14, -24, 0, 0, -14);
                                } else if (rotateStep >= rotateSpeed * 5 && rotateStep < rotateSpeed * 6) {
                                    drawRotationStep(0, 0, 0, 0, 0, 0);
                                }
                            } else if (rotateStep < rotateSpeed) {
                                drawRotationSlide(24, 0, 0, 14, 0, -14);
                            } else if (rotateStep >= rotateSpeed && rotateStep < rotateSpeed * 2) {
                                drawRotationStep(17, 10, -17, 10, 0, -20);
                                frameInterval = rotateDelay;
                            } else if (rotateStep >= rotateSpeed * 2 && rotateStep < rotateSpeed * 3) {
                                drawRotationSlide(24, 28, -24, 0, 24, -28);
                            } else if (rotateStep >= rotateSpeed * 3 && rotateStep < rotateSpeed * 4) {
                                drawRotationStep(0, 20, -17, -10, 17, -10);
                                frameInterval = rotateDelay;
                            } else if (rotateStep >= rotateSpeed * 4 && rotateStep < rotateSpeed * 5) {
                                drawRotationSlide(0, 14, 0, -14, 24, 0);
                            } else if (rotateStep >= rotateSpeed * 5 && rotateStep < rotateSpeed * 6) {
                                drawRotationStep(0, 0, 0, 0, 0, 0);
                            }
                            // The end test comes before the increment below, so the last phase
                            // (rotateSpeed * 6 - 1) is drawn once before the turn stops. With
                            // rotateSpeed 1 that is steps 0 to 5.
                            if (rotateStep == rotateSpeed * 6 - 1) {
                                rotateStep = 0;
                                rotatingSmall = false;
                            }
                        } else if (rotatingLarge) {
                            if (debug) {
                                System.out.println("\u7ed8\u5236\u5927\u8f6c\u52a8");
                            }
                            // The large turn draws for rotateSpeed passes and changes the board on
                            // the next pass. With rotateSpeed 1 the cells move on the second pass.
                            if (rotateStep < rotateSpeed) {
                                drawLargeRotation();
                            } else if (rotateStep >= rotateSpeed) {
                                drawLargeRotation();
                                // turn the six cells around the crystal by one place
                                int saved = board[centerCol][centerRow - 2];
                                board[centerCol][centerRow - 2] = board[centerCol - 1][centerRow - 1];
                                board[centerCol - 1][centerRow - 1] = board[centerCol - 1][centerRow + 1];
                                board[centerCol - 1][centerRow + 1] = board[centerCol][centerRow + 2];
                                board[centerCol][centerRow + 2] = board[centerCol + 1][centerRow + 1];
                                board[centerCol + 1][centerRow + 1] = board[centerCol + 1][centerRow - 1];
                                // The six cells move one place clockwise on screen: upper-left to
                                // top, top to upper-right, and so on. The saved top value closes
                                // the cycle.
                                board[centerCol + 1][centerRow - 1] = saved;
                                rotateStep = 0;
                                rotatingLarge = false;
                            }
                        }
                        // Matches are checked whenever the board is not dropping, refilling or
                        // turning in large mode. They are also checked once when a drop has just
                        // finished, even if other work is pending.
                        if (!dropping && !refilling && !rotatingLarge || recheckMatches) {
                            findMatches();
                            recheckMatches = false;
                        }
                        // The large-turn counter stops at rotateSpeed; the swap above ends the
                        // turn. The small turn counts on every pass until its end test.
                        if (rotatingLarge && rotateStep < rotateSpeed) {
                            rotateStep++;
                        }
                        if (rotatingSmall) {
                            rotateStep++;
                        }
                        // The move check runs only on a fully idle board. On levels 5 and 8, no
                        // moves left while 20..37 cells remain ends the game.
                        if (!rotatingLarge && !rotatingSmall && !dropping && !refilling && refillDone && !gameOver
                                && !columnsEntering) {
                            checkMoves();
                            if (movesLeft == 0 && (level == 5 || level == 8) && hasMarkedTiles) {
                                gameOver = true;
                            }
                        }
                        // The start sequence spans 8 passes. On pass 2 the enemy is pushed back 50
                        // pixels, capped at 118.
                        if (levelStarting) {
                            if (animFrame == 2) {
                                enemyX += 50;
                                if (enemyX > 118) {
                                    enemyX = 118;
                                }
                            }
                            animFrame++;
                            if (animFrame == 8) {
                                animFrame = 0;
                                levelStarting = false;
                            }
                        }
                        // Progress is capped at 60, the left edge of the centre box. Reaching it
                        // in story mode clears the level once the board is idle.
                        if (progressX >= 60 && !arcadeMode) {
                            progressX = 60;
                            if (!rotatingLarge && !rotatingSmall && !dropping && !refilling && refillDone && !gameOver
                                    && !columnsEntering) {
                                // The state changes only after the hero reaches frame 5 and the
                                // sound is no longer STARTED (400). Level 9 goes to the ending
                                // (state 11) with its text reset; other levels go to state 12.
                                if (heroSprite.frame == 5 && levelCleared && players[11].getState() != 400) {
                                    stopSound();
                                    if (level != 9) {
                                        state = 12;
                                    } else {
                                        state = 11;
                                        textScroll = 123;
                                        animFrame = 0;
                                    }
                                }
                                // Set after the test above, so the hero animation plays for at
                                // least one pass before the level ends.
                                levelCleared = true;
                                heroSprite.mode = 1;
                                heroSprite.setAction(2);
                                heroSprite.setPosition(64, 123 + spriteOffsetY);
                                if (heroSprite.frame != 5) {
                                    heroSprite.draw();
                                }
                            }
                        }
                        // combo counter digits
                        if (comboCount > 1 && tick - comboTime < 2L) {
                            // The combo count shows for 2 ticks after comboTime, and only for
                            // chains above 1.
                            loadImage(54);
                            if (comboCount > 9) {
                                graphics.setClip(18, (screenHeight - 32) / 2, 23, 32);
                                // images[54] is a strip of 23-pixel digits. For 12, the tens clip
                                // at 18 shows the strip from x 23 and the units clip at 44 shows
                                // it from x 46.
                                graphics.drawImage(images[54], 18 - comboCount / 10 * 23, (screenHeight - 32) / 2, 20);
                                graphics.setClip(44, (screenHeight - 32) / 2, 23, 32);
                                graphics.drawImage(images[54], 18 - comboCount % 10 * 23 + 26, (screenHeight - 32) / 2, 20);
                                graphics.setClip(86, (screenHeight - 41) / 2, 36, 41);
                                // Both layouts show the same 36-pixel label from strip column 230:
                                // 86 + 144 and 60 + 170 are both 230.
                                graphics.drawImage(images[54], -144, (screenHeight - 41) / 2, 20);
                            } else {
                                graphics.setClip(31, (screenHeight - 32) / 2, 23, 32);
                                graphics.drawImage(images[54], 31 - comboCount * 23, (screenHeight - 32) / 2, 20);
                                graphics.setClip(60, (screenHeight - 41) / 2, 36, 41);
                                graphics.drawImage(images[54], -170, (screenHeight - 41) / 2, 20);
                            }
                        }
                        if (levelCleared && !arcadeMode) {
                            loadImage(38);
                            // Only the top half of images[38] is shown, centred on screen and
                            // raised by half its height.
                            graphics.setClip((128 - images[38].getWidth()) / 2, (screenHeight - images[38].getHeight() / 2) / 2,
                                    images[38].getWidth(), images[38].getHeight() / 2);
                            graphics.drawImage(images[38], (128 - images[38].getWidth()) / 2,
                                    (screenHeight - images[38].getHeight() / 2) / 2 - images[38].getHeight() / 2 - 3, 20);
                        }
                        if (arcadeMode) {
                            graphics.setColor(16777215);
                            graphics.drawString(new StringBuffer().append(score).append(" ").toString(), 52,
                                    screenHeight - charSize - 2, 20);
                        }
                        // The hint animation plays hero frames 0, 1 and 2 over three passes at the
                        // enemy bar. It then switches itself off.
                        if (!arcadeMode && showHint) {
                            heroSprite.setSequence(0, 0);
                            if (hintFrame == 1) {
                                heroSprite.nextFrame();
                            } else if (hintFrame == 2) {
                                heroSprite.nextFrame();
                                heroSprite.nextFrame();
                            }
                            hintFrame++;
                            heroSprite.setPosition(enemyX, enemyY + 5);
                            heroSprite.draw();
                            if (hintFrame == 3) {
                                hintFrame = 0;
                                showHint = false;
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
}
