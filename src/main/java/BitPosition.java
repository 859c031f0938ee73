/*
 * Holds a chess position as a 64-entry square array plus per-piece bitboards, along with static
 * lookup tables that loadTables reads from a stream and that every attack query depends on.
 * loadTables must run before any instance is built, because the constructor's initBoard calls
 * recomputeMasks, which reads the loaded square-remapping tables. The constructor sets the
 * starting layout and then hands the instance to MoveGenerator, MoveSearch and KeyMixer.
 * squareState is the source of truth: recomputeMasks rebuilds every bitboard and both king squares
 * from it. The sliding-attack methods combine those occupancy boards with the static tables to
 * answer check tests, and the history arrays feed gameStatus's draw checks.
 */
import java.io.DataInputStream;

public class BitPosition {
  /**
   * Single-bit masks filled in loadTables: bitMask[i] is 1L << i, and every other mask and
   * occupancy board here is built by OR-ing its entries.
   */
  public static long bitMask[] = new long[64];
  public static long fileMask[] = new long[64];
  public static long rankMask[] = new long[64];
  public static long knightMask[] = new long[64];
  public static long blackPawnCaptureMask[] = new long[64];
  public static long whitePawnCaptureMask[] = new long[64];
  public static long kingMask[] = new long[64];
  public static long whiteFrontSpan[] = new long[64];
  public static long blackFrontSpan[] = new long[64];
  public static long stepMask[] = new long[64];
  public static long jumpMask[] = new long[64];
  public static long diagonalAbove[] = new long[64];
  public static long antiDiagonalBelow[] = new long[64];
  public static long antiDiagonalAbove[] = new long[64];
  public static long diagonalBelow[] = new long[64];

  /**
   * Squares between king and rook that are set from bitMask in loadTables; white paths use squares
   * 1–6, black paths the same files on squares 57–62.
   */
  public static long whiteShortCastlePath, blackShortCastlePath, whiteLongCastlePath, blackLongCastlePath;

  /**
   * Indexed by [line position][6-bit occupancy index] and read by the four attack methods; loaded
   * once and shared by all instances.
   */
  public static long rankTable[][] = new long[8][64];
  public static long fileTable[][] = new long[8][64];
  public static long diagTable[][] = new long[8][64];
  public static long antiDiagTable[][] = new long[8][64];

  public static long scratchMasks[] = new long[64];

  public static byte colorBytes[], rankBytes[], diagonalShifts[], antiDiagonalShifts[], diagonalFiles[], antiDiagonalFiles[];

  public static byte rotatedSquares[] = new byte[64];
  public static byte antiDiagonalSquares[], diagonalSquares[];
  public static byte mirroredSquares[] = new byte[64];
  public static byte flagCodes[] = new byte[64];
  public static byte popTable[] = new byte[256];

  public static final int pieceValues[] = new int[39];
  /**
   * Piece code per square, 0 for empty; recomputeMasks treats 17–22 as white and 33–38 as black.
   */
  byte squareState[] = new byte[64];
  int whiteKingSquare, blackKingSquare;
  long whitePieces, blackPieces, whitePawns, blackPawns;
  long whiteKnights, blackKnights, whiteBishops, blackBishops;
  long whiteRooks, blackRooks, whiteQueens, blackQueens;
  /**
   * occupiedRotated, occupiedDiagonals and occupiedAntiDiagonals hold the same occupancy as
   * occupied, but with each bit moved through rotatedSquares, diagonalSquares or
   * antiDiagonalSquares.
   */
  long occupied, occupiedRotated, occupiedDiagonals, occupiedAntiDiagonals;
  /**
   * The per-ply arrays below (inCheck, hashMoves, lastFrom, killerMoves, moveTable,
   * promoteFlags) hold 12 entries and undoStack holds 13, so a search deeper than 12 plies would
   * index past them.
   */
  public static final int maxDepth = 12 * MoveSearch.plyCost;
  /**
   * Stacks of 256 entries, indexed by historyIndex, moveIndex, halfmoveIndex and enPassantIndex;
   * the draw tests read hashHistory at even offsets back from historyIndex.
   */
  int hashHistory[] = new int[256];
  byte castleRights[] = new byte[256];
  byte halfmoveClocks[] = new byte[256];
  byte enPassantSquares[] = new byte[256];
  int moveIndex, historyIndex, halfmoveIndex, enPassantIndex;
  int sideToMove;
  boolean inCheck[] = new boolean[12];
  int hashMoves[] = new int[12];
  int lastFrom[] = new int[12];
  int killerMoves[][] = new int[12][2];
  
