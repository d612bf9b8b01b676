/*
 * Converts longitude and latitude in degrees to spherical Mercator metres. It also maps those
 * metres onto a square grid of tiles whose count per axis doubles with each zoom level. toMercator
 * feeds tileX and tileY; tileBounds goes the other way, from tile indices back to a box in the
 * same metres. tileResolution gives the ground size of one 256-pixel tile pixel at a zoom.
 */
package uk.ac.draviren.iGeology3D;

/**
 * Mercator helper functions.
 *
 */
public final class Mercator {
    /**
     * Converts degrees to spherical Mercator metres. Longitude is clamped to ±180 and latitude to
     * ±85.05112878, where the projected map becomes square.
     */
    public static double[] toMercator(double longitude, double latitude) {
        double lon = longitude;
        double lat = latitude;
        double earthRadius = 6378137.0D;
        if(lon > 180D) {
            lon = 180D;
        }
        if(lon < -180D) {
            lon = -180D;
        }
        // x is linear in longitude. For example, longitude 180 gives R·π, about 20037508 m, which
        // is the grid's east edge.
        double mx = earthRadius * Math.toRadians(lon);
        if(lat > 85.05112878D) {
            lat = 85.05112878D;
        }
        if(lat < -85.05112878D) {
            lat = -85.05112878D;
        }
        // With ecc 0, e is 0 and leftPow is 1, so this reduces to y = R·ln(tan(π/4 + lat/2)); lat
        // 0 gives 0.
        double ecc = 0.0D;
        double e = Math.sqrt(ecc);
        double latRad = Math.toRadians(lat);
        double sinPhi = Math.sin(latRad);
        double eSinPhi = e * sinPhi;
        double leftPow = Math.pow((1.0D - eSinPhi) / (1.0D + eSinPhi), e * 0.5D);
        // tan((π/2 − lat)/2) equals 1/tan(π/4 + lat/2), so negating the log gives positive y to
        // the north. At the clamp latitude, y comes to about 20037508 m, the same as the x range.
        double phi = 1.5707963267948966D - latRad;
        double right = Math.tan(phi * 0.5D) / leftPow;
        double my = -Math.log(right) * earthRadius;
        double result[] = new double[2];
        result[0] = mx;
        result[1] = my;
        return result;
    }

    public static int tileX(double mercatorX, int zoom) {
        // 4.0075e7 is 2π·6378137 and 2.0037e7 is half of it, the x range of the world. At zoom 3
        // there are 8 tiles of about 5009377 m, and x 0 falls in tile 4.
        double size = 4.007501668557849E7D / tilesPerAxis(zoom);
        // The offset from the west edge runs from 0 to 4.0075e7. floor turns it into a tile index
        // counted from the west.
        return (int)Math.floor((mercatorX + 2.0037508342789244E7D) / size);
    }

    /**
     * The x formula is reused because the clamped map is square, so y covers the same metre range
     * as x.
     */
    public static int tileY(double mercatorY, int zoom) {
        // Rows count from the north. At zoom 3, y 0 gives 8 - 4 - 1 = row 3.
        return tilesPerAxis(zoom) - tileX(mercatorY, zoom) - 1;
    }
    
    public static BoundingBox tileBounds(int tileX, int tileY, int zoom) {
        double size = 4.007501668557849E7D / tilesPerAxis(zoom);
        // Rows count down from the north, so north falls by one tile size per row. At zoom 3, tile
        // (4, 3) spans x from 0 to 5009377 and y from 5009377 down to 0.
        double west = -2.0037508342789244E7D + size * tileX;
        double north = 2.0037508342789244E7D - size * tileY;
        double east = west + size;
        double south = north - size;
        return new BoundingBox(west, north, east, south);
    }
    
    private static int tilesPerAxis(int zoom) {
        // Zoom 0 gives one tile. The result is exact for zooms up to 30.
        return (int)Math.pow(2D, zoom);
    }

    public static double tileResolution(int zoom) {
        // Metres per pixel for 256-pixel tiles; zoom 0 gives about 156543.
        return 4.007501668557849E7D / tilesPerAxis(zoom) / 256D;
    }
}
