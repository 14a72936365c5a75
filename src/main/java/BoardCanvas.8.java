import com.nokia.mid.ui.FullCanvas;

public final class BoardCanvas extends FullCanvas implements Runnable {

	public int fadeFrame = 0;

	public boolean paused = false;

	public byte chainCount2 = 0;

	public int cursorX = 0;

	public int cursorY = 0;

	public static long clock;

	public StringBuffer nameBuffer = new StringBuffer();

	public boolean demoMode = false;

	/**
	 * Cell codes as read by checkMatches: 0..7 colors, plus 20 for marked, plus 40 for big, plus
	 * 60 for special; 9 is a cleared cell.
	 */
	public static int[][] board;

	/**
	 * Receives the color of each plain cell cleared by a match.
	 */
	public static int[][] matchedBoard;

	public static GameSprite cursorSprite;

	public int currentScore = 0;

	public int barRestY = 122;

	public long lastBonusTime = 0L;

	public boolean bonusActive = false;

	public byte bonusFrames = 0;

	public boolean doubleReady = false;

	public boolean clearEnabled = false;

	public boolean debugLog = false;

	public boolean isPaused = false;

	public boolean dropping = false;

	public boolean bossWaiting = false;

	public boolean changed = false;

	public boolean gameOver = false;

	public byte bonusLevel = 0;

	public byte chainCount3 = 0;

	public byte animType = 0;

	public byte aimAngle = -1;

	public byte animCol = -1;

	public boolean aiming = false;

	public boolean isDownTimer = false;

	public boolean canAct = true;

	public byte pageIndex = 0;

	public byte chainMultiplier = 0;

	public byte level = 1;

	/**
	 * checkMatches never raises this above 118.
	 */
	public int energy = 118;

	public long lastDropTime = 0L;

	public byte moveStep = 1;

	/**
	 * Three [row, col] pairs giving the cells under the cursor, used to index board.
	 */
	public static int[][] cursorPositions;

	public boolean matchFoundRowA = false;

	public boolean matchFoundDiagUp = false;

	public boolean matchFoundDiagDown = false;

	public boolean matchFoundColumn = false;

	public int screenState = 6;

