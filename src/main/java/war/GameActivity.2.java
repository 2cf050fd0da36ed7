package war;

import android.content.res.AssetManager;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.j_2;
import com.badlogic.gdx.math.Matrix4;

import core.BaseScreen;
import core.InputRouter;
import core.Storage;
import dialogs.ColorPicker;
import app.colorpicker.ConfirmDialog;
import app.colorpicker.ImageEditDialog;
import app.colorpicker.TextInputDialog;
import app.assets.CountryFlagManager;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import geom.Bounds;
import geom.MathHelper;
import geom.Point2;
import geom.Point3;
import gesture.MapRenderer;
import gfx.Bitmap;
import gfx.BitmapIO;
import gfx.Camera;
import gfx.ImageData;
import gfx.LogHelper;
import hud.HudOverlay;
import overlay.GameContext;
import app.audio.MenuStack;
import app.ui.CountryStatisticsPanel;
import app.ui.GameEndDialog;
import panels.MenuSection;
import app.ui.MilitaryPanel;
import app.ui.ResearchPanel;
import app.ui.WarReportWindow;
import platform.Services;
import shaders.Shader;
import view.MapViewport;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import ru.nortarex.david.cgs.menus.MenuScreen;

public final class GameActivity extends BaseScreen {

  /* ---- Rendering / world state ---- */
  public WarManager mapData;
  public MapRenderer cameraView;
  public Game game;
  public Matrix4 projectionMatrix;
  public MapViewport viewport;
  public TerritoryRenderer eventSystem;
  public SelectionHandler cityView;
  public GameContext gameContext;
  public int focusedId = -1;
  public boolean dirty = false;
  public boolean autoSelectCountry = true;
  public String sessionName;
  public boolean started = false;

  /* ---- Selection / display state ---- */
  public final HashSet<Integer> selectedCountries = new HashSet<Integer>();
  public int playerCountryId = -1;
  public float zoomLevel = 0.0f;

  public int activeLayer = -1;
  public float elapsed2 = 0f;
  public boolean isPaused = false;

  /* ---- Overlays / panels ---- */
  public HudOverlay backdrop;
  public MilitaryPanel bottomBar;
  public GameEndDialog confirmPanel;
  public WarReportWindow warReport;
  public final HashSet<Integer> dirtyRegions = new HashSet<>();

  /* ---- UI / components ---- */
  public MenuStack hitTester;
  public MenuScreen menuScreen;
  public j_2 batch;
  public LayoutConfig layoutConfig;
  public CGSUpgradesMenu upgradesMenu;
  public ResearchPanel researchPanel;
  public CountryStatisticsPanel diplomacyOverlay;
  public TextInputDialog textInputDialog;
  public InputRouter inputHandler;

  /* ---- Highlight state ---- */
  public final HashSet<Integer> highlightedIds = new HashSet<>();
  public int lastHoveredId = Integer.MIN_VALUE;

  /* ---- Cell size ---- */
  public final float cellSize;

  /* ---- Camera ---- */
  public Camera camera2;
  public float brushScale = 1f;
  public float minZoom = 0.1f;
  public float maxZoom = 2.0f;
  public final Point2 cameraTarget;

  /* ---- Camera controller ---- */
  public Shader cameraController;
  private static final float INERTIA_MULT = 1500f;
  public boolean needsRedraw;
  public final Point2 dragVelocity;
  private static final float DRAG_SCALE = 0.04f;
  public final Point2 anchorPoint;

  /* ---- Input ---- */
  public final Bounds bounds;
  public final Point3 cursorPosition;
  public final Color borderColor;
  public final Color fillColor;
  public float animTime;
  public boolean hasPreview;
  public boolean confirmed;
  public int focusIndex, focusRow;

