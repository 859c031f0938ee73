import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChessMIDlet extends ResourceMidlet implements Runnable
{
	protected  LoadingCanvas engine;
	
	protected GameScreen gameScreen;
	
	byte[] saveData = null;
	
	public ChessMIDlet() 
	{
		// Started only after the loading canvas is built and set as the screen, because run()
		// writes into engine right away.
		super(false);
		try 
		{
			GameCanvas canvas = GameCanvas.getInstance();
			canvas.initCommands();
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			
			engine = new LoadingCanvas(this, canvas, null , thread);
			
			loadConfig();
			engine.shiftVertical(getInt("off"));
			canvas.setScreen(engine);
			
			thread.start();

		} catch (Throwable e) 
		{
		}
	}

	public void run() 
	{
		
		long time = System.currentTimeMillis();	
		engine.messages = new String[3];
		
		engine.messages[0] = new 
		String(getString("cw1"));	
		
		engine.messages[1] = new  String(getString("cw2") );
		engine.messages[2] = new  String(getString("cw3") );
		engine.setProgress(5);
		
		System.gc();
		BoardCanvas.loadAssets(this, engine);
		System.gc();
		
		gameScreen  = new GameScreen(this, GameCanvas.getInstance());
		
		engine.setNextScreen(gameScreen);
		// Once the game screen is handed over, this class keeps no reference to the loading
		// canvas.
		engine = null;

		time = System.currentTimeMillis() - time;
			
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
			// Only messageKind 0 keeps the game under the s0 store; any other value deletes that
			// store, so nothing is left to resume.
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
		
		// Statistics are saved on every exit, whether or not a board is on screen.
		BoardCanvas.saveStats(getString("s1")); 
	}
	
	public void pauseApp() 
	{
		
	}	
}
