import java.util.Vector;

/**
 * Recycles small event records that hold a payload and two ints. obtain takes the most recently
 * recycled entry and overwrites all three fields, or allocates a new one when the pool is empty.
 * recycle returns an entry to the pool and ignores null. Both methods lock the class, so threads
 * can share the pool.
 */
public final class PoolEntry {
    private static Vector pool = new Vector();
    public Object payload;
    public int valueA;
    public int valueB;

    protected PoolEntry(Object payload, int valueA, int valueB) {
        this.payload = payload;
        this.valueA = valueA;
        this.valueB = valueB;
    }

    public static synchronized PoolEntry obtain (Object payload, int valueA, int valueB) {
        PoolEntry result;
        if (pool.size() > 0) {
            result = (PoolEntry) pool.elementAt(pool.size()-1);
            pool.removeElementAt(pool.size() -1);
            result.payload = payload;
            result.valueA = valueA;
            result.valueB = valueB;
        } else {
            result = new PoolEntry (payload, valueA, valueB);
        }
        return result;
    }

    public static synchronized void recycle(PoolEntry entry) {
        if (entry != null) pool.addElement(entry);
    }
}
