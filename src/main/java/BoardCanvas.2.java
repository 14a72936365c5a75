import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends FullCanvas
implements Runnable {
    public boolean paused = false;
    public int boardWidth = 16;
    public int barOffset = 16;
    public int cursorX = 0;
    public int cursorY = 0;
    public int barRestY = 122;
    public byte bonusCount = 0;
    public boolean allClearFlag = false;
    public boolean doubleReady = false;
    public boolean clearEnabled = false;
    public boolean confirmQuit = false;
    public boolean debugLog = false;
    public boolean keySoft1 = false;
    public boolean bonus = false;
    public byte bubbleTypeCount = 6;
    public byte colorCount = 4;
    public byte charWidth = 12;
    public byte charsPerLine = 10;
    public byte level = 1;
    public static StringBuffer textBuffer;
    public int messageX = 123;
    public byte boardHeight = 18;
    public int shakeOffset = 0;
    private int frameCount;
    private int idleCount = 0;
    public int cellPadding = 7;
    private int offsetX;
    private int offsetY;
    private int randomSeedIndex = 0;
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    public static int[][][] cellStates;
    public static int[][][] cellAnimation;
    public static short[][][] cellOffsets;
    public static Image[] images;
    public static int[][] board;
    public static Animation itemStart;
    public static Animation itemB;
    public static Animation buttonLayer;
    public static Animation heroSprite;
    public static Animation effectSprite;
    public static Animation itemF;
    public static Animation gemSprite;
    public static Animation bottomLayer;
    public static Animation bossLayer;
    public static Animation helpLayer;
    public static Animation cursorSprite;
    public static Animation itemL;
    public static Graphics graphics;
    public static int screenHeight;
    public static Random random;

    // Loads one chunk of resources for the current loading step, then clears the cell arrays.
    private void loadStage() {
        try {
            // shakeOffset picks the loading step, 17 to 22. Step 17 must run first because it
            // allocates SpriteDrawer.images, which the later steps fill. Step 22 builds the
            // animations and sets keySoft1.
            if (this.shakeOffset == 17) {
                SpriteDrawer.imageCount = 50;
                SpriteDrawer.images = new Image[SpriteDrawer.imageCount];
                SpriteDrawer.images[12] = Image.createImage("/12.png");
                SpriteDrawer.images[17] = Image.createImage("/17.png");
            } else if (this.shakeOffset == 18) {
                SpriteDrawer.images[22] = Image.createImage("/22.png");
                SpriteDrawer.images[24] = Image.createImage("/24.png");
            } else if (this.shakeOffset == 19) {
                SpriteDrawer.images[34] = Image.createImage("/34.png");
                SpriteDrawer.images[36] = Image.createImage("/36.png");
                SpriteDrawer.images[37] = Image.createImage("/37.png");
            } else if (this.shakeOffset == 20) {
                SpriteDrawer.loadFrames(2);
                SpriteDrawer.loadFrames(3);
                SpriteDrawer.loadFrames(11);
            } else if (this.shakeOffset == 21) {
                SpriteDrawer.loadFrames(6);
                SpriteDrawer.loadFrames(7);
                SpriteDrawer.loadFrames(8);
                SpriteDrawer.loadFrames(10);
            } else if (this.shakeOffset == 22) {
                itemStart = new Animation(2, 0);
                itemB = new Animation(3, 0);
                itemL = new Animation(11, 0);
                buttonLayer = new Animation(4, 0);
                heroSprite = new Animation(6, 0);
                effectSprite = new Animation(7, 0);
                itemF = new Animation(8, 0);
                gemSprite = new Animation(8, 0);
                bossLayer = new Animation(9, 0);
                bottomLayer = new Animation(9, 0);
                helpLayer = new Animation(9, 0);
                cursorSprite = new Animation(10, 0);
                itemStart.frame = 2;
                this.keySoft1 = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("30");
        }
        // This runs on every step, even after an exception. cellOffsets must be at least as large
        // as cellStates in every dimension.
        for (int i = 0; i < cellStates.length; ++i) {
            for (int j = 0; j < cellStates[i].length; ++j) {
                for (int k = 0; k < cellStates[i][j].length; ++k) {
                    BoardCanvas.cellStates[i][j][k] = 0;
                    BoardCanvas.cellOffsets[i][j][k] = 0;
                }
            }
        }
    }

    // Drops the remaining cells of a row down and refills the freed even cells.
    public final void fillRowA(int row) {
        int emptyCount = 0;
        int emptyIndex = -1;
        for (int col = 0; col < board[row].length; ++col) {
            // Values 9 to 19 count as free here, including the colour+10 values this method writes
            // itself, so a later call treats those refilled cells as free again.
            if (BoardCanvas.board[row][col] < 9 || BoardCanvas.board[row][col] >= 20) continue;
            ++emptyCount;
        }
        // Walks from the right end and pulls the nearest non-free cell from the left into each
        // free slot, leaving 9 behind. Cells holding -1 are neither free nor moved, so they stay
        // where they are.
        for (int j = BoardCanvas.board[row].length - 1; j > -1; --j) {
            if (BoardCanvas.board[row][j] >= 9 && BoardCanvas.board[row][j] < 20) {
                emptyIndex = j;
            }
            if (emptyIndex != -1) {
                for (int k = emptyIndex - 1; k > -1; --k) {
                    if ((BoardCanvas.board[row][k] < 9 || BoardCanvas.board[row][k] > 19) && BoardCanvas.board[row][k] != -1) {
                        BoardCanvas.board[row][j] = BoardCanvas.board[row][k];
                        BoardCanvas.board[row][k] = 9;
                        break;
                    }
                }
            }
            emptyIndex = -1;
        }
        // Refills even indices 0, 2, ... up to 2*(emptyCount-1). For example, 3 free cells refill
        // indices 0, 2 and 4, so the row must reach index 2*emptyCount-2.
        for (int j = 0; j < emptyCount * 2; j += 2) {
            if (this.debugLog && j == 0) {
                System.out.println("\u6dfb\u52a0\u5355");
            }
            BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount;
            // Any int % 1 is 0, so this test always passes. Only the bonus flag, the level range
            // and "last refilled cell, not index 0" decide this branch. It allows one special cell
            // until bonus is cleared.
            if (random.nextInt() % 1 == 0 && !this.bonus && this.level >= 4 && this.level != 6 && j != 0 && j == emptyCount * 2 - 2) {
                BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount;
                // The colour equal to level-1 maps to 30 (32 on level 1). Any other colour c
                // becomes c+30. For example, at level 3 colour 2 gives 30 and colour 1 gives 31.
                if (BoardCanvas.board[row][j] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[row][j] = 32;
                    } else {
                        BoardCanvas.board[row][j] = 30;
                    }
                } else {
                    BoardCanvas.board[row][j] += 30;
                }
                if (BoardCanvas.board[row][j] == 34 && this.level == 8) {
                    BoardCanvas.board[row][j] = 36;
                }
                this.bonus = true;
                this.bubbleTypeCount = (byte)6;
            } else if (this.level < 3) {
                if (j - 2 < 0) {
                    BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    // This discarded draw advances the shared Random sequence. Removing it changes
                    // every later value.
                    random.nextInt();
                    int tries = 0;
                    // Rerolls to avoid repeating the cell two places left. It stops after at most
                    // 11 draws, so a repeat can still stand.
                    do {
                        ++tries;
                        BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                    } while ((BoardCanvas.board[row][j] == BoardCanvas.board[row][j - 2] || BoardCanvas.board[row][j] == BoardCanvas.board[row][j - 2] + 10) && tries <= 10);
                }
            } else if (this.level > 2) {
                // j <= length-4 keeps j+2 inside the row. The loop below rerolls until the value
                // matches the cell two to the right, again giving up after 11 draws.
                if (j <= BoardCanvas.board[row].length - 4 && (j + 2 >= BoardCanvas.board[row].length || BoardCanvas.board[row][j + 2] != 9 && BoardCanvas.board[row][j + 2] <= 19)) {
                    int tries = 0;
                    random.nextInt();
                    do {
                        ++tries;
                        BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                        if (BoardCanvas.board[row][j] == 14 && this.level == 8) {
                            BoardCanvas.board[row][j] = 17;
                        }
                    } while (BoardCanvas.board[row][j] != BoardCanvas.board[row][j + 2] && BoardCanvas.board[row][j] != BoardCanvas.board[row][j + 2] + 10 && tries <= 10);
                } else {
                    BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                }
            } else {
                BoardCanvas.board[row][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
            }
            // From level 9, the first refilled cell has a one-in-three chance of becoming
            // colour+60 (for example, 12 becomes 72). This happens at most three times while
            // bonusCount stays under 3.
            if (this.level >= 9 && j == 0 && Math.abs(random.nextInt()) % 3 == 0 && this.bonusCount < 3 && BoardCanvas.board[row][j] != this.level - 1 && BoardCanvas.board[row][j] < 19) {
                BoardCanvas.board[row][j] = BoardCanvas.board[row][j] + 60;
                ++this.bonusCount;
            }
            // Level 8 remaps 14 to 17 and 64 to 7. This runs after the +60 step, so it sees the
            // final value.
            if (BoardCanvas.board[row][j] == 14 && this.level == 8) {
                BoardCanvas.board[row][j] = 17;
            }
            if (BoardCanvas.board[row][j] == 64 && this.level == 8) {
                BoardCanvas.board[row][j] = 7;
            }
            // Records the cell's own coordinates and state 2 for the refill animation.
            BoardCanvas.cellAnimation[row][j][0] = row;
            BoardCanvas.cellAnimation[row][j][1] = j;
            BoardCanvas.cellAnimation[row][j][2] = 2;
        }
    }

    // Drops the remaining cells of a row down and refills the freed odd cells.
    public final void fillRowB(int row) {
        int emptyCount = 0;
        int emptyIndex = -1;
        for (int col = 0; col < board[row].length; ++col) {
            if (BoardCanvas.board[row][col] < 9 || BoardCanvas.board[row][col] >= 20) continue;
            ++emptyCount;
        }
        for (int j = BoardCanvas.board[row].length - 1; j > -1; --j) {
            if (BoardCanvas.board[row][j] >= 9 && BoardCanvas.board[row][j] < 20) {
                emptyIndex = j;
            }
            if (emptyIndex != -1) {
                for (int k = emptyIndex - 1; k > -1; --k) {
                    if ((BoardCanvas.board[row][k] < 9 || BoardCanvas.board[row][k] > 19) && BoardCanvas.board[row][k] != -1) {
                        BoardCanvas.board[row][j] = BoardCanvas.board[row][k];
                        BoardCanvas.board[row][k] = 9;
                        break;
                    }
                }
            }
            emptyIndex = -1;
        }
        // Refills odd indices 1, 3, ... up to 2*emptyCount-1, so the row must hold at least
        // 2*emptyCount cells.
        for (int j = 0; j < emptyCount * 2; j += 2) {
            if (this.debugLog && j == 0) {
                System.out.println("\u6dfb\u52a0\u53cc");
            }
            BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount;
            // While doubleReady holds, the first refilled odd cell becomes the +50 kind (50, or 52
            // on level 1 when the colour equals level-1). allClearFlag then blocks any more until
            // it is cleared.
            if (this.doubleReady && !this.allClearFlag) {
                if (BoardCanvas.board[row][j + 1] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[row][j + 1] = 52;
                    } else {
                        BoardCanvas.board[row][j + 1] = 50;
                    }
                } else {
                    BoardCanvas.board[row][j + 1] += 50;
                }
                this.allClearFlag = true;
            } else if (random.nextInt() % 1 == 0 && !this.bonus && this.level >= 4 && this.level != 6 && j != 0 && j == emptyCount * 2 - 2) {
                BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount;
                if (BoardCanvas.board[row][j + 1] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[row][j + 1] = 32;
                    } else {
                        BoardCanvas.board[row][j + 1] = 30;
                    }
                } else {
                    BoardCanvas.board[row][j + 1] += 30;
                }
                if (BoardCanvas.board[row][j + 1] == 34 && this.level == 8) {
                    BoardCanvas.board[row][j + 1] = 36;
                }
                this.bonus = true;
                this.bubbleTypeCount = (byte)6;
            } else if (this.level < 3) {
                if (j + 1 - 2 < 0) {
                    BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    random.nextInt();
                    int tries = 0;
                    do {
                        ++tries;
                        BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                    } while ((BoardCanvas.board[row][j + 1] == BoardCanvas.board[row][j - 1] || BoardCanvas.board[row][j + 1] == BoardCanvas.board[row][j - 1] + 10) && tries <= 10);
                }
            } else if (this.level > 2) {
                if (j + 1 > BoardCanvas.board[row].length - 4) {
                    BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    // Burns one draw so the sequence stays in step with the rerolling branch of
                    // fillRowA.
                    random.nextInt();
                    BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                }
            } else {
                BoardCanvas.board[row][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
            }
            if (this.level >= 9 && j == 0 && Math.abs(random.nextInt()) % 3 == 0 && this.bonusCount < 3 && BoardCanvas.board[row][j + 1] != this.level - 1 && BoardCanvas.board[row][j + 1] < 19) {
                BoardCanvas.board[row][j + 1] = BoardCanvas.board[row][j + 1] + 60;
                ++this.bonusCount;
            }
            if (BoardCanvas.board[row][j + 1] == 14 && this.level == 8) {
                BoardCanvas.board[row][j + 1] = 17;
            }
            if (BoardCanvas.board[row][j + 1] == 64 && this.level == 8) {
                BoardCanvas.board[row][j + 1] = 7;
            }
            BoardCanvas.cellAnimation[row][j + 1][0] = row;
            BoardCanvas.cellAnimation[row][j + 1][1] = j + 1;
            BoardCanvas.cellAnimation[row][j + 1][2] = 2;
        }
    }

    private void drawBackground2() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, screenHeight);
        // Only the lower half is shaded, two lines per step. Red and green rise by 1 and blue by
        // 5, capped at 255. For example, step 10 gives (10, 10, 50).
        for (int i = 0; i < screenHeight / 2 - 1; ++i) {
            graphics.setColor(i, i, Math.min(255, i * 5));
            graphics.drawLine(0, i * 2 + screenHeight / 2, 128, i * 2 + screenHeight / 2);
            graphics.drawLine(0, i * 2 + screenHeight / 2 + 1, 128, i * 2 + screenHeight / 2 + 1);
        }
    }

    private void paintScene(Graphics graphics) {
        this.drawBackground2();
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            graphics.drawLine(this.randomSeedIndex + i + this.offsetX, screenHeight / 3, this.randomSeedIndex + i + this.offsetX, screenHeight / 3 + this.cellPadding - 5);
            graphics.drawLine(this.randomSeedIndex - i + this.offsetX, screenHeight / 3, this.randomSeedIndex - i + this.offsetX, screenHeight / 3 + this.cellPadding - 5);
        }
        graphics.drawImage(images[16], this.offsetX, screenHeight / 3 - this.cellPadding, 0);
        graphics.setClip(0, 0, 128, screenHeight);
        // The beam grows 7 pixels per frame and is clamped at offsetY. advanceIdle relies on it
        // landing exactly on offsetY.
        this.randomSeedIndex = Math.min(this.randomSeedIndex + 7, this.offsetY);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 16; ++i) {
            this.drawStar(graphics, this.starX[i], this.starY[i], 1);
        }
        // One random star is drawn larger each frame so that it twinkles.
        int i = this.randomBelow(16);
        this.drawStar(graphics, this.starX[i], this.starY[i], 2);
        graphics.setColor(0xE4DC04);
        graphics.setClip(0, 0, 128, screenHeight);
    }

    private void drawStar(Graphics graphics, int x, int y, int size) {
        if (size == 1) {
            graphics.drawLine(x, y, x, y);
        }
        // Size 2 draws a plus with arms of 2 and a 3x3 box, because drawRect covers width+1
        // pixels. Sizes other than 1 and 2 draw nothing.
        if (size == 2) {
            graphics.drawLine(x - size, y, x + size, y);
            graphics.drawLine(x, y - size, x, y + size);
            graphics.drawRect(x - 1, y - 1, size, size);
        }
    }

    private void advanceIdle() {
        // This counts a frame only once the beam has reached offsetY, and it keeps counting on
        // every call after that.
        if (this.randomSeedIndex == this.offsetY) {
            ++this.frameCount;
            this.idleCount = 0;
        }
    }

    public final void drawGradient(boolean horizontal, int red, int green, int blueStart, int from, int to, int blueStep, Graphics graphics) {
        int i;
        if (horizontal) {
            // Draws (to-from)/2 bands, each two pixels wide, with blue clamped to 0..255. Nothing
            // is drawn when to <= from, and an odd span leaves its last line blank.
            for (i = 0; i < (to - from) / 2; ++i) {
                graphics.setColor(red, green, Math.max(0, Math.min(255, blueStart + i * blueStep)));
                graphics.drawLine(0, i * 2 + from, 128, i * 2 + from);
                graphics.drawLine(0, i * 2 + from + 1, 128, i * 2 + from + 1);
            }
        } else {
            for (i = 0; i < (to - from) / 2; ++i) {
                graphics.setColor(red, green, Math.max(0, Math.min(255, blueStart + i * blueStep)));
                graphics.drawLine(i * 2 + from, 0, i * 2 + from, screenHeight);
                graphics.drawLine(i * 2 + 1 + from, 0, i * 2 + 1 + from, screenHeight);
            }
        }
    }

    public final void drawWrappedText(int dx, int dy, int clipX, int clipY, int clipWidth, int clipHeight, int color) {
        graphics.setColor(color);
        int line = 0;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Text is cut into chunks of charsPerLine characters, boardHeight pixels apart. x centres
        // a block of charsPerLine*charWidth, for example (128-10*12)/2 = 4. Anchor 20 is TOP|LEFT.
        // The clip set above is left in place.
        if (1 * this.charsPerLine >= textBuffer.length()) {
            graphics.drawString(textBuffer.toString().substring(0 * this.charsPerLine, textBuffer.length()), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.messageX + line * this.boardHeight + dy, 20);
        } else {
            int lineIndex;
            for (lineIndex = 0; lineIndex < textBuffer.length() / this.charsPerLine; ++lineIndex) {
                graphics.drawString(textBuffer.toString().substring(lineIndex * this.charsPerLine, lineIndex * this.charsPerLine + this.charsPerLine), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.messageX + lineIndex * this.boardHeight + dy, 20);
            }
            // Any remainder goes on one more line. For example, 25 characters at 10 per line give
            // 0-9, 10-19 and 20-24.
            if (lineIndex * this.charsPerLine != textBuffer.length()) {
                if ((lineIndex + 1) * this.charsPerLine > textBuffer.length()) {
                    graphics.drawString(textBuffer.toString().substring(lineIndex * this.charsPerLine, textBuffer.length()), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.messageX + lineIndex * this.boardHeight + dy, 20);
                }
            }
        }
    }

    public final void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
        // All four shifted copies must come before the main text so that the text ends up on top
        // of its outline.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
}
