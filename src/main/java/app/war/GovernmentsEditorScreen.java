/*
 * Runs a full-screen editor that draws a scrollable list of government forms over a cross-fading
 * background. Each form can expand into a panel of min/max sliders for taxes, military spending
 * and conscription, plus colour, icon, reset and delete buttons. Hover, press, selection and
 * scroll state live in public fields that render reads every frame, and the input listener
 * installed in show is given this instance. updateLayout, getRowY, getRowAt, hitTestButton and
 * setSliderFromX repeat the same row heights and control offsets that render draws with, so a
 * geometry change in one must be mirrored in the others. resize stores the new size, rebuilds the
 * projection and then relayouts.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.Dialog;
import app.colorpicker.TextInputDialog;
import com.badlogic.gdx.graphics.GL20;
import app.util.MathUtil;
import app.core.ScenarioHost;
import com.badlogic.gdx.ScreenAdapter;
import app.layout.ButtonLayout;
import app.util.GlClear;
import app.util.LayoutUtil;
import game.country.FormCatalog;
import game.country.GameSettings;
import game.country.GovernmentForm;
import game.country.LanguageManager;

import java.util.ArrayList;

/**
 * Keeps all editor state in public fields so that code holding this instance, such as the listener
 * created in show, can change what the next render call draws.
 */
public final class GovernmentsEditorScreen extends ScreenAdapter {

    public GameContext gameState;
    public SpriteBatch batch;
    /**
     * Replaced by a new matrix on each updateProjection call; render hands it to the batch at the
     * start of every frame.
     */
    public Matrix4 projectionMatrix;

    /**
     * The three layers are advanced near the start of render and drawn after the save and back
     * buttons, so they cover the list, and the dialog in turn covers them.
     */
    public TextInputDialog backgroundLayer;
    public ConfirmDialog foregroundLayer;
    public ColorPickerDialog effectsLayer;

    public ScenarioData profile;
    public FormCatalog governmentCatalog;
    /**
     * The forms being edited; selectedIndex, hoveredRow, pressedRow and selectedGovernment are
     * indices into this list.
     */
    public ArrayList<GovernmentForm> governments;

