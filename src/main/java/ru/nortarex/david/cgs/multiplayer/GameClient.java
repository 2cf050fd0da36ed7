/*
 * Client side of the multiplayer link. connect builds a KryoNet client that sends a JoinRequest
 * once the socket connects. handleMessage turns each received object into a call on the matching
 * ClientListener method, and a JoinResponse stores playerId, scenarioPath and randomSeed and sets
 * connected. Every send method returns silently until connected is true and a client exists.
 * enqueueAction and flushActions batch InputActions into one InputMessage, and discoverHosts fills
 * discoveredRooms from LAN discovery replies.
 */
package ru.nortarex.david.cgs.multiplayer;

import game.country.GameSettings;

import com.esotericsoftware.kryonet.CgsClientDiscoveryHandler;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import app.core.ScenarioHost;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.InputAction;

/**
 * Wraps a KryoNet Client. Incoming messages and disconnects reach the listener only through
 * runnables passed to ScenarioHost.log.postRunnable, never directly from the network thread.
 */
public class GameClient {

    /**
     * Each method matches one server message type or a loss of link. onDisconnected fires both for
     * a dropped connection and for a failed connect attempt.
     */
    public interface ClientListener {

        void onConnected(int playerId, String scenarioPath, long randomSeed);

        void onDisconnected();

        void onGameStart(NetworkProtocol.GameStartMessage msg);

        void onLobbyState(NetworkProtocol.LobbyState state);

        void onPingResponse(long latencyMs);

        void onPlayerDisconnected(String playerName);

        void onTickReceived(int tickNumber, List<InputAction> actions);

        void onWorldStateReceived(WorldStateSnapshot snapshot);

        /** Отказ в выборе страны — она уже занята другим игроком */
        void onCountrySelectRejected(int colorKey, String takenByPlayer);
    }

    /**
     * May be null; every callback site checks it before use.
     */
    private ClientListener listener;
    private Client client;
    /**
     * Stays -1 until a JoinResponse assigns the server's id. disconnect does not reset it.
     */
    private int playerId = -1;
    private String scenarioPath;
    private long randomSeed;
    /**
     * Becomes true only on a JoinResponse, not on the raw socket connect, so sends are gated until
     * the server accepts the join. It is set false by disconnect and on link loss.
     */
    private boolean connected = false;

    /** Обнаруженные комнаты в локальной сети */
    private final Map<InetAddress, NetworkProtocol.DiscoveryResponse> discoveredRooms = new ConcurrentHashMap<>();

    /** Очередь InputAction для отправки серверу */
    private final List<InputAction> pendingActions = new ArrayList<>();

    public GameClient(ClientListener listener) {
        this.listener = listener;
    }

