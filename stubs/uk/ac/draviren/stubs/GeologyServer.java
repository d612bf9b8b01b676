/*
 * STAND-IN for the app's map, terrain and identify servers (tiles.maps.example and
 * mapapps.maps.example), which can't be reached here. A small HTTP server on 127.0.0.1 that the
 * app reaches through the JVM's proxy setting (http.proxyHost / http.proxyPort). Every answer is
 * computed from a data file of geology units (stubs/geology-units.txt by default).
 */
package uk.ac.draviren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import uk.ac.draviren.MapTileCache.SerializableByteArray;
import uk.ac.draviren.iGeology3D.BoundingBox;
import uk.ac.draviren.iGeology3D.Mercator;

public final class GeologyServer {

    /** One geology unit: an area in Web Mercator metres with what the servers tell of it. */
    static final class Unit {
        double west, south, east, north;
        int colour;
        int height;
        String bedrockCode, bedrockText, superficialCode, superficialText;
    }

    private static final Pattern TILE = Pattern.compile("/(AR_UK|AR_UK_DTM)/L(\\d+)/R([0-9a-f]{8})/C([0-9a-f]{8})\\.(png|dat)");
    private static final String IDENTIFY = "/ArcGIS/rest/services/GeologyOfBritain/GeologyViewer/MapServer/exts/IdentifyGeologySOE/IdentifyGeology";

    private final List<Unit> units;
    private final HttpServer server;
    /** Each request's path and answer, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public GeologyServer(String dataFile, int port) throws IOException {
        units = readUnits(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The data file named by the system property geology.data, or the one in stubs/. */
    public static String defaultDataFile() {
        return System.getProperty("geology.data", "stubs/geology-units.txt");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server, so the app's own hosts reach it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static List<Unit> readUnits(String dataFile) throws IOException {
        List<Unit> list = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            double[] sw = Mercator.toMercator(Double.parseDouble(f[0]), Double.parseDouble(f[1]));
            double[] ne = Mercator.toMercator(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            Unit unit = new Unit();
            unit.west = sw[0]; unit.south = sw[1]; unit.east = ne[0]; unit.north = ne[1];
            unit.colour = Integer.parseInt(f[4].substring(1), 16);
            unit.height = Integer.parseInt(f[5]);
            unit.bedrockCode = f[6]; unit.bedrockText = f[7];
            unit.superficialCode = f[8]; unit.superficialText = f[9];
            list.add(unit);
        }
        return list;
    }

    /** The topmost unit at a point in Web Mercator metres, or null. */
    Unit unitAt(double x, double y) {
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = units.get(i);
            if (x >= unit.west && x < unit.east && y >= unit.south && y < unit.north) return unit;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/octet-stream";
        try {
            Matcher tile = TILE.matcher(path);
            if (tile.matches()) {
                int zoom = Integer.parseInt(tile.group(2));
                int row = Integer.parseInt(tile.group(3), 16);
                int column = Integer.parseInt(tile.group(4), 16);
                BoundingBox bounds = Mercator.tileBounds(column, row, zoom);
                if (tile.group(5).equals("png")) {
                    body = mapTile(bounds);
                    type = "image/png";
                }
                else body = terrainTile(bounds);
            }
            else if (path.equals(IDENTIFY)) {
                body = identify(exchange.getRequestURI().getRawQuery());
                type = "application/json";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        requests.add(path + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        }
        else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Centre of pixel (column, row) of a 256-pixel tile: {x, y} in metres. */
    private static double[] pixelCentre(BoundingBox bounds, int column, int row) {
        double pixel = (bounds.east - bounds.west) / 256.0;
        return new double[] { bounds.west + (column + 0.5) * pixel, bounds.north - (row + 0.5) * pixel };
    }

    /** A PNG with each unit's colour where it lies, transparent elsewhere; null when none does. */
    private byte[] mapTile(BoundingBox bounds) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        boolean touched = false;
        for (int row = 0; row < 256; row++) {
            for (int column = 0; column < 256; column++) {
                double[] centre = pixelCentre(bounds, column, row);
                Unit unit = unitAt(centre[0], centre[1]);
                if (unit != null) {
                    image.setRGB(column, row, 0xFF000000 | unit.colour);
                    touched = true;
                }
            }
        }
        if (!touched) return null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Heights as DemCodec reads them: 3 bytes a pixel, big-endian (metres + 1,000,000) x 10, held
     * in a SerializableByteArray, Java-serialized, gzipped, then AES/CBC with a random IV in front.
     */
    private byte[] terrainTile(BoundingBox bounds) throws Exception {
        byte[] heights = new byte[256 * 256 * 3];
        for (int row = 0; row < 256; row++) {
            for (int column = 0; column < 256; column++) {
                double[] centre = pixelCentre(bounds, column, row);
                Unit unit = unitAt(centre[0], centre[1]);
                int raw = ((unit == null ? 0 : unit.height) + 1000000) * 10;
                int index = (row * 256 + column) * 3;
                heights[index] = (byte)(raw >> 16);
                heights[index + 1] = (byte)(raw >> 8);
                heights[index + 2] = (byte)raw;
            }
        }
        SerializableByteArray array = new SerializableByteArray();
        array.data = heights;
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(zipped))) {
            out.writeObject(array);
        }
        return encrypt(zipped.toByteArray());
    }

    private static byte[] encrypt(byte[] data) throws Exception {
        // The tile format's key, as DemCodec puts it together.
        String key = "255AE223CE90431C31AB64337F0E99C3CBEE7E57E3E9F56D2D3F65AFC67F33F8".substring(40, 45)
                + "FDE33A8D5DE9695C61AB64337F8F7616510C987248368FF50C781EB2CBC45BD2".substring(8, 17)
                + "0D8AA16366F6D1C56035ECF6C658EB38D4E828BEA996933F1E01AA744682BA42".substring(43, 46)
                + "255AE223CE90431C31AB64337F0E99C3CBEE7E57E3E9F56D2D3F65AFC67F33F8".substring(11, 26);
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) keyBytes[i] = (byte)Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] tile = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, tile, 0, 16);
        System.arraycopy(encrypted, 0, tile, 16, encrypted.length);
        return tile;
    }

    /** The identify answer for the point x, y (Web Mercator metres) in the query. */
    private byte[] identify(String query) {
        double x = Double.NaN, y = Double.NaN;
        for (String pair : query.split("&")) {
            if (pair.startsWith("x=")) x = Double.parseDouble(pair.substring(2));
            if (pair.startsWith("y=")) y = Double.parseDouble(pair.substring(2));
        }
        Unit unit = unitAt(x, y);
        String json = "{\"BedrockLexCode\": " + quote(unit == null ? "" : unit.bedrockCode)
                + ", \"BedrockText\": " + quote(unit == null ? "" : unit.bedrockText)
                + ", \"SuperficialLexCode\": " + quote(unit == null ? "" : unit.superficialCode)
                + ", \"SuperficialText\": " + quote(unit == null ? "" : unit.superficialText) + "}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
