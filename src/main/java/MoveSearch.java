import java.io.DataInputStream;

public class MoveSearch {

    // Move encodings that quiescence checks for before making a capture
    static int whiteShortRookMove = 671089093;
    /**
     * These values are compared for equality against whole encoded moves; their bits are not read
     * here.
     */
    static int whiteLongRookMove = 671088643;
    static int blackShortRookMove = 1207963645;
    static int blackLongRookMove = 1207963195;

    // The position being searched
    private static BitPosition board;

    // Number of nodes visited in the current search
    public static long nodeCount = 0;

    // Piece-square tables, 64 entries each, filled by loadPieceTables.
    public static byte[] pawnTable;
    public static byte[] knightTable;
    public static byte[] bishopTable;
    public static byte[] rookTable;
    public static byte[] queenTable;
    public static byte[] kingTable;
    public static byte[] passedPawnTable;
    public static byte[] kingSafetyTable;
    public static byte[] centerTable;
    public static byte[] attackTable;
    public static byte[] developmentTable;

    // Score bound used as infinity; also returned when a king can be captured.
    public static int infinity = 32767;

    // Depth units per ply.
    public static int plyCost = 12;


    // Number of legal moves searched at each ply.
    static int[] moveCounts = new int[12];
    // Alpha at node entry; compared against the final alpha to
    // detect whether any move improved the position.
    static int[] startScores = new int[12];
    // Search window per active ply: alphas[ply]/betas[ply].
    static int[] alphas = new int[12];
    static int[] betas = new int[12];
    // Score of the move currently being searched at each ply.
    static int[] scores = new int[12];
    // Remaining search depth in depth units at each ply.
    static int[] plyDepths = new int[12];
    // Best move found so far at each ply.
    static int[] bestMoves = new int[12];

    // History scores, [moving piece][target square].
    static int[][] historyTable = new int[20][64];

    /**
     * Ends the search once set. It is volatile, so a write from another thread is seen at the next
     * check.
     */
    static volatile boolean stopRequested = false;
    /**
     * Elapsed-time mark of the last periodic timeout check in phase 12. It advances by
     * tickInterval per check, so checks run at most once per tick.
     */
    static volatile int lastTick = 0;
    static int tickInterval = 1;

    static long timeLimit = 0;
    static long overrideTime = 0; // used as timeLimit when nonzero
    /**
     * updateTimeBudget turns this into timeLimit. For example, 1000 gives 40, and 100 gives 4,
     * which is raised to 5.
     */
    static long timeBudget   = 0;

    /**
     * When nonzero, phase 4 stops after any iteration whose root score exceeds 30000.
     */
    static int stopOnWin = 0;

    // Range of random noise added to root scores at shallow depths; 0 disables it.
    public static int randomRange = 0;

    private static int mobilityWeight = 4;

    // Material values of the pieces.
    private static int pawnValue = 100;
    private static int knightValue = 300;
    private static int bishopValue = 300;
    private static int rookValue = 500;
    private static int queenValue = 970;



    public static void setBoard(BitPosition board) {
        MoveSearch.board = board;
    }

    // Read all piece tables in order.
    public static void loadPieceTables(DataInputStream in) {
        pawnTable = BitPosition.readBytes(in, 64);
        knightTable = BitPosition.readBytes(in, 64);
        bishopTable = BitPosition.readBytes(in, 64);
        rookTable = BitPosition.readBytes(in, 64);
        queenTable = BitPosition.readBytes(in, 64);
        kingTable = BitPosition.readBytes(in, 64);
        passedPawnTable = BitPosition.readBytes(in, 64);
        kingSafetyTable = BitPosition.readBytes(in, 64);
        centerTable = BitPosition.readBytes(in, 64);
        attackTable = BitPosition.readBytes(in, 64);
        developmentTable = BitPosition.readBytes(in, 64);
    }

