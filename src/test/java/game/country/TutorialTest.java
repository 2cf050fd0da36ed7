package game.country;

import app.ui.CountrySelectPanel;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.LoadingScreen;
import app.war.MainMenuScreen;
import app.war.WarManager;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import host.GameHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tutorial played as a player from the main menu's Tutorial button: Poland chosen, then
 * every bubble done by taps, holds and buys through INTRO, DIPLOMACY_OWN, DIPLOMACY_OTHER and
 * TERRITORY_CAPTURE to the won war, whose TUTORIAL_COMPLETE saves the tutorial as passed and shows
 * the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private GameHost host;
    private GameScreen screen;

    @Test
    public void tutorialPlaysFromTheMenuToTheWonWar() {
        TutorialManager.instance = null;
        GameSettings.instance = null;
        host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.closePanel(); // the main menu's Tutorial button
        assertEquals(GameContext.TUTORIAL_SCENARIO, ((LoadingScreen) host.screen()).basePath);
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        host.frames(3);
        screen = (GameScreen) host.screen();
        CountrySelectPanel setup = screen.mapView;
        int[] poland = pixelOf(screen.mapData.findCountryId("Poland"), false);
        host.tap(poland[0], poland[1]);
        host.tap(setup.playButton.posX + setup.playButton.width / 2, setup.playButton.posY + setup.playButton.height / 2);
        host.frames(2);
        assertEquals("Poland", GameManager.getInstance().playerCountry.getName());

        TutorialManager tutorial = TutorialManager.getInstance();
        Set<String> shown = new HashSet<>();
        int enemy = -1;
        String last = null;
        int repeats = 0;
        long warEnd = 0;
        while (host.screen() == screen) {
            if (!tutorial.isActive()) {
                // the tutorial's war, fought on until it is won
                if (warEnd == 0) warEnd = System.nanoTime() + 240_000_000_000L;
                assertTrue("war won in time", System.nanoTime() < warEnd);
                app.ui.EventDialog prompt = screen.blastEffect;
                if (prompt.active) {
                    // the capitulation warning, acknowledged
                    host.run(0.2f);
                    host.tap(prompt.button1X + prompt.button1Width / 2, prompt.button1Y + prompt.button1Height / 2);
                    continue;
                }
                int[] p = shown(enemy);
                pause();
                host.tap(p[0], p[1]);
                continue;
            }
            TutorialStep step = tutorial.currentStep();
            shown.add(tutorial.currentTutorial);
            String where = tutorial.currentTutorial + " " + tutorial.stepIndex + " " + step.type + " " + step.target + " " + step.progress;
            repeats = where.equals(last) ? repeats + 1 : 0;
            last = where;
            assertTrue("stuck at " + where, repeats < 10);
            // a bubble takes taps once it has been up two seconds
            while (screen.aiState.elapsed < 2.05f) host.run(0.1f);
            if (step.type == TutorialStep.StepType.ANY_CLICK) {
                tap(screen.menuScreen.goldLabel);
            } else if (step.type == TutorialStep.StepType.CLICK_MAP) {
                int[] p = shown(step.target.endsWith("_own") ? screen.playerCountryId : neighbour());
                pause();
                host.tap(p[0], p[1]);
            } else if (step.type == TutorialStep.StepType.ATTACK_ENEMY) {
                app.ui.WarDeclarationPanel announce = screen.chatPanel2;
                if (announce.active) host.tap(announce.buttonX + announce.buttonW / 2, announce.buttonY + announce.buttonH / 2);
                int[] p = shown(enemy);
                pause();
                host.tap(p[0], p[1]);
            } else if (step.type == TutorialStep.StepType.HOLD_MAP && step.target == null) {
                int[] p = shown(screen.dialogPanel.selectedCountry.id); // the spied country
                pause();
                host.hold(p[0], p[1], 0.6f);
            } else if ("warbuild_fortification".equals(step.target)) {
                assertEquals("the step's building chosen in the column", LayoutConfig.BuildingType.FORTIFICATION, screen.layoutConfig.selectedAction);
                int[] p = shown(screen.playerCountryId);
                pause();
                host.tap(p[0], p[1]);
            } else if (step.target.startsWith("epoch_")) {
                tap(screen.upgradesMenu.epochTabs[Integer.parseInt(step.target.substring(6))]);
            } else if (step.target.startsWith("tech_")) {
                CGSUpgradesMenu menu = screen.upgradesMenu;
                Technology tech = Technology.getById(step.target);
                CGSUpgradesMenu.NodePoint p = menu.nodePosition(tech, menu.treeCenterX(), menu.treeCenterY(), menu.zoom);
                host.tap((int) p.x, (int) p.y);
                assertEquals(tech, menu.selectedTech);
                host.tap(menu.researchButton.posX + menu.researchButton.width / 2, menu.researchButton.posY + menu.researchButton.height / 2);
            } else if ("dip_select_other".equals(step.target)) {
                enemy = neighbour();
                int[] p = shown(enemy);
                pause();
                host.tap(p[0], p[1]);
            } else if (step.target.startsWith("nav_")) {
                MenuScreen m = screen.menuScreen;
                tap(step.target.equals("nav_upgrades") ? m.upgradesNav : step.target.equals("nav_trade") ? m.tradeNav : m.diplomacyNav);
            } else {
                if ("dip_declare_war".equals(step.target)) {
                    // to shorten the war, a stronger army first
                    Country player = GameManager.getInstance().playerCountry;
                    player.tanks += 3000;
                    player.aircraft += 3000;
                }
                // where the bubble points: the overlay's highlight (tabs, buy buttons, the tree and close buttons, the diplomacy panel's rows)
                host.frames(2);
                int x = (int) screen.aiState.targetPos.x, y = (int) screen.aiState.targetPos.y;
                if ("dip_army_composition".equals(step.target)) host.drag(x, y, x + 30, y, 4); // the army mix is dragged
                else host.tap(x, y);
            }
            host.frames(2);
        }
        assertEquals(new HashSet<>(Arrays.asList("INTRO", "DIPLOMACY_OWN", "DIPLOMACY_OTHER", "TERRITORY_CAPTURE", "TUTORIAL_COMPLETE")), shown);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof MainMenuScreen);
        GameSettings.instance = null;
        assertTrue("saved as passed", GameSettings.getInstance().tutorialPassed);
    }

    private void tap(Rectangle r) {
        host.tap((int) (r.x + r.width / 2), (int) (r.y + r.height / 2));
    }

    private static void pause() {
        try {
            Thread.sleep(420); // one tap, not a double tap
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A neighbour of the player with a country of its own (the war's enemy). */
    private int neighbour() {
        WarManager world = screen.mapData;
        int best = -1;
        for (int id : world.getNeighbors(screen.playerCountryId)) {
            if (world.getCell(id) != null && GameManager.getInstance().countries.get(world.getCell(id).key) != null
                    && pixelOf(id, true) != null && (best == -1 || "Germany".equals(world.getCell(id).key))) best = id;
        }
        return best;
    }

    /** A point of the country's land off the menus; else the map is zoomed in and dragged to bring the land to a free point. */
    private int[] shown(int id) {
        Vector3 camera = new Vector3(screen.camera2.position);
        for (int i = 0; i < 12; i++) {
            int[] p = pixelOf(id, true);
            if (p != null) return p;
            int[] free = freePoint();
            int[] land = pixelOf(id, false);
            if (land == null || i > 0 && screen.camera2.position.equals(camera)) {
                // out of reach: zoom out; a zoomed-out map that stands still: zoom in
                host.wheel(free[0], free[1], land == null ? -1 : 1);
                host.run(0.3f);
                continue;
            }
            camera.set(screen.camera2.position);
            int dx = Math.max(-400, Math.min(400, free[0] - land[0])), dy = Math.max(-250, Math.min(250, free[1] - land[1]));
            host.drag(free[0], free[1], free[0] + dx, free[1] + dy, 5);
        }
        throw new AssertionError("country " + id + " not shown");
    }

    /** The point of the map nearest the middle that no menu covers. */
    private int[] freePoint() {
        int[] best = null;
        for (int y = 0; y < GameHost.HEIGHT; y += 10) {
            for (int x = 0; x < GameHost.WIDTH; x += 10) {
                if (screen.hitTester.isOverMenu(x, y)) continue;
                if (best == null || Math.hypot(x - GameHost.WIDTH / 2, y - GameHost.HEIGHT / 2)
                        < Math.hypot(best[0] - GameHost.WIDTH / 2, best[1] - GameHost.HEIGHT / 2)) best = new int[] {x, y};
            }
        }
        return best;
    }

    /** The screen point nearest the middle that shows the country's land, off the menus when asked. */
    private int[] pixelOf(int id, boolean offMenus) {
        int[] best = null;
        int reach = offMenus ? 0 : GameHost.WIDTH; // land off the screen too, where the map would be dragged from
        for (int y = -reach; y < GameHost.HEIGHT + reach; y += 6) {
            for (int x = -reach; x < GameHost.WIDTH + reach; x += 6) {
                if (offMenus && (x < 0 || y < 0 || x >= GameHost.WIDTH || y >= GameHost.HEIGHT || screen.hitTester.isOverMenu(x, y))) continue;
                Vector3 p = screen.drawPaintLayer(x, y);
                if (screen.mapData.countryIndexAt((int) p.x, (int) (screen.bounds.height - p.y)) != id) continue;
                if (best == null || Math.hypot(x - GameHost.WIDTH / 2, y - GameHost.HEIGHT / 2)
                        < Math.hypot(best[0] - GameHost.WIDTH / 2, best[1] - GameHost.HEIGHT / 2)) best = new int[] {x, y};
            }
        }
        return best;
    }
}
