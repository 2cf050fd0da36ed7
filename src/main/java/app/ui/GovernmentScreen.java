/*
 * Runs the player's government side panel. One shared instance lays out its buttons on each
 * update, then draws either an overview or a course picker. The overview shows the current form, a
 * support pie with legend, a propaganda slider and the reform requirements. Taps become
 * GovernmentAction messages sent through actionHandler.screen. A press is claimed in touchDown2 by
 * the dialog, the back button, the slider or a scroll drag; isInside advances a running drag, and
 * touchUp2 acts only when the release matches what was pressed. Scroll state is shared by drag,
 * fling and tick, and animate widens or narrows the panel from slideProgress and hides it only
 * once fully closed.
 */
package app.ui;

import app.war.DiplomacyHelperD;
import app.war.ModeManager;
import app.war.Ui;
import app.widget.LabeledButton;
import app.widget.Widget;
import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import view.LayoutMath;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import app.layout.ButtonLayout;
import app.util.LayoutUtil;
import game.country.Country;
import game.country.GameManager;
import game.country.GovernmentForm;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Comparator;

import ru.nortarex.david.cgs.game.actions.GovernmentAction;

/**
 * Side panel for the player's government: the current form, a support pie chart with legend,
 * course actions, a propaganda slider, and a modal confirm dialog for reform or revolution. The
 * player's country is read from GameManager.getInstance().playerCountry on every use, so nothing is
 * drawn or sent while it is null.
 */
public final class GovernmentScreen extends UiWidget {
    /**
     * Shared panel, created on the first getInstance call.
     */
    public static GovernmentScreen instance;
    /**
     * animate places this screen directly to the left of this panel and copies its y and height;
     * while it is null, animate leaves position and size untouched.
     */
    public DiplomacyPanel diplomacyPanel;
    /**
     * Every game action leaves through actionHandler.screen.performAction; while this is null the
     * buttons still change local UI state but send nothing.
     */
    public DiplomacyHelperD actionHandler;
    /**
     * Shows the slider and the confirm button. It changes both the layout in update and the
     * content height in updateMaxScroll, so both must be refreshed after it flips.
     */
    public boolean propagandaOpen = false;
    /**
     * Kept within 1..30 by both slider mappings. The price is percent × 5 diplomacy points plus
     * percent% of 24% of the population in gold; at 10% and a population of 100000 that is 50
     * points and 2400 gold.
     */
    public int propagandaPercent = 10;
    /**
     * Set when a press lands on the slider rail and cleared on release. While it is set, isInside
     * moves the slider instead of scrolling.
     */
    public boolean draggingSlider = false;
    /**
     * Picks which children list, draw branch and layout branch are active; showCourseSelection
     * keeps them in step.
     */
    public boolean selectingCourse = false;
    /**
     * Modal reform/revolution confirmation. While it is active, every touch on the visible panel
     * is routed to it alone.
     */
    public final CourseDialog dialog = new CourseDialog();
    /**
     * Content offset in pixels, always clamped to 0..maxScroll wherever it is written.
     */
    public float scrollY = 0.0f;
    /**
     * Content height minus visible height, never below zero. When the content fits, it is 0 and no
     * scrollbar is drawn.
     */
    public float maxScroll = 0.0f;
    /**
     * Where the current press started, used to measure movement against the press-cancel slop.
     */
    public float dragStartX = 0.0f;
    public boolean dragging = false;
    public float dragStartY = 0.0f;
    /**
     * Pointer y at the previous drag step; the difference from it feeds scrollVelocity.
     */
    public float lastDragY = 0.0f;
    /**
     * scrollY at touch-down, so a drag scrolls relative to where it began rather than
     * accumulating.
     */
    public float dragStartScroll = 0.0f;
    /**
     * Fling speed applied by update after a drag ends; it decays by 0.92 per update.
     */
    public float scrollVelocity = 0.0f;
    /**
     * Full open width; the live width field animates between 0 and this value.
     */
    public final int panelWidth = Ui.scale(480);
    /**
     * 0 means fully closed and 1 fully open. It moves by 5 per second, so a full slide takes 0.2
     * s.
     */
    public float slideProgress = 0.0f;
    /**
     * Direction of the slide; setVisible flips it and animate follows it.
     */
    public boolean opening = false;
    /**
     * Height of the strip at the bottom reserved for the back button. It is excluded from the
     * scrollable area and the inner clip.
     */
    public final int backButtonHeight = Ui.scale(56);
    /**
     * The action buttons are created once and reused. The constructor gives them y 0 because
     * update repositions all of them every frame.
     */
    public final LabeledButton backButton;
    public final LabeledButton changeButton;
    public final LabeledButton holdButton;
    public final LabeledButton propagandaButton;
    public final LabeledButton confirmPropagandaButton;
    public final LabeledButton reformButton;
    public final LabeledButton revolutionButton;
    /**
     * Lazily created and shared by all draws of the pie chart.
     */
    public static ShapeRenderer pieRenderer;

    /**
     * Creates the panel on the first call and returns the same object afterwards.
     */
    public static GovernmentScreen getInstance() {
        if (instance == null) {
            instance = new GovernmentScreen();
        }

        return instance;
    }

