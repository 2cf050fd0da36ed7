package app.war;

import app.audio.Game;
import app.feedback.LaserEffects;
import app.ui.MilitaryPanel;
import app.util.MathUtil;
import app.widget.LabeledButton;

import com.badlogic.gdx.math.Vector3;

import game.country.Country;
import game.country.GameManager;
import game.country.PathAgent;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.ClickAttackAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildAirDefenseAction;
import ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction;
import ru.nortarex.david.cgs.game.actions.ClickFortifyAction;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.LaunchLaserAction;
import ru.nortarex.david.cgs.game.actions.NavalInvasionAction;
import ru.nortarex.david.cgs.menus.LayoutConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Fighting: in military mode a tap on an enemy's land sends the player's attack wave
 * (ClickAttackAction), which takes the enemy's cells; then what it rests on: the military panel
 * (spending slider, the war report of a chosen war), attacks held in a ceasefire, landings from a
 * sea held first, buildings placed from the war-building column and only on the builder's own
 * land, warheads and silo launches, and satellites for the laser.
 */
@RunWith(RobolectricTestRunner.class)
public class FightTest {

    /** At war with a neighbour, a tap on its land in military mode starts a wave there that captures its cells. */
    @Test
    public void tapOnEnemyInMilitaryModeAttacksAndTakesLand() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int[] tap = enemyPixel(screen);
        assertNotNull("a neighbour's land on screen", tap);
        int them = tap[2], mapX = tap[3], mapY = tap[4];

        atWar(host, screen, them);
        host.key(11); // military mode
        assertEquals(ModeManager.GameMode.MILITARY, ModeManager.getInstance().mode);

        int before = playerWaves(world, me, them, mapX, mapY);
        int owned = owned(world, me, mapX, mapY);
        sleep(450); // one tap, not a double tap on the tap that chose the country
        host.tap(tap[0], tap[1]);
        host.frames(2);
        assertTrue("the tap started a wave by the click", playerWaves(world, me, them, mapX, mapY) > before);

