/*
 * Wraps an Image and draws it whole, as a cell of a uniform grid, as an entry from a region table,
 * or as any source rectangle. All drawing uses the static Graphics stored by setGraphics or
 * setClip. Each partial draw narrows the clip and then restores the clip saved when the Graphics
 * was set, so setGraphics must be called again after any outside clip change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public static Graphics current;
	public static int clipX, clipY, clipWidth, clipHeight;
	public static final void setGraphics( Graphics g )
	{
		if( ( current = g ) != null )
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}
	}
	
	public static final void setClip( Graphics g, int x, int y, int w, int h, boolean replace )
	{
		if( g != null ) 
		{
			if( replace ) g.setClip( x, y, w, h );
			else g.clipRect( x, y, w, h );
		}
		setGraphics( g );
	}
	
	public Image image;	
	public final short width, height;
	
	public short [] regions;
	
	public short frameWidth, frameHeight, columns;
	
	public Sprite( byte [] data )
	{
		try{
		// A decoding failure is rethrown as an IllegalArgumentException carrying the original
		// message.
		image = ( Image.createImage( data, 0, data.length ) );
		} catch( Exception e ) { throw new IllegalArgumentException( e.toString() ); }
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	//configure frame grid
	public final void setFrameGrid( int columns, int rows )
	{		
		this.columns = (short) columns;
		
		// Integer division drops any leftover pixels; a 50-pixel image in 3 columns gives 16-pixel
		// frames.
		frameWidth 	= (short) ( width / columns );
		frameHeight = (short) ( height / rows  );		
	}

	//paint image
	public final void paint( int x, int y )
	{
		current.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	//paint frame according to grid
	public final void paintFrame( int x, int y, int i )
	{
		// clipRect intersects with the current clip, so a frame never draws outside the region
		// already set.
		current.clipRect( x, y, frameWidth, frameHeight );
		// Frame i sits at column i % columns and row i / columns, so with 2 columns frame 3 is at
		// (1, 1).
		current.drawImage( image, x - ( frameWidth * ( i % columns ) ), y - ( frameHeight * ( i / columns ) ), Graphics.TOP | Graphics.LEFT );
		current.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	//paint frame according to region
	public final void paintRegion( int x, int y, int i )
	{
		// Region i occupies regions[4i] to regions[4i + 3] as source x, source y, width and
		// height.
		final int j = i << 2;
		current.clipRect( x, y, regions[ j + 2 ], regions[ j + 3 ] );
		current.drawImage( image, x - regions[ j ], y - regions[ j + 1 ], Graphics.TOP | Graphics.LEFT );
		current.setClip( clipX, clipY, clipWidth, clipHeight );
	}
	
	//paint portion
	public final void paintPart( int dX, int dY, int sX, int sY, int w, int h )
	{
		current.clipRect( dX, dY, w, h );
		current.drawImage( image, dX - sX, dY - sY, Graphics.TOP | Graphics.LEFT );
		current.setClip( clipX, clipY, clipWidth, clipHeight );		
	}
}
