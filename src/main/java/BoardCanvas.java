import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The main game canvas widget.
 *
 * <p>Draws the 8x8 chess board, the pieces, the selection, the cursor and
 * the status bar, dispatches key events, runs the computer's move on a
 * background thread, saves and resumes games in RMS record stores, plays
 * sound and vibration cues and keeps the player's statistics and rating.
 *
 * @see GameScreen
 * @see GameEngine
 */
public class BoardCanvas extends Widget implements EventHandler, Runnable
{
    /**
     * Runs the computer's move on a background thread so that the UI
     * stays responsive.
     */
    public void run(){
        while(running){
            // turnCounter carries the search state between calls. onTick sets it to 0 to start a
            // new search, and a return of 0 means the search is done.
            turnCounter=engine.resolveMove(turnCounter, 5, 0);
            // The result is played or taken back under the lock that updateAfterMove holds, so a
            // take back asked for as the search ends is either seen here or waits for the move.
            if(turnCounter==0) synchronized(this){
                // An undo was requested while the computer was thinking
                if(pendingRecalc){
                    pendingRecalc=false;
                    engine.popMove();
                    refreshBoard();
                }else if(messageKind==0){
                    // A game that ended meanwhile, by resignation, gets no move.
                    // Only on the first computer turn after startup is a nonzero hint from
                    // chooseMove played instead of the search result. A loaded game clears
                    // firstLoad, so it never uses the hint.
                    if(firstLoad){
                        if(aiMoveHint==0){
                            engine.pushMove(pendingMove);
                            setHighlight(pendingMove);
                        }else{
                            engine.pushMove(aiMoveHint);
                            setHighlight(aiMoveHint);
                        }
                        firstLoad=false;
                    }else{
                        engine.pushMove(pendingMove);
                        setHighlight(pendingMove);
                    }
                    // The game is saved after every computer move, so a resumed game includes it.
                    saveGame(resources.getString("s0"));
                    // Play move sound
                    if(BoardCanvas.soundMode==1 || BoardCanvas.soundMode==2) SoundManager.getInstance().play(sndPiece,1);
                    // Play move vibration
                    if(BoardCanvas.soundMode==2){
                        try{
                            Display m=Display.getDisplay(resources);
                            m.vibrate(vibrateMove);
                        }catch(Exception e){} // if it's not supported, give up
                    }
                }
                owner.resetClip();
                owner.removeListener(this);
                // idle must become true again or onTick never starts the next search.
                aiThinking=false;
                idle=true;
                moveTimer.cancel();
                // The check flash is not restarted while one is still running.
                if(engine.board.sideToMoveInCheck() && !clockBlink.isRunning()){
                    computeCursorPosition();
                    hintVisible=true;
                    clockBlink.start();
                    aiStartTime=owner.getElapsedTime();
                    if(BoardCanvas.soundMode==1 || BoardCanvas.soundMode==2) SoundManager.getInstance().play(sndMove,1);
                    if(BoardCanvas.soundMode==2){
                        try{
                            Display m=Display.getDisplay(resources);
                            m.vibrate(vibrateEnd);
                        }catch(Exception e){} // if it's not supported, give up
                    }
                }
                // A nonzero getGameStatus is the game-end status used by the message and the
                // statistics.
                if(engine.getGameStatus()!=0){
                    owner.removeListener(this);
                    messageKind=engine.getGameStatus();
                    onMoveMade(messageKind);
                    owner.resetClip();
                }
                owner.resetClip();
                // Ends the loop, so the thread exits after a single search.
                running=false;
            }
        }
    }

    // -- Fields -----------------------------------------------------------------

    /** Resource bundle for localized strings, images, and layout constants. */
    ResourceMidlet resources;

    //ETC
    /** Background thread handle for the AI computation. */
    Thread worker=null;
    /** {@code true} while the worker thread is actively computing a move. */
    boolean running=false;
    /** Pixel bounds of the chess board grid. */
    Rect boardRect;
    /** Margin between the board's outer border and the playing surface. */
    int boardMargin;

    //CURSOR
    /** Index of the currently selected piece, or -1 when nothing is selected. */
    int selectedSquare=-1;
    /** Index of the square under the D-pad cursor. */
    int cursorSquare=-1;

    //GFX
    /** Tile sheet containing all 12 piece sprites (6 white + 6 black). */
    TileSheet pieceSprites;
    /** Pixel width and height of a single board square. */
    int squareSize;

    //DATA
    /** Move computed by the AI, played once the worker completes. */
    int pendingMove;
    /** Move chosen in advance for the first AI turn of a game. */
    int aiMoveHint;
    /** Search state passed back and forth while the AI is thinking. */
    int turnCounter;
    /** Local copy of the board array for rendering. */
    public byte[] board = new byte[64];
    /** Source square of a pending promotion move. */
    int fromSquare;    
    /** Target square of a pending promotion move. */
    int toSquare;
    /** Status from a completed move (none, win, loss, or draw type). */
    public static int messageKind =0;
    //SYSTEM(preferences and config)
    /** Color used for the selected-piece highlight. */
    int selectionColor;
    /** Color used for the last-move rectangles. */
    int moveColor;
    /** Color used for the D-pad cursor rectangle. */
    int cursorColor;
    /** Color used for the legal-move indicator squares. */
    int legalColor;
    /** Color used for light squares on the board. */
    int squareLight;
    /** Board background fill color. */
    int boardFill;
    /** Frame fill color around the board edges. */
    int frameFill;
    /** Frame inner shadow color. */
    int frameShadow;
    /** Frame outer highlight color. */
    int frameHighlight;

    //AUDIO(handles)
    int sndMove;
    /**
     * Handles returned by loadSound, passed back to play.
     */
    int sndSelect;
    int sndCheck;
    int sndPiece;
    int sndCursor;

    //MISC	
    /** Width of a status-bar button icon in pixels. */
    int buttonWidth;
    /** Height of a status-bar button icon in pixels. */
    int buttonHeight;
    /** Pixel X of the flashing square while in check. */
    int cursorX;	
    /** Pixel Y of the flashing square while in check. */
    int cursorY;
    

    //MENU
    int firstMenuIndex;
    /**
     * Positions of the resign, flip and save-and-exit items in menuItems.
     */
    int menuItemA;
    int menuItemB;
    int menuItemC;


    //STATISTICS    
    /** Persistent statistics, updated after every finished game. */
    static int drawCount=-1;
    /**
     * -1 until loadStats reads stored values.
     */
    static int winCount=-1;
    static int lossCount=-1;
    static int rating=-1;
    static int gamesPlayed=-1;
    // Opponent ratings of the difficulty levels; the stored difficulty is
    // one of these values.
    static int levelEasy;
    static int levelMedium;
    static int levelHard;
    static int levelExpert;
    


    //SYSTEM    
    /** Vibration duration in milliseconds (unused setting v1). */
    int vibrateSelect;
    /** Vibration duration in milliseconds for a piece-move event. */
    int vibrateMove;
    /** Vibration duration in milliseconds for a check. */
    int vibrateEnd;
    /** Vibration duration in milliseconds for the end of a game. */
    int vibrateError;


    // Timers
    /** Absolute time at which the current progress-bar sweep started. */
    long animStart;
    /** Absolute time at which the check flash started. */
    long aiStartTime;

