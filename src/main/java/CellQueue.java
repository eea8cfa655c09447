// a list of board cells, column x and row y. it has room for every cell of the
// 8 x 9 board; the cells are created once and reused.
	public final class CellQueue
{
	public					Cell[]			cells					= new Cell[ 8 * 9 ];
	public					int				count;

	// one cell of the board.
	public final static class Cell
	{
		public				int				x;
		public				int				y;
	}

	public CellQueue()
	{
		int index = cells.length;
		while ( index != 0 ) {
			index--;
			cells[ index ] = new Cell();
		}
	}

	// puts the cell at the end of the list.
	public final void add( final int x, final int y )
	{
		cells[ count ].x = x;
		cells[ count ].y = y;
		count++;
	}

	// takes out cell i; the others keep their order.
	public final void remove( final int i )
	{
		final Cell removed = cells[ i ];
		count--;
		System.arraycopy( cells, i + 1, cells, i, count - i );
		// the removed cell is kept behind the used ones for reuse.
		cells[ count ] = removed;
	}
}
