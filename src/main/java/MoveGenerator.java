/**
 * Generates, applies and reverses moves packed into ints for the position held in the static
 * board, which every method reads and changes, so setBoard must come first. generatePseudoLegal
 * fills an array with captures and promotions from the gen*Captures methods, followed by quiet
 * moves from the gen*Moves methods. filterLegal and generateRootMoves keep a move only if
 * isInCheck is false for the mover after applyMove, and reverse it with undoMove. nextMove hands
 * out one move per call in stages, storing moves in board.legalMoves from a per-ply start offset
 * and tracking its progress in a Layout per ply. applyMove and undoMove must be paired last-in
 * first-out, because both step shared stack indexes on board.
 */
public class MoveGenerator {

    /**
     * The one position every method reads and writes. It is set only by setBoard, so it must be
     * set before the first generation or move call.
     */
    private static BitPosition board;
    
    /**
     * Only the reference is stored, so later calls change t itself and not a copy of it.
     */
    public static void setBoard(BitPosition t) {
        board = t;
    }

    /**
     * Appends quiet moves for side 0 to moves, starting at index, and returns how many it wrote.
     * Each has an empty destination and a captured field of 0. Each piece set is walked by taking
     * lowestBit and then clearing that bit. The type code sits at bit 25 (0x24000000 is 18 << 25,
     * 0x2C000000 is 22 << 25), and from and to fill the low 12 bits. The caller must leave room,
     * because nothing checks the array length.
     */
    static int genWhiteMoves(int[] moves, int index) {
        // Every target set below is ANDed with this complement of occupied, which keeps only moves
        // to vacant squares.
        long empty = ~board.occupied;
        int start = index;
        // empty >> 8 moves the bit of square sq + 8 down to sq, so a pawn is kept only when the
        // square ahead of it is vacant. Pawns in rankMask[48] are left out here, and
        // genWhiteCaptures covers pushes from squares 48 to 55 as promotions. Example: a pawn on
        // 12 with 20 empty is kept.
        long movers = board.whitePawns & ~BitPosition.rankMask[48] & empty >> 8;
        while(movers != 0) {
            int sq = BitPosition.lowestBit(movers);
            movers &= ~BitPosition.bitMask[sq];
            // 0x22000000 is type 17 << 25, with the captured and promotion fields left at 0.
            // Example: sq 12 gives from 12, to 20.
            moves[index++] = 0x22000000 | (sq << 6) | (sq + 8);
            // A double step is allowed only from squares 8 to 15, where (sq & 0xF8) == 8. The
            // square one ahead is already known to be empty from the movers mask, so only sq + 16
            // needs testing. Example: sq 12 also adds a move to 28.
            if((sq & 0xF8) == 8 && board.isEmpty(sq + 16))
                moves[index++] = 0x22000000 | (sq << 6) | (sq + 16);
        }
        long ms = board.whiteKnights;
        while(ms != 0) {
            int s = BitPosition.lowestBit(ms);
            ms &= ~BitPosition.bitMask[s];
            // Only empty targets are kept, and captures come from genWhiteCaptures, so the two
            // generators never produce the same move.
            long targets = board.knightMoves(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x24000000 | (s << 6) | t;
            }
        }
        long ss = board.whiteBishops;
        while(ss != 0) {
            int s = BitPosition.lowestBit(ss);
            ss &= ~BitPosition.bitMask[s];
            // The attack set is cut to empty squares as for the other pieces. The type code here
            // is 19 << 25.
            long targets = board.bishopAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x26000000 | (s << 6) | t;
            }
        }
        long ds = board.whiteRooks;
        while(ds != 0) {
            int s = BitPosition.lowestBit(ds);
            ds &= ~BitPosition.bitMask[s];
            // The type code is 20 << 25. Moving one of these pieces off square 0 or 7 later costs
            // a castle right in applyMove.
            long targets = board.rookAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x28000000 | (s << 6) | t;
            }
        }
        long ts = board.whiteQueens;
        while(ts != 0) {
            int s = BitPosition.lowestBit(ts);
            ts &= ~BitPosition.bitMask[s];
            // The type code is 21 << 25.
            long targets = board.queenAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x2A000000 | (s << 6) | t;
            }
        }
        // Side 0's type 22 piece is located only through whiteKingSquare, so exactly one is
        // assumed.
        int sq = board.whiteKingSquare;
        // The type 22 piece has no bitboard of its own here, so its targets come from kingMoves of
        // whiteKingSquare.
        long targets = board.kingMoves(sq) & empty;
        while(targets != 0) {
            int t = BitPosition.lowestBit(targets);
            targets &= ~BitPosition.bitMask[t];
            moves[index++] = 0x2C000000 | (sq << 6) | t;
        }
        // The fixed move value below needs the gating bit of currentCastleRights(), an empty path
        // mask, and squares 4 and 5 not attacked. The landing square is left to filterLegal.
        if((board.currentCastleRights() & 0x1) != 0 && (BitPosition.whiteShortCastlePath & board.occupied) == 0
        && !board.attackedByBlack(4) && !board.attackedByBlack(5))
            moves[index++] = 738197766;
        // This is the same test for right 0x2, using the whiteLongCastlePath mask and checking
        // that squares 4 and 3, not 4 and 5, are unattacked.
        if((board.currentCastleRights() & 0x2) != 0 && (BitPosition.whiteLongCastlePath & board.occupied) == 0
        && !board.attackedByBlack(4) && !board.attackedByBlack(3))
            moves[index++] = 738197762;
        // This is a count, not the new index. Callers add it to index to find the next free slot,
        // as generatePseudoLegal does.
        return index - start;
    }

    /**
     * Mirrors genWhiteMoves for side 1. Types run from 33 to 38 (0x42000000 to 0x4C000000), pawns
     * step toward lower square numbers, and castling checks rights 0x4 and 0x8 with
     * attackedByWhite on squares 60, 61 and 59.
     */
    static int genBlackMoves(int[] moves, int index) {
        long empty = ~board.occupied;
        int start = index;
        // empty << 8 moves the bit of sq - 8 up to sq, so a side-1 pawn is kept only if the square
        // below it is vacant. Pawns in rankMask[8] are left to genBlackCaptures as promotions.
        // Example: a pawn on 52 with 44 empty is kept.
        long movers = board.blackPawns & ~BitPosition.rankMask[8] & empty << 8;
        while(movers != 0) {
            int sq = BitPosition.lowestBit(movers);
            movers &= ~BitPosition.bitMask[sq];
            moves[index++] = 0x42000000 | (sq << 6) | (sq - 8);
            // A double step is allowed only from squares 48 to 55 and lands on sq - 16. Example:
            // sq 52 also adds a move to 36.
            if((sq & 0xF8) == 48 && board.isEmpty(sq - 16))
                moves[index++] = 0x42000000 | (sq << 6) | (sq - 16);
        }
        long ms = board.blackKnights;
        while(ms != 0) {
            int s = BitPosition.lowestBit(ms);
            ms &= ~BitPosition.bitMask[s];
            // Knight targets are limited to empty squares, as in genWhiteMoves.
            long targets = board.knightMoves(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x44000000 | (s << 6) | t;
            }
        }
        long ss = board.blackBishops;
        while(ss != 0) {
            int s = BitPosition.lowestBit(ss);
            ss &= ~BitPosition.bitMask[s];
            long targets = board.bishopAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x46000000 | (s << 6) | t;
            }
        }
        long ds = board.blackRooks;
        while(ds != 0) {
            int s = BitPosition.lowestBit(ds);
            ds &= ~BitPosition.bitMask[s];
            long targets = board.rookAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x48000000 | (s << 6) | t;
            }
        }
        long ts = board.blackQueens;
        while(ts != 0) {
            int s = BitPosition.lowestBit(ts);
            ts &= ~BitPosition.bitMask[s];
            long targets = board.queenAttacks(s) & empty;
            while(targets != 0) {
                int t = BitPosition.lowestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x4A000000 | (s << 6) | t;
            }
        }
        // blackKingSquare is the only record of the type 38 piece used here.
        int sq = board.blackKingSquare;
        long targets = board.kingMoves(sq) & empty;
        while(targets != 0) {
            int t = BitPosition.lowestBit(targets);
            targets &= ~BitPosition.bitMask[t];
            moves[index++] = 0x4C000000 | (sq << 6) | t;
        }
        // Right 0x4 needs an empty blackShortCastlePath and squares 60 and 61 not attacked by side
        // 0. The fixed move value is not built from the fields above.
        if((board.currentCastleRights() & 0x4) != 0 && (BitPosition.blackShortCastlePath & board.occupied) == 0
        && !board.attackedByWhite(60) && !board.attackedByWhite(61))
            moves[index++] = 1275072318;
        // Right 0x8 needs an empty blackLongCastlePath and squares 60 and 59 unattacked.
        if((board.currentCastleRights() & 0x8) != 0 && (BitPosition.blackLongCastlePath & board.occupied) == 0
        && !board.attackedByWhite(60) && !board.attackedByWhite(59))
            moves[index++] = 1275072314;
        return index - start;
    }

    /**
     * Appends captures, en passant captures and all promotions, pushes included, for side 0, and
     * returns the count. The captured type is read from squareState of the target and stored at
     * bit 16, so undoMove can restore the victim from the move value alone. Promotions come four
     * at a time, in the order 0x4000, 0x3000, 0x2000, 0x1000, which applyMove turns into types 21,
     * 20, 19 and 18.
     */
    static int genWhiteCaptures(int[] moves, int index) {
        int start = index;
        // Candidates are whitePawns on the rankMask[48] squares, plus any whitePawns with an enemy
        // piece 7 or 9 squares ahead. Masking file 7 before >> 7 and file 0 before >> 9 stops an
        // edge piece from matching a square on the far side. Example: an enemy on 23 would
        // otherwise mark 16, which is on the same rank.
        long promo = (BitPosition.rankMask[48] | (board.blackPieces & ~BitPosition.fileMask[7]) >> 7
                      | (board.blackPieces & ~BitPosition.fileMask[0]) >> 9) & board.whitePawns;
        while(promo != 0) {
            int sq = BitPosition.lowestBit(promo);
            promo &= ~BitPosition.bitMask[sq];
            // A push promotion needs sq in 48 to 55 and sq + 8 empty. squareState[promoSq] is then
            // 0, so the captured field comes out as 0, while squareState[sq] supplies the mover's
            // type.
            if((sq & 0xF8) == 48 && (BitPosition.bitMask[sq + 8] & board.occupied) == 0) {
                int promoSq = sq + 8;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x4000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x3000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x2000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x1000 | (sq << 6) | promoSq;
            }
            // Diagonal targets come from whitePawnCaptureMask and must hold a blackPieces bit.
            // highestBit takes the higher square first. Each target gives one capture, or four
            // capturing promotions when sq lies in 48 to 55.
            long captures = BitPosition.whitePawnCaptureMask[sq] & board.blackPieces;
            while(captures != 0) {
                int target = BitPosition.highestBit(captures);
                captures &= ~BitPosition.bitMask[target];
                if((sq & 0xF8) == 48) {
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x4000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x3000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x2000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x1000 | (sq << 6) | target;
                } else
                    moves[index++] = 0x22000000 | (board.squareState[target] << 16) | 0 | (sq << 6) | target;
            }
        }
        // A nonzero flag is the square skipped by side 1's last two-rank step, and whitePawns on
        // blackPawnCaptureMask of that square may land there. The packed value carries captured
        // type 33 (0x21), which applyMove reads as taking the piece at flag - 8.
        if(board.enPassantSquares[board.enPassantIndex] != 0) {
            long attackers = BitPosition.blackPawnCaptureMask[board.enPassantSquares[board.enPassantIndex]] & board.whitePawns;
            while(attackers != 0) {
                int sq = BitPosition.lowestBit(attackers);
                attackers &= ~BitPosition.bitMask[sq];
                // The to field is the flagged square itself, which is empty at this point.
                // Example: flag 44 and a whitePawns square 37 in that mask give from 37, to 44.
                moves[index++] = 0x22210000 | (sq << 6) | board.enPassantSquares[board.enPassantIndex];
            }
        }
        long ms = board.whiteKnights;
        while(ms != 0) {
            int s = BitPosition.lowestBit(ms);
            ms &= ~BitPosition.bitMask[s];
            // Non-pawn captures AND the attack set with blackPieces and pack squareState[t] as the
            // captured type. The bishop, rook and queen loops below follow the same pattern.
            long targets = board.knightMoves(s) & board.blackPieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x24000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ss = board.whiteBishops;
        while(ss != 0) {
            int s = BitPosition.lowestBit(ss);
            ss &= ~BitPosition.bitMask[s];
            long targets = board.bishopAttacks(s) & board.blackPieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x26000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ds = board.whiteRooks;
        while(ds != 0) {
            int s = BitPosition.lowestBit(ds);
            ds &= ~BitPosition.bitMask[s];
            long targets = board.rookAttacks(s) & board.blackPieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x28000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ts = board.whiteQueens;
        while(ts != 0) {
            int s = BitPosition.lowestBit(ts);
            ts &= ~BitPosition.bitMask[s];
            long targets = board.queenAttacks(s) & board.blackPieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x2A000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        int sq = board.whiteKingSquare;
        // King captures use lowestBit rather than highestBit, which changes only the order of the
        // appended moves.
        long targets = board.kingMoves(sq) & board.blackPieces;
        while(targets != 0) {
            int t = BitPosition.lowestBit(targets);
            targets &= ~BitPosition.bitMask[t];
            moves[index++] = 0x2C000000 | (board.squareState[t] << 16) | 0 | (sq << 6) | t;
        }
        return index - start;
    }

    /**
     * Mirrors genWhiteCaptures for side 1. whitePieces are the victims, promotions come from
     * squares 8 to 15 toward sq - 8, and en passant moves carry captured type 17 (0x11) in
     * 0x42110000.
     */
    static int genBlackCaptures(int[] moves, int index) {
        int start = index;
        // The left shifts mark the side-1 pawn square lying 9 or 7 above a side-0 piece.
        // fileMask[7] is cleared before << 9 and fileMask[0] before << 7, so that an edge piece
        // does not mark a square across the board. Example: a piece on 8 shifted by 7 would
        // otherwise mark 15, on its own rank.
        long promo = (BitPosition.rankMask[8] | (board.whitePieces & ~BitPosition.fileMask[7]) << 9
                      | (board.whitePieces & ~BitPosition.fileMask[0]) << 7) & board.blackPawns;
        while(promo != 0) {
            int sq = BitPosition.lowestBit(promo);
            promo &= ~BitPosition.bitMask[sq];
            // A push promotion needs sq in 8 to 15 and sq - 8 empty, which leaves the captured
            // field at 0.
            if((sq & 0xF8) == 8 && (BitPosition.bitMask[sq - 8] & board.occupied) == 0) {
                int promoSq = sq - 8;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x4000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x3000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x2000 | (sq << 6) | promoSq;
                moves[index++] = (board.squareState[sq] << 25) | (board.squareState[promoSq] << 16)
                                 | 0x1000 | (sq << 6) | promoSq;
            }
            // Targets come from blackPawnCaptureMask and must hold a whitePieces bit. A pawn in 8
            // to 15 gives four promotions per target, and any other pawn gives one plain capture.
            long captures = BitPosition.blackPawnCaptureMask[sq] & board.whitePieces;
            while(captures != 0) {
                int target = BitPosition.highestBit(captures);
                captures &= ~BitPosition.bitMask[target];
                if((sq & 0xF8) == 8) {
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x4000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x3000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x2000 | (sq << 6) | target;
                    moves[index++] = (board.squareState[sq] << 25) | (board.squareState[target] << 16)
                                     | 0x1000 | (sq << 6) | target;
                } else
                    moves[index++] = 0x42000000 | (board.squareState[target] << 16) | 0 | (sq << 6) | target;
            }
        }
        // The flag is the square passed over by side 0's last double step. blackPawns in
        // whitePawnCaptureMask of that square may land on it, and applyMove's case 17 then removes
        // the pawn at flag + 8.
        if(board.enPassantSquares[board.enPassantIndex] != 0) {
            long attackers = BitPosition.whitePawnCaptureMask[board.enPassantSquares[board.enPassantIndex]] & board.blackPawns;
            while(attackers != 0) {
                int sq = BitPosition.lowestBit(attackers);
                attackers &= ~BitPosition.bitMask[sq];
                moves[index++] = 0x42110000 | (sq << 6) | board.enPassantSquares[board.enPassantIndex];
            }
        }
        long ms = board.blackKnights;
        while(ms != 0) {
            int s = BitPosition.lowestBit(ms);
            ms &= ~BitPosition.bitMask[s];
            // Each capture packs squareState[t] so undoMove can put the side-0 piece back. The
            // loops for the other side-1 pieces below work the same way.
            long targets = board.knightMoves(s) & board.whitePieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x44000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ss = board.blackBishops;
        while(ss != 0) {
            int s = BitPosition.lowestBit(ss);
            ss &= ~BitPosition.bitMask[s];
            long targets = board.bishopAttacks(s) & board.whitePieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x46000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ds = board.blackRooks;
        while(ds != 0) {
            int s = BitPosition.lowestBit(ds);
            ds &= ~BitPosition.bitMask[s];
            long targets = board.rookAttacks(s) & board.whitePieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x48000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        long ts = board.blackQueens;
        while(ts != 0) {
            int s = BitPosition.lowestBit(ts);
            ts &= ~BitPosition.bitMask[s];
            long targets = board.queenAttacks(s) & board.whitePieces;
            while(targets != 0) {
                int t = BitPosition.highestBit(targets);
                targets &= ~BitPosition.bitMask[t];
                moves[index++] = 0x4A000000 | (board.squareState[t] << 16) | 0 | (s << 6) | t;
            }
        }
        int sq = board.blackKingSquare;
        // As on side 0, king captures are walked with lowestBit.
        long targets = board.kingMoves(sq) & board.whitePieces;
        while(targets != 0) {
            int t = BitPosition.lowestBit(targets);
            targets &= ~BitPosition.bitMask[t];
            moves[index++] = 0x4C000000 | (board.squareState[t] << 16) | 0 | (sq << 6) | t;
        }
        return index - start;
    }

    /**
     * Fills moves from index 0 for the side given by sideToMove. Captures and promotions come
     * first, with quiet moves written directly after them, and the total is returned. None is
     * checked for leaving the mover in check; that is filterLegal's job.
     */
    static int generatePseudoLegal(int[] moves) {
        int count;
        if(board.sideToMove == 0) {
            int tactical = genWhiteCaptures(moves, 0);
            count = tactical + genWhiteMoves(moves, tactical);
        } else {
            int tactical = genBlackCaptures(moves, 0);
            count = tactical + genBlackMoves(moves, tactical);
        }
        return count;
    }

    /**
     * Keeps in place, in original order, only the moves after which isInCheck is false for
     * the side that moved. applyMove has already switched sideToMove, hence the ^ 1. Returns the
     * new count.
     */
    static int filterLegal(int[] moves, int count) {
        // kept is the write slot and never passes i, so copying into moves[kept] never overwrites
        // a move that has not been tested yet.
        int kept = 0;
        for(int i = 0; i < count; ++i) {
            applyMove(moves[i]);
            if(!board.isInCheck(board.sideToMove ^ 1)) {
                if(kept != i)
                    moves[kept] = moves[i];
                ++kept;
            }
            // moves[i] still holds the value just applied even after a copy, because the copy went
            // to a lower slot, so undo receives the same int.
            MoveGenerator.undoMove(moves[i]);
        }
        return kept;
    }

    /**
     * Reports whether move equals some legal move for sideToMove in every packed field, captured
     * type included. It builds a new 100-slot array and runs generatePseudoLegal and then
     * filterLegal on it. filterLegal undoes each move, so the board is left as it was.
     */
    static boolean containsMove(int move) {
        int count = 0;
        int[] moves = new int[100];
        count = MoveGenerator.filterLegal(moves, generatePseudoLegal(moves));
        for(int j = 0; j < count; ++j)
            if(move == moves[j]) {
                moves = null;
                return true;
            }
        moves = null;
        return false;
    }

    // move layout: piece type << 25 | captured type << 16 | promotion << 12 | from << 6 | to
    static void applyMove(int move) {
        // Plays move on board. moveIndex, halfmoveIndex, enPassantIndex and historyIndex each
        // advance by one and their new slots are filled, so undoMove can step back by
        // decrementing. The move must fit the board, with squareState[src] equal to its type;
        // nothing here checks this. Types 17 to 22 update the side-0 sets and 33 to 38 the side-1
        // sets, while sideToMove is consulted only for promotions.
        int src = (move >> 6) & 0x3F;
        int dst = move & 0x3F;
        // promo keeps bits 12 to 15 in place, so the promotion switch compares it with 4096, 8192,
        // 12288 and 16384.
        int promo = move & 0xF000;
        // The type field is the top field of the layout, and every move built here has a clear
        // sign bit, so the shift yields 17 to 22 or 33 to 38.
        int type = move >> 25;
        // squareState[dst] receives targetType at the end. It differs from type only for a
        // promotion.
        int targetType = type;
        // The current rights are copied into the next slot before advancing, so the &= edits below
        // touch only the new slot and undoMove recovers the old rights just by decrementing
        // moveIndex.
        board.castleRights[board.moveIndex + 1] = board.castleRights[board.moveIndex];
        ++board.moveIndex;
        // The new slot starts at the previous clock plus 1. The capture, promotion and pawn-move
        // branches below reset it to 0.
        board.halfmoveClocks[board.halfmoveIndex + 1] = (byte)(board.halfmoveClocks[board.halfmoveIndex] + 1);
        ++board.halfmoveIndex;
        // The three rotated occupancy sets gain dst and lose src. For a capture dst was already
        // set, so the OR changes nothing, and en passant and castling adjust their extra squares
        // further down.
        board.occupiedRotated |= BitPosition.bitMask[BitPosition.rotatedSquares[dst]];
        board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[src]];
        board.occupiedDiagonals |= BitPosition.bitMask[BitPosition.diagonalSquares[dst]];
        board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[src]];
        board.occupiedAntiDiagonals |= BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst]];
        board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[src]];
        // A captured type of 0 means a quiet move. Otherwise the victim leaves its own piece set
        // and its side set. squareState[dst] is overwritten at the end, so it is cleared here only
        // for en passant.
        if (((move >> 16) & 0x3F) != 0) {
            board.halfmoveClocks[board.halfmoveIndex] = 0;
            switch ((move >> 16) & 0x3F) {
                case 17: {
                    // enPassantIndex has not advanced yet, so this reads the flag left by the
                    // previous move. When dst is that flagged square, it is empty and the victim
                    // stands at dst + 8.
                    if (dst == board.enPassantSquares[board.enPassantIndex]) {
                        board.squareState[dst + 8] = 0;
                        board.whitePawns &= ~BitPosition.bitMask[dst + 8];
                        board.whitePieces &= ~BitPosition.bitMask[dst + 8];
                        board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[dst + 8]];
                        board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[dst + 8]];
                        board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst + 8]];
                        break;
                    }
                    // This is an ordinary capture of a type 17 piece standing on dst.
                    board.whitePawns &= ~BitPosition.bitMask[dst];
                    board.whitePieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 18: {
                    board.whiteKnights &= ~BitPosition.bitMask[dst];
                    board.whitePieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 19: {
                    board.whiteBishops &= ~BitPosition.bitMask[dst];
                    board.whitePieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                // A type 20 piece captured on square 0 or 7 removes the right tied to that square
                // (0x2 or 0x1) in the new slot, so genWhiteMoves will no longer offer that castle.
                case 20: {
                    if (dst == 0)
                        board.castleRights[board.moveIndex] &= ~2;
                    else if (dst == 7)
                        board.castleRights[board.moveIndex] &= ~1;
                    board.whiteRooks &= ~BitPosition.bitMask[dst];
                    board.whitePieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 21: {
                    board.whiteQueens &= ~BitPosition.bitMask[dst];
                    board.whitePieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 33: {
                    if (dst == board.enPassantSquares[board.enPassantIndex]) {
                        board.squareState[dst - 8] = 0;
                        board.blackPawns &= ~BitPosition.bitMask[dst - 8];
                        board.blackPieces &= ~BitPosition.bitMask[dst - 8];
                        board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[dst - 8]];
                        board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[dst - 8]];
                        board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst - 8]];
                        break;
                    }
                    board.blackPawns &= ~BitPosition.bitMask[dst];
                    board.blackPieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 34: {
                    board.blackKnights &= ~BitPosition.bitMask[dst];
                    board.blackPieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 35: {
                    board.blackBishops &= ~BitPosition.bitMask[dst];
                    board.blackPieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                // Mirror for side 1: a capture on 56 clears right 0x8, and a capture on 63 clears
                // right 0x4.
                case 36: {
                    if (dst == 56)
                        board.castleRights[board.moveIndex] &= ~8;
                    else if (dst == 63)
                        board.castleRights[board.moveIndex] &= ~4;
                    board.blackRooks &= ~BitPosition.bitMask[dst];
                    board.blackPieces &= ~BitPosition.bitMask[dst];
                    break;
                }
                case 37: {
                    board.blackQueens &= ~BitPosition.bitMask[dst];
                    board.blackPieces &= ~BitPosition.bitMask[dst];
                    break;
                }
            }
        }
        // A promotion moves the pawn by hand. The side set flips src off and dst on, the pawn
        // leaves src, and the promoted piece's set gains dst. sideToMove has not switched yet, so
        // it still names the mover. The type switch below is skipped because promo is nonzero.
        if (promo != 0) {
            board.halfmoveClocks[board.halfmoveIndex] = 0;
            if (board.sideToMove == 0) {
                // This XOR is correct even with a capture, because the victim's bit at dst was in
                // the other side's set and was cleared above.
                board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                board.whitePawns &= ~BitPosition.bitMask[src];
                switch (promo) {
                    case 4096: {
                        targetType = 18;
                        board.whiteKnights |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 8192: {
                        targetType = 19;
                        board.whiteBishops |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 12288: {
                        targetType = 20;
                        board.whiteRooks |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 16384: {
                        targetType = 21;
                        board.whiteQueens |= BitPosition.bitMask[dst];
                        break;
                    }
                }
            } else {
                board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                board.blackPawns &= ~BitPosition.bitMask[src];
                switch (promo) {
                    case 4096: {
                        targetType = 34;
                        board.blackKnights |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 8192: {
                        targetType = 35;
                        board.blackBishops |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 12288: {
                        targetType = 36;
                        board.blackRooks |= BitPosition.bitMask[dst];
                        break;
                    }
                    case 16384: {
                        targetType = 37;
                        board.blackQueens |= BitPosition.bitMask[dst];
                        break;
                    }
                }
            }
        }
        // The capture branches above needed the previous flag, so the index advances only now. The
        // new slot starts at 0, and only a two-square pawn step sets it below.
        ++board.enPassantIndex;
        board.enPassantSquares[board.enPassantIndex] = 0;
        // For a non-promotion, XOR of src and dst on the side set and the piece set moves a single
        // bit, because src is set and dst is clear in both sets at this point.
        if (promo == 0) {
            switch (type) {
                // A type 17 move resets the halfmove clock, just as captures and promotions do.
                case 17: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whitePawns ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.halfmoveClocks[board.halfmoveIndex] = 0;
                    // The passed-over square is flagged only when whitePawnCaptureMask[dst - 8]
                    // holds a pawn in blackPawns that could land there. Example: src 12, dst 28
                    // flags square 20.
                    if (dst - src == 16 && (BitPosition.whitePawnCaptureMask[dst - 8] & board.blackPawns) != 0)
                        board.enPassantSquares[board.enPassantIndex] = (byte)(dst - 8);
                    break;
                }
                case 18: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whiteKnights ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                case 19: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whiteBishops ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                // Moving a type 20 piece off square 0 or 7 removes that square's right, just as a
                // capture on it does.
                case 20: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whiteRooks ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    if (src == 0)
                        board.castleRights[board.moveIndex] &= ~2;
                    else if (src == 7)
                        board.castleRights[board.moveIndex] &= ~1;
                    break;
                }
                case 21: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whiteQueens ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                // Any type 22 move clears both side-0 rights (0x3) in the new slot. For the two
                // fixed castle values the type 20 piece moves as well, from 7 to 5 or from 0 to 3,
                // in the side set, the piece set, the rotated sets and squareState.
                case 22: {
                    board.whitePieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.whiteKingSquare = dst;
                    board.castleRights[board.moveIndex] &= ~3;
                    if (move == 738197766) {
                        board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[7]] | BitPosition.bitMask[BitPosition.rotatedSquares[5]]);
                        board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[7]] | BitPosition.bitMask[BitPosition.diagonalSquares[5]]);
                        board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[7]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[5]]);
                        board.whitePieces ^= (BitPosition.bitMask[7] | BitPosition.bitMask[5]);
                        board.whiteRooks ^= (BitPosition.bitMask[7] | BitPosition.bitMask[5]);
                        board.squareState[5] = 20;
                        board.squareState[7] = 0;
                    }
                    if (move == 738197762) {
                        board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[0]] | BitPosition.bitMask[BitPosition.rotatedSquares[3]]);
                        board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[0]] | BitPosition.bitMask[BitPosition.diagonalSquares[3]]);
                        board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[0]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[3]]);
                        board.whitePieces ^= (BitPosition.bitMask[0] | BitPosition.bitMask[3]);
                        board.whiteRooks ^= (BitPosition.bitMask[0] | BitPosition.bitMask[3]);
                        board.squareState[3] = 20;
                        board.squareState[0] = 0;
                    }
                    break;
                }
                case 33: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackPawns ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.halfmoveClocks[board.halfmoveIndex] = 0;
                    // Mirror for side 1: flag dst + 8 when blackPawnCaptureMask[dst + 8] holds a
                    // pawn in whitePawns. Example: src 52, dst 36 flags square 44.
                    if (src - dst == 16 && (BitPosition.blackPawnCaptureMask[dst + 8] & board.whitePawns) != 0)
                        board.enPassantSquares[board.enPassantIndex] = (byte)(dst + 8);
                    break;
                }
                // Side-1 piece moves mirror the side-0 cases above, using blackPieces and each
                // type's own set.
                case 34: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackKnights ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                case 35: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackBishops ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                // Moving a type 36 piece off 56 clears right 0x8, and moving it off 63 clears 0x4.
                case 36: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackRooks ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    if (src == 56)
                        board.castleRights[board.moveIndex] &= ~8;
                    else if (src == 63)
                        board.castleRights[board.moveIndex] &= ~4;
                    break;
                }
                case 37: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackQueens ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    break;
                }
                // Any type 38 move clears both side-1 rights (0xC). The castle values also move
                // the type 36 piece from 63 to 61 or from 56 to 59.
                case 38: {
                    board.blackPieces ^= (BitPosition.bitMask[src] | BitPosition.bitMask[dst]);
                    board.blackKingSquare = dst;
                    board.castleRights[board.moveIndex] &= ~0xC;
                    if (move == 1275072318) {
                        board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[63]] | BitPosition.bitMask[BitPosition.rotatedSquares[61]]);
                        board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[63]] | BitPosition.bitMask[BitPosition.diagonalSquares[61]]);
                        board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[63]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[61]]);
                        board.blackPieces ^= (BitPosition.bitMask[63] | BitPosition.bitMask[61]);
                        board.blackRooks ^= (BitPosition.bitMask[63] | BitPosition.bitMask[61]);
                        board.squareState[61] = 36;
                        board.squareState[63] = 0;
                    }
                    if (move == 1275072314) {
                        board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[56]] | BitPosition.bitMask[BitPosition.rotatedSquares[59]]);
                        board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[56]] | BitPosition.bitMask[BitPosition.diagonalSquares[59]]);
                        board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[56]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[59]]);
                        board.blackPieces ^= (BitPosition.bitMask[56] | BitPosition.bitMask[59]);
                        board.blackRooks ^= (BitPosition.bitMask[56] | BitPosition.bitMask[59]);
                        board.squareState[59] = 36;
                        board.squareState[56] = 0;
                    }
                    break;
                }
            }
        }
        // occupied is rebuilt from the two side sets rather than edited, so every branch above
        // only has to keep whitePieces and blackPieces right.
        board.occupied = board.whitePieces | board.blackPieces;
        board.switchSide();
        // Castling already set the rook squares above, so these two lines touch only src and dst.
        // For a promotion, dst receives the promoted type.
        board.squareState[dst] = (byte) targetType;
        board.squareState[src] = 0;
        // The key is computed after all board changes and the side switch, and stored in the next
        // hashHistory slot. undoMove steps historyIndex back without clearing that slot.
        ++board.historyIndex;
        board.hashHistory[board.historyIndex] = KeyMixer.computeKey();
    }

    /**
     * Reverses applyMove for the same move int, which must be the most recent move applied. It
     * only steps the four stack indexes back and rebuilds pieces from the move's own fields.
     * castleRights and halfmoveClocks need no restoring, because applyMove never writes the older
     * slots.
     */
    public static void undoMove(int move) {
        int src = (move >> 6) & 0x3F;
        int dst = move & 0x3F;
        int captured = (move >> 16) & 0x3F;
        int type = move >> 25;
        // Stepping enPassantIndex back first makes enPassantSquares[enPassantIndex] the flag
        // applyMove saw. That flag decides whether a type 17 or 33 victim returns to dst or to the
        // square beside it.
        --board.enPassantIndex;
        --board.moveIndex;
        --board.historyIndex;
        --board.halfmoveIndex;
        // src is occupied again in the rotated sets in every case.
        board.occupiedRotated |= BitPosition.bitMask[BitPosition.rotatedSquares[src]];
        board.occupiedDiagonals |= BitPosition.bitMask[BitPosition.diagonalSquares[src]];
        board.occupiedAntiDiagonals |= BitPosition.bitMask[BitPosition.antiDiagonalSquares[src]];
        // A quiet move leaves dst empty again, both in squareState and in the rotated sets.
        if (captured == 0) {
            board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[dst]];
            board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[dst]];
            board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst]];
            board.squareState[dst] = 0;
        }
        // For a capture, squareState[dst] gets the victim back and its sets regain dst. The
        // rotated sets keep dst, because it stays occupied.
        if (captured != 0) {
            board.squareState[dst] = (byte) captured;
            switch (captured) {
                case 17: {
                    // In the en passant case the victim returns to dst + 8, and dst becomes empty
                    // again. Example: flag 20 and dst 20 put the type 17 pawn back on 28.
                    if (board.enPassantSquares[board.enPassantIndex] != 0 && dst == board.enPassantSquares[board.enPassantIndex]) {
                        board.squareState[dst + 8] = 17;
                        board.squareState[dst] = 0;
                        board.whitePawns |= BitPosition.bitMask[dst + 8];
                        board.whitePieces |= BitPosition.bitMask[dst + 8];
                        board.occupiedRotated |= BitPosition.bitMask[BitPosition.rotatedSquares[dst + 8]];
                        board.occupiedDiagonals |= BitPosition.bitMask[BitPosition.diagonalSquares[dst + 8]];
                        board.occupiedAntiDiagonals |= BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst + 8]];
                        board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[dst]];
                        board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[dst]];
                        board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst]];
                        break;
                    }
                    board.whitePieces |= BitPosition.bitMask[dst];
                    board.whitePawns |= BitPosition.bitMask[dst];
                    break;
                }
                case 18: {
                    board.whitePieces |= BitPosition.bitMask[dst];
                    board.whiteKnights |= BitPosition.bitMask[dst];
                    break;
                }
                case 19: {
                    board.whitePieces |= BitPosition.bitMask[dst];
                    board.whiteBishops |= BitPosition.bitMask[dst];
                    break;
                }
                case 20: {
                    board.whitePieces |= BitPosition.bitMask[dst];
                    board.whiteRooks |= BitPosition.bitMask[dst];
                    break;
                }
                case 21: {
                    board.whitePieces |= BitPosition.bitMask[dst];
                    board.whiteQueens |= BitPosition.bitMask[dst];
                    break;
                }
                case 33: {
                    // This is the side-1 mirror: the victim returns to dst - 8. Example: flag 44
                    // and dst 44 put the type 33 pawn back on 36.
                    if (board.enPassantSquares[board.enPassantIndex] != 0 && dst == board.enPassantSquares[board.enPassantIndex]) {
                        board.squareState[dst - 8] = 33;
                        board.squareState[dst] = 0;
                        board.blackPawns |= BitPosition.bitMask[dst - 8];
                        board.blackPieces |= BitPosition.bitMask[dst - 8];
                        board.occupiedRotated |= BitPosition.bitMask[BitPosition.rotatedSquares[dst - 8]];
                        board.occupiedDiagonals |= BitPosition.bitMask[BitPosition.diagonalSquares[dst - 8]];
                        board.occupiedAntiDiagonals |= BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst - 8]];
                        board.occupiedRotated &= ~BitPosition.bitMask[BitPosition.rotatedSquares[dst]];
                        board.occupiedDiagonals &= ~BitPosition.bitMask[BitPosition.diagonalSquares[dst]];
                        board.occupiedAntiDiagonals &= ~BitPosition.bitMask[BitPosition.antiDiagonalSquares[dst]];
                        break;
                    }
                    board.blackPieces |= BitPosition.bitMask[dst];
                    board.blackPawns |= BitPosition.bitMask[dst];
                    break;
                }
                case 34: {
                    board.blackPieces |= BitPosition.bitMask[dst];
                    board.blackKnights |= BitPosition.bitMask[dst];
                    break;
                }
                case 35: {
                    board.blackPieces |= BitPosition.bitMask[dst];
                    board.blackBishops |= BitPosition.bitMask[dst];
                    break;
                }
                case 36: {
                    board.blackPieces |= BitPosition.bitMask[dst];
                    board.blackRooks |= BitPosition.bitMask[dst];
                    break;
                }
                case 37: {
                    board.blackPieces |= BitPosition.bitMask[dst];
                    board.blackQueens |= BitPosition.bitMask[dst];
                    break;
                }
            }
        }
        // For a promotion the move's type is 17 or 33, so this restores the pawn on src.
        board.squareState[src] = (byte) type;
        // XOR of flip on the mover's sets moves the piece back from dst to src.
        long flip = BitPosition.bitMask[src] | BitPosition.bitMask[dst];
        switch (type) {
            case 17: {
                board.whitePieces ^= flip;
                // The pawn set never held dst for a promotion, so it cannot simply be flipped. src
                // is ORed back, and the promoted piece leaves dst in the set named by the
                // promotion bits.
                if ((move & 0xF000) != 0) {
                    board.whitePawns |= BitPosition.bitMask[src];
                    switch (move & 0xF000) {
                        case 4096: {
                            board.whiteKnights &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 8192: {
                            board.whiteBishops &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 12288: {
                            board.whiteRooks &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 16384: {
                            board.whiteQueens &= ~BitPosition.bitMask[dst];
                            break;
                        }
                    }
                    break;
                }
                board.whitePawns ^= flip;
                break;
            }
            case 18: {
                board.whitePieces ^= flip;
                board.whiteKnights ^= flip;
                break;
            }
            case 19: {
                board.whitePieces ^= flip;
                board.whiteBishops ^= flip;
                break;
            }
            case 20: {
                board.whitePieces ^= flip;
                board.whiteRooks ^= flip;
                break;
            }
            case 21: {
                board.whitePieces ^= flip;
                board.whiteQueens ^= flip;
                break;
            }
            // whiteKingSquare returns to src. A castle value also moves the type 20 piece back
            // from 5 to 7 or from 3 to 0.
            case 22: {
                board.whitePieces ^= flip;
                board.whiteKingSquare = src;
                if (move == 738197766) {
                    board.whitePieces ^= (BitPosition.bitMask[5] | BitPosition.bitMask[7]);
                    board.whiteRooks ^= (BitPosition.bitMask[5] | BitPosition.bitMask[7]);
                    board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[5]] | BitPosition.bitMask[BitPosition.rotatedSquares[7]]);
                    board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[5]] | BitPosition.bitMask[BitPosition.diagonalSquares[7]]);
                    board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[5]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[7]]);
                    board.squareState[5] = 0;
                    board.squareState[7] = 20;
                }
                if (move == 738197762) {
                    board.whitePieces ^= (BitPosition.bitMask[3] | BitPosition.bitMask[0]);
                    board.whiteRooks ^= (BitPosition.bitMask[3] | BitPosition.bitMask[0]);
                    board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[3]] | BitPosition.bitMask[BitPosition.rotatedSquares[0]]);
                    board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[3]] | BitPosition.bitMask[BitPosition.diagonalSquares[0]]);
                    board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[3]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[0]]);
                    board.squareState[3] = 0;
                    board.squareState[0] = 20;
                }
                break;
            }
            case 33: {
                board.blackPieces ^= flip;
                // This follows the same promotion handling as type 17, but with the side-1 sets.
                if ((move & 0xF000) != 0) {
                    board.blackPawns |= BitPosition.bitMask[src];
                    switch (move & 0xF000) {
                        case 4096: {
                            board.blackKnights &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 8192: {
                            board.blackBishops &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 12288: {
                            board.blackRooks &= ~BitPosition.bitMask[dst];
                            break;
                        }
                        case 16384: {
                            board.blackQueens &= ~BitPosition.bitMask[dst];
                            break;
                        }
                    }
                    break;
                }
                board.blackPawns ^= flip;
                break;
            }
            case 34: {
                board.blackPieces ^= flip;
                board.blackKnights ^= flip;
                break;
            }
            case 35: {
                board.blackPieces ^= flip;
                board.blackBishops ^= flip;
                break;
            }
            case 36: {
                board.blackPieces ^= flip;
                board.blackRooks ^= flip;
                break;
            }
            case 37: {
                board.blackPieces ^= flip;
                board.blackQueens ^= flip;
                break;
            }
            // blackKingSquare returns to src. Castle values move the type 36 piece back from 61 to
            // 63 or from 59 to 56.
            case 38: {
                board.blackPieces ^= flip;
                board.blackKingSquare = src;
                if (move == 1275072318) {
                    board.blackPieces ^= (BitPosition.bitMask[61] | BitPosition.bitMask[63]);
                    board.blackRooks ^= (BitPosition.bitMask[61] | BitPosition.bitMask[63]);
                    board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[61]] | BitPosition.bitMask[BitPosition.rotatedSquares[63]]);
                    board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[61]] | BitPosition.bitMask[BitPosition.diagonalSquares[63]]);
                    board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[61]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[63]]);
                    board.squareState[61] = 0;
                    board.squareState[63] = 36;
                }
                if (move == 1275072314) {
                    board.blackPieces ^= (BitPosition.bitMask[59] | BitPosition.bitMask[56]);
                    board.blackRooks ^= (BitPosition.bitMask[59] | BitPosition.bitMask[56]);
                    board.occupiedRotated ^= (BitPosition.bitMask[BitPosition.rotatedSquares[59]] | BitPosition.bitMask[BitPosition.rotatedSquares[56]]);
                    board.occupiedDiagonals ^= (BitPosition.bitMask[BitPosition.diagonalSquares[59]] | BitPosition.bitMask[BitPosition.diagonalSquares[56]]);
                    board.occupiedAntiDiagonals ^= (BitPosition.bitMask[BitPosition.antiDiagonalSquares[59]] | BitPosition.bitMask[BitPosition.antiDiagonalSquares[56]]);
                    board.squareState[59] = 0;
                    board.squareState[56] = 36;
                }
                break;
            }
        }
        // occupied is rebuilt from the restored side sets, and switchSide gives the turn back to
        // the mover.
        board.occupied = board.whitePieces | board.blackPieces;
        board.switchSide();
    }

    /**
     * Sorts count moves starting at offset into descending order of their keys starting at keyOff,
     * moving each move together with its key. Each pass finds the smallest key among the unsorted
     * entries and swaps it into the last unsorted slot. Example: keys 5, 9, 1 end as 9, 5, 1.
     */
    static void sortByKey(int[] moves, int offset, int[] keys, int keyOff, int count) {
        while(count > 1) {
            --count;
            int best = count;
            for(int i = 0; i < count; ++i)
                if(keys[keyOff + i] < keys[keyOff + best])
                    best = i;
            // An XOR swap of a slot with itself would zero it, so the swap runs only when best
            // differs from count.
            if(best != count) {
                moves[offset + best] ^= moves[offset + count];
                moves[offset + count] ^= moves[offset + best];
                moves[offset + best] ^= moves[offset + count];
                keys[keyOff + best] ^= keys[keyOff + count];
                keys[keyOff + count] ^= keys[keyOff + best];
                keys[keyOff + best] ^= keys[keyOff + count];
            }
        }
    }

    /**
     * Starts move ordering for ply. The Layout is created on first use and reset to stage 1 with
     * nothing pending. Above ply 0, this ply's part of legalMoves begins where ply - 1's ended, at
     * promoteFlags[ply - 1], so deeper plies do not overwrite moves a shallower ply has yet to
     * hand out. At ply 0, bottom is set by generateRootMoves instead. Returns the first move, as
     * nextMove does.
     */
    static int initPly(int ply) {
        if(board.undoStack[ply] == null)
            board.undoStack[ply] = new Layout();
        Layout s = board.undoStack[ply];
        s.spacing = 0;
        s.top = 1;
        if(ply != 0) {
            s.bottom = board.promoteFlags[ply - 1];
            board.promoteFlags[ply] = board.promoteFlags[ply - 1];
        }
        return nextMove(ply);
    }

    /**
     * Returns the next candidate move for this ply, or 0 when none are left, in stages: first the
     * hashMoves move, then captures and promotions by key, then the two killerMoves entries,
     * then quiet moves by history score. Moves are only pseudo-legal, so the caller must still
     * test each one after applyMove. spacing counts the moves still waiting in the current sorted
     * batch, and left is the slot of the next one.
     */
    static int nextMove(int ply) {
        if(board.undoStack[ply] == null)
            board.undoStack[ply] = new Layout();
        Layout s = board.undoStack[ply];
        // keys is one scratch array shared by all plies, indexed from 0 for each batch. It is read
        // only inside sortByKey, so reuse by another ply does not matter.
        int[] keys = board.moveBuffer;
        // Pending moves of the current sorted batch are handed out before any stage logic runs.
        if(s.spacing != 0) {
            --s.spacing;
            return board.legalMoves[s.left++];
        }
        // each stage falls through to the next one when it has nothing to return
        switch(s.top) {
            // Stage 1 has no break. If hashMoves is 0 or no longer fits the board, control
            // drops into stage 2 in the same call.
            case 1:
                s.top = 2;
                // hashMoves is set outside this generator, so it is checked against the current
                // board before being returned.
                if(board.hashMoves[ply] != 0) {
                    if(isPseudoLegal(board.hashMoves[ply]))
                        return board.hashMoves[ply];
                }
            case 2:
                s.top = 3;
                // Captures are written from bottom. left and margin start there, and margin then
                // counts up over the non-negative keys.
                s.left = s.bottom;
                s.margin = s.left;
                s.right = board.sideToMove == 0
                    ? genWhiteCaptures(board.legalMoves, s.left)
                    : genBlackCaptures(board.legalMoves, s.left);
                // promoteFlags[ply] moves past the captures, so stage 5's quiet moves and the next
                // ply's area start after them.
                board.promoteFlags[ply] += s.right;
                for(int j = 0; j < s.right; ++j) {
                    int cur = board.legalMoves[s.bottom + j];
                    int priority;
                    // A capture equal to hashMoves gets the top key, so it sorts into slot bottom,
                    // and left steps past that slot so the copy stage 1 returned is not handed out
                    // again.
                    if(cur == board.hashMoves[ply]) {
                        ++s.left;
                        priority = Integer.MAX_VALUE;
                    } else if((cur & 0xF000) != 0)
                        priority = cur & 0xF000;
                    else
                        priority = BitPosition.pieceValues[(cur >> 16) & 0x3F];
                    keys[j] = priority;
                    // margin counts the non-negative keys, including the stage 1 copy. Those sort
                    // ahead of any negative ones, and only they are handed out here. Example:
                    // bottom 10, three captures, one equal to hashMoves, all keys non-negative:
                    // left 11, margin 13, spacing 2, so slots 11 and 12 are returned.
                    if(priority >= 0)
                        ++s.margin;
                }
                // moves start at bottom and keys at 0, and both use the same relative index j.
                sortByKey(board.legalMoves, s.bottom, keys, 0, s.right);
                s.spacing = s.margin - s.left;
                // When no key was non-negative, control falls into stage 3 in the same call.
                if(s.spacing != 0) {
                    --s.spacing;
                    return board.legalMoves[s.left++];
                }
            case 3: {
                s.top = 4;
                // killerMoves entries are tried only when their destination is empty, so captures
                // already offered in stage 2 are not repeated. An entry equal to hashMoves is
                // also skipped.
                int secondaryMove = board.killerMoves[ply][1];
                if(secondaryMove != 0 && secondaryMove != board.hashMoves[ply]
                    && board.squareState[secondaryMove & 0x3F] == 0) {
                    if(isPseudoLegal(secondaryMove))
                        return secondaryMove;
                }
            }
            // Tries killerMoves[ply][0] under the same tests as stage 3, then always breaks into
            // quiet-move generation.
            case 4: {
                s.top = 5;
                int primaryMove = board.killerMoves[ply][0];
                if(primaryMove != 0 && primaryMove != board.hashMoves[ply]
                    && board.squareState[primaryMove & 0x3F] == 0) {
                    if(isPseudoLegal(primaryMove))
                        return primaryMove;
                }
                break;
            }
            // Stage 5 is reached on the call after stage 4 returned a killer, and simply goes on
            // to quiet generation. default covers stage 7, so once the quiet batch is spent every
            // call returns 0.
            case 5:
                break;
            default:
                return 0;
        }
        // Quiet moves go directly after this ply's captures.
        s.left = board.promoteFlags[ply];
        int generatedCount = board.sideToMove == 0
            ? genWhiteMoves(board.legalMoves, s.left)
            : genBlackMoves(board.legalMoves, s.left);
        board.promoteFlags[ply] += generatedCount;
        s.spacing = 0;
        for(int j = 0; j < generatedCount; ++j) {
            int cur = board.legalMoves[s.left + j];
            // Quiet moves equal to hashMoves or to either killer entry are dropped, and the rest
            // are compacted in place from s.left. The history row is type >> 1, for example type
            // 17 to row 8 and type 38 to row 19, and the column is the destination square.
            if(cur != board.hashMoves[ply]
                && cur != board.killerMoves[ply][0] && cur != board.killerMoves[ply][1]) {
                board.legalMoves[s.left + s.spacing] = cur;
                keys[s.spacing] = MoveSearch.historyTable[cur >> 25 >> 1][cur & 0x3F];
                ++s.spacing;
            }
        }
        // Setting top to 7 sends later calls to default once spacing is used up.
        s.top = 7;
        if(s.spacing != 0) {
            sortByKey(board.legalMoves, s.left, keys, 0, s.spacing);
            --s.spacing;
            return board.legalMoves[s.left++];
        }
        return 0;
    }

    /**
     * Tests whether a move int that was not generated from this position, such as a hashMoves or
     * killerMoves entry, still fits the board. The piece on src must carry the move's type, and
     * then each type gets its own geometry and occupancy test. Types with no case here, such as 18
     * and 34, pass on the type match alone.
     */
    private static boolean isPseudoLegal(int move) {
        int src = (move >> 6) & 0x3F;
        int dst = move & 0x3F;
        int type = move >> 25;
        if(board.squareState[src] != type)
            return false;
        switch(type) {
            case 17 -> {
                // A single step needs an empty dst. A double step from 8 to 15 also needs the
                // square between to be empty. Example: src 12, dst 28 checks squares 20 and 28.
                if(dst - src == 8)
                    return board.squareState[dst] == 0;
                if((src & 0xF8) == 8 && dst - src == 16)
                    return board.squareState[dst - 8] == 0 && board.squareState[dst] == 0;
                // An en passant move from 32 to 39 must land on the flag from flag - 7 or flag -
                // 9. Example: flag 44 accepts src 37 or 35.
                if((src & 0xF8) == 32 && board.enPassantSquares[board.enPassantIndex] != 0
                    && dst == board.enPassantSquares[board.enPassantIndex])
                    return src == board.enPassantSquares[board.enPassantIndex] - 7
                        || src == board.enPassantSquares[board.enPassantIndex] - 9;
                // Any other type 17 move needs dst to hold a piece with bit 0x20 set, as types 33
                // to 38 have. Types 17 to 22 have bit 0x10 set instead.
                return (board.squareState[dst] & 0x20) != 0;
            }
            // For sliding types the attack set computed from src on the current occupancy must
            // contain dst.
            case 19, 35 -> {
                return (board.bishopAttacks(src) & BitPosition.bitMask[dst]) != 0;
            }
            case 20, 36 -> {
                return (board.rookAttacks(src) & BitPosition.bitMask[dst]) != 0;
            }
            case 21, 37 -> {
                return (board.queenAttacks(src) & BitPosition.bitMask[dst]) != 0;
            }
            case 22 -> {
                // A step of at most one rank and one file passes. Example: src 4 to dst 13 changes
                // rank by 1 and file by 1. The castle values pass under the same tests
                // genWhiteMoves uses, except that castleRights[moveIndex] is read directly.
                if(Math.abs((src >> 3) - (dst >> 3)) <= 1 && Math.abs((src & 7) - (dst & 7)) <= 1)
                    return true;
                if(move == 738197766 && (board.castleRights[board.moveIndex] & 1) != 0
                    && (BitPosition.whiteShortCastlePath & board.occupied) == 0
                    && !board.attackedByBlack(4) && !board.attackedByBlack(5))
                    return true;
                if(move == 738197762 && (board.castleRights[board.moveIndex] & 2) != 0
                    && (BitPosition.whiteLongCastlePath & board.occupied) == 0
                    && !board.attackedByBlack(4) && !board.attackedByBlack(3))
                    return true;
                return false;
            }
            case 33 -> {
                // This mirrors type 17: steps go toward lower squares, a double step starts from
                // 48 to 55, and en passant starts from 24 to 31 with src at flag + 7 or flag + 9.
                if(src - dst == 8)
                    return board.squareState[dst] == 0;
                if((src & 0xF8) == 48 && src - dst == 16)
                    return board.squareState[dst + 8] == 0 && board.squareState[dst] == 0;
                if((src & 0xF8) == 24 && board.enPassantSquares[board.enPassantIndex] != 0
                    && dst == board.enPassantSquares[board.enPassantIndex])
                    return src == board.enPassantSquares[board.enPassantIndex] + 7
                        || src == board.enPassantSquares[board.enPassantIndex] + 9;
                // Otherwise dst must hold a piece with bit 0x10 set, as types 17 to 22 have.
                return (board.squareState[dst] & 0x10) != 0;
            }
            case 38 -> {
                if(Math.abs((src >> 3) - (dst >> 3)) <= 1 && Math.abs((src & 7) - (dst & 7)) <= 1)
                    return true;
                if(move == 1275072318 && (board.castleRights[board.moveIndex] & 4) != 0
                    && (BitPosition.blackShortCastlePath & board.occupied) == 0
                    && !board.attackedByWhite(60) && !board.attackedByWhite(61))
                    return true;
                if(move == 1275072314 && (board.castleRights[board.moveIndex] & 8) != 0
                    && (BitPosition.blackLongCastlePath & board.occupied) == 0
                    && !board.attackedByWhite(60) && !board.attackedByWhite(59))
                    return true;
                return false;
            }
        }
        // Reached only for types with no case above, once the squareState[src] test has passed.
        return true;
    }

    /**
     * Collects the legal moves at ply 0 into scoreBuffer, in nextMove's order, and leaves their
     * count in nodeCount. KeyMixer.lookup is called first with maxDepth, 0 and Point.shared, and
     * nodeCount is then zeroed for use as the write index.
     */
    static void generateRootMoves() {
        int total = 0;
        KeyMixer.lookup(BitPosition.maxDepth, 0, Point.shared);
        board.nodeCount = 0;
        if(board.undoStack[0] == null)
            board.undoStack[0] = new Layout();
        // Ply 0's area of legalMoves starts at slot 0.
        board.undoStack[0].bottom = 0;
        int move = initPly(0);
        while(move != 0) {
            applyMove(move);
            // A move is kept when isInCheck is false for the side that moved. It is undone
            // before nextMove either way, because nextMove reads the ply 0 position.
            if(board.isInCheck(board.sideToMove ^ 1))
                MoveGenerator.undoMove(move);
            else {
                MoveGenerator.undoMove(move);
                // nodeCount advances only for kept moves, so scoreBuffer holds exactly the legal
                // ones, packed from slot 0.
                board.scoreBuffer[board.nodeCount++] = move;
            }
            // The loop ends when nextMove returns 0, which happens after every stage is spent.
            move = nextMove(0);
        }
    }
}
