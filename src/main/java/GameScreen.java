/*
 * Drives the menu screens as a state machine keyed by the int state. setState loads each state's
 * strings, rectangles, images and soft-key labels, paintContent draws by state, and onReleased
 * sends each key release to that state's handler. onPressed only records soft-key presses, shows
 * pressed arrow hints, moves selector rows and plays move sounds, so most actions happen on
 * release. States 5 and 9 edit three ListSelector slots whose values are written into BoardCanvas
 * static settings on confirm. Ratings, counts and sound settings live in BoardCanvas statics, and
 * resetGame frees the menu's resources and replaces this screen with a BoardCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Widget
{
	ResourceMidlet midlet;

	/**
	 * Current screen: 1 main menu, 2 shown when a saved game exists before a new one, 3 resume
	 * (passes straight on), 4 statistics, 5 options, 6 and 7 paged text, 8 exit confirmation, 9
	 * new-game settings, 10 two-button choice.
	 */
	int state; 

	//resources
	int selectSound;
	int moveSound;
	int optionCount;
	int scrollLeftHint;
	int scrollRightHint;
	int vibrateFlag;		
	int vibrateMs;
	

	Rect layoutRect;
	Image backgroundImage = null;
	Image backImage1 = null;	
	Image backImage2 = null;
	Vector itemList;
	Vector statsLines;
	String titleText;
	
	String[] labels;
	Vector recordList;
	
	TileSheet tileSheetA;
	TileSheet tileSheetB;

	/**
	 * Three selectors shared by states 5 and 9; setState refills them on each entry, and resetGame
	 * sets the array to null.
	 */
	ListSelector[] comboSlots = new ListSelector[3];
	Rect[] slotRects = new Rect[3];
	String[] buttonLabels = new String[3];
	Rect[] slotLabelRects = new Rect[3];
	Rect[] slotImageRects = new Rect[3];
	Rect[] buttonRects = new Rect[3];


	/**
	 * Set when a soft key goes down on this screen; a release with the flag clear is ignored, so a
	 * press begun on an earlier screen does not trigger an action here.
	 */
	boolean leftKeyHeld;
	boolean rightKeyHeld;
	
	/**
	 * Read and cleared in onVisibilityChanged, which then opens state 4 instead of the main menu.
	 */
	static boolean returningFromGame = false;
	/**
	 * Static, so the start sound plays only on the first showing of any GameScreen.
	 */
	static boolean firstRun = true;
	
	
	String softKeyLeft;
	String softKeyRight;
	
	MenuRenderer renderer;

	/**
	 * Sound mode captured on entering state 5 and restored by the right soft key, undoing the live
	 * previews in handleOptionsKey.
	 */
	int savedDifficulty;
	
	
	public GameScreen(ResourceMidlet midlet, GameCanvas display)
	{
		super(display, false);
		this.midlet = midlet;		
		if( backgroundImage == null)
			 backgroundImage = midlet.getImage("sp1");
	}
	public GameScreen(ResourceMidlet midlet, GameCanvas display, MenuRenderer r)
	{
		super(display, false);
		this.midlet = midlet;		
		this.renderer = r;
		if( backgroundImage == null)
			 backgroundImage = midlet.getImage("sp1");
	}
	/**
	 * All loading happens each time the screen is shown; hiding does nothing, and any failure
	 * during loading is swallowed.
	 */
	public void onVisibilityChanged(boolean show)
	{
		if( (!show) )
			return;
		try
		{
			
			// Both sound handles are reloaded on every show and used by play() in the key
			// handlers.
			selectSound = SoundManager.getInstance().loadSound(midlet.getString("snd4"), midlet.getInt("sf"));
			moveSound = SoundManager.getInstance().loadSound(midlet.getString("snd5"), midlet.getInt("sf"));

			try	
			{
				// A renderer passed to the second constructor is reused; otherwise one is built
				// and loaded here, and a load failure only turns the background red.
				if(renderer == null) 
				{
					renderer = new MenuRenderer();                 
					renderer.load(midlet, owner);
				}

				
			}
			catch( Throwable t )
			{
				this.bgColor = 0xFF0000;
			}

			setFont( renderer.font );

			Image sheetImage = midlet.getImage("d");
			// Sheet d is cut into four equal-width frames for the selectors, sheet ha into six, of
			// which drawScrollBar uses 0 to 2 for the left arrow and 3 to 5 for the right.
			tileSheetA = new TileSheet(sheetImage, sheetImage.getWidth() / 4, sheetImage.getHeight());

			sheetImage = midlet.getImage("ha");
			tileSheetB = new TileSheet(sheetImage, sheetImage.getWidth() / 6, sheetImage.getHeight());

			sheetImage = null;

			vibrateFlag = midlet.getInt("v1");
			vibrateMs = midlet.getInt("v2");

			bgColor = midlet.getCode("t");
			layoutRect = midlet.getRect("c");
			optionCount = midlet.getInt("c");

			// read rating boundaries of the levels
			BoardCanvas.levelEasy = midlet.getInt("r0");
			BoardCanvas.levelMedium = midlet.getInt("r1");
			BoardCanvas.levelHard = midlet.getInt("r2");
			BoardCanvas.levelExpert = midlet.getInt("r3");

			// A negative rating means the statistics are not loaded yet: defaults are set first,
			// then loadStats can overwrite them from the store named by s1.
			if(BoardCanvas.rating < 0)
			{
				BoardCanvas.drawCount = 0;
				BoardCanvas.winCount = 0;
				BoardCanvas.lossCount = 0;
				BoardCanvas.rating = midlet.getInt("r4");
				BoardCanvas.gamesPlayed = 0;
				BoardCanvas.loadStats(midlet.getString("s1"));
			}

			labels = new String[optionCount];
			for(int i = 0; i < optionCount; i++)
				labels[i] = midlet.getString("g" + (i + 1));

			for(int i = 0; i < 3; i++)
				comboSlots[i] = new ListSelector();

			// Returning from a game opens state 4; otherwise the main menu opens, with the select
			// sound played only on the first show and only in sound modes 1 and 2.
			if(returningFromGame)
			{
				setState(4);
				returningFromGame = false;
			} else 
			{
				if( firstRun ) 
				{
					if(BoardCanvas.soundMode == 1 || BoardCanvas.soundMode == 2)
						SoundManager.getInstance().play(selectSound, 1);
					firstRun = false;
				}
				setState(1);
			}
				
		} catch(Throwable e) { }

	}
	/**
	 * Runs on key down. Soft-key presses set the held flag and pass that key's box to
	 * owner.setClip; up and down presses in states 6 and 7 set a hint to 1, so the pressed arrow
	 * shows until handleScrollKey recomputes it on release.
	 */
	public void onPressed(int key) 
	{
		int action = owner.getGameAction(key);
		
		// 2001 and 2010 are the left and right soft keys
		if(action == 2001)
		{
			leftKeyHeld = true;
			owner.setClip(
				renderer.leftSoftBox.x,
				renderer.leftSoftBox.y,
				renderer.leftSoftBox.width,
				renderer.leftSoftBox.height
			);
		} else if(action == 2010)
		{
			rightKeyHeld = true;
			owner.setClip(
				renderer.rightSoftBox.x,
				renderer.rightSoftBox.y,
				renderer.rightSoftBox.width,
				renderer.rightSoftBox.height
			);
		}

		switch(state)
		{
		// In states 5 and 9 the press moves the row or sets the slot's direction; the slot value
		// itself changes on release in handleSlotAction.
		case 5:handleSlotKey(key,3);
			   break;
		case 9:handleSlotKey(key,3);
			   break;
		case 6: case 7:
				if(action == Canvas.UP)
				{		
					scrollLeftHint = 1;
					owner.resetClip();
				} else if(action == Canvas.DOWN)
				{
					scrollRightHint = 1;
					owner.resetClip();
				}
				break;		
		}

		// Vertical moves sound in the list states 1, 5, 9 and 10, horizontal moves only in state
		// 9, and only while sound mode is 1 or 2.
		if(action == Canvas.UP || action == Canvas.DOWN)
		{		
			if((state == 5) || (state == 1) || (state == 9) || (state == 10))
			{
				if(BoardCanvas.soundMode == 1 || BoardCanvas.soundMode == 2)
					SoundManager.getInstance().play(moveSound, 1);
			}
		} else if((action == Canvas.LEFT) || (action == Canvas.RIGHT))
			if(state == 9)
			if(BoardCanvas.soundMode == 1 || BoardCanvas.soundMode == 2)
				SoundManager.getInstance().play(moveSound, 1);
	}
	

	/**
	 * Performs the actions: each state's handler runs on key up, after onPressed has set the held
	 * flags and selector directions.
	 */
	public void onReleased(int keyCode)
	{			
		int key = owner.getGameAction(keyCode);
		if(key == 2001)
		{
			if(!leftKeyHeld)
				return;
			leftKeyHeld = false;
			owner.setClip(
				renderer.leftSoftBox.x,
				renderer.leftSoftBox.y,
				renderer.leftSoftBox.width,
				renderer.leftSoftBox.height
			);
		} else if(key == 2010)
		{
			if(!rightKeyHeld)
				return;
			rightKeyHeld = false;
			owner.setClip(
				renderer.rightSoftBox.x,
				renderer.rightSoftBox.y,
				renderer.rightSoftBox.width,
				renderer.rightSoftBox.height
			);
		}

		switch(state)
		{
		case 1:handleMainKey(keyCode);	
			break;
		case 2:handleHelpKey(keyCode);
			break;
		case 4:handleBackKey(keyCode);
			break;
		// handleSlotAction runs first, so handleOptionsKey and handleSettingsKey read the slot
		// index already changed by this release.
		case 5:handleSlotAction(keyCode);
			handleOptionsKey(keyCode);
			break;
		case 6:case 7:
			handleScrollKey(keyCode);
			break;
		// Left soft key saves statistics and exits; right returns to the main menu and drops the
		// cached list so it is wrapped again on the next visit.
		case 8:if(key == 2001)
		{
			
			BoardCanvas.saveStats(midlet.getString("s1"));
			midlet.exit();
		} else if(key == 2010)
		{
			recordList = null;
			setState(1);
		}
		return;
		case 9:handleSlotAction(keyCode);
			handleSettingsKey(keyCode);
			break;
		case 10:handleListKey(keyCode);
			break;
		}
	}
	
	/**
	 * Every state except the main menu gets the two back images under its content; the second is
	 * placed at the width and height fields of rect i, used as coordinates. Any exception while
	 * drawing ends the paint without output.
	 */
	public void paintContent(Graphics g)
	{
		if(state !=1)
		{
			Rect i = midlet.getRect("i");
			if( backImage1 != null )
				g.drawImage( backImage1, i.x,  i.y, Graphics.LEFT|Graphics.TOP);
			if( backImage2 != null )
				g.drawImage( backImage2, i.width , i.height, Graphics.LEFT|Graphics.TOP);
		}
		
		try
		{
		switch(state)
		{
		case 1:drawMainMenu(g);
			break;
		case 2:drawRecords(g);
			break;
		case 4:drawStatistics(g);
			break;
		case 5:drawOptions(g);
			break;
		case 6:drawPlayfieldIdle(g);
			break;
		case 7:drawPlayfield(g);
			break;
		case 8:drawListMenu(g);
			break;
		case 9:drawSettings(g);
			break;
		case 10:drawHelp(g);
			break;
		}
		}
		catch(Exception e) {
		}
	
	}
	void drawMainMenu(Graphics g)
	{
		Rect i = midlet.getRect("i");
		if(backgroundImage != null )
			g.drawImage(backgroundImage, i.x, i.y, Graphics.LEFT|Graphics.TOP);
		renderer.paintOptions(g, labels, layoutRect, true);
	}
	void drawHelp(Graphics g)
	{
		renderer.paintTitle(g, titleText);
		drawButtons(g, 2);		
	}	
	void drawRecords(Graphics g)
	{
		// String z5 is wrapped on every paint, and only its first page is shown.
		Vector r = renderer.wrapText(renderer.font, midlet.getString("z5"), renderer.listBox);
		r = ( Vector) r.elementAt(0);
		renderer.paintItems(g, titleText, r, null, true);
	}
	void drawOptions(Graphics g)
	{
		renderer.paintTitle(g, titleText);
		drawSlots(g, 3);
	}
	void drawSettings(Graphics g)
	{
		renderer.paintTitle(g, titleText);
		drawSlots(g, 3);
	}
	void drawListMenu(Graphics g)
	{
		// The wrapped list is cached in recordList and reused on later paints until the right soft
		// key in state 8 or resetGame clears it.
		if(recordList == null)
		{
			Vector r = renderer.wrapText(renderer.font, midlet.getString("m"), renderer.listBox);
			recordList = (Vector) r.elementAt(0);
		}
		renderer.paintItems(g, titleText, recordList, null, true);
	}
	void drawStatistics(Graphics g)
	{
		// Built lazily; setState clears statsLines, so the figures are read again each time state
		// 4 opens.
		if(statsLines == null)
			buildStatsText();
		renderer.paintItems(g, titleText, statsLines, null, true);
	}	
	void drawPlayfieldIdle(Graphics g)
	{
		// States 6 and 7 draw the same way except for the last paintPage flag, false here and true
		// in drawPlayfield.
		renderer.paintPage(g, titleText, itemList, null, false);
		drawScrollBar(g);
	}
	void drawPlayfield(Graphics g)
	{
		renderer.paintPage(g, titleText, itemList, null, true);
		drawScrollBar(g);
	}
	void handleMainKey(int keyCode)
	{
		try
		{
			int action = owner.getGameAction(keyCode);
			if(action == 2001 || action == Canvas.FIRE)
			{					
				// Confirm opens state selectedIndex + 2, so row 0 opens 2, row 1 opens 3 and row 2
				// opens 4. For row 0 the save store is opened first, and if it is missing the
				// RecordStoreNotFoundException sends the menu to state 10 instead.
				if((renderer.selectedIndex+2) == 2)
				{
					RecordStore smeTbl = RecordStore.openRecordStore(midlet.getString("s0"), false);      
					smeTbl.closeRecordStore();
				}
				setState(renderer.selectedIndex + 2); 
				owner.resetClip();
			} else 
				if((action == Canvas.UP) || (action == Canvas.DOWN))
				{
					renderer.moveSelection(action, labels.length, true); 
					owner.resetClip();
				} else if(action == 2010)
				{					
					// The right soft key opens the exit confirmation.
					setState(8);
					owner.resetClip();
				}				
		} catch( RecordStoreNotFoundException recordStoreNotFoundException ) 
		{
			this.setState(10);				
		}			
		
		catch(Exception e) {}
	}
	void handleListKey(int keyCode)
	{
		int action = owner.getGameAction(keyCode);
		switch(action)
			{
				case Canvas.UP: case Canvas.DOWN:
					renderer.moveSelection(action, 2, true);
					owner.resetClip();
					break;
				case Canvas.FIRE: case 2001:
					// Row 0 opens the settings of state 9; row 1 starts a game at once after
					// setMode(false, 0).
					if(renderer.selectedIndex == 0)
						setState(9);
					else
					{
						BoardCanvas.setMode(false, 0);
						resetGame(false);
					}
					return;
				case 2010:
					setState(1);
					return;
			}
	}
	void handleHelpKey(int keyCode)
	{		
			int key = owner.getGameAction(keyCode);			
			
			switch(key )
			{
				case Canvas.FIRE: case 2001:				
					// State 10 is set before the store is touched, so a failed delete still leaves
					// the choice screen open.
					setState(10);
					try
					{
						// Abandoning the saved game counts as a loss when resumeAvailable is set:
						// computeScore with a third argument of 0, rating clamped at 0, loss and
						// game counts raised. A missing store throws before this, so no loss is
						// counted.
						RecordStore.deleteRecordStore(midlet.getString("s0"));
						
						if(BoardCanvas.resumeAvailable)
						{
							BoardCanvas.rating = BoardCanvas.computeScore(
								BoardCanvas.rating, BoardCanvas.difficulty, 0);
							if(BoardCanvas.rating < 0)
								BoardCanvas.rating = 0;							
							BoardCanvas.lossCount++;
							BoardCanvas.gamesPlayed++;
						}
					} catch(Exception e) {}
					break;
				case 2010:
					setState(1);
					break;					
			}		
		
	}
	void handleOptionsKey(int keyCode)
	{
		int key = owner.getGameAction(keyCode);
		if(key == Canvas.FIRE || key == 2001)
		{
			// Row 0 is vibration and row 1 sound, each on at index 0; row 2 is the sound mode.
			// Settings are saved to store s1 at once.
			BoardCanvas.setSoundOn(comboSlots[1].index == 0);
			BoardCanvas.setVibrationOn(comboSlots[0].index == 0);
			BoardCanvas.setSoundMode(comboSlots[2].index);
			BoardCanvas.saveStats(midlet.getString("s1"));
			setState(1);
		}
		else if( key == 2010 ) 
		{
			// Cancel restores the mode saved on entry, undoing the live changes applied below.
			BoardCanvas.setSoundMode(savedDifficulty);
			setState(1);
		}
		else
		{
			// Any other release applies the mode immediately, so the sound and vibration below
			// preview it.
			BoardCanvas.setSoundMode(comboSlots[2].index);
			if(key == Canvas.LEFT || key == Canvas.RIGHT)
			{					
				// Together these tests play the move sound whenever the mode is not 0: mode 1
				// plays in every row, mode 2 plays in rows 0 and 1 by the first test and in row 2
				// by the second, and mode 0 fails both.
				if( renderer.selectedIndex != 2 && comboSlots[2].index != 0 )
				{
					SoundManager.getInstance().play(moveSound, 1);
				}
				else
				{
					if(comboSlots[2].index == 1 || 
						(comboSlots[2].index == 2 && renderer.selectedIndex == 2)
					) 
					{
						SoundManager.getInstance().play(moveSound, 1);
					}
				}
					// Mode 2 on the mode row also vibrates for vibrateMs; a vibrate failure is
					// ignored.
					if((comboSlots[2].index == 2) && 
						(renderer.selectedIndex == 2))
				{
					try
					{
						Display.getDisplay(midlet).vibrate(vibrateMs);
					}
					catch( Exception e)
					{
					}
				}
			}
		}
	}
	
	void handleSettingsKey(int keyCode)
	{
		int key = owner.getGameAction(keyCode);			
			
			switch(key )
			{
				case Canvas.FIRE: case 2001:
					
					// Row 0 sets the difficulty, row 1 gives the index passed to setMode, and row
					// 2 at index 0 sets resumeAvailable; then the board is built without loading a
					// saved game.
					BoardCanvas.setDifficulty(comboSlots[0].index);
					BoardCanvas.setMode(true, comboSlots[1].index);
					BoardCanvas.setResumeAvailable(comboSlots[2].index == 0);					
					resetGame(false);
					break;
				case 2010:
					// Cancel returns to the two-button choice of state 10.
					setState(10);
					break;					
			}		
			
	}
	
	/**
	 * Runs on press for states 5 and 9: up and down move among slotCount rows, while left and
	 * right only set the selected slot's direction. The selectedIndex >= 0 check skips the slot
	 * when no row is selected.
	 */
	void handleSlotKey(int keyCode, int slotCount)
	{
		int key = owner.getGameAction(keyCode);

		switch(key)
		{		
			case Canvas.UP: case Canvas.DOWN:
				renderer.moveSelection(key, slotCount, true); 
				break;
			case Canvas.LEFT:
				if(renderer.selectedIndex >= 0)
					comboSlots[renderer.selectedIndex].setDirection(true);
				owner.resetClip();
				break;
			case Canvas.RIGHT:
				if(renderer.selectedIndex >= 0)
					comboSlots[renderer.selectedIndex].setDirection(false);
				owner.resetClip();
				break;		
		}
	}
	
	/**
	 * Left and right both call advance(); only the direction set on press in handleSlotKey differs
	 * between them. The clip is reset for every key, whether or not it changed a slot.
	 */
	void handleSlotAction(int keyCode)
	{
		switch(owner.getGameAction(keyCode))
		{		
			case Canvas.LEFT: 
				if(renderer.selectedIndex >= 0)
					comboSlots[renderer.selectedIndex].advance();
				break;
			case Canvas.RIGHT:
				if(renderer.selectedIndex >= 0)
					comboSlots[renderer.selectedIndex].advance();
				break;
		}
		owner.resetClip();
	}
	/**
	 * State 4 leaves only on the left soft key, since setState removes its right soft key.
	 */
	void handleBackKey(int keyCode)
	{
		int key = owner.getGameAction(keyCode);
		if(key == 2001)
		{
			setState(1);
			return;
		}
	}
	/**
	 * Steps through the pages of itemList: up and left go back, while down, right, fire and the
	 * left soft key go forward. The right soft key returns to the main menu before the hints are
	 * touched.
	 */
	void handleScrollKey(int keyCode)
	{
		int key = owner.getGameAction(keyCode);
		switch(key)
		{
			case Canvas.UP :
			case Canvas.LEFT:
				renderer.moveSelection(Canvas.UP, itemList.size(), false);
				owner.resetClip();
				break;		
			case Canvas.RIGHT:
			case Canvas.DOWN:
			case Canvas.FIRE:
			case 2001:
				renderer.moveSelection(Canvas.DOWN, itemList.size(), false);
				owner.resetClip();
				break;
			case 2010:
				setState(1);
				return;
		}
		// Hints become 2 at an end and 0 otherwise. With 3 pages and page 2 shown, 2 + 1 > 2 sets
		// the right hint to 2, and 2 - 1 is not below 0, so the left hint is 0.
		if(renderer.selectedIndex + 1 > itemList.size() - 1)
			scrollRightHint = 2;
		else
			scrollRightHint = 0;
			
		if(renderer.selectedIndex - 1 < 0)
			scrollLeftHint = 2;
		else
			scrollLeftHint = 0;
	}
	/**
	 * Every entry resets the selection and clears itemList and statsLines. The midlet's image
	 * cache is cleared before any image is loaded; the main menu then holds sp1, and the other
	 * states hold back1 and back2.
	 */
	void setState(int in_state)
	{
		
		state = in_state; 
		renderer.selectedIndex = 0;
		owner.resetClip();
		itemList = null;
		statsLines = null;
		
		backgroundImage = null;
		
		if( state != 1 ) {
			midlet.clearImages();
			backgroundImage = null;
			System.gc();
			// back1 and back2 stay referenced across non-menu states and are loaded only when both
			// are missing.
			if( backImage1 == null && backImage2 == null ) {
				backImage1 = midlet.getImage("back1");			
				backImage2 = midlet.getImage("back2");			
			}
		}
		else {
			midlet.clearImages();
			backImage1 = null;
			backImage2 = null;
			System.gc();
			
		}
		switch(state)
		{
		case 1:
			if(backgroundImage == null)
			 backgroundImage = midlet.getImage("sp1");            
			
			for(int i = 0; i < optionCount; i++)
				labels[i] = midlet.getString("g" + (i + 1));
			this.bgColor = midlet.getCode("t");
			this.setSoftKeys(midlet.getString("x"),midlet.getString("t"));
			titleText = null;
			renderer.selectedIndex = 0;
			
			break;
		case 2:
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("z6");
			this.setSoftKeys(midlet.getString("F"),midlet.getString("G"));
			break;
		case 3:
			// Resuming needs the save store to exist; a failed open falls back to state 10, and
			// otherwise resetGame(true) replaces this screen with the loaded board.
			try 
			{
				RecordStore smeTbl = RecordStore.openRecordStore(midlet.getString("s0"), false);
				smeTbl.closeRecordStore();
				BoardCanvas.setMode(false, 0);
				resetGame(true);	
			} catch( Exception recordStoreNotFoundException )
			{
				this.setState(10);
			}
			return;
		case 4:
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("G3");
			this.setSoftKeys(midlet.getString("N"),null);
			break;
		case 5:
			// The mode is saved so the right soft key can undo live previews.
			savedDifficulty = BoardCanvas.soundMode;
			int slotCount = 3;
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("G4");
			for(int i = 0; i < slotCount; i++)
			{				
				slotRects[i] = midlet.getRect("h" + (i + 1));
				slotImageRects[i] = midlet.getRect("i" + (i + 1));
				slotLabelRects[i] = midlet.getRect("j" + (i + 1));
			}

			buttonLabels[0] = midlet.getString("A");
			buttonLabels[1] = midlet.getString("B");
			buttonLabels[2] = midlet.getString("S");

			comboSlots[0].reset();
			comboSlots[1].reset(); 
			comboSlots[2].reset(); 

			comboSlots[0].addItem(midlet.getString("F"));
			comboSlots[0].addItem(midlet.getString("G"));
			comboSlots[1].addItem(midlet.getString("F"));
			comboSlots[1].addItem(midlet.getString("G"));
			comboSlots[2].addItem(midlet.getString("z7"));
			comboSlots[2].addItem(midlet.getString("z8"));
			comboSlots[2].addItem(midlet.getString("z9"));

			// Index 0 stands for a true flag, matching the index 0 tests in handleOptionsKey.
			comboSlots[0].index = BoardCanvas.vibrationOn ? 0 : 1;       
			comboSlots[1].index = BoardCanvas.soundOn ? 0 : 1;

			comboSlots[2].index = BoardCanvas.soundMode;

			setSoftKeys(midlet.getString("N"), midlet.getString("M"));

			break;
		case 6:
			// Paged states start on page 0, so the left hint starts at 2 and the right hint at 0.
			scrollLeftHint = 2; 
			scrollRightHint = 0;
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("G5");
			itemList = renderer.wrapText(renderer.font, midlet.getString("h"), renderer.listBox);
			setSoftKeys(null, midlet.getString("K"));
			break;
		case 7:
			scrollLeftHint = 2; 
			scrollRightHint = 0;
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("G6");
			itemList = renderer.wrapText(renderer.font, midlet.getString("f"), renderer.listBox);
			setSoftKeys(null, midlet.getString("K"));
			break;	

		case 8:
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("t");
			this.setSoftKeys(midlet.getString("F"),midlet.getString("G"));
			break;
		case 9:
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("r");
			for(int i = 0; i < 3; i++)
			{				
				slotRects[i] = midlet.getRect("h" + (i + 1));
				slotImageRects[i] = midlet.getRect("i" + (i + 1));
				slotLabelRects[i] = midlet.getRect("j" + (i + 1));
			}

			buttonLabels[0] = midlet.getString("C");
			buttonLabels[1] = midlet.getString("D");
			buttonLabels[2] = midlet.getString("E");

			comboSlots[0].reset();
			comboSlots[1].reset(); 
			comboSlots[2].reset(); 

			// Strings C1 to C4 fill four entries, and the selection starts at getDifficulty().
			for(int i = 1; i < 5; i++)            
			{
				comboSlots[0].addItem(midlet.getString("C" + i));
			}
			comboSlots[1].addItem(midlet.getString("H"));
			comboSlots[1].addItem(midlet.getString("I"));
			
			comboSlots[2].addItem(midlet.getString("F"));
			comboSlots[2].addItem(midlet.getString("G"));
			
			comboSlots[0].index = BoardCanvas.getDifficulty();
			// A gameMode of 1 or more shows as index 0.
			comboSlots[1].index = BoardCanvas.gameMode >= 1 ? 0 : 1;
			comboSlots[2].index = BoardCanvas.resumeAvailable ? 0 : 1;
			
			setSoftKeys(midlet.getString("N"), midlet.getString("v"));
			break;
		case 10:
			this.bgColor = midlet.getCode("k");
			titleText = midlet.getString("s");
			buttonLabels[0] = midlet.getString("y");
			buttonLabels[1] = midlet.getString("z");
			// Only two button rectangles are loaded, matching the two buttons drawn in drawHelp
			// and the two rows of handleListKey.
			for(int i = 0; i < 2; i++)
				buttonRects[i] = midlet.getRect("k" + (i + 1));
			setSoftKeys(midlet.getString("x"),midlet.getString("v"));	
			break;
		}
	}
	/**
	 * The selected button gets a red box and the others the normal frame. Labels are centred in
	 * their rectangle: with y 100, height 40 and a 16-pixel font the text top is 100 + 20 - 8 =
	 * 112, plus offButton.
	 */
	void drawButtons(Graphics g, int buttonCount)
	{
		for(int i = 0; i < buttonCount; i++)
		{
			if(renderer.selectedIndex == i)
			{
				MenuRenderer.paintBox(g, 0xFF0000, 0, 0, buttonRects[i]);
			} else
				renderer.paintNormal(g, buttonRects[i]);
			g.setColor(0xFFFFFF);
			g.drawString(buttonLabels[i], buttonRects[i].x + (buttonRects[i].width / 2), 
				buttonRects[i].y + (buttonRects[i].height / 2) - 
				(renderer.font.getHeight() / 2) + midlet.getInt("offButton"), 
				Graphics.HCENTER | Graphics.TOP);
		}		
	}
	/**
	 * Two arrow cells meet at the horizontal centre, 10 pixels above the logical bottom. With a
	 * width of 240 and 16-pixel frames the left cell starts at 104 and the right at 120; the cell
	 * drawn is the hint plus 0 on the left or plus 3 on the right.
	 */
	void drawScrollBar(Graphics g)
	{
		Rect scrollBarRect = new Rect(owner.logicalWidth() / 2 - tileSheetB.getFrameWidth(0), 
			owner.logicalHeight() - 10, tileSheetB.getFrameWidth(0), tileSheetB.getFrameHeight(0));
			
		
			tileSheetB.drawCell(g,
            owner.logicalWidth() / 2 - tileSheetB.getFrameWidth(0), 
			owner.logicalHeight() - 10,
			scrollLeftHint);
			
			tileSheetB.drawCell(g,
            owner.logicalWidth() / 2 ,
			owner.logicalHeight() - 10,
			scrollRightHint + 3);
	}
	
	/**
	 * Each row draws the highlight if selected, its label centred vertically in the label rect,
	 * then the framed slot with the selector's current item drawn from sheet d and shifted by
	 * offCombo.
	 */
	void drawSlots(Graphics g, int slotCount)
	{
		for(int i = 0; i < slotCount; i++)
		{
			if(renderer.selectedIndex == i)
			{
				renderer.paintAlert(g, slotImageRects[i]);
			}
			g.setColor(0xFFFFFF);
			g.drawString(buttonLabels[i], slotLabelRects[i].x, 
				slotLabelRects[i].y + (slotLabelRects[i].height / 2) - 
				(renderer.font.getHeight() / 2), Graphics.LEFT|Graphics.TOP);
			renderer.paintFocused(g, slotRects[i]);
			comboSlots[i].paint(g, renderer.font, tileSheetA, 0, slotRects[i], 
			midlet.getInt("offCombo"));
		}		
	}

	private void buildStatsText()
	{
		// Five label and value lines in the order rating, wins, losses, draws and games played,
		// joined with newlines and split into the Vector that drawStatistics shows.
		statsLines = ResourceMidlet.split(midlet.getString("b4") + " " + Integer.toString(
			BoardCanvas.rating) + "\n" + 
			midlet.getString("b2") + " " + Integer.toString(
			BoardCanvas.winCount) + "\n" + 
			midlet.getString("b3") + " " + 
			Integer.toString(BoardCanvas.lossCount) + "\n" + 
			midlet.getString("b1") + " " + 
			Integer.toString(BoardCanvas.drawCount) + "\n" + 
			midlet.getString("b0") + " " + 
			Integer.toString(BoardCanvas.gamesPlayed) + "\n", "\n");
	}
	/**
	 * A null label removes that soft-key command; otherwise its label is replaced.
	 */
	private void setSoftKeys(String left, String right)
	{
		softKeyLeft = left;
		softKeyRight = right;
		if(left == null)
			owner.removeCommand(owner.leftCommand);
		else
			owner.setCommandLabel(owner.leftCommand, left);
		if(right == null)
			owner.removeCommand(owner.rightCommand);
		else
			owner.setCommandLabel(owner.rightCommand, right);			
	}
	/**
	 * Drops every menu resource before the board is built. On any failure the main menu is shown
	 * again, with its strings reloaded.
	 */
	void resetGame(boolean resumeGame)
	{
		try
		{
			layoutRect = null;
			backgroundImage = null;
			backImage1 = null;
			backImage2 = null;

			tileSheetA = null;
			tileSheetB = null;

			midlet.clearImages();

			SoundManager.getInstance().stopAll();	

			System.gc();

			itemList = null;
			statsLines = null;
			recordList = null;
			titleText = null;
			softKeyLeft = null;
			softKeyRight = null;

			for(int i = 0; i < labels.length; i++)
				labels[i] = null;
			labels = null;
			
			for(int i = 0; i < 3; i++)
			{
				comboSlots[i] = null;
				slotRects[i] = null;
				slotImageRects[i] = null;
				slotLabelRects[i] = null;
				buttonLabels[i] = null;
				buttonRects[i] = null;
			}
			comboSlots = null;
			slotRects = null;
			buttonLabels = null;
			slotLabelRects = null;
			slotImageRects = null;
			buttonRects = null;

			// The store name is read before clearStrings is called and kept in a local for
			// loadGame.
			String storeName = midlet.getString("s0");
			midlet.clearStrings();

			System.gc();
			
			// Only the renderer is handed on to the board; everything else the menu held was
			// released above.
			BoardCanvas bf = new BoardCanvas(midlet, owner, renderer);            

			if(resumeGame)
				bf.loadGame(storeName);

			owner.setScreen(bf);            
		} catch( Throwable t ) {
			// Strings.dat is loaded again because the strings may already have been cleared when
			// the failure happened.
			midlet.loadDat("Strings.dat");
			owner.setScreen(new GameScreen(midlet, owner, renderer));
		}
	}
}
