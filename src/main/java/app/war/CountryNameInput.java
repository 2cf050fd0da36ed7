/*
 * Turns the text typed in the name dialog into a new editor country that uses the colour picked
 * earlier. The text is reduced to a tag and rejected if empty or already used. Otherwise the
 * country is added and selected, the list's scroll range is recomputed and the screen is marked
 * dirty.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import com.badlogic.gdx.graphics.Color;
import game.country.LanguageManager;

public final class CountryNameInput implements TextInputDialog.Callback {
    public final CountryCreateCallback callback;
    public final String color;
    public CountryNameInput(CountryCreateCallback callback, String color) {
        this.callback = callback;
        this.color = color;
    }
    @Override
    public void onConfirm(String raw) {
        // Characters other than ASCII letters, digits and underscore are dropped before
        // lowercasing; for example ' Ab-c 1 ' becomes 'abc1'.
        String tag = raw.replaceAll("[^a-zA-Z0-9_]", "").trim().toLowerCase();
        if (tag.isEmpty()) return;
        // Check if name exists
        for (MapEditorScreen.Country c : callback.handler.screen.countries) {
            if (c.tag.equalsIgnoreCase(tag)) {
                callback.handler.screen.toast.show(String.format(LanguageManager.getString("editor_map_country_exists"), tag.toUpperCase()));
                return;
            }
        }
        // Create country
        MapEditorScreen.Country nc = new MapEditorScreen.Country();
        nc.tag = tag;
        nc.name = tag.toUpperCase();
        nc.government = "PRESIDENTIAL_REPUBLIC";
        nc.color = color;
        callback.handler.screen.countries.add(nc);
        callback.handler.screen.selectedCountry = nc;
        // If the stored colour does not parse, the selection falls back to white so it always
        // holds a colour.
        try { callback.handler.screen.selectedColor = Color.valueOf(nc.color.replace("#", "")); }
        catch (Exception e) { callback.handler.screen.selectedColor = new Color(Color.WHITE); }
        // The count includes the country just added plus one extra row. With rowHeight 40, rowGap
        // 10 and 3 countries this gives 4 rows, so the content height is 200, and maxScroll is 200
        // minus listHeight, never below 0.
        int _wrapN = ( callback.handler.screen.countries.size() + 1);
        int _wrapContentW = (callback.handler.screen.rowHeight + callback.handler.screen.rowGap) * _wrapN;
        callback.handler.screen.maxScroll = Math.max(0, _wrapContentW -callback.handler.screen.listHeight);
        callback.handler.screen.dirty = true;
        callback.handler.screen.toast.show(String.format(LanguageManager.getString("editor_map_country_created"), tag.toUpperCase(), color));
    }
    @Override
    public void onCancel() {}
}
