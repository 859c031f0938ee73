import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 10 and 13: the options are stored with OK, Cancel restores the sound mode; with sound and
 * vibration on, a move plays its cue through the host and the game goes on.
 */
public class OptionsTest
{
    @Test
    public void optionsAreStoredAndSoundCuesPlay() throws Exception
    {
        Phone.start();
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("Options", 5, Phone.menuState());
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, Phone.menuState());
        assertTrue("Show moves", (Boolean) Phone.get("BoardCanvas", "vibrationOn"));
        assertTrue("Last move", (Boolean) Phone.get("BoardCanvas", "soundOn"));
        assertEquals("sound and vibration", 2, Phone.getInt("BoardCanvas", "soundMode"));
        Phone.set("BoardCanvas", "soundMode", 0);
        Phone.call("BoardCanvas", "loadStats", "chessstats");
        assertEquals("stored", 2, Phone.getInt("BoardCanvas", "soundMode"));

        Phone.press(Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.SOFT_RIGHT); // sound mode off, Cancel
        assertEquals("restored", 2, Phone.getInt("BoardCanvas", "soundMode"));

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE); // New game, two players
        Phone.await("the board", () -> Phone.screen().getClass().getName().equals("BoardCanvas"));
        Phone.play("e2e4");
        assertEquals(17, Phone.piece("e4"));
        Object sounds = Phone.call("SoundManager", "getInstance");
        assertEquals("the move's sound", Phone.get(Phone.screen(), "sndPiece"), Phone.get(sounds, "currentPlayer"));
        Phone.play("e7e5");
        assertEquals(33, Phone.piece("e5"));
    }
}
