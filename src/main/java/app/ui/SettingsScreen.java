/*
 * Runs a modal settings panel with two tabs that edits a shared GameSettings object in place.
 * rebuild lays out the selected tab's rows as child widgets, while the tab strip and the apply and
 * back buttons are kept outside the child list and are hit-tested, moved and drawn by hand. Touch
 * input runs in three phases: touchDown2 marks a pressed control or starts a slider or scroll
 * drag, isInside feeds later pointer moves to whichever drag is active, and touchUp2 fires the
 * pressed button and ends drags. Slider setters write straight into the settings, and
 * refreshLabels copies settings back onto labels and toggles when the panel is shown or rebuilt.
 * updatePanel drives the slide-in through setPosY and applies scroll inertia, and draw clips the
 * scrolling rows between header and footer.
 */
package app.ui;

import app.assets.CountryFlagManager;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.colorpicker.ColorPickerDialog;
import app.util.MathUtil;
import app.core.Platform;
import app.util.LayoutUtil;
import app.war.GameContext;
import app.war.SettingsCallback;
import app.war.SettingsListener;
import app.war.Ui;
import app.war.ValueApplier;
import app.widget.LabelWidget;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.GameSettings;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

/**
 * Settings panel with a general tab (audio, interface, autosave, language) and a
 * graphics tab (quality preset, borders, colors, effects), scrollable content and
 * a slide-in animation.
 */
public final class SettingsScreen extends UiWidget {
    /**
     * Chooses which rows rebuild lays out: TAB_GENERAL (0) builds the audio and interface rows,
     * and any other value builds the graphics rows.
     */
    public int selectedTab;
    /**
     * Content scroll in pixels. Every path that changes it clamps it to 0..maxScroll, and rebuild
     * subtracts it from titleOffset so a rebuild keeps the current scroll position.
     */
    public float scrollOffset;
    /**
     * How far the content overflows the visible area, set by rebuild. When it is zero there is no
     * wheel scrolling, no scroll drag and no scroll bar.
     */
    public float maxScroll;
    /**
     * Y of the divider line under the tabs, measured from the panel top; draw adds posY to it.
     */
    public int contentTop;
    /**
     * Top of the title area relative to the panel: the padding minus the scroll offset at the time
     * of the last rebuild.
     */
    public int titleOffset;

    /**
     * The tab strip is not in the child list, so touch handling, draw, updatePanel and setPosY all
     * walk it separately. rebuild fills it by index up to TAB_COUNT and reads element 0 before
     * that, so the array must already exist with at least TAB_COUNT slots.
     */
    public LabeledButton[] tabButtons;
    public LabeledButton applyButton;
    public LabeledButton backButton;
    public Runnable onApply;

    public LabeledButton gradientColorButton;
    public LabeledButton borderColorButton;
    public LabeledButton bordersToggle;
    public LabeledButton cloudsToggle;
    public LabeledButton terrainShaderToggle;

    /**
     * Slider values as whole percents. The three border values span 0 to 300 and gradientAlpha
     * spans 0 to 100; the setters mirror them into settings as fractions, for example 150 becomes
     * 1.5.
     */
    public int borderThickness;
    public int sdfThickness;
    public int glowSize;
    public int gradientAlpha;
    /**
     * touchDown2 sets at most one of these per press. isInside checks them in this order and
     * routes the pointer to the first one that is set.
     */
    public boolean draggingBorder, draggingSdf, draggingGlow, draggingGradientAlpha;
    public LabelWidget qualityPresetLabel;
    public LabelWidget glowModeLabel;
    public LabelWidget targetFpsLabel;
    public LabeledButton glowColorButton;
    public LabelWidget soundsValueLabel;
    public LabelWidget musicValueLabel;
    public LabelWidget languageValueLabel;
    public LabeledButton languageFlagButton;
    public LabeledButton vibrationToggle;
    public LabeledButton showFpsToggle;
    public LabeledButton notificationsToggle;
    public LabeledButton tutorialToggle;
    public LabelWidget autosaveToggle;
    public LabelWidget gradientModeLabel;

    /**
     * rebuild recreates the four sliders only on the graphics tab and leaves them null on the
     * general tab. Every use checks for null first.
     */
    public PercentBar borderThicknessSlider;
    public PercentBar sdfThicknessSlider;
    public PercentBar glowSizeSlider;
    public PercentBar gradientAlphaSlider;

    public ColorPickerDialog colorPicker;
    /**
     * Slide-in state: scrollY is the panel's animated top, targetScrollY is where it settles, and
     * scrolling stays true until updatePanel snaps scrollY to the target.
     */
    public float scrollY;
    public float targetScrollY;
    public boolean scrolling;

    /**
     * Size in pixels of the last scroll-drag step. After release, updatePanel reuses it as
     * inertia.
     */
    public float scrollVelocity;
    public boolean draggingScroll;
    /**
     * Y of the previous pointer event during a scroll drag, so each move scrolls only by the
     * difference. -1 means no drag is in progress.
     */
    public int dragStartY;

    /**
     * Several constants here are the same Color objects as the Ui palette: sectionColor is
     * highlightColor and offColor is accentColor. libGDX Color is mutable, so changing one of them
     * in place changes the others too.
     */
    public static final Color colorText = Ui.textColor;
    /**
     * Translucent black that draw stretches over the whole screen behind the panel.
     */
    public static final Color shadowColor = new Color(0f, 0f, 0f, 0.45f);
    public static final Color gridColor = new Color(0.75f, 0.70f, 0.63f, 0.35f);
    public static final Color buttonColor = Ui.buttonColor;
    public static final Color accentColor = Ui.accentColor;
    public static final Color highlightColor = Ui.highlightColor;
    public static final Color sectionColor = highlightColor;
    public static final Color labelColor = new Color(0.40f, 0.35f, 0.30f, 1f);
    /**
     * Fill of a toggle whose option is on. A toggle whose option is off uses offColor instead,
     * except the borders toggle (see refreshLabels).
     */
    public static final Color onColor = new Color(0.20f, 0.55f, 0.30f, 0.95f);
    public static final Color offColor = accentColor;
    public Runnable onClose;
    public GameSettings settings;
    public GameContext context;

    private static final int TAB_GENERAL = 0;
    /**
     * Number of tabs rebuild creates; it matches the two names in rebuild's tabNames array.
     */
    private static final int TAB_COUNT = 2;

