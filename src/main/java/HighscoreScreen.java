/*
 * Keeps two highscore tables of ten scores with names, highest first, and loads and saves them
 * through the "highscore_agent" record. qualifies tests a score against one table, and show builds
 * the name-entry screen and sets state 2. In that state onKey either accepts the name or cancels.
 * Accepting inserts the score into the table given to show, writes every table to the record, then
 * hands control to the game or the listener. buildScreen sets state 1 and builds a view of one
 * table whose rows spring up from below the screen, with the newly inserted row blinking.
 * onSpriteUpdate runs for the entry group and repeats held keys into the name field.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles displaying and entering of highscores.
 */
public final class HighscoreScreen extends Sprite implements SpriteListener
{
	/**
	 * Is 2 while a name is being entered (set by show) and 1 while a table is viewed (set by
	 * buildScreen); onKey only reacts in state 2, and the initial 0 is ignored too.
	 */
	private int state;

	/**
	 * Static, so it is computed once from MainMenu.unitSize when the class is first used; it is
	 * both the gap between the score and name columns and extra row width.
	 */
	private static int rowHeight = MainMenu.unitSize / 4;

	/**
	 * Together with tableCount these sizes fix the record layout: loadScores reads exactly
	 * tableCount times maxEntries entries, so they must match what was saved.
	 */
	private int maxEntries;
   private int tableCount;
   
	private MainMenu game;
	
	// sorted list of values for each highscores table, should be 2 series
	private int[][] scores;
	
	// list of names for each highscores table, should be 2 series
	private String[][] names;
	
	/**
	 * Nine 'M' characters, used only to measure a wide name, so the name column and the entry
	 * field are sized for nine wide glyphs.
	 */
	private String placeholder;
	
	/**
	 * Shared by every instance; it prefills the name field in show and is the first value stored
	 * in the record.
	 */
	private static String lastName = "";
	private static String defaultName = "player";
	
	/**
	 * Row of the last inserted score, or -1; buildScreen makes that row blink once and then resets
	 * it to -1, so later views do not blink.
	 */
	private int insertIndex;
	/**
	 * Table index passed to show; onKey inserts the accepted score into this table.
	 */
	private int selectedRow;
	private int newScore;
	
	/**
	 * Hidden and detached from this listener while the name is empty; see updateDoneButton.
	 */
	private Sprite doneButton;
	
	private BitmapFont theme;
   /**
    * The two styles differ only in the low alignment bits: getAlignX gives 0 for the score column
    * and 1 for the name column; both wrap at the view width.
    */
   private PackedFlags scoreColumnStyle  = new PackedFlags( -1, 1, 0x20, GameCanvas.viewWidth );
   private PackedFlags nameColumnStyle = new PackedFlags( -1, 1, 0x21, GameCanvas.viewWidth );
   
   private TextInput nameField;
   /**
    * Counts consecutive updates with a repeat key held; it is shared by both keys and reset when
    * neither is down.
    */
   private int cheatCount = 0;

	public HighscoreScreen( MainMenu game )
	{
	   this.maxEntries = 10;
	   this.tableCount = 2;
		this.game = game;
		this.insertIndex = -1;
		
		this.theme = game.getGameFont();
		
		// initialize stuff based on the number of highscore tables
		this.scores = new int[ this.tableCount ][ this.maxEntries ];
		this.names  = new String[ this.tableCount ][ this.maxEntries ];
		
		this.timers[2] = 12071;// dialog key timer
		
		// set the defaultName string into the slots
		for( int tab = 0; tab < this.tableCount; tab++ )
		{
		   // Default names go in first, because initScores only sets scores, so every slot still
		   // has a name if loading fails.
		   for( int pos = 0; pos < this.maxEntries; pos++ )
		   {
		      this.names[tab][pos] = defaultName;
		   }
		}
		
		StringBuffer temp = new StringBuffer();
		
		for( int j = 0; j < 9; j++ )
		{
			temp.append( "M" );
		}
		
		this.placeholder = temp.toString();
		
		// try and load scores, on an exception, create default scores
		try
		{
			// Any failure while reading falls back to initScores below, which rebuilds all scores.
			loadScores();
		}
		catch( Exception e )
      {
         e.printStackTrace();
         e = null;
         
         // if we got an error loading the scores, then just creat something
         // that looks right
         initScores();
      }
	}
	
