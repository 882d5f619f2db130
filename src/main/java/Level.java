/*
 * Runs one maze level. load fills the static map and walker list from an archive entry or from the
 * saved record. update advances the rules by the elapsed milliseconds and one key, and render
 * paints the part of the map around the player plus the status numbers. All game state lives in
 * static fields that these methods share, so only one level exists at a time and release empties
 * it. update and render dereference player, so they may only run after load has returned 0. A win
 * or a loss goes through end, which records progress, releases the level and moves the owner to
 * screen 13.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: a top-down maze of floor, wall and item cells. The player (slot 0) collects every
 * item while the foes (other slots) hunt it. MenuScreen shows it in its popup mode and hands it
 * paint and keys. The game state is static; release() drops it.
 */
public final class Level {

	// cell values, which are also their frames in tiles; walkers use frame 8 + kind
	static final int FLOOR = 0, WALL = 1, ITEM = 2;

	// archive entries and string ids
	static final int ABOUT_ENTRY = 9, FIRST_LEVEL_ENTRY = 15;
	/**
	 * Indexes passed to MenuScreen.str; info builds the level text from them.
	 */
	static final int STR_LEVEL = 5, STR_SCORE = 29, STR_LIFE = 30, STR_ENERGY = 31, STR_UNAVAILABLE = 27;

	/**
	 * Periods in milliseconds that update counts against: one energy point per REGAIN_TIME, one
	 * foe turn per FOE_TIME, one repeated step per REPEAT_TIME while a direction key is held, and
	 * MESSAGE_TIME for how long a message stays shown.
	 */
	static final int REGAIN_TIME = 500, FOE_TIME = 400, REPEAT_TIME = 200, MESSAGE_TIME = 2000;
	/**
	 * A shot costs FIRE_COST energy, and a foe chases only within SIGHT cells, measured as the
	 * larger of the x and y distances.
	 */
	static final int FIRE_COST = 4, SIGHT = 6;

	/**
	 * digits holds one frame per decimal digit, picked by character minus '0' in paintNumber.
	 */
	public static Sprite tiles, digits;

	// screen positions ( x << 12 | y ): map view origin, map view size, life, energy, collected,
	// total, message
	public static final int[] layout = new int[ 7 ];

	/**
	 * Which level's info comes next, plus 100 for a replay: load sets level + replay * 100, so
	 * level index 1 replayed gives 101, and end sets it for the screen after the level.
	 */
	public static int number;

	/**
	 * lowEnergy is cleared when a point of energy is regained and stops the key repeat in update;
	 * statusChanged asks render to repaint the four status numbers.
	 */
	public static boolean lowEnergy, statusChanged;

	/**
	 * total counts the ITEM cells at load and collected rises as the player steps on them;
	 * collected reaching total wins.
	 */
	public static int level, total, collected, width, height;
	public static byte replay;
	/**
	 * Row-major cells, so cell (x, y) sits at y * width + x.
	 */
	public static byte[] map;
	/**
	 * Every walker on the map, the player included; fire swaps in a shorter copy when a foe dies.
	 */
	public static Walker[] walkers;
	public static Walker player;

	/**
	 * A message at or above 65536 is a string id offset by 65536, and a lower one is shown as a
	 * number; render shows it while messageTime is above 0. heldKey is the direction key being
	 * repeated, 0 for none.
	 */
	public static int message, messageTime, regainTime, foeTime, repeatTime, heldKey;
	/**
	 * When set, render clears the whole clip once and then repaints the status.
	 */
	public static boolean redraw;

	/**
	 * Direction tables that Walker reads for each step; y grows downward, so north has dy -1.
	 */
	static
	{
		// directions 0 east, 1 north-east, 2 north ... 7 south-east
		Walker.dirDx = new byte[] { 1, 1, 0, -1, -1, -1, 0, 1 };
		Walker.dirDy = new byte[] { 0, -1, -1, -1, 0, 1, 1, 1 };
	}

	public final MenuScreen owner;

	/**
	 * The cast requires the canvas to be a MenuScreen; update and end drive its menu through
	 * owner.
	 */
	public Level( Canvas owner )
	{
		this.owner = ( MenuScreen ) owner;
	}

