package app.war;

import com.badlogic.gdx.math.Vector3;

import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.DeclareWarAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 21, fighting: in military mode a tap on an enemy's land sends the player's attack wave
 * (ClickAttackAction), which takes the enemy's cells.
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
        int[] tap = enemyPixel(host, screen);
        assertNotNull("a neighbour's land on screen", tap);
        int them = tap[2], mapX = tap[3], mapY = tap[4];

        GameManager.getInstance().playerCountry.diplomacyPoints = 1_000_000L; // what a declaration costs
        screen.performAction(new DeclareWarAction(0, me, them));
        host.frames(2);
        assertTrue("at war", world.isAtWar(me, them));
        // the fronts of both sides stand still, so only the player's tap moves land
        for (WarManager.War w : world.wars) {
            w.from.passive = true;
            w.to.passive = true;
        }
        world.waves.clear();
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
        for (CombatModifier w : new java.util.ArrayList<>(world.waves)) {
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
    static int[] enemyPixel(GameHost host, GameScreen screen) {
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
