package app.war;

import app.colorpicker.ConfirmDialog;
import app.ui.AllianceMenu;
import app.ui.AllianceRequestDialog;
import app.ui.DiplomacyPanel;
import app.ui.WarDeclarationPanel;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.GameManager;

import host.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nortarex.david.cgs.game.actions.ClickBuildSiloAction;
import ru.nortarex.david.cgs.menus.ConditionalDisabledPanel;
import ru.nortarex.david.cgs.menus.MenuScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Through the player's taps: in the diplomacy panel of another country the
 * alliance, puppet, proxy-war and declare-war buttons; the alliance menu of the player's alliance;
 * the AI's alliance request, answered in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AlliancesTest {

    /** Alliance on a friendly country joins it to the player's alliance. */
    @Test
    public void allianceButtonMakesTheViewedCountryAnAlly() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        Country target = view(host, screen, null);
        target.modifyAiRelation(player.getName(), 100);

        InGameTest.tap(host, screen.dialogPanel.allianceButton);
        host.frames(3);
        assertTrue("allied", player.isInSameAlliance(target.getName(), GameManager.getInstance().countries));
    }

    /**
     * Alliance on a country of the player's alliance opens the alliance menu; its switch
     * sets the alliance's mandatory war, Kick ends a membership.
     */
    @Test
    public void allianceMenuSetsTheRulesAndKicksAMember() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = view(host, screen, null);
        target.modifyAiRelation(player.getName(), 100);
        InGameTest.tap(host, screen.dialogPanel.allianceButton);
        host.frames(3);
        assertTrue(player.isInSameAlliance(target.getName(), gm.countries));
        screen.dialogPanel.refreshButtons();

        InGameTest.tap(host, screen.dialogPanel.allianceButton);
        host.frames(2);
        AllianceMenu menu = screen.alliancePanel;
        assertTrue("alliance menu open", menu.visible);
        for (int i = 0; i < 40 && menu.moving; i++) host.run(0.05f); // it slides in
        assertFalse(menu.moving);
        assertTrue(menu.members.contains(target));
        // the leader's rules: the mandatory-war switch at the right of the rules block
        boolean mandatory = player.isAllianceMandatoryWar();
        int toggleY = menu.posY + Ui.dp(44) + Ui.dp(16) + Ui.dp(30) + Ui.dp(20) + Ui.dp(30);
        host.tap(menu.posX + menu.width - Ui.dp(16) - Ui.dp(18), toggleY + Ui.dp(9));
        host.frames(3);
        assertEquals("mandatory war switched", !mandatory, player.isAllianceMandatoryWar());
        // the leader's list: title, margins, the rules block (header, subsidies, slider, war toggle), the list header
        int rows = menu.posY + Ui.dp(44) + Ui.dp(16) + Ui.dp(16) + Ui.dp(20) + Ui.dp(30) + Ui.dp(20) + Ui.dp(30) + Ui.dp(30) + Ui.dp(10);
        int row = menu.members.indexOf(target);
        int kickX = menu.posX + menu.width - Ui.dp(16) - Ui.dp(6) - Ui.dp(60);
        host.tap(kickX, rows + row * (Ui.dp(40) + Ui.dp(4)) + Ui.dp(20));
        host.frames(3);
        assertFalse("kicked", player.isInSameAlliance(target.getName(), gm.countries));
    }

    /** The first button (Finance) lies below the viewed country's rows, not over the finance cost and its separator. */
    @Test
    public void buttonsStartBelowTheViewedCountrysRows() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        view(host, screen, null);
        DiplomacyPanel panel = screen.dialogPanel;
        // as draw paints them: header, government form, points, status, relation, influence, war exhaustion, finance cost, separator
        int row = Ui.dp(8) + Ui.dp(22);
        int separatorEnd = panel.posY + Ui.dp(32) + Ui.dp(44) + Ui.dp(16) - (int) panel.contentScroll
                + 6 * row + Ui.dp(16) + Ui.dp(22) + Ui.dp(4);
        assertTrue(panel.financeButton.visible);
        assertTrue("finance button at " + panel.financeButton.posY + ", separator ends at " + separatorEnd,
                panel.financeButton.posY >= separatorEnd);
    }

    /** Puppet on a weak, friendly country makes it the player's puppet. */
    @Test
    public void puppetButtonMakesTheViewedCountryAPuppet() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = view(host, screen, null);
        target.modifyAiRelation(player.getName(), 100);
        player.addInfantry(10_000_000);

        InGameTest.tap(host, screen.dialogPanel.puppetButton);
        host.frames(3);
        assertTrue("puppet", target.isPuppet());
        assertEquals(player.getName(), target.getPuppetMasterName());
    }

    /** The AI's alliance request opens its dialog; Accept joins the requester, Decline blocks it for 1095 days. */
    @Test
    public void allianceRequestIsAcceptedOrDeclinedInItsDialog() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        List<Country> others = others(gm, player);
        AllianceRequestDialog dialog = screen.animationLayer;

        request(gm, others.get(0));
        host.run(0.3f);
        assertTrue("request shown", dialog.active);
        host.tap(dialog.acceptX + dialog.acceptWidth / 2, dialog.acceptY + dialog.acceptHeight / 2);
        assertFalse(dialog.active);
        assertNull(gm.selection);
        assertTrue("joined", player.isInSameAlliance(others.get(0).getName(), gm.countries));

        request(gm, others.get(1));
        host.run(0.3f);
        assertTrue(dialog.active);
        host.tap(dialog.declineX + dialog.declineWidth / 2, dialog.declineY + dialog.declineHeight / 2);
        assertFalse(dialog.active);
        assertFalse(player.isInSameAlliance(others.get(1).getName(), gm.countries));
        assertEquals(gm.gameDays + 1095, others.get(1).allianceCooldownTargetTick, 1);
    }

    /** Declare war starts the war; the declaration is announced and its button closes it. */
    @Test
    public void declareWarButtonStartsTheWarAndAnnouncesIt() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        player.diplomacyPoints = 1_000_000L;
        Country target = view(host, screen, null);
        int them = screen.anchorIndex;
        screen.dialogPanel.refreshButtons();

        InGameTest.tap(host, screen.dialogPanel.declareWarButton);
        host.frames(3);
        assertTrue("at war", gm.world.isAtWar(screen.playerCountryId, them));
        WarDeclarationPanel announce = screen.chatPanel2;
        assertTrue("declaration shown", announce.active);
        assertEquals(target.getName(), announce.war.to.key);
        host.run(0.3f);
        host.tap(announce.buttonX + announce.buttonW / 2, announce.buttonY + announce.buttonH / 2);
        assertFalse(announce.active);
    }

    /** A nuclear strike on a country at peace asks first; the confirmation declares the war and launches. */
    @Test
    public void strikeOnACountryAtPeaceDeclaresWarOnConfirm() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        int me = screen.playerCountryId;
        com.badlogic.gdx.math.Vector3 p = screen.drawPaintLayer(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        screen.performAction(new ClickBuildSiloAction(0, me, (int) p.x, (int) (screen.bounds.height - p.y), 10));
        host.frames(1);
        assertNotNull("a ready silo", screen.findReadyLauncher());
        player.nuclearWeapons = 1;
        player.diplomacyPoints = 1000;
        Country target = others(gm, player).get(0);
        int them = gm.world.findCountryId(target.getName());
        int[] at = pointOf(screen, them);
        assertNotNull(at);

        host.key(11); // military
        host.frames(2);
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        host.tap(menu.buttonX + menu.buttonWidth / 2, menu.buttonY + menu.buttonWidth / 2);
        assertTrue("nuke selected", menu.nukeSelected);
        host.tap(at[0], at[1]);
        host.frames(2);
        ConfirmDialog confirm = menu.confirmPopup;
        assertTrue("asked first", confirm.active);
        assertFalse(gm.world.isAtWar(me, them));
        host.run(0.3f);
        host.tap(confirm.okX + confirm.okW / 2, confirm.okY + confirm.okH / 2);
        host.frames(3);
        assertTrue("war declared", gm.world.isAtWar(me, them));
        assertEquals("warhead launched", 0, player.nuclearWeapons);
    }

    /** With 30 influence the proxy-war button picks a country on the map; Confirm makes the viewed country attack it. */
    @Test
    public void proxyWarSetsTheViewedCountryOnThePickedOne() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        List<Country> others = others(gm, player);
        Country source = others.get(0);
        view(host, screen, source);
        int sourceId = screen.anchorIndex;
        source.setInfluence(player.getName(), 40);

        InGameTest.tap(host, screen.dialogPanel.controlButton);
        host.frames(2);
        assertTrue("picking", screen.proxyWarTargeting);
        Country victim = null;
        int[] at = null;
        for (Country c : others) {
            if (c == source || source.isInSameAlliance(c.getName(), gm.countries)) continue;
            at = pointOf(screen, gm.world.findCountryId(c.getName()));
            if (at != null) { victim = c; break; }
        }
        assertNotNull("a country to set on", victim);
        host.tap(at[0], at[1]);
        host.frames(2);
        MenuScreen menu = (MenuScreen) screen.menuScreen;
        LabeledButton confirm = null;
        for (Object o : menu.children) if (o instanceof ConditionalDisabledPanel) confirm = (LabeledButton) o;
        InGameTest.tap(host, confirm);
        host.frames(3);
        assertTrue("proxy war", gm.world.isAtWar(sourceId, gm.world.findCountryId(victim.getName())));
        assertEquals(10, source.getInfluence(player.getName()));
    }

    /** What the AI does when it wants into the player's alliance (AiController): it leaves a request. */
    private static void request(GameManager gm, Country from) {
        GameManager.Selection s = new GameManager.Selection();
        s.countryName = from.getName();
        gm.selection = s;
    }

    /**
     * Diplomacy (key 2), then a tap on the given country (or any other than the player's, outside
     * any alliance) on the map: the diplomacy panel shows it.
     */
    static Country view(GameHost host, GameScreen screen, Country wanted) {
        GameManager gm = GameManager.getInstance();
        if (!screen.dialogPanel.visible) host.key(9);
        host.frames(2);
        for (int i = 0; i < 40 && screen.dialogPanel.moving; i++) host.run(0.05f); // it slides in
        for (Country c : wanted != null ? List.of(wanted) : others(gm, gm.playerCountry)) {
            int[] at = pointOf(screen, gm.world.findCountryId(c.getName()));
            if (at == null) continue;
            host.tap(at[0], at[1]);
            host.frames(2);
            DiplomacyPanel panel = screen.dialogPanel;
            assertTrue(panel.visible);
            assertEquals(c.getName(), panel.selectedCountry.key);
            return c;
        }
        throw new AssertionError("no country to tap");
    }

    /** Countries other than the player's, outside any alliance, that have land on the map. */
    private static List<Country> others(GameManager gm, Country player) {
        List<Country> list = new ArrayList<>();
        for (Country c : gm.countries.values()) {
            if (c != player && !c.isAlly() && !c.isPuppet() && gm.world.findCountryId(c.getName()) != -1) list.add(c);
        }
        return list;
    }

    /** A screen point, left of the diplomacy panel and clear of the bars, where the map shows the country. */
    static int[] pointOf(GameScreen screen, int id) {
        int right = screen.dialogPanel.posX - Ui.dp(20);
        List<int[]> hits = new ArrayList<>();
        for (int y = Ui.dp(160); y < GameHost.HEIGHT - Ui.dp(200); y += 8) {
            for (int x = Ui.dp(20); x < right; x += 8) {
                com.badlogic.gdx.math.Vector3 p = screen.drawPaintLayer(x, y);
                int owner = screen.mapData.countryIndexAt((int) p.x, (int) (screen.bounds.height - p.y));
                if (owner == id) hits.add(new int[] {x, y});
            }
        }
        return hits.isEmpty() ? null : hits.get(hits.size() / 2);
    }
}