	/**
	 * Fill the score tables with some reasonable numbers.
	 */
	private final void initScores()
	{
	   // Fills from the bottom up, keeping the table highest first: index 9 gets 250, index 8 gets
	   // 500, up to index 0 with 2500.
	   for( int table = 0; table < this.tableCount; table++ )
      {
         int score  = 250;

         for( int s = this.maxEntries - 1; s >= 0; s-- )
         {
            this.scores[table][s]  = score;
            score += 250;
         }
      }
	}
	
	public final void onKey( int keyStroke )
	{
	   // State 1 (viewing) ignores keys; only state 2 handles them.
	   switch( this.state )
	   {
	      case( 1 ):
	      {
	         break;
	      }
	      case( 2 ):
	      {
	         // 17 or '#' accepts the entered name
	         if( keyStroke == 17 || keyStroke == 35 )
	         {
	            // An empty name is ignored, matching the hidden done button.
	            if( this.nameField.getText().length() > 0 )
	            {
	               lastName = this.nameField.getText();
	               
	               // destroy the entry screen
	               this.game.currentScreen.kill();
	               
	               int tabl = this.selectedRow;
                  int newS = this.newScore;
	               int i = tabl;

                  this.insertIndex = -1;

                  // The table is highest first, so the first slot whose score is less than or
                  // equal to the new one is where it belongs, and ties go above the existing equal
                  // score. Example: with 2500, 2250, ... and a new score of 2300, slot 0 (2500) is
                  // skipped and slot 1 (2250) gives insertIndex 1. If every entry is higher,
                  // insertIndex stays -1 and nothing is inserted, but the record is still written.
                  for( int g = 0; g < this.maxEntries; g++ )
                  {
                     if( this.scores[i][g] <= newS )
                     {
                        this.insertIndex = g;
                        break;
                     }
                  }

                  if( this.insertIndex != -1 )
                  {
                     // move down each slot below the insertIndex, and
                     // put the new score there
                     
                     for( int r = this.maxEntries - 1; r > this.insertIndex; r-- )
                     {
                        // Copying runs from the bottom up, so each entry is moved before it is
                        // overwritten; the last entry drops off the table.
                        this.scores[i][r] = this.scores[i][r - 1];
                        this.names[i][r]  = this.names[i][r - 1];
                     }
                     
                     this.scores[i][this.insertIndex] = newS;
                     this.names[i][this.insertIndex]  = lastName;
                  }
                  
                  // write the score data out

                  try
                  {
                  	// Record layout: a UTF last name, then for each table and each slot in order
                  	// an int score and a UTF name. loadScores reads the same order, so both must
                  	// change together.
                  	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                     DataOutputStream out = new DataOutputStream( bytes );
                     
                     // write the last name to the record
                     out.writeUTF( lastName );
                     
                     for( int table = 0; table < this.tableCount; table++ )
                     {
                        for( int s = 0; s < this.maxEntries; s++ )
                        {
                           out.writeInt(  this.scores[table][s] );
                           out.writeUTF( this.names[table][s] );
                        }
                     }
                     
                     out.close();
                     // A failed write is only printed; the in-memory tables keep the new entry.
                     MainMenu.writeRecord( "highscore_agent", bytes.toByteArray() );
                  }
                  catch( Exception e )
                  {
                     e.printStackTrace();
                  }
                  
                  // continue with the game
                  
                  if( this.listener == null )
                  {
                     // With no listener the game shows the table itself; otherwise the listener
                     // receives the event value and decides what comes next.
                     this.game.showHighscoreTable();
                     this.game.startHighscoreTimeout();
                  }
                  else
                  {
                     this.listener.onSpriteEvent( this, 12071202 );
                  }
                  
               }

	         }
	         
	         // 15 or '*' returns to options menu
	         
	         else if( keyStroke == 15
	              || keyStroke == 42 )
	         {
	            // Cancelling stores no score and leaves lastName unchanged.
	            this.game.currentScreen.kill();
	            
	            if( this.listener == null )
	            {
	               this.game.setState( (byte) 103 );
	               this.game.showOptions();
	            }
	            else
	            {
	               this.listener.onSpriteEvent( this, 12071201 );
	            }
	         }

	         // or just edit the name
	         
	         else
	         {
	            // Any other key goes to the text field; the done button is rechecked because the
	            // text may have become empty or non-empty.
	            this.nameField.onKey( keyStroke );
	            updateDoneButton();
	         }
	      }
	   }
	}

