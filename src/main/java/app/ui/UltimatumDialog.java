/*
 * Builds and runs a draggable, scrollable ultimatum panel in which the player picks an army share
 * with a slider and toggles demands (annex, territories, puppet, leave alliance, gold) before
 * sending. The constructor measures the content height once, lays out six buttons and sets the
 * scroll limit. Touch handling is split between touchDown2, which chooses among close, title-bar
 * drag, slider drag and content scroll, and isInside, which applies the chosen drag on each move.
 * touchUp2 ends every drag. refreshButtons rereads the game state to recolour and relabel the
 * buttons, re-stacks them and recomputes height and maxScroll, and it calls getAcceptanceScore to
 * label the send button. draw paints the header and slider itself and records the slider position
 * that the touch code hit-tests.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.war.CountryTemplate;
import app.war.DialogOwner;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import app.util.MathUtil;
import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class UltimatumDialog extends UiWidget
{
    public static final Color frameColor = Ui.darkColor;
    public static final Color buttonColor = new Color(0.75f, 0.70f, 0.63f, 1);
    /**
     * Its key looks up the target Country in GameManager, and its pixels field is used as the
     * target's total province count when territory demands are turned into a ratio or a percent.
     */
    public CountryTemplate targetProvince;
    /**
     * Vertical offset of the first demand button from the panel's top edge. refreshButtons
     * re-stacks the buttons from here and skips layout while it is still -1.
     */
    public int anchorY = -1;
    public boolean annexed = false;
    public boolean puppetMode = false;
    public boolean leaveAlliance = false;
    public boolean goldDemand = false;
    /**
     * Share of the attacker's total strength committed, in percent; the slider keeps it between 10
     * and 100.
     */
    public int armyPercent = 50;
    public final LabelWidget titleLabel;
    public final LabelWidget armyLabel;
    /**
     * Ids of demanded territories. Only the size of the set is used, against
     * targetProvince.pixels, and choosing puppet mode empties it.
     */
    public final HashSet<Long> demandedTerritories;
    public final LabeledButton sendButton, annexButton, demandButton, puppetButton, leaveAllianceButton, goldButton;
    public DialogOwner screen;
    public boolean sliderDragging = false;
    /**
     * scrollOffset stays within 0..maxScroll; children are shifted by each change so their
     * positions already include the scroll.
     */
    public float scrollOffset = 0, maxScroll = 0;
    public boolean scrollDragging = false;
    /**
     * Pointer y at the last scroll step, or -1 when no scroll drag is active.
     */
    public int dragStartY = -1;
    public boolean panelDragging = false;
    /**
     * Pointer position inside the panel when the title bar was grabbed, so the panel keeps the
     * same grip point while dragged.
     */
    public int dragOffsetX = 0, dragOffsetY = 0;
    /**
     * Screen y of the slider track, written by draw and hit-tested by touchDown2; -1 until the
     * first draw, which disables slider hits.
     */
    public int sliderY = -1;

    public UltimatumDialog()
    {
        // Created first because refreshButtons and getAcceptanceScore read it without null checks
        // on some paths.
        demandedTerritories = new HashSet<>();

        final int screenW = Ui.screenWidth;
        final int pad = Ui.dp(32);
        final int dialogW = MathUtil.fitSize(60, screenW, Ui.dp(450));
        final int innerW = dialogW - pad * 2;

        final int btnH = Ui.dp(56);
        final int gap = Ui.dp(16);
        final int titleH = Ui.dp(44);
        final int armyH = Ui.dp(30);
        final int sliderAreaH = Ui.dp(56);
        final int demandHeaderH = Ui.dp(30);

        // Calculate total content needed to determine maxScroll
        int curY = pad;
        final int titleY = curY;
        curY += titleH + gap + Ui.dp(3); // Add accent line gap
        final int armyLabelY = curY; 
        curY += armyH + gap + sliderAreaH + gap;
        
        final int demHeaderY = curY;
        anchorY = MathUtil.offsetDp(30, gap, demHeaderY);
        curY = anchorY;
        curY += btnH + gap;   // annex
        curY += btnH + gap;   // demand
        curY += btnH + gap;   // puppet
        curY += btnH + gap;   // leave alliance
        curY += btnH + gap;   // gold
        curY += Ui.dp(32);  // separator space
        curY += btnH; // send button
        curY += pad; // Bottom padding

        // Full content height, covering the header, army row, slider, five demand rows, separator,
        // send button and bottom padding.
        final int totalContentH = curY;
        // Centred horizontally and placed a fixed distance below the top of the screen. The height
        // is limited by fitSize against the space left below that point.
        final int x = screenW / 2 - dialogW / 2;
        final int y = Ui.dp(109) + Ui.dp(16);
        final int h = MathUtil.fitSize(20, Ui.screenHeight - y, totalContentH);

        // A positive value only when the content is taller than the fitted panel height; tick and
        // the scroll checks do nothing while it is 0.
        maxScroll = Math.max(0, totalContentH - h);

        final ArrayList<Widget> children = new ArrayList<>();

        int relY = titleY;
        titleLabel = new LabelWidget(pad, relY, innerW, titleH, LanguageManager.getString("dip_ultimatum_title"), frameColor);
        relY = armyLabelY;
        // Hidden because draw prints its text directly inside the scrolling area; the label only
        // holds the string set by refreshButtons.
        armyLabel = new LabelWidget(pad, relY, innerW, armyH, "", frameColor);
        armyLabel.visible = false;
        relY = demHeaderY;
        // The demands header label is neither kept nor added to children; draw paints the header
        // text itself.
        new LabelWidget(pad, relY, innerW, demandHeaderH, LanguageManager.getString("dip_ultimatum_demands"), frameColor).visible = false; // drawn in draw()
        relY = anchorY;
        
        // Buttons
        annexButton = new LabeledButton(pad, relY, innerW, btnH,
                LanguageManager.getString("dip_ultimatum_annex"), buttonColor, frameColor, new UltimatumToggleTask(this, 0));
        annexButton.iconIndex = GameImages.nuclearWeapon;
        annexButton.iconOnRight = true;
        children.add(annexButton);
        relY += btnH + gap;

        demandButton = new LabeledButton(pad, relY, innerW, btnH, LanguageManager.getString("dip_btn_demanded_territories"),
                buttonColor, frameColor, new UltimatumRequestTask(this));
        demandButton.iconIndex = GameImages.materialPublic;
        demandButton.iconOnRight = true;
        children.add(demandButton);
        relY += btnH + gap;

        puppetButton = new LabeledButton(pad, relY, innerW, btnH, LanguageManager.getString("dip_ultimatum_puppet"),
                buttonColor, frameColor, new UltimatumToggleTask(this, 1));
        puppetButton.iconIndex = GameImages.iconHandshake;
        puppetButton.iconOnRight = true;
        children.add(puppetButton);
        relY += btnH + gap;

        leaveAllianceButton = new LabeledButton(pad, relY, innerW, btnH,
                LanguageManager.getString("dip_ultimatum_leave_alliance"), buttonColor, frameColor, new UltimatumToggleTask(this, 2));
        leaveAllianceButton.iconIndex = GameImages.diplomacyRivals;
        leaveAllianceButton.iconOnRight = true;
        children.add(leaveAllianceButton);
        relY += btnH + gap;

        goldButton = new LabeledButton(pad, relY, innerW, btnH, LanguageManager.getString("dip_ultimatum_gold"),
                buttonColor, frameColor, new UltimatumToggleTask(this, 3));
        goldButton.iconIndex = GameImages.menuMoney;
        goldButton.iconOnRight = true;
        children.add(goldButton);
        // The extra dp(32) before the send button matches the separator space counted in the
        // measuring pass above.
        relY += btnH + gap + Ui.dp(32);

        sendButton = new LabeledButton(pad, relY, innerW, btnH, LanguageManager.getString("dip_ultimatum_send"),
                Ui.accentColor, Color.WHITE, new UltimatumToggleTask(this, 4));
        sendButton.iconIndex = GameImages.diplomacyUltimatum;
        children.add(sendButton);

        setBoundsChildren(x, y, dialogW, h, children, false, true);
        setVisible(false);
    }

    /** Same as {@link #setVisible}. */
    public final void setOpen(boolean open)
    {
        setVisible(open);
    }

    /** Same as {@link #moveChildren}. */
    public final void scrollBy(int dx, int dy)
    {
        moveChildren(dx, dy);
    }

    /** Same as {@link #refreshButtons}. */
    public final void rebuild()
    {
        refreshButtons();
    }

    /**
     * Maps a touch x onto the slider as a clamped fraction, then onto 10..100. For example, a
     * touch 100 px into a 400 px track gives t = 0.25, so 10 + (int) 22.5 = 32 percent. The labels
     * are then refreshed.
     */
    public final void setArmyPercentFromX(int touchX, int sliderX, int sliderW)
    {
        float t = Math.max(0f, Math.min(1f, (float) (touchX - sliderX) / sliderW));
        armyPercent = (int) (t * 90) + 10;
        refreshButtons();
    }

    /**
     * Applies whichever drag touchDown2 started, checking panel, then slider, then scroll. It
     * returns true while any of them is active, so a move is consumed only during a drag.
     */
    @Override
    public final boolean isInside(int tx, int ty)
    {
        if(!visible) return false;
        
        // Panel Dragging
        if(panelDragging)
        {
            // Clamps the panel so its left edge stays in 0..screenWidth-width and a header-high
            // strip stays on screen. If the panel is wider than the screen, the x clamp settles at
            // 0.
            int nx = Math.max(0, Math.min(tx - dragOffsetX, Ui.screenWidth - width));
            int ny = Math.max(0, Math.min(ty - dragOffsetY, Ui.screenHeight - Ui.dp(44)));
            setPosX(nx);
            setPosY(ny);
            return true;
        }

        // Army Slider Dragging
        if(sliderDragging)
        {
            int sliderX = posX + Ui.dp(32);
            int sliderW = width - Ui.dp(32) * 2;
            // The slider bounds are derived from the current panel position so that dragging keeps
            // working after the panel has been moved.
            setArmyPercentFromX(tx, sliderX, sliderW);
            return true;
        }

        // Content Scrolling
        if(scrollDragging && dragStartY != -1)
        {
            float prevOffset = scrollOffset;
            // Scrolling is incremental: dragging up 20 px (dragStartY 300 to ty 280) raises the
            // offset by 20 and moves the children up by 20. At either limit the clamp makes the
            // delta 0, and nothing moves.
            scrollOffset += (dragStartY - ty);
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            
            // Shift the children by the applied scroll delta
            float delta = scrollOffset - prevOffset;
            if(delta != 0)
                moveChildren(0, (int) -delta);
            
            // Resetting the reference point each move keeps the next delta relative to this
            // position rather than to the original press.
            dragStartY = ty;
            return true;
        }

        return false;
    }

    /**
     * Decides what a press starts, in priority order. The close box only consumes the press
     * (hiding happens on release), the header band starts a panel drag, the widened slider area
     * starts a slider drag, and any other point in the content may arm scrolling and still reach
     * the buttons.
     */
    @Override
    public final boolean touchDown2(int tx, int ty)
    {
        if(!visible) return false;
        
        int x = posX, y = posY;
        int dlgW = width;
        final int pad = Ui.dp(32);
        // The draggable band covers the top padding plus the dp(44) header panel. The close box
        // lies inside it, which is why the close box is tested first.
        int headerH = pad + Ui.dp(44);

        // 1. Check Close Button (always top)
        int closeSize = Ui.dp(28);
        int closeX = x + dlgW - closeSize - Ui.dp(8);
        int closeY = y + Ui.dp(8);
        if(tx >= closeX && tx <= closeX + closeSize && ty >= closeY && ty <= closeY + closeSize)
            return true;

        // 2. Check Title Bar Dragging
        if(tx >= x && tx <= x + dlgW && ty >= y && ty <= y + headerH)
        {
            panelDragging = true;
            dragOffsetX = tx - x;
            dragOffsetY = ty - y;
            return true;
        }

        // 3. Check Content Area
        int scrollY = y + headerH;
        
        // Slider Check
        final int sliderH = Ui.dp(56);
        int sliderX = x + Ui.dp(32);
        int sliderW = dlgW - Ui.dp(32) * 2;
        // The hit area is padded by dp(20) horizontally and dp(16) vertically around the track.
        // Since sliderY comes from draw, it already follows scrolling and panel moves.
        if(sliderY != -1 && tx >= sliderX - Ui.dp(20) && tx <= sliderX + sliderW + Ui.dp(20) && ty >= sliderY - Ui.dp(16) && ty <= sliderY + sliderH + Ui.dp(16))
        {
            sliderDragging = true;
            setArmyPercentFromX(tx, sliderX, sliderW);
            return true;
        }

        // Scroll Check
        if(maxScroll > 0 && tx >= x && tx <= x + dlgW && ty > scrollY && ty <= y + height)
        {
            // Scrolling is armed without returning, so the same press still goes to the child
            // buttons below.
            scrollDragging = true;
            dragStartY = ty;
        }

        // Buttons in content area
        if (super.touchDown2(tx, ty)) return true;

        // Reached only when no child consumed the press; reports the press as handled if scrolling
        // was armed.
        return scrollDragging;
    }

    @Override
    public final boolean touchUp2(int tx, int ty)
    {
        // Every drag mode and the scroll reference are cleared on release, whatever the press
        // started.
        if(panelDragging) panelDragging = false;
        sliderDragging = false;
        scrollDragging = false;
        dragStartY = -1;
        
        int x = posX, y = posY;
        int dlgW = width;
        int closeSize = Ui.dp(28);
        int closeX = x + dlgW - closeSize - Ui.dp(8);
        int closeY = y + Ui.dp(8);
        // Closing depends only on where the pointer is released: a release inside the close box
        // hides the dialog.
        if(tx >= closeX && tx <= closeX + closeSize && ty >= closeY && ty <= closeY + closeSize)
        {
            setVisible(false);
            return true;
        }
        return super.touchUp2(tx, ty);
    }

    /**
     * Paints the frame, header, close box, then the scrolling content clipped by a scissor, then
     * the scrollbar outside the clip. It also stores sliderY as a side effect for touch handling.
     */
    @Override
    public final void draw(SpriteBatch batch)
    {
        if(!visible) return;
        int x = posX, y = posY;
        int dlgW = width, dlgH = height;
        final int pad = Ui.dp(32);
        Ui.drawBackground(batch, x, y, dlgW, dlgH);
        Ui.drawShade(batch, x + Ui.dp(12), y + Ui.dp(12), dlgW - Ui.dp(24), dlgH - Ui.dp(24), Ui.dp(16)); // Static shadow

        int headerH = Ui.dp(44);

        // Custom Header Draw
        String title = titleLabel != null && titleLabel.label != null ? titleLabel.label
                : LanguageManager.getString("dip_ultimatum_title");
        Ui.drawPanel(x + pad, y + pad, dlgW - pad * 2, headerH, Ui.dp(3), frameColor, frameColor, batch);
        
        batch.setColor(Ui.textColor);
        // Four small squares mark the corners of the header panel.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + pad - Ui.dp(2), y + pad - Ui.dp(2), Ui.dp(8), Ui.dp(8));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + dlgW - pad - Ui.dp(6), y + pad - Ui.dp(2), Ui.dp(8), Ui.dp(8));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + pad - Ui.dp(2), y + pad + headerH - Ui.dp(6), Ui.dp(8), Ui.dp(8));
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + dlgW - pad - Ui.dp(6), y + pad + headerH - Ui.dp(6), Ui.dp(8), Ui.dp(8));
        
        batch.setColor(Color.WHITE);
        Ui.drawTextCentered(batch, title, x + dlgW/2, y + pad + headerH/2, Ui.textColor);

        // Close Button in Header
        int closeSize = Ui.dp(28);
        int closeX = x + dlgW - closeSize - Ui.dp(8);
        int closeY = y + Ui.dp(8);
        Ui.drawPanel(closeX, closeY, closeSize, closeSize, Ui.dp(2), Ui.closeColor, Ui.darkColor, batch);
        Ui.drawSymbol(batch, "X", closeX + closeSize/2, closeY + closeSize/2, frameColor);

        // Scissor for scrolling
        batch.flush();
        int scx = x;
        int scy = y + (Ui.dp(32) + Ui.dp(44));
        int scw = dlgW;
        // The clip region starts below the padding and header (dp(32) + dp(44)) and runs to the
        // panel's bottom edge.
        int sch = dlgH - (scy - y);
        int screenH = Ui.screenHeight;
        
        ScenarioHost.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // GL scissor coordinates count from the bottom of the screen while this UI counts y
        // downward, so the rectangle's bottom edge screenH - (scy + sch) is passed as its y.
        ScenarioHost.setScissor(scx, screenH - (scy + sch), scw, sch);
        
        // Content drawn here is offset by the scroll amount, so it moves together with the
        // children that moveChildren shifted.
        int curY = scy - (int)scrollOffset + Ui.dp(16);
        
        // Accent line
        int lineH = Ui.dp(4);
        batch.setColor(frameColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + pad, curY, scw - pad*2, lineH);
        
        // Draw Header 2 (Army Scale)
        curY = MathUtil.drawHeader(batch, Color.WHITE, 16, curY);
        Ui.drawText(batch, armyLabel.label, x + pad, curY, frameColor);
        curY += Ui.dp(30);
        
        // Draw Slider
        sliderY = curY;
        int patchX = x + pad;
        int patchW = scw - Ui.dp(32) * 2;
        int trackH = Ui.dp(22);
        int trackY = sliderY;
        int percent = armyPercent;

        Ui.drawPanel(patchX, trackY, patchW, trackH, Ui.dp(1), Ui.trackColor, Ui.darkColor, batch);
        
        // armyPercent 10..100 maps to 0..1, so 55 percent gives 0.5, a half-width fill and a
        // colour halfway between the two reds.
        float progress = Math.max(0f, Math.min(1f, (percent - 10) / 90.0f));
        int fillW = (int) (patchW * progress);
        Color startColor = Color.valueOf("d44646ff");
        Color endColor = Color.valueOf("591616ff");
        Color barColor = new Color(startColor).lerp(endColor, progress);
        
        batch.setColor(barColor);
        // At 10 percent the fill width is 0, and the inset fill is skipped.
        if(fillW > 0)
        {
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, patchX + Ui.dp(1), trackY + Ui.dp(1), fillW - Ui.dp(2), trackH - Ui.dp(2));
        }
        
        batch.setColor(Color.WHITE);
        int thumbW = Ui.dp(14), thumbH = trackH + Ui.dp(8);
        int thumbY = trackY - (thumbH - trackH) / 2;
        // The thumb is centred on the fill end and clamped so it never leaves the track's ends.
        int thumbX = Math.max(patchX - thumbW / 2, Math.min(patchX + patchW - thumbW / 2, patchX + fillW - thumbW / 2));
        Color thumbColor = Color.valueOf("e6dbd1ff");
        Ui.drawPanel(thumbX, thumbY, thumbW, thumbH, Ui.dp(1), thumbColor, Ui.darkColor, batch);
        curY += Ui.dp(56);

        // Dashed Line
        batch.setColor(Ui.dividerColor);
        // Dashes 8 px long every 14 px, with the last dash cut to the remaining width. These are
        // raw pixels, not dp.
        for(int dx = 0; dx < patchW; dx += 14)
        {
            int len = Math.min(8, patchW - dx);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, patchX + dx, curY + Ui.dp(8), len, 2);
        }

        // Draw Header 3 (Demands)
        curY = MathUtil.drawHeader(batch, Color.WHITE, 24, curY);
        String demTxt = LanguageManager.getString("dip_ultimatum_demands");
        Ui.drawText(batch, demTxt, x + pad, curY, frameColor);
        curY += Ui.dp(24);
        
        // Draw the child buttons within the scissor
        batch.setColor(Color.WHITE);
        // Children are drawn at their stored positions, which already include scroll and panel
        // moves. The two labels are skipped because their text is drawn above.
        for(Widget child : (ArrayList<Widget>) children)
        {
            if(child != null && child.visible)
            {
                if (child == titleLabel || child == armyLabel) continue;
                child.draw(batch, 0, 0);
            }
        }
        
        // Flushed before the scissor is disabled so the buttons are clipped, while the scrollbar
        // below is drawn unclipped.
        batch.flush();
        ScenarioHost.gl.glDisable(GL20.GL_SCISSOR_TEST);
        
        // Scrollbar if needed
        if(maxScroll > 0)
        {
            int sbX = x + dlgW - Ui.dp(6);
            int sbY = scy;
            int sbW = Ui.dp(4);
            int sbH = dlgH - (sbY - y) - Ui.dp(4);
            // The thumb length is the visible share of the content. For example, sch 400 and
            // maxScroll 200 give two-thirds of the track, with at least dp(20). The thumb position
            // is scrollOffset/maxScroll of the free track, and the maxScroll > 0 guard keeps that
            // division defined.
            float viewPercent = (float)sch / (maxScroll + sch);
            int sbThumbH = Math.max(Ui.dp(20), (int)(sbH * viewPercent));
            int sbThumbY = sbY + Ui.dp(2) + (int)((sbH - sbThumbH) * (scrollOffset / maxScroll));
            Ui.drawBar(batch, sbX, sbY + Ui.dp(2), sbW, sbH, Ui.dividerColor);
            Ui.drawBar(batch, sbX, sbThumbY, sbW, sbThumbH, Ui.barColor);
        }
    }

    /**
     * Auto-scrolls the content downward while the pointer hovers over the panel and there is
     * something to scroll. It returns true whenever the pointer is inside, even at the end of the
     * range.
     */
    @Override
    public final boolean tick(float timeDelta)
    {
        if(!visible || maxScroll <= 0) return false;

        // Scroll only while the pointer is over the dialog
        float scaleX = (float) ScenarioHost.graphics.getWidth() / Ui.screenWidth;
        float scaleY = (float) ScenarioHost.graphics.getHeight() / Ui.screenHeight;
        int tx = (int)(ScenarioHost.input.getX() / scaleX);
        int ty = (int)(ScenarioHost.input.getY() / scaleY);

        if(tx >= posX && tx <= posX + width && ty >= posY && ty <= posY + height)
        {
            // Scrolls 120 units per second, scaled by the frame time.
            float scrollStep = timeDelta * 120f;
            float prevOffset = scrollOffset;
            scrollOffset += scrollStep;
            scrollOffset = MathUtils.clamp(scrollOffset, 0, maxScroll);
            // Shift the children by the applied scroll delta
            int delta = (int) scrollOffset - (int) prevOffset;
            if(delta != 0)
                moveChildren(0, -delta);
            return true;
        }
        return false;
    }

    /**
     * Estimates whether the target accepts the current demands; refreshButtons treats 0 or more as
     * likely. The score is -999 when the target or player country cannot be found, 999 when
     * nothing is demanded, and otherwise the strength ratio minus the demand penalties and 100,
     * plus the target's relation toward the attacker.
     */
    public final int getAcceptanceScore()
    {
        if(targetProvince == null) return -999;
        
        GameManager gm = GameManager.getInstance();
        Country target = (Country) gm.countries.get(targetProvince.key);
        Country attacker = gm.playerCountry;
        
        if(attacker == null || target == null) return -999;
        
        float strength = attacker.calculateTotalStrength();
        int armyStrength = (int)((armyPercent / 100.0f) * strength);
        
        // For a target whose isAlly() is true, the strength of every other country that is also
        // isAlly() and names the same alliance leader is added. The target itself is excluded by
        // name so it is not counted twice.
        int targetDefense = target.calculateTotalStrength();
        boolean inAlliance = target.isAlly();
        ConcurrentHashMap<String, Country> countries = gm.countries;

        if(inAlliance)
        {
            String leaderName = target.getAllianceLeaderName();
            if(leaderName != null)
            {
                for(Country c : countries.values())
                {
                    if(c.isAlly() && leaderName.equals(c.getAllianceLeaderName()) && !c.getName().equals(target.getName()))
                        targetDefense += c.calculateTotalStrength();
                }
            }
        }

        // Base score for strength comparison
        int baseScore = (int)((float)armyStrength / Math.max(1, targetDefense) * 150);
        
        // scales based on territory ratio (how much of the target they've demanded)
        int demandPenalty = 0;
        // An annex with no territories listed costs the full 2000. With territories listed the
        // cost is scaled by their share: 5 of 20 provinces costs 500.
        if(annexed)
        {
            if(demandedTerritories == null || demandedTerritories.isEmpty())
                demandPenalty += 2000;
            else
            {
                int totalProvs = targetProvince.pixels;
                float ratio = (float) demandedTerritories.size() / Math.max(1, totalProvs);
                demandPenalty += (int) (ratio * 2000);
            }
        }
        if(puppetMode) demandPenalty += 1000;
        if(leaveAlliance)
        {
            boolean wasAlly = target.isInSameAlliance(attacker.getName(), countries);
            // Leaving the alliance costs 100 when the target is already in the attacker's
            // alliance, and 350 otherwise.
            demandPenalty += (int)(500 * (wasAlly ? 0.2f : 0.7f));
        }
        if(goldDemand) demandPenalty += 300;

        if(demandPenalty == 0) return 999;

        // Example: base 225 with only the puppet demand gives 225 - 1000 - 100 = -875 before the
        // relation is added, so a puppet demand alone needs a high relation or a large strength
        // ratio.
        int finalScore = baseScore - demandPenalty - 100;
        finalScore += target.getAiRelation(attacker.getName());

        return finalScore;
    }

    /**
     * Rereads the target, the player's strength and diplomacy points and the current flags, then
     * sets each button's label and colours and re-stacks the buttons. Besides drawing state, it
     * can clear leaveAlliance, goldDemand and demandedTerritories, and it rewrites height and
     * maxScroll. It does nothing until targetProvince is set.
     */
    public final void refreshButtons()
    {
        LabeledButton demBtn = demandButton;
        LabeledButton annBtn = annexButton;
        LabeledButton pupBtn = puppetButton;
        LabeledButton levBtn = leaveAllianceButton;
        LabeledButton golBtn = goldButton;
        LabeledButton sndBtn = sendButton;

        if(targetProvince == null) return;

        GameManager gm = GameManager.getInstance();
        Country target = (Country) gm.countries.get(targetProvince.key);
        Country attacker = gm.playerCountry;

        titleLabel.setText(LanguageManager.formatString("dip_ultimatum_title_country", targetProvince.getName().toUpperCase()));

        if(attacker != null)
        {
            float strength = attacker.calculateTotalStrength();
            int armyStrength = (int)((armyPercent / 100.0f) * strength);
            armyLabel.setText(LanguageManager.formatString("dip_ultimatum_army", armyPercent, armyStrength));
        }

        // Taken from the flags as they are on entry, before the alliance and gold checks below can
        // reset them.
        boolean noDemands = !annexed && !puppetMode && !leaveAlliance && !goldDemand;

        Color offBg = Color.valueOf("3a352eff");
        Color activeBg = Ui.accentColor;
        Color activeText = Color.WHITE;

        // annexed
        if(demandedTerritories != null && !demandedTerritories.isEmpty())
        {
            annBtn.fillColor = offBg;
            annBtn.textColor = activeText;
            annBtn.label = LanguageManager.getString("dip_ultimatum_annex");
            
            int totalProvs = targetProvince.pixels;
            // Percent of the target's provinces demanded, rounded; 3 of 12 gives 25. The guard
            // gives 0 when the province count is 0.
            int percent = totalProvs > 0 ? Math.round((float) demandedTerritories.size() * 100.0f / totalProvs) : 0;
            demandButton.label = LanguageManager.formatString("dip_ultimatum_demanded_territories", percent);
            demandButton.fillColor = Ui.accentColor;
            demandButton.textColor = Color.WHITE;
        }
        else
        {
            demandButton.label = LanguageManager.getString("dip_btn_demanded_territories");
            demandButton.fillColor = offBg;
            demandButton.textColor = Color.WHITE;
            annBtn.label = LanguageManager.getString("dip_ultimatum_annex");
            annBtn.fillColor = annexed ? activeBg : offBg;
            annBtn.textColor = Color.WHITE;
        }

        if(puppetMode)
        {
            pupBtn.fillColor = Color.valueOf("1e3a8aff"); // Blue
            pupBtn.textColor = Color.WHITE;
            // Choosing puppet mode drops any territory demands, so the score and later refreshes
            // see an empty set.
            demandedTerritories.clear();
        }
        else
        {
            pupBtn.fillColor = offBg;
            pupBtn.textColor = Color.WHITE;
        }

        if(target != null && target.isAlly())
        {
            levBtn.visible = true;
            levBtn.fillColor = leaveAlliance ? Color.valueOf("915617ff") : offBg; // Orange
            levBtn.textColor = Color.WHITE;
        }
        else
        {
            // Hidden when the target is not an ally; the flag is forced off as well so a stale
            // choice cannot add to the score.
            levBtn.visible = false;
            leaveAlliance = false;
        }

        if(target != null)
        {
            int daysSinceLast = gm.gameDays - target.lastGoldUltimatumDay;
            // Gold can be demanded once per 730 game days. For example, 300 days after the last
            // gold ultimatum, 430 days remain: the button shows "(430d)", uses muted text and has
            // its flag cleared.
            int remaining = 365 * 2 - daysSinceLast;
            if(remaining > 0)
            {
                goldDemand = false;
                goldButton.label = LanguageManager.getString("dip_ultimatum_gold") + " (" + remaining + "d)";
                goldButton.fillColor = offBg;
                goldButton.textColor = new Color(0.4f, 0.35f, 0.3f, 1);
            }
            else
            {
                goldButton.label = LanguageManager.getString("dip_ultimatum_gold");
                goldButton.fillColor = goldDemand ? Color.valueOf("d4af37ff") : offBg; // Gold
                goldButton.textColor = Color.WHITE;
            }
        }
        else
        {
            golBtn.fillColor = goldDemand ? Color.valueOf("d4af37ff") : offBg;
            golBtn.textColor = Color.WHITE;
        }

        // The send button has three states: muted when nothing is demanded, muted with the 75 DP
        // cost shown when points are short, and otherwise green or accent according to
        // getAcceptanceScore.
        if(noDemands)
        {
            sndBtn.label = LanguageManager.getString("dip_ultimatum_send");
            sndBtn.fillColor = new Color(0.75f, 0.70f, 0.63f, 1);
            sndBtn.textColor = new Color(0.4f, 0.35f, 0.3f, 1);
        }
        else if(attacker != null && attacker.diplomacyPoints < 75)
        {
            // Disabled button because not enough DP
            sndBtn.label = LanguageManager.getString("dip_ultimatum_send") + " (75 DP)";
            sndBtn.fillColor = new Color(0.75f, 0.70f, 0.63f, 1);
            sndBtn.textColor = new Color(0.4f, 0.35f, 0.3f, 1);
        }
        else
        {
            int score = getAcceptanceScore();
            if (score >= 0)
            {
                sndBtn.label = LanguageManager.getString("dip_ultimatum_send") + " (" + LanguageManager.getString("dip_ultimatum_likely") + ")";
                sndBtn.fillColor = new Color(0.15f, 0.5f, 0.15f, 1);
                sndBtn.textColor = Color.WHITE;
            }
            else
            {
                sndBtn.label = LanguageManager.getString("dip_ultimatum_send") + " (" + LanguageManager.getString("dip_ultimatum_unlikely") + ")";
                sndBtn.fillColor = Ui.accentColor;
                sndBtn.textColor = Color.WHITE;
            }
        }

        // Recalculate Layout relative to anchorY
        if(anchorY != -1)
        {
            // Positions here are absolute screen coordinates: panel top plus anchor, minus the
            // current scroll.
            int curY = posY + anchorY - (int)scrollOffset;
            int btnH = Ui.dp(56);
            int gap = Ui.dp(16);
            // Content height, measured without panel position and scroll
            int contentY = anchorY + (btnH + gap) * 3;
            
            annBtn.posY = curY; curY += btnH + gap;
            demBtn.posY = curY; curY += btnH + gap;
            pupBtn.posY = curY; curY += btnH + gap;
            // A hidden alliance row takes no space, so the gold and send buttons move up by one
            // row.
            if(levBtn.visible)
            {
                levBtn.posY = curY; curY += btnH + gap;
                contentY += btnH + gap;
            }
            golBtn.posY = curY; curY += btnH + gap + Ui.dp(16);
            sndBtn.posY = curY;
            contentY += btnH + gap + Ui.dp(16);
            
            // Update maxScroll for the current popup
            int totalH = contentY + btnH + Ui.dp(32); // Add bottom padding
            int screenH = Ui.screenHeight;
            // Height and scroll limit are fitted again against the space below the panel's current
            // top, so moving the panel or hiding a row changes both.
            int h = MathUtil.fitSize(20, screenH - posY, totalH);
            maxScroll = Math.max(0, totalH - h);
            height = h;
        }
    }
}
