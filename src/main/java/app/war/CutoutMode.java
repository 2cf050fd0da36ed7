/*
 * Static helpers that choose how an Android window is laid out around a display cutout: extended
 * into short-edge cutouts, into every cutout, or left at the platform default. Each helper only
 * writes the layoutInDisplayCutoutMode field of the attributes object it is given.
 */
package app.war;

import android.view.WindowManager;

/**
 * Sets the display cutout mode on window attributes.
 *
 * @see android.view.WindowManager.LayoutParams
 */
public final class CutoutMode {

    public static void setShortEdgesCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void setAlwaysCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    public static void setDefaultCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
    }
}