    // Static evaluation from the perspective of the side to move (negamax convention):
    // material, piece-square tables, pawn structure, bishop mobility and open files.
    static int evaluate(int alpha, int beta) {
        int mobility = 0;
        int sc = 0;
        // White pieces use squareState codes 17 to 22 and Black pieces 33 to 38. Any other value
        // adds nothing.
        for (int t = 0; t < 64; t++) {
            switch (board.squareState[t]) {
                // --- White pieces ---
                case 17: // pawn
                    sc += pawnValue + pawnTable[BitPosition.mirroredSquares[t]];
                    // Isolated: no own pawn on either adjacent file.
                    if (((t & 7) == 0 || (BitPosition.fileMask[t - 1] & board.whitePawns) == 0)
                            && ((t & 7) == 7 || (BitPosition.fileMask[t + 1] & board.whitePawns) == 0))
                        sc -= 12;
                    // Penalty when another own pawn lies in this square's span mask.
                    if ((BitPosition.whiteFrontSpan[t] & board.whitePawns) != 0) sc -= 10;
                    break;
                case 18: // knight
                    sc += knightValue + knightTable[BitPosition.mirroredSquares[t]];
                    break;
                case 19: // bishop
                    sc += bishopValue + bishopTable[BitPosition.mirroredSquares[t]]
                        + (BitPosition.bitCount(board.diagAttacks(t)) << 1) + (BitPosition.bitCount(board.antiDiagAttacks(t)) << 1);
                    break;
                case 20: // rook
                    sc += rookValue + rookTable[BitPosition.mirroredSquares[t]];
                    // Open file: no pawns of any color on t's file.
                    if ((BitPosition.fileMask[t] & (board.whitePawns|board.blackPawns)) == 0) sc += 25;
                    break;
                case 21: // queen
                    sc += queenValue + queenTable[BitPosition.mirroredSquares[t]];
                    break;
                case 22: // king
                    sc += kingTable[BitPosition.mirroredSquares[t]];
                    break;
                // --- Black pieces (mirror signs) ---
                case 33: // pawn
                    sc -= pawnValue + pawnTable[t];
                    if (((t & 7) == 0 || (BitPosition.fileMask[t - 1] & board.blackPawns) == 0)
                            && ((t & 7) == 7 || (BitPosition.fileMask[t + 1] & board.blackPawns) == 0))
                        sc += 12;
                    // Penalty when another own pawn lies in this square's edge mask.
                    if ((BitPosition.blackFrontSpan[t] & board.blackPawns) != 0) sc += 10;
                    break;
                case 34: // knight
                    sc -= knightValue + knightTable[t];
                    break;
                case 35: // bishop
                    sc -= bishopValue + bishopTable[t]
                        + (BitPosition.bitCount(board.diagAttacks(t)) << 1) + (BitPosition.bitCount(board.antiDiagAttacks(t)) << 1);
                    break;
                case 36: // rook
                    sc -= rookValue + rookTable[t];
                    if ((BitPosition.fileMask[t] & (board.whitePawns|board.blackPawns)) == 0) sc -= 25;
                    break;
                case 37: // queen
                    sc -= queenValue + queenTable[t];
                    break;
                case 38: // king
                    sc -= kingTable[t];
                    break;
                default: break;
            }
        }
        // sc is White minus Black. It is negated for the other side so that a higher value is
        // always better for the side to move.
        return board.sideToMove == 0 ? sc : -sc;
    }

