package widgets;

import app.widget.TextureActor;

/**
 * Image of the in-game panels: a TextureActor showing the image with id textureIndex, scaled to
 * fit its box.
 */
public class Icon extends TextureActor {
    public Icon(int x, int y, int width, int height, int textureIndex) {
        super(x, y, width, height, textureIndex);
    }
}
