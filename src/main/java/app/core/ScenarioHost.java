/*
 * Finds scenario folders and files through static platform handles (files, graphics, gl, log) that
 * must be assigned before any method here runs, since none of them is checked for null. When
 * scenarioRoot is set, lookups use absolute paths under it; otherwise they try a local assets
 * directory found by resolveAssetsRoot, then plain local paths. Internal assets come last in both
 * branches. The class also extracts and builds zip archives of scenario folders, and scales
 * scissor rectangles from logical to back-buffer size. It also answers a cached device-feature
 * check and builds a per-priority scheduling configuration whose clock is the instance method a().
 */
package app.core;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

import com.badlogic.gdx.utils.reflect.Constructor;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.pm.PackageManager;
import android.os.Build;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.badlogic.gdx.Files;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

/**
 * Centralized resolver for scenario files/folders.
 *
 * Android-only by design:
 * - external scenario root is injected explicitly;
 * - APK assets are used as a fallback only when the external root is not configured.
 */
public class ScenarioHost {
    /**
     * Absolute path of the external scenario folder; while null, every lookup takes the
     * local-assets branch instead.
     */
    public static String scenarioRoot = null;
    public ScenarioHost() {
        
    }
    /**
     * Dereferenced by every lookup, listing and resolve method, so it must be set first.
     */
    public static Files files;
    /** The application's Android assets (Gdx.files keeps its own copy protected). */
    public static AssetManager assets;
    public static Context appContext;
    
    public static Input input;
    
    /**
     * setScissor issues its call through gl.
     */
    public static GL20 gl, gl20;
    public static GL30 glExt;
    public static Audio audio;

    public static Boolean systemFlagB;

    /**
     * Receives the error from listScenarios when the internal listing fails.
     */
    public static AndroidApplication log;

    /**
     * Supplies the logical and back-buffer sizes used by setScissor, scaleX and scaleY.
     */
    public static Graphics graphics;

    /**
     * Stays null until the first isWatchDevice call, then caches the FEATURE_WATCH answer for all
     * later calls.
     */
    public static Boolean isWatch;

    /**
     * Cached the same way as isWatch, for the "cn.google" feature query.
     */
    public static Boolean isCnGoogle;

    public static Constructor constructorWrapper;

    public static Boolean flagF;

    public static Boolean flagG;

    /**
     * Turns both reflection failures into ReflectionException carrying the class name, so callers handle a
     * single checked exception.
     */
    public static Constructor getDeclaredConstructorWrapper(Class clazz, Class... paramTypes) throws ReflectionException {
        // The plain reflection call runs first only so that a missing or inaccessible constructor
        // raises the two exceptions caught below; its return value is discarded.
        try {
            clazz.getDeclaredConstructor(paramTypes);
            return ClassReflection.getDeclaredConstructor(clazz, paramTypes);
        } catch (SecurityException e) {
            throw new ReflectionException("Security violation while getting constructor for class: " + clazz.getName(), e);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException("Constructor not found for class: " + clazz.getName(), e);
        }
    }

    /**
     * Tries "assets", then "../assets"; each must exist and be a directory. Otherwise returns an
     * empty Local path, which callers detect by path() being empty or ".".
     */
    public static FileHandle resolveAssetsRoot() {
        // The first directory found wins, so an "assets" folder hides any "../assets" one.
        FileHandle assetFolder = files.local("assets");
        if (assetFolder.exists() && assetFolder.isDirectory()) {
            return assetFolder;
        }

        FileHandle parentAssetFolder = files.local("../assets");
        if (parentAssetFolder.exists() && parentAssetFolder.isDirectory()) {
            return parentAssetFolder;
        }

        return files.local("");
    }

