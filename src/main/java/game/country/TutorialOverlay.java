/*
 * Draws the tutorial overlay over the game each frame: a dark veil with a hole around the element
 * the current step points at, a pulsing gold frame, a typing tooltip bubble showing the player's
 * country silhouette, a pointer for click steps and a skip button. render finds the highlight
 * rectangle from the step's explicit rectangle or its target id, sometimes opening the upgrades or
 * diplomacy panel to do so. It then places the tooltip away from visible panels and calls
 * drawTooltip. update must also run every frame: it advances the shared clock, typing timer and
 * fade, and eases focusPos toward the targetPos that render last set.
 */
package game.country;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.ui.DiplomacyPanel;
import app.war.CountryTemplate;
import app.war.GameScreen;
import app.util.LayoutUtil;
import app.war.Ui;
import app.war.WarManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.Texture;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Pixmap;
import app.layout.ButtonLayout;
import panels.PanelLayout;

import java.util.ArrayList;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import ru.nortarex.david.cgs.menus.MenuScreen;

/**
 * Keeps animation and cache state between frames. The vector, rectangle and state fields are
 * dereferenced without null checks, so they must be assigned before the first render or update
 * call.
 */
public final class TutorialOverlay {

    /**
     * Only opacity is used here: update adds each frame's delta to it, so it acts as a running
     * clock in seconds for the pulse and hint animations.
     */
    public TextureAsset state;
    /**
     * Eased pointer position. update moves it toward targetPos, and render draws the CLICK_UI
     * pointer at it, so the pointer glides rather than jumping between targets.
     */
    public Vector2 focusPos;
    /**
     * Written by render every frame, either the highlight centre or a point below screen centre,
     * and read only by update as the goal for focusPos.
     */
    public Vector2 targetPos;
    // Rect of the skip button
    public Rectangle highlightRect;
    /**
     * Fade level for the tooltip layers. It is reset to 0 on each new step and raised by update,
     * so each step's bubble fades in.
     */
    public float alpha;
    /**
     * Seconds since the current step began. drawTooltip turns it into the number of typed
     * characters, and render resets it when the step changes.
     */
    public float elapsed;
    /**
     * Tooltip centre after smoothing. initialized decides whether render snaps it to the computed
     * spot or eases toward it.
     */
    public Vector2 smoothPos;
    /**
     * False after a step change, so the first frame of a step places the tooltip directly instead
     * of sliding it from the previous step's position.
     */
    public boolean initialized;
    /**
     * The last step passed to render, compared by reference to detect a step change.
     */
    public TutorialStep currentStep;
    /**
     * Cropped image of the player's country, rebuilt only when the country id changes, and
     * disposed and nulled when no country is set.
     */
    public Texture silhouette;
    /**
     * Country colour the silhouette was built for. It is -1 when none has been built, which forces
     * a rebuild as soon as a real id appears.
     */
    public int lastColorKey;