	/* ARCHIVE */

	// an entry of the archive, null when the archive does not hold it or it is empty
	static final byte[] entry( int index )
	{
		// The archive is read again on each call. An index outside it and an empty entry both give
		// null, so callers only test for null.
		final byte[][] entries = Game.readEntries( ( String ) MenuScreen.res );
		return index >= 0 && index < entries.length && entries[ index ].length > 0 ? entries[ index ] : null;
	}

	public static final String[] about()
	{
		final byte[] data = entry( ABOUT_ENTRY );
		return data == null ? null : new String[] { Game.tableText( Game.decodeText( data ), 0 ) };
	}

	public static final String[] info( int lvl, Walker p )
	{
		// The result is a single string whose fields are split by '|', for example "Level 4|Not
		// available" when the archive has no entry for index 3.
		final byte[] data = entry( FIRST_LEVEL_ENTRY + lvl );
		String s = MenuScreen.str( STR_LEVEL ) + ( lvl + 1 ) + "|";
		if ( data == null )
			return new String[] { s + MenuScreen.str( STR_UNAVAILABLE ) };

		// data[0] is read unsigned as the string id of the level's title, and flags[13 + lvl] is
		// the best score kept for the level.
		s += MenuScreen.str( data[ 0 ] & 0xff ) + "|" + MenuScreen.str( STR_SCORE ) + MenuScreen.flags[ 13 + lvl ];
		if ( p != null )
			s += "|" + MenuScreen.str( STR_LIFE ) + p.life + "|" + MenuScreen.str( STR_ENERGY ) + p.energy;
		return new String[] { s };
	}

	/* LOAD, SAVE */

	// 0 when loaded; lvl -1 is the saved game
	public final int load( int lvl, byte rep )
	{
		// Released first, so a failed load leaves no earlier level behind, and total counts up
		// from 0.
		release();
		try
		{
			if ( lvl < 0 )
			{
				// The saved record holds the fields in the order save writes them.
				final byte[] data = Game.recordData( "Z1", null );
				if ( data == null )
					return 1;
				final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
				level = dis.readByte();
				replay = dis.readByte();
				collected = dis.readShort();
				total = dis.readShort();
				width = dis.readUnsignedByte();
				height = dis.readUnsignedByte();
				// A record shorter than its header says throws here and the load returns 1.
				dis.readFully( map = new byte[ width * height ] );
				walkers = new Walker[ dis.readByte() ];
				for ( int i = 0; i < walkers.length; i++ )
					( walkers[ i ] = new Walker() ).serialize( null, dis );
			}
			else
			{
				final byte[] data = entry( FIRST_LEVEL_ENTRY + lvl );
				if ( data == null )
					return 1;
				// text id, width, height, cells, walker count, then x, y, kind, direction and slot
				// of each walker
				level = lvl;
				replay = rep;
				// Cell bytes start at offset 3: a 10 by 8 map fills bytes 3 to 82 and its walker
				// count sits at 83.
				width = data[ 1 ];
				height = data[ 2 ];
				System.arraycopy( data, 3, map = new byte[ width * height ], 0, map.length );
				for ( int i = map.length; --i >= 0; )
					if ( map[ i ] == ITEM )
						total++;
				int off = 3 + map.length;
				// Each walker takes five bytes, so off moves by 5 per walker.
				walkers = new Walker[ data[ off++ ] ];
				for ( int i = 0; i < walkers.length; i++, off += 5 )
				{
					final Walker w = walkers[ i ] = new Walker( data[ off ], data[ off + 1 ], data[ off + 2 ], data[ off + 3 ], data[ off + 4 ] );
					// Every walker's power comes from calPowers, but only the player starts with
					// energy equal to it.
					w.power = w.calPowers();
					if ( w.slot == 0 )
						w.energy = w.power;
				}
			}
		}
		catch ( Exception e )
		{
			// Any read error, including an entry shorter than its cells and walkers need, gives 1.
			return 1;
		}
		// Scanning downward, player ends as the lowest-indexed walker with slot 0; with none, the
		// load returns 1 and the rest of the data stays set.
		for ( int i = walkers.length; --i >= 0; )
			if ( walkers[ i ].slot == 0 )
				player = walkers[ i ];
		number = level + replay * 100;
		redraw = statusChanged = true;
		return player == null ? 1 : 0;
	}

