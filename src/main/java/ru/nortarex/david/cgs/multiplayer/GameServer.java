/*
 * Hosts a multiplayer session over kryonet: it keeps a lobby of players keyed by connection id
 * and, once the game starts, advances the simulation in fixed-length ticks. Network callbacks
 * route through handleJoinRequest, handleMessage and handleDisconnect, which update the players
 * map and queue validated client actions in pendingActions. update(delta) on the game loop turns
 * elapsed time into processTick calls. Each tick merges host and client actions, sends them to the
 * non-host clients, applies them to the GameManager and sends a world snapshot. start() creates
 * the server that every send uses, so it must run before anything else, and country fields on each
 * PlayerInfo are read and written while holding that player's lock.
 */
package ru.nortarex.david.cgs.multiplayer;

import app.core.ScenarioHost;
import game.country.GameManager;
import app.ui.CompatUtils;
import app.war.CountryTemplate;
import app.war.WarManager;
import com.esotericsoftware.kryonet.CgsServerDiscoveryHandler;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.DiscoveryInfoProvider;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.ClickAttackAction;

public class GameServer {


    /**
     * onPlayerJoined, onPlayerReady and onCountrySelected are called directly from the receive
     * callback, while onPlayerLeft is deferred through ScenarioHost.log.postRunnable.
     */
    public interface ServerListener {
        void onPlayerJoined(NetworkProtocol.PlayerInfo player);
        void onPlayerLeft(NetworkProtocol.PlayerInfo player);
        void onPlayerReady(int playerId, boolean ready);
        void onCountrySelected(int playerId, int countryColorKey);
        void onTickReady(int tick, List<InputAction> allActions);
    }

    private Server server;
    private ServerListener listener;
    private String scenarioPath;

    // GameManager reference — when set, the server delegates game simulation to it
    private GameManager gameManager;

    /**
     * Sent in both JoinResponse and GameStartMessage so every client seeds its simulation
     * identically.
     */
    private long randomSeed;

    /**
     * Only ever incremented, so ids are not reused after a disconnect, and id 0 belongs solely to
     * the first player who ever joined.
     */
    private int nextPlayerId = 0;
    /**
     * Reset to 0 by startGame and incremented at the start of processTick, so the first broadcast
     * tick is 1.
     */
    private int currentTick = 0;

    /**
     * Stays -1 until the first join; while -1, ticks and snapshots go to every connection instead
     * of excluding the host.
     */
    private int hostConnectionId = -1;
    private boolean gameStarted = false;

    /**
     * Keyed by kryonet connection id, not by playerId; the concurrent map lets network callbacks
     * and update() use it at the same time.
     */
    private final Map<Integer, NetworkProtocol.PlayerInfo> players = new ConcurrentHashMap<Integer, NetworkProtocol.PlayerInfo>();
    /**
     * Guarded by synchronizing on the list itself; filled by handleMessage and addHostActions,
     * drained by processTick.
     */
    private final List<InputAction> pendingActions = new ArrayList<InputAction>();

    /**
     * Seconds of delta not yet converted into ticks; update() clamps it so a long stall cannot
     * queue unbounded ticks.
     */
    private float tickAccumulator = 0f;

    /**
     * Base tick length in seconds, multiplied by gameSettings.gameSpeed, so a speed of 0.5 gives a
     * tick every 0.5 s and 2 gives one every 2 s.
     */
    private static final float TICK_INTERVAL = 1.0f;

    // Lobby state
    private int maxPlayers = 8;
    /**
     * Maps a country's colour key to its name, used to fill selectedCountryName when a player
     * picks a country.
     */
    private Map<Integer, String> countryNameLookup = new ConcurrentHashMap<Integer, String>();
    /**
     * Cleared by startGame and set by the first update() that finds a world, so human registration
     * runs once per game.
     */
    private boolean playersPreRegistered = false;
    private String hostName = "Host";


    /**
     * Replaced as a whole by host updates and sent by reference in lobby and start messages.
     */
    private NetworkProtocol.GameSettings gameSettings;

    