  /* ---- Projection ---- */
  public final void updateProjection() {
    int w = Services.graphics.getWidth();
    int h = Services.graphics.getHeight();
    Matrix4 matrix = projectionMatrix = new Matrix4();
    matrix.g(w, (float) h);
    // Flip the y axis so that the origin is the top-left corner
    float[] v = projectionMatrix.a;
    // With these two entries a screen y maps to clip y = 1 − 2y/h, so with h = 800, y = 0 lands at
    // the top (+1), y = 400 in the middle (0) and y = 800 at the bottom (−1).
    v[5] = -2f / h;
    v[13] = 1f;
  }

  /* ---- Input Processor ---- */
  public final class TouchHandler extends MapRenderer.GestureAdapter {
    public float savedScale = -1f;
    public boolean dragging = false;
    public boolean panning = false;
    public long lastTouchTime = 0L;
    public float velocityX = 0f, velocityY = 0f;

    @Override
    public final void reset() {
      dragging = false;
      savedScale = -1f;
    }

    @Override
    public final void touchDown(float x, float y) {
      panning = false;
      needsRedraw = false;
      lastTouchTime = System.currentTimeMillis();
      velocityX = 0f;
      velocityY = 0f;
      // A touch on a menu returns before clearing cameraTarget and dragVelocity, so camera motion
      // already under way keeps going.
      if (hitTester.isOverMenu((int) x, (int) y)) return;
      cameraTarget.setZero();
      dragVelocity.setZero();
    }

    @Override
    public final boolean touchUp(float x, float y, int pointer, int button) {
      needsRedraw = false;
      // Only a touch that never became a pan, with no pending lock and no dirty state, is handled
      // as a tap.
      if (!panning && !hasPendingLock(GameActivity.this) && !dirty) {
        // No drag — handle as a tap
        handleClick(x, y, 1, button);
      }
      velocityX = 0f;
      velocityY = 0f;
      return false;
    }

    @Override
    public final boolean longPress(float x, float y, int pointer, int button) {
      return false;
    }

    @Override
    public final boolean pan(float sdx, float sdy, int pointer) {
      // Only a drag that has already switched to panning feeds fling inertia.
      if (!panning) return false;
      float dx = MathHelper.clamp(sdx, -3500.00f, 3500.00f);
      float dy = MathHelper.clamp(sdy, -3500.00f, 3500.00f);
      float scaleX = viewport.worldWidth / viewport.screenWidth;
      float scaleY = viewport.worldHeight / viewport.screenHeight;
      float zoom = camera2.zoom;
      // x is negated so the map follows the finger; y is not, because screen y grows downward.
      // Multiplying by zoom keeps the fling speed the same on screen at any zoom.
      dragVelocity.x += -dx * scaleX * DRAG_SCALE * zoom;
      dragVelocity.y += dy * scaleY * DRAG_SCALE * zoom;
      // Inertia is capped at zoom × 1500, e.g. 750 at zoom 0.5.
      float max = zoom * INERTIA_MULT;
      if (dragVelocity.length() > max) {
        float vx = dragVelocity.x, vy = dragVelocity.y;
        float lenSq = vy * vy + vx * vx;
        // A zero length is skipped to avoid dividing by zero.
        if (lenSq != 0f) {
          float maxSq = max * max;
          if (lenSq > maxSq) {
            // The factor is max / length, so a length of 1000 with max 750 is scaled by 0.75 and
            // keeps its direction.
            dragVelocity.scale((float) Math.sqrt(maxSq / lenSq));
          } else if (lenSq < 0f) {
            dragVelocity.scale((float) Math.sqrt(0f / lenSq));
          }
        }
      }
      return true;
    }

