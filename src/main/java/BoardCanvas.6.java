import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas whose key handling is driven by screenState; each screen number has its own
 * branch in keyPressed.
 */
public final class BoardCanvas extends FullCanvas implements Runnable {
    public int boardWidth = 16;
    public int barOffset = 16;
    public byte colorCount2 = 0;
    /**
     * -1 means no level is preselected; otherwise level select opens at cursorRow - 1.
     */
    public byte cursorRow = -1;
    public boolean fireReady = false;
    public int cursorX = 0;                               // name entry selection X (px)
    public int cursorY = 0;                               // name entry selection Y (px)
    public StringBuffer nameBuffer = new StringBuffer();  // hi-score name
    public byte menuIndex = 0;                            // level select cursor
    public byte heroIndex = 0;                            // mode menu cursor 0..2
    public byte gameState = 0;                            // character select cursor 0..7
    public boolean demoMode = false;
    public int currentScore = 0;
    public int barX = 123;
    public int opponentX = 122;
    public boolean initialized = false;
    public boolean clearingLines = false;
    public boolean bonusActive = false;
    public byte bonusFrames = 0;
    public boolean allClearFlag = false;
    public boolean doubleReady = false;
    public int[] cellColors = {-170, -156, -170, -156, -170, -156, -170};        // reset from cellColorsDefault
    public int[] cellColorsDefault = {-170, -156, -170, -156, -170, -156, -170};
    public boolean inputLocked = false;
    public boolean confirmQuit = false;
    public int panelHeight = 35;                          // volume step
    public boolean animating = true;
    public static boolean musicEnabled = false;           // sound on/off
    public static VolumeControl volumeControl;
    public boolean isPaused = false;
    public boolean dropping = false;
    public boolean isActive = false;
    public boolean bigBoxOpen = false;
    public boolean canMove = false;
    public boolean exitRequested = false;
    public boolean bossWaiting = false;
    public boolean firstVisit = true;                     // sound prompt still shown
    public boolean gameOver = false;
    public boolean flashing = false;
    public boolean exploding = false;
    public boolean bonus = false;
    public boolean extraLife = false;
    public boolean chained = false;
    public byte bubbleTypeCount = 6;
    public short score = 0;
    public boolean hasFallenBlocks = false;
    public boolean canAct = true;
    public boolean canBuy = true;
    public static int debugCounter = 0;
    public static int bestScore = 0;
    public byte colorCount = 4;
    public byte chainMultiplier = 0;
    public byte characterId = 0;
    public byte level = 1;                                // saved level, 9 is the last
    public byte dialogLength = 51;
    public byte cursorRowOffset = 11;                     // volume setting, 0..44 in steps of 11
    public int barLength = 8;
    public byte launchCount = 0;                          // main menu cursor 0..5
    public byte chainCount = 0;                           // in-game menu cursor 0..5
    public boolean hasBubbleHeld = false;                 // menus were opened from a running game
    public int messageX = 123;
    public byte boardHeight = 18;                         // scroll step
    public int scrollOffset = 0;
    public int bonusScroll = 0;
    public int shakeOffset = 0;

    public static int[][] blockSprites;
    public static int[][] framePositions;

    public int screenState = 6;                           // current screen
    public int previousState = 0;                         // screen to return to from the pause screen

    public static int[][] board;

    public static int[][] cursorPositions;                // the three board cells under the cursor

    public byte explosionIndex = 0;
    public int cursorStep = 0;                            // key currently handled
    public static long clock;
    public static long elapsedTime;                       // clock saved while paused

    public int cursorOffsetX = -7;
    public int cursorOffsetY = -7;
    public int bigBoxX;
    public int bigBoxY;


