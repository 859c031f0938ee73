import static org.junit.Assert.fail;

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
        System.setProperty("java.awt.headless", "true");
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
            await("key taken", () -> ((java.util.Vector<?>) get(canvas(), "pendingEvents")).isEmpty());
        }
    }

    static void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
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
        fail("timed out waiting for " + what);
    }
}
