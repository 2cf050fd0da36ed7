/*
 * Runs the host side of a Steam multiplayer match: guests and the host are kept in `players`,
 * keyed by connection id, and the host always sits at connection 0 with player id 0. In the lobby
 * phase, the transport's callbacks route joins, country picks, ready flags, settings and pings
 * through `handleMessage`, and each change to the lobby is re-sent as a `LobbyState` to the guests
 * and the local listener. After `startGame`, each `update` call polls the network and runs
 * fixed-interval ticks. In each tick, the queued actions are gathered, sent to the guests as one
 * batch, applied locally and followed by a world snapshot. `start` must run before anything that
 * sends, since it creates the transport.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import app.ui.CompatUtils;
import game.country.GameManager;
import app.core.Platform;
import app.war.CountryTemplate;
import app.war.WarManager;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * Сервер на стороне хоста для сетевой игры через Steam.
 */
public class SteamGameServer implements SteamNetworkTransport.PacketListener {

    // ---- Callback-интерфейсы ----

    public interface ServerListener {
        /**
         * Called after a guest has been stored and sent its `JoinResponse`, just before the lobby
         * broadcast.
         */
        void onPlayerJoined(NetworkProtocol.PlayerInfo player);
        void onPlayerReady(int playerId, boolean ready);
        /**
         * `colorKey` may be -1, which this class uses to mean that the player has cleared their
         * pick.
         */
        void onCountrySelected(int playerId, int colorKey);
        void onPlayerLeft(NetworkProtocol.PlayerInfo player);
    }

    /**
     * `onHostReady` receives `HOST_CONN_ID` from `start`, and `onGameStarted` receives the same
     * player list that goes into the guests' `GameStartMessage`.
     */
    public interface SteamServerListener {
        void onHostReady(int hostPlayerId);
        void onGuestPlayerLeft(String playerName);
        void onLobbyStateChanged(NetworkProtocol.LobbyState lobbyState);
        void onGameStarted(String scenarioPath, long randomSeed, List<NetworkProtocol.PlayerInfo> players);
    }

    // ---- Поля ----

    private static final int HOST_CONN_ID = 0;

    /**
     * Stays null until `start` and is set back to null by `stop`.
     */
    private SteamNetworkTransport transport;
    private SteamID localSteamId;
    private GameManager gameManager;

    /**
     * Guest ids start at 1 because the host holds 0. Ids are never reused, even after a guest
     * disconnects.
     */
    private int nextPlayerId = 1;
    private int currentTick = 0;
    private boolean gameStarted = false;

    /**
     * Keyed by connection id, not player id. The concurrent map allows iteration while entries are
     * added or removed, and each `PlayerInfo` is locked on its own when its country fields are
     * read or written.
     */
    private final Map<Integer, NetworkProtocol.PlayerInfo> players = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the list itself: `handleMessage` appends validated guest input
     * and `processTick` empties it.
     */
    private final List<InputAction> pendingActions = new ArrayList<>();

    /**
     * Leftover time carried between `update` calls, in the same unit as `delta`.
     */
    private float tickAccumulator = 0f;
    /**
     * Scaled by `gameSpeed`, so a larger speed gives a longer interval. For example, a speed of 2
     * gives one tick per 2.0 units of delta.
     */
    private static final float TICK_INTERVAL = 1.0f;

    private int maxPlayers = 8;
    /**
     * Re-armed by `startGame`, so that human registration runs once per game, on the first update
     * after the world exists.
     */
    private boolean playersPreRegistered = false;

    /**
     * Maps a colour key to a country name and is read when a pick is made in the lobby.
     */
    private java.util.Map<Integer, String> countryNameLookup = new java.util.concurrent.ConcurrentHashMap<Integer, String>();

    private String scenarioPath;
    private long randomSeed;
    private SteamServerListener serverListener;
    private ServerListener legacyListener;
    private NetworkProtocol.GameSettings gameSettings;

