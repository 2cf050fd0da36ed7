package game.country;

import app.core.ScenarioHost;
import app.war.EditorSelectScreen;
import app.war.GameContext;

import com.badlogic.gdx.files.FileHandle;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 39: in the editors' scenario list, Clone with the suggested id and name copies the scenario into a new folder with its scenario.txt. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioManagerTest {
    private static final int ENTER = 66;

    @Test
    public void cloneMakesNewScenarioFolder() {
        GameHost host = GameHost.start();
        GameContext game = (GameContext) host.activity.getApplicationListener();
        game.proceed();
        host.frames(2);
        game.startNewGame();
        host.frames(2);
        EditorSelectScreen screen = (EditorSelectScreen) host.screen();
        String sourceId = screen.selectedEntry.id;
        String newId = sourceId + "_custom";
        FileHandle dir = ScenarioHost.resolveScenario("scenarios/" + newId + "/");
        assertTrue(!dir.child("scenario.txt").exists());

        host.tap(screen.cloneX + screen.cloneWidth / 2, screen.cloneY + screen.cloneHeight / 2);
        host.key(ENTER); // id dialog: keep the suggested id
        host.frames(2);
        host.key(ENTER); // name dialog: keep the suggested name
        host.frames(3);

        assertTrue(dir.child("scenario.txt").exists());
        assertTrue(dir.child("scenario.txt").readString("UTF-8").startsWith("name="));
        assertTrue(dir.child("scenario_Eng.txt").exists());
        assertTrue(dir.list().length > 3);
        assertEquals(newId, screen.selectedEntry.id);
    }
}
