import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BoardCanvas extends FullCanvas
  implements Runnable
{
  public int fadeFrame = 0;
  public boolean paused = false;
  public int boardWidth = 16;
  public int barOffset = 16;
  public byte chainCount2 = 0;
  public byte cursorRow = -1;
  public boolean fireReady = false;
  public int cursorX = 0;

  public int cursorY = 0;
  public int extraDelay = 0;
  public StringBuffer nameBuffer = new StringBuffer();
  public static short[][] colorTable = { { 0, 0, 80, 0, 119, 119, 119, 32, 32, 32 }, { 0, 0, 60, 0, 115, 104, 101, 110, 102, 97 }, { 0, 0, 40, 0, 115, 111, 102, 116, 32, 32 }, { 0, 0, 20, 0, 99, 111, 109, 32, 32, 32 } };
  public byte menuIndex = 0;
  public byte heroIndex = 0;

  public byte gameState = 0;
  public boolean forceRedraw = false;
  public boolean demoMode = false;
  public int currentScore = 0;

  public int barX = 123;
  public int barRestY = 122;
  public boolean initialized = false;
  public long lastBonusTime = 0L;
  public boolean clearingLines = false;
  public byte bonusCount = 0;
  public boolean bonusActive = false;

  public byte bonusFrames = 0;
  public boolean allClearFlag = false;
  public boolean doubleReady = false;
  public boolean musicBoss = false;
  public int[] cellColors = { -170, -156, -170, -156, -170, -156, -170 };

  public int[] cellColorsDefault = { -170, -156, -170, -156, -170, -156, -170 };
  public boolean inputLocked = false;
  public boolean clearEnabled = false;
  public boolean confirmQuit = false;
  public int fastDelay = 200;
  public int panelHeight = 35;
  public static Image backgroundImage;
  public boolean debugLog = false;
  public boolean animating = true;
  /**
   * There are fifteen player slots, shared across all instances because the array is static.
   */
  public static Player[] musicPlayers = new Player[15];
  public static boolean musicEnabled = false;
  public static int currentMusic = -1;
  public static VolumeControl volumeControl;
  public boolean isPaused = false;
  public boolean dropping = false;
  public boolean isActive = false;
  public boolean bigBoxOpen = false;
  public boolean canMove = false;
  public boolean exitRequested = false;
  public boolean keySoft1 = false;
  public boolean bossWaiting = false;
  public boolean changed = false;
  public boolean firstVisit = true;
  public boolean hasFocus = false;
  public boolean gameOver = false;
  public boolean flashing = false;
  public boolean exploding = false;
  public boolean hitWall = false;
  public boolean combo = false;
  public boolean bonus = false;
  public boolean extraLife = false;
  public boolean chained = false;
  public byte bonusLevel = 0;
  public byte bubbleTypeCount = 6;
  public short smallCounter = 0;
  public byte chainCount3 = 0;
  public boolean hasFallenBlocks = false;
  public byte animType = 0;
  public byte aimAngle = -1;
  public byte animCol = -1;
  public boolean aiming = false;
  public boolean isDownTimer = false;
  public boolean canAct = true;
  public boolean canBuy = true;
  public static int debugCounter = 0;
  public static int bestScore = 0;
  public byte colorCount = 4;
  public byte pageIndex = 0;
  public byte chainMultiplier = 0;
  public byte animIndex = 0;
  public byte characterId = 0;
  public byte animTick = 0;
  public byte animPhase = 0;
  public byte charWidth = 12;
  public byte charsPerLine = 10;
  public byte menuOffset = 0;
  public byte level = 1;
  public byte dialogLength = 51;
  public byte dialogOffset = 30;
  public byte cursorRowOffset = 11;
  public int barLength = 8;
  public int gridRight = 134;
  public int energy = 118;
  public int gridBottom = 134;
  public int gridOriginX;
  public int gridOriginY;
  public boolean dropPending = false;
  public byte launchCount = 0;

  public byte chainCount = 0;
  public boolean hasBubbleHeld = false;
  public static String[] menuItems = { "开始", "选关", "帮助", "退出", "关于", "音乐" };
  public static StringBuffer textBuffer;
  public int messageX = 123;
  public byte boardHeight = 18;
  public int scrollOffset = 0;
  public int bonusScroll = 0;
  public int shakeOffset = 0;
  public long lastDropTime = 0L;
  private int frameCount = 0;
  private int idleCount = 9;
  public int cellSize = 7;
  public int cellPadding = 7;
  private int offsetX;
  private int offsetY;
  private int randomSeedIndex = 0;
  private int[] starX = new int[16];
  private int[] starY = new int[16];
  public byte moveStep = 1;

  public byte maxSpeed = 20;
  public boolean matchFoundRowA = false;
  public boolean matchFoundRow = false;
  public boolean matchFoundDiagDown = false;
  public boolean matchFoundColumn = false;
  /**
   * These grids are static, so all instances share them. Their 12x12 size is larger than the 7-row
   * board.
   */
  public static int[][][] cellStates = new int[12][12][3];
  public static int[][][] blockCoords2 = new int[12][12][3];
  public static int[][][] cellAnimation = new int[12][12][4];

  public static String[] hintTexts = { "", "三个头像的组合将让时间变慢", "四个头像的组合爽到令人发指", "良好的局面和盲目的消除无关", "当魔法瓶变成石头将无法转动", "炸弹所带来的危险与旋转次数有关", "敌人速度增加，我要让他安静下来", "按数字键5和数字键0操作水晶球", "保留易消的炸弹争取最大胜利机会", "圆圈的组合很难作为勇士值得挑战" };

  public static String[] characterNames = { "第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关" };
  public static int[][][] levelLayouts = { { new int[0], new int[0], { -13, -7 }, { -3, -9 }, { -14, -13 }, { -3, -18 }, { -17, -23 }, { -2, -26 }, { -16, -29 }, { -4, -33 }, { -15, -38 } }, { new int[0], new int[0], { -7, -6 }, { -20, -12 }, { -7, -15 }, { -23, -20 }, { -9, -21 }, { -22, -24 }, { -8, -31 }, { -20, -34 }, { -8, -38 } }, { new int[0], new int[0], { -26, -5 }, { -16, -9 }, { -28, -13 }, { -16, -18 }, { -30, -21 }, { -16, -25 }, { -29, -29 }, { -17, -35 }, { -29, -39 } }, { new int[0], new int[0], { -23, -5 }, { -35, -10 }, { -22, -12 }, { -35, -18 }, { -24, -21 }, { -35, -25 }, { -24, -30 }, { -35, -34 }, { -23, -39 } }, { new int[0], new int[0], { -41, -5 }, { -31, -9 }, { -41, -13 }, { -31, -19 }, { -40, -21 }, { -31, -26 }, { -43, -29 }, { -31, -33 }, { -42, -36 } }, { new int[0], new int[0], { -37, -7 }, { -49, -10 }, { -36, -14 }, { -51, -17 }, { -37, -20 }, { -50, -23 }, { -39, -30 }, { -50, -33 }, { -37, -38 } } };

  public static int[][] blockCoords = { { 53, 48, 64, 45, 78, 43, 91, 57, 100, 79, 90, 89, 121, 85, 141, 95, 155, 97 }, { 90, 48, 100, 56, 109, 67, 108, 89, 99, 111, 88, 112, 116, 136, 133, 153, 148, 158 }, { 112, 80, 111, 87, 111, 102, 98, 124, 77, 130, 63, 115, 72, 150, 74, 179, 72, 191 }, { 110, 118, 97, 126, 81, 131, 63, 131, 50, 122, 48, 102, 27, 132, 5, 153, -8, 156 }, { 29, 78, 31, 69, 39, 54, 58, 53, 75, 60, 81, 66, 94, 47, 128, 33, 149, 5 }, { 34, 117, 30, 105, 30, 85, 34, 74, 48, 67, 59, 69, 44, 47, 24, 31, -5, 4 }, { 72, 87, 73, 87, 76, 93, 68, 96, 69, 90, 70, 93, 71, 102, 72, 135, 73, 135 }, { 73, 130, 59, 130, 41, 120, 35, 109, 39, 97, 47, 85, 23, 86, 7, 90, -15, 90 } };

  public static int cellWidth = 22;
  public static int cellHeight = 20;
  /**
   * These entries read cellWidth and cellHeight while the class is being initialized, so those two
   * fields must stay declared above this table. Otherwise they would still be 0 here and every
   * computed offset would collapse to 0.
   */
  public static int[][] blockSprites = { { 3 * cellWidth, cellHeight }, { 1 * cellWidth, cellHeight }, { 0, cellHeight }, { 2 * cellWidth, 0 }, { 2 * cellWidth, cellHeight }, { cellWidth, 0 }, { 0, 0 }, { 3 * cellWidth, 0 }, new int[0], new int[0], { 66, 25 }, { 22, 25 }, { 0, 25 }, { 44, 0 }, { 44, 25 }, { 22, 0 }, { 0, 0 }, { 66, 0 }, new int[0], new int[0], { 57, 20 }, { 19, 20 }, { 0, 20 }, { 38, 0 }, { 38, 20 }, { 19, 0 }, { 0, 0 }, { 57, 0 }, { 26, 25 } };

  public static int frameWidth = 31;
  public static int frameHeight = 28;

  /**
   * This depends on frameWidth and frameHeight being declared above it, for the same static
   * initialization order reason as blockSprites.
   */
  public static int[][] framePositions = { { frameWidth * 3, frameHeight }, { frameWidth, frameHeight }, { 0, frameHeight }, { frameWidth * 2, 0 }, { frameWidth * 2, frameHeight }, { frameWidth, 0 }, { 0, 0 },
      { frameWidth * 3, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 57, 20 }, { 19, 20 }, { 0, 20 }, { 38, 0 }, { 38, 20 }, { 19, 0 }, { 0, 0 }, { 57, 0 }, { 26, 25 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
      { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 114, 34 }, { 38, 34 }, { 0, 34 }, { 76, 0 }, { 76, 34 }, { 38, 0 }, { 0, 0 },
      { 114, 0 } };
  public int phaseCount = 6;
  public int phaseIndex = 0;

  static
  {
    // Unused layout tables kept from the original initializer
    int[][] gaugePoints = { { 45, 115 }, { 72, 117 }, { 103, 116 }, { 136, 112 } };
    int[] cornerXs = { 6, 171, 171, 6 };
    int[] cornerYs = { 137, 137, 191, 191 };
  }

  public static short[][][] cellOffsets = new short[12][12][3];

  /**
   * This holds up to 100 shared images, indexed by slot.
   */
  public static Image[] images = new Image[100];
  /**
   * Rows alternate between 12 entries at even indices and 10 at odd indices. Loops over this table
   * must use each row's own length rather than a fixed width.
   */
  public static int[][] board = { { 21, -1, 4, -1, 2, -1, 0, -1, 4, -1, 1, -1 }, { -1, 2, -1, 1, -1, 0, -1, 2, -1, 0 }, { 1, -1, 1, -1, 4, -1, 0, -1, 1, -1, 1, -1 }, { -1, 3, -1, 2, -1, 4, -1, 0, -1, 2 }, { 0, -1, 1, -1, 1, -1, 2, -1, 1, -1, 0, -1 }, { -1, 0, -1, 4, -1, 0, -1, 4, -1, 1 }, { 0, -1, 2, -1, 1, -1, 4, -1, 0, -1, 2, -1 } };

  /**
   * This table has the same 7 rows as board. Each row holds 12 slots, so it also covers the
   * shorter rows.
   */
  public static int[][] matchedBoard = new int[7][12];

  public static int[][] cursorPositions = { { 0, 0, 1 }, { 1, 1, 3 }, { 0, 2, 2 } };
  public byte explosionIndex = 0;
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
  public static Graphics graphicsMain;
  public static Graphics graphics;
  public int cursorStep = 0;
  public static long clock = 0L;
  public static long elapsedTime = 0L;
  public static int screenHeight = 160;
  public int cursorOffsetX = -7;
  public int cursorOffsetY = -7;
  public int bigBoxX;
  public int bigBoxY;
  public static Random random = new Random();
  private long frameDelay = 10L;

  /**
   * The constructor makes this canvas the current display and starts its own thread, so
   * GMIDlet.instance must already be set when it is called.
   */
  public BoardCanvas()
  {
    Display.getDisplay(GMIDlet.instance).setCurrent(this);

    // From this point run() can execute at the same time as the star and matchedBoard setup that
    // follows.
    new Thread(this).start();
    // The first twelve stars take x in 0..127 and y in 0..52 when screenHeight is 160. The short
    // casts keep these values unchanged, since they are far below the short range.
    for (int i = 0; i < 12; i++) {
      this.starX[i] = ((short)randomBelow(128));
      this.starY[i] = ((short)randomBelow(screenHeight / 3));
    }
    // Lower stars are redrawn until they land in the bottom half
    for (int i = 12; i < 16; i++) {
      this.starX[i] = ((short)randomBelow(128));
      this.starY[i] = ((short)randomBelow(screenHeight * 2 / 3));
      if (this.starY[i] < screenHeight / 2) {
        i--;
      }
    }
    // matchedBoard is static, so this reset to -1 also clears it for any other instance. It uses
    // the same -1 that marks the unused slots in board.
    for (int i = 0; i < matchedBoard.length; i++)
      for (int i1 = 0; i1 < matchedBoard[i].length; i1++)
        matchedBoard[i][i1] = -1;
  }

  /**
   * Returns a value in 0..i-1 and never a negative one, because the shift pair clears the sign bit
   * of nextInt() before the modulo. For example, nextInt() = -5 becomes 2147483643, and with i =
   * 10 that gives 3. i must be positive: i = 0 throws ArithmeticException.
   */
  public final int randomBelow(int i)
  {
    return (random.nextInt() << 1 >>> 1) % i;
  }
}
