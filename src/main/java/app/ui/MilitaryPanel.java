/*
 * Shows and drives a draggable, collapsible panel with the player's army figures, active wars, war
 * exhaustion and two sliders, one for military spending and one for army composition. refreshData,
 * called from update, copies numbers from the player country of GameManager into string and
 * percent fields. It also rebuilds the list of wars that involve WarManager.selected and places
 * one label and one ProgressBar per war. draw paints from those fields and records the slider
 * rectangles that touchDown2 hit-tests: a press starts one drag mode, isInside applies pointer
 * moves to that mode, and touchUp2 ends it, either committing slider values through an
 * InternalPoliticsAction or selecting a war on a short tap. While collapsed, getHeight reports
 * only the header, and draw, tick and most input stop below it.
 */
package app.ui;

import app.war.GameScreen;
import app.war.TaskRunnable;
import app.war.Ui;
import app.war.WarManager;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.ProgressBar;
import app.widget.TextureActor;
import app.widget.Widget;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.util.MiscUtils;
import app.util.MathUtil;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;

/**
 * The layout y fields are offsets from the panel's top-left corner; draw, the touch handlers and
 * refreshData add posX/posY each time they use them, so moving the panel only needs
 * setPosX/setPosY.
 */
public final class MilitaryPanel extends UiWidget {

    // --- War progress bars and their labels ---
    public final ArrayList<ProgressBar> bars = new ArrayList<>();
    /**
     * bars and barLabels are parallel lists: index i of each belongs to activeWars entry i, and
     * refreshData rebuilds both together.
     */
    public final ArrayList<LabelWidget> barLabels = new ArrayList<>();
    /**
     * Size of bars/barLabels that draw loops over; refreshData sets it right after rebuilding both
     * lists, so draw never reads past their end.
     */
    public int barCount = 0;
    

    // --- Active wars of the player ---
    public final ArrayList<WarManager.War> activeWars = new ArrayList<>();
    /**
     * -1 means no war is selected. touchUp2 sets it on a tap, refreshData forces 0 when exactly
     * one war exists and resets it to -1 when it runs past the list.
     */
    public int selectedWarIndex = -1;
    /**
     * Copied from the country on each refresh; draw shows it times 100, truncated, so 0.375
     * appears as 37%.
     */
    public float warExhaustion = 0f;

    /**
     * How far the war list is scrolled, in pixels; refreshData, isInside and tick all clamp it to
     * 0..maxScrollOffset.
     */
    public float scrollOffset = 0f;
    public float maxScrollOffset = 0f;
    /**
     * True from a press inside the war list until release; meanwhile isInside scrolls the list,
     * and touchUp2 later decides between a tap and a drag.
     */
    public boolean draggingScroll = false;
    /**
     * Press position, compared with the release point in touchUp2 to tell a tap from a drag.
     */
    public int pressX = 0;
    public int pressY = 0;
    /**
     * Offset at press time; drag scrolling adds the total pointer travel to this value rather than
     * to the current offset, so repeated moves do not accumulate.
     */
    public float scrollOffsetAtPress = 0f;

    // --- Dynamic stat strings ---
    public String strengthText = "0";
    public String manpowerText = "0";
    public String infantryText = "0";
    public String tankText = "0";
    public String artilleryText = "0";

    /**
     * When true, getHeight reports only the header, draw stops after the header, tick does nothing
     * and touch input below the header is refused.
     */
    public boolean collapsed = false;

    // --- Layout ---
    public final int margin;
    /**
     * Panel width minus the margin on both sides; the width of every card, row, war bar, button
     * and slider.
     */
    public final int contentW;
    public final int statsTop;
    /**
     * The y positions form a chain in which each is derived from the one above it, so changing one
     * height constant moves every row below it.
     */
    public final int statsHeaderY;
    public final int infantryY;
    public final int tanksY;
    public final int artilleryY;
    public final int activeWarsY;
    public final int barRowY;
    public final int spendingRowY;
    public final int exhaustionY;

    // --- Colors ---
    public static final Color textColor    = Ui.darkColor;
    public static final Color mutedColor   = new Color(0.34f, 0.38f, 0.30f, 1f);
    public static final Color accentColor  = Ui.accentColor;
    public static final Color highlightColor = Ui.highlightColor;
    public static final Color positiveColor = new Color(0.00f, 0.43f, 0.05f, 1f);

    /**
     * refreshData switches its fill between accentColor and highlightColor depending on whether a
     * valid war is selected.
     */
    public final LabeledButton peaceButton;
    /**
     * refreshData animates it toward the current exhaustion and recolors it from that value.
     */
    public final WarExhaustionLabel exhaustionBar;

