import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas.
public final class BoardCanvas extends FullCanvas implements Runnable {

    // Cell width used by the blockSprites table.
    public static int cellWidth;

    // Cell height used by the blockSprites table.
    public static int cellHeight;

    // Source x/y table filled in by initLayouts.
    public static int[][] blockSprites;

    // Frame width used by the framePositions table.
    public static int frameWidth;

    // Frame height used by the framePositions table.
    public static int frameHeight;

    // Second source x/y table filled in by initLayouts.
    public static int[][] framePositions;

    // Loaded images, indexed by resource number.
    public static Image[] images;

    // Animation drawn over the striped background.
    public static Animation itemL;

    // Graphics context everything is drawn to.
    public static Graphics graphicsMain;

    // Graphics context of the cached background image.
    public static Graphics graphics;

    // Current time stamp, compared with lastDropTime.
    public static long clock;

    // Screen height in pixels.
    public static int screenHeight;

    // Cached background image; null means it must be generated.
    public static Image backgroundImage;

    public int boardWidth = 16;
    public byte boardHeight = 18;         // Line height used when placing scrolling text.
    public byte charWidth = 12;           // Width of a single character glyph.
    public byte charsPerLine = 10;        // Number of characters per line for scrolling text.

    // Level value saved to and loaded from the record store.
    public byte level = 1;

    // Page index of the scrolling text (two lines per page).
    public byte menuOffset = 0;

    // Counter checked against a range in showMessageIfTapped.
    public int shakeOffset = 0;

    // Name typed for a high-score entry; its first six characters are stored.
    public StringBuffer nameBuffer = new StringBuffer();

    // Main menu labels.
    public static String[] menuLabels = {"\u5f00\u59cb", "\u9009\u5173", "\u5e2e\u52a9", "\u9000\u51fa", "\u5173\u4e8e",
            "\u97f3\u4e50"};

    // --- Leaderboard data ---
    // colorTable[i]: [label, score_hi, score_mid, score_lo, name0..name5]
    public static short[][] colorTable = {
        {0, 0, 80, 0, 119, 119, 119,  32,  32,  32},
        {0, 0, 60, 0, 115, 104, 101, 110, 102,  97},
        {0, 0, 40, 0, 115, 111, 102, 116,  32,  32},
        {0, 0, 20, 0,  99, 111, 109,  32,  32,  32},
    };

    // Reset after a pause; above 1 in screen state 1 the background turns to stripes.
    public byte chainMultiplier = 0;

    // The score checked by insertHighScore.
    public int currentScore = 0;

    public int cursorY = 0;

    public int cursorX = 0;

    // Text shown by drawScrollingText.
    public static StringBuffer textBuffer;

    // Time stamp compared with clock in drawBackground.
    public long lastDropTime = 0L;

    // Index into the label table used by insertHighScore.
    public byte characterId = 0;

    public boolean isActive = false;

    public byte cursorRow = -1;

    public byte chainCount2 = 0;

    public int barRestY = 122;

    // Vertical offset of the menu item box.
    public int barOffset = 16;

    // Current screen state.
    public int screenState = 6;