    // Negative key codes: -6/-7 soft keys, -5 centre key, -1..-4 arrows up, down, left, right
    public final void keyPressed(int keyCode) {
        // Each screen in the chain below handles its own keys; only one branch runs per press.
        cursorStep = keyCode;

        // These counters change on every screen, before the screen handling below; keys 1, 3, 7
        // and 9 have no other use in this method.
        if (cursorStep == Canvas.KEY_NUM1) --debugCounter;


        if (cursorStep == Canvas.KEY_NUM7) ++debugCounter;


        if (cursorStep == Canvas.KEY_NUM3) --bestScore;


        if (cursorStep == Canvas.KEY_NUM9) ++bestScore;

        if (screenState == 10)

        {

            if (firstVisit) {
                if (cursorStep == -6) {

                    firstVisit = false;

                    musicEnabled = true;

                    if (volumeControl != null) volumeControl.setLevel(cursorRowOffset / 11 * panelHeight);

                } else if (cursorStep == -7) {

                    firstVisit = false;

                    musicEnabled = false;

                    // 44 is the quietest setting, the one at which the volume screen stops the
                    // music.
                    cursorRowOffset = 44;

                    if (volumeControl != null) volumeControl.setLevel(cursorRowOffset / 11 * panelHeight);

                }
            } else if (cursorStep == -6) {

                screenState = 11;
                shakeOffset = 0;
                messageX = 123;
            }
        } else if (screenState == 21) {

            if (cursorStep == -6) {

                flushSprites();

                screenState = 5;

                currentScore = shakeOffset = 0;

                nameBuffer.delete(0, nameBuffer.length());
            }

        } else if (screenState == 19) {
            if (cursorStep == -6) {

                flushSprites();

                screenState = 21;

                fireReady = false;

                while (nameBuffer.length() < 6) nameBuffer.append(' ');

                // The name has just been padded to six characters. With a record, the records are
                // loaded before the score is inserted and written back; without one, level is set
                // to 1 before the first write.
                if (hasSaveRecord()) {

                    loadRecords();

                    insertHighScore();

                    saveRecords();
                } else {

                    level = 1;

                    insertHighScore();

                    saveRecords();
                }
            } else if (cursorStep == -2 || cursorStep == Canvas.KEY_NUM8) {

                // The letter grid is 9 columns by 3 rows of 14 px: cursorX 0..112, cursorY 0..28.
                // A cell is column + row * 9 + 'A'; for example cursorX 28, cursorY 14 gives 2 + 9
                // = 11, which is 'L', and the last cell, 8 + 18 = 26, is '['.
                if (cursorY < 28) cursorY += 14;

            } else if (cursorStep == -1 || cursorStep == Canvas.KEY_NUM2) {

                if (cursorY > 0) cursorY -= 14;

            } else if (cursorStep == -3 || cursorStep == Canvas.KEY_NUM4) {

                if (cursorX > 0) cursorX -= 14;

            } else if (cursorStep == -4 || cursorStep == Canvas.KEY_NUM6) {

                if (cursorX < 112) cursorX += 14;

            } else if (cursorStep == -5 || cursorStep == Canvas.KEY_NUM5) {

                // the cell after 'Z' ('[') deletes the last letter
                if (nameBuffer.length() < 6 && cursorX / 14 + cursorY / 14 * 9 + (int) 'A' != (int) '[')

                    nameBuffer.append((char) (cursorX / 14 + cursorY / 14 * 9 + (int) 'A'));

                // On an empty name the delete cell does nothing.
                if (cursorX / 14 + cursorY / 14 * 9 + (int) 'A' == (int) '[' && nameBuffer.length() > 0)

                    nameBuffer.delete(nameBuffer.length() - 1, nameBuffer.length());
            }
        } else if (screenState == 16) {
            if (cursorStep == -2 || cursorStep == Canvas.KEY_NUM8) {

                // Three by three grid of levels. Down and right go only onto indices not above
                // level; up and left need no such check because they only lower the index.
                if (menuIndex < 6 && menuIndex + 3 <= level) menuIndex = (byte) (menuIndex + 3);

            } else if (cursorStep == -1 || cursorStep == Canvas.KEY_NUM2) {

                if (menuIndex > 2) menuIndex = (byte) (menuIndex - 3);

            } else if (cursorStep == -3 || cursorStep == Canvas.KEY_NUM4) {

                if (menuIndex > 0) menuIndex = (byte) (menuIndex - 1);

            } else if (cursorStep == -4 || cursorStep == Canvas.KEY_NUM6) {

                // Right from the end of a row goes on to the start of the next row.
                if (menuIndex < 8 && menuIndex + 1 <= level) menuIndex = (byte) (menuIndex + 1);

            } else if (cursorStep == -5 || cursorStep == Canvas.KEY_NUM5 || cursorStep == -6) {

                flushSprites();

                demoMode = false;

                animating = true;

                for (int idx = 0; idx < cellColors.length; idx++) cellColors[idx] = cellColorsDefault[idx];

                // Indices 0..8 map to levels 1..9.
                level = (byte) (menuIndex + 1);

                screenState = 1;

            } else if (cursorStep == -7) {

                flushSprites();

                screenState = 5;

                menuIndex = 0;
            }

        } else if (screenState == 12) {

            // Continue only once shakeOffset has reached dialogLength and chained is set.
            if (cursorStep == -6 && shakeOffset >= dialogLength && chained) {

                screenState = 1;

                animating = true;

                for (int idx = 0; idx < cellColors.length; idx++) cellColors[idx] = cellColorsDefault[idx];

                shakeOffset = 0;

                chained = false;

                ++level;

                // Holds the new level, because loadRecords below replaces level with the saved
                // one. For example, finishing level 3 with 5 saved leaves 5 stored and plays level
                // 4.
                byte levelBeforeAdvance = level;

                if (hasSaveRecord()) {

                    loadRecords();

                    // store the reached level only if it is higher than the saved one
                    if (level < levelBeforeAdvance) {

                        level = levelBeforeAdvance;

                        saveRecords();
                    }
                } else {
                    saveRecords();
                }


                // Put back the advanced level whatever loadRecords read, so play goes on at the
                // next level even when the saved record is already higher.
                level = levelBeforeAdvance;


            }
        } else if (screenState == 8) {
            if (cursorStep == Canvas.KEY_NUM8 || cursorStep == -2) {

                // Steps of 18 from 0. The check still admits -594, so the lowest offset is -612;
                // scrolling up stops exactly at 0 because every step is the same size.
                if (scrollOffset >= -600) scrollOffset -= boardHeight;

            } else if (cursorStep == Canvas.KEY_NUM2 || cursorStep == -1) {

                if (scrollOffset != 0) scrollOffset += boardHeight;

            } else if (cursorStep == -7) {

                flushSprites();

                // Back to the in-game menu if the screen was opened from a running game, otherwise
                // to the main menu.
                if (!hasBubbleHeld) screenState = 5;
                else screenState = 20;

                scrollOffset = 0;
            }
        } else if (screenState == 9) {
            if (cursorStep == Canvas.KEY_NUM8 || cursorStep == -2) {

                // The limit is -252 + 4 * 18 = -180. The check still admits -180, so the lowest
                // offset is -198.
                if (bonusScroll >= -252 + 4 * boardHeight) bonusScroll -= boardHeight;

            } else if (cursorStep == Canvas.KEY_NUM2 || cursorStep == -1) {

                if (bonusScroll != 0) bonusScroll += boardHeight;

            } else if (cursorStep == -7) {

                flushSprites();

                if (!hasBubbleHeld) screenState = 5;
                else screenState = 20;

                bonusScroll = 0;
            }
        } else if (screenState == 7) {

            if (cursorStep == Canvas.KEY_NUM8 || cursorStep == -2) {
                if (cursorRowOffset < 44) cursorRowOffset += 11;

                // Louder as cursorRowOffset falls: 0 gives 4 * 35 = 140, 33 gives 35, and 44 gives
                // 0, where the music is also stopped.
                if (volumeControl != null) volumeControl.setLevel((4 - cursorRowOffset / 11) * panelHeight);

                if (cursorRowOffset == 44) stopMusic();

            } else if (cursorStep == Canvas.KEY_NUM2 || cursorStep == -1) {

                if (cursorRowOffset > 0) cursorRowOffset -= 11;

                if (volumeControl != null) volumeControl.setLevel((4 - cursorRowOffset / 11) * panelHeight);

                if (cursorRowOffset == 44) stopMusic();

                // Raising the volume turns sound back on even if it was turned off at the first
                // prompt.
                musicEnabled = true;

            } else if (cursorStep == -7) {

                flushSprites();

                if (!hasBubbleHeld) screenState = 5;
                else screenState = 20;
            }
        } else if (screenState == 11) {

            // Leaving takes two presses of -7. When chained is set the first press arms
            // confirmQuit; otherwise the first press sets flashing and the second goes to the main
            // menu.
            if (cursorStep == -7) {

                if (confirmQuit) {

                    flushSprites();

                    screenState = 5;

                    shakeOffset = 0;

                    // Cleared here because the return below skips the reset at the end.
                    cursorStep = 0;

                    confirmQuit = false;

                    chained = false;

                    return;
                }

                if (chained) {

                    confirmQuit = true;

                    shakeOffset = 0;

                } else if (!flashing) {

                    flashing = true;

                    exploding = false;

                    shakeOffset = 0;

                } else {
                    flushSprites();

                    screenState = 5;

                    shakeOffset = 0;
                }
            }
        } else if (screenState == 20) {

            if (cursorStep == Canvas.KEY_NUM4 || cursorStep == -3) {

                // The cursor visits only 0, 2, 3 and 5: both directions skip 1 and 4, and both
                // wrap around.
                if (chainCount == 2 || chainCount == 5) chainCount -= 2;

                else --chainCount;

                if (chainCount == -1) chainCount = 5;

            } else if (cursorStep == Canvas.KEY_NUM6 || cursorStep == -4) {

                if (chainCount == 0 || chainCount == 3) chainCount += 2;

                else ++chainCount;

                if (chainCount == 6) chainCount = 0;

            } else if (cursorStep == -7) {

                flushSprites();

                screenState = 1;

                hasBubbleHeld = false;

            } else if (cursorStep == Canvas.KEY_NUM5 || cursorStep == -5 || cursorStep == -6) {

                switch (chainCount) {

                    case 0:
                        flushSprites();

                        screenState = 1;

                        hasBubbleHeld = false;

                        break;

                    case 2:
                        // No flush and hasBubbleHeld stays set, so the scrolling screen returns
                        // here on -7.
                        screenState = 8;
                        break;

                    case 3:
                        flushSprites();

                        screenState = 5;

                        // Cleared so later menus go back to the main menu instead of this one.
                        hasBubbleHeld = false;

                        break;

                    case 5:

                        // hasBubbleHeld stays set, so the volume screen returns here.
                        screenState = 7;

                        flushSprites();

                        break;
                }
            }
        } else if (screenState == 5) {

            if (cursorStep == Canvas.KEY_NUM4 || cursorStep == -3) {

                // Cursor wraps around between 0 and 5.
                --launchCount;
                if (launchCount == -1) launchCount = 5;

            } else if (cursorStep == Canvas.KEY_NUM6 || cursorStep == -4) {

                ++launchCount;
                if (launchCount == 6) launchCount = 0;

            } else if (cursorStep == Canvas.KEY_NUM5 || cursorStep == -5 || cursorStep == -6) {

                switch (launchCount) {
                    case 0:
                        flushSprites();

                        screenState = 17;

                        initLayouts();

                        break;

                    case 1:

                        flushSprites();

                        screenState = 16;

                        initLayouts();

                        // Level select allows indices up to level, so a saved 3 becomes 2 and
                        // opens levels 1 to 3. Without a record only index 0 is open.
                        if (hasSaveRecord()) {

                            loadRecords();

                            // 9, the last level, is kept as it is; every index 0..8 is then open
                            // and the cursor starts at 0.
                            if (level != 9) --level;

                        } else {
                            level = 0;
                        }

                        // A preselected cursorRow wins over the saved level.
                        if (cursorRow != -1) {

                            menuIndex = (byte) (cursorRow - 1);

                        } else if (level == 9) {

                            menuIndex = 0;

                        } else if (level != 0) {

                            // Start on the highest open level; with level 0 the cursor keeps its
                            // old place.
                            menuIndex = level;
                        }

                        break;

                    case 2:

                        flushSprites();

                        screenState = 8;

                        break;

                    case 3:

                        exitRequested = true;

                        break;

                    case 4:

                        flushSprites();

                        screenState = 9;

                        break;

                    case 5:

                        screenState = 7;

                        flushSprites();

                        break;
                }
            }
        } else if (screenState == 18) {

            if (cursorStep == Canvas.KEY_NUM4 || cursorStep == -3) {

                if (gameState > 0) --gameState;

            } else if (cursorStep == -7) {

                flushSprites();

                screenState = 17;

            } else if (cursorStep == Canvas.KEY_NUM6 || cursorStep == -4) {

                if (gameState < 7) ++gameState;

            } else if (cursorStep == Canvas.KEY_NUM5 || cursorStep == -5 || cursorStep == -6) {

                demoMode = true;

                colorCount2 = 0;

                bubbleTypeCount = 6;

                chainMultiplier = 0;

                dropping = isActive = bossWaiting = hasFallenBlocks = gameOver = chained = bonusActive = doubleReady = allClearFlag = extraLife = false;

                inputLocked = true;

                bonusFrames = 0;

                // One row per character 0..7. Column 0 becomes characterId and column 2 is an
                // offset 0..9 inside each group of ten sprite entries; column 1 is not read here.
                byte[][] heroSpriteMap = {{7, 12, 6}, {9, 18, 5}, {11, 15, 7}, {10, 9, 3}, {4, 3, 2}, {6, 21, 0}, {5, 6, 4}, {8, 0, 1}};

                characterId = heroSpriteMap[gameState][0];

                colorCount = 4;

                randomizeBoard();

                barX = 123;

                opponentX = 122;


                // move the chosen character's entries to the front of each group of ten
                for (int row = 0; row < blockSprites.length / 10; ++row) {

                    // For example, character 1 has offset 5, so entries 5, 15, 25 ... trade places
                    // with 0, 10, 20 .... Offset 0 leaves the arrays as they are, and entries
                    // after the last full group of ten are never touched.
                    int tmpX = blockSprites[row * 10 + heroSpriteMap[gameState][2]][0];

                    int tmpY = blockSprites[row * 10 + heroSpriteMap[gameState][2]][1];

                    blockSprites[row * 10 + heroSpriteMap[gameState][2]][0] = blockSprites[row * 10][0];

                    blockSprites[row * 10 + heroSpriteMap[gameState][2]][1] = blockSprites[row * 10][1];

                    blockSprites[row * 10][0] = tmpX;

                    blockSprites[row * 10][1] = tmpY;
                }

                // framePositions gets the same swap so it stays in step with blockSprites.
                for (int row = 0; row < framePositions.length / 10; ++row) {

                    int tmpX = framePositions[row * 10 + heroSpriteMap[gameState][2]][0];

                    int tmpY = framePositions[row * 10 + heroSpriteMap[gameState][2]][1];

                    framePositions[row * 10 + heroSpriteMap[gameState][2]][0] = framePositions[row * 10][0];

                    framePositions[row * 10 + heroSpriteMap[gameState][2]][1] = framePositions[row * 10][1];

                    framePositions[row * 10][0] = tmpX;

                    framePositions[row * 10][1] = tmpY;
                }

                barLength = -100;

                screenState = 1;

                flushSprites();

                animating = clearingLines = false;

                for (int idx = 0; idx < cellColors.length; idx++) cellColors[idx] = cellColorsDefault[idx];

                level = 1;

                // Reset only after characterId and both swaps above have read it.
                gameState = 0;

                currentScore = 0;

                randomizeBoard();
            }
        } else if (screenState == 17) {
            if (cursorStep == Canvas.KEY_NUM4 || cursorStep == -3) {

                if (heroIndex > 0) --heroIndex;

            } else if (cursorStep == Canvas.KEY_NUM6 || cursorStep == -4) {

                if (heroIndex < 2) ++heroIndex;

            } else if (cursorStep == -7) {

                flushSprites();

                screenState = 5;

            } else if (cursorStep == Canvas.KEY_NUM5 || cursorStep == -5 || cursorStep == -6) {

                switch (heroIndex) {

                    case 0:
                        flushSprites();

                        screenState = 1;

                        animating = true;

                        for (int idx = 0; idx < cellColors.length; idx++) cellColors[idx] = cellColorsDefault[idx];

                        level = 1;

                        demoMode = false;

                        initLayouts();

                        break;


                    case 1:

                        flushSprites();

                        screenState = 18;

                        canBuy = false;

                        initLayouts();

                        break;

                    case 2:

                        currentScore = 0;

                        flushSprites();

                        // Shows the table with no new score: currentScore is 0 and nothing is
                        // saved here.
                        screenState = 21;

                        if (hasSaveRecord()) loadRecords();

                        insertHighScore();


                        break;
                }
            }
        } else if (screenState == 50) {

            if (cursorStep == -7) {

                screenState = previousState;

                // Restores the clock value saved when the pause began, and the volume from the
                // current setting, since pausing set it to 0.
                clock = elapsedTime;

                if (volumeControl != null) volumeControl.setLevel((4 - cursorRowOffset / 11) * panelHeight);
            }
        } else if (screenState == 1) {
            if (animating) {
                // -7 skips the intro only after shakeOffset has passed 3; every other key is
                // ignored while it runs.
                if (cursorStep == -7 && shakeOffset > 3) {

                    shakeOffset = 0;
                    animating = false;

                    flushSprites();

                    clearingLines = true;

                    if (this.level == 1) shakeOffset = 0;
                }
                return;
            }

            if (clearingLines) {
                if (cursorStep == -7) {
                    shakeOffset = 0;
                    clearingLines = false;

                    flushSprites();
                }
                return;
            }

            if (cursorStep == -6 && !gameOver) {
                // The in-game menu opens only when no move, drop or lock is in progress; -6 is
                // used up either way.
                if (!isActive && !dropping && !bossWaiting && !hasFallenBlocks && canAct && !gameOver && !inputLocked && !chained)
                    screenState = 20;
                return;
            } else if (cursorStep == -7 && !gameOver) {
                previousState = screenState;
                screenState = 50;
                // Clock is saved and sound muted here; the pause screen restores both.
                elapsedTime = clock;
                if (volumeControl != null) volumeControl.setLevel(0);
                return;
            } else if (shakeOffset > 16 && gameOver && (cursorStep == -6 || cursorStep == -7)) {

                // After game over, once shakeOffset passes 16, -6 returns to the main menu and -7
                // restarts with the intro.
                if (cursorStep == -6) {

                    screenState = 5;

                } else {
                    animating = true;

                    for (int idx = 0; idx < cellColors.length; idx++) cellColors[idx] = cellColorsDefault[idx];
                }

                flushSprites();

                shakeOffset = 0;
                gameOver = false;
                bubbleTypeCount = 6;
                bonus = false;
                score = 0;
                cursorOffsetX = cursorOffsetY = -7;
                bigBoxOpen = isPaused = false;
                // Cursor back to its starting cells (0,0), (1,1) and (0,2), matching offsets of -7
                // and isPaused false. The third value of each row is not read in this method.
                cursorPositions[0][0] = 0;
                cursorPositions[0][1] = 0;
                cursorPositions[0][2] = 1;
                cursorPositions[1][0] = 1;
                cursorPositions[1][1] = 1;
                cursorPositions[1][2] = 3;
                cursorPositions[2][0] = 0;
                cursorPositions[2][1] = 2;
                cursorPositions[2][2] = 2;
            }


            // None of the moves below run while a drop, animation, lock or game over is in
            // progress.
            if (dropping || isActive || bossWaiting || hasFallenBlocks || gameOver || chained || inputLocked) return;

            if (chainMultiplier != 0) chainMultiplier = 0;

            if (!bigBoxOpen) {

                // Kept to tell whether the key actually moved the cursor.
                int cursorOrigX = cursorOffsetX;
                int cursorOrigY = cursorOffsetY;


                if (cursorStep == Canvas.KEY_NUM2 || cursorStep == -1) {

                    // The cursor moves 10 px vertically between -7 and 73 (nine rows) and 17 px
                    // horizontally between -7 and 78 (six columns).
                    if (cursorOffsetY > -7) {

                        cursorOffsetY -= 10;

                        // The cell changes depend on the orientation before the move; isPaused is
                        // flipped only after the move.
                        if (isPaused) {

                            cursorPositions[0][1] = cursorPositions[0][1] - 2;
                            cursorPositions[2][0]--;
                            cursorPositions[2][1]--;

                        } else {

                            cursorPositions[1][1] = cursorPositions[1][1] - 2;
                            cursorPositions[2][0]++;
                            cursorPositions[2][1]--;
                        }
                    }

                } else if (cursorStep == Canvas.KEY_NUM8 || cursorStep == -2) {

                    if (cursorOffsetY < 73) {

                        cursorOffsetY += 10;

                        if (isPaused) {

                            cursorPositions[1][1] = cursorPositions[1][1] + 2;
                            cursorPositions[2][0]--;
                            cursorPositions[2][1]++;

                        } else {

                            cursorPositions[0][1] = cursorPositions[0][1] + 2;
                            cursorPositions[2][0]++;
                            cursorPositions[2][1]++;
                        }
                    }

                } else if (cursorStep == Canvas.KEY_NUM4 || cursorStep == -3) {

                    if (cursorOffsetX > -7) {

                        cursorOffsetX -= 17;

                        if (isPaused) {

                            cursorPositions[0][0] = cursorPositions[0][0] - 1;
                            cursorPositions[0][1] = cursorPositions[0][1] - 1;
                            cursorPositions[1][0] = cursorPositions[1][0] - 1;
                            cursorPositions[1][1] = cursorPositions[1][1] + 1;
                            cursorPositions[2][0] = cursorPositions[2][0] - 2;

                        } else {

                            cursorPositions[0][0] = cursorPositions[0][0] - 1;
                            cursorPositions[0][1] = cursorPositions[0][1] + 1;
                            cursorPositions[1][0] = cursorPositions[1][0] - 1;
                            cursorPositions[1][1] = cursorPositions[1][1] - 1;
                        }
                    }

                } else if (cursorStep == Canvas.KEY_NUM6 || cursorStep == -4) {
                    if (cursorOffsetX < 78) {

                        cursorOffsetX += 17;

                        if (isPaused) {

                            cursorPositions[0][0] = cursorPositions[0][0] + 1;
                            cursorPositions[0][1] = cursorPositions[0][1] - 1;
                            cursorPositions[1][0] = cursorPositions[1][0] + 1;
                            cursorPositions[1][1] = cursorPositions[1][1] + 1;

                        } else {

                            cursorPositions[0][0] = cursorPositions[0][0] + 1;
                            cursorPositions[0][1] = cursorPositions[0][1] + 1;
                            cursorPositions[1][0] = cursorPositions[1][0] + 1;
                            cursorPositions[1][1] = cursorPositions[1][1] - 1;
                            cursorPositions[2][0] = cursorPositions[2][0] + 2;
                        }
                    }

                } else if (cursorStep == Canvas.KEY_NUM5 || cursorStep == -5) {

                    if (board[cursorPositions[0][0]][cursorPositions[0][1]] != 38 && board[cursorPositions[1][0]][cursorPositions[1][1]] != 38 && board[cursorPositions[2][0]][cursorPositions[2][1]] != 38) {

                        if (!dropping) {
                            // bubbleTypeCount counts down to 0, never below; key 0 below draws
                            // from the same count.
                            if (bubbleTypeCount > 0) --bubbleTypeCount;

                            dropping = true;
                            ++explosionIndex;
                        }


                        if (board[cursorPositions[0][0]][cursorPositions[0][1]] == 28 || board[cursorPositions[1][0]][cursorPositions[1][1]] == 28 || board[cursorPositions[2][0]][cursorPositions[2][1]] == 28)
                            initialized = true;
                    }
                }

                // every move flips the cursor's orientation
                if (cursorOrigX != cursorOffsetX || cursorOrigY != cursorOffsetY) {
                    if (isPaused) isPaused = false;
                    else isPaused = true;
                }
            }
            // Checked outside the bigBoxOpen block, so key 0 also works while the big box is open,
            // but only with bigBox inside 0..96 by 0..86.
            if (canMove && cursorStep == Canvas.KEY_NUM0 && bigBoxY >= 0 && bigBoxY <= 86 && bigBoxX >= 0 && bigBoxX <= 96 && !isActive) {
                isActive = true;
                if (bubbleTypeCount > 0) --bubbleTypeCount;
            }
        }
        // The returns above skip this, so cursorStep keeps that key code until the next press.
        cursorStep = 0;
    }

}
