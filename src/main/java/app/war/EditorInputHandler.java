/*
 * Handles mouse and touch input for painting a cell selection on a GameScreen, and acts only while
 * editor.dirty is set. A circular area near the bottom-right corner can be dragged; a two-row
 * toolbar sets the tool and brush size and selects, clears, applies or cancels; the rest of the
 * screen pans the camera or paints. touchDown records a start time and position and either starts
 * panning or marks a pending tap. touchDragged turns a pending tap into panning or a brush stroke.
 * touchUp runs a leftover tap as one brush stamp or a flood fill, then resets the gesture flags.
 */
package app.war;

import app.audio.SoundManager;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector3;
import game.country.LanguageManager;
import java.util.HashSet;
import java.util.LinkedList;

public final class EditorInputHandler extends InputAdapter {

    public final GameScreen editor;
    /**
     * True once a press has become a brush stroke, so later drags keep stamping until touchUp
     * clears it.
     */
    public boolean touchCancelled = false;
    public boolean panning = false;
    /**
     * True from a draw/erase press until the finger is held or moved far enough; touchUp acts only
     * on a tap still pending.
     */
    public boolean tapPending = false;
    public long touchStartTime = 0L;
    public float touchStartX = 0.0f;
    public float touchStartY = 0.0f;
    public float panStartX = 0.0f;
    public float panStartY = 0.0f;


    public EditorInputHandler(GameScreen editor) {
        this.editor = editor;
    }

    public final boolean scrolled(float amountX, float amountY) {
        // Returning false when not editing lets other input processors receive the scroll.
        if (!this.editor.dirty) return false;
        // The brush is resized only while key code 129 or 130 is held; otherwise the scroll is
        // left to others.
        if (!ScenarioHost.input.isKeyPressed(129) && !ScenarioHost.input.isKeyPressed(130)) {
            return false;
        }
        // amountY is truncated to an int before doubling, so a scroll of 1 at size 20 gives 18,
        // while fractional scrolls below 1 change nothing; the result is clamped to 2..100.
        this.editor.brushSize = Math.max(2, Math.min(100, this.editor.brushSize - (int) amountY * 2));
        return true;
    }