	/**
	 * Display a new entry screen where the user can enter their name, then
	 * send the name and the score to the highscores record.
	 * 
	 * The index is the highscore table the score is entered into.
	 */
	public final void show( int startIndex, int newScore )
	{
	   // startIndex is the table index that onKey later inserts into.
	   this.selectedRow = startIndex;
	   this.newScore = newScore;
	   
	   this.state = 2;

	   WidgetGroup rootWidgetGroup = new WidgetGroup( 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight );
      rootWidgetGroup.setColor( MainMenu.getPanelColor() );
	   
	   TextLabel nameMeasure = new TextLabel( game.getGameFont(), nameColumnStyle, this.placeholder, null );
      int[] limits = nameMeasure.getBounds();
      // Same width formula as the rows in buildScreen: twice the placeholder width plus rowHeight.
      // For example, a 60-pixel placeholder with rowHeight 10 gives 130.
      int fieldWidth = ( limits[2] << 1 ) + rowHeight;

      // Alignment 0x22 gives getAlignX of 2, unlike both column styles.
      PackedFlags fieldStyle = new PackedFlags( -1, 1, 0x22, fieldWidth );

      Sprite selectMsg = game.addButton( rootWidgetGroup, game.getText( "G_ENTER_NAME",
            "enter your name" ), (short) ( 0 ), 0, new int[] { MainMenu.unitSize, MainMenu.unitSize,
            MainMenu.unitSize, MainMenu.unitSize * 3 } );

      this.nameField = new TextInput( this, game.getGameFont(), fieldStyle, MainMenu.getPanelColor() );
      this.nameField.setText( lastName );
      
      this.nameField.setColor( MainMenu.getPanelColor() );
      // Centered horizontally and placed one unitSize above the bottom of the prompt.
      this.nameField.position[0] = GameCanvas.viewWidth / 2;

      this.nameField.setBottom( selectMsg.getBottom() - MainMenu.unitSize );

      rootWidgetGroup.addLayer( this.nameField );

      String done;
      
      if( MainMenu.useHashPrefix )
      {
      	done = "# " + this.game.getText( "G_DONE", "done" );
      }
      else
      {
      	done = this.game.getText( "G_DONE", "done" );
      }
      
      this.doneButton = game.addButton( rootWidgetGroup, done, (short)( 6021 ), 0 );
      
      this.doneButton.setBottom( GameCanvas.viewHeight );
      this.doneButton.setRight( GameCanvas.viewWidth );
      // The listener is set here, but updateDoneButton below removes it again when lastName is
      // empty.
      this.doneButton.listener = this;
      
      updateDoneButton();
      
      Sprite cancelButton;

      if( MainMenu.useHashPrefix )
      {
         cancelButton = game.addButton( rootWidgetGroup, "* " + game.getText( "G_CANCEL", "cancel" ), (short) ( 6022 ), 0 );
      }
      else
      {
         cancelButton = game.addButton( rootWidgetGroup, game.getText( "G_CANCEL", "cancel" ), (short) ( 6022 ), 0 );
      }

      cancelButton.setBottom( GameCanvas.viewHeight );
      cancelButton.setLeft( 0 );
      cancelButton.listener = this;
      
      // This tag is what onSpriteUpdate switches on to run the held-key repeat for this group.
      rootWidgetGroup.timers[2] = 6023;// dialog key timer
      rootWidgetGroup.listener = this;
      
      ( (GameCanvas)game ).addLayer( rootWidgetGroup );
      
      // onKey kills this group when the name is accepted or cancelled.
      this.game.currentScreen = rootWidgetGroup;
	}
	
