/*
 * Builds and runs a modal peace-conference panel for one war. The constructor lays out fixed rows
 * and treaty-option buttons at offsets from the panel top, setPendingOffer loads a war, and
 * setVisible slides the panel in from above the screen. While visible, update3 rebuilds the texts
 * every frame through refreshTexts, and while the opening countdown runs it also calls
 * refreshButtons, which greys out the options, picks which buttons show, resizes the panel and
 * places the reject button and flag row. Drag input and tick scroll the content: scrolling shifts
 * the child widgets directly, while draw offsets its hand-drawn rows by scrollOffset and clips
 * both to the band under the header.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.AppContext;
import com.badlogic.gdx.math.MathUtils;
import text.TextUtil;
import app.util.MathUtil;
import app.war.ReportScreen;
import app.war.Ui;
import app.war.WarManager;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.ProgressBar;
import app.widget.TextureActor;
import app.widget.Widget;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.ArrayList;

/**
 * Peace conference panel for a war, shown centered over a dimmed screen.
 */
public final class PeaceConferencePanel extends UiWidget {

    /**
     * Shared palette: the disabled and light-gray pair replaces the buttons' fill and text colors
     * during the opening countdown, and favorableColor, highlightColor and dimTextColor also serve
     * as balance-bar fills.
     */
    public static final Color labelColor = Ui.inkColor;
    public static final Color dimTextColor = new Color(0.34f, 0.38f, 0.3f, 1f);
    public static final Color highlightColor = Ui.accentColor;
    public static final Color disabledColor = new Color(0.4f, 0.4f, 0.4f, 1f);
    public static final Color lightGrayColor = new Color(0.75f, 0.75f, 0.75f, 1f);
    public static final Color favorableColor = new Color(0f, 0.43f, 0.05f, 1f);
    public static final Color dimOverlayColor = new Color(0f, 0f, 0f, 0.45f);
    public static final Color gridColor = new Color(0.75f, 0.7f, 0.63f, 0.35f);
    public static final Color confirmButtonColor = new Color(0.16f, 0.52f, 0.2f, 1f);
    public static final Color panelBackgroundColor = new Color(0.95f, 0.9f, 0.8f, 1f);

    public final ReportScreen owner;
    /**
     * True while the slide-in from above the screen runs; setVisible(true) sets it and update3
     * clears it once the panel reaches homeY. isInside, touchDown2, touchUp2 and tick all return
     * false while it is set.
     */
    public boolean closing;
    /**
     * War shown by the panel; draw hides the panel when it is null, and setVisible(false) clears
     * it.
     */
    public WarManager.War pendingOffer;
    /**
     * Seconds of the opening countdown: 1.5 for a finished or paused war and 0.5 otherwise when
     * the panel opens, counted down by update3. While it is above zero, refreshButtons greys out
     * the buttons and appends the rounded-up seconds to their labels.
     */
    public float countdown = 0f;
    /**
     * Content scroll, kept within 0..maxScroll. Children are shifted by the integer part of each
     * change, so every change to this value must be paired with moveChildren(0, (int) old - (int)
     * new), or the buttons drift away from the hand-drawn rows.
     */
    public float scrollOffset = 0f;
    /**
     * Height of the content that does not fit in the panel, recomputed by refreshButtons; at zero
     * there is no drag scrolling, no tick scrolling and no scrollbar.
     */
    public float maxScroll = 0f;
    /**
     * Last raw drag step, which update3 reuses as a decaying fling once the drag ends.
     */
    public float scrollVelocity = 0f;
    public boolean draggingScroll = false;
    /**
     * Y of the previous scroll-drag event; -1 when no scroll drag is active.
     */
    public int dragLastY = -1;
    public boolean draggingWindow = false;
    /**
     * Pointer offset from the panel's top-left corner, captured when a header drag starts, so the
     * panel keeps its grip point while it moves.
     */
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;

    /**
     * Display strings and balance value that refreshTexts rebuilds from pendingOffer and that draw
     * reads directly.
     */
    public String attackerName = "---";
    public String defenderName = "---";
    public String outcomeText = LanguageManager.getString("pconf_stalemate");
    public String gainsText = LanguageManager.getString("pconf_status_quo");
    public String infoText = "";
    public float balanceRatio = 0.5f;

    /**
     * The offsets below are measured from the panel's top edge, and each one is stacked on the
     * previous row by MathUtil.stackY, so inserting a row shifts everything under it. draw adds
     * posY and subtracts scrollOffset to place the hand-drawn rows.
     */
    public final int countryRowW;
    public final int margin;
    public final int confirmPeaceY;
    public final int attackerRowY;
    public final int defenderRowY;
    public final int attackerTextY;
    public final int balanceRowY;
    public final int progressBarY;
    public final int progressLabelY;
    public final int winnerDetermineY;
    public final int topFixedBottomY;
    public final int treatyLabelY;
    public final int treatyOptionsY;
    public final int addHostPeaceY;
    public final int addHostOccupyY;
    public final int addHostAnnexY;
    public final int addHostDemandY;
    public final int paxY;
    /**
     * homeY is the centred resting Y, recomputed whenever refreshButtons resizes the panel;
     * targetY is the animated Y, which starts above the screen and eases toward homeY.
     */
    public float homeY;
    public float targetY;
    public final ProgressBar balanceBar;
    public final LabeledButton peaceBtn;
    public final LabeledButton demandBtn;
    public final LabeledButton btnAnnex;
    public final LabeledButton addOurFort;
    public final LabeledButton addOurPeaceZone;
    public final LabeledButton rejectBtn;
    public final TextureActor flag1;
    public final TextureActor flag2;
    public final TextureActor flag3;
    /**
     * heightPeaceOrder is the full content height with every treaty option; heightNoWinner is the
     * shorter height that ends after the reject button once it moves up to the addHostPeaceY slot.
     */
    public final int heightPeaceOrder;
    public final int heightNoWinner;