    /**
     * Draws the whole overlay for one frame. Pass the step to show, and optionally the game
     * screen; with a null screen no silhouette, target lookup or panel avoidance happens. It needs
     * update to be called separately to animate the pointer, fade and typing.
     */
    public final void render(SpriteBatch batch, TutorialStep step, GameScreen screen) {
        // A null step draws nothing at all, including the skip button.
        if (step == null) return;
        
        // A new step restarts the fade, the typing and the tooltip snap. The same step across
        // frames keeps animating from where it was.
        if (step != currentStep) {
            currentStep = step;
            alpha = 0f;
            elapsed = 0f;
            initialized = false;
        }
        
        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        
        // Steps other than ANY_CLICK/WAIT expect a specific action
        boolean needsInput = false;
        // The step type is read from TutorialManager's current step, not from the step argument,
        // so the dim strength follows the manager even if a different step is being drawn.
        TutorialStep activeStep = TutorialManager.getInstance().currentStep();
        if (activeStep != null) {
            needsInput = activeStep.type != TutorialStep.StepType.ANY_CLICK && activeStep.type != TutorialStep.StepType.WAIT;
        }

        // --- Generate Silhouette ---
        if (screen != null) {
            // playerCountryId doubles as the 0xRRGGBB colour that marks the player's country on
            // the map image. For example, id 0x3366CC means pixels with red 0x33, green 0x66 and
            // blue 0xCC.
            int color = screen.playerCountryId;
            // No player country: drop any old silhouette so the tooltip is drawn without one.
            if (color == -1) {
                if (silhouette != null) {
                    silhouette.dispose();
                    silhouette = null;
                }
                lastColorKey = -1;
            } else if (color != lastColorKey) {
                // Dispose the old texture before building a new one, so a failed build leaves no
                // silhouette instead of a stale one.
                if (silhouette != null) {
                    silhouette.dispose();
                    silhouette = null;
                }
                lastColorKey = color;
                
                try {
                    String path = LayoutUtil.mapImagePath(screen.fileName);
                    Pixmap img = new Pixmap(ScenarioHost.files.internal(path));
                    Pixmap data = img;
                    
                    // Bounding box starts inverted: min at the image size and max at 0. For a
                    // non-empty image with no matching pixel, the later check maxX >= minX fails
                    // and no texture is made.
                    int minX = data.getWidth(), minY = data.getHeight(), maxX = 0, maxY = 0;
                    int width = data.getWidth();
                    int height = data.getHeight();
                    
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // libGDX Pixmap.getPixel returns RGBA8888 with red in the top byte and
                            // alpha in the low byte, so the shifts below rebuild a 0xRRGGBB value
                            // to compare with the country colour.
                            int rgba = data.getPixel(x, y);
                            int a = (rgba & 0xFF); 
                            // Nearly transparent pixels (alpha 10 or less) are skipped even if
                            // their colour matches, so faint edge pixels do not widen the box.
                            if (a > 10) {
                                int r = (rgba >>> 24) & 0xFF;
                                int g = (rgba >>> 16) & 0xFF;
                                int b = (rgba >>> 8) & 0xFF;
                                int rgb = (r << 16) | (g << 8) | b;
                                if (rgb == color) {
                                    if (x < minX) minX = x;
                                    if (x > maxX) maxX = x;
                                    if (y < minY) minY = y;
                                    if (y > maxY) maxY = y;
                                }
                            }
                        }
                    }
                    
                    // Example: matches spanning x 40..59 and y 10..14 give a 20 by 5 pixmap.
                    if (maxX >= minX && maxY >= minY) {
                        Pixmap cropped = new Pixmap(maxX - minX + 1, maxY - minY + 1, Pixmap.Format.RGBA8888);
                        
                        // Packs the country colour back into RGBA8888 with full alpha. For
                        // example, 0x3366CC becomes 0x3366CCFF, so each kept pixel is painted in
                        // the exact country colour at full opacity.
                        int targetR = (color >> 16) & 0xFF;
                        int targetG = (color >> 8) & 0xFF;
                        int targetB = (color) & 0xFF;
                        int drawColor = (targetR << 24) | (targetG << 16) | (targetB << 8) | 0xFF;
                        
                        // This is the last row index, not the height. With minY 10 and maxY 14 it
                        // is 4, so source row 10 lands in row 4 and row 14 in row 0, storing the
                        // shape upside down.
                        int croppedHeight = maxY - minY;
                        // The second pass scans only the bounding box and applies the same alpha
                        // and colour tests as the first, so only pixels of the player's colour are
                        // copied and everything else stays transparent.
                        for (int y = minY; y <= maxY; y++) {
                            for (int x = minX; x <= maxX; x++) {
                                int rgba = data.getPixel(x, y);
                                int a = (rgba & 0xFF);
                                if (a > 10) {
                                    int r = (rgba >>> 24) & 0xFF;
                                    int g = (rgba >>> 16) & 0xFF;
                                    int b = (rgba >>> 8) & 0xFF;
                                    int rgb = (r << 16) | (g << 8) | b;
                                    if (rgb == color) {
                                        // Flip Y
                                        cropped.drawPixel(x - minX, croppedHeight - (y - minY), drawColor);
                                    }
                                }
                            }
                        }
                        
                        // The texture holds its own copy of the data, so the cropped pixmap can be
                        // disposed right away.
                        silhouette = new Texture(cropped);
                        cropped.dispose();
                    }
                    img.dispose();
                } catch (Exception e) {
                    // On failure the error is logged and the silhouette stays null. lastColorKey
                    // already holds the new colour, so the build is not retried until the colour
                    // changes.
                    MathUtil.logError(e, new StringBuilder("Failed to generate silhouette: "), ScenarioHost.log, "TutorialOverlay");
                }
            }
        }

        // --- Calculate Highlight Rect ---
        Rectangle rect = step.highlight;
        CGSUpgradesMenu.Tab buildingsTab = CGSUpgradesMenu.Tab.BUILDINGS;

        // An explicit highlight on the step always wins. Target ids are resolved only when it is
        // absent and a screen exists, and they are recomputed every frame so the frame follows
        // moving or scrolling UI.
        if (rect == null && step.target != null && screen != null) {
            String tid = step.target;
            
            // Layout-based references
            MenuScreen m = screen.menuScreen;
            // Fixed menu elements are copied straight from the menu screen's layout rectangles. An
            // unknown id leaves rect null and falls through to the panel-specific lookups below.
            if (m != null) {
                if ("nav_military".equals(tid)) {
                    rect = new Rectangle(m.militaryNav.x, m.militaryNav.y, m.militaryNav.width, m.militaryNav.height);
                } else if ("nav_upgrades".equals(tid)) {
                    rect = new Rectangle(m.upgradesNav.x, m.upgradesNav.y, m.upgradesNav.width, m.upgradesNav.height);
                } else if ("nav_diplomacy".equals(tid)) {
                    rect = new Rectangle(m.diplomacyNav.x, m.diplomacyNav.y, m.diplomacyNav.width, m.diplomacyNav.height);
                } else if ("nav_map".equals(tid)) {
                    rect = new Rectangle(m.mapNav.x, m.mapNav.y, m.mapNav.width, m.mapNav.height);
                } else if ("gold_label".equals(tid)) {
                    rect = new Rectangle(m.goldLabel.x, m.goldLabel.y, m.goldLabel.width, m.goldLabel.height);
                } else if ("diplo_label".equals(tid)) {
                    rect = new Rectangle(m.diplomacyLabel.x, m.diplomacyLabel.y, m.diplomacyLabel.width, m.diplomacyLabel.height);
                } else if ("topbar_army".equals(tid)) {
                    // The army bar rectangle is rebuilt from screen size and dp values rather than
                    // read from a layout, so it must be kept in step with the bar's own drawing
                    // code.
                    if (MenuScreen.armyBar != null) {
                        int bw = Ui.screenWidth;
                        int by = (Ui.isLandscape() ? Ui.dp(55) : Ui.dp(45));
                        int barH = (Ui.isLandscape() ? Ui.dp(80) : Ui.dp(64));
                        int cardW, cardH, cardY, cardX;
                        if (Ui.isLandscape()) {
                            // Spans the right 3/4 of the screen width
                            cardW = bw / 4;
                            cardH = barH / 2;
                            cardX = cardW;
                            cardY = by + cardH + Ui.dp(6);
                            int h = cardH - Ui.dp(6);
                            rect = new Rectangle(cardX, cardY, cardW * 3, h);
                        } else {
                            cardW = Ui.dp(70);
                            cardH = Ui.dp(90);
                            // Portrait layout starts the cards from a centred position computed by
                            // ButtonLayout across half the screen width.
                            int startX = ButtonLayout.centeredStart(cardW, 2, bw / 2, cardH);
                            cardX = startX;
                            cardY = by + Ui.dp(6);
                            int h = Ui.dp(56);
                            rect = new Rectangle(cardX, cardY, cardH * 3, h);
                        }
                    }
                } else if ("nav_trade".equals(tid)) {
                    if (m.tradeNav != null) {
                        rect = new Rectangle(m.tradeNav.x, m.tradeNav.y, m.tradeNav.width, m.tradeNav.height);
                    }
                }
            }

            if (rect == null) {
                // Upgrades system
                if (tid.startsWith("upg_") || tid.startsWith("tab_") || tid.startsWith("tech_")) {
                    // In host-only mode the upgrades menu is forced open so its buttons exist to
                    // be highlighted. Otherwise these ids resolve only if the player already
                    // opened it.
                    if (screen.upgradesMenu != null && !screen.upgradesMenu.visible && GameManager.getInstance() != null && GameManager.getInstance().hostOnly) {
                        screen.upgradesMenu.setVisibleFlag(true);
                    }
                    CGSUpgradesMenu um = screen.upgradesMenu;
                    if (um != null && um.visible) {
                        CGSUpgradesMenu.Tab tab = um.currentTab;
                        if (!um.visible) rect = null;
                        else if ("tab_eco".equals(tid)) {
                            rect = new Rectangle(um.ecoTab.x, um.ecoTab.y, um.ecoTab.width, um.ecoTab.height);
                        } else if ("tab_mil".equals(tid)) {
                            rect = new Rectangle(um.milTab.x, um.milTab.y, um.milTab.width, um.milTab.height);
                        } else if ("tab_infra".equals(tid)) {
                            rect = new Rectangle(um.infraTab.x, um.infraTab.y, um.infraTab.width, um.infraTab.height);
                        } else if ("tab_proj".equals(tid)) {
                            rect = new Rectangle(um.projTab.x, um.projTab.y, um.projTab.width, um.projTab.height);
                        }
                        else if ("upg_close_btn".equals(tid)) {
                            int sz = Ui.dp(28);
                            int treeW = (tab == CGSUpgradesMenu.Tab.TECH_TREE) ? Ui.dp(320) : 0;
                            int sx = MathUtil.alignEnd(3, um.posX + um.width - treeW, sz) - Ui.dp(8);
                            int sy = MathUtil.centerInRow(44, sz, 2, Ui.dp(3) + um.posY);
                            rect = new Rectangle(sx, sy, (float)sz, (float)sz);
                        }
                        else if ("upg_tree_btn".equals(tid) && tab == buildingsTab) {
                            int treeBtnW = Ui.dp(70);
                            int treeBtnH = Ui.dp(28);
                            int treeBtnX = um.posX + Ui.dp(3) + Ui.dp(8);
                            int treeBtnY = MathUtil.centerInRow(44, treeBtnH, 2, Ui.dp(3) + um.posY);
                            rect = new Rectangle(treeBtnX, treeBtnY, treeBtnW, treeBtnH);
                        }
                        // Technology targeting
                        else if (tid.startsWith("tech_") && tab == CGSUpgradesMenu.Tab.TECH_TREE) {
                            // The target is the technology's id (ids keep the "tech_" prefix).
                            String techId = tid;
                            Technology target = Technology.getById(techId);
                            if (target != null) {
                                float nodeCX = um.posX + um.width / 2f + um.panX;
                                float nodeCY = um.posY + um.height / 2f + um.panY;
                                CGSUpgradesMenu.NodePoint node = um.nodePosition(target, nodeCX, nodeCY, um.zoom);
                                float nodeW = Ui.dp(90) * um.zoom;
                                float nodeH = Ui.dp(45) * um.zoom;
                                rect = new Rectangle((int)(node.x - nodeW / 2f), (int)(node.y - nodeH / 2f), (int)nodeW, (int)nodeH);
                            }
                        }
                        else if (tid.startsWith("upg_") && tab == buildingsTab) {
                            String key = tid.substring(4);
                            int listW = um.width - Ui.dp(16);
                            int listX = um.posX + Ui.dp(8);
                            int btnW = Ui.dp(90);
                            int btnH = Ui.dp(32);
                            int headerY = um.posY + Ui.dp(44);
                            int searchY = headerY + Ui.dp(10);
                            int sortY = searchY + Ui.dp(36) + Ui.dp(10);
                            // Entries are matched in list order and the first hit wins. The index
                            // picks the row via rowStart, and subtracting scroll keeps the box on
                            // the row as the list scrolls; a row scrolled off screen still yields
                            // an off-screen rectangle.
                            for (int i = 0; i < um.entries.size(); i++) {
                                CGSUpgradesMenu.Entry evt = (CGSUpgradesMenu.Entry) um.entries.get(i);
                                CGSUpgradesMenu.UpgradeType type = evt.type;
                                // Match either the upgrade type name or the entry key
                                boolean matches = type != null && type.name().equalsIgnoreCase(key);
                                // Matching ignores case, so upg_farm and upg_FARM select the same
                                // entry.
                                if (!matches) matches = evt.key != null && evt.key.equalsIgnoreCase(key);
                                if (matches) {
                                    int listY = sortY + Ui.dp(10);
                                    int y = MathUtil.rowStart(10, Ui.dp(86), i, listY) - (int)um.scroll;
                                    rect = new Rectangle(listX + listW - btnW - Ui.dp(8), y + Ui.dp(86) - btnH - Ui.dp(8), btnW, btnH);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Diplomacy system
                if (tid.startsWith("dip_")) {
                    DiplomacyPanel dp = screen.dialogPanel;
                    if (dp != null && !dp.visible && GameManager.getInstance() != null && GameManager.getInstance().hostOnly) {
                        // Abrir con mi país para ver imposiciones; con nación en otros casos
                        boolean isPlayerTargeted = tid.equals("dip_tax") || tid.equals("dip_cons") 
                                                || tid.equals("dip_workers") || tid.equals("dip_points");
                        if (isPlayerTargeted) {
                            WarManager md = screen.mapData;
                            if (md != null) {
                                CountryTemplate pc = md.getNation(screen.playerCountryId);
                                if (pc != null) dp.setCountry(pc);
                            }
                        } else if (screen.anchorIndex != -1) {
                            WarManager md = screen.mapData;
                            if (md != null) {
                                CountryTemplate cc = md.getNation(screen.anchorIndex);
                                if (cc != null) dp.setCountry(cc);
                            }
                        }
                        dp.setVisible(true);
                    }
                    DiplomacyPanel dp2 = screen.dialogPanel;
                    if (dp2 != null && dp2.visible) {
                        // The diplomacy panel owns its own element positions; rect stays null when
                        // it has none for this id.
                        rect = dp2.getHighlightRect(tid);
                    }
                }

                else if (tid.equals("warbuild_fortification")) {
                    LayoutConfig wc = screen.layoutConfig;
                    if (wc != null && wc.visible) {
                        ArrayList<LayoutConfig.BuildingType> filtered = LayoutConfig.slots();
                        int slotIdx = filtered.indexOf(LayoutConfig.BuildingType.FORTIFICATION);
                        if (slotIdx >= 0) {
                            // Back-calculate panel geometry
                            int slotPad = Ui.dp(7);
                            int cardH = Ui.dp(48);
                            int cardGap = Ui.dp(7);
                            int panelW = Ui.dp(62);
                            int panelPadX = Ui.dp(8);
                            
                            // The panel is centred vertically. Example at 1 px per dp with 3
                            // slots: listH is 3*48+14 = 158, totalH is 2*7+158 = 172, so panelY is
                            // half the screen height minus 86.
                            int listH = filtered.size() * cardH + slotPad * 2;
                            int totalH = (filtered.size() - 1) * cardGap + listH;
                            
                            int panelY = Ui.screenHeight / 2 - totalH / 2;
                            
                            int cardX = PanelLayout.leftEdge(panelW, cardH, 2, panelPadX);
                            // The slot's position in the filtered list sets its row; the highlight
                            // is square with the card height as its side.
                            int cardY = MathUtil.stackOffset(cardH, cardGap, slotIdx, panelY + slotPad);
                            
                            rect = new Rectangle(cardX, cardY, (float)cardH, (float)cardH);
                        }
                    }
                }
            }
        }
        
        // Steps that wait for a specific action get a light veil so the player can still see the
        // UI to use, while read-only steps get a heavy one.
        float dimAlpha = needsInput ? 0.15f : 0.65f;

        if (rect != null) {
            int hx = (int) rect.x;
            int hy = (int) rect.y;
            int hw = (int) rect.width;
            int hh = (int) rect.height;
            int pad = Ui.dp(4);
            // The hole is padded by dp(4) on each side, matching the inner gold border drawn later
            // so the border sits inside the undimmed area.
            int px = hx - pad;
            int py = hy - pad;
            int pw = hw + pad * 2;
            int ph = hh + pad * 2;

            // Dim everything except the highlighted area
            batch.setColor(0, 0, 0, dimAlpha);
            // Four bands cover the screen except the padded rectangle. Top and bottom span the
            // full width, and left and right fill only the hole's rows, so no area is darkened
            // twice.
            ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, screenW, py);                   // top
            ImageManager.getImage(GameImages.pixel).draw(batch, 0, py + ph, screenW, screenH - py - ph); // bottom
            ImageManager.getImage(GameImages.pixel).draw(batch, 0, py, px, ph);                        // left
            ImageManager.getImage(GameImages.pixel).draw(batch, px + pw, py, screenW - px - pw, ph);   // right
            batch.setColor(Color.WHITE);
        } else {
            // Full dim overlay
            batch.setColor(0, 0, 0, dimAlpha);
            ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, screenW, screenH);
            batch.setColor(Color.WHITE);
        }

        TextureAsset s = state;
        // --- Draw Animated Highlight Border ---
        if (rect != null) {
            // pulse swings between 0.55 and 1.0 as the clock advances. For example sin = 1 gives
            // 1.0 and sin = -1 gives 0.55, so the frame never fully fades out.
            float pulse = 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(s.opacity * 3.5f));
            int hx = (int) rect.x;
            int hy = (int) rect.y;
            int hw = (int) rect.width;
            int hh = (int) rect.height;
            int pad  = Ui.dp(4);
            int glow = Ui.dp(10);

            // Outer golden glow
            batch.setColor(new Color(1f, 0.78f, 0.1f, pulse * 0.25f));
            // top glow band
            ImageManager.getImage(GameImages.pixel).draw(batch, hx - glow, hy - glow, hw + glow * 2, glow);
            // bottom glow band
            ImageManager.getImage(GameImages.pixel).draw(batch, hx - glow, hy + hh, hw + glow * 2, glow);
            // left
            ImageManager.getImage(GameImages.pixel).draw(batch, hx - glow, hy, glow, hh);
            // right
            ImageManager.getImage(GameImages.pixel).draw(batch, hx + hw, hy, glow, hh);

            // Inner bright golden border
            batch.setColor(new Color(1f, 0.85f, 0.0f, pulse));
            // lx, ly, lw and lh describe the padded rectangle, the same one left undimmed above.
            int lx = hx - pad, ly = hy - pad, lw = hw + pad * 2, lh = hh + pad * 2;
            ImageManager.getImage(GameImages.pixel).draw(batch, lx, ly, lw, pad);          // top
            ImageManager.getImage(GameImages.pixel).draw(batch, lx, hy + hh, lw, pad);     // bottom
            ImageManager.getImage(GameImages.pixel).draw(batch, lx, hy, pad, hh);          // left
            ImageManager.getImage(GameImages.pixel).draw(batch, hx + hw, hy, pad, hh);     // right

            // Corner sparkles (brighter small squares)
            int sp = Ui.dp(10);
            batch.setColor(new Color(1f, 0.95f, 0.5f, pulse));
            // Sparkle squares are pushed 1 px outward at each corner so they cover the border's
            // corners.
            ImageManager.getImage(GameImages.pixel).draw(batch, lx - 1,           ly - 1,           sp, sp); // TL
            ImageManager.getImage(GameImages.pixel).draw(batch, lx + lw - sp + 1, ly - 1,           sp, sp); // TR
            ImageManager.getImage(GameImages.pixel).draw(batch, lx - 1,           ly + lh - sp + 1, sp, sp); // BL
            ImageManager.getImage(GameImages.pixel).draw(batch, lx + lw - sp + 1, ly + lh - sp + 1, sp, sp); // BR
            batch.setColor(Color.WHITE);

            // Use rect center for pointer
            float centerX = rect.x + rect.width / 2f;
            float centerY = rect.y + rect.height / 2f;
            targetPos.x = centerX;
            targetPos.y = centerY;
        } else {
            float screenCenterX = Ui.screenWidth / 2f;
            // Without a target the pointer goal sits dp(100) off the vertical centre. It is only
            // drawn for CLICK_UI steps with a rect, though, so this just keeps focusPos from
            // resting at an old target.
            float screenCenterY = Ui.screenHeight / 2f + Ui.dp(100); // Base target for center guide
            targetPos.x = screenCenterX;
            targetPos.y = screenCenterY;
        }

        // --- Magnetic Logic to prevent Ui Overlapping ---
        float desiredTooltipW = Ui.dp(320);
        // Default tooltip spot is screen centre at dp(320) width. The branches below may move it
        // sideways beside a panel or up or down away from the target.
        float finalX = Ui.screenWidth / 2f;
        float finalY = (Ui.screenHeight / 2f) ;

        int uiCount = 0;
        float uiX = 0, uiW = 0;

        // The first visible panel in this order is the one to avoid
        if (screen != null && screen.dialogPanel != null && screen.dialogPanel.visible) {
            uiX = screen.dialogPanel.posX;
            uiW = screen.dialogPanel.width;
            uiCount = 1;
        } else if (screen != null && screen.upgradesMenu != null && screen.upgradesMenu.visible && screen.upgradesMenu.currentTab == buildingsTab) {
            uiX = screen.upgradesMenu.posX;
            uiW = screen.upgradesMenu.width;
            uiCount = 1;
        } else if (screen != null && screen.bottomBar != null && screen.bottomBar.visible) {
            uiX = screen.bottomBar.posX;
            uiW = screen.bottomBar.width;
            uiCount = 1;
        } else if (screen != null && screen.buttonRow != null && screen.buttonRow.visible) {
            uiX = screen.buttonRow.posX;
            uiW = screen.buttonRow.width;
            uiCount = 1;
        } else if (screen != null && screen.pausePanel != null && screen.pausePanel.visible) {
            uiX = screen.pausePanel.posX;
            uiW = screen.pausePanel.width;
            uiCount = 1;
        } else if (screen != null && screen.alliancePanel != null && screen.alliancePanel.visible) {
            uiX = screen.alliancePanel.posX;
            uiW = screen.alliancePanel.width;
            uiCount = 1;
        }

        // -1 when there is no target
        float targetCenterY = rect != null ? rect.y + rect.height / 2f : -1f;

        if (uiCount > 0 && uiW > 0) {
            float uiCenterX = uiX + uiW / 2f;
            float screenMidX = Ui.screenWidth / 2f;
            // The free side is opposite the panel's centre, so a panel centred left of mid-screen
            // leaves the space to its right.
            boolean uiOnLeft = uiCenterX < screenMidX;
            
            float space;
            if (uiOnLeft) {
                // Space is from uiRight to screen.width
                space = Ui.screenWidth - (uiX + uiW);
            } else {
                // Space is from 0 to uiLeft
                space = uiX;
            }

            // Enough free space beside the panel for the tooltip
            if (space >= Ui.dp(360)) {
                // Example: on a 1280 px screen with a panel at x 0 and width 600, the panel is on
                // the left and space is 680. freeSpaceCenterX is (1280+600)/2 = 940, and desiredW
                // 640 is clamped to dp(320).
                float freeSpaceCenterX;
                
                if (uiOnLeft) {
                    // Space is from uiRight to screen.width. Center is average of them.
                    freeSpaceCenterX = (Ui.screenWidth + uiX + uiW) / 2f;
                } else {
                    // Space is from 0 to uiLeft. Center is average of them.
                    freeSpaceCenterX = uiX / 2f;
                }

                finalX = freeSpaceCenterX;
                float desiredW = space - Ui.dp(40);
                // Tooltip width is kept between dp(260) and dp(320), leaving dp(40) of slack
                // beside the panel when space is tight.
                desiredTooltipW = Math.max(Ui.dp(260), Math.min(Ui.dp(320), desiredW));
            } else {
                // Tooltip top/bottom depends on target side
                if (targetCenterY != -1f) {
                    // When there is no room beside the panel, the tooltip moves to the vertical
                    // half opposite the target so it does not cover it: a target centre above half
                    // the height sends it to dp(140), otherwise to dp(160) from the far edge.
                    finalY = (targetCenterY > screenH / 2f) ? Ui.dp(140) : (screenH - Ui.dp(160));
                } else if (needsInput) {
                    finalY = screenH - Ui.dp(160);
                }
            }
        } else {
            // No UI in the way, use balanced default if in a button step
            if (targetCenterY != -1f) {
                finalY = (targetCenterY > screenH / 2f) ? Ui.dp(140) : (screenH - Ui.dp(160));
            } else if (needsInput) {
                finalY = screenH - Ui.dp(160);
            }
        }
        
        // Fixed placement for the territory capture tutorial
        if ("TERRITORY_CAPTURE".equals(TutorialManager.getInstance().currentTutorial)) {
            // This tutorial ignores all the placement above and always uses a fixed spot and
            // width.
            finalX = Ui.screenWidth / 2f;
            finalY = Ui.dp(140);
            desiredTooltipW = Ui.dp(320);
        }

        if (!initialized) {
            smoothPos.x = finalX;
            smoothPos.y = finalY;
            initialized = true;
        } else {
            // Smooth panning
            float dt = ScenarioHost.graphics.getDeltaTime();
            // The factor is capped at 0.95 so a long frame never jumps fully. Example at 60 fps:
            // dt*9 is 0.15 and 1-(0.85)^2 is 0.2775, the weight passed to lerp.
            float factor = (float) Math.min(dt * 9f, 0.95f);
            smoothPos.x = MathUtil.lerp(finalX, smoothPos.x, 1f - (float) Math.pow(1f - factor, 2.0), smoothPos.x);
            smoothPos.y = MathUtil.lerp(finalY, smoothPos.y, 1f - (float) Math.pow(1f - factor, 2.0), smoothPos.y);
        }

        // The tooltip is drawn at the smoothed position, not the computed one, so it slides when
        // panels open or the target moves.
        drawTooltip(batch, step, smoothPos.x, smoothPos.y, desiredTooltipW);

        // --- Draw Pointer for CLICK_UI steps ---
        if (step.type == TutorialStep.StepType.CLICK_UI && rect != null) {
            float tx = focusPos.x;
            float ty = focusPos.y;
            float pulse = 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(s.opacity * 4f));
            int size = Ui.dp(28);
            
            batch.setColor(1f, 0.9f, 0.6f, pulse * 0.3f);
            int hs = Ui.dp(40);
            // A faint square centred on the pointer point serves as a glow, while the cursor image
            // is drawn with its corner at that point.
            ImageManager.getImage(GameImages.pixel).draw(batch, (int)(tx - hs/2), (int)(ty - hs/2), hs, hs);
            
            batch.setColor(1, 1, 1, 1);
            ImageManager.getImage(GameImages.cursorWhite).draw(batch, (int)tx, (int)ty, size, size);
            batch.setColor(Color.WHITE);
        }

        // --- Draw Skip Button / Icon ---
        String skip = LanguageManager.get("tut_skip");
        GlyphLayout gl = Ui.glyphLayout;
        gl.setText(Ui.labelFont, skip);
        float tw = gl.width;
        float th = gl.height;
        
        int padX = Ui.dp(16);
        int padY = Ui.dp(10);
        // Button size follows the localised text plus dp(16) and dp(10) padding on each side, so
        // it grows with longer translations.
        int btnW = (int)(tw + padX * 2);
        int btnH = (int)(th + padY * 2);
        int btnX = screenW - btnW - Ui.dp(16);
        int btnY = screenH - btnH - Ui.dp(16);
        
        // Guardar el rect del botón de saltar
        highlightRect.set(btnX, btnY, btnW, btnH);
        
        batch.setColor(0.8f, 0, 0, 0.5f); // Red base
        ImageManager.getImage(GameImages.pixel).draw(batch, btnX, btnY, btnW, btnH);
        
        batch.setColor(1f, 0.2f, 0.2f, 0.8f); // Brighter Red border
        // The border is drawn as four 1 px strips over the edges of the red fill.
        ImageManager.getImage(GameImages.pixel).draw(batch, btnX, btnY, btnW, 1); // top
        ImageManager.getImage(GameImages.pixel).draw(batch, btnX, btnY + btnH - 1, btnW, 1); // bottom
        ImageManager.getImage(GameImages.pixel).draw(batch, btnX, btnY, 1, btnH); // left
        ImageManager.getImage(GameImages.pixel).draw(batch, btnX + btnW - 1, btnY, 1, btnH); // right

        batch.setColor(Color.WHITE);
        float txtX = btnX + padX;
        float txtY = btnY + padY;
        if (Ui.labelFont != null) {
            Ui.labelFont.setColor(1, 1, 1, 1);
            Ui.labelFont.draw(batch, skip, txtX, txtY);
            Ui.labelFont.setColor(Color.WHITE);
        }
    }

    /**
     * Draws the speech bubble centred near (centerX, centerY), clamped to the screen, using alpha
     * for its fade and elapsed for typing. It uses render's silhouette and is called from render
     * after placement.
     */
    public final void drawTooltip(SpriteBatch batch, TutorialStep step, float centerX, float centerY, float maxW) {
        if (step == null) return;
        String text = step.text;
        // A step without text shows no bubble, silhouette or tap hint.
        if (text == null) return;

        // Append progress info
        if (step.requiredCount > 0) {
            // The localised progress template has {0} replaced by progress and {1} by the required
            // count, and the result is appended on its own line after a blank line.
            String taskTxt = LanguageManager.get("tut_task_progress").replace("{0}", String.valueOf(step.progress)).replace("{1}", String.valueOf(step.requiredCount));
            text += "\n\n[ " + taskTxt + " ]";
        }

        // Calculate visible text for typing animation
        int totalChars = text.length();
        // The text types at 35 characters per second. For example, after 0.5 s, 17 characters
        // show; once the count reaches the full length, the whole string is used.
        int visibleChars = (int) (elapsed * 35f);
        String currentText = visibleChars >= totalChars ? text : text.substring(0, Math.max(0, Math.min(visibleChars, totalChars)));

        // Wrap text to get height FULL TEXT (to keep bubble height constant during typing)
        GlyphLayout gl = Ui.glyphLayout;
        // Layout is measured on the full text wrapped at maxW, so the bubble's width and height
        // stay fixed while characters appear.
        gl.setText(Ui.bodyFont, text, 0, text.length(), Color.WHITE, maxW, 1, true, null);
        float txtW = gl.width;
        float txtH = gl.height;

        int minH = Ui.dp(50);
        float sideIconSize = Ui.dp(20);
        float sideSpace = Ui.dp(16);
        
        // Silhouette dimensions
        float targetH = Math.min(minH, sideIconSize + txtH);
        float silW = 0, silH = 0;
        if (silhouette != null) {
            float sw = silhouette.getWidth();
            float sh = silhouette.getHeight();
            // Scale to fit targetH without clipping
            float s = Math.min(targetH / sw, targetH / sh);
            silH = sh * s;
            silW = sw * s;
        }
        float padLeft = Ui.dp(16);
        
        float pad2 = Ui.dp(12);
        // Only three quarters of the silhouette width plus dp(16) is added, because the silhouette
        // starts a quarter of its width to the left of the text padding.
        float contentW = txtW + (silW > 0 ? silW - (silW > 0 ? silW * 0.25f : 0) + sideSpace : 0);
        float boxW = padLeft * 2 + contentW;
        float boxH = pad2 * 2 + txtH;
        
        // Animated hover effect
        float hoverOffset = (float)Math.sin(System.currentTimeMillis() / 800f) * Ui.dp(5);

        float boxX = centerX - boxW / 2f;
        float boxY = centerY - boxH / 2f + hoverOffset;
        
        // Clamp to screen
        float margin = Ui.dp(8);
        // The clamp keeps a dp(8) margin; a bubble wider than the screen ends up pinned to the
        // right margin.
        if (boxX < margin) boxX = margin;
        else if (boxX + boxW > Ui.screenWidth - margin) boxX = Ui.screenWidth - boxW - margin;
        if (boxY < margin) boxY = margin;
        else if (boxY + boxH > Ui.screenHeight - margin) boxY = Ui.screenHeight - boxH - margin;

        // Shadow
        float a = alpha;
        batch.setColor(0, 0, 0, a * 0.5f);
        // Layers go from back to front: shadow offset by dp(6), border-coloured fill, inner panel
        // inset by dp(3), accent strip, corner marks. All use the fade alpha.
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + Ui.dp(6)), (int)(boxY + Ui.dp(6)), (int)boxW, (int)boxH);
        
        // Background (outer border color)
        Color outerCol = Ui.borderColor;
        batch.setColor(outerCol.r, outerCol.g, outerCol.b, a);
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)boxX, (int)boxY, (int)boxW, (int)boxH);

        // Main content box
        int b = Ui.dp(3);
        Color innerCol = Ui.panelColor;
        batch.setColor(innerCol.r, innerCol.g, innerCol.b, a);
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + b), (int)(boxY + b), (int)(boxW - b * 2), (int)(boxH - b * 2));

        // Internal accent line (bottom)
        int accentH = Ui.dp(3);
        Color accentCol = Ui.accentColor;
        batch.setColor(accentCol.r, accentCol.g, accentCol.b, a * 0.8f);
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + b), (int)(boxY + b), (int)(boxW - b * 2), accentH);

        // Corner accents
        int cl = Ui.dp(4);
        int cInSite = Ui.dp(5);
        Color cornerCol = Ui.cornerColor;
        batch.setColor(cornerCol.r, cornerCol.g, cornerCol.b, a);
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + cInSite), (int)(boxY + cInSite), cl, cl); // TL
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + boxW - cInSite - cl), (int)(boxY + cInSite), cl, cl); // TR
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + cInSite), (int)(boxY + boxH - cInSite - cl), cl, cl); // BL
        ImageManager.getImage(GameImages.pixel).draw(batch, (int)(boxX + boxW - cInSite - cl), (int)(boxY + boxH - cInSite - cl), cl, cl); // BR

        // Text
        batch.setColor(Color.WHITE);
        float innerX = boxX + padLeft;
        // Same offset as in contentW, so the text starts just after the visible part of the
        // silhouette.
        float silOffset = silW > 0 ? silW - (silW > 0 ? silW * 0.25f : 0) + sideSpace : 0;
        float textX = innerX + silOffset;
        float textY = boxY + pad2;
        
        Color ttCol = Ui.textColor;
        Ui.bodyFont.setColor(new Color(ttCol.r, ttCol.g, ttCol.b, a));
        // Draws only the typed prefix but wraps at the full text's width, so line breaks match the
        // final layout.
        Ui.bodyFont.draw(batch, currentText, textX, textY, txtW, 1, true);
        Ui.bodyFont.setColor(Color.WHITE);

        // Draw "Tap to continue" hint — shown during ANY_CLICK/WAIT steps
        TutorialStep effectiveStep = TutorialManager.getInstance().currentStep();
        // Like render, the hint follows TutorialManager's current step rather than the step passed
        // in.
        boolean showTapHint = (effectiveStep != null) && (effectiveStep.type == TutorialStep.StepType.ANY_CLICK || effectiveStep.type == TutorialStep.StepType.WAIT);
        if (showTapHint) {
            String hint = LanguageManager.get("tut_tap_continue");
            gl.setText(Ui.labelFont, hint);
            // The hint is centred on the requested centre and placed dp(14) beyond the box edge.
            float hx = centerX - gl.width / 2f;
            float hy = boxY + boxH + Ui.dp(14);

            // Pulsing hint alpha
            float timeFactor = state.opacity * 1000f * 0.003f;
            float pulse = 0.5f + 0.5f * (float)Math.sin(timeFactor + 1f);
            Color hintCol = new Color(1f, 1f, 1f, MathUtil.mixAlpha(pulse, 0.3f, 0.5f, a));

            if (Ui.labelFont != null) {
                Ui.labelFont.setColor(hintCol);
                Ui.labelFont.draw(batch, hint, hx, hy);
                Ui.labelFont.setColor(Color.WHITE);
            }
        }

        // Draw Silhouette
        if (silhouette != null) {
            // Starts a quarter of the silhouette's width before the text padding, matching the
            // offset subtracted in contentW.
            float swX = innerX - 0.25f * silW;
            // Center vertically + subtle hover
            float silHover = (float)Math.sin(System.currentTimeMillis() / 1200.0) * Ui.dp(8);
            float swY = boxY + (boxH - silH) / 2f + silHover;
            batch.setColor(1f, 1f, 1f, a); // Ensure alpha
            batch.draw(silhouette, swX, swY, silW, silH);
            batch.setColor(Color.WHITE);
        }
    }

    /**
     * Advances the animations by delta seconds and must run once per frame alongside render. It
     * updates the shared clock, the pointer easing, the fade and the typing timer.
     */
    public final void update(float delta) {
        state.opacity += delta;
        
        // Smooth focus
        float lerpFactor = 1f - (float) Math.pow(1f - Math.min(delta * 5f, 0.95f), 2);
        
        focusPos.x = focusPos.x * (1f - lerpFactor) + targetPos.x * lerpFactor;
        focusPos.y = focusPos.y * (1f - lerpFactor) + targetPos.y * lerpFactor;
        
        // MathUtil.approach recomputes alpha each frame from delta, a rate of 4 and a goal of 1.
        // render resets alpha to 0 on each new step.
        alpha = MathUtil.approach(delta, 4f, alpha, 1f);
        // Keeps growing while a step is shown and is reset only by render on a step change.
        elapsed += delta;
    }
}
