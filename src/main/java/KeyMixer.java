/*
 * Builds an int hash key for a BitPosition by XORing fixed random values for each occupied square,
 * plus values for the enPassantSquares entry, the side to move and castleRights. It also keeps a
 * 128-slot direct-mapped cache of search results under those keys. initKeys must run first to fill
 * the tables, and because the Random is seeded with a constant, the same keys come out on every
 * run. setContext binds the position and writes its key into hashHistory at historyIndex; store
 * and lookup read that slot, so it must be current. readCount and missCount tally lookup calls and
 * misses.
 */
import java.util.Random;

public class KeyMixer
{
    /**
     * Position that computeKey, store and lookup read.
     */
    private static BitPosition state;
    private static Random rng = new Random(564L);
    /**
     * One table per square code handled in computeKey, each indexed by square 0..63.
     */
    private static int[] keyTable17 = new int[64];
    private static int[] keyTable18 = new int[64];
    private static int[] keyTable19 = new int[64];
    private static int[] keyTable20 = new int[64];
    private static int[] keyTable21 = new int[64];
    private static int[] keyTable22 = new int[64];
    private static int[] keyTable33 = new int[64];
    private static int[] keyTable34 = new int[64];
    private static int[] keyTable35 = new int[64];
    private static int[] keyTable36 = new int[64];
    private static int[] keyTable37 = new int[64];
    private static int[] keyTable38 = new int[64];
    private static int[] extraKeys = new int[64];
    private static int baseKey;
    private static int[] finalKeys = new int[32];
    public static long readCount = 0L;
    public static long missCount = 0L;
    /**
     * The slot index is key & 127, so this length has to stay a power of two.
     */
    private static CacheSlot[] cache = new CacheSlot[128];

    public static void initKeys()
    {
        for (int index = 0; index < 64; index++)
        {
            keyTable17[index] = nextRandomInt();
            keyTable18[index] = nextRandomInt();
            keyTable19[index] = nextRandomInt();
            keyTable20[index] = nextRandomInt();
            keyTable21[index] = nextRandomInt();
            keyTable22[index] = nextRandomInt();
            keyTable33[index] = nextRandomInt();
            keyTable34[index] = nextRandomInt();
            keyTable35[index] = nextRandomInt();
            keyTable36[index] = nextRandomInt();
            keyTable37[index] = nextRandomInt();
            keyTable38[index] = nextRandomInt();
            extraKeys[index] = nextRandomInt();
        }

        for (int index = 0; index < 32; index++)
        {
            finalKeys[index] = nextRandomInt();
        }

        baseKey = nextRandomInt();
    }

    public static void setContext(BitPosition position)
    {
        state = position;

        // Null unbinds the position and drops every cached slot.
        if (state == null)
        {
            for (int i = 0; i < cache.length; i++)
            {
                cache[i] = null;
            }

            return;
        }

        state.hashHistory[state.historyIndex] = computeKey();
    }

    /**
     * Only codes 17 to 22 and 33 to 38 change the key; zero and any other code leave it as it is.
     * Because XOR is order-free, the key depends only on which code sits on which square.
     */
    public static int computeKey()
    {
        int key = 0;

        for (int square = 0; square < 64; square++)
        {
            if (state.squareState[square] != 0)
            {
                switch (state.squareState[square])
                {
                    case 17:
                        key ^= keyTable17[square];
                        break;

                    case 18:
                        key ^= keyTable18[square];
                        break;

                    case 19:
                        key ^= keyTable19[square];
                        break;

                    case 20:
                        key ^= keyTable20[square];
                        break;

                    case 21:
                        key ^= keyTable21[square];
                        break;

                    case 22:
                        key ^= keyTable22[square];
                        break;

                    case 33:
                        key ^= keyTable33[square];
                        break;

                    case 34:
                        key ^= keyTable34[square];
                        break;

                    case 35:
                        key ^= keyTable35[square];
                        break;

                    case 36:
                        key ^= keyTable36[square];
                        break;

                    case 37:
                        key ^= keyTable37[square];
                        break;

                    case 38:
                        key ^= keyTable38[square];
                }
            }
        }

        if (state.enPassantSquares[state.enPassantIndex] != 0)
        {
            // The enPassantSquares value must lie in 0..63 to index extraKeys.
            key ^= extraKeys[state.enPassantSquares[state.enPassantIndex]];
        }

        // Side 0 is marked by XORing in baseKey; any other value leaves the key unchanged.
        if (state.sideToMove == 0)
        {
            key ^= baseKey;
        }

        // The castleRights value must lie in 0..31, the length of finalKeys.
        key ^= finalKeys[state.castleRights[state.moveIndex]];
        return key;
    }