    public PeaceConferencePanel(ReportScreen owner) {
        this.owner = owner;

        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        // The width comes from MathUtil.fitSize against the screen width, with 380 scaled units
        // preferred. Row content leaves a 24-unit margin on each side.
        int panelW = MathUtil.fitSize(40, screenW, Ui.scale(380));

        margin = Ui.scale(24);
        countryRowW = panelW - Ui.scale(24) * 2;

        int headerH = Ui.scale(44);
        // Rows start below the 44-unit header plus 8 units of padding.
        confirmPeaceY = Ui.scale(8) + headerH;
        attackerRowY = MathUtil.stackY(16, Ui.scale(3), confirmPeaceY);
        attackerTextY = MathUtil.stackY(8, Ui.scale(16), attackerRowY);
        defenderRowY = MathUtil.stackY(4, Ui.scale(36), attackerTextY);
        balanceRowY = MathUtil.stackY(16, Ui.scale(36), defenderRowY);
        progressBarY = MathUtil.stackY(6, Ui.scale(16), balanceRowY);
        progressLabelY = MathUtil.stackY(16, Ui.scale(10), progressBarY);
        winnerDetermineY = MathUtil.stackY(8, Ui.scale(16), progressLabelY);
        topFixedBottomY = MathUtil.stackY(4, Ui.scale(48), winnerDetermineY);
        treatyLabelY = MathUtil.stackY(16, Ui.scale(16), topFixedBottomY);
        treatyOptionsY = MathUtil.stackY(12, Ui.scale(52), treatyLabelY);
        addHostPeaceY = MathUtil.stackY(12, Ui.scale(52), treatyOptionsY);
        addHostOccupyY = MathUtil.stackY(12, Ui.scale(52), addHostPeaceY);
        addHostAnnexY = MathUtil.stackY(12, Ui.scale(52), addHostOccupyY);
        addHostDemandY = MathUtil.stackY(12, Ui.scale(52), addHostAnnexY);
        paxY = MathUtil.stackY(12, Ui.scale(52), addHostDemandY);

        // The panel ends 40 units below the flag row's offset, plus half a margin.
        int bottomY = Ui.scale(40) + paxY;
        int panelH = Ui.scale(24) / 2 + bottomY;

        int halfW = panelW / 2;
        int x = screenW / 2 - halfW;
        homeY = screenH / 2 - panelH / 2;
        // Start 50 units above the top of the screen so the slide-in begins out of view.
        targetY = -panelH - 50f;

        ArrayList<Widget> widgets = new ArrayList<Widget>();

        int startX;
        int startY;
        int w;
        int h;

        w = Ui.scale(16);
        h = Ui.scale(16);
        widgets.add(new TextureActor(margin, attackerRowY, w, h, GameImages.decoSwords, highlightColor, 0));

        // Labels sit after a 16-unit icon and a 6-unit gap, so their width is the row width minus
        // those 22 units.
        startX = Ui.scale(16) + margin;
        startX = Ui.scale(6) + startX;
        w = countryRowW - Ui.scale(16) - Ui.scale(6);
        h = Ui.scale(16);
        widgets.add(new LabelWidget(startX, attackerRowY, w, h, LanguageManager.getString("pconf_war_info"), labelColor));

        startX = Ui.scale(6) + margin;
        // Icons placed via gridY inside the 36-unit attacker and defender boxes that draw paints
        // later with drawInfoRow.
        startY = MathUtil.gridY(24, Ui.scale(36), 2, attackerTextY);
        w = Ui.scale(24);
        h = Ui.scale(24);
        widgets.add(new TextureActor(startX, startY, w, h, GameImages.menuFlare, dimTextColor, 0));

        startX = Ui.scale(6) + margin;
        startY = MathUtil.gridY(24, Ui.scale(36), 2, defenderRowY);
        w = Ui.scale(24);
        h = Ui.scale(24);
        widgets.add(new TextureActor(startX, startY, w, h, GameImages.decoShield, dimTextColor, 0));

        w = Ui.scale(16);
        h = Ui.scale(16);
        widgets.add(new TextureActor(margin, balanceRowY, w, h, GameImages.alertIcon, dimTextColor, 0));

        startX = Ui.scale(16) + margin;
        startX = Ui.scale(6) + startX;
        w = countryRowW - Ui.scale(16) - Ui.scale(6);
        h = Ui.scale(16);
        widgets.add(new LabelWidget(startX, balanceRowY, w, h, LanguageManager.getString("pconf_progress"), labelColor));

        int progressBarFillH = Ui.scale(10);
        balanceBar = new ProgressBar(
            margin,
            progressBarY,
            countryRowW,
            progressBarFillH,
            Ui.trackBorderColor,
            favorableColor,
            Ui.inkColor
        );
        // Starts at the midpoint, the value refreshTexts uses for an even war.
        balanceBar.setTargetProgress(0.5f);
        widgets.add(balanceBar);

        w = Ui.scale(16);
        h = Ui.scale(16);
        widgets.add(new TextureActor(margin, progressLabelY, w, h, GameImages.decoCastle, highlightColor, 0));

        startX = Ui.scale(16) + margin;
        startX = Ui.scale(6) + startX;
        w = countryRowW - Ui.scale(16) - Ui.scale(6);
        h = Ui.scale(16);
        widgets.add(new LabelWidget(startX, progressLabelY, w, h, LanguageManager.getString("pconf_treaty_terms"), labelColor));

        int optionButtonHeight = Ui.scale(52);
        // Layout order differs from construction order: demandBtn takes the treatyLabelY slot,
        // which peaceBtn's treatyOptionsY is stacked on, and the four ActionRunnable buttons fill
        // the next four slots with codes 0 to 3.
        peaceBtn = new LabeledButton(
            margin,
            treatyOptionsY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("pconf_opt0"),
            confirmButtonColor,
            Color.WHITE,
            new DiplomacyMenuOpener(this)
        );
        peaceBtn.iconIndex = GameImages.menuPlay;
        peaceBtn.tooltip = LanguageManager.getString("pconf_tt_opt0");
        widgets.add(peaceBtn);

        optionButtonHeight = Ui.scale(52);
        demandBtn = new LabeledButton(
            margin,
            treatyLabelY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("dip_btn_demanded_territories"),
            highlightColor,
            Color.WHITE,
            new PeaceProposalRunnable(this)
        );
        demandBtn.iconIndex = GameImages.materialPublic;
        demandBtn.tooltip = LanguageManager.getString("dip_btn_demanded_territories");
        widgets.add(demandBtn);

        optionButtonHeight = Ui.scale(52);
        addOurFort = new LabeledButton(
            margin,
            addHostPeaceY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("pconf_opt1"),
            highlightColor,
            Color.WHITE,
            new ActionRunnable(this, 0)
        );
        addOurFort.iconIndex = GameImages.decoShield;
        addOurFort.tooltip = LanguageManager.getString("pconf_tt_opt1");
        widgets.add(addOurFort);

        // Gold fill for annexing; refreshButtons builds the same color again when total victory
        // re-enables it.
        Color annexColor = new Color(0.85f, 0.65f, 0.15f, 1f);
        optionButtonHeight = Ui.scale(52);
        btnAnnex = new LabeledButton(
            margin,
            addHostOccupyY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("pconf_opt2"),
            annexColor,
            Color.WHITE,
            new ActionRunnable(this, 1)
        );
        btnAnnex.iconIndex = GameImages.decoCastle;
        btnAnnex.tooltip = LanguageManager.getString("pconf_tt_opt2");
        widgets.add(btnAnnex);

        optionButtonHeight = Ui.scale(52);
        addOurPeaceZone = new LabeledButton(
            margin,
            addHostAnnexY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("pconf_opt3"),
            highlightColor,
            Color.WHITE,
            new ActionRunnable(this, 2)
        );
        addOurPeaceZone.iconIndex = GameImages.menuPerson;
        addOurPeaceZone.tooltip = LanguageManager.getString("pconf_tt_opt3");
        widgets.add(addOurPeaceZone);

        optionButtonHeight = Ui.scale(52);
        // The reject button's Y set here is overwritten by refreshButtons, which puts it in one of
        // two slots.
        rejectBtn = new LabeledButton(
            margin,
            addHostDemandY,
            countryRowW,
            optionButtonHeight,
            LanguageManager.getString("pconf_reject"),
            Ui.dangerColor,
            Color.WHITE,
            new ActionRunnable(this, 3)
        );
        rejectBtn.iconIndex = GameImages.menuClose;
        rejectBtn.tooltip = LanguageManager.getString("pconf_tt_reject");
        widgets.add(rejectBtn);

        int flagSize = Ui.scale(24);
        int flagSpacing = Ui.scale(18);
        // Centres three icons and two gaps on the panel: with 24-unit icons and 18-unit gaps the
        // row is 108 units wide, so it starts 54 units left of the middle.
        int flagX = halfW - (flagSpacing * 2 + flagSize * 3) / 2;
        int flagY = MathUtil.centeredY(40, flagSize, 2, paxY);
        Color flagColor = new Color(0.6f, 0.55f, 0.5f, 0.35f);
        // The flag Y is overwritten by refreshButtons to follow the reject button.
        flag1 = new TextureActor(flagX, flagY, flagSize, flagSize, GameImages.decoShield, flagColor, 0);
        startX = flagX + flagSize + flagSpacing;
        flag2 = new TextureActor(startX, flagY, flagSize, flagSize, GameImages.decoSwords, flagColor, 0);
        startX = MathUtil.rowX(flagSize, flagSpacing, 2, flagX);
        flag3 = new TextureActor(startX, flagY, flagSize, flagSize, GameImages.decoCastle, flagColor, 0);
        widgets.add(flag1);
        widgets.add(flag2);
        widgets.add(flag3);

        heightPeaceOrder = panelH;

        // Mirrors the panel-height formula for a layout that ends after the row at addHostPeaceY:
        // that row's 52 units, 12 units of spacing, 40 units for the flag row and half a margin.
        int i = Ui.scale(52) + addHostPeaceY;
        i = Ui.scale(12) + i;
        i = Ui.scale(40) + i;
        heightNoWinner = Ui.scale(24) / 2 + i;

        // Bounds start at the off-screen targetY with the full height; refreshButtons sets the
        // real height once a war is loaded.
        setBoundsChildren(x, (int) targetY, panelW, heightPeaceOrder, widgets, false, true);
        animated = false;
        // Besides hiding, setVisible(false) clears closing, pendingOffer and countdown.
        setVisible(false);
    }