    /**
     * Draws a framed progress bar whose fill blends from green to blue with the
     * progress, plus a handle at the current fill position.
     */
    public static void drawProgressBar(SpriteBatch batch, int x, int y, int w, int h, int progress, int max) {
        Color panelFill = Ui.panelFill;
        Color textColor = Ui.textColor;
        Ui.drawPanel(x, y, w, h, Ui.scale(1), panelFill, textColor, batch);
        // Clamps progress to 0..max before dividing. For example, progress 50 of max 100 gives pct
        // 0.5, and on a 200-pixel bar fillW is 100.
        float pct = (float) Math.max(0, Math.min(max, progress)) / max;
        int fillW = (int) (w * pct);
        Color startColor = Color.valueOf("91c068ff");
        Color endColor = Color.valueOf("1e3a8aff");
        // Copies the start color before lerp, because libGDX lerp changes the Color it is called
        // on and would otherwise mutate the freshly parsed start color.
        batch.setColor(new Color(startColor).lerp(endColor, pct));
        if (fillW > 0) {
            // The fill sits one scaled pixel inside the frame on each side, so its width and
            // height are two scaled pixels less than the filled span.
            ImageManager.getImage(GameImages.pixel).draw(batch, Ui.scale(1) + x, Ui.scale(1) + y, fillW - Ui.scale(2), h - Ui.scale(2));
        }
        // Resets the tint so the handle panel and later draws are not colored by the fill.
        batch.setColor(Color.WHITE);
        int draggerW = Ui.scale(14);
        // The handle is scale(8) taller than the bar, and draggerY moves it up by half of that so
        // it overhangs the bar equally above and below.
        int draggerH = Ui.scale(8) + h;
        int draggerOffset = draggerW / 2;
        int draggerY = y - (draggerH - h) / 2;
        // Centers the handle on the end of the fill and clamps it so its center stays between the
        // bar's left and right edges. With x=100, w=200 and fillW=100 the handle starts at 200
        // minus half its width.
        int draggerX = Math.max(x - draggerOffset, Math.min(x + w - draggerOffset, x + fillW - draggerOffset));
        Color draggerColor = Color.valueOf("e6dbd1ff");
        Ui.drawPanel(draggerX, draggerY, draggerW, draggerH, Ui.scale(1), draggerColor, textColor, batch);
    }

    public final void setSdfThickness(int x, int sliderX, int sliderWidth) {
        float sliderW = (float) sliderWidth;
        // Maps the touch position across the slider to 0..300 before quantizing. With the slider
        // at x=100 and width 200, a touch at 200 gives 100/200*300 = 150. Touches left or right of
        // the track clamp to 0 or 300.
        sdfThickness = MathUtil.quantize(Math.max(0, Math.min(300, (int) ((x - sliderX) / sliderW * 300f))), 5f, 5);
        // Stores the percent as a fraction, so 150 becomes an sdfModifier of 1.5.
        settings.sdfModifier = Math.max(0.0f, sdfThickness / 100f);
        // Writes the value 99 into graphicsQuality. The border, sdf and glow setters all do this;
        // setGradientAlpha does not.
        settings.graphicsQuality = 99;
    }

    /**
     * Continues an active slider or content drag.
     */
    @Override
    public final boolean isInside(int screenX, int screenY) {
        if (!visible) {
            return false;
        }
        // Each active drag re-reads the slider's current posX and width, so the value stays
        // correct if the content has scrolled since the drag began.
        if (draggingBorder) {
            Widget slider = borderThicknessSlider;
            if (slider != null) {
                setBorderThickness(screenX, slider.posX, slider.width);
                return true;
            }
        }
        if (draggingSdf) {
            Widget slider = sdfThicknessSlider;
            if (slider != null) {
                setSdfThickness(screenX, slider.posX, slider.width);
                return true;
            }
        }
        if (draggingGlow) {
            Widget slider = glowSizeSlider;
            if (slider != null) {
                setGlowSize(screenX, slider.posX, slider.width);
                return true;
            }
        }
        if (draggingGradientAlpha) {
            Widget slider = gradientAlphaSlider;
            if (slider != null) {
                setGradientAlpha(screenX, slider.posX, slider.width);
                return true;
            }
        }
        // A scroll drag follows the pointer only while dragStartY holds a real position. touchUp2
        // resets it to -1 when it ends the drag.
        if (draggingScroll) {
            int startY = dragStartY;
            if (startY != -1) {
                // Positive when the pointer moves to a smaller y. For example, dragStartY 400 and
                // screenY 380 give delta 20, so scrollOffset grows by 20 and the children shift by
                // -20.
                float delta = startY - screenY;
                float prevScroll = scrollOffset;
                scrollOffset = prevScroll + delta;
                scrollOffset = Math.max(0.0F, Math.min(maxScroll, scrollOffset));
                // Truncates the old and new offsets separately before subtracting. The integer
                // steps then add up exactly, so the total shift of the children always equals the
                // integer part of the total change in scrollOffset, with no rounding drift.
                moveChildren(0, (int) prevScroll - (int) scrollOffset);
                // Keeps the last step as velocity so updatePanel can continue the motion after
                // release.
                scrollVelocity = delta;
                // Moves the reference point to this event, so the next move scrolls only by the
                // new difference.
                dragStartY = screenY;
                return true;
            }
        }
        return false;
    }

    /**
     * Presses tabs and footer buttons first, then child widgets (starting a
     * slider drag when a slider was hit), and finally starts a content scroll.
     */
    @Override
    public final boolean touchDown2(int screenX, int screenY) {
        if (!visible) {
            return false;
        }
        LabeledButton[] tabs = tabButtons;
        if (tabs != null) {
            for (Widget tab : tabs) {
                // Hit tests include the right and bottom edges. The same inclusive test is
                // repeated for the footer buttons here and in touchUp2.
                if (tab != null && screenX >= tab.posX && screenX <= tab.posX + tab.width
                        && screenY >= tab.posY && screenY <= tab.posY + tab.height) {
                    // The disabled flag marks the control as pressed. touchUp2 looks for this flag
                    // to know which button to release, and acts only if the release is still
                    // inside it.
                    tab.disabled = true;
                    return true;
                }
            }
        }
        Widget apply = applyButton;
        if (apply != null && screenX >= apply.posX && screenX <= apply.posX + apply.width
                && screenY >= apply.posY && screenY <= apply.posY + apply.height) {
            apply.disabled = true;
            return true;
        }
        Widget back = backButton;
        if (back != null && screenX >= back.posX && screenX <= back.posX + back.width
                && screenY >= back.posY && screenY <= back.posY + back.height) {
            back.disabled = true;
            return true;
        }
        // The children handle the press first. A slider that a child press left with its disabled
        // flag set counts as grabbed; only the first one in this order starts a drag, and it
        // updates its value at once from the touch position.
        if (super.touchDown2(screenX, screenY)) {
            Widget borderSlider = borderThicknessSlider;
            if (borderSlider != null && borderSlider.disabled) {
                draggingBorder = true;
                setBorderThickness(screenX, borderSlider.posX, borderSlider.width);
            } else {
                Widget sdfSlider = sdfThicknessSlider;
                if (sdfSlider != null && sdfSlider.disabled) {
                    draggingSdf = true;
                    setSdfThickness(screenX, sdfSlider.posX, sdfSlider.width);
                } else {
                    Widget glowSlider = glowSizeSlider;
                    if (glowSlider != null && glowSlider.disabled) {
                        draggingGlow = true;
                        setGlowSize(screenX, glowSlider.posX, glowSlider.width);
                    } else {
                        Widget alphaSlider = gradientAlphaSlider;
                        if (alphaSlider != null && alphaSlider.disabled) {
                            draggingGradientAlpha = true;
                            setGradientAlpha(screenX, alphaSlider.posX, alphaSlider.width);
                        }
                    }
                }
            }
            // Any press that a child takes is consumed, whether or not it started a slider drag.
            return true;
        }
        // A press on empty content starts a scroll drag only when there is overflow. It also
        // clears any leftover inertia so the content stops under the finger.
        if (maxScroll > 0.0F && super.contains2(screenX, screenY)) {
            draggingScroll = true;
            dragStartY = screenY;
            scrollVelocity = 0.0F;
            return true;
        }
        // Falls through to the parent's area test when nothing above took the press.
        return super.contains2(screenX, screenY);
    }