    /**
     * Only seeds the host entry, which is ready from the start. No transport exists until `start`
     * is called.
     */
    public SteamGameServer(String scenarioPath, long randomSeed, String hostPlayerName,
                          SteamServerListener steamServerListener, ServerListener legacyListener) {
        this.scenarioPath = scenarioPath;
        this.randomSeed = randomSeed;
        this.serverListener = steamServerListener;
        this.legacyListener = legacyListener;
        this.gameSettings = new NetworkProtocol.GameSettings();
        gameSettings.scenarioPath = scenarioPath;

        NetworkProtocol.PlayerInfo host = new NetworkProtocol.PlayerInfo();
        host.playerId = 0;
        host.playerName = hostPlayerName;
        host.isHost = true;
        host.ready = true;
        players.put(HOST_CONN_ID, host);
    }

    /**
     * Copies the entries into this class's own map, so a null argument simply leaves it empty.
     */
    public void setCountryNameLookup(java.util.Map<Integer, String> lookup) {
        countryNameLookup.clear();
        if (lookup != null) countryNameLookup.putAll(lookup);
    }

    public void setGameManager(GameManager gm) {
        this.gameManager = gm;
    }

    /**
     * Creates the transport with this object as its packet listener, reports the host id 0, and
     * then sends the first lobby state.
     */
    public void start(SteamID hostSteamId) {
        this.localSteamId = hostSteamId;
        transport = new SteamNetworkTransport(this);
        Platform.log.log("SteamGameServer", "Started. Host SteamID=" + SteamNativeHandle.getNativeHandle(hostSteamId));
        if (serverListener != null) serverListener.onHostReady(HOST_CONN_ID);
        broadcastLobbyState();
    }

    /**
     * Clears every player entry, including the host's, but leaves `gameStarted` and the tick
     * counter as they are.
     */
    public void stop() {
        if (transport != null) { transport.dispose(); transport = null; }
        players.clear();
        Platform.log.log("SteamGameServer", "Stopped.");
    }

    /**
     * Messages are polled first, so that their callbacks run before the tick logic. In the lobby
     * phase, polling is all this method does.
     */
    public void update(float delta) {
        if (transport != null) transport.pollMessages();
        if (!gameStarted) return;

        // Registration waits until both the game manager and its world exist, and then runs only
        // once.
        if (!playersPreRegistered && gameManager != null && gameManager.world != null) {
            playersPreRegistered = true;
            for (NetworkProtocol.PlayerInfo player : players.values()) {
                synchronized (player) {
                    if (player.selectedColorKey != -1 && player.selectedCountryName != null) {
                        CountryTemplate ctry = gameManager.world.getNation(player.selectedColorKey);
                        // Countries for which the game manager's `isHost` returns true are skipped
                        // here.
                        if (ctry != null && !gameManager.isHost(ctry.key)) {
                            gameManager.registerHumanPlayer(ctry.key);
                            // Register human flag
                            gameManager.world.registerHumanColor(player.selectedColorKey);
                            Platform.log.log("SteamGameServer", "Pre-registered player: " + ctry.key + " pid=" + player.playerId);
                        }
                    }
                }
            }
        }

        float effectiveTick = TICK_INTERVAL * gameSettings.gameSpeed;
        tickAccumulator += delta;
        // Caps the catch-up at four ticks per call. For example, with an `effectiveTick` of 1 and
        // a delta of 10, the accumulator is cut to 4, four ticks run and nothing is carried over.
        if (tickAccumulator > effectiveTick * 4) tickAccumulator = effectiveTick * 4;
        while (tickAccumulator >= effectiveTick) {
            tickAccumulator -= effectiveTick;
            processTick();
        }
    }