    /**
     * Cleared to at the start of each frame, before the background images are drawn.
     */
    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.1f, 1f);
    public static final Color BUTTON_COLOR = Color.valueOf("2c6fa5ff");
    public static final Color BUTTON_HOVER_COLOR = Color.valueOf("3a86c4ff");
    /**
     * Used for the restore button and the reset and delete buttons in an expanded row; being final
     * without an initializer, it has to be assigned in the static block below.
     */
    public static final Color DANGER_COLOR;
    public static final Color DANGER_HOVER_COLOR;

    static {
        Color.valueOf("845e3bff");
        Color.valueOf("a0744cff");
        Color.valueOf("2b823eff");
        Color.valueOf("38a34fff");
        Color.valueOf("b26b23ff");
        Color.valueOf("cd7f2eff");
        DANGER_COLOR = Color.valueOf("a03b3bff");
        DANGER_HOVER_COLOR = Color.valueOf("c04c4cff");
        Color.valueOf("1e5631ff");
        Color.valueOf("287041ff");
    }

    /**
     * Layout is in screen pixels with y growing downward from the top edge, matching the flipped
     * projection; updateLayout writes all of these.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    /**
     * The list viewport: rows are scrolled inside it and clipped to it with a scissor rectangle in
     * render.
     */
    public int listX, listY, listWidth, listHeight;
    /**
     * Collapsed height, expanded height for the row at selectedIndex, and the gap between rows;
     * getRowY, getRowAt and updateLayout all sum row heights by this same rule.
     */
    public int rowHeight, selectedRowHeight, rowGap;
    public int addButtonX, addButtonY, addButtonWidth, addButtonHeight;
    /**
     * Hovered selects the hover colour; pressed passes a nonzero offset to both drawButton and the
     * label-centering call so the label shifts with the button.
     */
    public boolean addHovered, addPressed;
    public int restoreButtonX, restoreButtonY, restoreButtonWidth, restoreButtonHeight;
    public boolean restoreHovered, restorePressed;
    public int saveButtonX, saveButtonY, saveButtonWidth, saveButtonHeight;
    public boolean saveHovered, savePressed;
    public int backButtonX, backButtonY, backButtonWidth, backButtonHeight;
    public boolean backHovered, backPressed;

    /**
     * The row drawn expanded; a value that matches no index leaves every row collapsed, because
     * render compares each index against it.
     */
    public int selectedIndex;
    /**
     * Highlighting needs both the row and the slot to match; slots use hitTestButton's numbers:
     * 0-5 for the slider buttons, 6 reset, 7 colour, 8 icon, 9 delete.
     */
    public int hoveredRow;
    public int hoveredSlot;
    public int pressedRow;
    public int pressedSlot;

    /**
     * How far the list content is shifted up, in pixels; updateLayout and the inertial step in
     * render keep it within 0 to maxScroll.
     */
    public float scrollOffset;
    /**
     * Content height minus viewport height, floored at 0; updateLayout sets it.
     */
    public float maxScroll;
    public boolean isDragging;
    /**
     * Pixels per second for the fling; render applies it only while isDragging is false and its
     * magnitude exceeds 0.1.
     */
    public float scrollVelocity;
    public float dragOffset;
    public int touchedRow;
    public int touchStartY;
    public float lastTouchY;
    /**
     * The form setSliderFromX edits; it is checked against the list bounds there because it is not
     * tied to selectedIndex.
     */
    public int selectedGovernment;
    /**
     * 0/1 are the tax min/max, 2/3 military spending, 4/5 conscription; setSliderFromX and
     * getSliderValue use this numbering, which also matches hitTestButton slots 0-5.
     */
    public int sliderKind;
    /**
     * Where the press that started the current slider drag landed (x), and the slider's value at
     * that moment. The input listener records both when a handle is grabbed.
     */
    public int unusedInt;
    public float unusedFloat;

    /**
     * In seconds: each background frame shows for DISPLAY_DURATION, then the next one fades in
     * over TRANSITION_DURATION.
     */
    private static final float TRANSITION_DURATION = 1.5f;
    private static final float DISPLAY_DURATION = 8.0f;
    public float frameTimer;
    public float flipTimer;
    public boolean flipping;
    /**
     * Indices into backgroundFrames for the image shown and the one fading in.
     */
    public int currentFrame;
    public int nextFrame;

    /**
     * Image ids for ImageManager.getImage; render takes a modulo of its length and indexes it, so
     * it must not be empty.
     */
    public int[] backgroundFrames;

    /**
     * While active, render draws it last and recomputes its box, option and cancel geometry every
     * frame, storing the results on the dialog object itself.
     */
    public Dialog dialog;

    /**
     * Builds a 2D orthographic projection for the window, then overwrites the y scale and
     * translation. With h = 720, M11 = -2/720 and M13 = 1, so y = 0 maps to clip 1 (top) and y =
     * 720 maps to -1 (bottom).
     */
    public void updateProjection() {
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        Matrix4 matrix = projectionMatrix = new Matrix4();
        matrix.setToOrtho2D(0, 0, w, (float) h);
        // Flip the y axis so that y grows downwards from the top edge.
        float[] values = projectionMatrix.val;
        values[Matrix4.M11] = -2f / h;
        values[Matrix4.M13] = 1f;
    }

    @Override
    public void show() {
        // Layout runs before the listener is installed, so rectangles exist before any input is
        // hit-tested against them.
        updateLayout();
        ScenarioHost.input.setInputProcessor(new GovernmentsInputListener(this));
    }

    @Override
    public void render(float delta) {
        GlClear.clear(BACKGROUND_COLOR);

        // frameTimer keeps counting through a fade and is reset only when the fade ends, so a full
        // cycle is 8 + 1.5 = 9.5 seconds.
        frameTimer += delta;
        if (flipping) {
            flipTimer += delta;
            if (flipTimer >= TRANSITION_DURATION) {
                flipping = false;
                currentFrame = nextFrame;
                frameTimer = 0;
            }
        } else if (frameTimer >= DISPLAY_DURATION) {
            flipping = true;
            flipTimer = 0;
            // Wraps to the first frame: with 3 frames, frame 2 is followed by frame 0.
            nextFrame = (currentFrame + 1) % backgroundFrames.length;
        }

        backgroundLayer.update(delta);
        foregroundLayer.update(delta);
        effectsLayer.updateTimers(delta);
        // elapsed drives the dialog's fade-in and only advances while the dialog is active.
        if (dialog.active) {
            dialog.elapsed += delta;
        }

        // Inertial scrolling after a fling.
        if (!isDragging && Math.abs(scrollVelocity) > 0.1f) {
            // Velocity is in pixels per second, so multiplying by delta gives this frame's
            // movement.
            scrollOffset += scrollVelocity * delta;
            // Pinning at either end does not zero the velocity; it keeps decaying until it drops
            // below 0.1.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            // The exp(-6 * delta) factor depends only on elapsed time, not frame rate: at 60 fps
            // it is about 0.905 per frame, and after one second 1000 px/s has fallen to about 2.5
            // px/s.
            scrollVelocity = (float) (Math.exp(delta * -6.0f) * scrollVelocity);
        }

        SpriteBatch b = batch;
        b.setProjectionMatrix(projectionMatrix);
        b.begin();

        // Fade progress from 0 to 1; for example, flipTimer 0.75 gives alpha 0.5.
        float alpha = flipping ? flipTimer / TRANSITION_DURATION : 1f;
        b.setColor(1f, 1f, 1f, 1f);
        // The current frame is drawn opaque and the next one on top with alpha, so the new image
        // fades in over the old one.
        ImageManager.getImage(backgroundFrames[currentFrame]).drawScaled(b, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (flipping) {
            b.setColor(1f, 1f, 1f, alpha);
            ImageManager.getImage(backgroundFrames[nextFrame]).drawScaled(b, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // Resets the tint so the panels and text that follow are not drawn translucent.
        b.setColor(Color.WHITE);

        ScreenMetrics.drawBackground(batch, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, ScreenMetrics.scale(30));

        // These fonts are shared, and the row loop below changes their scales to 0.95 or 1.05.
        // Without this reset, the title would inherit the previous frame's scale.
        ScreenMetrics.titleFont.getData().setScale(1f, 1f);
        ScreenMetrics.smallFont.getData().setScale(1f, 1f);

        // Falls back to a fixed English title when the lookup returns null.
        String title = LanguageManager.getString("editor_governments_title") != null ?
                LanguageManager.getString("editor_governments_title") : "GOVERNMENTS EDITOR";
        ScreenMetrics.glyphLayout.setText(ScreenMetrics.titleFont, title);
        // Vertically centred in the margin above the panel, at half of panelY.
        ScreenMetrics.drawTitle(b, title, ScreenMetrics.screenWidth / 2, panelY / 2, Color.WHITE);

        ScreenMetrics.drawPanel(b, panelX, panelY, panelWidth, panelHeight);

        boolean hoverAdd = addHovered;
        ScreenMetrics.drawButton(addButtonX, addButtonY, addButtonWidth, addButtonHeight, addPressed ? 1 : 0,
                hoverAdd ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
        String addLabel = LanguageManager.getString("governmentseditorscreen_addtxt");
        ScreenMetrics.drawCenteredText(b, addLabel, ButtonLayout.centered(addButtonWidth, 2, addButtonX, addPressed ? 1 : 0),
                ButtonLayout.centered(addButtonHeight, 2, addButtonY, addPressed ? 1 : 0), Color.WHITE);

        boolean hoverRestore = restoreHovered;
        ScreenMetrics.drawButton(restoreButtonX, restoreButtonY, restoreButtonWidth, restoreButtonHeight, restorePressed ? 1 : 0,
                hoverRestore ? DANGER_HOVER_COLOR : DANGER_COLOR, batch);
        String restoreLabel = LanguageManager.getString("governmentseditorscreen_restoretxt");
        ScreenMetrics.drawCenteredText(b, restoreLabel, ButtonLayout.centered(restoreButtonWidth, 2, restoreButtonX, restorePressed ? 1 : 0),
                ButtonLayout.centered(restoreButtonHeight, 2, restoreButtonY, restorePressed ? 1 : 0), Color.WHITE);

        // Queued sprites must be drawn before the scissor test is enabled, otherwise the buttons
        // above the list would be clipped away.
        b.flush();

        GL20 gl = ScenarioHost.gl;
        // 3089 = GL_SCISSOR_TEST
        gl.glEnable(3089);
        // GL scissor coordinates start at the bottom-left, while the layout grows down from the
        // top. With screenHeight 720, listY 150 and listHeight 400, the scissor y is 720 - 150 -
        // 400 = 170.
        ScenarioHost.setScissor(listX, ScreenMetrics.screenHeight - listY - listHeight, listWidth, listHeight);

        // Screen y of the first row's top after scrolling; getRowY adds the heights of the earlier
        // rows to it.
        int yOff = listY - (int) scrollOffset;

        "RU".equalsIgnoreCase(GameSettings.getInstance().language);
        // Labels are looked up once per frame rather than once per row.
        String taxesLabel = LanguageManager.getString("governmentseditorscreen_lbltaxes");
        String milLabel = LanguageManager.getString("governmentseditorscreen_lblmil");
        String conscrLabel = LanguageManager.getString("governmentseditorscreen_lblconscr");
        String appearanceLabel = LanguageManager.getString("governmentseditorscreen_lblappearance");
        String resetLabel = LanguageManager.getString("governmentseditorscreen_btnresettext");
        String deleteLabel = LanguageManager.getString("governmentseditorscreen_btndeletetext");

        for (int i = 0; i < governments.size(); i++) {
            GovernmentForm g = (GovernmentForm) governments.get(i);
            int y = getRowY(i, yOff);
            int h = (i == selectedIndex ? selectedRowHeight : rowHeight);
            // Rows wholly outside the viewport are skipped; partly visible rows are drawn and
            // trimmed by the scissor.
            if (y + h < listY || y > listY + listHeight) continue;

            boolean isSelected = (i == selectedIndex);
            boolean isHovered = (hoveredRow == i);
            Color bgColor = isHovered ? Color.valueOf("e7decbff") : ScreenMetrics.rowColor;
            ScreenMetrics.drawRect(batch, listX, y, listWidth, h, bgColor);

            // The outline is four strips 2 scaled pixels thick along the row's top, bottom, left
            // and right edges.
            if (isSelected) {
                b.setColor(ScreenMetrics.outlineColor);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX, y, listWidth, ScreenMetrics.scale(2));
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX, y + h - ScreenMetrics.scale(2), listWidth, ScreenMetrics.scale(2));
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX, y, ScreenMetrics.scale(2), h);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + listWidth - ScreenMetrics.scale(2), y, ScreenMetrics.scale(2), h);
                b.setColor(Color.WHITE);
            }

            // This colour is reused below for the swatch on the colour button.
            Color color = g.getFormColor();
            b.setColor(color);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + ScreenMetrics.scale(12), y + ScreenMetrics.scale(18), ScreenMetrics.scale(16), ScreenMetrics.scale(16));
            b.setColor(Color.WHITE);

            ScreenMetrics.bodyFont.getData().setScale(1.05f, 1.05f);
            String name = g.getLocalizedName();
            ScreenMetrics.drawText(b, name, listX + ScreenMetrics.scale(36), y + ScreenMetrics.scale(12), ScreenMetrics.textColor);

            ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
            String desc = g.regime.name() + " / " + g.name();
            ScreenMetrics.drawSmallText(b, desc, listX + ScreenMetrics.scale(36), y + ScreenMetrics.scale(34), Color.GRAY);

            String expand = isSelected ? "-" : "+";
            ScreenMetrics.bodyFont.getData().setScale(1.05f, 1.05f);
            ScreenMetrics.drawText(b, expand, listX + listWidth - ScreenMetrics.scale(28), y + ScreenMetrics.scale(16), ScreenMetrics.textColor);

            if (!isSelected) {
                ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
                // The casts truncate, so 12.7 shows as 12; %% prints a literal percent sign.
                String summary = String.format("Tax: %d-%d%% | Mil: %d-%d%% | Conscr: %d-%d%%",
                        (int) g.minTaxes, (int) g.maxTaxes,
                        (int) g.minMilitarySpending, (int) g.maxMilitarySpending,
                        (int) g.minConscription, (int) g.maxConscription);
                // Placed 220 scaled pixels left of the row's right edge, at the row's vertical
                // middle.
                ScreenMetrics.drawLabel(b, summary, listX + listWidth - ScreenMetrics.scale(220), y + (h / 2), ScreenMetrics.textColor);
            } else {
                b.setColor(Color.LIGHT_GRAY);
                // A divider at the collapsed height separates the header from the expanded
                // controls.
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, listX + ScreenMetrics.scale(10), y + rowHeight, listWidth - ScreenMetrics.scale(20), ScreenMetrics.scale(1));
                b.setColor(Color.WHITE);

                // Control sections sit at 60, 96, 132, 168 and 204 scaled pixels below the row
                // top, 36 apart. hitTestButton repeats these offsets and sizes exactly.
                int btnW = ScreenMetrics.scale(85), btnH = ScreenMetrics.scale(28);
                int col1X = listX + ScreenMetrics.scale(270);
                int col2X = listX + ScreenMetrics.scale(500);

                int sectY = y + ScreenMetrics.scale(60);

                ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
                ScreenMetrics.drawSmallText(b, taxesLabel, listX + ScreenMetrics.scale(24), sectY + ScreenMetrics.scale(6), ScreenMetrics.textColor);
                // Min bars sit at 140 and max bars at 370 scaled pixels in from the list edge,
                // each 120 wide; setSliderFromX maps x positions with the same numbers.
                drawProgressBar(batch, listX + ScreenMetrics.scale(140), sectY, ScreenMetrics.scale(120), g.minTaxes);
                // A press draws the button with offset 2, and the label centre below shifts by the
                // same 2 pixels.
                int minPress = (pressedRow == i && pressedSlot == 0) ? 2 : 0;
                ScreenMetrics.drawButton(col1X, sectY, btnW, btnH, minPress,
                        (hoveredRow == i && hoveredSlot == 0) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.smallFont.getData().setScale(1f, 1f);
                // The label is a localized prefix followed by the value as an integer and a
                // percent sign.
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_min")), (int) g.minTaxes, "%"),
                        col1X + btnW / 2 + minPress, sectY + btnH / 2 + minPress, Color.WHITE);
                drawProgressBar(batch, listX + ScreenMetrics.scale(370), sectY, ScreenMetrics.scale(120), g.maxTaxes);
                int maxPress = (pressedRow == i && pressedSlot == 1) ? 2 : 0;
                ScreenMetrics.drawButton(col2X, sectY, btnW, btnH, maxPress,
                        (hoveredRow == i && hoveredSlot == 1) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_max")), (int) g.maxTaxes, "%"),
                        col2X + btnW / 2 + maxPress, sectY + btnH / 2 + maxPress, Color.WHITE);

                sectY = y + ScreenMetrics.scale(96);
                ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
                ScreenMetrics.drawSmallText(b, milLabel, listX + ScreenMetrics.scale(24), sectY + ScreenMetrics.scale(6), ScreenMetrics.textColor);
                drawProgressBar(batch, listX + ScreenMetrics.scale(140), sectY, ScreenMetrics.scale(120), g.minMilitarySpending);
                int minMilPress = (pressedRow == i && pressedSlot == 2) ? 2 : 0;
                ScreenMetrics.drawButton(col1X, sectY, btnW, btnH, minMilPress,
                        (hoveredRow == i && hoveredSlot == 2) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.smallFont.getData().setScale(1f, 1f);
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_min")), (int) g.minMilitarySpending, "%"),
                        col1X + btnW / 2 + minMilPress, sectY + btnH / 2 + minMilPress, Color.WHITE);
                drawProgressBar(batch, listX + ScreenMetrics.scale(370), sectY, ScreenMetrics.scale(120), g.maxMilitarySpending);
                int maxMilPress = (pressedRow == i && pressedSlot == 3) ? 2 : 0;
                ScreenMetrics.drawButton(col2X, sectY, btnW, btnH, maxMilPress,
                        (hoveredRow == i && hoveredSlot == 3) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_max")), (int) g.maxMilitarySpending, "%"),
                        col2X + btnW / 2 + maxMilPress, sectY + btnH / 2 + maxMilPress, Color.WHITE);

                sectY = y + ScreenMetrics.scale(132);
                ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
                ScreenMetrics.drawSmallText(b, conscrLabel, listX + ScreenMetrics.scale(24), sectY + ScreenMetrics.scale(6), ScreenMetrics.textColor);
                drawProgressBar(batch, listX + ScreenMetrics.scale(140), sectY, ScreenMetrics.scale(120), g.minConscription);
                int minConscrPress = (pressedRow == i && pressedSlot == 4) ? 2 : 0;
                ScreenMetrics.drawButton(col1X, sectY, btnW, btnH, minConscrPress,
                        (hoveredRow == i && hoveredSlot == 4) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.smallFont.getData().setScale(1f, 1f);
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_min")), (int) g.minConscription, "%"),
                        col1X + btnW / 2 + minConscrPress, sectY + btnH / 2 + minConscrPress, Color.WHITE);
                drawProgressBar(batch, listX + ScreenMetrics.scale(370), sectY, ScreenMetrics.scale(120), g.maxConscription);
                int maxConscrPress = (pressedRow == i && pressedSlot == 5) ? 2 : 0;
                ScreenMetrics.drawButton(col2X, sectY, btnW, btnH, maxConscrPress,
                        (hoveredRow == i && hoveredSlot == 5) ? BUTTON_HOVER_COLOR : BUTTON_COLOR, batch);
                ScreenMetrics.drawTextCenteredSmall(b, LayoutUtil.concat(new StringBuilder().append(LanguageManager.getString("governmentseditorscreen_max")), (int) g.maxConscription, "%"),
                        col2X + btnW / 2 + maxConscrPress, sectY + btnH / 2 + maxConscrPress, Color.WHITE);

                sectY = y + ScreenMetrics.scale(168);
                ScreenMetrics.smallFont.getData().setScale(0.95f, 0.95f);
                ScreenMetrics.drawSmallText(b, appearanceLabel, listX + ScreenMetrics.scale(24), sectY + ScreenMetrics.scale(6), ScreenMetrics.textColor);

                {
                    int pickerPress = (pressedRow == i && pressedSlot == 7) ? 2 : 0;
                    Color pickerColor = (hoveredRow == i && hoveredSlot == 7) ? BUTTON_HOVER_COLOR : BUTTON_COLOR;
                    int pickerX = listX + ScreenMetrics.scale(140);
                    ScreenMetrics.drawButton(pickerX, sectY, ScreenMetrics.scale(215), btnH, pickerPress, pickerColor, batch);
                    b.setColor(color);
                    // The swatch moves with the press offset so it stays on the button face.
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, MathUtil.scaledOffset(15, pickerX, pickerPress), MathUtil.scaledOffset(7, sectY, pickerPress),
                            ScreenMetrics.scale(14), ScreenMetrics.scale(14));
                    b.setColor(Color.WHITE);
                    // Without a stored hex string, it uses the first six characters of libGDX's
                    // Color.toString, which prints the colour as RRGGBBAA hex.
                    String hex = g.colorHex != null ? g.colorHex : "#" + color.toString().substring(0, 6);
                    ScreenMetrics.smallFont.getData().setScale(1f, 1f);
                    ScreenMetrics.drawSmallText(b, hex, ScreenMetrics.scale(38) + pickerX + pickerPress, MathUtil.scaledOffset(6, sectY, pickerPress), Color.WHITE);
                }

                {
                    int iconF = (pressedRow == i && pressedSlot == 8) ? 2 : 0;
                    Color iconColor = (hoveredRow == i && hoveredSlot == 8) ? BUTTON_HOVER_COLOR : BUTTON_COLOR;
                    int iconX = listX + ScreenMetrics.scale(370);
                    int iconW = ScreenMetrics.scale(215);
                    ScreenMetrics.drawButton(iconX, sectY, iconW, btnH, iconF, iconColor, batch);
                    String iconPrefix = LanguageManager.getString("governmentseditorscreen_icon");
                    String iconText;
                    // A null or empty icon name shows the localized "none" text after the prefix.
                    if (g.iconName != null && !g.iconName.isEmpty()) {
                        iconText = ButtonLayout.builderOf(iconPrefix).append(g.iconName).toString();
                    } else {
                        iconText = MathUtil.appendLocalized("governmentseditorscreen_none", ButtonLayout.builderOf(iconPrefix));
                    }
                    // Shortened to fit the button less 10 scaled pixels of padding.
                    iconText = ScreenMetrics.truncate(ScreenMetrics.smallFont, iconText, iconW - ScreenMetrics.scale(10));
                    ScreenMetrics.drawTextCenteredSmall(b, iconText, ButtonLayout.centered(iconW, 2, iconX, iconF),
                            sectY + btnH / 2 + iconF, Color.WHITE);
                }

                sectY = y + ScreenMetrics.scale(204);
                int resetX_ = listX + ScreenMetrics.scale(140);
                int resetW = ScreenMetrics.scale(215);
                // Reset is slot 6 and delete is slot 9, so the slot numbers do not follow screen
                // order.
                int rf = (pressedRow == i && pressedSlot == 6) ? 2 : 0;
                ScreenMetrics.drawButton(resetX_, sectY, resetW, btnH, rf,
                        (hoveredRow == i && hoveredSlot == 6) ? DANGER_HOVER_COLOR : DANGER_COLOR, batch);
                ScreenMetrics.drawCenteredText(b, resetLabel, ButtonLayout.centered(resetW, 2, resetX_, rf), sectY + btnH / 2 + rf, Color.WHITE);

                int delX_ = listX + ScreenMetrics.scale(370);
                int df = (pressedRow == i && pressedSlot == 9) ? 2 : 0;
                ScreenMetrics.drawButton(delX_, sectY, resetW, btnH, df,
                        (hoveredRow == i && hoveredSlot == 9) ? DANGER_HOVER_COLOR : DANGER_COLOR, batch);
                ScreenMetrics.drawCenteredText(b, deleteLabel, ButtonLayout.centered(resetW, 2, delX_, df), sectY + btnH / 2 + df, Color.WHITE);
            }
        }

        // Flushing before the scissor is disabled makes sure the list sprites are clipped.
        b.flush();
        gl.glDisable(3089);

        // The scrollbar appears only when the content overflows the viewport.
        if (maxScroll > 0) {
            int barW = ScreenMetrics.scale(4);
            int barX = ScreenMetrics.scale(4) + (listX + listWidth);
            // Thumb height is the visible fraction of the content times the track height, with a
            // minimum of 20 scaled pixels. For listHeight 400 and maxScroll 600, that is 400 /
            // 1000 * 400 = 160.
            int barH = Math.max(ScreenMetrics.scale(20), (int) ((float) listHeight / (maxScroll + listHeight) * listHeight));
            // At maxScroll the ratio is 1, so the thumb's bottom meets the track's bottom. At
            // ratio 0.5 with the numbers above, the thumb sits 120 pixels down the track.
            float scrollRatio = scrollOffset / maxScroll;
            ScreenMetrics.fillRect(batch, barX, listY, barW, listHeight, new Color(0, 0, 0, 0.1f));
            ScreenMetrics.fillRect(batch, barX, (int) (scrollRatio * (listHeight - barH) + listY), barW, barH, ScreenMetrics.neutralColor);
        }

        boolean saveH = saveHovered;
        ScreenMetrics.drawButton(saveButtonX, saveButtonY, saveButtonWidth, saveButtonHeight, savePressed ? 2 : 0,
                saveH ? ScreenMetrics.hoverColor : ScreenMetrics.normalColor, batch);
        String saveTxt = LanguageManager.getString("editor_save") != null ? LanguageManager.getString("editor_save") : "SAVE";
        ScreenMetrics.bodyFont.getData().setScale(1f, 1f);
        ScreenMetrics.drawCenteredText(b, saveTxt, ButtonLayout.centered(saveButtonWidth, 2, saveButtonX, savePressed ? 2 : 0),
                ButtonLayout.centered(saveButtonHeight, 2, saveButtonY, savePressed ? 2 : 0), saveH ? Color.WHITE : ScreenMetrics.textColor);

        boolean backH = backHovered;
        ScreenMetrics.drawButton(backButtonX, backButtonY, backButtonWidth, backButtonHeight, backPressed ? 2 : 0,
                backH ? ScreenMetrics.hoverAltColor : ScreenMetrics.neutralColor, batch);
        String backTxt = LanguageManager.getString("editor_back") != null ? LanguageManager.getString("editor_back") : "BACK";
        ScreenMetrics.drawCenteredText(b, backTxt, ButtonLayout.centered(backButtonWidth, 2, backButtonX, backPressed ? 2 : 0),
                ButtonLayout.centered(backButtonHeight, 2, backButtonY, backPressed ? 2 : 0), Color.WHITE);

        // Drawn after the screen's own controls so they appear above them.
        backgroundLayer.render(b);
        foregroundLayer.draw(b);
        effectsLayer.render(b);

        Dialog d = dialog;
        if (d.active) {
            int sw = ScenarioHost.graphics.getWidth();
            int sh = ScenarioHost.graphics.getHeight();
            // The dialog fades in over 0.2 seconds: elapsed 0.1 gives t = 0.5 and a dimming
            // overlay at alpha 0.3, reaching 0.6 at full.
            float t = Math.min(1f, d.elapsed / 0.2f);
            b.setColor(0, 0, 0, t * 0.6f);
            ImageManager.getImage(GameImages.pixel).drawScaled(b, 0, 0, sw, sh);

            // The width is recomputed from the screen every frame before scaling, so the scaled
            // width written back below does not shrink further on each frame.
            d.boxWidth = MathUtil.clampSize(40, sw, ScreenMetrics.scale(500));
            d.rowHeight = ScreenMetrics.scale(45);
            int gap = (int) ScreenMetrics.scale(10);
            int bottomPadding = (int) ScreenMetrics.scale(80);
            // This local shadows the listHeight field, so the list viewport is not touched here.
            int listHeight = MathUtil.computeListHeight(d.rowHeight, gap, d.options.length, bottomPadding);
            // 60 scaled pixels for the title area plus the stacked options.
            int full = (int) ScreenMetrics.scale(60) + listHeight;

            // Grow the box slightly while the dialog fades in.
            float scale = 0.85f + 0.15f * t;
            // Scale runs from 0.85 at t = 0 to 1.0 at t = 1, and the box is recentred on the
            // screen at its scaled size.
            int scaledWidth = (int) (d.boxWidth * scale);
            full = (int) (full * scale);
            d.boxX = (sw - scaledWidth) / 2;
            d.boxY = (sh - full) / 2;
            d.boxWidth = scaledWidth;
            d.boxHeight = full;

            b.setColor(1f, 1f, 1f, t);
            ScreenMetrics.drawPanel(b, d.boxX, d.boxY, d.boxWidth, d.boxHeight);

            // tint is one shared Color object, so it is set again right before each call that uses
            // it.
            d.tint.set(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, t);
            ScreenMetrics.drawTitle(b, d.title, d.boxX + d.boxWidth / 2, d.boxY + (int) ScreenMetrics.scale(25), d.tint);

            d.optionWidth = d.boxWidth - (int) ScreenMetrics.scale(40);
            // Reallocated every frame; each entry records the top y at which that option was
            // drawn.
            d.optionYs = new int[d.options.length];
            int ty = d.boxY + (int) ScreenMetrics.scale(60);
            for (int i = 0; i < d.options.length; i++) {
                d.optionYs[i] = ty;
                // The option at selectedOption is drawn with the pressed offset.
                int optionPress = (d.selectedOption == i) ? 2 : 0;
                d.tint.set(0.2f, 0.4f, 0.6f, t);
                ScreenMetrics.drawButton(d.boxX + (int) ScreenMetrics.scale(20), ty, d.optionWidth, d.rowHeight, optionPress, d.tint, b);
                d.tint.set(1f, 1f, 1f, t);
                ScreenMetrics.bodyFont.getData().setScale(1f, 1f);
                ScreenMetrics.drawCenteredText(b, d.options[i], ButtonLayout.centered(d.optionWidth, 2, d.boxX + (int) ScreenMetrics.scale(20), optionPress), ButtonLayout.centered(d.rowHeight, 2, ty, optionPress), d.tint);
                ty += d.rowHeight + gap;
            }

            d.cancelWidth = (int) ScreenMetrics.scale(160);
            d.cancelHeight = (int) ScreenMetrics.scale(40);
            // The cancel button is centred horizontally in the box and placed 10 scaled pixels
            // below the last option, because ty already points past the final option's gap.
            d.cancelX = LayoutUtil.centerStart(d.boxWidth, d.cancelWidth, 2, d.boxX);
            d.cancelY = ty + (int) ScreenMetrics.scale(10);
            int cf = d.cancelPressed ? 2 : 0;
            d.tint.set(0.4f, 0.2f, 0.2f, t);
            ScreenMetrics.drawButton(d.cancelX, d.cancelY, d.cancelWidth, d.cancelHeight, cf, d.tint, b);
            // Falls back to a fixed label when the lookup returns null.
            String cancelTxt = LanguageManager.getString("menu_cancel") != null ? LanguageManager.getString("menu_cancel") : "Cancel";
            d.tint.set(1f, 1f, 1f, t);
            ScreenMetrics.drawCenteredText(b, cancelTxt, ButtonLayout.centered(d.cancelWidth, 2, d.cancelX, cf), ButtonLayout.centered(d.cancelHeight, 2, d.cancelY, cf), d.tint);

            b.setColor(Color.WHITE);
        }
        // One begin/end pair covers the whole frame; the flushes above only break it up around the
        // scissor.
        b.end();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void resize(int width, int height) {
        // Stored before relayout because updateLayout and render read the size from ScreenMetrics.
        ScreenMetrics.screenWidth = width;
        ScreenMetrics.screenHeight = height;
        updateProjection();
        updateLayout();
    }

    /**
     * Recomputes every rectangle and, within this class, is the only place maxScroll is computed.
     * It therefore needs rerunning whenever selectedIndex or the list's size changes.
     */
    public void updateLayout() {
        int w = ScreenMetrics.screenWidth, h = ScreenMetrics.screenHeight;

        panelWidth = MathUtil.clampSize(20, w, ScreenMetrics.scale(650));
        // The panel is capped at 720 scaled pixels tall and leaves at least 100 scaled pixels of
        // vertical margin.
        panelHeight = Math.min(h - ScreenMetrics.scale(100), ScreenMetrics.scale(720));
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2;

        rowHeight = ScreenMetrics.scale(54);
        // 246 leaves 14 scaled pixels below the reset/delete buttons, which start at 204 and are
        // 28 tall.
        selectedRowHeight = ScreenMetrics.scale(246);
        rowGap = ScreenMetrics.scale(6);

        addButtonWidth = ScreenMetrics.scale(140);
        addButtonHeight = ScreenMetrics.scale(30);
        addButtonX = panelX + ScreenMetrics.scale(20);
        addButtonY = panelY + ScreenMetrics.scale(45);

        restoreButtonWidth = ScreenMetrics.scale(160);
        restoreButtonHeight = ScreenMetrics.scale(30);
        restoreButtonX = panelX + panelWidth - ScreenMetrics.scale(20) - restoreButtonWidth;
        restoreButtonY = addButtonY;

        listX = panelX + ScreenMetrics.scale(20);
        listWidth = panelWidth - ScreenMetrics.scale(40);
        // The list starts 85 below the panel top, under the add/restore row (45 + 30 = 75). It
        // stops 80 above the panel bottom, which holds the 50-tall save/back buttons and their 20
        // margin.
        listY = panelY + ScreenMetrics.scale(85);
        listHeight = panelHeight - ScreenMetrics.scale(165);

        int total = 0;
        int count = governments.size();
        for (int i = 0; i < count; i++) {
            // For example, at scale 1 with three rows and the middle one selected, the total is 54
            // + 246 + 54 = 354 plus three gaps of 6.
            total += (i == selectedIndex ? selectedRowHeight : rowHeight) + rowGap;
        }
        // The loop adds a gap after every row, so one is removed: that example gives 366, and with
        // listHeight 400 maxScroll becomes 0.
        if (count > 0) total -= rowGap;
        maxScroll = Math.max(0, total - listHeight);
        // Clamping here keeps the list from showing blank space after a row collapses or is
        // removed.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        saveButtonWidth = ScreenMetrics.scale(180);
        saveButtonHeight = ScreenMetrics.scale(50);
        // Save sits just left of the panel centre and back just right, 20 scaled pixels apart in
        // total.
        saveButtonX = panelX + panelWidth / 2 - saveButtonWidth - ScreenMetrics.scale(10);
        saveButtonY = panelY + panelHeight - saveButtonHeight - ScreenMetrics.scale(20);
        backButtonWidth = saveButtonWidth;
        backButtonHeight = saveButtonHeight;
        backButtonX = panelX + panelWidth / 2 + ScreenMetrics.scale(10);
        backButtonY = panelY + panelHeight - backButtonHeight - ScreenMetrics.scale(20);
    }

    /**
     * Converts a screen y into content y and walks the rows. It returns -1 above the list, in a
     * gap between rows, or past the last row. With listY 100, scrollOffset 30, y 190 and nothing
     * expanded, content y is 120, which falls in row 2 (120 to 174).
     */
    public int getRowAt(int y) {
        int yAdjusted = y - listY + (int) scrollOffset;
        if (yAdjusted < 0) return -1;
        int ch = 0;
        int count = governments.size();
        for (int i = 0; i < count; i++) {
            int h = (i == selectedIndex ? selectedRowHeight : rowHeight);
            // Pixels in a gap fail both bounds and fall through to the next row.
            if (yAdjusted >= ch && yAdjusted < ch + h) return i;
            ch += h + rowGap;
        }
        return -1;
    }

    /**
     * startY is the screen y of row 0's top; with rows 54 tall, gaps of 6 and none expanded, index
     * 2 lies at startY + 120.
     */
    public int getRowY(int idx, int startY) {
        int y = startY;
        for (int i = 0; i < idx; i++) {
            y += (i == selectedIndex ? selectedRowHeight : rowHeight) + rowGap;
        }
        return y;
    }

    /**
     * percent is on a 0-100 scale. With w 120 and percent 25, the fill is 30 wide and the 12-wide
     * handle is centred on the fill's end at x + 24. The handle is held within the bar: at 0 it
     * sits at x and at 100 at x + 108.
     */
    public static void drawProgressBar(SpriteBatch batch, int x, int y, int w, float percent) {
        int bh = ScreenMetrics.scale(12);
        Color barBg = new Color(0.3f, 0.3f, 0.28f, 0.5f);
        Color barFg = new Color(0.22f, 0.55f, 0.88f, 0.8f);
        Color handleColor = new Color(0.9f, 0.85f, 0.75f, 1f);
        int barY = y + ScreenMetrics.scale(6);
        ScreenMetrics.drawRoundedRect(x, barY, w, bh, ScreenMetrics.scale(1), barBg, ScreenMetrics.outlineColor, batch);
        int fillW = (int) (w * percent / 100f);
        if (fillW > 0)
            ScreenMetrics.fillRect(batch, x + ScreenMetrics.scale(1), y + ScreenMetrics.scale(7), MathUtil.clampSize(2, w, fillW), bh - ScreenMetrics.scale(2), barFg);
        int handleW = ScreenMetrics.scale(12), handleH = ScreenMetrics.scale(18);
        int handleX = Math.max(x, Math.min(x + fillW - handleW / 2, x + w - handleW));
        // The 18-tall handle straddles the 12-tall bar, reaching (18 - 12) / 2 = 3 scaled pixels
        // above and below it.
        ScreenMetrics.drawRoundedRect(handleX, y + ScreenMetrics.scale(6) - (handleH - bh) / 2, handleW, handleH, ScreenMetrics.scale(1), handleColor, ScreenMetrics.outlineColor, batch);
    }

    /**
     * Edges count as inside on all four sides.
     */
    public static boolean isInside(float px, float py, float rx, float ry, float rw, float rh) {
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    /** Whether the point lies on a slider bar, with some extra margin around it. */
    public static boolean isNearHandle(GovernmentsEditorScreen s, int sx, int sy, int barX, int barY, int barW) {
        // The window reaches 8 scaled pixels beyond each end of the bar and 12 either side of
        // barY.
        return sx >= barX - ScreenMetrics.scale(8) && sx <= ScreenMetrics.scale(8) + (barX + barW)
                && sy >= barY - ScreenMetrics.scale(12) && sy <= ScreenMetrics.scale(12) + barY;
    }

    /**
     * Turns an x position into a whole-number percent on the bar chosen by sliderKind. With barW
     * 120, x = barX + 30 gives 25; points past either end clamp to 0 or 100.
     */
    public static void setSliderFromX(GovernmentsEditorScreen s, int x) {
        if (s.selectedGovernment < 0 || s.selectedGovernment >= s.governments.size()) return;
        GovernmentForm g = (GovernmentForm) s.governments.get(s.selectedGovernment);
        int barW = ScreenMetrics.scale(120);
        // Even kinds use the min bars and odd kinds the max bars, at the same x positions render
        // draws them.
        int barX = s.sliderKind == 0 || s.sliderKind == 2 || s.sliderKind == 4
                ? s.listX + ScreenMetrics.scale(140) : s.listX + ScreenMetrics.scale(370);
        float percent = Math.round(Math.max(0, Math.min(100, (float) (x - barX) / barW * 100f)));
        // Even kinds set a minimum, odd kinds a maximum; the other bound follows to keep min <= max.
        switch (s.sliderKind) {
            case 0: g.minTaxes = percent; if (percent > g.maxTaxes) g.maxTaxes = percent; break;
            case 1: g.maxTaxes = percent; if (percent < g.minTaxes) g.minTaxes = percent; break;
            case 2: g.minMilitarySpending = percent; if (percent > g.maxMilitarySpending) g.maxMilitarySpending = percent; break;
            case 3: g.maxMilitarySpending = percent; if (percent < g.minMilitarySpending) g.minMilitarySpending = percent; break;
            case 4: g.minConscription = percent; if (percent > g.maxConscription) g.maxConscription = percent; break;
            case 5: g.maxConscription = percent; if (percent < g.minConscription) g.minConscription = percent; break;
        }
    }

    /**
     * Uses the same kind numbering as setSliderFromX; any other kind reads as 0.
     */
    public static float getSliderValue(GovernmentsEditorScreen s, GovernmentForm g, int kind) {
        switch (kind) {
            case 0: return g.minTaxes;
            case 1: return g.maxTaxes;
            case 2: return g.minMilitarySpending;
            case 3: return g.maxMilitarySpending;
            case 4: return g.minConscription;
            case 5: return g.maxConscription;
            default: return 0;
        }
    }

    /** Returns the control slot under the point inside the expanded row, or -1. */
    public static int hitTestButton(GovernmentsEditorScreen s, int sx, int sy) {
        int rowIdx = s.getRowAt(sy);
        if (rowIdx < 0 || rowIdx != s.selectedIndex) return -1;
        // This equals the row top render uses, since getRowY only adds to its start value and
        // render passes listY minus the same truncated scroll.
        int rowY = s.getRowY(rowIdx, s.listY) - (int) s.scrollOffset;
        int btnW = ScreenMetrics.scale(85), btnH = ScreenMetrics.scale(28);
        int col1X = s.listX + ScreenMetrics.scale(270), col2X = s.listX + ScreenMetrics.scale(500);
        // The targets are the value buttons to the right of each bar, not the bars themselves, at
        // the same section offsets render uses.
        if (isInside(sx, sy, col1X, rowY + ScreenMetrics.scale(60), btnW, btnH)) return 0;
        if (isInside(sx, sy, col2X, rowY + ScreenMetrics.scale(60), btnW, btnH)) return 1;
        if (isInside(sx, sy, col1X, rowY + ScreenMetrics.scale(96), btnW, btnH)) return 2;
        if (isInside(sx, sy, col2X, rowY + ScreenMetrics.scale(96), btnW, btnH)) return 3;
        if (isInside(sx, sy, col1X, rowY + ScreenMetrics.scale(132), btnW, btnH)) return 4;
        if (isInside(sx, sy, col2X, rowY + ScreenMetrics.scale(132), btnW, btnH)) return 5;
        if (isInside(sx, sy, s.listX + ScreenMetrics.scale(140), rowY + ScreenMetrics.scale(168), ScreenMetrics.scale(215), btnH)) return 7;
        if (isInside(sx, sy, s.listX + ScreenMetrics.scale(370), rowY + ScreenMetrics.scale(168), ScreenMetrics.scale(215), btnH)) return 8;
        if (isInside(sx, sy, s.listX + ScreenMetrics.scale(140), rowY + ScreenMetrics.scale(204), ScreenMetrics.scale(215), btnH)) return 6;
        if (isInside(sx, sy, s.listX + ScreenMetrics.scale(370), rowY + ScreenMetrics.scale(204), ScreenMetrics.scale(215), btnH)) return 9;
        return -1;
    }
}
