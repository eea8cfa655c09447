import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// a fixed pool of sprites over one image. the sprites 0 to count - 1 are in use.
	public final class SpriteGroup
{
	public					Sprite[]		sprites;
	public					int				count;
	// the frames of one row of the image.
	private					int				columns;

	public SpriteGroup( final Image image, final int capacity, final int frameWidth, final int frameHeight )
	{
		columns = image.getWidth() / frameWidth;
		sprites = new Sprite[ capacity ];
		int index = capacity;
		while ( index != 0 ) {
			index--;
			sprites[ index ] = new Sprite( image, frameWidth, frameHeight );
		}
	}

	// takes the next free sprite; a full group takes none.
	public final void add( final int frame, final int x, final int y )
	{
		if ( count == sprites.length ) return;
		sprites[ count ].setFrame( frame );
		sprites[ count ].setPosition( x, y );
		count++;
	}

	// sprite i leaves the group; the others keep their order.
	public final void remove( final int i )
	{
		final Sprite removed = sprites[ i ];
		count--;
		System.arraycopy( sprites, i + 1, sprites, i, count - i );
		// the removed sprite is kept behind the used ones for reuse.
		sprites[ count ] = removed;
	}

	public final void paint( final Graphics g )
	{
		for ( int index = 0; index < count; index++ )
			sprites[ index ].paint( g );
	}

	// every sprite in use steps to its next frame; the frames run row by row and wrap.
	public final void update()
	{
		for ( int index = 0; index < count; index++ )
			sprites[ index ].nextFrame();
	}

	// the gem types move one place round, each gem keeping its animation row.
	public final void rotateGems()
	{
		int type = sprites[ count - 1 ].getFrame() % columns;
		for ( int index = 0; index < count; index++ ) {
			final int frame = sprites[ index ].getFrame();
			sprites[ index ].setFrame( frame - frame % columns + type );
			type = frame % columns;
		}
	}

	// the gems move dx together, only if each stays on the board and covers no filled cell.
	public final void shiftGems( final int dx, final int boardLeft, final int boardRight, final int[][] grid, final int cellSize )
	{
		for ( int index = 0; index < count; index++ ) {
			final int x = sprites[ index ].getX() + dx;
			final int y = sprites[ index ].getY();
			if ( x < boardLeft | x + cellSize > boardRight ) return;
			// a gem between two rows covers both.
			if ( grid[ ( x - boardLeft ) / cellSize ][ y / cellSize ] != 0 ) return;
			if ( grid[ ( x - boardLeft ) / cellSize ][ ( y + cellSize - 1 ) / cellSize ] != 0 ) return;
		}
		for ( int index = 0; index < count; index++ )
			sprites[ index ].move( dx, 0 );
	}

	// one step of falling: a gem on the bottom row or on a filled cell lands in the grid,
	// the others move 1 pixel down.
	public final void settle( final int[][] grid, final int boardLeft, final int cellSize, final CellQueue landedQueue, final int rows )
	{
		for ( int index = 0; index < count; ) {
			final int y = sprites[ index ].getY();
			final int column = ( sprites[ index ].getX() - boardLeft ) / cellSize;
			final int row = y / cellSize;
			// the lower gem of a column comes first, so it lands before the one above it.
			if ( y % cellSize == 0 && ( row == rows - 1 || grid[ column ][ row + 1 ] != 0 ) ) {
				grid[ column ][ row ] = sprites[ index ].getFrame() % columns + 1;
				landedQueue.add( column, row );
				remove( index );
			} else {
				sprites[ index ].move( 0, 1 );
				index++;
			}
		}
	}
}