    /**
     * Releases a pressed tab or footer button (firing it when released inside),
     * otherwise forwards to the children and ends all drags.
     */
    @Override
    public final boolean touchUp2(int screenX, int screenY) {
        if (!visible) {
            return false;
        }
        LabeledButton[] tabs = tabButtons;
        if (tabs != null) {
            // At most one tab can be pressed at a time, so releasing the first one found ends
            // handling. The release is consumed even when it lands outside the tab and the tab
            // does not act.
            for (LabeledButton tab : tabs) {
                if (tab != null && tab.disabled) {
                    tab.disabled = false;
                    if (screenX >= tab.posX && screenX <= tab.posX + tab.width
                            && screenY >= tab.posY && screenY <= tab.posY + tab.height) {
                        tab.act();
                    }
                    return true;
                }
            }
        }
        // Footer buttons follow the same rule as tabs: clear the pressed flag, act only if
        // released inside, and always consume the release.
        LabeledButton apply = applyButton;
        if (apply != null && apply.disabled) {
            apply.disabled = false;
            if (screenX >= apply.posX && screenX <= apply.posX + apply.width
                    && screenY >= apply.posY && screenY <= apply.posY + apply.height) {
                apply.act();
            }
            return true;
        }
        LabeledButton back = backButton;
        if (back != null && back.disabled) {
            back.disabled = false;
            if (screenX >= back.posX && screenX <= back.posX + back.width
                    && screenY >= back.posY && screenY <= back.posY + back.height) {
                back.act();
            }
            return true;
        }
        // A release ends the slider drags also when the pressed child, the slider itself, takes it;
        // else the slider would follow the next drag that scrolls the content.
        draggingBorder = false;
        draggingSdf = false;
        draggingGlow = false;
        draggingGradientAlpha = false;
        // When a child takes the release, scroll-drag state is left as it is. It is reset only on
        // the path below.
        if (super.touchUp2(screenX, screenY)) {
            return true;
        }
        draggingBorder = false;
        draggingSdf = false;
        draggingGlow = false;
        draggingGradientAlpha = false;
        // Ends any scroll drag. Velocity is kept, so updatePanel can carry the content on with
        // inertia.
        draggingScroll = false;
        dragStartY = -1;
        return false;
    }