    /**
     * Computes the fixed vertical layout from dp sizes, builds the static child widgets and places
     * the panel near the right edge of the screen, hidden.
     */
    public MilitaryPanel() {
        final int SCREEN_W = Ui.screenWidth;
        final int PANEL_MARGIN_TOP = Ui.dp(16);
        final int PANEL_HEAD_H = Ui.dp(44);
        final int SUMMARY_H = Ui.dp(56);
        final int ROW_H = Ui.dp(40);
        final int ROW_PAD = Ui.dp(4);
        final int CONTENT_MARGIN = Ui.dp(20);
        Ui.dp(48);
        final int HEADER_ICON_S = Ui.dp(16);
        final int HEADER_ICON_M_S = Ui.dp(28);
        Ui.dp(52);
        Ui.dp(56);
        final int PREVIEW_H = Ui.dp(8);
        final int EXHAUSTION_H = Ui.dp(44);
        Ui.dp(3);
        Ui.dp(2);

        // MathUtil.clampWidth derives the panel width from the screen width and dp(380); contentW
        // then leaves margin on each side.
        final int WIDTH = MathUtil.clampWidth(40, SCREEN_W, Ui.dp(380));
        this.margin = PANEL_MARGIN_TOP;
        this.contentW = WIDTH - margin * 2;
        this.statsTop = Ui.dp(20) + PANEL_HEAD_H;
        // The stats header sits under the summary cards: their top, plus the card height, plus the
        // content margin.
        this.statsHeaderY = SUMMARY_H + CONTENT_MARGIN + statsTop;
        this.infantryY = MathUtil.offsetBelow(8, HEADER_ICON_S, statsHeaderY);
        // Unit rows are spaced by row height plus padding, so the tank and artillery rows follow
        // infantry at equal steps.
        final int rowStep = ROW_H + ROW_PAD;
        this.tanksY  = infantryY + rowStep;
        this.artilleryY = tanksY + rowStep;
        this.activeWarsY = ROW_H + CONTENT_MARGIN + artilleryY;
        this.barRowY = MathUtil.offsetBelow(8, HEADER_ICON_S, activeWarsY);
        // Besides the peace button row, this fixes the offsets for the spending and composition
        // sections, whose fields are declared further down; exhaustionY ends the chain.
        this.spendingRowY = MathUtil.offsetBelow(120, barRowY, CONTENT_MARGIN);
        this.spendingRowOffset = MathUtil.offsetBelow(8, Ui.dp(50), spendingRowY);
        this.compositionRowOffset = MathUtil.offsetBelow(16, Ui.dp(56), spendingRowOffset);
        this.exhaustionY = MathUtil.offsetBelow(16, Ui.dp(56), compositionRowOffset);
        // Panel height ends after the exhaustion row, so every section above must fit inside the
        // chain.
        final int PANEL_H = exhaustionY + EXHAUSTION_H;

        final int TOP_OFFSET = Ui.dp(109);
        final int SCREEN_MARGIN = Ui.dp(16);
        // The panel's right edge sits SCREEN_MARGIN in from the screen edge, and its top lies
        // TOP_OFFSET below the top margin.
        int panelX = SCREEN_W - WIDTH - SCREEN_MARGIN;
        int panelY = SCREEN_MARGIN + TOP_OFFSET;

        ArrayList<Widget> children = new ArrayList<>();

        // Stats header icon + title
        children.add(new TextureActor(margin, statsHeaderY, HEADER_ICON_S, HEADER_ICON_S, GameImages.militaryIcon, textColor, 0));
        children.add(new LabelWidget(Ui.dp(6) + (margin + HEADER_ICON_S), statsHeaderY, contentW - HEADER_ICON_S - Ui.dp(6), HEADER_ICON_S,
                LanguageManager.get("mil_stats"), textColor));

        // Two-value cards at top
        int cardW = MathUtil.splitWidth(8, contentW, 2);
        children.add(new CombatIndicatorButton(margin, statsTop, cardW, SUMMARY_H, "ingame_tt_strength"));
        children.add(new CombatIndicatorButton(Ui.dp(8) + (margin + cardW), statsTop, cardW, SUMMARY_H, "ingame_tt_mp"));

        // Stat rows
        children.add(new CombatIndicatorButton(margin, infantryY, contentW, ROW_H, "ingame_tt_inf"));
        children.add(new CombatIndicatorButton(margin, tanksY, contentW, ROW_H, "ingame_tt_tank"));
        children.add(new CombatIndicatorButton(margin, artilleryY, contentW, ROW_H, "ingame_tt_art"));

        // Row icons
        int iconSz = HEADER_ICON_M_S;
        // Centers the icon in its row: (ROW_H - iconSz) / 2, so a 40 row and a 28 icon give an
        // offset of 6.
        int iconYOff = (ROW_H - iconSz) / 2;
        children.add(new TextureActor(Ui.dp(8) + margin, infantryY + iconYOff, iconSz, iconSz, GameImages.infantryIcon, mutedColor, 0));
        children.add(new TextureActor(Ui.dp(8) + margin, tanksY + iconYOff, iconSz, iconSz, GameImages.tankIcon, mutedColor, 0));
        children.add(new TextureActor(Ui.dp(8) + margin, artilleryY + iconYOff, iconSz, iconSz, GameImages.artilleryIcon, mutedColor, 0));

        // Active wars header
        children.add(new TextureActor(margin, activeWarsY, HEADER_ICON_S, HEADER_ICON_S, GameImages.warIcon, accentColor, 0));
        children.add(new LabelWidget(Ui.dp(6) + (margin + HEADER_ICON_S), activeWarsY, contentW - HEADER_ICON_S - Ui.dp(6), HEADER_ICON_S,
                LanguageManager.get("mil_active_wars"), textColor));

        // Peace button
        final int BTN_H = Ui.dp(50);
        // The peace button takes the row at spendingRowY, and its label is formatted from the
        // mil_req_peace text with 25.
        peaceButton = new LabeledButton(margin, spendingRowY, contentW, BTN_H,
                LanguageManager.format("mil_req_peace", 25), highlightColor, Color.WHITE, new TaskRunnable(4, this));
        peaceButton.iconIndex = GameImages.peaceIcon;
        children.add(peaceButton);

        // War exhaustion progress bar
        exhaustionBar = new WarExhaustionLabel(margin, Ui.dp(28) + exhaustionY, contentW, PREVIEW_H,
                Ui.panelColor, positiveColor, Ui.darkColor);
        // Starts empty; the first refreshData moves it to the real exhaustion.
        exhaustionBar.setTargetProgress(0f);
        children.add(exhaustionBar);

        // Registers the bounds and the child widgets with the base class; draw later paints these
        // children from the base class's children list.
        setBoundsChildren(panelX, panelY, WIDTH, PANEL_H, children, false, true);

        // Starts hidden; draw, touchDown2, isInside and tick all return early while the panel is
        // invisible.
        setVisible(false);
    }

    

    /**
     * Paints one unit row: a boxed background, the label at 42dp (past the icon column), and the
     * value right-aligned 10dp from the right edge after measuring it with Ui.layout. Without
     * Ui.font the value is skipped, but the label is still drawn.
     */
    public static void drawStatRow(SpriteBatch b, int x, int y, int w, int h, String label, String ind) {
        Ui.drawBox(x, y, w, h, Ui.dp(2), Ui.rowColor, Ui.darkColor, b);
        int ty = y + h/2 - Ui.dp(6);
        Ui.drawText(b, label, x + Ui.dp(42), ty, textColor);
        if (Ui.font != null) {
            Ui.layout.setText(Ui.font, ind);
            Ui.drawText(b, ind, x + w - Ui.dp(10) - (int) Ui.layout.width, ty, textColor);
        }
    }

    /**
     * Paints a summary card: the label centered in the small font near the top, and the value
     * centered in the large font below it. Each is skipped if its font is null.
     */
    public static void drawTwoValueRow(SpriteBatch b, int x, int y, int w, int h, String label, String value) {
        Ui.drawBox(x, y, w, h, Ui.dp(2), trackColor, Ui.darkColor, b);
        if (Ui.smallFont != null) {
            Ui.layout.setText(Ui.smallFont, label);
            Ui.drawSmallText(b, label, x + w / 2 - (int)(Ui.layout.width / 2), y + Ui.dp(8), mutedColor);
        }
        if (Ui.largeFont != null) {
            Ui.layout.setText(Ui.largeFont, value);
            Ui.drawLargeText(b, value, x + w / 2 - (int)(Ui.layout.width / 2), y + Ui.dp(28), accentColor);
        }
    }

