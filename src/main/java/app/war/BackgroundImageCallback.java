/*
 * Turns image bytes picked through the platform file chooser into a new background layer of the
 * map editor screen it holds. On the render thread the bytes are decoded, stretched onto a new
 * RGBA8888 pixmap, uploaded as a texture, and the layer is appended, selected and the screen
 * marked dirty. Exceptions are logged, not thrown.
 */
package app.war;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import game.country.LanguageManager;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class BackgroundImageCallback implements PlatformFileChooser.FileChooserCallback {

    public BackgroundImageCallback(MapEditorScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onCancelled() {

    }

    @Override
    public void onImagePicked(final byte[] imageData) {
        // decode and add the layer on the render thread
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public final void run() {
                MapEditorScreen e = screen;
                try {
                    // Unreadable bytes make decoding throw, and then no layer is added.
                    final Pixmap decodedBg = new Pixmap(imageData, 0, imageData.length);
                    MapEditorScreen.BackgroundLayer newLayer = new MapEditorScreen.BackgroundLayer();

                    // The new layer always takes the size of layerPixmaps[3], so the picked
                    // image is stretched to it whatever its aspect ratio.
                    int targetW = e.layerPixmaps[3].getWidth();
                    int targetH = e.layerPixmaps[3].getHeight();

                    Pixmap scaled = new Pixmap(targetW, targetH, Pixmap.Format.RGBA8888);
                    // Blending None copies source pixels, alpha included, rather than mixing them
                    // into the transparent target.
                    scaled.setFilter(Pixmap.Filter.BiLinear);scaled.setBlending(Pixmap.Blending.None);

                    scaled.drawPixmap(decodedBg, 0, 0, decodedBg.getWidth(), decodedBg.getHeight(), 0, 0, scaled.getWidth(), scaled.getHeight());

                    decodedBg.dispose();
                    newLayer.pixmap = scaled;
                    newLayer.imageData = new Texture(scaled);
                    // Nearest filtering shows the texture unsmoothed. The name counts layers
                    // before adding, so with two layers the new one is Layer 3.
                    newLayer.imageData.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);newLayer.name = "Layer " + (e.layers.size() + 1);
                    e.layers.add(newLayer);e.selectedLayer = newLayer;e.dirty = true;e.game.showMessage(LanguageManager.getString("editor_map_bg_layer_added"));
                } catch (Exception ex) {Gdx.app.error("MapEditorScreen", "Error loading background image", ex);}
            }
        });
    }
    private final MapEditorScreen screen;
}
