/*
 * Routes taps, hit tests, per-frame updates and drawing for a stack of UI menus layered over a
 * base active menu, and draws the modal dialogs that a MenuScreen active menu carries. Menus in
 * the list draw in insertion order over the active menu, so tap handling and tooltip lookup walk
 * the list backwards to reach the topmost first, and fall back to the active menu only when no
 * list menu claims the point. handleTap stores the tap position in MiscUtils.count and
 * MiscUtils.limit and marks hit widgets selected. render later reads those selected flags to pick
 * a tooltip, and reads the stored position to decide when to dismiss it. During render the image
 * edit and auto-clicker dialogs are laid out from the screen size each frame, and the resulting
 * rectangles are written back onto the dialog objects.
 */
package app.audio;

import app.colorpicker.AutoClickerDialog;

import app.assets.GameImages;
import app.assets.ImageManager;

import app.core.ScenarioHost;

import app.util.MathUtil;

import app.ui.Tooltip;
import app.ui.UiWidget;

import app.util.LayoutUtil;
import app.util.MiscUtils;

import app.widget.Widget;

import app.war.GameContext;
import app.war.ModeManager;
import app.war.Ui;

import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;

import ru.nortarex.david.cgs.menus.MenuScreen;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

import ru.nortarex.david.cgs.platform.NoOpAdService;

public final class MenuStack {
    /**
     * Overlay menus, where later entries are drawn later and so sit on top; this is why handleTap
     * and the tooltip search iterate from the end. Null entries are skipped everywhere they are
     * read.
     */
    public ArrayList<UiWidget> menus = new ArrayList<>();
    /**
     * Base menu, drawn before the list menus and given tap selection only when no list menu
     * contains the tap. When it is a MenuScreen, its open dialogs are drawn from render. May be
     * null.
     */
    public UiWidget activeMenu = null;

    /**
     * Clears every selection flag, then selects the visible children under (x, y) of the topmost
     * visible menu whose contains2 accepts the point, or of the active menu if none does. Returns
     * true only when a list menu took the tap; a hit on the active menu still returns false.
     * Widget hits use half-open bounds, so a widget at posX 10 with width 20 takes x from 10 to 29
     * but not 30.
     */
    public final boolean handleTap(int x, int y) {
        // The tap position is recorded before the cinematic check, so render's tooltip dismissal
        // sees the latest position even while taps are otherwise ignored.
        MiscUtils.count = x;
        MiscUtils.limit = y;

        // UI input is ignored while a cinematic is running.
        if (ModeManager.getInstance().mode == ModeManager.GameMode.CINEMATIC) return false;

        // Clear old selections
        if (activeMenu != null && activeMenu.children != null) {
            for (Widget w : activeMenu.children) if (w != null) w.selected = false;
        }
        // Selections left from the previous tap are reset on the active menu and on every list
        // menu, so after this call selected flags reflect only this tap.
        for (UiWidget m : menus) {
            if (m != null && m.children != null) {
                for (Widget w : m.children) if (w != null) w.selected = false;
            }
        }

        boolean handled = false;
        // Walks from the last menu down. The !handled test lets only the first containing menu,
        // which is the topmost, set selections; the loop still visits the rest without effect.
        for (int i = menus.size() - 1; i >= 0; i--) {
            UiWidget m = menus.get(i);
            if (m != null && m.visible && !handled && m.contains2(x, y)) {
                if (m.children != null) {
                    for (Widget w : m.children) if (w != null && w.visible) w.selected = (x >= w.posX && x < w.posX + w.width && y >= w.posY && y < w.posY + w.height);
                }
                handled = true;
            }
        }

        // Fallback: the active menu's children are hit tested only when no visible list menu
        // contained the tap, and the result still counts as unhandled.
        if (!handled && activeMenu != null && activeMenu.visible) {
            if (activeMenu.children != null) {
                for (Widget w : activeMenu.children) if (w != null && w.visible) w.selected = (x >= w.posX && x < w.posX + w.width && y >= w.posY && y < w.posY + w.height);
            }
        }
        return handled;
    }

    /**
     * Pushes the menu onto the top of the stack; null and repeated entries are accepted as given.
     */
    public final void add(UiWidget menu) { menus.add(menu); }

