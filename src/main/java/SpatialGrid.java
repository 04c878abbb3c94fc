/**
 * Buckets the rectangles of each of a TileMap's three layers into a grid of 40-by-40 cells, so
 * that collect can mark every rectangle sharing a cell with a query area. build must run first: it
 * fills origins, gridSize and cells, which collect only reads. Each layer's rectangles are the
 * index range between consecutive layerStarts entries.
 */
public final class SpatialGrid {

	private int tileWidth;
	private int tileHeight;

	private int[] origins;
	private int[] gridSize;
	private short[][][] cells;
	/**
	 * These buffers are static, so all instances share them, and two build calls must not run at
	 * the same time.
	 */
	private static int[] scratchRect = new int[5];
	private static int[] groupBounds = new int[4];

	public final void build( final TileMap rects, final int ignored1, final int ignored2, final int ignored3 )
	{
		tileWidth = 40;
		tileHeight = 40;
		origins = new int[ 3 * 4 ];
		gridSize = new int[ 3 * 2 ];
		cells = new short[ 3 ][][];
		for ( int group = 0; group < 3; ++group )
		{
			final int begin = rects.layerStarts[ group ];
			final int end = rects.layerStarts[ group + 1 ];
			// The box is reset for each layer so that one layer's extent does not widen the next.
			groupBounds[0] = groupBounds[1] = groupBounds[2] = groupBounds[3] = 0;
			for ( int i = begin; i < end; ++i )
			{
				rects.getBounds( i, scratchRect );
				GameScreen.unionBounds( groupBounds, scratchRect );
			}

			origins[ group << 2 ] = groupBounds[0];
			origins[ ( group << 2 ) + 1 ] = groupBounds[1];
			origins[ ( group << 2 ) + 2 ] = groupBounds[2];
			origins[ ( group << 2 ) + 3 ] = groupBounds[3];
			final int minX = groupBounds[0];
			final int minY = groupBounds[1];
			final int width  = groupBounds[2] - minX;
			final int height = groupBounds[3] - minY;
			// Rounds up, so a width of 81 gives 3 columns.
			final int nx = ( width + tileWidth - 1 ) / tileWidth;
			final int ny = ( height + tileHeight - 1 ) / tileHeight;
			gridSize[ group << 1 ] = nx;
			gridSize[ ( group << 1 ) + 1 ] = ny;
			final int cellCount = nx * ny;
			final short[] counts = new short[cellCount];

			// The first pass counts how many rectangles touch each cell, so that every cell array
			// can be allocated at its exact size.
			for ( int i = begin; i < end; ++i)
			{
				rects.getBounds( i, scratchRect );
				scratchRect[ 0 ] -= minX;
				scratchRect[ 1 ] -= minY;
				scratchRect[ 2 ] -= minX;
				scratchRect[ 3 ] -= minY;
				final int cx0 = scratchRect[ 0 ] / tileWidth;
				final int cy0 = scratchRect[ 1 ] / tileHeight;
				// Right and bottom edges are exclusive, hence the minus one. A relative span from
				// 30 to 90 covers columns 0 to 2, since 89 / 40 = 2.
				final int cx1 = (scratchRect[ 2 ] - 1)/tileWidth;
				final int cy1 = (scratchRect[ 3 ] - 1)/tileHeight;
				for ( int cx = cx0; cx <= cx1; ++cx )
					for ( int cy = cy0; cy <= cy1; ++cy )
						counts[cx + nx*cy]++;
			}
			// create cells
			cells[group] =  new short[nx * ny][];
			for ( int cx = 0; cx < nx; ++cx )
				for ( int cy = 0; cy < ny; ++cy )
					cells[group][cx + nx*cy] =  new short[counts[cx + nx*cy]];
			// fill cells

			for ( int i = begin; i < end; ++i )
			{
				rects.getBounds( i, scratchRect );
				scratchRect[ 0 ] -= minX;
				scratchRect[ 1 ] -= minY;
				scratchRect[ 2 ] -= minX;
				scratchRect[ 3 ] -= minY;
				final int cx0 = scratchRect[ 0 ] / tileWidth;
				final int cy0 = scratchRect[ 1 ] / tileHeight;
				final int cx1 = (scratchRect[ 2 ] - 1)/tileWidth;
				final int cy1 = (scratchRect[ 3 ] - 1)/tileHeight;
				// counts is decremented as slots are filled, so length minus the remaining count
				// yields slots 0, 1, 2 and so on. Each cell therefore lists rectangle indices in
				// ascending order, and every count ends at zero.
				for ( int cx = cx0; cx <= cx1; ++cx )
					for ( int cy = cy0; cy <= cy1; ++cy )
						cells[group][cx + nx*cy][cells[group][cx + nx*cy].length-(counts[cx + nx*cy]--)] = (short)i;
			}
		}
	}

    public final void collect( final int group, final int ax0, final int ay0, final int ax1, final int ay1, final boolean[] flags )
    {
        // floorDiv keeps points left of or above the origin in negative cells instead of rounding
        // them toward zero, and the clamps below cut those to 0. End bounds are exclusive: ax0 50
        // and ax1 130 with origin 0 give cx0 1 and cx1 4, so columns 1 to 3 are visited.
        int cx0 = GameScreen.floorDiv( ( ax0 - origins[ group << 2 ] ), tileWidth );
        int cx1 = GameScreen.floorDiv( ( ax1 - 1 - origins[ group << 2 ] ), tileWidth ) + 1;
        int cy0 = GameScreen.floorDiv( ( ay0 - origins[ ( group << 2 ) + 1 ] ), tileHeight );
        int cy1 = GameScreen.floorDiv( ( ay1 - 1 - origins[ ( group << 2 ) + 1 ] ), tileHeight ) + 1;

        final int gw = gridSize[ group << 1 ];
        final int gh = gridSize[ ( group << 1 ) + 1 ];

        if ( cx0 < 0 )
        {
            cx0 = 0;
        }
        // Clamps the range to the grid, so the loops stay inside the cell array. A query entirely
        // outside the grid leaves an empty range and marks nothing.
        if ( cx1 >= gw )
        {
            cx1 = gw;
        }
        if ( cy0 < 0 )
        {
            cy0 = 0;
        }
        if ( cy1 >= gh )
        {
            cy1 = gh;
        }
        for ( int cx = cx0; cx < cx1; ++cx )
            for ( int cy = cy0; cy < cy1; ++cy )
            {
                final short[] cellList = cells[ group ][ cx + cy * gw ];
                final int count = cellList.length;
                // flags is indexed by rectangle index, so it must cover every index in the layer.
                // Entries are only set, never cleared. A rectangle spanning several visited cells
                // is simply marked again.
                for ( int i = 0; i < count; ++i )
                    flags[ cellList[ i ] ] = true;
            }
    }

}
