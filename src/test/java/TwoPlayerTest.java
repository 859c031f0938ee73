/*
 * Plays a two-player game on the emulated phone by key presses alone and reads its state through
 * Phone's reflection helpers. Since the tests run by name, optionsShowLegalTargetsAndTheLastMove
 * starts from the initial position, sidesAlternateAndSpecialMovesWork continues after its two
 * a-pawn moves, and whiteChecksAndTheKingsSquareFlashes replaces the position outright. Piece
 * codes follow setPosition: 16 for White, plus 1, plus the index in pnbrqk, so a white pawn is 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 and 5: a game for two players on one phone, played with the cursor and FIRE: sides
 * alternate, illegal moves are refused, the options' highlights, castling, en passant and the
 * promotion menu, the flash after a check. The tests share one game, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest
{
    @BeforeClass
    public static void newTwoPlayerGame()
    {
        Phone.start();
        Phone.press(Phone.FIRE); // New game: no game is saved, so the game type follows
        assertEquals(10, Phone.menuState());
        // DOWN picks the menu's second entry, which the check below expects to set gameMode 3.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        assertEquals(3, Phone.getInt("BoardCanvas", "gameMode"));
    }

    @Test
    public void sidesAlternateAndSpecialMovesWork()
    {
        Object board = Phone.screen();
        Phone.cursorTo("e7");
        Phone.press(Phone.FIRE);
        // White is to move, so FIRE on a black pawn selects nothing.
        assertEquals("black may not move first", -1, Phone.getInt(board, "selectedSquare"));

        Phone.cursorTo("e2");
        Phone.press(Phone.FIRE);
        assertEquals("Move", ((javax.microedition.lcdui.Command) Phone.get(Phone.canvas(), "leftCommand")).getLabel());
        Phone.cursorTo("e5");
        Phone.press(Phone.FIRE);
        // e2-e5 is refused, so e2 still holds 17, a white pawn.
        assertEquals("an illegal move is refused", 17, Phone.piece("e2"));
        assertEquals(0, Phone.getInt(board, "playerSide"));

        Phone.play("e2e4");
        assertEquals(1, Phone.getInt(board, "playerSide"));
        // f7-f5 passes the pawn on e5, so e5-f6 takes en passant.
        Phone.play("d7d5", "e4e5", "f7f5", "e5f6");
        assertEquals("en passant takes f5", 0, Phone.piece("f5"));
        assertEquals(17, Phone.piece("f6"));
        // f1-c4 and g1-f3 empty the squares between king and rook, so e1-g1 castles: king 16+1+5 =
        // 22, rook 16+1+3 = 20.
        Phone.play("b8c6", "f1c4", "g8h6", "g1f3", "e7e6", "e1g1");
        assertEquals("castled: king", 22, Phone.piece("g1"));
        assertEquals("castled: rook", 20, Phone.piece("f1"));
        Phone.play("c8d7", "f6g7", "d8e7", "g7h8");
        assertEquals("promotion menu", 3, Phone.getInt(board, "screenMode"));
        // Three DOWNs reach the menu's fourth entry; a white knight is 16+1+1 = 18.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("promoted to a knight", 18, Phone.piece("h8"));
        assertEquals(0, Phone.getInt(board, "screenMode"));
    }

    @Test
    public void optionsShowLegalTargetsAndTheLastMove()
    {
        Object board = Phone.screen();
        Phone.set("BoardCanvas", "vibrationOn", true);
        Phone.set("BoardCanvas", "soundOn", true);
        // Each side moves its a-pawn one square, so the side to move is the same afterwards.
        for (int turn = 0; turn < 2; turn++)
        {
            boolean white = Phone.getInt(board, "playerSide") == 0;
            Phone.cursorTo(white ? "a2" : "a7");
            Phone.press(Phone.FIRE);
            // legalMoveMask reads -1 until the targets are computed.
            Phone.await("targets computed", () -> (Long) Phone.get(board, "legalMoveMask") != -1L);
            assertEquals(white ? Phone.bits("a3", "a4") : Phone.bits("a6", "a5"), Phone.get(board, "legalMoveMask"));
            Phone.cursorTo(white ? "a3" : "a6");
            Phone.press(Phone.FIRE);
            assertEquals(white ? Phone.bits("a2", "a3") : Phone.bits("a7", "a6"), Phone.get(board, "highlightMask"));
        }
    }

    @Test
    public void whiteChecksAndTheKingsSquareFlashes()
    {
        Object board = Phone.screen();
        // Only the engine's board takes this position: kings on e1 and e8, a white rook on a1, no
        // castling or en passant.
        Phone.setPosition(Phone.get(Phone.get("BoardCanvas", "engine"), "board"), "4k3/8/8/8/8/8/8/R3K3 w - -");
        Phone.call(board, "refreshBoard");
        Phone.play("a1a8");
        Object flash = Phone.get(board, "clockBlink");
        assertTrue("the flash runs", (Boolean) Phone.call(flash, "isRunning"));
        int square = Phone.getInt(board, "squareSize");
        // e8 is square 60, and 60 & 7 = 4 gives its column.
        assertEquals("over e8", 4 * square, Phone.getInt(board, "cursorX"));
        assertEquals(0, Phone.getInt(board, "cursorY"));
        Phone.await("the flash ends", () -> !(Boolean) Phone.call(flash, "isRunning"));
        assertEquals(0, Phone.getInt("BoardCanvas", "messageKind"));
    }
}
