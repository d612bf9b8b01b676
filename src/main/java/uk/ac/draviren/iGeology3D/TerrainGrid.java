package uk.ac.draviren.iGeology3D;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.draviren.MapTileCache.TileBytes;

/**
 * Digital elevation model grid
 */
public final class TerrainGrid {
    
    /** Height at each grid vertex */
    private float[] heights;
    
    /** Resolution of grid cells (metres) */
    private double cellSize;
    
    /** Number of vertices along each side of the square grid */
    private int gridSize;
    
    /** Total number of vertices in grid */
    private int vertexCount;
    
    /** Total number of indices (3 per triangle, 2 triangles per square cell) */
    private int indexCount;
    
    /** Grid bounds in metres */
    private BoundingBox bounds;
    
    /** Grid update lock */
    public final ReentrantLock lock;
    
    /**
     * Zoom level of the height tiles; one height tile pixel is one grid cell, which setTileHeights
     * relies on.
     */
    private int zoom;
    private Bitmap bitmap;
    private Canvas canvas;    
    /**
     * Metres per bitmap pixel in x and y, used by drawTile to place tiles.
     */
    private double scaleX, scaleY;
    
    /**
     * Creates new terrain grid
     * @param boundsCentre map location at centre of bounds
     * @param bitmap bitmap for terrain image
     */
    public TerrainGrid(Location boundsCentre, Bitmap bitmap) {
        lock = new ReentrantLock();
        lock.lock();
        try {
            this.bitmap = bitmap;
            this.canvas = new Canvas(this.bitmap);
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
            
            // Cell size is the ground size of a zoom-12 tile pixel
            zoom = 12;
            cellSize = Mercator.tileResolution(zoom);

            // Grid width is the bitmap width in zoom-15 pixels
            final double boundsSize = Mercator.tileResolution(15) * width;
            // Bounds are snapped to cell centres of the height tiles, so the square may shift up
            // to half a cell from the requested centre.
            bounds = computeBounds(boundsCentre, zoom, boundsSize, cellSize);
            
            // One more vertex than cells along each side
            gridSize = (int)(boundsSize / cellSize + 1);
            // Example: 1000 m bounds and 30 m cells give (int)(33.3 + 1) = 34 vertices per side,
            // 1156 in all. Indices are shorts, so vertexCount must not exceed 32768.
            vertexCount = gridSize * gridSize;
            
            // Initialise heights to zero - an even plane of sea level.
            // Once tiles are downloaded, heights change
            heights = new float[vertexCount];
            // Heights are row-major from the north-west corner: index = row * gridSize + col.
            for (int i = 0; i < vertexCount; i++)
                heights[i] = 0.0F;
            
            // Scale factors for bitmap pixels to metres
            scaleX = (bounds.east - bounds.west) / width;
            scaleY = (bounds.north - bounds.south) / height;
            
            // Index count: 2 triangles of 3 indices per cell
            indexCount = (gridSize - 1) * (gridSize - 1) * 2 * 3;
        }
        finally {
            lock.unlock();
        }        
    }
    
    /**
     * Three 4-byte floats per vertex: 34 x 34 vertices need 13,872 bytes.
     */
    public int getVertexBytes() {
        return vertexCount * 3 * Float.SIZE / 8;
    }
    
    /**
     * Fills given vertex buffer from grid coordinates.
     * @param buffer float buffer to fill, from index 0
     */
    public void fillVertices(FloatBuffer buffer) {
        // One row of x, y, z triples; the buffer must hold vertexCount * 3 floats.
        float[] row = new float[gridSize * 3];
        // Start top left of bounds and go across then down for each row
        final double ySpread = bounds.north - bounds.south;
        int bufferIndex = 0;
        buffer.position(0);
        for (int i = 0; i < gridSize; i++) {
            // Coordinates are relative to the south-west corner: x from 0 eastward, y from the
            // full side at row 0 down toward 0, reaching it only when the side is a whole number
            // of cells.
            float y = (float)(ySpread - i * cellSize);
            for (int j = 0; j < gridSize; j++) {
                row[(j*3)+0] = (float)cellSize * j;
                row[(j*3)+1] = y;
                row[(j*3)+2] = heights[bufferIndex++] ;
            }        
            buffer.put(row);
        }
        // Rewound so the caller reads from the start.
        buffer.position(0);
    }

