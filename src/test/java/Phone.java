import static org.junit.Assert.fail;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChessMIDlet headless in MicroEmulator, once per test JVM, and reaches the running game's
 * classes (loaded by the emulator's MIDlet class loader) by reflection.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The soft keys as GameCanvas.commandAction passes them on. */
    static final int SOFT_LEFT = -9876, SOFT_RIGHT = -9877;

    static MIDlet midlet;
    static ClassLoader loader;

    /** Starts the MIDlet; it shows the loading screen. */
    static synchronized void boot()
    {
        if (midlet != null) return;
        Headless.main(new String[] {"ChessMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start()
    {
        boot();
        await("main menu", () -> screen() != null && type("GameScreen").isInstance(screen()) && menuState() == 1);
    }

    static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** owner is a class name (static field) or an object. */
    static Object get(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner instanceof String ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object owner, String name)
    {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value)
    {
        try
        {
            field(owner, name).set(owner instanceof String ? null : owner, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count; owner as in get. */
    static Object call(Object owner, String name, Object... args)
    {
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(owner instanceof String ? null : owner, args);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object canvas()
    {
        return call("GameCanvas", "getInstance");
    }

    static Object screen()
    {
        return call(canvas(), "getCurrentScreen");
    }

    static int menuState()
    {
        return getInt(screen(), "state");
    }

    /** Presses and releases a key, as the host does, and lets the game's loop take it. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            call(canvas(), "keyPressed", key);
            call(canvas(), "keyReleased", key);
            // A repeat event, which no screen handles, follows the key through the game's queue:
            // once it is taken, the key has been handled. A change of screen drops the queue, so
            // a second one follows.
            for (int i = 0; i < 2; i++)
            {
                call(canvas(), "keyRepeated", 0);
                await("key taken", () -> ((java.util.Vector<?>) get(canvas(), "pendingEvents")).isEmpty());
            }
        }
    }

    /** The square of a name such as "e2": a1 = 0 ... h8 = 63. */
    static int square(String name)
    {
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    static long bits(String... names)
    {
        long mask = 0;
        for (String name : names) mask |= 1L << square(name);
        return mask;
    }

    /** Moves the board's cursor with the arrow keys to the named square. */
    static void cursorTo(String name)
    {
        int target = square(name);
        Object board = screen();
        int flip = (Boolean) get(board, "boardFlipped") ? -1 : 1;
        for (int cursor; (cursor = getInt(board, "cursorSquare")) != target; )
        {
            int rankStep = Integer.signum((target >> 3) - (cursor >> 3)) * flip;
            int fileStep = Integer.signum((target & 7) - (cursor & 7)) * flip;
            press(rankStep > 0 ? UP : rankStep < 0 ? DOWN : fileStep > 0 ? RIGHT : LEFT);
        }
    }

    /** Plays moves such as "e2e4" on the board with the cursor and FIRE. */
    static void play(String... moves)
    {
        for (String move : moves)
        {
            cursorTo(move.substring(0, 2));
            press(FIRE);
            cursorTo(move.substring(2, 4));
            press(FIRE);
        }
    }

    /** The piece code on the named square of the running game's board. */
    static int piece(String name)
    {
        return ((byte[]) get(screen(), "board"))[square(name)];
    }

    /**
     * Sets a BitPosition to a FEN position (pieces, side, castling, en passant), as the engine
     * has no parser of its own.
     */
    static void setPosition(Object board, String fen)
    {
        String[] part = fen.split(" ");
        byte[] squares = (byte[]) get(board, "squareState");
        java.util.Arrays.fill(squares, (byte) 0);
        int rank = 7, file = 0;
        for (char c : part[0].toCharArray())
        {
            if (c == '/') { rank--; file = 0; }
            else if (Character.isDigit(c)) file += c - '0';
            else squares[rank * 8 + file++] = (byte) ((Character.isUpperCase(c) ? 16 : 32) + 1 + "pnbrqk".indexOf(Character.toLowerCase(c)));
        }
        set(board, "sideToMove", part[1].equals("w") ? 0 : 1);
        int rights = 0;
        for (char c : part[2].toCharArray()) rights |= c == 'K' ? 1 : c == 'Q' ? 2 : c == 'k' ? 4 : c == 'q' ? 8 : 0;
        ((byte[]) get(board, "castleRights"))[getInt(board, "moveIndex")] = (byte) rights;
        int passed = part[3].equals("-") ? 0 : square(part[3]);
        ((byte[]) get(board, "enPassantSquares"))[getInt(board, "enPassantIndex")] = (byte) passed;
        call(board, "recomputeMasks");
        call("KeyMixer", "setContext", board);
    }

    /** Waits until the thread is in that state (BLOCKED or WAITING) on the monitor of lock. */
    static void awaitOn(Thread thread, Thread.State state, Object lock)
    {
        await(thread.getName() + " " + state, () ->
        {
            LockInfo on = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
            return thread.getState() == state && on != null && on.getIdentityHashCode() == System.identityHashCode(lock);
        });
    }

    static void await(String what, BooleanSupplier condition)
    {
        await(what, condition, 0);
    }

    /** With a time given, waits that long for the condition and goes on if it is not met. */
    static void await(String what, BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + (millis > 0 ? millis : 30000);
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.getAsBoolean()) return;
            }
            catch (RuntimeException | AssertionError e)
            {
                // not there yet
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        if (millis == 0) fail("timed out waiting for " + what);
    }
}