    /**
     * Builds the fixed buttons. Only the back button gets a real y here; the rest are placed by
     * update.
     */
    public GovernmentScreen() {
        int panelW = Ui.scale(480);
        int panelH = Ui.screenHeight - Ui.scale(110);
        int panelTop = Ui.scale(110);
        ArrayList<Widget> w = new ArrayList<Widget>();
        int pad = Ui.scale(24);
        int btnX = pad;
        int btnW = panelW - pad * 2;
        int btnH = Ui.scale(48);
        // The label falls back to the literal "Back" when the string lookup returns null. Pressing
        // it leaves the course picker if that is open, and otherwise starts the closing slide.
        this.backButton = new LabeledButton(btnX, panelH - this.backButtonHeight, btnW, this.backButtonHeight,
                LanguageManager.getString("back") != null ? LanguageManager.getString("back") : "Back",
                Ui.buttonColor, Ui.textColor, () -> {
                    if (this.selectingCourse) {
                        this.showCourseSelection(false);
                    } else {
                        this.setVisible(false);
                    }

                });
        w.add(this.backButton);
        // These labels are read once here; the change and hold labels are rebuilt on every
        // overview draw.
        String changeLabel = LanguageManager.getString("cgsgovernmentmenu_txtchange");
        String holdLabel = LanguageManager.getString("cgsgovernmentmenu_txthold");
        String propLabel = LanguageManager.getString("cgsgovernmentmenu_txtpropaganda");
        String reformLabel = LanguageManager.getString("cgsgovernmentmenu_txtreform");
        String revLabel = LanguageManager.getString("cgsgovernmentmenu_txtrevolution");

        this.changeButton = new LabeledButton(btnX, 0, btnW, btnH, changeLabel, Ui.buttonColor, Ui.textColor,
                () -> {
                    this.showCourseSelection(true);

                });
        w.add(this.changeButton);

        // Starts with the off-state label and fill. The overview draw replaces both each frame
        // from the country's holdCourse.
        this.holdButton = new LabeledButton(btnX, 0, btnW, btnH,
                LayoutUtil.appendToBuilder("cgsgovernmentmenu_off", ButtonLayout.textBuilder(holdLabel)),
                Color.valueOf("ef4444ff"), Color.WHITE,
                () -> {
                    // Only sends HOLD_COURSE; the on/off state shown comes back from the country
                    // on the next draw.
                    Country c = GameManager.getInstance().playerCountry;
                    if (c != null && this.actionHandler != null) {
                        actionHandler.screen.performAction(new GovernmentAction(0, c.getName(),
                                GovernmentAction.ActionType.HOLD_COURSE));
                    }

                });
        w.add(this.holdButton);

        this.propagandaButton = new LabeledButton(btnX, 0, btnW, btnH, propLabel, Ui.buttonColor, Ui.textColor,
                () -> {
                    // Recomputes maxScroll at once so the scroll limit accounts for the slider
                    // area before the next update.
                    this.propagandaOpen = !this.propagandaOpen;
                    this.updateMaxScroll();
                });
        w.add(this.propagandaButton);

        String confirmPropLabel = LanguageManager.getString("cgsgovernmentmenu_confirmpropaganda");
        this.confirmPropagandaButton = new LabeledButton(btnX, 0, btnW, btnH, confirmPropLabel, Ui.accentColor,
                Color.WHITE,
                () -> {
                    Country c = GameManager.getInstance().playerCountry;
                    // Without a target course, pressing does nothing, not even the deny sound.
                    if (c != null && c.targetCourse != null) {
                        // The same cost formula the slider's cost line uses. At 20% with a
                        // population of 50000: 100 points, and 0.2 × 12000 = 2400 gold.
                        long cost = propagandaPercent * 5;
                        float totalPop = c.getTotalPopulation() * 0.24f;
                        long goldCost = (long) (propagandaPercent / 100.0f * totalPop);
                        // Both resources must suffice. If they do but actionHandler is null, the
                        // slider still closes without sending anything.
                        if (c.getDiplomacyPoints() >= cost && c.gold >= goldCost) {
                            if (this.actionHandler != null) {
                                actionHandler.screen.performAction(new GovernmentAction(0, c.getName(),
                                        GovernmentAction.ActionType.PROPAGANDA, propagandaPercent));
                            }

                            this.propagandaOpen = false;
                            this.updateMaxScroll();
                        } else {
                            // Either resource short plays the deny sound and leaves the slider
                            // open.
                            SoundManager.getInstance().play(SoundManager.SoundType.DENIED);
                        }

                    }

                });
        // Hidden and not resizable until update sees propagandaOpen and switches both flags on.
        this.confirmPropagandaButton.visible = false;
        this.confirmPropagandaButton.resizable = false;
        w.add(this.confirmPropagandaButton);

        // Does not act directly. It arms the dialog with ReformActionRunnable, which runs only
        // when the player confirms.
        this.reformButton = new LabeledButton(btnX, 0, btnW, btnH, reformLabel,
                Ui.buttonColor, Ui.textColor,
                () -> {
                    Country c = GameManager.getInstance().playerCountry;
                    if (c != null && c.targetCourse != null) {
                        CourseDialog d = this.dialog;
                        d.onConfirm = new ReformActionRunnable(this, c);
                        d.type = CourseDialog.DialogType.REFORM;
                        d.active = true;
                        // Resetting the timer restarts both the 0.3 s input lockout and the
                        // fade-in; pressedButton -1 clears any stale press.
                        d.timer = 0.0f;
                        d.pressedButton = -1;
                        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
                    }

                });
        w.add(this.reformButton);

        // Same arming sequence as the reform button, with the revolution runnable and dialog
        // style.
        this.revolutionButton = new LabeledButton(btnX, 0, btnW, btnH, revLabel,
                Ui.buttonColor, Ui.textColor,
                () -> {
                    Country c = GameManager.getInstance().playerCountry;
                    if (c != null && c.targetCourse != null) {
                        CourseDialog d = this.dialog;
                        d.onConfirm = new RevolutionActionRunnable(this, c);
                        d.type = CourseDialog.DialogType.REVOLUTION;
                        d.active = true;
                        d.timer = 0.0f;
                        d.pressedButton = -1;
                        SoundManager.getInstance().play(SoundManager.SoundType.SCREEN_TRANSITION);
                    }

                });
        w.add(this.revolutionButton);

        // Places the panel below a top band of Ui.scale(110) and hands it the initial button list.
        this.setBoundsChildren(0, panelTop, panelW, panelH, w, false, true);
        this.animated = false;
        // The panel starts closed with slideProgress 0; setVisible(true) starts the slide in.
        this.opening = false;
    }

    @Override
    public final boolean isInside(int mx, int my) {
        if (!this.visible) {
            return false;
        } else if (this.draggingSlider) {
            int[] sb = this.sliderBounds();
            this.propagandaPercent = Math.max(1, Math.min(30, (int) ((float) (mx - sb[0]) / (float) sb[1] * 29.0f) + 1));
            return true;
        } else {
            // The scroll follows the pointer from the touch-down position, clamped to the content
            // range.
            if (this.dragging) {
                float deltaY = this.dragStartY - (float) my;
                float totalDelta = Math.abs(this.dragStartX - (float) mx) + Math.abs(deltaY);
                // a drag beyond the slop cancels the pending button press
                if (totalDelta > (float) Ui.scale(10) && this.pressedChild != null) {
                    this.pressedChild.disabled = false;
                    this.pressedChild = null;
                }

                this.scrollY = Math.max(0.0f, Math.min(this.maxScroll, this.dragStartScroll + deltaY));
                // Velocity is the movement since the previous call times 10, so a 6-pixel step
                // becomes 60 for the fling that update applies after release.
                this.scrollVelocity = (this.lastDragY - (float) my) * 10.0f;
                this.lastDragY = my;
                return true;
            } else {
                // Without a drag in progress nothing is claimed, so other widgets still get the
                // event.
                return false;
            }
        }
    }

    @Override
    public final boolean touchDown2(int mx, int my) {
        if (!this.visible) {
            return false;
        } else {
            CourseDialog d = this.dialog;
            if (d.active) {
                // Presses during the first 0.3 s of the dialog's timer are ignored, yet the touch
                // is still consumed so nothing under the overlay reacts.
                if (d.active && !(d.timer < 0.3f)) {
                    if (mx >= d.confirmX && mx <= d.confirmX + d.btnW &&
                            my >= d.confirmY && my <= d.confirmY + d.btnH) {
                        d.pressedButton = 0;
                    } else if (mx >= d.cancelX && mx <= d.cancelX + d.btnW &&
                            my >= d.cancelY && my <= d.cancelY + d.btnH) {
                        d.pressedButton = 1;
                    }

                }

                return true;
            } else if (mx >= this.posX && mx <= this.posX + this.width) {
                LabeledButton back = this.backButton;
                if (back.visible && mx >= back.posX && mx <= back.posX + back.width &&
                        my >= back.posY && my <= back.posY + back.height) {
                    // The disabled flag serves as the pressed look here. touchUp2 and a drag
                    // beyond the slop both clear it.
                    back.disabled = true;
                    this.pressedChild = back;
                    return true;
                }

                // Touches in the bottom strip that miss the back button fall through and return
                // false.
                int contentH = this.height - this.backButtonHeight;
                if (my >= this.posY && my <= this.posY + contentH) {
                    if (!this.selectingCourse && this.propagandaOpen) {
                        LabeledButton prop = this.propagandaButton;
                        // The hit area matches the rail drawn in the overview: 8 below the
                        // propaganda button and 16 tall, widened by 10 on every side.
                        int sliderY = Ui.scale(8) + (prop.posY + prop.height);
                        int sliderH = Ui.scale(16);
                        int slop = Ui.scale(10);
                        int[] sb = this.sliderBounds();
                        int sliderX = sb[0];
                        int sliderW = sb[1];
                        if (mx >= sliderX - slop && mx <= sliderX + sliderW + slop &&
                                my >= sliderY - slop && my <= sliderY + sliderH + slop) {
                            this.draggingSlider = true;
                            // Same x-to-percent mapping as isInside, so the value jumps to the
                            // touched point immediately.
                            this.propagandaPercent = Math.max(1, Math.min(30, (int) ((float) (mx - sliderX) / (float) sliderW * 29.0f) + 1));
                            return true;
                        }
                    }

                    // Starts a scroll drag, stops any fling, and lets the base class record a
                    // pressed child. It returns true even when no child is hit.
                    this.dragging = true;
                    this.dragStartY = (float) my;
                    this.dragStartX = (float) mx;
                    this.lastDragY = this.dragStartY;
                    this.dragStartScroll = this.scrollY;
                    this.scrollVelocity = 0.0f;
                    super.touchDown2(mx, my);
                    return true;
                }
            }

            return false;
        }
    }