    //MISC. CONTROL VARIABLES
    long legalMoveMask = -1;
    /**
     * Bit i marks square i of the last move.
     */
    long highlightMask;
    /** Whether the board is rendered with rank 1 at the top. */
    boolean boardFlipped = false;
    /** Whether the AI worker thread is currently evaluating a move. */
    public boolean aiThinking=false;
    /** Deferred undo flag used when the user takes back a move while the AI is thinking. */
    boolean pendingRecalc=false;
    /** Whether the check flash is currently in its visible half-cycle. */
    boolean hintVisible;
    /** Pixel bounds of the status bar area. */
    Rect statusRect;
    /**
     * True when no computer search is pending; onTick starts one only then.
     */
    public boolean idle=true;
    /** When true, the AI has not yet played its first move of this session. */
    boolean firstLoad=true;
    /** Direction of the progress-bar sweep. */
    boolean animDirection=true;
    /** Whether the progress bar is currently shrinking. */
    boolean animReverse=false;
    /** Side played by the computer (0 or 1), or 3 when two humans play. */
    public static int gameMode=3;
    /** Side to move. */
    public static int playerSide=0;

    //GAME INFO
    /** Search time factor for the game's difficulty level. */
    static int skillLevel=20;
    /** Search depth limit for the game's difficulty level. */
    static int searchDepth=0;
    /** Game difficulty level. */
    static int difficulty=0;

    //OPTIONS
    final int maxItems=3;
    static boolean vibrationOn;
    static boolean soundOn;
    static int soundMode=1; // by default, turn sound on
    static boolean resumeAvailable=false;

    
	/** Shared chess engine instance used for move generation and evaluation. */
    public static GameEngine engine;

    //KEY PRESSING
    boolean pressingFire;
    boolean pressingRight;
    
    //ETC
    /** Left-soft-key display text. */
    String statusText;
    /** Right-soft-key display text. */
    String subtitleText;
    /** Helper that renders menu lists, titles and soft keys. */
    MenuRenderer menuHost;
    /** Labels for the pause menu items. */
    String[] menuItems;
    Vector messageLines;

    //STATE
    /** Current screen mode: 0=board, 1=pause menu, 3=promotion, 4=resign confirmation. */
    int screenMode;
    /** Number of entries in the pause menu. */
    int menuSelected = 0;
    /** Drives the progress bar while the AI is thinking. */
    public CountdownTimer moveTimer;
    /** Flashes the king's square while in check. */
    CountdownTimer clockBlink;
    /** Leaves the game after the end-of-game message. */
    CountdownTimer gameOverTimer;

    //GRAPHICS
    Image backImage1 = null;

    Image backImage2 = null;
	
    //AIDINGS
    /** Rating-difference thresholds for the expected score. */
    static int[] depthTable;


    /**
     * Creates a new board canvas.
     *
     * <p>Allocates the {@link GameEngine}, wires it to this view and
     * starts a new game. Images, sounds and strings are loaded later in
     * {@link #onVisibilityChanged(boolean)}.
     *
     * @param res       resource bundle for localized strings and layout constants
     * @param rootCanvas the top-level {@link GameCanvas} providing input and timing
     * @param menuRenderer the menu renderer used for overlay menus and title drawing
     */
    public BoardCanvas(ResourceMidlet res, GameCanvas rootCanvas, MenuRenderer menuRenderer)
    {
        super(rootCanvas, false);
        resources = res;

        // Allocate chess engine
        engine = new GameEngine();
        engine.setView(this);
        engine.newGame();

        // Refresh the board
        refreshBoard();
        // Square 20 is row 2, column 4.
        cursorSquare=20;

        // messageKind is static and would otherwise carry over from the previous game.
        messageKind=0;   
        
        menuHost = menuRenderer;
    }
    
    /**
     * Loads the engine tables and the rating thresholds from the
     * {@code /data} resource.
     *
     * @param res     resource bundle
     * @param loading the loading canvas, used to report progress
     */
    public static void loadAssets(ResourceMidlet res, LoadingCanvas loading)
    {
        // Load data
        byte[] data= ResourceMidlet.readResource("/data");
        DataInputStream str = new DataInputStream(new ByteArrayInputStream(data));
        // The engine tables come first, then 50 rating thresholds, in the order the data resource
        // holds them.
        GameEngine.load(str, loading);
        depthTable = BitPosition.readInts(str, 50);
        loading.setProgress(100);
        data = null;
    }

    /**
     * Responds to visibility changes.
     *
     * <p>When becoming visible for the first time, loads strings, images,
     * layout values, timers and sounds. Otherwise every resource held by
     * the canvas is released.
     *
     * @param v {@code true} to show, {@code false} to hide
     */
    public void onVisibilityChanged(boolean v)
    {
        // Handle the parent class actions
        super.onVisibilityChanged(v);

        // Resources load only once, while pieceSprites is still null.
        if(v && pieceSprites==null)
        {
            // Load resources (Strings)
            resources.loadDat("Resources.dat");
            resources.loadDat("Strings.dat");
            
            this.setFont(menuHost.font);
                        
            // Allocate images
            backImage1 = resources.getImage("back1");
            backImage2 = resources.getImage("back2");
            Image img=resources.getImage("b");
            // The sheet holds 6 columns and 2 rows, one row per color.
            pieceSprites=new TileSheet(img,img.getWidth()/6,img.getHeight()/2);
            img = null;
            System.gc();
            
           // Allocate menu
           int itemId=0;
           itemId = resources.getInt("f");
           itemId = 0;
           // The array is sized from resource "i" and must fit four items when the undo item is
           // included.
           menuItems = new String[resources.getInt("i")];
           // The undo item exists only when ratings are not counted.
           if(!resumeAvailable){
                firstMenuIndex = itemId;
                menuItems[itemId] = resources.getString("L1");
                itemId++;
           }else{
                firstMenuIndex =  -1;
           }
            menuItems[itemId] = resources.getString("L3");
            menuItemA = itemId;
            itemId++;
            menuItems[itemId] = resources.getString("L4");
            menuItemB = itemId;
            itemId++;
            menuItems[itemId] = resources.getString("L5");
            menuItemC = itemId;
            itemId++;
            // menuSelected ends as the item count, 3 or 4.
            menuSelected = itemId;
            
            // Layout and colors
            boardRect=resources.getRect("a");
            boardMargin=resources.getInt("a");
            squareSize=resources.getInt("b");
            buttonWidth=resources.getInt("h");
            buttonHeight=resources.getInt("g");
            setBgColor(resources.getCode("j"));
            this.vibrateSelect = resources.getInt("v1");
            this.vibrateMove = resources.getInt("v2");
            this.vibrateEnd = resources.getInt("v3");
            this.vibrateError = resources.getInt("v4");
            selectionColor=resources.getCode("f");
            cursorColor=resources.getCode("g");
            moveColor=resources.getCode("h");
            legalColor=resources.getCode("i");
            squareLight = resources.getCode("a");
            boardFill = resources.getCode("b");
            frameFill = resources.getCode("c");
            frameShadow = resources.getCode("d");
            frameHighlight = resources.getCode("e");
            statusRect=resources.getRect("t");
            
            // Initialize timers
            moveTimer=new CountdownTimer(this, 16,resources.getInt("j"),-1);
            clockBlink=new CountdownTimer(this, 99,resources.getInt("k"),-1);
            gameOverTimer=new CountdownTimer(this, 98,resources.getInt("m"),-1);

            // Handle sound
            sndMove=SoundManager.getInstance().loadSound(resources.getString("snd2"),resources.getInt("sf"));
            sndSelect=SoundManager.getInstance().loadSound(resources.getString("snd1"),resources.getInt("sf"));
            sndCheck=SoundManager.getInstance().loadSound(resources.getString("snd3"),resources.getInt("sf"));
            sndPiece=SoundManager.getInstance().loadSound(resources.getString("snd6"),resources.getInt("sf"));
            sndCursor=SoundManager.getInstance().loadSound(resources.getString("snd5"),resources.getInt("sf"));


            // The computer moves first
            if(playerSide==gameMode){
                aiMoveHint=engine.chooseMove(-1);
                owner.addListener(this);
            }
           // With the computer on side 0, the board is flipped for the human on side 1.
           if(gameMode==0) flipBoard();
            setScreenState(0);
            return;
        }
        else
        {
            resources.clearImages();
            
            SoundManager.getInstance().stopAll();
            
            backImage1 = null;
            backImage2 = null;

            pieceSprites = null;
                       

            statusRect = null;
            statusText = null;
            subtitleText = null;

            // Dispose menu items
            for(int c=0; c<menuItems.length; c++) menuItems[c]=null;
            menuItems = null;

            // Dispose others
            board=null;
            messageLines=null;
            moveTimer.cancel();
            clockBlink.cancel();
            moveTimer=null;
            clockBlink=null;
            gameOverTimer=null;

            resources=null;
            boardRect=null;
            
            // The worker loop stops after its current resolveMove call returns.
            running=false;
            
            // Calling Garbage Collector
            System.gc();
            return;
        }
    }