    // Quiescence search: stand pat on the static evaluation, then search only
    // captures and queen promotions that may still raise alpha.
    // A capturable king returns infinity at once.
    static int quiescence(int plies, int alpha, int beta) {
        // Start of this ply's slice of legalMoves. The parent stores it in promoteFlags[plies -
        // 1], and startSearch sets the root's to 0.
        final short moveStart = board.promoteFlags[plies - 1];
        // Returning beta makes the parent's negated score equal its own alpha, so the move there
        // never improves anything.
        if (plies >= 12) return beta;

        // Marks this ply's principal variation as empty, so the parent's storePrincipalVariation
        // copies nothing from here.
        board.moveCountTable[plies] = plies;
        nodeCount++;

        // Stand-pat: assume the side to move can decline to capture (lower bound).
        final int standPat = evaluate(alpha, beta);
        if (standPat > alpha) {
            if (standPat >= beta) return standPat;
            alpha = standPat;
        }

        final int n = (board.sideToMove == 0)
            ? MoveGenerator.genWhiteCaptures(board.legalMoves, moveStart)
            : MoveGenerator.genBlackCaptures(board.legalMoves, moveStart);

        if (n == 0) return alpha;

        // Keep captures whose victim is worth at least the gap between
        // the stand-pat score and alpha.
        final int maxGain = standPat - alpha;
        int filtered = 0;
        for (int i = 0; i < n; i++) {
            final int mv = board.legalMoves[moveStart+i];
            final int vt = BitPosition.pieceValues[(mv >> 16) & 0x3F];
            // A king worth 10000 can be taken, so the last move left its king capturable. The
            // parent sees -infinity for that move.
            if (vt == 10000) return infinity; // king can be captured
            if ((mv & 0xF000) != 0) {
                // Promotion: keep queen promotions only.
                if ((mv & 0xF000) == 0x4000) {
                    // Compaction is done in place. Since filtered <= i, no entry that is still
                    // unread gets overwritten.
                    board.legalMoves[moveStart+filtered] = mv;
                    board.moveBuffer[filtered] = queenValue;
                    filtered++;
                }
            } else {
                if (vt >= maxGain) {
                    board.legalMoves[moveStart+filtered] = mv;
                    board.moveBuffer[filtered] = vt;
                    filtered++;
                }
            }
        }

        if (filtered == 0) return alpha;

        // The next ply's move list starts after the kept captures.
        board.promoteFlags[plies] = (short) (board.promoteFlags[plies - 1] + filtered);

        // Order the kept captures by the values stored in moveBuffer.
        MoveGenerator.sortByKey(board.legalMoves, moveStart, board.moveBuffer, 0, filtered);

        // Search each capture; alpha-beta cut on score >= beta.
        for (int i = 0; i < filtered; i++) {
            final int mv = board.legalMoves[moveStart+i];

            int special = 0; if (mv == whiteShortRookMove || mv == whiteLongRookMove || mv == blackShortRookMove || mv == blackLongRookMove || mv == 738197766
                || mv == 738197762 || mv == 1275072318 || mv == 1275072314) special = 1;

            MoveGenerator.applyMove(mv);

            final int score = -quiescence(plies + 1, -beta, -alpha);
            // The undo comes before any return, so the board is restored even on a cutoff.
            MoveGenerator.undoMove(mv);

            if (score > alpha) {
                if (score >= beta) return score;
                alpha = score;
            }
        }

        return alpha;
    }

    // History heuristic: record a quiet move (no capture or promotion bits) as a
    // killer move at this ply and add depth² to its history score.
    // Nothing is recorded when inCheck is set for the ply.
    // killerMoves: 2 killer slots; slot 1 holds the most recent move, slot 0 the one before.
    // A move is only shifted in if it differs from slot 1.
    static void recordHistory(int move, int depth, int atPly) {
        if (board.inCheck[atPly]) return;
        if ((move & 0x3FF000) != 0) return;
        if (board.killerMoves[atPly][1] != move) {
            board.killerMoves[atPly][0] = board.killerMoves[atPly][1];
            board.killerMoves[atPly][1] = move;
        }
        // p is move >> 26 and t is the target square in the low 6 bits. p must stay below 20 to
        // fit historyTable. A depth of 36 adds 1296.
        int p = (move >> 25) >> 1, t = move & 0x3F;
        historyTable[p][t] += depth * depth;
    }

    // Move the entry at index 'from' to index 0 in both arrays, shifting
    // the entries before it up by one.
    static void moveToFront(int[] moves, int[] keys, int from) {
        // Order of the rest is kept. For example, from = 2 turns [a, b, c] into [c, a, b].
        if (from == 0) return;
        int savedS = moves[from];
        for (int i = from; i > 0; i--) moves[i] = moves[i - 1];
        moves[0] = savedS;
        int savedK = keys[from];
        for (int i = from; i > 0; i--) keys[i] = keys[i - 1];
        keys[0] = savedK;
    }

    // Called after each completed iteration. No-op.
    static void onSearchStep(int depth, int score) {}

    // Check extension: one extra ply when inCheck is set for the child ply.
    static int checkExtension(int plies, int move) {
        // Returning plyCost lets the child keep the parent's depth, for example 36 - 12 + 12 = 36.
        return (board.inCheck[plies+1]) ? plyCost : 0;
    }