    // returns the propaganda slider rail's x and width
    public final int[] sliderBounds() {
        // The width of "30%" at 0.85 font scale is reserved for the label, so the rail does not
        // shift as the number changes. The result matches the rail drawn in draw once width has
        // reached panelWidth.
        int[] tabY = new int[2];
        int left = this.posX;
        int panelW = this.width;
        int start = Ui.scale(24);
        // The font scale is shared global state, so it is set for the measurement and restored
        // straight after.
        Ui.font.getData().setScale(0.85f, 0.85f);
        Ui.glyphLayout.setText(Ui.font, "30%");
        int percentWidth = (int) Ui.glyphLayout.width;
        int labelW = Ui.scale(8) + percentWidth;
        Ui.font.getData().setScale(1.0f, 1.0f);
        tabY[0] = Ui.scale(4) + (left + start + labelW);
        tabY[1] = panelW - start * 2 - labelW - Ui.scale(8);
        return tabY;
    }

    @Override
    public final boolean touchUp2(int mx, int my) {
        if (!this.visible) {
            return false;
        } else {
            CourseDialog d = this.dialog;
            if (d.active) {
                if (d.active && !(d.timer < 0.3f)) {
                    // An action fires only when the release is over the same dialog button that
                    // was pressed; releasing elsewhere just clears the press and keeps the dialog
                    // open.
                    if (d.pressedButton != -1) {
                        int hoverButton = -1;
                        if (mx >= d.confirmX && mx <= d.confirmX + d.btnW &&
                                my >= d.confirmY && my <= d.confirmY + d.btnH) {
                            hoverButton = 0;
                        } else if (mx >= d.cancelX && mx <= d.cancelX + d.btnW &&
                                my >= d.cancelY && my <= d.cancelY + d.btnH) {
                            hoverButton = 1;
                        }

                        if (hoverButton == d.pressedButton) {
                            // Confirm runs the armed action and then closes the dialog; cancel
                            // only closes it.
                            if (hoverButton == 0 && d.onConfirm != null) {
                                d.onConfirm.run();
                            }

                            d.active = false;
                            SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
                        }
                    }

                    d.pressedButton = -1;
                }

                return true;
            } else if (this.draggingSlider) {
                // Ending a slider drag consumes the release; the value was already set while
                // moving.
                this.draggingSlider = false;
                return true;
            } else if (this.pressedChild == backButton) {
                backButton.disabled = false;
                this.pressedChild = null;
                // The back button acts only if the release is still inside its bounds, so dragging
                // off it cancels the press.
                if (mx >= backButton.posX && mx <= backButton.posX + backButton.width &&
                        my >= backButton.posY && my <= backButton.posY + backButton.height) {
                    backButton.act();
                    return true;
                }

                return false;
            } else if (super.touchUp2(mx, my)) {
                this.dragging = false;
                return true;
            } else if (this.dragging) {
                this.dragging = false;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final void draw(SpriteBatch batch) {
        LabeledButton change = this.changeButton;
        LabeledButton reform = this.reformButton;
        LabeledButton confirm = this.confirmPropagandaButton;
        LabeledButton propaganda = this.propagandaButton;
        if (this.visible) {
            int panelX = this.posX;
            int panelY = this.posY;
            int panelW = this.width;
            int panelH = this.height;
            int pad = Ui.scale(24);
            // GL scissor rectangles count y from the bottom, while the panel's posY counts from
            // the top, hence the flip.
            int scissorY = Ui.screenHeight - panelY - panelH;
            // 3089 = GL_SCISSOR_TEST
            ScenarioHost.gl.glEnable(3089);
            ScenarioHost.setScissor(panelX, scissorY, panelW, panelH);
            Ui.drawGradientRect(panelX, panelY, this.panelWidth, panelH, Ui.scale(4), Ui.panelBorderColor, Ui.panelFillColor, batch);
            // Flushing first makes queued sprites use the clip they were batched under before it
            // changes.
            batch.flush();
            int contentH = panelH - this.backButtonHeight;
            // The narrower clip keeps scrolled content out of the back-button strip.
            ScenarioHost.setScissor(panelX, Ui.screenHeight - panelY - contentH, panelW, contentH);
            Country c = GameManager.getInstance().playerCountry;
            int fullW = this.panelWidth;
            if (c != null) {
                // Every content y below is offset by scrollY so the content moves under the fixed
                // clip.
                int offsetY = panelY - (int) this.scrollY;
                int innerW = fullW - pad * 2;
                if (this.selectingCourse) {
                    int y2 = Ui.scale(32) + offsetY;
                    String title = LanguageManager.getString("cgsgovernmentmenu_selectcourse");
                    Ui.drawHeading(batch, title, panelX + pad, y2, Ui.textColor);
                    float totalSupport = c.supportDemocracy + c.supportAuthoritarianism + c.supportTotalitarianism
                            + c.supportCommunism;
                    // Percentages are relative to the sum of the four support fields; a zero sum
                    // divides by 1 instead of 0.
                    float divisor = totalSupport == 0.0f ? 1.0f : totalSupport;

                    ArrayList<Widget> children = this.children;
                    GovernmentForm[] forms = GovernmentForm.values();

                    // Child 0 is always the back button, so child i is the row for forms[i - 1].
                    // This relies on showCourseSelection adding one row per form in values()
                    // order.
                    for (int i = 1; i < children.size(); i++) {
                        Widget child = children.get(i);
                        if (child.visible) {
                            int cx = child.posX;
                            int cy = child.posY;
                            int cw = child.width;
                            int ch = child.height;
                            child.draw(batch, 0, 0);
                            GovernmentForm form = forms[i - 1];
                            int iconSize = Ui.scale(18);
                            int iconX = Ui.scale(12) + cx;
                            int iconY = LayoutMath.center(ch, iconSize, 2, cy);
                            int iconId = form.getIconTextureId(GameManager.getInstance().world.name);
                            // An icon gets a white square under it and is then tinted with the
                            // form color. A negative id means no icon, so a plain colored square
                            // is drawn.
                            if (iconId >= 0) {
                                batch.setColor(Color.WHITE);
                                ImageManager.getImage(GameImages.pixel).drawScaled(batch, iconX, iconY, iconSize, iconSize);
                                batch.setColor(form.getFormColor());
                                ImageManager.getImage(iconId).drawScaled(batch, iconX, iconY, iconSize, iconSize);
                            } else {
                                batch.setColor(form.getFormColor());
                                ImageManager.getImage(GameImages.pixel).drawScaled(batch, iconX, iconY, iconSize, iconSize);
                            }

                            batch.setColor(Color.WHITE);
                            Ui.font.getData().setScale(0.85f, 0.85f);
                            String name = form.getLocalizedName();
                            // The target course's name uses the same highlight fill as the hold
                            // button's on state.
                            Color textColor = c.targetCourse == form ? Color.valueOf("10b981ff") : Ui.textColor;
                            int textX = Ui.scale(10) + (iconX + iconSize);
                            int capHeight = (int) (((float) ch - Ui.font.getCapHeight()) / 2.0f);
                            Ui.drawText(batch, name, textX, capHeight + cy, textColor);
                            // For example, support 30 out of a total of 120 shows as 25%.
                            String pctText = Math.round(c.getSupportForm(form) / divisor * 100.0f) + "%";
                            int pctRightX = cx + cw - Ui.scale(12);
                            int countH = (int) (((float) ch - Ui.font.getCapHeight()) / 2.0f);
                            Ui.drawRightText(batch, pctText, pctRightX, cy + countH, Ui.textColor);
                            Ui.font.getData().setScale(1.0f, 1.0f);
                        }
                    }
                } else {
                    int headerY = Ui.scale(32) + offsetY;
                    GovernmentForm cf = c.currentForm;
                    // When there is no current form, the heading shows the "none" string in the
                    // default text color.
                    String currentName = cf != null ? cf.getLocalizedName() : LanguageManager.getString("cgsgovernmentmenu_none");
                    GovernmentForm cf2 = c.currentForm;
                    Color currentColor = cf2 != null ? cf2.getFormColor() : Ui.textColor;
                    int textLeft = panelX + pad;
                    Ui.drawHeading(batch, currentName, textLeft, headerY, currentColor);
                    int chartY = Ui.scale(44) + headerY;
                    int chartRadius = Ui.scale(65);
                    int chartX = textLeft + chartRadius;
                    int chartY2 = chartY + chartRadius;
                    float totalSupport = c.supportDemocracy + c.supportAuthoritarianism + c.supportTotalitarianism + c.supportCommunism;
                    if (totalSupport == 0.0f) {
                        totalSupport = 1.0f;
                    }
                    // Fills the per-form support before the pie and legend read it.
                    c.initSupportFormsIfNeeded();

                    // The sprite batch must be ended while the ShapeRenderer draws, and restarted
                    // afterwards.
                    batch.end();
                    if (pieRenderer == null) {
                        pieRenderer = new ShapeRenderer();
                        pieRenderer.setAutoShapeType(true);
                    }

                    ShapeRenderer sr = pieRenderer;
                    // Sharing the batch's projection puts the pie in the same coordinates as the
                    // sprites.
                    sr.setProjectionMatrix(batch.getProjectionMatrix());
                    // 3042 = GL_BLEND, 770/771 = SRC_ALPHA / ONE_MINUS_SRC_ALPHA
                    ScenarioHost.gl.glEnable(3042);
                    ScenarioHost.gl.glBlendFunc(770, 771);
                    pieRenderer.begin(ShapeRenderer.ShapeType.Filled);
                    float localAngle = 0.0f;

                    for (GovernmentForm form : GovernmentForm.values()) {
                        // Each form gets its share of 360 degrees; 45 out of 180 gives 90 degrees.
                        // Slices of 0.01 degrees or less are skipped and do not advance the start
                        // angle.
                        float angle = c.getSupportForm(form) / totalSupport * 360.0f;
                        if (angle > 0.01f) {
                            pieRenderer.setColor(form.getFormColor());
                            // Roughly one segment per 2 degrees, never fewer than 10; a 90-degree
                            // slice uses 45.
                            pieRenderer.arc(chartX, chartY2, chartRadius, localAngle, angle, Math.max(10, (int) (angle / 2.0f)));
                            localAngle += angle;
                        }
                    }

                    // A translucent dark disc over the whole pie dims it evenly.
                    pieRenderer.setColor(0.0f, 0.0f, 0.0f, 0.35f);
                    pieRenderer.circle(chartX, chartY2, chartRadius);
                    pieRenderer.end();
                    batch.begin();
                    batch.setColor(Ui.panelFillColor);
                    int chartTop = chartY2 - chartRadius;
                    // The ring image is tinted with the panel fill and drawn over the chart's
                    // edge.
                    ImageManager.getImage(GameImages.mapCircleBorder).drawScaled(batch, chartX - chartRadius, chartTop, chartRadius * 2, chartRadius * 2);
                    batch.setColor(Color.WHITE);
                    int legendX = Ui.scale(24) + (chartX + chartRadius);
                    int legendY = Ui.scale(4) + chartTop;
                    Ui.font.getData().setScale(0.85f, 0.85f);
                    ArrayList<GovernmentForm> sortedForms = new ArrayList<GovernmentForm>();
                    GovernmentForm[] allForms = GovernmentForm.values();

                    for (GovernmentForm form : allForms) {
                        if (c.getSupportForm(form) > 0.0f) {
                            sortedForms.add(form);
                        }
                    }

                    // Only forms with positive support are listed, sorted from most to least
                    // supported.
                    sortedForms.sort(new SupportComparator(c));
                    float otherPct = 0.0f;

                    // the four best-supported forms get their own legend row, the rest go into "other"
                    for (int idx = 0; idx < sortedForms.size(); idx++) {
                        GovernmentForm form = sortedForms.get(idx);
                        float supportPct = c.getSupportForm(form) / totalSupport * 100.0f;
                        // Each legend row is 28 scaled pixels tall. With supports of 40, 25, 15,
                        // 10, 6 and 4 out of 100, four rows are drawn and "other" gathers 10%.
                        if (idx < 4) {
                            int legendW = Ui.scale(14);
                            int iconY = LayoutUtil.alignedStart(28, legendW, 2, legendY);
                            batch.setColor(Ui.panelFillColor);
                            ImageManager.getImage(GameImages.pixel).drawScaled(batch, legendX - Ui.scale(1), iconY - Ui.scale(1), Ui.scale(2) + legendW, Ui.scale(2) + legendW);
                            int iconId = form.getIconTextureId(GameManager.getInstance().world.name);
                            if (iconId >= 0) {
                                batch.setColor(Color.WHITE);
                                ImageManager.getImage(GameImages.pixel).drawScaled(batch, legendX, iconY, legendW, legendW);
                                batch.setColor(form.getFormColor());
                                ImageManager.getImage(iconId).drawScaled(batch, legendX, iconY, legendW, legendW);
                            } else {
                                batch.setColor(form.getFormColor());
                                ImageManager.getImage(GameImages.pixel).drawScaled(batch, legendX, iconY, legendW, legendW);
                            }

                            batch.setColor(Color.WHITE);
                            float capHeight = Ui.font.getCapHeight();
                            int textY = (int) (((float) Ui.scale(28) - capHeight) / 2.0f) + legendY - Ui.scale(2);
                            String legendText = form.getLocalizedName() + ": " + Math.round(supportPct) + "%";
                            int textX = Ui.scale(8) + (legendX + legendW);
                            Ui.drawText(batch, legendText, textX, textY, Ui.textColor);
                            legendY = Ui.scale(28) + legendY;
                        } else {
                            otherPct += supportPct;
                        }
                    }

                    // The "other" row appears only when the leftover share exceeds half a percent.
                    if (otherPct > 0.5f) {
                        String otherLabel = LanguageManager.getString("cgsgovernmentmenu_otherstr");
                        int legendW = Ui.scale(14);
                        int iconY = LayoutUtil.alignedStart(28, legendW, 2, legendY);
                        batch.setColor(Ui.panelFillColor);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, legendX - Ui.scale(1), iconY - Ui.scale(1), Ui.scale(2) + legendW, Ui.scale(2) + legendW);
                        batch.setColor(Color.GRAY);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, legendX, iconY, legendW, legendW);
                        batch.setColor(Color.WHITE);
                        float capHeight = Ui.font.getCapHeight();
                        int textY = legendY + (int) (((float) Ui.scale(28) - capHeight) / 2.0f) - Ui.scale(2);
                        String legendText = ButtonLayout.textBuilder(otherLabel).append(Math.round(otherPct)).append("%").toString();
                        int textX = Ui.scale(8) + (legendX + legendW);
                        Ui.drawText(batch, legendText, textX, textY, Ui.textColor);
                    }

                    Ui.font.getData().setScale(1.0f, 1.0f);
                    if (this.propagandaOpen) {
                        int actionY = Ui.scale(8) + (propaganda.posY + propaganda.height);
                        int actionH = Ui.scale(16);
                        Ui.font.getData().setScale(0.85f, 0.85f);
                        String pctText = LayoutMath.appendToString(new StringBuilder(), this.propagandaPercent, "%");
                        Ui.glyphLayout.setText(Ui.font, "30%");
                        int pctW = (int) Ui.glyphLayout.width;
                        int sliderLabelW = Ui.scale(8) + pctW;
                        int labelTextY = actionH / 2 + actionY - Ui.scale(5);
                        // The live percent is drawn in the left area reserved by the "30%"
                        // measurement.
                        Ui.drawText(batch, pctText, textLeft, labelTextY, Ui.textColor);
                        int sliderX = Ui.scale(4) + (textLeft + sliderLabelW);
                        int sliderRailW = innerW - sliderLabelW - Ui.scale(8);
                        Color railBg = Ui.panelFillColor;
                        Ui.drawBar(sliderX, actionY, sliderRailW, actionH, Ui.scale(1), Ui.barFill, railBg, batch);
                        // The fill covers (percent − 1)/29 of the rail: 1 gives none, 30 the full
                        // rail, and 15 gives 14/29, about 48%.
                        int railFillW = (int) ((this.propagandaPercent - 1) / 29.0f * sliderRailW);
                        if (railFillW > 0) {
                            batch.setColor(Ui.accentColor);
                            ImageManager.getImage(GameImages.pixel).drawScaled(batch, Ui.scale(1) + sliderX, Ui.scale(1) + actionY, railFillW - Ui.scale(2), actionH - Ui.scale(2));
                            batch.setColor(Color.WHITE);
                        }

                        int knobW = Ui.scale(10);
                        int knobH = Ui.scale(20);
                        // The knob is centered on the fill's end. It is 4 scaled pixels taller
                        // than the rail and overhangs it by 2 at top and bottom.
                        int knobX = sliderX + railFillW - knobW / 2;
                        int knobY = actionY - (knobH - actionH) / 2;
                        Color knobBorder = Color.valueOf("e6dbd1ff");
                        Ui.drawBar(knobX, knobY, knobW, knobH, Ui.scale(1), knobBorder, railBg, batch);
                        float costPop = c.getTotalPopulation() * 0.24f;
                        int percent = this.propagandaPercent;
                        // Uses the same cost formula as the confirm button, drawn just above it.
                        String costFormatted = LanguageManager.formatString("cgsgovernmentmenu_propagandacost", (long) (percent * 5), Ui.formatCost((long) (percent / 100.0f * costPop)));
                        Ui.font.getData().setScale(0.95f, 0.95f);
                        Ui.drawCenteredText(batch, costFormatted, panelW / 2 + panelX, confirm.posY - Ui.scale(12), Ui.textColor);
                        Ui.font.getData().setScale(1.0f, 1.0f);
                    }

                    // Requirements are shown only while a different target is set. Staying within
                    // the same regime lowers them to 40% support, 50 points and 12% of the
                    // population; otherwise 60%, 100 and 24%, so a population of 200000 costs
                    // 48000 gold.
                    if (c.targetCourse != null && c.targetCourse != c.currentForm) {
                        boolean isSameRegime = c.currentForm.regime == c.targetCourse.regime;
                        float reqSupport = isSameRegime ? 40.0f : 60.0f;
                        long reqDipl = isSameRegime ? 50L : 100L;
                        long baseCost = (long) (c.getTotalPopulation() * (isSameRegime ? 0.12f : 0.24f));
                        float targetSupport = c.getSupportForm(c.targetCourse);
                        String l1 = LanguageManager.formatString("cgsgovernmentmenu_reformsupport", Math.round(targetSupport), Math.round(reqSupport));
                        String l2 = LanguageManager.formatString("cgsgovernmentmenu_reformcost", reqDipl, Ui.formatCost(baseCost));
                        int supportY = reform.posY - Ui.scale(45);
                        Ui.font.getData().setScale(0.8f, 0.8f);
                        // The support line is colored by whether the target's support meets the
                        // threshold; the cost line by whether both resources suffice.
                        Color supportColor = targetSupport >= reqSupport ? Color.valueOf("10b981ff") : Color.valueOf("ef4444ff");
                        Ui.drawCenteredText(batch, l1, panelW / 2 + panelX, supportY, supportColor);
                        Color costColor = c.getDiplomacyPoints() >= reqDipl && c.gold >= baseCost ? Ui.textColor : Color.valueOf("ef4444ff");
                        Ui.drawCenteredText(batch, l2, panelW / 2 + panelX, Ui.scale(20) + supportY, costColor);
                        Ui.font.getData().setScale(1.0f, 1.0f);
                    }

                    // Labels are rebuilt every frame, so the hold button's text and fill always
                    // match the country's holdCourse.
                    change.label = LanguageManager.getString("cgsgovernmentmenu_txtchange");
                    LabeledButton btnHold = this.holdButton;
                    btnHold.label = LanguageManager.getString("cgsgovernmentmenu_txthold") + LanguageManager.getString(c.holdCourse ? "cgsgovernmentmenu_on" : "cgsgovernmentmenu_off");
                    if (c.holdCourse) {
                        btnHold.fillColor = Color.valueOf("10b981ff");
                    } else {
                        btnHold.fillColor = Color.valueOf("ef4444ff");
                    }

                    // The overview buttons are drawn explicitly here rather than through the
                    // children list; the confirm button only while the slider is open.
                    change.draw(batch, 0, 0);
                    btnHold.draw(batch, 0, 0);
                    propaganda.draw(batch, 0, 0);
                    if (this.propagandaOpen) {
                        confirm.draw(batch, 0, 0);
                    }

                    reform.draw(batch, 0, 0);
                    this.revolutionButton.draw(batch, 0, 0);
                }
            }

            // Flush, then restore the full panel clip for the scrollbar and the back button.
            batch.flush();
            ScenarioHost.setScissor(panelX, scissorY, panelW, panelH);
            if (!(this.maxScroll <= 0.0f)) {
                int scrollX = this.posX + fullW - Ui.scale(8);
                int scrollTrackH = contentH - Ui.scale(4);
                float progress = this.scrollY / this.maxScroll;
                // Thumb height is track × visible / total, at least 20 scaled. With contentH 600
                // and maxScroll 300: 596 × 600/900 ≈ 397.
                int thumbH = Math.max(Ui.scale(20), (int) ((float) scrollTrackH * ((float) contentH / (this.maxScroll + contentH))));
                // The thumb travels the free part of the track in proportion to scrollY /
                // maxScroll.
                int thumbY = Ui.scale(2) + panelY + (int) ((float) (scrollTrackH - thumbH) * progress);
                batch.setColor(Ui.barBackground);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollX, Ui.scale(2) + panelY, Ui.scale(4), scrollTrackH);
                batch.setColor(Ui.panelFillColor);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollX, thumbY, Ui.scale(4), thumbH);
                batch.setColor(Color.WHITE);
            }

            this.backButton.draw(batch, 0, 0);
            batch.flush();
            // The clip is switched off before the dialog so its overlay can cover the whole
            // screen.
            ScenarioHost.gl.glDisable(3089);
            CourseDialog d = this.dialog;
            if (d.active) {
                int screenW = Ui.screenWidth;
                int screenH = Ui.screenHeight;
                // The dim overlay fades in over 0.3 s, the same span as the input lockout.
                float bgAlpha = Math.min(1.0f, d.timer / 0.3f);
                batch.setColor(0.0f, 0.0f, 0.0f, 0.75f * bgAlpha);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenW, screenH);
                // boxW is recomputed from the screen width each frame, before the open animation
                // overwrites it with a scaled size below.
                d.boxW = LayoutUtil.clampedWidth(40, screenW, Ui.scale(800));
                int wrapW = d.boxW - Ui.scale(40);
                String descKey = d.type == CourseDialog.DialogType.REFORM ? "event_reform_desc" : "event_revolution_desc";
                String finalDesc = LanguageManager.getString(descKey);
                if (d.type == CourseDialog.DialogType.REFORM) {
                    Country dc = GameManager.getInstance().playerCountry;
                    if (dc != null && dc.targetCourse != null) {
                        // The reform dialog repeats the panel's requirement figures, with the
                        // required support passed before the current support.
                        boolean isSameRegime = dc.currentForm.regime == dc.targetCourse.regime;
                        float reqSupport = isSameRegime ? 40.0f : 60.0f;
                        long reqDipl = isSameRegime ? 50L : 100L;
                        long baseCost = (long) (dc.getTotalPopulation() * (isSameRegime ? 0.12f : 0.24f));
                        float targetSupport = dc.getSupportForm(dc.targetCourse);
                        finalDesc = String.join("", finalDesc,
                                LanguageManager.formatString("political_reform_support_dialog", Math.round(reqSupport), Math.round(targetSupport)),
                                LanguageManager.formatString("political_reform_cost_dialog", Ui.formatCost(baseCost), reqDipl));
                    }
                } else if (d.type == CourseDialog.DialogType.REVOLUTION) {
                    Country dc = GameManager.getInstance().playerCountry;
                    if (dc != null && dc.targetCourse != null) {
                        GovernmentForm currentForm = dc.currentForm;
                        boolean isSameRegime = currentForm.regime == dc.targetCourse.regime;
                        float currentSupport = dc.getSupportForm(currentForm);
                        float optimistic;
                        float pessimistic;
                        // Within the same regime the odds are fixed at 90 and 95. Otherwise base =
                        // support/100 × 0.65 + 0.15, clamped to 0.02..0.85, and 100 minus it is
                        // shown. Support 40 gives base 0.41, so 59 optimistic and 54 pessimistic.
                        if (isSameRegime) {
                            pessimistic = 90.0f;
                            optimistic = 95.0f;
                        } else {
                            float baseChance = currentSupport / 100.0f * 0.65f + 0.15f;
                            float avgChance = Math.max(0.02f, Math.min(0.85f, baseChance));
                            pessimistic = (1.0f - Math.max(0.02f, Math.min(0.85f, baseChance + 0.05f))) * 100.0f;
                            optimistic = (1.0f - avgChance) * 100.0f;
                        }

                        finalDesc = String.join("", finalDesc,
                                LanguageManager.formatString("political_revolution_support_dialog",
                                        Math.round(dc.getSupportForm(dc.targetCourse)), Math.round(pessimistic), Math.round(optimistic)));
                    }
                }

                Ui.font.getData().setScale(1.0f, 1.0f);
                BitmapFont font = Ui.font;
                float wrapWidth = wrapW;
                // The wrapped body is measured to size the box: 182 scaled pixels plus the text
                // height.
                Ui.glyphLayout.setText(font, finalDesc, Color.WHITE, wrapWidth, 1, true);
                float textH = Ui.glyphLayout.height;
                int baseSupportH = Ui.scale(182);
                int textHeight = (int) textH;
                int boxH = d.boxH = baseSupportH + textHeight;
                d.boxX = (screenW - d.boxW) / 2;
                d.boxY = (screenH - boxH) / 2;
                // the box grows from 85% to full size while opening
                float scale = Math.min(1.0f, d.timer / 0.2f) * 0.15f + 0.85f;
                int sw = (int) ((float) d.boxW * scale);
                int sh = (int) ((float) d.boxH * scale);
                int sx = (screenW - sw) / 2;
                int sy = (screenH - sh) / 2;
                // The scaled box replaces the stored size, so hit tests follow the animated box;
                // the next frame recomputes the size from screen and text, so scaling never
                // compounds.
                d.boxX = sx;
                d.boxY = sy;
                d.boxW = sw;
                d.boxH = sh;
                // Every layer of the box fades with the same bgAlpha as the overlay.
                batch.setColor(1.0f, 1.0f, 1.0f, bgAlpha);
                int stripeH = Ui.scale(6);
                // A revolution gets a gradient box, an inner overlay and a top stripe; a reform
                // gets a plain box with a stripe.
                if (d.type == CourseDialog.DialogType.REVOLUTION) {
                    Color bgTop = new Color(0.12f, 0.05f, 0.05f, 1.0f);
                    Color bgBot = new Color(0.7f, 0.2f, 0.2f, 1.0f);
                    Ui.drawGradientRect(d.boxX, d.boxY, d.boxW, d.boxH, Ui.scale(6), bgTop, bgBot, batch);
                    batch.setColor(0.4f, 0.0f, 0.0f, bgAlpha * 0.5f);
                    ImageManager.getImage(GameImages.gradientFull3).drawScaled(batch, Ui.scale(6) + d.boxX, Ui.scale(6) + d.boxY, d.boxW - Ui.scale(12), d.boxH - Ui.scale(12));
                    // tint is one mutable Color reused for the stripe and then the title.
                    d.tint.set(0.8f, 0.1f, 0.1f, bgAlpha);
                    batch.setColor(d.tint);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, Ui.scale(6) + d.boxX, Ui.scale(6) + d.boxY, d.boxW - Ui.scale(12), stripeH);
                } else {
                    Ui.drawRect(batch, d.boxX, d.boxY, d.boxW, d.boxH);
                    batch.setColor(0.2f, 0.5f, 0.9f, bgAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, Ui.scale(4) + d.boxX, Ui.scale(4) + d.boxY, d.boxW - Ui.scale(8), stripeH);
                }

