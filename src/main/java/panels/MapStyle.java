package panels;

/**
 * How the game screen draws the country overlay on the map: the opacity of the borders and of the
 * country fill, the border width in pixels, the fill pattern (0 = solid) and whether country names
 * are drawn. The game screen sets it up in buildPanels and keeps it as GameScreen.mapStyle.
 */
public class MapStyle {
    public float borderAlpha = 0.5f;
    public float fillAlpha = 0.45f;
    public int borderWidth = 1;
    public int pattern = 0;
    public boolean showLabels = false;
}