    public boolean touchDown(int screenX, int screenY, int pointer, int button) {


        GameScreen editor = this.editor;
        if (!editor.dirty) return false;
        {
            {
                // The hit area is a circle around a point dp(52)+dp(24) in from the right and
                // bottom edges; its radius is 1.4 times the button size, so a size of 52 gives
                // 72.8, squared on the next line.
                int fabSize = ScreenMetrics.dp(52);
                float fabCenterX = (float) ScreenMetrics.screenWidth - (float) fabSize - (float) ScreenMetrics.dp(24);
                float fabCenterY = (float) ScreenMetrics.screenHeight - (float) fabSize - (float) ScreenMetrics.dp(24);
                float radiusSq = (float) fabSize * 1.4f;
                radiusSq *= radiusSq;
                float dx = (float) screenX - fabCenterX;
                float dy = (float) screenY - fabCenterY;
                // The first pointer may grab the circle only when no draw mode is active, so a
                // painting finger that strays there keeps painting; a drag already in progress is
                // never replaced.
                if (dx * dx + dy * dy <= radiusSq && !editor.dragging && (pointer > 0 || "none".equals(editor.drawMode))) {
                    // activeLayer records which pointer owns this drag; touchDragged and touchUp
                    // compare against it before any other handling.
                    editor.activeLayer = pointer;
                    editor.dragStartX = (float) screenX;
                    editor.dragStartY = (float) screenY;
                    editor.touchX = (float) screenX;
                    editor.touchY = (float) screenY;
                    editor.dragging = true;
                    return true;
                }
            }
            // Pointers other than the first never pan or paint.
            if (pointer > 0) return false;
            this.panning = false;
            this.touchCancelled = false;
            this.tapPending = false;
            this.touchStartTime = System.currentTimeMillis();
            this.touchStartX = (float) screenX;
            this.touchStartY = (float) screenY;
            if (this.editor.dirty) {
                // Converts raw pixel coordinates into ScreenMetrics units; with a 2160-pixel-wide
                // display and a screenWidth of 1080, scX is 2, so x=1000 maps to 500.
                float scX = (float) ScenarioHost.graphics.getWidth() / (float) ScreenMetrics.screenWidth;
                float scY = (float) ScenarioHost.graphics.getHeight() / (float) ScreenMetrics.screenHeight;
                int mx = (int) ((float) screenX / scX);
                int my = (int) ((float) screenY / scY);
                int toolbarW = ScreenMetrics.dp(620);
                int toolbarH = ScreenMetrics.dp(200);
                int toolbarX = (ScreenMetrics.screenWidth - toolbarW) / 2;
                int toolbarY = ScreenMetrics.screenHeight - toolbarH - ScreenMetrics.dp(20);
                // Any press inside the toolbar rectangle returns true further down, even if it
                // misses every button, so it never pans or paints the map.
                if (mx >= toolbarX && mx <= toolbarX + toolbarW && my >= toolbarY && my <= toolbarY + toolbarH) {
                    int btnH = ScreenMetrics.dp(36);
                    int row1Y = toolbarY + ScreenMetrics.dp(80);
                    int drawW = ScreenMetrics.dp(96);
                    int eraseW = ScreenMetrics.dp(96);
                    int brushW = ScreenMetrics.dp(96);
                    int fillW = ScreenMetrics.dp(96);
                    int szLabelW = ScreenMetrics.dp(32);
                    int szValueW = ScreenMetrics.dp(36);
                    int stepW = ScreenMetrics.dp(32);
                    int p1 = ScreenMetrics.dp(10);
                    int p2 = ScreenMetrics.dp(24);
                    int p3 = ScreenMetrics.dp(10);
                    int p4 = ScreenMetrics.dp(24);
                    int p5 = ScreenMetrics.dp(6);
                    int p6 = ScreenMetrics.dp(6);
                    // Row-one width is the four tool buttons, the minus box, the size value and
                    // the plus box, plus gaps; at dp(n)=n this is 384+100+80 = 564, and the next
                    // line centres it 28 in from the toolbar's left edge.
                    int tbTotal = drawW + p1 + eraseW + p2 + brushW + p3 + fillW + p4 + szLabelW + p5 + szValueW + p6 + stepW;
                    int tbStartX = toolbarX + (toolbarW - tbTotal) / 2;
                    int drawEnd = tbStartX + drawW;
                    int eraseStart = drawEnd + p1;
                    int eraseEnd = eraseStart + eraseW;
                    int brushStart = eraseEnd + p2;
                    int brushEnd = brushStart + brushW;
                    int fillStart = brushEnd + p3;
                    int fillEnd = fillStart + fillW;
                    int minusStart = fillEnd + p4;
                    int minusEnd = minusStart + szLabelW;
                    // The plus box starts after the size value box, which has no action of its
                    // own.
                    int plusStart = minusEnd + p5 + szValueW + p6;
                    SoundManager.SoundType clickSnd = SoundManager.SoundType.BUTTON_CLICK;
                    if (my >= row1Y && my <= row1Y + btnH) {
                        if (mx >= tbStartX && mx <= drawEnd) {
                            // Pressing the active mode again switches back to "none"; picking draw
                            // or erase replaces the other.
                            editor.drawMode = "draw".equals(editor.drawMode) ? "none" : "draw";
                            SoundManager.getInstance().play(clickSnd);
                        } else if (mx >= eraseStart && mx <= eraseEnd) {
                            editor.drawMode = "erase".equals(editor.drawMode) ? "none" : "erase";
                            SoundManager.getInstance().play(clickSnd);
                        } else if (mx >= brushStart && mx <= brushEnd) {
                            // Brush and fill only set the tool and never toggle off.
                            editor.brushMode = "brush";
                            SoundManager.getInstance().play(clickSnd);
                        } else if (mx >= fillStart && mx <= fillEnd) {
                            editor.brushMode = "fill";
                            SoundManager.getInstance().play(clickSnd);
                        } else if (mx >= minusStart && mx <= minusEnd) {
                            // The minus and plus buttons step by 2 and stay in the same 2..100
                            // range as the scroll wheel.
                            editor.brushSize = Math.max(2, editor.brushSize - 2);
                            SoundManager.getInstance().play(clickSnd);
                        } else if (mx >= plusStart && mx <= plusStart + stepW) {
                            editor.brushSize = Math.min(100, editor.brushSize + 2);
                            SoundManager.getInstance().play(clickSnd);
                        }
                    }
                    int rowGap = ScreenMetrics.dp(18);
                    int r2Y = toolbarY + ScreenMetrics.dp(132);
                    int r2BtnH = ScreenMetrics.dp(44);
                    int ra1 = ScreenMetrics.dp(130);
                    int ra2 = ScreenMetrics.dp(130);
                    int ra3 = ScreenMetrics.dp(130);
                    int ra4 = ScreenMetrics.dp(130);
                    // Row two has four 130-wide buttons with 18-unit gaps, 574 in total at
                    // dp(n)=n, centred in the toolbar.
                    int rowTotal = ra1 + rowGap + ra2 + rowGap + ra3 + rowGap + ra4;
                    int b1X = toolbarX + (toolbarW - rowTotal) / 2;
                    int b1End = b1X + ra1;
                    int b2X = b1End + rowGap;
                    int b2End = b2X + ra2;
                    int b3X = b2End + rowGap;
                    int b3End = b3X + ra3;
                    int b4X = b3End + rowGap;
                    if (my >= r2Y && my <= r2Y + r2BtnH) {
                        HashSet<Long> sel = editor.selectedCountries;
                        // Select-all rebuilds the selection from scratch. In "release" mode it
                        // takes cells whose ownerGrid2 equals hoverIndex and, when selectedId is a
                        // key of countries, whose baseGrid also equals selectedId. In every other
                        // mode it takes cells whose baseGrid equals hoverIndex.
                        if (mx >= b1X && mx <= b1End) {
                            SoundManager.getInstance().play(clickSnd);
                            if (editor.mapData != null && editor.mapData.baseGrid != null && editor.mapData.ownerGrid2 != null) {
                                int gh = editor.mapData.baseGrid.length;
                                // The width is read from row 0, so the grid must be rectangular
                                // and have at least one row.
                                int gw = editor.mapData.baseGrid[0].length;
                                sel.clear();
                                boolean isRelease = "release".equals(editor.diplomacyMode);
                                boolean hasSecondary = isRelease && editor.mapData.countries.containsKey(editor.selectedId);
                                for (int y = 0; y < gh; ++y) {
                                    for (int x = 0; x < gw; ++x) {
                                        if (isRelease) {
                                            if (editor.mapData.ownerGrid2[y][x] != editor.hoverIndex) continue;
                                            if (hasSecondary && editor.mapData.baseGrid[y][x] != editor.selectedId)
                                                continue;
                                        } else if (editor.mapData.baseGrid[y][x] != editor.hoverIndex) continue;
                                        sel.add(GameScreen.packCoords(x, y));
                                    }
                                }
                            }
                        } else if (mx >= b2X && mx <= b2End) {
                            SoundManager.getInstance().play(clickSnd);
                            sel.clear();
                        } else if (mx >= b3X && mx <= b3End) {
                            SoundManager.getInstance().play(clickSnd);
                            // Apply needs at least one selected cell; with none it only shows a
                            // toast and stays in edit mode.
                            if (sel.isEmpty()) {
                                editor.showToast(LanguageManager.getString("toast_must_paint_one"));
                            } else {
                                // Leaving edit mode drops any drag on the circle and sets
                                // zoomLevel to 0.6. Once dirty is false, every handler here stops
                                // acting on map input.
                                editor.dirty = false;
                                editor.dragging = false;
                                editor.activeLayer = -1;
                                editor.zoomLevel = 0.6f;
                                // The listener gets a new HashSet holding the cells, so later
                                // changes to the editor's selection do not reach it.
                                if (editor.listener != null) editor.listener.onApply(new HashSet<Long>(sel));
                                // Shows the panel that belongs to the current diplomacy mode
                                // again; "release" shows two of them.
                                if ("ultimatum".equals(editor.diplomacyMode)) {
                                    if (editor.ultimatumDialog != null) {
                                        editor.ultimatumDialog.setVisible(true);
                                    }
                                } else if ("peace".equals(editor.diplomacyMode)) {
                                    if (editor.peaceConferencePanel != null) {
                                        editor.peaceConferencePanel.setVisible(true);
                                    }
                                } else if ("release".equals(editor.diplomacyMode)) {
                                    if (editor.dialogPanel != null) {
                                        editor.dialogPanel.setVisible(true);
                                    }
                                    if (editor.diplomacy != null) {
                                        editor.diplomacy.setVisible(true);
                                    }
                                }
                                if (editor.menuScreen != null) editor.menuScreen.setVisible(true);
                            }
                        } else if (mx >= b4X && mx <= b4X + ra1) {
                            SoundManager.getInstance().play(clickSnd);
                            editor.dirty = false;
                            editor.dragging = false;
                            editor.activeLayer = -1;
                            editor.zoomLevel = 0.6f;
                            if (editor.listener != null) editor.listener.onClear();
                            if ("ultimatum".equals(editor.diplomacyMode)) {
                                if (editor.ultimatumDialog != null) {
                                    editor.ultimatumDialog.setVisible(true);
                                }
                            } else if ("peace".equals(editor.diplomacyMode)) {
                                if (editor.peaceConferencePanel != null) {
                                    editor.peaceConferencePanel.setVisible(true);
                                }
                            } else if ("release".equals(editor.diplomacyMode)) {
                                if (editor.dialogPanel != null) {
                                    editor.dialogPanel.setVisible(true);
                                }
                                if (editor.diplomacy != null) {
                                    editor.diplomacy.setVisible(true);
                                }
                            }
                            if (editor.menuScreen != null) editor.menuScreen.setVisible(true);
                        }
                    }
                    return true;
                }
            }
            // Outside the toolbar, a left press with no draw mode pans at once; with draw or erase
            // it becomes a pending tap. Other buttons do nothing here but still consume the press.
            if ("none".equals(editor.drawMode) && button == 0) {
                this.panning = true;
                this.panStartX = (float) screenX;
                this.panStartY = (float) screenY;
            } else if (button == 0) {
                this.tapPending = true;
            }

            return true;
        }
    }

