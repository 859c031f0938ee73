/*
 * Runs one game at a time on a search engine built from shared static state. The board given to
 * setBoard goes to KeyMixer, MoveGenerator and MoveSearch together, and every other method reads
 * or changes that same board, so newGame or setBoard must run first. Moves are packed ints, kept
 * only if they appear in MoveGenerator's current list. pushMove and popMove apply and undo moves
 * and keep a history that saveState writes out and loadState replays. resolveMove advances the
 * search in steps and hands the finished best move to the view.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class GameEngine 
{
   private static GameEngine instance;
   
   BoardCanvas view;
   
   long timeout;
   
   BitPosition board;
   
   int lastScore = 0;
   
   public GameEngine() 
   {
      instance = this;
      timeout = 30L;
   }
   
   /**
    * Both table loaders read the same stream in turn, so their order must match the data; progress
    * then rises by 2 after the piece tables and by 2 more after the keys.
    */
   public static void load(DataInputStream in, LoadingCanvas loadingView)
   {
      BitPosition.loadTables(in,loadingView);
      MoveSearch.loadPieceTables(in);
      loadingView.setProgress(loadingView.getProgress() + 2);
      KeyMixer.initKeys();
      loadingView.setProgress(loadingView.getProgress() + 2);
   }
   
   public void newGame()
   {
      setBoard(new BitPosition());
   }

   /**
    * A null board first releases the current one. The three shared modules are then pointed at the
    * new board, even when it is null.
    */
   public void setBoard(BitPosition b)
   { 
      if(b == null)
         board.release();
      board = b;
      KeyMixer.setContext(board);
      MoveGenerator.setBoard(board);
      MoveSearch.setBoard(board);
   }

   public void clearBoard()
   { 
      setBoard((BitPosition)null);
   }

   public void setView(BoardCanvas v)
   { 
      view = v; 
   }

   /**
    * Calls stepSearch until it returns phase 0 or the budget runs out. The post-decrement test
    * allows budget plus one steps, so a budget of 2 runs at most 3. A negative budget never
    * reaches zero, so then only phase 0 stops the loop.
    */
   public int resolveMove(int phase, int timeCostBudget, int maxDepth)
   {
      do
      {
         try
         {
            // If a step throws, the exception is ignored and phase keeps its old value, so the
            // next pass retries from the same phase.
            phase = MoveSearch.stepSearch(phase);
         }
         catch(Exception e)
         {

         }
      }
      while(timeCostBudget-- != 0 && phase != 0);
      // On phase 0, the first entry of moveTable row 0 and bestScore go to the view and bestScore
      // is kept in lastScore. Otherwise the nonzero phase is returned so the caller can resume
      // from it.
      if(phase == 0)
      {
         view.setBestMove(board.moveTable[0][0],board.bestScore);  
         lastScore = board.bestScore; 
      }
      return phase;
   }
   public void markFinished()
   { 
      MoveSearch.stopRequested = true; 
   }
   /**
    * Clears the killer move table before copying, then copies exactly 64 bytes, so src must hold
    * at least 64.
    */
   public void setBoardData(byte[] src)
   {      
      for(int i = 0; i < board.killerMoves.length; i++)
      {
         for(int j = 0; j < board.killerMoves[i].length; j++)
         {
            board.killerMoves[i][j] = 0;        
         }
      }
      System.arraycopy(src, 0,
          board.squareState, 0, 64);
   }

   /**
    * A cost estimate of 4 sets maxCost to four times plyCost, a budget of 3 sets timeBudget to
    * 3000, and any override time is cleared.
    */
   public void setTiming(int searchBudget, 
             int timeCostBudget, 
             int maxSearchDepth, 
             int timeCostEstimate)
   { 
      MoveSearch.maxCost = (timeCostEstimate * 
               MoveSearch.plyCost);
      MoveSearch.overrideTime = 0L;
      MoveSearch.timeBudget = (timeCostBudget * 1000);
   } 
   
   /**
    * Picks an opening move at random from percentage bands of seed, which is the absolute value of
    * nextInt modulo 100. For side 1, fromPiece 0x1c gives bands of 40/15/15/15/15 and 0x1b gives
    * 40/20/20/20; any other value returns 0. The other side uses 33/33/34. Each choice goes
    * through encodeMove, so a move not in the generator's list comes back as 0.
    */
   public int chooseMove(int fromPiece)
   {
      Random r = new Random();
      int seed = Math.abs(r.nextInt()) % 100;
      int move = 0;
      if(BoardCanvas.playerSide == 1)
      { 
         switch(fromPiece)
         { 
            case 0x1c:
              if(seed < 40)
                move = board.encodeMove(52,36,0);
              else if(seed < 55)
                move = board.encodeMove(51,35,0);
              else if(seed < 70)
                move = board.encodeMove(50,34,0);  
              else if(seed < 85)
                move = board.encodeMove(52,44,0);
              else
                move = board.encodeMove(62,45,0);
                // This break sits outside the else, so it ends the case whichever band was chosen.
                break;
            case 0x1b:
              if(seed < 40)
                  move = board.encodeMove(51,35,0);
              else if(seed < 60)
                  move = board.encodeMove(62,45,0);
              else if(seed < 80)
                  move = board.encodeMove(52,44,0);
              else
                  move = board.encodeMove(51,43,0);
                  break;
            default:
               return 0;
         }
      }
      else
      {
         if(seed < 33)
            move = board.encodeMove(6,21,0);
         else if(seed < 66)
            move = board.encodeMove(12,28,0);
         else
            move = board.encodeMove(11,27,0); 
      }
      r = null;
      return move;
   }

   public long getTargets(int pos)
   { 
      long targetSquares = 0L;
      // Returns nothing unless pos holds a piece of the side to move. Side 0 owns codes below 33
      // (0x11 to 0x16); side 1 owns 33 and up (0x21 to 0x26).
      if((board.squareState[pos] == 0) || 
            ((board.squareState[pos] >= 33) && 
            (board.sideToMove == 0)) ||
            ((board.squareState[pos] < 33) && 
            (board.sideToMove == 1)))
      {
         return 0;
      }
      switch(board.squareState[pos])
      {
            case 0x11:
                if(board.isEmpty((int) (pos+8)))
                {
                   targetSquares |= BitPosition.bitMask[(int)(pos+8)];
                }
                // pos & 0xF8 keeps the start of the row, so 8 means pos 8 to 15, the row a 0x11
                // pawn may double-step from; 48 plays the same role for 0x21 pawns.
                if(((int) (pos & 0xF8) == 8) &&
                      board.isEmpty((int) (pos + 16)))
                {       
                   targetSquares |= 
                      BitPosition.bitMask[(int)(pos+16)];
                }

                targetSquares |= board.whitePawnCaptures((int)pos) & 
                   board.blackPieces;
                if(board.enPassantSquares[board.enPassantIndex] != 
                   0)
                   targetSquares |= 
                      board.whitePawnCaptures((int)pos) &
                          BitPosition.bitMask[
                             board.enPassantSquares[board.enPassantIndex]];
                break;
            case 0x12:
            case 0x22:
                targetSquares = 
                   board.knightMoves((int)pos);
                break;
            case 0x13:
            case 0x23:
                targetSquares = 
                   board.bishopAttacks((int)pos);
                break;
            case 0x24:
            case 0x14:
                targetSquares = 
                   board.rookAttacks((int)pos);
                break;
            case 0x25: 
            case 0x15:
                targetSquares = 
                   board.queenAttacks((int)pos);
                break;
            case 0x26:
            case 0x16:
                targetSquares = 
                   board.kingMoves((int)pos);
                // Adds squares 2 and 6, or 58 and 62, as castling candidates; the legality filter
                // below removes any the generator does not list.
                if((pos == 4) || 
                   (0x16 == board.squareState[(int)pos]))
                      targetSquares |= (long)(BitPosition.bitMask[6] |
                         BitPosition.bitMask[2]); 
                if((pos == 60) || 
                   (0x26 == board.squareState[(int)pos]))
                      targetSquares |= 
                         (long)(BitPosition.bitMask[62] | 
                            BitPosition.bitMask[58]);
                break;
            case 0x21:
                if(board.isEmpty((int) (pos - 8)))
                {
                   targetSquares |= 
                      BitPosition.bitMask[(int)(pos-8)];
                }
                if(((int) (pos & 0xF8) == 48) && 
                       board.isEmpty((int) (pos - 16)))
                {     
                   targetSquares |= 
                       BitPosition.bitMask[(int)(pos-16)];
                }
                targetSquares |= board.blackPawnCaptures((int)pos) &
                    board.whitePieces;
                if(board.enPassantSquares[(int)board.enPassantIndex] != 
                                  0)
                   targetSquares |= board.blackPawnCaptures((int)pos) &
                      BitPosition.bitMask
                      [board.enPassantSquares[board.enPassantIndex]];
                break;
      }
      long targetBits = targetSquares;
      int target;
      boolean silverMove = board.sideToMove == 
          0 ? true : false;
      // Tests the candidates one bit at a time. A target holding the mover's own piece (bit 0x10
      // for side 0, 0x20 for side 1) is removed. Any other target is encoded and dropped when
      // encodeMove returns 0.
      while(targetBits != 0L)
      {
         target = BitPosition.lowestBit(targetBits);
         targetBits &= (~BitPosition.bitMask[target]);
         if((silverMove &&
               ((board.squareState[target] & 
                   0x10) != 0)))
         {
            targetSquares &= 
                ~BitPosition.bitMask[target];
            continue;
         }
         if(!silverMove && ((board.squareState[target]
            & 0x20) != 0))
         {
            targetSquares &= 
                ~BitPosition.bitMask[target];
            continue;
         }
         byte sourcePiece = board.squareState[pos];
         
         int rook = 0;
         // A pawn reaching the far row is encoded with flag value 5, which encodeMove turns into
         // 0x4000. For 0x11 that is a move from row 6 to row 7.
         if(((target/8) == 7) && 
             ((pos/8) == 6) && 
                 (sourcePiece == 0x11))
            rook = 5;
         else if(((target/8) == 0) &&
             ((pos/8) == 1) && 
                 (sourcePiece == 0x21))
            rook = 5;
         
         int m = encodeMove(pos, target, rook);
         if(m == 0)
         {
            targetSquares &= 
                  ~BitPosition.bitMask[target];
         }
      }
      return targetSquares;
   }

   public int encodeMove(int source, int target, int rook)
   { 
      // Packs the moved piece shifted left by 25, the captured piece shifted left by 16, the flag
      // bits, the source shifted left by 6, and the target in the low 6 bits. Moving 0x11 from 12
      // to 28 with no capture and flag 0 gives 0x2200031C.
      int captured = 
         board.squareState[target];
      byte movedPiece = 
          board.squareState[source];
      int piece;

      // A pawn stepping one file sideways onto the en passant square captures a pawn that is not
      // on target: side 0 takes 0x21 and side 1 takes 0x11.
      if((target != 0) && 
               (target == 
            board.enPassantSquares[board.enPassantIndex]) &&
         ((movedPiece == 0x11) ||
             movedPiece == 0x21) && 
         (Math.abs((source & 0x7) - 
            (target & 0x7)) == 1))
      { 
         captured = 0x11;
          if(board.sideToMove == 0) 
             captured += (0x10);
      }
      
      switch(rook)
      {
         case 2:
               piece = 0x1000;
               break;
         case 3:
               piece = 0x2000;
               break;
         case 4:
               piece = 0x3000;
               break;
         case 5:
               piece = 0x4000;
               break;
         default:
            piece = rook;
      }
      int move = ((int) movedPiece << 25);
      move |= (int) (captured << 16);
      move |= piece;
      move |= (int) (source << 6);
      move |= target;
      // A move is returned only if it is in MoveGenerator's current list; anything else gives 0,
      // which getTargets uses to drop the target.
      if(MoveGenerator.containsMove(move)) 
      {  
         return move;  
      } 
      else 
      {  
         return 0;
      }   
   }
   
   public int getTurn() 
   {  
      return board.sideToMove;   
   }   
   
   public void getBoard(byte[] dest) 
   {  
      System.arraycopy(board.squareState, 0, dest, 0,
                 dest.length); 
   }   
   
   /**
    * Applied moves are kept in moveHistory, with historyLength as the count. popMove
    * undoes the last one and does nothing when the history is empty.
    */
   public void pushMove(int move) 
   {  
      MoveGenerator.applyMove(move);
      board.moveHistory[board.historyLength++] = move;
      board.pendingFlags = board.historyLength;   
   }   
   
   public void popMove() 
   { 
      if(board.historyLength == 0) return;
      board.historyLength--;
      MoveGenerator.undoMove(board.moveHistory[board.historyLength]);
   } 
   
   public int getGameStatus() 
   { 
      return board.gameStatus();
   }
   
   static void onMoveBegin(int source, int target)
   {
   }
   
   static void onMoveEnd(int source, int target)
   {
   }
   
    /**
     * Writes the count as one byte and each move as a 4-byte int, so 3 moves take 13 bytes.
     */
    public byte[] saveState() 
    {  
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       DataOutputStream out = new DataOutputStream(bos);
       try
       {
          out.writeByte(board.historyLength);
          for(int i = 0; i < board.historyLength; i++) 
          {
               out.writeInt(board.moveHistory[i]);
          }
       }
       catch(IOException e)
       {
          
       }
       out = null;
       return bos.toByteArray();
    } 
    
    public void loadState(byte[] src) 
    {
      // The board is reset before the null check, so a null src leaves just the reset board.
      board.initBoard();
      if(src == null) return;
      DataInputStream in = new DataInputStream(
         new ByteArrayInputStream(src));
      try
      {
         int moveCount = in.readByte();
         for(int i = 0; i < moveCount; i++) 
         {
              // Replaying through pushMove applies each move and rebuilds the history. If the data
              // ends early, the moves read so far stay applied.
              int move = in.readInt();
              pushMove(move);
         }
         in = null;
      }
      catch(IOException e)
      {
         
      }
    } 
}