        long end = System.nanoTime() + 10_000_000_000L;
        while (owned(world, me, mapX, mapY) <= owned && System.nanoTime() < end) host.run(0.2f);
        assertTrue("cells taken near the click: " + owned + " -> " + owned(world, me, mapX, mapY),
                owned(world, me, mapX, mapY) > owned);
    }

    /** Releasing the military panel's spending slider applies the spending chosen, in 5 % steps. */
    @Test
    public void spendingSliderSetsMilitarySpending() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        host.key(11); // military mode shows the panel
        MilitaryPanel panel = screen.bottomBar;
        host.frames(3);
        assertTrue("panel shown", panel.visible);
        assertTrue("slider laid out", panel.sliderWidth > 0 && panel.spendingRowTop > 0);
        int min = player.currentForm != null ? (int) player.currentForm.minMilitarySpending : 15;
        int max = player.currentForm != null ? (int) player.currentForm.maxMilitarySpending : 100;
        int want = Math.max(min, Math.min(max, player.targetMilitarySpending >= 50 ? 25 : 75));
        assertTrue("a spending to change to", want != player.targetMilitarySpending);
        int y = panel.spendingRowTop + 10;
        int from = panel.sliderX + panel.sliderWidth * player.targetMilitarySpending / 100;
        host.drag(from, y, panel.sliderX + panel.sliderWidth * want / 100, y, 5);
        host.frames(2);
        assertEquals(Math.max(min, Math.min(max, Math.round(want / 5f) * 5)), player.targetMilitarySpending);
    }

    /** In the military panel, a war chosen in the list and the peace button open that war's report window. */
    @Test
    public void peaceButtonOpensTheReportOfTheChosenWar() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        int[] enemy = enemyPixel(screen);
        WarManager.War war = atWar(host, screen, enemy[2]);
        host.key(11);
        host.run(0.5f);
        MilitaryPanel panel = screen.bottomBar;
        int row = panel.activeWars.indexOf(war);
        assertTrue("the war listed", row >= 0);
        int rowTop = MathUtil.rowOffset(12, Ui.dp(56), row, panel.posY + panel.barRowY) - (int) panel.scrollOffset;
        host.tap(panel.posX + panel.margin + panel.contentW / 2, rowTop + Ui.dp(28));
        assertEquals(row, panel.selectedWarIndex);

        InGameTest.tap(host, panel.peaceButton);
        host.frames(2);
        assertTrue("report shown", screen.warReportWindow.visible);
        assertSame(war, screen.warReportWindow.battle);
    }

    /**
     * Peace asked for in the war report and accepted by an exhausted enemy opens the peace
     * conference, which slides onto the screen; its peace button, confirmed, ends the war.
     */
    @Test
    public void acceptedPeaceRequestOpensTheConferenceWhosePeaceEndsTheWar() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        int[] enemy = enemyPixel(screen);
        WarManager.War war = atWar(host, screen, enemy[2]);
        CellInfo them = askPeace(host, screen, war);
        assertSame("offer queued", war, screen.mapData.firstWar());

        host.run(2f);
        app.ui.PeaceConferencePanel conference = screen.peaceConferencePanel;
        assertTrue("conference shown", conference.visible);
        assertSame(war, conference.pendingOffer);
        assertTrue("conference at y " + conference.posY, conference.posY >= 0 && conference.posY < GameHost.HEIGHT);
        InGameTest.tap(host, conference.peaceBtn);
        app.ui.ConfirmDialog confirm = screen.confirmDialog;
        assertTrue("asked to confirm", confirm.visible);
        host.run(0.4f);
        host.tap(confirm.firstButtonX + confirm.buttonWidth / 2, confirm.firstButtonY + confirm.buttonHeight / 2);
        host.frames(2);
        assertFalse("war over", screen.mapData.isAtWar(screen.playerCountryId, them.id));
        assertFalse(conference.visible);
    }

    /** The enemy worn out, the peace button of the war report tapped: the enemy accepts the request. Returns the enemy. */
    private static CellInfo askPeace(GameHost host, GameScreen screen, WarManager.War war) {
        CellInfo them = war.from.id == screen.playerCountryId ? war.to : war.from;
        GameManager.getInstance().countries.get(them.key).warExhaustion = 1f;
        screen.warReportWindow.battle = war;
        screen.warReportWindow.setVisible(true);
        host.run(0.6f);
        for (Object c : screen.warReportWindow.children) {
            if (c instanceof widgets.Button && ((widgets.Button) c).icon == assets.Icons.peace) InGameTest.tap(host, (LabeledButton) c);
        }
        host.frames(2);
        return them;
    }

    /** The enemy's army gone and the war going the player's way: the peace conference lets the player annex. */
    @Test
    public void conferenceOffersAnnexAfterATotalVictory() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager.War war = atWar(host, screen, enemyPixel(screen)[2]);
        CellInfo them = askPeace(host, screen, war);
        Country enemy = GameManager.getInstance().countries.get(them.key);
        enemy.infantry = 0;
        enemy.tanks = 0;
        enemy.artillery = 0;
        GameManager.getInstance().playerCountry.infantry = 1000;
        war.speed = 0.5f;
        host.run(1f);
        assertTrue("annex open to the player", screen.peaceConferencePanel.btnAnnex.resizable);
    }

    /** A stray tap on the peace button as the conference of a running war appears picks nothing; half a second later it does. */
    @Test
    public void conferenceButtonsAreLockedForHalfASecondAsItAppears() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager.War war = atWar(host, screen, enemyPixel(screen)[2]);
        askPeace(host, screen, war);
        app.ui.PeaceConferencePanel conference = screen.peaceConferencePanel;
        assertTrue("the accepted request opens the conference", conference.visible && conference.pendingOffer == war);
        assertFalse("a running war", war.finished || war.paused);
        sleep(100); // a slow frame: the panel slides in at once
        host.frame();
        assertTrue("slid in, still counting down", !conference.closing && conference.countdown > 0f);
        InGameTest.tap(host, conference.peaceBtn);
        assertFalse("the early tap picked nothing", screen.confirmDialog.visible);
        host.run(0.5f);
        InGameTest.tap(host, conference.peaceBtn);
        assertTrue("the tap after the countdown picks peace", screen.confirmDialog.visible);
    }

    /** Peace asked for again while the cooldown of a refusal runs is turned down, and costs no diplomacy points. */
    @Test
    public void peaceAskedTooSoonCostsNothing() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager.War war = atWar(host, screen, enemyPixel(screen)[2]);
        Country player = GameManager.getInstance().playerCountry;
        war.peaceCooldown = 30f;
        player.diplomacyPoints = 100L;
        askPeace(host, screen, war);
        assertFalse("no request made", war.peaceOffered);
        assertTrue(player.diplomacyPoints + " points", player.diplomacyPoints >= 100L);
    }

    /** An attack on a country in ceasefire with the player starts no wave; once the ceasefire is over it does. */
    @Test
    public void attackIsHeldDuringACeasefire() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int[] tap = enemyPixel(screen);
        int them = tap[2];
        WarManager.War war = atWar(host, screen, them);
        war.ceasefireActive = true;

        screen.performAction(new ClickAttackAction(0, me, them, 100f, tap[3], tap[4], false));
        host.frames(1);
        assertEquals("no wave in ceasefire", 0, playerWaves(world, me, them, tap[3], tap[4]));
        war.ceasefireActive = false;
        screen.performAction(new ClickAttackAction(0, me, them, 100f, tap[3], tap[4], false));
        host.frames(1);
        assertEquals("a wave after it", 1, playerWaves(world, me, them, tap[3], tap[4]));
    }

    /** A building chosen in the war-building column of the military tab is placed by a tap on the player's land. */
    @Test
    public void buildingChosenInTheColumnIsPlacedByATapOnOwnLand() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        host.key(11); // military mode: the column slides in
        host.run(0.5f);
        LayoutConfig column = screen.layoutConfig;
        assertTrue("column shown", column.enabled);
        int i = LayoutConfig.buttons().indexOf(LayoutConfig.BuildingType.FORTIFICATION);
        assertTrue("fortification offered", i >= 0);
        host.tap(column.columnSpacing + column.columnWidth / 2,
                column.top() + column.padding + i * (column.buttonSize + column.buttonGap) + column.buttonSize / 2);
        assertEquals(LayoutConfig.BuildingType.FORTIFICATION, column.selectedAction);
        int[] own = ownCell(screen);
        int forts = count(world.armies, me);

        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        host.frames(2);
        assertEquals("a fort placed", forts + 1, count(world.armies, me));
        WarManager.ClickMarker fort = world.armies.get(world.armies.size() - 1);
        assertEquals(own[0], fort.x);
        assertEquals(own[1], fort.y);
    }

    /**
     * Fortifications, missile silos and air defences go only on the builder's own land; clicks
     * near a structure of the same kind build it up instead of placing another.
     */
    @Test
    public void structuresAreBuiltOnOwnLandOnly() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int[] foreign = enemyPixel(screen);
        int[] own = ownCell(screen);
        int forts = count(world.armies, me), silos = count(world.clickMarkersFallback, me), guns = count(world.bases, me);

        screen.performAction(new ClickFortifyAction(0, me, foreign[3], foreign[4], 20));
        screen.performAction(new ClickBuildSiloAction(0, me, foreign[3], foreign[4], 30));
        screen.performAction(new ClickBuildAirDefenseAction(0, me, foreign[3], foreign[4], 40));
        host.frames(1);
        assertEquals("no fort abroad", forts, count(world.armies, me));
        assertEquals("no silo abroad", silos, count(world.clickMarkersFallback, me));
        assertEquals("no air defence abroad", guns, count(world.bases, me));

        screen.performAction(new ClickFortifyAction(0, me, own[0], own[1], 20));
        screen.performAction(new ClickBuildSiloAction(0, me, own[0], own[1], 30));
        screen.performAction(new ClickBuildAirDefenseAction(0, me, own[0], own[1], 40));
        host.frames(1);
        assertEquals(forts + 1, count(world.armies, me));
        assertEquals(silos + 1, count(world.clickMarkersFallback, me));
        assertEquals(guns + 1, count(world.bases, me));
        WarManager.Launcher silo = world.clickMarkersFallback.get(world.clickMarkersFallback.size() - 1);
        assertEquals(30, silo.clicks);
        WarManager.ClickMarker fort = world.armies.get(world.armies.size() - 1);
        assertTrue("fort being built", fort.building && fort.plannedClicks == 20);

        screen.performAction(new ClickBuildSiloAction(0, me, own[0], own[1], 30));
        host.frames(1);
        assertEquals("clicks near a silo build it up", silos + 1, count(world.clickMarkersFallback, me));
        assertEquals(60, silo.clicks);
    }

    /** A launched warhead is spent with one launch of its silo; a spent silo is no longer offered. */
    @Test
    public void nukeLaunchSpendsAWarheadAndTheSilosLaunch() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        Country player = GameManager.getInstance().playerCountry;
        int me = screen.playerCountryId;
        int[] target = enemyPixel(screen);
        int[] own = ownCell(screen);
        Game.getInstance().pending.clear();
        screen.performAction(new ClickBuildSiloAction(0, me, own[0], own[1], 10)); // level 0: one launch
        host.frames(1);
        WarManager.Launcher silo = screen.findReadyLauncher();
        assertNotNull("a ready silo", silo);
        player.nuclearWeapons = 2;

        screen.launchNuke(silo, target[3], target[4], target[2]);
        host.frames(1);
        assertEquals("warhead spent", 1, player.nuclearWeapons);
        assertEquals(1, silo.launchesUsed);
        assertFalse(silo.isReady());
        assertNull("no other ready silo", screen.findReadyLauncher());
        assertEquals("in flight", 1, Game.getInstance().pending.size());
        Game.Flight flight = Game.getInstance().pending.get(0);
        assertEquals(target[3], flight.toX);
        assertEquals(silo.x, flight.fromX);
    }

    /** With no warheads in stock a silo launch fires nothing and the stock does not go below zero. */
    @Test
    public void nukeLaunchNeedsAWarhead() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        int[] target = enemyPixel(screen);
        int[] own = ownCell(screen);
        Game.getInstance().pending.clear();
        screen.performAction(new ClickBuildSiloAction(0, screen.playerCountryId, own[0], own[1], 10));
        host.frames(1);
        WarManager.Launcher silo = screen.findReadyLauncher();
        assertNotNull("a ready silo", silo);
        player.nuclearWeapons = 0;

        screen.launchNuke(silo, target[3], target[4], target[2]);
        host.frames(1);
        assertEquals("no warhead spent", 0, player.nuclearWeapons);
        assertEquals("nothing in flight", 0, Game.getInstance().pending.size());
        assertTrue("the silo still ready", silo.isReady());
    }

    /** The satellite laser needs a satellite: without one nothing fires, with one it is used up and the beam shows. */
    @Test
    public void laserNeedsASatellite() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        int[] target = enemyPixel(screen);
        LaserEffects.instance = new LaserEffects();
        player.satellites = 0;

        screen.performAction(new LaunchLaserAction(0, target[3], target[4], screen.playerCountryId, target[2]));
        host.frames(1);
        assertTrue("no beam", LaserEffects.instance.active.isEmpty());
        player.satellites = 1;
        screen.performAction(new LaunchLaserAction(0, target[3], target[4], screen.playerCountryId, target[2]));
        host.frames(1);
        assertEquals(0, player.satellites);
        assertEquals(1, LaserEffects.instance.active.size());
    }

    /**
     * A landing (NavalInvasionAction) needs the sea off the enemy's coast held first: before, it
     * starts no wave; after a naval attack from the player's coast has taken that sea, it starts
     * one on the enemy's shore.
     */
    @Test
    public void navalLandingNeedsTheSeaHeldFirst() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int[] shore = shores(world, me);
        assertNotNull("an enemy shore by the player's coast", shore);
        int them = shore[2];
        atWar(host, screen, them);

        screen.performAction(new NavalInvasionAction(0, me, them, 100f, shore[0], shore[1]));
        host.frames(1);
        assertEquals("no landing from a sea not held", 0, playerWaves(world, me, them, shore[0], shore[1]));

        screen.performAction(new ClickAttackAction(0, me, them, 100f, shore[3], shore[4], true));
        long end = System.nanoTime() + 10_000_000_000L;
        while (!seaHeldBy(world, me, shore[0], shore[1]) && System.nanoTime() < end) host.run(0.2f);
        assertTrue("the sea off the shore taken", seaHeldBy(world, me, shore[0], shore[1]));
        world.waves.clear();
        screen.performAction(new NavalInvasionAction(0, me, them, 100f, shore[0], shore[1]));
        host.frames(1);
        assertEquals("a landing", 1, playerWaves(world, me, them, shore[0], shore[1]));
    }

    /** A ship of a country whose colour has no tag code in the scenario reaches the enemy's coast and starts a wave there. */
    @Test
    public void shipOfACountryWithoutATagLands() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int[] shore = shores(world, me);
        int them = shore[2];
        atWar(host, screen, them);
        world.countries.get(me).tag = null; // a colour the scenario's tag table does not list
        world.effects.add(new PathAgent(me, them, (float) shore[0], (float) shore[1], shore[0], shore[1]));
        host.frames(2);
        assertEquals("a landing", 1, playerWaves(world, me, them, shore[0], shore[1]));
    }

    /**
     * An enemy enclave inside a third country, touched by the player on one edge, is no pocket of
     * the player's: the third country's land around it counts as foreign, not as sea.
     */
    @Test
    public void enclaveInAThirdCountryIsNotEncircledByOneEdge() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        int them = enemyPixel(screen)[2];
        atWar(host, screen, them);
        int[] inner = interior(world, me, them);
        assertNotNull("a third country's inland cell", inner);
        @SuppressWarnings("unchecked") Set<Long> enemyCells = (Set<Long>) world.cellsByColor.get(them);
        for (int y = inner[1] - 1; y <= inner[1] + 1; y++) {
            for (int x = inner[0] - 1; x <= inner[0] + 1; x++) {
                world.ownerGrid2[y][x] = them;
                enemyCells.add(WarManager.packCell(x, y));
            }
        }
        world.ownerGrid2[inner[1]][inner[0] - 2] = me;
        world.encirclementQueue.clear();
        WarManager.refillRegions(world, me, them);
        assertTrue("the enclave left out of the capture queue", world.encirclementQueue.isEmpty());
    }

    /** A cell of a country neither the player nor them, with that country's land all around it for three cells: {x, y}. */
    private static int[] interior(WarManager world, int me, int them) {
        for (int y = 3; y < world.height - 3; y++) {
            for (int x = 3; x < world.width - 3; x++) {
                int o = world.ownerGrid2[y][x];
                if (o == me || o == them || o == -1 || o == 0) continue;
                boolean inside = true;
                for (int dy = -3; dy <= 3 && inside; dy++) {
                    for (int dx = -3; dx <= 3 && inside; dx++) inside = world.ownerGrid2[y + dy][x + dx] == o;
                }
                if (inside) return new int[] {x, y};
            }
        }
        return null;
    }

    /** A sea cell next to (x, y) is held by the player. */
    private static boolean seaHeldBy(WarManager world, int me, int x, int y) {
        for (int[] d : WarManager.DIRECTIONS) {
            if (world.regionGrid[y + d[1]][x + d[0]] > 0 && world.ownerGrid[y + d[1]][x + d[0]] == me) return true;
        }
        return false;
    }

    /**
     * An enemy coastal cell on one of the player's seas, as near as can be to a coastal cell of the
     * player's: {x, y, country, player's coast x, y}.
     */
    private static int[] shores(WarManager world, int me) {
        Set<Integer> seas = world.adjacentRegions.get(me);
        List<int[]> coast = new ArrayList<>();
        for (int y = 1; y < world.height - 1; y++) {
            for (int x = 1; x < world.width - 1; x++) {
                if (world.ownerGrid2[y][x] == me && onSea(world, seas, x, y)) coast.add(new int[] {x, y});
            }
        }
        int best = Integer.MAX_VALUE;
        int[] pick = null;
        for (int y = 1; y < world.height - 1; y++) {
            for (int x = 1; x < world.width - 1; x++) {
                int o = world.ownerGrid2[y][x];
                if (o == me || o == -1 || o == 0 || !onSea(world, seas, x, y)) continue;
                for (int[] c : coast) {
                    int d = (c[0] - x) * (c[0] - x) + (c[1] - y) * (c[1] - y);
                    if (d < best) {
                        best = d;
                        pick = new int[] {x, y, o, c[0], c[1]};
                    }
                }
            }
        }
        return pick;
    }

    private static boolean onSea(WarManager world, Set<Integer> seas, int x, int y) {
        if (seas == null) return false;
        for (int[] d : WarManager.DIRECTIONS) {
            if (seas.contains(world.regionGrid[y + d[1]][x + d[0]])) return true;
        }
        return false;
    }

    /** War declared on the country, both sides' fronts held still and no wave running. */
    private static WarManager.War atWar(GameHost host, GameScreen screen, int them) {
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        GameManager.getInstance().playerCountry.diplomacyPoints = 1_000_000L; // what a declaration costs
        screen.performAction(new DeclareWarAction(0, me, them));
        host.frames(2);
        assertTrue("at war", world.isAtWar(me, them));
        // the declaration is announced; the player closes it with its button
        app.ui.WarDeclarationPanel announce = screen.chatPanel2;
        host.run(0.2f);
        host.tap(announce.buttonX + announce.buttonW / 2, announce.buttonY + announce.buttonH / 2);
        WarManager.War found = null;
        // the fronts of both sides stand still, so only the player's attacks move land
        for (WarManager.War w : world.wars) {
            w.from.passive = true;
            w.to.passive = true;
            if ((w.from.id == me && w.to.id == them) || (w.from.id == them && w.to.id == me)) found = w;
        }
        world.waves.clear();
        return found;
    }

    /** A map cell of the player's under the middle of the screen: {x, y}. */
    private static int[] ownCell(GameScreen screen) {
        Vector3 p = screen.drawPaintLayer(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        int x = (int) p.x, y = (int) (screen.bounds.height - p.y);
        assertEquals("the player's land in the middle", screen.playerCountryId, screen.mapData.countryIndexAt(x, y));
        return new int[] {x, y};
    }

    private static int count(List<?> structures, int owner) {
        int n = 0;
        for (Object o : structures) {
            int key = o instanceof WarManager.ClickMarker ? ((WarManager.ClickMarker) o).ownerColorKey
                    : o instanceof WarManager.Launcher ? ((WarManager.Launcher) o).ownerColorKey
                    : ((WarManager.Cannon) o).ownerColorKey;
            if (key == owner) n++;
        }
        return n;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The player's waves against them that start within the attack's search radius of the click. */
    private static int playerWaves(WarManager world, int me, int them, int x, int y) {
        int n = 0;
        for (CombatModifier w : new ArrayList<>(world.waves)) {
            if (w.width == me && w.height == them && Math.abs(w.startX - x) <= 60 && Math.abs(w.startY - y) <= 60) n++;
        }
        return n;
    }

    /** Cells of the player within 30 cells of (x, y). */
    private static int owned(WarManager world, int me, int x, int y) {
        int n = 0;
        for (int yy = Math.max(0, y - 30); yy < Math.min(world.height, y + 31); yy++) {
            for (int xx = Math.max(0, x - 30); xx < Math.min(world.width, x + 31); xx++) {
                if (world.ownerGrid2[yy][xx] == me) n++;
            }
        }
        return n;
    }

    /**
     * The screen pixel nearest the middle (the player's land) that shows another country's cell
     * bordering the player's land within a few cells: {screenX, screenY, country, mapX, mapY}.
     */
    private static int[] enemyPixel(GameScreen screen) {
        WarManager world = screen.mapData;
        int me = screen.playerCountryId;
        GameManager gm = GameManager.getInstance();
        for (int r = 4; r < GameHost.HEIGHT / 2; r += 4) {
            for (int a = 0; a < 64; a++) {
                double t = a * Math.PI / 32;
                int sx = GameHost.WIDTH / 2 + (int) (r * Math.cos(t));
                int sy = GameHost.HEIGHT / 2 + (int) (r * Math.sin(t));
                if (screen.hitTester.isOverMenu(sx, sy)) continue;
                Vector3 p = screen.drawPaintLayer(sx, sy);
                int mx = (int) p.x, my = (int) (screen.bounds.height - p.y);
                int owner = world.countryIndexAt(mx, my);
                if (owner == me || owner == -1 || owner == 0) continue;
                CountryTemplate c = world.getCell(owner);
                if (c == null || gm.countries.get(c.key) == null) continue;
                if (nearPlayer(world, me, owner, mx, my)) return new int[] {sx, sy, owner, mx, my};
            }
        }
        return null;
    }

    private static boolean nearPlayer(WarManager world, int me, int owner, int x, int y) {
        for (int dy = -8; dy <= 8; dy++) {
            for (int dx = -8; dx <= 8; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx < 0 || yy < 0 || xx >= world.width || yy >= world.height) continue;
                if (world.ownerGrid2[yy][xx] == me && world.isAdjacentTo(xx, yy, owner)) return true;
            }
        }
        return false;
    }
}