    /**
     * Draws every set bit in {@code mask} as a double-bordered rectangle
     * on the board surface.
     *
     * @param g    target graphics context
     * @param mask bitmask where bit {@code i} selects square {@code i}
     * @param col  RGB color to apply to the rectangle strokes
     */
    private void drawBits(Graphics g, long mask, int col)
    {
        // The mask must be long. An int shifted by 32 or more would wrap and mark the wrong
        // squares.
        long bit = 1L;

        // The color is set even for an empty mask.
        g.setColor(col);

        if(mask == 0) return;

        for(int c=0; c<64; c++)
        {
            if((mask & (bit<<c)) != 0)
            {
                // Index 0..63 maps to column c & 7 and row c >> 3, with the row inverted so index
                // 0 is at the bottom. For example, c = 12 gives column 4, drawn row 6. x is
                // relative because the caller has translated to the board's left edge.
                int col2 = (c & 7);
                int row = 7 - (c >> 3);

                if(boardFlipped)
                {
                    col2 = 7 - col2;
                    row = 7 - row;
                }

                int x = col2 * squareSize;
                int y = row * squareSize;

                // The width and height are squareSize - 1 so the outline stays inside its square;
                // the second rectangle is inset by one pixel.
                g.drawRect(x, y + boardRect.y + boardMargin, squareSize - 1, squareSize - 1);
                g.drawRect(x + 1, y + 1 + boardRect.y + boardMargin, squareSize - 3, squareSize - 3);
            }
        }
    }
    
    /** Draws the given lines centered in a framed, rounded box. */
    public void drawCenteredLines(Graphics g,Vector src,Rect r){
        g.setColor(0x000000);
        g.drawRoundRect(r.x-2, r.y-2, r.width+3, r.height+3, 5, 5);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(r.x-1, r.y-1, r.width+1, r.height+1, 4, 4);
        g.setColor(0x000000);
        g.fillRoundRect(r.x, r.y, r.width, r.height, 3, 3);
        // Lines are spaced by the font height plus 3 and centered vertically. For example, top 40,
        // height 100, three lines of a 12-pixel font: 40 + 50 - 22 + 1 = 69.
        int y=r.y+(r.height/2)-((src.size()*(menuHost.font.getHeight()+3))/2)+1;
        
        int x=r.x+(r.width/2);
        for(int b=0;b<src.size();b++){
                g.setColor(0xFFFFFF);
                g.drawString((String)src.elementAt(b),x,y,Graphics.TOP|Graphics.HCENTER);
                y+=menuHost.font.getHeight()+3;
        }
    }