    /**
     * Draws a framed row with the label 34 units from the left, clear of the row icon, and the
     * value right-aligned 8 units from the right edge. The value is measured with the shared
     * Ui.layout and is skipped when Ui.font is null.
     */
    public static void drawInfoRow(SpriteBatch batch, int x, int y, int w, int h, String label, String value) {
        Ui.drawFrame(x, y, w, h, Ui.scale(2), Ui.panelFill, Ui.inkColor, batch);
        int textY = y + h / 2 - Ui.scale(6);
        Ui.drawText(batch, label, x + Ui.scale(34), textY, labelColor);
        if (Ui.font != null) {
            GlyphLayout layout = Ui.layout;
            layout.setText(Ui.font, value);
            Ui.drawText(batch, value, x + w - Ui.scale(8) - (int) layout.width, textY, labelColor);
        }
    }

    @Override
    public boolean isInside(int x, int y) {
        // Performs one drag step for the pointer at (x, y) and returns true only while a header or
        // scroll drag is active; no hit test against the panel bounds is done.
        if (!visible) return false;
        if (closing)
            return false;

        if (draggingWindow) {
            int newX = x - dragOffsetX;
            int newY = y - dragOffsetY;
            // Clamps so the full width stays on screen and at least the 44-unit header stays above
            // the bottom edge.
            newX = Math.max(0, Math.min(newX, Ui.screenWidth - width));
            newY = Math.max(0, Math.min(newY, Ui.screenHeight - Ui.scale(44)));
            setPosition(newX, newY);
            return true;
        }

        if (draggingScroll && dragLastY != -1) {
            // Moving the pointer up scrolls the content forward. Example: last y 300, y 280,
            // offset 10, maxScroll 100 gives offset 30 and moves the children up by 20; with
            // maxScroll 25 the offset stops at 25 and the children move by 15.
            int deltaY = dragLastY - y;
            float oldScroll = scrollOffset;
            scrollOffset += deltaY;
            scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset));
            float actualDelta = scrollOffset - oldScroll;
            if (actualDelta != 0) moveChildren(0, (int) oldScroll - (int) scrollOffset);
            // The raw step, not the clamped one, is kept as the fling velocity.
            scrollVelocity = deltaY;
            dragLastY = y;
            return true;
        }

        return false;
    }

    @Override
    public boolean touchDown2(int x, int y) {
        if (!visible) return false;
        if (closing)
            return false;

        int px = posX;
        int py = posY;
        int pw = width;
        int ph = height;

        // The header band is the 44-unit bar plus 8 units of padding; a press there starts a
        // window drag, and no child receives it.
        int headerY = Ui.scale(8) + Ui.scale(44);
        if (x >= px && x <= px + pw && y >= py && y <= py + headerY) {
            draggingWindow = true;
            dragOffsetX = x - px;
            dragOffsetY = y - py;
            return true;
        }

        int scrollableTop = py + headerY;
        int scrollableHeight = ph - headerY - Ui.scale(8);
        // A scroll drag starts only when the content overflows, but the press is still offered to
        // the children below, so a button press and a scroll drag can begin together.
        if (maxScroll > 0 && x >= px && x <= px + pw && y >= scrollableTop && y <= scrollableTop + scrollableHeight) {
            draggingScroll = true;
            dragLastY = y;
            scrollVelocity = 0f;
        }

        // Only the y range is checked; children scrolled outside the clipped band cannot take
        // presses.
        if (y >= scrollableTop && y <= scrollableTop + scrollableHeight)
            if (super.touchDown2(x, y)) return true;

        // Claims the event if a scroll drag began, even when no child took the press.
        return draggingScroll;
    }

    @Override
    public boolean touchUp2(int x, int y) {
        // Drag state is cleared before the closing check, so a drag never outlives the release.
        draggingWindow = false;
        draggingScroll = false;
        dragLastY = -1;

        if (closing) return false;

        int py = posY;
        int ph = height;
        int headerY = Ui.scale(8) + Ui.scale(44);
        int scrollableTop = py + headerY;
        int scrollableHeight = ph - headerY - Ui.scale(8);

        Widget pressed = pressedChild;
        // A release outside the scrollable band does not reach super: it re-enables the pressed
        // child, forgets it and consumes the event.
        if (pressed != null) {
            if (y >= scrollableTop && y <= scrollableTop + scrollableHeight)
                return super.touchUp2(x, y);
            pressed.disabled = false;
            pressedChild = null;
            return true;
        }

        return false;
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!visible) return;
        // A panel shown without a war hides itself on its first draw.
        if (pendingOffer == null) {
            setVisible(false);
            return;
        }

        int x = posX;
        int y = posY;
        int w = width;
        int h = height;

        int pad = Ui.scale(24);
        int innerW = w - Ui.scale(24) * 2;

        // Dims the whole screen with the stretched one-pixel image before the panel is drawn.
        batch.setColor(dimOverlayColor);
        ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
        batch.setColor(Color.WHITE);

        Ui.drawPanelBackground(batch, x, y, w, h);

        int gx = x + Ui.scale(8);
        int gy = y + Ui.scale(8);
        int gw = w - Ui.scale(16);
        int gh = h - Ui.scale(16);

        // Dot grid every 14 units inside an 8-unit inset.
        batch.setColor(gridColor);
        int spacing = Ui.scale(14);
        int dotSize = Ui.scale(2);
        for (int cx = spacing; cx < gw; cx += spacing)
            for (int cyy = spacing; cyy < gh; cyy += spacing)
                ImageManager.getImage(GameImages.pixel).draw(batch, gx + cx, gy + cyy, dotSize, dotSize);
        batch.setColor(Color.WHITE);

        int inset = Ui.scale(4);
        int headerX = x + inset;
        int headerY = y + inset;
        int headerW = w - inset * 2;
        Ui.drawHeaderBar(batch, headerX, headerY, headerW, Ui.scale(44), Ui.inkColor);

        // A 3-unit rule under the header bar.
        batch.setColor(Ui.inkColor);
        ImageManager.getImage(GameImages.pixel).draw(batch, headerX, headerY + Ui.scale(44), headerW, Ui.scale(3));
        batch.setColor(Color.WHITE);

        Ui.drawTextCentered(batch, LanguageManager.getString("pconf_title"), x + w / 2, headerY + Ui.scale(44) / 2, Color.WHITE);

        int headerH = Ui.scale(8) + Ui.scale(44);
        int scrollableTop = y + headerH;
        int scrollableHeight = h - headerH - Ui.scale(8);
        int scissorX = x;
        // GL scissor boxes use a bottom-left origin, so the band's bottom edge in y-down
        // coordinates is subtracted from the screen height.
        int scissorY = Ui.screenHeight - (scrollableTop + scrollableHeight);

        // Flushes the queued overlay, background, header and title first, so they are not clipped
        // along with the content.
        batch.flush();
        AppContext.gl.glEnable(GL20.GL_SCISSOR_TEST);
        AppContext.setScissor(scissorX, scissorY, w, scrollableHeight);

        int lineW = w / 3;
        int lineX = x + w / 2 - lineW / 2;
        // Hand-drawn rows subtract scrollOffset themselves, while the children already carry it in
        // their positions through moveChildren.
        int lineY = y + confirmPeaceY - (int) scrollOffset;
        batch.setColor(Ui.dangerColor);
        ImageManager.getImage(GameImages.pixel).draw(batch, lineX, lineY, lineW, Ui.scale(3));
        batch.setColor(Color.WHITE);

        drawInfoRow(batch, x + pad, y + attackerTextY - (int) scrollOffset, innerW, Ui.scale(36), LanguageManager.getString("pconf_attacker"), attackerName);
        drawInfoRow(batch, x + pad, y + defenderRowY - (int) scrollOffset, innerW, Ui.scale(36), LanguageManager.getString("pconf_defender"), defenderName);
        if (Ui.smallFont != null) {
            GlyphLayout layout = Ui.layout;
            layout.setText(Ui.smallFont, outcomeText);
            Ui.drawTextSmall(batch, outcomeText, x + pad + innerW - (int) layout.width, y + balanceRowY + Ui.scale(2) - (int) scrollOffset, dimTextColor);
        }

        int balanceY = y + winnerDetermineY - (int) scrollOffset;
        int balanceH = Ui.scale(48);
        Ui.drawFrame(x + pad, balanceY, innerW, balanceH, Ui.scale(2), panelBackgroundColor, Ui.inkColor, batch);
        if (Ui.font != null) {
            GlyphLayout layout = Ui.layout;
            layout.setText(Ui.font, gainsText);
            Ui.drawText(batch, gainsText, x + pad + innerW / 2 - (int) (layout.width / 2f), balanceY + balanceH / 2 - Ui.scale(4), highlightColor);
        }

        Ui.drawTextSmall(batch, infoText, x + pad, y + topFixedBottomY - (int) scrollOffset, dimTextColor);

        // Children are drawn at zero offset because their stored positions are absolute and
        // already scrolled.
        for (Widget wi : children) {
            if (wi != null && wi.visible)
                wi.draw(batch, 0, 0);
        }

        // Flushes again so the content is drawn with the clip still on; the scrollbar after this
        // is unclipped.
        batch.flush();
        AppContext.gl.glDisable(GL20.GL_SCISSOR_TEST);

        if (maxScroll > 0) {
            int sbW = Ui.scale(4);
            int sbX = x + w - Ui.scale(6);
            int sbY = scrollableTop;
            int sbH = scrollableHeight - Ui.scale(4);

            // Example: scrollableHeight 400 and maxScroll 200 give a view ratio of 0.667, so with
            // sbH 396 the thumb is 264 tall; at offset 100 it sits halfway along the remaining
            // 132, 66 below the track start.
            float scrollRatio = scrollOffset / maxScroll;
            float viewRatio = (float) scrollableHeight / (maxScroll + scrollableHeight);
            int thumbH = Math.max(Ui.scale(20), (int) (sbH * viewRatio));
            int thumbY = sbY + Ui.scale(2) + (int) ((sbH - thumbH) * scrollRatio);

            Ui.fillRect(batch, sbX, sbY + Ui.scale(2), sbW, sbH, Ui.scrollTrack);
            Ui.fillRect(batch, sbX, thumbY, sbW, thumbH, Ui.scrollThumb);
        }
    }

    @Override
    public boolean tick(float delta) {
        // Only a visible, overflowing panel that has finished its slide-in scrolls here.
        if (!visible || maxScroll <= 0f) return false;
        if (closing)
            return false;

        // Converts backbuffer pointer coordinates to the virtual Ui screen; for example, a
        // 1920-wide backbuffer over a 960-unit screen halves x.
        float scaleX = (float) AppContext.graphics.getWidth() / Ui.screenWidth;
        float scaleY = (float) AppContext.graphics.getHeight() / Ui.screenHeight;
        int mx = (int) (AppContext.input.getX() / scaleX);
        int my = (int) (AppContext.input.getY() / scaleY);
        if (mx < posX || mx > posX + width || my < posY || my > posY + height)
            return false;

        // Moves the content by delta times 120, clamped, so delta 0.5 scrolls 60 units and a
        // negative delta scrolls back; clearing scrollVelocity stops any fling.
        final float SCROLL_SPEED = 120f;
        float oldScroll = scrollOffset;
        scrollOffset = MathUtils.clamp(delta * SCROLL_SPEED + scrollOffset, 0f, maxScroll);
        float actualDelta = scrollOffset - oldScroll;
        if (actualDelta != 0) moveChildren(0, (int) oldScroll - (int) scrollOffset);
        scrollVelocity = 0f;
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only the hidden-to-shown transition resets state; calling with true while already shown
        // just refreshes the buttons.
        if (visible && !this.visible) {
            float oldScroll = scrollOffset;
            scrollOffset = 0f;
            scrollVelocity = 0f;
            // Moves the children back down by the old scroll's integer part, restoring their
            // constructed positions.
            if (oldScroll != 0) moveChildren(0, (int) oldScroll);
            // Runs before targetY is set so the off-screen start uses the height chosen for this
            // war.
            refreshButtons();
            targetY = -height - 50f;
            setPosY((int) targetY);
            closing = true;
            // Reads pendingOffer, so the offer must be set before the panel is shown for a
            // finished or paused war to get the longer 1.5-second countdown.
            countdown = (pendingOffer != null && (pendingOffer.finished || pendingOffer.paused)) ? 1.5f : 0.5f;
        } else if (!visible) {
            closing = false;
            pendingOffer = null;
            countdown = 0f;
        }
        super.setVisible(visible);

        // Refreshes again after the base class has made the panel visible.
        if (visible) refreshButtons();
    }

    public WarManager.War getPendingOffer() {
        return pendingOffer;
    }

    public void setPendingOffer(WarManager.War offer) {
        this.pendingOffer = offer;
        // hovered picks whose originalPixels refreshButtons divides by: true uses the defender
        // (to), false the attacker (from). For a paused war, a side with strength of zero or less
        // decides, the defender checked first; otherwise the sign of speed decides, and a speed of
        // 0 counts as false.
        if (offer != null) {
            if (offer.paused) {
                if (offer.to.strength <= 0)
                    offer.hovered = true;
                else if (offer.from.strength <= 0)
                    offer.hovered = false;
                else
                    offer.hovered = offer.speed > 0;
            } else {
                offer.hovered = offer.speed > 0;
            }
        }
        // Texts first, then buttons; both read the new offer, and neither changes visibility.
        refreshTexts();
        refreshButtons();
    }

    /** The menu stack's per-frame step (update3). */
    @Override
    public void update(float delta) {
        update3(delta);
    }

    public void update3(float delta) {
        if (visible) {
            if (closing) {
                // Eases targetY toward homeY with rate 12 through MathUtil.smoothTo and snaps once
                // it is within one unit, which ends the slide-in.
                targetY = MathUtil.smoothTo(homeY, targetY, 12f, delta, targetY);
                if (Math.abs(homeY - targetY) < 1f) {
                    targetY = homeY;
                    closing = false;
                }
                setPosY((int) targetY);
            }

            if (pendingOffer != null) {
                // Rebuilt every frame so changes to the war's speed or names show without a new
                // offer.
                refreshTexts();
            }

            if (countdown > 0f) {
                countdown -= delta;
                if (countdown <= 0f) countdown = 0f;
                // Refreshes on every update while counting, so the seconds suffix stays current,
                // and once more on the update where it reaches zero, which restores the normal
                // colors.
                refreshButtons();
            }

            if (!draggingScroll && Math.abs(scrollVelocity) > 0.5f) {
                float oldScroll = scrollOffset;
                scrollOffset = MathUtil.friction(scrollVelocity, delta, 60f, scrollOffset);
                // Velocity decays by 0.92 per call, not per second: starting at 10, it falls under
                // the 0.5 cutoff after 36 calls.
                scrollVelocity *= 0.92f;
                scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset));
                float actualDelta = scrollOffset - oldScroll;
                if (actualDelta != 0) moveChildren(0, (int) oldScroll - (int) scrollOffset);
            }

            if (balanceBar != null) balanceBar.animate(delta);

            super.update(delta);
        }
    }

    public void refreshButtons() {
        if (pendingOffer == null) return;

        Country pAttacker = GameManager.getInstance().countries.get(pendingOffer.from.key);
        Country pDefender = GameManager.getInstance().countries.get(pendingOffer.to.key);

        // Army strength: infantry + tanks x10 + artillery x5
        long attStr = (pAttacker != null) ? (pAttacker.getInfantry() + pAttacker.getTanks() * 10L + pAttacker.getArtillery() * 5L) : 1;
        // A missing country counts as strength 1, so the threefold tests below still run.
        long defStr = (pDefender != null) ? (pDefender.getInfantry() + pDefender.getTanks() * 10L + pDefender.getArtillery() * 5L) : 1;

        // Total victory needs three times the enemy's strength. Example: 100 infantry, 20 tanks
        // and 10 artillery score 350; a defender with 50, 5 and 2 scores 110, and 350 >= 330.
        boolean hasTotalVictory = (attStr >= defStr * 3);
        boolean attackerTotalDefeat = (defStr >= attStr * 3);

        // The player's side is found by comparing the host country's name with each side's key.
        // Positive speed favours the attacker and negative the defender.
        boolean isPlayerAttacker = GameManager.getInstance().playerCountry.getName().equals(pendingOffer.from.key);
        // A player on neither side is never winning, and a speed of 0 favours no one.
        boolean isPlayerDefender = GameManager.getInstance().playerCountry.getName().equals(pendingOffer.to.key);
        boolean playerIsWinning = (isPlayerAttacker && pendingOffer.speed > 0) || (isPlayerDefender && pendingOffer.speed < 0);
        boolean playerHasTotalVictoryAgainstEnemy = (isPlayerAttacker && hasTotalVictory && pendingOffer.speed > 0) ||
            (isPlayerDefender && attackerTotalDefeat && pendingOffer.speed < 0);

        final boolean noContestInteraction = (countdown > 0f);

        // A countdown of 1.2 gives the suffix " (2)"; with no countdown the suffix is empty.
        String suffix = noContestInteraction ? TextUtil.appendIntAndSuffix(new StringBuilder(" ("), (int) Math.ceil(countdown), ")") : "";

        if (addOurFort != null && btnAnnex != null && rejectBtn != null &&
            peaceBtn != null && addOurPeaceZone != null) {

            // resizable is cleared on every button while the countdown runs; btnAnnex also needs
            // the player's total victory.
            peaceBtn.resizable = !noContestInteraction;
            rejectBtn.resizable = !noContestInteraction;
            addOurFort.resizable = !noContestInteraction;
            btnAnnex.resizable = !noContestInteraction && playerHasTotalVictoryAgainstEnemy;
            addOurPeaceZone.resizable = !noContestInteraction;
            if (demandBtn != null) demandBtn.resizable = !noContestInteraction;

            int visibleHeight;
            int anchorY;
            int currentY;
            // If the player is winning an unfinished war, all options show at full height with
            // reject in its own slot. In any other case they are hidden, the short height is used
            // and reject moves up to addHostPeaceY. currentY becomes the flag row's offset, 52 +
            // 12 units below the anchor.
            if (playerIsWinning && !pendingOffer.finished) {
                addOurFort.visible = true;
                btnAnnex.visible = true;
                addOurPeaceZone.visible = true;
                if (demandBtn != null) demandBtn.visible = true;
                visibleHeight = heightPeaceOrder;
                anchorY = addHostDemandY;
                currentY = anchorY + Ui.scale(52);
            } else {
                addOurFort.visible = false;
                btnAnnex.visible = false;
                addOurPeaceZone.visible = false;
                if (demandBtn != null) demandBtn.visible = false;
                visibleHeight = heightNoWinner;
                anchorY = addHostPeaceY;
                currentY = anchorY + Ui.scale(52);
            }
            currentY += Ui.scale(12);

            // The content height is fitted to the screen, and the excess becomes maxScroll; if
            // fitSize returns 700 for 900 units of content, 200 units scroll.
            int h = MathUtil.fitSize(40, Ui.screenHeight, visibleHeight);
            height = h;
            homeY = Ui.screenHeight / 2 - h / 2;
            maxScroll = Math.max(0, visibleHeight - h);
            float oldScroll = scrollOffset;
            // Re-clamps the current scroll, for example when the shorter layout replaces a
            // scrolled full one, and shifts the children by the integer difference.
            scrollOffset = MathUtils.clamp(scrollOffset, 0f, maxScroll);
            float actualDelta = scrollOffset - oldScroll;
            if (actualDelta != 0) moveChildren(0, (int) oldScroll - (int) scrollOffset);

            if (playerIsWinning && !pendingOffer.finished) {
                // Child positions are absolute, so rows moved here add posY and subtract
                // scrollOffset.
                rejectBtn.posY = posY + addHostDemandY - (int) scrollOffset;
                if (!pendingOffer.visitedIds.isEmpty()) {
                    int totalSize = (pendingOffer.hovered ? pendingOffer.to : pendingOffer.from).originalPixels;
                    // Share of the enemy's territory taken: 37 visited ids out of 120 original
                    // pixels round to 31%; zero total pixels gives 0%.
                    int percent = totalSize > 0 ? Math.round(pendingOffer.visitedIds.size() * 100f / totalSize) : 0;
                    peaceBtn.label = LanguageManager.getString("pconf_opt0") + " (" + percent + "%)" + suffix;
                } else {
                    peaceBtn.label = MathUtil.appendLocalized("pconf_opt0", suffix, new StringBuilder());
                }
                peaceBtn.tooltip = LanguageManager.getString("pconf_tt_opt0");
            } else {
                rejectBtn.posY = posY + addHostPeaceY - (int) scrollOffset;
                // When the player is losing or even, or the war is finished, the first option
                // becomes signing peace at the status quo.
                peaceBtn.label = MathUtil.appendLocalized("pconf_sign_peace", suffix, new StringBuilder());
                peaceBtn.tooltip = LanguageManager.getString("pconf_status_quo");
            }

            // The flag row follows whichever slot the reject button took.
            int flagY = MathUtil.centeredY(40, Ui.scale(24), 2, currentY);
            if (flag1 != null) flag1.posY = posY + flagY - (int) scrollOffset;
            if (flag2 != null) flag2.posY = posY + flagY - (int) scrollOffset;
            if (flag3 != null) flag3.posY = posY + flagY - (int) scrollOffset;

            rejectBtn.label = MathUtil.appendLocalized("pconf_reject", suffix, new StringBuilder());
            addOurFort.label = MathUtil.appendLocalized("pconf_opt1", suffix, new StringBuilder());
            btnAnnex.label = MathUtil.appendLocalized("pconf_opt2", suffix, new StringBuilder());
            addOurPeaceZone.label = MathUtil.appendLocalized("pconf_opt3", suffix, new StringBuilder());

            // During the countdown all six buttons use the disabled colors.
            if (noContestInteraction) {
                peaceBtn.fillColor = disabledColor;
                peaceBtn.textColor = lightGrayColor;
                rejectBtn.fillColor = disabledColor;
                rejectBtn.textColor = lightGrayColor;
                addOurFort.fillColor = disabledColor;
                addOurFort.textColor = lightGrayColor;
                btnAnnex.fillColor = disabledColor;
                btnAnnex.textColor = lightGrayColor;
                addOurPeaceZone.fillColor = disabledColor;
                addOurPeaceZone.textColor = lightGrayColor;
                if (demandBtn != null) {
                    demandBtn.fillColor = disabledColor;
                    demandBtn.textColor = lightGrayColor;
                }
            } else {
                peaceBtn.fillColor = confirmButtonColor;
                peaceBtn.textColor = Color.WHITE;
                rejectBtn.fillColor = Ui.dangerColor;
                rejectBtn.textColor = Color.WHITE;
                addOurFort.fillColor = highlightColor;
                addOurFort.textColor = Color.WHITE;
                addOurPeaceZone.fillColor = highlightColor;
                addOurPeaceZone.textColor = Color.WHITE;
                if (demandBtn != null) {
                    demandBtn.fillColor = highlightColor;
                    demandBtn.textColor = Color.WHITE;
                }

                // Annexing keeps its gold fill only with total victory; otherwise it stays grey
                // after the countdown.
                if (!playerHasTotalVictoryAgainstEnemy) {
                    btnAnnex.fillColor = disabledColor;
                    btnAnnex.textColor = lightGrayColor;
                } else {
                    btnAnnex.fillColor = new Color(0.85f, 0.65f, 0.15f, 1f);
                    btnAnnex.textColor = Color.WHITE;
                }
            }
        }
    }

    public void refreshTexts() {
        ProgressBar localBar = balanceBar;
        // With no war, the placeholders are shown and the balance is even.
        if (pendingOffer == null) {
            attackerName = "---";
            defenderName = "---";
            outcomeText = "";
            gainsText = "";
            infoText = "";
            balanceRatio = 0.5f;
            return;
        }

        String attName = pendingOffer.from.displayName();
        String defName = pendingOffer.to.displayName();
        attackerName = attName;
        defenderName = defName;

        // Outside ±0.05 the leading side is named with the speed as a percentage rounded by %.0f:
        // a speed of 0.237 shows 24.
        float progress = pendingOffer.speed * 100f;
        if (pendingOffer.speed > 0.05f) {
            outcomeText = LanguageManager.formatString("pconf_winning", attName, String.format("%.0f", Math.abs(progress)));
        } else if (pendingOffer.speed < -0.05f) {
            outcomeText = LanguageManager.formatString("pconf_winning", defName, String.format("%.0f", Math.abs(progress)));
        } else {
            outcomeText = LanguageManager.getString("pconf_stalemate");
        }

        // Maps a speed of -1 to 0, 0 to 0.5 and 1 to 1. A speed of 0.2 gives 0.6, at least 0.55,
        // so the bar turns green; -0.2 gives 0.4 and the highlight color; 0.04 gives 0.52 and the
        // dim color.
        balanceRatio = pendingOffer.speed / 2f + 0.5f;
        if (localBar != null) {
            localBar.setTargetProgress(balanceRatio);
            if (balanceRatio >= 0.55f) localBar.fillColor = favorableColor;
            else if (balanceRatio <= 0.45f) localBar.fillColor = highlightColor;
            else localBar.fillColor = dimTextColor;
        }

        // Gains use a wider dead zone of 0.1 and truncate: a speed of 0.237 reports 23 while the
        // outcome shows 24, and a speed of 0.07 names the attacker as winning yet reports the
        // status quo.
        if (Math.abs(pendingOffer.speed) < 0.1f) {
            gainsText = LanguageManager.getString("pconf_status_quo");
        } else if (pendingOffer.speed > 0) {
            gainsText = LanguageManager.formatString("pconf_gains", attName, String.valueOf((int) (pendingOffer.speed * 100)));
        } else {
            gainsText = LanguageManager.formatString("pconf_gains", defName, String.valueOf((int) (Math.abs(pendingOffer.speed) * 100)));
        }

        infoText = LanguageManager.getString("pconf_info");
    }
}
