/*
 * Builds and runs a scrollable market window that shows, for each commodity, its price, market
 * supply and the player's stockpile, and lets the player set a share of gold to spend on it and a
 * share of stock to sell. The constructor makes one TradeEntry per resource name from the economy
 * and sizes the list to show at most five rows. update5 refreshes every entry from the economy
 * each call and, while auto trade is on and the game runs, buys and sells once per accumulated
 * second. touchDown2 starts a header drag, a slider drag or a list scroll, isInside feeds move
 * events into whichever is active, and touchUp2 ends them and handles the collapse button, the
 * auto toggle and the percent buttons. draw and both touch handlers recompute the same row
 * geometry from getListTop and scrollOffset, so a layout change must be made in all three.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.MathUtil;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.war.Ui;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.ResourceEconomy;

import java.util.ArrayList;

/**
 * Market panel displaying commodity prices, buy/sell percentages,
 * and auto-trade controls. Players allocate a percentage of their gold
 * to buy each resource and a percentage of their stockpile to sell.
 */
public final class TradePanel extends UiWidget {

    /**
     * One row of the market list: resource is the economy key, label the shown text, and price,
     * supply, stockpile and trend are overwritten by every update5 call. buyPercent and
     * sellPercent are the player's settings in 0..100; sliders snap them to multiples of 5, and
     * buttons set 25, 50, 100 or back to 0.
     */
    public static final class TradeEntry {
        public String resource;
        public String label;
        public int iconIndex;
        public int price;
        public long supply;
        public long stockpile;
        /**
         * 1 when market supply is below 100, -1 when above 1000, otherwise 0; draw turns it into a
         * marker after the price.
         */
        public int trend;
        public int buyPercent;
        public int sellPercent;
    }

    // --- Colors ---

    public static final Color TEXT_COLOR = Ui.darkColor;
    public static final Color DIM_COLOR = new Color(0.34f, 0.38f, 0.30f, 1);
    public static final Color BUY_LABEL_COLOR = Ui.accentColor;
    public static final Color PRICE_UP_COLOR = new Color(0.15f, 0.50f, 0.15f, 1);
    public static final Color ROW_COLOR_EVEN = Ui.evenRow;
    public static final Color ROW_COLOR_ODD = Ui.oddRow;
    public static final Color GRID_COLOR = new Color(0.75f, 0.70f, 0.63f, 0.35f);
    public static final Color SCROLL_BAR_COLOR = Ui.scrollBar;
    public static final Color BAR_BG_COLOR = new Color(0.30f, 0.30f, 0.28f, 0.50f);
    public static final Color BUY_BAR_COLOR = new Color(0.70f, 0.20f, 0.15f, 0.80f);
    public static final Color SELL_BAR_COLOR = new Color(0.15f, 0.50f, 0.15f, 0.80f);
    public static final Color KNOB_COLOR = new Color(0.90f, 0.85f, 0.75f, 1);
    public static final Color KNOB_BORDER_COLOR = TEXT_COLOR;
    public static final Color AUTO_ON_COLOR = new Color(0.15f, 0.55f, 0.15f, 1);
    public static final Color AUTO_OFF_COLOR = new Color(0.45f, 0.40f, 0.35f, 1);
    public static final Color TOGGLE_KNOB_COLOR = new Color(0.90f, 0.88f, 0.82f, 1);
    public static final Color BUTTON_COLOR = new Color(0.28f, 0.32f, 0.26f, 0.70f);
    public static final Color BUTTON_SELECTED_COLOR = new Color(0.50f, 0.45f, 0.30f, 1);

    // --- State ---

    public float scrollOffset = 0;
    /**
     * How far the full list is taller than the visible list; 0 means every row fits and no scroll
     * bar is drawn.
     */
    public float maxScroll = 0;
    /**
     * Set from the last drag step times 10 and decayed by update5 while no scroll drag is active,
     * giving momentum after release.
     */
    public float scrollVelocity = 0;
    /**
     * Set by touchDown2 when a press inside the panel hits neither header nor slider; while true,
     * isInside scrolls the list.
     */
    public boolean dragging = false;
    public int lastTouchY = 0;
    public boolean collapsed = false;
    /**
     * Set by a press on the header and cleared on release; while true, isInside moves the whole
     * panel. dragOffsetX/Y keep the touch point's offset from the panel corner so the panel does
     * not jump to the finger.
     */
    public boolean draggingScrollbar = false;
    public int dragOffsetX = 0, dragOffsetY = 0;

    /**
     * autoTimer collects seconds toward the next automatic trade and is reset whenever the toggle
     * flips.
     */
    public boolean autoTrade = true;
    public float autoTimer = 0;

    /**
     * Index of the entry whose slider is being dragged, or -1 when none; selectingBuy says whether
     * that is the buy bar or the sell bar.
     */
    public int selectedIndex = -1;
    public boolean selectingBuy = false;

    /**
     * Holds TradeEntry objects in the economy's resource order; that index picks the icon and the
     * row position.
     */
    public final ArrayList entries = new ArrayList();

    public final int panelWidth;
    public final int listHeight;
    public final int panelX;