  /**
   * Reference time that checkTimeout subtracts from the canvas clock.
   */
  long lastTime;
  

  int moveTable[][] = new int[12][12];
  int moveCountTable[] = new int[12];
  int moveBuffer[] = new int[100];
  int legalMoves[] = new int[1024];
  short promoteFlags[] = new short[12];
  Layout undoStack[] = new Layout[12 + 1];
  int scoreBuffer[] = new int[100];
  int keyBuffer[] = new int[100];
  int bestScore, nodeCount, bestIndex;
  int moveHistory[] = new int[256];
  int historyLength, pendingFlags;

  /**
   * initBoard runs before registration, so MoveGenerator, MoveSearch and KeyMixer receive a board
   * that already has its starting layout and bitboards.
   */
  public BitPosition() {
    initBoard();
    MoveGenerator.setBoard(this);
    MoveSearch.setBoard(this);
    KeyMixer.setContext(this);
  }

  /**
   * Drops every per-instance array; after this call, any method that reads those arrays, including
   * initBoard, will throw.
   */
  public void release() {
    squareState = null;
    hashHistory = null;
    castleRights = null;
    halfmoveClocks = null;
    enPassantSquares = null;
    inCheck = null;
    hashMoves = null;
    lastFrom = null;
    killerMoves = null;
    moveTable = null;
    moveCountTable = null;
    moveBuffer = null;
    legalMoves = null;
    promoteFlags = null;
    undoStack = null;
    scoreBuffer = null;
    keyBuffer = null;
    moveHistory = null;
  }

  /**
   * Ranks are 8 squares apart: 8–15 get code 17 and 48–55 get 33, 16–47 are cleared, and the two
   * back ranks are filled before recomputeMasks rebuilds the bitboards from them.
   */
  public void initBoard() {
    int i;
    for (i = 0; i < 8; i++) {
      squareState[8 + i] = 17;
      squareState[48 + i] = 33;
    }
    for (i = 16; i < 48; i++)
      squareState[i] = 0;
    squareState[7] = squareState[0] = 20;
    squareState[6] = squareState[1] = 18;
    squareState[5] = squareState[2] = 19;
    squareState[3] = 21;
    squareState[4] = 22;
    squareState[63] = squareState[56] = 36;
    squareState[62] = squareState[57] = 34;
    squareState[61] = squareState[58] = 35;
    squareState[60] = 38;
    squareState[59] = 37;
    historyIndex = 0;
    enPassantIndex = 0;
    moveIndex = 0;
    halfmoveIndex = 0;
    sideToMove = 0;
    historyLength = 0;
    pendingFlags = 0;
    // Ply 0 starts with all four low flag bits set. currentCastleRights returns this entry.
    castleRights[moveIndex] = (byte) ((0x01 | 0x02 | 0x04 | 0x08));
    recomputeMasks();
    enPassantSquares[enPassantIndex] = 0;
    halfmoveClocks[halfmoveIndex] = 0;
  }

  /**
   * Every black code (33–38) has bit 0x20 set and every white code (17–22) has it clear, so those
   * give 1 and 0, while an empty square gives 9999.
   */
  public static int pieceWeight(byte color) {
    if ((color) == 0) return (9999);
    else if ((color & 0x20) != 0) return (1);
    else return (0);
  }

