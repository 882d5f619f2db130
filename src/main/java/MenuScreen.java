/*
 * Runs the splash screens and the menu state machine of a MIDlet game. setState finds a packed
 * layout entry in resource entry 1, fills the static items and itemValues from it, and then
 * applies fixes for particular states. onKeyEvent stores one pending key, and update consumes it
 * each frame to move the selection or to call handleAction. handleAction either jumps to a state
 * or runs an action that depends on the current state. render draws the splash, a list or a text
 * page, or hands painting to the Level in sub in popup mode. The flags array holds settings that
 * are read from record "Ms" at class load and written back by saveFlags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends GameScreen
{
	/**
	 * The mode is the low nibble of the fourth header byte of a layout entry, so these values must
	 * fit in 0..15.
	 */
	final static int MODE_LIST = 0;
	final static int MODE_TEXT = 1;
	final static int MODE_SPLASH = 2;
	final static int MODE_POPUP = 3;
	
	public final static Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	
	public int mode = MODE_SPLASH;
	
	public Sprite background, logo, sideTiles, cursor, header, arrows;
	public Level sub;
	public String message;
	
	/**
	 * In milliseconds: the least time a splash state stays up after splashStarted, and also the
	 * default target for progress.
	 */
	final static int SPLASH_DELAY = 2500;
	final static int LOADING_BAR_Y = 120;
	
	/**
	 * progress grows by deltaTime in splash mode. The loading bar fills at maxProgress - 50, so
	 * with the default 2500 it is full at progress 2450.
	 */
	public int progress, maxProgress = SPLASH_DELAY;
	public int blinkTick;
	
	/* RESOURCES */
	
	public static Object res = Game.getResPath( "II" );
	
	/* STRINGS */
	
	public static String stringTable;
	
	/* LAYOUTS */
	
	final static int SPLASH_TITLE = 1;
	/**
	 * State ids double as entry indices into layouts, because setState skips that many entries to
	 * reach a state, so the numbering must follow the resource order.
	 */
	final static int SPLASH_LOADING = 2;
	final static int SPLASH_STARTUP = 3;
	final static int OPENING = 4;
	final static int MAIN_MENU = 5;
	final static int GAME_MENU = 6;
	final static int INFO_SCREEN = 7;
	final static int PLAY_MENU = 8;
	final static int OPTIONS_MENU = 9;
	final static int LEVEL_MENU = 10;
	final static int CONFIRM_RESET = 11;
	final static int LEVEL_INFO = 16;
	
	/**
	 * Each entry holds a count n, a title string index, a default action and a mode byte, then n
	 * item string indices, then n item values.
	 */
	public static byte[] layouts;
	
	/* SETTINGS */
	
	public static int pendingKey;
	
	public static String[] items; // menu items (only if applicable)
	public static int[] itemValues; // correlates with strings ( each relative to the corresponding index in the string array )
	public static int scrollOffset, selectedMenuItem;
	
	/**
	 * defaultAction comes from the layout and fires on the -7 softkey, on the splash confirm key,
	 * or when the startup splash ends.
	 */
	public static int state, prevState, defaultAction;
	/**
	 * Zero hides the arrow, otherwise the value is the sprite frame plus one. A nonzero leftArrows
	 * also lets the confirm key pick an item in update.
	 */
	public static int leftArrows, rightArrows;
	public static int textColor, selectedColor, titleColor;
	public static boolean alignLeft;
	
	public static String menuTitle;
	
	public static long splashStarted;
	/**
	 * Each flag is stored as 4 bytes, so a valid record is exactly 296 bytes long.
	 */
	public static final int[] flags = new int[ 74 ]; // game settings
	public static boolean extended;
	
	static
	{
		// defaults
		
		flags[ 6 ] = 1;
		flags[ 7 ] = 1;
		flags[ 5 ] = Game.nextRand( 512 );
		
		// read flags from rms, if stored
		
		final byte[] settings;
		
		// A missing record or one of another size leaves the defaults above in place.
		if ( ( settings = Game.recordData( "Ms", null ) ) != null && settings.length == ( flags.length * 4 ) )
		{
			for ( int i = flags.length; --i >= 0; )
				flags[ i ] = ( int )( Game.readNumber( settings, i << 2, 4 ) );
		}
		
		// The inherited sound and vibration switches mirror flags 6 and 7, and saveFlags keeps
		// them in step.
		soundEnabled = flags[ 6 ] != 0;
		vibraEnabled = flags[ 7 ] != 0;
		
		extended = false;
	}
	
	public MenuScreen( MIDlet ms )
	{
		super( ms );
		// Entering SPLASH_STARTUP also loads layouts and sets mode from that state's entry.
		setState( SPLASH_STARTUP );
	}
	
	/**
	 * Drops the lazily loaded sprites and the string table. render reloads them when cursor is
	 * null, and str reloads the table. background is kept.
	 */
	public final void reset()
	{
		logo = null;
		sideTiles = null;
		header = null;
		arrows = null;
		cursor = null;
		
		stringTable = null;
	}
	
	/* PAINTING */
	
	private static final int SPLASH_LOGO_Y = 128;
	
	/**
	 * When all is true the static backdrop is repainted; otherwise only the changing parts are
	 * drawn over it.
	 */
	public final void render( Graphics g, boolean all )
	{
		g.setFont( font );
		
		if ( mode == MODE_POPUP )
		{
			sub.render( g, all );
			
			return;
		}
		else if ( mode == MODE_SPLASH )
		{
			if ( all )
			{
				if ( state == SPLASH_STARTUP || state == SPLASH_LOADING )
				{		
					Game.fillClip( g, 0xffffff );
					
					Sprite spr = Game.loadData( res, 11 );
					// Subtraction binds tighter than the shift, so this centres the sprite in a
					// 128-pixel width: (128 - width) / 2.
					spr.paint( 128 - spr.width >> 1, 4 );
					
					g.setColor( 0x0000c0 );
					g.drawString( str( ( state == SPLASH_STARTUP ) ? 28 : 20 ), 64, 84, Graphics.HCENTER | Graphics.BASELINE );
				}
			}
			else
			{				
				if ( state == SPLASH_STARTUP )
				{
					g.setColor( 0x000077 );
					g.fillRect( 31, LOADING_BAR_Y - 1, 66, 7 );
					
					g.setColor( 0xffffff );
					g.fillRect( 32, LOADING_BAR_Y, 64, 5 );
					
					g.setColor( 0xff6b00 );
					// The width is clamped to 64. With maxProgress 2500, progress 1225 gives 1225
					// * 64 / 2450 = 32 pixels.
					g.fillRect( 32, LOADING_BAR_Y, Math.min( 64, progress * 64 / ( maxProgress - 50 ) ), 5 );
				}
				else if ( state == SPLASH_TITLE )
				{
					// An 8 by 8 grid of 16-pixel tiles covers the 128 by 128 area.
					for ( int x = 8; --x >= 0; ) for ( int y = 8; --y >= 0; )
						background.paint( x << 4, y << 4 );
					
					if ( logo == null ) 
						logo = Game.loadData( res, 12 );
					
					logo.paint( 128 - logo.width >> 1, SPLASH_LOGO_Y - logo.height >> 1 );
					
					g.setColor( 0x000000 );
					g.drawString( str( 19 ) + 1, 126, 2, Graphics.RIGHT | Graphics.TOP );
					
					// show the prompt a while after the title appeared
					
					if ( super.lastFrameTime - splashStarted > 3500 )
					{
						g.drawString( str( 28 ), 64, 125, Graphics.BOTTOM | Graphics.HCENTER );
						
						g.setColor( 0xffffff );
						g.drawString( str( 28 ), 63, 124, Graphics.BOTTOM | Graphics.HCENTER );
					}
				}
			}
			
			return;
		}
		
		// cursor doubles as the marker for all four menu sprites, which load together.
		if ( cursor == null )
		{
			cursor = Game.load( res, 4, 1, 2 );
			header = Game.loadData( res, 5 );
			sideTiles = Game.load( res, 6, 2, 1 );
			arrows = Game.load( res, 3, 2, 1 );
		}
		
		if ( all )
		{
			for ( int x = 8; --x >= 0; ) for ( int y = 8; --y >= 0; ) 
				background.paint( x << 4, y << 4 );
			
			header.paint( 0, 22 - header.height );
			
			for ( int i = 5; --i >= 0; )
			{
				final int y = 22 + 24 * i;
				sideTiles.paintFrame( 0, y, 0 );
				sideTiles.paintFrame( 122, y, 1 );
			}
		}
		
		if ( message != null )
		{
			g.setColor( 0x000000 );
			g.drawString( message, 65, 21 - header.height, Graphics.HCENTER | Graphics.BOTTOM );
			
			g.setColor( titleColor );
			g.drawString( message, 64, 20 - header.height, Graphics.HCENTER | Graphics.BOTTOM );
		}
		
		int vis = 5;
		
		if ( mode == MODE_LIST )
		{
			int h = 22;
			
			// list menu
				
			if ( items.length <= 5 )
			{
				// Centres short lists vertically. With 3 items, (97 - 51) / 3 = 15, so the first
				// row sits at y 37.
				h += ( 104 - 7 - items.length * 17 ) / 3;
				vis = items.length;
			}
			else
			{
				// Keeps the selection inside the 5-row window. Selecting item 7 pushes
				// scrollOffset to at least 3.
				if ( scrollOffset < selectedMenuItem - 5 + 1 )
					scrollOffset = selectedMenuItem - 5 + 1;
				else if ( scrollOffset > selectedMenuItem )
					scrollOffset = selectedMenuItem;
			}
			
			for ( int i = 0; i < vis; ++i )
			{
				final int ii = i + scrollOffset;
				
				final boolean sel = ( selectedMenuItem == ii );
				// Bit 9 of blinkTick alternates the selected cursor frame every 512 ms, and
				// unselected rows always use frame 1.
				cursor.paintFrame( 5, h, sel ? ( blinkTick >> 9 ) & 1 : 1 );
				
				g.setColor( sel ? selectedColor : textColor );
				g.drawString( items[ ii ], 20 + ( sel ? 2 : 0 ), h + 3, Graphics.LEFT | Graphics.TOP );
				
				h += 17;
			}
		}
		else
		{
			g.setColor( textColor );
			
			// text pages
			
			vis = 7;
			// In text mode selectedMenuItem is the index of the top line, and a page shows 7
			// lines.
			scrollOffset = selectedMenuItem;
			
			for ( int i = scrollOffset; i < scrollOffset + 7; ++i )
				if ( i < items.length )
					g.drawString( items[ i ], alignLeft ? 8 : 64, 25 + 14 * ( i - scrollOffset ), alignLeft ? ( Graphics.LEFT | Graphics.TOP ) : ( Graphics.HCENTER | Graphics.TOP ) );
		}
		
		if ( leftArrows > 0 || rightArrows > 0 )
		{
			if ( leftArrows > 0 )
				arrows.paintFrame( 0, 119, leftArrows - 1 );
			
			if ( rightArrows > 0 )
				arrows.paintFrame( 104, 119, rightArrows - 1 );
		}
		
		if ( items.length > vis ) // draw scroller
		{
			g.setColor( textColor );
			g.fillRect( 125, 25, 2, 98 );
			
			g.setColor( 0xff0000 );
			// The thumb's position and length are proportional. With 14 lines, vis 7 and offset 7,
			// it starts at y 74 and is 50 pixels tall.
			g.fillRect( 125, 25 + scrollOffset * 98 / items.length, 2, vis * 98 / items.length + 1 );
		}
	}
	
	/* INPUT & MENU */
	
	public final void update( int deltaTime )
	{
		// The key is taken once per frame, so each press acts a single time.
		blinkTick += deltaTime;
		int pk = pendingKey;
		pendingKey = 0; // consume the key
		
		if ( mode == MODE_POPUP )
		{
			sub.update( deltaTime, pk );
			
			GameScreen.setLights( true );
			
			return;
		}
			
		if ( mode == MODE_SPLASH )
		{
			// The step is capped at maxProgress / 32 (78 for 2500), so a slow frame cannot skip a
			// loading stage.
			progress += Math.min( deltaTime, maxProgress / 32 );
			
			if ( state == SPLASH_STARTUP )
			{				
				// Loading is staged: background and sounds from a third of the way, tiles, digits
				// and positions from two thirds. The null checks run each stage once.
				if ( progress >= maxProgress * 2 / 3 && Level.tiles == null )
				{
					Level.tiles = Game.load( res, 14, 8, 2 );
					Level.digits = Game.load( res, 13, 10, 1 );
					
					final byte[] positions = Game.readEntry( res, 0 );
					
					// Seven 3-byte numbers from resource entry 0 fill Level.layout.
					for ( int i = 7; --i >= 0; )
						Level.layout[ i ] = ( int )( Game.readNumber( positions, i * 3, 3 ) );
				}
				
				if ( progress >= maxProgress / 3 && background == null )
				{
					background = Game.loadData( res, 7 );
					
					GameScreen.loadSounds( Game.getResPath( "S0" ) );
				}
				
				// Leaving the splash needs both a full bar and the elapsed delay.
				if ( progress >= maxProgress && super.lastFrameTime - splashStarted > SPLASH_DELAY )
					handleAction( defaultAction );
			}
			else if ( state == SPLASH_TITLE )
			{
				if ( pk != 0 && isConfirm( pk ) )
					handleAction( defaultAction );
			}
			else if ( state == SPLASH_LOADING )
			{
				// After the delay this splash releases the sounds and stops the screen loop by
				// clearing running.
				if ( super.lastFrameTime - splashStarted > SPLASH_DELAY )
				{
					GameScreen.releaseSounds( true );
					super.running = false;
				}
			}
			
			GameScreen.setLights( true );
			
			return;
		}
		
		// Bit 12 of totalTime flips every 4096 ms, so the main menu title alternates between
		// menuTitle and the flag sum.
		String title = menuTitle;
		
		// When bit 12 of totalTime is set, the main menu title becomes str( 29 ) followed by the flag sum.
		if ( state == MAIN_MENU && ( ( super.totalTime >> 12 ) & 1 ) != 0 )
			title = str( 29 ) + sumFlags();
		
		// forceRedraw is set only when the title text actually changes.
		if ( title == null ? message != null : message == null || title.compareTo( message ) != 0 )
		{
			message = title;
			super.forceRedraw = true;
		}
		
		if ( pk != 0 )
		{			
			// translate number keys to direction and softkey codes
			
			if ( pk == KEY_NUM2 )
				pk = -1;
			
			if ( pk == KEY_NUM8 )
				pk = -2;
			
			if ( pk == KEY_NUM1 )
				pk = -6;
			
			if ( pk == KEY_NUM3 )
				pk = -7;
			
			// After the mapping above, -1 moves the selection up and -2 moves it down.
			if ( pk == -1 || pk == -2 )
			{
				super.forceRedraw = true;
				
				blinkTick = 0;
				
				// selection
				
				if ( mode == MODE_LIST )
				{
					if ( items.length > 0 )
						selectedMenuItem = Game.mod( selectedMenuItem + ( ( pk == -1 ) ? -1 : 1 ), items.length );
				}
				else
				{
					if ( items.length > 7 )
					{
						// Pages step by 7 lines, clamped to 0..length-7. With 17 lines, going down
						// from 7 gives min(14, 10) = 10.
						selectedMenuItem = ( pk == -1 ) ? Math.max( selectedMenuItem - 7, 0 ) : Math.min( selectedMenuItem + 7, items.length - 7 );
					}
				}
				
				GameScreen.playEffect( 1 );
				
				return;
			}
			else if ( pk == -7 )
			{
				GameScreen.playEffect( 3 );
				// There is no return here, and -7 fails the check below, so the action does not
				// fire twice.
				handleAction( defaultAction );
			}
			
			if ( leftArrows != 0 && ( isConfirm( pk ) || pk == -6 ) )
			{
				GameScreen.playEffect( 2 );
				// Text pages have no selection, so the first item's value is used.
				handleAction( itemValues[ mode == MODE_LIST ? selectedMenuItem : 0 ] );
			}			
		}		
	}
	
	public final void onKeyEvent( boolean pressed, int key )
	{
		if ( pressed )
			pendingKey = key;
	}
	
	/**
	 * Decodes the string table on first use; reset clears it so the next call decodes it again.
	 */
	public static final String str( int idx ) { if ( stringTable == null ) stringTable = Game.decodeText( Game.readEntry( res, 2 ) ); return Game.tableText( stringTable, idx ); }
	
	/**
	 * Has an effect only in text mode, where it wraps the lines to 112 pixels in the bold font. In
	 * list mode the items stay as given.
	 */
	public final void setItems( String[] lines )
	{
		if ( mode == MODE_TEXT )
		{
			if ( lines.length > 0 )
				items = Game.wrapString( lines, font, 112 );
		}
	}

	/**
	 * Builds arrays one shorter that skip idx. Removing index 0 from A, B, C leaves B, C, and the
	 * values shift with them.
	 */
	public final void removeItem( int idx )
	{
		final int n = items.length - 1;
		
		final String[] itm = new String[ n ];
		final int[] iv = new int[ n ];
		
		for ( int i = n; --i >= 0; )
		{
			itm[ i ] = items[ i + ( ( i < idx ) ? 0 : 1 ) ];
			iv[ i ] = itemValues[ i + ( ( i < idx ) ? 0 : 1 ) ];
		}
		
		items = itm;
		itemValues = iv;
	}
	
	/**
	 * prevState records the state being left; LEVEL_INFO uses it to choose where to go back.
	 */
	public final void setState( int newState )
	{
		prevState = state;
		
		state = newState;
		
		// defaults
		
		super.forceRedraw = true;
		
		blinkTick = 0;
		
		int val, off = 0;
		
		if ( layouts == null )
			layouts = Game.readEntry( res, 1 );
		
		// skip the layouts of the preceding states ( 4 header bytes plus 2 bytes per item each )
		
		val = state;
		
		// Walks past the earlier entries. If entry 0 has 2 items, state 1 starts at offset 2 * 2 +
		// 4 = 8.
		while ( --val >= 0 )
			off += ( layouts[ off ] << 1 ) + 4;
		
		scrollOffset = 0;
		selectedMenuItem = 0;
		// Resetting splashStarted on every state change makes the splash delays count from entry
		// into the state.
		splashStarted = super.lastFrameTime;
		
		alignLeft = true;
		
		defaultAction = layouts[ off + 2 ] & 0xff; 
		
		mode = layouts[ off + 3 ];
		
		// Bits 4-5 give the left arrow and bits 6-7 the right; the mask makes the sign of the byte
		// irrelevant.
		leftArrows = ( mode >> 4 ) & 3;
		rightArrows = ( mode >> 6 ) & 3;
		
		mode &= 0xf;
				
		// title
		
		menuTitle = ( val = layouts[ off + 1 ] ) > 0 ? str( val ).toUpperCase() : null;
		
		// colors
		
		textColor = ( mode == MODE_TEXT ) ? 0xcd0000 : 0x00ff00;
		selectedColor = 0xffff20;
		titleColor = 0x55aaaa;
		
		// create copy of menu items		
		
		if ( ( val = layouts[ off + 0 ] ) > 0 )
		{
			items = new String[ val ];
			itemValues = new int[ val ];
			
			for ( int i = val; --i >= 0; ) 
			{
				items[ i ] = str( layouts[ off + 4 + i ] & 0xff );
				// The values follow the n string indices, at offset + 4 + n + i.
				itemValues[ i ] = layouts[ off + 4 + i + val ] & 0xff;
			}
			
			// Must come after mode is set, because wrapping only happens in text mode.
			setItems( items );
		}
		else
		{
			items = null;
			itemValues = null;
		}
		
		// special post-state-set stuff
		
		switch ( newState )
		{
			case SPLASH_TITLE:				
				GameScreen.playMusic( true );
				break;
			case MAIN_MENU:
				titleColor = 0xff6600;
				
				if ( prevState == SPLASH_TITLE )
					GameScreen.playMusic( false );					
				break;
			case GAME_MENU:				
				// GAME_MENU relies on sub being set; the count is appended only when the level has
				// a nonzero total.
				if ( sub.total > 0 ) items[ 0 ] += " (" + sub.collected + "/" + sub.total + ")";
				break;
			case INFO_SCREEN:
				setItems( new String[] { Game.tableText( Game.decodeText( Game.readEntry( res, 8 ) ), 0 ) } );
				break;
			case PLAY_MENU: // overwrite some menu entries
								
				items[ 1 ] += ( flags[ 4 ] + 1 );
				
				if ( !Game.hasRecords( "Z1" ) )
					removeItem( 0 );
				
				break;
			case OPTIONS_MENU:
				items[ 0 ] += str( ( flags[ 6 ] == 0 ) ? 0 : 1 );
				items[ 1 ] += str( ( flags[ 7 ] == 0 ) ? 0 : 1 );
				break;
			case LEVEL_MENU:
				{
					// Entries are built highest first. The values 127 + numItems - i carry bit
					// 0x80, so handleAction receives numItems - i - 1, and row 0 gets the top
					// value.
					final int numItems = extended ? 61 : flags[ 4 ] + 1;
					
					items = new String[ numItems ];
					itemValues = new int[ numItems ];
					
					for ( int i = numItems; --i >= 0; )
					{
						items[ i ] = ( i == 0 ) ? ( str( 8 ) + numItems ) : ( str( 5 ) + ( numItems - i ) + " (" + flags[ 12 + numItems - i ] + ")" );
						itemValues[ i ] = 127 + numItems - i;
					}
				}
				break;
			case 12:
				items[ 1 ] += String.valueOf( 1 );
				
				if ( Level.about() != null )
					setItems( Level.about() );
				
				alignLeft = false;
				break;
			case LEVEL_INFO:
				setItems( Level.info( Level.number % 100, prevState != GAME_MENU ? null : sub.player ) );
				
				alignLeft = false;
				textColor = 0x00ffee;
				break;
			default:
				break;
		}
	}
		
	public final void handleAction( int action )
	{
		items = null;
		
		// With the high bit clear the action is a state id; with it set, the low 7 bits are a code
		// that the current state interprets.
		if ( ( action & 0x80 ) == 0 ) // next state?
		{
			setState( action );
		}
		else
		{
			action ^= 0x80;
			
			// do something else depending on current screen
			
			switch ( state )
			{
				default:
					break;
				case MAIN_MENU:
					if ( !Game.hasRecords( "Z1" ) && flags[ 4 ] <= 0 )
					{
						Level.number = 0;
						setState( LEVEL_INFO );
					}
					else
					{
						setState( PLAY_MENU );
					}
					break;
				case GAME_MENU:
					if ( action != 0 )
						openScreen( -action );
					else
					{
						Level.release();
						sub = null;
						setState( MAIN_MENU );
					}
					break;
				case INFO_SCREEN:
					setState( sub != null ? GAME_MENU : MAIN_MENU );
					break;
				case PLAY_MENU:
					if ( action == 0 )
						openScreen( -1 );
					else
					{
						Level.number = flags[ 4 ];
						setState( LEVEL_INFO );
					}
					break;
				case OPTIONS_MENU:
					if ( action != 0 )
					{
						flags[ action ] ^= 1;
						
						final int tmp = selectedMenuItem;						
						// Entering the same state again rebuilds the on/off labels. setState
						// zeroes the selection, so it is restored afterwards.
						setState( state );
						selectedMenuItem = tmp;
						saveFlags();
					}
					else // back
					{
						setState( sub != null ? GAME_MENU : MAIN_MENU );
					}
					break;
				case LEVEL_MENU:
					// Values below flags[4] gain 100, and openScreen later splits this into screen
					// % 100 and screen / 100.
					if ( action < flags[ 4 ] )
						action += 100;
					
					Level.number = action;
					setState( LEVEL_INFO );
					break;
				case CONFIRM_RESET:
					{
						// clear all flags except 5 to 12
						
						for ( int i = flags.length; --i >= 0; )
						{
							if ( i > 4 && i < 13 ) continue;
							
							flags[ i ] = 0;
						}
						
						saveFlags();
						
						Game.deleteStore( "Z1" );
						
						Level.number = 0;
						// Setting state first makes prevState SPLASH_TITLE, so backing out of
						// LEVEL_INFO returns to the title.
						state = SPLASH_TITLE;
						setState( LEVEL_INFO );
					}
					break;
				case LEVEL_INFO:
					if ( sub == null )
					{
						if ( action == 0 )
							openScreen( Level.number );
						else
							setState( prevState == 13 ? SPLASH_TITLE : prevState );
					}
					else
					{						
						setState( GAME_MENU );
					}
					break;
			}
		}
	}
	
	public final void openScreen( int screen )
	{
		reset();
		
		setState( OPENING );
		
		// -1 gives -1 % 100 = -1 and -1 / 100 = 0. Values of -2 and below come from GAME_MENU as
		// -action.
		if ( screen > -2 )
		{
			// If load returns nonzero, the level is released and state 15 is shown instead.
			if ( ( sub = new Level( this ) ).load( screen % 100, ( byte ) ( screen / 100 ) ) != 0 )
			{
				Level.release();
				sub = null;
				setState( 15 );
			}
		}
		else
		{
			// Code -3 saves first and shows state 14 if that fails; either way the level resumes.
			if ( screen == -3 && !sub.save() )
				setState( 14 );

			Level.resume( true );
			super.forceRedraw = true;
		}
	}
	
	/** rms methods **/
	
	public static final void saveFlags()
	{
		soundEnabled = flags[ 6 ] != 0;
		vibraEnabled = flags[ 7 ] != 0;
		
		// save to rms
		
		final byte[] settings = new byte[ flags.length * 4 ];
		// Writes each flag as 4 bytes at offset i * 4, the same layout the static reader expects.
		for ( int i = flags.length; --i >= 0; )
			Game.writeNumber( settings, i << 2, 4, flags[ i ] );
		
		Game.recordData( "Ms", settings );
	}
	
	public static final int sumFlags()
	{
		int sumFlags = 0;
		// Sums the 60 flags from index 13 through 72.
		for ( int i = 60; --i >= 0; ) sumFlags += flags[ 13 + i ];
		return sumFlags;
	}
	
	/**
	 * Key 5 and the codes -5 and -10 count as confirm.
	 */
	public static final boolean isConfirm( int key )
	{
		switch ( key )
		{
			case KEY_NUM5:
			case -5:
			case -10:
				return true;
			default:
				return false;
		}
	}
}