    /**
     * Creates the trade panel, building resource entries from all known
     * commodities. Panel is centered horizontally and hidden by default.
     */
    public TradePanel() {
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        // Width is 580 scaled, narrowed on small screens to leave 40 scaled pixels of margin: at
        // scale 1 with a 500 px screen, min(580, 460) gives 460, and panelX becomes 250 - 230 =
        // 20.
        panelWidth = Math.min(Ui.scale(580), sw - Ui.scale(10) * 4);
        int headerHeight = Ui.scale(109);
        int headerGap = Ui.scale(16);

        panelX = sw / 2 - panelWidth / 2;

        entries.clear();
        ResourceEconomy econ = ResourceEconomy.getInstance();
        ArrayList allResources = econ.getAllResourceNames();
        for (int ri = 0; ri < allResources.size(); ri++) {
            String resource = (String) allResources.get(ri);
            // The first 20 resources take their image from this table by position, later ones the
            // generic icon, so the order returned by getAllResourceNames decides which icon each
            // resource shows.
            int iconIndex = ri < 20 ? (new int[] { GameImages.resourceIron,
                    GameImages.resourceCoal,
                    GameImages.resourceOil,
                    GameImages.resourceSawmill,
                    GameImages.resourceGeneric,
                    GameImages.resourceGeneric,
                    GameImages.resourceUranium,
                    GameImages.resourceGeneric,
                    GameImages.resourceGeneric,
                    GameImages.resourceGeneric,
                    GameImages.buildingWeapons,
                    GameImages.buildingWorkshop,
                    GameImages.resourceGeneric,
                    GameImages.menuCar,
                    GameImages.resourceGeneric,
                    GameImages.resourceInfantry,
                    GameImages.iconArtillery,
                    GameImages.resourceTank,
                    GameImages.buildingRocketPad,
                    GameImages.resourceGeneric }[ri])
                    : GameImages.resourceGeneric;

            // Three resource names use keys that do not follow the plain "res_" + name pattern.
            String resLangKey;
            if (resource.equals("timber")) {
                resLangKey = "res_wood";
            } else if (resource.equals("mechParts")) {
                resLangKey = "res_mech_parts";
            } else if (resource.equals("consumerGoods")) {
                resLangKey = "res_consumer_goods";
            } else {
                resLangKey = "res_" + resource;
            }
            String label = LanguageManager.getString(resLangKey);
            // A lookup that returns the key unchanged is treated as untranslated, and the resource
            // name is shown with its first letter capitalized, e.g. "oil" becomes "Oil".
            if (label.equals(resLangKey)) {
                String first = resource.substring(0, 1).toUpperCase();
                label = first + resource.substring(1);
            }

            TradeEntry entry = new TradeEntry();
            entry.resource = resource;
            entry.label = label;
            entry.iconIndex = iconIndex;
            entry.buyPercent = 0;
            entry.sellPercent = 0;
            entries.add(entry);
        }

        // The list starts below a fixed 44 scaled header, the 30 scaled auto bar and 20 scaled of
        // padding; the panel itself starts at 109 + 16 scaled from the top.
        int autoBarH = Ui.scale(30);
        int headerFixedH = Ui.scale(44) + autoBarH;
        int listTop = Ui.scale(10) * 2 + headerFixedH;
        int panelY = headerHeight + headerGap;
        int availableH = sh - panelY - listTop - Ui.scale(16);
        // Each row is 110 scaled tall plus a 10 scaled gap. At scale 1 with a 720 px screen:
        // listTop 94, availableH 720 - 125 - 94 - 16 = 485, maxVisible max(2, 475 / 120) = 3.
        int entryH = Ui.scale(110) + Ui.scale(10);
        int maxVisible = Math.max(2, (availableH - Ui.scale(10)) / entryH);
        // Never more than five rows, at least two when the screen is short, and never more than
        // there are entries.
        int visibleCount = Math.min(entries.size(), Math.min(5, maxVisible));

        // With 20 entries at scale 1 the full list is 20 * 120 + 10 = 2410 and three visible rows
        // give 370, so maxScroll is 2040.
        int totalListH = entries.size() * (Ui.scale(110) + Ui.scale(10)) + Ui.scale(10);
        listHeight = visibleCount * (Ui.scale(110) + Ui.scale(10)) + Ui.scale(10);
        int windowContentHeight = Ui.scale(44) + autoBarH + listHeight;
        int windowPadding = Ui.scale(10) * 2;
        int totalH = windowContentHeight + windowPadding;
        // The panel starts hidden and takes a fixed height computed from the visible row count; it
        // has no child widgets.
        setBoundsChildren(panelX,
                panelY,
                panelWidth,
                totalH,
                new ArrayList(),
                false,
                true);
        setVisible(false);
        maxScroll = Math.max(0, totalListH - listHeight);
    }