    /**
     * Each tick is numbered from 1 after `startGame`. The action list sent to the guests is the
     * same list the host then applies, so both sides process an identical batch.
     */
    private void processTick() {
        currentTick++;
        List<InputAction> allActions = new ArrayList<>();
        // Actions produced by the game manager are collected on the tick thread,
        // together with the pending player actions, into a single batch.
        if (gameManager != null) allActions.addAll(gameManager.actionQueue.drain());
        synchronized (pendingActions) {
            allActions.addAll(pendingActions);
            pendingActions.clear();
        }

        NetworkProtocol.TickMessage tickMsg = new NetworkProtocol.TickMessage();
        tickMsg.tickNumber = currentTick;
        tickMsg.actions = allActions;
        // The host is left out because it applies the batch directly below.
        transport.sendToAllExcept(HOST_CONN_ID, tickMsg, true);

        if (gameManager != null) gameManager.processActions(allActions);

        // Periodic sync: update selectedCountryName from the world's country data
        if (gameManager != null && gameManager.world != null) {
            for (NetworkProtocol.PlayerInfo pi : players.values()) {
                synchronized (pi) {
                    if (pi.selectedColorKey != -1) {
                        CountryTemplate ct = gameManager.world.getNation(pi.selectedColorKey);
                        // Keeps the stored name equal to the world's current key for the picked
                        // colour, and `validateActions` compares incoming actions against that
                        // name.
                        if (ct != null && !ct.key.equals(pi.selectedCountryName)) {
                            pi.selectedCountryName = ct.key;
                        }
                    }
                }
            }
        }

        // A failure while building or sending the snapshot is only logged. The tick still counts,
        // and guests get that tick's actions without a snapshot.
        if (gameManager != null) {
            try {
                WorldStateSnapshot snapshot = gameManager.buildSnapshot(currentTick);
                NetworkProtocol.WorldStateSyncMessage wsMsg = new NetworkProtocol.WorldStateSyncMessage();
                wsMsg.worldState = snapshot;
                transport.sendToAllExcept(HOST_CONN_ID, wsMsg, true);
            } catch (Exception e) {
                Platform.log.log("SteamGameServer", "Snapshot error: " + e.getMessage());
            }
        }

        // At the default speed this logs once every 30 ticks.
        if (currentTick % 30 == 0)
            Platform.log.log("SteamGameServer", "Tick " + currentTick + " actions=" + allActions.size() + " players=" + players.size());
    }

    /**
     * Dispatches on the message type, and any other type is ignored. Input, country and ready
     * messages from a connection that has no player entry are dropped.
     */
    private void handleMessage(int connId, Object message) {
        if (message instanceof NetworkProtocol.JoinRequest) {
            handleJoinRequest(connId, (NetworkProtocol.JoinRequest) message);
            return;
        }
        if (message instanceof NetworkProtocol.InputMessage) {
            NetworkProtocol.InputMessage input = (NetworkProtocol.InputMessage) message;
            NetworkProtocol.PlayerInfo sender = players.get(connId);
            // Accepted actions wait in `pendingActions` until the next `processTick`.
            if (sender != null && input.actions != null) {
                List<InputAction> validated = validateActions(input.actions, sender);
                synchronized (pendingActions) { pendingActions.addAll(validated); }
            }
            return;
        }
        if (message instanceof NetworkProtocol.CountrySelectRequest) {
            NetworkProtocol.CountrySelectRequest req = (NetworkProtocol.CountrySelectRequest) message;
            NetworkProtocol.PlayerInfo sender = players.get(connId);
            if (sender != null) handleCountrySelect(connId, sender, req.colorKey);
            return;
        }
        if (message instanceof NetworkProtocol.PlayerReady) {
            NetworkProtocol.PlayerReady ready = (NetworkProtocol.PlayerReady) message;
            NetworkProtocol.PlayerInfo sender = players.get(connId);
            if (sender != null) {
                sender.ready = ready.ready;
                if (legacyListener != null) legacyListener.onPlayerReady(sender.playerId, sender.ready);
                broadcastLobbyState();
            }
            return;
        }
        if (message instanceof NetworkProtocol.GameSettingsUpdate) {
            // Only connection 0 may change settings this way, so the same update from a guest is
            // dropped.
            if (connId != HOST_CONN_ID) return;
            NetworkProtocol.GameSettingsUpdate update = (NetworkProtocol.GameSettingsUpdate) message;
            if (update.settings != null) {
                gameSettings = update.settings;
                scenarioPath = gameSettings.scenarioPath;
                broadcastLobbyState();
            }
            return;
        }
        // Echoes the sender's own timestamp, so the sender can measure the round trip.
        if (message instanceof NetworkProtocol.PingRequest) {
            NetworkProtocol.PingResponse pong = new NetworkProtocol.PingResponse();
            pong.sendTime = ((NetworkProtocol.PingRequest) message).sendTime;
            transport.sendTo(connId, pong, true);
        }
    }

