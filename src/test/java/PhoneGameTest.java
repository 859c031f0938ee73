import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 3: a new rated game against the phone. Its first reply comes from GameEngine.chooseMove, the
 * next from its search, which goes deeper at a higher level; a new game over a saved rated one
 * counts that one as lost.
 */
public class PhoneGameTest
{
    /** From the settings screen (state 9): picks the level and starts a rated game as White. */
    static Object startAtLevel(int level)
    {
        assertEquals(9, Phone.menuState());
        for (int i = 0; i < level; i++) Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE);
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        assertEquals("the phone plays Black", 1, Phone.getInt("BoardCanvas", "gameMode"));
        return Phone.screen();
    }

    /** Plays a move and waits for the phone's reply; returns the reply's squares as a mask. */
    static long reply(Object board, String move)
    {
        Phone.play(move);
        Phone.await("the phone's reply", () -> Phone.getInt(board, "playerSide") == 0 && !(Boolean) Phone.get(board, "aiThinking"));
        return (Long) Phone.get(board, "highlightMask");
    }

    @Test
    public void phoneAnswersEveryMoveAndSearchesDeeperAtAHigherLevel()
    {
        Phone.start();
        Phone.press(Phone.FIRE, Phone.FIRE); // New game, against the phone
        Object board = startAtLevel(0);
        // The replies chooseMove picks from after e2-e4.
        long[] book = {Phone.bits("e7", "e5"), Phone.bits("d7", "d5"), Phone.bits("c7", "c5"), Phone.bits("e7", "e6"), Phone.bits("g8", "f6")};
        long first = reply(board, "e2e4");
        assertTrue("book reply", Arrays.stream(book).anyMatch(m -> m == first));
        reply(board, "d2d4");
        assertEquals("white to move", 0, Phone.getInt(board, "playerSide"));
        int easyDepth = Phone.getInt("MoveSearch", "costSoFar");

        // Save and exit, then a new game at Medium: the saved rated game is deleted, as a loss.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        assertEquals(1, Phone.menuState());
        Phone.press(Phone.FIRE);
        assertEquals("a game is saved", 2, Phone.menuState());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.getInt("BoardCanvas", "lossCount"));
        assertTrue(Phone.getInt("BoardCanvas", "rating") < 1200);
        Phone.press(Phone.FIRE);
        board = startAtLevel(1);
        reply(board, "e2e4");
        reply(board, "d2d4");
        assertNotEquals(0, Phone.piece("d4"));
        assertTrue("deeper: " + Phone.getInt("MoveSearch", "costSoFar") + " > " + easyDepth,
            Phone.getInt("MoveSearch", "costSoFar") > easyDepth);
    }
}