    /** Sets the scissor area, scaling it to the back buffer when its size differs from the logical size. */
    public static void setScissor(int x, int y, int width, int height) {
        // With equal sizes the rectangle is passed through; otherwise each value is scaled, e.g.
        // logical 800x600 with a 1600x1200 back buffer turns x=100, width=50 into 200 and 100.
        if (graphics.getWidth() == graphics.getBackBufferWidth()
                && graphics.getHeight() == graphics.getBackBufferHeight()) {
            gl.glScissor(x, y, width, height);
        } else {
            gl.glScissor(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        }
    }

    /** True for a watch below API 24, or for a device with the "cn.google" feature outside API 26-29. */
    public static boolean isWatchDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        // Each feature is queried only once; later calls reuse the cached Boolean even if they
        // pass a different context.
        if (isWatch == null) {
            isWatch = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        // isWatch is non-null here, so the unboxing cannot throw.
        if (isWatch && Build.VERSION.SDK_INT < 24) {
            return true;
        }

        if (isCnGoogle == null) {
            isCnGoogle = context.getPackageManager().hasSystemFeature("cn.google");
        }

        // Example: with "cn.google" present, API 29 falls through to false, while API 25 or API 30
        // returns true.
        if (isCnGoogle && (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 30)) {
            return true;
        }

        return false;
    }

    /**
     * Collects scenario directories, keeping the first one seen for each name because
     * uniqueNames.add returns false for repeats. The source order is the external root when it is
     * set, otherwise assets-root/scenarios and then local scenarios. Internal scenarios always
     * come last, and plain files are skipped. Returns an empty list when no source exists.
     */
    public static ArrayList<FileHandle> listScenarios() {
        ArrayList<FileHandle> result = new ArrayList<>();
        HashSet<String> uniqueNames = new HashSet<>();

        if (scenarioRoot != null) {
            FileHandle externalScenariosDir = files.absolute(scenarioRoot + "/scenarios");
            if (externalScenariosDir.exists() && externalScenariosDir.isDirectory()) {
                FileHandle[] children = externalScenariosDir.list();
                // list() is guarded against null so an unreadable directory contributes nothing
                // instead of throwing.
                if (children != null) {
                    for (FileHandle child : children) {
                        if (child.isDirectory() && uniqueNames.add(child.name())) {
                            result.add(child);
                        }
                    }
                }
            }
        } else {
            FileHandle assetsRoot = resolveAssetsRoot();
            // resolveAssetsRoot signals "not found" with an empty or "." path; in that case the
            // nested lookup is skipped.
            if (!assetsRoot.path().isEmpty() && !assetsRoot.path().equals(".")) {
                FileHandle nestedInternalScenariosDir = files.local(assetsRoot.path() + "/scenarios");
                if (nestedInternalScenariosDir.exists() && nestedInternalScenariosDir.isDirectory()) {
                    FileHandle[] children = nestedInternalScenariosDir.list();
                    if (children != null) {
                        for (FileHandle child : children) {
                            if (child.isDirectory() && uniqueNames.add(child.name())) {
                                result.add(child);
                            }
                        }
                    }
                }
            }

            // Checked even when the assets root was found, so directories whose names were not
            // already taken are added from here too.
            FileHandle externalFallbackDir = files.local("scenarios");
            if (externalFallbackDir.exists() && externalFallbackDir.isDirectory()) {
                FileHandle[] children = externalFallbackDir.list();
                if (children != null) {
                    for (FileHandle child : children) {
                        if (child.isDirectory() && uniqueNames.add(child.name())) {
                            result.add(child);
                        }
                    }
                }
            }
        }

        // Only this source is wrapped in a try block; if it fails, the error is logged and the
        // directories gathered so far are still returned.
        try {
            FileHandle internalScenariosDir = files.internal("scenarios");
            if (internalScenariosDir.exists() && internalScenariosDir.isDirectory()) {
                FileHandle[] children = internalScenariosDir.list();
                if (children != null) {
                    for (FileHandle child : children) {
                        if (child.isDirectory() && uniqueNames.add(child.name())) {
                            result.add(child);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.log("ScenarioFileResolver", "Failed to list internal scenarios (non-critical)", e);
        }

        return result;
    }

    /**
     * Finds a relative scenario file.
     *
     * Uses the external scenario root when it is set; otherwise looks under the
     * resolved assets root and then by the relative path alone. Falls back to
     * files.internal(relPath) when nothing exists.
     *
     * @param relPath path relative to the scenario root
     */
    public static FileHandle findScenario(String relPath) {
        // Never returns null: when no candidate exists, the internal handle is returned anyway, so
        // callers must call exists() to detect a miss.
        if (scenarioRoot != null) {
            // External scenario root
            FileHandle h = files.absolute(scenarioRoot + "/" + relPath);
            // A miss under the external root skips the local paths and goes straight to the
            // internal fallback.
            if (h.exists()) {
                return h;
            }
        } else {
            // Relative to the resolved assets root
            FileHandle assetsRoot = resolveAssetsRoot();
            // Same empty-or-"." test as listScenarios, meaning no assets directory was found.
            if (!assetsRoot.path().isEmpty() && !assetsRoot.path().equals(".")) {
                FileHandle nestedAssetsFile = files.local(assetsRoot.path() + "/" + relPath);
                if (nestedAssetsFile.exists()) {
                    return nestedAssetsFile;
                }
            }

            // Direct lookup by relative path.
            FileHandle assetsFile = files.local(relPath);
            if (assetsFile.exists()) {
                return assetsFile;
            }
        }
        // Fallback lookup
        return files.internal(relPath);
    }

    /** Resolves relPath without checking whether the file exists. */
    public static FileHandle resolveScenario(String relPath) {
        // Same order as findScenario, but without existence checks or the files.internal fallback, so the
        // first candidate path is always returned.
        if (scenarioRoot != null)
            return files.absolute(scenarioRoot + "/" + relPath);
        // Example: if resolveAssetsRoot returns "assets", relPath "a/b.json" resolves to local
        // "assets/a/b.json"; if none is found, to local "a/b.json".
        FileHandle assetsRoot = resolveAssetsRoot();
        if (!assetsRoot.path().isEmpty() && !assetsRoot.path().equals(".")) {
            return files.local(assetsRoot.path() + "/" + relPath);
        }
        return files.local(relPath);
    }

    /** Scale globalX onto surface's scale. */
    public static int scaleX(int globalX) {
        // The int product is divided as a float and then truncated: back buffer 1080, width 720,
        // globalX 5 gives 5400/720 = 7.5, returned as 7.
        return (int) ((graphics.getBackBufferWidth() * globalX) / (float) graphics.getWidth());
    }

    /** Scale globalY onto surface's scale. */
    public static int scaleY(int globalY) {
        // Same arithmetic as scaleX, using heights.
        return (int) ((graphics.getBackBufferHeight() * globalY) / (float) graphics.getHeight());
    }

    /**
     * Extracts a zip into destDir, rejecting entries that would land outside it.
     */
    public static void extractZip(FileHandle zipSrc, FileHandle destDir) throws IOException {
        // Canonicalising resolves symlinks and ".." so the containment test below compares like
        // with like.
        String canonicalDest = new File(destDir.file().getCanonicalPath()).getCanonicalPath();

        // try-with-resources closes the zip stream even when the containment check throws; entries
        // extracted before that point stay on disk.
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipSrc.read()))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String entryName = entry.getName();

                String outPath = new File(destDir.file(), entryName).getCanonicalPath();
                // The added separator stops a sibling such as "/d2/x" from passing as inside "/d";
                // e.g. entry "../x" from destination "/d" resolves to "/x" and throws.
                if (!outPath.startsWith(canonicalDest + File.separator) && !outPath.equals(canonicalDest)) {
                    throw new SecurityException("Blocked Zip Slip path traversal attempt: " + entryName);
                }

                FileHandle out = destDir.child(entryName);

                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created here because an archive may list a file without,
                    // or before, its directory entry.
                    out.parent().mkdirs();
                    // write(false) truncates any existing file with the same name instead of
                    // appending.
                    try (BufferedOutputStream bos = new BufferedOutputStream(out.write(false))) {
                        byte[] buf = new byte[8192];
                        int read;
                        // Reads only the current entry, since the zip stream reports its end
                        // before moving on, and copies it in 8 KB chunks.
                        while ((read = zin.read(buf)) > 0) {
                            bos.write(buf, 0, read);
                        }
                    }
                }
                zin.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Zip creation
    // ---------------------------------------------------------------------------

    public static void addToZip(FileHandle dir, String prefix, ZipOutputStream zout) throws IOException {
        // Recursively writes dir's contents with names starting with prefix. Directories get an
        // entry ending in "/" and are walked with that as the new prefix, so prefix "" and file
        // a/b.txt give "a/" then "a/b.txt". dir itself gets no entry, and the caller owns and
        // closes zout.
        FileHandle[] children = dir.list();
        // A directory that cannot be listed is skipped silently.
        if (children == null)
            return;
        // One buffer is reused for every file at this level; each recursive call allocates its
        // own.
        byte[] buf = new byte[8192];
        for (FileHandle child : children) {
            String entryPath = prefix + child.name();
            if (child.isDirectory()) {
                String entryName = entryPath + "/";
                zout.putNextEntry(new ZipEntry(entryName));
                zout.closeEntry();
                addToZip(child, entryPath + "/", zout);
            } else {
                zout.putNextEntry(new ZipEntry(entryPath));
                try (BufferedInputStream bis = new BufferedInputStream(child.read())) {
                    int read;
                    while ((read = bis.read(buf)) > 0) {
                        zout.write(buf, 0, read);
                    }
                }
                zout.closeEntry();
            }
        }
    }

    /**
     * Returns the current wall-clock time in milliseconds.
     */
    public long a() {
        return java.lang.System.currentTimeMillis();
    }

    /**
     * Builds the per-priority configuration and wraps it together with this clock.
     */
    public Object get() {
        // A fresh stateless instance supplies the clock through host::a, so it reports the same
        // time as any other instance.
        ScenarioHost host = new ScenarioHost();
        HashMap<Priority, SchedulerConfig.ConfigValue> map = new HashMap<>();
        {
            Priority defaultPriority = Priority.DEFAULT;
            Set<SchedulerConfig.Flag> hset = Collections.emptySet();
            if (hset == null) {
                throw new NullPointerException("Null flags");
            } else {
                // DEFAULT priority: 30,000 ms between attempts, at most 86,400,000 ms (one day),
                // and no flags.
                map.put(defaultPriority, configValue(30 * 1000L, 24 * 60 * 60 * 1000L, hset));
            }
            Priority highestPriority = Priority.HIGHEST;
            Set<SchedulerConfig.Flag> jobSet = Collections.emptySet();
            if (jobSet == null) {
                throw new NullPointerException("Null flags");
            } else {
                // HIGHEST priority: 1,000 ms between attempts, with the same one-day limit.
                map.put(highestPriority, configValue(1000L, 24 * 60 * 60 * 1000L, jobSet));
            }
            Priority veryLowPriority = Priority.VERY_LOW;
            Set<SchedulerConfig.Flag> hJobSet = Collections.emptySet();
            if (hJobSet == null) {
                throw new NullPointerException("Null flags");
            } else {
                // VERY_LOW is the only priority with a flag; it gets DEVICE_IDLE in an
                // unmodifiable set.
                SchedulerConfig.Flag[] deviceIdle = new SchedulerConfig.Flag[] {
                        SchedulerConfig.Flag.DEVICE_IDLE
                };
                Set<SchedulerConfig.Flag> pJobSet = Collections
                        .unmodifiableSet(new HashSet<SchedulerConfig.Flag>(Arrays.asList(deviceIdle)));
                if (pJobSet == null) {
                    throw new NullPointerException("Null flags");
                } else {
                    // VERY_LOW priority: both the delta and the limit are one day.
                    map.put(veryLowPriority, configValue(24 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, pJobSet));
                }
            }
            // Throws unless the map holds an entry for every Priority constant, so the puts above
            // must cover the whole enum.
            if (map.keySet().size() < Priority.values().length) {
                throw new IllegalStateException("Not all priorities have been configured");
            }
            SchedulerConfig.Builder builder = SchedulerConfig.builder().setClock(host::a);
            // HashMap iteration order is unspecified, so the configs are added in no fixed order;
            // each priority is keyed separately.
            for (java.util.Map.Entry<Priority, SchedulerConfig.ConfigValue> entry : map.entrySet()) {
                builder.addConfig(entry.getKey(), entry.getValue());
            }
            // Returns the built SchedulerConfig, typed as Object.
            return builder.build();
        }
    }

    /** One priority's scheduling: the delay between attempts, the longest allowed delay, and flags. */
    private static SchedulerConfig.ConfigValue configValue(long delta, long maxAllowedDelay, Set<SchedulerConfig.Flag> flags) {
        return SchedulerConfig.ConfigValue.builder().setDelta(delta).setMaxAllowedDelay(maxAllowedDelay).setFlags(flags).build();
    }
}