  /**
   * The stream must supply, in this exact order, eight 64-byte arrays, then for each square 12
   * longs, 32 table longs and 3 bytes, then 256 bytes. The progress bar advances 20 times by 5, a
   * total of 100.
   */
  public static void loadTables(DataInputStream is, LoadingCanvas gui) {
    int i, j;
    diagonalSquares = readBytes(is, 64);
    antiDiagonalSquares = readBytes(is, 64);
    diagonalShifts = readBytes(is, 64);
    antiDiagonalShifts = readBytes(is, 64);
    colorBytes = readBytes(is, 64);
    rankBytes = readBytes(is, 64);
    diagonalFiles = readBytes(is, 64);
    antiDiagonalFiles = readBytes(is, 64);
    final int step = 5;
    gui.setProgress(gui.getProgress() + step);
    // A read failure is only printed, so the tables after that point keep whatever they held
    // before.
    try {
      long b = 1;
      for (i = 0; i < 64; i++) {
        bitMask[i] = (b << i);
      }
      for (i = 0; i < 64; i++) {
        fileMask[i] = rankMask[i] = 0;
        for (j = 0; j < 8; j++) {
          // (i & 7) keeps the column and j << 3 steps through the rows; for i 19 this sets bits 3,
          // 11, 19, …, 59. rankMask sets bits 16–23 for the same square.
          fileMask[i] |= bitMask[(i & 0x07) + (j << 3)];
          rankMask[i] |= bitMask[(i >> 3) * 8 + j];
        }
      }
      gui.setProgress(gui.getProgress() + step);
      for (i = 0; i < 64; i++) {
        knightMask[i] = is.readLong();
        blackPawnCaptureMask[i] = is.readLong();
        whitePawnCaptureMask[i] = is.readLong();
        kingMask[i] = is.readLong();
        stepMask[i] = is.readLong();
        jumpMask[i] = is.readLong();
        blackFrontSpan[i] = is.readLong();
        whiteFrontSpan[i] = is.readLong();
        diagonalAbove[i] = is.readLong();
        antiDiagonalAbove[i] = is.readLong();
        antiDiagonalBelow[i] = is.readLong();
        diagonalBelow[i] = is.readLong();
        // The four sliding tables are interleaved per square and per line position j, so they are
        // read here rather than as separate blocks.
        for (j = 0; j < 8; j++) {
          rankTable[j][i] = is.readLong();
          fileTable[j][i] = is.readLong();
          diagTable[j][i] = is.readLong();
          antiDiagTable[j][i] = is.readLong();
        }
        mirroredSquares[i] = is.readByte();
        flagCodes[i] = is.readByte();
        rotatedSquares[i] = is.readByte();
        if ((i % 4) == 0) gui.setProgress(gui.getProgress() + step);
      }
      popTable = readBytes(is, 256);
      gui.setProgress(gui.getProgress() + step);
      whiteShortCastlePath = bitMask[5] | bitMask[6];
      blackShortCastlePath = bitMask[61] | bitMask[62];
      whiteLongCastlePath = bitMask[1] | bitMask[2] | bitMask[3];
      blackLongCastlePath = bitMask[57] | bitMask[58] | bitMask[59];
      pieceValues[0] = 0;
      pieceValues[17] = 100;
      pieceValues[20] = 500;
      pieceValues[18] = 300;
      pieceValues[19] = 300;
      pieceValues[21] = 1000;
      pieceValues[22] = 10000;
      pieceValues[33] = 100;
      pieceValues[36] = 500;
      pieceValues[34] = 300;
      pieceValues[35] = 300;
      pieceValues[37] = 1000;
      pieceValues[38] = 10000;
    } catch (Throwable e) {
      System.out.println(e.getClass().getName() + " : " + e.getMessage());
    }
    gui.setProgress(gui.getProgress() + step);
  }

  /**
   * readFully fills all len bytes or throws; a thrown exception is swallowed, and the array comes
   * back with any unread bytes still zero.
   */
  public static byte[] readBytes(DataInputStream dis, int len) {
    byte a[] = new byte[len];
    try {
      dis.readFully(a, 0, len);
    } catch (Exception e) {
    };
    return (a);
  }

  /**
   * Any ints not read before an exception stay zero in the returned array.
   */
  public static int[] readInts(DataInputStream dis, int len) {
    int a[] = new int[len];
    try {
      for (int i = 0; i < len; i++) a[i] = dis.readInt();
    } catch (Exception e) {
      return (a);
    };
    return (a);
  }