    @Override
    public final boolean drag(float x, float y, float deltaX, float deltaY) {
      int fingers = 0;
      // Three or more fingers on screen are never treated as a pan.
      for (int i = 0; i < 20; i++)
        if (Services.input.isTouched(i)) fingers++;
      if (fingers >= 3) return false;
      if (hitTester.isOverMenu((int) x, (int) y)) return false;
      // While a pinch is active the drag is consumed without moving the camera.
      if (dragging) return true;
      if (layoutConfig != null && layoutConfig.visible && layoutConfig.animating) return true;
      long elapsed = System.currentTimeMillis() - lastTouchTime;
      boolean militaryDirty = menuScreen.activeSection == MenuSection.eMILITARY && mapData != null && mapData.dirty;
      float moveX = -deltaX * (viewport.worldWidth / viewport.screenWidth) * camera2.zoom * 0.8f;
      float moveY = deltaY * (viewport.worldHeight / viewport.screenHeight) * camera2.zoom * 0.8f;
      // A zero screen size would make these values NaN or infinite; zeroing them keeps the camera
      // position finite.
      if (Float.isNaN(moveX) || Float.isInfinite(moveX)) moveX = 0f;
      if (Float.isNaN(moveY) || Float.isInfinite(moveY)) moveY = 0f;
      if (!panning) {
        if (dirty) return false;
        // Movement inside the first 60 ms after touch-down (160 ms while the military section is
        // open and the map is dirty) only accumulates; panning starts once either axis exceeds
        // zoom × 100 world units, e.g. 50 at zoom 0.5. Until then the drag is left unconsumed.
        if (elapsed < (militaryDirty ? 160 : 60)) {
          velocityX += moveX;
          velocityY += moveY;
          if (Math.abs(velocityX) > camera2.zoom * 100f || Math.abs(velocityY) > camera2.zoom * 100f) {
            panning = true;
          } else {
            return false;
          }
        } else if (confirmed || hasPreview) {
          return true;
        } else {
          panning = true;
        }
      }
      if (panning) {
        // Movement gathered during the threshold phase is applied once, so the camera catches up
        // with the finger instead of lagging by the threshold distance.
        float vx = velocityX, vy = velocityY;
        if (vx != 0 || vy != 0) {
          camera2.position.translate(vx, vy, 0);
          velocityX = 0f;
          velocityY = 0f;
        }
        camera2.position.translate(moveX, moveY, 0);
        float camX = camera2.position.x, camY = camera2.position.y;
        anchorPoint.x = camX;
        anchorPoint.y = camY;
        // A direct drag cancels any pending camera target and fling inertia.
        cameraTarget.setZero();
        dragVelocity.setZero();
        needsRedraw = true;
      }
      return true;
    }

