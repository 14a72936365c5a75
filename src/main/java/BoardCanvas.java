import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the Nokia FullCanvas so drawing covers the whole display, and implements Runnable so the
 * constructor can hand this object to a new Thread whose run method drives every frame. Nearly all
 * state sits in public fields, many of them static, shared between paint, keyPressed and the game
 * thread.
 */
public final class BoardCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Counts the passes of the hint animation: paint advances heroSprite hintFrame frames, draws it
   * at the enemy bar, then increments this and clears hintShowing when it reaches 3.
   */
  public int hintFrame = 0;
  /**
   * Set when a story level starts and when the third cell of the level's own colour is cleared;
   * while it holds, paint draws the three-pass hint animation near the enemy bar.
   */
  public boolean hintShowing = false;
  /**
   * Vertical offset added to most menu, intro and story layouts. Several paint blocks raise it to
   * 32 for their own drawing and set it back to 16 before leaving, so other screens always see 16.
   */
  public int layoutOffsetY = 16;
  /**
   * Added to every y position by drawTile and drawLargeTile, so it moves the whole board. The HUD
   * block sets it to 25 only while drawing the bars and restores 16 afterwards.
   */
  public int boardOffsetY = 16;
  /**
   * Number of checkMatches calls that found a match since the last three-circle removal. That
   * removal adds matchesSinceCircles * 2 + 4 points and resets it, and drawTile uses it to darken
   * the circle on 60..68 cells.
   */
  public byte matchesSinceCircles = 0;
  /**
   * Level recorded when a level intro starts, -1 until the first one. The level-select screen puts
   * its cursor on lastLevel - 1 when this has been set.
   */
  public byte lastLevel = -1;
  /**
   * Set on the score screen when currentScore beats the lowest table row; paint then draws the
   * letter grid and the cursor keys move inside it.
   */
  public boolean enteringName = false;
  /**
   * Pixel column of the name-entry cursor, moved in 14-pixel steps between 0 and 112; divided by
   * 14 it gives the grid column 0..8.
   */
  public int nameCursorX = 0;

  /**
   * Pixel row of the name-entry cursor, 0, 14 or 28; divided by 14 it gives the grid row 0..2.
   */
  public int nameCursorY = 0;
  /**
   * Extra milliseconds added to frameDelay for every sleep in run.
   */
  public int extraDelay = 0;
  /**
   * Letters typed on the score screen, at most six. keyPressed pads it with spaces to six before
   * insertHighScore copies it into the table, and the leaderboard compares all six characters back
   * against the table.
   */
  public StringBuffer nameBuffer = new StringBuffer();
  /**
   * Four leaderboard rows kept sorted by score, highest first. Column 0 is a label id, columns
   * 1..3 hold the score as [1] * 10000 + [2] * 100 + [3], and columns 4..9 hold name character
   * codes. The defaults give 8000, 6000, 4000 and 2000 points.
   */
  public static short[][] highScores = { { 0, 0, 80, 0, 119, 119, 119, 32, 32, 32 }, { 0, 0, 60, 0, 115, 104, 101, 110, 102, 97 }, { 0, 0, 40, 0, 115, 111, 102, 116, 32, 32 }, { 0, 0, 20, 0, 99, 111, 109, 32, 32, 32 } };
  /**
   * Highlighted entry 0..8 of the 3 by 3 level-select grid; confirming starts level levelCursor +
   * 1.
   */
  public byte levelCursor = 0;
  /**
   * Highlighted mode button 0..2 on the mode screen (state 17), moved by left and right without
   * wrapping.
   */
  public byte modeCursor = 0;

  /**
   * Highlighted character slot 0..7 on the character screen (state 18); it indexes the slot table
   * in paint and heroSpriteMap in keyPressed.
   */
  public byte characterCursor = 0;
  /**
   * When set, the even and odd falling passes in paint run for one frame even without a detected
   * gap; paint clears it right after those passes.
   */
  public boolean forceFall = false;
  /**
   * Selects the scored mode reached through the character screen: points are added, the time bar
   * replaces the progress and enemy bars, and the level intro and story are skipped.
   */
  public boolean arcadeMode = false;
  /**
   * Points earned in the scored mode, added by checkMatches and compared with the lowest
   * leaderboard row when the round ends.
   */
  public int currentScore = 0;

  /**
   * Left end of the scored mode's time bar. It starts at 123, drops by 1 every 10 clock ticks down
   * to 5, and the band it is in selects colorCount and the one crystal drop.
   */
  public int timeBarX = 123;
  /**
   * Vertical reference for the hero drawn at the end of the time bar; reset to 122 together with
   * timeBarX.
   */
  public int timeBarY = 122;
  /**
   * Set when a small turn starts with the crystal (28) among the three selected cells;
   * drawSmallSelection then swaps the three cells on the board itself and clears the flag.
   */
  public boolean turnHasCrystal = false;
  /**
   * clock value of the last check that cleared cells; the combo digits are drawn only while clock
   * - lastMatchTime is below 2.
   */
  public long lastMatchTime = 0L;
  /**
   * Second gameplay sub-phase after inLevelIntro: paint shows the level's portrait and hint for
   * 100 passes or until -7 is pressed, and leaves the board alone meanwhile.
   */
  public boolean showingStory = false;
  /**
   * Number of circle cells (60..68) on the board. Refill and board generation add a circle only
   * while it is below 3, and paint recounts it when a refill ends.
   */
  public byte circleCount = 0;
  /**
   * While set in story mode the enemy bar does not move. checkMatches sets it on the third clear
   * of the level's colour, and paint clears it once freezeTimer has run out.
   */
  public boolean enemyFrozen = false;

  /**
   * Countdown for enemyFrozen, started at 12 by checkMatches. paint lowers it once per pass while
   * it is 10 or more and once per 5 ticks below that.
   */
  public byte freezeTimer = 0;
  /**
   * Set when refillOddColumn places the +50 tile; it blocks another one until the falling scan in
   * paint finds no cell in 40..57 and clears it.
   */
  public boolean hammerOnBoard = false;
  /**
   * Set by drawTile when a countdown tile turns into stone (38); refillOddColumn then turns its
   * next odd refill into a +50 tile. checkMatches clears it when it removes the stones.
   */
  public boolean hammerDue = false;
  /**
   * Set by playPlayer when track 10 or 11 becomes current; while set, those two tracks are not
   * started again.
   */
  public boolean endTrackPlaying = false;
  /**
   * Per-column vertical offset while the columns slide in at a level start; 0 means the column has
   * landed. keyPressed copies columnIntroStart into it before each level.
   */
  public int[] columnIntroOffsets = { -170, -156, -170, -156, -170, -156, -170 };

  /**
   * Starting offsets copied into columnIntroOffsets; odd columns start 14 pixels lower than even
   * ones.
   */
  public int[] columnIntroStart = { -170, -156, -170, -156, -170, -156, -170 };
  /**
   * Blocks board input and hides the cursor while set. The level intro and the scored-mode start
   * set it, and paint clears it once every column has risen past -120.
   */
  public boolean inputLocked = false;
  /**
   * Set by checkMatches when a cleared cell lies in row 1 or 3 of column 1, 3 or 5; paint draws
   * the odd-column clear effect only while it holds, and clears it when the drop ends.
   */
  public boolean clearEnabled = false;
  /**
   * Second screen of the ending (state 11 with levelCleared): set by the first -7 press and
   * cleared by the second, which returns to the main menu.
   */
  public boolean showingCredits = false;
  /**
   * Milliseconds used as frameDelay on the step phases of a small turn, so each step pose is held
   * far longer than the 15 ms gameplay frame.
   */
  public int turnStepDelay = 200;
  public int volumeStep = 35;
  public static Image backgroundImage;
  public boolean debugLog = false;
  public boolean inLevelIntro = true;
  public static Player[] musicPlayers = new Player[15];
  public static boolean musicEnabled = false;
  public static int currentMusic = -1;
  public static VolumeControl volumeControl;
  public boolean cursorFlipped = false;
  public boolean smallTurning = false;
  public boolean ringTurning = false;
  public boolean bigBoxOpen = false;
  public boolean canTurnRing = false;
  public boolean exitRequested = false;
  public boolean animationsReady = false;
  public boolean tilesFalling = false;
  public boolean fallStarting = false;
  public boolean musicPromptOpen = true;
  public boolean levelStarting = false;
  public boolean gameOver = false;
  public boolean showingIntroScenes = false;
  public boolean showingIntroText = false;
  public boolean recheckMatches = false;
  public boolean checkRefill = false;
  public boolean hasCountdownTile = false;
  public boolean hasCrystal = false;
  public boolean levelCleared = false;
  public byte clearPoints = 0;
  public byte movesLeft = 6;
  public short boardShakeY = 0;
  public byte levelColorCleared = 0;
  public boolean refilling = false;
  public byte specialMatchState = 0;
  public byte markedTileCol = -1;
  public byte markedTileRow = -1;
  public boolean clearStarting = false;
  public boolean clearEffectRunning = false;
  public boolean canAct = true;
  public boolean timerActive = true;
  public static int debugCounter = 0;
  public static int debugCounter2 = 0;
  public byte colorCount = 4;
  public byte turnTick = 0;
  public byte comboCount = 0;
  public byte introHoldTick = 0;
  public byte characterId = 0;
  public byte clearEffectTick = 0;
  public byte clearEffectFrame = 0;
  public byte charWidth = 12;
  public byte charsPerLine = 10;
  public byte textPage = 0;
  public byte level = 1;
  public byte dialogLength = 51;
  public byte portraitShift = 30;
  public byte volumeKnobOffset = 11;
  public int progressX = 8;
  public int progressY = 134;
  public int enemyBarX = 118;
  public int enemyBarY = 134;
  public int progressStep;
  public int enemyStep;
  public boolean progressPending = false;
  public byte mainMenuIndex = 0;

  public byte pauseMenuIndex = 0;
  public boolean pauseMenuOpen = false;
  public static String[] menuItems = { "开始", "选关", "帮助", "退出", "关于", "音乐" };
  public static StringBuffer textBuffer;
  public int textTop = 123;
  public byte lineHeight = 18;
  public int helpScroll = 0;
  public int aboutScroll = 0;
  public int screenFrame = 0;
  public long lastChainTime = 0L;
  private int splashStep = 0;
  private int splashTimer = 9;
  public int logoWidth = 7;
  public int logoHalfHeight = 7;
  private int logoX;
  private int beamEnd;
  private int beamX = 0;
  private int[] starX = new int[16];
  private int[] starY = new int[16];
  public byte turnPhaseFrames = 1;

  public byte slideSpeed = 20;
  public boolean matchFoundEvenRight = false;
  public boolean matchFoundOddLeft = false;
  public boolean matchFoundEvenLeft = false;
  public boolean matchFoundOddRight = false;
  /**
   * These grids are static, so all instances share them. Their 12x12 size is larger than the 7-column
   * board.
   */
  public static int[][][] fallInfo = new int[12][12][3];
  public static int[][][] fallTargets = new int[12][12][3];
  public static int[][][] refillInfo = new int[12][12][4];

  public static String[] hintTexts = { "", "三个头像的组合将让时间变慢", "四个头像的组合爽到令人发指", "良好的局面和盲目的消除无关", "当魔法瓶变成石头将无法转动", "炸弹所带来的危险与旋转次数有关", "敌人速度增加，我要让他安静下来", "按数字键5和数字键0操作水晶球", "保留易消的炸弹争取最大胜利机会", "圆圈的组合很难作为勇士值得挑战" };

  public static String[] levelNames = { "第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关" };
  public static int[][][] selectionOrigins = { { new int[0], new int[0], { -13, -7 }, { -3, -9 }, { -14, -13 }, { -3, -18 }, { -17, -23 }, { -2, -26 }, { -16, -29 }, { -4, -33 }, { -15, -38 } }, { new int[0], new int[0], { -7, -6 }, { -20, -12 }, { -7, -15 }, { -23, -20 }, { -9, -21 }, { -22, -24 }, { -8, -31 }, { -20, -34 }, { -8, -38 } }, { new int[0], new int[0], { -26, -5 }, { -16, -9 }, { -28, -13 }, { -16, -18 }, { -30, -21 }, { -16, -25 }, { -29, -29 }, { -17, -35 }, { -29, -39 } }, { new int[0], new int[0], { -23, -5 }, { -35, -10 }, { -22, -12 }, { -35, -18 }, { -24, -21 }, { -35, -25 }, { -24, -30 }, { -35, -34 }, { -23, -39 } }, { new int[0], new int[0], { -41, -5 }, { -31, -9 }, { -41, -13 }, { -31, -19 }, { -40, -21 }, { -31, -26 }, { -43, -29 }, { -31, -33 }, { -42, -36 } }, { new int[0], new int[0], { -37, -7 }, { -49, -10 }, { -36, -14 }, { -51, -17 }, { -37, -20 }, { -50, -23 }, { -39, -30 }, { -50, -33 }, { -37, -38 } } };

  public static int[][] introPaths = { { 53, 48, 64, 45, 78, 43, 91, 57, 100, 79, 90, 89, 121, 85, 141, 95, 155, 97 }, { 90, 48, 100, 56, 109, 67, 108, 89, 99, 111, 88, 112, 116, 136, 133, 153, 148, 158 }, { 112, 80, 111, 87, 111, 102, 98, 124, 77, 130, 63, 115, 72, 150, 74, 179, 72, 191 }, { 110, 118, 97, 126, 81, 131, 63, 131, 50, 122, 48, 102, 27, 132, 5, 153, -8, 156 }, { 29, 78, 31, 69, 39, 54, 58, 53, 75, 60, 81, 66, 94, 47, 128, 33, 149, 5 }, { 34, 117, 30, 105, 30, 85, 34, 74, 48, 67, 59, 69, 44, 47, 24, 31, -5, 4 }, { 72, 87, 73, 87, 76, 93, 68, 96, 69, 90, 70, 93, 71, 102, 72, 135, 73, 135 }, { 73, 130, 59, 130, 41, 120, 35, 109, 39, 97, 47, 85, 23, 86, 7, 90, -15, 90 } };

  public static int cellWidth = 22;
  public static int cellHeight = 20;
  public static int[][] smallFramePositions = { { 3 * cellWidth, cellHeight }, { 1 * cellWidth, cellHeight }, { 0, cellHeight }, { 2 * cellWidth, 0 }, { 2 * cellWidth, cellHeight }, { cellWidth, 0 }, { 0, 0 }, { 3 * cellWidth, 0 }, new int[0], new int[0], { 66, 25 }, { 22, 25 }, { 0, 25 }, { 44, 0 }, { 44, 25 }, { 22, 0 }, { 0, 0 }, { 66, 0 }, new int[0], new int[0], { 57, 20 }, { 19, 20 }, { 0, 20 }, { 38, 0 }, { 38, 20 }, { 19, 0 }, { 0, 0 }, { 57, 0 }, { 26, 25 } };

  public static int frameWidth = 31;
  public static int frameHeight = 28;

  /**
   * This depends on frameWidth and frameHeight being declared above it, for the same static
   * initialization order reason as smallFramePositions.
   */
  public static int[][] framePositions = { { frameWidth * 3, frameHeight }, { frameWidth, frameHeight }, { 0, frameHeight }, { frameWidth * 2, 0 }, { frameWidth * 2, frameHeight }, { frameWidth, 0 }, { 0, 0 },
      { frameWidth * 3, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 57, 20 }, { 19, 20 }, { 0, 20 }, { 38, 0 }, { 38, 20 }, { 19, 0 }, { 0, 0 }, { 57, 0 }, { 26, 25 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 114, 34 }, { 38, 34 }, { 0, 34 }, { 76, 0 }, { 76, 34 }, { 38, 0 }, { 0, 0 },
      { 114, 0 } };
  public int screenState = 6;
  public int previousState = 0;

  public static short[][][] cellOffsets = new short[12][12][3];

  public static Image[] images = new Image[100];
  /**
   * Columns alternate between 12 entries at even indices and 10 at odd indices. Loops over this table
   * must use each column's own length rather than a fixed height.
   */
  public static int[][] board = { { 21, -1, 4, -1, 2, -1, 0, -1, 4, -1, 1, -1 }, { -1, 2, -1, 1, -1, 0, -1, 2, -1, 0 }, { 1, -1, 1, -1, 4, -1, 0, -1, 1, -1, 1, -1 }, { -1, 3, -1, 2, -1, 4, -1, 0, -1, 2 }, { 0, -1, 1, -1, 1, -1, 2, -1, 1, -1, 0, -1 }, { -1, 0, -1, 4, -1, 0, -1, 4, -1, 1 }, { 0, -1, 2, -1, 1, -1, 4, -1, 0, -1, 2, -1 } };

  /**
   * This table has the same 7 columns as board. Each column holds 12 slots, so it also covers the
   * shorter columns.
   */
  public static int[][] matchedBoard = new int[7][12];

  public static int[][] cursorPositions = { { 0, 0, 1 }, { 1, 1, 3 }, { 0, 2, 2 } };
  public byte turnCount = 0;
  public static AnimationPlayer cursorFrame;
  public static AnimationPlayer titleBackdrop;
  public static AnimationPlayer flashSprite;
  public static AnimationPlayer sceneBackdrop;
  public static AnimationPlayer burstSprite;
  public static AnimationPlayer levelStartSprite;
  public static AnimationPlayer clearSprite;
  public static AnimationPlayer walkSprite1;
  public static AnimationPlayer walkSprite2;
  public static AnimationPlayer walkSprite3;
  public static AnimationPlayer heroSprite;
  public static AnimationPlayer comboBackdrop;
  public static Graphics graphicsMain;
  public static Graphics backgroundImageGraphics;
  public int pressedKey = 0;
  public static long clock = 0L;
  public static long pausedClock = 0L;
  public static int screenHeight = 160;
  public int cursorOffsetX = -7;
  public int cursorOffsetY = -7;
  public int bigBoxX;
  public int bigBoxY;
  public static Random random = new Random();
  private long frameDelay = 10L;

  public BoardCanvas()
  {
    Display.getDisplay(GMIDlet.instance).setCurrent(this);

    new Thread(this).start();
    // The first twelve stars take x in 0..127 and y in 0..52 when screenHeight is 160.
    for (int i = 0; i < 12; i++) {
      this.starX[i] = randomBelow(128);
      this.starY[i] = randomBelow(screenHeight / 3);
    }
    // Lower stars are redrawn until they land in the bottom half
    for (int i = 12; i < 16; i++) {
      this.starX[i] = randomBelow(128);
      this.starY[i] = randomBelow(screenHeight * 2 / 3);
      if (this.starY[i] < screenHeight / 2) {
        i--;
      }
    }
    for (int i = 0; i < matchedBoard.length; i++)
      for (int i1 = 0; i1 < matchedBoard[i].length; i1++)
        matchedBoard[i][i1] = -1;
  }

  public final int randomBelow(int i)
  {
    return (random.nextInt() << 1 >>> 1) % i;
  }

    // Loads one chunk of resources for the current loading step, then clears the cell arrays.
    private void loadStage() {
        try {
            // screenFrame picks the loading step, 17 to 22. Step 17 must run first because it
            // allocates SpriteDrawer.images, which the later steps fill. Step 22 builds the
            // animations and sets animationsReady.
            if (this.screenFrame == 17) {
                SpriteDrawer.imageCount = 50;
                SpriteDrawer.images = new Image[SpriteDrawer.imageCount];
                SpriteDrawer.images[12] = Image.createImage("/12.png");
                SpriteDrawer.images[17] = Image.createImage("/17.png");
            } else if (this.screenFrame == 18) {
                SpriteDrawer.images[22] = Image.createImage("/22.png");
                SpriteDrawer.images[24] = Image.createImage("/24.png");
            } else if (this.screenFrame == 19) {
                SpriteDrawer.images[34] = Image.createImage("/34.png");
                SpriteDrawer.images[36] = Image.createImage("/36.png");
                SpriteDrawer.images[37] = Image.createImage("/37.png");
            } else if (this.screenFrame == 20) {
                SpriteDrawer.loadFrames(2);
                SpriteDrawer.loadFrames(3);
                SpriteDrawer.loadFrames(11);
            } else if (this.screenFrame == 21) {
                SpriteDrawer.loadFrames(6);
                SpriteDrawer.loadFrames(7);
                SpriteDrawer.loadFrames(8);
                SpriteDrawer.loadFrames(10);
            } else if (this.screenFrame == 22) {
                cursorFrame = new AnimationPlayer(2, 0);
                titleBackdrop = new AnimationPlayer(3, 0);
                comboBackdrop = new AnimationPlayer(11, 0);
                flashSprite = new AnimationPlayer(4, 0);
                sceneBackdrop = new AnimationPlayer(6, 0);
                burstSprite = new AnimationPlayer(7, 0);
                levelStartSprite = new AnimationPlayer(8, 0);
                clearSprite = new AnimationPlayer(8, 0);
                walkSprite2 = new AnimationPlayer(9, 0);
                walkSprite1 = new AnimationPlayer(9, 0);
                walkSprite3 = new AnimationPlayer(9, 0);
                heroSprite = new AnimationPlayer(10, 0);
                cursorFrame.frame = 2;
                this.animationsReady = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("30");
        }
        // This runs on every step, even after an exception. cellOffsets must be at least as large
        // as fallInfo in every dimension.
        for (int i = 0; i < fallInfo.length; ++i) {
            for (int j = 0; j < fallInfo[i].length; ++j) {
                for (int k = 0; k < fallInfo[i][j].length; ++k) {
                    BoardCanvas.fallInfo[i][j][k] = 0;
                    BoardCanvas.cellOffsets[i][j][k] = 0;
                }
            }
        }
    }

    // Drops the remaining cells of a column down and refills the freed even cells.
    public final void refillEvenColumn(int column) {
        int emptyCount = 0;
        int emptyIndex = -1;
        for (int cell = 0; cell < board[column].length; ++cell) {
            if (BoardCanvas.board[column][cell] < 9 || BoardCanvas.board[column][cell] >= 20) continue;
            ++emptyCount;
        }
        // Walks from the bottom end and pulls the nearest non-free cell from above into each
        // free slot, leaving 9 behind. Cells holding -1 are neither free nor moved, so they stay
        // where they are.
        for (int j = BoardCanvas.board[column].length - 1; j > -1; --j) {
            if (BoardCanvas.board[column][j] >= 9 && BoardCanvas.board[column][j] < 20) {
                emptyIndex = j;
            }
            if (emptyIndex != -1) {
                for (int k = emptyIndex - 1; k > -1; --k) {
                    if ((BoardCanvas.board[column][k] < 9 || BoardCanvas.board[column][k] > 19) && BoardCanvas.board[column][k] != -1) {
                        BoardCanvas.board[column][j] = BoardCanvas.board[column][k];
                        BoardCanvas.board[column][k] = 9;
                        break;
                    }
                }
            }
            emptyIndex = -1;
        }
        // Refills even indices 0, 2, ... up to 2*(emptyCount-1). For example, 3 free cells refill
        // indices 0, 2 and 4, so the column must reach index 2*emptyCount-2.
        for (int j = 0; j < emptyCount * 2; j += 2) {
            if (this.debugLog && j == 0) {
                System.out.println("\u6dfb\u52a0\u5355");
            }
            BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount;
            // Any int % 1 is 0, so this test always passes. Only the hasCountdownTile flag, the level range
            // and "last refilled cell, not index 0" decide this branch. It allows one special cell
            // until hasCountdownTile is cleared.
            if (random.nextInt() % 1 == 0 && !this.hasCountdownTile && this.level >= 4 && this.level != 6 && j != 0 && j == emptyCount * 2 - 2) {
                BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount;
                if (BoardCanvas.board[column][j] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[column][j] = 32;
                    } else {
                        BoardCanvas.board[column][j] = 30;
                    }
                } else {
                    BoardCanvas.board[column][j] += 30;
                }
                if (BoardCanvas.board[column][j] == 34 && this.level == 8) {
                    BoardCanvas.board[column][j] = 36;
                }
                this.hasCountdownTile = true;
                this.movesLeft = 6;
            } else if (this.level < 3) {
                if (j - 2 < 0) {
                    BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    random.nextInt();
                    int tries = 0;
                    // Rerolls to avoid repeating the cell two places up. It stops after at most
                    // 11 draws, so a repeat can still stand.
                    do {
                        ++tries;
                        BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                    } while ((BoardCanvas.board[column][j] == BoardCanvas.board[column][j - 2] || BoardCanvas.board[column][j] == BoardCanvas.board[column][j - 2] + 10) && tries <= 10);
                }
            } else if (this.level > 2) {
                // j <= length-4 keeps j+2 inside the column. The loop below rerolls until the value
                // matches the cell two below, again giving up after 11 draws.
                if (j <= BoardCanvas.board[column].length - 4 && (j + 2 >= BoardCanvas.board[column].length || BoardCanvas.board[column][j + 2] != 9 && BoardCanvas.board[column][j + 2] <= 19)) {
                    int tries = 0;
                    random.nextInt();
                    do {
                        ++tries;
                        BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                        if (BoardCanvas.board[column][j] == 14 && this.level == 8) {
                            BoardCanvas.board[column][j] = 17;
                        }
                    } while (BoardCanvas.board[column][j] != BoardCanvas.board[column][j + 2] && BoardCanvas.board[column][j] != BoardCanvas.board[column][j + 2] + 10 && tries <= 10);
                } else {
                    BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
                }
            } else {
                BoardCanvas.board[column][j] = Math.abs(random.nextInt()) % this.colorCount + 10;
            }
            // From level 9, the first refilled cell has a one-in-three chance of becoming
            // colour+60 (for example, 12 becomes 72). This happens at most three times while
            // circleCount stays under 3.
            if (this.level >= 9 && j == 0 && Math.abs(random.nextInt()) % 3 == 0 && this.circleCount < 3 && BoardCanvas.board[column][j] != this.level - 1 && BoardCanvas.board[column][j] < 19) {
                BoardCanvas.board[column][j] = BoardCanvas.board[column][j] + 60;
                ++this.circleCount;
            }
            if (BoardCanvas.board[column][j] == 14 && this.level == 8) {
                BoardCanvas.board[column][j] = 17;
            }
            if (BoardCanvas.board[column][j] == 64 && this.level == 8) {
                BoardCanvas.board[column][j] = 7;
            }
            BoardCanvas.refillInfo[column][j][0] = column;
            BoardCanvas.refillInfo[column][j][1] = j;
            BoardCanvas.refillInfo[column][j][2] = 2;
        }
    }

    // Drops the remaining cells of a column down and refills the freed odd cells.
    public final void refillOddColumn(int column) {
        int emptyCount = 0;
        int emptyIndex = -1;
        for (int cell = 0; cell < board[column].length; ++cell) {
            if (BoardCanvas.board[column][cell] < 9 || BoardCanvas.board[column][cell] >= 20) continue;
            ++emptyCount;
        }
        for (int j = BoardCanvas.board[column].length - 1; j > -1; --j) {
            if (BoardCanvas.board[column][j] >= 9 && BoardCanvas.board[column][j] < 20) {
                emptyIndex = j;
            }
            if (emptyIndex != -1) {
                for (int k = emptyIndex - 1; k > -1; --k) {
                    if ((BoardCanvas.board[column][k] < 9 || BoardCanvas.board[column][k] > 19) && BoardCanvas.board[column][k] != -1) {
                        BoardCanvas.board[column][j] = BoardCanvas.board[column][k];
                        BoardCanvas.board[column][k] = 9;
                        break;
                    }
                }
            }
            emptyIndex = -1;
        }
        // Refills odd indices 1, 3, ... up to 2*emptyCount-1, so the column must hold at least
        // 2*emptyCount cells.
        for (int j = 0; j < emptyCount * 2; j += 2) {
            if (this.debugLog && j == 0) {
                System.out.println("\u6dfb\u52a0\u53cc");
            }
            BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount;
            // While hammerDue holds, the first refilled odd cell becomes the +50 kind (50, or 52
            // on level 1 when the colour equals level-1). hammerOnBoard then blocks any more until
            // it is cleared.
            if (this.hammerDue && !this.hammerOnBoard) {
                if (BoardCanvas.board[column][j + 1] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[column][j + 1] = 52;
                    } else {
                        BoardCanvas.board[column][j + 1] = 50;
                    }
                } else {
                    BoardCanvas.board[column][j + 1] += 50;
                }
                this.hammerOnBoard = true;
            } else if (random.nextInt() % 1 == 0 && !this.hasCountdownTile && this.level >= 4 && this.level != 6 && j != 0 && j == emptyCount * 2 - 2) {
                BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount;
                if (BoardCanvas.board[column][j + 1] == this.level - 1) {
                    if (this.level == 1) {
                        BoardCanvas.board[column][j + 1] = 32;
                    } else {
                        BoardCanvas.board[column][j + 1] = 30;
                    }
                } else {
                    BoardCanvas.board[column][j + 1] += 30;
                }
                if (BoardCanvas.board[column][j + 1] == 34 && this.level == 8) {
                    BoardCanvas.board[column][j + 1] = 36;
                }
                this.hasCountdownTile = true;
                this.movesLeft = 6;
            } else if (this.level < 3) {
                if (j + 1 - 2 < 0) {
                    BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    random.nextInt();
                    int tries = 0;
                    do {
                        ++tries;
                        BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                    } while ((BoardCanvas.board[column][j + 1] == BoardCanvas.board[column][j - 1] || BoardCanvas.board[column][j + 1] == BoardCanvas.board[column][j - 1] + 10) && tries <= 10);
                }
            } else if (this.level > 2) {
                if (j + 1 > BoardCanvas.board[column].length - 4) {
                    BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                } else {
                    // Burns one draw so the sequence stays in step with the rerolling branch of
                    // refillEvenColumn.
                    random.nextInt();
                    BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
                }
            } else {
                BoardCanvas.board[column][j + 1] = Math.abs(random.nextInt()) % this.colorCount + 10;
            }
            if (this.level >= 9 && j == 0 && Math.abs(random.nextInt()) % 3 == 0 && this.circleCount < 3 && BoardCanvas.board[column][j + 1] != this.level - 1 && BoardCanvas.board[column][j + 1] < 19) {
                BoardCanvas.board[column][j + 1] = BoardCanvas.board[column][j + 1] + 60;
                ++this.circleCount;
            }
            if (BoardCanvas.board[column][j + 1] == 14 && this.level == 8) {
                BoardCanvas.board[column][j + 1] = 17;
            }
            if (BoardCanvas.board[column][j + 1] == 64 && this.level == 8) {
                BoardCanvas.board[column][j + 1] = 7;
            }
            BoardCanvas.refillInfo[column][j + 1][0] = column;
            BoardCanvas.refillInfo[column][j + 1][1] = j + 1;
            BoardCanvas.refillInfo[column][j + 1][2] = 2;
        }
    }

    private void drawPlainBackground() {
        graphicsMain.setColor(0);
        graphicsMain.fillRect(0, 0, 128, screenHeight);
        for (int i = 0; i < screenHeight / 2 - 1; ++i) {
            graphicsMain.setColor(i, i, Math.min(255, i * 5));
            graphicsMain.drawLine(0, i * 2 + screenHeight / 2, 128, i * 2 + screenHeight / 2);
            graphicsMain.drawLine(0, i * 2 + screenHeight / 2 + 1, 128, i * 2 + screenHeight / 2 + 1);
        }
    }

    private void drawSplash(Graphics graphics) {
        this.drawPlainBackground();
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            graphics.drawLine(this.beamX + i + this.logoX, screenHeight / 3, this.beamX + i + this.logoX, screenHeight / 3 + this.logoHalfHeight - 5);
            graphics.drawLine(this.beamX - i + this.logoX, screenHeight / 3, this.beamX - i + this.logoX, screenHeight / 3 + this.logoHalfHeight - 5);
        }
        graphics.drawImage(images[16], this.logoX, screenHeight / 3 - this.logoHalfHeight, 0);
        graphics.setClip(0, 0, 128, screenHeight);
        // The beam grows 7 pixels per frame and is clamped at beamEnd. advanceSplashStep relies on it
        // landing exactly on beamEnd.
        this.beamX = Math.min(this.beamX + 7, this.beamEnd);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 16; ++i) {
            this.drawStar(graphics, this.starX[i], this.starY[i], 1);
        }
        int i = this.randomBelow(16);
        this.drawStar(graphics, this.starX[i], this.starY[i], 2);
        graphics.setColor(0xE4DC04);
        graphics.setClip(0, 0, 128, screenHeight);
    }

    private void drawStar(Graphics graphics, int x, int y, int size) {
        if (size == 1) {
            graphics.drawLine(x, y, x, y);
        }
        if (size == 2) {
            graphics.drawLine(x - size, y, x + size, y);
            graphics.drawLine(x, y - size, x, y + size);
            graphics.drawRect(x - 1, y - 1, size, size);
        }
    }

    private void advanceSplashStep() {
        // This counts a frame only once the beam has reached beamEnd, and it keeps counting on
        // every call after that.
        if (this.beamX == this.beamEnd) {
            ++this.splashStep;
            this.splashTimer = 0;
        }
    }

    public final void drawGradient(boolean horizontal, int red, int green, int blueStart, int from, int to, int blueStep, Graphics graphics) {
        int i;
        if (horizontal) {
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
        graphicsMain.setColor(color);
        graphicsMain.setClip(clipX, clipY, clipWidth, clipHeight);
        // Text is cut into chunks of charsPerLine characters, lineHeight pixels apart. x centres
        // a block of charsPerLine*charWidth, for example (128-10*12)/2 = 4. Anchor 20 is TOP|LEFT.
        // The clip set above is left in place.
        if (1 * this.charsPerLine >= textBuffer.length()) {
            graphicsMain.drawString(textBuffer.toString().substring(0 * this.charsPerLine, textBuffer.length()), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.textTop + dy, 20);
        } else {
            int lineIndex;
            for (lineIndex = 0; lineIndex < textBuffer.length() / this.charsPerLine; ++lineIndex) {
                graphicsMain.drawString(textBuffer.toString().substring(lineIndex * this.charsPerLine, lineIndex * this.charsPerLine + this.charsPerLine), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.textTop + lineIndex * this.lineHeight + dy, 20);
            }
            if (lineIndex * this.charsPerLine != textBuffer.length()) {
                if ((lineIndex + 1) * this.charsPerLine > textBuffer.length()) {
                    graphicsMain.drawString(textBuffer.toString().substring(lineIndex * this.charsPerLine, textBuffer.length()), (128 - this.charsPerLine * this.charWidth) / 2 + dx, this.textTop + lineIndex * this.lineHeight + dy, 20);
                }
            }
        }
    }

    public final void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Draw textBuffer as scrolling text, two lines per page; textPage selects the page.
    public final void drawScrollingText(Graphics g, int reserved, int offsetX, int offsetY, int lineChars) {
        g.setClip(0, 0, 128, screenHeight);                                   // Reset clip to full screen.
        charsPerLine = (byte) lineChars;                              // Apply requested line length.
        g.setColor(0xFFFFFF);
        if (textBuffer.length() < this.charsPerLine + 1) {    // Single line.
            // The first line sits at screenHeight - 52 with the default lineHeight of 18, and the
            // second line sits lineHeight lower. With n=7 and charWidth 12, x is (128 - 84)/2 =
            // 22 plus offsetX. Anchor 20 is TOP|LEFT.
            g.drawString(textBuffer.toString(),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,    // Centred X.
                    screenHeight - (16 + 2 * lineHeight) + offsetY,
                    20);
            if (textPage > 0) {
                textPage = 0;
            }
        } else if (textPage * 2 * this.charsPerLine >= textBuffer.length()) {  // Scrolled past end - reset.
            textPage = 0;
        } else if ((textPage * 2 + 1) * this.charsPerLine + this.charsPerLine >= textBuffer.length()) {  // Last page.
            if (textPage * 2 * this.charsPerLine + this.charsPerLine >= textBuffer.length()) { // Only one line left.
                g.drawString(
                        textBuffer.toString().substring(textPage * 2 * this.charsPerLine, textBuffer.length()),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + 2 * lineHeight) + offsetY,
                        20);
            } else { // A full first line and a partial second line.
                g.drawString(
                        textBuffer.toString().substring(textPage * 2 * this.charsPerLine,
                                textPage * 2 * this.charsPerLine + this.charsPerLine),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + 2 * lineHeight) + offsetY,
                        20);
                g.drawString(
                        textBuffer.toString().substring((textPage * 2 + 1) * this.charsPerLine, textBuffer.length()),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + lineHeight) + offsetY,
                        20);
            }
        } else { // Two full lines.
            g.drawString(
                    textBuffer.toString().substring(textPage * 2 * this.charsPerLine,
                            textPage * 2 * this.charsPerLine + this.charsPerLine),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                    screenHeight - (16 + 2 * lineHeight) + offsetY,
                    20);
            g.drawString(
                    textBuffer.toString().substring((textPage * 2 + 1) * this.charsPerLine,
                            (textPage * 2 + 1) * this.charsPerLine + this.charsPerLine),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                    screenHeight - (16 + lineHeight) + offsetY,
                    20);
        }
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 128, screenHeight);
        this.charsPerLine = 10;
    }

    // Render the background: the cached gradient image, or coloured stripes with an animation.
    public final void drawBackground() {
        graphicsMain.setClip(0, 0, 128, screenHeight);
        // clock and lastChainTime are compared in the same units; a gap of more than 10 drops the
        // chain back to 0.
        if (clock - this.lastChainTime > 10L) {                    // Reset after a long pause.
            this.comboCount = 0;
        }
        boolean plainBackground = true;
        if (this.comboCount > 1 && this.screenState == 1) {
            plainBackground = false;
        }
        if (plainBackground && backgroundImage == null) {            // Generate the gradient background image only once.
            backgroundImage = Image.createImage(128, screenHeight);
            backgroundImageGraphics = backgroundImage.getGraphics();
            backgroundImageGraphics.setColor(0x000000);                        // Start with black.
            backgroundImageGraphics.fillRect(0, 0, 128, screenHeight);
            for (int y = 0; y < screenHeight / 2 - 1; y++) {   // Gradient over the lower half, two rows per step.
                backgroundImageGraphics.setColor(y, y, Math.min(255, y * 5)); // Blue grows faster than red and green.
                backgroundImageGraphics.drawLine(0, y * 2 + screenHeight / 2, 128, y * 2 + screenHeight / 2);
                backgroundImageGraphics.drawLine(0, y * 2 + screenHeight / 2 + 1, 128, y * 2 + screenHeight / 2 + 1);
            }
        }
        graphicsMain.drawImage(backgroundImage, 0, 0, 20);
        if (!plainBackground) {                                      // Draw vertical coloured stripes.
            comboBackdrop.ticksPerFrame = 2;
            comboBackdrop.setSequence(0);
            comboBackdrop.setPosition(64, screenHeight / 2);
            // Each entry: {x, y, color}.
            int[][] stripes = {
                {0, 0, 2711295},
                {22, 0, 2718207},
                {44, 0, 2724863},
                {66, 0, 2731775},
                {88, 0, 2731775},
                {110, 0, 2724863},
                {132, 0, 2718207},
                {154, 0, 2711295}
            };
            for (int i = 0; i < stripes.length; i++) { // Draw each colored band.
                graphicsMain.setColor(stripes[i][2]);
                graphicsMain.fillRect(stripes[i][0], stripes[i][1], 22, screenHeight);
            }
            comboBackdrop.render();
        }
    }

    // Draw a single menu item: background frame + centered text label.
    public final void drawMenuItem(int index, int isSelected) {
        loadImage(25);
        loadImage(28);
        graphicsMain.setClip(44, 0 + this.boardOffsetY, 38, 38);
        graphicsMain.drawImage(images[25], 6, 0 - index * 38 + this.boardOffsetY, 20);
        drawOutlinedText(graphicsMain, menuItems[index],
                44 + (38 - 2 * charWidth) / 2, (38 - 2 * charWidth) / 2 + 3 + this.boardOffsetY,
                16762246, 0, 20);
        if (this.screenState != 16) {                                  // Draw the four parts of the frame around the menu box.
            graphicsMain.setClip(0, 0, 128, screenHeight);
            // The four frame pieces meet at x 63/64 and at y 28/71 below boardOffsetY.
            graphicsMain.drawImage(images[28], 64 - images[28].getWidth() + 1, 28 + this.boardOffsetY, 20);
            SpriteDrawer.drawImageFrame(63, 28 + this.boardOffsetY, 0, 0, 64, 56, 1, images[28]);
            SpriteDrawer.drawImageFrame(64 - images[28].getWidth() + 1, 71 + this.boardOffsetY, 0, 0, 64, 56, 2, images[28]);
            SpriteDrawer.drawImageFrame(63, 71 + this.boardOffsetY, 0, 0, 64, 56, 3, images[28]);
        }
    }

    // Clear a 120x48 region at (x,y) to black.
    public final void clearRegion(int x, int y, int w, int h) {
        graphicsMain.setClip(0, 0, 128, screenHeight);
        graphicsMain.setClip(x, y, 120, 48);       // Clip to the region of interest.
        graphicsMain.setColor(0x000000);           // Fill with black (erases drawn content).
        graphicsMain.fillRect(0, 0, 128 - x, screenHeight);
        graphicsMain.setColor(0xFFFFFF);
        graphicsMain.setClip(0, 0, 128, screenHeight);             // Restore full-screen clip.
    }

    // Show a text message while screenFrame lies strictly between afterFrame and beforeFrame.
    public final void showDialogueLine(int afterFrame, int beforeFrame, int layoutMode, String message) {
        // Both bounds are exclusive, so screenFrame equal to afterFrame or beforeFrame shows nothing.
        if (this.screenFrame > afterFrame && this.screenFrame < beforeFrame) {
            textBuffer = new StringBuffer();
            textBuffer.append(message);           // Copy the message into the shared display buffer.
            if (layoutMode == 0) {                         // Layout 0: message near the top.
                clearRegion(0, 0, 60, 0);
                drawScrollingText(graphicsMain, 0, -28, -150, 7);
                return;
            }
            clearRegion(8, screenHeight - 48, 30, 2);
            drawScrollingText(graphicsMain, 0, 4, 13, 7);
            return;
        }
    }

    // Draw the level banner at (x, y) with the digit iconIndex (1-based) inside it.
    public final void drawLevelBanner(int x, int y, int iconIndex) {
        loadImage(32);
        graphicsMain.setClip(0, 0, 128, screenHeight);
        // Each entry: {sourceX, sourceY, width, height} within the image.
        final int[][] digitRects = {
            {0, 37, 8, 19}, {9, 37, 13, 19}, {23, 37, 12, 19},
            {36, 37, 13, 19}, {50, 37, 11, 19}, {62, 37, 12, 19},
            {75, 37, 13, 19}, {90, 37, 12, 19}, {103, 37, 12, 19},
        };
        graphicsMain.setClip(x, y, 115, 36);
        graphicsMain.drawImage(images[32], x, y, 20);                   // Draw the panel.
        graphicsMain.setClip(x + 42 + (31 - digitRects[iconIndex - 1][2]) / 2,
                y + 6 + (28 - digitRects[iconIndex - 1][3]) / 2,
                digitRects[iconIndex - 1][2], digitRects[iconIndex - 1][3]);
        graphicsMain.drawImage(images[32],
                x + 42 + (31 - digitRects[iconIndex - 1][2]) / 2 - digitRects[iconIndex - 1][0],
                y + 6 + (28 - digitRects[iconIndex - 1][3]) / 2 - digitRects[iconIndex - 1][1],
                20);
        graphicsMain.setClip(0, 0, 128, screenHeight);
    }

    // Populate smallFramePositions and framePositions with source coordinates.
    public final void initFramePositions() {
        final int[][] smallPositions = {
            {cellWidth * 3, cellHeight},
            {cellWidth,     cellHeight},
            {0,             cellHeight},
            {cellWidth * 2, 0},
            {cellWidth * 2, cellHeight},
            {cellWidth,     0},
            {0,             0}, {cellWidth * 3, 0}, {0, 0}, {0, 0},
            {66, 25}, {22, 25}, {0, 25}, {44, 0}, {44, 25}, {22, 0}, {0, 0}, {66, 0},
            {0, 0}, {0, 0}, {57, 20}, {19, 20}, {0, 20}, {38, 0}, {38, 20}, {19, 0},
            {0, 0}, {57, 0},
            {26, 25},
        };
        final int[][] largePositions = {
            {frameWidth * 3, frameHeight}, {frameWidth, frameHeight}, {0, frameHeight}, {frameWidth * 2, 0},
            {frameWidth * 2, frameHeight}, {frameWidth, 0}, {0, 0},
            {frameWidth * 3, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {57, 20}, {19, 20}, {0, 20}, {38, 0}, {38, 20}, {19, 0}, {0, 0}, {57, 0}, {26, 25}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {114, 34}, {38, 34}, {0, 34}, {76, 0}, {76, 34}, {38, 0}, {0, 0},
            {114, 0},
        };
        // Only as many entries as the target arrays hold are copied. smallFramePositions may have at most
        // 29 rows and framePositions at most 68, each with at most 2 columns.
        for (int i = 0; i < smallFramePositions.length; i++) {
            for (int j = 0; j < smallFramePositions[i].length; j++) {
                smallFramePositions[i][j] = smallPositions[i][j];
            }
        }
        for (int i = 0; i < framePositions.length; i++) {
            for (int j = 0; j < framePositions[i].length; j++) {
                framePositions[i][j] = largePositions[i][j];
            }
        }
    }

    // Check whether the "shenfa_mm" RecordStore has at least one record.
    public final boolean hasSaveRecord() {
        boolean hasRecord = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", true);
            hasRecord = rs.getNumRecords() > 0;
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("8");
        }
        return hasRecord;
    }

    // Write the level and the leaderboard to persistent storage.
    public final void saveRecords() {
        try {
            // Layout: byte 0 is the level, then row r, column c sits at 1 + r*10 + c, so
            // highScores[2][3] goes to byte 24. Every entry must fit in a signed byte.
            byte[] record = new byte[41];             // 1 byte level + 40 bytes leaderboard data.
            record[0] = this.level;
            for (int i = 1; i < 41; i++) {
                record[i] = (byte) highScores[(i - 1) / 10][(i - 1) % 10]; // Pack the 4x10 table as raw bytes.
            }
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("9");
        }
    }

    // Read the level and the leaderboard back from the RecordStore.
    public final void loadRecords() {
        byte[] record = new byte[41];
        try {
            // With create set to false, a missing store throws; record then stays all zero, so the
            // level and every leaderboard entry are loaded as 0.
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", false);
            record = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("7");
        }
        this.level = record[0];
        for (int i = 1; i < 41; i++) {
            highScores[(i - 1) / 10][(i - 1) % 10] = record[i];
        }
    }

    // If currentScore beats the last leaderboard entry, replace that entry with the current
    // label and name, re-sort the table by score (descending) and return true.
    public final boolean insertHighScore() {
        byte[] labels = { 0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};          // Label per characterId.
        int[] scores = new int[4];
        for (int i = 0; i < highScores.length; i++) {
            scores[i] = highScores[i][1] * 10000 + highScores[i][2] * 100 + highScores[i][3];  // Combine score parts.
        }
        if (this.currentScore > scores[3]) {                  // The current score beats the last entry - replace it.
            scores[3] = this.currentScore;
            highScores[3][0] = labels[this.characterId];
            if (nameBuffer.length() > 0) {
                highScores[3][4] = (byte) nameBuffer.charAt(0);
            }
            if (nameBuffer.length() > 1) {
                highScores[3][5] = (byte) nameBuffer.charAt(1);
            }
            if (nameBuffer.length() > 2) {
                highScores[3][6] = (byte) nameBuffer.charAt(2);
            }
            if (nameBuffer.length() > 3) {
                highScores[3][7] = (byte) nameBuffer.charAt(3);
            }
            if (nameBuffer.length() > 4) {
                highScores[3][8] = (byte) nameBuffer.charAt(4);
            }
            if (nameBuffer.length() > 5) {
                highScores[3][9] = (byte) nameBuffer.charAt(5);
            }
            for (int j = 0; j < scores.length; j++) {              // Bubble sort by score (descending).
                for (int k = 0; k < scores.length - j - 1; k++) {
                    if (scores[k] < scores[k + 1]) {
                        int score = scores[k];                 // Swap scores.
                        scores[k] = scores[k + 1];
                        scores[k + 1] = score;
                        byte label = (byte) highScores[k][0];         // Swap labels.
                        highScores[k][0] = highScores[k + 1][0];
                        highScores[k + 1][0] = label;
                        short tmp0 = highScores[k][4];                // Swap name bytes.
                        highScores[k][4] = highScores[k + 1][4];
                        highScores[k + 1][4] = (byte) tmp0;
                        short tmp1 = highScores[k][5];
                        highScores[k][5] = highScores[k + 1][5];
                        highScores[k + 1][5] = (byte) tmp1;
                        short tmp2 = highScores[k][6];
                        highScores[k][6] = highScores[k + 1][6];
                        highScores[k + 1][6] = (byte) tmp2;
                        short tmp3 = highScores[k][7];
                        highScores[k][7] = highScores[k + 1][7];
                        highScores[k + 1][7] = (byte) tmp3;
                        short tmp4 = highScores[k][8];
                        highScores[k][8] = highScores[k + 1][8];
                        highScores[k + 1][8] = (byte) tmp4;
                        short tmp5 = highScores[k][9];
                        highScores[k][9] = highScores[k + 1][9];
                        highScores[k + 1][9] = (byte) tmp5;
                    }
                }
            }
            for (int i1 = 0; i1 < highScores.length; i1++) {
                highScores[i1][1] = (byte) (scores[i1] / 10000);       // High part of score.
                highScores[i1][2] = (byte) (scores[i1] % 10000 / 100); // Middle part.
                highScores[i1][3] = (byte) (scores[i1] % 10000 % 100); // Low part.
            }
            return true;
        }
        return false;
    }

    // Release every loaded image.
    public static final void unloadAllImages() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                unloadImage(i);
            }
        }
    }

    /**
     * One call equals one frame. Each state sets frameDelay, resets or advances screenFrame, and
     * may switch `screenState` before returning. Since screenFrame is shared by every screen, a state
     * change must also reset it, as the transitions below do.
     */
    public final void paint(Graphics g) {
        // While a level is starting with the timer active, slideSpeed is 0. That freezes the column
        // intro, the refill slide and the drop animation, which all move by slideSpeed. Otherwise
        // slideSpeed is forced to 17 on every pass, so the field initializer never survives the
        // first frame.
        if (levelStarting) {
            // levelStarting with the timer off is cancelled here, before the gameplay branch would
            // count screenFrame through its 8-frame start sequence.
            if (!timerActive) {
                screenFrame = 0;
                levelStarting = false;
            } else {
                slideSpeed = 0;
            }
        } else {
            slideSpeed = 17;
        }
        graphicsMain = g;
        // The layout uses charWidth (12) as the glyph width, not the font's own metrics.
        graphicsMain.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphicsMain.setColor(16777215);
        graphicsMain.fillRect(0, 0, 128, screenHeight);
        // splash screens and loading
        if (screenState == 6) {
            frameDelay = 50L;
            switch (splashStep) {
                case 0:
                    loadImage(13);
                    graphicsMain.setColor(16777215);
                    graphicsMain.fillRect(0, 0, 128, screenHeight);
                    graphicsMain.drawImage(images[13], 64, screenHeight / 2, 3);
                    splashTimer = Math.max(0, splashTimer - 1);
                    if (splashTimer == 0) {
                        loadImage(14);
                        splashTimer = 9;
                        splashStep = 1;
                    }
                    break;
                case 1:
                    graphicsMain.setColor(16777215);
                    graphicsMain.fillRect(0, 0, 128, screenHeight);
                    graphicsMain.drawImage(images[14], (128 - images[14].getWidth()) / 2,
                            (screenHeight - images[14].getHeight()) / 2, 20);
                    splashTimer = Math.max(0, splashTimer - 1);
                    if (splashTimer == 0) {
                        splashStep = 2;
                    }
                    break;
                case 2:
                    loadImage(16);
                    logoWidth = images[16].getWidth();
                    logoHalfHeight = images[16].getHeight() / 2;
                    logoX = (128 - logoWidth) / 2;
                    beamEnd = logoWidth - 4;
                    splashTimer = 9;
                    splashStep++;
                    // falls through
                case 3:
                    drawSplash(graphicsMain);
                    advanceSplashStep();
                    break;
                case 4:
                    if (screenFrame < 32) {
                        if (screenFrame == 15) {
                            loadPlayers();
                        }
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, screenHeight);
                        graphicsMain.setColor(16776960);
                        graphicsMain.drawString("\u6570\u636e\u8f7d\u5165\u4e2d..........", 64, screenHeight - 60, 17);
                        graphicsMain.drawRoundRect(13, screenHeight - 20, 101, 6, 2, 2);
                        for (int bar = 0; bar < screenFrame; bar++) {
                            graphicsMain.setColor(250 - bar * 7, 150 + bar * 3, bar * 3);
                            graphicsMain.fillRect(13 + 3 * bar + 2, screenHeight - 20 + 2, 2, 3);
                        }
                        loadStage();
                    }
                    screenFrame++;
                    if (screenFrame == 32) {
                        splashStep++;
                    }
                    break;
                case 5:
                    splashStep++;
                    unloadImage(16);
                    unloadImage(13);
                    unloadImage(14);
                    unloadImage(15);
                    screenState = 10;
                    break;
                default:
                    break;
            }
            if (screenState != 10) {
                return;
            }
        }
        if (screenState == 50) {
            drawBackground();
            graphicsMain.setColor(16777215);
            graphicsMain.setClip(0, 0, 128, screenHeight);
            graphicsMain.drawString("\u6682\u505c\u4e2d", (128 - 3 * charWidth) / 2, (screenHeight - charWidth) / 2, 20);
            graphicsMain.drawString("\u8fd4\u56de", 128 - 2 * charWidth - 3, screenHeight - charWidth - 3, 20);
        }
        if (screenState == 10) {
            frameDelay = 10L;
            loadImage(18);
            drawGradient(false, 0, 10, 58, 0, 64, 3, graphicsMain);
            drawGradient(false, 0, 10, 190, 64, 128, -3, graphicsMain);
            titleBackdrop.ticksPerFrame = 1;
            titleBackdrop.setSequence(0);
            titleBackdrop.setPosition(64, screenHeight / 2);
            titleBackdrop.render();
            graphicsMain.drawImage(images[18], (128 - images[18].getWidth()) / 2,
                    (screenHeight - images[18].getHeight()) / 2 - 20, 20);
            if (musicPromptOpen) {
                graphicsMain.setColor(16777215);
                graphicsMain.drawString("\u6253\u5f00\u97f3\u4e50\uff1f", (128 - 4 * charWidth) / 2, screenHeight - charWidth - 5, 20);
                graphicsMain.drawString("\u662f", 5, screenHeight - charWidth - 5, 20);
                graphicsMain.drawString("\u5426", 128 - charWidth - 5, screenHeight - charWidth - 5, 20);
                return;
            }
            graphicsMain.setColor(16777215);
            graphicsMain.drawString("\u6309\u5de6\u952e\u7ee7\u7eed", (128 - 5 * charWidth) / 2, screenHeight - charWidth - 5, 20);
        } else if (screenState == 11) {
            if (levelCleared) {
                if (showingCredits) {
                    graphicsMain.setClip(0, 0, 128, screenHeight);
                    drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                    drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                    titleBackdrop.ticksPerFrame = 1;
                    titleBackdrop.render();
                    frameDelay = 100L;
                    graphicsMain.setClip(0, 0, 128, screenHeight);
                    // The credits screen rebuilds and redraws the same text every pass. textTop
                    // is pinned at 11, so nothing scrolls here.
                    textTop = 11;
                    charsPerLine = 10;
                    textBuffer = new StringBuffer();
                    textBuffer.append("\u4f01\u5212\uff1a\u5f20\u4e09\u3000\u3000\u674e\u5c0f\u660e\u7f8e\u5de5\uff1a\u738b\u82b3\u3000\u3000\u674e\u5c0f\u660e\u97f3\u4e50\uff1a\u8d75\u56db\u3000\u3000\u3000\u3000\u3000\u7a0b\u5e8f\uff1a\u5b59\u4e00\u3000\u3000\u3000\u3000\u3000\u6d4b\u8bd5\uff1a\u94b1\u4e8c\u3000\u3000\u3000\u3000\u3000\u8c22\u8c22\u8d4f\u73a9\uff01");
                    drawWrappedText(0, 0, 0, 0, 128, screenHeight, 16777215);
                    System.out.println(debugCounter);
                    graphicsMain.setClip(0, 0, 128, screenHeight);
                    graphicsMain.setColor(16777215);
                    graphicsMain.drawString("\u8fd4\u56de", 128 - 2 * charWidth - 3, screenHeight - charWidth - 3, 20);
                    return;
                }
                drawGradient(false, 0, 10, 58, 0, 64, 3, graphicsMain);
                drawGradient(false, 0, 10, 190, 64, 128, -3, graphicsMain);
                titleBackdrop.render();
                textBuffer = new StringBuffer();
                textBuffer.append("\u5669\u68a6\u7ed3\u675f\u4e86\uff0c\u68a6\u9b47\u6076\u9b54\u5ef6\u65af\u518d\u5ea6\u6c89\u7761\uff0c\u516d\u661f\u5e7b\u5f69\u4e16\u754c\u6062\u590d\u4e86\u5f80\u65e5\u7684\u548c\u5e73\u3002        \u5929\u4f7f\u4eec\u7ee7\u7eed\u5e78\u798f\u7684\u751f\u6d3b\u7740\uff0c\u800c\u4f60\u4f5c\u4e3a\u6551\u4e16\u4e3b\uff0c\u8def\u8fd8\u5f88\u6f2b\u957f");
                drawWrappedText(0, 0, 0, 0, 128, screenHeight - charWidth, 16777215);
                graphicsMain.setClip(0, 0, 128, screenHeight);
                if (textTop > -125) {
                    textTop -= 2;
                }
                graphicsMain.setColor(16777215);
                graphicsMain.drawString("\u8df3\u8fc7", 128 - 2 * charWidth, screenHeight - charWidth, 20);
            } else {
                frameDelay = 20L;
                unloadImage(18);
                if (showingIntroScenes && screenFrame >= 15 && (screenFrame <= 24 || screenFrame >= 44)) {
                    drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                    drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                    sceneBackdrop.ticksPerFrame = 2;
                    sceneBackdrop.setSequence(0);
                    sceneBackdrop.setPosition(64, screenHeight / 2);
                    sceneBackdrop.render();
                } else {
                    drawGradient(false, 0, 10, 58, 0, 64, 3, graphicsMain);
                    drawGradient(false, 0, 10, 190, 64, 128, -3, graphicsMain);
                    titleBackdrop.render();
                }
                if (!showingIntroScenes) {
                    // Before the scenes begin, screenFrame opens the black curtains 5 pixels per
                    // pass until 60. Only then does the scrolling text start.
                    if (screenFrame < 60) {
                        screenFrame += 5;
                    } else {
                        showingIntroText = true;
                    }
                    if (showingIntroText) {
                        textBuffer = new StringBuffer();
                        textBuffer.append("\u6076\u9b54\u5ef6\u65af\u82cf\u9192\uff0c\u516d\u661f\u5e7b\u5f69\u7684\u548c\u5e73\u4e16\u754c\u5168\u9762\u544a\u6025          \uff18\u4f4d\u5929\u4f7f\u88ab\u56f0\u5728\u8bc5\u5492\u7684\u9b54\u6cd5\u4e2d\u547d\u5728\u65e6\u5915\u3002\u4e00\u4f4d\u53eb\u505a\u96f7\u7684\u8d85\u80fd\u529b\u9752\u5e74\u51b3\u5fc3\u6253\u5012\u6076\u9b54\u62ef\u6551\u5929\u4f7f\u3002");
                        drawWrappedText(0, 0, 0, 0, 128, screenHeight - charWidth, 16777215);
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        // At -173 the text has fully scrolled. The intro restarts screenFrame at 0
                        // with showingIntroScenes set, and the next pass enters the picture sequence.
                        if (textTop > -173) {
                            textTop -= 2;
                        } else {
                            showingIntroScenes = true;
                            showingIntroText = false;
                            screenFrame = 0;
                        }
                    }
                    graphicsMain.setColor(0);
                    // Two black bars close in from the top and bottom. Their edges are
                    // screenHeight / 2 ∓ screenFrame, so they part by 5 pixels per pass on each
                    // side.
                    graphicsMain.fillRect(0, 0, 128, screenHeight / 2 - screenFrame);
                    graphicsMain.fillRect(0, screenHeight / 2 + screenFrame, 128, screenHeight / 2);
                    graphicsMain.setColor(16777215);
                    graphicsMain.drawString("\u8df3\u8fc7", 128 - 2 * charWidth, screenHeight - charWidth, 20);
                }
                if (showingIntroScenes) {
                    loadImage(4);
                    loadImage(8);
                    if (screenFrame <= 10) {
                        // Both pictures rise 10 pixels per frame from the bottom edge and stop at
                        // layoutOffsetY.
                        graphicsMain.drawImage(images[4], 37, Math.max(0, screenHeight - screenFrame * 10) + layoutOffsetY, 20);
                        graphicsMain.drawImage(images[8], -15, Math.max(0, screenHeight - screenFrame * 10) + layoutOffsetY, 20);
                    }
                    if (screenFrame > 10 && screenFrame < 15) {
                        if (screenFrame < 13) {
                            graphicsMain.drawImage(images[4], 37, Math.min(10 * (screenFrame - 10), 20) + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[8], -15, Math.min(10 * (screenFrame - 10), 20) + layoutOffsetY, 20);
                        }
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 10), 20));
                        graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 10), 20), 128, screenHeight / 2);
                        if (screenFrame == 12) {
                            loadImage(21);
                            graphicsMain.drawImage(images[21], 128 - images[21].getWidth(), screenHeight - images[21].getHeight(), 20);
                        }
                        if (screenFrame == 13) {
                            graphicsMain.drawImage(images[4], (128 - images[4].getWidth()) / 2,
                                    Math.min(10 * (screenFrame - 10), 20) + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[8], (128 - images[4].getWidth()) / 2,
                                    Math.min(10 * (screenFrame - 10), 20) + layoutOffsetY, 20);
                            graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 10), 20));
                            graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 10), 20), 128, screenHeight / 2);
                            graphicsMain.drawImage(images[21], 128 - images[21].getWidth() + 40,
                                    screenHeight - images[21].getHeight(), 20);
                        }
                        if (screenFrame == 14) {
                            graphicsMain.drawImage(images[4], (128 - images[4].getWidth()) / 2 - 40,
                                    Math.min(10 * (screenFrame - 10), 20), 20);
                            graphicsMain.drawImage(images[8], (128 - images[4].getWidth()) / 2 + 40,
                                    Math.min(10 * (screenFrame - 10), 20), 20);
                            graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 10), 20));
                            graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 10), 20), 128, screenHeight / 2);
                            graphicsMain.drawImage(images[21], 128 - images[21].getWidth() + 40,
                                    screenHeight - images[21].getHeight(), 20);
                            // introHoldTick counts 1..4 and wraps to 0. screenFrame advances only when
                            // it is 0, so frames 14, 31, 37 and 59 each stay on screen for five
                            // passes.
                            introHoldTick++;
                            if (introHoldTick == 5) {
                                introHoldTick = 0;
                            }
                        }
                    } else if (screenFrame > 14 && screenFrame < 21) {
                        // layoutOffsetY is raised to 32 only for these two draws and set back to 16 at
                        // once. Other states and helpers read the field.
                        layoutOffsetY = 32;
                        unloadImage(4);
                        unloadImage(8);
                        loadImage(5);
                        loadImage(9);
                        // Math.min(screenFrame, 19) stops the slide after frame 19. The right
                        // picture moves 20 pixels per frame and the left one 15.
                        graphicsMain.drawImage(images[5], 128 - (Math.min(screenFrame, 19) - 15) * 20, 0 + layoutOffsetY, 20);
                        graphicsMain.drawImage(images[9], -images[9].getWidth() + (Math.min(screenFrame, 19) - 15) * 15,
                                0 + layoutOffsetY, 20);
                        layoutOffsetY = 16;
                    } else if (screenFrame > 20 && screenFrame < 25) {
                        graphicsMain.drawImage(images[5], 128 - (Math.min(screenFrame, 19) - 15) * 20,
                                Math.min(10 * (screenFrame - 20), 20) + layoutOffsetY, 20);
                        graphicsMain.drawImage(images[9], -images[9].getWidth() + (Math.min(screenFrame, 19) - 15) * 15,
                                Math.min(10 * (screenFrame - 20), 20) + layoutOffsetY, 20);
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 20), 20));
                        graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 20), 20), 128, screenHeight / 2);
                    }
                    if (screenFrame > 24 && screenFrame < 38) {
                        unloadImage(5);
                        unloadImage(9);
                        loadImage(11);
                        loadImage(6);
                        SpriteDrawer.drawImageFrame((128 - images[11].getWidth()) / 2,
                                Math.min(-screenHeight + (screenFrame - 24) * 25, 0), 0, 0, 86, 128, 2, images[11]);
                        if (screenFrame == 31) {
                            introHoldTick++;
                            if (introHoldTick == 5) {
                                introHoldTick = 0;
                            }
                        }
                        graphicsMain.drawImage(images[6], (128 - images[6].getWidth()) / 2,
                                Math.max(0, screenHeight - (screenFrame - 31) * 25) + layoutOffsetY, 20);
                        if (screenFrame == 37) {
                            introHoldTick++;
                            if (introHoldTick == 5) {
                                introHoldTick = 0;
                            }
                        }
                    }
                    if (screenFrame > 37 && screenFrame < 44) {
                        SpriteDrawer.drawImageFrame(0, -Math.min(10 * (screenFrame - 37), 20), 0, 0, 86, 128, 2, images[11]);
                        graphicsMain.drawImage(images[6], 48, Math.min(10 * (screenFrame - 37), 20) + layoutOffsetY, 20);
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 37), 20));
                        graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 37), 20), 128, screenHeight / 2);
                    }
                    // layoutOffsetY stays at 32 from here to the end of the next block, where it is
                    // reset to 16 at frame 54 and beyond. Both blocks must keep that pairing.
                    if (screenFrame > 43 && screenFrame < 55) {
                        layoutOffsetY = 32;
                        unloadImage(11);
                        unloadImage(6);
                        loadImage(7);
                        loadImage(10);
                        if (screenFrame == 44) {
                            graphicsMain.drawImage(images[7], -68, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 45) {
                            graphicsMain.drawImage(images[7], (128 - images[7].getWidth()) / 2, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 46) {
                            graphicsMain.drawImage(images[7], (128 - images[7].getWidth()) / 2 + 68, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 48) {
                            graphicsMain.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 68, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 49) {
                            graphicsMain.drawImage(images[10], (128 - images[10].getWidth()) / 2, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 50) {
                            graphicsMain.drawImage(images[10], -68, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 52) {
                            graphicsMain.drawImage(images[10], -38, 0 + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[7], (128 - images[7].getWidth()) / 2 + 48, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 53) {
                            graphicsMain.drawImage(images[10], (128 - images[10].getWidth()) / 2, 0 + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[7], (128 - images[7].getWidth()) / 2, 0 + layoutOffsetY, 20);
                        }
                        if (screenFrame == 54) {
                            graphicsMain.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 28, 0 + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[7], -18, 0 + layoutOffsetY, 20);
                        }
                    }
                    if (screenFrame > 54 && screenFrame < 64) {
                        if (screenFrame < 60) {
                            graphicsMain.drawImage(images[10], (128 - images[10].getWidth()) / 2 + 28,
                                    Math.min(10 * (screenFrame - 54), 20) + layoutOffsetY, 20);
                            graphicsMain.drawImage(images[7], -18, Math.min(10 * (screenFrame - 54), 20) + layoutOffsetY, 20);
                        }
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, Math.min(10 * (screenFrame - 54), 20));
                        graphicsMain.fillRect(0, screenHeight - Math.min(10 * (screenFrame - 54), 20), 128, screenHeight / 2);
                        if (screenFrame == 57) {
                            loadImage(23);
                            graphicsMain.drawImage(images[23], 28, screenHeight - 103, 20);
                        }
                        if (screenFrame == 58) {
                            graphicsMain.drawImage(images[23], (128 - images[23].getWidth()) / 2 - 10, screenHeight - 103, 20);
                        }
                        if (screenFrame == 59) {
                            graphicsMain.drawImage(images[23], (128 - images[23].getWidth()) / 2 - 20, screenHeight - 103, 20);
                            introHoldTick++;
                            if (introHoldTick == 5) {
                                introHoldTick = 0;
                            }
                        }
                        if (screenFrame > 60) {
                            burstSprite.ticksPerFrame = 1;
                            burstSprite.setSequence(0);
                            burstSprite.setPosition(64, screenHeight / 2);
                            burstSprite.render();
                        }
                        layoutOffsetY = 16;
                    }
                    if (screenFrame > 63 && screenFrame < 73) {
                        int shiftX = 0;
                        int shiftY = 0;
                        if (screenFrame != 64 && screenFrame != 65) {
                            if (screenFrame == 66) {
                                shiftX = -20;
                                shiftY = -32;
                            } else if (screenFrame == 67) {
                                shiftX = -17;
                                shiftY = -37;
                            } else if (screenFrame == 68) {
                                shiftX = -17;
                                shiftY = -41;
                            } else if (screenFrame == 69) {
                                shiftX = -17;
                                shiftY = -39;
                            } else if (screenFrame == 70) {
                                shiftX = -18;
                                shiftY = -44;
                            } else if (screenFrame == 71) {
                                shiftX = -20;
                                shiftY = 1;
                            }
                        } else {
                            shiftX = -18;
                            shiftY = -32;
                        }
                        loadImage(44);
                        drawTile(0, introPaths[5][(screenFrame - 64) * 2] + shiftX, introPaths[5][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[0][0], smallFramePositions[0][1], -1, -1);
                        drawTile(1, introPaths[7][(screenFrame - 64) * 2] + shiftX, introPaths[7][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[1][0], smallFramePositions[1][1], -1, -1);
                        drawTile(2, introPaths[3][(screenFrame - 64) * 2] + shiftX, introPaths[3][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[2][0], smallFramePositions[2][1], -1, -1);
                        drawTile(3, introPaths[4][(screenFrame - 64) * 2] + shiftX, introPaths[4][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[3][0], smallFramePositions[3][1], -1, -1);
                        drawTile(6, introPaths[2][(screenFrame - 64) * 2] + shiftX, introPaths[2][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[4][0], smallFramePositions[4][1], -1, -1);
                        drawTile(5, introPaths[0][(screenFrame - 64) * 2] + shiftX, introPaths[0][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[5][0], smallFramePositions[5][1], -1, -1);
                        drawTile(4, introPaths[6][(screenFrame - 64) * 2] + shiftX, introPaths[6][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[6][0], smallFramePositions[6][1], -1, -1);
                        drawTile(7, introPaths[1][(screenFrame - 64) * 2] + shiftX, introPaths[1][(screenFrame - 64) * 2 + 1] + shiftY,
                                smallFramePositions[7][0], smallFramePositions[7][1], -1, -1);
                    }
                    if (introHoldTick == 0) {
                        screenFrame++;
                    }
                    // Frame 73 draws nothing new. On the pass that moves past it the intro hands
                    // over to the main menu (state 5), with screenFrame reset.
                    if (screenFrame > 73) {
                        screenState = 5;
                        screenFrame = 0;
                        stopPlayer();
                    }
                }
                graphicsMain.setColor(16777215);
                graphicsMain.drawString("\u8df3\u8fc7", 128 - 2 * charWidth, screenHeight - charWidth, 20);
            }
        }
        if (screenState == 20) {
            pauseMenuOpen = true;
            menuItems[0] = "\u8fd4\u56de";
            loadImage(25);
            graphicsMain.setColor(0);
            graphicsMain.fillRect(0, 0, 128, screenHeight);
            drawBackground();
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            int[][] positions = {{44, 1}, {84, 23}, {84, 67}, {45, 90}, {7, 69}, {5, 23}};
            for (int item = 0; item < 6; item++) {
                if (item != 1 && item != 4) {
                    graphicsMain.setClip(positions[item][0], positions[item][1] + layoutOffsetY, 38, 38);
                    if (item != pauseMenuIndex) {
                        graphicsMain.drawImage(images[25], positions[item][0], positions[item][1] - item * 38 + layoutOffsetY, 20);
                    } else {
                        graphicsMain.drawImage(images[25], positions[item][0] - 38, positions[item][1] - item * 38 + layoutOffsetY, 20);
                    }
                    drawOutlinedText(graphicsMain, menuItems[item], positions[item][0] + (38 - 2 * charWidth) / 2,
                            positions[item][1] + (38 - 2 * charWidth) / 2 + 3 + layoutOffsetY, colors[item][0], 0, 20);
                }
            }
            menuItems[0] = "\u5f00\u59cb";
        }
        if (screenState == 5) {
            graphicsMain.setColor(0);
            graphicsMain.fillRect(0, 0, 128, screenHeight);
            drawBackground();
            int[][] buttonPositions = {{44, 1}, {84, 23}, {84, 67}, {45, 90}, {7, 69}, {5, 23}};
            int[][] linkPositions = {{81, 20}, {102, 59}, {81, 98}, {35, 98}, {13, 59}, {34, 19}};
            int[][] colors = {{16552089}, {16771975}, {16762246}, {8912893}, {10485639}, {15304703}};
            graphicsMain.setClip(6, 40 + layoutOffsetY, 108, 50);
            if (images[4] == null) {
                loadImage(4);
            }
            graphicsMain.drawImage(images[4], 2, 40 + layoutOffsetY, 20);
            graphicsMain.setClip(0, 0, 128, screenHeight);
            loadImage(25);
            for (int item = 0; item < 6; item++) {
                graphicsMain.setClip(buttonPositions[item][0], buttonPositions[item][1] + layoutOffsetY, 38, 38);
                if (item != mainMenuIndex) {
                    graphicsMain.drawImage(images[25], buttonPositions[item][0], buttonPositions[item][1] - item * 38 + layoutOffsetY, 20);
                } else {
                    graphicsMain.drawImage(images[25], buttonPositions[item][0] - 38,
                            buttonPositions[item][1] - item * 38 + layoutOffsetY, 20);
                }
                drawOutlinedText(graphicsMain, menuItems[item], buttonPositions[item][0] + (38 - 2 * charWidth) / 2,
                        buttonPositions[item][1] + (38 - 2 * charWidth) / 2 + 3 + layoutOffsetY, colors[item][0], 0, 20);
            }
            for (int item = 0; item < 6; item++) {
                if (item != mainMenuIndex && item != mainMenuIndex - 1) {
                    graphicsMain.setClip(linkPositions[item][0], linkPositions[item][1] + layoutOffsetY, 20, 20);
                    graphicsMain.drawImage(images[25], linkPositions[item][0] - 12, linkPositions[item][1] - 228 + layoutOffsetY, 20);
                } else {
                    graphicsMain.setClip(linkPositions[item][0], linkPositions[item][1] + layoutOffsetY, 13, 13);
                    graphicsMain.drawImage(images[25], linkPositions[item][0] - 51, linkPositions[item][1] - 228 + layoutOffsetY, 20);
                }
                if (mainMenuIndex == 0 && (item == 0 || item == 5)) {
                    graphicsMain.setClip(linkPositions[item][0], linkPositions[item][1] + layoutOffsetY, 20, 20);
                    graphicsMain.drawImage(images[25], linkPositions[item][0] - 51, linkPositions[item][1] - 228 + layoutOffsetY, 20);
                    graphicsMain.setClip(linkPositions[5][0], linkPositions[5][1] + layoutOffsetY + layoutOffsetY, 20, 20);
                    graphicsMain.drawImage(images[25], linkPositions[5][0] - 51, linkPositions[5][1] - 228, 20);
                }
            }
        } else {
            if (screenState == 9) {
                graphicsMain.setColor(0);
                graphicsMain.fillRect(0, 0, 128, screenHeight);
                drawBackground();
                drawMenuItem(4, 0);
                textBuffer = new StringBuffer();
                textBuffer.append("\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4         \u7248\u672c\uff1a1.0.0\u793a\u4f8b\u79fb\u52a8\u4ee3\u7406\u53d1\u884c\u5ba2\u670d\u7535\u8bdd\uff1a   \uff10\uff10\uff10-\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18    \u5ba2\u670d\uff45\uff4d\uff41\uff49\uff4c\uff1a\uff53\uff55\uff50\uff50\uff4f\uff52\uff54\uff20\uff4d\uff41\uff49\uff4c\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45");
                graphicsMain.setClip(0, 0, 128, screenHeight);
                textTop = 70;
                textTop += aboutScroll;
                // charsPerLine is narrowed to 8 only for this block and put back to 10 afterwards,
                // because the field is shared with every other drawWrappedText call.
                charsPerLine = 8;
                drawWrappedText(0, -30 + layoutOffsetY, (128 - charsPerLine * charWidth) / 2, 40 + layoutOffsetY, charsPerLine * charWidth,
                        lineHeight * 4, 16777215);
                charsPerLine = 10;
                graphicsMain.setClip(0, 0, 128, screenHeight);
                graphicsMain.drawString("\u8fd4\u56de", 128 - 2 * charWidth - 3, screenHeight - charWidth - 3, 20);
                return;
            }
            if (screenState == 7) {
                loadImage(28);
                graphicsMain.setColor(0);
                graphicsMain.fillRect(0, 0, 128, screenHeight);
                drawBackground();
                drawMenuItem(5, 0);
                // shift = 40 - 16 = 24 moves the slider art up to match layoutOffsetY. The track then
                // spans y 65..115, and the labels at 40 + 16 and 89 + 16 line up with its ends.
                int shift = 40 - layoutOffsetY;
                graphicsMain.setColor(65, 65, 65);
                graphicsMain.drawLine(62, 89 - shift, 62, 139 - shift);
                graphicsMain.drawLine(58, 89 - shift, 68, 89 - shift);
                graphicsMain.drawLine(58, 88 - shift, 68, 88 - shift);
                graphicsMain.drawLine(58, 139 - shift, 68, 139 - shift);
                graphicsMain.drawLine(58, 140 - shift, 68, 140 - shift);
                graphicsMain.setColor(125, 125, 125);
                graphicsMain.drawLine(63, 89 - shift, 63, 139 - shift);
                graphicsMain.setColor(153, 153, 153);
                graphicsMain.drawLine(64, 89 - shift, 64, 139 - shift);
                graphicsMain.setColor(35, 128, 3);
                // The knob's top is 90 + volumeKnobOffset - shift. A larger volumeKnobOffset draws it lower
                // on the track. With volumeKnobOffset 11 the knob sits at y 77.
                graphicsMain.fillRect(58, 90 + volumeKnobOffset - shift, 11, 5);
                graphicsMain.setColor(60, 230, 0);
                graphicsMain.fillRect(60, 91 + volumeKnobOffset - shift, 7, 3);
                graphicsMain.setColor(16777215);
                graphicsMain.setClip(0, 0, 128, screenHeight);
                graphicsMain.drawString("\u8fd4\u56de", 128 - 2 * charWidth - 3, screenHeight - charWidth - 3, 20);
                graphicsMain.drawString("\u9ad8", 70, 40 + layoutOffsetY, 20);
                graphicsMain.drawString("\u4f4e", 70, 89 + layoutOffsetY, 20);
                return;
            }
            if (screenState == 21) {
                loadImage(25);
                drawPlainBackground();
                graphicsMain.setClip(42, 0, 38, 38);
                graphicsMain.drawImage(images[25], 4, 0, 20);
                drawOutlinedText(graphicsMain, "\u6392\u884c\u699c", 61 + (38 - 2 * charWidth) / 2 - 25, 3 + (38 - 2 * charWidth) / 2,
                        16762246, 0, 20);
                // characterIds is indexed by characterId (0..11) and gives the id stored in
                // entry column 0. For example, characterId 6 maps to 21.
                byte[] characterIds = {0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};
                int highlighted = 0;
                graphicsMain.setClip(0, 0, 128, screenHeight);
                for (int entry = 0; entry < highScores.length; entry++) {
                    if (highlighted == 0 && highScores[entry][0] == characterIds[characterId]
                            && currentScore == highScores[entry][1] * 10000 + highScores[entry][2] * 100 + highScores[entry][3]
                            && highScores[entry][4] == (byte) nameBuffer.charAt(0)
                            && highScores[entry][5] == (byte) nameBuffer.charAt(1)
                            && highScores[entry][6] == (byte) nameBuffer.charAt(2)
                            && highScores[entry][7] == (byte) nameBuffer.charAt(3)
                            && highScores[entry][8] == (byte) nameBuffer.charAt(4)
                            && highScores[entry][9] == (byte) nameBuffer.charAt(5)) {
                        highlighted = 1;
                        // The highlight blinks on a 20-tick cycle: red for clock % 20 in 11..19,
                        // yellow for 0..10.
                        if (clock % 20L > 10L) {
                            graphicsMain.setColor(16711680);
                        } else {
                            graphicsMain.setColor(16776960);
                        }
                    } else {
                        graphicsMain.setColor(1229508);
                    }
                    for (int letter = 4; letter < 10; letter++) {
                        graphicsMain.drawString(String.valueOf((char) highScores[entry][letter]),
                                (letter - 4) * 10 + 1, entry * 23 + 34 + layoutOffsetY, 20);
                    }
                    graphicsMain.setColor(16777215);
                    graphicsMain.drawString(String.valueOf(highScores[entry][1] * 10000 + highScores[entry][2] * 100 + highScores[entry][3]), 90, 35 + entry * 23 + layoutOffsetY, 20);
                }
                graphicsMain.setColor(16777215);
                graphicsMain.drawString("\u786e\u5b9a", 0, screenHeight - charWidth, 20);
                return;
            }
            if (screenState == 19) {
                drawPlainBackground();
                drawOutlinedText(graphicsMain, "\u6700\u540e\u5f97\u5206", 7, 5, 16776960, 0, 20);
                drawOutlinedText(graphicsMain, String.valueOf(currentScore), 7, 25, 16776960, 0, 20);
                if (images[characterId] == null) {
                    loadImage(characterId);
                }
                graphicsMain.drawImage(images[characterId], 20, 50, 20);
                graphicsMain.setColor(16777215);
                graphicsMain.drawString("\u786e\u5b9a", 0, screenHeight - charWidth, 20);
                if (!enteringName) {
                    return;
                }
                graphicsMain.setClip(0, 0, 128, screenHeight);
                // letter grid A..Z plus a delete key, nine per row
                for (int code = 65; code < 92; code++) {
                    char letter = (char) code;
                    graphicsMain.setColor(16776960);
                    if (code == 91) {
                        graphicsMain.drawString("\u2190", (code - 65) % 9 * 14 + 2, (code - 65) / 9 * 14 + 72 + 32, 20);
                    } else {
                        graphicsMain.drawString(String.valueOf(letter), (code - 65) % 9 * 14 + 2,
                                (code - 65) / 9 * 14 + 72 + 32, 20);
                    }
                }
                graphicsMain.setColor(65535);
                graphicsMain.drawRect(nameCursorX, 72 + nameCursorY + 32, 14, 14);
                graphicsMain.setColor(16711680);
                if (nameBuffer.length() != 0) {
                    drawOutlinedText(graphicsMain, nameBuffer.toString(), 38, 92,
                            16776960, 0, 20);
                    return;
                }
            } else {
                if (screenState == 18) {
                    loadImage(42);
                    loadImage(46);
                    drawPlainBackground();
                    drawOutlinedText(graphicsMain, "\u9009\u62e9\u89d2\u8272", (128 - 4 * charWidth) / 2, 10, 7868780, 16577280, 20);
                    // Each slot gives the x and y of a tile and its tile id in column 2. The same
                    // id indexes framePositions for the enlarged character drawn at the cursor
                    // slot.
                    int[][] slots = {{3, 45, 6, 7}, {19, 36, 5, 9}, {19, 55, 7, 11}, {35, 46, 3, 10}, {35, 66, 2, 4},
                            {51, 37, 0, 6}, {51, 56, 4, 5}, {68, 47, 1, 8}};
                    for (int slot = 0; slot < slots.length; slot++) {
                        drawTile(slots[slot][2], slots[slot][0] + 15, slots[slot][1] + layoutOffsetY, 0, 0, 0, 0);
                    }
                    drawLargeTile(slots[characterCursor][2], slots[characterCursor][0] + 10,
                            slots[characterCursor][1] - 3 + layoutOffsetY, framePositions[slots[characterCursor][2]][0],
                            framePositions[slots[characterCursor][2]][1]);
                    return;
                }
                if (screenState == 17) {
                    loadImage(21);
                    loadImage(25);
                    drawPlainBackground();
                    int storyShift = 0;
                    int versusShift = 0;
                    int rankingShift = 0;
                    if (modeCursor == 0) {
                        storyShift = 38;
                    } else if (modeCursor == 1) {
                        versusShift = 38;
                    } else if (modeCursor == 2) {
                        rankingShift = 38;
                    }
                    graphicsMain.drawImage(images[21], -26, 43 + layoutOffsetY + 16, 20);
                    graphicsMain.setClip(1, 6, 38, 38);
                    graphicsMain.drawImage(images[25], 1 - storyShift, 6, 20);
                    drawOutlinedText(graphicsMain, "\u6545\u4e8b", 1 + (38 - 2 * charWidth) / 2, 6 + (38 - 2 * charWidth) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphicsMain, "\u6a21\u5f0f", 1 + (38 - 2 * charWidth) / 2, 6 + (38 - 2 * charWidth) / 2 + 3 + 8,
                            16762246, 0, 20);
                    graphicsMain.setClip(53, 29, 38, 38);
                    graphicsMain.drawImage(images[25], 53 - versusShift, 29, 20);
                    drawOutlinedText(graphicsMain, "\u7ade\u6280", 53 + (38 - 2 * charWidth) / 2, 29 + (38 - 2 * charWidth) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphicsMain, "\u6a21\u5f0f", 53 + (38 - 2 * charWidth) / 2, 29 + (38 - 2 * charWidth) / 2 + 3 + 8,
                            16762246, 0, 20);
                    graphicsMain.setClip(89, 77, 38, 38);
                    graphicsMain.drawImage(images[25], 89 - rankingShift, 77, 20);
                    drawOutlinedText(graphicsMain, "\u67e5\u770b", 89 + (38 - 2 * charWidth) / 2, 77 + (38 - 2 * charWidth) / 2 + 3 - 10,
                            16762246, 0, 20);
                    drawOutlinedText(graphicsMain, "\u6392\u884c", 89 + (38 - 2 * charWidth) / 2, 77 + (38 - 2 * charWidth) / 2 + 3 + 8,
                            16762246, 0, 20);
                    return;
                }
                if (screenState == 16) {
                    drawPlainBackground();
                    drawMenuItem(1, 0);
                    graphicsMain.setClip(0, 0, 128, screenHeight);
                    for (int item = 0; item < 9; item++) {
                        if (item != levelCursor) {
                            graphicsMain.setColor(713461);
                        } else {
                            graphicsMain.setColor(16770048);
                        }
                        if (item > level) {
                            graphicsMain.setColor(6784655);
                        }
                        // The nine names form a 3×3 grid with 45-pixel columns and 30-pixel rows,
                        // starting 40 pixels below layoutOffsetY.
                        graphicsMain.drawString(levelNames[item], item % 3 * 45, item / 3 * 30 + 40 + layoutOffsetY, 20);
                    }
                } else {
                    if (screenState == 8) {
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, screenHeight);
                        drawBackground();
                        drawMenuItem(2, 0);
                        textBuffer = new StringBuffer();
                        textBuffer.append("\u65b9\u5411\u952e\u4e0a\uff0c\u4e0b\uff0c\u5de6\u53f3\u76f8\u5bf9\u5e94\u6570\u5b57\u952e\uff12\uff14\uff0c\uff16\uff0c\uff18\u63a7\u5236\u5149\u5708\u4e0a\u4e0b\u5de6\u53f3\u76f8\u5e94\u79fb\u52a8       \u5149\u5708\u9009\u4e2d\u7684\uff13\u4e2a\u516d\u8fb9\u5f62\u4e3a\u4e00\u7ec4\u6309\u786e\u5b9a\u952e\u540e\u81ea\u52a8\u8fdb\u884c\u987a\u65f6\u9488\u65cb\u8f6c     \u5f53\u76f8\u90bb\u7684\u6709\uff13\u4e2a\u6216\uff13\u4e2a\u4ee5\u4e0a\u7684\u516d\u8fb9\u5f62\u989c\u8272\u76f8\u540c\u65f6\u5c31\u53ef\u6d88\u9664\u3002      \u6d88\u9664\uff13\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u53ef\u4f7f\u7070\u8272\u65b9\u5757\u5012\u9000\u4e00\u6bb5\u8ddd\u79bb\uff0c\u6d88\u9664\uff14\u4e2a\u6709\u5973\u5b69\u5b50\u5934\u50cf\u7684\u516d\u8fb9\u5f62\u65f6\u53ef\u4f7f\u65b9\u5757\u8fd4\u56de\u8d77\u70b9\u9b54\u6cd5\u74f6\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u53d8\u6210\u77f3\u5934\u4e14\u65e0\u6cd5\u8f6c\u52a8\u70b8\u5f39\u5012\u8ba1\u65f6\u4e3a\uff10\u65f6\u4f1a\u7206\u70b8\u5bfc\u81f4\u6e38\u620f\u5931\u8d25\u3002 \u6d88\u9664\u4e00\u4e2a\u6994\u5934\u5c31\u53ef\u4ee5\u6d88\u9664\u6240\u6709\u77f3\u5934 \u6c34\u6676\u7403\u53ef\u4ee5\u63a7\u5236\u4efb\u610f\u89d2\u5ea6\u65cb\u8f6c\uff0c\u6309\uff10\u952e\u53ef\u4ee5\u987a\u65f6\u9488\u65cb\u8f6c\u6c34\u6676\u7403\u5468\u56f4\u76846\u4e2a\u516d\u53d8\u5f62\u4e00\u6b21\u3002  \u5185\u6709\u5706\u5708\u7684\u516d\u53d8\u5f62\u968f\u7740\u6d88\u9664\u7684\u6b21\u6570\u800c\u989c\u8272\u4e0d\u65ad\u52a0\u6df1\uff0c\u5f53\u6700\u6df1\u989c\u8272\u7684\uff13\u4e2a\u5706\u5708\u8fde\u5230\u4e00\u8d77\u6d88\u9664\u65f6\u4f1a\u6709\u53cd\u8d25\u4e3a\u80dc\u7684\u673a\u4f1a");
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        textTop = 70;
                        textTop += helpScroll;
                        charsPerLine = 8;
                        drawWrappedText(0, -30 + layoutOffsetY, (128 - charsPerLine * charWidth) / 2, 40 + layoutOffsetY,
                                charsPerLine * charWidth, lineHeight * 4, 16777215);
                        charsPerLine = 10;
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        graphicsMain.drawString("\u8fd4\u56de", 128 - 2 * charWidth - 3, screenHeight - charWidth - 3, 20);
                        return;
                    }
                    if (screenState == 12) {
                        frameDelay = 30L;
                        if (levelCleared) {
                            heroSprite.setSequence(0);
                            progressX = 8;
                            progressY = 134;
                            enemyBarX = 118;
                            enemyBarY = 134;
                            loadImage(characterId);
                            loadImage(21);
                            if (level != 9) {
                                graphicsMain.setClip(0, 0, 128, screenHeight);
                                drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                                drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                                sceneBackdrop.ticksPerFrame = 1;
                                sceneBackdrop.render();
                                graphicsMain.setColor(0);
                                graphicsMain.fillRect(0, 0, 128, Math.max(0, screenHeight / 2 - screenFrame * 15));
                                if (screenFrame > 4) {
                                    graphicsMain.drawImage(images[characterId],
                                            Math.min((128 - images[characterId].getWidth()) / 2 - portraitShift,
                                            -images[characterId].getWidth() + (screenFrame - 4) * 20), 32, 20);
                                }
                                // screenFrame advances only every textSpeed ticks. Level 7 slows to
                                // one step in six between frames 11 and 25, giving its longer
                                // lines more time.
                                int textSpeed = 1;
                                graphicsMain.setClip(0, 0, 128, screenHeight);
                                graphicsMain.setColor(0);
                                graphicsMain.fillRect(0, Math.min(screenHeight, screenHeight / 2 + screenFrame * 15), 128,
                                        screenHeight / 2);
                                if (level == 1) {
                                    dialogLength = 25;
                                    portraitShift = 0;
                                    showDialogueLine(11, 18, 1,
                                            "\u8c22\u8c22\u4f60\u6551\u4e86\u6211\uff0c\u6211\u7684\u5c0f\u5e05\u54e5  ");
                                    showDialogueLine(16, 25, 1,
                                            "\u60f3\u8981\u4ec0\u4e48\u5956\u8d4f\uff1f\u6765\u4e2a\u543b\u600e\u4e48\u6837\uff1f");
                                } else if (level == 2) {
                                    dialogLength = 25;
                                    portraitShift = 0;
                                    showDialogueLine(11, 18, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                                    showDialogueLine(16, 25, 1, "\u522b\u78b0\u6211\uff0c\u4f60\u8fd9\u4e2a\u8272\u72fc");
                                } else if (level == 3) {
                                    dialogLength = 25;
                                    portraitShift = 25;
                                    showDialogueLine(11, 18, 1,
                                            "\u5582\uff01\u8fd9\u4f4d\u5927\u53d4\uff0c\u5feb\u79bb\u5f00\u8fd9\u91cc\uff0c ");
                                    showDialogueLine(16, 25, 1, "\u5f88\u5371\u9669\u7684\uff01");
                                } else if (level == 4) {
                                    frameDelay = 180L;
                                    dialogLength = 25;
                                    portraitShift = 25;
                                    showDialogueLine(11, 18, 1,
                                            "\u6df7\u86cb\u5ef6\u65af\u522b\u60f3\u6e9c\u505a\u4e2a\u4e86\u65ad\u5427\uff01 ");
                                    showDialogueLine(16, 25, 1,
                                            "\u55ef\uff1f\u4f60\u6123\u7740\u5e72\u561b\u8fd8\u4e0d\u5feb\u6765\u5e2e\u5fd9");
                                } else if (level == 5) {
                                    dialogLength = 25;
                                    portraitShift = 25;
                                    showDialogueLine(11, 18, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                                    showDialogueLine(16, 25, 1, "\u771f\u4e0d\u6562\u76f8\u4fe1\uff0c\u6211\u81ea\u7531\u5566\uff01");
                                } else if (level == 6) {
                                    dialogLength = 25;
                                    portraitShift = 25;
                                    showDialogueLine(11, 18, 1,
                                            "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                                    showDialogueLine(16, 25, 1,
                                            "\u4f60\u6ca1\u4e8b\u5427\uff0c\u6709\u6ca1\u6709\u53d7\u4f24\u5440\uff1f ");
                                } else if (level == 7) {
                                    if (screenFrame > 10 && screenFrame < 26) {
                                        textSpeed = 6;
                                    }
                                    dialogLength = 25;
                                    portraitShift = 25;
                                    showDialogueLine(11, 14, 1,
                                            "\u4e00\u4e2a\u4f53\u79ef\u4e3a50\u7acb\u65b9\u5398\u7c73\u7684\u76ae\u7403");
                                    showDialogueLine(13, 16, 1, "\u5bc6\u5ea6\u4e3a0.6\u4e58\u4ee510\u76843\u6b21\u65b9");
                                    showDialogueLine(15, 18, 1,
                                            "\u5343\u514b\u6bcf\u7acb\u65b9\u7c73,\u5b83\u6d6e\u5728\u6db2\u4f53\u4e2d\u6709");
                                    showDialogueLine(17, 20, 1,
                                            "\u4e00\u534a\u4f53\u79ef\u9732\u51fa,\u90a3\u4f60\u77e5\u4e0d\u77e5\u9053\u8fd9");
                                    showDialogueLine(19, 25, 1, "\u4e2a\u6db2\u4f53\u7684\u5bc6\u5ea6\u662f\u591a\u5927\u5462\uff1f");
                                } else if (level == 8) {
                                    dialogLength = 25;
                                    portraitShift = 10;
                                    showDialogueLine(11, 18, 1,
                                            "\u54a6\uff1f\u6211\u7761\u8fc7\u5934\u4e86\u5417\uff1f\u65e9\u996d\u65f6\u95f4\u8fc7");
                                    showDialogueLine(16, 25, 1, "\u4e86\u5417\uff1f");
                                }
                                // `clock % 1` is always 0, so with textSpeed 1 screenFrame advances
                                // every pass.
                                if (clock % textSpeed == 0L) {
                                    screenFrame++;
                                }
                                // Once screenFrame reaches dialogLength (25) the confirm prompt
                                // appears and the frame ends. screenFrame keeps rising only while
                                // below that limit.
                                if (screenFrame >= dialogLength) {
                                    graphicsMain.setColor(16777215);
                                    graphicsMain.drawString("\u786e\u5b9a", 0, screenHeight - charWidth, 20);
                                    return;
                                }
                            }
                        } else {
                            loadImage(characterId);
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                            drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                            sceneBackdrop.ticksPerFrame = 2;
                            sceneBackdrop.setSequence(0);
                            sceneBackdrop.setPosition(64, screenHeight / 2);
                            sceneBackdrop.render();
                            graphicsMain.setColor(0);
                            graphicsMain.fillRect(0, 0, 128, 26);
                            graphicsMain.drawImage(images[characterId],
                                    Math.min((128 - images[characterId].getWidth()) / 2,
                                    -images[characterId].getWidth() + screenFrame * 20), 30, 20);
                            graphicsMain.fillRect(0, screenHeight - 26, 128, screenHeight / 2);
                            if (screenFrame >= 10 && screenFrame < 12) {
                                levelStartSprite.ticksPerFrame = 1;
                                if (screenFrame == 10) {
                                    if (!arcadeMode) {
                                        levelStartSprite.playSequence(1, 0);
                                    } else {
                                        levelStartSprite.playSequence(0, 0);
                                    }
                                }
                                levelStartSprite.setPosition(64, screenHeight / 2);
                                levelStartSprite.render();
                            }
                            if (screenFrame >= 12 && screenFrame < 18) {
                                heroSprite.ticksPerFrame = 1;
                                if (screenFrame == 12) {
                                    heroSprite.playSequence(1, 0);
                                }
                                heroSprite.setPosition(64, screenHeight / 2);
                                heroSprite.render();
                            }
                            screenFrame++;
                            // After 19 passes, play begins: state 1 with levelStarting set.
                            // lastChainTime records the tick so that elapsed time counts from here.
                            if (screenFrame >= 19) {
                                heroSprite.setSequence(0);
                                screenFrame = 0;
                                screenState = 1;
                                stopPlayer();
                                lastChainTime = clock;
                                levelStarting = true;
                                enemyFrozen = false;
                                freezeTimer = 0;
                                if (!arcadeMode) {
                                    hintShowing = true;
                                }
                                heroSprite.playSequence(0, 0);
                                hintFrame = 0;
                                return;
                            }
                        }
                    } else if (screenState == 1) {
                        // gameplay
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        graphicsMain.setColor(0);
                        graphicsMain.fillRect(0, 0, 128, screenHeight);
                        if (inLevelIntro) {
                            matchesSinceCircles = 0;
                            movesLeft = 6;
                            comboCount = 0;
                            smallTurning = false;
                            ringTurning = false;
                            tilesFalling = false;
                            refilling = false;
                            gameOver = false;
                            levelCleared = false;
                            enemyFrozen = false;
                            freezeTimer = 0;
                            hammerDue = false;
                            hammerOnBoard = false;
                            hasCrystal = false;
                            inputLocked = true;
                            frameDelay = 30L;
                            loadImage(21);
                            loadImage(23);
                            drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                            drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                            sceneBackdrop.ticksPerFrame = 2;
                            sceneBackdrop.setSequence(0);
                            sceneBackdrop.setPosition(64, screenHeight / 2);
                            sceneBackdrop.render();
                            lastLevel = level;
                            if (screenFrame > 4) {
                                graphicsMain.setClip(0, 0, 128, screenHeight / 2);
                                graphicsMain.drawImage(images[23], 128 - (Math.min(screenFrame, 11) - 4) * 20, 0, 20);
                                graphicsMain.setClip(0, screenHeight / 2, 128, screenHeight / 2);
                                graphicsMain.drawImage(images[21], -images[21].getWidth() + (Math.min(screenFrame, 11) - 4) * 20,
                                        screenHeight / 2, 20);
                            }
                            int bannerDelay = 10;
                            if (level != 1 && level != 9) {
                                bannerDelay = 17;
                            }
                            if (screenFrame > 35 - bannerDelay) {
                                drawLevelBanner(Math.max(6, 128 - (screenFrame - 35 + bannerDelay) * 25), (screenHeight - 36) / 2,
                                        level);
                            }
                            screenFrame++;
                            if (screenFrame == 50 - bannerDelay) {
                                screenFrame = 0;
                                inLevelIntro = false;
                                showingStory = true;
                                if (level == 1) {
                                    screenFrame = 0;
                                }
                                stopPlayer();
                            }
                            // screenFrame was just raised from 0, so this per-level setup runs
                            // exactly once, on the first intro pass. It must stay after the
                            // increment.
                            if (screenFrame == 1) {
                                timerActive = true;
                                if (level == 1) {
                                    characterId = 6;
                                    colorCount = 4;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 2) {
                                    characterId = 8;
                                    colorCount = 5;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 3) {
                                    characterId = 4;
                                    colorCount = 6;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 4) {
                                    characterId = 10;
                                    colorCount = 6;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 5) {
                                    characterId = 5;
                                    colorCount = 6;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 6) {
                                    characterId = 9;
                                    colorCount = 6;
                                    generateBoard();
                                    enemyStep = 9;
                                } else if (level == 7) {
                                    characterId = 7;
                                    colorCount = 7;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 8) {
                                    characterId = 11;
                                    colorCount = 7;
                                    generateBoard();
                                    enemyStep = 3;
                                } else if (level == 9) {
                                    characterId = 8;
                                    colorCount = 8;
                                    generateBoard();
                                    enemyStep = 3;
                                }
                                progressX = 8;
                                progressY = 134;
                                enemyBarX = 118;
                                enemyBarY = 134;
                                progressStep = 5;
                            }
                            graphicsMain.setColor(16777215);
                            graphicsMain.drawString("\u8df3\u8fc7", 128 - 2 * charWidth, screenHeight - charWidth, 20);
                            return;
                        }
                        if (showingStory) {
                            // layoutOffsetY is 32 only while the story screen draws and is restored to
                            // 16 before the return below.
                            layoutOffsetY = 32;
                            frameDelay = 30L;
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            drawGradient(true, 0, 10, 58, 0, screenHeight / 2, 3, graphicsMain);
                            drawGradient(true, 0, 10, 211, screenHeight / 2, screenHeight, -3, graphicsMain);
                            sceneBackdrop.ticksPerFrame = 1;
                            sceneBackdrop.render();
                            if (level != 9) {
                                loadImage(characterId);
                            } else {
                                loadImage(21);
                            }
                            int[][] portraitOffsets = {new int[0], {-48, -108, 120}, {-48, -108, 120}, {-48, -108, 150},
                                    {-48, -117, 120}, {-48, -117, 120}, {-48, -108, 120}, {-48, -108, 120},
                                    {-48, -108, 120}, {-48, -108, 200}};
                            if (screenFrame > 0 && level != 9) {
                                graphicsMain.drawImage(images[characterId],
                                        Math.max(128 - portraitOffsets[level][2] + 20, 128 - screenFrame * 20), 0 + layoutOffsetY, 20);
                            } else if (level == 9) {
                                graphicsMain.drawImage(images[21], Math.max(128 - portraitOffsets[level][2] + 50, 128 - screenFrame * 20),
                                        0 + layoutOffsetY, 20);
                            }
                            if (screenFrame > 7) {
                                graphicsMain.setClip(0, 0, 128, screenHeight);
                                graphicsMain.setColor(0);
                                graphicsMain.fillRect(3, 89 + layoutOffsetY, 122, 38);
                                graphicsMain.setColor(0, 198, 221);
                                graphicsMain.drawRect(3, 89 + layoutOffsetY, 122, 38);
                                textTop = 123;
                            }
                            if (screenFrame > 7) {
                                charsPerLine = 8;
                                textTop = 0;
                                textBuffer = new StringBuffer();
                                textBuffer.append(hintTexts[level]);
                                drawWrappedText(1, 92 + layoutOffsetY, 0, 0, 128, screenHeight, 16776960);
                                charsPerLine = 10;
                            }
                            screenFrame++;
                            if (screenFrame >= 100) {
                                screenFrame = 0;
                                showingStory = false;
                                stopPlayer();
                            }
                            graphicsMain.setColor(16777215);
                            graphicsMain.drawString("\u8df3\u8fc7", 128 - 2 * charWidth, screenHeight - charWidth, 20);
                            layoutOffsetY = 16;
                            return;
                        }
                        loadImage(39);
                        loadImage(50);
                        loadImage(40);
                        loadImage(44);
                        loadImage(43);
                        loadImage(42);
                        loadImage(41);
                        loadImage(46);
                        loadImage(45);
                        frameDelay = 15L;
                        if (refilling && comboCount > 0) {
                            lastChainTime = clock;
                        }
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        drawBackground();
                        if (debugLog) {
                            System.out.println("\u5f00\u59cb\u7ed8\u5236");
                        }
                        // a crystal (28) in the selection turns the surrounding ring
                        if (board[cursorPositions[0][0]][cursorPositions[0][1]] != 28 && board[cursorPositions[1][0]][cursorPositions[1][1]] != 28
                                && board[cursorPositions[2][0]][cursorPositions[2][1]] != 28) {
                            canTurnRing = false;
                        } else {
                            if (debugLog) {
                                System.out.println("\u9009\u5b9a\u4e03\u4e2a\u4e00\u7ec4");
                            }
                            int crystalCol;
                            int crystalRow;
                            if (board[cursorPositions[0][0]][cursorPositions[0][1]] == 28) {
                                crystalCol = cursorPositions[0][0];
                                crystalRow = cursorPositions[0][1];
                                bigBoxX = 0 + cursorPositions[0][0] * 24 - 24;
                                bigBoxY = 2 + cursorPositions[0][1] * 14 - 28;
                            } else if (board[cursorPositions[1][0]][cursorPositions[1][1]] == 28) {
                                crystalCol = cursorPositions[1][0];
                                crystalRow = cursorPositions[1][1];
                                bigBoxX = 0 + cursorPositions[1][0] * 24 - 24;
                                bigBoxY = 2 + cursorPositions[1][1] * 14 - 28;
                            } else {
                                crystalCol = cursorPositions[2][0];
                                crystalRow = cursorPositions[2][1];
                                bigBoxX = 0 + cursorPositions[2][0] * 24 - 24;
                                bigBoxY = 2 + cursorPositions[2][1] * 14 - 28;
                            }
                            // The bounds limit the crystal to columns 1..5 and rows 2..8. That
                            // keeps all six neighbours (col, row ± 2) and (col ± 1, row ± 1)
                            // inside the board before they are indexed. Outside those bounds,
                            // canTurnRing keeps its previous value.
                            if (bigBoxY >= 0 && bigBoxY <= 86 && bigBoxX >= 0 && bigBoxX <= 96) {
                                if (board[crystalCol][crystalRow - 2] != 38 && board[crystalCol][crystalRow + 2] != 38
                                        && board[crystalCol - 1][crystalRow - 1] != 38
                                        && board[crystalCol - 1][crystalRow + 1] != 38
                                        && board[crystalCol + 1][crystalRow - 1] != 38
                                        && board[crystalCol + 1][crystalRow + 1] != 38) {
                                    canTurnRing = true;
                                } else {
                                    canTurnRing = false;
                                }
                            }
                        }
                        int gapCount = 0;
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
                        if (tilesFalling) {
                            if (debugLog) {
                                System.out.println("\u4e0b\u964d\u4e3a\u771f");
                            }
                            bigBoxOpen = false;
                            int stillDropping = 0;
                            int stonesFound = 0;
                            hasCountdownTile = false;
                            // This scan also refreshes hammerOnBoard (off when no 40..57 cell
                            // exists) and hasCountdownTile (any 20..37 cell other than 28). The move
                            // check at the end of the frame relies on the latter.
                            for (int col = 0; col < board.length; col++) {
                                for (int row = 0; row < board[col].length; row++) {
                                    if (board[col][row] > 39 && board[col][row] < 58) {
                                        stonesFound = 1;
                                    } else if (board[col][row] > 19 && board[col][row] < 38 && board[col][row] != 28
                                            && !hasCountdownTile) {
                                        hasCountdownTile = true;
                                    }
                                    if (board[col][row] != -1) {
                                        if (board[col][row] == 9) {
                                            stillDropping = 1;
                                        }
                                        // fallStarting is set elsewhere and cleared below after one
                                        // scan. Fall distances are therefore measured only once,
                                        // when the drop begins.
                                        if (fallStarting) {
                                            if (debugLog) {
                                                System.out.println("\u4e0b\u964d\u521d\u59cb\u5316");
                                            }
                                            if (row + 2 < 11 - col % 2 && board[col][row + 2] == 9 && board[col][row] != 9
                                                    || row + 4 < 11 - col % 2 && board[col][row + 4] == 9 && board[col][row] != 9
                                                    || row + 6 < 11 - col % 2 && board[col][row + 6] == 9 && board[col][row] != 9
                                                    || row + 8 < 11 - col % 2 && board[col][row + 8] == 9 && board[col][row] != 9
                                                    || row + 10 < 11 - col % 2 && board[col][row + 10] == 9
                                                    && board[col][row] != 9) {
                                                fallInfo[col][row][0] = col;
                                                fallInfo[col][row][1] = row;
                                                if (row + 1 < board[col].length) {
                                                    for (int k = row + 1; k < board[col].length; k++) {
                                                        if (board[col][k] == 9) {
                                                            gapCount++;
                                                        }
                                                    }
                                                }
                                                fallInfo[col][row][2] = gapCount;
                                                fallTargets[col][row][2] = gapCount;
                                                gapCount = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            if (stonesFound == 0) {
                                hammerOnBoard = false;
                            }
                            fallStarting = false;
                            if (stillDropping == 0) {
                                if (debugLog) {
                                    System.out.println("\u4e0b\u964d\u7ed3\u675f");
                                }
                                tilesFalling = false;
                                clearEnabled = false;
                                levelColorCleared = 0;
                                checkRefill = true;
                                recheckMatches = true;
                                smallTurning = false;
                                ringTurning = false;
                                // fallTargets is cleared using fallInfo's shape, so both arrays
                                // must have the same dimensions.
                                for (int col = 0; col < fallInfo.length; col++) {
                                    for (int row = 0; row < fallInfo[col].length; row++) {
                                        for (int k = 0; k < fallInfo[col][row].length; k++) {
                                            fallTargets[col][row][k] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        if (!tilesFalling && !smallTurning && !ringTurning && checkRefill) {
                            int searching = 1;
                            for (int col = 0; col < board.length && searching != 0; col++) {
                                int row = 0;
                                while (row < board[col].length) {
                                    if (board[col][row] <= 9 || board[col][row] >= 20) {
                                        row++;
                                        continue;
                                    }
                                    refilling = true;
                                    if (debugLog) {
                                        System.out.println("\u6dfb\u52a0\u4e3a\u771f");
                                    }
                                    searching = 0;
                                    break;
                                }
                            }
                            checkRefill = false;
                        }
                        // The refill phase ends once no cell is in 10..19. At that point
                        // circleCount is recounted from cells in 60..68 and canAct is set,
                        // which gates the move check and the level-clear test.
                        if (refilling && !tilesFalling) {
                            int busy = 0;
                            int[] markedCols = {-1, -1, -1, -1, -1};
                            int[] markedRows = {-1, -1, -1, -1, -1};
                            for (int col = 0; col < board.length && busy == 0; col++) {
                                for (int row = 0; row < board[col].length; row++) {
                                    if (board[col][row] > 9 && board[col][row] < 20) {
                                        busy = 1;
                                        if (debugLog) {
                                            System.out.println("\u6dfb\u52a0\u8fdb\u884c\u4e2d");
                                        }
                                    }
                                }
                            }
                            if (busy == 0) {
                                if (debugLog) {
                                    System.out.println("\u6dfb\u52a0\u7ed3\u675f");
                                }
                                circleCount = 0;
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
                                            circleCount++;
                                        }
                                    }
                                }
                                refilling = false;
                                canAct = true;
                            }
                        }
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        // During the first four frames of a pass sequence, the enemy steps left by
                        // enemyStep on ticks where clock % 40 == 1, if the board is idle. With
                        // enemyStep 3 it takes 17 steps, or 680 ticks, to go from 118 to 67.
                        if (timerActive && screenFrame < 4) {
                            if (!enemyFrozen && clock % 40L == 1L && !gameOver && !smallTurning && !ringTurning
                                    && !tilesFalling && !refilling && !levelCleared) {
                                enemyBarX -= enemyStep;
                            }
                            if (enemyBarX <= 67) {
                                enemyBarX = 67;
                            }
                        }
                        if (!arcadeMode && !gameOver) {
                            boardOffsetY = 25;
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            graphicsMain.setColor(85, 229, 250);
                            graphicsMain.drawRect(1, 121 + boardOffsetY, 6, 6);
                            graphicsMain.drawRect(60, 121 + boardOffsetY, 6, 6);
                            graphicsMain.drawRect(119, 121 + boardOffsetY, 6, 6);
                            graphicsMain.drawRect(7, 121 + boardOffsetY, 53, 6);
                            graphicsMain.drawRect(66, 121 + boardOffsetY, 53, 6);
                            graphicsMain.setColor(0, 227, 94);
                            graphicsMain.fillRect(2, 122 + boardOffsetY, 5, 5);
                            graphicsMain.setColor(223, 12, 59);
                            graphicsMain.fillRect(61, 122 + boardOffsetY, 5, 5);
                            graphicsMain.setColor(141, 128, 144);
                            graphicsMain.fillRect(120, 122 + boardOffsetY, 5, 5);
                            graphicsMain.setColor(183, 255, 176);
                            graphicsMain.drawLine(8, 122 + boardOffsetY, progressX, 122 + boardOffsetY);
                            graphicsMain.setColor(22, 226, 0);
                            graphicsMain.drawLine(8, 123 + boardOffsetY, progressX, 123 + boardOffsetY);
                            graphicsMain.drawLine(8, 124 + boardOffsetY, progressX, 124 + boardOffsetY);
                            graphicsMain.drawLine(8, 125 + boardOffsetY, progressX, 125 + boardOffsetY);
                            graphicsMain.setColor(0, 117, 26);
                            graphicsMain.drawLine(8, 126 + boardOffsetY, progressX, 126 + boardOffsetY);
                            graphicsMain.setColor(192, 183, 194);
                            graphicsMain.drawLine(enemyBarX, 122 + boardOffsetY, 118, 122 + boardOffsetY);
                            graphicsMain.setColor(141, 128, 144);
                            graphicsMain.drawLine(enemyBarX, 123 + boardOffsetY, 118, 123 + boardOffsetY);
                            graphicsMain.drawLine(enemyBarX, 124 + boardOffsetY, 118, 124 + boardOffsetY);
                            graphicsMain.drawLine(enemyBarX, 125 + boardOffsetY, 118, 125 + boardOffsetY);
                            graphicsMain.setColor(97, 84, 100);
                            graphicsMain.drawLine(enemyBarX, 126 + boardOffsetY, 118, 126 + boardOffsetY);
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            // boardOffsetY is 25 only for the HUD. It is set back to 16 because
                            // the clear effect and hero sprite use it later.
                            boardOffsetY = 16;
                        }
                        if (enemyBarX <= 67 && timerActive && !smallTurning && !ringTurning && !tilesFalling && !refilling) {
                            gameOver = true;
                        }
                        if (gameOver) {
                            // Frames 0–3 jolt the board 4 pixels up and down. Frames 4–6 set the
                            // offset to 300, which pushes every tile drawn with boardShakeY
                            // off-screen, and show the flash. The offset is left at 300
                            // afterwards.
                            if (screenFrame == 0) {
                                boardShakeY = 4;
                            } else if (screenFrame == 1) {
                                boardShakeY = 0;
                            } else if (screenFrame == 2) {
                                boardShakeY = 4;
                            } else if (screenFrame == 3) {
                                boardShakeY = 0;
                            } else if (screenFrame > 3 && screenFrame < 7) {
                                boardShakeY = 300;
                                burstSprite.ticksPerFrame = 1;
                                burstSprite.setSequence(0);
                                burstSprite.setPosition(64, screenHeight / 2);
                                burstSprite.render();
                            }
                            if (screenFrame > 6) {
                                loadImage(23);
                                loadImage(38);
                                graphicsMain.drawImage(images[23], 128 - (Math.min(screenFrame, 16) - 6) * 15, 45, 20);
                                graphicsMain.setColor(0);
                                graphicsMain.setClip((128 - images[38].getWidth()) / 2, 10, images[38].getWidth(),
                                        images[38].getHeight() / 2);
                                graphicsMain.drawImage(images[38], (128 - images[38].getWidth()) / 2, 10, 20);
                            }
                            screenFrame++;
                            if (screenFrame > 16) {
                                graphicsMain.setClip(0, 0, 128, screenHeight);
                                graphicsMain.setColor(16777215);
                                graphicsMain.drawString("\u83dc\u5355", 0, screenHeight - charWidth, 20);
                                graphicsMain.setColor(16777215);
                                graphicsMain.drawString("\u7ee7\u7eed", 128 - 2 * charWidth, screenHeight - charWidth, 20);
                            }
                        }
                        if (enemyFrozen && !gameOver && !arcadeMode) {
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            // The warning counts down one per pass while freezeTimer is 10 or
                            // more, then one per 5 ticks. At 0 it switches off on the next tick
                            // divisible by 3.
                            if (freezeTimer == 0 && clock % 3L == 0L) {
                                enemyFrozen = false;
                            } else if (freezeTimer >= 10) {
                                freezeTimer--;
                            } else if (clock % 5L == 0L) {
                                freezeTimer--;
                            }
                        }
                        // clearEffectFrame is 2 on exactly one pass per clear cycle, because the cycle
                        // resets on the next pass. The push is therefore applied once per clear.
                        // For example, 5 cleared cells gives progressStep 5 / 2 + 1 = 3 pixels.
                        if (clearEffectFrame == 2) {
                            progressPending = true;
                            progressStep = clearPoints / 2 + 1;
                        }
                        if (progressPending && clearEffectFrame == 2 && !arcadeMode) {
                            progressX += progressStep;
                            progressPending = false;
                        }
                        if (!arcadeMode) {
                            timeBarX = 123;
                            timeBarY = 122;
                        } else {
                            if (clock % 10L == 0L) {
                                timeBarX--;
                            }
                            graphicsMain.setClip(0, 0, 128, screenHeight);
                            graphicsMain.setColor(85, 226, 250);
                            graphicsMain.drawRect(5, 122 + layoutOffsetY, 118, 10);
                            graphicsMain.setColor(192, 183, 194);
                            graphicsMain.drawLine(timeBarX, 123 + layoutOffsetY, 122, 123 + layoutOffsetY);
                            graphicsMain.drawLine(timeBarX, 124 + layoutOffsetY, 122, 124 + layoutOffsetY);
                            graphicsMain.setColor(141, 128, 144);
                            graphicsMain.drawLine(timeBarX, 125 + layoutOffsetY, 122, 125 + layoutOffsetY);
                            graphicsMain.drawLine(timeBarX, 126 + layoutOffsetY, 122, 126 + layoutOffsetY);
                            graphicsMain.drawLine(timeBarX, 127 + layoutOffsetY, 122, 127 + layoutOffsetY);
                            graphicsMain.drawLine(timeBarX, 128 + layoutOffsetY, 122, 128 + layoutOffsetY);
                            graphicsMain.setColor(97, 84, 100);
                            graphicsMain.drawLine(timeBarX, 129 + layoutOffsetY, 122, 129 + layoutOffsetY);
                            graphicsMain.drawLine(timeBarX, 130 + layoutOffsetY, 122, 130 + layoutOffsetY);
                            if (timeBarX <= 5) {
                                timeBarX = 5;
                                if (!ringTurning && !smallTurning && !tilesFalling && !refilling && canAct && !gameOver
                                        && !inputLocked) {
                                    screenFrame++;
                                    // The score screen waits until track 11 has stopped, the hero
                                    // animation has reached frame 5 and more than 20 idle passes
                                    // have gone by.
                                    if (heroSprite.frame == 5 && levelCleared && musicPlayers[11].getState() != Player.STARTED && screenFrame > 20) {
                                        screenState = 19;
                                        stopPlayer();
                                        if (hasSaveRecord()) {
                                            loadRecords();
                                        }
                                        if (currentScore > highScores[3][1] * 10000 + highScores[3][2] * 100 + highScores[3][3]) {
                                            enteringName = true;
                                        }
                                        screenFrame = 0;
                                        return;
                                    }
                                    if (!levelCleared) {
                                        heroSprite.playSequence(2, 0);
                                    }
                                    levelCleared = true;
                                    heroSprite.ticksPerFrame = 1;
                                    heroSprite.setPosition(timeBarX + 10, timeBarY - 5 + boardOffsetY);
                                    if (heroSprite.frame != 5) {
                                        heroSprite.render();
                                    }
                                }
                            } else if (timeBarX > 10 && timeBarX <= 41) {
                                colorCount = 8;
                            } else if (timeBarX > 41 && timeBarX <= 72) {
                                colorCount = 7;
                            } else if (timeBarX > 72 && timeBarX <= 103) {
                                // The crystal is placed at [3][5] once per round, the first time
                                // the bar enters the 73..103 band. hasCrystal is cleared only
                                // by the level intro.
                                if (!hasCrystal) {
                                    hasCrystal = true;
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
                        // = 5. They use the last stored bigBoxX and bigBoxY even when no crystal
                        // is selected.
                        int centerCol = (bigBoxX + 24) / 24;
                        int centerRow = (bigBoxY + 28 - 2) / 14;
                        int evenDrop = 0;
                        int evenDropping = 0;
                        int oddDrop = 0;
                        int oddDropping = 0;
                        int introLimit = 100;
                        for (int col = 0; col < 7; col++) {
                            if (columnIntroOffsets[col] < -120) {
                                introLimit = col;
                                break;
                            }
                        }
                        // Offsets rise by 2 × slideSpeed (34) per pass and snap to 0. From -170 a
                        // column lands in five passes: -136, -102, -68, -34, 0.
                        for (int col = 0; col < 7; col++) {
                            if (columnIntroOffsets[col] != 0) {
                                columnIntroOffsets[col] += slideSpeed * 2;
                                if (columnIntroOffsets[col] >= 0) {
                                    columnIntroOffsets[col] = 0;
                                }
                            }
                            if (col >= introLimit) {
                                break;
                            }
                            if (col == 6) {
                                inputLocked = false;
                            }
                        }
                        // even columns
                        for (int col = 0; col < 7 && col <= introLimit; col += 2) {
                            for (int row = 10; row >= 0; row -= 2) {
                                if (!tilesFalling && !refilling && board[col][row] > 49 && board[col][row] < 58) {
                                    board[col][row] -= 10;
                                }
                                if (!tilesFalling && !refilling && board[col][row] > 69 && board[col][row] < 78) {
                                    board[col][row] -= 10;
                                }
                                if (debugLog && col == 0 && row == 10) {
                                    System.out.println("\u7ed8\u5236\u5076\u6570\u5217");
                                }
                                // While a column is still entering, only values 0..7, 20..28 and
                                // 60..68 are drawn, shifted by the column's offset. The 60..68
                                // range is drawn without smallFramePositions.
                                if (columnIntroOffsets[col] != 0) {
                                    if (board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29
                                            || board[col][row] > 59 && board[col][row] < 69) {
                                        if (board[col][row] > 59 && board[col][row] < 69) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col], 0, 0,
                                                    col, row);
                                        } else {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + columnIntroOffsets[col],
                                                    smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                        }
                                    }
                                } else if ((!smallTurning || (col != cursorPositions[0][0] || row != cursorPositions[0][1])
                                        && (col != cursorPositions[1][0] || row != cursorPositions[1][1])
                                        && (col != cursorPositions[2][0] || row != cursorPositions[2][1]))
                                        && (!ringTurning || (col != centerCol || row != centerRow - 2)
                                        && (col != centerCol + 1 || row != centerRow - 1)
                                        && (col != centerCol + 1 || row != centerRow + 1)
                                        && (col != centerCol || row != centerRow + 2)
                                        && (col != centerCol - 1 || row != centerRow + 1)
                                        && (col != centerCol - 1 || row != centerRow - 1))) {
                                    if ((row + 2 < 11 && board[col][row + 2] == 9 || evenDrop != 0) && !clearStarting) {
                                        evenDrop = 1;
                                        evenDropping = 1;
                                    } else if ((board[col][row] > 9 && board[col][row] < 19
                                            || board[col][row] > 49 && board[col][row] < 58
                                            || board[col][row] > 69 && board[col][row] < 79) && !tilesFalling && refilling) {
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
                                                    smallFramePositions[board[col][row] - 10][0], smallFramePositions[board[col][row] - 10][1],
                                                    col, row);
                                        } else if (board[col][row] > 69 && board[col][row] < 79) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        }
                                        if (refillInfo[col][row][2] == 1) {
                                            // Each pass lowers the slide by slideSpeed + 10 (27).
                                            // On reaching 0 the cell settles by subtracting 10
                                            // from its value.
                                            refillInfo[col][row][3] -= slideSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && clearStarting) {
                                        // Settled tiles are drawn with boardShakeY, so the
                                        // game-over jolt and the 300-pixel push apply to them.
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY,
                                                smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY,
                                                smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && clearStarting) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && clearStarting) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    }
                                    // Value 38 is drawn without boardShakeY and hidden once the
                                    // game is over.
                                    if (board[col][row] == 38 && fallInfo[col][row][2] == 0 && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && clearStarting && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    // Values 30..37 slide in like refills, but are drawn as value
                                    // - 10 (20..27) and settle to that value. smallFramePositions must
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
                                                smallFramePositions[board[col][row] - 10][0], smallFramePositions[board[col][row] - 10][1], col, row);
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= slideSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    }
                                }
                            }
                            evenDrop = 0;
                        }
                        // odd columns
                        for (int col = 1; col < 7 && col <= introLimit; col += 2) {
                            for (int row = 9; row >= 1; row -= 2) {
                                if (!tilesFalling && !refilling && board[col][row] > 49 && board[col][row] < 58) {
                                    board[col][row] -= 10;
                                }
                                if (!tilesFalling && !refilling && board[col][row] > 69 && board[col][row] < 79) {
                                    board[col][row] -= 10;
                                }
                                if (debugLog && col == 1 && row == 9) {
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
                                                    smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                        }
                                    }
                                } else if ((!smallTurning || (col != cursorPositions[0][0] || row != cursorPositions[0][1])
                                        && (col != cursorPositions[1][0] || row != cursorPositions[1][1])
                                        && (col != cursorPositions[2][0] || row != cursorPositions[2][1]))
                                        && (!ringTurning || (col != centerCol || row != centerRow - 2)
                                        && (col != centerCol + 1 || row != centerRow - 1)
                                        && (col != centerCol + 1 || row != centerRow + 1)
                                        && (col != centerCol || row != centerRow + 2)
                                        && (col != centerCol - 1 || row != centerRow + 1)
                                        && (col != centerCol - 1 || row != centerRow - 1))) {
                                    if ((row + 2 < 11 && board[col][row + 2] == 9 || oddDrop != 0) && !clearStarting
                                            || row == 1 && board[col][row] == 9) {
                                        oddDropping = 1;
                                        oddDrop = 1;
                                    } else if ((board[col][row] > 9 && board[col][row] < 20
                                            || board[col][row] > 49 && board[col][row] < 58
                                            || board[col][row] > 69 && board[col][row] < 79) && !tilesFalling && refilling) {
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
                                                    smallFramePositions[board[col][row] - 10][0], smallFramePositions[board[col][row] - 10][1],
                                                    col, row);
                                        } else if (board[col][row] > 49 && board[col][row] < 58) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        } else if (board[col][row] > 69 && board[col][row] < 79) {
                                            drawTile(board[col][row], 0 + col * 17, 2 + row * 10 - refillInfo[col][row][3], 0, 0,
                                                    col, row);
                                        }
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= slideSpeed + 10;
                                            if (refillInfo[col][row][3] <= 0) {
                                                refillInfo[col][row][2] = 0;
                                                refillInfo[col][row][3] = 0;
                                                board[col][row] -= 10;
                                            }
                                        }
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && clearStarting) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY,
                                                smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                    } else if ((board[col][row] >= 0 && board[col][row] <= 7
                                            || board[col][row] > 19 && board[col][row] < 29) && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY,
                                                smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 39 && board[col][row] < 49 && clearStarting) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && fallInfo[col][row][2] == 0) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    } else if (board[col][row] > 59 && board[col][row] < 69 && clearStarting) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + boardShakeY, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && fallInfo[col][row][2] == 0 && !gameOver) {
                                        drawTile(board[col][row], 0 + col * 17, 2 + row * 10, 0, 0, col, row);
                                    }
                                    if (board[col][row] == 38 && clearStarting && !gameOver) {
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
                                                smallFramePositions[board[col][row] - 10][0], smallFramePositions[board[col][row] - 10][1], col, row);
                                        if (refillInfo[col][row][2] == 1) {
                                            refillInfo[col][row][3] -= slideSpeed + 10;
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
                        graphicsMain.setClip(0, 0, 128, screenHeight);
                        // clear effect on emptied cells
                        if (clearStarting || clearEffectRunning) {
                            for (int col = 0; col < 7; col += 2) {
                                for (int row = 10; row >= 0; row -= 2) {
                                    if (board[col][row] == 9) {
                                        int drawX = 0 + col * 17 + 11;
                                        int drawY = 2 + row * 10 + 10 + boardOffsetY;
                                        clearSprite.ticksPerFrame = 1;
                                        clearSprite.playSequence(0, 0);
                                        if (comboCount > 1) {
                                            clearSprite.playSequence(1, 0);
                                        }
                                        if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.playSequence(0, 0);
                                        }
                                        // The effect advances one sprite frame at clearEffectFrame 1 and
                                        // two at clearEffectFrame 2, after being reset to frame 0. It is
                                        // rebuilt from scratch every pass.
                                        if (clearEffectFrame != 0) {
                                            if (clearEffectFrame == 1) {
                                                if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                }
                                            } else if (clearEffectFrame == 2) {
                                                if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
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
                                        // into the bar. The cell matching markedTileCol and
                                        // markedTileRow uses the hero sprite instead.
                                        if (clearEffectFrame == 2) {
                                            if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                                heroSprite.setPosition(progressX, progressY - 15 + boardOffsetY);
                                            } else {
                                                clearSprite.setPosition(progressX + 5, progressY - 12 + boardOffsetY + 12);
                                            }
                                        } else if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.setPosition(drawX, drawY);
                                        } else {
                                            clearSprite.setPosition(drawX, drawY);
                                        }
                                        if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.render();
                                        } else {
                                            clearSprite.render();
                                        }
                                    }
                                }
                            }
                            for (int col = 1; col < 7; col += 2) {
                                for (int row = 9; row >= 1; row -= 2) {
                                    // In odd columns, cells in rows 1 and 3 of columns 1, 3 and 5
                                    // that are in 9..19 also get the effect, but only while
                                    // clearEnabled is set.
                                    if (board[col][row] == 9 || (col == 1 && row == 1 && board[col][row] >= 9
                                            && board[col][row] < 20
                                            || col == 3 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 5 && row == 1 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 1 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 3 && row == 3 && board[col][row] >= 9 && board[col][row] < 20
                                            || col == 5 && row == 3 && board[col][row] >= 9 && board[col][row] < 20)
                                            && clearEnabled) {
                                        int drawX = 0 + col * 17 + 11;
                                        int drawY = 2 + row * 10 + 10 + boardOffsetY;
                                        clearSprite.ticksPerFrame = 1;
                                        clearSprite.playSequence(0, 0);
                                        if (comboCount > 1) {
                                            clearSprite.playSequence(1, 0);
                                        }
                                        if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.playSequence(0, 0);
                                        }
                                        if (clearEffectFrame != 0) {
                                            if (clearEffectFrame == 1) {
                                                if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                }
                                            } else if (clearEffectFrame == 2) {
                                                if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                                    heroSprite.nextFrame();
                                                    heroSprite.nextFrame();
                                                } else {
                                                    clearSprite.nextFrame();
                                                    clearSprite.nextFrame();
                                                }
                                            }
                                        }
                                        if (clearEffectFrame == 2) {
                                            if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                                heroSprite.setPosition(progressX, progressY - 15 + boardOffsetY);
                                            } else {
                                                clearSprite.setPosition(progressX + 5, progressY - 12 + boardOffsetY + 12);
                                            }
                                        } else if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.setPosition(drawX, drawY);
                                        } else {
                                            clearSprite.setPosition(drawX, drawY);
                                        }
                                        if (specialMatchState == 2 && col == markedTileCol && row == markedTileRow) {
                                            heroSprite.render();
                                        } else {
                                            clearSprite.render();
                                        }
                                    }
                                }
                            }
                            // After a long chain (above 3), screenFrame is zeroed on the second
                            // effect pass.
                            if (levelColorCleared > 3 && clearEffectTick == 1) {
                                screenFrame = 0;
                            }
                            // clearStarting is switched off on the first effect pass; only
                            // clearEffectRunning can keep the effect running after that.
                            if (clearEffectTick == 0) {
                                clearStarting = false;
                            }
                            // The effect lasts three passes: clearEffectFrame goes 1, 2 and then back to
                            // 0. The cycle also clears matchedBoard to -1, clears specialMatchState and clears
                            // clearPoints.
                            clearEffectTick++;
                            if (clearEffectTick < 3) {
                                clearEffectFrame++;
                            } else if (clearEffectTick >= 3) {
                                clearEffectTick = 0;
                                clearEffectFrame = 0;
                                specialMatchState = 0;
                                clearStarting = false;
                                clearEffectRunning = false;
                                for (int col = 0; col < matchedBoard.length; col++) {
                                    for (int row = 0; row < matchedBoard[col].length; row++) {
                                        if (matchedBoard[col][row] != -1) {
                                            matchedBoard[col][row] = -1;
                                        }
                                    }
                                }
                                clearPoints = 0;
                            }
                        }
                        // tiles falling into emptied cells, even columns
                        if (evenDropping != 0 || forceFall) {
                            for (int col = 0; col < 7; col += 2) {
                                for (int row = 10; row >= 0; row -= 2) {
                                    if (debugLog && col == 0 && row == 10) {
                                        System.out.println("\u7ed8\u5236\u5076\u6570\u5217\u4e0b\u964d");
                                    }
                                    if (row + 2 < 11 && board[col][row + 2] == 9 || evenDrop != 0) {
                                        evenDrop = 1;
                                        if ((board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69)
                                                && cellOffsets[col][row][0] != fallInfo[col][row][2] * 28) {
                                            if (board[col][row] == 38) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0],
                                                        smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                            }
                                        } else if (board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69) {
                                            if (board[col][row] == 38) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                // Plain tiles that are at their target are drawn at
                                                // the stored target distance (fallTargets × 20), not
                                                // at the live offset.
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + fallTargets[col][row][2] * 20,
                                                        smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                            }
                                        }
                                    }
                                    if (fallInfo[col][row][2] * 20 > cellOffsets[col][row][0]
                                            && cellOffsets[col][row][0] != fallInfo[col][row][2] * 20 && cellOffsets[col][row][1] != 1) {
                                        cellOffsets[col][row][0] += slideSpeed;
                                        if (fallInfo[col][row][2] * 20 < cellOffsets[col][row][0]) {
                                            cellOffsets[col][row][0] = (short) (fallInfo[col][row][2] * 20 + 1);
                                        }
                                    } else if (fallInfo[col][row][2] * 20 <= cellOffsets[col][row][0] && cellOffsets[col][row][1] == 0
                                            && cellOffsets[col][row][0] != fallInfo[col][row][2] * 20) {
                                        cellOffsets[col][row][0] -= slideSpeed - 9;
                                        cellOffsets[col][row][1] = 1;
                                    } else if (cellOffsets[col][row][1] == 1) {
                                        cellOffsets[col][row][0] = (short) (fallInfo[col][row][2] * 20);
                                        cellOffsets[col][row][1] = 0;
                                        fallInfo[col][row][2] = 0;
                                        fallInfo[col][row][0] = 0;
                                        fallInfo[col][row][1] = 0;
                                    }
                                }
                                int pending = 0;
                                for (int k = 0; k < fallInfo[col].length; k++) {
                                    if (fallInfo[col][k][2] != 0) {
                                        pending = 1;
                                    }
                                }
                                // refillEvenColumn runs only after every cell in the column has
                                // landed, so board values do not move while tiles are still drawn
                                // in flight.
                                if (pending == 0) {
                                    for (int k = 0; k < cellOffsets[col].length; k++) {
                                        cellOffsets[col][k][0] = 0;
                                        cellOffsets[col][k][1] = 0;
                                    }
                                    refillEvenColumn(col);
                                }
                                evenDrop = 0;
                            }
                        }
                        // tiles falling into emptied cells, odd columns
                        if (oddDropping != 0 || forceFall) {
                            for (int col = 1; col < 7; col += 2) {
                                for (int row = 9; row >= 1; row -= 2) {
                                    if (debugLog && col == 1 && row == 9) {
                                        System.out.println("\u7ed8\u5236\u5947\u6570\u5217\u4e0b\u964d");
                                    }
                                    if (row + 2 < 11 && board[col][row + 2] == 9 || oddDrop != 0) {
                                        oddDrop = 1;
                                        if ((board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69)
                                                && cellOffsets[col][row][0] != fallInfo[col][row][2] * 28) {
                                            if (board[col][row] == 38 || board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0],
                                                        smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                            }
                                        } else if (board[col][row] >= 0 && board[col][row] <= 7
                                                || board[col][row] > 19 && board[col][row] < 29 || board[col][row] == 38
                                                || board[col][row] > 39 && board[col][row] < 49
                                                || board[col][row] > 59 && board[col][row] < 69) {
                                            if (board[col][row] == 38 || board[col][row] > 39 && board[col][row] < 49) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else if (board[col][row] > 59 && board[col][row] < 69) {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + cellOffsets[col][row][0], 0, 0,
                                                        col, row);
                                            } else {
                                                drawTile(board[col][row], 0 + col * 17, 2 + row * 10 + fallTargets[col][row][2] * 20,
                                                        smallFramePositions[board[col][row]][0], smallFramePositions[board[col][row]][1], col, row);
                                            }
                                        }
                                    }
                                    if (fallInfo[col][row][2] * 20 > cellOffsets[col][row][0]
                                            && cellOffsets[col][row][0] != fallInfo[col][row][2] * 20 && cellOffsets[col][row][1] != 1) {
                                        cellOffsets[col][row][0] += slideSpeed;
                                        if (fallInfo[col][row][2] * 20 < cellOffsets[col][row][0]) {
                                            cellOffsets[col][row][0] = (short) (fallInfo[col][row][2] * 20 + 1);
                                        }
                                    } else if (fallInfo[col][row][2] * 20 <= cellOffsets[col][row][0] && cellOffsets[col][row][1] == 0
                                            && cellOffsets[col][row][0] != fallInfo[col][row][2] * 20) {
                                        cellOffsets[col][row][0] -= slideSpeed - 9;
                                        cellOffsets[col][row][1] = 1;
                                    } else if (cellOffsets[col][row][1] == 1) {
                                        cellOffsets[col][row][0] = (short) (fallInfo[col][row][2] * 20);
                                        cellOffsets[col][row][1] = 0;
                                        fallInfo[col][row][2] = 0;
                                        fallInfo[col][row][0] = 0;
                                        fallInfo[col][row][1] = 0;
                                    }
                                }
                                int pending = 0;
                                for (int k = 0; k < fallInfo[col].length; k++) {
                                    if (fallInfo[col][k][2] != 0) {
                                        pending = 1;
                                    }
                                }
                                if (pending == 0) {
                                    for (int k = 0; k < cellOffsets[col].length; k++) {
                                        cellOffsets[col][k][0] = 0;
                                        cellOffsets[col][k][1] = 0;
                                    }
                                    refillOddColumn(col);
                                }
                                oddDrop = 0;
                            }
                        }
                        // forceFall runs both falling passes for one frame even without a detected
                        // gap. It is consumed here.
                        forceFall = false;
                        if (smallTurning) {
                            if (debugLog) {
                                System.out.println("\u7ed8\u5236\u5c0f\u8f6c\u52a8");
                            }
                            // The small turn runs six phases, each turnPhaseFrames passes long: slide,
                            // step, slide, step, slide, then a final rest. The reverse direction
                            // swaps the offset sets.
                            if (cursorFlipped) {
                                if (turnTick < turnPhaseFrames) {
                                    drawSelection(0, -14, 0, 14, -24, 0);
                                } else if (turnTick >= turnPhaseFrames && turnTick < turnPhaseFrames * 2) {
                                    // Step phases set frameDelay to turnStepDelay, holding the
                                    // step pose longer than a slide.
                                    drawSmallSelection(17, -10, 0, 20, -17, -10);
                                    frameDelay = turnStepDelay;
                                } else if (turnTick >= turnPhaseFrames * 2 && turnTick < turnPhaseFrames * 3) {
                                    drawSelection(24, 0, -24, 28, -24, -28);
                                } else if (turnTick >= turnPhaseFrames * 3 && turnTick < turnPhaseFrames * 4) {
                                    drawSmallSelection(17, 10, -17, 10, 0, -20);
                                    frameDelay = turnStepDelay;
                                } else if (turnTick >= turnPhaseFrames * 4 && turnTick < turnPhaseFrames * 5) {
                                    drawSelection(0, 14, -24, 0, 0, -14);
                                } else if (turnTick >= turnPhaseFrames * 5 && turnTick < turnPhaseFrames * 6) {
                                    drawSmallSelection(0, 0, 0, 0, 0, 0);
                                }
                            } else if (turnTick < turnPhaseFrames) {
                                drawSelection(24, 0, 0, 14, 0, -14);
                            } else if (turnTick >= turnPhaseFrames && turnTick < turnPhaseFrames * 2) {
                                drawSmallSelection(17, 10, -17, 10, 0, -20);
                                frameDelay = turnStepDelay;
                            } else if (turnTick >= turnPhaseFrames * 2 && turnTick < turnPhaseFrames * 3) {
                                drawSelection(24, 28, -24, 0, 24, -28);
                            } else if (turnTick >= turnPhaseFrames * 3 && turnTick < turnPhaseFrames * 4) {
                                drawSmallSelection(0, 20, -17, -10, 17, -10);
                                frameDelay = turnStepDelay;
                            } else if (turnTick >= turnPhaseFrames * 4 && turnTick < turnPhaseFrames * 5) {
                                drawSelection(0, 14, 0, -14, 24, 0);
                            } else if (turnTick >= turnPhaseFrames * 5 && turnTick < turnPhaseFrames * 6) {
                                drawSmallSelection(0, 0, 0, 0, 0, 0);
                            }
                            // The end test comes before the increment below, so the last phase
                            // (turnPhaseFrames * 6 - 1) is drawn once before the turn stops. With
                            // turnPhaseFrames 1 that is steps 0 to 5.
                            if (turnTick == turnPhaseFrames * 6 - 1) {
                                turnTick = 0;
                                smallTurning = false;
                            }
                        } else if (ringTurning) {
                            if (debugLog) {
                                System.out.println("\u7ed8\u5236\u5927\u8f6c\u52a8");
                            }
                            // The large turn draws for turnPhaseFrames passes and changes the board on
                            // the next pass. With turnPhaseFrames 1 the cells move on the second pass.
                            if (turnTick < turnPhaseFrames) {
                                drawHexRing();
                            } else if (turnTick >= turnPhaseFrames) {
                                drawHexRing();
                                // turn the six cells around the crystal by one place
                                int saved = board[centerCol][centerRow - 2];
                                board[centerCol][centerRow - 2] = board[centerCol - 1][centerRow - 1];
                                board[centerCol - 1][centerRow - 1] = board[centerCol - 1][centerRow + 1];
                                board[centerCol - 1][centerRow + 1] = board[centerCol][centerRow + 2];
                                board[centerCol][centerRow + 2] = board[centerCol + 1][centerRow + 1];
                                board[centerCol + 1][centerRow + 1] = board[centerCol + 1][centerRow - 1];
                                board[centerCol + 1][centerRow - 1] = saved;
                                turnTick = 0;
                                ringTurning = false;
                            }
                        }
                        if (!tilesFalling && !refilling && !ringTurning || recheckMatches) {
                            checkMatches();
                            recheckMatches = false;
                        }
                        // The large-turn counter stops at turnPhaseFrames; the swap above ends the
                        // turn. The small turn counts on every pass until its end test.
                        if (ringTurning && turnTick < turnPhaseFrames) {
                            turnTick++;
                        }
                        if (smallTurning) {
                            turnTick++;
                        }
                        // The cursor frame is drawn only on a fully idle board. On levels 5 and 8,
                        // no moves left while 20..37 cells remain ends the game.
                        if (!ringTurning && !smallTurning && !tilesFalling && !refilling && canAct && !gameOver
                                && !inputLocked) {
                            drawCursorFrame();
                            if (movesLeft == 0 && (level == 5 || level == 8) && hasCountdownTile) {
                                gameOver = true;
                            }
                        }
                        if (levelStarting) {
                            if (screenFrame == 2) {
                                enemyBarX += 50;
                                if (enemyBarX > 118) {
                                    enemyBarX = 118;
                                }
                            }
                            screenFrame++;
                            if (screenFrame == 8) {
                                screenFrame = 0;
                                levelStarting = false;
                            }
                        }
                        if (progressX >= 60 && !arcadeMode) {
                            progressX = 60;
                            if (!ringTurning && !smallTurning && !tilesFalling && !refilling && canAct && !gameOver
                                    && !inputLocked) {
                                // The state changes only after the hero reaches frame 5 and the
                                // sound is no longer STARTED. Level 9 goes to the ending
                                // (state 11) with its text reset; other levels go to state 12.
                                if (heroSprite.frame == 5 && levelCleared && musicPlayers[11].getState() != Player.STARTED) {
                                    stopPlayer();
                                    if (level != 9) {
                                        screenState = 12;
                                    } else {
                                        screenState = 11;
                                        textTop = 123;
                                        screenFrame = 0;
                                    }
                                }
                                if (!levelCleared) {
                                    heroSprite.playSequence(2, 0);
                                }
                                levelCleared = true;
                                heroSprite.ticksPerFrame = 1;
                                heroSprite.setPosition(64, 123 + boardOffsetY);
                                if (heroSprite.frame != 5) {
                                    heroSprite.render();
                                }
                            }
                        }
                        // combo counter digits
                        if (comboCount > 1 && clock - lastMatchTime < 2L) {
                            // The combo count shows for 2 ticks after lastMatchTime, and only for
                            // chains above 1.
                            loadImage(54);
                            if (comboCount > 9) {
                                graphicsMain.setClip(18, (screenHeight - 32) / 2, 23, 32);
                                graphicsMain.drawImage(images[54], 18 - comboCount / 10 * 23, (screenHeight - 32) / 2, 20);
                                graphicsMain.setClip(44, (screenHeight - 32) / 2, 23, 32);
                                graphicsMain.drawImage(images[54], 18 - comboCount % 10 * 23 + 26, (screenHeight - 32) / 2, 20);
                                graphicsMain.setClip(86, (screenHeight - 41) / 2, 36, 41);
                                graphicsMain.drawImage(images[54], -144, (screenHeight - 41) / 2, 20);
                            } else {
                                graphicsMain.setClip(31, (screenHeight - 32) / 2, 23, 32);
                                graphicsMain.drawImage(images[54], 31 - comboCount * 23, (screenHeight - 32) / 2, 20);
                                graphicsMain.setClip(60, (screenHeight - 41) / 2, 36, 41);
                                graphicsMain.drawImage(images[54], -170, (screenHeight - 41) / 2, 20);
                            }
                        }
                        if (levelCleared && !arcadeMode) {
                            loadImage(38);
                            graphicsMain.setClip((128 - images[38].getWidth()) / 2, (screenHeight - images[38].getHeight() / 2) / 2,
                                    images[38].getWidth(), images[38].getHeight() / 2);
                            graphicsMain.drawImage(images[38], (128 - images[38].getWidth()) / 2,
                                    (screenHeight - images[38].getHeight() / 2) / 2 - images[38].getHeight() / 2 - 3, 20);
                        }
                        if (arcadeMode) {
                            graphicsMain.setColor(16777215);
                            graphicsMain.drawString(currentScore + " ", 52,
                                    screenHeight - charWidth - 2, 20);
                        }
                        if (!arcadeMode && hintShowing) {
                            heroSprite.playSequence(0, 0);
                            if (hintFrame == 1) {
                                heroSprite.nextFrame();
                            } else if (hintFrame == 2) {
                                heroSprite.nextFrame();
                                heroSprite.nextFrame();
                            }
                            hintFrame++;
                            heroSprite.setPosition(enemyBarX, enemyBarY + 5);
                            heroSprite.render();
                            if (hintFrame == 3) {
                                hintFrame = 0;
                                hintShowing = false;
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

	// Draws the three selected tiles in small size and swaps them in a circle once the rotation is due.
	public final void drawSmallSelection(int x0, int y0, int x1, int y1, int x2, int y2) {
		int shift0 = 0;
		int shift1 = 0;
		int shift2 = 0;
		// Tiles above 38 use the size of their base tile (60 off above 59, else 20 off)
		if (board[cursorPositions[0][0]][cursorPositions[0][1]] > 38) {
			if (board[cursorPositions[0][0]][cursorPositions[0][1]] > 59) {
				shift0 = 60;
			} else {
				shift0 = 20;
			}
		}
		if (board[cursorPositions[1][0]][cursorPositions[1][1]] > 38) {
			if (board[cursorPositions[1][0]][cursorPositions[1][1]] > 59) {
				shift1 = 60;
			} else {
				shift1 = 20;
			}
		}
		if (board[cursorPositions[2][0]][cursorPositions[2][1]] > 38) {
			if (board[cursorPositions[2][0]][cursorPositions[2][1]] > 59) {
				shift2 = 60;
			} else {
				shift2 = 20;
			}
		}
		drawTile(board[cursorPositions[0][0]][cursorPositions[0][1]], 0 + cursorPositions[0][0] * 17 + x0, 2 + cursorPositions[0][1] * 10 + y0,
				smallFramePositions[board[cursorPositions[0][0]][cursorPositions[0][1]] - shift0][0], smallFramePositions[board[cursorPositions[0][0]][cursorPositions[0][1]] - shift0][1], -1, -1);
		drawTile(board[cursorPositions[1][0]][cursorPositions[1][1]], 0 + cursorPositions[1][0] * 17 + x1, 2 + cursorPositions[1][1] * 10 + y1,
				smallFramePositions[board[cursorPositions[1][0]][cursorPositions[1][1]] - shift1][0], smallFramePositions[board[cursorPositions[1][0]][cursorPositions[1][1]] - shift1][1], -1, -1);
		drawTile(board[cursorPositions[2][0]][cursorPositions[2][1]], 0 + cursorPositions[2][0] * 17 + x2, 2 + cursorPositions[2][1] * 10 + y2,
				smallFramePositions[board[cursorPositions[2][0]][cursorPositions[2][1]] - shift2][0], smallFramePositions[board[cursorPositions[2][0]][cursorPositions[2][1]] - shift2][1], -1, -1);
		// The rotation applies only while turnTick is between turnPhaseFrames and 2 * turnPhaseFrames -
		// 1, for example 3 to 5 when turnPhaseFrames is 3. The tiles move one step around the
		// selection, 0 to 1, 1 to 2 and 2 to 0. They have already been drawn in their old places
		// this call, so the new order shows from the next frame on.
		if (turnHasCrystal && turnTick >= turnPhaseFrames && turnTick < turnPhaseFrames * 2) {
			turnTick = 0;
			smallTurning = false;
			turnHasCrystal = false;
			int tile0 = board[cursorPositions[0][0]][cursorPositions[0][1]];
			int tile1 = board[cursorPositions[1][0]][cursorPositions[1][1]];
			int tile2 = board[cursorPositions[2][0]][cursorPositions[2][1]];
			board[cursorPositions[1][0]][cursorPositions[1][1]] = tile0;
			board[cursorPositions[2][0]][cursorPositions[2][1]] = tile1;
			board[cursorPositions[0][0]][cursorPositions[0][1]] = tile2;
			return;
		}
	}

	// Draws the three selected tiles in full size.
	public final void drawSelection(int x0, int y0, int x1, int y1, int x2, int y2) {
		int originX = selectionOrigins[cursorPositions[0][0]][cursorPositions[2][1]][0];
		int originY = selectionOrigins[cursorPositions[0][0]][cursorPositions[2][1]][1];
		int shift0 = 0;
		int shift1 = 0;
		int shift2 = 0;
		if (board[cursorPositions[0][0]][cursorPositions[0][1]] > 38) {
			if (board[cursorPositions[0][0]][cursorPositions[0][1]] > 59) {
				shift0 = 60;
			} else {
				shift0 = 20;
			}
		}
		if (board[cursorPositions[1][0]][cursorPositions[1][1]] > 38) {
			if (board[cursorPositions[1][0]][cursorPositions[1][1]] > 59) {
				shift1 = 60;
			} else {
				shift1 = 20;
			}
		}
		if (board[cursorPositions[2][0]][cursorPositions[2][1]] > 38) {
			if (board[cursorPositions[2][0]][cursorPositions[2][1]] > 59) {
				shift2 = 60;
			} else {
				shift2 = 20;
			}
		}
		drawLargeTile(board[cursorPositions[0][0]][cursorPositions[0][1]], originX + cursorPositions[0][0] * 24 + x0, originY + cursorPositions[0][1] * 14 + y0,
				framePositions[board[cursorPositions[0][0]][cursorPositions[0][1]] - shift0][0], framePositions[board[cursorPositions[0][0]][cursorPositions[0][1]] - shift0][1]);
		drawLargeTile(board[cursorPositions[1][0]][cursorPositions[1][1]], originX + cursorPositions[1][0] * 24 + x1, originY + cursorPositions[1][1] * 14 + y1,
				framePositions[board[cursorPositions[1][0]][cursorPositions[1][1]] - shift1][0], framePositions[board[cursorPositions[1][0]][cursorPositions[1][1]] - shift1][1]);
		drawLargeTile(board[cursorPositions[2][0]][cursorPositions[2][1]], originX + cursorPositions[2][0] * 24 + x2, originY + cursorPositions[2][1] * 14 + y2,
				framePositions[board[cursorPositions[2][0]][cursorPositions[2][1]] - shift2][0], framePositions[board[cursorPositions[2][0]][cursorPositions[2][1]] - shift2][1]);
	}

	// Draws the six tiles around the cell under the pointer.
	public final void drawHexRing() {
		// With bigBoxX 24 and bigBoxY 30 this gives column 2 and row 4. The column must be 1 to
		// 5 and the row must hit a filled entry of the table below, because empty entries have no
		// element 0.
		int column = (bigBoxX + 24) / 24;
		int row = (bigBoxY + 28 - 2) / 14;
		int[][][] offsets;
		int offsetX = (offsets = new int[][][]{{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
				new int[0], new int[0], new int[0]},
				{new int[0], new int[0], new int[0], {-16, -23}, new int[0], {-15, -37}, new int[0], {-16, -50},
				new int[0]},
				{new int[0], new int[0], {-26, -15}, new int[0], {-28, -30}, new int[0], {-28, -44}, new int[0],
				{-28, -58}},
				{new int[0], new int[0], new int[0], {-40, -24}, new int[0], {-40, -36}, new int[0], {-40, -51},
				new int[0]},
				{new int[0], new int[0], {-52, -18}, new int[0], {-51, -30}, new int[0], {-51, -45}, new int[0],
				{-51, -59}},
				{new int[0], new int[0], new int[0], {-64, -25}, new int[0], {-64, -38}, new int[0], {-64, -49},
				new int[0]}})[column][row][0];
		int offsetY = offsets[column][row][1];
		drawLargeTile(board[column][row - 2], offsetX + column * 29 + 17 - 4, offsetY + (row - 2) * 17 + 4, framePositions[board[column][row - 2]][0], framePositions[board[column][row - 2]][1]);
		drawLargeTile(board[column + 1][row - 1], offsetX + (column + 1) * 29 + 9 - 4 - 1, offsetY + (row - 1) * 17 + 17, framePositions[board[column + 1][row - 1]][0],
				framePositions[board[column + 1][row - 1]][1]);
		drawLargeTile(board[column + 1][row + 1], offsetX + (column + 1) * 29 - 9 - 4, offsetY + (row + 1) * 17 + 17 - 4, framePositions[board[column + 1][row + 1]][0],
				framePositions[board[column + 1][row + 1]][1]);
		drawLargeTile(board[column][row + 2], offsetX + column * 29 - 17 + 4, offsetY + (row + 2) * 17 - 4, framePositions[board[column][row + 2]][0], framePositions[board[column][row + 2]][1]);
		drawLargeTile(board[column - 1][row + 1], offsetX + (column - 1) * 29 - 9 + 4 + 1, offsetY + (row + 1) * 17 - 17, framePositions[board[column - 1][row + 1]][0],
				framePositions[board[column - 1][row + 1]][1]);
		drawLargeTile(board[column - 1][row - 1], offsetX + (column - 1) * 29 + 9 + 4, offsetY + (row - 1) * 17 - 17 + 4, framePositions[board[column - 1][row - 1]][0],
				framePositions[board[column - 1][row - 1]][1]);
	}

	public final void hideNotify() {
		// If BoardCanvas is hidden, remember the current state, pause and mute
		if (screenState != 50) {
			previousState = screenState;
			screenState = 50;
			pausedClock = clock;
			if (volumeControl != null) {
				volumeControl.setLevel(0);
			}
		}
	}

	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	// Fills the board with random tiles, places the special tiles and refills while the board has a match.
	public final void generateBoard() {
		circleCount = 0;
		hasCrystal = false;
		hasCountdownTile = false;
		for (int i = 0; i < board.length; i += 2) {
			for (int j = 0; j < board[i].length; j += 2) {
				board[i][j] = Math.abs(random.nextInt()) % colorCount;
				if (Math.abs(random.nextInt()) % 10 == 0 && circleCount < 3 && level > 8 && board[i][j] != level - 1 && board[i][j] < 9) {
					board[i][j] += 60;
					circleCount++;
				}
				if (board[i][j] == 4 && level == 8) {
					board[i][j] = 7;
				}
				if (board[i][j] == 64 && level == 8) {
					board[i][j] = 7;
				}
				if (level >= 7 && !hasCrystal && Math.abs(random.nextInt()) % 10 == 0 && i != 0 && i != board.length - 1 && j < 9) {
					hasCrystal = true;
					board[i][j] = 28;
				}
				if (random.nextInt() % 8 == 0 && !hasCountdownTile && level >= 4 && level != 6 && level >= 7 && j > 3 && board[i][j] < 9
						&& board[i][j] != level - 1 && board[i][j] != 28 && i > 1 && i < board.length - 2 && j > 1
						&& j < board[i].length - 2) {
					board[i][j] += 20;
					if (board[i][j] == 24 && level == 8) {
						board[i][j] = 26;
					}
					hasCountdownTile = true;
					movesLeft = 6;
				}
			}
		}
		for (int i = 1; i < board.length; i += 2) {
			for (int j = 1; j < board[i].length; j += 2) {
				board[i][j] = Math.abs(random.nextInt()) % colorCount;
				if (board[i][j] == 4 && level == 8) {
					board[i][j] = 7;
				}
				if (level >= 7 && !hasCrystal && Math.abs(random.nextInt()) % 10 == 0 && i != 0 && i != board.length - 1 && j < 9) {
					hasCrystal = true;
					board[i][j] = 28;
				}
				if (random.nextInt() % 8 == 0 && i > 1 && i < board.length - 2 && j > 1 && j < board[i].length - 2
						&& board[i][j] < 9 && !hasCountdownTile && level >= 4 && level != 6 && level >= 7 && j > 3 && board[i][j] != level - 1
						&& board[i][j] != 28) {
					board[i][j] += 20;
					if (board[i][j] == 24 && level == 8) {
						board[i][j] = 26;
					}
					hasCountdownTile = true;
					movesLeft = 6;
				}
			}
		}
		// Check which special tiles really ended up on the board
		hasCrystal = false;
		hasCountdownTile = false;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] == 28) {
					hasCrystal = true;
				} else if (board[i][j] > 19 && board[i][j] < 28) {
					hasCountdownTile = true;
				}
			}
		}
		if (level >= 7 && !hasCrystal) {
			board[3][3] = 28;
			hasCrystal = true;
		}
		if (level >= 7 && !hasCountdownTile) {
			if (board[3][5] != 28) {
				board[3][5] = 23;
			} else {
				board[3][3] = 23;
			}
			hasCountdownTile = true;
		}
		if (hasMatch()) {
			generateBoard();
		}
	}

	// Replaces every tile of the given kind with 9, keeping the old value; tells whether any was found.
	public final boolean removeTilesOfType(int type) {
		// Only the cells that are replaced are written into matchedBoard; the other cells keep their
		// old content.
		boolean found = false;
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				if (board[row][col] == type) {
					matchedBoard[row][col] = board[row][col];
					board[row][col] = 9;
					found = true;
				}
			}
		}
		return found;
	}

    // Negative key codes: -6/-7 soft keys, -5 centre key, -1..-4 arrows up, down, left, right
    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;

        if (pressedKey == Canvas.KEY_NUM1) --debugCounter;


        if (pressedKey == Canvas.KEY_NUM7) ++debugCounter;


        if (pressedKey == Canvas.KEY_NUM3) --debugCounter2;


        if (pressedKey == Canvas.KEY_NUM9) ++debugCounter2;

        if (screenState == 10)

        {

            if (musicPromptOpen) {
                if (pressedKey == -6) {

                    musicPromptOpen = false;

                    musicEnabled = true;

                    if (volumeControl != null) volumeControl.setLevel((4 - volumeKnobOffset / 11) * volumeStep);

                } else if (pressedKey == -7) {

                    musicPromptOpen = false;

                    musicEnabled = false;

                    volumeKnobOffset = 44;

                    if (volumeControl != null) volumeControl.setLevel((4 - volumeKnobOffset / 11) * volumeStep);

                }
            } else if (pressedKey == -6) {

                screenState = 11;
                screenFrame = 0;
                textTop = 123;
            }
        } else if (screenState == 21) {

            if (pressedKey == -6) {

                unloadAllImages();

                screenState = 5;

                currentScore = screenFrame = 0;

                nameBuffer.delete(0, nameBuffer.length());
            }

        } else if (screenState == 19) {
            if (pressedKey == -6) {

                unloadAllImages();

                screenState = 21;

                enteringName = false;

                while (nameBuffer.length() < 6) nameBuffer.append(' ');

                if (hasSaveRecord()) {

                    loadRecords();

                    insertHighScore();

                    saveRecords();
                } else {

                    level = 1;

                    insertHighScore();

                    saveRecords();
                }
            } else if (pressedKey == -2 || pressedKey == Canvas.KEY_NUM8) {

                // The letter grid is 9 columns by 3 rows of 14 px: nameCursorX 0..112, nameCursorY 0..28.
                // A cell is column + row * 9 + 'A'; for example nameCursorX 28, nameCursorY 14 gives 2 + 9
                // = 11, which is 'L', and the last cell, 8 + 18 = 26, is '['.
                if (nameCursorY < 28) nameCursorY += 14;

            } else if (pressedKey == -1 || pressedKey == Canvas.KEY_NUM2) {

                if (nameCursorY > 0) nameCursorY -= 14;

            } else if (pressedKey == -3 || pressedKey == Canvas.KEY_NUM4) {

                if (nameCursorX > 0) nameCursorX -= 14;

            } else if (pressedKey == -4 || pressedKey == Canvas.KEY_NUM6) {

                if (nameCursorX < 112) nameCursorX += 14;

            } else if (pressedKey == -5 || pressedKey == Canvas.KEY_NUM5) {

                // the cell after 'Z' ('[') deletes the last letter
                if (nameBuffer.length() < 6 && nameCursorX / 14 + nameCursorY / 14 * 9 + 'A' != '[')

                    nameBuffer.append((char) (nameCursorX / 14 + nameCursorY / 14 * 9 + 'A'));

                if (nameCursorX / 14 + nameCursorY / 14 * 9 + 'A' == '[' && nameBuffer.length() > 0)

                    nameBuffer.delete(nameBuffer.length() - 1, nameBuffer.length());
            }
        } else if (screenState == 16) {
            if (pressedKey == -2 || pressedKey == Canvas.KEY_NUM8) {

                if (levelCursor < 6 && levelCursor + 3 <= level) levelCursor = (byte) (levelCursor + 3);

            } else if (pressedKey == -1 || pressedKey == Canvas.KEY_NUM2) {

                if (levelCursor > 2) levelCursor = (byte) (levelCursor - 3);

            } else if (pressedKey == -3 || pressedKey == Canvas.KEY_NUM4) {

                if (levelCursor > 0) levelCursor = (byte) (levelCursor - 1);

            } else if (pressedKey == -4 || pressedKey == Canvas.KEY_NUM6) {

                if (levelCursor < 8 && levelCursor + 1 <= level) levelCursor = (byte) (levelCursor + 1);

            } else if (pressedKey == -5 || pressedKey == Canvas.KEY_NUM5 || pressedKey == -6) {

                unloadAllImages();

                arcadeMode = false;

                inLevelIntro = true;

                for (int idx = 0; idx < columnIntroOffsets.length; idx++) columnIntroOffsets[idx] = columnIntroStart[idx];

                level = (byte) (levelCursor + 1);

                screenState = 1;

            } else if (pressedKey == -7) {

                unloadAllImages();

                screenState = 5;

                levelCursor = 0;
            }

        } else if (screenState == 12) {

            // Continue only once screenFrame has reached dialogLength and levelCleared is set.
            if (pressedKey == -6 && screenFrame >= dialogLength && levelCleared) {

                screenState = 1;

                inLevelIntro = true;

                for (int idx = 0; idx < columnIntroOffsets.length; idx++) columnIntroOffsets[idx] = columnIntroStart[idx];

                screenFrame = 0;

                levelCleared = false;

                ++level;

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


                level = levelBeforeAdvance;


            }
        } else if (screenState == 8) {
            if (pressedKey == Canvas.KEY_NUM8 || pressedKey == -2) {

                if (helpScroll >= -600) helpScroll -= lineHeight;

            } else if (pressedKey == Canvas.KEY_NUM2 || pressedKey == -1) {

                if (helpScroll != 0) helpScroll += lineHeight;

            } else if (pressedKey == -7) {

                unloadAllImages();

                if (!pauseMenuOpen) screenState = 5;
                else screenState = 20;

                helpScroll = 0;
            }
        } else if (screenState == 9) {
            if (pressedKey == Canvas.KEY_NUM8 || pressedKey == -2) {

                if (aboutScroll >= -252 + 4 * lineHeight) aboutScroll -= lineHeight;

            } else if (pressedKey == Canvas.KEY_NUM2 || pressedKey == -1) {

                if (aboutScroll != 0) aboutScroll += lineHeight;

            } else if (pressedKey == -7) {

                unloadAllImages();

                if (!pauseMenuOpen) screenState = 5;
                else screenState = 20;

                aboutScroll = 0;
            }
        } else if (screenState == 7) {

            if (pressedKey == Canvas.KEY_NUM8 || pressedKey == -2) {
                if (volumeKnobOffset < 44) volumeKnobOffset += 11;

                // Louder as volumeKnobOffset falls: 0 gives 4 * 35 = 140, 33 gives 35, and 44 gives
                // 0, where the music is also stopped.
                if (volumeControl != null) volumeControl.setLevel((4 - volumeKnobOffset / 11) * volumeStep);

                if (volumeKnobOffset == 44) stopPlayer();

            } else if (pressedKey == Canvas.KEY_NUM2 || pressedKey == -1) {

                if (volumeKnobOffset > 0) volumeKnobOffset -= 11;

                if (volumeControl != null) volumeControl.setLevel((4 - volumeKnobOffset / 11) * volumeStep);

                if (volumeKnobOffset == 44) stopPlayer();

                musicEnabled = true;

            } else if (pressedKey == -7) {

                unloadAllImages();

                if (!pauseMenuOpen) screenState = 5;
                else screenState = 20;
            }
        } else if (screenState == 11) {

            // Leaving takes two presses of -7. When levelCleared is set the first press sets
            // showingCredits; otherwise the first press sets showingIntroScenes and the second goes to the main
            // menu.
            if (pressedKey == -7) {

                if (showingCredits) {

                    unloadAllImages();

                    screenState = 5;

                    screenFrame = 0;

                    pressedKey = 0;

                    showingCredits = false;

                    levelCleared = false;

                    return;
                }

                if (levelCleared) {

                    showingCredits = true;

                    screenFrame = 0;

                } else if (!showingIntroScenes) {

                    showingIntroScenes = true;

                    showingIntroText = false;

                    screenFrame = 0;

                } else {
                    unloadAllImages();

                    screenState = 5;

                    screenFrame = 0;
                }
            }
        } else if (screenState == 20) {

            if (pressedKey == Canvas.KEY_NUM4 || pressedKey == -3) {

                if (pauseMenuIndex == 2 || pauseMenuIndex == 5) pauseMenuIndex -= 2;

                else --pauseMenuIndex;

                if (pauseMenuIndex == -1) pauseMenuIndex = 5;

            } else if (pressedKey == Canvas.KEY_NUM6 || pressedKey == -4) {

                if (pauseMenuIndex == 0 || pauseMenuIndex == 3) pauseMenuIndex += 2;

                else ++pauseMenuIndex;

                if (pauseMenuIndex == 6) pauseMenuIndex = 0;

            } else if (pressedKey == -7) {

                unloadAllImages();

                screenState = 1;

                pauseMenuOpen = false;

            } else if (pressedKey == Canvas.KEY_NUM5 || pressedKey == -5 || pressedKey == -6) {

                switch (pauseMenuIndex) {

                    case 0:
                        unloadAllImages();

                        screenState = 1;

                        pauseMenuOpen = false;

                        break;

                    case 2:
                        // No unloadAllImages and pauseMenuOpen stays set, so the scrolling screen returns
                        // here on -7.
                        screenState = 8;
                        break;

                    case 3:
                        unloadAllImages();

                        screenState = 5;

                        pauseMenuOpen = false;

                        break;

                    case 5:

                        // pauseMenuOpen stays set, so the volume screen returns here.
                        screenState = 7;

                        unloadAllImages();

                        break;
                }
            }
        } else if (screenState == 5) {

            if (pressedKey == Canvas.KEY_NUM4 || pressedKey == -3) {

                --mainMenuIndex;
                if (mainMenuIndex == -1) mainMenuIndex = 5;

            } else if (pressedKey == Canvas.KEY_NUM6 || pressedKey == -4) {

                ++mainMenuIndex;
                if (mainMenuIndex == 6) mainMenuIndex = 0;

            } else if (pressedKey == Canvas.KEY_NUM5 || pressedKey == -5 || pressedKey == -6) {

                switch (mainMenuIndex) {
                    case 0:
                        unloadAllImages();

                        screenState = 17;

                        initFramePositions();

                        break;

                    case 1:

                        unloadAllImages();

                        screenState = 16;

                        initFramePositions();

                        if (hasSaveRecord()) {

                            loadRecords();

                            if (level != 9) --level;

                        } else {
                            level = 0;
                        }

                        // A preselected lastLevel wins over the saved level.
                        if (lastLevel != -1) {

                            levelCursor = (byte) (lastLevel - 1);

                        } else if (level == 9) {

                            levelCursor = 0;

                        } else if (level != 0) {

                            levelCursor = level;
                        }

                        break;

                    case 2:

                        unloadAllImages();

                        screenState = 8;

                        break;

                    case 3:

                        exitRequested = true;

                        break;

                    case 4:

                        unloadAllImages();

                        screenState = 9;

                        break;

                    case 5:

                        screenState = 7;

                        unloadAllImages();

                        break;
                }
            }
        } else if (screenState == 18) {

            if (pressedKey == Canvas.KEY_NUM4 || pressedKey == -3) {

                if (characterCursor > 0) --characterCursor;

            } else if (pressedKey == -7) {

                unloadAllImages();

                screenState = 17;

            } else if (pressedKey == Canvas.KEY_NUM6 || pressedKey == -4) {

                if (characterCursor < 7) ++characterCursor;

            } else if (pressedKey == Canvas.KEY_NUM5 || pressedKey == -5 || pressedKey == -6) {

                arcadeMode = true;

                matchesSinceCircles = 0;

                movesLeft = 6;

                comboCount = 0;

                smallTurning = ringTurning = tilesFalling = refilling = gameOver = levelCleared = enemyFrozen = hammerDue = hammerOnBoard = hasCrystal = false;

                inputLocked = true;

                freezeTimer = 0;

                byte[][] heroSpriteMap = {{7, 12, 6}, {9, 18, 5}, {11, 15, 7}, {10, 9, 3}, {4, 3, 2}, {6, 21, 0}, {5, 6, 4}, {8, 0, 1}};

                characterId = heroSpriteMap[characterCursor][0];

                colorCount = 4;

                generateBoard();

                timeBarX = 123;

                timeBarY = 122;


                // move the chosen character's entries to the front of each group of ten
                for (int row = 0; row < smallFramePositions.length / 10; ++row) {

                    int tmpX = smallFramePositions[row * 10 + heroSpriteMap[characterCursor][2]][0];

                    int tmpY = smallFramePositions[row * 10 + heroSpriteMap[characterCursor][2]][1];

                    smallFramePositions[row * 10 + heroSpriteMap[characterCursor][2]][0] = smallFramePositions[row * 10][0];

                    smallFramePositions[row * 10 + heroSpriteMap[characterCursor][2]][1] = smallFramePositions[row * 10][1];

                    smallFramePositions[row * 10][0] = tmpX;

                    smallFramePositions[row * 10][1] = tmpY;
                }

                // framePositions gets the same swap so it stays in step with smallFramePositions.
                for (int row = 0; row < framePositions.length / 10; ++row) {

                    int tmpX = framePositions[row * 10 + heroSpriteMap[characterCursor][2]][0];

                    int tmpY = framePositions[row * 10 + heroSpriteMap[characterCursor][2]][1];

                    framePositions[row * 10 + heroSpriteMap[characterCursor][2]][0] = framePositions[row * 10][0];

                    framePositions[row * 10 + heroSpriteMap[characterCursor][2]][1] = framePositions[row * 10][1];

                    framePositions[row * 10][0] = tmpX;

                    framePositions[row * 10][1] = tmpY;
                }

                progressX = -100;

                screenState = 1;

                unloadAllImages();

                inLevelIntro = showingStory = false;

                for (int idx = 0; idx < columnIntroOffsets.length; idx++) columnIntroOffsets[idx] = columnIntroStart[idx];

                level = 1;

                characterCursor = 0;

                currentScore = 0;

                generateBoard();
            }
        } else if (screenState == 17) {
            if (pressedKey == Canvas.KEY_NUM4 || pressedKey == -3) {

                if (modeCursor > 0) --modeCursor;

            } else if (pressedKey == Canvas.KEY_NUM6 || pressedKey == -4) {

                if (modeCursor < 2) ++modeCursor;

            } else if (pressedKey == -7) {

                unloadAllImages();

                screenState = 5;

            } else if (pressedKey == Canvas.KEY_NUM5 || pressedKey == -5 || pressedKey == -6) {

                switch (modeCursor) {

                    case 0:
                        unloadAllImages();

                        screenState = 1;

                        inLevelIntro = true;

                        for (int idx = 0; idx < columnIntroOffsets.length; idx++) columnIntroOffsets[idx] = columnIntroStart[idx];

                        level = 1;

                        arcadeMode = false;

                        initFramePositions();

                        break;


                    case 1:

                        unloadAllImages();

                        screenState = 18;

                        timerActive = false;

                        initFramePositions();

                        break;

                    case 2:

                        currentScore = 0;

                        unloadAllImages();

                        screenState = 21;

                        if (hasSaveRecord()) loadRecords();

                        insertHighScore();


                        break;
                }
            }
        } else if (screenState == 50) {

            if (pressedKey == -7) {

                screenState = previousState;

                clock = pausedClock;

                if (volumeControl != null) volumeControl.setLevel((4 - volumeKnobOffset / 11) * volumeStep);
            }
        } else if (screenState == 1) {
            if (inLevelIntro) {
                // -7 skips the intro only after screenFrame has passed 3; every other key is
                // ignored while it runs.
                if (pressedKey == -7 && screenFrame > 3) {

                    screenFrame = 0;
                    inLevelIntro = false;

                    unloadAllImages();

                    showingStory = true;

                    if (this.level == 1) screenFrame = 0;
                }
                return;
            }

            if (showingStory) {
                if (pressedKey == -7) {
                    screenFrame = 0;
                    showingStory = false;

                    unloadAllImages();
                }
                return;
            }

            if (pressedKey == -6 && !gameOver) {
                if (!ringTurning && !smallTurning && !tilesFalling && !refilling && canAct && !gameOver && !inputLocked && !levelCleared)
                    screenState = 20;
                return;
            } else if (pressedKey == -7 && !gameOver) {
                previousState = screenState;
                screenState = 50;
                pausedClock = clock;
                if (volumeControl != null) volumeControl.setLevel(0);
                return;
            } else if (screenFrame > 16 && gameOver && (pressedKey == -6 || pressedKey == -7)) {

                // After game over, once screenFrame passes 16, -6 returns to the main menu and -7
                // restarts with the intro.
                if (pressedKey == -6) {

                    screenState = 5;

                } else {
                    inLevelIntro = true;

                    for (int idx = 0; idx < columnIntroOffsets.length; idx++) columnIntroOffsets[idx] = columnIntroStart[idx];
                }

                unloadAllImages();

                screenFrame = 0;
                gameOver = false;
                movesLeft = 6;
                hasCountdownTile = false;
                boardShakeY = 0;
                cursorOffsetX = cursorOffsetY = -7;
                bigBoxOpen = cursorFlipped = false;
                // Cursor back to its starting cells (0,0), (1,1) and (0,2), matching offsets of -7
                // and cursorFlipped false. The third value of each row is not read in this method.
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


            if (smallTurning || ringTurning || tilesFalling || refilling || gameOver || levelCleared || inputLocked) return;

            comboCount = 0;

            if (!bigBoxOpen) {

                int cursorOrigX = cursorOffsetX;
                int cursorOrigY = cursorOffsetY;


                if (pressedKey == Canvas.KEY_NUM2 || pressedKey == -1) {

                    if (cursorOffsetY > -7) {

                        cursorOffsetY -= 10;

                        // The cell changes depend on the orientation before the move; cursorFlipped is
                        // flipped only after the move.
                        if (cursorFlipped) {

                            cursorPositions[0][1] = cursorPositions[0][1] - 2;
                            cursorPositions[2][0]--;
                            cursorPositions[2][1]--;

                        } else {

                            cursorPositions[1][1] = cursorPositions[1][1] - 2;
                            cursorPositions[2][0]++;
                            cursorPositions[2][1]--;
                        }
                    }

                } else if (pressedKey == Canvas.KEY_NUM8 || pressedKey == -2) {

                    if (cursorOffsetY < 73) {

                        cursorOffsetY += 10;

                        if (cursorFlipped) {

                            cursorPositions[1][1] = cursorPositions[1][1] + 2;
                            cursorPositions[2][0]--;
                            cursorPositions[2][1]++;

                        } else {

                            cursorPositions[0][1] = cursorPositions[0][1] + 2;
                            cursorPositions[2][0]++;
                            cursorPositions[2][1]++;
                        }
                    }

                } else if (pressedKey == Canvas.KEY_NUM4 || pressedKey == -3) {

                    if (cursorOffsetX > -7) {

                        cursorOffsetX -= 17;

                        if (cursorFlipped) {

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

                } else if (pressedKey == Canvas.KEY_NUM6 || pressedKey == -4) {
                    if (cursorOffsetX < 78) {

                        cursorOffsetX += 17;

                        if (cursorFlipped) {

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

                } else if (pressedKey == Canvas.KEY_NUM5 || pressedKey == -5) {

                    if (board[cursorPositions[0][0]][cursorPositions[0][1]] != 38 && board[cursorPositions[1][0]][cursorPositions[1][1]] != 38 && board[cursorPositions[2][0]][cursorPositions[2][1]] != 38) {

                        if (!smallTurning) {
                            // movesLeft counts down to 0, never below; key 0 below draws
                            // from the same count.
                            if (movesLeft > 0) --movesLeft;

                            smallTurning = true;
                            ++turnCount;
                        }


                        if (board[cursorPositions[0][0]][cursorPositions[0][1]] == 28 || board[cursorPositions[1][0]][cursorPositions[1][1]] == 28 || board[cursorPositions[2][0]][cursorPositions[2][1]] == 28)
                            turnHasCrystal = true;
                    }
                }

                // every move flips the cursor's orientation
                if (cursorOrigX != cursorOffsetX || cursorOrigY != cursorOffsetY) {
                    cursorFlipped = !cursorFlipped;
                }
            }
            if (canTurnRing && pressedKey == Canvas.KEY_NUM0 && bigBoxY >= 0 && bigBoxY <= 86 && bigBoxX >= 0 && bigBoxX <= 96 && !ringTurning) {
                ringTurning = true;
                if (movesLeft > 0) --movesLeft;
            }
        }
        // The returns above skip this, so pressedKey keeps that key code until the next press.
        pressedKey = 0;
    }

  public final void keyReleased(int keyCode) {
  }

  // Checks every triple of neighbouring cells for three equal pieces; values above 59
  // or above 19 are first reduced to their base value and restored afterwards.
  public final boolean hasMatch() {
    for (int x = 0; x < 5; x += 2) {  // cisla os x
      for (int y = 0; y < 9; y += 2) {// cisla os y
        int c1 = board[x][y];
        int c2 = board[x + 1][y + 1];
        int c3 = board[x][y + 2];

        if (board[x][y] > 59) board[x][y] -= 60;
        else if (board[x][y] > 19) board[x][y] -= 20;
        if (board[x + 1][y + 1] > 59) board[x + 1][y + 1] -= 60;
        else if (board[x + 1][y + 1] > 19) board[x + 1][y + 1] -= 20;
        if (board[x][y + 2] > 59) board[x][y + 2] -= 60;
        else if (board[x][y + 2] > 19) board[x][y + 2] -= 20;
        if (board[x][y] == board[x + 1][y + 1] && board[x][y + 2] == board[x + 1][y + 1]) {
          board[x][y] = c1;
          board[x + 1][y + 1] = c2;
          board[x][y + 2] = c3;
          return true;
        }
        board[x][y] = c1;
        board[x + 1][y + 1] = c2;
        board[x][y + 2] = c3;
      }
    }

    for (int x = 1; x < 6; x += 2) {  // cisla os x
      for (int y = 1; y < 8; y += 2) {// cisla os y
        int c1 = board[x][y];
        int c2 = board[x - 1][y + 1];
        int c3 = board[x][y + 2];

        if (board[x][y] > 59) board[x][y] -= 60;
        else if (board[x][y] > 19) board[x][y] -= 20;
        if (board[x - 1][y + 1] > 59) board[x - 1][y + 1] -= 60;
        else if (board[x - 1][y + 1] > 19) board[x - 1][y + 1] -= 20;
        if (board[x][y + 2] > 59) board[x][y + 2] -= 60;
        else if (board[x][y + 2] > 19) board[x][y + 2] -= 20;
        if (board[x][y] == board[x - 1][y + 1] && board[x][y + 2] == board[x - 1][y + 1]) {
          board[x][y] = c1;
          board[x - 1][y + 1] = c2;
          board[x][y + 2] = c3;
          return true;
        }
        board[x][y] = c1;
        board[x - 1][y + 1] = c2;
        board[x][y + 2] = c3;
      }
    }

    for (int x = 2; x < 7; x += 2) {  // cisla os x
      for (int y = 0; y < 9; y += 2) {// cisla os y
        int c1 = board[x][y];
        int c2 = board[x - 1][y + 1];
        int c3 = board[x][y + 2];

        if (board[x][y] > 59) board[x][y] -= 60;
        else if (board[x][y] > 19) board[x][y] -= 20;
        if (board[x - 1][y + 1] > 59) board[x - 1][y + 1] -= 60;
        else if (board[x - 1][y + 1] > 19) board[x - 1][y + 1] -= 20;
        if (board[x][y + 2] > 59) board[x][y + 2] -= 60;
        else if (board[x][y + 2] > 19) board[x][y + 2] -= 20;
        if (board[x][y] == board[x - 1][y + 1] && board[x][y + 2] == board[x - 1][y + 1]) {
          board[x][y] = c1;
          board[x - 1][y + 1] = c2;
          board[x][y + 2] = c3;
          return true;
        }
        board[x][y] = c1;
        board[x - 1][y + 1] = c2;
        board[x][y + 2] = c3;
      }
    }
    for (int x = 1; x < 6; x += 2) {  // cisla os x
      for (int y = 1; y < 8; y += 2) {// cisla os y
        int c1 = board[x][y];
        int c2 = board[x + 1][y + 1];
        int c3 = board[x][y + 2];

        if (board[x][y] > 59) board[x][y] -= 60;
        else if (board[x][y] > 19) board[x][y] -= 20;
        if (board[x + 1][y + 1] > 59) board[x + 1][y + 1] -= 60;
        else if (board[x + 1][y + 1] > 19) board[x + 1][y + 1] -= 20;
        if (board[x][y + 2] > 59) board[x][y + 2] -= 60;
        else if (board[x][y + 2] > 19) board[x][y + 2] -= 20;
        if (board[x][y] == board[x + 1][y + 1] && board[x][y] == board[x][y + 2]) {
          board[x][y] = c1;
          board[x + 1][y + 1] = c2;
          board[x][y + 2] = c3;
          return true;
        }
        board[x][y] = c1;
        board[x + 1][y + 1] = c2;
        board[x][y + 2] = c3;
      }
    }

    return false;
  }

	/**
	 * Tests every triangle of three cells for a match, with the cursor cells rotated for the test
	 * while smallTurning is set. On a match it records the cells, sets them to 9 and updates chain,
	 * bonus and enemy state. Does nothing once gameOver is set.
	 */
	public final void checkMatches() {
		if (this.gameOver)
			return;
		byte[] specialColors = new byte[]{-1, -1, -1, -1,
				-1, -1, -1, -1};
		byte specialCount = 0;
		int bigRemoval = 0;
		int specialMatch = 0;
		int bigTileFound = 0;
		if (this.debugLog)
			System.out.println("\u5f00\u59cb\u68c0\u6d4b");
		int[] savedCursor = new int[3];
		this.matchFoundOddRight = false;
		this.matchFoundEvenLeft = false;
		this.matchFoundOddLeft = false;
		this.matchFoundEvenRight = false;
		// Each used row holds three (col,row) pairs in bytes 0..5. Bytes 6..9 and unused rows stay
		// -1, which the clearing loop skips.
		byte[][] matches = new byte[30][10];
		byte matchCount = 0;
		for (int row = 0; row < matches.length; row++)
			for (int col = 0; col < matches[1].length; col++)
				matches[row][col] = -1;

		savedCursor[0] = board[cursorPositions[0][0]][cursorPositions[0][1]];
		savedCursor[1] = board[cursorPositions[1][0]][cursorPositions[1][1]];
		savedCursor[2] = board[cursorPositions[2][0]][cursorPositions[2][1]];
		// 按旋转进度临时旋转光标下的三个格子
		if (this.smallTurning)
			if (this.cursorFlipped) {
				// The rotation applies only in two windows of turnTick. In [turnPhaseFrames, 2*turnPhaseFrames)
				// values move 0->1, 1->2, 2->0, and in [3*turnPhaseFrames, 4*turnPhaseFrames) they move 0->2,
				// 1->0, 2->1. With turnPhaseFrames 1 these are turnTick 1 and 3. Outside them the board
				// is tested unrotated.
				if (this.turnTick >= this.turnPhaseFrames
						&& this.turnTick < this.turnPhaseFrames * 2) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[0];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[1];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[2];
				} else if (this.turnTick >= this.turnPhaseFrames * 3
						&& this.turnTick < this.turnPhaseFrames * 4) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[2];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[0];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[1];
				}
			} else {
				if (this.turnTick >= this.turnPhaseFrames
						&& this.turnTick < this.turnPhaseFrames * 2) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[0];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[1];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[2];
				} else if (this.turnTick >= this.turnPhaseFrames * 3
						&& this.turnTick < this.turnPhaseFrames * 4) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[2];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[0];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[1];
				}
			}
		// Each of the four scans tests one triangle shape: (col,row), an apex one column right or
		// left at row+1, and (col,row+2). Together they read columns 0..6 and rows 0..10, so
		// board must be at least 7 by 11.
		for (int col = 0; col < 5; col += 2) {
			for (int row = 0; row < 9; row += 2) {
				int saved1 = board[col][row];
				int saved2 = board[col + 1][row + 1];
				int saved3 = board[col][row + 2];
				if (board[col][row] > 59 && board[col][row] < 69) {
					specialCount = 1;
					board[col][row] -= 60;
				}
				if (board[col + 1][row + 1] > 59
						&& board[col + 1][row + 1] < 69) {
					specialCount++;
					board[col + 1][row + 1] -= 60;
				}
				if (board[col][row + 2] > 59
						&& board[col][row + 2] < 69) {
					specialCount++;
					board[col][row + 2] -= 60;
				}
				// Above 39 is a big tile (minus 40), 20..39 a marked tile (minus 20). Either one
				// records its position in markedTileCol/markedTileRow and sets specialMatchState to 1, unless a
				// matched triangle already set it to 2.
				if (board[col][row] > 19) {
					if (board[col][row] > 39) {
						bigTileFound = 1;
						board[col][row] -= 40;
					} else {
						board[col][row] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) row;
					}
				}
				if (board[col + 1][row + 1] > 19) {
					if (board[col + 1][row + 1] > 39) {
						board[col + 1][row + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[col + 1][row + 1] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) (col + 1);
						this.markedTileRow = (byte) (row + 1);
					}
				}
				if (board[col][row + 2] > 19) {
					if (board[col][row + 2] > 39) {
						board[col][row + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row + 2] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) (row + 2);
					}
				}
				if ((board[col][row] == board[col + 1][row + 1]
						&& board[col][row + 2] == board[col + 1][row + 1]
						&& board[col][row] < 8 && board[col][row] > -1)
						|| specialCount == 3) {

					// 如果找到匹配，记录匹配位置
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[col][row]] = 1;
						specialColors[board[col + 1][row + 1]] = 1;
						specialColors[board[col][row + 2]] = 1;
					}
					// specialMatchState goes to 2 only when the marked tile is in a matching triangle.
					// Otherwise it falls back to 0 after the test. Once it is 2, later triangles
					// no longer move markedTileCol/markedTileRow.
					if (this.specialMatchState == 1)
						this.specialMatchState = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundEvenRight = true;
					matches[matchCount][0] = (byte) col;
					matches[matchCount][1] = (byte) row;
					matches[matchCount][2] = (byte) (col + 1);
					matches[matchCount][3] = (byte) (row + 1);
					matches[matchCount][4] = (byte) col;
					matches[matchCount][5] = (byte) (row + 2);
					matchCount++;
				}
				board[col][row] = saved1;
				board[col + 1][row + 1] = saved2;
				board[col][row + 2] = saved3;
				specialCount = 0;
				bigTileFound = 0;
				if (this.specialMatchState == 1)
					this.specialMatchState = 0;
			}
		}
		for (int col = 1; col < 6; col += 2) {
			for (int row = 1; row < 8; row += 2) {
				int saved1 = board[col][row];
				int saved2 = board[col - 1][row + 1];
				int saved3 = board[col][row + 2];
				if (board[col][row] > 59 && board[col][row] < 69) {
					specialCount = 1;
					board[col][row] -= 60;
				}
				if (board[col - 1][row + 1] > 59
						&& board[col - 1][row + 1] < 69) {
					specialCount++;
					board[col - 1][row + 1] -= 60;
				}
				if (board[col][row + 2] > 59
						&& board[col][row + 2] < 69) {
					specialCount++;
					board[col][row + 2] -= 60;
				}
				if (board[col][row] > 19) {
					if (board[col][row] > 39) {
						board[col][row] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) row;
					}
				}
				if (board[col - 1][row + 1] > 19) {
					if (board[col - 1][row + 1] > 39) {
						board[col - 1][row + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[col - 1][row + 1] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) (col - 1);
						this.markedTileRow = (byte) (row + 1);
					}
				}
				if (board[col][row + 2] > 19) {
					if (board[col][row + 2] > 39) {
						board[col][row + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row + 2] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) (row + 2);
					}
				}
				if ((board[col][row] == board[col - 1][row + 1]
						&& board[col][row + 2] == board[col - 1][row + 1]
						&& board[col][row] < 8 && board[col][row] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[col][row]] = 1;
						specialColors[board[col - 1][row + 1]] = 1;
						specialColors[board[col][row + 2]] = 1;
					}
					if (this.specialMatchState == 1)
						this.specialMatchState = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundOddLeft = true;
					matches[matchCount][0] = (byte) col;
					matches[matchCount][1] = (byte) row;
					matches[matchCount][2] = (byte) (col - 1);
					matches[matchCount][3] = (byte) (row + 1);
					matches[matchCount][4] = (byte) col;
					matches[matchCount][5] = (byte) (row + 2);
					matchCount++;
				}
				board[col][row] = saved1;
				board[col - 1][row + 1] = saved2;
				board[col][row + 2] = saved3;
				specialCount = 0;
				bigTileFound = 0;
				if (this.specialMatchState == 1)
					this.specialMatchState = 0;
			}
		}
		for (int col = 2; col < 7; col += 2) {
			for (int row = 0; row < 9; row += 2) {
				int saved1 = board[col][row];
				int saved2 = board[col - 1][row + 1];
				int saved3 = board[col][row + 2];
				if (board[col][row] > 59 && board[col][row] < 69) {
					specialCount = 1;
					board[col][row] -= 60;
				}
				if (board[col - 1][row + 1] > 59
						&& board[col - 1][row + 1] < 69) {
					specialCount++;
					board[col - 1][row + 1] -= 60;
				}
				if (board[col][row + 2] > 59
						&& board[col][row + 2] < 69) {
					specialCount++;
					board[col][row + 2] -= 60;
				}
				if (board[col][row] > 19) {
					if (board[col][row] > 39) {
						board[col][row] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) row;
					}
				}
				if (board[col - 1][row + 1] > 19) {
					if (board[col - 1][row + 1] > 39) {
						board[col - 1][row + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[col - 1][row + 1] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) (col - 1);
						this.markedTileRow = (byte) (row + 1);
					}
				}
				if (board[col][row + 2] > 19) {
					if (board[col][row + 2] > 39) {
						board[col][row + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row + 2] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) (row + 2);
					}
				}
				if ((board[col][row] == board[col - 1][row + 1]
						&& board[col][row + 2] == board[col - 1][row + 1]
						&& board[col][row] < 8 && board[col][row] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[col][row]] = 1;
						specialColors[board[col - 1][row + 1]] = 1;
						specialColors[board[col][row + 2]] = 1;
					}
					if (this.specialMatchState == 1)
						this.specialMatchState = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundEvenLeft = true;
					matches[matchCount][0] = (byte) col;
					matches[matchCount][1] = (byte) row;
					matches[matchCount][2] = (byte) (col - 1);
					matches[matchCount][3] = (byte) (row + 1);
					matches[matchCount][4] = (byte) col;
					matches[matchCount][5] = (byte) (row + 2);
					matchCount++;
				}
				specialCount = 0;
				bigTileFound = 0;
				if (this.specialMatchState == 1)
					this.specialMatchState = 0;
				board[col][row] = saved1;
				board[col - 1][row + 1] = saved2;
				board[col][row + 2] = saved3;
			}
		}
		for (int col = 1; col < 6; col += 2) {
			for (int row = 1; row < 8; row += 2) {
				int saved1 = board[col][row];
				int saved2 = board[col + 1][row + 1];
				int saved3 = board[col][row + 2];
				if (board[col][row] > 59 && board[col][row] < 69) {
					specialCount = 1;
					board[col][row] -= 60;
				}
				if (board[col + 1][row + 1] > 59
						&& board[col + 1][row + 1] < 69) {
					specialCount++;
					board[col + 1][row + 1] -= 60;
				}
				if (board[col][row + 2] > 59
						&& board[col][row + 2] < 69) {
					specialCount++;
					board[col][row + 2] -= 60;
				}
				if (board[col][row] > 19) {
					if (board[col][row] > 39) {
						board[col][row] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) row;
					}
				}
				if (board[col + 1][row + 1] > 19) {
					if (board[col + 1][row + 1] > 39) {
						board[col + 1][row + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[col + 1][row + 1] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) (col + 1);
						this.markedTileRow = (byte) (row + 1);
					}
				}
				if (board[col][row + 2] > 19) {
					if (board[col][row + 2] > 39) {
						board[col][row + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[col][row + 2] -= 20;
					}
					if (this.specialMatchState != 2) {
						this.specialMatchState = 1;
						this.markedTileCol = (byte) col;
						this.markedTileRow = (byte) (row + 2);
					}
				}
				if ((board[col][row] == board[col + 1][row + 1]
						&& board[col][row] == board[col][row + 2]
						&& board[col][row] < 8 && board[col][row] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[col][row]] = 1;
						specialColors[board[col + 1][row + 1]] = 1;
						specialColors[board[col][row + 2]] = 1;
					}

					if (this.specialMatchState == 1)
						this.specialMatchState = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundOddRight = true;
					matches[matchCount][0] = (byte) col;
					matches[matchCount][1] = (byte) row;
					matches[matchCount][2] = (byte) (col + 1);
					matches[matchCount][3] = (byte) (row + 1);
					matches[matchCount][4] = (byte) col;
					matches[matchCount][5] = (byte) (row + 2);
					matchCount++;
				}
				if (this.specialMatchState == 1)
					this.specialMatchState = 0;
				specialCount = 0;
				bigTileFound = 0;
				board[col][row] = saved1;
				board[col + 1][row + 1] = saved2;
				board[col][row + 2] = saved3;
			}
		}

		// 如果没有找到匹配，恢复原来的棋盘状态
		if (!this.matchFoundEvenRight && !this.matchFoundOddLeft
				&& !this.matchFoundEvenLeft && !this.matchFoundOddRight) {
			if (this.debugLog)
				System.out.println("检测无相同");
			board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[0];
			board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[1];
			board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[2];
		} else {
			this.clearStarting = true;
			this.clearEffectRunning = true;
			if (this.debugLog)
				System.out.println("检测有相同");
			// While tilesFalling is set, a match only sets the flags and resets the rotation,
			// without clearing cells or scoring. The flag is raised below as soon as a cell is
			// cleared.
			if (!this.tilesFalling) {
				this.lastChainTime = clock;
				this.lastMatchTime = clock;
				this.comboCount++;
				this.matchesSinceCircles++;
				for (int row = 0; row < matches.length; row++) {
					for (int col = 0; col < matches[1].length; col += 2) {
						if (matches[row][col] == -1)
							continue;
						if (board[matches[row][col]][matches[row][col + 1]] < 9) {
							matchedBoard[matches[row][col]][matches[row][col + 1]] = board[matches[row][col]][matches[row][col + 1]];
							this.clearPoints++;
						}

						// Special removal runs at most once per call. The bonus grows with the
						// chain, e.g. matchesSinceCircles of 2 adds 2*2+4 = 8. The chain count then
						// restarts.
						if (specialMatch != 0) {
							specialMatch = 0;
							for (int color = 0; color < specialColors.length; color++)
								if (specialColors[color] != -1)
									removeTilesOfType(color);
							this.clearPoints += this.matchesSinceCircles * 2 + 4;
							this.matchesSinceCircles = 0;
						}
						// Checked for every recorded cell, so removeTilesOfType(38) can run more than
						// once in one call.
						if (this.specialMatchState == 2 && bigRemoval != 0) {
							this.hammerDue = false;
							removeTilesOfType(38);
						}
						// levelColorCleared counts cleared cells of color level-1 and is not reset here.
						// The third one freezes the enemy, and every further one clears that
						// color and sets screenState 12.
						if (board[matches[row][col]][matches[row][col + 1]] == this.level
								- 1) {
							this.levelColorCleared++;

							if (this.levelColorCleared > 3) {
								this.screenState = 12;
								removeTilesOfType(this.level - 1);
								this.clearPoints += 20;
								unloadAllImages();
							} else if (this.levelColorCleared == 3) {

								BoardCanvas.heroSprite.setPosition(0, 0);
								if (!this.arcadeMode)
									this.hintShowing = true;
								this.hintFrame = 0;
								this.enemyFrozen = true;
								this.freezeTimer = 12;
								// clearPoints is overwritten here, not added to. enemyBarX is capped
								// at 118, its starting value.
								this.clearPoints = 5;
								this.enemyBarX += 10;
								if (this.enemyBarX > 118)
									this.enemyBarX = 118;
							}
						}
						if ((matches[row][col] == 1 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 3 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 5 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 1 && matches[row][col + 1] == 3)
								|| (matches[row][col] == 3 && matches[row][col + 1] == 3)
								|| (matches[row][col] == 5 && matches[row][col + 1] == 3))
							this.clearEnabled = true;

						board[matches[row][col]][matches[row][col + 1]] = 9;
						this.tilesFalling = true;
						this.canAct = true;
						this.fallStarting = true;
					}
				}
				// Score is only added in arcadeMode. A clearPoints above 20 drops to 10 before
				// cubing, and chain 2 or 3 doubles the result, e.g. clearPoints 6 at chain 2 adds
				// 6*6*6*2 = 432.
				if (this.arcadeMode) {
					if (this.clearPoints > 20)
						this.clearPoints = 10;
					if (this.comboCount == 2
							|| this.comboCount == 3)
						this.currentScore += this.clearPoints * this.clearPoints
								* this.clearPoints * 2;
					else
						this.currentScore += this.clearPoints * this.clearPoints
								* this.clearPoints;
				}
			}
			// Resetting turnTick makes the next rotation start before its first window.
			this.turnTick = 0;
			this.smallTurning = false;
		}
	}

	public final void drawTile ( int tile, int x, int y, int srcX, int srcY, int col, int row )
	{
	    int drawY = y + boardOffsetY;
	    if ( tile < 38 )
	    {
	        srcX = smallFramePositions[ tile ][ 0 ];
	        srcY = smallFramePositions[ tile ][ 1 ];
	    }
	    if ( tile > 69 )
	    {
	        srcX = smallFramePositions[ tile - 70 ][ 0 ];
	        srcY = smallFramePositions[ tile - 70 ][ 1 ];
	    }
	    else if ( tile > 59 )
	    {
	        srcX = smallFramePositions[ tile - 60 ][ 0 ];
	        srcY = smallFramePositions[ tile - 60 ][ 1 ];
	    }
	    if ( tile > 19 && tile < 28 )
	    {
	        if ( level != 5 && level != 8 )
	        {
	            graphicsMain.setClip( x + 2, drawY, 19, 20 );
	            graphicsMain.drawImage( images[ 39 ], x + 2 - srcX, drawY - srcY, 20 );
	            // countdown reached zero: the tile turns into stone
	            if ( movesLeft == 0 && !ringTurning && !smallTurning && !tilesFalling && !refilling && canAct && !gameOver && !inputLocked )
	            {
	                // The countdown tile becomes tile 38 during drawing, but only when nothing is
	                // turning, falling or refilling. Clearing hasCountdownTile and setting hammerDue lets
	                // the game loop pick up the change.
	                board[ col ][ row ] = 38;
	                hasCountdownTile = false;
	                hammerDue = true;
	            }
	        }
	        else
	        {
	            byte offsets[][] = { { 60, 70 }, { 20, 70 }, { 0, 70 }, { 40, 50 }, { 40, 70 }, { 20, 50 }, { 0, 50 }, { 60, 50 } };
	            graphicsMain.setClip( x + 1, drawY + 1, 20, 20 );
	            graphicsMain.drawImage( images[ 39 ], x + 1 - offsets[ tile - 20 ][ 0 ], drawY + 1 - offsets[ tile - 20 ][ 1 ], 20 );
	        }
	        // countdown digit
	        graphicsMain.setClip( x + 8, drawY + 7, 7, 10 );
	        graphicsMain.drawImage( images[ 39 ], x + 8 - movesLeft * 7, drawY + 7 - 40, 20 );
	    }
	    else if ( tile == 38 )
	    {
	        graphicsMain.setClip( x, drawY, 22, 20 );
	        graphicsMain.drawImage( images[ 50 ], x - 76, drawY, 20 );
	    }
	    else if ( tile > 39 && tile < 58 )
	    {
	        if ( tile > 49 )
	        {
	            tile -= 10;
	        }
	        int offsets[][] = { { 57, 19 }, { 19, 19 }, { 0, 19 }, { 38, 0 }, { 38, 19 }, { 19, 0 }, { 0, 0 }, { 57, 0 } };
	        graphicsMain.setClip( x + 1, drawY - 1, 19, 19 );
	        graphicsMain.drawImage( images[ 50 ], x + 1 - offsets[ tile - 40 ][ 0 ], drawY - 1 - offsets[ tile - 40 ][ 1 ], 20 );
	    }
	    else if ( tile == 28 )
	    {
	        graphicsMain.setClip( x + 1, drawY, 20, 19 );
	        // Cycles three 20 px frames with clock. For example, clock 5 gives 5 % 3 = 2 and a 40 px
	        // shift.
	        graphicsMain.drawImage( images[ 40 ], ( int ) ( x + 1 - clock % 3L * 20L ), drawY, 20 );
	    }
	    else
	    {
	        graphicsMain.setClip( x, drawY, 22, 20 );
	        if ( screenState != 1 && levelColorCleared <= 3 )
	        {
	            if ( screenState == 18 )
	            {
	                graphicsMain.drawImage( images[ 42 ], x - srcX, drawY - srcY, 20 );
	            }
	            else
	            {
	                graphicsMain.drawImage( images[ 44 ], x - srcX, drawY - srcY, 20 );
	            }
	        }
	        else if ( comboCount > 1 )
	        {
	            if ( tile == level - 1 )
	            {
	                graphicsMain.drawImage( images[ 44 ], x - srcX, drawY - srcY, 20 );
	            }
	            else
	            {
	                graphicsMain.drawImage( images[ 43 ], x - srcX, drawY - srcY, 20 );
	            }
	        }
	        else
	        {
	            int normal = 1;
	            // cells lit on each step of the diagonal shine sweep: { column, line }
	            int waveCells[][][] = { { { 0, -2 } }, { { 0, 0 }, { 1, -1 }, { 2, -2 } }, { { 0, 2 }, { 1, 1 }, { 2, 0 }, { 3, -1 }, { 4, -2 } },
	                    { { 0, 4 }, { 1, 3 }, { 2, 2 }, { 3, 1 }, { 4, 0 }, { 5, -1 }, { 6, -2 } },
	                    { { 0, 6 }, { 1, 5 }, { 2, 4 }, { 3, 3 }, { 4, 2 }, { 5, 1 }, { 6, 0 } },
	                    { { 0, 8 }, { 1, 7 }, { 2, 6 }, { 3, 5 }, { 4, 4 }, { 5, 3 }, { 6, 2 } },
	                    { { 2, 8 }, { 3, 7 }, { 4, 6 }, { 5, 5 }, { 6, 4 } }, { { 4, 8 }, { 5, 7 }, { 6, 6 } }, { { 6, 8 } } };
	            // Only ticks 0 to 8 of every 30 light one step of the shine; the other 21 ticks
	            // draw every tile plain. The sweep is skipped once the round is lost or the
	            // level cleared.
	            if ( clock % 30 >= 0L && clock % 30 < 9L && !gameOver && !levelCleared )
	            {
	                for ( int k = 0 ; k < waveCells[ ( int ) ( clock % 30 ) ].length ; k++ )
	                {
	                    if ( x / 17 == waveCells[ ( int ) ( clock % 30 ) ][ k ][ 0 ] && ( drawY - boardOffsetY ) / 10 - 2 == waveCells[ ( int ) ( clock % 30 ) ][ k ][ 1 ] )
	                    {
	                        normal = 0;
	                        if ( tile == level - 1 )
	                        {
	                            loadImage( 44 );
	                            graphicsMain.drawImage( images[ 44 ], x - srcX, drawY - srcY, 20 );
	                        }
	                        else
	                        {
	                            loadImage( 43 );
	                            graphicsMain.drawImage( images[ 43 ], x - srcX, drawY - srcY, 20 );
	                        }
	                    }
	                }
	            }
	            if ( normal != 0 )
	            {
	                if ( tile == level - 1 )
	                {
	                    loadImage( 42 );
	                    graphicsMain.drawImage( images[ 42 ], x - srcX, drawY - srcY, 20 );
	                }
	                else
	                {
	                    loadImage( 41 );
	                    graphicsMain.drawImage( images[ 41 ], x - srcX, drawY - srcY, 20 );
	                }
	            }
	        }
	    }
	    if ( tile > 59 )
	    {
	        // Red and green drop 15 per matchesSinceCircles and stop at 0. For example, matchesSinceCircles 5 gives
	        // (180, 180, 255), and from 17 on the circle is pure blue.
	        graphicsMain.setColor( Math.max( 0, 255 - matchesSinceCircles * 15 ), Math.max( 0, 255 - matchesSinceCircles * 15 ), 255 );
	        graphicsMain.fillArc( x + 5, drawY + 4, 12, 12, 0, 360 );
	    }
	    graphicsMain.setClip( 0, 0, 128, screenHeight );
	}


	public final void drawLargeTile ( int tile, int x, int y, int srcX, int srcY )
	{
	    int originalTile = tile;
	    int drawY = y + boardOffsetY;
	    if ( tile > 59 )
	    {
	        tile -= 60;
	    }
	    if ( tile > 19 && tile < 28 )
	    {
	        if ( level != 5 && level != 8 )
	        {
	            graphicsMain.setClip( x + 2, drawY, 19, 20 );
	            graphicsMain.drawImage( images[ 39 ], x + 2 - srcX, drawY - srcY, 20 );
	        }
	        else
	        {
	            byte offsets[][] = { { 60, 70 }, { 20, 70 }, { 0, 70 }, { 40, 50 }, { 40, 70 }, { 20, 50 }, { 0, 50 }, { 60, 50 } };
	            graphicsMain.setClip( x + 1, drawY + 1, 20, 20 );
	            graphicsMain.drawImage( images[ 39 ], x + 1 - offsets[ tile - 20 ][ 0 ], drawY + 1 - offsets[ tile - 20 ][ 1 ], 20 );
	        }
	        graphicsMain.setClip( x + 8, drawY + 7, 7, 10 );
	        graphicsMain.drawImage( images[ 39 ], x + 8 - movesLeft * 7, drawY + 7 - 40, 20 );
	    }
	    else if ( tile == 38 )
	    {
	        graphicsMain.setClip( x, drawY, 22, 20 );
	        graphicsMain.drawImage( images[ 50 ], x - 76, drawY, 20 );
	    }
	    else if ( tile > 39 && tile < 58 )
	    {
	        if ( tile > 49 )
	        {
	            tile -= 10;
	        }
	        int offsets[][] = { { 57, 19 }, { 19, 19 }, { 0, 19 }, { 38, 0 }, { 38, 19 }, { 19, 0 }, { 0, 0 }, { 57, 0 } };
	        graphicsMain.setClip( x + 1, drawY - 1, 19, 19 );
	        graphicsMain.drawImage( images[ 50 ], x + 1 - offsets[ tile - 40 ][ 0 ], drawY - 1 - offsets[ tile - 40 ][ 1 ], 20 );
	    }
	    else if ( tile == 28 )
	    {
	        graphicsMain.setClip( x + 1, drawY, 20, 19 );
	        graphicsMain.drawImage( images[ 40 ], ( int ) ( x + 1 - clock % 3L * 20L ), drawY, 20 );
	    }
	    else
	    {
	        // Large tiles use a 31 x 28 clip, and the caller's srcX and srcY are always used
	        // here.
	        graphicsMain.setClip( x, drawY, 31, 28 );
	        if ( tile == level - 1 )
	        {
	            graphicsMain.drawImage( images[ 46 ], x - srcX, drawY - srcY, 20 );
	        }
	        else if ( screenState == 18 )
	        {
	            graphicsMain.drawImage( images[ 46 ], x - srcX, drawY - srcY, 20 );
	        }
	        else
	        {
	            graphicsMain.drawImage( images[ 45 ], x - srcX, drawY - srcY, 20 );
	        }
	    }
	    if ( originalTile > 59 )
	    {
	        graphicsMain.setColor( Math.max( 0, 255 - matchesSinceCircles * 15 ), Math.max( 0, 255 - matchesSinceCircles * 15 ), 255 );
	        graphicsMain.fillArc( x + 5, drawY + 4, 12, 12, 0, 360 );
	    }
	    graphicsMain.setClip( 0, 0, 128, screenHeight );
	}


	public final void drawCursorFrame ( )
	{
	    if ( !canTurnRing )
	    {
	        if ( debugLog )
	        {
	            System.out.println( "\u7ed8\u5236\u5c0f\u6846" );
	        }
	        if ( cursorFlipped )
	        {
	            cursorFrame.setSequence( 1 );
	            cursorFrame.setPosition( cursorOffsetX + 28, cursorOffsetY + 29 + boardOffsetY );
	        }
	        else
	        {
	            cursorFrame.setSequence( 0 );
	            cursorFrame.setPosition( cursorOffsetX + 22, cursorOffsetY + 29 + boardOffsetY );
	        }
	    }
	    if ( canTurnRing )
	    {
	        if ( debugLog )
	        {
	            System.out.println( "\u7ed8\u5236\u5927\u6846" );
	        }
	        cursorFrame.setSequence( 2 );
	        cursorFrame.setPosition( bigBoxX + 43 - 4, bigBoxY + 43 );
	    }
	    cursorFrame.render( );
	    graphicsMain.setColor( 16777215 );
	}


	public final void updateAnimations ( )
	{
	    // The other animations are updated only while cursorFrame exists and animationsReady is set.
	    // The clear animation is updated only on level 9.
	    if ( cursorFrame != null && animationsReady )
	    {
	        cursorFrame.restartIfDone( );
	        titleBackdrop.restartIfDone( );
	        comboBackdrop.restartIfDone( );
	        sceneBackdrop.restartIfDone( );
	        flashSprite.restartIfDone( );
	        burstSprite.restartIfDone( );
	        if ( level == 9 )
	        {
	            clearSprite.restartIfDone( );
	        }
	        walkSprite1.restartIfDone( );
	        levelStartSprite.restartIfDone( );
	    }
	}


	public final void loadImage ( int number )
	{
	    try
	    {
	        if ( images[ number ] == null )
	        {
	            images[ number ] = Image.createImage( "/" + number + ".png" );
	            System.out.println( "load " + number );
	        }
	    }
	    catch ( Exception ex )
	    {
	        ex.printStackTrace( );
	        System.out.println( "5" );
	    }
	}


    public  static void unloadImage ( int number )
	{
		if ( images[ number ]!=null){
			images[ number ] = null;
			System.out.println("clear "+number);

		}

		images[ number ] = null;
	}


	private static void loadPlayers()
	{
	    for ( int i = 0 ; i < musicPlayers.length ; i ++ )
	    {
	        if ( musicPlayers[ i ] != null )
	          return;
	        try
	        {
	            InputStream midiStream = "a".getClass()
	                                    .getResourceAsStream( "/" + i + ".mid" );

                musicPlayers[ i ] = Manager.createPlayer( midiStream, "audio/midi" );
	            musicPlayers[ i ].realize();
	        }
	        catch(Exception ex )
	        {
	        }
	    }
	}


	/**
	 * Play Specified player
	 */
	private void playPlayer ( int i )
	{
	    if( !musicEnabled )
	        return;
	    // While an end track is playing, tracks 10 and 11 are not restarted.
	    if( (i == 10 || i == 11) && endTrackPlaying)
	        return;
	    if ( currentMusic == i )
	        if ( musicPlayers[ currentMusic ].getState( ) == Player.STARTED )
	            if ( (i != 2) )
	                return;
	    try
	    {
	        if ( currentMusic != -1 && currentMusic != i )
	            stopPlayer();
	        musicPlayers[ i ].realize( );
	        musicPlayers[ i ].prefetch( );
	        // In screenState 50 the track is only prefetched. currentMusic and endTrackPlaying keep their old
	        // values.
	        if ( screenState != 50 )
	        	musicPlayers[ i ].start( );
	        try
	        {
	            volumeControl
	                    = ( VolumeControl )musicPlayers[ i ].getControl( "VolumeControl" );
	        }
	        catch (Exception ex )
	        {
	            ex.printStackTrace( );
	        }
	        // The volume level is (4 - volumeKnobOffset / 11) * volumeStep. For example, 11 gives 105,
	        // which VolumeControl clamps to 100, 33 gives 35, and 44 gives 0.
	        volumeControl.setLevel( ( 4 - volumeKnobOffset / 11 ) * volumeStep );

	        while ( musicPlayers[ i ].getState( ) != Player.STARTED && screenState != 50 )
	        {
	            if ( currentMusic == -1 && screenState != 50 )
	            {
	                 musicPlayers[ i ].start( );
	            }
	            try
	            {
	                synchronized ( this )
	                {
	                     wait( 50L );
	                }
	            }
	            catch ( Exception ex )
	            {
	            }
	        }
	        if( screenState != 50 )
	        {
	            currentMusic = i;
                endTrackPlaying = i == 10 || i == 11;
            }
        }
        catch ( Exception ex )
        {
        }
    }


	/**
	 * Stop Current Player
	 */
	private void stopPlayer ( )
	{
	    if ( screenState  == 6 )
	        return;
	    try
	    {
	        if ( currentMusic != -1 )
	        {
	            if( musicPlayers[ currentMusic ].getState() ==
	                Player.STARTED )
	            {
	            	musicPlayers[ currentMusic ].stop();
	            }
	            musicPlayers[ currentMusic ].deallocate( );
	        }
	        currentMusic = -1;
	    }
	    catch (Exception ex )
	    {
	        ex.printStackTrace();
	    }
	}


	/**
	 * Main thread: updates the game and picks the music for the current stage.
	 */
	public final void run ( )
	{
		try
		{
			try
			{
				while ( !exitRequested )
				{
				    updateAnimations( );
				    refresh( );
				    // volumeKnobOffset 44 means silence, so media playback is turned off for the rest
				    // of the run.
				    if ( volumeKnobOffset == 44 )
				        musicEnabled = false;
				    // Stage 1 plays track 9 before the game starts and on the story screen, track
				    // 11 once the level is cleared, and track 14 otherwise.
				    if ( screenState == 1 )
				    {
				        if ( inLevelIntro )
				            playPlayer( 9 );
				        else if ( showingStory )
				            playPlayer( 9 );
				        else if ( levelCleared )
				            playPlayer( 11 );
				        else
				            playPlayer( 14 );
				    }
				    else if ( screenState != 10 )
				    {
				        if ( screenState == 11 )
				        {
				            if ( showingIntroText )
				                playPlayer( 8 );
				            else if ( showingIntroScenes )
				                playPlayer( 6 );
				        }
				        else if ( screenState == 12 )
				        {
				            if ( levelCleared )
				                playPlayer( 7 );
				            else
				                playPlayer( 10 );
				        }
				        else if ( screenState != 1 && screenState != 50 && screenState != 6 )
				            playPlayer( 6 );
				        else if ( screenState == 20 )
				            playPlayer( 6 );
				        else if ( screenState != 10 && screenState != 50 )
				            comboCount = 0;
				    }

					// One frame is 10 ms plus extraDelay.
					Thread.sleep( frameDelay + extraDelay );

					// clock stays frozen in screenState 20, which also freezes the clock-driven animation
					// and the shine.
					if( screenState != 20 )
				          clock += 1L;
				}
			}
			catch ( Exception ex )
			{
			}

			stopPlayer( );

			GMIDlet.exitApp();
		}
		catch ( Exception ex )
		{
		    return;
		}
	}
}