    /**
     * Renders the board, pieces, cursor, indicators, status bar and any
     * active overlay menu or message.
     *
     * <p>The board is rendered from the local {@link #board} array. When
     * {@code boardFlipped} is true, coordinates are mirrored.
     *
     * @param g the graphics context to paint into
     */
    public void paintContent(Graphics g)
    {
        Rect area;
        Vector split;

        super.paintContent(g);

        // Paint the background images
        area = resources.getRect("i");
        g.drawImage(backImage1,area.x,area.y,Graphics.TOP|Graphics.LEFT);
        g.drawImage(backImage2,area.width,area.height,Graphics.TOP|Graphics.LEFT);

        // Pause menu
        if(screenMode == 1)
        {
            menuHost.paintTitle(g, resources.getString("L"));
            menuHost.paintOptions(g, menuItems, menuHost.listBox, false);
            return;
        }
        // Promotion menu
        else if(screenMode == 3)
        {
            String options[] = new String[4];

            for(int c=0; c<4; c++) options[c] = resources.getString("p" + (c + 2));

            menuHost.paintTitle(g, resources.getString("p1"));
            menuHost.paintOptions(g, options, menuHost.listBox, false);
            options = null;
            return;
        }
        else if(screenMode == 4)
        {
            split = (Vector)menuHost.wrapText(menuHost.font, resources.getString("a1"), menuHost.listBox).elementAt(0);

            // Paint content
            menuHost.paintItems(g, resources.getString("a"), split, null, true);
            return;
        }

        // The flash visibility is cleared once its timer stops.
        if(!clockBlink.isRunning()) hintVisible=false;

        int startX = boardRect.x + boardMargin;
        // Top of the bottom row. For example, top 10, height 180, square 22 and margin 2 give 166.
        int startY = boardRect.y + boardRect.height - squareSize - boardMargin;
        int processX, processY;

        processX = boardRect.x;
        processY = boardRect.y;
        
        // Paint the frame and background
        g.setColor(frameFill);
        g.fillRect(boardRect.x, boardRect.y, boardRect.width, boardRect.height);
        g.setColor(frameShadow);
        g.drawLine(boardRect.x + 1, boardRect.y + 1, boardRect.x + 1, boardRect.y + boardRect.width - 2);
        g.drawLine(boardRect.x + 1, boardRect.y + boardRect.height - 2, boardRect.x + boardRect.height - 2, boardRect.y + boardRect.height - 2);
        g.setColor(frameHighlight);
        g.drawLine(boardRect.x + 1, boardRect.y + 1, boardRect.x + boardRect.height - 2, boardRect.y + 1);
        g.drawLine(boardRect.x + boardRect.height - 2, boardRect.y + 1, boardRect.x + boardRect.height - 2, boardRect.y + boardRect.height - 2);
        g.setColor(boardFill);
        g.fillRect(boardRect.x + 2, boardRect.y + 2, boardRect.width - 4, boardRect.height - 4);

        // Light squares
        g.setColor(squareLight);

        // The light-square pattern ignores boardFlipped: a 180-degree turn keeps each square's
        // color.
        for(int c=0; c<8; c++)
        {
            boolean odd= (c&1)==0;

            for(int d=0; d<8; d++)
            {
                int col2 = c;
                int row = d;

                int paintX = col2 * squareSize;
                int paintY = row * squareSize;

                if((odd ? (d & 1) == 0 : (d & 1) != 0))
                {
                    g.fillRect(paintX + startX, paintY + boardRect.y + boardMargin, squareSize, squareSize);
                }
            }
        }
        
        // Only x is translated, which is why every y below adds boardRect.y + boardMargin. It is
        // undone after the pieces.
        g.translate(startX, 0);

        // Selected piece
        if(selectedSquare >= 0)
        {
            int col2 = (selectedSquare & 7);
            int row = 7 - (selectedSquare >> 3);

            if(boardFlipped)
            {
                row = 7 - row;
                col2 = 7 - col2;
            }

            int x = col2 * squareSize;
            int y = row * squareSize;

            g.setColor(selectionColor);
            g.fillRect(x, y + boardRect.y + boardMargin, squareSize, squareSize);
        }

        // Last move
        if(highlightMask != 0 &&  soundOn){
            drawBits(g, highlightMask, moveColor);
        }
        
        // Legal targets of the selected piece
        if(selectedSquare >= 0 &&  vibrationOn)
        {
            // -1 means the targets have not been computed. They are fetched lazily here and reset
            // to -1 whenever the selection or position changes.
            if(legalMoveMask == -1)
                legalMoveMask = engine.getTargets(selectedSquare);

            drawBits(g, legalMoveMask, legalColor);
        }
        
        // Check flash
        if(clockBlink.isRunning() && hintVisible)
        {
            g.setColor(selectionColor);
            g.fillRect(cursorX, cursorY + boardRect.y + boardMargin, squareSize, squareSize);
        }

        if(cursorSquare >= 0)
        {
            int col2 = (cursorSquare & 7);
            int row = 7 - (cursorSquare >> 3);
            
            if(boardFlipped)
            {
                col2 = 7 - col2;
                row = 7 - row;
            }  
            // Paint the cursor rectangle
            int x = col2 * squareSize;
            int y = row * squareSize;
            g.setColor(cursorColor);
            g.drawRect(x, y + boardMargin + boardRect.y, squareSize - 1, squareSize - 1);
            g.drawRect(x + 1, y + 1 + boardMargin + boardRect.y, squareSize - 3, squareSize - 3);
        }            

        // Paint pieces, rank by rank from the bottom
        processY = startY;
        // Pieces are drawn from the bottom row up. When flipped, both indices are mirrored so the
        // board turns 180 degrees.
        for(int c=0; c<8; c++)
        {
            processX = 0;

            for(int d=0; d<8; d++)
            {
                int col2 = d;
                int row = c;

                if(boardFlipped)
                {
                    col2 = 7 - col2;
                    row = 7 - row;
                }

                int piece = ((row<<3)+col2);
                if(board[piece]!=0){
                    // Cell index: the low four bits of (piece - 1) pick the column and bit 0x10
                    // picks the first row of six, otherwise the second. For example 17 gives cell
                    // 0 and 33 gives cell 6. The subtraction binds tighter than the mask.
                    pieceSprites.drawCell(g,processX, processY, (board[piece]-1&0x0f)+(((board[piece]&0x10)!=0)?0:6));
                }
                
                processX += squareSize;
            }

            processY -= squareSize;
        }

        g.translate(-startX, 0);

        // Progress of the bar, 0..100, sweeping back and forth
        long x;

        // Progress runs 0..100 over 3000 ms (elapsed / 30), then back down. Each time it returns
        // to 0, animDirection toggles so the bar grows from the other edge.
        if(!animReverse) x = owner.getElapsedTime()-animStart;
        else x = 3000-(owner.getElapsedTime()-animStart);
        x /= 30;
        if(x > 100)
        {
            x = 100;
            animReverse = true;
            animStart = owner.getElapsedTime();
        }
        else if(x < 0)
        {
            x = 0;
            animReverse = false;
            animDirection = !animDirection;
            animStart = owner.getElapsedTime();
        }

        // Status bar
        g.setColor(squareLight); 

        // In the two-player game the status bar has no progress bar, only the side to move. Cells
        // 5 and 11 are the same sprite in the two colors.
        if(gameMode == 3)
        {
            if(playerSide == 0) pieceSprites.drawCell(g, (owner.logicalWidth()/2)-(squareSize/2), statusRect.y, 5);
            else pieceSprites.drawCell(g, (owner.logicalWidth()/2)-(squareSize/2), statusRect.y, 11);
        }
        else{
            g.drawRect(statusRect.x + pieceSprites.getFrameWidth(6)+1, statusRect.y + 4, statusRect.width- pieceSprites.getFrameWidth(6)-2, buttonHeight);
            // Progress bar while the computer is thinking
            if(playerSide == gameMode && moveTimer.isRunning())
            {
                g.setColor(selectionColor);
                int x2 = statusRect.x + pieceSprites.getFrameWidth(6)+3;
                int width2 = statusRect.width- pieceSprites.getFrameWidth(6)-5;

                // Anchors the bar at the right edge. For example, width 100 at 40 percent starts
                // 60 pixels in and is 40 wide.
                if((animDirection && animReverse) || (!animDirection && !animReverse)) x2 += width2 - width2 * (int)x /100;
                g.fillRect(x2, statusRect.y + 6, width2 * (int)x /100, buttonHeight-3);
            }
            if(playerSide == 0) pieceSprites.drawCell(g, statusRect.x, statusRect.y, 5);
            else pieceSprites.drawCell(g, statusRect.x, statusRect.y, 11);
        }

        // Show the end-of-game message (if any)
        if(messageKind  != 0 && !gameOverTimer.isRunning())
        {
            String help;
            help = "";

            // Title line
            if(messageKind  == 2 || messageKind  == 1) help += resources.getString("w3");
            else if(messageKind  == 7) help += resources.getString("go");
            else help += resources.getString("w2");

            help += "\n";
            switch(messageKind )
            {
                case 1: help += resources.getString("w9");
                        break;

                case 2: help += resources.getString("w8");
                        break;

                case 3: help += resources.getString("w7");
                        break;

                case 4: help += resources.getString("w5");
                        break;

                case 5: help += resources.getString("w4");
                        break;

                case 6: help += resources.getString("w6");
                        break;

                // On resignation the other side's win text is shown. In the two-player game it is
                // the side to move that resigns; against the computer it is the human's side.
                case 7: // Resigned
                        if(gameMode == 3)
                        {
                            if(playerSide == 1) help += resources.getString("w9");
                            else if(playerSide == 0) help += resources.getString("w8");
                        }
                        else
                        {
                            if(gameMode == 1) help += resources.getString("w8");
                            if(gameMode == 0) help += resources.getString("w9");
                        }
                        break;
            }

            help += "\n";

            // Rating line, only against the computer
            if(gameMode!=3){
                help += resources.getString("z1");
                help += " ";
                help += resumeAvailable ? resources.getString("z3") : resources.getString("z4");
                help += ".";
                help += "\n";
            }

            // End of the message
            help += resources.getString("z2");

            Rect pos = resources.getRect("h");
            split = (Vector)menuHost.wrapText(menuHost.font, help, pos).elementAt(0);
            drawCenteredLines(g,split,pos);
            split = null;
            help = null;
        }
    }

