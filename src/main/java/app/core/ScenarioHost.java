package app.core;

import D.f_2;

import H0.n_2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.backends.android.s_2;
import com.badlogic.gdx.backends.android.t_2;
import com.badlogic.gdx.backends.android.w_2;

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

import x.d_2;

/**
 * Centralized resolver for scenario files/folders.
 *
 * Android-only by design:
 * - external scenario root is injected explicitly;
 * - APK assets are used as a fallback only when the external root is not configured.
 */
public final class ScenarioHost implements R.b_2, Y.a_2 {
    /**
     * When null, lookups use the assets root and Local paths instead; when set, only paths under
     * this root plus the internal "scenarios" folder are searched.
     */
    public static String scenarioRoot = null;
    public ScenarioHost() {
        
    }
    public static t_2 files;
    public static Context appContext;
    
    public static w_2 input;
    
    public static f_2 gl, gl20;
    public static D.g_2 glExt;
    public static s_2 audio;

    public static Boolean systemFlagB;

    public static com.badlogic.gdx.backends.android.b_2 log;

    public static AndroidGraphics graphics;

    public static Boolean isWatch;

    public static Boolean isCnGoogle;

    public static n_2 constructorWrapper;

    public static Boolean flagF;

    public static Boolean flagG;

    /**
     * Turns both reflection failures into K.c_2 carrying the class name, so callers handle a
     * single checked exception.
     */
    public static n_2 getDeclaredConstructorWrapper(Class clazz, Class... paramTypes) throws K.c_2 {
        try {
            return new n_2(clazz.getDeclaredConstructor(paramTypes));
        } catch (SecurityException e) {
            throw new K.c_2("Security violation while getting constructor for class: " + clazz.getName(), e);
        } catch (NoSuchMethodException e) {
            throw new K.c_2("Constructor not found for class: " + clazz.getName(), e);
        }
    }

    /**
     * Tries "assets", then "../assets"; each must exist and be a directory. Otherwise returns an
     * empty Local path, which callers detect by t() being empty or ".".
     */
    public static C.a_2 resolveAssetsRoot() {
        g_2 assetFolder = new g_2(null, "assets", d_2.a_2.Local);
        if (assetFolder.i() && assetFolder.k()) {
            return assetFolder;
        }

        g_2 parentAssetFolder = new g_2(null, "../assets", d_2.a_2.Local);
        if (parentAssetFolder.i() && parentAssetFolder.k()) {
            return parentAssetFolder;
        }

        return new g_2(null, "", d_2.a_2.Local);
    }

