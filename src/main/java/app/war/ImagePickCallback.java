/*
 * Turns an image chosen through the platform file picker into the selected country's custom flag.
 * The bytes are decoded and resized to 256×170, then stored in the screen's custom flag map under
 * the lowercase tag. The flag is registered with the flag manager, and the screen is marked dirty
 * and flagged for re-layout.
 */
package app.war;

import app.assets.CountryFlagManager;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ImagePickCallback implements PlatformFileChooser.FileChooserCallback {
    public final MapEditorScreen screen;
    public ImagePickCallback(MapEditorScreen screen) { this.screen = screen; }
    @Override
    public void onImagePicked(final byte[] imageBytes) {
        // Decoding, storing and registering all run in a runnable posted to the libGDX render
        // thread.
        Gdx.app.postRunnable(new Runnable() { public void run() {
            try {
                Pixmap src = new Pixmap(imageBytes, 0, imageBytes.length);
                Pixmap resized = new Pixmap(256, 170, Pixmap.Format.RGBA8888);
                resized.setFilter(Pixmap.Filter.BiLinear);
                // The whole source image is stretched to 256×170 without keeping its aspect ratio.
                resized.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, 256, 170);
                src.dispose();
                String tag = screen.selectedCountry.tag.toLowerCase();
                // A flag previously stored under the same tag is disposed once it has been
                // replaced; the new pixmap stays in the map.
                Pixmap old = (Pixmap) screen.customFlags.put(tag, resized);
                if (old != null) old.dispose();
                // Register the new flag with the flag manager
                int slot = CountryFlagManager.getInstance().loadCustomFlagFromPixmap(resized);
                // A negative slot means the manager took no flag, and then the tag is not
                // registered.
                if (slot >= 0) CountryFlagManager.getInstance().registerFlag(slot, screen.selectedCountry.tag);
                screen.dirty = true;
                screen.flagLayoutDone = false; // force re-layout
            } catch (Exception e) {
                Gdx.app.error("MapEditorScreen", "Error picking image flag", e);
            }
        }});
    }
    @Override public void onCancelled() {}
}