    @Override
    public final void pinch(float startDist, float currentDist) {
      dragging = true;
      // The brush scale at pinch start is kept until reset() sets savedScale back to −1, so each
      // pinch scales from its own starting value.
      if (savedScale < 0) savedScale = brushScale;
      if (currentDist <= 0) return;
      // Spreading the fingers lowers the scale: start 200, current 400 gives 0.5, so a saved scale
      // of 1 becomes 0.5 before clamping to [minZoom, maxZoom].
      float scaleFactor = startDist / currentDist;
      if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) return;
      brushScale = MathHelper.clamp(savedScale * scaleFactor, minZoom, maxZoom);
    }
  }

  /* ---- Resume ---- */
  @Override
  public final void resume() {
    ScreenMetrics.refresh();

    // Country flag placeholders
    CountryFlagManager fm = CountryFlagManager.getInstance();
    HashMap<Color, Integer> cmap = fm.colorFlags;
    for (Map.Entry<Color, Integer> e : cmap.entrySet()) {
      Color c = e.getKey();
      int id = e.getValue();
      if (c == null) continue;
      Bitmap px = new Bitmap(64, 42, Bitmap.Format.RGBA8888);
      px.setColor(c);
      px.fill();
      px.tint(0, 0, 0, 0.3f);
      px.nativePixmap.w(0, 0, 64, 42, px.color);
      ImageData tex = new ImageData(px);
      tex.setFilter(1, 1);
      px.dispose();
      ImageEntry e2 = ImageManager.getImage(id);
      if (e2 == null) continue;
      // Disposal failures are ignored so the remaining flags are still rebuilt.
      if (e2.texture != null)
        try {
          e2.texture.dispose();
        } catch (Exception ignored) {
        }
      e2.texture = tex;
    }
    Services.app.m("CountryFlagManager", "Resumed " + cmap.size() + " unmanaged placeholders");

    // Territory renderer
    TerritoryRenderer r = eventSystem;
    if (r != null) {

      // Cancel an in-flight staged rebuild
      if (r.stagedPhase >= 0) {
        if (r.stagedPixmap != null) {
          try {
            r.stagedPixmap.dispose();
          } catch (Exception ignored) {
          }
          r.stagedPixmap = null;
        }
        r.stagedPolygons = null;
        r.stagedColorSources = null;
        r.stagedSource = null;
        r.stagedPartial = null;
        r.stagedDirtyColors = null;
        HashMap oldMeshes = r.oldMeshes;
        if (oldMeshes != null) {
          oldMeshes.clear();
          r.oldMeshes = null;
        }
        r.stagedPhase = -1;
        r.rebuildInProgress = false;
        Services.app.m("TerritoryRenderer", "Cancelled staged rebuild during resume() to prevent invalid Mesh states");
      }

      // Re-upload SDF texture
      if (r.idPixels != null) {
        Bitmap sdfPx = new Bitmap(r.sdfWidth, r.sdfHeight, Bitmap.Format.RGBA8888);
        sdfPx.setBlending(Bitmap.Blending.None);
        ByteBuffer pb = sdfPx.getPixels();
        ((Buffer) pb).position(0);
        pb.asIntBuffer().put(r.idPixels);
        ((Buffer) pb).position(0);
        if (r.sdfTexture != null)
          try {
            r.sdfTexture.dispose();
          } catch (Exception ignored) {
          }
        r.sdfTexture = TerritoryRenderer.createSdfTexture(sdfPx);
        sdfPx.dispose();
      } else {
        boolean loadedFromCache = false;
        if (!r.noCache) {
          String cachePath = r.sdfCachePath;
          AndroidFileHandle cacheFile = Services.files.c(cachePath);
          // If the first lookup finds no file, the same path is tried in Local storage.
          if (!cacheFile.i()) {
            cacheFile = new AndroidFileHandle(null, cachePath, Storage.Location.Local);
          }
          if (cacheFile.i()) {
            long t0 = System.currentTimeMillis();
            try {
              Bitmap cachedPixmap = new Bitmap(cacheFile);
              // Cache dimensions must match the expected resolution
              if (cachedPixmap.nativePixmap.b != r.sdfWidth
                  || cachedPixmap.nativePixmap.c != r.sdfHeight) {
                cachedPixmap.dispose();
                Services.app.m("TerritoryRenderer", "SDF cache size mismatch, recomputing");
                // Falls through to fresh computation below
              } else {
                if (r.sdfTexture != null) r.sdfTexture.dispose();
                r.sdfTexture = TerritoryRenderer.createSdfTexture(cachedPixmap);
                cachedPixmap.dispose();
                long dt = System.currentTimeMillis() - t0;
                Services.app.m("TerritoryRenderer", "SDF texture loaded from CACHE in " + dt + "ms (" + cachePath + ")");
                loadedFromCache = true;
              }
            } catch (Exception e2) {
              Services.app.m("TerritoryRenderer", "SDF cache load failed: " + e2.getMessage());
            }
          }
        }
        if (!loadedFromCache) {
          // Leaves two cores free but always uses at least one thread: 8 cores give 6, 2 cores
          // give 1.
          int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
          Bitmap sdfPx = TerritoryRenderer.buildSdfPixmap(r.polygonData, r.sdfWidth,
                  r.sdfHeight, threadCount, r.mapWidth, r.mapHeight);
          if (r.sdfTexture != null) r.sdfTexture.dispose();
          r.sdfTexture = TerritoryRenderer.createSdfTexture(sdfPx);
          sdfPx.dispose();
          String cachePath = r.sdfCachePath;
          // Save SDF to cache
          if (!r.noCache && r.sdfTexture != null) {
            long tSave = System.currentTimeMillis();
            try {
              r.sdfTexture.sdfData.prepare();
              Bitmap savePx = r.sdfTexture.sdfData.toPixmap();
              BitmapIO.write(Services.files.d(cachePath), savePx);
              // The saved pixmap is disposed only when sdfData reports it as owned.
              if (r.sdfTexture.sdfData.isOwned())
                savePx.dispose();
              long dtSave = System.currentTimeMillis() - tSave;
              Services.app.m("TerritoryRenderer",
                  "SDF texture saved to cache in " + dtSave + "ms (" + cachePath + ")");
            } catch (Exception e) {
              LogHelper.logError(e, new StringBuilder("Failed to save SDF cache: "), Services.app, "TerritoryRenderer");
            }
          }
        }
      }

      // Re-create the border shader if it is not compiled
      if (r.borderShader != null && !r.borderShader.compiled) {
        // The batch is built on the shader, so it is disposed and recreated along with it.
        if (r.borderBatch != null) r.borderBatch.dispose();
        r.borderShader.dispose();
        r.borderShader = TerritoryRenderer.createBorderShader();
        r.borderBatch = new j_2(1, r.borderShader);
      }
      // Fill shader is always re-created
      if (r.fillShader != null) r.fillShader.dispose();
      r.fillShader = TerritoryRenderer.createFillShader();
      // Meshes are rebuilt after the new fill shader exists.
      r.buildMeshes();

      // Rebuild color map shader and quad
      if (r.colorMapShader != null) r.colorMapShader.dispose();
      r.colorMapShader = TerritoryRenderer.createColorMapShader();
      r.rebuildColorMapQuad();

      // Re-create ID pixmap + texture
      if (r.idTexture != null) {
        r.idTexture.dispose();
        r.idTexture = null;
      }
      if (r.idPixmap != null) {
        r.idPixmap.dispose();
        r.idPixmap = null;
      }
      WarManager mapData = r.mapData;
      if (mapData != null) {
        int[][] provinceIds = mapData.ownerGrid2;
        HashMap colorToId = mapData.buildNameToValueMap();
        if (provinceIds != null) {
          r.buildIdPixmap((int) r.mapWidth, (int) r.mapHeight, colorToId, provinceIds);
          if (r.idPixmap != null) {
            r.idTexture = new ImageData(r.idPixmap);
            r.idTexture.setFilter(1, 1);
            r.idTexture.setWrap(2, 2);
            r.idPixmap.dispose();
            r.idPixmap = null;
          }
        }
      }

      // Drop color map texture and pixmap
      if (r.colorMapTexture != null) {
        r.colorMapTexture.dispose();
        r.colorMapTexture = null;
      }
      if (r.colorMapPixmap != null) {
        r.colorMapPixmap.dispose();
        r.colorMapPixmap = null;
      }
      // With the texture and pixmap gone, this flag makes the color map rebuild later.
      r.colorsDirty = true;

      // Drop chunk textures
      for (ImageData t : (Collection<ImageData>) r.chunkTextures.values()) t.dispose();
      r.chunkTextures.clear();
      for (ImageData t : (Collection<ImageData>) r.partialChunkTextures.values()) t.dispose();
      r.partialChunkTextures.clear();
      r.renderedChunks.clear();
      r.chunkAlpha.clear();
      r.fadingChunks.clear();
      r.dirtyChunks.clear();
      r.lastRegionFlag = -1;

      r.needsRedraw = false;
      // A redraw is requested only when map data exists.
      if (r.mapData != null)
        r.needsRedraw = true;

      // Reload the map overlay texture
      if (r.cacheTexture != null) {
        String prefix = r.cachePrefix;
        if (prefix != null) {
          String bgPath = ScenarioData.backgroundMapPath(prefix);
          // If the background file is missing, the existing texture is kept.
          if (Services.files.c(bgPath).i()) {
            try {
              r.cacheTexture.dispose();
            } catch (Exception ignored) {
            }
            AssetManager assets = Services.files.c;
            AndroidFileHandle bgFile = new AndroidFileHandle(assets, bgPath, Storage.Location.Internal);
            r.cacheTexture = new ImageData(bgFile);
            r.cacheTexture.setFilter(2, 2);
          }
        }
      }
    }
    // Backdrop overlay — full reload
    if (backdrop != null) {
      if (backdrop.texture != null) {
        backdrop.texture.dispose();
        backdrop.texture = null;
      }
      if (backdrop.shader != null) {
        backdrop.shader.dispose();
        backdrop.shader = null;
      }
      backdrop.ready = false;
      backdrop.reload();
    }

    // Selection handler
    SelectionHandler cc = cityView;
    if (cc != null) cc.refresh();

    // Restore correct input processor based on dialog state
    InputRouter ir = inputHandler;
    if (ir != null) {
      if (menuScreen != null) {
        TextInputDialog td = menuScreen.textInputDialog;
        if (td != null && td.active) {
          Services.input.setInputProcessor(td);
          return;
        }
        ConfirmDialog cd = menuScreen.confirmDialog;
        if (cd != null && cd.active) {
          Services.input.setInputProcessor(cd);
          return;
        }
        ImageEditDialog ded = menuScreen.imageEditDialog;
        if (ded != null && ded.active) {
          ded.updateInputProcessor();
          return;
        }
        ColorPicker cpd = menuScreen.colorPickerDialog;
        if (cpd != null && cpd.active) {
          Services.input.setInputProcessor(cpd);
          return;
        }
      }
      Services.input.setInputProcessor(ir);
    }
  }

  /* ---- Zoom Limits ---- */
  public final void updateZoomLimits() {
    float mapW = bounds.width, mapH = bounds.height;
    // A width or height of 0 or less is treated as 1 to avoid dividing by zero.
    float minScaleX = Services.graphics.getWidth() / (mapW <= 0 ? 1 : mapW);
    float minScaleY = Services.graphics.getHeight() / (mapH <= 0 ? 1 : mapH);
    float minScale = Math.min(minScaleX, minScaleY);
    // For a 2000 × 1500 map, √3 ≈ 1.73 stays within [0.1, 3], and maxZoom = min(2, 1.73 × 1.4 ≈
    // 2.42) = 2.
    float maxZl = (float) Math.sqrt(mapW * mapH / 1e6f);
    maxZl = Math.max(0.1f, Math.min(3.0f, maxZl));
    // For a 1080 × 1920 screen on that map, minScale = min(0.54, 1.28) = 0.54, so minZoom = 0.01 /
    // 0.54 ≈ 0.0185.
    this.minZoom = 1.0f / (minScale <= 0.0001f ? 0.0001f : minScale) * 0.01f;
    this.maxZoom = Math.min(2.0f, maxZl * 1.4f);
    // Keeps the zoom range non-empty.
    if (maxZoom <= minZoom) maxZoom = minZoom + 0.1f;
  }

  /* ---- Resize ---- */
  @Override
  public final void resize(int w, int h) {
    viewport.update(w, h, false);
    updateZoomLimits();
    ScreenMetrics.width = w;
    ScreenMetrics.height = h;
    updateProjection();
    // Resize backdrop overlay when window changes
    if (backdrop != null && w > 0 && h > 0
        && (w != backdrop.lastWidth || h != backdrop.lastHeight)) {
      backdrop.resize(w, h);
    }
    // focusIndex and focusRow keep the last size, so the layout is refreshed only when the size
    // actually changes.
    if (w == focusIndex && h == focusRow)
      return;
    focusIndex = w;
    focusRow = h;
    refreshLayout();
  }

  /* ---- Helpers ---- */
  public final void updateInput() {
    if (mapData == null || playerCountryId == -1 || menuScreen == null)
      return;

    // Rebuild the enemy set when the player country has changed since the last call
    if (lastHoveredId != playerCountryId) {
      lastHoveredId = playerCountryId;
      highlightedIds.clear();
      for (WarManager.War entry : (ArrayList<WarManager.War>) mapData.wars) {
        if (entry.enabled)
          continue;
        int fromId = entry.from.index;
        if (fromId == playerCountryId) {
          highlightedIds.add(entry.to.index);
        } else if (entry.to.index == playerCountryId) {
          highlightedIds.add(fromId);
        }
      }
      return;
    }

    // Player country hasn't changed — check if war set changed (add new enemies)
    HashSet<Integer> newEnemies = new HashSet<>();
    boolean hasNewEnemies = false;
    for (WarManager.War entry : (ArrayList<WarManager.War>) mapData.wars) {
      if (entry.enabled)
        continue;
      int fromId = entry.from.index;
      int enemyId = -1;
      if (fromId == playerCountryId) {
        enemyId = entry.to.index;
      } else if (entry.to.index == playerCountryId) {
        enemyId = fromId;
      }
      // −1 marks a war that does not involve the player.
      if (enemyId == -1)
        continue;
      newEnemies.add(enemyId);
      if (!highlightedIds.contains(enemyId))
        hasNewEnemies = true;
    }

    // Replace the enemy set
    highlightedIds.clear();
    highlightedIds.addAll(newEnemies);

    // Auto-switch to military if new enemies were added this frame
    if (hasNewEnemies && menuScreen.activeSection != MenuSection.eMILITARY) {
      hideAllPanels();
      if (bottomBar != null) {
        bottomBar.setVisible(true);
      }
      menuScreen.setSection(MenuSection.eMILITARY);
    }
  }

  public final void updateFocus() {
    if (mapData == null || autoSelectCountry || playerCountryId == -1)
      return;

    // Calculate total population if not yet cached
    if (focusedId == -1) {
      // focusedId caches the total population. It is summed once while it is −1 and reused
      // afterwards.
      focusedId = 0;
      for (CellInfo c : (Collection<CellInfo>) mapData.countries.values()) {
        focusedId += c.population;
      }
    }
    // A zero total would make the ratio below divide by zero.
    if (focusedId <= 0) return;

    CellInfo playerCountry = mapData.getNation(playerCountryId);
    if (playerCountry == null) return;

    // dirtyRegions ensures each player country shows the end dialog at most once.
    if (confirmPanel != null && !confirmPanel.visible
        && !dirtyRegions.contains(playerCountryId)) {
      if (playerCountry.garrison <= 0) {
        confirmPanel.victory = false;
        confirmPanel.setVisible(true);
        dirtyRegions.add(playerCountryId);
      } else {
        // Victory needs the player's garrison to be at least 92% of the total, e.g. 920,000 of
        // 1,000,000.
        float majority = (float) playerCountry.garrison / focusedId;
        if (majority >= 0.92f) {
          confirmPanel.victory = true;
          confirmPanel.setVisible(true);
          dirtyRegions.add(playerCountryId);
        }
      }
    }
  }

  /* ---- Static nested types ---- */
  public interface EditorListener {
    void onClear();

    void onApply(HashSet<Integer> selectedIds);
  }

  /* ---- nested: Particle ---- */
  public static final class Particle {
    public float x, y, dx, dy, life;
    public final float maxLife, size;
    public final Color color;

    public Particle(float x, float y, float dx, float dy, float life, float size, Color color) {
      this.x = x;
      this.y = y;
      this.dx = dx;
      this.dy = dy;
      this.life = life;
      // maxLife keeps the starting life after life changes.
      this.maxLife = life;
      this.size = size;
      this.color = color;
    }
  }

  /* ---- nested: ShotRequest ---- */
  public static final class ShotRequest {
    public int tileX, owned, armies;
    public float delay;
  }

  /* ---- nested: ResourceIncome ---- */
  public static final class ResourceIncome implements Comparable<ResourceIncome> {
    public final String label;
    public final int icon;
    public final long amount;

    public ResourceIncome(int icon, String label, long amount) {
      this.label = label;
      this.icon = icon;
      this.amount = amount;
    }

    @Override
    public final int compareTo(ResourceIncome other) {
      // Sorts by amount, largest first.
      return Long.compare(other.amount, this.amount);
    }
  }
}