    /**
     * Tells whether (x, y) lands on UI. Outside cinematic mode, any visible list menu whose
     * contains2 accepts the point counts. On the active menu, only visible children with the
     * resizable flag set count, and they are tested with half-open bounds.
     */
    public final boolean isOverMenu(int x, int y) {
        if (Ui.uiHidden) return false; // hidden UI covers nothing
        // In cinematic mode the menus are ignored, and only a Ui.scale(100) by Ui.scale(60) box at
        // x 0 against the screen height counts. Its bounds are inclusive, so x equal to the full
        // scaled width still matches.
        if (ModeManager.getInstance().mode == ModeManager.GameMode.CINEMATIC) {
            // During a cinematic only the bottom-left corner area counts
            int btnW = Ui.scale(100);
            int btnH = Ui.scale(60);
            int btnX = 0;
            int btnY = Ui.screenHeight - btnH;
            return x >= btnX && x <= btnX + btnW && y >= btnY && y <= btnY + btnH;
        }
        for (UiWidget m : menus) if (m != null && m.visible && m.contains2(x, y)) return true;
        if (activeMenu != null && activeMenu.visible && activeMenu.children != null) {
            for (Widget w : activeMenu.children) {
                if (w != null && w.visible && w.resizable) {
                    if (x >= w.posX && x < w.posX + w.width && y >= w.posY && y < w.posY + w.height) return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws one UI frame in layers: the active menu, then the list menus, then any active
     * MenuScreen dialogs (text input, confirm, image edit, auto-clicker), then the tooltip. Each
     * later layer covers the earlier ones. The dialogs are also advanced by the frame's delta time
     * here, so their timers move only while render is called.
     */
    public final void render(SpriteBatch b) {
        if (Ui.uiHidden) return; // nothing is drawn while the UI is hidden
        // The active menu is drawn even during a cinematic, while list menus are skipped then.
        if (activeMenu != null && activeMenu.visible) activeMenu.draw(b);
        for (UiWidget m : menus) {
            if (m != null && m.visible && ModeManager.getInstance().mode != ModeManager.GameMode.CINEMATIC) m.draw(b);
        }
        
        if (activeMenu instanceof MenuScreen ams && ams.textInputDialog != null && ams.textInputDialog.active) {
            ams.textInputDialog.update(ScenarioHost.graphics.getDeltaTime());
            ams.textInputDialog.render(b);
        }

        if (activeMenu instanceof MenuScreen ams && ams.confirmDialog != null && ams.confirmDialog.active) {
            ams.confirmDialog.update(ScenarioHost.graphics.getDeltaTime());
            ams.confirmDialog.draw(b);
        }

        if (activeMenu instanceof MenuScreen ams && ams.imageEditDialog != null && ams.imageEditDialog.active) {
            // The active flag is tested again after update, so if update clears it the dialog
            // draws nothing this frame.
            ams.imageEditDialog.update(ScenarioHost.graphics.getDeltaTime());
            if (ams.imageEditDialog.active) {
                int sw = ScenarioHost.graphics.getWidth();
                int sh = ScenarioHost.graphics.getHeight();
                // Fade factor from the dialog's animation time over 0.2 seconds, capped at 1. At
                // animTime 0.1 it is 0.5, which gives a backdrop alpha of 0.3 and a panel scale of
                // 0.925.
                float a = Math.min(1f, ams.imageEditDialog.animTime / 0.2f);
                b.setColor(0, 0, 0, a * 0.6f);
                // Full-screen dimming backdrop, made by stretching the single pixel image, drawn
                // behind the panel.
                ImageManager.getImage(GameImages.pixel).drawScaled(b, 0, 0, sw, sh);
                
                // The base width comes from MathUtil.clamp with 40, the screen width and
                // Ui.scale(550). It is stored here and then overwritten with the scaled width
                // below, so after layout the field holds the drawn width.
                ams.imageEditDialog.previewWidth = MathUtil.clamp(40, sw, Ui.scale(550));
                int pw = ams.imageEditDialog.previewWidth;
                int ph = Ui.scale(460);
                // The panel grows from 85% to full size as the fade rises. For scaled sizes of 550
                // by 460 and a fade of 0.5, the panel is 508 by 425 after int truncation, and it
                // is centred by halving the leftover screen space.
                float s = 0.85f + 0.15f * a;
                pw = (int)(pw * s);
                ph = (int)(ph * s);
                int px = (sw - pw) / 2;
                int py = (sh - ph) / 2;
                // The panel rectangle is stored on the dialog, and every later element position in
                // this block is derived from these stored fields.
                ams.imageEditDialog.previewX = px; ams.imageEditDialog.previewY = py;
                ams.imageEditDialog.previewWidth = pw; ams.imageEditDialog.previewHeight = ph;
                
                b.setColor(1, 1, 1, a);
                Ui.drawPanel(b, px, py, pw, ph);
                
                int titleY = py + Ui.scale(30);
                // The font scale is set before measuring so the measured width matches the drawn
                // title.
                Ui.font.getData().setScale(1.0f, 1.0f);
                // Ui.glyphLayout is one shared layout object, and each setText replaces the
                // previous measurement. gl.width is therefore valid only for the text measured
                // just before it is used.
                GlyphLayout gl = Ui.glyphLayout;
                gl.setText(Ui.font, ams.imageEditDialog.title);
                // tint.set returns the same Color object, so the dialog's tint is a reused scratch
                // color that each element overwrites before drawing.
                Ui.drawText(b, ams.imageEditDialog.title, (int)LayoutUtil.align(ams.imageEditDialog.previewWidth, (int)gl.width, 2, ams.imageEditDialog.previewX), titleY, ams.imageEditDialog.tint.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, a));
                
                // Flag preview area (180x120, scaled)
                ams.imageEditDialog.flagWidth = Ui.scale(180);
                ams.imageEditDialog.flagHeight = Ui.scale(120);
                // Flag area, sized 180 by 120 scaled units, aligned in the panel width with mode 2
                // and placed 20 scaled units below the title line.
                ams.imageEditDialog.flagX = LayoutUtil.align(ams.imageEditDialog.previewWidth, ams.imageEditDialog.flagWidth, 2, ams.imageEditDialog.previewX);
                ams.imageEditDialog.flagY = titleY + Ui.scale(20);
                
                // The selected image is drawn only when the index is non-negative and the picker
                // is idle. While the picker is busy, a dark placeholder with a loading label takes
                // its place. With a negative index and an idle picker, the flag area stays empty.
                if (ams.imageEditDialog.selectedIndex >= 0 && !ams.imageEditDialog.pickerBusy) {
                    b.setColor(1, 1, 1, a);
                    var img = ImageManager.getImage(ams.imageEditDialog.selectedIndex);
                    if (img != null) {
                        float imgW = img.width;
                        float imgH = img.height;
                        // Images with a zero or negative side are skipped, which also keeps the
                        // fit ratios below from dividing by zero.
                        if (imgW > 0 && imgH > 0) {
                            // Fit the image into the preview area keeping its aspect ratio
                            float scale = Math.min(ams.imageEditDialog.flagWidth / imgW, ams.imageEditDialog.flagHeight / imgH);

                            // The fit scale is the smaller of the width and height ratios. A 360
                            // by 180 image in a 180 by 120 area gives min(0.5, 0.667) = 0.5 and
                            // draws at 180 by 90, aligned with mode 2 on both axes inside the flag
                            // area.
                            int drawW = Math.round(imgW * scale), drawH = Math.round(imgH * scale);
                            int drawX = LayoutUtil.align(ams.imageEditDialog.flagWidth, drawW, 2, ams.imageEditDialog.flagX);
                            int drawY = LayoutUtil.align(ams.imageEditDialog.flagHeight, drawH, 2, ams.imageEditDialog.flagY);

                            // Outer border in the color from the hex string, then the inner border
                            Color sampled = Color.GRAY;
                            // The hex in name is parsed with libGDX Color.valueOf after removing
                            // '#' and appending FF as the alpha byte, so "#3366CC" becomes
                            // "3366CCFF". A null name or any parse failure leaves the gray
                            // default.
                            if (ams.imageEditDialog.name != null) {
                                try { sampled = Color.valueOf(ams.imageEditDialog.name.replace("#", "") + "FF"); } catch(Exception e) {}
                            }
                            b.setColor(sampled.r, sampled.g, sampled.b, a);
                            // Draw order builds the frame. The colored rectangle reaches 4 scaled
                            // units past the image, and the border-colored rectangle 1 unit past
                            // it is drawn over that. The image goes on top, leaving a 3-unit
                            // colored ring and a 1-unit border ring.
                            ImageManager.getImage(GameImages.pixel).drawScaled(b, drawX - Ui.scale(4), drawY - Ui.scale(4), drawW + Ui.scale(8), drawH + Ui.scale(8));
                            b.setColor(Ui.borderColor.r, Ui.borderColor.g, Ui.borderColor.b, a);
                            ImageManager.getImage(GameImages.pixel).drawScaled(b, drawX - Ui.scale(1), drawY - Ui.scale(1), drawW + Ui.scale(2), drawH + Ui.scale(2));

                            b.setColor(1, 1, 1, a);
                            img.drawScaled(b, drawX, drawY, drawW, drawH);
                        }
                    }
                } else if (ams.imageEditDialog.pickerBusy) {
                    // The placeholder fills the whole flag area with a dark tint at the fade
                    // alpha.
                    b.setColor(ams.imageEditDialog.tint.set(0.2f, 0.2f, 0.2f, a));
                    ImageManager.getImage(GameImages.pixel).drawScaled(b, ams.imageEditDialog.flagX, ams.imageEditDialog.flagY, ams.imageEditDialog.flagWidth, ams.imageEditDialog.flagHeight);
                    Ui.labelFont.getData().setScale(1.0f, 1.0f);
                    String loadingText = LanguageManager.getString("flag_loading");
                    gl.setText(Ui.labelFont, loadingText);
                    // The loading label is aligned in the flag width with mode 2 and placed at the
                    // vertical middle of the flag area.
                    Ui.drawLabel(b, loadingText, LayoutUtil.align(ams.imageEditDialog.flagWidth, (int)gl.width, 2, ams.imageEditDialog.flagX), ams.imageEditDialog.flagY + ams.imageEditDialog.flagHeight / 2, ams.imageEditDialog.tint.set(1, 1, 1, a));
                }
                
                // Flag action buttons
                ams.imageEditDialog.pickW = Ui.scale(220);
                // The three action buttons share the first button's width, height and x position.
                // They stack downward from 15 scaled units under the flag area.
                ams.imageEditDialog.pickH = Ui.scale(40);
                ams.imageEditDialog.pickX = LayoutUtil.align(ams.imageEditDialog.previewWidth, ams.imageEditDialog.pickW, 2, ams.imageEditDialog.previewX);
                ams.imageEditDialog.pickY = ams.imageEditDialog.flagY + ams.imageEditDialog.flagHeight + Ui.scale(15);
                
                ams.imageEditDialog.editW = ams.imageEditDialog.pickW; ams.imageEditDialog.editH = ams.imageEditDialog.pickH;
                // Each button's y is the previous y plus its own height plus 10. editH and renameH
                // already equal pickH here, so each offset matches the button above.
                ams.imageEditDialog.editX = ams.imageEditDialog.pickX; ams.imageEditDialog.editY = ams.imageEditDialog.pickY + ams.imageEditDialog.editH + Ui.scale(10);
                
                ams.imageEditDialog.renameW = ams.imageEditDialog.pickW; ams.imageEditDialog.renameH = ams.imageEditDialog.pickH;
                ams.imageEditDialog.renameX = ams.imageEditDialog.pickX; ams.imageEditDialog.renameY = ams.imageEditDialog.editY + ams.imageEditDialog.editH + Ui.scale(10);

                // A pressed flag maps to button state 2, otherwise 0. The same state is passed to
                // MathUtil.alignOffset for the label, so the text follows the button's drawn
                // state.
                int pickerState0 = ams.imageEditDialog.pickPressed ? 2 : 0;
                ams.imageEditDialog.tint.set(Ui.buttonColor.r, Ui.buttonColor.g, Ui.buttonColor.b, a);
                Ui.drawButton(ams.imageEditDialog.pickX, ams.imageEditDialog.pickY, ams.imageEditDialog.pickW, ams.imageEditDialog.pickH, pickerState0, ams.imageEditDialog.tint, b);
                String picker0Label = LanguageManager.getString("editor_map_flag_load_file");
                // A null localization result falls back to an English label, and the same pattern
                // repeats for each button below.
                if (picker0Label == null) picker0Label = "Load Photo";
                // Labels are measured and drawn at 0.9 scale. That scale stays in effect for the
                // next two labels, and is set back to 1.0 before the Cancel and OK texts.
                Ui.labelFont.getData().setScale(0.9f, 0.9f);
                gl.setText(Ui.labelFont, picker0Label);
                ams.imageEditDialog.tint.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, a);
                Ui.drawLabel(b, picker0Label, MathUtil.alignOffset(ams.imageEditDialog.pickW, (int)gl.width, 2, ams.imageEditDialog.pickX, pickerState0), MathUtil.alignOffset(ams.imageEditDialog.pickH, (int)gl.height, 2, ams.imageEditDialog.pickY, pickerState0), ams.imageEditDialog.tint);

                int drawBtnState = ams.imageEditDialog.editPressed ? 2 : 0;
                ams.imageEditDialog.tint.set(Ui.buttonColor.r, Ui.buttonColor.g, Ui.buttonColor.b, a);
                Ui.drawButton(ams.imageEditDialog.editX, ams.imageEditDialog.editY, ams.imageEditDialog.editW, ams.imageEditDialog.editH, drawBtnState, ams.imageEditDialog.tint, b);
                String drawBtnLabel = LanguageManager.getString("editor_map_flag_draw");
                if (drawBtnLabel == null) drawBtnLabel = "Draw Flag";
                gl.setText(Ui.labelFont, drawBtnLabel);
                ams.imageEditDialog.tint.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, a);
                Ui.drawLabel(b, drawBtnLabel, MathUtil.alignOffset(ams.imageEditDialog.editW, (int)gl.width, 2, ams.imageEditDialog.editX, drawBtnState), MathUtil.alignOffset(ams.imageEditDialog.editH, (int)gl.height, 2, ams.imageEditDialog.editY, drawBtnState), ams.imageEditDialog.tint);

                int editBtnState = ams.imageEditDialog.renamePressed ? 2 : 0;
                ams.imageEditDialog.tint.set(Ui.buttonColor.r, Ui.buttonColor.g, Ui.buttonColor.b, a);
                Ui.drawButton(ams.imageEditDialog.renameX, ams.imageEditDialog.renameY, ams.imageEditDialog.renameW, ams.imageEditDialog.renameH, editBtnState, ams.imageEditDialog.tint, b);
                String editBtnLabel = LanguageManager.getString("dip_release_custom_color_title");
                if (editBtnLabel == null) editBtnLabel = "Change Color";
                gl.setText(Ui.labelFont, editBtnLabel);
                ams.imageEditDialog.tint.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, a);
                Ui.drawLabel(b, editBtnLabel, MathUtil.alignOffset(ams.imageEditDialog.renameW, (int)gl.width, 2, ams.imageEditDialog.renameX, editBtnState), MathUtil.alignOffset(ams.imageEditDialog.renameH, (int)gl.height, 2, ams.imageEditDialog.renameY, editBtnState), ams.imageEditDialog.tint);
                
                ams.imageEditDialog.closeW = Ui.scale(130); ams.imageEditDialog.closeH = Ui.scale(45);
                // Cancel and OK sit on either side of the panel's horizontal middle, each 15 units
                // from it and 20 units above the panel bottom. With an unscaled 500-wide panel at
                // x 0 and 130-wide buttons, Cancel starts at 105 and OK at 265.
                ams.imageEditDialog.closeX = ams.imageEditDialog.previewX + ams.imageEditDialog.previewWidth / 2 - ams.imageEditDialog.closeW - Ui.scale(15);
                ams.imageEditDialog.closeY = ams.imageEditDialog.previewY + ams.imageEditDialog.previewHeight - ams.imageEditDialog.closeH - Ui.scale(20);
                ams.imageEditDialog.confirmW = Ui.scale(130); ams.imageEditDialog.confirmH = Ui.scale(45);
                ams.imageEditDialog.confirmX = ams.imageEditDialog.previewX + ams.imageEditDialog.previewWidth / 2 + Ui.scale(15);
                ams.imageEditDialog.confirmY = ams.imageEditDialog.previewY + ams.imageEditDialog.previewHeight - ams.imageEditDialog.confirmH - Ui.scale(20);
                
                int s1 = ams.imageEditDialog.closePressed ? 2 : 0;
                int s2 = ams.imageEditDialog.confirmPressed ? 2 : 0;
                
                // Cancel is tinted dark gray and OK dark green. Both texts are drawn white after
                // the tint is reset.
                ams.imageEditDialog.tint.set(0.3f, 0.3f, 0.3f, a);
                Ui.drawButton(ams.imageEditDialog.closeX, ams.imageEditDialog.closeY, ams.imageEditDialog.closeW, ams.imageEditDialog.closeH, s1, ams.imageEditDialog.tint, b);
                ams.imageEditDialog.tint.set(0.2f, 0.4f, 0.2f, a);
                Ui.drawButton(ams.imageEditDialog.confirmX, ams.imageEditDialog.confirmY, ams.imageEditDialog.confirmW, ams.imageEditDialog.confirmH, s2, ams.imageEditDialog.tint, b);
                
                String cLabel = LanguageManager.getString("menu_cancel");
                if (cLabel == null) cLabel = "Cancel";
                String okLabel = LanguageManager.getString("menu_ok");
                if (okLabel == null) okLabel = "OK";
                Ui.labelFont.getData().setScale(1.0f, 1.0f); gl.setText(Ui.labelFont, cLabel);
                Ui.drawButtonText(b, cLabel, MathUtil.alignOffset(ams.imageEditDialog.closeW, (int)gl.width, 2, ams.imageEditDialog.closeX, s1), MathUtil.alignOffset(ams.imageEditDialog.closeH, (int)gl.height, 2, ams.imageEditDialog.closeY, s1), ams.imageEditDialog.tint.set(1, 1, 1, a));
                gl.setText(Ui.labelFont, okLabel);
                Ui.drawButtonText(b, okLabel, MathUtil.alignOffset(ams.imageEditDialog.confirmW, (int)gl.width, 2, ams.imageEditDialog.confirmX, s2), MathUtil.alignOffset(ams.imageEditDialog.confirmH, (int)gl.height, 2, ams.imageEditDialog.confirmY, s2), ams.imageEditDialog.tint.set(1, 1, 1, a));
                
                // The batch color is reset to opaque white so the fade alpha does not carry into
                // later drawing.
                b.setColor(Color.WHITE);

                // Modal sub-dialogs drawn inside imageEditDialog scope
                if (ams.imageEditDialog.flagEditor != null && ams.imageEditDialog.flagEditor.visible) {
                    // Only one nested dialog is drawn: the flag editor when it is visible,
                    // otherwise the rename dialog when it is active.
                    ams.imageEditDialog.flagEditor.drawDialog(b);
                } else if (ams.imageEditDialog.renameDialog != null && ams.imageEditDialog.renameDialog.active) {
                    ams.imageEditDialog.renameDialog.render(b);
                }
            }
        }

        // --- Auto-clickers Menu ---
        if (activeMenu instanceof MenuScreen ams2 && ams2.autoClickerDialog != null && ams2.autoClickerDialog.active) {
            float dt = ScenarioHost.graphics.getDeltaTime();
            AutoClickerDialog ad = ams2.autoClickerDialog;
            // The dialog's fade timer advances here, once per rendered frame, by the frame's delta
            // time.
            if (ad.active) ad.elapsed += dt;
            if (ad.active) {
                int sw = ScenarioHost.graphics.getWidth();
                int sh = ScenarioHost.graphics.getHeight();
                // Uses the same 0.2 second fade as the image dialog, with a darker backdrop at 0.7
                // of the fade.
                float a = Math.min(1f, ad.elapsed / 0.2f);
                b.setColor(0, 0, 0, a * 0.7f);
                ImageManager.getImage(GameImages.pixel).drawScaled(b, 0, 0, sw, sh);

                ad.panelWidth = MathUtil.clamp(40, sw, Ui.scale(540));
                int pw = ad.panelWidth;
                // The height is fixed at the scaled sum 50 + 120 + 45 + 44, which is 259 units
                // before the fade scale. The panel then uses the same 85%-to-full growth and
                // centring as the image dialog.
                int ph = Ui.scale(50) + Ui.scale(120) + Ui.scale(45) + Ui.scale(44);
                float s = 0.85f + 0.15f * a;
                pw = (int)(pw * s); ph = (int)(ph * s);
                int px = (sw - pw) / 2;
                int py = (sh - ph) / 2;
                ad.panelX = px; ad.panelY = py;
                ad.panelWidth = pw; ad.panelHeight = ph;

                b.setColor(1, 1, 1, a);
                Ui.drawPanel(b, px, py, pw, ph);

                // Get player data
                GameManager gm = GameManager.getInstance();
                // A missing game manager or player country leaves every end time at 0, which is
                // never after the current time, so each entry then shows as ready.
                Country playerCountry = (gm != null) ? gm.playerCountry : null;
                long now = System.currentTimeMillis();

                // These arrays are parallel and indexed by the selected entry: 0 for the eco keys,
                // 1 for diplo and 2 for mil. The colors, end times, durations and icons below
                // follow the same order.
                String[] titles = {
                    AutoClickerDialog.localizedOr("autoclicker_eco", LanguageManager.getString("autoclicker_eco_title")),
                    AutoClickerDialog.localizedOr("autoclicker_diplo", LanguageManager.getString("autoclicker_diplo_title")),
                    AutoClickerDialog.localizedOr("autoclicker_mil", LanguageManager.getString("autoclicker_mil_title"))
                };
                String[] descs = {
                    AutoClickerDialog.localizedOr("autoclicker_eco_desc", LanguageManager.getString("autoclicker_eco_desc")),
                    AutoClickerDialog.localizedOr("autoclicker_diplo_desc", LanguageManager.getString("autoclicker_diplo_desc")),
                    AutoClickerDialog.localizedOr("autoclicker_mil_desc", LanguageManager.getString("autoclicker_mil_desc"))
                };
                Color[] colors = {
                    AutoClickerDialog.ecoColor, AutoClickerDialog.diploColor, AutoClickerDialog.milColor
                };
                long[] activeEnds = {
                        (playerCountry != null) ? playerCountry.autoclickerActiveEnd : 0L,
                        (playerCountry != null) ? playerCountry.diploClickerActiveEnd : 0L,
                        (playerCountry != null) ? playerCountry.milClickerActiveEnd : 0L
                };
                long[] coolEnds = {
                        (playerCountry != null) ? playerCountry.autoclickerCooldownEnd : 0L,
                        (playerCountry != null) ? playerCountry.diploClickerCooldownEnd : 0L,
                        (playerCountry != null) ? playerCountry.milClickerCooldownEnd : 0L
                };
                // Durations are in milliseconds. The ad button shows them as whole seconds, +60s
                // for index 0 and +45s for the others.
                long[] adDurations = {60000L, 45000L, 45000L};
                int[] iconIds = {GameImages.iconGold, GameImages.iconHandshake, GameImages.navMilitary};

                // -- Title --
                int si = ad.selectedIndex;
                // selectedIndex must be 0, 1 or 2; any other value makes these array reads throw.
                String titleStr = titles[si];
                int titleY = py + Ui.scale(16);
                Ui.font.getData().setScale(1.0f, 1.0f);
                GlyphLayout gl = Ui.glyphLayout;
                gl.setText(Ui.font, titleStr);
                // The title uses the entry's color darkened to 80% per channel, at the fade alpha.
                Ui.drawText(b, titleStr, (int) LayoutUtil.align(pw, (int) gl.width, 2, px),
                        titleY, ad.scratchColor.set(colors[si].r * 0.8f, colors[si].g * 0.8f, colors[si].b * 0.8f, a));

                // -- Description Area --
                int descY2 = titleY + Ui.scale(50);
                Ui.font.getData().setScale(1.0f, 1.0f);
                String descStr = descs[si];
                Color clr = colors[si];
                long ae = activeEnds[si], ce = coolEnds[si], totalAd = adDurations[si];
                int iconId = iconIds[si];

                // Colored description background
                int descBgX = px + Ui.scale(24);
                int descBgW = pw - Ui.scale(48);
                // The description box is inset 24 scaled units on each side and is 100 units tall,
                // starting 10 units below descY2. It fills the 120-unit band with 10 units above
                // and below.
                int descBgH = Ui.scale(120) - Ui.scale(20);
                int descBgY = descY2 + Ui.scale(10);
                // A faint fill at 12% of the fade alpha is drawn in the entry's color, then 6-unit
                // stripes at both inner edges at 80%.
                b.setColor(ad.scratchColor.set(clr.r, clr.g, clr.b, a * 0.12f));
                ImageManager.getImage(GameImages.pixel).drawScaled(b, descBgX, descBgY, descBgW, descBgH);
                // Left accent stripe
                b.setColor(ad.scratchColor.set(clr.r, clr.g, clr.b, a * 0.8f));
                ImageManager.getImage(GameImages.pixel).drawScaled(b, descBgX, descBgY, Ui.scale(6), descBgH);
                // Right accent stripe
                ImageManager.getImage(GameImages.pixel).drawScaled(b, descBgX + descBgW - Ui.scale(6), descBgY, Ui.scale(6), descBgH);

                // Icon inside description
                int iconSize2 = Ui.scale(64);
                int iconX = descBgX + Ui.scale(16);
                // The 64-unit icon is aligned vertically in the box with mode 2, 16 units from its
                // left edge. The text starts 16 units to the right of the icon.
                int iconY = LayoutUtil.align(descBgH, iconSize2, 2, descBgY);
                b.setColor(1, 1, 1, a);
                ImageManager.getImage(iconId).draw(b, iconX, iconY, iconSize2, iconSize2, true);

                // Description text (to the right of icon)
                int textX = iconX + iconSize2 + Ui.scale(16);
                int textY = descBgY + Ui.scale(16);
                ad.scratchColor.set(Ui.textColor.r, Ui.textColor.g, Ui.textColor.b, a * 0.9f);
                // The description is drawn at 0.95 scale, and the scale is put back to 1.0 right
                // after.
                Ui.labelFont.getData().setScale(0.95f, 0.95f);
                Ui.drawLabel(b, descStr, textX, textY, ad.scratchColor);
                Ui.labelFont.getData().setScale(1.0f, 1.0f);

                // Status text
                String statusStr;
                boolean isReady;
                // Active time takes precedence over cooldown. Active shows truncated whole
                // seconds, so 59,999 ms left reads 59s. Cooldown shows minutes and two-digit
                // seconds, so 125,000 ms prints " 2:05". Only when neither end time is after now
                // is the entry ready.
                if (ae > now) {
                    int secs = (int)((ae - now) / 1000);
                    statusStr = AutoClickerDialog.localizedOr("autoclicker_status_active", LanguageManager.getString("autoclicker_status_active")) + " (" + secs + "s)";
                    isReady = false;
                } else if (ce > now) {
                    long rem = ce - now;
                    int secs = (int)(rem / 1000) % 60;
                    int mins = (int)(rem / 60000);
                    statusStr = AutoClickerDialog.localizedOr("autoclicker_status_cooldown", LanguageManager.getString("autoclicker_status_cooldown")) + String.format(" %d:%02d", mins, secs);
                    isReady = false;
                } else {
                    statusStr = AutoClickerDialog.localizedOr("autoclicker_status_ready", LanguageManager.getString("autoclicker_status_ready"));
                    isReady = true;
                }

                int statusY = textY + Ui.scale(22);
                // The status color repeats the same three-way test: green for active, orange for
                // cooldown and a slightly darker green for ready.
                if (ae > now) ad.scratchColor.set(0.1f, 0.6f, 0.1f, a);
                else if (ce > now) ad.scratchColor.set(0.8f, 0.4f, 0.1f, a);
                else ad.scratchColor.set(0.1f, 0.5f, 0.1f, a);
                Ui.labelFont.getData().setScale(1.0f, 1.0f);
                Ui.drawText(b, MathUtil.buildLabel("autoclicker_status_label", statusStr, new StringBuilder()), textX, statusY, ad.scratchColor);

                // Military warning inside description
                if (si == 2) {
                    // The warning appears only for index 2, one line below the status.
                    String warnStr = AutoClickerDialog.localizedOr("autoclicker_mil_warn", LanguageManager.getString("autoclicker_notify"));
                    ad.scratchColor.set(0.7f, 0.2f, 0.1f, a * 0.8f);
                    Ui.drawText(b, warnStr, textX, statusY + Ui.scale(22), ad.scratchColor);
                }

                // -- Ad Button (inside description area, to the right) --
                ad.adButtonWidth = Ui.scale(160);
                ad.adButtonHeight = Ui.scale(45);
                // The ad button sits 16 units inside the box's right edge and is aligned
                // vertically in the box with mode 2. Unless the entry is ready, it gets a faded
                // gray tint instead of the entry's color.
                ad.adButtonX = descBgX + descBgW - ad.adButtonWidth - Ui.scale(16);
                ad.adButtonY = LayoutUtil.align(descBgH, ad.adButtonHeight, 2, descBgY);
                int adState = ad.adPressed ? 2 : 0;
                if (isReady) ad.scratchColor.set(clr.r, clr.g, clr.b, a);
                else ad.scratchColor.set(0.4f, 0.4f, 0.4f, a * 0.6f);
                Ui.drawButton(ad.adButtonX, ad.adButtonY, ad.adButtonWidth, ad.adButtonHeight, adState, ad.scratchColor, b);

                // Ad button label + play icon
                int totalSec = (int)(totalAd / 1000);
                String adBtnStr;
                boolean adAvail = false;
                try {
                    // The label depends on whether the application listener is a GameContext with
                    // an adService that is neither null nor a NoOpAdService. Any exception in this
                    // check leaves adAvail false, and the activate text is used.
                    if (ScenarioHost.log.getApplicationListener() instanceof GameContext gctx && gctx.adService != null && !(gctx.adService instanceof NoOpAdService)) {
                        adAvail = true;
                    }
                } catch (Exception ignored) {}
                if (adAvail) {
                    adBtnStr = AutoClickerDialog.localizedOr("autoclicker_ad_btn", LanguageManager.getString("autoclicker_ad")) + " (+" + totalSec + "s)";
                } else {
                    adBtnStr = AutoClickerDialog.localizedOr("autoclicker_activate_btn", "Activate") + " (+" + totalSec + "s)";
                }
                Ui.buttonFont.getData().setScale(1.0f, 1.0f);
                // adGl is the same shared layout as gl, so measuring the ad text replaces the
                // title measurement. The close label is measured again before use.
                GlyphLayout adGl = Ui.glyphLayout;
                adGl.setText(Ui.buttonFont, adBtnStr);
                ad.scratchColor.set(1, 1, 1, isReady ? a : a * 0.5f);
                int adIconSize = Ui.scale(20);
                // The icon, an 8-unit gap and the text are aligned as one block. For text 100 wide
                // with a 20-unit icon, the block is 128 wide and the icon starts at the block's
                // left edge.
                int adContentW = adIconSize + Ui.scale(8) + (int)adGl.width;
                int adContentX = MathUtil.alignOffset(ad.adButtonWidth, adContentW, 2, ad.adButtonX, adState);
                // When not ready, the icon is drawn at 40% of the fade alpha and the text at 50%.
                b.setColor(1, 1, 1, isReady ? a : a * 0.4f);
                ImageManager.getImage(GameImages.playClicker).draw(b, adContentX, MathUtil.alignOffset(ad.adButtonHeight, adIconSize, 2, ad.adButtonY, adState), adIconSize, adIconSize, true);
                Ui.drawText(b, adBtnStr, adContentX + adIconSize + Ui.scale(8), MathUtil.alignOffset(ad.adButtonHeight, (int)adGl.height, 2, ad.adButtonY, adState), ad.scratchColor);

                // -- Close Button --
                ad.closeButtonWidth = Ui.scale(180);
                ad.closeButtonHeight = Ui.scale(45);
                ad.closeButtonX = (int) LayoutUtil.align(pw, ad.closeButtonWidth, 2, px);
                // The close button is aligned in the panel width with mode 2 and placed 10 units
                // below the 120-unit description band.
                ad.closeButtonY = descY2 + Ui.scale(120) + Ui.scale(10);
                int closeState = ad.closePressed ? 2 : 0;
                ad.scratchColor.set(0.2f, 0.2f, 0.2f, a);
                Ui.drawButton(ad.closeButtonX, ad.closeButtonY, ad.closeButtonWidth, ad.closeButtonHeight, closeState, ad.scratchColor, b);
                String closeStr = AutoClickerDialog.localizedOr("menu_close", LanguageManager.getString("autoclicker_close"));
                gl.setText(Ui.labelFont, closeStr);
                ad.scratchColor.set(1, 1, 1, a);
                Ui.drawButtonText(b, closeStr, MathUtil.alignOffset(ad.closeButtonWidth, (int)gl.width, 2, ad.closeButtonX, closeState), MathUtil.alignOffset(ad.closeButtonHeight, (int)gl.height, 2, ad.closeButtonY, closeState), ad.scratchColor);

                // Resets the batch color so the dialog's fade does not tint the tooltip drawing
                // that follows.
                b.setColor(Color.WHITE);
            }
        }

        // Render tooltips (only the topmost hovered widget)
        String hoveredTooltip = null;
        // The search runs topmost-first over the list menus and stops at the first visible
        // selected child that has a tooltip. List menus are skipped during a cinematic, but the
        // active menu fallback below is not.
        for (int i = menus.size() - 1; i >= 0; i--) {
            UiWidget m = menus.get(i);
            if (m != null && m.visible && m.children != null && ModeManager.getInstance().mode != ModeManager.GameMode.CINEMATIC) {
                for (Widget w : m.children) {
                    if (w != null && w.visible && w.selected && w.getTooltip() != null) {
                        hoveredTooltip = w.getTooltip();
                        break;
                    }
                }
            }
            if (hoveredTooltip != null) break;
        }
        if (hoveredTooltip == null && activeMenu != null && activeMenu.visible && activeMenu.children != null) {
            for (Widget w : activeMenu.children) {
                if (w != null && w.visible && w.selected && w.getTooltip() != null) {
                    hoveredTooltip = w.getTooltip();
                    break;
                }
            }
        }
        if (hoveredTooltip != null) {
            Tooltip.showTooltip(b, hoveredTooltip);
        }
        // With hover tooltips enabled, a shown tooltip is cleared once the cursor
        // leaves the tooltip's own bounds.
        if (Tooltip.lastText != null) {
            // Dismissal applies only when a hardware keyboard is reported. The cursor position is
            // the last tap stored by handleTap, and the bounds are inclusive, so a tap exactly at
            // tx + tw keeps the tooltip.
            if (ScenarioHost.input.isPeripheralAvailable(Input.Peripheral.HardwareKeyboard)) {
                int tx = Tooltip.tooltipX;
                int ty = Tooltip.tooltipY;
                int tw = Tooltip.tooltipW;
                int th = Tooltip.tooltipH;
                int cx = MiscUtils.count;
                int cy = MiscUtils.limit;
                if (cx < tx || cx > tx + tw || cy < ty || cy > ty + th) {
                    Tooltip.lastText = null;
                }
            }
        }
        // Draw the remaining tooltip at its stored position.
        {
            // Whatever text survives the dismissal check, whether set this frame or earlier, is
            // drawn at the stored tooltip position.
            String cur = Tooltip.lastText;
            if (cur != null) {
                Tooltip.drawTooltip(Tooltip.tooltipX, Tooltip.tooltipY, b, cur, true);
            }
        }
    }

    /**
     * Updates the active menu first, then each non-null list menu in list order, with the same
     * delta time. Unlike render, it runs regardless of cinematic mode or a hidden UI.
     */
    public final void update(float dt) {
        if (activeMenu != null) activeMenu.update(dt);
        for (UiWidget m : menus) if (m != null) m.update(dt);
    }
}