    /**
     * Draws a percentage selection button, highlighted if currently selected.
     */
    public static void drawPercentButton(int x, int y, SpriteBatch batch, String text, boolean selected) {
        // The button is 28 by 16 scaled, the same box checkPercentButton tests, so drawn and
        // clickable areas match.
        Color bgColor = selected ? BUTTON_SELECTED_COLOR : BUTTON_COLOR;
        int btnW = Ui.scale(28);
        int btnH = Ui.scale(16);
        Ui.drawBox(x,
                y,
                btnW,
                btnH,
                Ui.scale(1),
                bgColor,
                Ui.darkColor,
                batch);
        Ui.drawTextCentered(batch, text, btnW / 2 + x, btnH / 2 + y, Color.WHITE);
    }

    /**
     * Draws a progress bar with border, fill, and a draggable knob at the
     * current percentage value. Knob width scales with UI scale factor.
     */
    public static void drawProgressBar(int x, int y, int width, int height,
                                        int percent, Color fillColor, SpriteBatch batch) {
        Ui.drawBox(x,
                y,
                width,
                height,
                Ui.scale(1),
                BAR_BG_COLOR,
                Ui.darkColor,
                batch);

        // The fill is proportional to the percentage and truncated: width 110 at 25% gives 27.
        // Nothing is drawn at 0%.
        int fillWidth = (int) (width * percent / 100.0f);
        if (fillWidth > 0) {
            Ui.fillRect(batch,
                    x + Ui.scale(1),
                    y + Ui.scale(1),
                    MathUtil.fillWidth(2, width, fillWidth),
                    height - Ui.scale(2),
                    fillColor);
        }

        // Draw knob at current position
        int knobW = Ui.scale(12);
        int knobH = Ui.scale(18);
        // The knob is centred on the fill edge but clamped inside the bar, so at 0% its left edge
        // sits at x and at 100% its right edge at x + width; width 110 at 50% gives knobX = x +
        // 49.
        int knobX = Math.max(x, Math.min(x + fillWidth - knobW / 2, x + width - knobW));
        // The knob is taller than the bar (18 against 14 scaled), so it is raised by half the
        // difference and overhangs both edges equally.
        int knobY = y - (knobH - height) / 2;
        Ui.drawBox(knobX,
                knobY,
                knobW,
                knobH,
                Ui.scale(1),
                KNOB_COLOR,
                KNOB_BORDER_COLOR,
                batch);
    }

    /**
     * Checks if a click at (mx, my) hits one of the three percentage buttons
     * (25%, 50%, 100%) for the given entry. Toggles between the clicked
     * percentage and 0 if already selected. Returns true if a button was hit.
     */
    public static boolean checkPercentButton(int mx, int my, int x, int y,
                                              TradeEntry e, boolean isBuy) {
        // The three buttons sit at x, at x + btnW + 2 scaled, and at the MathUtil.layout position,
        // matching draw. Clicking the selected value clears it to 0, and any other click replaces
        // it: buyPercent 50, click 25 gives 25, click 25 again gives 0. A slider value such as 35
        // matches no button, so any button click sets that button's value.
        int btnW = Ui.scale(28);
        int btnH = Ui.scale(16);

        // Edges count as hits; the first matching button wins and returns immediately.
        if (mx >= x && mx <= x + btnW && my >= y && my <= y + btnH) {
            if (isBuy) e.buyPercent = e.buyPercent == 25 ? 0 : 25;
            else e.sellPercent = e.sellPercent == 25 ? 0 : 25;
            return true;
        }

        int x2 = x + btnW + Ui.scale(2);
        if (mx >= x2 && mx <= x2 + btnW && my >= y && my <= y + btnH) {
            if (isBuy) e.buyPercent = e.buyPercent == 50 ? 0 : 50;
            else e.sellPercent = e.sellPercent == 50 ? 0 : 50;
            return true;
        }

        int x3 = MathUtil.layout(2, btnW, 2, x);
        if (mx >= x3 && mx <= x3 + btnW && my >= y && my <= y + btnH) {
            if (isBuy) e.buyPercent = e.buyPercent == 100 ? 0 : 100;
            else e.sellPercent = e.sellPercent == 100 ? 0 : 100;
            return true;
        }

        return false;
    }

