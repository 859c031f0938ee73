import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Jobs 7 and 12: Continue with no saved game goes to the game type; a game saved on leaving the
 * board comes back with its moves, level and sides; leaving the MIDlet from the host, after it
 * hid the canvas, saves the game on the board and the statistics.
 */
public class ContinueTest
{
    Object board;

    void awaitReply()
    {
        Phone.await("the phone's move", () -> Phone.getInt(board, "playerSide") == 1 && !(Boolean) Phone.get(board, "aiThinking"));
    }

    @Test
    public void savedGameComesBackAndLeavingTheMidletSavesIt() throws Exception
    {
        Phone.start();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("nothing to continue", 10, Phone.menuState());

        // Against the phone, Medium, as Black: the phone opens.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        board = Phone.screen();
        assertTrue("Black plays up the board", (Boolean) Phone.get(board, "boardFlipped"));
        awaitReply();
        Phone.play("b8c6");
        awaitReply();
        byte[] position = ((byte[]) Phone.get(board, "board")).clone();

        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE); // Save and exit
        assertEquals(1, Phone.menuState());
        Phone.call("BoardCanvas", "setDifficulty", 0);
        Phone.press(Phone.DOWN, Phone.FIRE); // Continue
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        board = Phone.screen();
        assertArrayEquals(position, (byte[]) Phone.get(board, "board"));
        assertEquals("the phone plays White", 0, Phone.getInt("BoardCanvas", "gameMode"));
        assertEquals("Medium", 1, Phone.call("BoardCanvas", "getDifficulty"));
        assertTrue((Boolean) Phone.get(board, "boardFlipped"));

        // The phone saves after each of its moves; a take back is saved only on leaving.
        Phone.play("g8f6");
        awaitReply();
        Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
        int moves = Phone.getInt(Phone.get(Phone.get("BoardCanvas", "engine"), "board"), "historyLength");
        assertEquals(3, moves);
        // The host hides the canvas before it ends the MIDlet: the paused loop lets it end.
        Object canvas = Phone.canvas();
        Phone.call(canvas, "hideNotify");
        Phone.call(canvas, "resetClip");
        Phone.awaitOn((Thread) Phone.get(canvas, "thread"), Thread.State.WAITING, canvas);
        Thread leave = new Thread(() ->
        {
            try
            {
                MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        leave.setDaemon(true);
        leave.start();
        leave.join(10000);
        assertFalse("destroyApp returns", leave.isAlive());
        RecordStore game = RecordStore.openRecordStore("chessgame", false);
        byte[] saved = game.getRecord(game.getNextRecordID() - 2);
        assertEquals("every move is saved", moves, saved[0]);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(game.getRecord(game.getNextRecordID() - 1)));
        settings.skipBytes(12);
        assertEquals("game mode", 0, settings.readInt());
        assertTrue(RecordStore.openRecordStore("chessstats", false).getNumRecords() > 0);
    }
}