    /**
     * Moves the keyboard/D-pad cursor one square in the direction implied
     * by {@code key}, respecting board flipping.
     *
     * @param key game action constant ({@link Canvas#UP} or similar)
     */
    private void moveCursor(int key)
    {
        // x is the row (0 = bottom rank) and y the column. UP raises the row because higher rows
        // are drawn nearer the top, and flipping reverses every direction.
        int x = (cursorSquare>>3);
        int y = cursorSquare-(x<<3);
        int vector = boardFlipped ? -1 : 1;

        switch(key)
        {
            case Canvas.UP:
                x += vector;
                break;

            case Canvas.DOWN:
                x -= vector;
                break;

            case Canvas.LEFT:
                y -= vector;
                break;

            case Canvas.RIGHT:
                y += vector;
                break;
        }

        // Keep the cursor on the board
        if(x < 0) x = 0;
        if(x > 7) x = 7;
        if(y < 0) y = 0;
        if(y > 7) y = 7;

        cursorSquare = (x<<3) + y;

        if(selectedSquare==-1){
            legalMoveMask=-1;
        }
        // Redraw
        owner.resetClip();
    }

    /**
     * Finalizes the UI after the game has ended.
     *
     * <p>Against the computer, updates the statistics, recalculates the
     * rating when enabled, persists the statistics and plays the
     * corresponding sound and vibration.
     *
     * @param status the game-end state constant
     */
    private void onMoveMade(int status)
    {
        statusText = resources.getString("N");

        if(statusText.compareTo(owner.leftCommand.getLabel())!=0)
            owner.setCommandLabel(owner.leftCommand, statusText);

        // The engine is marked finished before the statistics are saved, so no further moves are
        // taken.
        engine.markFinished();
        moveTimer.cancel();
        owner.removeListener(this);

        if(gameMode != 3)
        {
            int value = 0;

            // Statuses 3, 4, 5, 6 and 8 score a draw; 1 is a win for side 0 and 2 a win for side
            // 1. value is the score in percent passed to computeScore.
            if(status  == 5 || status  == 4 || status  == 6 || status  == 3 || status  == 8)
            {
                // draw
                if(soundMode==1 || soundMode==2) SoundManager.getInstance().play(sndCheck,1);
                if(BoardCanvas.soundMode==2){
                    try{
                        Display.getDisplay(resources).vibrate(vibrateError);
                    }catch(Exception e){} // if it's not supported, give up
                }
                drawCount++;
                value = 50;
            }
            else if(status  == 2)
            {
                if(soundMode==1 || soundMode==2) SoundManager.getInstance().play(sndSelect,1);
                if(BoardCanvas.soundMode==2){
                    try{
                        Display.getDisplay(resources).vibrate(vibrateError);
                    }catch(Exception e){} // if it's not supported, give up
                }
                if(gameMode == 0){
                    winCount++;
                    value = 100;
                }
                else
                {
                    lossCount++;
                    value = 0;
                }
            }
            else if(status  == 1)
            {
                if(soundMode==1 || soundMode==2) SoundManager.getInstance().play(sndSelect,1);
                if(BoardCanvas.soundMode==2){
                    try{
                        Display.getDisplay(resources).vibrate(vibrateError);
                    }catch(Exception e){} // if it's not supported, give up
                }
                if(gameMode == 1){
                    winCount++;
                    value = 100;
                }
                else
                {
                    lossCount++;
                    value = 0;
                }
            }
            else if(status  == 7)
            {
                // Resigned
                lossCount++;
                value = 0;
            }
            // An unlisted status still counts as a game with score 0 but adds to none of the three
            // counters.
            gamesPlayed++;

            // Compute the new rating
            if(resumeAvailable)
            {
                rating = BoardCanvas.computeScore(rating, difficulty, value);
                if(rating < 0) rating = 0;
            }
            
            BoardCanvas.saveStats(resources.getString("s1"));
        }
    }

    /**
     * Toggles the orientation of the board and mirrors the cursor square.
     */
    public void flipBoard()
    {
        boardFlipped = !boardFlipped;
        // Mirrors the index to 63 - square. For example, 20 becomes (5 << 3) + 3 = 43. The
        // subtraction binds tighter than the shift.
        cursorSquare=(7-(cursorSquare>>3)<<3)+(7-(cursorSquare&7));

        owner.resetClip();
    }

    /**
     * Attempts to apply a player-initiated move.
     *
     * <p>After pushing the move into the engine, the method checks whether
     * the opponent is in check (starting the check flash and cues) and
     * whether the game has ended. If the computer is to move next, its
     * move is started.
     *
     * @param from source square index (0..63)
     * @param to   destination square index (0..63)
     * @param prom promotion piece type for pawn promotions (0 if none)
     */
    public void tryMove(int from, int to, int prom)
    {
        int move = engine.encodeMove(from, to, prom);

        // If valid pushes the move to the game engine
        if(move != 0)
        {
            // pushMove must precede setHighlight, whose refreshBoard reads the new position and
            // side to move.
            engine.pushMove(move);
            
            // Highlight last move
            setHighlight(move);
            legalMoveMask=-1;

            // Play move sound
            if(soundMode==1 || soundMode==2) SoundManager.getInstance().play(sndPiece,1);
            if(BoardCanvas.soundMode==2){
                try{
                    Display.getDisplay(resources).vibrate(vibrateMove);
                }catch(Exception e){} // if it's not supported, give up
            }

            // The opponent in check
            if(engine.board.sideToMoveInCheck() && !clockBlink.isRunning()){
                computeCursorPosition();
                hintVisible=true;
                clockBlink.start();                
                aiStartTime=owner.getElapsedTime();
                // Play check sound
                if(BoardCanvas.soundMode==1 || BoardCanvas.soundMode==2) SoundManager.getInstance().play(sndMove,1);
                // Play check vibration
                if(BoardCanvas.soundMode==2){
                    try{
                        Display.getDisplay(resources).vibrate(vibrateEnd);
                    }catch(Exception e){} // if it's not supported, give up
                }
            }
            
            // Game over?
            if(engine.getGameStatus()!=0){
                messageKind=engine.getGameStatus();
                onMoveMade(messageKind);
            }
            
            // The computer moves next
            if(playerSide==gameMode && messageKind==0){
                if(firstLoad) aiMoveHint=engine.chooseMove(to);
                owner.addListener(this);
            }
            
        }

        owner.resetClip();
    }

    /**
     * Sets the highlight move.
     *
     * @param move the move to be highlighted
     */
    public void setHighlight(int move)
    {
        highlightMask = 0;

        // A move keeps the source square in bits 6..11 and the target in bits 0..5. For example,
        // 12 to 28 is (12 << 6) | 28 = 796.
        int from = (move>>6)&63;
        int to = move&63;

        highlightMask |= BitPosition.bitMask[from];
        highlightMask |= BitPosition.bitMask[to];

        // This also refreshes playerSide from the engine.
        refreshBoard();
    }

    /**
     * Configures the game mode and the side to move.
     *
     * @param isMode2 true when playing against the computer
     * @param side the side to move
     */
    public static void setMode(boolean isMode2, int side)
    {
        playerSide=side;
        if(!isMode2) gameMode=3;
        else gameMode=(side+1)%2;
    }