  /**
   * All boards are zeroed first, so this can rerun after any direct edit of squareState.
   */
  void recomputeMasks() {
    int i;
    occupied = occupiedRotated = occupiedDiagonals = occupiedAntiDiagonals = 0;
    whitePieces = whitePawns = whiteKnights = whiteBishops = whiteRooks = whiteQueens = 0;
    blackPieces = blackPawns = blackKnights = blackBishops = blackRooks = blackQueens = 0;
    // whiteKingSquare and blackKingSquare change only when a code 22 or 38 is present. Otherwise
    // they keep their previous values.
    for (i = 0; i <= 63; i++) {
      if (squareState[i] != 0) {
        occupied |= bitMask[i];
        // This reads rotatedSquares, diagonalSquares and antiDiagonalSquares, so loadTables must
        // have run before any BitPosition is constructed.
        occupiedRotated |= bitMask[rotatedSquares[i]];
        occupiedDiagonals |= bitMask[diagonalSquares[i]];
        occupiedAntiDiagonals |= bitMask[antiDiagonalSquares[i]];
        switch (squareState[i]) {
          case 17:
            whitePieces |= bitMask[i];
            whitePawns |= bitMask[i];
            break;
          case 18:
            whitePieces |= bitMask[i];
            whiteKnights |= bitMask[i];
            break;
          case 19:
            whitePieces |= bitMask[i];
            whiteBishops |= bitMask[i];
            break;
          case 20:
            whitePieces |= bitMask[i];
            whiteRooks |= bitMask[i];
            break;
          case 21:
            whitePieces |= bitMask[i];
            whiteQueens |= bitMask[i];
            break;
          case 22:
            whitePieces |= bitMask[i];
            whiteKingSquare = i;
            break;
          case 33:
            blackPieces |= bitMask[i];
            blackPawns |= bitMask[i];
            break;
          case 34:
            blackPieces |= bitMask[i];
            blackKnights |= bitMask[i];
            break;
          case 35:
            blackPieces |= bitMask[i];
            blackBishops |= bitMask[i];
            break;
          case 36:
            blackPieces |= bitMask[i];
            blackRooks |= bitMask[i];
            break;
          case 37:
            blackPieces |= bitMask[i];
            blackQueens |= bitMask[i];
            break;
          case 38:
            blackPieces |= bitMask[i];
            blackKingSquare = i;
            break;
        }
      }
    }
  }

  public boolean sideToMoveInCheck() {
    return (isInCheck(sideToMove));
  }

  public boolean isInCheck(int sideIndex) {
    return (sideIndex == 0 ? attackedByBlack(whiteKingSquare) : attackedByWhite(blackKingSquare));
  }

  public boolean moverKingSafe() {
    return (!isInCheck(sideToMove ^ 1));
  }

  public boolean isEmpty(int sq) {
    return (squareState[sq] == 0);
  }

  /**
   * The king test uses row and column distance of at most 1 instead of kingMask. Pawns are found
   * with the opposite-colour capture mask from sq: a black pawn on a square that a white pawn on
   * sq would capture is a pawn that attacks sq.
   */
  boolean attackedByBlack(int sq) {
    if (Math.abs((blackKingSquare >> 3) - (sq >> 3)) <= 1 && Math.abs((blackKingSquare & 0x07) - (sq & 0x07)) <= 1 ||
        (blackKnights & knightMoves(sq)) != 0) return (true);
    if ((blackPawns & whitePawnCaptures(sq)) != 0) return (true);
    if (((blackRooks | blackQueens) & rankAttacks(sq)) != 0) return (true);
    if (((blackRooks | blackQueens) & fileAttacks(sq)) != 0) return (true);
    if (((blackBishops | blackQueens) & diagAttacks(sq)) != 0) return (true);
    return (((blackBishops | blackQueens) & antiDiagAttacks(sq)) != 0);
  }

  boolean attackedByWhite(int sq) {
    if (Math.abs((whiteKingSquare >> 3) - (sq >> 3)) <= 1 && Math.abs((whiteKingSquare & 0x07) - (sq & 0x07)) <= 1 ||
        (whiteKnights & knightMoves(sq)) != 0) return (true);
    if ((whitePawns & blackPawnCaptures(sq)) != 0) return (true);
    if (((whiteRooks | whiteQueens) & rankAttacks(sq)) != 0) return (true);
    if (((whiteRooks | whiteQueens) & fileAttacks(sq)) != 0) return (true);
    if (((whiteBishops | whiteQueens) & diagAttacks(sq)) != 0) return (true);
    return (((whiteBishops | whiteQueens) & antiDiagAttacks(sq)) != 0);
  }