                batch.setColor(Color.WHITE);
                int titleX = Ui.scale(20) + d.boxX;
                int titleY = LayoutUtil.centerOffset(20, d.boxY, stripeH);
                String typeTitleKey = d.type == CourseDialog.DialogType.REFORM ? "event_reform_title" : "event_revolution_title";
                String titleText = LanguageManager.getString(typeTitleKey);
                if (d.type == CourseDialog.DialogType.REVOLUTION) {
                    d.tint.set(0.9f, 0.2f, 0.2f, bgAlpha);
                    Ui.bigFont.getData().setScale(1.0f, 1.0f);
                    Ui.glyphLayout.setText(Ui.bigFont, titleText);
                    int txtW = (int) Ui.glyphLayout.width;
                    int iconSize = Ui.scale(36);
                    // The icon and title are centered as one unit: text width plus 36 scaled for
                    // the icon plus a 12 gap.
                    int totalTitleW = Ui.scale(12) + (txtW + iconSize);
                    int titleStartX = LayoutMath.center(d.boxW, totalTitleW, 2, d.boxX);
                    batch.setColor(1.0f, 1.0f, 1.0f, bgAlpha);
                    ImageManager.getImage(GameImages.alertIcon).drawScaled(batch, titleStartX, titleY - Ui.scale(2), iconSize, iconSize);
                    Ui.drawBigText(batch, titleText, Ui.scale(12) + (titleStartX + iconSize), titleY, d.tint);
                } else {
                    Color baseTint = Ui.textColor;
                    d.tint.set(baseTint.r, baseTint.g, baseTint.b, bgAlpha);
                    Ui.bigFont.getData().setScale(1.0f, 1.0f);
                    Ui.glyphLayout.setText(Ui.bigFont, titleText);
                    int txtW = (int) Ui.glyphLayout.width;
                    Ui.drawBigText(batch, titleText, LayoutMath.center(d.boxW, txtW, 2, d.boxX), titleY, d.tint);
                }

