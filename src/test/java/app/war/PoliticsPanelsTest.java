package app.war;

import app.ui.CourseDialog;
import app.ui.FormablesPanel;
import app.ui.GovernmentScreen;
import app.ui.UltimatumDialog;
import app.widget.LabeledButton;
import game.country.Country;
import game.country.FormableManager;
import game.country.GameManager;
import game.country.GovernmentForm;

import host.GameHost;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Through the player's taps: the ultimatum from another country's diplomacy
 * panel (demands chosen, territory painted, Send), a reform picked and confirmed on the government
 * screen, and a nation formed from the formables panel.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliticsPanelsTest {

    /**
     * Ultimatum on a friendly country opens the dialog; Demanded territories paints land of
     * theirs on the map, Apply brings the dialog back, Send (likely) hands the painted land over.
     */
    @Test
    public void ultimatumForPaintedTerritoryIsAcceptedAndTheLandChangesHands() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        WarManager world = gm.world;
        Country target = AlliancesTest.view(host, screen, null);
        target.getAiRelations().put(player.getName(), 100000);
        player.diplomacyPoints = 1000;
        UltimatumDialog dialog = open(host, screen, target);

        tapIn(host, dialog, dialog.demandButton);
        assertFalse(dialog.visible);
        assertTrue("painting", screen.dirty);
        ReleaseCountryTest.tapToolbar(host, 0, 0); // Draw
        int[] at = AlliancesTest.pointOf(screen, world.findCountryId(target.getName()));
        assertNotNull("their land on screen", at);
        host.tap(at[0], at[1]);
        assertFalse("cells painted", screen.selectedCountries.isEmpty());
        ReleaseCountryTest.tapToolbar(host, 1, 2); // Apply
        assertFalse(screen.dirty);
        assertTrue("dialog back", dialog.visible);
        host.run(0.5f); // it slides in again
        assertTrue(dialog.annexed);
        Set<Long> demanded = new HashSet<>(dialog.demandedTerritories);
        assertFalse(demanded.isEmpty());
        assertTrue("likely: " + dialog.getAcceptanceScore(), dialog.getAcceptanceScore() >= 0);

        tapIn(host, dialog, dialog.sendButton);
        host.frames(3);
        assertFalse(dialog.visible);
        int me = screen.playerCountryId;
        Set<?> mine = (Set<?>) world.cellsByColor.get(me);
        assertTrue("demanded land handed over", mine.containsAll(demanded));
        assertEquals("DP spent", 1000 - Math.round(75 * player.getDiplomacyCostMultiplier()), player.diplomacyPoints);
        assertFalse(world.isActiveAt(me, world.findCountryId(target.getName())));
    }

    /** A hostile country refuses the puppet demand; the refusal is war, announced to the player. */
    @Test
    public void refusedUltimatumIsWarAnnouncedToThePlayer() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = AlliancesTest.view(host, screen, null);
        target.getAiRelations().put(player.getName(), -100000);
        player.diplomacyPoints = 1000;
        UltimatumDialog dialog = open(host, screen, target);

        tapIn(host, dialog, dialog.puppetButton);
        assertTrue(dialog.puppetMode);
        assertTrue("unlikely: " + dialog.getAcceptanceScore(), dialog.getAcceptanceScore() < 0);
        tapIn(host, dialog, dialog.sendButton);
        host.frames(2);
        int me = screen.playerCountryId, them = gm.world.findCountryId(target.getName());
        assertTrue("refusal means war", gm.world.isActiveAt(me, them));
        assertFalse(target.isPuppet());
        host.run(0.2f);
        app.ui.WarDeclarationPanel announce = screen.chatPanel2;
        assertTrue("war announced", announce.active);
        host.tap(announce.buttonX + announce.buttonW / 2, announce.buttonY + announce.buttonH / 2);
        assertFalse(announce.active);
    }

    /** An accepted gold demand takes half the target's gold; Gold then stays off for 730 days. */
    @Test
    public void acceptedGoldDemandTakesHalfAndGoldIsBarredForTwoYears() {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        Country target = AlliancesTest.view(host, screen, null);
        target.getAiRelations().put(player.getName(), 100000);
        target.lastGoldUltimatumDay = gm.gameDays - 730;
        player.diplomacyPoints = 1000;
        UltimatumDialog dialog = open(host, screen, target);

        tapIn(host, dialog, dialog.goldButton);
        assertTrue(dialog.goldDemand);
        long theirs = target.getGold(), mine = player.gold;
        tapIn(host, dialog, dialog.sendButton);
        host.frames(3);
        assertEquals(gm.gameDays, target.lastGoldUltimatumDay, 1);
        assertTrue("half their gold taken: " + theirs + " -> " + target.getGold(), target.getGold() <= theirs - theirs / 2 + theirs / 100);
        assertTrue("paid to the player", player.gold >= mine + theirs / 2 - theirs / 100);

        AlliancesTest.view(host, screen, target); // the ultimatum closed the panels: the player asks again
        dialog = open(host, screen, target);
        tapIn(host, dialog, dialog.goldButton);
        assertFalse("gold barred", dialog.goldDemand);
        assertTrue(dialog.goldButton.label, dialog.goldButton.label.endsWith("d)"));
    }

    /**
     * On the government screen Change lists the forms; one picked becomes the course. Reform,
     * confirmed, is refused while support is short (nothing paid), and with support changes the
     * form at its price in diplomacy points and gold.
     */
    @Test
    public void reformPickedAndConfirmedOnTheGovernmentScreenChangesTheForm() throws InterruptedException {
        GameHost host = GameHost.start();
        GameScreen screen = InGameTest.started(host);
        Country player = GameManager.getInstance().playerCountry;
        GovernmentForm old = player.currentForm;
        Thread.sleep(450); // one tap, not a double tap on the tap that chose the country
        AlliancesTest.view(host, screen, player); // diplomacy on the player's own country: internal politics
        InGameTest.tap(host, screen.dialogPanel.scrollUpWidget);
        host.run(0.5f);
        GovernmentScreen government = screen.pausePanel;
        assertTrue(government.visible);

        InGameTest.tap(host, government.changeButton);
        host.frames(1);
        assertTrue(government.selectingCourse);
        // the first form in the list, other than the present one, whose row shows above the Back strip
        GovernmentForm course = GovernmentForm.values()[0] == old ? GovernmentForm.values()[1] : GovernmentForm.values()[0];
        LabeledButton row = (LabeledButton) government.children.get(course.ordinal() + 1);
        assertTrue(row.posY + row.height < government.posY + government.height - government.backButtonHeight);
        InGameTest.tap(host, row);
        host.frames(3);
        assertSame("course chosen", course, player.targetCourse);
        assertFalse(government.selectingCourse);

        player.diplomacyPoints = 1000;
        player.gold = 1_000_000_000L;
        CourseDialog confirm = reform(host, government);
        player.setSupportForm(course, 0f);
        confirm(host, confirm);
        assertSame("refused without support", old, player.currentForm);
        assertEquals(1000, player.diplomacyPoints);
        assertTrue(player.gold >= 1_000_000_000L);

        confirm = reform(host, government);
        player.setSupportForm(course, 100f);
        boolean sameRegime = old.regime == course.regime;
        long cost = (long) (player.getTotalPopulation() * (sameRegime ? 0.12f : 0.24f)), gold = player.gold;
        confirm(host, confirm);
        assertSame("reformed", course, player.currentForm);
        assertEquals(1000 - (sameRegime ? 50 : 100), player.diplomacyPoints);
        assertEquals("gold paid", gold - cost, player.gold, cost / 100);
        InGameTest.tap(host, government.backButton);
        host.run(0.5f);
        assertFalse(government.visible);
    }

    /** Reform, scrolled to where needed: its confirmation opens. */
    private static CourseDialog reform(GameHost host, GovernmentScreen government) {
        int x = government.posX + government.width / 2;
        if (government.reformButton.posY + government.reformButton.height > government.posY + government.height - government.backButtonHeight) {
            host.drag(x, government.posY + government.height - 120, x, government.posY + 60, 6);
            host.run(0.5f);
        }
        InGameTest.tap(host, government.reformButton);
        host.run(0.5f);
        CourseDialog confirm = government.dialog;
        assertTrue(confirm.active && confirm.type == CourseDialog.DialogType.REFORM);
        return confirm;
    }

    private static void confirm(GameHost host, CourseDialog confirm) {
        host.tap(confirm.confirmX + confirm.btnW / 2, confirm.confirmY + confirm.btnH / 2);
        host.frames(3);
        assertFalse(confirm.active);
    }

    /**
     * The formables panel from the diplomacy tab lists the nation the player may form;
     * Form is refused while its land is not held, and forms it (name, tag, map colour) once it is.
     */
    @Test
    public void formablesPanelFormsTheNationOnceItsConditionsAreMet() throws InterruptedException {
        GameHost host = GameHost.start();
        FormableManager.instance = null;
        GameScreen screen = InGameTest.started(host, "France");
        GameManager gm = GameManager.getInstance();
        Country player = gm.playerCountry;
        WarManager world = gm.world;
        player.gold = 1_000_000_000L;
        String name = player.getName(), tag = player.getTag();
        Thread.sleep(450); // one tap, not a double tap on the tap that chose the country
        AlliancesTest.view(host, screen, player); // diplomacy on the player's own country
        InGameTest.tap(host, screen.dialogPanel.sideWidgetA);
        host.run(0.5f); // it slides in
        FormablesPanel panel = screen.formablesPanel;
        assertTrue("formables panel", panel.visible && !panel.moving);
        assertEquals(1, panel.entries.size());
        assertEquals("WEU", panel.selectedNation.tag);

        InGameTest.tap(host, panel.formButton);
        host.frames(3);
        assertTrue("refused: the land is not held", panel.visible);
        assertEquals(tag, player.getTag());
        assertSame(player, gm.countries.get(name));

        int me = screen.playerCountryId;
        for (String required : panel.selectedNation.required) {
            int id = world.findCountryId(required);
            if (id != me) world.transferTiles(me, id, new HashSet<Long>((Set<Long>) world.cellsByColor.get(id)));
        }
        // a tap on the nation's card recounts its conditions
        host.tap(panel.posX + Ui.scale(16) + Ui.scale(144), panel.posY + Ui.scale(96) + Ui.scale(38));
        assertTrue("conditions met: " + panel.selectedProgress.ratio, panel.selectedProgress.ratio >= 0.999f);
        CountryTemplate template = (CountryTemplate) world.countries.get(me);
        String formed = panel.selectedNation.nameEN;
        InGameTest.tap(host, panel.formButton);
        host.frames(3);
        assertFalse(panel.visible);
        assertSame(player, gm.countries.get(formed));
        assertEquals(formed, player.getName());
        assertEquals("WEU", player.getTag());
        assertEquals("WEU", template.tag);
        assertEquals(com.badlogic.gdx.graphics.Color.valueOf("4682B4ff"), template.color);
    }

    /** Opens the ultimatum dialog with the diplomacy panel's Ultimatum button. */
    private static UltimatumDialog open(GameHost host, GameScreen screen, Country target) {
        InGameTest.tap(host, screen.dialogPanel.ultimatumButton);
        host.run(0.5f); // it slides in
        UltimatumDialog dialog = screen.ultimatumDialog;
        assertTrue("ultimatum dialog", dialog.visible && !dialog.moving);
        assertEquals(target.getName(), dialog.targetProvince.key);
        return dialog;
    }

    /** Taps a button of the dialog, scrolling its content first if the button lies below the fold. */
    private static void tapIn(GameHost host, UltimatumDialog dialog, LabeledButton button) {
        int x = dialog.posX + Ui.dp(12); // the margin beside the buttons: a drag there only scrolls
        for (int i = 0; i < 5 && button.posY + button.height > dialog.posY + dialog.height; i++) {
            host.drag(x, dialog.posY + dialog.height - 20, x, dialog.posY + dialog.height / 2, 6);
        }
        InGameTest.tap(host, button);
    }
}
