package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.TutorialManager;
import game.country.TutorialOverlay;
import geom.CameraPosition;
import geom.MathHelper;
import geom.Point2;
import geom.Point3;
import gfx.GlMesh;
import gfx.GpuTexture;
import gfx.LogHelper;
import gfx.MapCamera;
import gfx.PixelBuffer;
import input.MapInputHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import platform.Platform;
import ru.nortarex.david.cgs.menus.BuildMenu;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MenuScreen;
import screen.BaseScreen;
import surface.RenderSurface;
import surface.SurfaceAtlas;
import transition.ZoomTransition;
import ui.ButtonBackground;
import app.ui.CrisisDialog;
import app.ui.DiplomacyPanel;
import app.ui.EpochDialog;
import ui.MenuCategory;
import app.ui.MissionEventDialog;
import ui.NewsPanel;
import ui.PanelBackground;
import app.ui.PeaceConferencePanel;
import app.ui.ReleasePanel;
import app.ui.SettingsScreen;
import app.ui.TimingBar;
import app.ui.WarDeclarationPanel;
import app.ui.WarReportWindow;
import viewport.FitViewport;
import viewport.Viewport;

/**
 * Main map screen: holds the map renderers, the UI panels and the paint mode state.
 */
public final class GameScreen extends BaseScreen {

    // --- interaction callback (optional) --------------------------------

    /** Receives the result of the paint mode. */
    public interface EditorListener {
        /**
         * Receives the set of selected heights chosen in paint mode.
         */
        void onApply(java.util.HashSet selectedHeights);

        void onClear();
    }

    public ZoomTransition zoomTransition;
    public WarManager mapData;
    public MapInputHandler inputHandler;
    public DiplomacyPanel diplomacy;
    public WarReportWindow warReportWindow;
    public PeaceConferencePanel economyPanel;
    public ReleasePanel releasePanel;
    public TutorialOverlay tutorialOverlay;
    public SettingsScreen settingsScreen;
    public TimingBar timingBar;
    public WarDeclarationPanel warDeclarationPanel;
    public GameContext context;
    public EpochDialog epochDialog;
    public com.badlogic.gdx.graphics.g2d.j_2 batch;
    public MapCamera camera;
    public CrisisDialog crisisDialog;
    public FitViewport viewport;
    public MenuScreen menuScreen;
    public CGSUpgradesMenu upgradesMenu;
    public MissionEventDialog missionEventDialog;
    public Matrix4 projectionMatrix;
    public NewsPanel newsPanel;
    public TerritoryRenderer territoryRenderer;
    public UnitRenderer unitRenderer;
    public HudOverlay backdrop;
    public com.badlogic.gdx.graphics.g2d.j_2 overlayBatch;
    public SurfaceAtlas fontAtlas;
    public RenderSurface blankTexture;
    public RenderSurface labelTexture;
    public RenderSurface iconTexture;
    public GpuTexture glowTexture;
    public GameScreen.EditorListener listener;
    public boolean dirty = false;
    public String brushMode = "brush";
    public String drawMode = "none";
    public final HashSet selectedCountries = new HashSet<>();
    /**
     * -1 means no paint country is set. Only startPainting sets it.
     */
    public int paintCountryId = -1;
    public int brushSize = -1;
    public String diplomacyMode = "";
    public float zoomLevel = 0.0F;
    public boolean dragging = false;
    /**
     * Reset to -1 each time painting starts.
     */
    public int activeLayer = -1;
    public float elapsed2 = 0.0F;
    public boolean disposed = false;
    public int playerCountryId = -1;
    public final HashSet highlightedIds = new HashSet<>();
    // text of the toast currently shown
    public String pendingName = null;
    // remaining display time of the toast, in seconds
    public float elapsed = 0.0F;
    public float brushScale = 1.0F;
    public float minBrushScale = 0.1F;
    public float maxBrushScale = 2.0F;
    public final float cellSize;
    public final Point2 cameraTarget;
    public final Point2 dragVelocity;
    public boolean needsRedraw;
    public final CameraPosition bounds;
    public final Point3 cursorPosition;
    public final Color borderColor;
    public final float[] vertexBuffer;
    public final ArrayList<Particle> clickEffects;
    public float cursorX;
    public float cursorY;
    public BuildMenu.BuildingType buildingType;

