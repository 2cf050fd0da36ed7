/*
 * Carries Kryo-serialized packet objects between Steam users over Steam P2P networking on a single
 * channel, and gives each remote user a small integer connection ID. Two maps keep native SteamID
 * handles and connection IDs in step: getOrCreateConnId adds to both, and session failure,
 * closeConnection and dispose remove from both. Incoming session requests are accepted and
 * reported as connected peers. pollMessages, which the caller must invoke repeatedly, drains
 * waiting packets, deserializes them and hands them to the PacketListener. Outgoing objects are
 * serialized with the Kryo set up by NetworkProtocol and copied into a direct buffer for each
 * send.
 */
package ru.nortarex.david.cgs.multiplayer.steam;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;

public class SteamNetworkTransport {

	public interface PacketListener {
		void onPacketReceived(int connId, Object packet);
		void onPeerConnected(int connId, SteamID steamId);
		void onPeerDisconnected(int connId);
	}

	/**
	 * All traffic is sent and polled on channel 0. MAX_MSG_SIZE (512 * 1024 = 524288 bytes) caps
	 * both serialized output and the read buffer.
	 */
	public static final int CHANNEL = 0;
	public static final int MAX_MSG_SIZE = 512 * 1024;

	/**
	 * Two-way lookup between native SteamID handles and connection IDs; entries are added and
	 * removed in pairs.
	 */
	private final Map<Long, Integer> handleToConnId = new ConcurrentHashMap<>();
	private final Map<Integer, Long> connIdToHandle = new ConcurrentHashMap<>();
	/**
	 * Only ever increments, so IDs start at 1 and are not reused after a peer is removed; lookups
	 * return -1 for unknown peers.
	 */
	private int nextConnId = 1;

	private final PacketListener listener;
	private SteamNetworking networking;
	private final Kryo kryo;