                // A divider sits 28 below the title, 2 pixels thick for a revolution and 1 for a
                // reform.
                int lineY = Ui.scale(28) + titleY;
                if (d.type == CourseDialog.DialogType.REVOLUTION) {
                    batch.setColor(0.5f, 0.1f, 0.1f, bgAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, titleX, lineY, wrapW, Ui.scale(2));
                } else {
                    Color lineBase = Ui.barBackground;
                    batch.setColor(lineBase.r, lineBase.g, lineBase.b, bgAlpha);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, titleX, lineY, wrapW, Ui.scale(1));
                }

                int bodyY = Ui.scale(16) + lineY;
                Ui.font.getData().setScale(1.0f, 1.0f);
                Color bodyColor = d.type == CourseDialog.DialogType.REVOLUTION ? Color.WHITE : d.tint;
                // The layout is rebuilt with the body color, since the sizing pass above used
                // white.
                Ui.glyphLayout.setText(Ui.font, finalDesc, 0, finalDesc.length(), bodyColor, wrapWidth, 1, true, null);
                Ui.font.draw(batch, Ui.glyphLayout, titleX, bodyY);
                int btnY = LayoutUtil.centerOffset(32, textHeight, bodyY);
                Ui.font.setColor(Color.WHITE);
                int btnGap = Ui.scale(20);
                // The two buttons split the width after 40 of margin and a 20 gap: a boxW of 800
                // gives 370 each.
                d.btnW = (d.boxW - Ui.scale(40) - btnGap) / 2;
                d.btnH = Ui.scale(60);
                int cancelX = Ui.scale(20) + d.boxX;
                // touchDown2, touchUp2 and update hit-test against these values from the most
                // recent draw.
                d.cancelX = cancelX;
                d.cancelY = btnY;
                int btnW = d.btnW;
                d.confirmX = cancelX + btnW + btnGap;
                d.confirmY = btnY;
                // Cancel is on the left with index 1 and confirm on the right with index 0,
                // matching the pressedButton and hoverButton values.
                d.drawButton(batch, cancelX, btnY, btnW, d.btnH, 1, LanguageManager.getString("btn_cancel"), bgAlpha);
                d.drawButton(batch, d.confirmX, d.confirmY, d.btnW, d.btnH, 0, LanguageManager.getString("btn_confirm"), bgAlpha);
                batch.setColor(Color.WHITE);
            }
        }
    }

    @Override
    public final boolean tick(float delta) {
        if (!this.visible) {
            return false;
        } else {
            float sx = (float) ScenarioHost.graphics.getWidth() / (float) Ui.screenWidth;
            float sy = (float) ScenarioHost.graphics.getHeight() / (float) Ui.screenHeight;
            int mx = (int) ((float) ScenarioHost.input.getX() / sx);
            int my = (int) ((float) ScenarioHost.input.getY() / sy);
            if (mx >= this.posX && mx <= this.posX + this.width &&
                    my >= this.posY && my <= this.posY + this.height) {
                this.scrollY += delta * 120.0f;
                this.scrollY = MathUtil.clamp(this.scrollY, 0.0f, this.maxScroll);
                this.scrollVelocity = 0.0f;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilds the children with the back button first, resets scroll and closes the propaganda
     * slider.
     */
    public final void showCourseSelection(boolean selecting) {
        this.selectingCourse = selecting;
        this.scrollY = 0.0f;
        this.scrollVelocity = 0.0f;
        this.propagandaOpen = false;
        ArrayList<Widget> list = new ArrayList<Widget>();
        list.add(this.backButton);
        if (selecting) {
            if (GameManager.getInstance().playerCountry != null) {
                int pad = Ui.scale(24);
                int rowH = Ui.scale(44);
                for (GovernmentForm form : GovernmentForm.values()) {
                    // Rows start with empty labels because draw paints each form's name. Each row
                    // captures its form, sends SET_COURSE with the form's name and returns to the
                    // overview.
                    list.add(new LabeledButton(pad, 0, this.panelWidth - pad * 2, rowH, "", Ui.buttonColor, Ui.textColor,
                            () -> {
                                Country c = GameManager.getInstance().playerCountry;
                                if (c != null) {
                                    if (this.actionHandler != null) {
                                        actionHandler.screen.performAction(new GovernmentAction(0, c.getName(),
                                                GovernmentAction.ActionType.SET_COURSE, form.name()));
                                    }

                                    this.showCourseSelection(false);
                                }

                            }));
                }
            }
        } else {
            // The overview list puts the back button first, then the six fixed buttons.
            list.add(this.changeButton);
            list.add(this.holdButton);
            list.add(this.propagandaButton);
            list.add(this.confirmPropagandaButton);
            list.add(this.reformButton);
            list.add(this.revolutionButton);
        }

        this.children = list;
        // The content height differs between the two modes, so the scroll limit is recomputed
        // after every switch.
        this.updateMaxScroll();
    }

    @Override
    public final void update(float delta) {
        if (this.visible) {
            this.updateMaxScroll();
            super.update(delta);
            CourseDialog d = this.dialog;
            if (d.active) {
                if (d.active) {
                    // The timer drives the input lockout, the fade-in and the box's grow
                    // animation.
                    d.timer += delta;
                }

                int mx = ScenarioHost.input.getX();
                int my = ScenarioHost.input.getY();
                if (d.active) {
                    // hoverButton uses the same index convention as pressedButton: 0 confirm, 1
                    // cancel, −1 neither.
                    d.hoverButton = -1;
                    if (mx >= d.confirmX && mx <= d.confirmX + d.btnW &&
                            my >= d.confirmY && my <= d.confirmY + d.btnH) {
                        d.hoverButton = 0;
                    } else if (mx >= d.cancelX && mx <= d.cancelX + d.btnW &&
                            my >= d.cancelY && my <= d.cancelY + d.btnH) {
                        d.hoverButton = 1;
                    }

                }
            }

            // fling scrolling with decay
            if (!this.dragging) {
                // Each update moves by velocity × delta and multiplies the velocity by 0.92,
                // stopping below 0.5; a velocity of 60 dies out after about 58 updates.
                if (Math.abs(this.scrollVelocity) > 0.5f) {
                    this.scrollY = Math.max(0.0f, Math.min(this.maxScroll, this.scrollVelocity * delta + this.scrollY));
                    this.scrollVelocity *= 0.92f;
                } else {
                    this.scrollVelocity = 0.0f;
                }
            }

            int baseX = this.posX;
            int baseY = this.posY;
            // Layout y is shifted by the scroll, matching the offset draw uses.
            int compY = baseY - (int) this.scrollY;
            int pad = Ui.scale(24);
            int btnW = this.panelWidth - pad * 2;
            int btnH;
            int actionY;
            if (this.selectingCourse) {
                // Course rows begin 76 scaled below the top (32 heading + 44), each 44 tall with 8
                // between.
                int titleY = Ui.scale(32) + compY;
                int formY = Ui.scale(44) + titleY;
                btnH = Ui.scale(44);
                actionY = Ui.scale(8);

                ArrayList<Widget> children = this.children;
                for (int i = 1; i < children.size(); i++) {
                    Widget child = children.get(i);
                    child.posX = baseX + pad;
                    child.width = btnW;
                    child.posY = formY;
                    child.height = btnH;
                    formY += btnH + actionY;
                }

                this.backButton.posY = baseY + this.height - this.backButtonHeight;
                this.backButton.posX = baseX + pad;
                this.backButton.width = btnW;
            } else {
                btnH = Ui.scale(44);
                actionY = Ui.scale(8);
                int checkpointY = Ui.scale(32);
                int offBtnY = Ui.scale(44) + checkpointY;
                int chartH = Ui.scale(130);
                // The overview buttons start 238 scaled below the top (32 + 44 + 32 + 130),
                // leaving room for the heading and the pie chart; each step is 52.
                int curY = compY + offBtnY + (Ui.scale(32) + chartH);
                int btnX = baseX + pad;
                this.changeButton.posX = btnX;
                this.changeButton.width = btnW;
                this.changeButton.posY = curY;
                this.changeButton.height = btnH;
                int step = actionY + btnH;
                curY += step;
                this.holdButton.posX = btnX;
                this.holdButton.width = btnW;
                this.holdButton.posY = curY;
                this.holdButton.height = btnH;
                curY += step;
                this.propagandaButton.posX = btnX;
                this.propagandaButton.width = btnW;
                this.propagandaButton.posY = curY;
                this.propagandaButton.height = btnH;
                curY += step;
                // When open, 50 pixels are left for the slider and cost line before the confirm
                // button.
                if (this.propagandaOpen) {
                    curY += Ui.scale(50);
                    this.confirmPropagandaButton.posX = btnX;
                    this.confirmPropagandaButton.width = btnW;
                    this.confirmPropagandaButton.posY = curY;
                    this.confirmPropagandaButton.height = btnH;
                    curY += step;
                    this.confirmPropagandaButton.visible = true;
                    this.confirmPropagandaButton.resizable = true;
                } else {
                    this.confirmPropagandaButton.visible = false;
                    this.confirmPropagandaButton.resizable = false;
                }

                LabeledButton buttons;
                Country c = GameManager.getInstance().playerCountry;
                // 55 extra pixels hold the two requirement lines drawn 45 above the reform button;
                // updateMaxScroll adds the same amount under the same condition.
                if (c != null && c.targetCourse != null && c.targetCourse != c.currentForm) {
                    curY = curY + Ui.scale(55);
                }

                buttons = this.reformButton;
                buttons.posX = btnX;
                buttons.width = btnW;
                buttons.posY = curY;
                buttons.height = btnH;
                this.revolutionButton.posX = btnX;
                this.revolutionButton.width = btnW;
                this.revolutionButton.posY = curY + step;
                this.revolutionButton.height = btnH;
                // The back button is pinned to the panel bottom and ignores the scroll.
                this.backButton.posY = baseY + this.height - this.backButtonHeight;
                this.backButton.posX = btnX;
                this.backButton.width = btnW;
            }
        }

        this.animate(delta);
    }

    public final void updateMaxScroll() {
        // The visible height excludes the back strip, matching the inner clip in draw.
        int visibleH = this.height - this.backButtonHeight;
        Ui.scale(550);
        int contentH;
        if (!this.selectingCourse) {
            // The overview base height is 580 scaled, grown for the open slider and for the
            // requirement lines.
            contentH = Ui.scale(580);
            if (this.propagandaOpen) {
                int currentY = Ui.scale(50);
                contentH = LayoutUtil.centerOffset(8, Ui.scale(48) + currentY, contentH);
            }

            Country c = GameManager.getInstance().playerCountry;
            // Same condition and 55 pixels as the layout in update.
            if (c != null && c.targetCourse != null && c.targetCourse != c.currentForm) {
                contentH = Ui.scale(55) + contentH;
            }
        } else {
            int reformH = Ui.scale(44);
            int currentY = Ui.scale(8);
            int checkpointY = Ui.scale(32);
            int spacingFormsY = Ui.scale(44) + checkpointY;
            contentH = LayoutUtil.stackHeight(reformH, currentY, GovernmentForm.values().length, spacingFormsY);
            contentH = Ui.scale(20) + contentH;
        }

        // Content that fits gives 0, which also hides the scrollbar.
        this.maxScroll = (float) Math.max(0, contentH - visibleH);
    }

    @Override
    public final void setVisible(boolean visible) {
        // Opening makes the widget visible, resets to the overview and positions it at once
        // through animate(0). Closing only reverses the slide; the actual hide happens in animate.
        if (visible) {
            this.opening = true;
            super.setVisible(true);
            this.showCourseSelection(false);
            this.updateMaxScroll();
            this.animate(0.0f);
        } else {
            this.opening = false;
        }

    }

    // slides the panel in or out next to the scroll container
    public final void animate(float delta) {
        if (this.opening) {
            if (this.slideProgress < 1.0f) {
                // Moving 5 per second, the slide finishes in 0.2 s whatever the frame rate.
                this.slideProgress += delta * 5.0f;
                if (this.slideProgress > 1.0f) {
                    this.slideProgress = 1.0f;
                }
            }
        } else if (this.slideProgress > 0.0f) {
            this.slideProgress -= delta * 5.0f;
            // Once fully closed, the widget is hidden and the active menu is cleared.
            if (this.slideProgress <= 0.0f) {
                this.slideProgress = 0.0f;
                super.setVisible(false);
                ModeManager.getInstance().activeMenu = null;
            }
        }

        if (this.diplomacyPanel != null) {
            // Width grows with progress, and x moves left from the diplomacy panel's edge so the
            // panel widens leftward; at progress 0.5 with a 480 panel, width is 240.
            int targetW = (int) ((float) this.panelWidth * this.slideProgress);
            int targetX = this.diplomacyPanel.posX - targetW;
            int targetY = this.diplomacyPanel.posY;
            int targetH = this.diplomacyPanel.getHeight();
            this.setPosition(targetX, targetY);
            this.height = targetH;
            this.width = targetW;
        }
    }

    // orders government forms by descending support
    public static final class SupportComparator implements Comparator<GovernmentForm> {
        public final Country country;

        public SupportComparator(Country country) {
            this.country = country;
        }

        @Override
        public final int compare(GovernmentForm first, GovernmentForm second) {
            // The arguments are swapped to sort in descending order. Ties compare equal, so the
            // stable list sort keeps values() order for them.
            return Float.compare(this.country.getSupportForm(second), this.country.getSupportForm(first));
        }
    }
}
