import com.nokia.mid.ui.FullCanvas;

public final class BoardCanvas extends FullCanvas implements Runnable {
  public int cursorX = 0;
  public byte menuIndex = 0;
  public int barRestY = 122;
  public static int[][] board;
  public final void keyReleased(int keyCode) {
  }

  // Checks every triple of neighbouring cells for three equal pieces; values above 59
  // or above 19 are first reduced to their base value and restored afterwards.
  public final boolean hasPossibleMove() {
    // Even columns are paired with even rows. Each triple is a cell, the cell one column right and
    // one row down, and the cell two rows below. Here x + 1 reaches 5 and y + 2 reaches 10.
    for (int x = 0; x < 5; x += 2) {  // cisla os x
      for (int y = 0; y < 9; y += 2) {// cisla os y
        // The originals are saved before the in-place reduction. Both exits write them back, so
        // board is unchanged after the call.
        int c1 = board[x][y];
        int c2 = board[x + 1][y + 1];
        int c3 = board[x][y + 2];

        // Only one subtraction is applied, so 65 and 25 both compare as 5, while 45 compares as
        // 25.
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

    // This is the left-leaning triple for odd columns. y stops at 7, so y + 2 stays within 9.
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

    // Starting at 2 keeps x - 1 at or above 0. x reaches 6, so board needs at least 7 columns and
    // 11 rows.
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
    // This is the right-leaning triple for odd columns. It pairs with the left-leaning loop above.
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

}