    /** One particle of the click burst. */
    public static final class Particle {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public float life;
        /**
         * Starting life, fixed at construction while life can change.
         */
        public final float maxLife;
        public final float size;
        public final Color color;

        public Particle(float x, float y, float vx, float vy, float life, float size, Color color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.maxLife = life;
            this.size = size;
            this.color = color;
        }
    }

    /** True when the given country is the player's own, allied with it, or in a puppet relation with it. */
    public final boolean isFriendly(int countryId) {
        // The player's own id is accepted before any manager or map lookup.
        if (countryId == playerCountryId) {
            return true;
        }
        GameManager manager = GameManager.getInstance();
        if (manager != null) {
            Country player = manager.playerCountry;
            if (player != null) {
                WarManager wars = mapData;
                // Missing map data, an unknown id, no manager or no player country all end in
                // false.
                CellInfo territory = (wars != null) ? wars.getNation(countryId) : null;
                if (territory != null) {
                    ConcurrentHashMap countries = manager.countries;
                    // The owner is looked up by name. A nation whose owner is not in the countries
                    // map is never friendly, even if areAllied would report an alliance.
                    Country owner = (Country) countries.get(territory.ownerName);
                    if (owner != null) {
                        WarManager current = mapData;
                        if (current != null && current.areAllied(playerCountryId, countryId)) {
                            return true;
                        }
                        if (player.isInSameAlliance(owner.getName(), countries)) {
                            return true;
                        }
                        // The puppet relation counts in both directions: the nation's owner may be
                        // the player's puppet, or the player may be its puppet.
                        if (owner.isPuppet() && player.getName().equals(owner.getPuppetMasterName())) {
                            return true;
                        }
                        if (player.isPuppet() && owner.getName().equals(player.getPuppetMasterName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Above zoom 0.9 only defensive military buildings may be placed. */
    public final boolean canPlaceAtCurrentZoom() {
        float zoom = camera.zoom;
        boolean allowed = true;
        // Up to and including zoom 0.9 placement is always allowed. Above it, only the military
        // category with one of the three listed types passes.
        if (zoom > 0.9F) {
            MenuScreen menu = menuScreen;
            if (menu != null && menu.category == MenuCategory.eMILITARY) {
                BuildMenu.BuildingType type = buildingType;
                if (type != null && (type == BuildMenu.BuildingType.FORTIFICATION
                        || type == BuildMenu.BuildingType.AIR_DEFENSE
                        || type == BuildMenu.BuildingType.MISSILE_SILO)) {
                    return allowed;
                }
            }
            // Reached for any other category, a null menu or a null building type.
            allowed = false;
        }
        return allowed;
    }

    public final void showToast(String message) {
        // While the UI is hidden or in cinematic mode nothing changes, so an earlier toast keeps
        // its text and remaining time.
        if (!ScreenMetrics.uiHidden && ModeManager.getMode().gameMode != ModeManager.GameMode.CINEMATIC) {
            pendingName = message;
            // A new toast replaces the text and restarts the timer at three seconds.
            elapsed = 3.0F;
            Platform.application.m("TOAST", message);
        }
    }

    public final void showPopup(WarManager.Battle missile) {
        // Without a report window the battle is dropped.
        if (warReportWindow != null) {
            warReportWindow.battle = missile;
            warReportWindow.refresh();
            // start just below the bottom edge and slide in
            warReportWindow.offsetY = -warReportWindow.height - 50.0F;
            warReportWindow.sliding = true;
            // The int cast truncates toward zero, so -250.5 becomes -250.
            warReportWindow.setY((int) warReportWindow.offsetY);
            warReportWindow.setVisible(true);
        }
    }

    /**
     * idx is a nation id, with -1 meaning none. Each call appends 28 particles (20 core and 8 rim)
     * to clickEffects.
     */
    public final void spawnParticles(float uiX, float uiY, int idx) {
        ModeManager.GameMode gameMode = ModeManager.getMode().gameMode;
        // Ball hue per context.
        Color core;
        if (gameMode == ModeManager.GameMode.MILITARY) {
            core = new Color(1.0f, 0.25f, 0.15f, 1.0f);
        } else if (gameMode == ModeManager.GameMode.DIPLOMACY) {
            core = new Color(0.3f, 0.7f, 1.0f, 1.0f);
        } else if (gameMode == ModeManager.GameMode.ECONOMY) {
            core = new Color(0.9f, 0.75f, 0.15f, 1.0f);
        } else {
            // Other modes: a lighter version of the clicked nation's colour.
            WarManager mapSys = mapData;
            CellInfo country = (mapSys != null && idx != -1) ? mapSys.getNation(idx) : null;
            Color nat = (country != null) ? country.color : null;
            if (nat != null) {
                // Brightens each channel by 25%, clamped to 1. For example, 0.6 becomes 0.75 and
                // 0.9 becomes 1.0.
                core = new Color(
                    (float) Math.min(nat.r * 1.25f, 1f),
                    (float) Math.min(nat.g * 1.25f, 1f),
                    (float) Math.min(nat.b * 1.25f, 1f),
                    1f);
            } else {
                core = new Color(0.85f, 0.9f, 1.0f, 1.0f);
            }
        }
        // Lighter rim/glow tint.
        Color rim = new Color(
            (float) Math.min(core.r * 1.1f + 0.2f, 1f),
            (float) Math.min(core.g * 1.1f + 0.15f, 1f),
            (float) Math.min(core.b * 1.1f + 0.1f, 1f),
            1.0f);
        // Burst of core-coloured particles.
        for (int i = 0; i < 20; i++) {
            float angle = (float) (Math.random() * 360);
            // Speed ranges from dp(90) up to just under dp(310).
            float speed = ScreenMetrics.dp(90) + (float) Math.random() * ScreenMetrics.dp(220);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            // Life ranges from 0.45 up to just under 1.0, and size from dp(3) to under dp(9).
            float life = 0.45f + (float) Math.random() * 0.55f;
            float size = ScreenMetrics.dp(3) + (float) Math.random() * ScreenMetrics.dp(6);
            // Each particle gets its own Color copy, so changing one particle's colour leaves core
            // and the other particles untouched.
            clickEffects.add(new Particle(uiX, uiY, vx, vy, life, size, new Color(core)));
        }
        // Slower, shorter-lived rim-coloured glow.
        int particlesCount = 8;
        for (int i = 0; i < particlesCount; i++) {
            float angle = (float) (Math.random() * 360);
            // Rim particles are slower: dp(40) up to under dp(120), with life 0.30 to under 0.60
            // and size dp(5) to under dp(10).
            float speed = ScreenMetrics.dp(40) + (float) Math.random() * ScreenMetrics.dp(80);
            float vx = (float) Math.cos(Math.toRadians(angle)) * speed;
            float vy = (float) Math.sin(Math.toRadians(angle)) * speed;
            float life = 0.30f + (float) Math.random() * 0.30f;
            float size = ScreenMetrics.dp(5) + (float) Math.random() * ScreenMetrics.dp(5);
            clickEffects.add(new Particle(uiX, uiY, vx, vy, life, size, new Color(rim)));
        }
    }

    // Enters paint mode: stores the selection, resets the brush and hides the open panels.
    public final void startPainting(int brushSize, int paintCountryId, String stats,
                                    HashSet selectedHeight, EditorListener eListener) {
        this.brushSize = brushSize;
        this.paintCountryId = paintCountryId;
        this.diplomacyMode = stats;
        // The selection is replaced, not merged, and the elements are copied into this screen's
        // own set. A null selection leaves it empty.
        this.selectedCountries.clear();
        if (selectedHeight != null) {
            this.selectedCountries.addAll(selectedHeight);
        }
        this.listener = eListener;
        this.dirty = true;
        this.brushMode = "brush";
        this.drawMode = "none";
        this.zoomLevel = 0.0F;
        this.dragging = false;
        this.activeLayer = -1;
        // Panels are only hidden, not disposed.
        if (this.menuScreen != null) this.menuScreen.setVisible(false);
        if (this.missionEventDialog != null) this.missionEventDialog.setVisible(false);
        if (this.diplomacy != null) this.diplomacy.setVisible(false);
        if (this.newsPanel != null) this.newsPanel.setVisible(false);
        // The title key is "paint_title_" followed by stats, so stats must not be null. This runs
        // after all paint state has already been set.
        showToast(LanguageManager.get("paint_title_".concat(stats)));
    }

    /**
     * Converts screen coordinates to world coordinates. While the zoom transition runs,
     * the camera zoom and the resulting y are blended with the transition progress.
     */
    public final Point3 screenToWorld(float screenX, float screenY) {
        ZoomTransition transition = zoomTransition;
        boolean transitionActive = transition != null && transition.isActive();
        CGSUpgradesMenu upgrades = upgradesMenu;
        boolean techTreeOpen = upgrades != null && upgrades.currentTab == CGSUpgradesMenu.Tab.TECH_TREE && upgrades.open;
        // The returned point is the screen's single cursorPosition instance. Every call overwrites
        // it, so a caller that keeps the result sees it change on the next conversion.
        Point3 result = this.cursorPosition;
        // The blended mapping is skipped while the tech tree tab is open, so that view converts
        // points with the plain camera even during a transition.
        if (transitionActive && ModeManager.getMode().transitionEnabled && !techTreeOpen) {
            float progress = zoomTransition.progress;
            // Goes from 1.0 at the start of the transition to 0.7 at the end. For example,
            // progress 0.5 gives 0.85.
            float blend = MathHelper.lerp(1.0F, 0.7F, progress);
            MapCamera cam = camera;
            float zoom = cam.zoom;
            // Scales the zoom only for this unprojection. It is unchanged at progress 0 and
            // reduced by 10% at progress 1. For example, zoom 2.0 at progress 0.5 becomes 2.0 *
            // 0.95 = 1.9.
            cam.zoom = MathHelper.lerp(1.0F, 0.9F, progress) * zoom;
            camera.update();
            result.set(screenX, screenY, 0.0F);
            Viewport view = viewport;
            view.camera.unproject(result, view.screenX, view.screenY, view.screenWidth, view.screenHeight);
            float worldY = result.y;
            MapCamera restored = camera;
            float cameraY = restored.position.y;
            result.y = com.badlogic.gdx.scenes.scene2d.actions.a_2.a(worldY, cameraY, blend, cameraY);
            // Restores the saved zoom and updates the camera again. Without this, the camera would
            // keep the scaled matrices, and each call during the transition would shrink the zoom
            // further.
            restored.zoom = zoom;
            restored.update();
        } else {
            result.set(screenX, screenY, 0.0F);
            Viewport view = viewport;
            view.camera.unproject(result, view.screenX, view.screenY, view.screenWidth, view.screenHeight);
        }
        return result;
    }

    @Override
    public final void dispose() {
        // Marks the screen disposed before anything is released.
        disposed = true;
        GameContext gameContext = context;
        gameContext.active = false;
        gameContext.visible = false;
        TutorialManager.getInstance().reset();
        // Unlike the other resources, batch and context are used without a null check, so both
        // must be set before dispose is called.
        batch.dispose();
        com.badlogic.gdx.graphics.g2d.j_2 overlay = overlayBatch;
        if (overlay != null) {
            overlay.dispose();
        }
        SurfaceAtlas atlas = fontAtlas;
        if (atlas != null) {
            atlas.dispose();
        }
        RenderSurface blank = blankTexture;
        if (blank != null) {
            blank.dispose();
        }
        RenderSurface labels = labelTexture;
        if (labels != null) {
            labels.dispose();
        }
        RenderSurface icons = iconTexture;
        if (icons != null) {
            icons.dispose();
        }
        GpuTexture glow = glowTexture;
        if (glow != null) {
            glow.dispose();
        }
        TerritoryRenderer renderer = territoryRenderer;
        if (renderer != null) {
            // The renderer's own flag ensures its resources are released at most once. The
            // screen's field is still cleared below either way.
            if (!renderer.disposed) {
                renderer.disposed = true;
                renderer.batch.dispose();
                com.badlogic.gdx.graphics.g2d.j_2 borderBatch = renderer.borderBatch;
                if (borderBatch != null) {
                    borderBatch.dispose();
                }
                RenderSurface labelSurface = renderer.labelSurface;
                if (labelSurface != null) {
                    labelSurface.dispose();
                }
                com.badlogic.gdx.graphics.g2d.j_2 labelBatch = renderer.labelBatch;
                if (labelBatch != null) {
                    labelBatch.dispose();
                }
                RenderSurface fillSurface = renderer.fillSurface;
                if (fillSurface != null) {
                    fillSurface.dispose();
                }
                RenderSurface borderSurface = renderer.borderSurface;
                if (borderSurface != null) {
                    // A failure here is ignored so the remaining resources are still released.
                    try {
                        borderSurface.dispose();
                    } catch (Exception ignored) {
                    }
                    renderer.borderSurface = null;
                }
                // Each mesh is disposed in its own try block, so one failing mesh is logged and
                // the rest are still released. The handles are nulled so they are not disposed
                // twice.
                for (int i = 0; i < renderer.meshes.size(); i++) {
                    TerritoryRenderer.RegionMesh mesh = (TerritoryRenderer.RegionMesh) renderer.meshes.get(i);
                    if (mesh != null) {
                        GlMesh glMesh = mesh.glMesh;
                        if (glMesh != null) {
                            try {
                                glMesh.dispose();
                            } catch (Exception e) {
                                LogHelper.logError(e, new StringBuilder("Error disposing glMesh: "),
                                        Platform.application, "TerritoryRenderer");
                            }
                            mesh.glMesh = null;
                        }
                        GlMesh glBorderMesh = mesh.glBorderMesh;
                        if (glBorderMesh != null) {
                            try {
                                glBorderMesh.dispose();
                            } catch (Exception e) {
                                LogHelper.logError(e, new StringBuilder("Error disposing glBorderMesh: "),
                                        Platform.application, "TerritoryRenderer");
                            }
                            mesh.glBorderMesh = null;
                        }
                        mesh.vertexData = null;
                    }
                }
                com.badlogic.gdx.graphics.g2d.j_2 rendererOverlayBatch = renderer.overlayBatch;
                if (rendererOverlayBatch != null) {
                    rendererOverlayBatch.dispose();
                }
                RenderSurface overlaySurface = renderer.overlaySurface;
                if (overlaySurface != null) {
                    overlaySurface.dispose();
                }
                GpuTexture overlayTexture = renderer.overlayTexture;
                if (overlayTexture != null) {
                    overlayTexture.dispose();
                }
                PixelBuffer overlayPixels = renderer.overlayPixels;
                if (overlayPixels != null) {
                    overlayPixels.dispose();
                    renderer.overlayPixels = null;
                }
                GpuTexture noiseTexture = renderer.noiseTexture;
                if (noiseTexture != null) {
                    noiseTexture.dispose();
                }
                RenderSurface colorMapSurface = renderer.colorMapSurface;
                if (colorMapSurface != null) {
                    colorMapSurface.dispose();
                    renderer.colorMapSurface = null;
                }
                GlMesh colorMapQuad = renderer.colorMapQuad;
                if (colorMapQuad != null) {
                    try {
                        colorMapQuad.dispose();
                    } catch (Exception e) {
                        LogHelper.logError(e, new StringBuilder("Error disposing colorMapQuad: "),
                                Platform.application, "TerritoryRenderer");
                    }
                    renderer.colorMapQuad = null;
                }
                GpuTexture colorMapTexture = renderer.colorMapTexture;
                if (colorMapTexture != null) {
                    colorMapTexture.dispose();
                    renderer.colorMapTexture = null;
                }
                PixelBuffer colorMapPixels = renderer.colorMapPixels;
                if (colorMapPixels != null) {
                    colorMapPixels.dispose();
                    renderer.colorMapPixels = null;
                }
                GpuTexture ownerMapTexture = renderer.ownerMapTexture;
                if (ownerMapTexture != null) {
                    ownerMapTexture.dispose();
                    renderer.ownerMapTexture = null;
                }
                PixelBuffer ownerMapPixels = renderer.ownerMapPixels;
                if (ownerMapPixels != null) {
                    ownerMapPixels.dispose();
                    renderer.ownerMapPixels = null;
                }
                // Textures are disposed before the maps are cleared. Clearing first would drop the
                // only handles to them.
                for (GpuTexture texture : (Collection<GpuTexture>) renderer.labelTextures.values()) {
                    texture.dispose();
                }
                renderer.labelTextures.clear();
                for (GpuTexture texture : (Collection<GpuTexture>) renderer.flagTextures.values()) {
                    texture.dispose();
                }
                renderer.flagTextures.clear();
                RenderSurface highlightSurface = renderer.highlightSurface;
                if (highlightSurface != null) {
                    highlightSurface.dispose();
                    renderer.highlightSurface = null;
                }
                // the mesh worker pool is shared by all renderers
                synchronized (TerritoryRenderer.class) {
                    ExecutorService service = TerritoryRenderer.meshExecutor;
                    if (service != null && !service.isShutdown()) {
                        TerritoryRenderer.meshExecutor.shutdownNow();
                        TerritoryRenderer.meshExecutor = null;
                        TerritoryRenderer.pendingJobs = 0;
                    }
                }
                renderer.regionIds = null;
                renderer.regionColors = null;
                renderer.borderData = null;
                renderer.worldData = null;
                renderer.heightData = null;
                renderer.territoryData = null;
                ArrayList meshes = renderer.meshes;
                if (meshes != null) {
                    meshes.clear();
                }
                List<MapLayout.Cell> tiles = renderer.tiles;
                if (tiles != null) {
                    tiles.clear();
                }
                renderer.pendingRegions.clear();
                renderer.visibleRegions.clear();
                renderer.labelCache.clear();
                renderer.borderCache.clear();
            }
            territoryRenderer = null;
        }
        HudOverlay hud = backdrop;
        if (hud != null) {
            hud.dispose();
            backdrop = null;
        }
        UnitRenderer units = unitRenderer;
        if (units != null) {
            units.dispose();
            unitRenderer = null;
        }
        ZoomTransition transition = zoomTransition;
        if (transition != null) {
            transition.dispose();
            zoomTransition = null;
        }
        MenuScreen menu = menuScreen;
        if (menu != null) {
            // The static menu reference is cleared whenever this screen has a menu, whichever
            // instance it points to.
            if (MenuScreen.activeInstance != null) {
                MenuScreen.activeInstance = null;
            }
            PanelBackground panelBackground = menu.panelBackground;
            if (panelBackground != null) {
                RenderSurface surface = panelBackground.texture;
                if (surface != null) {
                    surface.dispose();
                }
                GpuTexture texture = panelBackground.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.panelBackground = null;
            }
            ButtonBackground primary = menu.primaryButtonBackground;
            if (primary != null) {
                RenderSurface surface = primary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                GpuTexture texture = primary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.primaryButtonBackground = null;
            }
            ButtonBackground secondary = menu.secondaryButtonBackground;
            if (secondary != null) {
                RenderSurface surface = secondary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                GpuTexture texture = secondary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.secondaryButtonBackground = null;
            }
            ButtonBackground tertiary = menu.tertiaryButtonBackground;
            if (tertiary != null) {
                RenderSurface surface = tertiary.texture;
                if (surface != null) {
                    surface.dispose();
                }
                GpuTexture texture = tertiary.shader;
                if (texture != null) {
                    texture.dispose();
                }
                menu.tertiaryButtonBackground = null;
            }
            menuScreen = null;
        }
        TutorialOverlay tutorial = tutorialOverlay;
        if (tutorial != null) {
            // The overlay's texture is disposed without a null check, so an existing overlay must
            // hold one.
            tutorial.texture.dispose();
            tutorialOverlay = null;
        }
        WarManager wars = mapData;
        if (wars != null) {
            // Map data is released last and the field nulled.
            wars.release();
            mapData = null;
        }
    }
}