    // Copy the current best line from ply+1 into the PV table at ply, then
    // prepend this move. Called when a new best move is found at each ply.
    // The result is board.moveTable[0][0..n] = the full principal variation.
    static void storePrincipalVariation(int bestMove, int nodeDepth) {
        // Row d holds the line from column d up to moveCountTable[d], exclusive. The child must
        // have set moveCountTable[nodeDepth + 1] on entry.
        board.moveTable[nodeDepth][nodeDepth] = bestMove;
        for (int i = nodeDepth + 1; i < board.moveCountTable[nodeDepth + 1]; i++)
            board.moveTable[nodeDepth][i] = board.moveTable[nodeDepth + 1][i];
        board.moveCountTable[nodeDepth] = board.moveCountTable[nodeDepth + 1];
    }

    // Time limit: overrideTime if set, else 1/25 of timeBudget, at least 5.
    static void updateTimeBudget() {
        if (overrideTime != 0) { timeLimit = overrideTime; return; }
        timeLimit = timeBudget / 25;
        if (timeLimit < 5) timeLimit = 5;
    }

    // Initialize search state: reset counters and flags and generate root moves.
    static void startSearch() {
        updateTimeBudget();
        nodeCount = 0;
        stopRequested = false;
        board.lastTime = GameCanvas.getInstance().getElapsedTime();
        board.moveCountTable[0] = 0;
        // The first phase-1 step raises this to 12, one ply. With maxCost 36 the iterations run at
        // 12, 24 and 36.
        costSoFar = 0;
        board.inCheck[0] = board.sideToMoveInCheck();
        board.promoteFlags[0] = 0;
        MoveGenerator.generateRootMoves();
    }

