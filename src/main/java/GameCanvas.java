/*
 * Runs a single full-screen canvas whose own thread drives the game. Key callbacks and soft
 * commands queue pooled key events. The loop in run hands one event at a time to the current
 * Widget, ticks every registered TimeListener with the elapsed clock, and repaints the pending
 * dirty area that setClip records and paint clears. pause and resume switch the loop between
 * working and waiting, and they shift startTime so the clock skips paused spans. start must be
 * called before the canvas is shown, because showNotify and hideNotify call into the midlet it
 * stores.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{
    private ResourceMidlet lifecycle;
    Hashtable properties = new Hashtable();

    /** The screen which processes input events and paints the screen. */
    Widget currentScreen;

    /** A lock that must be held when accessing shared resources used by other threads. */
    Object listenersLock = new Object();
    /**
     * Set by the constructor itself, so getInstance hands back this same object.
     */
    static GameCanvas instance;
    /**
     * TimeListeners ticked on each working pass of run; read and changed only under listenersLock.
     */
    private Vector listeners = new Vector(5);
    int frameDelay = 10;
    /**
     * The dirty area and its flag are shared statics: setClip sets or narrows the area, paint
     * clears the flag, and repaintClip passes the area to repaint.
     */
    private static Rect clip = new Rect();
    private static boolean needsRepaint = false;
    /**
     * FIFO of PoolEntry key events added by enqueue from key callbacks and drained by takeEvent on
     * the loop thread.
     */
    private Vector pendingEvents;
    /**
     * Monitor for takeEvent's wait; wakeWaiters notifies it whenever something that could end that
     * wait changes.
     */
    private Object eventLock;
    public int width;
    public int height;
    private int backgroundColor;
    private Image tileImage;
    public Command leftCommand;
    public Command rightCommand;
    boolean commandsEnabled = false;
    /**
     * getGameAction maps these codes to 2001 and 2010; initCommands replaces the defaults with the
     * codes commandAction sends.
     */
    public int leftKeyCode = -21;
    public int rightKeyCode = -20;
    public boolean flipped = false;
    /**
     * active lets run dispatch and tick; once stopped is set, run leaves its loop for good.
     */
    public boolean active = false;
    private boolean stopped = false;
    private Thread thread;
    /**
     * Base of getElapsedTime. A pausedAt of zero means no pause is pending, so resume restarts the
     * clock instead of shifting it.
     */
    long startTime = 0L;
    long pausedAt = 0L;

    /**
     * Private so the only way in is getInstance. resetClip already records a full-screen dirty
     * area, and the thread is built here but started only by start.
     */
    private GameCanvas()
    {
        instance = this;
        pendingEvents = new Vector();
        eventLock = new Object();
        startTime = System.currentTimeMillis();
        width = super.getWidth();
        height = super.getHeight();
        backgroundColor = 0;
        resetClip();
        thread = new Thread(this);
    }

    void start(ResourceMidlet midlet)
    {
        lifecycle = midlet;
        thread.start();
    }

    protected void showNotify()
    {
        // Setting pausedAt when none is pending sends resume down its shifting branch, so
        // startTime is roughly kept rather than reset and time since construction still counts.
        if (pausedAt == 0L)
        {
            pausedAt = System.currentTimeMillis();
        }

        lifecycle.onCreate();
        resume();
        resetClip();
    }

    protected void hideNotify()
    {
        // Only clears active and leaves pausedAt unchanged, so the clock keeps running while
        // hidden unless pause is also called.
        active = false;
        lifecycle.onDestroy();
    }

    /**
     * pause clears active, stopped is set, and waiters are woken so a thread blocked in takeEvent
     * or parked while paused returns and sees stopped. join is skipped when called on the loop
     * thread, which would otherwise wait on itself.
     */
    void stop()
    {
        pause();
        stopped = true;
        wakeWaiters();

        synchronized (this)
        {
            notify();
        }

        try
        {
            if (thread != null && Thread.currentThread() != thread)
            {
                thread.join();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Synchronized on this, the monitor run waits on while inactive, so notify is legal here and
     * wakes it. Example: started at 1000, paused at 5000, resumed at 9000 gives startTime 9000 -
     * 4000 = 5000, so getElapsedTime still reads 4000 right after resuming.
     */
    public synchronized void resume()
    {
        active = true;

        if (pausedAt != 0L)
        {
            startTime = System.currentTimeMillis() - (pausedAt - startTime);
            pausedAt = 0L;
        }
        else
        {
            startTime = System.currentTimeMillis();
        }

        notify();
    }

    /**
     * run finishes its current pass, then sees active false and waits on this.
     */
    public synchronized void pause()
    {
        active = false;
        pausedAt = System.currentTimeMillis();
    }

    /**
     * The new key codes let getGameAction recognise presses that commandAction forwards.
     */
    public void initCommands()
    {
        // Labels start empty; setCommandLabel swaps in labelled commands of the same type.
        leftCommand = new Command("", Command.OK, 1);
        rightCommand = new Command("", Command.CANCEL, 1);
        commandsEnabled = true;
        leftKeyCode = -9876;
        rightKeyCode = -9877;
        setCommandListener(this);
    }

    /**
     * Turns a soft command into a press and a release of the matching key code; like real keys,
     * both are queued only while active.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == leftCommand)
        {
            keyPressed(leftKeyCode);
            keyReleased(leftKeyCode);
        }
        else if (command == rightCommand)
        {
            keyPressed(rightKeyCode);
            keyReleased(rightKeyCode);
        }
    }

    public void setCommandLabel(Command command, String label)
    {
        // Does nothing until initCommands has run.
        if (commandsEnabled)
        {
            if (command != null)
            {
                this.removeCommand(command);
            }

            Command replacement = null;

            // The new command becomes leftCommand or rightCommand, so later comparisons in
            // commandAction match it.
            if (command == leftCommand)
            {
                replacement = new Command(label, Command.OK, 1);
                leftCommand = replacement;
            }

            if (command == rightCommand)
            {
                replacement = new Command(label, Command.CANCEL, 1);
                rightCommand = replacement;
            }

            this.addCommand(replacement);
            resetClip();
        }
    }

    /**
     * Places a rectangle of the given size at the bottom-right corner, or at the bottom-left when
     * flipped. On a 240 by 320 screen, 40 by 20 unflipped gives x 200, y 300.
     */
    public Rect makeRect(int rectWidth, int rectHeight)
    {
        return flipped ? new Rect(mapX(0), mapY(logicalHeight() - rectHeight), rectWidth, rectHeight) : new Rect(mapX(logicalWidth() - rectWidth), mapY(logicalHeight() - rectHeight), rectWidth, rectHeight);
    }

    /**
     * Mirror of makeRect: bottom-left when unflipped, bottom-right when flipped.
     */
    public Rect makeFlippedRect(int rectWidth, int rectHeight)
    {
        return flipped ? new Rect(mapX(logicalWidth() - rectWidth), mapY(logicalHeight() - rectHeight), rectWidth, rectHeight) : new Rect(mapX(0), mapY(logicalHeight() - rectHeight), rectWidth, rectHeight);
    }

    public long getElapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }

    private void wakeWaiters()
    {
        synchronized (eventLock)
        {
            eventLock.notifyAll();
        }
    }

    /**
     * A size of zero or less falls back to the Canvas's own dimension, and a full repaint follows.
     */
    public void setSize(int newWidth, int newHeight)
    {
        width = newWidth > 0 ? newWidth : getWidth();
        height = newHeight > 0 ? newHeight : getHeight();
        resetClip();
    }

    public int logicalWidth()
    {
        return width;
    }

    public int logicalHeight()
    {
        return height;
    }

    /**
     * Identity mappings that makeRect and makeFlippedRect pass their corners through.
     */
    public int mapX(int x)
    {
        return x;
    }

    public int mapY(int y)
    {
        return y;
    }

    public int screenWidth()
    {
        return width;
    }

    public int screenHeight()
    {
        return height;
    }

    public int getGameAction(int keyCode)
    {
        try
        {
            // Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid
            // key, which becomes -1 here.
            return keyCode == leftKeyCode ? 2001 : (keyCode == rightKeyCode ? 2010 : super.getGameAction(keyCode));
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Vector allows duplicates, so a listener added twice is ticked twice per pass. The wake
     * matters because a non-empty listener list stops takeEvent from blocking.
     */
    public void addListener(TimeListener listener)
    {
        if (listener == null)
        {
            return;
        }

        synchronized (listenersLock)
        {
            listeners.addElement(listener);
        }

        wakeWaiters();
    }

    public void removeListener(TimeListener listener)
    {
        synchronized (listenersLock)
        {
            // Vector removes only the first occurrence of the listener.
            listeners.removeElement(listener);
        }

        wakeWaiters();
    }

    public void setBackground(int color)
    {
        backgroundColor = color;
        resetClip();
    }

    public void run()
    {
        while (!stopped)
        {
            if (active)
            {
                // A working pass handles at most one event, ticks each listener once, then
                // repaints if needed. Any exception skips the rest of that pass, and the loop
                // simply goes on.
                try
                {
                    dispatchNextEvent();

                    // Holding listenersLock here makes addListener and removeListener wait until
                    // the tick round ends.
                    synchronized (listenersLock)
                    {
                        for (int i = 0; i < listeners.size(); i++)
                        {
                            ((TimeListener)listeners.elementAt(i)).onTick(getElapsedTime());
                        }
                    }

                    if (needsRepaint)
                    {
                        repaintClip();
                    }
                }
                catch (Exception e) {}
            }
            else
            {
                try
                {
                    // Waits on this, which resume and stop notify.
                    synchronized (this)
                    {
                        // The loop guards against waking without active or stopped being set.
                        while (!active && !stopped)
                        {
                            wait();
                        }
                    }
                }
                catch (InterruptedException e) {}
            }
        }
    }

    public static GameCanvas getInstance()
    {
        // Creates the canvas lazily on the first call.
        if (instance == null)
        {
            instance = new GameCanvas();
        }

        return instance;
    }

    public Widget getCurrentScreen()
    {
        return currentScreen;
    }

    public void setScreen(Widget screen)
    {
        // Drops keys still queued for the old screen so none of them reach the new one.
        clearEvents();

        if (currentScreen != null)
        {
            detachScreen(currentScreen);
        }

        currentScreen = screen;
        attachScreen(currentScreen);
    }

    private void detachScreen(Widget screen)
    {
        // visible is set only by the Widget constructor, so this check matches the one in
        // attachScreen and each add stays paired with its remove.
        if (screen.isVisible())
        {
            this.removeListener(screen);
        }

        screen.onVisibilityChanged(false);
    }

    private void attachScreen(Widget screen)
    {
        if (screen.isVisible())
        {
            this.addListener(screen);
        }

        screen.onVisibilityChanged(true);
        // A newly attached screen always gets a full repaint.
        resetClip();
    }

    public final void setClip(int x, int y, int clipWidth, int clipHeight)
    {
        // Merge with the pending dirty area if a repaint is already scheduled
        if (needsRepaint)
        {
            clip.intersect(x, y, clipWidth, clipHeight);
        }
        else
        {
            needsRepaint = true;
            clip.set(x, y, clipWidth, clipHeight);
        }

        // Wakes takeEvent so run can do the repaint instead of waiting for a key.
        wakeWaiters();
    }

    public final void resetClip()
    {
        setClip(0, 0, width, height);
    }

    public void paint(Graphics graphics)
    {
        if (currentScreen == null)
        {
            return;
        }

        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // Narrows the recorded dirty area by the platform's clip and draws only inside the result.
        clip.intersect(clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        int color = graphics.getColor();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        // Restoring the colour after the background fill hands the screen the colour it came in
        // with.
        graphics.setColor(color);

        if (tileImage != null)
        {
            // Steps one pixel short of the image size, so neighbouring tiles overlap by one pixel.
            for (int tileX = 0; tileX < width; tileX += tileImage.getWidth() - 1)
            {
                for (int tileY = 0; tileY < height; tileY += tileImage.getHeight() - 1)
                {
                    graphics.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Cleared before the screen paints, so a setClip made during that paint starts a new dirty
        // area instead of narrowing this one.
        needsRepaint = false;

        try
        {
            getCurrentScreen().paint(graphics);
        }
        catch (Exception e) {}
    }

    private void repaintClip()
    {
        if (currentScreen == null)
        {
            return;
        }

        // Trims an area that starts left of or above the screen: x -10 with width 50 becomes x 0
        // with width 40. Nothing is drawn when the trimmed size is zero or less.
        if (clip.x < 0)
        {
            clip.width += clip.x;
            clip.x = 0;

            if (clip.width <= 0)
            {
                return;
            }
        }

        if (clip.y < 0)
        {
            clip.height += clip.y;
            clip.y = 0;

            if (clip.height <= 0)
            {
                return;
            }
        }

        this.repaint(clip.x, clip.y, clip.width, clip.height);
        // Blocks until the requested paint has run.
        this.serviceRepaints();
    }

    private void dispatchNextEvent()
    {
        // Blocks only when there is nothing else to do: no repaint pending, no listener to tick
        // and no stop requested.
        PoolEntry event = takeEvent(!needsRepaint && listeners.isEmpty() && !stopped);

        if (event != null)
        {
            if (currentScreen != null)
            {
                // valueA holds the kind set by keyPressed, keyReleased or keyRepeated, and valueB
                // holds the key code.
                switch (event.valueA)
                {
                    case 1:
                        currentScreen.dispatchPressed(event.valueB);
                        break;

                    case 2:
                        currentScreen.dispatchReleased(event.valueB);
                        break;

                    case 3:
                        currentScreen.dispatchRepeated(event.valueB);
                }
            }

            // Returned to the pool even when no screen is set.
            PoolEntry.recycle(event);
        }
    }

    private final boolean enqueue(PoolEntry event)
    {
        // Key events that arrive while inactive are dropped.
        if (!active)
        {
            return false;
        }
        else
        {
            synchronized (pendingEvents)
            {
                pendingEvents.addElement(event);
            }

            // Woken outside the queue's lock, as takeEvent reads the queue while it holds
            // eventLock.
            wakeWaiters();
            return true;
        }
    }

    private final PoolEntry takeEvent(boolean block)
    {
        // Unlocked emptiness check on the fast path; the actual removal below happens under the
        // queue's lock.
        if (pendingEvents.isEmpty())
        {
            if (!block)
            {
                return null;
            }

            try
            {
                synchronized (eventLock)
                {
                    // Each of these changes notifies under eventLock, so one made since block was
                    // worked out is seen here instead of being missed by the wait.
                    if (pendingEvents.isEmpty() && !needsRepaint && listeners.isEmpty() && !stopped)
                    {
                        eventLock.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }

        PoolEntry event = null;

        synchronized (pendingEvents)
        {
            // Can still be empty after waking, when the wake came from a repaint, listener or stop
            // change, or from clearEvents.
            if (pendingEvents.size() == 0)
            {
                return null;
            }
            else
            {
                event = (PoolEntry)pendingEvents.elementAt(0);
                pendingEvents.removeElementAt(0);
                return event;
            }
        }
    }

    private void clearEvents()
    {
        pendingEvents.removeAllElements();
        wakeWaiters();
    }

    protected void keyPressed(int keyCode)
    {
        // Kinds 1, 2 and 3 here match the cases in dispatchNextEvent.
        enqueue(PoolEntry.obtain(this, 1, keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        enqueue(PoolEntry.obtain(this, 2, keyCode));
    }

    protected void keyRepeated(int keyCode)
    {
        enqueue(PoolEntry.obtain(this, 3, keyCode));
    }
}