    @Override
    public boolean isInside(int mx, int my) {
        // Handles move events while a gesture started in touchDown2 is active and returns true to
        // claim them. Header drag is checked before slider drag and slider drag before scrolling,
        // so only one mode is served per call.
        if (!visible) return false;
        // Move the panel while its header is being dragged
        if (draggingScrollbar) {
            // The panel is kept fully on screen horizontally, and vertically only its 44 scaled
            // header is kept visible.
            int newX = Math.max(0, Math.min(mx - dragOffsetX, Ui.screenWidth - width));
            int newY = Math.max(0, Math.min(my - dragOffsetY, Ui.screenHeight - Ui.scale(44)));
            setPosX(newX);
            setPosY(newY);
            return true;
        }
        // During slider drag, capture all input
        if (selectedIndex >= 0) {
            int btnX = posX + 10;
            int btnY = Ui.scale(12) + btnX;
            int barY = Ui.scale(76) + btnY;
            setAmountFromTouch(mx, barY);
            return true;
        }
        // During scroll drag, track all input
        if (dragging) {
            // Moving the finger up makes delta positive and scrolls the list further down its
            // content: a 10 px move adds 10, clamped, and sets velocity to 100 px per second for
            // the momentum in update5.
            float delta = lastTouchY - my;
            scrollOffset += delta;
            scrollOffset = Math.max(0.0f, Math.min(maxScroll, scrollOffset));
            scrollVelocity = delta * 10;
            // Stored so the next move is measured from this event rather than from the press.
            lastTouchY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown2(int mx, int my) {
        if (!visible) return false;
        // Checked in order: header, the collapsed state, the slider bars of visible rows, then any
        // other point in the panel for scrolling.
        int panX = posX;
        int panY = posY;
        int panW = width;

        // Header drag
        if (mx >= panX && mx <= panX + panW && my >= panY &&
                my <= panY + Ui.scale(44) + Ui.scale(3) * 2) {
            // A press on the close button is claimed without starting a drag; the collapse itself
            // happens on release in touchUp2.
            int closeBtnSize = Ui.scale(28);
            int closeBtnX = MathUtil.alignRight(3, panX + panW, closeBtnSize) - Ui.scale(8);
            int closeBtnY = MathUtil.alignVertical(44, closeBtnSize, 2, Ui.scale(3) + panY);
            if (mx >= closeBtnX && mx <= closeBtnX + closeBtnSize &&
                    my >= closeBtnY && my <= closeBtnY + closeBtnSize) {
                return true;
            }
            // Any other press on the header starts moving the panel.
            draggingScrollbar = true;
            dragOffsetX = mx - posX;
            dragOffsetY = my - posY;
            return true;
        }
        // A collapsed panel responds only to its header.
        if (collapsed) return false;

        // The same offsets as draw: content starts 10 px plus 12 scaled from the panel's left
        // edge, bars start 76 scaled further, and they are 110 wide and 14 tall.
        int listY = getListTop();
        int listX = posX + 10 + Ui.scale(12);
        int btnAreaX = listX + Ui.scale(76);
        int progressBarW = Ui.scale(110);
        int barH2 = Ui.scale(14);

        for (int idx = 0; idx < entries.size(); ++idx) {
            // Row tops match draw and shift up by the scroll offset; rows wholly outside the
            // visible band cannot be hit.
            int entryY = MathUtil.layout(110, 10, idx, listY + 10) - (int) scrollOffset;
            if (entryY + Ui.scale(110) < listY || entryY > listY + listHeight) continue;
            // The buy bar lies 60 scaled below the row top and the sell bar 80.
            int distY = Ui.scale(60) + entryY;
            int sellY = Ui.scale(80) + entryY;

            // Check buy bar
            if (mx >= btnAreaX - Ui.scale(4) && mx <= btnAreaX + progressBarW + Ui.scale(4) &&
                    my >= distY - Ui.scale(4) && my <= distY + barH2 + Ui.scale(4)) {
                // The hit area pads the bar by 4 scaled pixels on each side; a press starts the
                // slider drag and sets the value from the touch x at once.
                selectedIndex = idx;
                selectingBuy = true;
                setAmountFromTouch(mx, btnAreaX);
                return true;
            }
            // Check sell bar
            if (mx >= btnAreaX - Ui.scale(4) && mx <= btnAreaX + progressBarW + Ui.scale(4) &&
                    my >= sellY - Ui.scale(4) && my <= sellY + barH2 + Ui.scale(4)) {
                selectedIndex = idx;
                selectingBuy = false;
                setAmountFromTouch(mx, btnAreaX);
                return true;
            }
        }

        // Any other press inside the panel, as judged by contains2, starts scrolling and stops any
        // remaining momentum.
        if (contains2(mx, my)) {
            dragging = true;
            lastTouchY = my;
            scrollVelocity = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp2(int mx, int my) {
        // Ends a header drag but does not return, so a release over the close button still toggles
        // it.
        if (draggingScrollbar) {
            draggingScrollbar = false;
        }
        // If sliding, release slider
        if (selectedIndex >= 0) {
            // Releasing a slider consumes the touch, so it does not also trigger a percent button
            // under the finger.
            selectedIndex = -1;
            return true;
        }

        int panX = posX;
        int panY = posY;
        int panW = width;
        int closeBtnSize = Ui.scale(28);
        // The same close-button box as draw and touchDown2; the release alone decides the toggle,
        // wherever the press was.
        int closeBtnX = MathUtil.alignRight(3, panX + panW, closeBtnSize) - Ui.scale(8);
        int closeBtnY = MathUtil.alignVertical(44, closeBtnSize, 2, Ui.scale(3) + panY);
        if (mx >= closeBtnX && mx <= closeBtnX + closeBtnSize &&
                my >= closeBtnY && my <= closeBtnY + closeBtnSize) {
            collapsed = !collapsed;
            return true;
        }

        // Other releases on the header are consumed so they do not fall through to the list.
        if (mx >= panX && mx <= panX + panW && my >= panY &&
                my <= panY + Ui.scale(44) + Ui.scale(3) * 2) {
            return true;
        }
        if (collapsed) return false;

        // Mirrors the auto bar in draw; the hit area reaches 30 scaled left of the toggle to
        // include the on/off text drawn there, plus 4 scaled of padding.
        int autoY = Ui.scale(2) + (Ui.scale(44) + panY);
        int toggleW = Ui.scale(36);
        int toggleH = Ui.scale(18);
        int toggleX = panX + panW - 10 - toggleW - Ui.scale(8);
        int toggleY = MathUtil.alignVertical(26, toggleH, 2, autoY);
        if (mx >= toggleX - Ui.scale(30) && mx <= toggleX + toggleW + Ui.scale(4) &&
                my >= toggleY - Ui.scale(4) && my <= toggleY + toggleH + Ui.scale(4)) {
            // Resetting the timer makes the first automatic trade come a full second after the
            // toggle is turned back on.
            autoTrade = !autoTrade;
            autoTimer = 0;
            return true;
        }

        int listY = getListTop();
        // Releases outside the visible list band are ignored, so buttons of partly clipped rows
        // cannot be hit where they are not drawn.
        if (my < listY || my > listY + listHeight) return false;
        int listX = posX + 10 + Ui.scale(12);
        int btnAreaX = listX + Ui.scale(76);
        // Percent buttons sit 1 scaled pixel above their bars, matching btnY in draw.
        int progressBarY = Ui.scale(60) - Ui.scale(1);
        int sellBarY = Ui.scale(80) - Ui.scale(1);

        for (int idx = 0; idx < entries.size(); ++idx) {
            int entryY = MathUtil.layout(110, 10, idx, listY + 10) - (int) scrollOffset;
            if (entryY + Ui.scale(110) < listY || entryY > listY + listHeight) continue;
            TradeEntry e = (TradeEntry) entries.get(idx);

            // Buttons start 45 scaled past the end of the 110 scaled bar; the buy row is tested
            // before the sell row.
            if (checkPercentButton(mx, my, btnAreaX + Ui.scale(110) + Ui.scale(45), progressBarY + entryY, e, true)) {
                return true;
            }
            if (checkPercentButton(mx, my, btnAreaX + Ui.scale(110) + Ui.scale(45), sellBarY + entryY, e, false)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void draw(SpriteBatch batch) {
        float maxScroll = this.maxScroll;
        int panelW = this.panelWidth;
        int listH = this.listHeight;
        if (!visible) return;
        int panX = posX;
        int panY = posY;
        int panW = width;
        // getHeight shrinks when collapsed, so the background then covers only the header.
        int panH = getHeight();
        Ui.drawPanel(batch, panX, panY, panW, panH);

        // Dot grid pattern
        int dotSpacing = Ui.scale(14);
        int gridX = panX + Ui.scale(8);
        int gridY = panY + Ui.scale(8);
        int gridW = panW - Ui.scale(16);
        int gridH = Math.max(0, panH - Ui.scale(16));
        // The dots are a 1 px image scaled to 2 and tinted by the batch color, spaced 14 scaled
        // apart over the panel inset by 8.
        batch.setColor(GRID_COLOR);
        for (int dy = dotSpacing; dy < gridW; dy += dotSpacing) {
            for (int dx = dotSpacing; dx < gridH; dx += dotSpacing) {
                ImageManager.getImage(GameImages.pixel).drawScaled(batch,
                        gridX + dy,
                        gridY + dx,
                        Ui.scale(2),
                        Ui.scale(2));
            }
        }

        int headerX = MathUtil.drawSideStrip(batch, Color.WHITE, 3, panX);
        int headerY = panY + Ui.scale(3);
        int headerW = panW - Ui.scale(3) * 2;
        int headerH = Ui.scale(44);
        Ui.fillRect(batch,
                headerX,
                headerY,
                headerW,
                headerH,
                Ui.darkColor);

        // A 3 scaled line under the header; the tint is set back to white afterwards so later
        // images are not tinted.
        batch.setColor(Ui.darkColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch,
                panX + Ui.scale(3),
                panY + Ui.scale(3) + Ui.scale(44),
                panW - Ui.scale(3) * 2,
                Ui.scale(3));
        batch.setColor(Color.WHITE);
        String headerText = LanguageManager.getString("trade_title");
        Ui.drawTitle(batch,
                headerText,
                panW / 2 + panX,
                panY + Ui.scale(3) + Ui.scale(44) / 2,
                Color.WHITE);

        int closeBtnSize = Ui.scale(28);
        int closeBtnX = MathUtil.alignRight(3, panX + panW, closeBtnSize) - Ui.scale(8);
        int closeBtnY = MathUtil.alignVertical(44, closeBtnSize, 2, Ui.scale(3) + panY);
        Ui.drawBox(closeBtnX,
                closeBtnY,
                closeBtnSize,
                closeBtnSize,
                Ui.scale(2),
                Ui.activeColor,
                Ui.darkColor,
                batch);
        // The button shows "+" while collapsed and a dash otherwise.
        String closeIcon = collapsed ? "+" : "\u2014";
        Ui.drawTextCentered(batch,
                closeIcon,
                closeBtnX + closeBtnSize / 2,
                closeBtnY + closeBtnSize / 2,
                TEXT_COLOR);

        // A collapsed panel draws nothing below its header.
        if (collapsed) return;

        int autoBarY = Ui.scale(2) + (Ui.scale(44) + panY);
        int autoBarX = panX + 10;
        int autoBarW = panW - 10 * 2;
        int autoBarH = Ui.scale(26);
        Ui.fillRect(batch, autoBarX, autoBarY, autoBarW, autoBarH, Ui.activeColor);
        String autoLabel = LanguageManager.getString("trade_auto");
        Ui.drawText(batch,
                autoLabel,
                autoBarX + Ui.scale(8),
                autoBarY + Ui.scale(7),
                TEXT_COLOR);

        int toggleW = Ui.scale(36);
        int toggleH = Ui.scale(18);
        int toggleX = panX + panW - 10 - toggleW - Ui.scale(8);
        int toggleY = MathUtil.alignVertical(26, toggleH, 2, autoBarY);
        Ui.drawBox(toggleX,
                toggleY,
                toggleW,
                toggleH,
                Ui.scale(1),
                autoTrade ? AUTO_ON_COLOR : AUTO_OFF_COLOR,
                Ui.darkColor,
                batch);
        int knobSize = toggleH - Ui.scale(4);
        // The knob slides to the right end of the toggle when auto trade is on.
        int knobX = autoTrade ? toggleX + toggleW - knobSize - Ui.scale(2) :
                toggleX + Ui.scale(2);
        Ui.drawBox(knobX,
                toggleY + Ui.scale(2),
                knobSize,
                knobSize,
                Ui.scale(1),
                TOGGLE_KNOB_COLOR,
                Ui.darkColor,
                batch);
        String onOffStr = LanguageManager.getString(autoTrade ? "ui_on" : "ui_off");
        Ui.drawText(batch,
                onOffStr,
                toggleX - Ui.scale(30),
                autoBarY + Ui.scale(7),
                autoTrade ? AUTO_ON_COLOR : DIM_COLOR);

        // Flushing here makes the header sprites draw before the scissor is enabled, so they are
        // not clipped.
        batch.flush();

        // Scroll area clipping
        int screenH = Ui.screenHeight;
        int screenW2 = ScenarioHost.graphics.getWidth();
        int screenH2 = ScenarioHost.graphics.getHeight();
        int clipX2 = panX;
        int clipW2 = panelW;
        int clipH2 = listH;
        // The scissor rectangle counts y from the screen bottom, so the list band is flipped:
        // screen 720, list top 200, list height 370 gives clipY 150.
        int clipY2 = screenH - getListTop() - listH;
        // 3089 = GL_SCISSOR_TEST
        ScenarioHost.gl.glEnable(3089);
        ScenarioHost.setScissor(clipX2, clipY2, clipW2, clipH2);

        int ex = posX + 10;
        int ew = panelW - 10 * 2;
        int listTop = getListTop();
        int progressBarW = Ui.scale(110);
        int barH = Ui.scale(14);
        int btnW = Ui.scale(28);
        int iconBoxSize = Ui.scale(42);
        // Rows use the same geometry as the touch handlers; rows partly inside the band are drawn
        // and cut by the scissor.
        for (int idx = 0; idx < entries.size(); ++idx) {
            TradeEntry e = (TradeEntry) entries.get(idx);
            int entryY = MathUtil.layout(110, 10, idx, listTop + 10) - (int) scrollOffset;
            if (entryY + Ui.scale(110) < listTop || entryY > listTop + clipH2) continue;
            // Colour alternates by entry index, so a row keeps its colour while scrolling.
            Color bgColor = idx % 2 == 0 ? ROW_COLOR_EVEN : ROW_COLOR_ODD;
            Ui.drawBox(ex,
                    entryY,
                    ew,
                    Ui.scale(110),
                    Ui.scale(2),
                    bgColor,
                    Ui.darkColor,
                    batch);
            int iconY = MathUtil.drawSideStrip(batch, Color.WHITE, 8, entryY);
            ImageManager.getImage(e.iconIndex).drawScaled(batch,
                    ex + Ui.scale(8),
                    iconY,
                    iconBoxSize,
                    iconBoxSize);
            int textX = MathUtil.centerInSlot(8, ex, iconBoxSize);
            int textX2 = Ui.scale(10) + textX;
            int textY = Ui.scale(8) + entryY;
            Ui.drawLabel(batch, e.label, textX2, textY, TEXT_COLOR);

            String trendStr = "";
            Color trendColor = DIM_COLOR;
            // A low-supply entry gets "[+]" in the accent colour, an oversupplied one "[-]"; the
            // trend string is appended after a space, so no trend leaves a trailing space.
            switch (e.trend) {
                case 1:
                    trendStr = "[+]";
                    trendColor = Ui.accentColor;
                    break;
                case -1:
                    trendStr = "[-]";
                    trendColor = PRICE_UP_COLOR;
                    break;
                default:
                    trendStr = "";
            }
            String priceLabel =
                    LanguageManager.formatString("trade_price", e.price) + " " + trendStr;
            Ui.drawText(batch, priceLabel, textX2, Ui.scale(28) + entryY, trendColor);

            String stockLabel =
                    LanguageManager.formatString("trade_stockpile", e.stockpile);
            Ui.drawText(batch,
                    stockLabel,
                    textX2 + Ui.scale(120),
                    Ui.scale(28) + entryY,
                    TEXT_COLOR);

            String supplyLabel =
                    LanguageManager.formatString("trade_supply", e.supply);
            Ui.drawText(batch, supplyLabel, textX2, Ui.scale(44) + entryY, DIM_COLOR);

            // The settings block starts 12 scaled into the row: the label at its left, the bar 76
            // further, the percentage text 6 past the bar, and the buttons 45 past the bar.
            int settingsX = Ui.scale(12) + ex;
            int distY = Ui.scale(60) + entryY;
            String buyLabel = MathUtil.concatLabel("trade_buy", ":", new StringBuilder());
            Ui.drawText(batch,
                    buyLabel,
                    settingsX,
                    Ui.scale(1) + distY,
                    BUY_LABEL_COLOR);
            int progressBarX = Ui.scale(76) + settingsX;
            drawProgressBar(progressBarX,
                    distY,
                    progressBarW,
                    barH,
                    e.buyPercent,
                    BUY_BAR_COLOR,
                    batch);
            String buyPctStr = LayoutUtil.appendPercent(new StringBuilder(), e.buyPercent, "%");
            Ui.drawText(batch,
                    buyPctStr,
                    progressBarX + progressBarW + Ui.scale(6),
                    Ui.scale(1) + distY,
                    TEXT_COLOR);

            // These positions must stay equal to the ones passed to checkPercentButton in
            // touchUp2.
            int btnX = progressBarX + progressBarW + Ui.scale(45);
            int btnY = distY - Ui.scale(1);
            drawPercentButton(btnX,
                    btnY,
                    batch,
                    "25",
                    e.buyPercent == 25);
            drawPercentButton(btnX + btnW + Ui.scale(2),
                    btnY,
                    batch,
                    "50",
                    e.buyPercent == 50);
            drawPercentButton(MathUtil.layout(2, btnW, 2, btnX),
                    btnY,
                    batch,
                    "100",
                    e.buyPercent == 100);

            int sellY = Ui.scale(80) + entryY;
            String sellLabel = MathUtil.concatLabel("trade_sell", ":", new StringBuilder());
            Ui.drawText(batch,
                    sellLabel,
                    settingsX,
                    Ui.scale(1) + sellY,
                    PRICE_UP_COLOR);
            drawProgressBar(progressBarX,
                    sellY,
                    progressBarW,
                    barH,
                    e.sellPercent,
                    SELL_BAR_COLOR,
                    batch);
            String sellPctStr = LayoutUtil.appendPercent(new StringBuilder(), e.sellPercent, "%");
            Ui.drawText(batch,
                    sellPctStr,
                    progressBarX + progressBarW + Ui.scale(6),
                    Ui.scale(1) + sellY,
                    TEXT_COLOR);

            int sellBtnY = sellY - Ui.scale(1);
            drawPercentButton(btnX,
                    sellBtnY,
                    batch,
                    "25",
                    e.sellPercent == 25);
            drawPercentButton(btnX + btnW + Ui.scale(2),
                    sellY - Ui.scale(1),
                    batch,
                    "50",
                    e.sellPercent == 50);
            drawPercentButton(MathUtil.layout(2, btnW, 2, btnX),
                    sellY - Ui.scale(1),
                    batch,
                    "100",
                    e.sellPercent == 100);
        }

        // Flushing before turning the scissor off makes the batched rows actually clipped.
        batch.flush();
        ScenarioHost.gl.glDisable(3089);

        // Scroll bar
        if (!(maxScroll <= 0.0f)) {
            int barX = panX + panelW - Ui.scale(8);
            int barW = Ui.scale(4);
            int barH2 = clipH2 - Ui.scale(4);
            float ratio = scrollOffset / maxScroll;
            int barThumbH = Math.max(Ui.scale(20),
                    (int) (barH2 * ((float) clipH2 /
                            (clipH2 + maxScroll))));
            int trackY = getListTop();
            int thumbY = trackY + Ui.scale(2) + (int) ((barH2 - barThumbH) * ratio);
            Ui.drawBar(batch,
                    barX,
                    trackY + Ui.scale(2),
                    barW,
                    barH2,
                    Ui.scrollTrack);
            Ui.drawBar(batch,
                    barX,
                    thumbY,
                    barW,
                    barThumbH,
                    SCROLL_BAR_COLOR);
        }
    }

    @Override
    public int getHeight() {
        // Collapsed height is the 44 scaled header plus 3 scaled borders above and below, 50 at
        // scale 1, the same band the touch handlers treat as the header.
        if (collapsed) return Ui.scale(44) + Ui.scale(3) * 2;
        return height;
    }

    /**
     * Returns the Y coordinate where the scrollable list begins (below the auto-trade bar).
     */
    public int getListTop() {
        // Derived from posY, so moving the panel moves the list; draw and both touch handlers rely
        // on this value.
        int autoBarY = Ui.scale(2) + (Ui.scale(44) + posY);
        return MathUtil.centerInSlot(28, autoBarY, 10);
    }

    /** The menu stack steps its panels through update: the slide, then the trade state. */
    @Override
    public void update(float deltaTime) {
        // update5 itself does not check visibility, so prices and auto trading advance whenever
        // update is called.
        super.update(deltaTime);
        update5(deltaTime);
    }

    /**
     * Updates entry prices, supply, and trend data from the economy.
     * Handles auto-trading at 1-second intervals: each entry buys up to
     * buyPercent% of gold and sells up to sellPercent% of stockpile.
     */
    public void update5(float dt) {
        // Without a game manager or player country, the method returns before refreshing rows,
        // advancing the timer or applying scroll momentum.
        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        Country player = gm.playerCountry;
        ResourceEconomy econ = ResourceEconomy.getInstance();
        if (player == null) return;

        for (int idx = 0; idx < entries.size(); ++idx) {
            TradeEntry entry = (TradeEntry) entries.get(idx);
            // Refreshed on every call so the labels always show the live market values.
            entry.price = econ.getPrice(entry.resource);
            entry.supply = econ.getAmount(entry.resource);
            entry.stockpile = player.getResourceAmount(entry.resource);

            // Supply 50 gives 1, 500 gives 0 and 5000 gives -1.
            if (entry.supply < 100) {
                entry.trend = 1;
            } else if (entry.supply > 1000) {
                entry.trend = -1;
            } else {
                entry.trend = 0;
            }
        }

        // While paused or at zero speed the timer stops but keeps what it has gathered.
        boolean inBattle = gm.paused || gm.gameSpeed <= 0;
        if (autoTrade && !inBattle) {
            autoTimer += dt;
            if (autoTimer >= 1.0f) {
                // Subtracting keeps the leftover time; at most one trade pass runs per call, so a
                // 2.5 s frame after 0.9 s leaves 2.4 and the next call trades again.
                autoTimer -= 1.0f;
                if (autoTrade) {
                    GameManager gm2 = GameManager.getInstance();
                    if (gm2 != null && gm2.playerCountry != null) {
                        Country ap = gm2.playerCountry;
                        ResourceEconomy ae = ResourceEconomy.getInstance();
                        for (int idx = 0; idx < entries.size(); ++idx) {
                            TradeEntry e = (TradeEntry) entries.get(idx);
                            // The budget uses the player's current gold, which already reflects
                            // purchases made for earlier entries in this pass. Gold 1000 at 25%
                            // gives 250; price 30 affords 8; market supply 5 limits the buy to 5.
                            if (e.buyPercent > 0) {
                                int price = ae.getPrice(e.resource);
                                long available = ae.getAmount(e.resource);
                                // The budget is computed in floating point and truncated toward
                                // zero.
                                long goldBudget = (long) (ap.getGold() *
                                        e.buyPercent / 100.0);
                                if (goldBudget >= price && available > 0) {
                                    long afford = goldBudget / price;
                                    long buy = Math.min(afford, available);
                                    if (buy > 0) {
                                        ae.purchase(ap, e.resource, buy);
                                    }
                                }
                            }
                            if (e.sellPercent > 0) {
                                // The stock is read after this entry's purchase, so a resource
                                // with both percentages set sells part of what was just bought.
                                // Stock 40 at 25% sells 10; stock 3 at 25% gives 0.75, which
                                // truncates to 0, so nothing is sold.
                                long myStock = ap.getResourceAmount(e.resource);
                                long sellAmount = (long) (myStock *
                                        e.sellPercent / 100.0);
                                if (sellAmount > 0) {
                                    ae.sell(ap, e.resource, sellAmount);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Apply scroll momentum
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            // Velocity shrinks by 0.92 per call whatever dt is, and momentum stops once its size
            // drops to 0.5 or below.
            scrollOffset += scrollVelocity * dt;
            scrollVelocity *= 0.92f;
            scrollOffset = Math.max(0.0f, Math.min(maxScroll, scrollOffset));
        }
    }

    /**
     * Sets the buy or sell percentage for the selected entry based on the touch
     * X position relative to the slider bar. Snaps to 5% increments.
     */
    public void setAmountFromTouch(int mx, int barX) {
        // An out-of-range or -1 index leaves every entry unchanged.
        if (selectedIndex < 0 || selectedIndex >= entries.size()) return;
        TradeEntry e = (TradeEntry) entries.get(selectedIndex);
        int barW = Ui.scale(110);
        // The touch is measured against a 110 scaled bar and clamped, so dragging past either end
        // gives 0 or 100.
        float ratio = Math.max(0.0f,
                Math.min(1.0f, (float) (mx - barX) / barW));
        int pct = Math.max(0, Math.min(100, Math.round(ratio * 100)));
        // Rounds to the nearest multiple of 5: 37 gives 35, 38 gives 40, 100 stays 100.
        pct = (pct + 2) / 5 * 5;
        if (selectingBuy) e.buyPercent = pct;
        else e.sellPercent = pct;
    }
}
