/*
 * Persists extracted map polygons and the country id grid as a gzip-compressed binary cache, and
 * checks whether an existing cache still matches its source map. Validity rests on a header of
 * magic number, format version and an MD5 hex digest of the map file with a "_mobile" suffix;
 * isCacheValid reads only that header and compares it with a fresh computeHash. saveCache writes
 * the same header followed by polygons, grid and color table, then calls generateTopShapes to
 * write PNG silhouettes of up to ten ids with the most cells. Any reader must consume fields in
 * exactly the order saveCache writes them.
 */
package app.war;

import app.core.ScenarioHost;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class MapCache {
    /**
     * Written first in every cache; a different value makes isCacheValid reject the file.
     */
    private static final int MAGIC = 0x43475331; // cache file magic
    /**
     * Must change whenever the written layout changes, so caches in an older layout fail
     * validation.
     */
    private static final int VERSION = 7;

    public static final class CacheData {
        public PolygonExtractor.MapData grid;
        public ArrayList entries;
    }

    /**
     * Returns true only when magic, version and stored hash all match; any error, such as a
     * missing or non-gzip file, is logged and yields false.
     */
    public static boolean isCacheValid(FileHandle cacheFile, String mapPath) {
        try {
            String expectedHash = computeHash(mapPath);
            DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(cacheFile.read())));
            try {
                if (input.readInt() != MAGIC)
                    return false;
                if (input.readInt() != VERSION)
                    return false;
                // readUTF mirrors the writeUTF in saveCache that follows the two header ints.
                String cachedHash = input.readUTF();
                return cachedHash.equals(expectedHash);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            ScenarioHost.log.log("MapCache",
                    "Cache validation failed for " + cacheFile.path() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Streams the scenario file through MD5 in 8 KB blocks and renders the 16-byte digest as 32
     * lowercase hex digits plus "_mobile"; any failure is logged and "unknown" is returned.
     */
    public static String computeHash(String mapPath) {
        try {
            FileHandle mapFile = ScenarioHost.findScenario(mapPath);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream input = mapFile.read();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    md5.update(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            byte[] digest = md5.digest();
            StringBuilder hexString = new StringBuilder();
            int count = digest.length;
            int i = 0;
            while (i < count) {
                byte value = digest[i];
                // Masking with 0xFF turns a byte of -1 into 255, so %02x prints "ff" instead of
                // the sign-extended "ffffffff".
                hexString.append(String.format("%02x", new Object[] { Integer.valueOf(value & 0xFF) }));
                i++;
            }
            ScenarioHost.log.getClass();
            return hexString.append("_mobile").toString();
        } catch (Exception e) {
            AndroidApplication log = ScenarioHost.log;
            MathUtil.logFailure(e, new StringBuilder("Failed to compute map hash: "), log, "MapCache");
            return "unknown";
        }
    }

    /**
     * Counts cells per id over the whole grid, then for each of up to ten ids with the most cells
     * scans the grid again for its bounding box and once more to paint its cells into a PNG of
     * that size.
     */
    public static void generateTopShapes(PolygonExtractor.MapData grid, String mapPath) {
        ScenarioHost.log.log("MapCache", "Generating Top 10 country shapes for loading screen...");

        // Count areas
        HashMap counts = new HashMap();
        int gw = grid.width;
        int gh = grid.height;
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int id = grid.grid[gy][gx];
                // Cells holding -1 are skipped and never get a count or a shape.
                if (id != -1) {
                    counts.put(id, ((Integer) MapUtils.getIntOrDefault(counts, id)).intValue() + 1);
                }
            }
        }

        // Sort by area descending
        ArrayList sortedEntries = new ArrayList(counts.entrySet());
        // Arguments are swapped to sort by count descending; List.sort is stable, so equal counts
        // keep the HashMap's iteration order.
        sortedEntries.sort(new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                Map.Entry e1 = (Map.Entry) o1;
                Map.Entry e2 = (Map.Entry) o2;
                return Integer.compare(((Integer) e2.getValue()).intValue(), ((Integer) e1.getValue()).intValue());
            }
        });

        // Take top 10
        int top = Math.min(10, sortedEntries.size());

        // Get base directory from mapPath
        String baseDir = "";
        // Keeps everything up to and including the last slash, e.g. "maps/world/map.png" gives
        // "maps/world/", and a path without a slash gives an empty base.
        int lastSlash = mapPath.lastIndexOf('/');
        if (lastSlash != -1) {
            baseDir = mapPath.substring(0, lastSlash + 1);
        }

        // The folder is in local storage and is deleted first, so shape files from an earlier run
        // do not remain beside the new ones.
        FileHandle targetDir = ScenarioHost.files.local(baseDir + "loading_shapes");
        if (targetDir.exists()) {
            targetDir.deleteDirectory();
        }
        targetDir.mkdirs();

        for (int i = 0; i < top; i++) {
            int id = ((Integer) ((Map.Entry) sortedEntries.get(i)).getKey()).intValue();

            // Find bounding box
            int minX = gw, maxX = -1, minY = gh, maxY = -1;
            for (int gy = 0; gy < gh; gy++) {
                for (int gx = 0; gx < gw; gx++) {
                    if (grid.grid[gy][gx] == id) {
                        if (gx < minX)
                            minX = gx;
                        if (gx > maxX)
                            maxX = gx;
                        if (gy < minY)
                            minY = gy;
                        if (gy > maxY)
                            maxY = gy;
                    }
                }
            }

            // Bounds are inclusive, e.g. minX 3 and maxX 7 give a width of 5.
            int width = maxX - minX + 1;
            int height = maxY - minY + 1;
            if (width <= 0 || height <= 0)
                continue;

            Pixmap pm = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            // Only cells of this id are painted, in its colorIndex color, at coordinates shifted
            // so the bounding box starts at 0,0.
            Color color = (Color) grid.colorIndex.get(Integer.valueOf(id));
            int rgba = Color.rgba8888((Color) color);

            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    if (grid.grid[y][x] == id) {
                        pm.drawPixel(x - minX, y - minY, rgba);
                    }
                }
            }

            // Files are named by rank, so shape_0.png is the id with the most cells; dispose frees
            // the Pixmap's native memory.
            PixmapIO.writePNG(targetDir.child("shape_" + i + ".png"), pm);
            pm.dispose();
        }

        ScenarioHost.log.log("MapCache", "Top 10 country shapes generated.");
    }

    /**
     * Overwrites the cache through a 64 KB buffer into gzip, logs time and compressed size after
     * closing, and then generates the loading shapes. Any exception from hashing through shape
     * generation is logged and not rethrown.
     */
    public static void saveCache(ArrayList entries, PolygonExtractor.MapData grid, String cachePath, String mapPath) {
        FileHandle cacheFile = ScenarioHost.resolveScenario(cachePath);
        long startTime = System.currentTimeMillis();
        try {
            String hash = computeHash(mapPath);
            DataOutputStream output = new DataOutputStream(
                    new BufferedOutputStream(new GZIPOutputStream(cacheFile.write(false)), 65536));
            try {
                output.writeInt(MAGIC);
                output.writeInt(VERSION);
                output.writeUTF(hash);
                output.writeInt(entries.size());
                // Each polygon record is: id, color RGBA, tint RGBA, clockwise flag, vertex count
                // and floats, triangle index count and shorts, then the display vertices.
                for (Object item : entries) {
                    PolygonExtractor.CountryPolygon shape = (PolygonExtractor.CountryPolygon) item;
                    int id = shape.id;
                    short[] triangles = shape.triangles;
                    float[] vertices = shape.vertices;
                    Color color = shape.color;
                    output.writeInt(id);
                    output.writeFloat(color.r);
                    output.writeFloat(color.g);
                    output.writeFloat(color.b);
                    output.writeFloat(color.a);
                    Color tint = shape.tint;
                    output.writeFloat(tint.r);
                    output.writeFloat(tint.g);
                    output.writeFloat(tint.b);
                    output.writeFloat(tint.a);
                    output.writeBoolean(shape.clockwise);
                    output.writeInt(vertices.length);
                    for (float v : vertices) {
                        output.writeFloat(v);
                    }
                    output.writeInt(triangles.length);
                    for (short tri : triangles) {
                        output.writeShort(tri);
                    }
                    // Identity comparison: when displayVertices is the very same array, -1
                    // replaces a second copy of the floats, so a reader must treat -1 as reuse of
                    // the vertices.
                    if (shape.displayVertices == vertices) {
                        output.writeInt(-1); // marker for "same as vertices"
                    } else {
                        output.writeInt(shape.displayVertices.length);
                        for (float v : shape.displayVertices) {
                            output.writeFloat(v);
                        }
                    }
                }
                // Also save grid metadata
                output.writeInt(grid.width);
                output.writeInt(grid.height);
                for (int y = 0; y < grid.height; y++) {
                    for (int x = 0; x < grid.width; x++) {
                        output.writeInt(grid.grid[y][x]);
                    }
                }
                Iterator entriesIter = grid.colorIndex.entrySet().iterator();
                // The color table is a count followed by id and RGBA for each entry, in the map's
                // iteration order.
                output.writeInt(grid.colorIndex.size());
                while (entriesIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) entriesIter.next();
                    output.writeInt(((Integer) entry.getKey()).intValue());
                    output.writeFloat(((Color) entry.getValue()).r);
                    output.writeFloat(((Color) entry.getValue()).g);
                    output.writeFloat(((Color) entry.getValue()).b);
                    output.writeFloat(((Color) entry.getValue()).a);
                }
                output.flush();
            } finally {
                output.close();
            }
            long endTime = System.currentTimeMillis();
            // Length is read after the stream is closed, so it is the finished compressed size;
            // dividing by 1024 twice converts bytes to MB.
            long fileSize = cacheFile.length();
            ScenarioHost.log.log("MapCache", "Saved cache in " + (endTime - startTime) + "ms (" + entries.size()
                    + " polygons, "
                    + String.format("%.1f", new Object[] { Float.valueOf(fileSize / 1024.0f / 1024.0f) }) + " MB)");
            generateTopShapes(grid, mapPath);
        } catch (Exception e) {
            AndroidApplication log = ScenarioHost.log;
            MathUtil.logFailure(e, new StringBuilder("Failed to save cache: "), log, "MapCache");
        }
    }
}
