import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loads sounds into a shared list of realized media players, each identified by its index in load
 * order, and starts them by that index. loadSound chooses the content type from the file extension
 * and returns -1 on failure. play restarts the current player or switches to another one, which it
 * tracks in currentPlayer. stopAll closes every player and empties the list, so ids returned
 * earlier no longer refer to anything.
 */
public final class SoundManager implements EventHandler {
    private static SoundManager instance = null;
    private Vector players = new Vector(3);
    /**
     * Supplies getResourceAsStream; the leading "/" added in loadSound makes the resource name
     * absolute.
     */
    private final Class resourceClass = new Object().getClass();
    private int currentPlayer = -1;

    public static SoundManager getInstance() {
        if (null == instance) instance = new SoundManager();
        return instance;
    }

    public synchronized int loadSound(String name, int type) {
        int result = -1;
        int usedType;
        // The extension picks the type: .wav gives audio/x-wav, .mid, .midi or .spf give
        // audio/midi, and anything else is treated as a tone sequence.
        if (name.endsWith(".wav")) usedType = 2;
        else if (name.endsWith(".mid") || name.endsWith(".midi") || name.endsWith(".spf")) usedType = 3;
        else usedType = 1;
        String typeName = null;
        switch (usedType) {
            case 1: typeName = "audio/x-tone-seq"; break;
            case 2: typeName = "audio/x-wav"; break;
            case 3: typeName = "audio/midi"; break;
        }
        try {
            Player tempPlayer = Manager.createPlayer(resourceClass.getResourceAsStream("/" + name), typeName);
            tempPlayer.realize();
            players.addElement(tempPlayer);
            result = players.size() -1;
        } catch (MediaException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {}
        // On failure this returns -1, which play ignores.
        return result;
    }

    public synchronized void play(int playerId, int repeatCount) {
        Player tempPlayer = null;
        // playerId must be -1 or a valid index. For any other value elementAt throws, and that
        // exception is not caught here.
        if (playerId >= 0 && players.elementAt(playerId) instanceof Player) tempPlayer = (Player) players.elementAt(playerId);
        if (tempPlayer != null) {
            try {
                // Same id again: only the loop count changes and the player starts again.
                if (currentPlayer == playerId) {
                    tempPlayer.setLoopCount(repeatCount);
                    tempPlayer.start();
                } else if (currentPlayer >= 0) {
                    ((Player) players.elementAt(currentPlayer)).deallocate();
                    tempPlayer.deallocate();
                    currentPlayer = playerId;
                    tempPlayer.setLoopCount(repeatCount);
                    tempPlayer.start();
                } else {
                    currentPlayer = playerId;
                    tempPlayer.setLoopCount(repeatCount);
                    tempPlayer.start();
                }
            } catch (MediaException e) {
            } catch (IllegalStateException e2) {}
        }
    }

    public void stopAll() {
        try {
            for (int i = 0; i < players.size(); i++) {
                if (players.elementAt(i) instanceof Player) ((Player) players.elementAt(i)).close();
            }
            currentPlayer = -1;
        } catch (IllegalStateException e) {}
        // Runs even when a close threw, but in that case currentPlayer is not reset.
        players.removeAllElements();
    }

    public void onEvent(PoolEntry event) {
    }
}
