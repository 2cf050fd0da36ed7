/*
 * A draggable, scrollable panel that shows the rules and member list of an alliance. When the
 * shown country is the alliance leader, it also lets that country drag a subsidy slider, flip a
 * mandatory-war switch and kick members. touchDown2 picks the gesture (panel drag, slider drag or
 * content scroll) by setting a flag, isInside applies pointer movement for that flag, and touchUp2
 * clears the flags and then sends an AllianceRulesAction or KickAllyAction through actionRouter or
 * hides the panel. draw lays out the rows that the touch handlers hit-test and recomputes
 * maxScroll, which isInside and tick use to clamp scrollOffset.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.LayoutUtil;
import app.war.ActionSender;
import app.war.Ui;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import app.util.MathUtil;

import java.util.ArrayList;
import java.util.Iterator;

import ru.nortarex.david.cgs.game.actions.AllianceRulesAction;
import ru.nortarex.david.cgs.game.actions.KickAllyAction;

public final class AllianceMenu extends UiWidget {

    public static final Color
        textColor     = Ui.darkColor,
        dimTextColor  = new Color(0.4f, 0.35f, 0.3f, 1f),
        thumbColor    = new Color(0.9f, 0.88f, 0.82f, 1f),
        activeColor   = new Color(0.15f, 0.55f, 0.15f, 1f),
        inactiveColor = new Color(0.45f, 0.4f, 0.35f, 1f),
        trackColor    = new Color(0.3f, 0.3f, 0.28f, 0.5f);

    static {
        // created and discarded
        new Color(0.15f, 0.5f, 0.15f, 1f);
    }

    /**
     * True while the whole panel is being moved by its title bar. dragStartX and dragStartY hold
     * the pointer's offset from the panel's top-left corner, so the panel keeps the point where it
     * was grabbed.
     */
    public boolean draggingScroll = false;
    public int dragStartX = 0, dragStartY = 0;
    /**
     * True while the subsidy slider is held. The rules are sent once, when touchUp2 clears this
     * flag, not on every move.
     */
    public boolean menuPressed = false;
    public int subsidy = 0; // -100 to 100
    public boolean mandatoryWar = true;

    /**
     * A clanId of -1 or a null actionRouter blocks every AllianceRulesAction and KickAllyAction
     * send in this class.
     */
    public int clanId = -1;
    public final ArrayList<Country> members = new ArrayList<>();
    public ActionSender actionRouter;
    /**
     * Pixels the content is shifted upward, kept within [0, maxScroll]. maxScroll is only set in
     * draw, so before the first draw both stay at 0 and no scrolling takes effect.
     */
    public float scrollOffset = 0f;
    public float maxScroll = 0f;
    public boolean scrolling = false;
    /**
     * -1 means there is no reference point yet for a scroll drag.
     */
    public int lastTouchY = -1;
    /**
     * The country whose view is shown, which draw fills from the player's country when it is null.
     * It counts as leader only when its own name equals its getAllianceLeaderName().
     */
    public Country leader;

    public AllianceMenu() {
        super();
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        // Width and height come from MathUtil.fitWithin of the screen size and a 500 or 550 dp
        // target. The panel is then centred: a w of 400 on a 1000-wide screen gives x = 500 - 200
        // = 300.
        int w = MathUtil.fitWithin(40, sw, Ui.dp(500));
        int h = MathUtil.fitWithin(60, sh, Ui.dp(550));
        int x = sw / 2 - w / 2;
        int y = sh / 2 - h / 2;

        setBoundsChildren(x, y, w, h, new ArrayList<>(), false, true);
    }

    /**
     * Acts as the pointer-move handler while a gesture is active, checked in priority order: panel
     * drag, then slider, then content scroll. It returns false when no gesture is active.
     */
    @Override
    public boolean isInside(int x, int y) {
        if (!visible) return false;
        if (draggingScroll) {
            int newX = x - dragStartX;
            int newY = y - dragStartY;
            // X is clamped so the panel stays fully on screen. Y is clamped so the top edge can go
            // no lower than 44 dp above the screen bottom, which keeps the title bar reachable.
            newX = Math.max(0, Math.min(newX, Ui.screenWidth - width));
            newY = Math.max(0, Math.min(newY, Ui.screenHeight - Ui.dp(44)));
            setPosX(newX);
            setPosY(newY);
            return true;
        }
        if (menuPressed) {
            // Uses the same track rectangle as draw: 16 dp inset on each side.
            updateSubsidy(x, Ui.dp(16) + posX, width - Ui.dp(32));
            return true;
        }
        if (scrolling && lastTouchY != -1) {
            // Moving the finger up lowers y and raises the offset. For example, lastTouchY 300 and
            // y 280 give dy 20, so the content moves 20 px up before the clamp.
            float dy = lastTouchY - y;
            scrollOffset += dy;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            lastTouchY = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown2(int x, int y) {
        if (!visible) return false;
        int px = posX, py = posY;
        int pw = width, ph = height;

        // Title bar: close button or start dragging the panel
        if (x >= px) {
            int right = px + pw;
            if (x <= right && y >= py) {
                int titleBottom = Ui.dp(44) + py;
                if (y <= Ui.dp(3) * 2 + titleBottom) {
                    // Close button check
                    int btnSz = Ui.dp(28);
                    // The close button rectangle uses the same formula as draw and touchUp2. A
                    // press on it is only consumed here; the panel is hidden on release.
                    int btnX = MathUtil.insetFrom(3, right, btnSz) - Ui.dp(8);
                    int btnY = MathUtil.centerInBar(44, btnSz, 2, Ui.dp(3) + py);
                    if (x >= btnX && x <= btnX + btnSz && y >= btnY && y <= btnY + btnSz) {
                        return true; // consume
                    }
                    draggingScroll = true;
                    dragStartX = x - posX;
                    dragStartY = y - posY;
                    return true;
                }
            }
        }

        // If leader, check the rules controls
        String ldrName = leader != null ? leader.getAllianceLeaderName() : null;
        // The leader-only controls exist only when the shown country's name matches the alliance
        // leader name.
        boolean isLeader = (ldrName != null && leader != null && ldrName.equals(leader.getName()));

        if (isLeader) {
            int contentX = Ui.dp(16) + px;
            int contentW = pw - Ui.dp(32);
            // Rebuilds draw's vertical stack to reach the slider track: title 44 + margin 16 +
            // header 30 + label 20 dp. For example, with dp = 1, py = 100 and scrollOffset 0,
            // startY is 210 and the padded hit band is y 200 to 234.
            int sy = Ui.dp(44) + py;
            sy += Ui.dp(16); // inner margin
            sy += Ui.dp(30); // rules header
            sy += Ui.dp(20); // subsidies label
            int startY = sy - (int) scrollOffset;
            int rowH = Ui.dp(14);
            if (x >= contentX - Ui.dp(10) && x <= contentX + contentW + Ui.dp(10) &&
                y >= startY - Ui.dp(10) && y <= startY + rowH + Ui.dp(10)) {
                menuPressed = true;
                updateSubsidy(x, contentX, contentW);
                return true;
            }
            // The toggle sits 30 dp below the slider. A press on it is consumed so it does not
            // start a scroll; the value flips in touchUp2.
            sy = startY + Ui.dp(30); // margin after slider
            // Mandatory war toggle
            int toggleW = Ui.dp(36), toggleH = Ui.dp(18);
            int toggleX = contentX + contentW - toggleW;
            if (x >= toggleX - Ui.dp(10) && x <= toggleX + toggleW + Ui.dp(10) &&
                y >= sy - Ui.dp(10) && y <= sy + toggleH + Ui.dp(10)) {
                return true;
            }
        }

        // Any other press inside the panel is consumed. Scrolling starts only below the title bar
        // and its underline.
        if (x >= px && x <= px + pw && y >= py && y <= py + ph) {
            // Start scrolling only below the title bar
            if (y > Ui.dp(3) * 2 + Ui.dp(44) + py) {
                scrolling = true;
                lastTouchY = y;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp2(int x, int y) {
        if (!visible) return false;
        // Every release ends a panel drag and a content scroll before anything else is checked.
        if (draggingScroll) draggingScroll = false;
        scrolling = false;
        lastTouchY = -1;
        
        if (menuPressed) {
            menuPressed = false;
            // Sends the final snapped subsidy together with the current mandatoryWar value.
            if (actionRouter != null && clanId != -1) {
                actionRouter.send(new AllianceRulesAction(clanId, subsidy, mandatoryWar));
            }
            return true;
        }
        
        int px = posX, py = posY;
        int pw = width, ph = height;
        
        // Close button
        int btnSz = Ui.dp(28);
        int btnX = MathUtil.insetFrom(3, px + pw, btnSz) - Ui.dp(8);
        int btnY = MathUtil.centerInBar(44, btnSz, 2, Ui.dp(3) + py);
        if (x >= btnX && x <= btnX + btnSz && y >= btnY && y <= btnY + btnSz) {
            setVisible(false);
            return true;
        }
        
        String ldrName = leader != null ? leader.getAllianceLeaderName() : null;
        boolean isLeader = (ldrName != null && leader != null && ldrName.equals(leader.getName()));
        
        int innerMargin = Ui.dp(16);
        int contentX = innerMargin + px;
        int contentW = pw - Ui.dp(32);

        // Mandatory war toggle
        if (isLeader) {
            // Toggle row y is title 44 + margin 16 + header 30 + label 20 + slider row 30 dp,
            // minus scroll. This is the same spot touchDown2 reaches at its toggle check.
            int sy = Ui.dp(44) + py + Ui.dp(16);
            sy += Ui.dp(30); // rules header
            sy += Ui.dp(20); // subsidies label
            sy += Ui.dp(30); // slider row
            sy -= (int) scrollOffset;
            int toggleW = Ui.dp(36), toggleH = Ui.dp(18);
            int toggleX = contentX + contentW - toggleW;
            if (x >= toggleX - Ui.dp(10) && x <= toggleX + toggleW + Ui.dp(10) &&
                y >= sy - Ui.dp(10) && y <= sy + toggleH + Ui.dp(10)) {
                // Flips the value and sends both rules right away, so the slider's last sent value
                // is repeated.
                mandatoryWar = !mandatoryWar;
                if (actionRouter != null && clanId != -1) {
                    actionRouter.send(new AllianceRulesAction(clanId, subsidy, mandatoryWar));
                }
                return true;
            }
        }

        // Kick buttons
        int currentY = Ui.dp(44) + py + Ui.dp(16) - (int)scrollOffset;
        int determined;
        // The first member row is derived through MathUtil.offsetBy from the scrolled content top.
        // It adds the leader's editable rules block (20+30+20+30 dp) or the read-only block (30
        // dp), then a further 10 dp. It must stay in step with where draw places its member rows.
        if (isLeader) determined = MathUtil.offsetBy(16, Ui.dp(20) + Ui.dp(30) + Ui.dp(20) + Ui.dp(30), currentY);
        else determined = MathUtil.offsetBy(50, Ui.dp(30), currentY);
        int startY = MathUtil.offsetBy(30, Ui.dp(10), determined);
        int rowH = Ui.dp(40);
        // listTop and listBottom match draw's scissor area: from below the title underline down to
        // 16 dp above the panel bottom. Taps on kick buttons scrolled out of view are ignored.
        int listTop = Ui.dp(3) * 2 + Ui.dp(44) + py;
        int listBottom = py + ph - Ui.dp(16);

        ScenarioHost.log.log("AllianceMenu", "actionPressUp: isLeader=" + isLeader + " members=" + members.size() + " pos=(" + x + "," + y + ") drawY=" + startY + " actionRouter=" + (actionRouter != null) + " pck=" + clanId);
        
        if (isLeader) {
            // Uses an explicit iterator so the kicked member can be removed from members during
            // the loop. The row then disappears at once, after the action has been sent.
            Iterator<Country> it = members.iterator();
            while (it.hasNext()) {
                Country m = it.next();
                // The leader's own row gets no kick hit test, but startY still advances for it,
                // because draw gives every member a row.
                if (!m.getName().equals(leader.getName())) {
                    int kickW = Ui.dp(120);
                    int bh = Ui.dp(26);
                    int kickX = contentX + contentW - kickW - Ui.dp(6);
                    // Centres the 26 dp button in the 40 dp row with the same LayoutUtil.centerIn
                    // call used in draw.
                    int kickY = LayoutUtil.centerIn(rowH, bh, 2, startY);
                    ScenarioHost.log.log("AllianceMenu", "  check kick '" + m.getName() + "' btnRect=(" + kickX + "," + kickY + "," + (kickX+kickW) + "," + (kickY+bh) + ")");
                    if (y >= listTop && y <= listBottom && x >= kickX - Ui.dp(10) && x <= kickX + kickW + Ui.dp(10) && y >= kickY - Ui.dp(10) && y <= kickY + bh + Ui.dp(10)) {
                        ScenarioHost.log.log("AllianceMenu", "  HIT! Kicking " + m.getName());
                        if (actionRouter != null && clanId != -1) {
                            actionRouter.send(new KickAllyAction(clanId, m.getName()));
                            it.remove();
                            return true;
                        } else {
                            ScenarioHost.log.log("AllianceMenu", "  BLOCKED: router=" + (actionRouter != null) + " pck=" + clanId);
                            return true;
                        }
                    }
                }
                startY = MathUtil.offsetBy(4, rowH, startY);
            }
        }

        return false;
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!visible) return;
        GameManager gm = GameManager.getInstance();
        if (gm == null) return;
        
        if (leader == null) {
            leader = gm.playerCountry;
        }
        // Hides the panel when there is no country to show or when leader.isAlly() is false.
        if (leader == null || !leader.isAlly()) {
            setVisible(false);
            return;
        }

        int x = posX, y = posY;
        int w = width, h = height;
        
        // Background panel
        Ui.drawPanel(batch, x, y, w, h);
        
        // Title bar
        Ui.fillRect(batch, x + Ui.dp(3), y + Ui.dp(3), w - Ui.dp(3) * 2, Ui.dp(44), Ui.darkColor);
        // Draws the 3 dp underline below the title bar with the tinted pixel image. The colour is
        // reset to white so later draws are not tinted.
        batch.setColor(Ui.darkColor);
        ImageEntry pixel = ImageManager.getImage(GameImages.pixel);
        pixel.drawScaled(batch, x + Ui.dp(3), y + Ui.dp(3) + Ui.dp(44), w - Ui.dp(3) * 2, Ui.dp(3));
        batch.setColor(Color.WHITE);

        Ui.drawTitle(batch, LanguageManager.getString("alliance_manage_title"), x + w / 2, y + Ui.dp(3) + Ui.dp(44) / 2, Color.WHITE);
        
        // Close button X
        int btnSz = Ui.dp(28);
        int btnX = MathUtil.insetFrom(3, x + w, btnSz) - Ui.dp(8);
        int btnY = MathUtil.centerInBar(44, btnSz, 2, Ui.dp(3) + y);
        Ui.drawBox(btnX, btnY, btnSz, btnSz, Ui.dp(2), Ui.closeColor, Ui.darkColor, batch);
        Ui.drawCenteredText(batch, "X", btnX + btnSz / 2, btnY + btnSz / 2, textColor);
        
        int innerMargin = Ui.dp(16);
        // contentTop keeps the unscrolled top, so the content height can be measured later
        // regardless of scroll.
        int contentTop = MathUtil.offsetBy(44, y, innerMargin);
        int contentY = contentTop;
        contentY -= (int)scrollOffset; // apply scroll
        
        String ldrName = leader.getAllianceLeaderName();
        boolean isLeader = (ldrName != null && ldrName.equals(leader.getName()));

        int contentX = x + innerMargin;
        int contentW = w - innerMargin * 2;

        // Set scissor rect for content area (clip below title bar)
        batch.flush();
        int panelTop = y + Ui.dp(3) * 2 + Ui.dp(44);
        int panelHeightInner = h - (Ui.dp(3) * 2 + Ui.dp(44)) - innerMargin;
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        // glScissor works in backbuffer pixels with y counted from the bottom. UI coordinates,
        // which grow downward, are therefore scaled by the real-size to UI-size ratio and flipped.
        // For example, with sh 800, panelTop 150 and an inner height of 500, the clip's bottom
        // edge is 800 - 650 = 150 UI units up, times scaleY.
        float scaleX = (float)ScenarioHost.graphics.getWidth() / (float)sw;
        float scaleY = (float)ScenarioHost.graphics.getHeight() / (float)sh;
        int scissorX = (int)(x * scaleX);
        int scissorY = (int)((sh - panelTop - panelHeightInner) * scaleY);
        int scissorW = (int)(w * scaleX);
        int scissorH = (int)(panelHeightInner * scaleY);
        ScenarioHost.gl.glEnable(3089); // GL_SCISSOR_TEST
        ScenarioHost.gl.glScissor(scissorX, scissorY, scissorW, scissorH);

        // Rules section
        Ui.drawHeader(batch, LanguageManager.getString("alliance_rules"), contentX, contentY, textColor);
        contentY += Ui.dp(30);

        if (isLeader) {
            // Subsidies slider
            Ui.drawText(batch, LanguageManager.formatString("alliance_subsidies_desc", subsidy), contentX, contentY, textColor);
            contentY += Ui.dp(20);

            int sliderW = contentW, sliderH = Ui.dp(14);
            int thumbW = Ui.dp(20), thumbH = Ui.dp(24);
            Ui.drawBox(contentX, contentY, sliderW, sliderH, Ui.dp(1), trackColor, Ui.darkColor, batch);
            // Maps -100..100 linearly onto the track minus the thumb width. With sliderW 300 and
            // thumbW 20, a subsidy of 50 gives 150 / 200 * 280 = 210 px from contentX, and -100
            // sits flush left.
            int thumbX = contentX + (int)((subsidy + 100) / 200f * (sliderW - thumbW));
            // The thumb is taller than the track and centred on it: (24 - 14) / 2 = 5 dp above it.
            int thumbY = contentY - (thumbH - sliderH) / 2;
            Ui.drawBox(thumbX, thumbY, thumbW, thumbH, Ui.dp(1), thumbColor, Ui.darkColor, batch);

            contentY += Ui.dp(30);

            // Mandatory war toggle
            Ui.drawText(batch, LanguageManager.getString("alliance_mandatory_war"), contentX, contentY + Ui.dp(4), textColor);
            int toggleW = Ui.dp(36), toggleH = Ui.dp(18);
            int toggleX = contentX + contentW - toggleW;
            Color toggleColor = mandatoryWar ? activeColor : inactiveColor;
            Ui.drawBox(toggleX, contentY, toggleW, toggleH, Ui.dp(1), toggleColor, Ui.darkColor, batch);
            // Toggle knob
            int knobSize = toggleH - Ui.dp(4);
            // The knob sits 2 dp from the right edge when the switch is on and 2 dp from the left
            // edge when it is off.
            int knobX = mandatoryWar ? toggleX + toggleW - knobSize - Ui.dp(2) : toggleX + Ui.dp(2);
            Ui.drawBox(knobX, contentY + Ui.dp(2), knobSize, knobSize, Ui.dp(1), thumbColor, Ui.darkColor, batch);

            contentY = MathUtil.offsetBy(20, innerMargin, contentY);
        } else {
            // Read-only rules display
            String rulesText = "- " + LanguageManager.formatString("alliance_subsidies_desc", subsidy) + "\n" +
                    "- " + LanguageManager.getString("alliance_mandatory_war") + " " +
                    LanguageManager.getString(mandatoryWar ? "yes" : "no");
            Ui.drawText(batch, rulesText, contentX, contentY, dimTextColor);
            contentY += Ui.dp(50);
        }

        // Members section
        Ui.fillRect(batch, contentX, contentY, contentW, Ui.dp(2), textColor);
        contentY += Ui.dp(10);
        Ui.drawHeader(batch, LanguageManager.getString("alliance_members"), contentX, contentY, textColor);
        contentY += Ui.dp(30);

        for (Country m : members) {
            int memH = Ui.dp(40);
            Ui.drawBox(contentX, contentY, contentW, memH, Ui.dp(1), Ui.rowColor, Ui.darkColor, batch);
            
            String mName = m.getLocalizedName();
            // Every viewer sees the alliance leader marked, based on ldrName and not on isLeader.
            if (m.getName().equals(ldrName)) {
                mName = mName + " (Leader)";
            }
            Ui.drawText(batch, mName, contentX + Ui.dp(10), contentY + memH / 2 - Ui.dp(7), textColor);

            // Kick button if leader of alliance AND member is not the leader
            if (isLeader && !m.getName().equals(leader.getName())) {
                int kBtnW = Ui.dp(120), kBtnH = Ui.dp(26);
                int kBtnX = contentX + contentW - kBtnW - Ui.dp(6);
                int kBtnY = LayoutUtil.centerIn(memH, kBtnH, 2, contentY);
                Ui.drawBox(kBtnX, kBtnY, kBtnW, kBtnH, Ui.dp(1), Ui.kickColor, Ui.darkColor, batch);
                Ui.drawCenteredText(batch, LanguageManager.getString("alliance_kick"), kBtnX + kBtnW / 2, kBtnY + kBtnH / 2, Color.WHITE);
            }
            
            contentY = MathUtil.offsetBy(4, memH, contentY); // entry spacing
        }

        // Calculate max scroll independent of where contentY starts
        int contentHeight = contentY - (contentTop - (int)scrollOffset);
        maxScroll = Math.max(0, contentHeight - (h - (Ui.dp(3) * 2 + Ui.dp(44)) - innerMargin * 2));

        // End scissor
        batch.flush();
        ScenarioHost.gl.glDisable(3089); // GL_SCISSOR_TEST

        // Draw Scrollbar if needed
        if (maxScroll > 0) {
            int barX = x + w - Ui.dp(6);
            int barH = panelHeightInner - Ui.dp(4);
            // Thumb length follows the visible share, with a 20 dp minimum. For example, barH 496,
            // an inner height of 500 and maxScroll 500 give 496 * 0.5 = 248.
            int thumbH = Math.max(Ui.dp(20), (int)(barH * ((float) panelHeightInner / (panelHeightInner + maxScroll))));
            // The thumb position is linear in scrollOffset / maxScroll. The maxScroll > 0 guard
            // above keeps this division defined.
            int thumbY = panelTop + Ui.dp(2) + (int)((barH - thumbH) * (scrollOffset / maxScroll));
            Ui.fillBar(batch, barX, panelTop + Ui.dp(2), Ui.dp(4), barH, Ui.scrollTrackColor);
            Ui.fillBar(batch, barX, thumbY, Ui.dp(4), thumbH, Ui.scrollThumbColor);
        }
    }

    /**
     * Converts the pointer from backbuffer pixels to UI units. While the pointer is over the
     * panel, the offset grows by 40 dp per second times dt, clamped to maxScroll, and true is
     * returned to claim the input.
     */
    @Override
    public boolean tick(float dt) {
        if (!visible || maxScroll <= 0) return false;
        // Scroll only while the pointer is over the panel
        int scaleW = ScenarioHost.graphics.getWidth();
        int scaleH = ScenarioHost.graphics.getHeight();
        float factorX = scaleW / (float)Ui.screenWidth;
        float factorY = scaleH / (float)Ui.screenHeight;
        int mx = (int)(ScenarioHost.input.getX() / factorX);
        int my = (int)(ScenarioHost.input.getY() / factorY);

        if (mx >= posX && mx <= posX + width && my >= posY && my <= posY + height) {
            scrollOffset = dt * Ui.dp(40) + scrollOffset;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
            return true;
        }

        return false; // let game handle scroll if outside panel
    }

    /** Maps a touch position on the slider track to a subsidy value between -100 and 100. */
    public final void updateSubsidy(int x, int trackX, int trackW) {
        subsidy = MathUtil.snapToStep((int) (Math.max(0f, Math.min(1f, (float) (x - trackX) / trackW)) * 200f - 100f), 10f, 10);
    }
}
