/*
 * Applies MultiplayerManager callbacks to the shared Lobby: its status text, state, player list
 * and rooms, with refresh calls after some of them. Connecting moves the lobby to IN_LOBBY and
 * selects the host's scenario path. Disconnecting returns it to MENU and clears players and rooms.
 * A game start rebuilds the GameManager for client mode and switches to a LoadingScreen.
 */
package app.war;

import game.country.GameManager;
import game.country.HapticRandom;
import game.country.LanguageManager;
import app.core.ScenarioHost;
import java.util.List;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/** Bridges multiplayer events to the lobby state machine. */
public final class LobbyEventListener implements MultiplayerManager.MultiplayerListener {
    public final Lobby lobby;

    public LobbyEventListener(Lobby lobby) {
        this.lobby = lobby;
    }

    @Override
    public void onConnected(int countryId) {
        lobby.statusText = LanguageManager.formatString("mp_status_connected", countryId);
        lobby.state = Lobby.State.IN_LOBBY;

        String sp = lobby.multiplayer.getScenarioPath();
        // A null or empty path leaves the current scenario selection as it is.
        if (sp != null && !sp.isEmpty()) {
            lobby.selectScenario(sp);
        }

        lobby.refreshPlayers();
        lobby.refresh();
    }

    @Override
    public void onCountrySelectRejected(int countryId, String reason) {
        lobby.statusText = LanguageManager.formatString("mp_status_rejected", reason);
    }

    @Override
    public void onGameStarting(String scenarioPath, long seed, List<NetworkProtocol.PlayerInfo> players) {
        lobby.statusText = LanguageManager.getString("mp_status_started");
        GameContext ctx = lobby.app;
        ctx.multiplayer = lobby.multiplayer;
        // The seed is applied to the manager's random and, when an AI brain exists, to the brain's
        // random as well. Every random source set here therefore starts from the same seed.
        GameManager.shutdown();
        GameManager sgm = GameManager.getInstance();
        sgm.random = new HapticRandom(seed);
        if (sgm.aiBrain != null) {
            sgm.aiBrain.random = new HapticRandom(seed);
        }
        sgm.clientMode = true;
        ctx.multiplayer.setGameManager(sgm);
        if (ctx.currentScreen != null) {
            ctx.currentScreen.dispose();
            ctx.currentScreen = null;
        }
        ctx.setScreen(new LoadingScreen(ctx, scenarioPath, null));
    }

    @Override
    public void onLobbyUpdated(NetworkProtocol.LobbyState state) {
        // Each update replaces the whole player list. A null list leaves it empty.
        lobby.players.clear();
        if (state.players != null) {
            lobby.players.addAll(state.players);
        }
    }

    @Override
    public void onDisconnected() {
        lobby.statusText = LanguageManager.getString("mp_status_disconnected");
        lobby.state = Lobby.State.MENU;
        lobby.players.clear();
        lobby.resetRooms();
        lobby.refresh();
    }

    @Override
    public void onPlayerDisconnected(String playerName) {
        lobby.statusText = LanguageManager.formatString("mp_status_player_left", playerName);
    }

    @Override
    public void onHostDisconnectedDuringGame() {
        ScenarioHost.log.log("MP", "Host disconnected during active game session");
        lobby.statusText = LanguageManager.getString("mp_status_disconnected");
        // Show toast via GameScreen if still alive
        if (GameScreen.instance != null) {
            GameScreen.instance.showToast(LanguageManager.getString("mp_status_disconnected"));
        }
    }
}
