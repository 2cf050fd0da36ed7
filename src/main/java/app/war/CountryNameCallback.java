/*
 * Adds a country to the map editor from a name typed into a text dialog. The text becomes a
 * lowercase tag, and a colour not used by any listed country is picked at random. The new country
 * is then selected with the brush tool. Empty or already-used tags are dropped silently.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;

import app.colorpicker.TextInputDialog;

public final class CountryNameCallback implements TextInputDialog.Callback {

    @Override
    public void onConfirm(String text) {
        // Only letters, digits and underscores survive, so " New Land! " becomes "newland". The
        // tag check below ignores case.
        String s = text.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase();
        if (s.isEmpty()) return;
        for (MapEditorScreen.Country ce : screen.countries)
            if (ce.tag.equalsIgnoreCase(s)) return;
        MapEditorScreen.Country nc = new MapEditorScreen.Country();nc.tag = s;nc.name = s.toUpperCase();nc.government = "PRESIDENTIAL_REPUBLIC";
        // pick a random color not used by another country; fall back to gray
        String hex = "#FFFFFF";
        for (int attempt = 0; attempt < 100; attempt++) {
            int r = MathUtils.random(10, 245), g = MathUtils.random(10, 245), b = MathUtils.random(10, 245);
            String candidate = String.format("#%02X%02X%02X", r, g, b);
            if (candidate.equalsIgnoreCase("#FFFFFF") || candidate.equalsIgnoreCase("#000000")) continue;
            boolean dup = false;
            for (MapEditorScreen.Country ce : screen.countries)
                if (ce.color.equalsIgnoreCase(candidate)) {
                    dup = true;
                    break;
                }
            if (dup) continue;hex = candidate;break;
        }
        // If all 100 tries collided, hex is still #FFFFFF and grey is used, even if another
        // country already has it.
        if (hex.equalsIgnoreCase("#FFFFFF")) hex = "#808080";
        nc.color = hex;screen.countries.add(nc);screen.selectedCountry = nc;screen.focusedCountry = nc;screen.tool = MapEditorScreen.EditTool.BRUSH;try {
            screen.selectedColor = Color.valueOf(nc.color.replace("#", ""));
        } catch (Exception ex) {screen.selectedColor = new Color(Color.WHITE);}
        // One row more than the countries is counted. With 10 countries, rows of 40, gaps of 4 and
        // a list 300 high, maxScroll is 11*44-300 = 184.
        int totalItems = screen.countries.size() + 1;
        screen.maxScroll = Math.max(0, totalItems * (screen.rowHeight + screen.rowGap) - screen.listHeight);
        screen.dirty = true;
    }

    @Override
    public final void onCancel() {

    }

    private final MapEditorScreen screen;

    public CountryNameCallback(MapEditorScreen screen) {
        this.screen = screen;
    }
}