	public final boolean save()
	{
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bos );
			// Written in the same order load reads the record; the counts take two bytes each.
			dos.writeByte( level );
			dos.writeByte( replay );
			dos.writeShort( collected );
			dos.writeShort( total );
			dos.writeByte( width );
			dos.writeByte( height );
			dos.write( map );
			dos.writeByte( walkers.length );
			for ( int i = 0; i < walkers.length; i++ )
				walkers[ i ].serialize( dos, null );
			// Success is a non-null result from Game.recordData.
			return Game.recordData( "Z1", bos.toByteArray() ) != null;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	public static final void release()
	{
		map = null;
		walkers = null;
		player = null;
		// Zeroing the timers and counts lets the next load count total from 0 and restart every
		// period.
		total = collected = messageTime = regainTime = foeTime = repeatTime = heldKey = 0;
		lowEnergy = false;
	}

	// back from the game menu: the key that closed it is not taken as held
	public static final void resume( boolean all )
	{
		heldKey = 0;
		// An OR, so a redraw already pending is kept.
		redraw |= all;
	}

	public static final void showMessage( int id )
	{
		message = id;
		messageTime = MESSAGE_TIME;
	}

	/* RULES */

	// raw key code to direction, -1 for other keys
	static final int direction( int key )
	{
		// The codes -1 to -4 are the up, down, left and right keys; the number keys give the eight
		// directions, and 5 is left for fire in update.
		switch ( key )
		{
			case -4: case Canvas.KEY_NUM6: return 0;
			case Canvas.KEY_NUM3: return 1;
			case -1: case Canvas.KEY_NUM2: return 2;
			case Canvas.KEY_NUM1: return 3;
			case -3: case Canvas.KEY_NUM4: return 4;
			case Canvas.KEY_NUM7: return 5;
			case -2: case Canvas.KEY_NUM8: return 6;
			case Canvas.KEY_NUM9: return 7;
			default: return -1;
		}
	}

	static final Walker walkerAt( int x, int y )
	{
		// Matches any walker, the player included.
		for ( int i = walkers.length; --i >= 0; )
			if ( walkers[ i ].x == x && walkers[ i ].y == y )
				return walkers[ i ];
		return null;
	}

	static final boolean isWall( int x, int y )
	{
		// x and y must lie inside the map.
		return map[ y * width + x ] == WALL;
	}

	// a walker may step there: no wall, no walker, and a diagonal does not cut past a wall
	static final boolean canStep( Walker w, int dir )
	{
		final int x = w.x + Walker.dirDx[ dir ], y = w.y + Walker.dirDy[ dir ];
		// For a straight step the two extra tests check the target and the walker's own cell. A
		// diagonal also needs both side cells open: north-east from (1, 1) to (2, 0) needs (2, 1)
		// and (1, 0) to be free of walls.
		return !isWall( x, y ) && !isWall( x, w.y ) && !isWall( w.x, y ) && walkerAt( x, y ) == null;
	}

	static final void move( int dir )
	{
		// A walker in the way only turns the player toward it, so a bump costs no energy.
		final Walker foe = walkerAt( player.x + Walker.dirDx[ dir ], player.y + Walker.dirDy[ dir ] );
		if ( foe != null )
			player.direction = ( byte ) dir;
		else if ( canStep( player, dir ) && player.spend( 1 ) )
		{
			player.step( dir );
			final int cell = player.y * width + player.x;
			if ( map[ cell ] == ITEM )
			{
				map[ cell ] = FLOOR;
				collected++;
				statusChanged = true;
			}
		}
	}

	static final void fire()
	{
		// Aims at the cell the player faces, not at the last key pressed.
		final Walker foe = walkerAt( player.x + Walker.dirDx[ player.direction ], player.y + Walker.dirDy[ player.direction ] );
		if ( foe != null && player.spend( FIRE_COST ) )
		{
			// Damage is power / 8: a power of 62 takes 7 life.
			foe.life -= player.power >> 3;
			if ( foe.life <= 0 )
			{
				// The player is never the target, so it stays in the copied array.
				final Walker[] rest = new Walker[ walkers.length - 1 ];
				for ( int i = 0, j = 0; i < walkers.length; i++ )
					if ( walkers[ i ] != foe )
						rest[ j++ ] = walkers[ i ];
				walkers = rest;
			}
		}
	}