    /**
     * Handles a release in priority order: the end of a slider drag, the collapse button, then a
     * tap or drag in the war list, then the base class.
     */
    @Override public final boolean touchUp2(final int x, final int y) {
        // Ending a panel drag does not return, so the same release can still reach the collapse
        // button or a slider check below.
        if (draggingPanel) draggingPanel = false;
        // Slider drags only change this panel's fields; the release is where the values reach the
        // game, as one InternalPoliticsAction that resends the country's other targets unchanged.
        if (draggingSpending || draggingInfantrySplit || draggingArtillerySplit) {
            draggingSpending = false;
            draggingInfantrySplit = false;
            draggingArtillerySplit = false;

            GameManager g = GameManager.getInstance();
            if (g != null) {
                Country c = g.playerCountry;
                if (c != null) {
                    // Apply the chosen military spending and army composition
                    new InternalPoliticsAction(0, c.getName(), c.targetTaxation, c.targetConscription, militarySpendingPct,
                            c.targetNuclearSpending, c.targetSocialSecurity, c.targetScienceFunding, infantryPct, artilleryPct).execute(g);
                    SoundManager.getInstance().play(SoundManager.SoundType.UI_MODIFIER_APPLY);
                }
            }
            // The release is consumed even when there is no game or player country to apply it to.
            return true;
        }

        // Collapse-button hit box, 28dp square near the header's right end; touchDown2 only
        // consumes the press, and the toggle happens here on release.
        final int hs = Ui.dp(28);
        final int hx = MathUtil.alignRight(3, posX + width, hs) - Ui.dp(8);
        final int hy = MathUtil.centerVertically(44, hs, 2, Ui.dp(3) + posY);
        if (x >= hx && x <= hx + hs && y >= hy && y <= hy + hs) {
            collapsed = !collapsed;
            return true;
        }
        if (collapsed) return false;
        if (draggingScroll) {
            draggingScroll = false;
            // Movement under dp(16) on both axes counts as a tap; anything larger was a scroll and
            // is consumed without selecting.
            float threshold = Ui.dp(16);
            // A short press without movement selects a war
            if (Math.abs(pressX - x) < threshold && Math.abs(pressY - y) < threshold) {
                // The visible list is a dp(120)-tall viewport that starts at barRowY.
                int warY = posY + barRowY;
                int warBottom = Ui.dp(120) + warY;
                for (int i = 0; i < activeWars.size(); i++) {
                    // Row tops are computed as in refreshData, with the scroll offset subtracted
                    // so hits follow the drawn rows.
                    int barTopY = MathUtil.rowOffset(12, Ui.dp(56), i, posY + barRowY) - (int)scrollOffset;
                    int barLeftX = posX + margin;
                    // Only rows that overlap the viewport and contain the pointer's x can be hit,
                    // so rows scrolled out of view are ignored.
                    if (barTopY + Ui.dp(56) >= warY && barTopY <= warBottom && x >= barLeftX && x <= barLeftX + contentW) {
                        final int BAR_H = Ui.dp(56);
                        final int BAR_MARGIN_BOT = Ui.dp(12);
                        // The hit band includes the 12dp gap under each row, so a tap between two
                        // rows selects the upper one.
                        if (y >= barTopY && y <= barTopY + BAR_H + BAR_MARGIN_BOT) {
                            selectedWarIndex = i;
                            // Focusing needs the current screen to be a GameScreen; otherwise the
                            // selection still changes and the tap is consumed.
                            Screen listener = ((Game) ScenarioHost.log.getApplicationListener()).getScreen();
                            if (listener instanceof GameScreen) {
                                ((GameScreen) listener).focusWar(activeWars.get(i));
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        }
        return super.touchUp2(x, y);
    }


    /**
     * Paints the panel back to front: shadow, body, dotted mesh, border, header and collapse
     * button. When expanded it then draws the cards, unit rows, exhaustion row, child widgets, the
     * scissored war list and its scrollbar, and the two sliders. It also records the slider
     * geometry that the touch handlers read.
     */
    @Override public final void draw(final SpriteBatch b) {
        if (!visible) return;
        ArrayList<LabelWidget> labels = barLabels;

        // ph comes from getHeight, so when collapsed the background covers only the header.
        final int px = posX, py = posY, pw = width, ph = getHeight();
        final int PANEL_PAD = Ui.dp(16);
        final int contentX = px + PANEL_PAD;
        final int BORDER = Ui.dp(3);
        final int HEAD_H = Ui.dp(44);
        final int ROW_H = Ui.dp(40);
        final int CARD_H = Ui.dp(56);
        final int BAR_SLOT_H = Ui.dp(56);
        final int EXHAUST_H = Ui.dp(44);
        final int innerW = pw - PANEL_PAD * 2;

        // Shadow and panel background
        b.setColor(Ui.shadowColor);
        // The shadow is the full panel rectangle offset by 8dp right and down, drawn before the
        // body so the body covers most of it.
        ImageManager.getImage(GameImages.pixel).draw(b, px + Ui.dp(8), py + Ui.dp(8), pw, ph);
        b.setColor(Color.WHITE);
        b.setColor(Ui.panelColor);
        ImageManager.getImage(GameImages.pixel).draw(b, px + BORDER, py + BORDER, pw - BORDER * 2, ph - BORDER * 2);
        b.setColor(Color.WHITE);
        // Dotted background pattern
        b.setColor(Ui.darkColor.r, Ui.darkColor.g, Ui.darkColor.b, 0.08f);
        final int MESH = Ui.dp(6);
        final int MESH_INSET = Ui.dp(1) + BORDER;
        for (int x2 = px + MESH_INSET; x2 < px + pw - MESH_INSET; x2 += MESH)
            for (int y2 = py + MESH_INSET; y2 < py + ph - MESH_INSET; y2 += MESH)
                ImageManager.getImage(GameImages.pixel).draw(b, x2, y2, Ui.dp(2), Ui.dp(2));
        b.setColor(Color.WHITE);

        Ui.drawBorder(px, py, pw, ph, BORDER, Ui.darkColor, b);

        // Dark header band plus a 3dp separator line under it; the title is centered in the band.
        Ui.fillRect(b, px + BORDER, py + BORDER, pw - BORDER * 2, HEAD_H, Ui.darkColor);
        b.setColor(Ui.darkColor);
        ImageManager.getImage(GameImages.pixel).draw(b, px + BORDER, py + BORDER + HEAD_H, pw - BORDER * 2, Ui.dp(3));
        b.setColor(Color.WHITE);

        Ui.drawTitle(b, LanguageManager.get("mil_title"), px + pw / 2, py + BORDER + HEAD_H / 2, Color.WHITE);

        // Collapse button
        final int hs = Ui.dp(28);
        // The touch handlers compute their hit box with MathUtil helpers from the same 28dp size
        // and 8dp inset, so a change here needs a matching change there.
        final int hx = px + pw - BORDER - hs - Ui.dp(8);
        final int hy = LayoutUtil.centerVertically(HEAD_H, hs, 2, py + BORDER);
        Ui.drawBox(hx, hy, hs, hs, Ui.dp(2), Ui.buttonColor, Ui.darkColor, b);
        Ui.drawTextCentered(b, collapsed ? "+" : "—", hx + hs / 2, hy + hs / 2, textColor);

        // Nothing below the header is drawn while collapsed.
        if (collapsed) return;

        // --- 2-Value cards ---
        int cardW = MathUtil.splitWidth(8, innerW, 2);
        drawTwoValueRow(b, contentX, py + statsTop, cardW, CARD_H, LanguageManager.get("mil_strength"), strengthText);
        drawTwoValueRow(b, Ui.dp(8) + (contentX + cardW), py + statsTop, cardW, CARD_H, LanguageManager.get("mil_manpower"), manpowerText);

        // --- Replacements still needed to reach the target composition ---
        GameManager gm = GameManager.getInstance();
        Country c = gm != null ? gm.playerCountry : null;
        
        long remInf = 0;
        long remTank = 0;
        long remArt = 0;
        
        if (c != null) {
            long totalInf = c.getInfantry();
            long totalTank = c.getTanks();
            long totalArt = c.getArtillery();
            
            // A type counts as unlocked if its factory level is above zero or the country has the
            // tech for that factory upgrade.
            boolean hasArt = c.artilleryFactoryLevel > 0 || c.hasTechForUpgrade("artilleryfactory");
            boolean hasTank = c.tankFactoryLevel > 0 || c.hasTechForUpgrade("tankfactory");
            
            // Locked types get a share of 0; with one type locked the other takes 100 minus
            // infantry, and with both locked infantry takes 100.
            int unlockedProdInfPct = c.targetInfantryPct;
            int unlockedProdArtPct = hasArt ? c.targetArtilleryPct : 0;
            int unlockedProdTankPct = hasTank ? c.getTargetTankPct() : 0;
            
            if (!hasArt && hasTank) {
                unlockedProdTankPct = 100 - unlockedProdInfPct;
            } else if (hasArt && !hasTank) {
                unlockedProdArtPct = 100 - unlockedProdInfPct;
            } else if (!hasArt && !hasTank) {
                unlockedProdInfPct = 100;
            }
            
            // Infantry needed for its target share
            if (unlockedProdInfPct < 100) {
                double share = unlockedProdInfPct / 100.0;
                long targetActive = Math.round(share * (totalArt + totalTank) / (1.0 - share));
                remInf = Math.max(0, targetActive - totalInf);
            }
            
            // Tanks needed for their target share
            if (unlockedProdTankPct < 100) {
                // Same formula for tanks against infantry plus artillery; a locked type has a
                // share of 0 and so needs nothing.
                double share = unlockedProdTankPct / 100.0;
                long targetActiveTank = Math.round(share * (totalInf + totalArt) / (1.0 - share));
                remTank = Math.max(0, targetActiveTank - totalTank);
            }
            
            // Artillery needed for its target share
            if (unlockedProdArtPct < 100) {
                double share = unlockedProdArtPct / 100.0;
                long targetActiveArt = Math.round(share * (totalInf + totalTank) / (1.0 - share));
                remArt = Math.max(0, targetActiveArt - totalArt);
            }
        }
        
        // The figure shown is the current count plus the remaining replacements, or 0 without a
        // player country.
        long cntInf = c != null ? c.getInfantry() + remInf : 0;
        long cntTank = c != null ? c.getTanks() + remTank : 0;
        long cntArt = c != null ? c.getArtillery() + remArt : 0;
        
        // Unit rows with replacement totals
        int infrY = py + infantryY;
        StringBuilder infLabel = new StringBuilder();
        MathUtil.appendLabel("mil_inf", ": ", infLabel);
        // The label joins the localized unit name, the preformatted count and a unit word; the
        // value is formatted from the total and the remaining count.
        drawStatRow(b, contentX, infrY, innerW, ROW_H, infLabel.append(infantryText).append(" ").append(LanguageManager.get("mil_div")).toString(),
                LanguageManager.format("mil_repl_remaining_format", Ui.formatNumber(cntInf), Ui.formatNumber(remInf)));
        int tanksy = py + tanksY;
        StringBuilder tankLabel = new StringBuilder();
        MathUtil.appendLabel("mil_tanks", ": ", tankLabel);
        drawStatRow(b, contentX, tanksy, innerW, ROW_H, tankLabel.append(tankText).append(" ").append(LanguageManager.get("mil_units")).toString(),
                LanguageManager.format("mil_repl_remaining_format", Ui.formatNumber(cntTank), Ui.formatNumber(remTank)));
        int artilleryy = py + artilleryY;
        StringBuilder artLabel = new StringBuilder();
        MathUtil.appendLabel("mil_art", ": ", artLabel);
        drawStatRow(b, contentX, artilleryy, innerW, ROW_H, artLabel.append(artilleryText).append(" ").append(LanguageManager.get("mil_bat")).toString(),
                LanguageManager.format("mil_repl_remaining_format", Ui.formatNumber(cntArt), Ui.formatNumber(remArt)));

        // --- War Exhaustion row ---
        int exhaustY = py + exhaustionY;
        // The exhaustion row spans the panel inside the borders, with its own 3dp top line; the
        // percent is right-aligned against the content edge.
        Ui.fillRect(b, px + BORDER, exhaustY, pw - BORDER * 2, EXHAUST_H, Ui.dimColor);
        b.setColor(Ui.darkColor);
        ImageManager.getImage(GameImages.pixel).draw(b, px + BORDER, exhaustY, pw - BORDER * 2, Ui.dp(3));
        b.setColor(Color.WHITE);
        Ui.drawSmallText(b, LanguageManager.get("mil_war_exhaustion"), contentX, exhaustY + Ui.dp(10), highlightColor);
        
        String percentStr = LayoutUtil.joinText(new StringBuilder(), (int)(warExhaustion * 100f), "%");
        if (Ui.font != null) {
            Ui.layout.setText(Ui.font, percentStr);
            Ui.drawText(b, percentStr,
                 contentX + innerW - (int)(Ui.layout.width), exhaustY + Ui.dp(8), textColor);
        }

        // Draw children
        for (Widget child : (ArrayList<Widget>) children) {
            if (child != null && child.visible) child.draw(b, 0, 0);
        }

        // Clip the war list to its viewport
        b.flush();
        ScenarioHost.gl.glEnable(3089); // GL_SCISSOR_TEST
        int listTop = py + barRowY;
        // The scissor y is screenHeight minus the list's bottom edge, which flips the panel's
        // top-down coordinates for the GL scissor box.
        ScenarioHost.setScissor(px, Ui.screenHeight - (Ui.dp(120) + listTop), pw, Ui.dp(120));
        // --- Selection highlight ---
        if (selectedWarIndex >= 0 && selectedWarIndex < barCount) {
            // The selected row's top follows the same row step and scroll as the bars; the
            // highlight extends 2dp above and 12dp below the slot.
            int selY = (Ui.dp(12) + BAR_SLOT_H) * selectedWarIndex + listTop - (int)scrollOffset;
            Ui.fillRect(b, contentX, selY - Ui.dp(2), innerW, Ui.dp(14) + BAR_SLOT_H, cursorColor);
            Ui.drawBorder(contentX, selY - Ui.dp(2), innerW, Ui.dp(14) + BAR_SLOT_H, Ui.dp(1), accentColor, b);
        }

        // --- Draw war bars + text labels inside the viewport ---
        for (int i = 0; i < barCount; i++) {
            if (labels.get(i).visible) labels.get(i).draw(b, 0, 0);
            ArrayList<ProgressBar> bars = this.bars;
            if (!bars.get(i).visible) continue;
            bars.get(i).draw(b, 0, 0);
            Widget bw = bars.get(i);
            final int bbx = bw.posX, bby = bw.posY, bbw = bw.width, bbh = bw.height;
            // Center marker
            b.setColor(Color.BLACK);
            ImageManager.getImage(GameImages.pixel).draw(b, bbw / 2 + bbx - Ui.dp(1), bby, Ui.dp(2), bbh);
            b.setColor(Color.WHITE);
        }
        // With no war widgets, an at-peace message takes the first line of the list.
        if (barCount == 0) {
            Ui.drawText(b, LanguageManager.get("mil_at_peace"),
                    contentX, Ui.dp(4) + listTop, mutedColor);
        }
        // Flushing before the scissor is disabled makes sure the batched war rows are actually
        // clipped.
        b.flush();
        ScenarioHost.gl.glDisable(3089); // GL_SCISSOR_TEST

        // --- Scrollbar ---
        if (maxScrollOffset > 0) {
            final int SCROLL_W = Ui.dp(4);
            final int LIST_H2 = Ui.dp(120);
            float totalH = maxScrollOffset + LIST_H2;
            float ratio = LIST_H2 / totalH;
            int thumbH = Math.max(Ui.dp(20), (int)(LIST_H2 * ratio));
            int availH = LIST_H2 - thumbH;
            float thumbYRatio = scrollOffset / maxScrollOffset;
            int thumbY = listTop + (int)(availH * thumbYRatio);
            int scrollbarX = px + pw - BORDER - SCROLL_W - Ui.dp(2);
            Ui.fillRect(b, scrollbarX, thumbY, SCROLL_W, thumbH, highlightColor);
        }

        // ====== Spending Section ======
        GameManager gs = GameManager.getInstance();
        Country cs = gs != null ? gs.playerCountry : null;
        if (cs != null) {
            // These writes feed touchDown2 and isInside; until draw runs with a player country
            // they stay 0, and both slider hit tests fail.
            this.sliderX = contentX;
            this.sliderWidth = innerW;
            int sy = py + spendingRowOffset;
            this.spendingRowTop = sy;
            // Label
            String spendingLabel = LanguageManager.has("dip_military_spending")
                    ? LanguageManager.get("dip_military_spending") : "Военные расходы";
            Ui.drawText(b, LayoutUtil.joinText(new StringBuilder().append(spendingLabel).append(": "), militarySpendingPct, "%"),
                    contentX, sy, textColor);
            // Slider track
            final int sliderH = Ui.dp(22);
            int sliderX2 = contentX;
            int sliderY2 = sy + Ui.dp(24);
            Ui.drawBox(sliderX2, sliderY2, innerW, sliderH, Ui.dp(1), Ui.dimColor, Ui.darkColor, b);
            // Fill up to current value
            float sliderFill = (float)(militarySpendingPct) / 100f;
            int fillW = (int)(innerW * sliderFill);
            // The fill is inset 1dp on each side, so widths of 2dp or less would leave nothing to
            // draw.
            if (fillW > Ui.dp(2)) {
                b.setColor(new Color(Color.valueOf("91c068ff")).lerp(Color.valueOf("d44646ff"), sliderFill));
                ImageManager.getImage(GameImages.pixel).draw(b, sliderX2 + Ui.dp(1), sliderY2 + Ui.dp(1), fillW - Ui.dp(2), sliderH - Ui.dp(2));
                b.setColor(Color.WHITE);
            }
            // Tick marks at 15% and 50%
            b.setColor(Color.valueOf("ffffff88"));
            // Tick marks at 15% and 50% of the track, drawn taller than the track.
            ImageManager.getImage(GameImages.pixel).draw(b, sliderX2 + (int)(innerW * 0.15f), sliderY2 - Ui.dp(2), Ui.dp(2), sliderH + Ui.dp(4));
            ImageManager.getImage(GameImages.pixel).draw(b, sliderX2 + (int)(innerW * 0.50f), sliderY2 - Ui.dp(2), Ui.dp(2), sliderH + Ui.dp(4));
            // Handle
            b.setColor(Color.WHITE);
            final int handleW = Ui.dp(14);
            final int handleOverlap = Ui.dp(7);
            // The handle is centered on the end of the fill and clamped so it overhangs either end
            // of the track by at most 7dp.
            int handleX = sliderX2 + fillW - handleOverlap;
            handleX = Math.max(sliderX2 - handleOverlap, Math.min(sliderX2 + innerW - handleOverlap, handleX));
            Ui.drawBox(handleX, sliderY2 - Ui.dp(4), handleW, sliderH + Ui.dp(8), Ui.dp(1), Color.valueOf("e6dbd1ff"), Ui.darkColor, b);

            // ====== Composition Section (directly below military spending) ======
            int csy = py + compositionRowOffset;
            // Recorded for touchDown2's composition hit test, like spendingRowTop above.
            this.compositionRowTop = csy;

            // Проверяем открыты ли производства артиллерии/танков напрямую
            boolean hasArtProduction  = cs.artilleryFactoryLevel > 0 || cs.hasTechForUpgrade("artilleryfactory");
            boolean hasTankProduction = cs.tankFactoryLevel      > 0 || cs.hasTechForUpgrade("tankfactory");

            // Shares follow the same rules that isInside enforces: infantry at least 20, locked
            // types 0 and tanks the remainder.
            int rawInf, rawArt, rawTank;
            if (!hasArtProduction && !hasTankProduction) {
                // Только пехота — слайдер неактивен
                rawInf  = 100; rawArt = 0; rawTank = 0;
            } else if (!hasArtProduction) {
                // Inf+Tank: inf = max(20, infantryPct), tank = 100 - inf
                rawInf  = Math.max(20, infantryPct);
                rawArt  = 0;
                rawTank = 100 - rawInf;
            } else if (!hasTankProduction) {
                // Inf+Art: inf = max(20, infantryPct), art = 100 - inf
                rawInf  = Math.max(20, infantryPct);
                rawArt  = 100 - rawInf;
                rawTank = 0;
            } else {
                // Full: inf = max(20, infantryPct), art = artilleryPct, tank = rest
                rawInf  = Math.max(20, infantryPct);
                rawArt  = artilleryPct;
                rawTank = Math.max(0, 100 - rawInf - rawArt);
            }
            final int infPct  = rawInf;
            final int artPct  = rawArt;
            final int tankPct = rawTank;

            // Localized unit type names
            String lInf  = LanguageManager.get("res_infantry");
            String lArt  = LanguageManager.get("res_artillery");
            String lTank = LanguageManager.get("res_tanks");

            String compHeader = LanguageManager.has("dip_army_composition")
                    ? LanguageManager.get("dip_army_composition") : "Состав армии";
            Ui.drawText(b, compHeader, contentX, csy, textColor);
            // Draw proportion text on the right side
            String propText = infPct + "% " + lInf + " / " + artPct + "% " + lArt + " / " + tankPct + "% " + lTank;
            // The proportion text is drawn at 0.72 scale on the shared font, and the scale is set
            // back to 1 so later text is unaffected.
            Ui.font.getData().setScale(0.72f, 0.72f);
            Ui.layout.setText(Ui.font, propText);
            Ui.drawText(b, propText,
                    contentX + innerW - (int)(Ui.layout.width),
                    csy, mutedColor);
            Ui.font.getData().setScale(1f, 1f);
            int csyBar = py + compositionRowOffset + Ui.dp(24);
            Ui.drawBox(contentX, csyBar, innerW, sliderH, Ui.dp(1), Ui.dimColor, Ui.darkColor, b);

            // Zone widths truncate separately: with innerW 300 and shares 60/25/15 they are 180,
            // 75 and 45, and rounding can leave a few pixels at the right end unfilled.
            int compW1 = (int)(innerW * infPct  / 100f);  // infantry zone
            int compW2 = (int)(innerW * artPct  / 100f);  // artillery zone
            int compW3 = (int)(innerW * tankPct / 100f);  // tank zone

            // Green zone — infantry
            if (compW1 > Ui.dp(2)) {
                b.setColor(Color.valueOf("4a8c3fff"));
                ImageManager.getImage(GameImages.pixel).draw(b, contentX + Ui.dp(1), csyBar + Ui.dp(1), compW1 - Ui.dp(2), sliderH - Ui.dp(2));
            }
            // Orange zone — artillery (grey if not produced)
            if (compW2 > 0) {
                b.setColor(hasArtProduction ? Color.valueOf("c47f17ff") : Color.valueOf("888888ff"));
                ImageManager.getImage(GameImages.pixel).draw(b, contentX + compW1, csyBar + Ui.dp(1), compW2, sliderH - Ui.dp(2));
            }
            // Blue zone — tanks (grey if not produced)
            if (compW3 > 0) {
                b.setColor(hasTankProduction ? Color.valueOf("3b6ea8ff") : Color.valueOf("888888ff"));
                ImageManager.getImage(GameImages.pixel).draw(b, contentX + compW1 + compW2, csyBar + Ui.dp(1), compW3, sliderH - Ui.dp(2));
            }
            b.setColor(Color.WHITE);
            // Borders
            b.setColor(Ui.darkColor);
            // Infantry|next zone border (if anything besides infantry is produced)
            if (hasArtProduction || hasTankProduction)
                ImageManager.getImage(GameImages.pixel).draw(b, contentX + compW1 - Ui.dp(1), csyBar, Ui.dp(2), sliderH);
            // Artillery|Tank border (only if both are produced)
            if (hasArtProduction && hasTankProduction)
                ImageManager.getImage(GameImages.pixel).draw(b, contentX + compW1 + compW2 - Ui.dp(1), csyBar, Ui.dp(2), sliderH);
            // Draggable handle on every active border
            b.setColor(Color.WHITE);
            // Infantry split handle if either tanks or artillery exist
            if (hasArtProduction || hasTankProduction) {
                final int hw2 = Ui.dp(14);
                final int ho2 = Ui.dp(7);
                int hx2 = contentX + compW1 - ho2;
                Ui.drawBox(hx2, csyBar - Ui.dp(4), hw2, sliderH + Ui.dp(8), Ui.dp(1), Color.valueOf("e6dbd1ff"), Ui.darkColor, b);
                int ridgeY = MathUtil.setColorAndOffset(b, Ui.darkColor, 6, csyBar - Ui.dp(4));
                int ridgeH = sliderH + Ui.dp(8) - Ui.dp(12);
                ImageManager.getImage(GameImages.pixel).draw(b, hx2 + Ui.dp(4), ridgeY, Ui.dp(1), ridgeH);
                ImageManager.getImage(GameImages.pixel).draw(b, hx2 + Ui.dp(7), ridgeY, Ui.dp(1), ridgeH);
                ImageManager.getImage(GameImages.pixel).draw(b, hx2 + Ui.dp(10), ridgeY, Ui.dp(1), ridgeH);
                b.setColor(Color.WHITE);
            }
            // Artillery|Tank split handle (if both are produced)
            if (hasArtProduction && hasTankProduction) {
                final int hw2 = Ui.dp(14);
                final int ho2 = Ui.dp(7);
                int hx3 = contentX + compW1 + compW2 - ho2;
                Ui.drawBox(hx3, csyBar - Ui.dp(4), hw2, sliderH + Ui.dp(8), Ui.dp(1), Color.valueOf("e6dbd1ff"), Ui.darkColor, b);
                int ridgeY = MathUtil.setColorAndOffset(b, Ui.darkColor, 6, csyBar - Ui.dp(4));
                int ridgeH = sliderH + Ui.dp(8) - Ui.dp(12);
                ImageManager.getImage(GameImages.pixel).draw(b, hx3 + Ui.dp(4), ridgeY, Ui.dp(1), ridgeH);
                ImageManager.getImage(GameImages.pixel).draw(b, hx3 + Ui.dp(7), ridgeY, Ui.dp(1), ridgeH);
                ImageManager.getImage(GameImages.pixel).draw(b, hx3 + Ui.dp(10), ridgeY, Ui.dp(1), ridgeH);
                b.setColor(Color.WHITE);
            }
        }
    }

    /**
     * Set by a press on the header; isInside then moves the panel so that the press point stays
     * under the pointer, using sliderPressOffsetX/Y.
     */
    public boolean draggingPanel = false;
    public int sliderPressOffsetX = 0;
    public int sliderPressOffsetY = 0;

    /**
     * Panel-side copies of the country's targets: refreshData overwrites them from the model
     * unless the matching drag is active, and touchUp2 sends them back on release.
     */
    public int militarySpendingPct = 50;
    public int infantryPct = 60;
    public int artilleryPct = 25; // tankPct = 100 - infantryPct - artilleryPct
    public boolean draggingSpending = false;
    public boolean draggingInfantrySplit = false;
    public boolean draggingArtillerySplit = false;
    public int spendingRowTop = 0;      // sy of military spending section, set in draw
    public int spendingRowOffset;
    public int compositionRowTop = 0;   // csy of composition section, set in draw
    public int compositionRowOffset;
    public int sliderX = 0;             // left edge of the sliders, set in draw
    public int sliderWidth = 0;         // width of the sliders, set in draw
    /**
     * Time the slider sound last played; sounds are throttled to at most one per 100 ms while
     * dragging.
     */
    public long lastSliderUpdateTime = 0L;

    public static final Color cursorColor  = new Color(0.90f, 0.85f, 0.75f, 1f);
    public static final Color trackColor = new Color(0.95f, 0.87f, 0.85f, 1f);

    /**
     * Picks what a press starts, in order: header drag or collapse, spending slider, composition
     * divider, war-list scroll, then the base class.
     */
    @Override public final boolean touchDown2(final int x, final int y) {
        if (!visible) return false;
        final int pw = width;
        final int HEAD_H = Ui.dp(44);
        final int BORDER = Ui.dp(3);
        // --- Draggable header/minimize ---
        if (x >= posX && x <= posX + pw && y >= posY && y <= posY + HEAD_H + BORDER * 2) {
            int hs = Ui.dp(28), hx = MathUtil.alignRight(3, posX + pw, hs) - Ui.dp(8), hy = MathUtil.centerVertically(44, hs, 2, Ui.dp(3) + posY);
            // A press on the collapse button is consumed without starting a panel drag; the toggle
            // happens on release.
            if (x >= hx && x <= hx + hs && y >= hy && y <= hy + hs) {
                return true;
            }
            draggingPanel = true;
            sliderPressOffsetX = x - posX;
            sliderPressOffsetY = y - posY;
            return true;
        }
        if (collapsed) return false;
        // --- Military Spending slider ---
        if (spendingRowTop > 0 && sliderWidth > 0 &&
                x >= sliderX && x <= sliderX + sliderWidth &&
                y >= spendingRowTop && y < spendingRowTop + Ui.dp(56)) {
            draggingSpending = true;
            return true;
        }
        // --- Composition 3-zone slider ---
        if (compositionRowTop > 0 && sliderWidth > 0 &&
                x >= sliderX && x <= sliderX + sliderWidth &&
                y >= compositionRowTop && y < compositionRowTop + Ui.dp(56)) {
            // Определяем типы производства игрока
            GameManager g = GameManager.getInstance();
            Country cc = g != null ? g.playerCountry : null;
            if (cc != null) {
                boolean artAvail  = cc.artilleryFactoryLevel > 0 || cc.hasTechForUpgrade("artilleryfactory");
                boolean tankAvail = cc.tankFactoryLevel      > 0 || cc.hasTechForUpgrade("tankfactory");
                // Infantry-only armies have nothing to move, but the press is still consumed.
                if (!artAvail && !tankAvail) return true; // только пехота, ничего не двигается

                // Divider positions as drawn: with sliderX 0, width 300 and shares 60/25, g1x is
                // 180 and g2x is 255.
                int g1x = (int)(sliderWidth * infantryPct / 100f) + sliderX;
                int g2x = sliderX + (int)((infantryPct + artilleryPct) * sliderWidth / 100f);
                int hitW = Ui.dp(14);
                // With a single divider, any press in the row drags the infantry split.
                if (!artAvail && tankAvail)  draggingInfantrySplit = true;
                else if (artAvail && !tankAvail)  draggingInfantrySplit = true;
                else if (Math.abs(x - g1x) <= hitW && Math.abs(x - g2x) <= hitW) {
                    if (x < g1x) draggingInfantrySplit = true;
                    else draggingArtillerySplit = true;
                }
                else if (Math.abs(x - g1x) <= hitW) draggingInfantrySplit = true;
                else if (Math.abs(x - g2x) <= hitW) draggingArtillerySplit = true;
                else if (x <= g1x) draggingInfantrySplit = true;
                else if (x <= g2x) draggingArtillerySplit = true;
                else draggingArtillerySplit = true;
            }
            return true;
        }

        // --- War list area ---
        if (activeWars.size() > 0 && x >= posX && x <= posX + width) {
            int warsAreaTop = posY + barRowY;
            int warsAreaBot = Ui.dp(120) + warsAreaTop;
            if (y >= warsAreaTop && y <= warsAreaBot) {
                // Start potential scroll drag
                draggingScroll = true;
                pressX = x;
                pressY = y;
                scrollOffsetAtPress = scrollOffset;
                return true;
            }
        }

        return super.touchDown2(x, y);
    }

    /**
     * Called with pointer positions while the pointer moves; it updates whichever drag mode
     * touchDown2 started and returns true while one is active.
     */
    @Override
    public final boolean isInside(final int x, final int y) {
        if (!visible) return false;

        if (draggingPanel) {
            // The panel stays horizontally on screen, and newY is capped at screenHeight - dp(44)
            // so the header remains reachable.
            int newX = Math.max(0, Math.min(x - sliderPressOffsetX, Ui.screenWidth - width));
            int newY = Math.max(0, Math.min(y - sliderPressOffsetY, Ui.screenHeight - Ui.dp(44)));
            setPosX(newX);
            setPosY(newY);
            return true;
        }

        if (draggingSpending && sliderWidth > 0) {
            // Snaps to 5% steps: 137px into a 300px track is 45.67%, which divided by 5 rounds to
            // 9, giving 45.
            int pct = Math.round((float)(x - sliderX) / sliderWidth * 100f / 5f) * 5;
            // Spending limits come from the current government form
            int minSp = 15;
            int maxSp = 100;
            GameManager g = GameManager.getInstance();
            Country cs = g != null ? g.playerCountry : null;
            // The current government form supplies the limits; without one the range is 15..100.
            if (cs != null && cs.currentForm != null) {
                minSp = (int)cs.currentForm.minMilitarySpending;
                maxSp = (int)cs.currentForm.maxMilitarySpending;
            }
            pct = Math.max(minSp, Math.min(maxSp, pct));
            militarySpendingPct = pct;

            long nowTs = System.currentTimeMillis();
            if (nowTs - lastSliderUpdateTime >= 100L) {
                SoundManager.getInstance().play(SoundManager.SoundType.UI_SLIDER);
                lastSliderUpdateTime = nowTs;
            }
            return true;
        }
        if ((draggingInfantrySplit || draggingArtillerySplit) && sliderWidth > 0) {
            GameManager g = GameManager.getInstance();
            Country cs = g != null ? g.playerCountry : null;
            if (cs != null) {
                boolean artAvail  = cs.artilleryFactoryLevel > 0 || cs.hasTechForUpgrade("artilleryfactory");
                boolean tankAvail = cs.tankFactoryLevel      > 0 || cs.hasTechForUpgrade("tankfactory");
                // Snap to 5% steps, clamped to 0..100
                int pct = Math.round((float)(x - sliderX) / sliderWidth * 100f / 5f) * 5;
                pct = Math.max(0, Math.min(100, pct));
                // Infantry-plus-tank mode keeps artilleryPct at 0, so the tank share is implicitly
                // 100 minus infantry.
                if (!artAvail && tankAvail) {
                    infantryPct = Math.max(20, Math.min(100, pct));
                    artilleryPct  = 0;
                } else if (artAvail && !tankAvail) {
                    infantryPct = Math.max(20, Math.min(100, pct));
                    artilleryPct  = 100 - infantryPct;
                } else if (artAvail && tankAvail) {
                    if (draggingInfantrySplit) {
                        // Move the infantry|artillery divider; the tank share stays fixed
                        // and infantry keeps at least 20%.
                        pct = Math.max(20, pct);
                        // splitEnd is infantry plus artillery, so the tank share stays fixed. With
                        // 60/25 it is 85: pct 70 gives 70/15, pct 90 gives 85/0, and pct 10 is
                        // first raised to 20, giving 20/65.
                        int splitEnd = 100 - Math.max(0, 100 - infantryPct - artilleryPct);
                        infantryPct = Math.min(splitEnd, pct);
                        artilleryPct  = splitEnd - infantryPct;
                    } else {
                        // Move the artillery|tank divider; the infantry share stays fixed.
                        artilleryPct = Math.max(infantryPct, Math.min(100, pct)) - infantryPct;
                    }
                }
                
                long nowTs = System.currentTimeMillis();
                if (nowTs - lastSliderUpdateTime >= 100L) {
                    SoundManager.getInstance().play(SoundManager.SoundType.UI_SLIDER);
                    lastSliderUpdateTime = nowTs;
                }
            }
            return true;
        }

        if (draggingScroll) {
            // Dragging up makes dy positive and scrolls further down the list.
            float dy = pressY - y;
            scrollOffset = Math.max(0, Math.min(scrollOffsetAtPress + dy, maxScrollOffset));
            return true;
        }
        return false;
    }
        

    @Override public final int getHeight() {
        // Header height plus the top and bottom borders.
        if (collapsed) return Ui.dp(44) + Ui.dp(3) * 2;
        return height;
    }

    /**
     * While MiscUtils.count lies within the panel's x range and MiscUtils.limit within the war
     * list's y range, the offset grows by delta times dp(30), clamped to the scroll range.
     */
    @Override public final boolean tick(final float delta) {
        if (!visible || collapsed) return false;
        final int px = posX, py = posY, pw = width;
        final int warTop = py + barRowY;
        final int warBot = warTop + Ui.dp(120);
        if (MiscUtils.count >= px && MiscUtils.count <= px + pw && MiscUtils.limit >= warTop && MiscUtils.limit <= warBot) {
            float speed = Ui.dp(30);
            scrollOffset = Math.max(0, Math.min(scrollOffset + delta * speed, maxScrollOffset));
            return true;
        }
        return false;
    }

    /** The menu stack steps its panels through update: the slide, then the army figures and the war list. */
    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);
        refreshData(deltaTime);
    }

    /**
     * Without a game or player country it returns before touching anything, so the fields keep
     * their previous values.
     */
    public final void refreshData(final float delta) {
            GameManager g = GameManager.getInstance();
            if (g == null) return;
            Country c = g.playerCountry;
            if (c == null) return;
            strengthText = Ui.formatNumber(c.calculateTotalStrength());
            manpowerText = Ui.formatNumber(c.getManpower());
            infantryText = Ui.formatNumber(c.getInfantry());
            tankText = Ui.formatNumber(c.getTanks());
            artilleryText = Ui.formatNumber(c.getArtillery());
            // Sync slider values from model (unless actively dragging)
            if (!draggingSpending) militarySpendingPct = c.targetMilitarySpending;
            if (!draggingInfantrySplit && !draggingArtillerySplit) {
                // Infantry is raised to the same 20 minimum that the slider enforces.
                infantryPct = Math.max(20, c.targetInfantryPct);
                artilleryPct  = c.targetArtilleryPct;
            }
            // --- Wars ---
            WarManager wm = g.world;
            if (wm != null) {
                Country playerCountry = g.playerCountry;


                // Build active wars list
                activeWars.clear();
                ArrayList<WarManager.War> wars = wm.wars;
                int playerC = wm.selected;
                // wm.selected is matched against the id on either side of each war; when it is -1
                // the list stays empty.
                if (wars != null && playerC != -1) {
                    for (WarManager.War war : wars) {
                        // Wars whose enabled flag is set are left out of the list.
                        if (war.enabled) continue;
                        if (war.from.id == playerC || war.to.id == playerC) activeWars.add(war);
                    }
                }

                // Auto-select if only one war, or clear if selected index out of range
                if (activeWars.size() == 1) selectedWarIndex = 0;
                else if (selectedWarIndex >= activeWars.size()) selectedWarIndex = -1;

                // Rebuild war widgets if war count changed
                if (activeWars.size() != barCount) {
                    int warsNew = activeWars.size();
                    barLabels.clear();
                    bars.clear();
                    int barW = contentW;
                    for (int i = 0; i < warsNew; i++) {
                        int ly = MathUtil.rowOffset(12, Ui.dp(56), i, barRowY);
                        barLabels.add(new LabelWidget(posX + margin, posY + ly, barW, Ui.dp(14), "", textColor));
                        bars.add(new ProgressBar(posX + margin, Ui.dp(16) + (posY + ly),
                                barW, Ui.dp(14), positiveColor, accentColor, Ui.darkColor));
                    }
                    barCount = warsNew;
                }

                // Update scroll range
                int totalH = (Ui.dp(12) + Ui.dp(56)) * activeWars.size() - Ui.dp(120);
                maxScrollOffset = Math.max(0, totalH + Ui.dp(12));
                scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));

                for (int i = 0; i < activeWars.size(); i++) {
                    WarManager.War war = activeWars.get(i);
                    // The player attacks when the war's from side has the player's name as its
                    // key.
                    boolean isAtk = war.from.key.equals(playerCountry.getName());
                    String atkName = war.from.getName().toUpperCase();
                    String defName = war.to.getName().toUpperCase();
                    barLabels.get(i).setText(atkName + " vs " + defName);
                    // The value comes from war.speed unless one side has no pixels left, in which
                    // case it is forced to 1 or -1 in that side's favor.
                    float warVal = war.speed;
                    if (war.to.pixels <= 0) warVal = 1.0f;
                    else if (war.from.pixels <= 0) warVal = -1.0f;
                    // Maps -1..1 to 0..1 from the player's view: a speed of 0.4 gives 0.7 as
                    // attacker and 0.3 as defender.
                    float centered = (0.5f + (isAtk ? warVal : -warVal) / 2.0f);
                    bars.get(i).setTargetProgress(centered);
                    // The fill takes the color of the player's side and the border the opponent's,
                    // whichever side attacked.
                    Color atkColor = (isAtk ? war.from : war.to).color;
                    Color defColor = (isAtk ? war.to : war.from).color;
                    bars.get(i).fillColor = atkColor;
                    bars.get(i).borderColor = defColor;
                    bars.get(i).animate(delta);
                    // Wars under a ceasefire keep their slot in the list but are hidden.
                    boolean vis = !war.ceasefireActive;
                    barLabels.get(i).visible = vis;
                    bars.get(i).visible = vis;
                    // Position label and bar in the scrolled list
                    int warSy = MathUtil.rowOffset(12, Ui.dp(56), i, posY + barRowY) - (int)scrollOffset;
                    barLabels.get(i).posX = posX + margin;
                    barLabels.get(i).posY = warSy;
                    bars.get(i).posX = posX + margin;
                    bars.get(i).posY = Ui.dp(16) + warSy;
                }
                
                // Update button color based on selection
                if (peaceButton != null) {
                    // accentColor marks a valid selection; highlightColor is shown otherwise.
                    if (selectedWarIndex >= 0 && selectedWarIndex < activeWars.size()) {
                        peaceButton.fillColor = accentColor;
                    } else {
                        peaceButton.fillColor = highlightColor;
                    }
                }
            }

            // War exhaustion
            if (c != null) {
                warExhaustion = c.getWarExhaustion();
                if (exhaustionBar != null) {
                    exhaustionBar.setTargetProgress(warExhaustion);
                    // Red rises and green falls with exhaustion: 0.25 gives (0.25, 0.75, 0).
                    exhaustionBar.fillColor = new Color(warExhaustion, 1f - warExhaustion, 0f, 1f);
                }
            }
            // The bar is animated on every refresh that has a player country, even without a
            // WarManager.
            if (exhaustionBar != null) exhaustionBar.animate(delta);
        }
}