  // Inner six occupancy bits of the square's row select the precomputed attack set.
  long rankAttacks(int sq) {
    // sq & 0xf8 is row * 8; the shift by one more skips the edge square, and 0x3f keeps the six
    // inner squares. Example: sq 19 gives rank 16 and reads bits 17–22; the row-0 table entry for
    // column 3 is then shifted up by 16.
    int rank = sq & 0xf8;
    final int displace = 1;
    long shiftRow = occupied >> (rank + displace);
    int index = (int) (shiftRow & 0x3f);
    return rankTable[sq & 0x07][index] << (sq >> 3 << 3);
  }

  long fileAttacks(int sq) {
    final int displace = 1;
    // + binds tighter than >>, so the shift is ((sq << 3) & 0x3f) + 1. (sq << 3) & 0x3f equals (sq
    // & 7) * 8. Example: sq 19 shifts occupiedRotated by 25.
    int index = (int) ((occupiedRotated >> ((sq << 3) & 0x3f) + displace) & 0x3f);
    // fileTable is indexed by row and its result is shifted by column, the reverse of rankAttacks,
    // because occupiedRotated lays each column out as consecutive bits.
    return fileTable[sq >> 3][index] << (sq & 0x07);
  }

  long diagAttacks(int sq) {
    // occupiedDiagonals and occupiedAntiDiagonals are indexed through the diagonalSquares and
    // antiDiagonalSquares remappings, so the loaded shift tables must match those layouts.
    int index = (int) ((occupiedDiagonals >> diagonalShifts[sq]) & 0x3f);
    long mask = (diagonalAbove[sq]) | (diagonalBelow[sq]);
    // Masking with the two half-diagonal rays of sq keeps only squares on this square's diagonal.
    return diagTable[diagonalFiles[sq]][index] & mask;
  }

  long antiDiagAttacks(int sq) {
    // Same scheme as diagAttacks, using the anti-diagonal remapping, shift and table index.
    int index = (int) ((occupiedAntiDiagonals >> antiDiagonalShifts[sq]) & 0x3f);
    long mask = (antiDiagonalBelow[sq]) | (antiDiagonalAbove[sq]);
    return antiDiagTable[antiDiagonalFiles[sq]][index] & mask;
  }

  public long rookAttacks(int sq) {
    return (fileAttacks(sq) | rankAttacks(sq));
  }

  public long bishopAttacks(int sq) {
    return (antiDiagAttacks(sq) | diagAttacks(sq));
  }

  public long knightMoves(int sq) {
    return (knightMask[sq]);
  }

  public long blackPawnCaptures(int sq) {
    return (blackPawnCaptureMask[sq]);
  }

  public long whitePawnCaptures(int sq) {
    return (whitePawnCaptureMask[sq]);
  }

  public long kingMoves(int sq) {
    return (kingMask[sq]);
  }

  public long queenAttacks(int sq) {
    return (rookAttacks(sq) | bishopAttacks(sq));
  }

  public void switchSide() {
    sideToMove ^= 1;
  }

  /**
   * Returns the rights entry for the current ply; initBoard sets entry 0 to 0x0F.
   */
  public int currentCastleRights() {
    return (castleRights[moveIndex]);
  }

  // Packs moving piece, captured piece, action flags, origin and destination into one int.
  public int encodeMove(int from, int to, int action) {
    // Layout: piece in bits 25 and up, captured code from bit 16, action flags OR-ed in unshifted,
    // origin from bit 6, destination in bits 0–5. Example: piece 17 from 12 to 28, empty target,
    // action 0, gives 570425344 | 768 | 28 = 570426140.
    byte piece = squareState[from];
    byte captured = squareState[to];
    // A pawn moving one column sideways onto the stored en passant square finds that square empty,
    // so the captured code is set to the opposing pawn (33 if white moves, else 17) to match what
    // the generator produces.
    if (enPassantSquares[enPassantIndex] != 0 && enPassantSquares[enPassantIndex] == to &&
        (piece == 17 || piece == 33)
        && (Math.abs((from & 0x07) - (to & 0x07)) == 1)) captured = (byte) (sideToMove == 0 ? 33 : 17);
    int move = (piece << 25) | (captured << 16) | action | (from << 6) | to;
    // Returns 0 when the built value is not among the legal moves, so callers can treat 0 as
    // rejected.
    if (!isLegalMove(move)) return (0);
    return (move);
  }

