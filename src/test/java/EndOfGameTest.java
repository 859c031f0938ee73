import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Jobs 8 and 9: a rated game against the phone ends in checkmate; the message box shows, the
 * phone makes no move after it, statistics and rating are updated and stored, and a key leaves
 * to the statistics screen.
 */
public class EndOfGameTest
{
    @Test
    public void mateEndsARatedGameAndTheStatisticsShowIt()
    {
        Phone.start();
        Phone.press(Phone.FIRE, Phone.FIRE); // New game, against the phone
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT); // Rated: Yes
        Phone.press(Phone.FIRE);
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        Object board = Phone.screen();
        assertTrue((Boolean) Phone.get("BoardCanvas", "resumeAvailable"));
        int rating = Phone.getInt("BoardCanvas", "rating");

        Object engine = Phone.get("BoardCanvas", "engine");
        Phone.setPosition(Phone.get(engine, "board"), "6k1/5ppp/8/8/8/8/8/R5K1 w - -");
        Phone.call(board, "refreshBoard");
        Phone.play("a1a8");
        assertEquals("white wins", 1, Phone.getInt("BoardCanvas", "messageKind"));
        Phone.await("the phone would move by now", () -> false, 1000);
        assertEquals("no move after mate", 1, Phone.getInt(Phone.get(engine, "board"), "historyLength"));
        assertEquals("black is still to move", 1, Phone.getInt(board, "playerSide"));
        assertEquals(1, Phone.getInt("BoardCanvas", "winCount"));
        assertEquals(1, Phone.getInt("BoardCanvas", "gamesPlayed"));
        assertTrue("rating rose", Phone.getInt("BoardCanvas", "rating") > rating);

        Phone.press(Phone.FIRE);
        Phone.await("statistics", () -> Phone.screen().getClass().getName().equals("GameScreen") && Phone.menuState() == 4);
        Phone.call(Phone.screen(), "buildStatsText");
        assertEquals("Wins: 1", ((Vector<?>) Phone.get(Phone.screen(), "statsLines")).elementAt(1));
    }
}
