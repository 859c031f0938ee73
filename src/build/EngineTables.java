import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Build step: computes the engine tables and writes them as the "/data" resource, in the order
 * BitPosition.loadTables, MoveSearch.loadPieceTables and BoardCanvas.loadAssets read them.
 * Squares run a1 = 0 ... h8 = 63; sq >> 3 is the rank and sq & 7 the file. Tables that nothing
 * reads are written as zeros. Usage: java EngineTables.java outputDirectory
 */
public class EngineTables
{
    static DataOutputStream out;

    public static void main(String[] args) throws IOException
    {
        new File(args[0]).mkdirs();
        out = new DataOutputStream(new FileOutputStream(new File(args[0], "data")));
        byte[] diagonalSquares = new byte[64], antiDiagonalSquares = new byte[64];
        byte[] diagonalShifts = new byte[64], antiDiagonalShifts = new byte[64];
        byte[] diagonalFiles = new byte[64], antiDiagonalFiles = new byte[64];
        for (int sq = 0; sq < 64; sq++)
        {
            int r = sq >> 3, f = sq & 7;
            // Rotated boards: the a1-h8 diagonal with rank - file = k lies in row k & 7 of
            // occupiedDiagonals, the a8-h1 diagonal with rank + file = k in row k & 7 of
            // occupiedAntiDiagonals, each square at the column of its file. The index starts at
            // column 1 of that row.
            diagonalSquares[sq] = (byte) (((r - f) & 7) * 8 + f);
            antiDiagonalSquares[sq] = (byte) (((r + f) & 7) * 8 + f);
            diagonalShifts[sq] = (byte) (((r - f) & 7) * 8 + 1);
            antiDiagonalShifts[sq] = (byte) (((r + f) & 7) * 8 + 1);
            diagonalFiles[sq] = (byte) f;
            antiDiagonalFiles[sq] = (byte) f;
        }
        out.write(diagonalSquares);
        out.write(antiDiagonalSquares);
        out.write(diagonalShifts);
        out.write(antiDiagonalShifts);
        out.write(new byte[64]); // colorBytes, unused
        out.write(new byte[64]); // rankBytes, unused
        out.write(diagonalFiles);
        out.write(antiDiagonalFiles);

        for (int sq = 0; sq < 64; sq++)
        {
            int r = sq >> 3, f = sq & 7;
            out.writeLong(steps(r, f, new int[][] {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}})); // knight
            out.writeLong(steps(r, f, new int[][] {{-1, -1}, {-1, 1}})); // side 1 pawn captures
            out.writeLong(steps(r, f, new int[][] {{1, -1}, {1, 1}})); // side 0 pawn captures
            out.writeLong(steps(r, f, new int[][] {{1, -1}, {1, 0}, {1, 1}, {0, -1}, {0, 1}, {-1, -1}, {-1, 0}, {-1, 1}})); // king
            out.writeLong(0); // stepMask, unused
            out.writeLong(0); // jumpMask, unused
            out.writeLong(ray(r, f, -1, 0)); // blackFrontSpan: file squares below, ahead of a side 1 pawn
            out.writeLong(ray(r, f, 1, 0)); // whiteFrontSpan: file squares above, ahead of a side 0 pawn
            out.writeLong(ray(r, f, 1, 1)); // diagonalAbove: a1-h8 diagonal above the square
            out.writeLong(ray(r, f, 1, -1)); // antiDiagonalAbove: a8-h1 diagonal above
            out.writeLong(ray(r, f, -1, 1)); // antiDiagonalBelow: a8-h1 diagonal below
            out.writeLong(ray(r, f, -1, -1)); // diagonalBelow: a1-h8 diagonal below
            // Here sq serves as the 6-bit occupancy index of the inner squares 1..6 of a line.
            for (int j = 0; j < 8; j++)
            {
                long rank = lineAttacks(j, sq);
                out.writeLong(rank); // rankTable[file][index]: rank 0, shifted up by the caller
                long file = 0;
                for (int k = 0; k < 8; k++)
                    if ((rank & (1L << k)) != 0) file |= 1L << (k * 8);
                out.writeLong(file); // fileTable[rank][index]: file 0, shifted by the caller
                long all = rank * 0x0101010101010101L;
                out.writeLong(all); // diagTable and antiDiagTable: the pattern on every rank,
                out.writeLong(all); // masked to the diagonal by the caller
            }
            out.writeByte(sq ^ 56); // mirroredSquares: the square as seen from the other side
            out.writeByte(0); // flagCodes, unused
            out.writeByte(f * 8 + r); // rotatedSquares: the square's bit in occupiedRotated
        }
        for (int b = 0; b < 256; b++)
            out.writeByte(b == 0 ? 0 : Integer.numberOfTrailingZeros(b)); // popTable