    /**
     * Sets whether ratings are counted; when set, the pause menu has no
     * undo item.
     *
     * @param value the new setting
     */
    public static void setResumeAvailable(boolean value)
    {
        resumeAvailable = value;
    }

    /**
     * Sets the game difficulty level and the search settings that go with it.
     *
     * @param value the difficulty level (0-3)
     */
    public static void setDifficulty(int value)
    {        
        // Any value outside 0..3 leaves all three settings unchanged.
        switch(value){
            case 0: difficulty=levelEasy;
                    skillLevel=5;
                    searchDepth=2;
                    break;
            case 1: difficulty=levelMedium;
                    skillLevel=10;
                    searchDepth=6;
                    break;
            case 2: difficulty=levelHard;
                    skillLevel=20;
                    searchDepth=9;
                    break;
            case 3: difficulty=levelExpert;
                    skillLevel=45;
                    searchDepth=BitPosition.maxDepth;
                    break;
        }
    }

    /**
     * Gets the game difficulty level (0-3).
     */
    public static int getDifficulty()
    {
        // Mapped back by rating. If two levels share a rating the lower index wins, and an unknown
        // rating gives 0.
        if(difficulty == levelEasy) return 0;
        if(difficulty == levelMedium) return 1;
        if(difficulty == levelHard) return 2;
        if(difficulty == levelExpert) return 3;
        return 0;
    }

    /**
     * Sets whether the squares of the last move are highlighted.
     */
    public static void setSoundOn(boolean value)
    {
        soundOn = value;
    }

    /**
     * Sets whether the legal targets of the selected piece are shown.
     */
    public static void setVibrationOn(boolean value)
    {
        vibrationOn = value;
    }

    /**
     * Sets the feedback mode: 1 plays sounds, 2 plays sounds and vibrates.
     */
    public static void setSoundMode(int mode)
    {
      soundMode = mode;
    }

    /**
     * Takes back the last move, and one more if the computer is then to
     * move. While the computer is thinking, the take-back is deferred.
     */
    public synchronized void updateAfterMove()
    {
        if(engine.board.historyLength == 0) return;

        if(engine.board.historyLength == 1 && gameMode!=3) return;        
        
        // While searching, the take-back is deferred: markFinished ends the search and run() pops
        // the move.
        if(aiThinking){
            pendingRecalc=true;
            engine.markFinished();
            return;
        }

        engine.popMove();        
        
        refreshBoard();
        // If the computer would move next, one more move is taken back so the human is to move.
        if(engine.getTurn() == gameMode){
            engine.popMove();
            refreshBoard();
        }        

        // The selected piece may no longer be there.
        selectedSquare = -1;
        owner.resetClip();
    }

    // SPECIAL METHODS: Persistent data
    /**
     * Loads a saved game from the given record store. When the store
     * doesn't exist, default settings are set.
     *
     * @param saveName the record store name
     */
    public void loadGame(String saveName)
    {
        RecordStore forRead = null;
        byte[] data = null;

        // A resumed game never plays the first-move hint.
        firstLoad=false;
        try
        {
            forRead = RecordStore.openRecordStore(saveName, false);

            // Read the board state
            data = forRead.getRecord(forRead.getNextRecordID() - 2);
            engine.loadState(data);
            data = null;

            refreshBoard();

            // Read settings
            data = forRead.getRecord(forRead.getNextRecordID() - 1);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream strin = new DataInputStream(in);

            // The read order must match the write order in saveGame.
            difficulty = strin.readInt();
            skillLevel = strin.readInt();
            searchDepth = strin.readInt();
            gameMode = strin.readInt();
            playerSide = strin.readInt();

            forRead.closeRecordStore();
            forRead = null;
            in = null;
            strin = null;
            data = null;

            System.gc();
        }
        catch(RecordStoreNotFoundException e)
        {
            resumeAvailable=false;
            difficulty=levelEasy;
            skillLevel=5;
            searchDepth=2;
            gameMode=1;
            playerSide=0;
        }
        catch(Exception e){
            // The store is closed on failure too, so that it can be deleted later.
            if(forRead != null) try{ forRead.closeRecordStore(); }catch(Exception e2){}
        }
    }

    /**
     * Loads statistics and settings from the last record of the given
     * record store.
     */
    public static void loadStats(String saveName)
    {
        byte[] data = null;
        RecordStore forRead = null;

        try{
            forRead = RecordStore.openRecordStore(saveName, false);

            data = forRead.getRecord(forRead.getNextRecordID() - 1);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream strin = new DataInputStream(in);

            // The field order must match saveStats exactly. On any failure the previous values, -1
            // by default, stay in place.
            drawCount = strin.readInt();
            winCount = strin.readInt();
            lossCount = strin.readInt();
            rating = strin.readInt();
            gamesPlayed = strin.readInt();
            resumeAvailable = strin.readBoolean();
            vibrationOn = strin.readBoolean();
            soundOn = strin.readBoolean();
            soundMode= strin.readInt();
            difficulty= strin.readInt();

            forRead.closeRecordStore();
            forRead = null;
            in = null;
            strin = null;
            data = null;
            
            System.gc();
        }
        catch(Exception e){}

    }

    /**
     * Saves statistics and settings to the given record store, replacing
     * its last record.
     */
    public static void saveStats(String saveName)
    {
        RecordStore forCommit = null;
        byte[] data = null;

        ByteArrayOutputStream str = new ByteArrayOutputStream();
        DataOutputStream strout = new DataOutputStream(str);

        try
        {
            strout.writeInt(drawCount);
            strout.writeInt(winCount);
            strout.writeInt(lossCount);
            strout.writeInt(rating);
            strout.writeInt(gamesPlayed);
            strout.writeBoolean(resumeAvailable);
            strout.writeBoolean(vibrationOn);
            strout.writeBoolean(soundOn);
            strout.writeInt(soundMode);
            strout.writeInt(difficulty);
            
            // Save
            data = str.toByteArray();
            forCommit = RecordStore.openRecordStore(saveName, true);

            // Statistics live in a single record, which is overwritten in place once it exists.
            if(forCommit.getNumRecords() < 1)
            {
                forCommit.addRecord(data, 0, data.length);
            }
            else
            {
                forCommit.setRecord(forCommit.getNextRecordID() - 1, data, 0, data.length);
            }
            forCommit.closeRecordStore();

            forCommit = null;
            strout = null;
            str = null;
            data = null;

            System.gc();
        }
        catch(Exception e){
            // The store is closed on failure too.
            if(forCommit != null) try{ forCommit.closeRecordStore(); }catch(Exception e2){}
        }
    }