    public int getTexCoordBytes() {
        // Two 4-byte floats per vertex.
        return vertexCount * 2 * Float.SIZE / 8;
    }

    /**
     * Fills given texture coordinate buffer
     * @param buffer float buffer to fill, from index 0
     * @return texture coordinates list
     */
    public FloatBuffer fillTexCoords(FloatBuffer buffer) {
        float[] row = new float[gridSize * 2];
        final double xSpread = bounds.east - bounds.west,
                ySpread = bounds.north - bounds.south;
        buffer.position(0);
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // u and v start at 0 on the top-left vertex, matching bitmap pixel order; v grows
                // southward.
                row[(j*2)+0] = (float)(j * cellSize / xSpread);
                row[(j*2)+1] = (float)(i * cellSize / ySpread);
            }
            buffer.put(row);
        }                      
        buffer.position(0);
        return buffer;
    }
    
    public int getIndexCount() {
        return indexCount;
    }
    
    public int getIndexBytes() {
        // Two bytes per index; a 3 x 3 grid has 24 indices taking 48 bytes.
        return indexCount * Short.SIZE / 8;
    }
    
    /**
     * Fills given index buffer of shorts
     * @param buffer short buffer to fill, from index 0
     */
    public ShortBuffer fillIndices(ShortBuffer buffer) {
        // Holds one row of cells; every entry is rewritten each row before being appended.
        short[] next = new short[(gridSize - 1) * 2 * 3];
        buffer.position(0);
        
        // Starts at row 1 because each cell is addressed from its southern row and reaches one row
        // north.
        for (int row = 1; row < gridSize; row++) {
            int indx = 0;
            for (int col = 0; col < gridSize - 1; col++) {
                // Two triangles per grid square, both using the vertex
                // at row, col and the vertex one row up and one column right
                short top = (short)(row * gridSize + col);
                // leftBottom is (row-1, col+1) and bottom is (row-1, col). For gridSize 3, row 1,
                // col 0: triangles (3,1,0) and (3,4,1).
                short leftBottom = (short)(top - gridSize + 1),
                        bottom = (short)(top - gridSize);
                
                // First triangle
                next[indx * 3 + 0] = top;
                next[indx * 3 + 1] = leftBottom;
                next[indx * 3 + 2] = bottom;
                indx++;

                // Second triangle reuses first and second points
                next[indx * 3 + 0] = top;
                // Both triangles wind the same way and share the diagonal from (row, col) to
                // (row-1, col+1), the split intersectRay also uses.
                next[indx * 3 + 1] = (short)(top + 1);
                next[indx * 3 + 2] = leftBottom;
                indx++;
            }
            
            buffer.put(next);
        }
        buffer.position(0);
        return buffer;
    }
    
    /**
     * Compute bounding box for grid
     * @param location location at centre of grid
     * @param zoom zoom level of tiles the grid is aligned to
     * @param boundsMetres east-west size and north-south size of grid square
     * @param cellMetres spacing between vertices
     * @return bounds of grid
     */
    private static BoundingBox computeBounds(Location location, int zoom, double boundsMetres, double cellMetres) {
        // Mercator metres of the centre; the bounds are built in the same coordinates.
        double[] centreMetres = Mercator.toMercator(location.getLongitude(), location.getLatitude());
        
        // Example: with the tile's west edge at 1000, 30 m cells and xApprox 1100, startCol is 3
        // and the grid starts at 1105, a cell centre.
        final double xApprox = centreMetres[0] - boundsMetres / 2.0,
                yApprox = centreMetres[1] - boundsMetres / 2.0;

        // Find tile which contains the approximate lower-left corner
        BoundingBox tile = Mercator.tileBounds(Mercator.tileX(xApprox, zoom),
                Mercator.tileY(yApprox, zoom), zoom);
        
        // Find start cell within that tile
        final int startCol = (int)((xApprox - tile.west) / cellMetres),
                startRow = (int)((yApprox - tile.south) / cellMetres);
        
        // Offset by half a cell so the first vertex is at the centre of a cell
        final double startX = tile.west + startCol * cellMetres + cellMetres / 2.0,
                startY = tile.south + startRow * cellMetres + cellMetres / 2.0;

        // Compute grid bounds
        BoundingBox newBounds = new BoundingBox(startX, startY + boundsMetres, startX + boundsMetres, startY);
        // The snapped corner lies within half a cell of the approximate one; the side length is
        // unchanged.
        return newBounds;
    }
    
    /**
     * Moves the bounds only; grid size, cell size, heights and bitmap are left as they are, so
     * buffer sizes stay valid.
     */
    public void relocate(Location location) {
        lock.lock();
        try {
            // Reuses the current east-west extent as the side, keeping vertex and index counts
            // fixed.
            bounds = computeBounds(location, zoom, bounds.east - bounds.west, cellSize);
        }
        finally {
            lock.unlock();
        }
    }
    
    /**
     * Draws a zoom-15 tile image onto the grid bitmap
     * @param tile Tile image
     * @param x Tile x reference
     * @param y Tile y reference
     */
    public void drawTile(Bitmap tile, int x, int y) {
        // Nothing is drawn without a bitmap, or with a missing or recycled tile.
        if (bitmap == null || tile == null || tile.isRecycled())
            return;
        // Translate bounds into pixels
        BoundingBox tileBounds = Mercator.tileBounds(x, y, 15);
        // Floor on the near edges and ceil on the far edges widen the rectangle outward, so
        // neighbouring tiles overlap rather than leave gaps. Rows are measured down from
        // bounds.north.
        int rectL = (int)Math.floor((tileBounds.west - bounds.west) / scaleX),
                rectR = (int)Math.ceil((tileBounds.east - bounds.west) / scaleX),
                rectT = (int)Math.floor((bounds.north - tileBounds.north) / scaleY),
                rectB = (int)Math.ceil((bounds.north - tileBounds.south) / scaleY);
        Rect dest = new Rect(rectL, rectT, rectR, rectB);
        lock.lock();
        try {
            // Draw on image bitmap, scaling tile to its destination
            canvas.drawBitmap(tile, null, dest, null);
        }
        finally {
            lock.unlock();
        }            
    }
    
    /**
     * Updates grid entries with new tile of depth data
     * @param tileBytes Tile bytes to copy data from, 3 bytes per pixel
     * @param x Tile x reference
     * @param y Tile y reference
     */
    public void setTileHeights(TileBytes tileBytes, int x, int y) {
        // Tile bounds in metres
        BoundingBox tileBounds = Mercator.tileBounds(x, y, zoom);
        
        // Centre of the tile's top-left pixel
        final double tileWidth = tileBounds.east - tileBounds.west;
        // The tile is taken as square with 256 pixels per side, each tileWidth / 256 metres
        // across.
        final double tileLeftX = tileBounds.west + (tileWidth / 256.0) / 2.0,
                tileTopY = tileBounds.north - (tileWidth / 256.0) / 2.0;

        // Start indices into both arrays
        final int startTileCol, startTileRow, startLandscapeCol, startLandscapeRow,
                // Cell offset from landscape to tile
                offsetX = (int)Math.round((tileLeftX - bounds.west) / cellSize),
                offsetY = (int)Math.round((bounds.north - tileTopY) / cellSize);
        
        // A tile is 256 cells wide, so an offset of -255 still overlaps by one row or column; an
        // offset of gridSize or more starts past the far edge.
        if (offsetX < -255 || offsetY < -255 || offsetX >= gridSize || offsetY >= gridSize)
            // Tile does not overlap landscape
            return;
        
        // A negative offset means the tile starts north or west of the grid: that many tile rows
        // or columns are skipped and copying starts at grid row or column 0.
        if (offsetY < 0) {
            startTileRow = -offsetY;
            startLandscapeRow = 0;
        }
        else {
            startTileRow = 0;
            startLandscapeRow = offsetY;
        }
        
        if (offsetX < 0) {
            startTileCol = -offsetX;
            startLandscapeCol = 0;
        }
        else {
            startTileCol = 0;
            startLandscapeCol = offsetX;
        }
        
        // The whole copy is under the lock, so other lock holders see a tile's heights all at
        // once.
        lock.lock();
        try {
            int tileRow = startTileRow, tileCol;
            // Stops at whichever ends first, the tile's 256 rows or the grid's last row.
            for (int row = startLandscapeRow; tileRow < 256 && row < gridSize; row++, tileRow++) {
                int index = row * gridSize + startLandscapeCol;
                tileCol = startTileCol;
                for (int col = startLandscapeCol; tileCol < 256 && col < gridSize; col++, tileCol++) {
                    // Three bytes per pixel, row-major from the tile's top-left.
                    int pixel = tileRow * 256 + tileCol;
                    // A 24-bit big-endian value, divided by 10 and offset by 1E06. Raw 10,001,234
                    // gives 123.375, not 123.4, since the float quotient near one million holds
                    // steps of 1/16.
                    float nextHeight = (((tileBytes.bytes[pixel * 3 + 0] & 0xFF) << 16) +
                        ((tileBytes.bytes[pixel * 3 + 1] & 0xFF) << 8) +
                        ((tileBytes.bytes[pixel * 3 + 2] & 0xFF) + 0)) / 10.0F  - 1E06F;
                    if (nextHeight == -1E06F) {
                        // Raw value of zero: no height data
                        nextHeight = Float.NaN;
                    }
                    // A NaN here makes heightAt return NaN for every cell touching this vertex,
                    // because Math.max propagates NaN.
                    heights[index++] = nextHeight;
                }
            }      
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Gets grid bounds in metres
     * @return Bounds
     */
    public BoundingBox getBounds() {
        return bounds;
    }
    
    /**
     * Finds height of terrain at given location
     * @param x x coordinate in supported coordinate system
     * @param y y coordinate in supported coordinate system
     * @return Highest height of the surrounding grid points or NaN if not on grid
     */
    public float heightAt(double x, double y) {
        // Use whole metres
        x = (int) x;
        y = (int) y;
         // Outside the bounds gives NaN; a point exactly on the east or south edge lands on the
         // last column or row.
         if (x < bounds.west || x > bounds.east || y < bounds.south || y > bounds.north)
             return Float.NaN;
        // Row counts down from the north edge, matching the storage order of heights.
        int col = (int)((x - bounds.west) / cellSize);
        int row = (int)((bounds.north - y) / cellSize);
        float result = cellHeight(row, col);
        // Takes the maximum over the cell's four corners, skipping those past the last row or
        // column.
        if (col < gridSize - 1)
            result = Math.max(result, cellHeight(row, col + 1));
        if (row < gridSize - 1)
            result = Math.max(result, cellHeight(row + 1, col));
        if (col < gridSize - 1 && row < gridSize - 1)
            result = Math.max(result, cellHeight(row + 1, col + 1));
        return result;
    }

    /**
     * Gets height at given grid cell
     * @param row Row
     * @param col Column
     * @return Height value
     */
    private float cellHeight(int row, int col) {
        // NaN for any row or column outside the grid.
        float result = Float.NaN;
        if (row >= 0 && row < gridSize && col >= 0 && col < gridSize)
            result = heights[row * gridSize + col];
        return result;
    }
    
    /**
     * Finds position on terrain where ray intersects, testing the two
     * triangles of each grid cell near the start of the ray.
     * @param touchPos1 Start of ray
     * @param touchPos2 End of ray - both in model coordinates
     * @return Position where ray hits terrain, in model coordinates
     */
    public Point3 intersectRay(float[] touchPos1, float[] touchPos2) {
        double[] start = new double[3], direction = new double[3];
        for (int j = 0; j < 3; j++) {
            start[j] = touchPos1[j];
            // direction is the full vector from the first touch point to the second.
            direction[j] = touchPos2[j] - touchPos1[j];
        }

        // Ensure direction vector is unit
        double directionLength = Math.sqrt(direction[0] * direction[0] +
                direction[1] * direction[1] + direction[2] * direction[2]);
        // Identical points give a zero length, and every component becomes NaN.
        direction[0] /= directionLength;
        direction[1] /= directionLength;
        direction[2] /= directionLength;

        // Find grid cell nearest lower-left
        int h1Col = (int)Math.min((touchPos1[0] - bounds.west) / cellSize, gridSize - 1),
                h1Row = (int)Math.max(Math.ceil((bounds.north - touchPos1[1]) / cellSize), 1);
        
        // Restrict search only near to pickray if possible
        int nearenough = 3;
        // Cells are addressed by their southern row i (1 to gridSize-1) and western column j (0 to
        // gridSize-2), so the neighbouring corners stay inside the array.
        int minX = 0, maxX = gridSize - 2;
        int minY = 1, maxY = gridSize - 1;
        // Along each axis the search stays open to the grid edge in the direction of travel and
        // looks only three cells behind the start; a zero component limits both sides.
        if (direction[0] > 0)
            minX = Math.max(h1Col - nearenough, 0);
        else if (direction[0] < 0)
            maxX = Math.min(h1Col + nearenough, gridSize - 2);
        else {
            minX = Math.max(h1Col - nearenough, 0);
            maxX = Math.min(h1Col + nearenough, gridSize - 2);
        }
        if (direction[1] > 0)
            maxY = Math.min(h1Row + nearenough, gridSize - 1);
        else if (direction[1] < 0)
            minY = Math.max(h1Row - nearenough, 1);
        else {
            maxY = Math.min(h1Row + nearenough, gridSize - 1);
            minY = Math.max(h1Row - nearenough, 1);
        }

        // A null result is a miss; otherwise it is the distance along the unit direction.
        Double[] hit = new Double[2];
        Point3 hitPoint = new Point3();
        Point3 closestPoint = null;
        lock.lock();
        try {
            double[] nw = new double[3], ne = new double[3],
                    sw = new double[3], se = new double[3];
            // Negative means no hit found yet.
            double closestHit = -1;
            for (int i = minY; i <= maxY; i++) {
                sw[1] = se[1] = bounds.north - i * cellSize;
                nw[1] = ne[1] = sw[1] + cellSize;
                for (int j = minX; j <= maxX; j++) {
                    sw[0] = nw[0] = bounds.west + j * cellSize;
                    se[0] = ne[0] = sw[0] + cellSize;
                    // Row i-1 is the northern edge of the cell and row i the southern edge.
                    int index = (i - 1) * gridSize + j;
                    nw[2] = heights[index];
                    ne[2] = heights[index + 1];
                    sw[2] = heights[index + gridSize];
                    se[2] = heights[index + gridSize + 1];
                    // Splits along the sw-ne diagonal into the same triangles fillIndices emits,
                    // so picking follows the drawn surface.
                    hit[0] = Geometry.rayTriangleDistance(start, direction, sw, ne, nw);
                    hit[1] = Geometry.rayTriangleDistance(start, direction, sw, se, ne);
                    // Find the closest hit out of the two triangles in
                    // the square if one of them is a hit.
                    for (int k = 0; k < hit.length; k++) {
                        if (hit[k] != null) {
                            hitPoint.x = (float)(start[0] + direction[0] * hit[k]);
                            hitPoint.y = (float)(start[1] + direction[1] * hit[k]);
                            hitPoint.z = (float)(start[2] + direction[2] * hit[k]);
                            // Keeps the nearest hit over all cells; hitPoint is reused, so the
                            // winner is copied.
                            if (closestHit < 0 || hit[k] < closestHit) {
                                closestHit = hit[k];
                                closestPoint = new Point3(hitPoint);
                            }
                        }
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
        // Null if no hit on grid
        return closestPoint;
    }    
    
    /** Gets grid bitmap for texture image to OpenGL renderer */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
