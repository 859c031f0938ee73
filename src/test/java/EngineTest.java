/*
 * Drives the engine by reflection, starting one MIDlet for the whole class. position() swaps in a
 * fresh BitPosition and must run before legalMoves, perft, play or status, since the MoveGenerator
 * and KeyMixer calls take no board and act on the current one. perft builds on legalMoves,
 * generating pseudo-legal moves, filtering them, then applying and undoing each move recursively.
 * The rating test needs no position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine over the /data tables, through the running MIDlet's classes: move generation (perft
 * against published counts), make and unmake, game status, search and rating.
 */
public class EngineTest
{
    /**
     * FEN without move counters: all four castling rights, no en passant square.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -";

    /**
     * Replaced by each position() call, so a test sees only the position it set last.
     */
    Object board;

    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    /** A new BitPosition, which all engine modules then work on, set to the FEN position. */
    void position(String fen)
    {
        try
        {
            board = Phone.type("BitPosition").getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        Phone.setPosition(board, fen);
    }

    int[] legalMoves()
    {
        // The buffer must hold every pseudo-legal move of any position tested.
        int[] moves = new int[256];
        int count = (Integer) Phone.call("MoveGenerator", "generatePseudoLegal", moves);
        // The legal moves are taken as the first count entries of the same array.
        count = (Integer) Phone.call("MoveGenerator", "filterLegal", moves, count);
        return java.util.Arrays.copyOf(moves, count);
    }

    long perft(int depth)
    {
        int[] moves = legalMoves();
        // Leaves at the last ply are counted without playing them; depth must be at least 1, since
        // lower values never reach this return.
        if (depth == 1) return moves.length;
        long leaves = 0;
        for (int move : moves)
        {
            Phone.call("MoveGenerator", "applyMove", move);
            leaves += perft(depth - 1);
            // Undoing with the same move value must restore the exact parent position, or every
            // later sibling is counted from a wrong board.
            Phone.call("MoveGenerator", "undoMove", move);
        }
        return leaves;
    }

    /** Plays moves given as from-to squares, e.g. "e2e4", through encodeMove and applyMove. */
    void play(String... moves)
    {
        for (String m : moves)
        {
            // For "e2e4": from = (2 - 1) * 8 + 4 = 12, to = 3 * 8 + 4 = 28.
            int from = (m.charAt(1) - '1') * 8 + m.charAt(0) - 'a';
            int to = (m.charAt(3) - '1') * 8 + m.charAt(2) - 'a';
            // A result of 0 means the move is not legal, which the castling test also relies on.
            int move = (Integer) Phone.call(board, "encodeMove", from, to, 0);
            assertNotEquals("legal: " + m, 0, move);
            Phone.call("MoveGenerator", "applyMove", move);
        }
    }

    int status()
    {
        return (Integer) Phone.call(board, "gameStatus");
    }

    @Test
    public void perftFromTheStartPosition()
    {
        position(START);
        long[] expected = {20, 400, 8902, 197281};
        for (int depth = 1; depth <= 4; depth++)
            assertEquals("depth " + depth, expected[depth - 1], perft(depth));
    }

    @Test
    public void castlingEnPassantAndPromotionAreGeneratedAndUndoneExactly()
    {
        Object[][] cases = {
            {"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -", new long[] {48, 2039, 97862}},
            {"8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - -", new long[] {14, 191, 2812}},
            {"r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq -", new long[] {6, 264, 9467}},
            {"rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ -", new long[] {44, 1486, 62379}},
        };
        for (Object[] c : cases)
        {
            position((String) c[0]);
            // Snapshots taken before the perft runs; after every depth the squares, occupancy and
            // key must match again, so any state an undo leaves behind fails the case.
            byte[] before = ((byte[]) Phone.get(board, "squareState")).clone();
            long occupied = (Long) Phone.get(board, "occupied");
            int key = (Integer) Phone.call("KeyMixer", "computeKey");
            long[] expected = (long[]) c[1];
            for (int depth = 1; depth <= expected.length; depth++)
                assertEquals(c[0] + " depth " + depth, expected[depth - 1], perft(depth));
            assertArrayEquals(before, (byte[]) Phone.get(board, "squareState"));
            assertEquals(occupied, Phone.get(board, "occupied"));
            assertEquals(key, Phone.call("KeyMixer", "computeKey"));
        }
    }

    @Test
    public void castlingIsRefusedThroughAnAttackedSquare()
    {
        // The black rook on f2 covers f1: white may castle long only.
        position("4k3/8/8/8/8/8/5r2/R3K2R w KQ -");
        // Squares: e1 = 4, g1 = 6, c1 = 2; for Black, e8 = 60, c8 = 58, g8 = 62.
        assertEquals(0, Phone.call(board, "encodeMove", 4, 6, 0));
        assertNotEquals(0, Phone.call(board, "encodeMove", 4, 2, 0));
        // The white bishop on g5 covers d8: black may castle short only.
        position("r3k2r/8/8/6B1/8/8/8/4K3 b kq -");
        assertEquals(0, Phone.call(board, "encodeMove", 60, 58, 0));
        assertNotEquals(0, Phone.call(board, "encodeMove", 60, 62, 0));
    }

    @Test
    public void gameStatusReportsMateStalemateAndDraws()
    {
        position(START);
        assertEquals(0, status());
        play("f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals("white is mated", 2, status());

        position("7k/5Q2/6K1/8/8/8/8/8 b - -");
        assertEquals("stalemate", 3, status());

        position(START);
        // The start position recurs after the fourth ply; the eighth ply, f6g8, brings it back a
        // third time.
        play("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        assertEquals(0, status());
        play("f6g8");
        assertEquals("third repetition", 4, status());

        position("4k3/8/8/8/8/8/8/R3K3 w - -");
        ((byte[]) Phone.get(board, "halfmoveClocks"))[Phone.getInt(board, "halfmoveIndex")] = 99;
        play("a1a2");
        assertEquals("fifty moves", 5, status());

        position("4k3/8/8/8/8/8/3r4/4K3 w - -");
        // The king takes the rook, leaving bare kings.
        play("e1d2");
        assertEquals("only the kings", 6, status());
    }

    @Test
    public void searchFindsAMateInOne()
    {
        position("6k1/5ppp/8/8/8/8/8/R5K1 w - -");
        Phone.set("MoveSearch", "maxCost", 3 * 12);
        Phone.set("MoveSearch", "timeBudget", 100000L);
        Phone.set("MoveSearch", "overrideTime", 0L);
        int phase = 0;
        // stepSearch runs in phases: each call gets the phase the last one returned, and 0 marks
        // the end.
        do phase = (Integer) Phone.call("MoveSearch", "stepSearch", phase); while (phase != 0);
        int best = ((int[][]) Phone.get(board, "moveTable"))[0][0];
        // The low 12 bits hold from * 64 + to: a1 = 0, a8 = 56.
        assertEquals("a1a8", 0 * 64 + 56, best & 0xFFF);
    }

    @Test
    public void ratingRisesOnAWinAndFallsOnALoss()
    {
        assertTrue((Integer) Phone.call("BoardCanvas", "computeScore", 1500L, 1500L, 100) > 1500);
        assertTrue((Integer) Phone.call("BoardCanvas", "computeScore", 1500L, 1500L, 0) < 1500);
        // Between equal ratings, a score of 50 leaves the rating unchanged.
        assertEquals(1500, Phone.call("BoardCanvas", "computeScore", 1500L, 1500L, 50));
        // Beating a much weaker player gains less than beating an equal one.
        assertTrue((Integer) Phone.call("BoardCanvas", "computeScore", 1500L, 1000L, 100)
            < (Integer) Phone.call("BoardCanvas", "computeScore", 1500L, 1500L, 100));
    }
}