	/**
	 * Make the done button active only when the text field is not empty.
	 */
	private final void updateDoneButton()
	{
	   // Clearing the listener as well as hiding the button means it sends no events to this
	   // screen while the name is empty.
	   if( this.nameField.getText().length() == 0 )
      {
         this.doneButton.makeInvisible();
         this.doneButton.listener = null;
      }
      else
      {
         this.doneButton.makeVisible();
         this.doneButton.listener = this;
      }
	}
	
	public final boolean qualifies( int tableNo, int whatScore, boolean tie )
	{
	   // With tie false, a score equal to any entry is rejected outright.
	   if( !tie )
	   {
         // make sure the new score is not the same as one in the list

         for( int d = 0; d < this.maxEntries; d++ )
         {
            if( this.scores[tableNo][d] == whatScore )
            {
               return false;
            }
         }
      }
	   
	   // then make sure it is actually a highscore
	   
	   for( int d = 0; d < this.maxEntries; d++ )
      {
         // Qualifies as soon as any entry is strictly lower. Example: a table ending in 250
         // rejects 250 even with tie true, but accepts 300.
         if( this.scores[tableNo][d] < whatScore )
         {
            return true;
         }
      }

      return false;
	}
	   
	public final WidgetGroup buildScreen( int tableRow )
	{
	   // The returned group is not made currentScreen here; the caller adds it.
	   this.state = 1;// the "viewing" state
	   
	   WidgetGroup rootWidget = new WidgetGroup( 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight );
	   rootWidget.setColor( MainMenu.getPanelColor() );
	   
	   int horizontalMargin;
	   int verticalMargin   = MainMenu.unitSize;
	   // tempY is where each row starts, below the visible area, and verticalMargin is the
	   // matching running offset handed to the scroller; both advance by the same row height and
	   // padding.
	   int tempY            = GameCanvas.viewHeight;
	   
		// create one label for the score, and one for the name

		TextLabel scoreText     = new TextLabel( this.theme, this.scoreColumnStyle, "0000000", null );
		
		TextLabel nameText    = new TextLabel( this.theme, this.nameColumnStyle, this.placeholder, null );
		
      int[] limits   = nameText.getBounds();
      // Each row image has the same width as the name field in show.
      horizontalMargin       = ( limits[2] << 1 ) + rowHeight;
      
      int scoreHeight = limits[3];

		int utilityHeight = MainMenu.unitSize / 6;
		int extraPadding;

		// first row is the highscores title
		for( int row = 0; row <= this.maxEntries; row++ )
      {
			// The title row gets four times the padding of a score row; with utilityHeight 10 that
			// is 40 against 10.
			extraPadding = ( row == 0 ) ? utilityHeight << 2 : utilityHeight;
			
			if( row > 0 )
			{
				// Scores are padded to seven digits, matching the "0000000" text that scoreText
				// was created with.
				scoreText.setText( GameCanvas.padNumber( this.scores[tableRow][row-1], 7 ) );
				nameText.setText( names[tableRow][row-1] );
			}
			else
			{
				scoreText.setText( this.game.getText( "G_HIGHSCORES", "highscores" ) );
			}
			
			// Each row is drawn once into its own image, filled with the panel color, and then
			// shown as a plain sprite.
			Image temp = GameCanvas.createBlankImage( horizontalMargin, scoreHeight );
			Graphics g = temp.getGraphics();
			
			int colors[] = MainMenu.getPanelColor();
			g.setColor( colors[0], colors[1], colors[2] );
			g.fillRect( 0, 0, horizontalMargin, scoreHeight ); 
					
			if( row > 0 )
			{
				// The two columns sit on either side of the image's center line, rowHeight apart.
				scoreText.paint(  g, temp.getWidth() / 2 + ( rowHeight / 2 ), 0 );
				nameText.paint( g, temp.getWidth() / 2 - ( rowHeight / 2 ), 0 );
			}
			else
			{
				// in this case, just put the title in centered
				scoreText.paint( g, ( temp.getWidth() / 2 ) - ( scoreText.getBounds()[2] / 2 ), 0 );
			}
			
			Sprite buf = new Sprite( new Animation( temp ) );
			buf.position[0] = GameCanvas.viewWidth / 2;
			buf.setTop( tempY );
			
			if( this.insertIndex >= 0 )
			{
				if( row - 1 == this.insertIndex )
				{
					buf.setBlinkDelay( 6 );
					// Resetting here makes the blink happen only on the first view after an
					// insert.
					this.insertIndex = -1;
				}
			}
			
			// spring the item in from the bottom
			
			Anchor scroller = new BounceScroller( buf, 0x10 );
			
			scroller.setEdge( 1, verticalMargin );
			scroller.setEdge( 4, 9 );
	
			scroller.setEdge( 10220222, 0 );
			scroller.setEdge( 3, 0 - ( MainMenu.unitSize / 2 ) );
			
			buf.setVerticalAnchor( scroller );
			rootWidget.addLayer( buf );
			
			tempY += temp.getHeight() + extraPadding;
			verticalMargin += temp.getHeight() + extraPadding;
			
			// The starting position also gets an extra third of a unit per row, so rows start
			// further apart than their targets and are staggered on the way up.
			tempY += MainMenu.unitSize / 3;
		}
	    
		return rootWidget;
			
	}
	
