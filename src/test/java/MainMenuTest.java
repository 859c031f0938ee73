import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 2: the main menu's highlight, its items and the exit question; a key is taken even when it
 * meets the game's loop on its way to wait.
 */
public class MainMenuTest
{
    int selected()
    {
        return Phone.getInt(Phone.get(Phone.screen(), "renderer"), "selectedIndex");
    }

    @Test
    public void highlightWrapsAndOpensItemsAndExitAsksFirst() throws Exception
    {
        Phone.start();
        // The key comes while the loop, with nothing left to tick, is on its way to wait for one.
        Object canvas = Phone.canvas();
        Object lock = Phone.get(canvas, "eventLock");
        Object ticking = Phone.type("CountdownTimer").getConstructors()[0].newInstance(null, 0, 60000L, 1);
        Thread loop = (Thread) Phone.get(canvas, "thread");
        Phone.awaitOn(loop, Thread.State.WAITING, lock);
        Phone.call(ticking, "start");
        Phone.await("the loop ticks", () -> loop.getState() == Thread.State.RUNNABLE);
        synchronized (lock)
        {
            Phone.call(ticking, "cancel");
            Phone.awaitOn(loop, Thread.State.BLOCKED, lock);
            Phone.call(canvas, "keyPressed", Phone.UP);
            Phone.call(canvas, "keyReleased", Phone.UP);
        }
        Phone.await("the key taken", () -> selected() == 5, 3000);
        assertEquals("wraps to the last item", 5, selected());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, selected());
        Phone.press(Phone.FIRE);
        assertEquals("Options", 5, Phone.menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.menuState());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("Statistics", 4, Phone.menuState());
        // The soft key's own box and the new screen are merged into one area to repaint.
        Object dirty = Phone.get("GameCanvas", "clip");
        assertEquals(176, Phone.getInt(dirty, "width"));
        assertEquals(176, Phone.getInt(dirty, "height"));
        Phone.press(Phone.SOFT_LEFT);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("exit question", 8, Phone.menuState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No returns", 1, Phone.menuState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.call(Phone.canvas(), "keyPressed", Phone.SOFT_LEFT);
        Phone.call(Phone.canvas(), "keyReleased", Phone.SOFT_LEFT);
        Phone.await("the MIDlet ends", () -> (Boolean) Phone.get(Phone.canvas(), "stopped"));
        assertTrue("statistics stored", RecordStore.openRecordStore("chessstats", false).getNumRecords() > 0);
    }
}