    // Draw textBuffer as scrolling text, two lines per page; menuOffset selects the page.
    public final void drawScrollingText(Graphics g, int reserved, int offsetX, int offsetY, int lineChars) {
        g.setClip(0, 0, 128, screenHeight);                                   // Reset clip to full screen.
        charsPerLine = (byte) lineChars;                              // Apply requested line length.
        g.setColor(0xFFFFFF);
        // Text of charsPerLine characters or fewer always fits on one line, so it never pages.
        if (textBuffer.length() < this.charsPerLine + 1) {    // Single line.
            // The first line sits at screenHeight - 52 with the default boardHeight of 18, and the
            // second line sits boardHeight lower. With n=7 and charWidth 12, x is (128 - 84)/2 =
            // 22 plus offsetX. Anchor 20 is TOP|LEFT.
            g.drawString(textBuffer.toString(),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,    // Centred X.
                    screenHeight - (16 + 2 * boardHeight) + offsetY,
                    20);
            if (menuOffset > 0) {
                menuOffset = 0;
            }
        } else if (menuOffset * 2 * this.charsPerLine >= textBuffer.length()) {  // Scrolled past end - reset.
            menuOffset = 0;
        } else if ((menuOffset * 2 + 1) * this.charsPerLine + this.charsPerLine >= textBuffer.length()) {  // Last page.
            if (menuOffset * 2 * this.charsPerLine + this.charsPerLine >= textBuffer.length()) { // Only one line left.
                g.drawString(
                        textBuffer.toString().substring(menuOffset * 2 * this.charsPerLine, textBuffer.length()),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + 2 * boardHeight) + offsetY,
                        20);
            } else { // A full first line and a partial second line.
                g.drawString(
                        textBuffer.toString().substring(menuOffset * 2 * this.charsPerLine,
                                menuOffset * 2 * this.charsPerLine + this.charsPerLine),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + 2 * boardHeight) + offsetY,
                        20);
                g.drawString(
                        textBuffer.toString().substring((menuOffset * 2 + 1) * this.charsPerLine, textBuffer.length()),
                        (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                        screenHeight - (16 + boardHeight) + offsetY,
                        20);
            }
        } else { // Two full lines.
            g.drawString(
                    textBuffer.toString().substring(menuOffset * 2 * this.charsPerLine,
                            menuOffset * 2 * this.charsPerLine + this.charsPerLine),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                    screenHeight - (16 + 2 * boardHeight) + offsetY,
                    20);
            g.drawString(
                    textBuffer.toString().substring((menuOffset * 2 + 1) * this.charsPerLine,
                            (menuOffset * 2 + 1) * this.charsPerLine + this.charsPerLine),
                    (128 - this.charsPerLine * charWidth) / 2 + offsetX,
                    screenHeight - (16 + boardHeight) + offsetY,
                    20);
        }
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 128, screenHeight);
        // charsPerLine is only borrowed for this call and is put back to 10 afterwards.
        this.charsPerLine = 10;
    }

    // Render the background: the cached gradient image, or coloured stripes with an animation.
    public final void drawBackground() {
        graphicsMain.setClip(0, 0, 128, screenHeight);
        // clock and lastDropTime are compared in the same units; a gap of more than 10 drops the
        // chain back to 0.
        if (clock - this.lastDropTime > 10L) {                    // Reset after a long pause.
            this.chainMultiplier = 0;
        }
        boolean useSolidColor = true;
        if (this.chainMultiplier > 1 && this.screenState == 1) {
            useSolidColor = false;
        }
        // The gradient is built once and reused while backgroundImage stays non-null.
        if (useSolidColor && backgroundImage == null) {            // Generate the gradient background image only once.
            backgroundImage = Image.createImage(128, screenHeight);
            graphics = backgroundImage.getGraphics();
            graphics.setColor(0x000000);                        // Start with black.
            graphics.fillRect(0, 0, 128, screenHeight);
            // Red and green equal y, so screenHeight/2 must stay at or below 257 to keep them
            // within 0..255. Blue reaches its 255 cap at y 51.
            for (int y = 0; y < screenHeight / 2 - 1; y++) {   // Gradient over the lower half, two rows per step.
                graphics.setColor(y, y, Math.min(255, y * 5)); // Blue grows faster than red and green.
                graphics.drawLine(0, y * 2 + screenHeight / 2, 128, y * 2 + screenHeight / 2);
                graphics.drawLine(0, y * 2 + screenHeight / 2 + 1, 128, y * 2 + screenHeight / 2 + 1);
            }
        }
        graphicsMain.drawImage(backgroundImage, 0, 0, 20);
        if (!useSolidColor) {                                      // Draw vertical coloured stripes.
            itemL.frameMode = 2;
            itemL.setFrame(0);
            itemL.setPosition(64, screenHeight / 2);
            // Each entry: {x, y, color}.
            int[][] mainMenuParamWrapper = {
                {0, 0, 2711295},
                {22, 0, 2718207},
                {44, 0, 2724863},
                {66, 0, 2731775},
                {88, 0, 2731775},
                {110, 0, 2724863},
                {132, 0, 2718207},
                {154, 0, 2711295}
            };
            // Eight 22-pixel bands cover 176 pixels, wider than the 128-pixel screen. The colours
            // mirror around the centre.
            for (int i = 0; i < mainMenuParamWrapper.length; i++) { // Draw each colored band.
                graphicsMain.setColor(mainMenuParamWrapper[i][2]);
                graphicsMain.fillRect(mainMenuParamWrapper[i][0], mainMenuParamWrapper[i][1], 22, screenHeight);
            }
            itemL.draw();
        }
    }

    // Draw a single menu item: background frame + centered text label.
    public final void drawMenuItem(int index, int isSelected) {
        loadImage(25);
        loadImage(28);
        graphicsMain.setClip(44, 0 + this.barOffset, 38, 38);
        // The image is shifted up by index*38, so the 38x38 clip shows only the cell belonging to
        // this item.
        graphicsMain.drawImage(images[25], 6, 0 - index * 38 + this.barOffset, 20);
        // With charWidth 12 the label starts at x 51, inside the 38-pixel box at x 44.
        drawOutlinedText(graphicsMain, menuLabels[index],
                44 + (38 - 2 * charWidth) / 2, (38 - 2 * charWidth) / 2 + 3 + this.barOffset,
                16762246, 0, 20);
        if (this.screenState != 16) {                                  // Draw the four parts of the frame around the menu box.
            graphicsMain.setClip(0, 0, 128, screenHeight);
            // The four frame pieces meet at x 63/64 and at y 28/71 below barOffset.
            graphicsMain.drawImage(images[28], 64 - images[28].getWidth() + 1, 28 + this.barOffset, 20);
            SpriteDrawer.drawImageFrame(63, 28 + this.barOffset, 0, 0, 64, 56, 1, images[28]);
            SpriteDrawer.drawImageFrame(64 - images[28].getWidth() + 1, 71 + this.barOffset, 0, 0, 64, 56, 2, images[28]);
            SpriteDrawer.drawImageFrame(63, 71 + this.barOffset, 0, 0, 64, 56, 3, images[28]);
        }
    }

    // Clear a 120x48 region at (x,y) to black.
    public final void clearRegion(int x, int y, int w, int h) {
        graphicsMain.setClip(0, 0, 128, screenHeight);
        // This replaces the full-screen clip set just above, and the w and h arguments play no
        // part in it.
        graphicsMain.setClip(x, y, 120, 48);       // Clip to the region of interest.
        graphicsMain.setColor(0x000000);           // Fill with black (erases drawn content).
        // Only the part inside the clip is painted, so this erases exactly the 120x48 box at (x,
        // y).
        graphicsMain.fillRect(0, 0, 128 - x, screenHeight);
        graphicsMain.setColor(0xFFFFFF);
        graphicsMain.setClip(0, 0, 128, screenHeight);             // Restore full-screen clip.
    }

    // Show a text message while shakeOffset lies strictly between validLo and validHi.
    public final void showMessageIfTapped(int validLo, int validHi, int layoutMode, String message) {
        // Both bounds are exclusive, so shakeOffset equal to validLo or validHi shows nothing.
        if (this.shakeOffset > validLo && this.shakeOffset < validHi) {
            // textBuffer is shared with drawScrollingText, so each shown message replaces the
            // previous text.
            textBuffer = new StringBuffer();
            textBuffer.append(message);           // Copy the message into the shared display buffer.
            if (layoutMode == 0) {                         // Layout 0: message near the top.
                clearRegion(0, 0, 60, 0);
                drawScrollingText(graphicsMain, 0, -28, -150, 7);
                return;
            }
            // The non-zero layout clears the bottom 48 pixels and draws seven characters per line
            // there.
            clearRegion(8, screenHeight - 48, 30, 2);
            drawScrollingText(graphicsMain, 0, 4, 13, 7);
            return;
        }
    }

    // Draw the selection panel at (x, y) with icon number iconIndex (1-based) inside it.
    public final void drawSelectionIcon(int x, int y, int iconIndex) {
        loadImage(32);
        graphicsMain.setClip(0, 0, 128, screenHeight);
        // Each entry: {sourceX, sourceY, width, height} within the image.
        final int[][] mainMenuParamWrapper = {
            {0, 37, 8, 19}, {9, 37, 13, 19}, {23, 37, 12, 19},
            {36, 37, 13, 19}, {50, 37, 11, 19}, {62, 37, 12, 19},
            {75, 37, 13, 19}, {90, 37, 12, 19}, {103, 37, 12, 19},
        };
        // Clipping to 115x36 shows only the panel and keeps the icon row, which starts at y 37,
        // hidden.
        graphicsMain.setClip(x, y, 115, 36);
        graphicsMain.drawImage(images[32], x, y, 20);                   // Draw the panel.
        // iconIndex is 1-based (1..9) and the icon is centred in a 31x28 slot at (x+42, y+6). Icon
        // 1 (8x19) is clipped at (x+53, y+10).
        graphicsMain.setClip(x + 42 + (31 - mainMenuParamWrapper[iconIndex - 1][2]) / 2,
                y + 6 + (28 - mainMenuParamWrapper[iconIndex - 1][3]) / 2,
                mainMenuParamWrapper[iconIndex - 1][2], mainMenuParamWrapper[iconIndex - 1][3]);
        // The sheet is shifted back by the icon's source x/y, so that only that icon shows through
        // the clip.
        graphicsMain.drawImage(images[32],
                x + 42 + (31 - mainMenuParamWrapper[iconIndex - 1][2]) / 2 - mainMenuParamWrapper[iconIndex - 1][0],
                y + 6 + (28 - mainMenuParamWrapper[iconIndex - 1][3]) / 2 - mainMenuParamWrapper[iconIndex - 1][1],
                20);
        graphicsMain.setClip(0, 0, 128, screenHeight);
    }

    // Populate blockSprites and framePositions with source coordinates.
    public final void initLayouts() {
        // cellWidth and cellHeight are read here, so they must be set before this call.
        final int[][] mainMenuParamWrapper = {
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
        final int[][] mainMenuParamWrapper1 = {
            {frameWidth * 3, frameHeight}, {frameWidth, frameHeight}, {0, frameHeight}, {frameWidth * 2, 0},
            {frameWidth * 2, frameHeight}, {frameWidth, 0}, {0, 0},
            {frameWidth * 3, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {57, 20}, {19, 20}, {0, 20}, {38, 0}, {38, 20}, {19, 0}, {0, 0}, {57, 0}, {26, 25}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {114, 34}, {38, 34}, {0, 34}, {76, 0}, {76, 34}, {38, 0}, {0, 0},
            {114, 0},
        };
        // Only as many entries as the target arrays hold are copied. blockSprites may have at most
        // 29 rows and framePositions at most 68, each with at most 2 columns.
        for (int i = 0; i < blockSprites.length; i++) {
            for (int j = 0; j < blockSprites[i].length; j++) {
                blockSprites[i][j] = mainMenuParamWrapper[i][j];
            }
        }
        for (int i = 0; i < framePositions.length; i++) {
            for (int j = 0; j < framePositions[i].length; j++) {
                framePositions[i][j] = mainMenuParamWrapper1[i][j];
            }
        }
    }

    // Check whether the "shenfa_mm" RecordStore has at least one record.
    public final boolean hasSaveRecord() {
        boolean flag = false;
        try {
            // Opening with create set to true makes an empty store when none exists, so the first
            // call returns false rather than failing.
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", true);
            if (rs.getNumRecords() > 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("8");
        }
        return flag;
    }

    // Write the level and the leaderboard to persistent storage.
    public final void saveRecords() {
        try {
            // Layout: byte 0 is the level, then row r, column c sits at 1 + r*10 + c, so
            // colorTable[2][3] goes to byte 24. Every entry must fit in a signed byte.
            byte[] abyte0 = new byte[41];             // 1 byte level + 40 bytes leaderboard data.
            abyte0[0] = this.level;
            for (int i = 1; i < 41; i++) {
                abyte0[i] = (byte) colorTable[(i - 1) / 10][(i - 1) % 10]; // Pack the 4x10 table as raw bytes.
            }
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", true);
            // The first record added gets ID 1, which is the ID setRecord overwrites on later
            // saves.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(abyte0, 0, abyte0.length);
            } else {
                rs.setRecord(1, abyte0, 0, abyte0.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("9");
        }
    }

    // Read the level and the leaderboard back from the RecordStore.
    public final void loadRecords() {
        byte[] abyte0 = new byte[41];
        try {
            // With create set to false, a missing store throws; abyte0 then stays all zero, so the
            // level and every leaderboard entry are loaded as 0.
            RecordStore rs = RecordStore.openRecordStore("shenfa_mm", false);
            abyte0 = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("7");
        }
        // The loop reads 41 bytes, so record 1 must be at least as long as the record saveRecords
        // writes.
        this.level = abyte0[0];
        for (int i = 1; i < 41; i++) {
            colorTable[(i - 1) / 10][(i - 1) % 10] = (short) abyte0[i];
        }
    }

    // If currentScore beats the last leaderboard entry, replace that entry with the current
    // label and name, re-sort the table by score (descending) and return true.
    public final boolean insertHighScore() {
        boolean flag;
        // characterId indexes this table directly, so it must lie in 0..11.
        byte[] abyte0 = { 0, 0, 0, 0, 3, 6, 21, 12, 0, 18, 9, 15};          // Label per characterId.
        int[] ai = new int[4];
        for (int i = 0; i < colorTable.length; i++) {
            // Each score is stored as three base-100 parts, so hi*10000 + mid*100 + lo rebuilds
            // it; row 0 {_, 0, 80, 0} gives 8000.
            ai[i] = colorTable[i][1] * 0x2710 + colorTable[i][2] * 100 + colorTable[i][3];  // Combine score parts.
        }
        // The rows are kept in descending score order, so only the last row needs testing; an
        // equal score does not enter the table.
        if (this.currentScore > ai[3]) {                  // The current score beats the last entry - replace it.
            ai[3] = this.currentScore;
            colorTable[3][0] = (short) abyte0[this.characterId];
            if (nameBuffer.length() > 0) {
                // Each character keeps only its low 8 bits, and name slots beyond the typed length
                // keep the bytes already in row 3.
                colorTable[3][4] = (short) (byte) nameBuffer.charAt(0);
            }
            if (nameBuffer.length() > 1) {
                colorTable[3][5] = (short) (byte) nameBuffer.charAt(1);
            }
            if (nameBuffer.length() > 2) {
                colorTable[3][6] = (short) (byte) nameBuffer.charAt(2);
            }
            if (nameBuffer.length() > 3) {
                colorTable[3][7] = (short) (byte) nameBuffer.charAt(3);
            }
            if (nameBuffer.length() > 4) {
                colorTable[3][8] = (short) (byte) nameBuffer.charAt(4);
            }
            if (nameBuffer.length() > 5) {
                colorTable[3][9] = (short) (byte) nameBuffer.charAt(5);
            }
            // Only scores, labels and name bytes move here; columns 1 to 3 are rewritten from the
            // sorted scores afterwards.
            for (int j = 0; j < ai.length; j++) {              // Bubble sort by score (descending).
                for (int k = 0; k < ai.length - j - 1; k++) {
                    if (ai[k] < ai[k + 1]) {
                        int l = ai[k];                 // Swap scores.
                        ai[k] = ai[k + 1];
                        ai[k + 1] = l;
                        byte byte0 = (byte) colorTable[k][0];         // Swap labels.
                        colorTable[k][0] = colorTable[k + 1][0];
                        colorTable[k + 1][0] = (short) byte0;
                        short tmp0 = colorTable[k][4];                // Swap name bytes.
                        colorTable[k][4] = colorTable[k + 1][4];
                        colorTable[k + 1][4] = (short) (byte) tmp0;
                        short tmp1 = colorTable[k][5];
                        colorTable[k][5] = colorTable[k + 1][5];
                        colorTable[k + 1][5] = (short) (byte) tmp1;
                        short tmp2 = colorTable[k][6];
                        colorTable[k][6] = colorTable[k + 1][6];
                        colorTable[k + 1][6] = (short) (byte) tmp2;
                        short tmp3 = colorTable[k][7];
                        colorTable[k][7] = colorTable[k + 1][7];
                        colorTable[k + 1][7] = (short) (byte) tmp3;
                        short tmp4 = colorTable[k][8];
                        colorTable[k][8] = colorTable[k + 1][8];
                        colorTable[k + 1][8] = (short) (byte) tmp4;
                        short tmp5 = colorTable[k][9];
                        colorTable[k][9] = colorTable[k + 1][9];
                        colorTable[k + 1][9] = (short) (byte) tmp5;
                    }
                }
            }
            for (int i1 = 0; i1 < colorTable.length; i1++) {
                // Mid and low parts are 0..99, but the high part passes through a byte, so a score
                // round-trips only up to 1279999. For example, 123456 splits into 12, 34, 56.
                colorTable[i1][1] = (short) (byte) (ai[i1] / 0x2710);       // High part of score.
                colorTable[i1][2] = (short) (byte) (ai[i1] % 0x2710 / 100); // Middle part.
                colorTable[i1][3] = (short) (byte) (ai[i1] % 0x2710 % 100); // Low part.
            }
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    // Release every loaded image.
    public static final void flushSprites() {
        for (int i = 0; i < images.length; i++) {
            // Only slots that hold an image are passed to unloadImage.
            if (images[i] != null) {
                unloadImage(i);
            }
        }
    }
}