	private final void loadScores() throws IOException, RecordStoreException
	{
		// Reads in exactly the order onKey writes; any exception reaches the constructor, which
		// then calls initScores.
		DataInputStream stream = MainMenu.readRecord( "highscore_agent" );
		
		lastName = stream.readUTF();	

		for( int table = 0; table < this.tableCount; table++ )
		{
	      for( int d = 0; d < this.maxEntries; d++ )
	      {
	         this.scores[table][d] = stream.readInt();
	         this.names[table][d]  = stream.readUTF();
	      }
		}
		
		stream.close();
	}
	
		
	public final void onSpriteEvent( Sprite caller, int value )
	{
		
	}

	public final void onSpriteFinished( Sprite caller )
	{
	   
	}
	
	public final boolean onAnchorEvent( Sprite caller, int dx, int dy )
   {
      return true;
   }
	
	public final boolean onSpriteUpdate( Sprite caller )
	{
	   // Only the entry group created in show carries the 6023 tag; other callers fall through and
	   // still return true.
	   switch( caller.timers[2] )
	   {
	      case( 6023 ):
	      {
	         // a key held for 8 ticks is passed on to the name field
	         if( this.game.isKeyDown( 1 ) )
	            {
	               // Holding key 1 for 20 updates passes it to the field at updates 8 and 16,
	               // because the counter resets after each pass.
	               this.cheatCount++;
	               
	               if( this.cheatCount == 8 )
	               {
	                  this.nameField.onKey( 1 );
	                  this.cheatCount = 0;
	               }
	            }
	         else if( this.game.isKeyDown( 6 ) )
	         {
	            this.cheatCount++;
	            
	            if( this.cheatCount == 8 )
	            {
	               this.nameField.onKey( 6 );
	               this.cheatCount = 0;
	            }
	         }
	         else
	         {
	            this.cheatCount = 0;
	         }
	         
	         break;
	      }
	   }
		
		return true;
	}
	
}