	/**
	 * Out-parameter that isP2PPacketAvailable fills with the size of the next packet.
	 */
	private final int[] sizeArr = new int[1];
	/**
	 * Reused for every read in pollMessages, so each packet's bytes are copied out before the next
	 * read.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(MAX_MSG_SIZE);

	public SteamNetworkTransport(PacketListener listener) {
		this.listener = listener;
		this.kryo = NetworkProtocol.createAndRegisterKryo();

		this.networking = new SteamNetworking(new SteamNetworkingCallback() {
			@Override
			public void onP2PSessionConnectFail(SteamID steamID, SteamNetworking.P2PSessionError sessionError) {
				// Only peers that already have an ID are reported as disconnected; a failure for
				// an unknown user is ignored.
				long handle = SteamNativeHandle.getNativeHandle(steamID);
				Integer connId = handleToConnId.get(handle);
				if (connId != null) {
					handleToConnId.remove(handle);
					connIdToHandle.remove(connId);
					if (listener != null) listener.onPeerDisconnected(connId);
				}
			}

			@Override
			public void onP2PSessionRequest(SteamID steamIDRemote) {
				// Accept all incoming connections
				networking.acceptP2PSessionWithUser(steamIDRemote);
				// Every request is accepted, then given a new ID (or its existing one) and
				// reported as a connected peer.
				int connId = getOrCreateConnId(steamIDRemote);
				if (listener != null) listener.onPeerConnected(connId, steamIDRemote);
			}
		});
	}

	/**
	 * Returns null on any decoding error, and pollMessages drops packets that decode to null.
	 */
	private Object deserialize(byte[] data) {
		try {
			Input input = new Input(data);
			Object obj = kryo.readClassAndObject(input);
			input.close();
			return obj;
		} catch (Exception e) {
			System.err.println("[SteamNet] Deserialize error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Keys by native handle so that separate SteamID objects for the same user share one ID. For
	 * example, the first new peer gets 1, the next gets 2, and a repeat sender gets its existing
	 * ID back.
	 */
	private int getOrCreateConnId(SteamID steamId) {
		long handle = SteamNativeHandle.getNativeHandle(steamId);
		Integer existing = handleToConnId.get(handle);
		if (existing != null) return existing;

		int connId = nextConnId++;
		handleToConnId.put(handle, connId);
		connIdToHandle.put(connId, handle);
		return connId;
	}

	private void sendRaw(long steamHandle, Object packet, boolean reliable) {
		byte[] data = serialize(packet);
		if (data == null) return;
		sendRawBytes(steamHandle, data, reliable);
	}

	private void sendRawBytes(long steamHandle, byte[] data, boolean reliable) {
		SteamID remote = SteamID.createFromNativeHandle(steamHandle);
		ByteBuffer buf = directBuffer(data);
		SteamNetworking.P2PSend sendType = reliable
				? SteamNetworking.P2PSend.Reliable
				: SteamNetworking.P2PSend.Unreliable;
		try {
			// Send failures are only logged; callers get no signal.
			networking.sendP2PPacket(remote, buf, sendType, CHANNEL);
		} catch (Exception e) {
			System.err.println("[SteamNet] sendP2PPacket failed: " + e.getMessage());
		}
	}

	/**
	 * steamworks4j sends only from direct buffers (it throws "Direct buffer required!" for a heap
	 * buffer), so the bytes are copied into one, positioned at 0 with the data remaining.
	 */
	private static ByteBuffer directBuffer(byte[] data) {
		ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
		buf.put(data);
		((Buffer) buf).flip();
		return buf;
	}

	private byte[] serialize(Object packet) {
		try {
			// The buffer starts at 256 bytes and can grow to MAX_MSG_SIZE; a larger packet makes
			// Kryo throw, which is logged and returns null, so nothing is sent.
			Output output = new Output(256, MAX_MSG_SIZE);
			kryo.writeClassAndObject(output, packet);
			byte[] data = output.toBytes();
			output.close();
			return data;
		} catch (Exception e) {
			System.err.println("[SteamNet] Serialize error: " + e.getMessage());
			return null;
		}
	}

	// --- Public API ---

	public void closeConnection(int connId) {
		// Because both map entries are removed, a later packet from this user would be given a
		// fresh ID; errors while closing the session are ignored.
		Long handle = connIdToHandle.remove(connId);
		if (handle != null) {
			handleToConnId.remove(handle);
			try {
				SteamID remote = SteamID.createFromNativeHandle(handle);
				networking.closeP2PSessionWithUser(remote);
			} catch (Exception e) {}
		}
	}

	public int connectTo(SteamID remoteSteamId) {
		// Send a small hello packet to initiate the P2P session
		byte[] hello = new byte[]{0x01};
		try {
			networking.sendP2PPacket(remoteSteamId, directBuffer(hello),
					SteamNetworking.P2PSend.Reliable, CHANNEL);
		} catch (Exception e) {
			System.err.println("[SteamNet] connectTo hello failed: " + e.getMessage());
		}
		return getOrCreateConnId(remoteSteamId);
	}

	public void dispose() {
		// Sessions are closed before the maps are cleared, and networking is nulled last so that
		// pollMessages stops at its null check.
		for (Long handle : handleToConnId.keySet()) {
			try {
				SteamID remote = SteamID.createFromNativeHandle(handle);
				networking.closeP2PSessionWithUser(remote);
			} catch (Exception e) {}
		}
		handleToConnId.clear();
		connIdToHandle.clear();
		if (networking != null) {
			networking.dispose();
			networking = null;
		}
	}

	public int getConnIdForSteamId(SteamID steamId) {
		long handle = SteamNativeHandle.getNativeHandle(steamId);
		Integer connId = handleToConnId.get(handle);
		// -1 means the user has no connection ID.
		return connId != null ? connId : -1;
	}

	public int getPeerCount() {
		return handleToConnId.size();
	}

	public SteamID getSteamIdForConn(int connId) {
		Long handle = connIdToHandle.get(connId);
		return handle != null ? SteamID.createFromNativeHandle(handle) : null;
	}

	public void pollMessages() {
		if (networking == null) return;

		// Reset before each check so that a stale size is never reused.
		sizeArr[0] = 0;
		while (networking.isP2PPacketAvailable(CHANNEL, sizeArr)) {
			// Sizes above the buffer capacity are capped at 524288 bytes; a size of 0 ends the
			// loop.
			int msgSize = Math.min(sizeArr[0], MAX_MSG_SIZE);
			if (msgSize <= 0) break;

			((Buffer) readBuffer).clear();
			((Buffer) readBuffer).limit(msgSize);
			// Placeholder that readP2PPacket fills with the sender's ID.
			SteamID remote = SteamID.createFromNativeHandle(0);

			int bytesRead;
			try {
				// A read error abandons the rest of this poll; any remaining packets wait for the
				// next call.
				bytesRead = networking.readP2PPacket(remote, readBuffer, CHANNEL);
			} catch (Exception e) {
				System.err.println("[SteamNet] readP2PPacket failed: " + e.getMessage());
				return;
			}

			// Any valid sender gets an ID here, so a user who sends data without a session request
			// still becomes a peer, though no onPeerConnected is raised for it.
			if (bytesRead > 0 && remote.isValid()) {
				int connId = getOrCreateConnId(remote);
				byte[] data = new byte[bytesRead];
				((Buffer) readBuffer).rewind();
				readBuffer.get(data, 0, bytesRead);
				Object packet = deserialize(data);
				if (packet != null && listener != null) {
					listener.onPacketReceived(connId, packet);
				}
			}
			sizeArr[0] = 0;
		}
	}

	/**
	 * Gives a known SteamID an ID without any network traffic.
	 */
	public int registerPeer(SteamID steamId) {
		return getOrCreateConnId(steamId);
	}

	public void sendTo(int connId, Object packet, boolean reliable) {
		// Unknown IDs, including ones already closed, are logged and nothing is sent.
		Long handle = connIdToHandle.get(connId);
		if (handle != null) {
			sendRaw(handle, packet, reliable);
		} else {
			System.err.println("[SteamNet] sendTo: unknown connId=" + connId);
		}
	}

	public void sendToAll(Object packet, boolean reliable) {
		// Serializes once and sends the same bytes to every peer.
		byte[] data = serialize(packet);
		if (data == null) return;
		for (Long handle : handleToConnId.keySet()) {
			sendRawBytes(handle, data, reliable);
		}
	}

	public void sendToAllExcept(int excludeConnId, Object packet, boolean reliable) {
		byte[] data = serialize(packet);
		if (data == null) return;
		for (Map.Entry<Long, Integer> entry : handleToConnId.entrySet()) {
			// The Integer value is unboxed for the comparison, so every peer except excludeConnId
			// receives the packet.
			if (entry.getValue() != excludeConnId) {
				sendRawBytes(entry.getKey(), data, reliable);
			}
		}
	}
}
