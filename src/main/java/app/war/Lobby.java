package app.war;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.colorpicker.TextInputDialog;
import app.core.ScenarioHost;
import app.ui.UiWidget;
import app.util.GlClear;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import game.country.GameSettings;
import game.country.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.GameClient;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The LAN multiplayer lobby, opened by the main menu's Multiplayer button (the game object keeps
 * it as gameScreen).
 *
 * MENU: the player's name (a tap edits it), the scenario to host, Host, Join and Back.
 * JOINING: the rooms that answer the network scan; the scan repeats until a room is tapped, which
 * joins it. CONNECTING: waiting for our client to be accepted (also while the own server starts).
 * IN_LOBBY: the players in the room; the host can change the scenario and start, everybody can
 * leave.
 *
 * {@link LobbyEventListener} turns the multiplayer events into state changes and opens the
 * loading screen when the host starts; {@link LobbyInputHandler} handles the name row and the room
 * list, and passes other touches to the buttons in {@link #rootWidget}.
 */
public final class Lobby extends ScreenAdapter {

    public enum State {
        MENU, JOINING, CONNECTING, IN_LOBBY
    }

    public static final Color BACKGROUND = new Color(0.04f, 0.04f, 0.10f, 1f);
    /** Rooms listed (and hit-tested by the input handler) at most. */
    public static final int MAX_ROOMS = 6;

    public final GameContext app;
    public final SpriteBatch batch;
    public final LobbyEventListener listener;
    public final TextInputDialog textDialog = new TextInputDialog();
    public final ArrayList<NetworkProtocol.PlayerInfo> players = new ArrayList<>();
    public final int backgroundImage;
    public MultiplayerManager multiplayer;
    public State state = State.MENU;
    public String statusText = "";
    public String playerName = "Player";
    /** The room chosen in the list; null until one is tapped. */
    public InetAddress selectedAddress;
    /** A discovery round is running on its own thread (HostScanTask). */
    public boolean scanning = false;

    public UiWidget rootWidget;
    /** The host's start button in the current build of rootWidget, else null. */
    public LabeledButton startButton;
    public Matrix4 projection;
    public int panelX, panelY, panelWidth, panelHeight;
    public float fadeTime = 0f;

    /** Scenarios that can be hosted (ScenarioData), the one picked and its folder. */
    public ArrayList scenarios;
    public int scenarioIndex = 0;
    public String scenarioPath = new NetworkProtocol.GameSettings().scenarioPath;

    public Lobby(GameContext app) {
        this.app = app;
        this.batch = app.batch;
        this.listener = new LobbyEventListener(this);
        int[] backgrounds = {GameImages.background3, GameImages.background6, GameImages.background8, GameImages.background10};
        backgroundImage = backgrounds[(int) (Math.random() * backgrounds.length)];
    }

    @Override
    public final void show() {
        playerName = GameSettings.getInstance().playerName;
        // The manager of a finished or abandoned session is never reused. The one a started game
        // took over belongs to that game, which shuts it down itself.
        if (multiplayer != null && multiplayer != app.multiplayer) {
            multiplayer.shutdown();
        }
        multiplayer = new MultiplayerManager();
        multiplayer.setUiListener(listener);
        multiplayer.setPlayerName(playerName);
        if (scenarios == null) {
            loadScenarios();
        }
        state = State.MENU;
        statusText = "";
        scanning = false;
        players.clear();
        resetRooms();
        fadeTime = 0f;
        updateProjection();
        refresh();
        ScenarioHost.input.setInputProcessor(new LobbyInputHandler(this));
    }

    @Override
    public final void resize(int width, int height) {
        updateProjection();
        refresh();
    }

    public final void updateProjection() {
        int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, h);
        // y points down: 0 is the top edge.
        projection.val[Matrix4.M11] = -2f / h;
        projection.val[Matrix4.M13] = 1f;
    }

    /** The scenario list, starting on the protocol's default scenario when it is installed. */
    public final void loadScenarios() {
        scenarios = ScenarioData.loadAll();
        scenarioIndex = 0;
        for (int i = 0; i < scenarios.size(); i++) {
            if (samePath(((ScenarioData) scenarios.get(i)).folder, scenarioPath)) {
                scenarioIndex = i;
            }
        }
        if (!scenarios.isEmpty()) {
            scenarioPath = ((ScenarioData) scenarios.get(scenarioIndex)).folder;
        }
    }

    /** Scenario folders compare without a trailing slash ("scenarios/1936" = "scenarios/1936/"). */
    public static boolean samePath(String a, String b) {
        if (a == null || b == null) return false;
        String x = a.endsWith("/") ? a.substring(0, a.length() - 1) : a;
        String y = b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
        return x.equals(y);
    }

    /** Shows the scenario the host plays (on joining, the one the host sent). */
    public final void selectScenario(String path) {
        scenarioPath = path;
        if (scenarios != null) {
            for (int i = 0; i < scenarios.size(); i++) {
                if (samePath(((ScenarioData) scenarios.get(i)).folder, path)) {
                    scenarioIndex = i;
                    break;
                }
            }
        }
    }

    /** The name of a scenario folder: its loaded name, else the folder's last part. */
    public final String scenarioName(String path) {
        if (scenarios != null) {
            for (Object o : scenarios) {
                ScenarioData data = (ScenarioData) o;
                if (samePath(data.folder, path)) return data.name;
            }
        }
        if (path == null) return "";
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The scenario of the room: the host's latest settings once in a room, else our choice. */
    public final String currentScenario() {
        if (state == State.IN_LOBBY && multiplayer != null) {
            NetworkProtocol.GameSettings gs = multiplayer.getLatestGameSettings();
            if (gs != null && gs.scenarioPath != null) return gs.scenarioPath;
            if (multiplayer.getScenarioPath() != null) return multiplayer.getScenarioPath();
        }
        return scenarioPath;
    }

    /** Steps through the scenarios; in a room the host sends the choice to the players. */
    public final void cycleScenario(int direction) {
        if (scenarios == null || scenarios.isEmpty()) return;
        int n = scenarios.size();
        scenarioIndex = ((scenarioIndex + direction) % n + n) % n;
        scenarioPath = ((ScenarioData) scenarios.get(scenarioIndex)).folder;
        if (state == State.IN_LOBBY && multiplayer.isHost()) {
            NetworkProtocol.GameSettings gs = new NetworkProtocol.GameSettings();
            NetworkProtocol.GameSettings old = multiplayer.getLatestGameSettings();
            if (old != null) {
                gs.difficulty = old.difficulty;
                gs.gameSpeed = old.gameSpeed;
            }
            gs.scenarioPath = scenarioPath;
            multiplayer.updateGameSettings(gs);
        }
        refresh();
    }

    /** Starts a server on this device for the chosen scenario; our own client joins it. */
    public final void host() {
        multiplayer.setUiListener(listener);
        state = State.CONNECTING;
        statusText = "";
        multiplayer.hostGame(scenarioPath, playerName);
        // hostGame turns multiplayer off again when the server cannot bind its ports.
        if (!multiplayer.isMultiplayer()) {
            state = State.MENU;
            statusText = LanguageManager.getString("mp_status_host_failed");
        }
        refresh();
    }

    /** Shows the room list and starts scanning the network for rooms. */
    public final void join() {
        state = State.JOINING;
        resetRooms();
        startScan();
        refresh();
    }

    /** Runs one discovery round on its own thread; HostScanTask reports back on the GL thread. */
    public final void startScan() {
        if (scanning) return;
        scanning = true;
        statusText = multiplayer.getDiscoveredRooms().isEmpty()
                ? LanguageManager.getString("mp_status_scanning") : LanguageManager.getString("mp_status_choose_room");
        Thread scan = new Thread(new HostScanTask(this), "HostScan");
        scan.setDaemon(true);
        scan.start();
    }

    /**
     * The join step again: with a room chosen, connects to it; with none yet, scans once more, so
     * the list keeps up with rooms that open or close.
     */
    public final void restartJoin() {
        if (state != State.JOINING) return;
        if (selectedAddress == null) {
            startScan();
            return;
        }
        String host = selectedAddress.getHostAddress();
        state = State.CONNECTING;
        statusText = host;
        // The bare client that ran discovery is closed; joining builds its own.
        GameClient discovery = multiplayer.getClient();
        if (discovery != null) {
            discovery.disconnect();
        }
        multiplayer.setUiListener(listener);
        multiplayer.joinGame(host, playerName);
    }

    /** The players as the server last reported them. */
    public final void refreshPlayers() {
        players.clear();
        NetworkProtocol.LobbyState lobbyState = multiplayer.getLatestLobbyState();
        if (lobbyState != null && lobbyState.players != null) {
            players.addAll(lobbyState.players);
        }
    }

    /** Forgets the chosen room and the rooms found so far. */
    public final void resetRooms() {
        selectedAddress = null;
        if (multiplayer != null) {
            multiplayer.getDiscoveredRooms().clear();
        }
    }

    /** The host starts the match; the start message brings everybody to the loading screen. */
    public final void startGame() {
        if (state == State.IN_LOBBY && multiplayer.isHost() && players.size() >= 2) {
            multiplayer.startGame();
        }
    }

    /** Leaves a room (or a connection attempt): the session is closed and a fresh one waits. */
    public final void leave() {
        multiplayer.shutdown();
        multiplayer = new MultiplayerManager();
        multiplayer.setUiListener(listener);
        multiplayer.setPlayerName(playerName);
        players.clear();
        resetRooms();
        state = State.MENU;
        statusText = "";
        refresh();
    }

    /** Back: from the room list to the lobby menu, from a room out of it, from the menu out of the lobby. */
    public final void back() {
        switch (state) {
        case JOINING:
            // A scan still running finds the state changed and stops there.
            state = State.MENU;
            statusText = "";
            resetRooms();
            refresh();
            break;
        case MENU:
            multiplayer.shutdown();
            app.goBack();
            break;
        default:
            leave();
            break;
        }
    }

    /** Rebuilds the buttons of the current state for the current screen size. */
    public final void refresh() {
        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        panelWidth = Math.min(w - Ui.dp(32), Ui.dp(520));
        panelHeight = Math.min(h - Ui.dp(96), Ui.dp(470));
        panelX = (w - panelWidth) / 2;
        panelY = (h - panelHeight) / 2 + Ui.dp(24);
        int inset = Ui.dp(32);
        int innerX = panelX + inset;
        int innerW = panelWidth - inset * 2;
        int buttonH = Ui.dp(44);
        int gap = Ui.dp(10);
        int bottomY = panelY + panelHeight - Ui.dp(24) - buttonH;
        int arrowW = Ui.dp(44);
        ArrayList<Widget> buttons = new ArrayList<>();
        startButton = null;
        switch (state) {
        case MENU: {
            int rowY = scenarioRowY();
            buttons.add(new LabeledButton(innerX, rowY, arrowW, Ui.dp(40), "<", Ui.buttonColor, Ui.textColor, new Action(this, 3)));
            buttons.add(new LabeledButton(innerX + innerW - arrowW, rowY, arrowW, Ui.dp(40), ">", Ui.buttonColor, Ui.textColor, new Action(this, 4)));
            int y = rowY + Ui.dp(40) + Ui.dp(24);
            buttons.add(new LabeledButton(innerX, y, innerW, buttonH, LanguageManager.getString("mp_host"), Ui.primaryColor, Color.WHITE, new Action(this, 0)));
            y += buttonH + gap;
            buttons.add(new LabeledButton(innerX, y, innerW, buttonH, LanguageManager.getString("mp_join"), Ui.secondaryColor, Color.WHITE, new Action(this, 1)));
            buttons.add(new LabeledButton(innerX, bottomY, innerW, buttonH, LanguageManager.getString("menu_back"), Ui.backButtonColor, Color.WHITE, new Action(this, 2)));
            break;
        }
        case JOINING:
            buttons.add(new LabeledButton(innerX, bottomY, innerW, buttonH, LanguageManager.getString("menu_back"), Ui.backButtonColor, Color.WHITE, new Action(this, 2)));
            break;
        case CONNECTING:
            buttons.add(new LabeledButton(innerX, bottomY, innerW, buttonH, LanguageManager.getString("mp_cancel"), Ui.backButtonColor, Color.WHITE, new Action(this, 6)));
            break;
        default: {
            boolean host = multiplayer != null && multiplayer.isHost();
            if (host) {
                int rowY = panelY + Ui.dp(28);
                buttons.add(new LabeledButton(innerX, rowY, arrowW, Ui.dp(40), "<", Ui.buttonColor, Ui.textColor, new Action(this, 3)));
                buttons.add(new LabeledButton(innerX + innerW - arrowW, rowY, arrowW, Ui.dp(40), ">", Ui.buttonColor, Ui.textColor, new Action(this, 4)));
                boolean canStart = players.size() >= 2;
                LabeledButton start = new LabeledButton(innerX, bottomY - buttonH - gap, innerW, buttonH, LanguageManager.getString("mp_start"),
                        canStart ? Ui.primaryColor : Color.GRAY, canStart ? Color.WHITE : Color.LIGHT_GRAY, new Action(this, 5));
                // Greyed and not pressable until somebody has joined.
                start.resizable = canStart;
                buttons.add(start);
                startButton = start;
            }
            buttons.add(new LabeledButton(innerX, bottomY, innerW, buttonH, LanguageManager.getString("mp_leave"), Ui.backButtonColor, Color.WHITE, new Action(this, 6)));
            break;
        }
        }
        rootWidget = new UiWidget();
        rootWidget.animated = false;
        rootWidget.setBoundsChildren(panelX, panelY, panelWidth, panelHeight, buttons, true, false);
    }

    /** Top of the scenario row in MENU, below the name row the input handler hit-tests. */
    public final int scenarioRowY() {
        return panelY + Ui.dp(32) + Ui.dp(10) + Ui.dp(34) + Ui.dp(30);
    }

    @Override
    public final void render(float delta) {
        fadeTime = Math.min(fadeTime + delta, 0.4f);
        float alpha = fadeTime / 0.4f;
        if (multiplayer != null) {
            multiplayer.update(delta);
        }
        // The host's start button follows the player count, which the lobby updates change.
        if (startButton != null && startButton.resizable != (players.size() >= 2)) {
            refresh();
        }
        if (rootWidget != null) rootWidget.update(delta);
        textDialog.update(delta);

        int w = ScenarioHost.graphics.getWidth();
        int h = ScenarioHost.graphics.getHeight();
        GlClear.clear(BACKGROUND);
        batch.setProjectionMatrix(projection);
        batch.begin();
        batch.setColor(1f, 1f, 1f, 0.4f * alpha);
        ImageManager.getImage(backgroundImage).drawScaled(batch, 0, 0, w, h);
        batch.setColor(0f, 0f, 0.02f, 0.6f * alpha);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
        batch.setColor(Color.WHITE);

        Ui.drawCenteredLarge(batch, LanguageManager.getString("mp_title"), w / 2f, panelY - Ui.dp(36), Color.WHITE);
        Ui.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        int inset = Ui.dp(32);
        int innerX = panelX + inset;
        int innerW = panelWidth - inset * 2;
        int centerX = panelX + panelWidth / 2;
        int statusY = panelY + panelHeight - Ui.dp(24) - Ui.dp(44) - Ui.dp(22);
        switch (state) {
        case MENU: {
            // The name row: exactly where LobbyInputHandler tests for it.
            int rowY = panelY + Ui.dp(32) + Ui.dp(10);
            Ui.drawBox(innerX, rowY, innerW, Ui.dp(34), Math.max(1, Ui.dp(1)), Ui.fieldColor, Ui.borderColor, batch);
            drawRowText(LanguageManager.getString("mp_your_name") + ": " + playerName, innerX + Ui.dp(10), rowY, Ui.dp(34), Ui.textColor);
            int scenarioY = scenarioRowY();
            Ui.drawText(batch, LanguageManager.getString("mp_scenario"), innerX, scenarioY - Ui.dp(24), Ui.labelColor);
            Ui.drawCenteredText(batch, scenarioName(scenarioPath), centerX, scenarioY + Ui.dp(20), Ui.textColor);
            break;
        }
        case JOINING:
            drawRooms(statusY);
            break;
        case CONNECTING:
            Ui.drawCenteredText(batch, LanguageManager.getString("mp_status_connecting"), centerX, panelY + panelHeight / 2f - Ui.dp(30), Ui.textColor);
            break;
        default:
            drawRoom();
            break;
        }
        if (statusText != null && !statusText.isEmpty()) {
            Ui.drawCenteredText(batch, statusText, centerX, statusY, Ui.mutedColor);
        }
        if (rootWidget != null && rootWidget.visible) {
            for (Widget child : (ArrayList<Widget>) rootWidget.children) {
                if (child != null && child.visible) child.draw(batch, 0, 0);
            }
        }
        textDialog.render(batch);
        if (alpha < 1f) {
            batch.setColor(0f, 0f, 0f, 1f - alpha);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    /** Left-aligned text centred vertically in a row. */
    public final void drawRowText(String text, int x, int rowY, int rowHeight, Color color) {
        float capHeight = Ui.font != null ? Ui.font.getCapHeight() : 0f;
        Ui.drawText(batch, text, x, rowY + (rowHeight - capHeight) / 2f, color);
    }

    /** The rooms found, in the same rows (and order) the input handler hit-tests. */
    public final void drawRooms(int statusY) {
        int listX = panelX + Ui.dp(28);
        int headerY = panelY + Ui.dp(28);
        int listY = headerY + Ui.dp(34);
        int rowW = panelWidth - Ui.dp(28) * 2;
        int rowH = Ui.dp(38);
        int rowGap = Ui.dp(4);
        Ui.drawText(batch, LanguageManager.getString("mp_rooms"), listX, headerY + Ui.dp(6), Ui.labelColor);
        Map<InetAddress, NetworkProtocol.DiscoveryResponse> rooms = multiplayer.getDiscoveredRooms();
        int i = 0;
        Iterator<Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse>> it = rooms.entrySet().iterator();
        while (it.hasNext() && i < MAX_ROOMS) {
            Map.Entry<InetAddress, NetworkProtocol.DiscoveryResponse> entry = it.next();
            NetworkProtocol.DiscoveryResponse room = entry.getValue();
            int rowY = listY + i * (rowH + rowGap);
            boolean chosen = entry.getKey().equals(selectedAddress);
            Ui.drawBox(listX, rowY, rowW, rowH, Math.max(1, Ui.dp(1)), chosen ? Ui.selectedColor : (i % 2 == 0 ? Ui.evenRow : Ui.oddRow), Ui.borderColor, batch);
            String name = room.hostName != null ? room.hostName : entry.getKey().getHostAddress();
            drawRowText(name + "  -  " + scenarioName(room.scenarioName), listX + Ui.dp(10), rowY, rowH, Ui.textColor);
            Ui.drawRightText(batch, room.playerCount + "/" + room.maxPlayers, listX + rowW - Ui.dp(10), rowY + (rowH - (Ui.font != null ? Ui.font.getCapHeight() : 0f)) / 2f, Ui.valueColor);
            i++;
        }
        if (i == 0 && !scanning) {
            Ui.drawCenteredText(batch, LanguageManager.getString("mp_no_rooms"), panelX + panelWidth / 2f, listY + rowH, Ui.mutedColor);
        }
    }

    /** Inside a room: the scenario (arrows for the host) and the players. */
    public final void drawRoom() {
        int inset = Ui.dp(32);
        int innerX = panelX + inset;
        int innerW = panelWidth - inset * 2;
        int centerX = panelX + panelWidth / 2;
        Ui.drawCenteredText(batch, scenarioName(currentScenario()), centerX, panelY + Ui.dp(28) + Ui.dp(20), Ui.textColor);
        int headerY = panelY + Ui.dp(84);
        Ui.drawText(batch, LanguageManager.getString("mp_players") + " (" + players.size() + ")", innerX, headerY, Ui.labelColor);
        int rowH = Ui.dp(30);
        int y = headerY + Ui.dp(26);
        boolean host = multiplayer.isHost();
        int listBottom = panelY + panelHeight - Ui.dp(24) - Ui.dp(44) * (host ? 2 : 1) - Ui.dp(10) * (host ? 1 : 0) - Ui.dp(30);
        int local = multiplayer.getLocalPlayerId();
        for (int i = 0; i < players.size() && y + rowH <= listBottom; i++) {
            NetworkProtocol.PlayerInfo p = players.get(i);
            Ui.fillRect(batch, innerX, y, innerW, rowH - Ui.dp(2), i % 2 == 0 ? Ui.evenRow : Ui.oddRow);
            String name = p.playerName != null ? p.playerName : "?";
            if (p.isHost) name = name + "  [" + LanguageManager.getString("mp_host_tag") + "]";
            drawRowText(name, innerX + Ui.dp(8), y, rowH - Ui.dp(2), p.playerId == local ? Ui.highlightColor : Ui.textColor);
            if (p.selectedCountryName != null) {
                Ui.drawRightText(batch, LanguageManager.getCountryName(p.selectedCountryName), innerX + innerW - Ui.dp(8),
                        y + (rowH - Ui.dp(2) - (Ui.font != null ? Ui.font.getCapHeight() : 0f)) / 2f, Ui.valueColor);
            }
            y += rowH;
        }
        if (!host) {
            Ui.drawCenteredText(batch, LanguageManager.getString("mp_waiting_host"), centerX, listBottom + Ui.dp(10), Ui.mutedColor);
        } else if (players.size() < 2) {
            Ui.drawCenteredText(batch, LanguageManager.getString("mp_waiting_players"), centerX, listBottom + Ui.dp(10), Ui.mutedColor);
        }
    }

    /**
     * The lobby's buttons: 0 host, 1 join, 2 back, 3 previous scenario, 4 next scenario, 5 start
     * (host), 6 leave the room or cancel joining.
     */
    public static final class Action implements Runnable {
        public final Lobby lobby;
        public final int kind;

        public Action(Lobby lobby, int kind) {
            this.lobby = lobby;
            this.kind = kind;
        }

        @Override
        public final void run() {
            switch (kind) {
            case 0:
                lobby.host();
                break;
            case 1:
                lobby.join();
                break;
            case 2:
                lobby.back();
                break;
            case 3:
                lobby.cycleScenario(-1);
                break;
            case 4:
                lobby.cycleScenario(1);
                break;
            case 5:
                lobby.startGame();
                break;
            default:
                lobby.leave();
                break;
            }
        }
    }
}
