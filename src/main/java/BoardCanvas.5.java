import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.media.control.VolumeControl;

public final class BoardCanvas extends FullCanvas implements Runnable {

	// Fields
	public int boardSizeY = 16;
	public int currentX = 0;
	public int currentY = 0;
	public StringBuffer textBuffer = new StringBuffer();
	public byte animate = 0;
	public int currentSelectionX = 0;
	public int pathX = 123;
	public int pathY = 122;
	public boolean flip = false;                // A rotation of the selected tiles is pending
	public byte extraTileCount = 0;             // Number of tiles raised by 60 while filling the board
	public static VolumeControl volumeControl;
	public boolean swap = false;
	public boolean hasOffsetTile = false;       // A tile in the range 20..27 is on the board
	public boolean hasFixedTile = false;        // Tile 28 is on the board
	public byte offsetTileTimer = 6;
	public byte colorCount = 4;                 // Number of tile kinds used when filling the board
	public byte rotateFrame = 0;
	public byte level = 1;
	public byte rotateStep = 1;
	public static int[][][] cellOffsets;
	public static int[][] smallTileSizes;
	public static int[][] tileSizes;
	public int screenState = 6;
	public int previousScreenState = 0;
	public static int[][] board;
	public static int[][] savedBoard;
	public static int[][] selectedCells;        // Column and row of the three selected cells
	public static long gameTime;
	public static long pausedTime;
	public int pointerX;
	public int pointerY;
	public static Random random;

	// <Methods>
	// Draws the three selected tiles in small size and swaps them in a circle once the rotation is due.
	public final void drawSmallSelection(int x0, int y0, int x1, int y1, int x2, int y2) {
		int baseX = 0;
		int baseY = 0;
		int shift0 = 0;
		int shift1 = 0;
		int shift2 = 0;
		// Tiles above 38 use the size of their base tile (60 off above 59, else 20 off)
		if (board[selectedCells[0][0]][selectedCells[0][1]] > 38) {
			if (board[selectedCells[0][0]][selectedCells[0][1]] > 59) {
				shift0 = 60;
			} else {
				shift0 = 20;
			}
		}
		if (board[selectedCells[1][0]][selectedCells[1][1]] > 38) {
			if (board[selectedCells[1][0]][selectedCells[1][1]] > 59) {
				shift1 = 60;
			} else {
				shift1 = 20;
			}
		}
		if (board[selectedCells[2][0]][selectedCells[2][1]] > 38) {
			if (board[selectedCells[2][0]][selectedCells[2][1]] > 59) {
				shift2 = 60;
			} else {
				shift2 = 20;
			}
		}
		drawSmallTile(board[selectedCells[0][0]][selectedCells[0][1]], 0 + selectedCells[0][0] * 17 + x0, 2 + selectedCells[0][1] * 10 + y0,
				smallTileSizes[board[selectedCells[0][0]][selectedCells[0][1]] - shift0][0], smallTileSizes[board[selectedCells[0][0]][selectedCells[0][1]] - shift0][1], -1, -1);
		drawSmallTile(board[selectedCells[1][0]][selectedCells[1][1]], 0 + selectedCells[1][0] * 17 + x1, 2 + selectedCells[1][1] * 10 + y1,
				smallTileSizes[board[selectedCells[1][0]][selectedCells[1][1]] - shift1][0], smallTileSizes[board[selectedCells[1][0]][selectedCells[1][1]] - shift1][1], -1, -1);
		drawSmallTile(board[selectedCells[2][0]][selectedCells[2][1]], 0 + selectedCells[2][0] * 17 + x2, 2 + selectedCells[2][1] * 10 + y2,
				smallTileSizes[board[selectedCells[2][0]][selectedCells[2][1]] - shift2][0], smallTileSizes[board[selectedCells[2][0]][selectedCells[2][1]] - shift2][1], -1, -1);
		// The rotation applies only while rotateFrame is between rotateStep and 2 * rotateStep -
		// 1, for example 3 to 5 when rotateStep is 3. The tiles move one step around the
		// selection, 0 to 1, 1 to 2 and 2 to 0. They have already been drawn in their old places
		// this call, so the new order shows from the next frame on.
		if (flip && rotateFrame >= rotateStep && rotateFrame < rotateStep * 2) {
			rotateFrame = 0;
			swap = false;
			flip = false;
			int tile0 = board[selectedCells[0][0]][selectedCells[0][1]];
			int tile1 = board[selectedCells[1][0]][selectedCells[1][1]];
			int tile2 = board[selectedCells[2][0]][selectedCells[2][1]];
			board[selectedCells[1][0]][selectedCells[1][1]] = tile0;
			board[selectedCells[2][0]][selectedCells[2][1]] = tile1;
			board[selectedCells[0][0]][selectedCells[0][1]] = tile2;
			return;
		}
	}