    private void handleJoinRequest(int connId, NetworkProtocol.JoinRequest request) {
        // The count includes the host, so a `maxPlayers` of 8 leaves room for 7 guests. A rejected
        // guest gets no response; its connection is simply closed.
        if (players.size() >= maxPlayers || gameStarted) {
            Platform.log.log("SteamGameServer", "Rejecting player (full or started): " + request.playerName);
            transport.closeConnection(connId);
            return;
        }
        int playerId = nextPlayerId++;
        NetworkProtocol.PlayerInfo newPlayer = new NetworkProtocol.PlayerInfo();
        newPlayer.playerId = playerId;
        newPlayer.playerName = request.playerName;
        newPlayer.ready = false;
        newPlayer.graphicsQuality = request.graphicsQuality;
        players.put(connId, newPlayer);

        NetworkProtocol.JoinResponse response = new NetworkProtocol.JoinResponse();
        response.playerId = playerId;
        response.scenarioPath = scenarioPath;
        response.randomSeed = randomSeed;
        transport.sendTo(connId, response, true);
        if (legacyListener != null) legacyListener.onPlayerJoined(newPlayer);
        Platform.log.log("SteamGameServer", "Player joined: " + request.playerName + " pid=" + playerId);
        broadcastLobbyState();
    }

    private void handleCountrySelect(int connId, NetworkProtocol.PlayerInfo player, int colorKey) {
        // A key of -1 skips the conflict check, so any number of players can hold no country. When
        // another player already holds the key, the requester gets that player's name in a
        // rejection and its own state stays unchanged.
        if (colorKey != -1) {
            for (NetworkProtocol.PlayerInfo other : players.values()) {
                if (other != player && other.selectedColorKey == colorKey) {
                    NetworkProtocol.CountrySelectRejected rejection = new NetworkProtocol.CountrySelectRejected();
                    rejection.colorKey = colorKey;
                    rejection.takenByPlayer = other.playerName;
                    transport.sendTo(connId, rejection, true);
                    return;
                }
            }
        }
        synchronized (player) {
            player.selectedColorKey = colorKey;
            // The name comes from `countryNameLookup` here. Once ticks run, `processTick` replaces
            // it with the world's key for the same colour.
            player.selectedCountryName = (String) CompatUtils.lookup(countryNameLookup, colorKey);
        }
        if (legacyListener != null) legacyListener.onCountrySelected(player.playerId, colorKey);
        broadcastLobbyState();
    }

    private void handleDisconnect(int connId) {
        // Nothing happens for a connection that never joined, because `remove` then returns null.
        NetworkProtocol.PlayerInfo player = players.remove(connId);
        if (player != null) {
            Platform.log.log("SteamGameServer", "Player disconnected: " + player.playerName);
            if (gameStarted && gameManager != null && player.selectedColorKey != -1) {
                final int colorKey = player.selectedColorKey;
                // Removal from the world is deferred through `postRunnable` rather than done here,
                // so the colour key is copied into a final local for the runnable.
                Platform.log.postRunnable(new Runnable() { public void run() {
                    WarManager wm = gameManager.world;
                    if (wm != null) wm.removeHumanColor(colorKey);
                }});
            }
            NetworkProtocol.PlayerDisconnected disconn = new NetworkProtocol.PlayerDisconnected();
            disconn.playerId = player.playerId;
            disconn.playerName = player.playerName;
            transport.sendToAll(disconn, true);
            if (legacyListener != null) legacyListener.onPlayerLeft(player);
            if (serverListener != null) serverListener.onGuestPlayerLeft(player.playerName);
            broadcastLobbyState();
        }
    }