    /**
     * A null or empty hostName leaves the default "Host" in place; the settings start with the
     * given scenario path so lobby and start messages agree before any host update.
     */
    public GameServer(String scenarioPath, long randomSeed, String hostName, ServerListener listener) {
        this.scenarioPath = scenarioPath;
        this.randomSeed = randomSeed;
        if (hostName != null && !hostName.isEmpty()) {
            this.hostName = hostName;
        }
        this.listener = listener;

        this.gameSettings = new NetworkProtocol.GameSettings();
        this.gameSettings.scenarioPath = scenarioPath;
    }

    /**
     * Copies the current player values into a fresh list, so the message does not hold the live
     * map; requires start() to have created the server.
     */
    private void broadcastLobbyState() {
        NetworkProtocol.LobbyState lobby = new NetworkProtocol.LobbyState();
        lobby.scenarioPath = scenarioPath;
        lobby.gameStarted = gameStarted;
        lobby.players = new ArrayList<NetworkProtocol.PlayerInfo>(players.values());
        lobby.gameSettings = gameSettings;
        server.sendToAllTCP(lobby);
    }



    /**
     * A null result means the connection never completed a join (for example one rejected as
     * full), so nothing else happens.
     */
    private void handleDisconnect(Connection connection) {
        final NetworkProtocol.PlayerInfo pi = players.remove(connection.getID());
        if (pi != null) {
            ScenarioHost.log.log("GameServer", "Player disconnected: " + pi.playerName);
            // Clean up humanPlayerColor for the disconnected player's country
            if (gameStarted && gameManager != null && pi.selectedColorKey != -1) {
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final values.
                final int colorKey = pi.selectedColorKey;
                // The world change is posted rather than run here, so it is not made from inside
                // the network callback.
                ScenarioHost.log.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        WarManager gw = gameManager.world;
                        if (gw != null) {
                            gw.removeHumanColor(colorKey);
                            ScenarioHost.log.log("GameServer", "Cleaned up humanPlayerColor for disconnected player: #" + Integer.toHexString(colorKey));
                        }
                    }
                });
            }
            // Notify remaining clients
            try {
                // Wrapped in its own try so a failed send still lets the listener and lobby update
                // below run.
                NetworkProtocol.PlayerDisconnected msg = new NetworkProtocol.PlayerDisconnected();
                msg.playerId = pi.playerId;
                msg.playerName = pi.playerName;
                server.sendToAllTCP(msg);
            } catch (Exception e) {
            ScenarioHost.log.log("GameServer", "Error notifying disconnect: " + e.getMessage());
            }
            // The listener call and lobby rebroadcast are deferred the same way, after the player
            // is already gone from the map.
            ScenarioHost.log.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPlayerLeft(pi);
                    broadcastLobbyState();
                }
            });
        }
    }



    /**
     * Rejection just closes the connection without a reply; since no player entry was added, the
     * resulting disconnect finds nothing to remove.
     */
    private void handleJoinRequest(Connection connection, NetworkProtocol.JoinRequest request) {
        // Check max players
        if (players.size() >= maxPlayers) {
            ScenarioHost.log.log("GameServer", "Rejecting player (full): " + request.playerName);
            connection.close();
            return;
        }

        if (gameStarted) {
            ScenarioHost.log.log("GameServer", "Rejecting player (game started): " + request.playerName);
            connection.close();
            return;
        }

        // Create player info
        int playerId = nextPlayerId++;
        NetworkProtocol.PlayerInfo pi = new NetworkProtocol.PlayerInfo();
        pi.playerId = playerId;
        pi.playerName = request.playerName;
        pi.ready = false;
        pi.graphicsQuality = request.graphicsQuality;
        // Stored by connection id, which is how every later message from this client finds its
        // PlayerInfo.
        players.put(connection.getID(), pi);

        // First player is the host
        if (playerId == 0) {
            // Only the very first joiner gets host rights; if that player leaves, no one else is
            // promoted because ids are never reissued.
            hostConnectionId = connection.getID();
            pi.isHost = true;
        }

        // Send join response
        NetworkProtocol.JoinResponse resp = new NetworkProtocol.JoinResponse();
        // The reply gives the newcomer the seed and current scenario; the lobby broadcast below
        // then shows everyone the new player.
        resp.playerId = playerId;
        resp.scenarioPath = scenarioPath;
        resp.randomSeed = randomSeed;
        connection.sendTCP(resp);

        // Notify listener
        if (listener != null) listener.onPlayerJoined(pi);

        ScenarioHost.log.log("GameServer", "Player joined: " + request.playerName + " (id=" + playerId + ")");
        broadcastLobbyState();
    }

    /**
     * Dispatches on message type; any type not listed is ignored.
     */
    private void handleMessage(Connection connection, Object object) {
        if (object instanceof NetworkProtocol.JoinRequest) {
            handleJoinRequest(connection, (NetworkProtocol.JoinRequest) object);
            
        } else if (object instanceof NetworkProtocol.InputMessage) {
            NetworkProtocol.InputMessage input = (NetworkProtocol.InputMessage) object;
            NetworkProtocol.PlayerInfo player = players.get(connection.getID());
            // Messages from connections that never joined, or with no action list, are dropped
            // whole.
            if (player == null || input.actions == null) return;
            
            List<InputAction> validatedActions = new ArrayList<InputAction>();
            for (InputAction action : input.actions) {
                if (action == null) continue;
                
                // Validate playerId matches sender
                if (action.playerId != player.playerId) {
                    // Each action must carry the sender's own playerId; mismatching actions are
                    // skipped while the rest of the batch continues.
                    ScenarioHost.log.log("GameServer", 
                        "SECURITY: Player " + player.playerName + " tried to spoof action for playerId " + action.playerId);
                    continue;
                }
                
                // Validate source country belongs to this player (synchronized with CountrySelectRequest)
                boolean authorized;
                // Locks the player so the name and key are read as a pair, matching the write done
                // under the same lock by CountrySelectRequest.
                synchronized (player) {
                    String selectedCountry = player.selectedCountryName;
                    // Either a name match or a key match suffices, so a player with colour key 5
                    // but no resolved name is still authorised for actions tagged with key 5.
                    authorized = (selectedCountry != null && selectedCountry.equals(action.sourceCountryName))
                        || (player.selectedColorKey != -1 && action.sourceColorKey == player.selectedColorKey);
                }
                if (!authorized) {
                    ScenarioHost.log.log("GameServer", 
                        "SECURITY: Player " + player.playerName + " tried to spoof action from country " + action.sourceCountryName);
                    continue;
                }
                
                // Validate attack power is reasonable (basic sanity check)
                if (action instanceof ClickAttackAction) {
                    ClickAttackAction attackAction = (ClickAttackAction) action;
                    // Attack power must be in 1..1000; 1000 passes, while 0, negative values or
                    // 1001 drop that action.
                    if (attackAction.power > 1000 || attackAction.power <= 0) {
                        ScenarioHost.log.log("GameServer", 
                            "SECURITY: Player " + player.playerName + " sent invalid attack power: " + attackAction.power);
                        continue;
                    }
                }
                
                validatedActions.add(action);
            }
            
            // Appends the whole filtered batch under one lock so a tick drains either all of it or
            // none of it.
            synchronized (pendingActions) {
                pendingActions.addAll(validatedActions);
            }
            
        } else if (object instanceof NetworkProtocol.CountrySelectRequest) {
            NetworkProtocol.CountrySelectRequest csr = (NetworkProtocol.CountrySelectRequest) object;
            NetworkProtocol.PlayerInfo player = players.get(connection.getID());
            if (player == null) return;

            // Check if color is taken by another player
            if (csr.colorKey != -1) {
                // A key of -1 clears the selection and skips this check, since it cannot collide
                // with another player.
                for (NetworkProtocol.PlayerInfo p : players.values()) {
                    // Excludes the sender, so picking your own current country again is accepted.
                    if (p != player && p.selectedColorKey == csr.colorKey) {
                        // Reject whole selection — another player took this color
                        ScenarioHost.log.log("GameServer", "Country " + Integer.toHexString(csr.colorKey)
                                + " already taken by " + p.playerName + ", rejecting for " + player.playerName);
                        NetworkProtocol.CountrySelectRejected rej = new NetworkProtocol.CountrySelectRejected();
                        rej.colorKey = csr.colorKey;
                        rej.takenByPlayer = p.playerName;
                        // Only the requester is told; their previous selection stays unchanged.
                        connection.sendTCP(rej);
                        return;
                    }
                }
            }

            synchronized (player) {
                player.selectedColorKey = csr.colorKey;
                // The name is derived from countryNameLookup, so it reflects whatever mapping
                // setCountryNameLookup last supplied.
                player.selectedCountryName = (String) CompatUtils.lookup(countryNameLookup, player.selectedColorKey);
            }

            if (listener != null) listener.onCountrySelected(player.playerId, csr.colorKey);
            broadcastLobbyState();
            
        } else if (object instanceof NetworkProtocol.PlayerReady) {
            NetworkProtocol.PlayerReady pr = (NetworkProtocol.PlayerReady) object;
            NetworkProtocol.PlayerInfo player = players.get(connection.getID());
            if (player != null) {
                // The ready flag is taken from the client as sent, with no lobby-state check.
                player.ready = pr.ready;
                if (listener != null) listener.onPlayerReady(player.playerId, player.ready);
                broadcastLobbyState();
            }
        } else if (object instanceof NetworkProtocol.GameSettingsUpdate) {
            // Only the connection recorded as host may change settings; others are logged and
            // ignored.
            if (connection.getID() == hostConnectionId) {
                NetworkProtocol.GameSettings newSettings = ((NetworkProtocol.GameSettingsUpdate) object).settings;
                if (newSettings != null) {
                    gameSettings = newSettings;
                    // Keeps scenarioPath in step with the settings so join replies, lobby state
                    // and discovery report the new scenario.
                    scenarioPath = gameSettings.scenarioPath;
                    ScenarioHost.log.log("GameServer", "Game settings updated by host: scenario=" + gameSettings.scenarioPath
                            + " difficulty=" + gameSettings.difficulty
                            + " speed=" + gameSettings.gameSpeed);
                    broadcastLobbyState();
                }
            } else {
                ScenarioHost.log.log("GameServer", "Rejected GameSettingsUpdate from non-host connection " + connection.getID());
            }
            
        } else if (object instanceof NetworkProtocol.PingRequest) {
            // Respond to ping immediately
            NetworkProtocol.PingResponse pong = new NetworkProtocol.PingResponse();
            // Echoes the client's own timestamp so the client can compute round-trip time from its
            // clock alone.
            pong.sendTime = ((NetworkProtocol.PingRequest) object).sendTime;
            connection.sendTCP(pong);
        }
    }

    /**
     * Order matters: actions are collected and sent before being applied locally, and the snapshot
     * is built afterwards so it reflects this tick's actions.
     */
    private void processTick() {
        currentTick++;

        // Collect actions: host's own actions + actions from all network clients
        List<InputAction> actions = new ArrayList<InputAction>();

        // Drain the game's input queue (host actions)
        if (gameManager != null) {
            // Host actions from the game's queue come first, so they precede network actions
            // within a tick.
            actions.addAll(gameManager.actionQueue.drain());
        }

        // Collect actions from all connected network players
        synchronized (pendingActions) {
            // Copies then clears under the lock, so producers wait only for the copy, not for the
            // sends below.
            List<InputAction> networkActions = new ArrayList<InputAction>(pendingActions);
            pendingActions.clear();
            actions.addAll(networkActions);
        }

        // Send tick to all clients except the host
        NetworkProtocol.TickMessage tick = new NetworkProtocol.TickMessage();
        tick.tickNumber = currentTick;
        tick.actions = actions;
        // The host is excluded because it applies the same list directly through gameManager
        // below.
        if (hostConnectionId >= 0) {
            server.sendToAllExceptTCP(hostConnectionId, tick);
        } else {
            server.sendToAllTCP(tick);
        }

        // Apply actions to game world
        if (gameManager != null) {
            // The same list object that was sent is applied, so clients and host process identical
            // actions in identical order.
            gameManager.processActions(actions);
        }
        
        // Update selectedCountryName for players whose selected country key differs from the world's
        if (gameManager != null && gameManager.world != null) {
            // Re-syncs each player's name to the world's nation key, because action authorisation
            // compares against this name.
            for (NetworkProtocol.PlayerInfo player : players.values()) {
                synchronized (player) {
                    if (player.selectedColorKey != -1) {
                        CountryTemplate template = gameManager.world.getNation(player.selectedColorKey);
                        if (template != null && !template.key.equals(player.selectedCountryName)) {
                            ScenarioHost.log.log("GameServer", 
                                "Updating player " + player.playerName + " selectedCountryName from '" 
                                + player.selectedCountryName + "' to '" + template.key + "'");
                            player.selectedCountryName = template.key;
                        }
                    }
                }
            }
        }

        // Send world state sync to clients
        if (gameManager != null) {
            try {
                // One full snapshot per tick; a failure is logged and the tick still completes.
                WorldStateSnapshot snapshot = gameManager.buildSnapshot(currentTick);
                NetworkProtocol.WorldStateSyncMessage syncMsg = new NetworkProtocol.WorldStateSyncMessage();
                syncMsg.worldState = snapshot;
                if (hostConnectionId >= 0) {
                    server.sendToAllExceptTCP(hostConnectionId, syncMsg); // exclude host
                } else {
                    server.sendToAllTCP(syncMsg);
                }
            } catch (Exception e) {
                ScenarioHost.log.log("GameServer", "Error creating world snapshot: " + e.getMessage());
            }
        }

        // Logs only every 30th tick to limit output.
        if (currentTick % 30 == 0) {
            ScenarioHost.log.log("GameServer", "Tick " + currentTick + " (actions: " + actions.size() + ", players: " + players.size() + ")");
        }
    }
    /**
     * Host actions added here join the network actions in pendingActions and follow the game
     * queue's actions in the next tick.
     */
    public void addHostActions(List<InputAction> actions) {
        synchronized (pendingActions) {
            pendingActions.addAll(actions);
        }
    }
    public int getCurrentTick() {
        return currentTick;
    }
    public int getPlayerCount() {
        return players.size();
    }
    /**
     * Returns the live map, so callers see and can change the server's own player state.
     */
    public Map<Integer, NetworkProtocol.PlayerInfo> getPlayers() {
        return players;
    }
    public String getScenarioPath() {
        return scenarioPath;
    }
    public boolean isGameStarted() {
        return gameStarted;
    }
    /**
     * Replaces the contents of the existing map rather than the map itself; a null argument just
     * empties it.
     */
    public void setCountryNameLookup(Map<Integer, String> lookup) {
        this.countryNameLookup.clear();
        if (lookup != null) {
            this.countryNameLookup.putAll(lookup);
        }
    }

    public void setGameManager(GameManager gameManager) {
        this.gameManager = gameManager;
    }

    public void start() throws IOException {
        // Write and object buffers of 4 MiB each bound the size of any single serialized message,
        // including world snapshots.
        server = new Server(4 * 1024 * 1024, 4 * 1024 * 1024);
        // Message classes must be registered before binding so both ends serialize them the same
        // way.
        NetworkProtocol.register(server);

        // Set up kryonet discovery handler (auto-responds to UDP broadcast queries)
        server.setDiscoveryHandler(new CgsServerDiscoveryHandler(new DiscoveryInfoProvider() {
            @Override
            public String getHostName() {
                // Each provider method reads the live field, so discovery replies reflect the
                // current lobby at query time.
                return hostName;
            }
            @Override
            public int getMaxPlayers() {
                return maxPlayers;
            }
            @Override
            public int getPlayerCount() {
                return players.size();
            }
            @Override
            public String getScenarioPath() {
                return scenarioPath;
            }
        }));
        server.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                ScenarioHost.log.log("GameServer", "Client connected: " + connection.getID());
            }

            @Override
            public void disconnected(Connection connection) {
                handleDisconnect(connection);
            }

            @Override
            public void received(Connection connection, Object object) {
                handleMessage(connection, object);
            }
        });
        // Fixed ports; bind throws IOException if either is already in use.
        server.bind(54555, 54777);
        server.start();
        ScenarioHost.log.log("GameServer", "Server started on TCP:54555 UDP:54777");
    }
    /**
     * Resets tick timing and pre-registration so a restarted game counts from tick 1; later join
     * requests are rejected because gameStarted is set.
     */
    public void startGame() {
        gameStarted = true;
        currentTick = 0;
        tickAccumulator = 0;
        playersPreRegistered = false;

        // Broadcast game start with complete config
        NetworkProtocol.GameStartMessage startMsg = new NetworkProtocol.GameStartMessage();
        startMsg.randomSeed = randomSeed;
        startMsg.scenarioPath = gameSettings.scenarioPath;
        startMsg.players = new ArrayList<NetworkProtocol.PlayerInfo>(players.values());
        startMsg.gameSettings = gameSettings;
        server.sendToAllTCP(startMsg);

        ScenarioHost.log.log("GameServer", "Game started! Players: " + players.size() + " Scenario: " + gameSettings.scenarioPath + " Difficulty: " + gameSettings.difficulty + " Speed: " + gameSettings.gameSpeed);
    }
    /**
     * stop and close are tried separately so a failure in one still runs the other; nulling server
     * makes repeat calls do nothing.
     */
    public void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                ScenarioHost.log.log("GameServer", "Error stopping server: " + e.getMessage());
            }
            try {
                server.close();
            } catch (Exception e) {
                ScenarioHost.log.log("GameServer", "Error closing server: " + e.getMessage());
            }
            server = null;
            ScenarioHost.log.log("GameServer", "Server stopped");
        }
    }

    /**
     * Does nothing until startGame; pre-registration waits until the GameManager has a world, then
     * marks every other player's chosen country as human.
     */
    public void update(float delta) {
        if (!gameStarted) return;

        // Pre-register all MP player countries as human controlled at first update after game start
        if (!playersPreRegistered && gameManager != null && gameManager.world != null) {
            playersPreRegistered = true;
            for (NetworkProtocol.PlayerInfo player : players.values()) {
                synchronized (player) {
                    if (player.selectedColorKey != -1 && player.selectedCountryName != null) {
                        CountryTemplate template = gameManager.world.getNation(player.selectedColorKey);
                        // Skips the country the host itself controls, as reported by
                        // gameManager.isHost.
                        if (template != null && !gameManager.isHost(template.key)) {
                            gameManager.registerHumanPlayer(template.key);
                            gameManager.world.registerHumanColor(player.selectedColorKey);
                            ScenarioHost.log.log("GameServer", "Pre-registered MP player: " + template.key + " (pid=" + player.playerId + ")");
                        }
                    }
                }
            }
        }

        // Use unified GameSettings for speed control
        float effectiveTickInterval = gameSettings.gameSpeed * TICK_INTERVAL;
        tickAccumulator += delta;
        // Caps the backlog at four intervals: with gameSpeed 1 and a 10 s stall, the accumulator
        // becomes 4 and exactly 4 ticks run.
        if (tickAccumulator > effectiveTickInterval * 4) tickAccumulator = effectiveTickInterval * 4;
        // Runs as many whole ticks as the accumulated time allows, leaving the remainder for the
        // next call.
        while (tickAccumulator >= effectiveTickInterval) {
            tickAccumulator -= effectiveTickInterval;
            processTick();
        }
    }
}
