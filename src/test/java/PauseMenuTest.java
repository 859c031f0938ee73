import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: the pause menu of an unrated game against the phone: take back (with the phone's reply,
 * while the phone thinks and as its search ends), flip the board, resign after its question while
 * the phone thinks.
 */
public class PauseMenuTest
{
    Object board;

    void awaitReply()
    {
        Phone.await("the phone's reply", () -> Phone.getInt(board, "playerSide") == 0 && !(Boolean) Phone.get(board, "aiThinking"));
    }

    int moves()
    {
        return Phone.getInt(Phone.get(Phone.get("BoardCanvas", "engine"), "board"), "historyLength");
    }

    @Test
    public void takeBackFlipAndResign() throws Exception
    {
        Phone.start();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // New game, against the phone, Easy
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        board = Phone.screen();
        Phone.play("e2e4");
        awaitReply();
        assertEquals(2, moves());

        // While the phone thinks (at Hard it takes its time), take back stops the search and
        // takes back the move it was answering.
        Phone.call("BoardCanvas", "setDifficulty", 2);
        Phone.play("d2d4");
        Phone.await("the phone thinks", () -> (Boolean) Phone.get(board, "aiThinking"));
        Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
        awaitReply();
        assertEquals(2, moves());
        assertEquals(17, Phone.piece("d2"));

        Phone.press(Phone.SOFT_RIGHT, Phone.FIRE); // Take back
        assertEquals("the phone's reply is taken back too", 0, moves());
        assertEquals(17, Phone.piece("e2"));

        // A take back asked for just as the phone's search ends takes back its move too. The
        // phone's move cue waits on the sound manager, after the move is played.
        Phone.call("BoardCanvas", "setDifficulty", 1);
        Object sound = Phone.call("SoundManager", "getInstance");
        Thread takeBack = new Thread(() -> Phone.call(board, "updateAfterMove"));
        Phone.play("e2e4");
        synchronized (sound)
        {
            Phone.await("the search", () -> Phone.get(board, "worker") != null && ((Thread) Phone.get(board, "worker")).isAlive());
            Phone.awaitOn((Thread) Phone.get(board, "worker"), Thread.State.BLOCKED, sound);
            takeBack.start();
            Phone.await("the take back", () -> takeBack.getState() == Thread.State.BLOCKED || !takeBack.isAlive());
        }
        takeBack.join();
        awaitReply();
        assertFalse("no take back left for the next move", (Boolean) Phone.get(board, "pendingRecalc"));
        assertEquals(0, moves());

        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Flip board
        assertTrue((Boolean) Phone.get(board, "boardFlipped"));
        assertEquals(0, Phone.getInt(board, "screenMode"));

        // Resignation while the phone thinks: it makes no move after it.
        Phone.call("BoardCanvas", "setDifficulty", 2);
        Phone.play("e2e4");
        Phone.await("the phone thinks", () -> (Boolean) Phone.get(board, "aiThinking"));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE); // Resign: the question
        assertEquals(4, Phone.getInt(board, "screenMode"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No returns to the menu", 1, Phone.getInt(board, "screenMode"));
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("resigned", 7, Phone.getInt("BoardCanvas", "messageKind"));
        Phone.await("the search stopped", () -> !(Boolean) Phone.get(board, "aiThinking"));
        assertEquals("no move after the resignation", 1, moves());
        assertEquals(1, Phone.getInt("BoardCanvas", "lossCount"));
        assertEquals("unrated", 1200, Phone.getInt("BoardCanvas", "rating"));
    }
}
