/*
 * Checks terrain heights from tile data to the viewpoint: the eye height once frames have settled,
 * which grid rows a tile's pixel heights land on in TerrainGrid, and what happens to cached
 * terrain tiles that cannot be read. The first and last tests run the whole activity against the
 * server through AppTestSupport helpers. The middle one builds a TerrainGrid directly and feeds it
 * a synthetic tile.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.ac.draviren.MapTileCache.TileBytes;

@RunWith(RobolectricTestRunner.class)
public class TerrainTest extends AppTestSupport {

    @Test
    public void viewpointSitsAtTheGroundHeightPlusTheHeightAboveGround() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        GlDelegate gl = startSurface(activity, 480, 320);
        // 300 frames let the eye settle: if it closes a tenth of the remaining gap each frame, as
        // ViewTest shows, 0.9^300 of the 520 m leaves far less than the 0.5 m tolerance.
        drawFrames(activity, gl, 300);
        // The Skiddaw unit's ground is 420 m; the eye is 100 m above it.
        assertEquals(520, eye(gl)[2], 0.5);
    }

    @Test
    public void heightsLandOnTheGridRowsOfTheirPixels() {
        // A position at the centre of a zoom-12 tile, so the terrain lies inside that tile.
        BoundingBox tile = Mercator.tileBounds(2012, 1303, 12);
        Location centre = new Location("test");
        // Inverse spherical Web Mercator with radius 6378137 m: longitude = x / R, latitude =
        // atan(sinh(y / R)), both converted from radians to degrees.
        centre.setLongitude(Math.toDegrees((tile.west + tile.east) / 2 / 6378137.0));
        centre.setLatitude(Math.toDegrees(Math.atan(Math.sinh((tile.north + tile.south) / 2 / 6378137.0))));
        TerrainGrid grid = new TerrainGrid(centre, Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));

        // Each tile row's height is 1000 less its row number.
        TileBytes heights = new TileBytes();
        heights.bytes = new byte[256 * 256 * 3];
        for (int pixel = 0; pixel < 256 * 256; pixel++) {
            // pixel / 256 is the row, since pixels run row by row. Row 0 gives raw = (1000 +
            // 1000000) x 10 = 10,010,000, below 2^24 = 16,777,216, so it fits the three bytes
            // written high byte first.
            int raw = (1000 - pixel / 256 + 1000000) * 10;
            heights.bytes[pixel * 3] = (byte) (raw >> 16);
            heights.bytes[pixel * 3 + 1] = (byte) (raw >> 8);
            heights.bytes[pixel * 3 + 2] = (byte) raw;
        }
        grid.setTileHeights(heights, 2012, 1303);

        double cell = Mercator.tileResolution(12);
        BoundingBox bounds = grid.getBounds();
        // Rows 0, 60 and 127 sample the grid's first row, one inside it and row 127.
        for (int row : new int[] { 0, 60, 127 }) {
            double vertexY = bounds.north - row * cell;
            // (tile.north - vertexY) / cell counts cells down from the tile's top edge;
            // subtracting 0.5 before rounding maps a pixel centre at k + 0.5 cells to pixel row k,
            // the row nearest the vertex.
            long tileRow = Math.round((tile.north - vertexY) / cell - 0.5);
            // Inside the cell south-east of the vertex; the highest corner is the vertex's row.
            assertEquals(1000 - tileRow, grid.heightAt(bounds.west + cell / 2, vertexY - cell / 2), 0.01);
        }
    }

    @Test
    public void terrainTileOnDiskThatFailsToDecryptOrUnpackIsDroppedAndCountedAsNotFound() throws Exception {
        // The zoom-12 terrain tile covering the Skiddaw position; its cache file is named
        // column_row.dat.
        double[] position = Mercator.toMercator(SKIDDAW_LON, SKIDDAW_LAT);
        int column = Mercator.tileX(position[0], 12), row = Mercator.tileY(position[1], 12);
        File tileFile = new File(Environment.getExternalStorageDirectory(),
                "Android/data/uk.ac.draviren/.tilecache/DEM/12/" + column + "_" + row + ".dat");
        tileFile.getParentFile().mkdirs();
        // 100 zero bytes are written before launch, so the activity finds this file in its cache
        // before it would download the tile.
        Files.write(tileFile.toPath(), new byte[100]);

        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        // The bad file is deleted, and the log has no successful fetch of that tile (row then
        // column, eight lowercase hex digits each), so the dropped tile counts as not found
        // instead of being downloaded again.
        assertFalse(tileFile.exists());
        assertFalse(server.requests.contains(String.format("/AR_UK_DTM/L12/R%08x/C%08x.dat -> 200", row, column)));

        // A downloaded tile with its IV's first byte changed decrypts, but not into gzip data.
        File downloaded = tileFile.getParentFile().listFiles()[0];
        byte[] bytes = Files.readAllBytes(downloaded.toPath());
        // In CBC, flipping a bit of the IV flips the same bit of the first plaintext byte only, so
        // the padding at the end still checks out; that first byte now breaks the gzip header, so
        // unpacking fails.
        bytes[0] ^= 1;
        Files.write(downloaded.toPath(), bytes);
        // A second launch reads the altered tile from the cache and must delete it as well.
        waitForTiles(launchAt(SKIDDAW_LAT, SKIDDAW_LON).get());
        assertFalse(downloaded.exists());
    }
}