    /**
     * Renders the dimmed backdrop, the panel with its dot grid, title, tabs,
     * the clipped scrolling content, the footer buttons, an open color picker
     * and the scroll bar.
     */
    @Override
    public final void draw(SpriteBatch batch) {
        if (!visible) {
            return;
        }
        int panelX = posX;
        int panelY = posY;
        int panelW = width;
        int panelH = height;
        batch.setColor(shadowColor);
        // The backdrop covers the full screen, not just the panel, so the game behind looks dimmed
        // while the panel is open.
        ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
        batch.setColor(Color.WHITE);
        Ui.drawPanelFrame(batch, panelX, panelY, panelW, panelH);
        int inset = Ui.scale(8);
        int innerX = panelX + inset;
        int innerY = panelY + inset;
        int doubleInset = inset * 2;
        int innerW = panelW - doubleInset;
        int innerH = panelH - doubleInset;
        batch.setColor(gridColor);
        int gridStep = Ui.scale(16);
        int dotSize = Ui.scale(2);
        // Dots start at innerX plus innerX modulo the step. For example, innerX 40 with a step of
        // 32 gives offset 8: gx starts at -24, which is skipped because it is negative, so the
        // first dot column lands at 48.
        int gridOffsetX = innerX % gridStep;
        int gridOffsetY = innerY % gridStep;
        int gridStartY = gridOffsetY > 0 ? gridOffsetY - gridStep : gridOffsetY;
        for (int gx = gridOffsetX > 0 ? gridOffsetX - gridStep : gridOffsetX; gx < innerW; gx += gridStep) {
            for (int gy = gridStartY; gy < innerH; gy += gridStep) {
                // Negative grid offsets only line up the start of the loop and are never drawn, so
                // no dot falls left of or above the inner area.
                if (gx >= 0 && gy >= 0) {
                    ImageManager.getImage(GameImages.pixel).draw(batch, innerX + gx, innerY + gy, dotSize, dotSize);
                }
            }
        }
        Color white = Color.WHITE;
        batch.setColor(white);
        BitmapFont font = Ui.font;
        Color titleColor = colorText;
        // The title uses Ui.font when it exists, otherwise the fallback font. With neither font,
        // no title is drawn.
        if (font != null) {
            String title = LanguageManager.getString("settings_title");
            int titleX = panelW / 2 + panelX;
            int titleY = titleOffset + panelY;
            // Centers the title vertically in the scale(50) header band that starts titleOffset
            // below the panel top.
            Ui.drawCenteredText(batch, title, titleX, Ui.scale(50) / 2 + titleY, titleColor);
        } else if (Ui.fallbackFont != null) {
            String title = LanguageManager.getString("settings_title");
            int titleX = panelW / 2 + panelX;
            int titleY = titleOffset + panelY;
            Ui.drawCenteredFallbackText(batch, title, titleX, Ui.scale(50) / 2 + titleY, titleColor);
        }
        int lineInset = Ui.scale(16);
        batch.setColor(titleColor.r, titleColor.g, titleColor.b, 0.4F);
        ImageManager.getImage(GameImages.pixel).draw(batch, panelX + lineInset, contentTop + panelY, panelW - lineInset * 2, Ui.scale(2));
        batch.setColor(white);
        LabeledButton[] tabs = tabButtons;
        if (tabs != null) {
            for (LabeledButton tab : tabs) {
                if (tab != null) {
                    tab.draw(batch, 0, 0);
                }
            }
        }
        // Flushes the queued tabs and frame before the scissor is enabled, so the clip applies
        // only to the content drawn afterwards.
        batch.flush();
        int panelBottom = panelY + panelH;
        // Footer buttons are pinned to the panel bottom on every frame. draw therefore expects
        // rebuild to have created them already.
        applyButton.posY = Ui.scale(10) + (panelBottom - Ui.scale(62));
        backButton.posY = Ui.scale(10) + (panelBottom - Ui.scale(62));
        int footerH = Ui.scale(62);
        int padding = Ui.scale(18);
        int headerBottom = Ui.scale(50) + padding;
        int tabsBottom = Ui.scale(28) + headerBottom;
        // Adds up the header, tab strip and spacing above the first row. At a scale factor of 1:
        // headerBottom 68, tabsBottom 96, and contentStart 96+4+2+12+7 = 121.
        int contentStart = Ui.scale(7) + (Ui.scale(12) + (Ui.scale(2) + (Ui.scale(4) + tabsBottom)));
        // The scissor y counts from the bottom of the screen, so the content bottom is taken from
        // the screen height. Screen 1000, panel bottom 900 and footer 62 give clipY 162.
        int clipY = Ui.screenHeight - panelBottom + footerH;
        // Visible content height. A 600-pixel panel at scale 1 gives 600-62-121 = 417; when this
        // is not positive, no content is drawn.
        int clipH = panelH - footerH - contentStart;
        if (clipH > 0) {
            // 3089 = GL_SCISSOR_TEST: clip the scrolling content to the area between header and footer
            Platform.gl.glEnable(3089);
            Platform.setScissor(panelX, clipY, panelW, clipH);
            for (Widget child : (ArrayList<Widget>) children) {
                if (child != null && child.visible) {
                    child.draw(batch, 0, 0);
                }
            }
            // Flushes before disabling the scissor, because the queued child sprites would
            // otherwise be drawn unclipped.
            batch.flush();
            Platform.gl.glDisable(3089);
        }
        int dividerY = panelBottom - footerH;
        Color textColor = Ui.textColor;
        batch.setColor(textColor.r, textColor.g, textColor.b, 0.35F);
        ImageManager.getImage(GameImages.pixel).draw(batch, Ui.scale(16) + panelX, dividerY, panelW - Ui.scale(32), 2);
        batch.setColor(Color.WHITE);
        LabeledButton apply = applyButton;
        if (apply != null) {
            apply.draw(batch, 0, 0);
        }
        LabeledButton back = backButton;
        if (back != null) {
            back.draw(batch, 0, 0);
        }
        // The color picker is drawn after the content and footer, so it appears on top of them but
        // stays unclipped.
        ColorPickerDialog picker = colorPicker;
        if (picker != null && picker.active) {
            picker.render(batch);
        }
        if (maxScroll > 0.0F) {
            int barX = panelX + panelW - Ui.scale(8);
            float offset = scrollOffset;
            float range = maxScroll;
            float viewH = clipH;
            // The thumb height is the visible share of the total content, with a floor of
            // scale(20). With viewH 417 and range 400 it is 417*417/817, which truncates to 212.
            int thumbH = Math.max(Ui.scale(20), (int) (viewH * (viewH / (range + viewH))));
            int barY = panelY + contentStart;
            Ui.fillRect(batch, barX, barY, Ui.scale(4), clipH, Ui.scrollTrackColor);
            // The thumb travels over clipH minus its own height in proportion to the scroll. With
            // offset 200 of range 400 it sits (417-212)*0.5, truncated to 102, below the top. The
            // maxScroll check above keeps the divisor nonzero.
            Ui.fillRect(batch, barX, barY + (int) ((clipH - thumbH) * (offset / range)), Ui.scale(4), thumbH, Ui.accentColor);
        }
    }

    /**
     * Keep the whole screen interactive while the panel is open.
     */
    @Override
    public final boolean contains2(int tx, int ty) {
        return true;
    }

    /**
     * Scrolls the content by the wheel amount when it overflows the panel.
     */
    @Override
    public final boolean tick(float amount) {
        // Wheel input is taken only while visible and overflowing. It returns true even when the
        // offset is already at a limit, so the wheel never reaches widgets underneath.
        if (visible && !(maxScroll <= 0.0F)) {
            Platform.graphics.getWidth();
            Platform.graphics.getHeight();
            Platform.input.getX();
            Platform.input.getY();
            // Each wheel unit moves the content scale(50) pixels; amount 1 at scale 1 scrolls 50
            // pixels down, then clamps.
            float step = Ui.scale(50);
            float prevScroll = scrollOffset;
            scrollOffset = amount * step + prevScroll;
            scrollOffset = Math.max(0.0F, Math.min(maxScroll, scrollOffset));
            float moved = scrollOffset - prevScroll;
            if (moved != 0.0F) {
                // Uses the same truncated-offset difference as the drag path, so wheel and drag
                // steps stay consistent with each other.
                moveChildren(0, (int) prevScroll - (int) scrollOffset);
            }
            return true;
        }
        return false;
    }

    /**
     * Move the whole settings panel to the supplied position and carry the same delta onto tabs and footer buttons.
     */
    @Override
    public final void setPosY(int newY) {
        // The delta is taken before the parent updates posY, because afterwards it would always be
        // zero.
        int dy = newY - posY;
        super.setPosY(newY);
        // The tabs and footer buttons are outside the child list, so they are shifted here by the
        // same amount. This is how the slide-in carries them along.
        if (dy != 0) {
            LabeledButton[] tabs = tabButtons;
            if (tabs != null) {
                for (Widget tab : tabs) {
                    if (tab != null) {
                        tab.posY += dy;
                    }
                }
            }
            Widget apply = applyButton;
            if (apply != null) {
                apply.posY += dy;
            }
            Widget back = backButton;
            if (back != null) {
                back.posY += dy;
            }
        }
    }

    /**
     * When shown, snapshots the settings, places the panel above the screen and
     * starts the slide-in; when hidden, stops the slide.
     */
    @Override
    public final void setVisible(boolean show) {
        // The snapshot is taken only when the panel goes from hidden to shown, so repeated show
        // calls, such as the one at the end of rebuild, do not overwrite it.
        if (show && !visible) {
            settings.saveSnapshot();
            // Places the panel's top 50 pixels above its own height off the screen and starts the
            // slide from there; updatePanel then moves it toward targetScrollY.
            setPosY((int) (scrollY = -height - 50.0F));
            scrolling = true;
            refreshLabels();
        } else if (!show) {
            // Hiding stops the slide but leaves scrollY and the position unchanged.
            scrolling = false;
        }
        super.setVisible(show);
    }

