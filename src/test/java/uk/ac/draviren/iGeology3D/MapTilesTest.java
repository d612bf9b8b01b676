/*
 * Checks MainActivity's map tiles end to end against the GeologyServer. Tiles are painted into the
 * terrain texture as they arrive, and a missing tile shows unknownBitmap. A second load is served
 * from caches, so no new requests are sent. A failed connection shows one dialog per map update,
 * and progress counts are kept. The disk and memory LRU caches are also checked: they pass over
 * stray directories and release whatever they evict.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import uk.ac.draviren.MapTileCache.BitmapCodec;
import uk.ac.draviren.MapTileCache.DemCodec;
import uk.ac.draviren.MapTileCache.LocalLRUCache;
import uk.ac.draviren.MapTileCache.MemoryLRUCache;
import uk.ac.draviren.MapTileCache.TileBytes;
import uk.ac.draviren.MapTileCache.TileKey;

@RunWith(RobolectricTestRunner.class)
public class MapTilesTest extends AppTestSupport {

    /** The terrain texture's pixel at a point, in Web Mercator metres. */
    static int texturePixel(MainActivity activity, double x, double y) {
        TerrainGrid terrain = ReflectionHelpers.getField(activity.mapRenderer, "terrain");
        BoundingBox bounds = terrain.getBounds();
        Bitmap texture = terrain.getBitmap();
        // Maps x linearly from the west edge across the bitmap's width, and y from the north edge
        // down its height, because bitmap rows run top-down. A point midway between west and east
        // lands on column width/2.
        return texture.getPixel((int) ((x - bounds.west) / (bounds.east - bounds.west) * texture.getWidth()),
                (int) ((bounds.north - y) / (bounds.north - bounds.south) * texture.getHeight()));
    }

    static long mapTileRequests(AppTestSupport test) {
        // Only paths under /AR_UK/ count, so other requests to the server are ignored.
        return test.server.requests.stream().filter(request -> request.startsWith("/AR_UK/")).count();
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, which getPixel needs for the colour checks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tilesArePaintedAsTheyComeAndMissingOnesShowTheUnknownTile() throws Exception {
        // On the east edge of the London unit: tiles to the east have no map.
        MainActivity activity = launchAt(51.5, 0.10).get();
        // The loading dialog exists while tiles load and is cleared once every tile has arrived.
        assertNotNull(activity.loadingDialog);
        waitForTiles(activity);
        assertNull(activity.loadingDialog);

        double[] west = Mercator.toMercator(0.09, 51.5), east = Mercator.toMercator(0.115, 51.5);
        assertEquals(Color.rgb(0xA6, 0xCE, 0xE3), texturePixel(activity, west[0], west[1]));
        assertEquals(activity.unknownBitmap.getPixel(0, 0), texturePixel(activity, east[0], east[1]));
        // A map request that the server answered with 404 is what produces the unknown tile east
        // of the unit.
        assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("/AR_UK/") && request.endsWith("404")));

        long requests = mapTileRequests(this);
        // A redraw of the same area must be served from caches, so the count of map requests stays
        // the same.
        activity.redraw();
        waitForTiles(activity);
        assertEquals(requests, mapTileRequests(this));
    }

    @Test
    public void tilesOnDiskServeTheNextRun() throws Exception {
        MainActivity first = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(first);
        first.finish();
        int requests = server.requests.size();
        // Every tile of the first run must have been requested at least once.
        assertTrue(requests >= first.tilesTotal);

        MainActivity second = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(second);
        // The second launch at the same place must read every tile from disk and send no request.
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void noConnectionShowsDialogThreeOncePerMapUpdate() throws Exception {
        cutConnection();
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        // Every request fails, yet the dialog is shown once for the whole load, not once per tile.
        assertEquals(1, shownDialogs(text(R.string.internet_map_dialog_title)).size());

        activity.redraw();
        waitForTiles(activity);
        // A new map update may show the dialog again, bringing the total to two.
        assertEquals(2, shownDialogs(text(R.string.internet_map_dialog_title)).size());
    }

    @Test
    public void loadingProgressCountsTilesAgainstTheTileTotal() {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        assertEquals(activity.tilesTotal, activity.loadingDialog.getMax());
        // One tile loaded by hand must move the dialog's progress to match tilesLoaded.
        activity.onTileLoaded();
        assertEquals(activity.tilesLoaded, activity.loadingDialog.getProgress());
    }

    @Test
    public void cachesPassOverStrayFilesAndReleaseWhatTheyEvict() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/uk.ac.draviren/.tilecache/");
        // Creates stray directories and .nomedia files where the caches keep tiles. The launch
        // must still finish its tiles around them.
        new File(root, "ARGeology/15").mkdirs();
        new File(root, "ARGeology/.nomedia").createNewFile();
        new File(root, "ARGeology/15/.nomedia").createNewFile();
        waitForTiles(launchAt(SKIDDAW_LAT, SKIDDAW_LON).get());

        TileBytes bytes = new TileBytes();
        bytes.bytes = new byte[] { 1 };
        // A capacity of 1 means the second put evicts the first key. The first key's file under
        // 12/1_1.dat is then deleted from disk.
        LocalLRUCache disk = new LocalLRUCache("evict", 1, new DemCodec());
        disk.put(new TileKey(1, 1, 12), bytes);
        disk.put(new TileKey(2, 1, 12), bytes);
        assertFalse(new File(root, "evict/12/1_1.dat").exists());
        assertTrue(new File(root, "evict/12/2_1.dat").exists());

        // The memory cache, also with capacity 1, must recycle the bitmap it evicts.
        MemoryLRUCache memory = new MemoryLRUCache(1, new BitmapCodec());
        Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        memory.put(new TileKey(1, 1, 15), first);
        memory.put(new TileKey(2, 1, 15), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertTrue(first.isRecycled());
    }
}
