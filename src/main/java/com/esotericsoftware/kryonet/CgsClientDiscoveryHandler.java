package com.esotericsoftware.kryonet;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.minlog.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Map;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

/**
 * Collects the answers to {@link Client#discoverHosts(int, int)}: each datagram a host sends back
 * is read as a {@link NetworkProtocol.DiscoveryResponse} and stored under the host's address, so a
 * host that answers several times (one broadcast per network interface) is listed once.
 */
public class CgsClientDiscoveryHandler implements ClientDiscoveryHandler {

    private final Map<InetAddress, NetworkProtocol.DiscoveryResponse> results;

    public CgsClientDiscoveryHandler(Map<InetAddress, NetworkProtocol.DiscoveryResponse> results) {
        this.results = results;
    }

    @Override
    public DatagramPacket onRequestNewDatagramPacket() {
        byte[] data = new byte[CgsServerDiscoveryHandler.MAX_PACKET_SIZE];
        return new DatagramPacket(data, data.length);
    }

    @Override
    public void onDiscoveredHost(DatagramPacket datagramPacket, Kryo kryo) {
        // A server with kryonet's default handler answers with an empty datagram: it is a host,
        // but has nothing to describe it, so it is not listed.
        if (datagramPacket.getLength() == 0) {
            return;
        }
        Object answer;
        try {
            answer = kryo.readClassAndObject(
                    new Input(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
        } catch (KryoException e) {
            if (Log.WARN) Log.warn("kryonet", "Unreadable discovery answer from " + datagramPacket.getAddress(), e);
            return;
        }
        if (answer instanceof NetworkProtocol.DiscoveryResponse) {
            results.put(datagramPacket.getAddress(), (NetworkProtocol.DiscoveryResponse) answer);
        }
    }

    @Override
    public void onFinally() {
    }
}
