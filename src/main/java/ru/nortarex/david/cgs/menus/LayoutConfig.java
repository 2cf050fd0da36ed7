package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.ui.MenuTab;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.war.WarManager;
import app.war.Ui;
import game.country.Country;
import game.country.GameManager;
import game.country.Technology;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The war-building column at the left edge, shown on the military tab: one square button per
 * building the player can place (fortification, air defence, missile silo, each once its
 * technology is researched) and the two tools (show buildings on the map, brush placement). The
 * game's input processor hit-tests the buttons with the same geometry ({@link #buttons()},
 * {@link #buttonSize}, {@link #buttonGap}, {@link #padding}, {@link #columnWidth},
 * {@link #columnSpacing}); the tapped building becomes {@link #selectedAction}. The column slides
 * in from the left edge when it is shown.
 */
public class LayoutConfig {
    /** The buttons of the column: the buildings, then the two tools. */
    public enum BuildingType {
        FORTIFICATION,
        AIR_DEFENSE,
        MISSILE_SILO,
        TOGGLE_BUILDINGS,
        BRUSH_MODE;

        /** A building to place, as opposed to a tool. */
        public boolean isBuilding() {
            return this == FORTIFICATION || this == AIR_DEFENSE || this == MISSILE_SILO;
        }

        /**
         * The country may place this building: the same technologies as the AI uses (the
         * fortification's gating tech; radar or precision weapons for air defence; the reactor's
         * gating tech or precision weapons for silos). Tools are always offered.
         */
        public boolean isUnlocked(Country country) {
            if (!isBuilding()) return true;
            if (country == null) return false;
            switch (this) {
                case FORTIFICATION: {
                    String tech = Technology.getGatingTech("FORTIFICATION");
                    return tech == null || country.hasTech(tech);
                }
                case AIR_DEFENSE:
                    return country.hasTech("tech_radar") || country.hasTech("tech_precision_guided");
                default: {
                    String tech = Technology.getGatingTech("NUCLEAR_REACTOR");
                    return (tech != null && country.hasTech(tech)) || country.hasTech("tech_precision_guided");
                }
            }
        }

        public int icon() {
            switch (this) {
                case FORTIFICATION: return GameImages.buildingFortification;
                case AIR_DEFENSE: return GameImages.decoShield;
                case MISSILE_SILO: return GameImages.materialRocket;
                case TOGGLE_BUILDINGS: return GameImages.menuVisibility;
                default: return GameImages.cursorWhite;
            }
        }
    }

    /** The column last created: the static lists read its filter. */
    public static LayoutConfig instance;

    /** When set, the only building offered (null: all that are unlocked). */
    public BuildingType filter;
    /** Draw a title above the column. */
    public boolean showTitle = true;
    /** Draw a line under the column telling whether the player is at war. */
    public boolean showPeaceRow = true;
    /** Draw a divider between the buildings and the tools. */
    public boolean showGroupRow = true;

    // Geometry in pixels.
    public int buttonSize = Ui.dp(48);
    /** Gap between two buttons. */
    public int buttonGap = Ui.dp(7);
    /** Padding above the first and below the last button. */
    public int padding = Ui.dp(7);
    /** Width of the column. */
    public int columnWidth = Ui.dp(62);
    /** Left edge of the column. */
    public int columnSpacing = Ui.dp(8);

    /** The column is shown (the military tab is open and a player country exists). */
    public boolean visible;
    /** The column takes taps: shown and not sliding. */
    public boolean enabled;
    /** The slide in or out is running. */
    public boolean animating;
    /** The column is fully in. */
    public boolean open;
    /** 0 = out of the screen, 1 = in. */
    public float openProgress;

    /** The building placed by map taps, or null. */
    public BuildingType selectedAction;
    /** Brush placement: dragging over the map keeps placing (the map does not pan). */
    public boolean brushMode;
    /** Show the placed buildings on the map. */
    public boolean showBuildings = true;

    public LayoutConfig() {
        instance = this;
    }

    /** The buttons of the column in order, for the player country and the column's filter. */
    public static ArrayList<BuildingType> slots() {
        GameManager gm = GameManager.getInstance();
        Country country = gm != null ? (Country) gm.playerCountry : null;
        BuildingType only = instance != null ? instance.filter : null;
        ArrayList<BuildingType> list = new ArrayList<>();
        for (BuildingType type : BuildingType.values()) {
            if (type.isBuilding() && only != null && type != only) continue;
            if (type.isUnlocked(country)) list.add(type);
        }
        return list;
    }

    /** Same as {@link #slots()}: the name the input processor uses. */
    public static List<BuildingType> buttons() {
        return slots();
    }

    /** Height of the column for the current buttons. */
    public final int totalHeight() {
        int n = slots().size();
        return n * buttonSize + padding * 2 + Math.max(0, n - 1) * buttonGap;
    }

    /** Top of the column: centred on the screen height. */
    public final int top() {
        return Ui.screenHeight / 2 - totalHeight() / 2;
    }

    /** How far the column is pushed out to the left by the slide. */
    public final int slideOffset() {
        float t = openProgress - 1f;
        float eased = t * t * t + 1f;
        return (int) ((columnSpacing + columnWidth) * (1f - eased));
    }

    /** The point is on the column (as it is drawn now). */
    public boolean contains(int x, int y) {
        if (!visible) return false;
        int left = columnSpacing - slideOffset();
        int top = top();
        return x >= left && x <= left + columnWidth && y >= top && y <= top + totalHeight();
    }

    /** Shows the column on the military tab and runs the slide; the selection is cleared when it hides. */
    public void update(float delta) {
        MenuScreen menu = MenuScreen.activeInstance;
        GameManager gm = GameManager.getInstance();
        boolean show = menu != null && menu.visible && menu.currentTab == MenuTab.eMILITARY
                && gm != null && gm.playerCountry != null;
        visible = show || openProgress > 0f;
        float target = show ? 1f : 0f;
        // The slide takes a quarter of a second either way.
        if (openProgress < target) openProgress = Math.min(target, openProgress + delta * 4f);
        else if (openProgress > target) openProgress = Math.max(target, openProgress - delta * 4f);
        animating = openProgress != target;
        open = openProgress >= 1f;
        enabled = visible && !animating;
        if (!show && openProgress <= 0f) {
            visible = false;
            selectedAction = null;
        }
        if (selectedAction != null && !slots().contains(selectedAction)) selectedAction = null;
    }

    public void draw(SpriteBatch batch) {
        if (!visible) return;
        ArrayList<BuildingType> buttons = slots();
        int shift = slideOffset();
        int x = columnSpacing - shift;
        int top = top();
        int height = totalHeight();
        Ui.drawBox(x, top, columnWidth, height, Ui.dp(2), MenuScreen.barTop, MenuScreen.barBorder, batch);
        if (showTitle) {
            String title = MenuScreen.text("warbuild_title", "Build");
            Ui.glyphLayout.setText(Ui.font, title);
            Ui.drawText(batch, title, x + columnWidth / 2f - Ui.glyphLayout.width / 2f, top - Ui.glyphLayout.height - Ui.dp(6), MenuScreen.labelColor);
        }
        for (int i = 0; i < buttons.size(); i++) {
            BuildingType type = buttons.get(i);
            int bx = LayoutUtil.centerRowX(columnWidth, buttonSize, 2, columnSpacing) - shift;
            int by = MathUtil.rowY(buttonSize, buttonGap, i, top + padding);
            boolean on = type == selectedAction || (type == BuildingType.TOGGLE_BUILDINGS && showBuildings)
                    || (type == BuildingType.BRUSH_MODE && brushMode);
            Ui.drawBox(bx, by, buttonSize, buttonSize, Ui.dp(on ? 3 : 1), on ? MenuScreen.activeFillColor : MenuScreen.inactiveFillColor,
                    on ? Color.WHITE : MenuScreen.barBorder, batch);
            int inset = Ui.dp(8);
            batch.setColor(Color.WHITE);
            ImageManager.getImage(type.icon()).drawScaled(batch, bx + inset, by + inset, buttonSize - inset * 2, buttonSize - inset * 2);
            if (showGroupRow && type.isBuilding() && i + 1 < buttons.size() && !buttons.get(i + 1).isBuilding()) {
                Ui.drawBox(x + Ui.dp(6), by + buttonSize + buttonGap / 2, columnWidth - Ui.dp(12), Math.max(1, Ui.dp(1)), 0, MenuScreen.barBorder, MenuScreen.barBorder, batch);
            }
        }
        if (showPeaceRow) {
            GameManager gm = GameManager.getInstance();
            boolean atWar = gm != null && atWar(gm.world);
            String line = atWar ? MenuScreen.text("warbuild_at_war", "War") : MenuScreen.text("warbuild_at_peace", "Peace");
            Ui.glyphLayout.setText(Ui.font, line);
            Ui.drawText(batch, line, x + columnWidth / 2f - Ui.glyphLayout.width / 2f, top + height + Ui.dp(6), MenuScreen.labelColor);
        }
        batch.setColor(Color.WHITE);
    }

    /** The player's nation (the world's selected one) is a side of some war. */
    public static boolean atWar(WarManager world) {
        if (world == null) return false;
        for (WarManager.War war : world.wars) {
            if (war.from != null && war.to != null && (war.from.id == world.selected || war.to.id == world.selected)) return true;
        }
        return false;
    }
}