    /**
     * Always overwrites the slot that the current key maps to, whatever depth it held, and reuses
     * the CacheSlot object when one is there. The whole key goes into tag so lookup can tell
     * colliding positions apart.
     */
    static void store(int move, int depth, int ply, int score, int kind)
    {
        // Scores beyond +/-30000 are shifted by the ply before being cached
        if (kind == 1)
        {
            // Example: 30500 stored at ply 4 becomes 30504, and lookup at ply 6 reads it back as
            // 30498.
            if (score > 30000)
            {
                score += ply;
            }
            else if (score < -30000)
            {
                score -= ply;
            }
        }

        int key = state.hashHistory[state.historyIndex];
        // The low seven bits pick the slot: 0x1234ABCD & 127 is 77.
        int index = key & cache.length - 1;

        if (cache[index] == null)
        {
            cache[index] = new CacheSlot();
        }

        CacheSlot slot = cache[index];
        slot.tag = key;
        slot.move = move;
        // The cast keeps the score only within -32768..32767.
        slot.score = (short)score;
        // getDepth recovers the depth only in 0..1023, and getKind recovers the kind only in 0..3.
        slot.setFlags(depth, kind);
        cache[index] = slot;
    }

    /**
     * Returns 0 when the cached score settles the probe and places it in bounds.col, and 1
     * otherwise, counting the miss. On any tag match the slot's move goes to hashMoves[ply]
     * even when the depth is too shallow; on a tag miss that entry is set to 0.
     */
    static int lookup(int depth, int ply, Point bounds)
    {
        ++readCount;
        // The int key widens to long with its sign, and slot.tag widens the same way in the
        // comparison below, so equal ints still match.
        long key = state.hashHistory[state.historyIndex];
        int index = (int)(key & (cache.length - 1));
        CacheSlot slot = cache[index];

        if (slot != null && slot.tag == key)
        {
            state.hashMoves[ply] = slot.move;
            int score = slot.score;
            int kind = slot.getKind();

            // A shallower entry still supplies its move but never its score.
            if (slot.getDepth() >= depth)
            {
                switch (kind)
                {
                    // Kind 1 is used as the score outright, after undoing the ply shift made in
                    // store.
                    case 1:
                        if (score > 30000)
                        {
                            score -= ply;
                        }
                        else if (score < -30000)
                        {
                            score += ply;
                        }

                        bounds.col = score;
                        return 0;

                    // Kind 2 settles the probe when the score reaches bounds.row.
                    case 2:
                        if (score >= bounds.row)
                        {
                            bounds.col = score;
                            return 0;
                        }

                        break;

                    // Kind 3 settles the probe when the score is at most bounds.col; any other
                    // kind falls through to a miss.
                    case 3:
                        if (score <= bounds.col)
                        {
                            bounds.col = score;
                            return 0;
                        }
                }
            }

            ++missCount;
            return 1;
        }
        else
        {
            state.hashMoves[ply] = 0;
            ++missCount;
            return 1;
        }
    }

    static int nextRandomInt()
    {
        return rng.nextInt();
    }

    static long nextPositiveLong()
    {
        // Negative draws are negated before being returned.
        long value = rng.nextLong();
        return value < 0L ? -value : value;
    }
}
