package app.assets;

import MathUtil.ImageData;

import com.badlogic.gdx.graphics.g2d.j_2;

public final class ImageEntry {
    public ImageData texture;
    public final int width;
    public final int height;

    /**
     * imageType is used as both filters, and wrap is 2 on both axes. Width and height are captured
     * once here and do not follow a later texture change.
     */
    public ImageEntry(ImageData texture, int imageType) {
        this.texture = texture;
        texture.setFilter(imageType, imageType);
        this.texture.setWrap(2, 2);
        this.width = texture.data.getWidth();
        this.height = texture.data.getHeight();
    }

    public final void draw(j_2 batch, float x, float y, float width, float height, boolean flip) {
        batch.v(this.texture, x, y, 0.0F, 0.0F, width, height, 0.0F, this.width, this.height, flip);
    }

    /**
     * Always passes true for flip.
     */
    public final void drawScaled(j_2 batch, int x, int y, int width, int height) {
        batch.v(this.texture, (float) x, (float) y, 0.0F, 0.0F, width, height, 0.0F, this.width, this.height, true);
    }

    public final int getHeight() {
        return this.height;
    }

    public final ImageData getTexture() {
        return this.texture;
    }

    public final int getWidth() {
        return this.width;
    }
}