	static final void moveFoes()
	{
		for ( int i = walkers.length; --i >= 0; )
		{
			final Walker foe = walkers[ i ];
			if ( foe.slot == 0 )
				continue;
			// Chebyshev distance, so a diagonal neighbour counts as 1.
			final int dist = Math.max( Math.abs( player.x - foe.x ), Math.abs( player.y - foe.y ) );
			if ( dist <= 1 )
			{
				foe.direction = ( byte ) foe.directionTo( player.x, player.y );
				// Each hit takes at least 1 life; a power of 104 takes 13.
				player.life -= Math.max( 1, foe.power >> 3 );
				statusChanged = true;
				GameScreen.vibrate( true, 100 );
			}
			else if ( dist <= SIGHT && foe.facesTowards( player.x, player.y ) )
			{
				// Only walls are marked in the cost grid. Other walkers are not, so the first step
				// may be blocked, and then the foe only turns along the path.
				final byte[] cells = new byte[ map.length ];
				for ( int c = map.length; --c >= 0; )
					cells[ c ] = ( byte ) ( map[ c ] == WALL ? 127 : 0 );
				final byte[] path = Walker.findPath( cells, width, height, foe.x, foe.y, player.x, player.y );
				if ( path != null && path.length > 0 )
				{
					if ( canStep( foe, path[ 0 ] ) )
						foe.step( path[ 0 ] );
					else
						foe.direction = path[ 0 ];
				}
			}
			else if ( Game.nextRand( 4 ) != 0 && canStep( foe, foe.direction ) )
				foe.step( foe.direction );
			else
				foe.direction = ( byte ) Game.nextRand( 8 );
		}
	}

	public final void update( int ms, int key )
	{
		// Keeps falling below 0 once the message has expired; render only tests it against 0.
		messageTime -= ms;

		// The loop catches up on long frames: with regainTime at 0, an update of 1200 ms grants
		// two points and leaves 200.
		for ( regainTime += ms; regainTime >= REGAIN_TIME; regainTime -= REGAIN_TIME )
		{
			if ( player.energy < player.power )
			{
				player.energy++;
				statusChanged = true;
				lowEnergy = false;
			}
		}

		// The two soft keys open the game menu, and returning at once means no foe moves in that
		// update.
		if ( key == -6 || key == -7 )
		{
			owner.handleAction( MenuScreen.GAME_MENU );
			return;
		}

		if ( key != 0 )
		{
			if ( direction( key ) >= 0 )
			{
				// A fresh press steps at once and restarts the repeat timer, so the first repeat
				// comes REPEAT_TIME later.
				heldKey = key;
				repeatTime = 0;
				move( direction( key ) );
			}
			else if ( key == -5 || key == Canvas.KEY_NUM5 )
				fire();
		}
		else if ( heldKey != 0 )
		{
			// The repeat ends as soon as the owner reports the key released.
			if ( !owner.isKeyHeld( heldKey ) )
				heldKey = 0;
			else if ( ( repeatTime += ms ) >= REPEAT_TIME )
			{
				// Subtracting rather than zeroing keeps the extra time for the next repeat.
				repeatTime -= REPEAT_TIME;
				move( direction( heldKey ) );
			}
		}
		// a move without energy stops the repeat until the key is pressed again
		if ( lowEnergy )
			heldKey = 0;

		// The win is tested before the foes move, so a foe cannot land a hit after the last item
		// is taken. A level with no items ends won on its first update.
		if ( collected >= total )
		{
			end( true );
			return;
		}

		for ( foeTime += ms; foeTime >= FOE_TIME; foeTime -= FOE_TIME )
			moveFoes();

		// Loss is tested after the foes' turns, so a hit that takes life to 0 or below ends the
		// level in the same update.
		if ( player.life <= 0 )
			end( false );
	}