    /** Sets the scissor area, scaling it to the back buffer when its size differs from the logical size. */
    public static void setScissor(int x, int y, int width, int height) {
        // Equal sizes mean a one-to-one mapping, so the rectangle is passed unchanged and no
        // rounding occurs.
        if (graphics.getWidth() == graphics.getBackBufferWidth()
                && graphics.getHeight() == graphics.getBackBufferHeight()) {
            gl.glScissor(x, y, width, height);
        } else {
            gl.glScissor(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        }
    }

    /** True for a watch below API 24, or for a device with the "cn.google" feature outside API 26-29. */
    public static boolean isWatchDevice(Context context) {
        // Both feature lookups are cached in static fields on the first call, so later calls reuse
        // that answer whatever context they pass; the SDK checks run on every call.
        PackageManager pm = context.getPackageManager();
        if (isWatch == null) {
            isWatch = pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        if (isWatch && Build.VERSION.SDK_INT < 24) {
            return true;
        }

        if (isCnGoogle == null) {
            isCnGoogle = context.getPackageManager().hasSystemFeature("cn.google");
        }

        if (isCnGoogle && (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 30)) {
            return true;
        }

        return false;
    }

    /**
     * Collects directories only, deduplicated by folder name, so the first source to supply a name
     * shadows later ones. Order: external root, or nested assets then Local "scenarios"; internal
     * storage last.
     */
    public static ArrayList<C.a_2> listScenarios() {
        ArrayList<C.a_2> result = new ArrayList<>();
        HashSet<String> uniqueNames = new HashSet<>();

        if (scenarioRoot != null) {
            g_2 externalScenariosDir = files.a(scenarioRoot + "/scenarios");
            if (externalScenariosDir.i() && externalScenariosDir.k()) {
                C.a_2[] children = externalScenariosDir.m();
                if (children != null) {
                    for (C.a_2 child : children) {
                        if (child.k() && uniqueNames.add(child.a.getName())) {
                            result.add(child);
                        }
                    }
                }
            }
        } else {
            C.a_2 assetsRoot = resolveAssetsRoot();
            // Skipped for the empty fallback root, so only an assets folder that was actually
            // found is searched.
            if (!assetsRoot.t().isEmpty() && !assetsRoot.t().equals(".")) {
                g_2 nestedInternalScenariosDir = files.d(assetsRoot.t() + "/scenarios");
                if (nestedInternalScenariosDir.i() && nestedInternalScenariosDir.k()) {
                    C.a_2[] children = nestedInternalScenariosDir.m();
                    if (children != null) {
                        for (C.a_2 child : children) {
                            if (child.k() && uniqueNames.add(child.a.getName())) {
                                result.add(child);
                            }
                        }
                    }
                }
            }

            g_2 externalFallbackDir = new g_2(null, "scenarios", d_2.a_2.Local);
            if (externalFallbackDir.i() && externalFallbackDir.k()) {
                C.a_2[] children = externalFallbackDir.m();
                if (children != null) {
                    for (C.a_2 child : children) {
                        if (child.k() && uniqueNames.add(child.a.getName())) {
                            result.add(child);
                        }
                    }
                }
            }
        }

        // Only the internal listing is guarded; a failure here is logged and the entries already
        // collected are still returned.
        try {
            g_2 internalScenariosDir = new g_2(files.c, "scenarios", d_2.a_2.Internal);
            if (internalScenariosDir.i() && internalScenariosDir.k()) {
                C.a_2[] children = internalScenariosDir.m();
                if (children != null) {
                    for (C.a_2 child : children) {
                        if (child.k() && uniqueNames.add(child.a.getName())) {
                            result.add(child);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.n("ScenarioFileResolver", "Failed to list internal scenarios (non-critical)", e);
        }

        return result;
    }

    /**
     * Finds a relative scenario file.
     *
     * Uses the external scenario root when it is set; otherwise looks under the
     * resolved assets root and then by the relative path alone. Falls back to
     * files.c(relPath) when nothing exists.
     *
     * @param relPath path relative to the scenario root
     */
    public static C.a_2 findScenario(String relPath) {
        if (scenarioRoot != null) {
            // External scenario root
            g_2 h = files.a(scenarioRoot + "/" + relPath);
            if (h.i()) {
                return h;
            }
        } else {
            // Relative to the resolved assets root
            C.a_2 assetsRoot = resolveAssetsRoot();
            if (!assetsRoot.t().isEmpty() && !assetsRoot.t().equals(".")) {
                g_2 nestedAssetsFile = files.d(assetsRoot.t() + "/" + relPath);
                if (nestedAssetsFile.i()) {
                    return nestedAssetsFile;
                }
            }

            // Direct lookup by relative path.
            g_2 assetsFile = files.d(relPath);
            if (assetsFile.i()) {
                return assetsFile;
            }
        }
        // Fallback lookup
        return files.c(relPath);
    }

    /** Resolves relPath without checking whether the file exists. */
    public static C.a_2 resolveScenario(String relPath) {
        // Same order as findScenario, but without existence checks or the files.c fallback, so the
        // first candidate path is always returned.
        if (scenarioRoot != null)
            return files.a(scenarioRoot + "/" + relPath);
        C.a_2 assetsRoot = resolveAssetsRoot();
        if (!assetsRoot.t().isEmpty() && !assetsRoot.t().equals(".")) {
            return files.d(assetsRoot.t() + "/" + relPath);
        }
        return files.d(relPath);
    }

    /** Scale globalX onto surface's scale. */
    public static int scaleX(int globalX) {
        // Float division, truncated toward zero. Example: back buffer 1440, logical width 960, x
        // 101 gives 145440 / 960 = 151.5, so 151.
        return (int) ((graphics.getBackBufferWidth() * globalX) / (float) graphics.getWidth());
    }

    /** Scale globalY onto surface's scale. */
    public static int scaleY(int globalY) {
        return (int) ((graphics.getBackBufferHeight() * globalY) / (float) graphics.getHeight());
    }

    /**
     * Extracts a zip into destDir, rejecting entries that would land outside it.
     */
    public static void extractZip(C.a_2 zipSrc, C.a_2 destDir) throws IOException {
        // Canonical form resolves ".." and symlinks, so the prefix test below compares real
        // locations.
        String canonicalDest = new File(destDir.j().getCanonicalPath()).getCanonicalPath();

        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipSrc.u()))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String entryName = entry.getName();

                String outPath = new File(destDir.j(), entryName).getCanonicalPath();
                // Appending the separator stops a sibling such as "dest2" from passing as inside
                // "dest". One bad entry aborts the whole extraction; files written before it stay.
                if (!outPath.startsWith(canonicalDest + File.separator) && !outPath.equals(canonicalDest)) {
                    throw new SecurityException("Blocked Zip Slip path traversal attempt: " + entryName);
                }

                C.a_2 out = destDir.a(entryName);

                if (entry.isDirectory()) {
                    out.p();
                } else {
                    // Parent created first because an archive need not list directory entries
                    // before their files.
                    out.s().p();
                    try (BufferedOutputStream bos = new BufferedOutputStream(out.z())) {
                        byte[] buf = new byte[8192];
                        int read;
                        // ZipInputStream reads only the current entry, returning -1 at its end.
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

    public static void addToZip(C.a_2 dir, String prefix, ZipOutputStream zout) throws IOException {
        // Recursive; prefix must be empty or end with "/". Directories get their own entry ending
        // in "/", so empty ones survive. A null listing adds nothing.
        C.a_2[] children = dir.m();
        if (children == null)
            return;
        byte[] buf = new byte[8192];
        for (C.a_2 child : children) {
            String entryPath = prefix + child.a.getName();
            if (child.k()) {
                String entryName = entryPath + "/";
                zout.putNextEntry(new ZipEntry(entryName));
                zout.closeEntry();
                addToZip(child, entryPath + "/", zout);
            } else {
                zout.putNextEntry(new ZipEntry(entryPath));
                try (BufferedInputStream bis = new BufferedInputStream(child.u())) {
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
    @Override
    public long a() {
        // Wall-clock time can jump when the device clock changes; it is not monotonic.
        return java.lang.System.currentTimeMillis();
    }

    /**
     * Builds the per-priority configuration and wraps it together with this clock.
     */
    @Override
    public Object get() {
        // Times are in milliseconds: 30 * 1000 is 30 s, 1000 is 1 s, 24 * 60 * 60 * 1000 is
        // 86,400,000, one day. Only VERY_LOW carries a flag, DEVICE_IDLE.
        ScenarioHost host = new ScenarioHost();
        HashMap map = new HashMap<>();
        {
            M.b_2 defaultPriority = M.b_2.DEFAULT;
            Set<V.d_2.b_2> hset = Collections.emptySet();
            if (hset == null) {
                throw new NullPointerException("Null flags");
            } else {
                map.put(defaultPriority, new V.b_2(30 * 1000L, 24 * 60 * 60 * 1000L, hset));
            }
            M.b_2 highestPriority = M.b_2.HIGHEST;
            Set<V.d_2.b_2> jobSet = Collections.emptySet();
            if (jobSet == null) {
                throw new NullPointerException("Null flags");
            } else {
                map.put(highestPriority, new V.b_2(1000L, 24 * 60 * 60 * 1000L, jobSet));
            }
            M.b_2 veryLowPriority = M.b_2.VERY_LOW;
            Set<V.d_2.b_2> hJobSet = Collections.emptySet();
            if (hJobSet == null) {
                throw new NullPointerException("Null flags");
            } else {
                V.d_2.b_2[] deviceIdle = new V.d_2.b_2[] {
                        V.d_2.b_2.DEVICE_IDLE
                };
                Set<V.d_2.b_2> pJobSet = Collections
                        .unmodifiableSet(new HashSet<V.d_2.b_2>(Arrays.asList(deviceIdle)));
                if (pJobSet == null) {
                    throw new NullPointerException("Null flags");
                } else {
                    map.put(veryLowPriority, new V.b_2(24 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, pJobSet));
                }
            }
            // Every M.b_2 constant needs an entry; adding a constant without a map entry makes
            // this throw.
            if (map.keySet().size() < M.b_2.values().length) {
                throw new IllegalStateException("Not all priorities have been configured");
            }
            new HashMap<>();

            return new V.a_2(host, map);
        }
    }
}