    /**
     * Builds every row, slider, tab, and footer control for the current display metrics.
     */
    public final void rebuild() {
        // Clears every widget reference first, so refreshLabels and the touch handlers skip
        // controls that belong to the other tab.
        musicValueLabel = null;
        soundsValueLabel = null;
        languageValueLabel = null;
        languageFlagButton = null;
        vibrationToggle = null;
        showFpsToggle = null;
        notificationsToggle = null;
        tutorialToggle = null;
        autosaveToggle = null;
        gradientModeLabel = null;
        gradientColorButton = null;
        borderColorButton = null;
        glowModeLabel = null;
        glowColorButton = null;
        qualityPresetLabel = null;
        bordersToggle = null;
        cloudsToggle = null;
        terrainShaderToggle = null;
        targetFpsLabel = null;
        borderThicknessSlider = null;
        sdfThicknessSlider = null;
        glowSizeSlider = null;
        gradientAlphaSlider = null;

        final int screenWidth = Ui.screenWidth;
        final int screenHeight = Ui.screenHeight;
        final int rowHeight = Ui.scale(34);
        final int rowGap = Ui.scale(7);
        final int sectionHeight = Ui.scale(12);
        final int headerH = Ui.scale(50);
        final int smallGap = Ui.scale(2);
        final int tabH = Ui.scale(28);

        // Converts the stored fractions to whole percents, truncating. A borderModifier of 1.25
        // becomes 125.
        borderThickness = (int) (settings.borderModifier * 100f);
        sdfThickness = (int) (settings.sdfModifier * 100f);
        glowSize = (int) (settings.glowModifier * 100f);
        gradientAlpha = (int) (settings.gradientAlpha * 100f);

        int panelWidth = MathUtil.fitWidth(16, screenWidth, Ui.scale(560));
        int padding = Ui.scale(18);
        int contentWidth = panelWidth - padding * 2;
        int innerWidth = contentWidth - Ui.scale(10);
        int controlWidth = Ui.scale(36);
        int valueWidth = Ui.scale(160);
        int sliderTrackWidth = innerWidth - Ui.scale(32);

        int sliderHandleSize = Ui.scale(22);
        int sliderHandleHeight = Ui.scale(40);

        // Subtracts the current scroll so the rebuilt rows appear at the same scrolled position.
        titleOffset = padding - (int) scrollOffset;
        int headerBottom = headerH + titleOffset;
        contentTop = MathUtil.advance(4, tabH, headerBottom);
        int y = MathUtil.advance(12, smallGap + rowGap, contentTop);

        ArrayList<Widget> content = new ArrayList<>();
        int contentBottom;

        // Both tabs build rows the same way: a label on the left and either a stepper (decrease
        // button, value label, increase button) or a toggle right-aligned at padding plus
        // innerWidth. y advances by rowStep after each row, with an extra sectionHeight before
        // section headers.
        if (selectedTab == TAB_GENERAL) {
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(100), rowHeight - Ui.scale(8), LanguageManager.getString("settings_music"), labelColor));
            int rightX = padding + innerWidth;
            // Lays the stepper out so the increase button ends exactly at rightX. With rightX 518,
            // controlWidth 36 and valueWidth 160: stepperX 286, decX 278, valueX 314, incX 482,
            // and 482+36 = 518.
            int stepperX = rightX - controlWidth * 2 - valueWidth;
            int decX = stepperX - Ui.scale(8);
            int valueX = decX + controlWidth;
            int incX = Ui.scale(8) + (valueX + valueWidth);
            int rowStep = rowGap + rowHeight;

            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 19)));
            content.add(musicValueLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 20)));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(100), rowHeight - Ui.scale(8), LanguageManager.getString("settings_sounds"), labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 21)));
            content.add(soundsValueLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 22)));
            y += rowStep + sectionHeight;

            // Other
            content.add(new LabelWidget(padding, Ui.scale(2) + y, innerWidth, rowHeight - Ui.scale(4), LanguageManager.getString("settings_other"), sectionColor));
            y += rowStep;

            // Show FPS
            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), LanguageManager.getString("settings_show_fps"), labelColor));
            content.add(showFpsToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 23)));
            y += rowStep;

            // Frame Rate (Target FPS)
            String fpsSettingsLabel = LanguageManager.getString("settings_target_fps");
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), fpsSettingsLabel, labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 24)));
            content.add(targetFpsLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 0)));
            y += rowStep;

            // Notifications
            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), LanguageManager.getString("settings_notifications"), labelColor));
            content.add(notificationsToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 1)));
            y += rowStep;

            // Tutorial, with a fallback label when the key is missing
            String tutorialText = LanguageManager.getString("settings_tutorial");
            // Falls back to a built-in label when the key is missing, choosing by whether the
            // language index is 0. The vibration row below also treats an empty string as missing.
            if (tutorialText == null) {
                tutorialText = settings.getLanguageIndex() == 0 ? "Обучение" : "Tutorial";
            }
            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), tutorialText, labelColor));
            content.add(tutorialToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 2)));
            y += rowStep;

            // Autosave
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_autosave"), labelColor));
            // The autosave stepper uses RepeatStepButton for both arrows, unlike the plain buttons
            // on the other steppers; the two calls differ only in the extra byte argument.
            content.add(new RepeatStepButton(this, decX, y, controlWidth, rowHeight, buttonColor, colorText, new OptionAction(this, 3)));
            content.add(autosaveToggle = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new RepeatStepButton(this, incX, y, controlWidth, rowHeight, buttonColor, colorText, new OptionAction(this, 4), (byte) 0));
            y += rowStep;

            // Vibration
            String vibrationText = LanguageManager.getString("settings_vibration");
            if (vibrationText == null || vibrationText.isEmpty()) {
                vibrationText = settings.getLanguageIndex() == 0 ? "Вибрация" : "Vibration";
            }
            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), vibrationText, labelColor));
            content.add(vibrationToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 5)));
            y += rowStep;

            // Language
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_language"), labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 6)));
            // The value label is scale(50) narrower than in other rows, leaving room for the flag
            // button that follows.
            content.add(languageValueLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth - Ui.scale(50), rowHeight - Ui.scale(8), "", colorText));

            // Flag image at the right edge of the value area
            int valueEnd = valueX + valueWidth;
            // The flag button has a clear fill and no action. refreshLabels sets its iconIndex to
            // the current language's flag.
            content.add(languageFlagButton = new LabeledButton(valueEnd - Ui.scale(40), y, Ui.scale(36), rowHeight, "", Color.CLEAR, Color.WHITE, null));

            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 7)));
            // The last row's height counts toward the content bottom, which is used for the panel
            // height and scroll range.
            contentBottom = y + rowStep;
        } else {
            content.add(new LabelWidget(padding, Ui.scale(2) + y, innerWidth, rowHeight - Ui.scale(4), LanguageManager.getString("settings_quality"), sectionColor));
            int rowStep = rowHeight + rowGap;
            y += rowStep;
            int rightX = padding + innerWidth;
            int stepperX = rightX - controlWidth * 2 - valueWidth;
            int decX = stepperX - Ui.scale(8);
            int valueX = decX + controlWidth;
            int incX = Ui.scale(8) + (valueX + valueWidth);
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_preset"), labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 8)));
            content.add(qualityPresetLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 9)));
            int sectionStep = rowStep + sectionHeight;
            y += sectionStep;

            // Borders disable
            content.add(new LabelWidget(padding, Ui.scale(2) + y, innerWidth, rowHeight - Ui.scale(4), LanguageManager.getString("settings_borders"), sectionColor));
            y += rowStep;
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(170), rowHeight - Ui.scale(8), LanguageManager.getString("settings_borders_disable"), labelColor));
            content.add(bordersToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 10)));
            y += rowStep;

            // 3 Independent Modifiers for border system
            boolean dis = settings.bordersDisabled;
            // When borders are disabled, the three border slider captions fade to alpha 0.35, and
            // the sliders below stop accepting resizing.
            Color labelC = new Color(labelColor.r, labelColor.g, labelColor.b, dis ? 0.35f : 1f);

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_border_thick"), labelC));
            LabelWidget thicknessLabel = new LabelWidget(Ui.scale(170) + padding, Ui.scale(4) + y, Ui.scale(80), rowHeight - Ui.scale(8), LayoutUtil.formatValue(new StringBuilder(), borderThickness, "%"), colorText);
            content.add(thicknessLabel);
            // Each slider sits one row below its caption. The next row starts after the handle
            // height plus a gap, not after rowHeight.
            int sliderY = y + rowHeight;
            borderThicknessSlider = new PercentBar(this, Ui.scale(16) + padding, sliderY, sliderTrackWidth, sliderHandleHeight, sliderHandleSize, thicknessLabel, 0);
            // Chains the assignment so the sdf and glow sliders get the same enabled flag as the
            // border slider.
            boolean slidersEnabled = borderThicknessSlider.resizable = !dis;
            content.add(borderThicknessSlider);
            int sliderStep = sliderHandleHeight + rowGap;
            y = sliderY + sliderStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_sdf_thick"), labelC));
            LabelWidget sdfLabel = new LabelWidget(Ui.scale(170) + padding, Ui.scale(4) + y, Ui.scale(80), rowHeight - Ui.scale(8), LayoutUtil.formatValue(new StringBuilder(), sdfThickness, "%"), colorText);
            content.add(sdfLabel);
            sliderY = y + rowHeight;
            sdfThicknessSlider = new PercentBar(this, Ui.scale(16) + padding, sliderY, sliderTrackWidth, sliderHandleHeight, sliderHandleSize, sdfLabel, 1);
            sdfThicknessSlider.resizable = slidersEnabled;
            content.add(sdfThicknessSlider);
            y = sliderY + sliderStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_glow_size"), labelC));
            LabelWidget glowLabel = new LabelWidget(Ui.scale(170) + padding, Ui.scale(4) + y, Ui.scale(80), rowHeight - Ui.scale(8), LayoutUtil.formatValue(new StringBuilder(), glowSize, "%"), colorText);
            content.add(glowLabel);
            sliderY = y + rowHeight;
            glowSizeSlider = new PercentBar(this, Ui.scale(16) + padding, sliderY, sliderTrackWidth, sliderHandleHeight, sliderHandleSize, glowLabel, 2);
            glowSizeSlider.resizable = slidersEnabled;
            content.add(glowSizeSlider);
            // Adds the section gap after the last border slider, before the colors header.
            y = sliderStep + sectionHeight + sliderY;

            content.add(new LabelWidget(padding, Ui.scale(2) + y, innerWidth, rowHeight - Ui.scale(4), LanguageManager.getString("settings_colors"), sectionColor));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_gradient_mode"), labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 11)));
            content.add(gradientModeLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 12)));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_gradient_color"), labelColor));
            int gradColorBtnW = Ui.scale(130);
            // The button shows the hex text. refreshLabels later fills it with that color and
            // chooses a readable text color.
            content.add(gradientColorButton = new LabeledButton(rightX - Ui.scale(130), y, gradColorBtnW, rowHeight, settings.getGradientColorHex(), Color.WHITE, colorText, new OpenGradientColorAction(this)));
            y += rowStep;

            // Gradient Alpha Slider
            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_gradient_alpha"), labelColor));
            LabelWidget gradAlphaLabel = new LabelWidget(Ui.scale(170) + padding, Ui.scale(4) + y, Ui.scale(80), rowHeight - Ui.scale(8), LayoutUtil.formatValue(new StringBuilder(), gradientAlpha, "%"), colorText);
            content.add(gradAlphaLabel);
            sliderY = y + rowHeight;
            gradientAlphaSlider = new PercentBar(this, Ui.scale(16) + padding, sliderY, sliderTrackWidth, sliderHandleHeight, sliderHandleSize, gradAlphaLabel, 3);
            gradientAlphaSlider.resizable = true; // Alpha slider is always enabled
            content.add(gradientAlphaSlider);
            y = sliderY + sliderStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_border_color"), labelColor));
            content.add(borderColorButton = new LabeledButton(rightX - Ui.scale(130), y, Ui.scale(130), rowHeight, settings.getBorderColorHex(), Color.WHITE, colorText, new OpenBorderColorAction(this)));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_glow_mode"), labelColor));
            content.add(new LabeledButton(decX, y, controlWidth, rowHeight, "<", buttonColor, colorText, new OptionAction(this, 14)));
            content.add(glowModeLabel = new LabelWidget(Ui.scale(4) + valueX, Ui.scale(4) + y, valueWidth, rowHeight - Ui.scale(8), "", colorText));
            content.add(new LabeledButton(incX, y, controlWidth, rowHeight, ">", buttonColor, colorText, new OptionAction(this, 15)));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, Ui.scale(160), rowHeight - Ui.scale(8), LanguageManager.getString("settings_glow_color"), labelColor));
            content.add(glowColorButton = new LabeledButton(rightX - Ui.scale(130), y, Ui.scale(130), rowHeight, settings.getGlowColorHex(), Color.WHITE, colorText, new OpenGlowColorAction(this)));
            y += sectionStep;

            // Effects
            content.add(new LabelWidget(padding, Ui.scale(2) + y, innerWidth, rowHeight - Ui.scale(4), LanguageManager.getString("settings_effects"), sectionColor));
            y += rowStep;
            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), LanguageManager.getString("settings_clouds"), labelColor));
            content.add(cloudsToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 16)));
            y += rowStep;

            content.add(new LabelWidget(padding, Ui.scale(4) + y, innerWidth - Ui.scale(88), rowHeight - Ui.scale(8), LanguageManager.getString("settings_terrain_shader"), labelColor));
            content.add(terrainShaderToggle = new LabeledButton(rightX - Ui.scale(80), y, Ui.scale(80), rowHeight, "", offColor, Color.WHITE, new OptionAction(this, 17)));
            contentBottom = y + rowStep;
        }

        // Padding below the last row before the footer calculations.
        int contentEnd = Ui.scale(4) + contentBottom;
        // Two footer buttons with a scale(12) gap, each at most scale(160) wide. With innerWidth
        // 500 at scale 1 each is min(160, 244) = 160.
        int bW = Math.min(Ui.scale(160), (innerWidth - Ui.scale(12)) / 2);
        int bH = Ui.scale(4) + rowHeight;
        int footerAreaH = Ui.scale(24) + bH;
        int maxPanelHeight = Math.max(Ui.scale(300), screenHeight - Ui.scale(60));
        int contentHeight = contentEnd - titleOffset;
        // The panel grows with its content up to the screen height minus scale(60), and never less
        // than scale(300). Content 900, footer 62 and screen 700 give min(640, 986) = 640.
        int panelHeight = Math.min(maxPanelHeight, Ui.scale(24) + contentHeight + footerAreaH);
        int halfPanelWidth = panelWidth / 2;
        int panelX = (screenWidth / 2) - halfPanelWidth;
        int panelY = (screenHeight / 2) - (panelHeight / 2);

        LabeledButton[] tabs = tabButtons;
        boolean shown;
        // An empty first tab slot means this is the first build, so the panel starts hidden. Later
        // rebuilds keep whatever visibility it has.
        if (tabs[0] == null) {
            shown = false;
        } else {
            shown = visible;
        }
        // Start position of the panel: keep a running slide, otherwise start in place or above the screen
        int tabY;
        // A rebuild while the panel is shown keeps a running slide at its current point; otherwise
        // it snaps to the centered position. A hidden panel waits above the screen.
        if (shown) {
            if (scrolling) {
                tabY = (int) scrollY;
            } else {
                scrollY = panelY;
                tabY = panelY;
            }
            targetScrollY = panelY;
        } else {
            tabY = (int) (-panelHeight - 50.0F);
            targetScrollY = panelY;
            scrollY = tabY;
        }
        int tabW = MathUtil.tabWidth(4, contentWidth, 2);
        String[] tabNames = {
            LanguageManager.getString("settings_tab_general"),
            LanguageManager.getString("settings_tab_graphics")
        };
        for (int i = 0; i < TAB_COUNT; i++) {
            // The selected tab gets the highlight fill and white text; the other tab uses the
            // normal button colors.
            Color fill = selectedTab == i ? highlightColor : buttonColor;
            Color text = selectedTab == i ? Color.WHITE : colorText;
            int tabX = MathUtil.tabX(4, tabW, i, panelX + padding);
            tabs[i] = new LabeledButton(tabX, tabY + headerBottom, tabW, tabH, tabNames[i], fill, text, new ValueApplier(this, i, 2));
        }

        int panelCenterX = halfPanelWidth + panelX;
        int applyX = panelCenterX - bW - Ui.scale(6);
        int backX = Ui.scale(6) + panelCenterX;
        // Footer buttons sit scale(10) below the top of the footer area. They are positioned from
        // tabY so they move together with the panel during a slide.
        int bY = Ui.scale(10) + (panelHeight - footerAreaH) + tabY;
        applyButton = new LabeledButton(applyX, bY, bW, bH, LanguageManager.getString("settings_apply"), highlightColor, Color.WHITE, new OptionAction(this, 13));
        backButton = new LabeledButton(backX, bY, bW, bH, LanguageManager.getString("settings_back"), accentColor, Color.WHITE, new OptionAction(this, 18));

        // Overflow is content plus footer plus padding beyond the panel height. Continuing the 900
        // and 640 example: 4+900-640+62 = 326. Content of 400 gives 486 for the panel and -20,
        // which clamps to 0.
        float scrollRange = Math.max(0, Ui.scale(4) + (contentHeight - panelHeight + footerAreaH));
        maxScroll = scrollRange;
        // Clamps the old offset when the new content is shorter, for example after switching to
        // the smaller tab.
        if (scrollOffset > scrollRange) scrollOffset = scrollRange;

        setBoundsChildren(panelX, tabY, panelWidth, panelHeight, content, shown, true);

        // Fills the new labels from settings before the panel can be drawn again.
        refreshLabels();
        // Reapplies the visibility chosen above. On the first build this passes false, which also
        // stops any slide.
        setVisible(shown);
    }

    /** Syncs button labels and colors with the current settings state. */
    public final void refreshLabels() {
        // Volumes are stored as fractions and shown as rounded percents, so 0.755 shows as 76%.
        if (musicValueLabel != null) musicValueLabel.setText(Math.round(settings.musicVolume * 100.0F) + "%");
        if (soundsValueLabel != null) soundsValueLabel.setText(Math.round(settings.soundVolume * 100.0F) + "%");
        // The language name comes from the key lang_ followed by the lowercased language code.
        if (languageValueLabel != null) languageValueLabel.setText(LanguageManager.getString("lang_" + settings.language.toLowerCase()));
        // The flag index is looked up by the abbreviation at the settings' language index, and
        // only when a CountryFlagManager instance exists.
        if (languageFlagButton != null && CountryFlagManager.getInstance() != null) {
            languageFlagButton.iconIndex = CountryFlagManager.getInstance().getFlagIndex(GameSettings.LANGUAGE_ABBREVIATIONS[settings.getLanguageIndex()], null);
        }
        if (showFpsToggle != null) {
            showFpsToggle.label = settings.showFps ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            showFpsToggle.fillColor = settings.showFps ? onColor : offColor;
        }
        if (notificationsToggle != null) {
            notificationsToggle.label = settings.notifications ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            notificationsToggle.fillColor = settings.notifications ? onColor : offColor;
        }
        if (tutorialToggle != null) {
            tutorialToggle.label = settings.tutorialEnabled ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            tutorialToggle.fillColor = settings.tutorialEnabled ? onColor : offColor;
        }
        if (autosaveToggle != null) autosaveToggle.setText(settings.autosaveLabel());
        if (vibrationToggle != null) {
            vibrationToggle.label = settings.hapticEnabled ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            vibrationToggle.fillColor = settings.hapticEnabled ? onColor : offColor;
        }
        if (gradientModeLabel != null) gradientModeLabel.setText(LanguageManager.getString(settings.coloredGradientMode ? "settings_gradient_country" : "settings_gradient_default"));
        if (gradientColorButton != null) {
            String hex = settings.getGradientColorHex();
            gradientColorButton.label = hex;
            try {
                // Strips # before parsing. A luminance above 0.6 switches the text to the dark
                // text color: yellow at full red and green gives 0.886, while pure blue gives
                // 0.114 and keeps white text.
                Color c = Color.valueOf(hex.replace("#", ""));
                gradientColorButton.fillColor = c;
                float lum = c.r * 0.299f + c.g * 0.587f + c.b * 0.114f;
                gradientColorButton.textColor = lum > 0.6f ? colorText : Color.WHITE;
            } catch (Exception ignored) {}
        }
        if (borderColorButton != null) {
            String hex = settings.getBorderColorHex();
            borderColorButton.label = hex;
            try {
                Color c = Color.valueOf(hex.replace("#", ""));
                borderColorButton.fillColor = c;
                float lum = c.r * 0.299f + c.g * 0.587f + c.b * 0.114f;
                borderColorButton.textColor = lum > 0.6f ? colorText : Color.WHITE;
            } catch (Exception ignored) {}
        }
        if (glowModeLabel != null) {
            glowModeLabel.setText(LanguageManager.getString(settings.coloredGlowMode ? "settings_glow_country" : "settings_glow_default"));
        }
        if (glowColorButton != null) {
            // In colored glow mode the button shows the country-mode label in greys instead of a
            // swatch.
            if (settings.coloredGlowMode) {
                glowColorButton.label = LanguageManager.getString("settings_glow_country");
                glowColorButton.fillColor = Color.GRAY;
                glowColorButton.textColor = Color.LIGHT_GRAY;
            } else {
                String hex = settings.getGlowColorHex();
                glowColorButton.label = hex;
                try {
                    Color c = Color.valueOf(hex.replace("#", ""));
                    glowColorButton.fillColor = c;
                    float lum = c.r * 0.299f + c.g * 0.587f + c.b * 0.114f;
                    glowColorButton.textColor = lum > 0.6f ? colorText : Color.WHITE;
                } catch (Exception ignored) {}
            }
        }
        if (qualityPresetLabel != null) qualityPresetLabel.setText(settings.graphicsQualityLabel());
        if (bordersToggle != null) {
            // This toggle shows the disable option, so it reads on when borders are disabled. Its
            // fill is the highlight color in that case and the on color otherwise, unlike the
            // other toggles.
            bordersToggle.label = settings.bordersDisabled ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            bordersToggle.fillColor = settings.bordersDisabled ? highlightColor : onColor;
        }
        if (cloudsToggle != null) {
            cloudsToggle.label = settings.cloudsEnabled ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            cloudsToggle.fillColor = settings.cloudsEnabled ? onColor : offColor;
        }
        if (terrainShaderToggle != null) {
            terrainShaderToggle.label = settings.terrainShaderEnabled ? LanguageManager.getString("settings_on") : LanguageManager.getString("settings_off");
            terrainShaderToggle.fillColor = settings.terrainShaderEnabled ? onColor : offColor;
        }
        if (targetFpsLabel != null) targetFpsLabel.setText(settings.targetFpsLabel());
    }

    /** The menu stack's per-frame step (updatePanel). */
    @Override
    public void update(float delta) {
        // Every per-frame update goes through updatePanel.
        updatePanel(delta);
    }

    /**
     * Advances children, tab animations, scroll inertia, the slide-in and an open color picker.
     */
    public final void updatePanel(float delta) {
        if (!visible) return;
        // Children are advanced first. The tabs are not children, so they are animated separately
        // below.
        super.update(delta);

        if (tabButtons != null) {
            for (Widget b : tabButtons) if (b != null) b.animate(delta);
        }

        // Scroll inertia
        if (!draggingScroll && Math.abs(scrollVelocity) > 0.5f) {
            float prevScroll = scrollOffset;
            float velocity = scrollVelocity;
            scrollOffset = velocity * delta + prevScroll;
            // Friction is applied per frame, not per second. A velocity of 20 drops to 0.5 or
            // below after 45 frames, since 20*0.92^45 is about 0.47.
            scrollVelocity = velocity * 0.92f; // Friction
            scrollOffset = Math.max(0.0f, Math.min(maxScroll, scrollOffset));
            // Same truncated-offset shift as the drag and wheel paths, which keeps all three
            // consistent.
            moveChildren(0, (int) prevScroll - (int) scrollOffset);
        }

        if (scrolling) {
            float current = scrollY;
            float target = targetScrollY;
            scrollY = MathUtil.damp(target, current, 12.0f, delta, current);
            // Snaps to the target once within a pixel and ends the slide, so damping never leaves
            // a fractional remainder.
            if (Math.abs(target - scrollY) < 1.0f) { scrollY = targetScrollY; scrolling = false; }
            // Moves the panel, tabs and footer together on every frame of the slide.
            setPosY((int) scrollY);
        }

        // The color picker's timers advance only while it is active.
        if (colorPicker != null && colorPicker.active) colorPicker.updateTimers(delta);
    }

    public final void setBorderThickness(int x, int sliderX, int sliderWidth) {
        float sliderW = (float) sliderWidth;
        // Same mapping as setSdfThickness: the touch fraction across the track times 300, clamped
        // to 0..300, then quantized.
        borderThickness = MathUtil.quantize(Math.max(0, Math.min(300, (int) ((x - sliderX) / sliderW * 300f))), 5f, 5);
        settings.borderModifier = Math.max(0.0f, borderThickness / 100f);
        settings.graphicsQuality = 99;
    }

    public final void setGlowSize(int x, int sliderX, int sliderWidth) {
        float sliderW = (float) sliderWidth;
        glowSize = MathUtil.quantize(Math.max(0, Math.min(300, (int) ((x - sliderX) / sliderW * 300f))), 5f, 5);
        // Also caps the fraction at 3.0, matching the 300 percent upper limit of the slider.
        settings.glowModifier = Math.max(0.0f, Math.min(3.0f, glowSize / 100f));
        settings.graphicsQuality = 99;
    }

    public final void setGradientAlpha(int x, int sliderX, int sliderWidth) {
        float sliderW = (float) sliderWidth;
        // The range here is 0..100. With the slider at x=100 and width 400, a touch at 300 gives
        // 200/400*100 = 50 before quantizing.
        gradientAlpha = MathUtil.quantize(Math.max(0, Math.min(100, (int) ((x - sliderX) / sliderW * 100f))), 5f, 5);
        // Stores the alpha as a fraction clamped to 0..1. Unlike the other setters, it leaves
        // graphicsQuality unchanged.
        settings.gradientAlpha = Math.max(0.0f, Math.min(1.0f, gradientAlpha / 100f));
    }
}
