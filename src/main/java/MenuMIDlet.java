/*
 * Starts and controls the application's lifecycle. The first startApp sets static GameCanvas
 * screen and key settings, creates the canvas by loading the "MenuScene" class by name, shows it
 * and starts the game. Later startApp calls either pause or resume it, pauseApp marks it paused,
 * and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet class.
 */
public class MenuMIDlet extends MIDlet 
{
	private GameCanvas canvas;
	private static boolean started = false;
	
	public final void startApp() 
	{
		
		GameCanvas.resourcePrefix = "/";
		GameCanvas.ready = false;
		GameCanvas.screenHeight = 416;
		GameCanvas.screenWidth = 352;
		GameCanvas.softKeyLeft = -6;
		GameCanvas.softKeyRight = -7;
		GameCanvas.clearKey = -8;
		
		
		
		int [] colorFrame = { 0xf4, 0xe6, 0x44 };
	

		MainMenu.debugMode = false;
		MainMenu.isReady   = false;
		
		if( this.canvas == null )
      {
         GameCanvas.setMidlet( this );
         
         try
         {
        	 // Loaded by name, so the class must exist and extend GameCanvas; a failure is only
        	 // printed.
        	 this.canvas = (GameCanvas)( Class.forName( "MenuScene" ).newInstance() );
         }
         catch( Exception e )
         {
        	 e.printStackTrace();
         }
         
         Display.getDisplay( this ).setCurrent( this.canvas );
         this.canvas.startGame();
      }
		else
		{
			/*
		    * Resume *
		    */
			long cTime = System.currentTimeMillis();
			
			// On a later start, a canvas not flagged paused with more than 5000 ms since lastTime
			// is paused and re-stamped; otherwise key states are cleared and it resumes.
			if( !canvas.paused && cTime - GameCanvas.lastTime > 5000 )
			{
				GameCanvas.lastTime = cTime;
				canvas.onPause();
			}
			else
			{
				canvas.clearKeyStates();
				canvas.paused = false;
				canvas.onResume();
			}

		}
	}

	public void pauseApp() 
	{
		if( this.canvas != null && !this.canvas.paused )
		{
			this.canvas.paused = true;
		    this.canvas.onPause();
		}
	}

	public void destroyApp( boolean unconditional ) 
	{
		this.canvas.stopGame();
	}
}