    /**
     * Подключиться к серверу по IP
     */
    public void connect(final String host, final String playerName) {
        // Drops any previous client first, so calling connect twice leaves one client.
        disconnect();
        // Write and object buffers of 4194304 bytes (4 MiB) each; discoverHosts builds its client
        // the same way.
        client = new Client(4194304, 4194304);
        // Registration comes before any traffic so both ends agree on the serialized message
        // classes.
        NetworkProtocol.register(client);

        client.addListener(new Listener() {
            @Override
            public void connected(Connection conn) {
                // Отправляем запрос на вход
                NetworkProtocol.JoinRequest req = new NetworkProtocol.JoinRequest();
                req.playerName = playerName;
                req.graphicsQuality = GameSettings.getInstance().graphicsQuality;
                conn.sendTCP(req);
                ScenarioHost.log.log("GameClient", "Connected to " + host + ", sent join request");
            }

            @Override
            public void disconnected(Connection conn) {
                ScenarioHost.log.log("GameClient", "Disconnected from server");
                // Cleared at once on the network thread so the send methods stop immediately. It
                // is cleared again on the main loop right before the listener is told.
                connected = false;
                ScenarioHost.log.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        connected = false;
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                });
            }

            @Override
            public void received(Connection conn, Object object) {
                // Runs on KryoNet's update thread; handleMessage defers all work to the main loop.
                handleMessage(object);
            }
        });

        // start launches KryoNet's update thread, which delivers the listener callbacks above.
        client.start();

        // Подключение в отдельном потоке (блокирующий вызов)
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits up to 5000 ms using TCP port 54555 and UDP port 54777. The same UDP
                    // port is used by discoverHosts.
                    client.connect(5000, host, 54555, 54777);
                } catch (IOException e) {
                    // A failed attempt is reported as onDisconnected, so callers handle failed and
                    // lost connections on one path.
                    ScenarioHost.log.log("GameClient", "Connection failed: " + e.getMessage());
                    ScenarioHost.log.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDisconnected();
                            }
                        }
                    });
                }
            }
        }, "GameClient-Connect");
        // Daemon, so a pending connect attempt does not keep the JVM alive.
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * The object is captured and posted as is. Types not matched in the chain below are dropped
     * without notice.
     */
    private void handleMessage(final Object object) {
        ScenarioHost.log.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (object instanceof NetworkProtocol.JoinResponse) {
                    NetworkProtocol.JoinResponse resp = (NetworkProtocol.JoinResponse) object;
                    // Stored before the listener runs, so the getters already return the new
                    // values inside onConnected.
                    playerId = resp.playerId;
                    scenarioPath = resp.scenarioPath;
                    randomSeed = resp.randomSeed;
                    connected = true;
                    ScenarioHost.log.log("GameClient", "Joined as player " + playerId);
                    if (listener != null) {
                        listener.onConnected(playerId, scenarioPath, randomSeed);
                    }
                } else if (object instanceof NetworkProtocol.LobbyState) {
                    if (listener != null) {
                        listener.onLobbyState((NetworkProtocol.LobbyState) object);
                    }
                } else if (object instanceof NetworkProtocol.GameStartMessage) {
                    NetworkProtocol.GameStartMessage start = (NetworkProtocol.GameStartMessage) object;
                    ScenarioHost.log.log("GameClient", "Game starting! Seed=" + start.randomSeed);
                    if (listener != null) {
                        listener.onGameStart(start);
                    }
                } else if (object instanceof NetworkProtocol.TickMessage) {
                    NetworkProtocol.TickMessage tick = (NetworkProtocol.TickMessage) object;
                    if (listener != null) {
                        listener.onTickReceived(tick.tickNumber, tick.actions);
                    }
                } else if (object instanceof NetworkProtocol.PlayerDisconnected) {
                    NetworkProtocol.PlayerDisconnected pd = (NetworkProtocol.PlayerDisconnected) object;
                    ScenarioHost.log.log("GameClient", "Player disconnected: " + pd.playerName);
                    if (listener != null) {
                        listener.onPlayerDisconnected(pd.playerName);
                    }
                } else if (object instanceof NetworkProtocol.PingResponse) {
                    NetworkProtocol.PingResponse pr = (NetworkProtocol.PingResponse) object;
                    // Latency is the current time minus pr.sendTime on this device's clock. For
                    // example, sendTime 1000 and arrival at 1042 yields 42 ms.
                    long latency = System.currentTimeMillis() - pr.sendTime;
                    if (listener != null) {
                        listener.onPingResponse(latency);
                    }
                } else if (object instanceof NetworkProtocol.WorldStateSyncMessage) {
                    NetworkProtocol.WorldStateSyncMessage sync = (NetworkProtocol.WorldStateSyncMessage) object;
                    // Sync messages without a worldState are ignored.
                    if (listener != null && sync.worldState != null) {
                        listener.onWorldStateReceived(sync.worldState);
                    }
                } else if (object instanceof NetworkProtocol.CountrySelectRejected) {
                    NetworkProtocol.CountrySelectRejected rej = (NetworkProtocol.CountrySelectRejected) object;
                    // colorKey is logged in hex; for example, 16711680 prints as ff0000.
                    ScenarioHost.log.log("GameClient", "Country selection rejected: "
                            + Integer.toHexString(rej.colorKey) + " taken by " + rej.takenByPlayer);
                    if (listener != null) {
                        listener.onCountrySelectRejected(rej.colorKey, rej.takenByPlayer);
                    }
                }
            }
        });
    }

    /**
     * Подключиться к локальному серверу
     */
    public void connectLocal(String playerName) {
        // Loopback address, for joining a server on the same device.
        connect("127.0.0.1", playerName);
    }

    /**
     * Отключиться
     */
    public void disconnect() {
        // Cleared first, so the send methods bail out even if stopping throws.
        connected = false;
        if (client != null) {
            // stop and close are wrapped separately so a failure in one still lets the other run
            // and the field be cleared.
            try {
                client.stop();
            } catch (Exception e) {
                ScenarioHost.log.log("GameClient", "Error stopping client: " + e.getMessage());
            }
            try {
                client.close();
            } catch (Exception e) {
                ScenarioHost.log.log("GameClient", "Error closing client: " + e.getMessage());
            }
            // Null lets discoverHosts create a fresh client and makes every send guard return
            // early.
            client = null;
            ScenarioHost.log.log("GameClient", "Client disconnected");
        }
    }

    /**
     * Обнаружить серверы в локальной сети (UDP broadcast)
     *
     * @param timeoutMs таймаут обнаружения в мс
     * @return список адресов найденных серверов
     */
    public List<InetAddress> discoverHosts(int timeoutMs) {
        // Reuses the client from connect if one exists; otherwise it builds one with the same
        // buffers and registration, which then stays in the field.
        if (client == null) {
            client = new Client(4194304, 4194304);
            NetworkProtocol.register(client);
            client.start();
        }

        // The map is emptied right before the search, so it holds only rooms that answered this
        // call.
        client.setDiscoveryHandler(new CgsClientDiscoveryHandler(discoveredRooms));
        discoveredRooms.clear();

        // Blocks the caller for up to timeoutMs. The returned list holds only addresses; room
        // details are read from getDiscoveredRooms.
        List<InetAddress> hosts = client.discoverHosts(54777, timeoutMs);
        return hosts;
    }

    /**
     * Добавить действие в очередь для отправки
     */
    public void enqueueAction(InputAction action) {
        // pendingActions is guarded by locking the list itself, both here and in flushActions.
        synchronized (pendingActions) {
            pendingActions.add(action);
        }
    }

    /**
     * Отправить все накопленные действия серверу
     */
    public void flushActions() {
        // No-op when not joined; queued actions stay queued for a later flush.
        if (!connected || client == null) return;

        List<InputAction> toSend;
        // Copy and clear happen under one lock, so an action enqueued concurrently is neither lost
        // nor sent twice.
        synchronized (pendingActions) {
            if (pendingActions.isEmpty()) return;
            // The send happens outside the lock, so enqueueAction is not held up by network I/O.
            toSend = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }

        NetworkProtocol.InputMessage msg = new NetworkProtocol.InputMessage();
        msg.actions = new ArrayList<>(toSend);
        client.sendTCP(msg);
    }

    /**
     * Отправить готовность к игре
     */
    public void setReady(boolean ready) {
        if (!connected || client == null) return;
        NetworkProtocol.PlayerReady msg = new NetworkProtocol.PlayerReady();
        msg.ready = ready;
        client.sendTCP(msg);
    }

    /**
     * Обновить настройки игры
     */
    public void sendGameSettings(NetworkProtocol.GameSettings settings) {
        if (!connected || client == null) return;
        NetworkProtocol.GameSettingsUpdate msg = new NetworkProtocol.GameSettingsUpdate();
        msg.settings = settings;
        client.sendTCP(msg);
    }

    /**
     * Ping
     */
    public void sendPing() {
        if (!connected || client == null) return;
        NetworkProtocol.PingRequest req = new NetworkProtocol.PingRequest();
        // Stamped with this device's clock; the PingResponse handler subtracts it to get latency.
        req.sendTime = System.currentTimeMillis();
        client.sendTCP(req);
    }

    /**
     * Выбрать страну на лобби-экране.
     */
    public void selectCountry(int colorKey) {
        if (!connected || client == null) return;
        NetworkProtocol.CountrySelectRequest req = new NetworkProtocol.CountrySelectRequest();
        req.colorKey = colorKey;
        client.sendTCP(req);
    }

    public Map<InetAddress, NetworkProtocol.DiscoveryResponse> getDiscoveredRooms() {
        // Returns the live concurrent map filled by CgsClientDiscoveryHandler, not a copy, so
        // callers see later discovery results.
        return discoveredRooms;
    }

    public int getPlayerId() {
        return playerId;
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    public String getScenarioPath() {
        return scenarioPath;
    }

    public boolean isConnected() {
        // True only between a JoinResponse and a disconnect or link loss.
        return connected;
    }
}
