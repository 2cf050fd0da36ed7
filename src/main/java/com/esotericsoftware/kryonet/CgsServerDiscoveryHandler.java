package com.esotericsoftware.kryonet;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.minlog.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/**
 * Answers a client's UDP discovery broadcast with a {@link NetworkProtocol.DiscoveryResponse}
 * (host name, scenario, player counts) instead of kryonet's empty datagram. It lives in kryonet's
 * package because the UDP channel of {@link UdpConnection} is package-private there.
 */
public class CgsServerDiscoveryHandler implements ServerDiscoveryHandler {

    /** Largest answer in bytes; {@link CgsClientDiscoveryHandler} receives into a buffer of this size. */
    static final int MAX_PACKET_SIZE = 4096;

    private final DiscoveryInfoProvider provider;

    public CgsServerDiscoveryHandler(DiscoveryInfoProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onDiscoverHost(UdpConnection udp, InetSocketAddress fromAddress, Serialization serialization)
            throws IOException {
        DatagramChannel channel = udp.datagramChannel;
        // The UDP side was closed while the request was being read.
        if (channel == null) {
            return false;
        }
        NetworkProtocol.DiscoveryResponse response = new NetworkProtocol.DiscoveryResponse();
        response.hostName = provider.getHostName();
        response.scenarioName = provider.getScenarioPath();
        response.playerCount = provider.getPlayerCount();
        response.maxPlayers = provider.getMaxPlayers();

        // Written with the server's own serialization (class id + fields), as kryonet writes any
        // UDP object, so the client reads it back with its Kryo, which registers the same classes.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_PACKET_SIZE);
        try {
            serialization.write(null, buffer, response);
        } catch (KryoException e) {
            if (Log.WARN) Log.warn("kryonet", "Discovery answer does not fit in " + MAX_PACKET_SIZE + " bytes.", e);
            return false;
        }
        buffer.flip();
        channel.send(buffer, fromAddress);
        return true;
    }
}
