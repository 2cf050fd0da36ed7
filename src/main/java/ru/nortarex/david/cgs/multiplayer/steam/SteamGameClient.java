/*
 * Runs the joining side of a Steam peer-to-peer match. It reads the local Steam identity, opens a
 * transport connection to the host and sends a join request, then turns each packet the transport
 * delivers into a call on a ClientListener. Lobby messages such as the ready flag, country pick,
 * settings and pings go out as soon as they are called. Gameplay input actions are queued by
 * enqueueAction and sent as one batch by flushActions. The connected flag is set only when a
 * JoinResponse arrives and is cleared by disconnect or by the host dropping. It gates batch
 * sending. pollMessages gives the transport its turn to process traffic, and that traffic comes
 * back here through the PacketListener callbacks.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import game.country.GameSettings;

import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamAuthTicket;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

import app.core.ScenarioHost;

import java.util.ArrayList;
import java.util.List;

import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

public class SteamGameClient implements SteamNetworkTransport.PacketListener
{
    private SteamNetworkTransport transport;
    private ClientListener listener;

    /**
     * Connection id returned by transport.connectTo and used as the target of every send; stays -1
     * until connect reaches the transport.
     */
    private int hostConnId = -1;
    /**
     * playerId, scenarioPath and randomSeed are filled only from a JoinResponse; before that
     * playerId reads -1, scenarioPath null and randomSeed 0.
     */
    private int playerId = -1;
    private boolean connected = false;
    private String scenarioPath;
    private long randomSeed;

    /**
     * Actions waiting for the next flushActions. Every access locks the list itself, so
     * enqueueAction and flushActions need not run on the same thread.
     */
    private final List<InputAction> pendingActions = new ArrayList<>();

    /**
     * Assigned in connect from a short-lived SteamUser.
     */
    private SteamID localSteamId;

    public interface ClientListener
    {
        void onConnected(int playerId, String scenarioPath, long seed);

        void onDisconnected();

        void onLobbyState(NetworkProtocol.LobbyState state);

        void onGameStart(NetworkProtocol.GameStartMessage msg);

        void onTickReceived(int tickNumber, List<InputAction> actions);

        void onWorldStateReceived(WorldStateSnapshot snapshot);

        void onPlayerDisconnected(String name);

        void onPingResponse(long roundTripMs);

        void onCountrySelectRejected(int colorKey, String takenByPlayer);
    }

    public SteamGameClient(ClientListener listener)
    {
        this.listener = listener;
    }

    public void connect(SteamID hostSteamId, final String playerName)
    {
        try
        {
            // The SteamUser and its empty callbacks exist only to read the local SteamID. The
            // object is disposed right after that read.
            SteamUser steamUser = new SteamUser(new SteamUserCallback()
            {
                @Override
                public void onAuthSessionTicket(SteamAuthTicket authTicket, SteamResult result)
                {
                }

                @Override
                public void onValidateAuthTicket(SteamID steamID, SteamAuth.AuthSessionResponse authSessionResponse, SteamID steamID1)
                {
                }

                @Override
                public void onMicroTxnAuthorization(int appID, long orderID, boolean authorized)
                {
                }

                @Override
                public void onEncryptedAppTicket(SteamResult result)
                {
                }
            });
            localSteamId = steamUser.getSteamID();
            steamUser.dispose();
        }
        catch (Exception ex)
        {
            // On failure the listener hears onDisconnected and the method returns before any
            // transport is created or any join request is sent.
            ScenarioHost.log.log("SteamGameClient", "Failed to get local SteamID: " + ex.getMessage());
            if (listener != null) listener.onDisconnected();
            return;
        }

        // Registers this object as the packet listener, so incoming packets and peer events arrive
        // in the callbacks below.
        transport = new SteamNetworkTransport(this);
        hostConnId = transport.connectTo(hostSteamId);

        ScenarioHost.log.log("SteamGameClient", "Connecting to host SteamID=" + SteamNativeHandle.getNativeHandle(hostSteamId) + " as '" + playerName + "'");

        // The join request is built inside a runnable handed to ScenarioHost.log.postRunnable
        // instead of being sent inline. playerName is final so the anonymous class can capture it,
        // and graphicsQuality is read when the runnable runs.
        ScenarioHost.log.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                NetworkProtocol.JoinRequest joinReq = new NetworkProtocol.JoinRequest();
                joinReq.playerName = playerName;
                joinReq.graphicsQuality = GameSettings.getInstance().graphicsQuality;
                transport.sendTo(hostConnId, joinReq, true);
                ScenarioHost.log.log("SteamGameClient", "Sent JoinRequest");
            }
        });
    }

    /**
     * Does not notify the listener. Nulling transport makes flushActions return early afterwards.
     */
    public void disconnect()
    {
        connected = false;
        if (transport != null)
        {
            transport.dispose();
            transport = null;
        }
        ScenarioHost.log.log("SteamGameClient", "Disconnected.");
    }

    public void pollMessages()
    {
        if (transport != null) transport.pollMessages();
    }

    public void sendPing()
    {
        if (!connected && transport == null) return;
        NetworkProtocol.PingRequest ping = new NetworkProtocol.PingRequest();
        ping.sendTime = System.currentTimeMillis();
        transport.sendTo(hostConnId, ping, true);
    }

    public void setReady(boolean ready)
    {
        if (!connected && transport == null) return;
        NetworkProtocol.PlayerReady msg = new NetworkProtocol.PlayerReady();
        msg.ready = ready;
        transport.sendTo(hostConnId, msg, true);
    }

    public void selectCountry(int colorKey)
    {
        if (!connected && transport == null) return;
        NetworkProtocol.CountrySelectRequest msg = new NetworkProtocol.CountrySelectRequest();
        msg.colorKey = colorKey;
        transport.sendTo(hostConnId, msg, true);
    }

    public void sendGameSettings(NetworkProtocol.GameSettings settings)
    {
        if (!connected && transport == null) return;
        NetworkProtocol.GameSettingsUpdate msg = new NetworkProtocol.GameSettingsUpdate();
        msg.settings = settings;
        transport.sendTo(hostConnId, msg, true);
    }

    /**
     * Does not check the connection, so actions queued before the join completes wait in the list
     * until the first flush after connected becomes true.
     */
    public void enqueueAction(InputAction action)
    {
        synchronized (pendingActions)
        {
            pendingActions.add(action);
        }
    }

    public void flushActions()
    {
        // Returning here keeps queued actions in the list rather than dropping them.
        if (!connected || transport == null) return;
        List<InputAction> toSend;
        // The copy and clear happen under the lock, while the network send happens outside it. For
        // example, three queued actions become one InputMessage holding all three, and an empty
        // queue sends nothing at all.
        synchronized (pendingActions)
        {
            if (pendingActions.isEmpty()) return;
            toSend = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }

        NetworkProtocol.InputMessage msg = new NetworkProtocol.InputMessage();
        msg.actions = new ArrayList<>(toSend);
        transport.sendTo(hostConnId, msg, true);
    }

    @Override
    public void onPeerConnected(int connId, SteamID remoteSteamId)
    {
        ScenarioHost.log.log("SteamGameClient", "P2P session established with host");
    }

    @Override
    public void onPeerDisconnected(int connId)
    {
        ScenarioHost.log.log("SteamGameClient", "Host disconnected");
        connected = false;
        if (listener != null) listener.onDisconnected();
    }

    @Override
    public void onPacketReceived(int connId, Object packet)
    {
        handleMessage(packet);
    }

    /**
     * Dispatches on the packet's runtime type. A packet matching none of the branches is ignored,
     * and every branch checks for a null listener first.
     */
    private void handleMessage(Object packet)
    {
        if (packet instanceof NetworkProtocol.JoinResponse)
        {
            NetworkProtocol.JoinResponse resp = (NetworkProtocol.JoinResponse) packet;
            // This branch is the only place connected becomes true, which is what lets
            // flushActions start sending.
            playerId = resp.playerId;
            scenarioPath = resp.scenarioPath;
            randomSeed = resp.randomSeed;
            connected = true;
            ScenarioHost.log.log("SteamGameClient", "Joined as player " + playerId);
            if (listener != null) listener.onConnected(playerId, scenarioPath, randomSeed);
        }
        else if (packet instanceof NetworkProtocol.LobbyState)
        {
            if (listener != null) listener.onLobbyState((NetworkProtocol.LobbyState) packet);
        }
        else if (packet instanceof NetworkProtocol.GameStartMessage)
        {
            NetworkProtocol.GameStartMessage start = (NetworkProtocol.GameStartMessage) packet;
            ScenarioHost.log.log("SteamGameClient", "Game starting! seed=" + start.randomSeed);
            if (listener != null) listener.onGameStart(start);
        }
        else if (packet instanceof NetworkProtocol.TickMessage)
        {
            NetworkProtocol.TickMessage tick = (NetworkProtocol.TickMessage) packet;
            if (listener != null) listener.onTickReceived(tick.tickNumber, tick.actions);
        }
        else if (packet instanceof NetworkProtocol.WorldStateSyncMessage)
        {
            NetworkProtocol.WorldStateSyncMessage sync = (NetworkProtocol.WorldStateSyncMessage) packet;
            // A sync message without a worldState is dropped without telling the listener.
            if (listener != null && sync.worldState != null)
            {
                listener.onWorldStateReceived(sync.worldState);
            }
        }
        else if (packet instanceof NetworkProtocol.PlayerDisconnected)
        {
            NetworkProtocol.PlayerDisconnected dc = (NetworkProtocol.PlayerDisconnected) packet;
            if (listener != null) listener.onPlayerDisconnected(dc.playerName);
        }
        else if (packet instanceof NetworkProtocol.PingResponse)
        {
            NetworkProtocol.PingResponse pong = (NetworkProtocol.PingResponse) packet;
            // Round trip comes from the sendTime carried in the response. If sendPing stamped 1000
            // and the pong is handled at 1045, the listener gets 45 ms, measured with this
            // machine's clock at both ends.
            long rtt = System.currentTimeMillis() - pong.sendTime;
            if (listener != null) listener.onPingResponse(rtt);
        }
        else if (packet instanceof NetworkProtocol.CountrySelectRejected)
        {
            NetworkProtocol.CountrySelectRejected rej = (NetworkProtocol.CountrySelectRejected) packet;
            if (listener != null) listener.onCountrySelectRejected(rej.colorKey, rej.takenByPlayer);
        }
    }

    /**
     * These getters report the values from the last JoinResponse and keep them after a disconnect,
     * since nothing here resets them.
     */
    public boolean isConnected()
    {
        return connected;
    }

    public int getPlayerId()
    {
        return playerId;
    }

    public String getScenarioPath()
    {
        return scenarioPath;
    }

    public long getRandomSeed()
    {
        return randomSeed;
    }
}