	// Draws the three selected tiles in full size.
	public final void drawSelection(int x0, int y0, int x1, int y1, int x2, int y2) {
		int baseX = 0;
		int baseY = 0;
		// All three tiles share one origin, taken from the column of the first cell and the row of
		// the third.
		int originX = cellOffsets[selectedCells[0][0]][selectedCells[2][1]][0];
		int originY = cellOffsets[selectedCells[0][0]][selectedCells[2][1]][1];
		int shift0 = 0;
		int shift1 = 0;
		int shift2 = 0;
		if (board[selectedCells[0][0]][selectedCells[0][1]] > 38) {
			if (board[selectedCells[0][0]][selectedCells[0][1]] > 59) {
				shift0 = 60;
			} else {
				shift0 = 20;
			}
		}
		if (board[selectedCells[1][0]][selectedCells[1][1]] > 38) {
			if (board[selectedCells[1][0]][selectedCells[1][1]] > 59) {
				shift1 = 60;
			} else {
				shift1 = 20;
			}
		}
		if (board[selectedCells[2][0]][selectedCells[2][1]] > 38) {
			if (board[selectedCells[2][0]][selectedCells[2][1]] > 59) {
				shift2 = 60;
			} else {
				shift2 = 20;
			}
		}
		drawTile(board[selectedCells[0][0]][selectedCells[0][1]], originX + selectedCells[0][0] * 24 + x0, originY + selectedCells[0][1] * 14 + y0,
				tileSizes[board[selectedCells[0][0]][selectedCells[0][1]] - shift0][0], tileSizes[board[selectedCells[0][0]][selectedCells[0][1]] - shift0][1]);
		drawTile(board[selectedCells[1][0]][selectedCells[1][1]], originX + selectedCells[1][0] * 24 + x1, originY + selectedCells[1][1] * 14 + y1,
				tileSizes[board[selectedCells[1][0]][selectedCells[1][1]] - shift1][0], tileSizes[board[selectedCells[1][0]][selectedCells[1][1]] - shift1][1]);
		drawTile(board[selectedCells[2][0]][selectedCells[2][1]], originX + selectedCells[2][0] * 24 + x2, originY + selectedCells[2][1] * 14 + y2,
				tileSizes[board[selectedCells[2][0]][selectedCells[2][1]] - shift2][0], tileSizes[board[selectedCells[2][0]][selectedCells[2][1]] - shift2][1]);
	}

	// Draws the six tiles around the cell under the pointer.
	public final void drawHexRing() {
		// With pointerX 24 and pointerY 30 this gives column 2 and row 4. The column must be 1 to
		// 5 and the row must hit a filled entry of the table below, because empty entries have no
		// element 0.
		int column = (pointerX + 24) / 24;
		int row = (pointerY + 28 - 2) / 14;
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
		int extra = 0;
		// In this layout the neighbours of a cell are two rows up or down in the same column, or
		// one row up or down in the next column. This matches the checkerboard that generateBoard
		// fills, so row - 2 and row + 2 and both neighbouring columns must stay inside board.
		drawTile(board[column][row - 2], offsetX + column * 29 + 17 - 4, offsetY + (row - 2) * 17 + 4, tileSizes[board[column][row - 2]][0], tileSizes[board[column][row - 2]][1]);
		drawTile(board[column + 1][row - 1], offsetX + (column + 1) * 29 + 9 - 4 - 1, offsetY + (row - 1) * 17 + 17, tileSizes[board[column + 1][row - 1]][0],
				tileSizes[board[column + 1][row - 1]][1]);
		drawTile(board[column + 1][row + 1], offsetX + (column + 1) * 29 - 9 - 4, offsetY + (row + 1) * 17 + 17 - 4, tileSizes[board[column + 1][row + 1]][0],
				tileSizes[board[column + 1][row + 1]][1]);
		drawTile(board[column][row + 2], offsetX + column * 29 - 17 + 4, offsetY + (row + 2) * 17 - 4, tileSizes[board[column][row + 2]][0], tileSizes[board[column][row + 2]][1]);
		drawTile(board[column - 1][row + 1], offsetX + (column - 1) * 29 - 9 + 4 + 1, offsetY + (row + 1) * 17 - 17, tileSizes[board[column - 1][row + 1]][0],
				tileSizes[board[column - 1][row + 1]][1]);
		drawTile(board[column - 1][row - 1], offsetX + (column - 1) * 29 + 9 + 4, offsetY + (row - 1) * 17 - 17 + 4, tileSizes[board[column - 1][row - 1]][0],
				tileSizes[board[column - 1][row - 1]][1]);
	}