    /**
     * Saves the game to the given record store: the board state, then the
     * game settings.
     *
     * @param saveName the name of the record store to save the game to.
     */
    public static void saveGame(String saveName)
    {
        // Save board data
        byte[] data = engine.saveState();
        RecordStore forCommit = null;

        try
        {
            // Save parameters
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            DataOutputStream strout = new DataOutputStream(str);

            strout.writeInt(difficulty);
            strout.writeInt(skillLevel);
            strout.writeInt(searchDepth);
            strout.writeInt(gameMode);
            strout.writeInt(playerSide);            

            forCommit = RecordStore.openRecordStore(saveName, true);

            // With fewer than two records a pair is simply appended. loadGame always reads the
            // last two ids.
            if(forCommit.getNumRecords() < 2)
            {
                forCommit.addRecord(data, 0, data.length);
                forCommit.addRecord(str.toByteArray(), 0, str.toByteArray().length);
            }
            else
            {
                // Record ids are never reused and getNextRecordID does not change on delete, so
                // both calls refer to the previous board and settings pair. The new pair is then
                // appended in the same order.
                forCommit.deleteRecord(forCommit.getNextRecordID() - 2);
                forCommit.deleteRecord(forCommit.getNextRecordID() - 1);
                forCommit.addRecord(data, 0, data.length);
                forCommit.addRecord(str.toByteArray(), 0, str.toByteArray().length);
            }
            forCommit.closeRecordStore();

            forCommit = null;
            strout = null;
            str = null;
            data = null;

            System.gc();
        }
        catch(Exception e){
            // The store is closed on failure too, so that it can be deleted later.
            if(forCommit != null) try{ forCommit.closeRecordStore(); }catch(Exception e2){}
        }
    }

    /**
     * Computes the new Elo rating.
     *
     * @param u1 player's rating
     * @param u2 opponent's rating
     * @param W game score in percent (0 loss, 50 draw, 100 win)
     * @return new rating
     */
    public static int computeScore(long u1, long u2, int W)
    {
        long d = u1 - u2;
        int win;
        long r;

        if(d < 0)
        {
            d = -d;
            win = 0;
        }
        else win = 1;

        int c;

        // Expected score from the rating difference
        for(c=49; c>0; c--)
            if(d >= depthTable[c]) break;
        // Expected score in percent for the higher-rated player. The scan stops at the highest
        // threshold the gap reaches, and c stays 0 when only depthTable[0] or nothing is reached,
        // so the range is 49 to 98. For example, reaching depthTable[10] but not depthTable[11]
        // gives 59.
        c += 49;

        // The lower-rated player expects the rest, for example 100 - 59 = 41.
        if(win == 0) c = 100 - c;

        // K factor
        if(u1 < 2000) r = 30;
        else if(u1 > 2400) r = 10;
        else r = 130 - (u1 / 20);

        // Compute the delta
        r = r * (W-c)/100;

        u1 += r;

        // The result is clamped to 100..9999 whatever the inputs, so the caller never sees a
        // negative rating.
        if(u1 < 100) u1 = 100;

        else if(u1 > 9999) u1 = 9999;

        return (int)u1;
    }

    // -- Special input handlers --------------------------------------------------

    /**
     * Handles key presses: tracks which soft key is held so its pressed
     * state is redrawn, and plays the cursor sound in the menus.
     *
     * @param key   the raw key code
     */
    public void onPressed(int key){
        int gameKey = owner.getGameAction(key);

        // 2001 is the left soft key, 2010 the right soft key
        if(gameKey == 2001)
        {
            pressingFire = true;
            // Only the soft-key area is repainted, to show its pressed state.
            owner.setClip(menuHost.leftSoftBox.x, menuHost.leftSoftBox.y, menuHost.leftSoftBox.width, menuHost.leftSoftBox.height);
        }
        else if(gameKey == 2010)
        {
            pressingRight = true;
            owner.setClip(menuHost.rightSoftBox.x, menuHost.rightSoftBox.y, menuHost.rightSoftBox.width, menuHost.rightSoftBox.height);
        }

        if((gameKey == Canvas.UP || gameKey == Canvas.DOWN))
        {
            if(screenMode==1 || screenMode==3){
                if(soundMode==1 || soundMode==2) SoundManager.getInstance().play(sndCursor,1);
            }
        }        
    }

    /**
     * Handles key releases and dispatches the corresponding action
     * depending on the current {@link #screenMode}.
     */
    public void onReleased(int key){
        int gameKey = owner.getGameAction(key);

        if(gameKey == 2001)
        {
            // A release with no matching press on this canvas is ignored.
            if(!pressingFire){
                return;
            }
            pressingFire = false;
            owner.setClip(menuHost.leftSoftBox.x, menuHost.leftSoftBox.y, menuHost.leftSoftBox.width, menuHost.leftSoftBox.height);
        }
        else if(gameKey == 2010)
        {
            if(!pressingRight){
                return;
            }
            pressingRight = false;
            owner.setClip(menuHost.rightSoftBox.x, menuHost.rightSoftBox.y, menuHost.rightSoftBox.width, menuHost.rightSoftBox.height);
        }
        
        // Pause menu
        if(screenMode == 1)
        {
            switch(gameKey)
            {
                case Canvas.DOWN:
                case Canvas.UP: menuHost.moveSelection(gameKey, menuSelected, true);
                            owner.resetClip();
                            break;

                case Canvas.FIRE:
                case 2001:
                    int selection=menuHost.selectedIndex;                                        
                    // firstMenuIndex is -1 when the undo item is absent, so no selection matches
                    // it.
                    if(selection== firstMenuIndex)
                    {
                        // Take back a move
                        if(messageKind == 0){
                            updateAfterMove();
                            setScreenState(0);
                        }
                    }
                    else if(selection == menuItemB)
                    {
                        // Flip board
                        flipBoard();
                        setScreenState(0);
                    }
                    else if(selection == menuItemC)
                    {
                        // Save the game (or delete it when it's over), then exit
                        if(messageKind == 0){
                            saveGame(resources.getString("s0"));
                        }
                        else{
                            try{
                                RecordStore.deleteRecordStore(resources.getString("s0"));
                            }
                            catch(Exception e){}
                        }
                        // This canvas is detached, its worker stopped and the board cleared before
                        // the title screen replaces it.
                        owner.removeListener(this);
                        running=false;
                        if(worker!=null) try{ worker.join(); }catch(InterruptedException e){}
                        BoardCanvas.engine.clearBoard();
                        owner.setScreen(new GameScreen(resources, owner, menuHost));
                        return;
                    }
                    else if(selection== menuItemA)
                    {
                        // Ask for resignation
                        setScreenState(4);
                    }
                    break;

                case 2010:
                    setScreenState(0);
                    break;
            }
        }
        
        // Promotion menu
        else if(screenMode == 3)
        {
            switch(gameKey)
            {
                case Canvas.UP:
                case Canvas.LEFT:
                    menuHost.moveSelection(Canvas.UP, 4, true);
                    owner.resetClip();
                    break;
                case Canvas.DOWN:
                case Canvas.RIGHT:
                    menuHost.moveSelection(Canvas.DOWN, 4, true);
                    owner.resetClip();
                    break;

                case Canvas.FIRE:
                case 2001:
                    int prom = 0;

                    // The menu order maps to piece codes 5, 4, 3, 2 and must match the strings
                    // p2..p5.
                    switch(menuHost.selectedIndex)
                    {
                        case 0: prom = 5; break;
                        case 1: prom = 4; break;
                        case 2: prom = 3; break;
                        case 3: prom = 2; break;
                    }

                    tryMove(fromSquare, toSquare, prom);
                    setScreenState(0);
                    return;
            }
        }
        
        // Resignation confirmation
        else if(screenMode == 4)
        {
            switch(gameKey)
            {
                // The left soft key confirms the resignation as status 7; the right one returns to
                // the pause menu.
                case 2001:
                    messageKind = 7;
                    onMoveMade(messageKind);
                    setScreenState(0);
                    break;
                case 2010:
                    setScreenState(1);
                    break;
            }
        }
        
        // Board
        else
        {
            switch(gameKey)
            {
                case Canvas.UP:
                case Canvas.DOWN:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    moveCursor(gameKey);
                    break;

                case Canvas.FIRE:
                case 2001:
                    // If no message is shown                    
                    if(messageKind == 0)
                    {                         
                        if(selectedSquare>= 0)
                        {
                            // Clear the selection
                            statusText = resources.getString("x");
                            if(statusText.compareTo(owner.leftCommand.getLabel())!=0){
                                owner.setCommandLabel(owner.leftCommand, statusText);
                            }
                            
                            // Will move be made?
                            if(selectedSquare!= cursorSquare && !aiThinking)
                            {
                                // Is it a pawn promotion?
                                if(((cursorSquare>>3)==7 && (selectedSquare>>3)==6)&& board[selectedSquare]==17 ||
                                   ((cursorSquare>>3)==0 && (selectedSquare>>3)==1)&& board[selectedSquare]==33)
                                {
                                    // encodeMove with code 5 tests legality first, so the
                                    // promotion menu appears only for a legal promotion.
                                    if(engine.encodeMove(selectedSquare, cursorSquare,5)!=0){
                                        fromSquare = selectedSquare;
                                        toSquare = cursorSquare;
                                        setScreenState(3);
                                    }
                                }
                                else tryMove(selectedSquare, cursorSquare, 0);
                            }                            

                            // Select none
                            selectedSquare = -1;
                            legalMoveMask=-1;                            
                        }
                        else if(playerSide== BitPosition.pieceWeight(board[cursorSquare]) && !aiThinking)
                        {
                            // Select the own piece under the cursor
                            selectedSquare = cursorSquare;
                            statusText = resources.getString("J");

                            if(statusText.compareTo(owner.leftCommand.getLabel())!=0)
                                owner.setCommandLabel(owner.leftCommand, statusText);
                        }
                    }
                    else
                    {
                        // Leave the finished game
                        if(!gameOverTimer.isRunning())
                        {
                            GameScreen.returningFromGame = true;
                            gameOverTimer.start();
                            owner.resetClip();
                            return;
                        }
                    }
                    owner.resetClip();
                    break;

                case 2010:
                    if(messageKind  != 0)
                    {
                        // The right soft key also leaves a finished game, without setting
                        // returningFromGame.
                        gameOverTimer.start();
                        owner.resetClip();
                        return;
                    }
                    setScreenState(1);
                    break;
            }
        }

    }

