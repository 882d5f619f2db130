/*
 * Drives the screens of a MIDlet game, reading each screen from a packed record in resource entry
 * 1 that gives its item count, title, default action and a state byte. setScreen builds the item
 * list from that record and then applies per-screen changes. update handles the latest pending key
 * on each tick: it passes it to the running Level, advances the splash and loading sequence, or
 * moves the selection and calls navigate. navigate treats an action without bit 7 as a screen id
 * and an action with bit 7 set as a command whose meaning depends on the current screen. Settings
 * persist as 74 four-byte numbers in record "Ms".
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends GameView
{

	public static final Font FONT = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	/**
	 * Starts as the splash state, but the constructor's setScreen call overwrites it with the
	 * state byte of screen 3's record.
	 */
	public int state = 2;
	public Level game;
	
	//configs
	public int loadingTime = 2500;
	
	static final int
		STATE_MENU		= 0,
		STATE_TEXT		= 1,
		STATE_SPLASH	= 2,
		STATE_GAME		= 3;
	
	/**
	 * Holds a path string until the constructor replaces it with the loaded resource object, so
	 * text() and every Game.load call need a constructed MainScreen first.
	 */
	public static Object resources = Game.getResPath( "II" );
	
	/**
	 * Index 4 is read as the level reached, 6 and 7 as the music and vibration flags, 5 is seeded
	 * randomly, and 13 onward hold per-level values that totalScore sums.
	 */
	public static final int [] settings = new int [ 74 ];
	public static boolean extended;
	static
	{
		settings[ 7 ] = settings[ 6 ] = 1;
		settings[ 5 ] = Game.nextRand( 512 );
		
		byte data[];
		// The stored record is used only if it is exactly 296 bytes (74 × 4), and each setting is
		// read from offset i × 4; otherwise the defaults set above remain.
		if( ( data = Game.recordData( "Ms", null ) ) != null && data.length == ( settings.length << 2 )
		) for( int i = settings.length; --i >= 0; ) settings[ i ] = (int) Game.readNumber( data, i << 2, 4 );
		
		//globals
		GameView.musicEnabled = settings[ 6 ] != 0;
		GameView.vibrateEnabled = settings[ 7 ] != 0;
		extended = false;
	}
	
	public Sprite cursorSprite, arrowSprite, titleBar, itemFrame, logo, tile;	
	public MainScreen( MIDlet m )
	{
		super( m );
		
		//load resources
		resources = Game.readResource( (String) resources );
		// Screen 3 is the loading splash that render and update step through.
		setScreen( 3 );
	}
	
	//overwritables
	public final void render( Graphics g, boolean isOpaque )
	{	
		g.setFont( FONT );		
		if( state == STATE_GAME )
		{
			game.render( g, isOpaque );
		}
		else if( state == STATE_SPLASH )
		{
			if( isOpaque )
			{			
				// The opaque pass paints only the static splash artwork; the non-opaque pass on
				// screen 3 paints only the progress bar.
				if( screen == 3 || screen == 2 )
				{
					//clear screen
					Game.fillClip( g, -1 );
					
					Sprite sprite = Game.load( resources, 11, 1, 4 );
					// The shift binds after the subtraction, so this centres the sprite on a
					// 176-pixel width.
					final int tx = 176 - sprite.width >> 1;
					sprite.paintFrame( tx, 2, 0 );
					sprite.paintFrame( tx, 17, 1 );
					
					if( screen == 3 )
					{
						sprite.paintFrame( tx, 193, 3 );
						sprite.paintFrame( tx, 105, 2 );
					}
					else
					{
						g.setColor( 192 );
						sprite.paintFrame( tx, 203, 2 );
						g.drawString( text( 20 ), 88, 130, Graphics.BASELINE | Graphics.HCENTER );
					}
				}
				return;
			}
			else if( screen == 3 )
			{
				final int
				y = 212,
				w = 66,
				h = 7,
				x = 56;
				
				//border
				g.setColor( 0xff000077 );
				g.fillRect( x - 1, y - 1, w, h);
				
				//background
				g.setColor( -1 );
				g.fillRect( x, y, w - 2, h - 2 );
				
				//progress bar				
				g.setColor( 0xffff6b00 );
				// Fill width scales progress against loadingTime - 50 and is capped at 64; with
				// the default 2500 and progress 1225, that gives 64 × 1225 / 2450 = 32 pixels.
				g.fillRect( x, y, Math.min( w - 2, ( w - 2 ) * progress / ( loadingTime - 50 ) ), h - 2 );
				return;
			}
			else if( screen == 1 )
			{
				//background
				for( int x = 3; --x  >= 0; )
				{
					for( int y = 4; --y  >= 0; )
					{
						tile.paint( x * 64, y * 64 );			
					}
				}
				
				//skip if already loaded!
				if( logo == null ) logo = Game.loadData( resources, 12 );
				logo.paint( 176 - logo.width >> 1, 220 - logo.height >> 1 );
				
				g.setColor( 0 );
				g.drawString( text( 19 ) + 7, 174, 2, Graphics.RIGHT | Graphics.TOP );
				
				// The prompt is drawn twice, offset by one pixel, as a black shadow under white
				// text, and only after 3500 ms on this screen.
				if( super.frameStart - startTime > 3500 )
				{
					g.drawString( text( 28 ), 88, 215, Graphics.BOTTOM | Graphics.HCENTER );
					
					g.setColor( -1 );
					g.drawString( text( 28 ), 87, 214, Graphics.BOTTOM | Graphics.HCENTER );				
				}
				return;
			}
		}
		else
		{
			// The menu sprites are loaded once, the first time a menu or text screen renders.
			if( cursorSprite == null )    
			{
				cursorSprite = Game.load( resources, 4, 1, 2 );
				titleBar 	 = Game.loadData( resources, 5 );
				itemFrame 	 = Game.load( resources, 6, 2, 1 );	
				arrowSprite  = Game.load( resources, 3, 2, 1 );
			}
			
			if( isOpaque )
			{
				for( int x = 3; --x  >= 0; )
				{
					for( int y = 4; --y  >= 0; )
					{
						tile.paint( x * 64, y * 64 );			
					}
				}
				
				//paint title
				titleBar.paint( 0, 30 - titleBar.height );
				
				for( int i = 8; --i >= 0; )
				{
					final int y = 30 + i * 24;
					
					itemFrame.paintFrame( 0, y, 0 );
					itemFrame.paintFrame( 170, y, 1 );
				}
			}
			
			//letter shadow
			if( subtitle != null )
			{
				//title
				g.setColor( 0 );
				g.drawString( subtitle, 89, 29 - titleBar.height, Graphics.BOTTOM | Graphics.HCENTER );
				g.setColor( TEXT_COLOR_TITLE );
				g.drawString( subtitle, 88, 28 - titleBar.height, Graphics.BOTTOM | Graphics.HCENTER );
			}
			
			int visibleLines = 7;
			
			if( state == STATE_MENU )
			{
				int y = 30, count = 7;
				
				// Short lists don't scroll and are offset downward; with 4 items, y = 30 + (178 -
				// 96) / 3 = 57.
				if( items.length <= 7 )
				{
					y = 30 + ( 178 - items.length * 24 ) / 3;
					count = items.length;
				}
				//adjust view range
				else if( firstItem < selected - 7 + 1 ) firstItem = selected - 7 + 1;
				else if( firstItem > selected ) firstItem = selected;
				
				//draw items
				for( int j = 0; j < count; j++ )
				{
					final int j_ = j + firstItem;
					final boolean isSelected = selected == j_;
					// Bit 9 of blinkTimer flips every 512 ms of ticks, which alternates the selected
					// cursor frame. Unselected rows always use frame 1.
					cursorSprite.paintFrame( 8, y, isSelected ? ( ( blinkTimer >> 9 ) & 1 ) : 1 );
					g.setColor( isSelected ? TEXT_COLOR_SELECTED : TEXT_COLOR );
					g.drawString( items[ j_ ], 28 + ( isSelected ? 2 : 0 ), y + 5, Graphics.TOP | Graphics.LEFT );
					y += 24;
				}
			} 
			else
			{
				//draw text lines
				g.setColor( TEXT_COLOR );
				
				// On text screens, selected is the index of the first visible line, and the page
				// shows 10 lines.
				firstItem = selected;
				visibleLines = 10;
				
				for( int i = firstItem; i < firstItem + visibleLines; i++ )
					if( i < items.length ) 
						g.drawString( items[ i ], leftAligned ? 10 : 88, 33 + 17 * ( i - firstItem ), leftAligned ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER );
			}
			
			//draw scroll arrows?
			if( leftArrows > 0 || rightArrows > 0 )
			{
				if( leftArrows > 0 )
				{
					arrowSprite.paintFrame( 0, 208, leftArrows - 1 );
				}
				if( rightArrows > 0 )
				{
					arrowSprite.paintFrame( 144, 208, rightArrows - 1 );
				}
			}
			
			//draw scroll bar?
			if( items.length > visibleLines )
			{
				g.setColor( TEXT_COLOR );
				
				final int h = items.length;
				g.fillRect( 173, 33, 2, 170 );	//rail
				g.setColor( 0xffff0000 );
				// Thumb position and size are proportional to the rail; 20 lines with firstItem 10
				// and 10 visible give y = 170 × 10 / 20 + 33 = 118 and height 86.
				g.fillRect( 173, 170 * firstItem / h + 33, 2, 170 * visibleLines / h + 1 );
			}
		}
	}
	
	public static int pendingKey, screen, previousScreen;
	public int progress, blinkTimer;
	public String subtitle;
	public static String [] items;
	public static int [] itemValues;
	
	////////////////
	
	public static final void saveSettings()
	{
		GameView.musicEnabled = settings[ 6 ] != 0;
		GameView.vibrateEnabled = settings[ 7 ] != 0;
		
		// Each setting takes 4 bytes at offset i × 4, the layout the static loader expects.
		byte [] b = new byte[ settings.length << 2 ];
		for( int i = settings.length; --i >= 0; )
		{
			Game.writeNumber( b, i << 2, 4, settings[ i ] );
		}
		Game.recordData( "Ms", b );
	}
	
	public static final int totalScore()
	{
		int s = 0;
		// Sums settings[13] through settings[72].
		for( int i = 60; --i >= 0; ) 
			s += settings[ i + 13 ];
		return s;
	}
			
	public static int firstItem;
	/**
	 * Numeric key 5 or the device key codes -5 and -10 count as fire.
	 */
	public static final boolean isFireKey( final int k ){ return k == Canvas.KEY_NUM5 || k == -5 || k == -10; }
	public final void update( int ms )
	{
		blinkTimer += ms;
		// The key is taken and cleared so that each press is handled once; keyEvent keeps only the
		// most recent press.
		final int key = pendingKey;
		pendingKey = 0;
		if( state == STATE_GAME )
		{
			game.update( ms, key );
			return;
		}
		if( state == STATE_SPLASH )
		{
			//move progress bar
			progress += Math.min( ms, loadingTime / 32 );
			if( screen == 3 )
			{
				// Resources load in stages at two-thirds and one-third of loadingTime, and the
				// null checks make each stage run once.
				if( progress >= loadingTime * 2 / 3 && Level.tiles == null ) 
				{
					Level.tiles = Game.load( resources, 14, 8, 2 );
					Level.digits = Game.load( resources, 13, 10, 1 );
					final byte a[] = Game.readEntry( resources, 0 );
					for( int i = 7; --i  >= 0; ) Level.layout[ i ] = (int) Game.readNumber( a, i * 3, 3 );
				}
				if( progress >= loadingTime / 3 && tile == null ) 
				{
					tile = Game.loadData( resources, 7 );
					GameView.configureMusic( Game.getResPath( "S0" ) );
				}
				// Leaving needs both a full progress value and at least 2500 ms on this screen.
				if( progress >= loadingTime && super.frameStart - startTime > 2500 )  navigate( defaultAction );
			}
			else if( screen == 1 )
			{
				if( key != 0 && isFireKey( key ) ) navigate( defaultAction );
			}
			else if( screen == 2 )
			{
				// After 2500 ms on screen 2, music stops and running is cleared.
				if( super.frameStart - startTime > 2500 ) 
				{
					GameView.stopMusic( true );
					super.running = false;
				}
			}
			return;
		}
				
		String title = MainScreen.title;
		// On screen 5, the title switches to the total score for every other 4096 ms, following
		// bit 12 of totalTime.
		if( screen == 5 && ( ( super.totalTime >> 12 ) & 1 ) != 0 ) title = text( 29 ) + totalScore();
		
		//update
		if( title == null ? subtitle != null : subtitle == null || title.compareTo( subtitle ) != 0 )
		{
			subtitle = title;
			super.forceRedraw = true; 
		}
				
		if( key != 0 )
		{
			//map number keys to navigation keys
			int k = key;
			// Keys 2 and 8 become -1 and -2 (up and down), and keys 1 and 3 become -6 and -7.
			if( k == Canvas.KEY_NUM2 ) k = -1;
			if( k == Canvas.KEY_NUM8 ) k = -2;
			if( k == Canvas.KEY_NUM1 ) k = -6;
			if( k == Canvas.KEY_NUM3 ) k = -7;
			if( k == -1 || k == -2 )
			{
				//move selection
				super.forceRedraw = true;
				blinkTimer = 0;
				if( state == STATE_MENU )
				{
					// Menu selection wraps around the item count through Game.mod.
					if( items.length > 0 ) selected = Game.mod( selected + ( k == -1 ? -1 : 1 ), items.length );
				}
				else
				{
					// Text pages move 10 lines at a time, and the last page is clamped to start at
					// items.length - 10.
					if( items.length > 10 )
					{
						if( k == -1 ) selected = Math.max( selected - 10, 0 );
						else selected = Math.min( selected + 10, items.length - 10 );
					}
				}
			}
			else
			{
				// -7 always triggers the screen's default action.
				if( k == -7 ) navigate( defaultAction );
				
				// Selecting works only on screens whose state byte sets a left-arrow frame; text
				// screens use the first item value.
				if( leftArrows != 0 && ( isFireKey( k ) || k == -6 ) ) 
					navigate( itemValues[ state == STATE_MENU ? selected : 0 ] );
			}
		}
	}
	
	//control events
	public final void keyEvent( boolean pressed, final int keyCode ){ if( pressed ) pendingKey = keyCode; }
	
	////////////////
	
	public static final String text( int n )
	{ 
		// The string table is decoded from resource entry 2 once, on first use.
		if( stringTable == null ) stringTable = Game.decodeText( Game.readEntry( resources, 2 ) );
		
		return Game.tableText( stringTable, n ); 
	}
	
	/**
	 * Only text screens are rewrapped to 156 pixels, and then only if the lines are non-empty;
	 * menu screens keep the items that setScreen built.
	 */
	public final void setItems( final String [] lines )
	{
		//menus to text
		if( state == STATE_TEXT && lines.length > 0 )
		items = Game.wrapString( 
									lines
										, FONT
										, 156
									);
	}
	
	/**
	 * Copies every item except index id, shifting the later entries down by one; removing 1 from
	 * [a, b, c] gives [a, c] and keeps the values paired.
	 */
	public final void removeItem( final int id )
	{
		//copy
		String [] _items = new String[ items.length - 1 ];
		int [] _itemValues = new int[ _items.length ];
		for( int i = _items.length; --i >= 0; )
		{
			final int j = i < id ? 0 : 1;
			_items[ i ] = items[ i + j ];
			_itemValues[ i ] = itemValues[ i + j ];
		}
		items = _items;
		itemValues = _itemValues;
	}
	
	public static String stringTable;
	public static int defaultAction;
	public static int selected;
	public static long startTime;
	public static boolean leftAligned;
	public static byte [] data;
	public static String title;
	public static int TEXT_COLOR, TEXT_COLOR_SELECTED, TEXT_COLOR_TITLE;
	public static int leftArrows, rightArrows;
	
	public final void setScreen( int id )
	{
		previousScreen = screen;
		screen = id;
		super.forceRedraw = true;		
		blinkTimer = 0;
		
		int j = 0;
		//get screen info
		if( data == null ) data = Game.readEntry( resources, 1 );
		//parse sequentially
		for( int i = screen; --i >= 0; ) j += ( data[ j ] << 1 ) + 4;
		
		firstItem = 0;
		selected = 0;
		startTime = super.frameStart;
		leftAligned = true;
		
		//get default action & state
		defaultAction = data[ j + 2 ] & 0xff; //force positive
		// The state byte carries the state in its low 4 bits, the left-arrow frame + 1 in bits 4–5
		// and the right-arrow frame + 1 in bits 6–7; masking hides the sign extension of the byte.
		state = data[ j + 3 ];
				
		//left/right scroll arrows
		leftArrows = ( state >> 4 ) & 3;
		rightArrows = ( state >> 6 ) & 3;
		state = state & 0xf;
		
		// A title index of zero or below means the screen has no title.
		title = data[ j + 1 ] > 0 ? text( data[ j + 1 ] ).toUpperCase() : null;
		
		TEXT_COLOR = state == STATE_TEXT ? 0xffccff00 : 0xff00ff00;
		TEXT_COLOR_SELECTED = 0xffffff20;
		TEXT_COLOR_TITLE = 0xff55aaaa;
		
		if( ( items = data[ j ] > 0 ? new String[ data[ j ] ] : null ) != null )
		{
			//create items & values
			itemValues = new int [ items.length ];
			
			for( int i = items.length; --i >= 0; )
			{
				items[ i ] = text( data[ j + 4 + i ] & 0xff );
				//store value
				itemValues[ i ] = data[ j + 4 + i + items.length ] & 0xff;
			}
			//set list of items
			setItems( items );
		}
		else
		{
			items = null;
			itemValues = null;
		}
		
		// Per-screen changes run after the generic item list has been built.
		switch( id )
		{
			case 1:
			{
				GameView.playMusic( true );
			}
			break;
			
			case 5:
			{
				TEXT_COLOR_TITLE = 0xffff6600;
				
				if( previousScreen == 1 ) GameView.playMusic( false );
			}
			break;
			
			case 6:
			{
				// Appends the collected/total counts from the running Level to the first item.
				if( game.total > 0 ) items[ 0 ] += " (" + game.collected + "/" + game.total + ")";
			}
			break;
			
			case 7:
			{
				setItems( new String[]{ Game.tableText( Game.decodeText( Game.readEntry( resources, 8 ) ), 0 ) } );
			}
			break;
			
			case 8:
			{
				// Appends the level number, which is settings[4] + 1.
				items[ 1 ] += settings[ 4 ] + 1;
				// The first entry is dropped when no "Z1" record exists.
				if( !Game.hasRecords( "Z1" ) ) removeItem( 0 );
			}
			break;
			
			case 9:
			{
				// Appends string 1 when the flag is set and string 0 when it is clear.
				items[ 0 ] = items[ 0 ].concat( text( settings[ 6 ] == 0 ? 0 : 1 ) );
				items[ 1 ] = items[ 1 ].concat( text( settings[ 7 ] == 0 ? 0 : 1 ) );
			}
			break;
			
			case 10:
			{
				// Builds a level list of 61 entries when extended, otherwise settings[4] + 1; with
				// count 3, entry 1 shows level 2 with value 129, which navigate turns into k = 1.
				int i, count = i = extended ? 61 : ( settings[ 4 ] + 1 );
				items = new String[ count ];
				itemValues = new int[ count ];
				
				while( --i >= 0 ) 
				{
					items[ i ] = i == 0 ? text( 8 ) + count
									: text( 5 ) + ( count - i ) + " (" + settings[ 12 + count - i ] + ")";
					itemValues[ i ] = 127 + count - i;
				}
			}
			break;
			
			case 12:
			{
				items[ 1 ] += 7;
				if( Level.about() != null ) setItems( Level.about() );
				leftAligned = false; 
			}
			break;
			
			case 16:
			{
				// Shows info for Level.number % 100, and passes the player only when coming from
				// screen 6.
				setItems( Level.info( Level.number % 100, previousScreen != 6 ? null : game.player ) );
				leftAligned = false; 
				TEXT_COLOR = 0xff00ffee;
			}
			break;
		}
	}
	
	public final void navigate( int action )
	{
		items = null;
		
		if ( (action & 128) == 0)
		{
			setScreen(action);
			return;
		}

		// Clears bit 7, leaving the command argument.
		int k = action ^ 128;

		switch (screen)
		{
			case 5:
				// With no "Z1" record and no progress, the flow goes straight to level 0's info
				// screen; otherwise it goes to screen 8.
				if( !Game.hasRecords( "Z1" ) && settings[ 4 ] <= 0 )
				{
					Level.number = 0;
					setScreen( 16 );
				}
				else setScreen( 8 );
			break;
			case 6:
			{
				if( k != 0 )
				{
					// A negative number makes openGame resume instead of load, and -3 also saves
					// first.
					openGame( -k );
				}
				else
				{
					Level.release();
					game = null;
					setScreen( 5 );
				}
			} break;
			case 7:
			{
				setScreen( game != null ? 6 : 5 );
			} break;
			case 8:
			{
				if( k == 0 ) openGame( -1 );
				else
				{
					Level.number = settings[ 4 ];
					setScreen( 16 );
				}
			} break;
			case 9:
			{
				if( k != 0 ) 
				{ 
					// Toggles the flag, rebuilds the screen so the labels update while keeping the
					// selection, then saves.
					settings[ k ] ^= 1; 
					final int s = selected; setScreen( screen ); selected = s; 
					saveSettings();
				}
				else setScreen( game != null ? 6 : 5 );
			} break;
			
			case 10:
			{
				// Levels below the one reached get 100 added, which openGame passes on as a second
				// load argument of 1.
				if( k < settings[ 4 ] ) k += 100;
				
				Level.number = k;
				setScreen( 16 );
			} break;
			
			//reset progress, keeping entries 5..12
			case 11:
			{
			 	// Zeroes indices 0–4 and 13–73.
			 	for( int i = settings.length; --i >= 0; ) if( i <= 4 || i >= 13 ) settings[ i ] = 0;
			 	
			 	saveSettings();
			 	Game.deleteStore( "Z1" );
			 	Level.number = 0;
			 	// Setting screen here makes setScreen record 1 as previousScreen, so backing out
			 	// of screen 16 returns to screen 1.
			 	screen = 1;
			 	setScreen( 16 );
			} break;
			
			case 16:
			{
				if( game == null ) 
				{
					// Zero starts the chosen level; anything else goes back to the previous
					// screen, with 13 mapped to 1.
					if( k == 0 ) openGame( Level.number );
					else setScreen( previousScreen == 13 ? 1 : previousScreen );
				}
				else setScreen( 6 );
			} break;
		}
	}
	
	public final void openGame( final int number )
	{
		setScreen( 4 );
		// -2 and below resume the existing game instead of loading one.
		if (number > -2)
		{
			// The number splits into (number % 100, number / 100). For example, 103 gives
			// 3 and 1; navigate's case 10 adds the 100.
			if ( (game = new Level(this)).load( number % 100, (byte) (number / 100) ) != 0)
			{
				// A non-zero load result discards the Level and shows screen 15.
				Level.release();
				game = null;
				setScreen( 15 );
			}
		}
		else
		{
			if (number == -3)
			{
				// A failed save shows screen 14, but the game resumes either way.
				if (!game.save()) setScreen( 14 );
			}
			Level.resume( true );
			
			super.forceRedraw = true;
		}
	}
}