  public boolean isLegalMove(int move) {
    // This overwrites the shared legalMoves buffer on every call.
    int count = MoveGenerator.generatePseudoLegal(legalMoves);
    int total = MoveGenerator.filterLegal(legalMoves, count);
    for (int i = 0; i < total; i++) if (move == legalMoves[i]) return (true);
    return (false);
  }

  public int gameStatus() {
    // Order matters: draw results 4, 5 and 6 are reported before any mate test. With no legal
    // moves, the result is 2 if side 0 is in check, 1 if side 1 is in check, and 3 otherwise.
    if (isDraw()) return (4);
    if (halfmoveClocks[halfmoveIndex] >= 100) return (5);
    if (bitCount(occupied) == 2) return (6);
    if (countLegalMoves() == 0)
      if (sideToMoveInCheck()) return (sideToMove == 0 ? 2 : 1);
      else return (3);
    return (0);
  }

  public int countLegalMoves() {
    // Uses its own local buffer, so calling this leaves legalMoves unchanged.
    int moves[] = new int[100];
    int count = MoveGenerator.generatePseudoLegal(moves);
    int total = MoveGenerator.filterLegal(moves, count);
    return (total);
  }

  boolean isRepetition() {
    int diff = 1;
    final int step = 2;
    // Only positions since the last halfmove-clock reset can repeat, and the same side moves every
    // second entry, so clock / 2 earlier entries are compared.
    int count = halfmoveClocks[halfmoveIndex] / (diff + 1);
    if (count >= 50) return (true);
    int from = historyIndex - step;
    int limit = count;
    while (limit-- > 0) {
      if (hashHistory[historyIndex] == hashHistory[from]) return (true);
      from -= step;
    }
    return (false);
  }

  boolean isDraw() {
    int reps = 0;
    int diff = 1;
    final int step = 2;
    // Example: clock 8 gives 4 comparisons, against historyIndex−2, −4, −6 and −8; two matches
    // return true. The from >= 0 guard stops the walk at the start of hashHistory.
    int count = halfmoveClocks[halfmoveIndex] / (diff + 1);
    int from = historyIndex - step;
    int limit = count;
    while (limit-- > 0 && from >= 0) {
      if (hashHistory[historyIndex] == hashHistory[from]) reps++;
      from -= step;
    }
    return (reps >= 2);
  }

  public static int lowestBit(long bb) {
    int rank = 0;
    // Finds the first non-empty 8-bit row and adds its base to popTable's entry for that byte; an
    // empty board gives 64.
    for (int total = 0; total < 64; total += 8) {
      if ((bb & rankMask[total]) != 0)
        return (rank + popTable[(int) ((bb >> total) & 0xFF)]);
      rank += 8;
    }
    return (64);
  }

  public static int highestBit(long bb) {
    // Scans from bit 63 downward, so it costs up to 64 steps and returns 64 when bb is 0.
    for (int i = 63; i >= 0; i--)
      if ((bb & bitMask[i]) != 0) return (i);
    return (64);
  }

  public static int bitCount(long v) {
    int cnt = 0;
    while (v != 0) {
      cnt++;
      // v & (v − 1) clears the lowest set bit, so the loop runs once per set bit: 0b1011 takes
      // three passes.
      v &= v - 1;
    }
    return (cnt);
  }

  void checkTimeout() {
    GameCanvas canvas = GameCanvas.getInstance();
    // Only raises MoveSearch.stopRequested; the search itself has to poll that flag to stop.
    if (canvas.getElapsedTime() - lastTime >= MoveSearch.timeLimit) MoveSearch.stopRequested = true;
  }

  void resetTimer() {}

}