	// won: best score, next level unlocked, flags saved; then screen 13, which leads to the
	// info of the level to play next
	final void end( boolean won )
	{
		final int[] flags = MenuScreen.flags;
		int next = level;
		if ( won )
		{
			// The score is the life left, kept only when it beats the stored best.
			flags[ 13 + level ] = Math.max( flags[ 13 + level ], player.life );
			next++;
			// A level is unlocked only when the archive holds its entry, so winning the last level
			// leaves flags[4] as it was.
			if ( entry( FIRST_LEVEL_ENTRY + next ) != null )
				flags[ 4 ] = Math.max( flags[ 4 ], next );
			MenuScreen.saveFlags();
		}
		// Released before the state change, so no paint or update sees a half-ended level.
		release();
		owner.sub = null;
		// Levels below flags[4] are replays. Winning level index 2 with flags[4] at 2 and no next
		// entry gives next 3, which is not below 2, so number is 3.
		number = next < flags[ 4 ] ? next + 100 : next;
		owner.setState( 13 );
	}

	/* PAINTING */

	// the map offset that keeps pos in the middle of the view, or centres a map smaller than it
	static final int scroll( int pos, int size, int view )
	{
		// With a 160-pixel map and a 128-pixel view, pos 20 gives 20 - 64, clamped to 0, and pos
		// 156 gives 92, clamped to 32. A 96-pixel map gives -16, which centres it 16 pixels in.
		return size <= view ? ( size - view ) / 2 : Game.clamp( 0, pos - view / 2, size - view );
	}

	static final void paintNumber( Graphics g, int pos, int value )
	{
		// pos packs x << 12 | y, so y must stay below 4096.
		final int x = pos >> 12, y = pos & 0xfff;
		g.setColor( 0 );
		// Blanking a box three digits wide first keeps no stale digits when a number gets shorter.
		g.fillRect( x, y, digits.frameWidth * 3, digits.frameHeight );
		// Negative values show as 0, so a life of -3 reads 0.
		final String s = String.valueOf( Math.max( 0, value ) );
		for ( int i = 0; i < s.length(); i++ )
			digits.paintFrame( x + i * digits.frameWidth, y, s.charAt( i ) - '0' );
	}

	public final void render( Graphics g, boolean all )
	{
		if ( all || redraw )
		{
			Game.fillClip( g, 0 );
			redraw = false;
			statusChanged = true;
		}

		final int cw = tiles.frameWidth, ch = tiles.frameHeight;
		final int vx = layout[ 0 ] >> 12, vy = layout[ 0 ] & 0xfff, vw = layout[ 1 ] >> 12, vh = layout[ 1 ] & 0xfff;
		// ox and oy are where cell (0, 0) lands on the screen, with the centre of the player's
		// cell as the scroll target.
		final int ox = vx - scroll( player.x * cw + cw / 2, width * cw, vw );
		final int oy = vy - scroll( player.y * ch + ch / 2, height * ch, vh );

		Sprite.setClip( g, vx, vy, vw, vh, true );
		Game.fillClip( g, 0 );
		// Every cell is painted, and the clip hides the ones outside the view.
		for ( int i = map.length; --i >= 0; )
			tiles.paintFrame( ox + ( i % width ) * cw, oy + ( i / width ) * ch, map[ i ] );
		for ( int i = walkers.length; --i >= 0; )
			tiles.paintFrame( ox + walkers[ i ].x * cw, oy + walkers[ i ].y * ch, 8 + walkers[ i ].kind );

		if ( messageTime > 0 )
		{
			g.setColor( 0xffffff );
			g.drawString( message >= 65536 ? MenuScreen.str( message - 65536 ) : String.valueOf( message ), layout[ 6 ] >> 12, layout[ 6 ] & 0xfff, Graphics.HCENTER | Graphics.TOP );
		}
		// Widens the clip to the full 128 by 128 area so the status numbers outside the map view
		// can be drawn.
		Sprite.setClip( g, 0, 0, 128, 128, true );

		if ( statusChanged )
		{
			paintNumber( g, layout[ 2 ], player.life );
			paintNumber( g, layout[ 3 ], player.energy );
			paintNumber( g, layout[ 4 ], collected );
			paintNumber( g, layout[ 5 ], total );
			statusChanged = false;
		}
	}
}