    /**
     * The local listener and the guests receive the same `LobbyState` object, and its player list
     * is a copy taken at this moment.
     */
    private void broadcastLobbyState() {
        NetworkProtocol.LobbyState lobbyState = new NetworkProtocol.LobbyState();
        lobbyState.scenarioPath = scenarioPath;
        lobbyState.gameStarted = gameStarted;
        lobbyState.players = new ArrayList<>(players.values());
        lobbyState.gameSettings = gameSettings;
        if (serverListener != null) serverListener.onLobbyStateChanged(lobbyState);
        transport.sendToAllExcept(HOST_CONN_ID, lobbyState, true);
    }

    /**
     * Resets the tick state so that numbering restarts for each game. From here on,
     * `handleJoinRequest` turns away every new guest.
     */
    public void startGame() {
        gameStarted = true;
        currentTick = 0;
        tickAccumulator = 0;
        playersPreRegistered = false;
        List<NetworkProtocol.PlayerInfo> playerList = new ArrayList<>(players.values());
        NetworkProtocol.GameStartMessage startMsg = new NetworkProtocol.GameStartMessage();
        startMsg.randomSeed = randomSeed;
        startMsg.scenarioPath = gameSettings.scenarioPath;
        startMsg.players = new ArrayList<>(playerList);
        startMsg.gameSettings = gameSettings;

        // Отправляем GameStartMessage всем гостям
        transport.sendToAllExcept(HOST_CONN_ID, startMsg, true);

        if (serverListener != null) serverListener.onGameStarted(gameSettings.scenarioPath, randomSeed, playerList);
        Platform.log.log("SteamGameServer", "Game started! Players=" + players.size() + " Scenario=" + gameSettings.scenarioPath);
    }

    public void handleHostCountrySelect(int colorKey) {
        // The host goes through the same conflict check as a guest, and any rejection is sent to
        // connection 0.
        handleCountrySelect(HOST_CONN_ID, players.get(HOST_CONN_ID), colorKey);
    }

    public void handleHostSettingsUpdate(NetworkProtocol.GameSettings newSettings) {
        // Unlike the network path, this does not check for null settings and accepts the update
        // without checking its origin.
        gameSettings = newSettings;
        scenarioPath = gameSettings.scenarioPath;
        broadcastLobbyState();
    }

    /**
     * Drops null actions and actions stamped with another player's id. If the sender has a country
     * name, an action must match it by name or else by colour key; a sender with no name passes
     * any country. A `ClickAttackAction` needs a power in (0, 1000], so 1000 is kept while 0 or
     * 1000.5 is dropped.
     */
    private List<InputAction> validateActions(List<InputAction> actions, NetworkProtocol.PlayerInfo sender) {
        List<InputAction> validated = new ArrayList<>();
        for (InputAction action : actions) {
            if (action == null || action.playerId != sender.playerId) continue;
            boolean countryMatch = true;
            synchronized (sender) {
                if (sender.selectedCountryName != null) {
                    countryMatch = action.sourceCountryName != null
                            && sender.selectedCountryName.equals(action.sourceCountryName);
                    if (!countryMatch) {
                        countryMatch = sender.selectedColorKey != -1 && action.sourceColorKey == sender.selectedColorKey;
                    }
                }
            }
            if (!countryMatch) continue;
            if (action instanceof ru.nortarex.david.cgs.game.actions.ClickAttackAction) {
                float power = ((ru.nortarex.david.cgs.game.actions.ClickAttackAction) action).power;
                if (power > 1000f || power <= 0) continue;
            }
            validated.add(action);
        }
        return validated;
    }

    // ---- Геттеры ----
    public int getCurrentTick() { return currentTick; }
    public int getPlayerCount() { return players.size(); }
    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, NetworkProtocol.PlayerInfo> getPlayers() { return players; }
    public String getScenarioPath() { return scenarioPath; }
    public boolean isGameStarted() { return gameStarted; }

    /**
     * Only logs the connection. The player entry is created later, when a `JoinRequest` arrives.
     */
    @Override public void onPeerConnected(int connId, SteamID peerSteamId) { Platform.log.log("SteamGameServer", "Peer connected: connId=" + connId); }
    @Override public void onPeerDisconnected(int connId) { handleDisconnect(connId); }
    @Override public void onPacketReceived(int connId, Object message) { handleMessage(connId, message); }
}