	/**
	 * Tests every triangle of three cells for a match, with the cursor cells rotated for the test
	 * while dropping is set. On a match it records the cells, sets them to 9 and updates chain,
	 * bonus and energy state. Does nothing once gameOver is set.
	 */
	public final void checkMatches() {
		if (this.gameOver)
			return;
		byte[] specialColors = new byte[]{(byte) -1, (byte) -1, (byte) -1, (byte) -1,
				(byte) -1, (byte) -1, (byte) -1, (byte) -1};
		byte specialCount = 0;
		int bigRemoval = 0;
		int specialMatch = 0;
		int bigTileFound = 0;
		if (this.debugLog)
			System.out.println("\u5f00\u59cb\u68c0\u6d4b");
		int[] savedCursor = new int[3];
		this.matchFoundColumn = false;
		this.matchFoundDiagDown = false;
		this.matchFoundDiagUp = false;
		this.matchFoundRowA = false;
		// Each used row holds three (row,col) pairs in bytes 0..5. Bytes 6..9 and unused rows stay
		// -1, which the clearing loop skips.
		byte[][] matches = new byte[30][10];
		byte matchCount = 0;
		for (int row = 0; row < matches.length; row++)
			for (int col = 0; col < matches[1].length; col++)
				matches[row][col] = (byte) -1;

		// Kept so the cursor cells can be put back if nothing matches.
		savedCursor[0] = board[cursorPositions[0][0]][cursorPositions[0][1]];
		savedCursor[1] = board[cursorPositions[1][0]][cursorPositions[1][1]];
		savedCursor[2] = board[cursorPositions[2][0]][cursorPositions[2][1]];
		// 按旋转进度临时旋转光标下的三个格子
		if (this.dropping)
			if (this.isPaused) {
				// The rotation applies only in two windows of pageIndex. In [moveStep, 2*moveStep)
				// values move 0->1, 1->2, 2->0, and in [3*moveStep, 4*moveStep) they move 0->2,
				// 1->0, 2->1. With moveStep 1 these are pageIndex 1 and 3. Outside them the board
				// is tested unrotated.
				if (this.pageIndex >= this.moveStep
						&& this.pageIndex < this.moveStep * 2) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[0];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[1];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[2];
				} else if (this.pageIndex >= this.moveStep * 3
						&& this.pageIndex < this.moveStep * 4) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[2];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[0];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[1];
				}
			} else {
				if (this.pageIndex >= this.moveStep
						&& this.pageIndex < this.moveStep * 2) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[0];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[1];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[2];
				} else if (this.pageIndex >= this.moveStep * 3
						&& this.pageIndex < this.moveStep * 4) {
					board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[2];
					board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[0];
					board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[1];
				}
			}
		// Each of the four scans tests one triangle shape: (row,col), an apex one row below or
		// above at col+1, and (row,col+2). Together they read rows 0..6 and columns 0..10, so
		// board must be at least 7 by 11.
		for (int row = 0; row < 5; row += 2) {
			for (int col = 0; col < 9; col += 2) {
				// Markers are stripped in place so the color test sees base colors. The saved
				// values are written back after every triangle because neighbouring triangles
				// share cells.
				int saved1 = board[row][col];
				int saved2 = board[row + 1][col + 1];
				int saved3 = board[row][col + 2];
				// 60..68 marks a special cell. Once 60 is subtracted, the >19 test below no longer
				// touches it.
				if (board[row][col] > 59 && board[row][col] < 69) {
					specialCount = 1;
					board[row][col] -= 60;
				}
				if (board[row + 1][col + 1] > 59
						&& board[row + 1][col + 1] < 69) {
					specialCount++;
					board[row + 1][col + 1] -= 60;
				}
				if (board[row][col + 2] > 59
						&& board[row][col + 2] < 69) {
					specialCount++;
					board[row][col + 2] -= 60;
				}
				// Above 39 is a big tile (minus 40), 20..39 a marked tile (minus 20). Either one
				// records its position in aimAngle/animCol and sets animType to 1, unless a
				// matched triangle already set it to 2.
				if (board[row][col] > 19) {
					if (board[row][col] > 39) {
						bigTileFound = 1;
						board[row][col] -= 40;
					} else {
						board[row][col] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) col;
					}
				}
				if (board[row + 1][col + 1] > 19) {
					if (board[row + 1][col + 1] > 39) {
						board[row + 1][col + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[row + 1][col + 1] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) (row + 1);
						this.animCol = (byte) (col + 1);
					}
				}
				if (board[row][col + 2] > 19) {
					if (board[row][col + 2] > 39) {
						board[row][col + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col + 2] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) (col + 2);
					}
				}
				// Three special cells match whatever their colors. Otherwise the three base colors
				// must be equal and within 0..7, so a cleared cell (9) never matches.
				if ((board[row][col] == board[row + 1][col + 1]
						&& board[row][col + 2] == board[row + 1][col + 1]
						&& board[row][col] < 8 && board[row][col] > -1)
						|| specialCount == 3) {

					// 如果找到匹配，记录匹配位置
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[row][col]] = 1;
						specialColors[board[row + 1][col + 1]] = 1;
						specialColors[board[row][col + 2]] = 1;
					}
					// animType goes to 2 only when the marked tile is in a matching triangle.
					// Otherwise it falls back to 0 after the test. Once it is 2, later triangles
					// no longer move aimAngle/animCol.
					if (this.animType == 1)
						this.animType = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundRowA = true;
					matches[matchCount][0] = (byte) row;
					matches[matchCount][1] = (byte) col;
					matches[matchCount][2] = (byte) (row + 1);
					matches[matchCount][3] = (byte) (col + 1);
					matches[matchCount][4] = (byte) row;
					matches[matchCount][5] = (byte) (col + 2);
					matchCount++;
				}
				board[row][col] = saved1;
				board[row + 1][col + 1] = saved2;
				board[row][col + 2] = saved3;
				specialCount = 0;
				bigTileFound = 0;
				if (this.animType == 1)
					this.animType = 0;
			}
		}
		for (int row = 1; row < 6; row += 2) {
			for (int col = 1; col < 8; col += 2) {
				int saved1 = board[row][col];
				int saved2 = board[row - 1][col + 1];
				int saved3 = board[row][col + 2];
				if (board[row][col] > 59 && board[row][col] < 69) {
					specialCount = 1;
					board[row][col] -= 60;
				}
				if (board[row - 1][col + 1] > 59
						&& board[row - 1][col + 1] < 69) {
					specialCount++;
					board[row - 1][col + 1] -= 60;
				}
				if (board[row][col + 2] > 59
						&& board[row][col + 2] < 69) {
					specialCount++;
					board[row][col + 2] -= 60;
				}
				if (board[row][col] > 19) {
					if (board[row][col] > 39) {
						board[row][col] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) col;
					}
				}
				if (board[row - 1][col + 1] > 19) {
					if (board[row - 1][col + 1] > 39) {
						board[row - 1][col + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[row - 1][col + 1] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) (row - 1);
						this.animCol = (byte) (col + 1);
					}
				}
				if (board[row][col + 2] > 19) {
					if (board[row][col + 2] > 39) {
						board[row][col + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col + 2] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) (col + 2);
					}
				}
				if ((board[row][col] == board[row - 1][col + 1]
						&& board[row][col + 2] == board[row - 1][col + 1]
						&& board[row][col] < 8 && board[row][col] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[row][col]] = 1;
						specialColors[board[row - 1][col + 1]] = 1;
						specialColors[board[row][col + 2]] = 1;
					}
					if (this.animType == 1)
						this.animType = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundDiagUp = true;
					matches[matchCount][0] = (byte) row;
					matches[matchCount][1] = (byte) col;
					matches[matchCount][2] = (byte) (row - 1);
					matches[matchCount][3] = (byte) (col + 1);
					matches[matchCount][4] = (byte) row;
					matches[matchCount][5] = (byte) (col + 2);
					matchCount++;
				}
				board[row][col] = saved1;
				board[row - 1][col + 1] = saved2;
				board[row][col + 2] = saved3;
				specialCount = 0;
				bigTileFound = 0;
				if (this.animType == 1)
					this.animType = 0;
			}
		}
		for (int row = 2; row < 7; row += 2) {
			for (int col = 0; col < 9; col += 2) {
				int saved1 = board[row][col];
				int saved2 = board[row - 1][col + 1];
				int saved3 = board[row][col + 2];
				if (board[row][col] > 59 && board[row][col] < 69) {
					specialCount = 1;
					board[row][col] -= 60;
				}
				if (board[row - 1][col + 1] > 59
						&& board[row - 1][col + 1] < 69) {
					specialCount++;
					board[row - 1][col + 1] -= 60;
				}
				if (board[row][col + 2] > 59
						&& board[row][col + 2] < 69) {
					specialCount++;
					board[row][col + 2] -= 60;
				}
				if (board[row][col] > 19) {
					if (board[row][col] > 39) {
						board[row][col] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) col;
					}
				}
				if (board[row - 1][col + 1] > 19) {
					if (board[row - 1][col + 1] > 39) {
						board[row - 1][col + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[row - 1][col + 1] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) (row - 1);
						this.animCol = (byte) (col + 1);
					}
				}
				if (board[row][col + 2] > 19) {
					if (board[row][col + 2] > 39) {
						board[row][col + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col + 2] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) (col + 2);
					}
				}
				if ((board[row][col] == board[row - 1][col + 1]
						&& board[row][col + 2] == board[row - 1][col + 1]
						&& board[row][col] < 8 && board[row][col] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[row][col]] = 1;
						specialColors[board[row - 1][col + 1]] = 1;
						specialColors[board[row][col + 2]] = 1;
					}
					if (this.animType == 1)
						this.animType = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundDiagDown = true;
					matches[matchCount][0] = (byte) row;
					matches[matchCount][1] = (byte) col;
					matches[matchCount][2] = (byte) (row - 1);
					matches[matchCount][3] = (byte) (col + 1);
					matches[matchCount][4] = (byte) row;
					matches[matchCount][5] = (byte) (col + 2);
					matchCount++;
				}
				specialCount = 0;
				bigTileFound = 0;
				if (this.animType == 1)
					this.animType = 0;
				board[row][col] = saved1;
				board[row - 1][col + 1] = saved2;
				board[row][col + 2] = saved3;
			}
		}
		for (int row = 1; row < 6; row += 2) {
			for (int col = 1; col < 8; col += 2) {
				int saved1 = board[row][col];
				int saved2 = board[row + 1][col + 1];
				int saved3 = board[row][col + 2];
				if (board[row][col] > 59 && board[row][col] < 69) {
					specialCount = 1;
					board[row][col] -= 60;
				}
				if (board[row + 1][col + 1] > 59
						&& board[row + 1][col + 1] < 69) {
					specialCount++;
					board[row + 1][col + 1] -= 60;
				}
				if (board[row][col + 2] > 59
						&& board[row][col + 2] < 69) {
					specialCount++;
					board[row][col + 2] -= 60;
				}
				if (board[row][col] > 19) {
					if (board[row][col] > 39) {
						board[row][col] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) col;
					}
				}
				if (board[row + 1][col + 1] > 19) {
					if (board[row + 1][col + 1] > 39) {
						board[row + 1][col + 1] -= 40;
						bigTileFound = 1;
					} else {
						board[row + 1][col + 1] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) (row + 1);
						this.animCol = (byte) (col + 1);
					}
				}
				if (board[row][col + 2] > 19) {
					if (board[row][col + 2] > 39) {
						board[row][col + 2] -= 40;
						bigTileFound = 1;
					} else {
						board[row][col + 2] -= 20;
					}
					if (this.animType != 2) {
						this.animType = 1;
						this.aimAngle = (byte) row;
						this.animCol = (byte) (col + 2);
					}
				}
				if ((board[row][col] == board[row + 1][col + 1]
						&& board[row][col] == board[row][col + 2]
						&& board[row][col] < 8 && board[row][col] > -1)
						|| specialCount == 3) {
					if (specialCount == 3) {
						specialMatch = 1;
						specialColors[board[row][col]] = 1;
						specialColors[board[row + 1][col + 1]] = 1;
						specialColors[board[row][col + 2]] = 1;
					}

					if (this.animType == 1)
						this.animType = 2;
					if (bigTileFound != 0)
						bigRemoval = 1;
					this.matchFoundColumn = true;
					matches[matchCount][0] = (byte) row;
					matches[matchCount][1] = (byte) col;
					matches[matchCount][2] = (byte) (row + 1);
					matches[matchCount][3] = (byte) (col + 1);
					matches[matchCount][4] = (byte) row;
					matches[matchCount][5] = (byte) (col + 2);
					matchCount++;
				}
				if (this.animType == 1)
					this.animType = 0;
				specialCount = 0;
				bigTileFound = 0;
				board[row][col] = saved1;
				board[row + 1][col + 1] = saved2;
				board[row][col + 2] = saved3;
			}
		}

		// 如果没有找到匹配，恢复原来的棋盘状态
		if (!this.matchFoundRowA && !this.matchFoundDiagUp
				&& !this.matchFoundDiagDown && !this.matchFoundColumn) {
			if (this.debugLog)
				System.out.println("检测无相同");
			// With no match the temporary rotation is undone. With a match the rotated layout
			// stays on the board.
			board[cursorPositions[0][0]][cursorPositions[0][1]] = savedCursor[0];
			board[cursorPositions[1][0]][cursorPositions[1][1]] = savedCursor[1];
			board[cursorPositions[2][0]][cursorPositions[2][1]] = savedCursor[2];
		} else {
			this.aiming = true;
			this.isDownTimer = true;
			if (this.debugLog)
				System.out.println("检测有相同");
			// While bossWaiting is set, a match only sets the flags and resets the rotation,
			// without clearing cells or scoring. The flag is raised below as soon as a cell is
			// cleared.
			if (!this.bossWaiting) {
				this.lastDropTime = clock;
				this.lastBonusTime = clock;
				this.chainMultiplier++;
				this.chainCount2++;
				for (int row = 0; row < matches.length; row++) {
					for (int col = 0; col < matches[1].length; col += 2) {
						if (matches[row][col] == -1)
							continue;
						// Only values below 9 are copied and counted. A cell shared by two matched
						// triangles is already 9 on its second visit, so it counts once.
						if (board[matches[row][col]][matches[row][col + 1]] < 9) {
							matchedBoard[matches[row][col]][matches[row][col + 1]] = board[matches[row][col]][matches[row][col + 1]];
							this.bonusLevel++;
						}

						// Special removal runs at most once per call. The bonus grows with the
						// chain, e.g. chainCount2 of 2 adds 2*2+4 = 8. The chain count then
						// restarts.
						if (specialMatch != 0) {
							specialMatch = 0;
							for (int color = 0; color < specialColors.length; color++)
								if (specialColors[color] != -1)
									removeMatches(color);
							this.bonusLevel += this.chainCount2 * 2 + 4;
							this.chainCount2 = 0;
						}
						// Checked for every recorded cell, so removeMatches(38) can run more than
						// once in one call.
						if (this.animType == 2 && bigRemoval != 0) {
							this.doubleReady = false;
							removeMatches(38);
						}
						// chainCount3 counts cleared cells of color level-1 and is not reset here.
						// The third one starts the bonus state, and every further one clears that
						// color and sets screenState 12.
						if (board[matches[row][col]][matches[row][col + 1]] == this.level
								- 1) {
							this.chainCount3++;

							if (this.chainCount3 > 3) {
								this.screenState = 12;
								removeMatches(this.level - 1);
								this.bonusLevel += 20;
								flushSprites();
							} else if (this.chainCount3 == 3) {

								BoardCanvas.cursorSprite.setPosition(0, 0);
								if (!this.demoMode)
									this.paused = true;
								this.fadeFrame = 0;
								this.bonusActive = true;
								this.bonusFrames = 12;
								// bonusLevel is overwritten here, not added to. Energy is capped
								// at 118, its starting value.
								this.bonusLevel = 5;
								this.energy += 10;
								if (this.energy > 118)
									this.energy = 118;
							}
						}
						// Clearing a cell at row 1, 3 or 5 in column 1 or 3 sets clearEnabled.
						if ((matches[row][col] == 1 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 3 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 5 && matches[row][col + 1] == 1)
								|| (matches[row][col] == 1 && matches[row][col + 1] == 3)
								|| (matches[row][col] == 3 && matches[row][col + 1] == 3)
								|| (matches[row][col] == 5 && matches[row][col + 1] == 3))
							this.clearEnabled = true;

						// 9 marks a cleared cell. It fails the 0..7 color test, so it cannot match
						// again.
						board[matches[row][col]][matches[row][col + 1]] = 9;
						this.bossWaiting = true;
						this.canAct = true;
						this.changed = true;
					}
				}
				// Score is only added in demoMode. A bonusLevel above 20 drops to 10 before
				// cubing, and chain 2 or 3 doubles the result, e.g. bonusLevel 6 at chain 2 adds
				// 6*6*6*2 = 432.
				if (this.demoMode) {
					if (this.bonusLevel > 20)
						this.bonusLevel = 10;
					if (this.chainMultiplier == 2
							|| this.chainMultiplier == 3)
						this.currentScore += this.bonusLevel * this.bonusLevel
								* this.bonusLevel * 2;
					else
						this.currentScore += this.bonusLevel * this.bonusLevel
								* this.bonusLevel;
				}
			}
			// Resetting pageIndex makes the next rotation start before its first window.
			this.pageIndex = 0;
			this.dropping = false;
		}
	}
}
