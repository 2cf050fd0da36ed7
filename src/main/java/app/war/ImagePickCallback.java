package app.war;

import app.assets.CountryFlagManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class ImagePickCallback implements PlatformFileChooser.FileChooserCallback {
    public final MapEditorScreen screen;
    public ImagePickCallback(MapEditorScreen screen) { this.screen = screen; }
    @Override
    public void onImagePicked(final byte[] imageBytes) {
        // Decoding and flag registration happen inside this posted Runnable, not in the callback
        // itself.
        j0.a_2.h.o(new Runnable() { public void run() {
            try {
                D.m_2 src = new D.m_2(imageBytes, imageBytes.length);
                // Every image is stretched to 256x170 with bilinear filtering, whatever its aspect
                // ratio.
                D.m_2 resized = new D.m_2(256, 170, D.m_2.c_2.RGBA8888);
                resized.I(D.m_2.b_2.BiLinear);
                resized.a.v(src.a, 0, 0, src.a.b, src.a.c, 0, 0, 256, 170);
                // The source is disposed once copied; only the resized copy is kept.
                src.dispose();
                String tag = screen.selectedCountry.tag.toLowerCase();
                // Replacing a flag disposes the previous one, so each tag keeps one live image.
                D.m_2 old = (D.m_2) screen.customFlags.put(tag, resized);
                if (old != null) old.dispose();
                // Register the new flag with the flag manager
                int slot = CountryFlagManager.getInstance().loadCustomFlagFromPixmap(resized);
                // A negative slot skips registration; the flag still stays in customFlags.
                if (slot >= 0) CountryFlagManager.getInstance().registerFlag(slot, screen.selectedCountry.tag);
                screen.modified = true;
                screen.flagLayoutDone = false; // force re-layout
            } catch (Exception e) {
                j0.a_2.h.j("MapEditorScreen", "Error picking image flag", e);
            }
        }});
    }
    @Override public void onCancelled() {}
}