    // Iterative-deepening search run as a state machine: each call performs one
    // step of the given phase and returns the next phase; 0 ends the search.
    static int stepSearch(int phase)
    {
        switch (phase)
        {
            case 0: // init
                startSearch();
                return 1;

            case 1: // next iteration
                costSoFar += plyCost;
                if (costSoFar <= maxCost && !stopRequested)
                {
                    // Start of a new depth iteration
                    bestIndex = 0;
                    // board.bestIndex walks the root moves in scoreBuffer, while
                    // MoveSearch.bestIndex keeps the index of the best one found.
                    board.bestIndex = 0;
                    alphas[0] = -infinity;
                    betas[0] = infinity;
                    return 2;
                }
                return 13;

            case 2: // next root move
                // board.nodeCount is used here as the number of root moves in scoreBuffer.
                if (board.bestIndex >= board.nodeCount)
                {
                    // Root search complete: record the best move and bring it to the front.
                    recordHistory(board.moveTable[0][0], costSoFar, 0);
                    // The best move is searched first in the next iteration.
                    moveToFront(board.scoreBuffer, board.keyBuffer, bestIndex);
                    // ply is 0 here, since phase 3 always resets it before returning to phase 2.
                    onSearchStep(costSoFar, alphas[ply]);
                    return 4;
                }

                board.lastFrom[0] = board.scoreBuffer[board.bestIndex];
                GameEngine.onMoveBegin(costSoFar, board.lastFrom[0]);
                MoveGenerator.applyMove(board.lastFrom[0]);

                // Computed after the root move is made. checkExtension(0) and mate detection at
                // ply 1 both read it.
                board.inCheck[1] = board.sideToMoveInCheck();
                moveCounts[1] = 0;

                // Child depth: parent depth minus one ply, plus the check extension.
                plyDepths[0] = costSoFar; // parent depth
                plyDepths[1] = costSoFar - plyCost;
                plyDepths[1] += checkExtension(0, board.lastFrom[0]);
                // Shallow iterations use the full window; deeper ones use the
                // negated root window.
                if (plyDepths[ply] < plyCost*3) { alphas[1] = -infinity; betas[1] = infinity; }
                else { alphas[1] = -betas[0]; betas[1] = -alphas[0]; }
                // Not enough depth left: resolve with the quiescence search.
                if (plyDepths[1] < plyCost) {
                    // For example, costSoFar 12 without an extension leaves a child depth of 0.
                    // The score is from the child's view, and phase 3 negates it.
                    scores[1] = quiescence(1, alphas[1], betas[1]);
                    return 3;
                }
                ply = 1;
                return 5;

            case 3: // root move searched
                ply = 0;
                scores[ply] = -scores[ply + 1];
                if (plyDepths[ply] < plyCost*3) {
                    if (scores[0] <= 30000 && scores[0] >= -30000 && randomRange != 0) {
                        // Mate-range scores are left alone. For a non-negative draw, randomRange
                        // 20 adds -10 to +9.
                        scores[0] = (int) (scores[0] + (KeyMixer.nextPositiveLong() % randomRange - randomRange / 2));
                    }
                    // keyBuffer is written only at the depths where phase 4 sorts the root moves.
                    board.keyBuffer[board.bestIndex] = scores[0];
                }
                MoveGenerator.undoMove(board.lastFrom[0]);

                // The aborted move's score is dropped, so alphas[0] and the line keep the best
                // fully searched move.
                if (stopRequested) {
                    return 4;
                }
                if (scores[0] > alphas[0]) {
                    alphas[0] = scores[0];
                    board.bestScore = scores[0];
                    storePrincipalVariation(board.lastFrom[0], 0);
                    GameEngine.onMoveEnd(costSoFar, alphas[0]);
                    bestIndex = board.bestIndex;
                }
                board.bestIndex++;
                return 2;

            case 4: // end of an iteration
                // A decisive root score stops the search when stopOnWin is set.
                if (alphas[0] > 30000 && stopOnWin != 0) {
                    stopRequested = true;
                }
                // The root moves are sorted by score only after shallow iterations. Deeper
                // iterations keep the best-first order set by moveToFront.
                if (plyDepths[ply] < plyCost*3) sortRootMoves();
                return 1;

            case 5: // enter node
                // Ply limit reached: return beta.
                if (ply >= 11) { scores[ply] = betas[ply]; return 9; }

                nodeCount++;
                board.moveCountTable[ply] = ply;
                if (board.isRepetition())
                {
                    scores[ply] = 0;
                    // Ply 1 returns straight to root handling in phase 3, and deeper plies go to
                    // phase 9. Either way the move that led here gets undone.
                    return (ply == 1) ? 3 : 9;
                }

                // Probe the transposition table; it may narrow alpha/beta.
                // A result of 0 ends the node with alpha as its score.
                Point.shared.col = alphas[ply];
                Point.shared.row = betas[ply];
                {
                    int matchType = KeyMixer.lookup(plyDepths[ply], ply, Point.shared);
                    alphas[ply] = Point.shared.col;
                    betas[ply] = Point.shared.row;
                    if (matchType == 0)
                    {
                        scores[ply] = alphas[ply];
                        return (ply == 1) ? 3 : 9;
                    }
                }

                // Remember the alpha at entry so we can later decide whether
                // any move improved on it.
                bestMoves[ply] = 0;
                moveCounts[ply] = 0;
                // Recorded after the lookup, which may have raised alpha.
                startScores[ply] = alphas[ply];
                return 6;

            case 6: // first move of the ply
                board.lastFrom[ply] = MoveGenerator.initPly(ply);
                if (board.lastFrom[ply] == 0) return 11;
                return 8;

            case 7: // next move of the ply
                board.lastFrom[ply] = MoveGenerator.nextMove(ply);
                if (board.lastFrom[ply] == 0) return 11;
                // intentional fall-through

            case 8: // apply move, recurse
                MoveGenerator.applyMove(board.lastFrom[ply]);
                // Rejected moves are undone and not counted. If every move is rejected, moveCounts
                // stays 0 and phase 11 scores mate or stalemate.
                if (!board.moverKingSafe())
                { MoveGenerator.undoMove(board.lastFrom[ply]); return 7; }

                // Set up the child ply: one ply less depth, plus the check extension.
                moveCounts[ply]++;
                board.inCheck[ply+1] = board.sideToMoveInCheck();
                plyDepths[ply+1] = plyDepths[ply] - plyCost;
                plyDepths[ply+1] += checkExtension(ply, board.lastFrom[ply]);
                // Not enough depth left: resolve with the quiescence search.
                if (plyDepths[ply+1] < plyCost) {
                    // The score is already negated into this ply's view, and phase 10 undoes the
                    // move.
                    scores[ply] = -quiescence(ply + 1, -betas[ply], -alphas[ply]);
                    return 10;
                }
                alphas[ply+1] = -betas[ply]; betas[ply+1] = -alphas[ply];
                ++ply; return 12;

            case 9: // return to the parent with the negated score
                --ply;
                // The child's score is from the opponent's view.
                scores[ply] = -scores[ply + 1];
                // intentional fall-through

            case 10: // undo move, check stopRequested and score
                MoveGenerator.undoMove(board.lastFrom[ply]);

                if (stopRequested)
                {
                    // A stop unwinds every ply at once, because each phase 10 and phase 11 checks
                    // stopRequested. The root discards the result.
                    scores[ply] = infinity;
                    return (ply == 1) ? 3 : 9;
                }

                if (scores[ply] > alphas[ply])
                {
                    int move = board.lastFrom[ply];
                    if (scores[ply] >= betas[ply])
                    {
                        // Beta cutoff
                        KeyMixer.store(move, plyDepths[ply], ply, scores[ply], 2);
                        Point.shared.col = alphas[ply] + 1;
                        Point.shared.row = alphas[ply] + 2;
                        if (move != 0) recordHistory(move, plyDepths[ply], ply);
                        return (ply == 1) ? 3 : 9;
                    }
                    {
                        alphas[ply] = scores[ply];
                        bestMoves[ply] = move;
                        storePrincipalVariation(move, ply);
                    }
                }
                return 7;

            case 11: // all moves of the ply searched
                // stopRequested is re-read right after this call.
                board.checkTimeout();

                if (stopRequested)
                {
                    scores[ply] = infinity;
                    return (ply == 1) ? 3 : 9;
                }

                // No legal moves: checkmate or stalemate
                if (moveCounts[ply] == 0)
                {
                    // Mate scores depend on ply so shorter mates score higher.
                    if (board.inCheck[ply]) { scores[ply] = -infinity + ply; }
                    else { scores[ply] = 0; } // stalemate
                    return (ply == 1) ? 3 : 9;
                }

                // Store the result: with the best move if alpha improved,
                // otherwise as an upper bound without a move.
                if (alphas[ply] > startScores[ply])
                {
                    // A best move exists only when some move raised alpha above its entry value.
                    recordHistory(bestMoves[ply], plyDepths[ply], ply);
                    KeyMixer.store(bestMoves[ply], plyDepths[ply], ply, alphas[ply], 1);
                    Point.shared.col = alphas[ply] + 1;
                    Point.shared.row = alphas[ply] + 2;
                } else {
                    KeyMixer.store(0, plyDepths[ply], ply, alphas[ply], 3);
                    Point.shared.col = alphas[ply] + 1;
                    Point.shared.row = alphas[ply] + 2;
                }
                scores[ply] = alphas[ply];
                return (ply == 1) ? 3 : 9;

            case 12: // periodic timeout check before entering a node
                if (GameCanvas.getInstance().getElapsedTime() > lastTick + tickInterval)
                {
                    // Adding tickInterval rather than the current time means that after a long
                    // stall, several entries in a row each run a check.
                    lastTick += tickInterval;
                    board.checkTimeout();
                    if (stopRequested)
                    {
                        scores[ply] = betas[ply];
                        return (ply == 1) ? 3 : 9;
                    }
                }
                return 5;

            case 13:
                board.resetTimer();
                // intentional fall-through

            default:
                return 0;
        }
    }

    // Selection sort of root moves by score, highest first: each pass moves the
    // lowest remaining score to the end of the unsorted range.
    static void sortRootMoves() {
        for (int n = board.nodeCount; n > 1; )
        {
            --n;
            int m = n;
            for (int a = 0; a < n; a++)
            {
                // The strict < leaves equal keys in place. For example, keys [5, 9, 1] become [9,
                // 5, 1].
                if (board.keyBuffer[a] < board.keyBuffer[m])
                { m = a; }
            }
            if (m != n)
            {
                int wT = board.scoreBuffer[m];
                board.scoreBuffer[m] = board.scoreBuffer[n];
                board.scoreBuffer[n] = wT;
                int sT = board.keyBuffer[m];
                board.keyBuffer[m] = board.keyBuffer[n];
                board.keyBuffer[n] = sT;
            }
        }
    }






    // Index of the best root move in the current iteration
    static int bestIndex = 0;

    // Current ply of the state machine
    static int ply = 0;
    // Depth of the current iteration, in depth units
    static int costSoFar = 0;

    // Deepest iteration, in depth units
    static int maxCost = 36;


}
