package game.country;

import app.ui.CountrySelectPanel;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.LoadingScreen;
import app.widget.LabeledButton;

import com.badlogic.gdx.math.Rectangle;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 32: the main menu's Tutorial starts the INTRO tutorial, and tapping the first step's target advances it. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void menuTutorialStartsIntroAndTappingItsTargetAdvances() {
        TutorialManager.instance = null;
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.closePanel(); // what the main menu's Tutorial button calls
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof LoadingScreen);
        assertEquals(GameContext.TUTORIAL_SCENARIO, ((LoadingScreen) host.screen()).basePath);
        long end = System.nanoTime() + 20_000_000_000L;
        while (host.screen() instanceof LoadingScreen && System.nanoTime() < end) host.run(0.05f);
        assertTrue(String.valueOf(host.screen()), host.screen() instanceof GameScreen);
        host.frames(3);
        GameScreen screen = (GameScreen) host.screen();

        CountrySelectPanel setup = screen.mapView;
        host.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
        LabeledButton play = setup.playButton;
        host.tap(play.posX + play.width / 2, play.posY + play.height / 2);
        host.frames(2);

        TutorialManager tutorial = TutorialManager.getInstance();
        assertTrue("tutorial active", tutorial.isActive());
        assertEquals("INTRO", tutorial.currentTutorial);
        assertEquals("nav_upgrades", tutorial.currentStep().target);

        Rectangle upgrades = screen.menuScreen.upgradesNav;
        host.tap((int) (upgrades.x + upgrades.width / 2), (int) (upgrades.y + upgrades.height / 2));
        host.frames(2);
        // The tab's own handler also asks for the ECONOMY tutorial, which waits for INTRO.
        assertEquals("INTRO", tutorial.currentTutorial);
        assertEquals(1, tutorial.stepIndex);
        assertTrue("upgrades shown", screen.upgradesMenu.visible);
    }
}
