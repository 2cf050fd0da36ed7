/*
 * Wraps a texture together with its pixel size and draws the whole image into a rectangle through
 * a SpriteBatch, scaled to the requested size and optionally flipped vertically.
 */
package app.assets;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class ImageEntry {
    /**
     * Not final because ImageManager.releaseImage disposes the texture and sets this field to
     * null.
     */
    public Texture texture;
    public final int width;
    public final int height;

    /**
     * imageType 1 selects Nearest and 2 selects Linear, indexing TextureFilter values from 1, and
     * replaces any filter set earlier. Edges are clamped, and width and height record the source
     * size used as the draw region.
     */
    public ImageEntry(Texture texture, int imageType) {
        this.texture = texture;
        texture.setFilter(Texture.TextureFilter.values()[imageType - 1], Texture.TextureFilter.values()[imageType - 1]);
        this.texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        this.width = texture.getTextureData().getWidth();
        this.height = texture.getTextureData().getHeight();
    }

    /**
     * Origin 0, scale 1 and no rotation; the source region is the full image, stretched to width
     * by height.
     */
    public final void draw(SpriteBatch batch, float x, float y, float width, float height, boolean flip) {
        batch.draw(this.texture, x, y, 0.0F, 0.0F, width, height, 1.0F, 1.0F, 0.0F, 0, 0, this.width, this.height, false, flip);
    }

    /**
     * Float form of drawScaled: draws the whole image into the rectangle, flipped vertically so it
     * stands upright under the y-down projections of the UI.
     */
    public final void draw(SpriteBatch batch, float x, float y, float width, float height) {
        draw(batch, x, y, width, height, true);
    }

    /**
     * Integer-position twin of the five-argument draw, always flipped vertically.
     */
    public final void drawScaled(SpriteBatch batch, int x, int y, int width, int height) {
        batch.draw(this.texture, (float) x, (float) y, 0.0F, 0.0F, width, height, 1.0F, 1.0F, 0.0F, 0, 0, this.width, this.height, false, true);
    }

    public final int getHeight() {
        return this.height;
    }

    public final Texture getTexture() {
        return this.texture;
    }

    public final int getWidth() {
        return this.width;
    }
}
