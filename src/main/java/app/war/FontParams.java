/*
 * A FreeType font parameter type that adds nothing to its libGDX parent.
 */
package app.war;

public final class FontParams extends com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter {
}
