/*
 * Shows a loading canvas while a worker thread loads the board assets and builds the menu screen,
 * then hands that screen to the loading canvas as the next screen. On shutdown it saves the game
 * if a board is showing, or deletes the save store, and in every case saves the statistics.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChessMIDlet extends ResourceMidlet implements Runnable
{
	protected  LoadingCanvas loadingCanvas;
	
	protected GameScreen gameScreen;
	
	byte[] saveData = null;
	
	public ChessMIDlet() 
	{
		// Started only after the loading canvas is built and set as the screen, because run()
		// writes into loadingCanvas right away.
		super(false);
		try 
		{
			GameCanvas canvas = GameCanvas.getInstance();
			canvas.initCommands();
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			
			loadingCanvas = new LoadingCanvas(this, canvas, null , thread);
			
			loadConfig();
			// loadConfig() runs first, so the "off" value read here comes from the freshly loaded
			// configuration.
			loadingCanvas.shiftVertical(getInt("off"));
			canvas.setScreen(loadingCanvas);
			
			thread.start();

		} catch (Throwable e) 
		{
		}
	}

	public void run() 
	{
		
		loadingCanvas.messages = new String[3];
		
		loadingCanvas.messages[0] = getString("cw1");	
		
		loadingCanvas.messages[1] = getString("cw2");
		loadingCanvas.messages[2] = getString("cw3");
		loadingCanvas.setProgress(5);
		
		System.gc();
		BoardCanvas.loadAssets(this, loadingCanvas);
		System.gc();
		
		gameScreen  = new GameScreen(this, GameCanvas.getInstance());
		
		loadingCanvas.setNextScreen(gameScreen);
		// The reference is dropped once the next screen is handed over, so the loading canvas is
		// no longer held here.
		loadingCanvas = null;
	}

	public void startApp() 
	{
	}
	
	protected void destroyApp(boolean unconditional) 
	{
		super.destroyApp(unconditional);
		
		GameCanvas gc = GameCanvas.getInstance();
		
		// save current game if possible;	
		if(gc.getCurrentScreen() instanceof BoardCanvas)
		{
			// A message kind of 0 keeps the board in the store named by s0; any other kind deletes
			// that store, so no game can be resumed from it.
			if(BoardCanvas.messageKind == 0)
				BoardCanvas.saveGame(getString("s0")); 
			else 
			{
				try
				{
					RecordStore.deleteRecordStore(getString("s0"));
				} catch ( RecordStoreException re ) 
				{
					re.printStackTrace();
				}
			}
	   }
		
		BoardCanvas.saveStats(getString("s1")); 
	}
	
	public void pauseApp() 
	{
		
	}	
}
