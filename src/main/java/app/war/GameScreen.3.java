package app.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.core.ScenarioHost;
import game.country.Country;
import game.country.LanguageManager;
import gfx.ShaderProgram;
import hud.Overlay;
import input.InputController;
import app.audio.MenuStack;
import math.CameraPosition;
import math.MathUtil;
import math.Point2;
import math.Point3;
import ru.nortarex.david.cgs.game.actions.DeclareWarAction;
import ru.nortarex.david.cgs.game.actions.LaunchNukeAction;
import ru.nortarex.david.cgs.menus.CGSGameMenu;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MenuScreen;
import scene.BaseScreen;
import app.ui.AllianceMenu;
import app.ui.AllianceRequestDialog;
import app.ui.CountrySelectPanel;
import app.ui.CountryStatisticsPanel;
import app.ui.CrisisDialog;
import app.ui.DiplomacyPanel;
import app.ui.EpidemicEndPanel;
import app.ui.EpidemicStartPanel;
import app.ui.EpidemicWarningDialog;
import app.ui.EpochDialog;
import app.ui.EventDialog;
import app.ui.EventPanel;
import app.ui.FormablesPanel;
import app.ui.GameEndDialog;
import app.ui.GovernmentScreen;
import app.ui.MilitaryPanel;
import app.ui.MissionEventDialog;
import app.ui.MissionResultDialog;
import app.ui.PauseMenuScreen;
import app.ui.PeaceConferencePanel;
import app.ui.ResearchPanel;
import ui.ScreenType;
import ui.SelectionHandler;
import app.ui.SettingsScreen;
import app.ui.TradePanel;
import app.ui.UiWidget;
import app.ui.UltimatumDialog;
import app.ui.WarReportWindow;

/**
 * Final, so screen behaviour cannot be changed through a subclass of this type.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Static, so one EventPanel reference is shared by every GameScreen instance, and it stays set
     * after a screen is dropped until some code replaces it.
     */
    public static EventPanel            dialog;

    public WarManager      mapData;

    private static final int UNUSED_GUARD = 0;

    /**
     * None of these fields has an initializer, so each stays null until outside code assigns it.
     * Callers must check for null or make sure assignment happened first. Being public and
     * non-final, any reference can also be swapped later.
     */
    public UltimatumDialog     countryInfoPanel;
    public AllianceMenu      alliancePanel;
    public InputController   inputController;
    public MilitaryPanel       bottomBar;
    public CGSGameMenu       gameMenu;
    public TradePanel        buttonRow;
    public SelectionHandler  cityPanel;
    public PeaceConferencePanel      economyPanel;
    public GovernmentScreen    pausePanel;
    public FormablesPanel     eventPanel;
    public WarReportWindow     warReport;
    public Overlay           overlay;
    public CountrySelectPanel  mapView;
    public PauseMenuScreen   alertPanel;
    public GameEndDialog   confirmPanel;
    public SettingsScreen     chatPanel;
    public EpochDialog         epochDialog;
    public CrisisDialog     crisisDialog;
    public WarDeclarationPanelHolder warDeclarationPanelHolder;
}
