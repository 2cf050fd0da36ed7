package app.war;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.Game;
import app.audio.MenuStack;
import app.core.ScenarioHost;
import app.ui.AllianceMenu;
import app.ui.EpidemicEndPanel;
import app.ui.EventDialog;
import app.ui.FormablesPanel;
import app.ui.MissionResultDialog;
import app.ui.PauseMenuScreen;
import app.ui.PeaceConferencePanel;
import app.ui.ReleasePanel;
import app.ui.UiWidget;
import app.ui.UltimatumDialog;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import gfx.ImageData;
import gfx.MathUtil;
import render.DebugRenderer;
import geom.CameraPosition;
import geom.Point2;
import geom.Point22;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.menus.MenuScreen;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import viewport.MapViewport;
import screen.BaseScreen;

// Map screen: paint-mode cell selection, the paint panel, the on-screen stick and tooltip texts.
public final class GameScreen extends BaseScreen {
    public WarManager mapData;
    public AllianceMenu allianceMenu;
    public EpidemicEndPanel epidemicEndPanel;
    public Game game;
    public EventDialog eventDialog;
    public FormablesPanel formablesPanel;
    public MissionResultDialog missionResultDialog;
    public GameContext gameContext;
    public com.badlogic.gdx.graphics.g2d.j_2 batch;
    public PauseMenuScreen pauseMenu;
    public PeaceConferencePanel peaceConferencePanel;
    public ReleasePanel releasePanel;
    public MapViewport viewport;
    public MenuStack menuStack;
    public MenuScreen menuScreen;
    public UltimatumDialog ultimatumDialog;
    public DebugRenderer fontAtlas;
    public boolean dirty = false;
    /**
     * Brush radius in grid cells.
     */
    public int brushSize = 15;
    public String brushMode = "brush";
    public String drawMode = "none";
    // Packed (x, y) cells selected in paint mode
    public final HashSet selectedCountries = new HashSet<>();
    public int hoverIndex = -1;
    public int selectedId = -1;
    public String diplomacyMode = "";
    public boolean dragging = false;
    public float dragStartX = 0;
    public float dragStartY = 0;
    public float touchX = 0;
    public float touchY = 0;
    public final float cellSize;
    public final Point2 cameraTarget;
    public final CameraPosition bounds;
    public final Point22 cursorPosition;
    public final float[] vertexBuffer;
    public boolean hasPreview;



/**
 * Tier table for indices 0..9. Any other index returns -1, which callers must test for.
 */
public static int getCapacity(int index) {
    return switch (index) {
        case 0 -> 25;
        case 1 -> 75;
        case 2 -> 150;
        case 3 -> 250;
        case 4 -> 375;
        case 5 -> 625;
        case 6 -> 1000;
        case 7 -> 1500;
        case 8 -> 2000;
        case 9 -> 2500;
        default -> -1;
    };
}

/**
 * Each tier's duration is 1.2 times its capacity, for example 25 → 30 and 2500 → 3000.
 */
public static int getDuration(int index) {
    return switch (index) {
        case 0 -> 30;
        case 1 -> 90;
        case 2 -> 180;
        case 3 -> 300;
        case 4 -> 450;
        case 5 -> 750;
        case 6 -> 1200;
        case 7 -> 1800;
        case 8 -> 2400;
        case 9 -> 3000;
        default -> -1;
    };
}

/**
 * Each tier's price is 0.4 times its capacity, for example 25 → 10 and 2500 → 1000.
 */
public static int getPrice(int index) {
    return switch (index) {
        case 0 -> 10;
        case 1 -> 30;
        case 2 -> 60;
        case 3 -> 100;
        case 4 -> 150;
        case 5 -> 250;
        case 6 -> 400;
        case 7 -> 600;
        case 8 -> 800;
        case 9 -> 1000;
        default -> -1;
    };
}

/**
 * x goes into the high 32 bits and y is masked to the low 32, so a negative y cannot sign-extend
 * over x. For example, packCoords(3, -1) is 0x00000003FFFFFFFF.
 */
public static long packCoords(int x, int y) {
    return ((long) x << 32) | (y & 0xFFFFFFFFL);
}

// Five floats per vertex: x, y, packed color, u, v
public static void writeVertex(float[] buffer, int index, float x, float y, float color, float u, float v) {
    int offset = index * 5;
    buffer[offset] = x;
    buffer[offset + 1] = y;
    buffer[offset + 2] = color;
    buffer[offset + 3] = u;
    buffer[offset + 4] = v;
}

/**
 * The arithmetic shift keeps the sign, so a negative x survives the round trip through packCoords.
 */
public static int unpackX(long packed) {
    return (int) (packed >> 32);
}

/**
 * The int cast keeps only the low 32 bits, which gives back a negative y. For example,
 * 0x00000003FFFFFFFF unpacks to -1.
 */
public static int unpackY(long packed) {
    return (int) (packed & 0xFFFFFFFFL);
}

/**
 * Adds or removes the grid cells under a circular brush that belong to the hovered region. It
 * returns without effect while the map data or either grid is missing. The base grid must have at
 * least one row, and the owner grid must be at least as large, because both are indexed [y][x].
 */
public static void applyBrush(GameScreen screen, int screenX, int screenY) {
    WarManager cs = screen.mapData;
    if (cs == null || cs.baseGrid == null || cs.ownerGrid2 == null) return;
    Point22 center = screen.drawPaintLayer(screenX, screenY);
    int cx = (int) center.x;
    // The grid counts rows from the opposite edge to the paint layer, so y is flipped against the
    // map height.
    int cy = (int) (screen.bounds.height - center.y);
    int effectiveBrush = screen.brushSize;
    int effectiveRadiusSq = effectiveBrush * effectiveBrush;
    int[][] base = cs.baseGrid;
    int[][] owner = cs.ownerGrid2;
    int H = base.length, W = base[0].length;
    boolean isDraw = "draw".equals(screen.drawMode);
    boolean isRelease = "release".equals(screen.diplomacyMode);
    boolean releaseBase = isRelease && cs.countries.containsKey(screen.selectedId);
    // Clamps the brush's bounding box to the grid. A centre more than one brush width outside the
    // grid leaves start above end, so the loops run zero times.
    int startX = Math.max(0, cx - effectiveBrush);
    int endX = Math.min(W - 1, cx + effectiveBrush);
    int startY = Math.max(0, cy - effectiveBrush);
    int endY = Math.min(H - 1, cy + effectiveBrush);
    for (int py = startY; py <= endY; py++) {
        for (int px = startX; px <= endX; px++) {
            int dx = px - cx, dy = py - cy;
            // Squared distances skip the square root. At the default size of 15 the box is 31 by
            // 31 cells, and only cells with dx² + dy² ≤ 225 count.
            if (dx * dx + dy * dy > effectiveRadiusSq) continue;
            // In release mode a cell matches on its owner. When selectedId is a known country, the
            // cell's base must also equal it. In every other mode only the base grid is compared
            // with hoverIndex.
            boolean match = isRelease
                ? owner[py][px] == screen.hoverIndex && (!releaseBase || base[py][px] == screen.selectedId)
                : base[py][px] == screen.hoverIndex;
            if (match) {
                long packed = packCoords(px, py);
                HashSet sel = screen.selectedCountries;
                // Any drawMode other than "draw" removes matching cells, not only "erase". Set
                // semantics make repeated passes idempotent.
                if (isDraw) sel.add(packed);
                else sel.remove(packed);
            }
        }
    }
}

/**
 * Only these four panels are checked, and a null panel counts as closed.
 */
public static boolean isAnyPanelOpen(GameScreen screen) {
    UiWidget formables = screen.formablesPanel;
    UiWidget ultimatum = screen.ultimatumDialog;
    UiWidget alliance = screen.allianceMenu;
    UiWidget event = screen.eventDialog;
    return (formables != null && formables.visible)
        || (ultimatum != null && ultimatum.visible)
        || (alliance != null && alliance.visible)
        || (event != null && event.visible);
}

/**
 * "{0}" placeholders are filled by plain string replacement, and "[I:n] " embeds an icon. The
 * healthy branch ends without a trailing newline.
 */
public static String buildEpidemicTooltip(Country c) {
    StringBuilder sb = new StringBuilder();
    sb.append(c.getLocalizedName());
    sb.append("\n");
    if (c.hasEpidemic) {
        sb.append("[I:").append(GameImages.statSkull).append("] ").append(LanguageManager.getString("epidemic_infected")).append("\n");
        sb.append(LanguageManager.getString("epidemic_days_left").replace("{0}", String.valueOf(c.epidemicTicksLeft))).append("\n");
        sb.append(LanguageManager.getString("epidemic_severity").replace("{0}", String.valueOf(c.epidemicSeverity)));
    } else {
        sb.append(LanguageManager.getString("epidemic_healthy"));
    }
    return sb.toString();
}

public final void drawOutline(com.badlogic.gdx.graphics.g2d.j_2 batch) {
    ImageData tex = ImageManager.getImage(0).texture;
    if (tex == null) return;
    tex.setFilter(3, 3);
    float w = bounds.width, h = bounds.height;
    // Returns before any vertices are written, so no degenerate border is drawn for an empty map.
    if (w <= 0 || h <= 0) return;
    // Border width is 1.5% of the larger side, clamped to 24..64. For example, a 2000 by 1000 map
    // gives 30, so uScale is 2000 / 240 ≈ 8.33.
    float tuSize = Math.max(24.0F, Math.min(64.0F, Math.max(w, h) * 0.015F));
    float z = Color.WHITE.toFloatBits();
    // The border texture repeats once every eight border widths along each edge
    float uScale = w / (8.0F * tuSize), vScale = h / (8.0F * tuSize);
    // Each edge is a four-vertex quad reaching tuSize outward, with corners mitred to the outer
    // corner points. v is 1 on the map edge and 0 on the outer edge. Each quad is 4 × 5 = 20
    // floats, so vertexBuffer needs at least 20 floats.
    writeVertex(vertexBuffer, 0, -tuSize, -tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 1, 0, 0, z, 0, 1);
    writeVertex(vertexBuffer, 2, w, 0, z, uScale, 1);
    writeVertex(vertexBuffer, 3, w + tuSize, -tuSize, z, uScale, 0);
    batch.x(tex, vertexBuffer, 20);
    writeVertex(vertexBuffer, 0, 0, h, z, 0, 1);
    writeVertex(vertexBuffer, 1, -tuSize, h + tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 2, w + tuSize, h + tuSize, z, uScale, 0);
    writeVertex(vertexBuffer, 3, w, h, z, uScale, 1);
    batch.x(tex, vertexBuffer, 20);
    writeVertex(vertexBuffer, 0, -tuSize, -tuSize, z, 0, 0);
    writeVertex(vertexBuffer, 1, -tuSize, h + tuSize, z, vScale, 0);
    writeVertex(vertexBuffer, 2, 0, h, z, vScale, 1);
    writeVertex(vertexBuffer, 3, 0, 0, z, 0, 1);
    batch.x(tex, vertexBuffer, 20);
    writeVertex(vertexBuffer, 0, w, 0, z, 0, 1);
    writeVertex(vertexBuffer, 1, w, h, z, vScale, 1);
    writeVertex(vertexBuffer, 2, w + tuSize, h + tuSize, z, vScale, 0);
    writeVertex(vertexBuffer, 3, w + tuSize, -tuSize, z, 0, 0);
    batch.x(tex, vertexBuffer, 20);
}

public final void drawPaintPanel(com.badlogic.gdx.graphics.g2d.j_2 batch) {
    // The panel is drawn only while dirty is set.
    if (!dirty) {
        return;
    }
    int W = ScreenMetrics.dp(620), H = ScreenMetrics.dp(200);
    int x = (ScreenMetrics.screenWidth - W) / 2;
    int y = ScreenMetrics.screenHeight - H - ScreenMetrics.dp(20);
    ScreenMetrics.drawPanel(batch, x, y, W, H);
    ScreenMetrics.fillRect(batch, x + ScreenMetrics.dp(4), y + ScreenMetrics.dp(4), W - ScreenMetrics.dp(8), ScreenMetrics.dp(36), ScreenMetrics.darkColor);
    // The title key depends on diplomacyMode, so each mode needs its own "paint_title_" string.
    String title = LanguageManager.getString("paint_title_" + diplomacyMode).toUpperCase();
    ScreenMetrics.drawTitle(batch, title, x + W / 2, y + ScreenMetrics.dp(22), Color.WHITE);
    CellInfo cs = mapData != null ? mapData.getNation(hoverIndex) : null;
    // Falls back to 1 when there is no hovered nation or its cell count is 0, which avoids
    // dividing by zero. For example, 150 of 600 cells shows "25.0".
    int total = cs != null && cs.cellCount > 0 ? cs.cellCount : 1;
    int selCount = selectedCountries.size();
    float pct = (float) selCount / total * 100;
    // Locale.US keeps the decimal point a dot whatever the device locale is.
    String pctStr = String.format(Locale.US, "%.1f", pct);
    String info = LanguageManager.getString("paint_selected_info")
        .replace("{0}", pctStr)
        .replace("{1}", String.valueOf(selCount));
    ScreenMetrics.drawCenteredText(batch, info, x + W / 2, y + ScreenMetrics.dp(56), ScreenMetrics.darkColor);
    int btnH = ScreenMetrics.dp(36), btnY = y + ScreenMetrics.dp(80);
    int bDrawW = ScreenMetrics.dp(96), bEraseW = ScreenMetrics.dp(96), bBrushW = ScreenMetrics.dp(96), bFillW = ScreenMetrics.dp(96);
    int bMinusW = ScreenMetrics.dp(32), bValW = ScreenMetrics.dp(36), bPlusW = ScreenMetrics.dp(32);
    int g1 = ScreenMetrics.dp(10), g2 = ScreenMetrics.dp(24), g3 = ScreenMetrics.dp(10), g4 = ScreenMetrics.dp(24), g5 = ScreenMetrics.dp(6), g6 = ScreenMetrics.dp(6);
    // The widths sum to 564dp, so the row is centred with a 28dp margin on each side of the 620dp
    // panel.
    int totalW = bDrawW + g1 + bEraseW + g2 + bBrushW + g3 + bFillW + g4 + bMinusW + g5 + bValW + g6 + bPlusW;
    int row1Start = x + (W - totalW) / 2;
    int dX = row1Start;
    int eX = dX + bDrawW + g1;
    int bX = eX + bEraseW + g2;
    int fX = bX + bBrushW + g3;
    int mX = fX + bFillW + g4;
    int vX = mX + bMinusW + g5;
    int pX = vX + bValW + g6;
    Color dSel = ScreenMetrics.accentColor, dHint = new Color(0.25f, 0.55f, 0.9f, 1), dOff = new Color(0.75f, 0.7f, 0.63f, 1);
    boolean isPan = "none".equals(drawMode);
    ScreenMetrics.drawButton(dX, btnY, bDrawW, btnH, ScreenMetrics.dp(2), "draw".equals(drawMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_draw"), dX + bDrawW / 2, btnY + btnH / 2, "draw".equals(drawMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(eX, btnY, bEraseW, btnH, ScreenMetrics.dp(2), "erase".equals(drawMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_erase"), eX + bEraseW / 2, btnY + btnH / 2, "erase".equals(drawMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(bX, btnY, bBrushW, btnH, ScreenMetrics.dp(2), "brush".equals(brushMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_brush"), bX + bBrushW / 2, btnY + btnH / 2, "brush".equals(brushMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(fX, btnY, bFillW, btnH, ScreenMetrics.dp(2), "fill".equals(brushMode) ? dSel : dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_bucket"), fX + bFillW / 2, btnY + btnH / 2, "fill".equals(brushMode) ? Color.WHITE : ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(mX, btnY, bMinusW, btnH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, "-", mX + bMinusW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(vX, btnY, bValW, btnH, ScreenMetrics.dp(2), ScreenMetrics.fieldColor, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, String.valueOf(brushSize), vX + bValW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(pX, btnY, bPlusW, btnH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, "+", pX + bPlusW / 2, btnY + btnH / 2, ScreenMetrics.darkColor);
    if (isPan) {
        ScreenMetrics.drawCenteredText(batch, MathUtil.appendLocalized("paint_hint_pan", new StringBuilder("\u2190\u2191\u2192\u2193 ")), x + W / 2, btnY + btnH + ScreenMetrics.dp(6), dHint);
    }
    int bW = ScreenMetrics.dp(130), gb = ScreenMetrics.dp(18), rowY2 = y + ScreenMetrics.dp(132), aH = ScreenMetrics.dp(44);
    // Four 130dp buttons and three 18dp gaps make 574dp, centred in the panel.
    int aSX = x + (W - (3 * gb + 4 * bW)) / 2, clX = aSX + bW + gb, conX = clX + bW + gb, canX = conX + bW + gb;
    ScreenMetrics.drawButton(aSX, rowY2, bW, aH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_select_all"), aSX + bW / 2, rowY2 + aH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(clX, rowY2, bW, aH, ScreenMetrics.dp(2), dOff, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_clear"), clX + bW / 2, rowY2 + aH / 2, ScreenMetrics.darkColor);
    ScreenMetrics.drawButton(conX, rowY2, bW, aH, ScreenMetrics.dp(2), ScreenMetrics.confirmColor, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_confirm"), conX + bW / 2, rowY2 + aH / 2, Color.WHITE);
    ScreenMetrics.drawButton(canX, rowY2, bW, aH, ScreenMetrics.dp(2), dSel, ScreenMetrics.darkColor, batch);
    ScreenMetrics.drawCenteredText(batch, LanguageManager.getString("paint_cancel"), canX + bW / 2, rowY2 + aH / 2, Color.WHITE);
}

public final void drawBrushCursor() {
    int szBase = ScreenMetrics.dp(52), szKnob = ScreenMetrics.dp(20);
    float bX = ScreenMetrics.screenWidth - szBase - ScreenMetrics.dp(24), bY = ScreenMetrics.screenHeight - szBase - ScreenMetrics.dp(24), kX = 0, kY = 0;
    if (dragging) {
        kX = touchX - dragStartX;
        kY = touchY - dragStartY;
        // Clamps the knob so it stays inside the base: the offset is capped at szBase - szKnob,
        // which is 32dp. For example, a drag of (60, 80) with magnitude 100 becomes (19.2, 25.6).
        float mag = (float) Math.sqrt(kX * kX + kY * kY), maxOff = szBase - szKnob;
        if (mag > maxOff) {
            kX = kX / mag * maxOff;
            kY = kY / mag * maxOff;
        }
    }
    float cX = bX + kX, cY = bY + kY;
    Matrix4 proj = new Matrix4();
    proj.g(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    // Flip the y axis so the origin is at the top of the screen
    proj.a[5] = -2.0f / ScreenMetrics.screenHeight;
    // With the scale above, y = 0 maps to +1 (top) and y = screenHeight maps to -1.
    proj.a[13] = 1.0f;
    fontAtlas.projectionMatrix.e(proj);
    fontAtlas.matrixDirty = true;
    // Blending is on for both passes so the alpha values in the colours take effect, and it is
    // switched off again at the end.
    ScenarioHost.gl.glEnable(3042);
    ScenarioHost.gl.glBlendFunc(770, 771);
    fontAtlas.begin(3);
    fontAtlas.setColor(0.08f, 0.1f, 0.16f, 0.7f);
    fontAtlas.circle(bX, bY, 40, szBase);
    fontAtlas.setColor(dragging ? 0.5f : 0.35f, dragging ? 0.68f : 0.5f, dragging ? 1 : 0.8f, 0.9f);
    fontAtlas.circle(cX, cY, 32, szKnob);
    fontAtlas.end();
    fontAtlas.begin(2);
    fontAtlas.setColor(0.4f, 0.6f, 1, 0.8f);
    fontAtlas.circle(bX, bY, 40, szBase);
    fontAtlas.setColor(0.65f, 0.82f, 1, 0.9f);
    fontAtlas.circle(cX, cY, 32, szKnob);
    fontAtlas.setColor(0.4f, 0.6f, 1, 0.3f);
    float ch = szBase * 0.6f;
    fontAtlas.line(bX - ch, bY, bX + ch, bY);
    fontAtlas.line(bX, bY - ch, bX, bY + ch);
    fontAtlas.end();
    ScenarioHost.gl.glDisable(3042);
}

public static final class ResourceIncome implements Comparable {
        public final String label;
        public final int icon;
        public final long amount;

        public ResourceIncome(int icon, String label, long amount) {
            this.label = label;
            this.icon = icon;
            this.amount = amount;
        }

@Override
    public final int compareTo(Object other) {
            // Compares other against this, so sorting puts the largest amount first.
            return Long.compare(((ResourceIncome) other).amount, this.amount);
        }
    }

public static String buildGrowthTooltip(Country c) {
        String name = c.getLocalizedName();
        // The int cast truncates, so a modifier of 1.257 shows as 125%.
        int growthPct = (int)(c.getGrowthModifier() * 100);
        String growthLabel = LanguageManager.getString("growth_modifier");
        String growthDesc = LanguageManager.getString("growth_modifier_desc");
        return name + "\n"
                     + "[I:" + GameImages.iconMap + "] " + growthLabel + ": " + growthPct + "%\n"
                     + growthDesc;
}

public static String buildProductionTooltip(Country c) {
        java.util.ArrayList<ResourceIncome> incomes = new java.util.ArrayList<>();
        // The long cast truncates each product toward zero.
        incomes.add(new ResourceIncome(GameImages.iconIron, LanguageManager.getString("res_iron"), (long)(c.getIronIncome() * c.getTerrainResourceMul("iron"))));
        incomes.add(new ResourceIncome(GameImages.iconCoal, LanguageManager.getString("res_coal"), (long)(c.getCoalIncome() * c.getTerrainResourceMul("coal"))));
        incomes.add(new ResourceIncome(GameImages.iconOil, LanguageManager.getString("res_oil"), (long)(c.getOilIncome() * c.getTerrainResourceMul("oil"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_wood"), (long)(c.getTimberIncome() * c.getTerrainResourceMul("wood"))));
        incomes.add(new ResourceIncome(GameImages.iconRubber, LanguageManager.getString("res_rubber"), (long)(c.getRubberIncome() * c.getTerrainResourceMul("rubber"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_aluminum"), (long)(c.getAluminumIncome() * c.getTerrainResourceMul("aluminum"))));
        incomes.add(new ResourceIncome(GameImages.resourceUranium, LanguageManager.getString("res_uranium"), (long)(c.getUraniumIncome() * c.getTerrainResourceMul("uranium"))));
        incomes.add(new ResourceIncome(GameImages.resourceGeneric, LanguageManager.getString("res_copper"), (long)(c.getCopperIncome() * c.getTerrainResourceMul("copper"))));
        // The sort is stable, so equal amounts keep the order they were added in, starting with
        // iron.
        Collections.sort(incomes);
        
        StringBuilder sb = new StringBuilder();
        sb.append(c.getLocalizedName()).append("\n");
        sb.append(LanguageManager.getString("top_production")).append(":\n");
        
        int shown = 0;
        for (ResourceIncome inc : incomes) {
            // Only the first entry may be zero or negative. Because the list is sorted in
            // descending order, this shows the top three positive incomes, or just the single
            // largest when none is positive.
            if (inc.amount <= 0 && shown > 0) continue;
            sb.append("[I:").append(inc.icon).append("] ").append(inc.label).append(": +").append(ScreenMetrics.formatNumber(inc.amount));
            shown++;
            // A two-space separator follows each of the first two entries, so fewer than three
            // entries leave it trailing.
            if (shown < 3) sb.append("  ");
            if (shown >= 3) break;
        }
        return sb.toString();
    }

/**
 * In a multiplayer session the action is only queued through the manager and not applied here.
 * Otherwise it is handled at once. gameContext must be set before this is called.
 */
public final void performAction(InputAction action) {
        MultiplayerManager mm = gameContext.multiplayerManager;
        if (mm != null && mm.isMultiplayer()) {
            mm.enqueueAction(action);
        } else {
            GameManager.getInstance().actionHandler.handle(action);
        }
    }

}