        // Piece-square tables, index 0 = a8 as white sees the board: ring is 0 on the four centre
        // squares and 3 on the edge.
        for (int piece = 0; piece < 11; piece++)
        {
            for (int i = 0; i < 64; i++)
            {
                int r = 7 - (i >> 3), f = i & 7;
                int ring = Math.max(Math.abs(2 * f - 7), Math.abs(2 * r - 7)) / 2;
                int value = 0;
                switch (piece)
                {
                    case 0: // pawn: advanced and central pawns
                        if (r > 0 && r < 7) value = 5 * (r - 1) + ((f == 3 || f == 4) && r > 1 ? 10 : 0);
                        break;
                    case 1: value = 10 - 8 * ring; break; // knight
                    case 2: value = 6 - 4 * ring; break; // bishop
                    case 3: value = r == 6 ? 10 : 0; break; // rook on the seventh rank
                    case 4: value = 4 - 2 * ring; break; // queen
                    case 5: // king: sheltered on its first rank, in a corner
                        value = r == 0 ? (f <= 2 || f >= 6 ? 15 : 0) : -10 * Math.min(r, 4);
                        break;
                    default: // passedPawn, kingSafety, center, attack, development: unused
                }
                out.writeByte(value);
            }
        }

        // depthTable[c]: the rating difference at which the stronger player's expected score
        // reaches 49 + c percent (Elo: 400 * log10(p / (1 - p)), rounded up).
        out.writeInt(0);
        for (int c = 1; c < 50; c++)
        {
            double p = (49 + c) / 100.0;
            out.writeInt((int) Math.ceil(400 * Math.log10(p / (1 - p)) - 1e-9));
        }
        out.close();
    }

    /** Squares one step (rank, file) away from r, f for each step that stays on the board. */
    static long steps(int r, int f, int[][] deltas)
    {
        long mask = 0;
        for (int[] d : deltas)
            if (r + d[0] >= 0 && r + d[0] < 8 && f + d[1] >= 0 && f + d[1] < 8)
                mask |= 1L << ((r + d[0]) * 8 + f + d[1]);
        return mask;
    }

    /** Squares from r, f in direction (dr, df) to the edge of the board, r, f excluded. */
    static long ray(int r, int f, int dr, int df)
    {
        long mask = 0;
        for (r += dr, f += df; r >= 0 && r < 8 && f >= 0 && f < 8; r += dr, f += df)
            mask |= 1L << (r * 8 + f);
        return mask;
    }

    /**
     * Attacks along one line of eight from position p, both ways up to and including the first
     * occupied square; bit k of index marks position k + 1 as occupied.
     */
    static long lineAttacks(int p, int index)
    {
        long occupied = (long) index << 1;
        long mask = 0;
        for (int k = p + 1; k < 8; k++)
        {
            mask |= 1L << k;
            if ((occupied & (1L << k)) != 0) break;
        }
        for (int k = p - 1; k >= 0; k--)
        {
            mask |= 1L << k;
            if ((occupied & (1L << k)) != 0) break;
        }
        return mask;
    }
}