    public boolean touchDragged(int screenX, int screenY, int pointer) {


        GameScreen editor = this.editor;
        // The circle drag is checked before the editing check, so it keeps tracking its pointer
        // even if editing ends mid-drag.
        if (pointer == editor.activeLayer && editor.dragging) {
            editor.touchX = (float) screenX;
            editor.touchY = (float) screenY;
            return true;
        }
        if (!editor.dirty) return false;
        if (pointer > 0) return false;
        if (this.tapPending) {
            long elapsed = System.currentTimeMillis() - this.touchStartTime;
            float dx = (float) screenX - this.touchStartX;
            float dy = (float) screenY - this.touchStartY;
            float distSq = dx * dx + dy * dy;
            // a long press or a drag turns the pending tap into panning or painting
            if (elapsed >= 250L) {
                this.panning = true;
                this.tapPending = false;
                this.panStartX = (float) screenX;
                this.panStartY = (float) screenY;
            } else if (distSq >= 400.0f) {
                if ("none".equals(editor.drawMode)) {
                    this.panning = true;
                    this.tapPending = false;
                    this.panStartX = (float) screenX;
                    this.panStartY = (float) screenY;
                } else {
                    // In brush mode the stroke stamps the start point and then the current point.
                    // In fill mode the tap is dropped and nothing is filled, because touchUp acts
                    // only on a pending tap.
                    this.touchCancelled = true;
                    this.tapPending = false;
                    if ("brush".equals(editor.brushMode)) {
                        GameScreen.applyBrush(editor, (int) this.touchStartX, (int) this.touchStartY);
                        GameScreen.applyBrush(editor, screenX, screenY);
                    }
                }
            }
        }
        if (this.panning) {
            float dx = (float) screenX - this.panStartX;
            float dy = (float) screenY - this.panStartY;
            // Converts the pixel delta into world units scaled by camera zoom; for example dx=10,
            // a world-to-screen ratio of 0.5 and zoom 2 move the camera by -10 in x. x is negated
            // and y is not, because screen y points down while world y points up.
            float scaleX = editor.viewport.worldWidth / editor.viewport.screenWidth;
            float scaleY = editor.viewport.worldHeight / editor.viewport.screenHeight;
            float zoom = editor.camera2.zoom;
            float moveX = -dx * scaleX * zoom;
            float moveY = dy * scaleY * zoom;
            // A zero viewport screen size would make the scale NaN or infinite; such moves are
            // skipped instead of corrupting the camera position.
            if (!Float.isNaN(moveX) && !Float.isInfinite(moveX))
                editor.camera2.position.x += moveX;
            if (!Float.isNaN(moveY) && !Float.isInfinite(moveY))
                editor.camera2.position.y += moveY;
            // anchorPoint is kept equal to the camera position, and cameraTarget and dragVelocity
            // are zeroed, on every pan step.
            editor.anchorPoint.x = editor.camera2.position.x;
            editor.anchorPoint.y = editor.camera2.position.y;
            editor.cameraTarget.setZero();
            editor.dragVelocity.setZero();
            editor.needsRedraw = true;
            // The reference point moves to the current touch, so each event pans only by the
            // movement since the last one.
            this.panStartX = (float) screenX;
            this.panStartY = (float) screenY;
            return true;
        } else if (this.touchCancelled && "brush".equals(editor.brushMode)) {
            GameScreen.applyBrush(editor, screenX, screenY);
            return true;
        }

        return false;
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button) {


        GameScreen editor = this.editor;
        // Releasing the circle's pointer puts the touch point back at where the drag started.
        if (pointer == editor.activeLayer && editor.dragging) {
            editor.dragging = false;
            editor.activeLayer = -1;
            editor.touchX = editor.dragStartX;
            editor.touchY = editor.dragStartY;
            return true;
        }
        // When not editing, the event is consumed only if zoomLevel is positive.
        if (!editor.dirty) return editor.zoomLevel > 0.0f;
        if (pointer > 0) return false;
        if (button == 0) {
            // Only a tap that was never turned into a pan or stroke paints, and only when a draw
            // or erase mode is active.
            if (this.tapPending && !"none".equals(editor.drawMode)) {
                if ("brush".equals(editor.brushMode)) {
                    GameScreen.applyBrush(editor, (int) this.touchStartX, (int) this.touchStartY);
                } else if ("fill".equals(editor.brushMode)) {
                    // Screen coordinates become world coordinates, and grid y is flipped from
                    // bounds.height; with a height of 500 and world y 120, the grid row is 380.
                    Vector3 world = editor.drawPaintLayer((int) this.touchStartX, (int) this.touchStartY);
                    int gx = (int) world.x;
                    int gy = (int) (editor.bounds.height - world.y);
                    if (editor.mapData != null && editor.mapData.ownerGrid2 != null) {
                        int gh = editor.mapData.ownerGrid2.length;
                        int gw = editor.mapData.ownerGrid2[0].length;
                        if (gx >= 0 && gx < gw && gy >= 0 && gy < gh && editor.mapData.baseGrid != null) {
                            boolean isRelease = "release".equals(editor.diplomacyMode);
                            boolean hasSecondary = isRelease && editor.mapData.countries.containsKey(editor.selectedId);
                            // The start cell must match the same rule that select-all uses;
                            // otherwise the fill does nothing.
                            boolean target = isRelease ? editor.mapData.ownerGrid2[gy][gx] == editor.hoverIndex && (!hasSecondary || editor.mapData.baseGrid[gy][gx] == editor.selectedId) : editor.mapData.baseGrid[gy][gx] == editor.hoverIndex;
                            if (target) {
                                // flood-fill the selection over matching neighbour cells
                                LinkedList<Long> queue = new LinkedList<>();
                                HashSet<Long> visited = new HashSet<>();
                                long startKey = GameScreen.packCoords(gx, gy);
                                queue.add(startKey);
                                visited.add(startKey);
                                // Draw mode adds cells to the selection and erase mode removes
                                // them.
                                boolean drawing = "draw".equals(editor.drawMode);
                                while (!queue.isEmpty()) {
                                    long key = queue.poll();
                                    int cx = (int) (key >> 32);
                                    int cy = (int) (key & 4294967295L);
                                    HashSet<Long> sel = editor.selectedCountries;
                                    if (drawing) sel.add(key);
                                    else sel.remove(key);
                                    int[] dx = {1, -1, 0, 0};
                                    int[] dy = {0, 0, 1, -1};
                                    for (int d = 0; d < 4; ++d) {
                                        int nx = cx + dx[d];
                                        int ny = cy + dy[d];
                                        if (nx < 0 || nx >= gw || ny < 0 || ny >= gh) continue;
                                        if (isRelease) {
                                            if (editor.mapData.ownerGrid2[ny][nx] != editor.hoverIndex) continue;
                                            if (hasSecondary && editor.mapData.baseGrid[ny][nx] != editor.selectedId)
                                                continue;
                                        } else if (editor.mapData.baseGrid[ny][nx] != editor.hoverIndex)
                                            continue;
                                        long nk = GameScreen.packCoords(nx, ny);
                                        // visited makes sure each cell is queued at most once, so
                                        // the fill ends even on large matching areas.
                                        if (visited.contains(nk)) continue;
                                        visited.add(nk);
                                        boolean inSel = sel.contains(nk);
                                        // Drawing spreads only into cells not yet selected, and
                                        // erasing only into selected ones. The fill therefore
                                        // stops at cells that already have the target state, as
                                        // well as at cells that fail the match rule.
                                        if (drawing) {
                                            if (inSel) continue;
                                            queue.add(nk);
                                            continue;
                                        }
                                        if (!inSel) continue;
                                        queue.add(nk);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The gesture flags are cleared for every left-button release, whether or not anything
            // was painted.
            this.touchCancelled = false;
            this.panning = false;
            this.tapPending = false;
            editor.needsRedraw = false;
            return true;
        }
        // Releases of other buttons return false and leave the gesture flags as they are.
        return false;
    }
}