	public final void hideNotify() {
		// If BoardCanvas is hidden, remember the current state, pause and mute
		if (screenState != 50) {
			previousScreenState = screenState;
			screenState = 50;
			pausedTime = gameTime;
			if (volumeControl != null) {
				volumeControl.setLevel(0);
			}
		}
	}

	public final void refresh() {
		repaint();
		// serviceRepaints waits until the pending paint has finished.
		serviceRepaints();
	}

	// Fills the board with random tiles, places the special tiles and refills while the board has a match.
	public final void generateBoard() {
		extraTileCount = 0;
		hasFixedTile = false;
		hasOffsetTile = false;
		for (int i = 0; i < board.length; i += 2) {
			for (int j = 0; j < board[i].length; j += 2) {
				board[i][j] = Math.abs(random.nextInt()) % colorCount;
				// A +60 tile is placed only on the first pass, at most three times, above level 8,
				// and never for the kind level - 1.
				if (Math.abs(random.nextInt()) % 10 == 0 && extraTileCount < 3 && level > 8 && board[i][j] != level - 1 && board[i][j] < 9) {
					board[i][j] += 60;
					extraTileCount++;
				}
				if (board[i][j] == 4 && level == 8) {
					board[i][j] = 7;
				}
				if (board[i][j] == 64 && level == 8) {
					board[i][j] = 7;
				}
				// The fixed tile 28 is kept off the first and last columns and off rows 9 and
				// above.
				if (level >= 7 && !hasFixedTile && Math.abs(random.nextInt()) % 10 == 0 && i != 0 && i != board.length - 1 && j < 9) {
					hasFixedTile = true;
					board[i][j] = 28;
				}
				// The level tests together mean level 7 or higher. A base of 8 plus 20 also gives
				// 28.
				if (random.nextInt() % 8 == 0 && !hasOffsetTile && level >= 4 && level != 6 && level >= 7 && j > 3 && board[i][j] < 9
						&& board[i][j] != level - 1 && board[i][j] != 28 && i > 1 && i < board.length - 2 && j > 1
						&& j < board[i].length - 2) {
					board[i][j] += 20;
					if (board[i][j] == 24 && level == 8) {
						board[i][j] = 26;
					}
					hasOffsetTile = true;
					offsetTileTimer = 6;
				}
			}
		}
		for (int i = 1; i < board.length; i += 2) {
			for (int j = 1; j < board[i].length; j += 2) {
				board[i][j] = Math.abs(random.nextInt()) % colorCount;
				if (board[i][j] == 4 && level == 8) {
					board[i][j] = 7;
				}
				if (level >= 7 && !hasFixedTile && Math.abs(random.nextInt()) % 10 == 0 && i != 0 && i != board.length - 1 && j < 9) {
					hasFixedTile = true;
					board[i][j] = 28;
				}
				if (random.nextInt() % 8 == 0 && i > 1 && i < board.length - 2 && j > 1 && j < board[i].length - 2
						&& board[i][j] < 9 && !hasOffsetTile && level >= 4 && level != 6 && level >= 7 && j > 3 && board[i][j] != level - 1
						&& board[i][j] != 28) {
					board[i][j] += 20;
					if (board[i][j] == 24 && level == 8) {
						board[i][j] = 26;
					}
					hasOffsetTile = true;
					offsetTileTimer = 6;
				}
			}
		}
		// Check which special tiles really ended up on the board
		hasFixedTile = false;
		hasOffsetTile = false;
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] == 28) {
					hasFixedTile = true;
				} else if (board[i][j] > 19 && board[i][j] < 28) {
					hasOffsetTile = true;
				}
			}
		}
		// From level 7 on, each special tile is placed at a fixed cell if none landed randomly.
		if (level >= 7 && !hasFixedTile) {
			board[3][3] = 28;
			hasFixedTile = true;
		}
		if (level >= 7 && !hasOffsetTile) {
			if (board[3][5] != 28) {
				board[3][5] = 23;
			} else {
				board[3][3] = 23;
			}
			hasOffsetTile = true;
		}
		// Every retry is a fresh recursive call that resets the counters. Nothing limits the
		// number of retries.
		if (hasMatches()) {
			generateBoard();
		}
	}

	// Replaces every tile of the given kind with 9, keeping the old value; tells whether any was found.
	public final boolean removeTilesOfType(int type) {
		// Only the cells that are replaced are written into savedBoard; the other cells keep their
		// old content.
		boolean found = false;
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				if (board[row][col] == type) {
					savedBoard[row][col] = board[row][col];
					board[row][col] = 9;
					found = true;
				}
			}
		}
		return found;
	}
}