    /**
     * Switches the screen mode and updates the soft key labels.
     *
     * @param mode 0=board, 1=pause menu, 3=promotion, 4=resign confirmation
     */
    public void setScreenState(int mode)
    {
        screenMode = mode;
        messageLines = null;
        if(screenMode == 1)
        {
            statusText = resources.getString("x");
            subtitleText = resources.getString("v");
            menuHost.selectedIndex = 0;
        }
        else if(screenMode == 3)
        {
            statusText = resources.getString("x");
            subtitleText = null;
            menuHost.selectedIndex = 0;
        }
        else if(screenMode == 4)
        {
            statusText = resources.getString("F");
            subtitleText = resources.getString("G");
        }
        else
        {
            // While a game-end message is shown, the left label set by onMoveMade is kept.
            if(messageKind == 0)
            {
                if(selectedSquare >= 0) statusText = resources.getString("J");
                else statusText = resources.getString("x");
            }
            subtitleText = resources.getString("K");
        }
        // A blank label replaces null so the label comparison below cannot fail.
        if(subtitleText == null) subtitleText = " ";

        // Labels are updated only when they change.
        if(statusText.compareTo(owner.leftCommand.getLabel())!=0)
            owner.setCommandLabel(owner.leftCommand, statusText);
        if(subtitleText.compareTo(owner.rightCommand.getLabel())!=0)
            owner.setCommandLabel(owner.rightCommand, subtitleText);
        owner.resetClip();
    }

    // -- Stateful message handling -----------------------------------------------
    /**
     * Starts the computer's search, or the worker thread that runs it.
     **/
    public void onTick(long elapsed)
    {
        // The first tick only prepares the search; a later tick starts the worker. A new thread is
        // created only when no earlier worker is alive, so at most one search runs.
        if(!aiThinking && idle && (worker==null || worker!=null && !worker.isAlive()))
        {
            turnCounter = 0;

            // Init the search
            engine.setTiming(1, skillLevel*25, 0, searchDepth);
            // The engine copy of the board is refreshed before each search.
            engine.setBoardData(board);
            moveTimer.start();
            // Initializing animation data
            animStart=owner.getElapsedTime();
            animDirection=true;
            animReverse=false;
            idle=false;
            aiThinking=true;
            running=true;
        }else if(aiThinking && (worker==null || worker!=null && !worker.isAlive())){
            worker=new Thread(this);
            worker.start();
        }
        owner.resetClip();
    }

    /**
     * Handles the timers: 16 redraws the progress bar, 99 toggles the
     * check flash until it expires, 98 leaves the finished game.
     */
    public void onEvent(PoolEntry event)
    {
        if(event.valueB == 16)
        {
            // Timer 16 repaints only the status area where the progress bar lives.
            owner.setClip(statusRect.x, statusRect.y, buttonWidth*2, buttonHeight*2);
        }
        else if(event.valueB == 99)
        {
            // The flash toggles on each tick until the duration from resource "l" has passed since
            // it started.
            if(owner.getElapsedTime() - aiStartTime > resources.getInt("l"))
            {
                clockBlink.cancel();
                hintVisible = false;
                owner.resetClip();
                return;
            }
            owner.resetClip();
            hintVisible = !hintVisible;
        }
        else if(event.valueB == 98)
        {
            try{
                RecordStore.deleteRecordStore(resources.getString("s0"));
            }
            catch(Exception e){}
            gameOverTimer.cancel();
            owner.removeListener(this);
            engine.clearBoard();
            owner.setScreen(new GameScreen(resources, owner, menuHost));
        }
    }
    
    /** Computes the pixel position of the square to flash while in check. */
    public void computeCursorPosition(){
        int pos=0;
        // Side 0 flashes engine.board.whiteKingSquare and side 1 engine.board.blackKingSquare; any
        // other side flashes square 0.
        if(playerSide==0) pos=engine.board.whiteKingSquare;        
        else if(playerSide==1) pos=engine.board.blackKingSquare;
        cursorX = pos%8;
        cursorY = (pos-(pos%8))/8;
        if(boardFlipped){
            cursorX = 7 - cursorX;
            cursorY = 7 - cursorY;
        }
        // As in drawBits, the row is inverted after any flip. The pixels are relative to the
        // translated board origin; paintContent adds the top offset. For example, square 12 with
        // 20-pixel squares, unflipped, gives (80, 120).
        cursorY = 7 - cursorY;
        cursorX *= squareSize;
        cursorY *= squareSize;
    }

    /**
     * Stores the move found by the AI search.
     */
    public void setBestMove(int move, int score)
    {
        // Only the move is kept; run() plays it once the search is done.
        pendingMove=move;
    }

    /**
     * Copies the board's state from the engine to the local array.
     */
    public void refreshBoard()
    {
        engine.getBoard(board);
        // playerSide follows the engine after every push or pop, so comparing it with gameMode
        // tells whether the computer is to move.
        playerSide=engine.getTurn();
    }
}
