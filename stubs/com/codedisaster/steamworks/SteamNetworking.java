// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack; this one runs Steam lobbies and P2P between game instances in one process.
package com.codedisaster.steamworks;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Steam's P2P messages between users of this process. As in Steam: the packets of a user who has
 * no session with the receiver wait until the receiver accepts the session request it is told of
 * (onP2PSessionRequest); sending to a user opens the sender's side of the session, so its replies
 * need no accepting; closing a session drops what is queued from that user and the other side
 * learns of it through onP2PSessionConnectFail. Packets queue per receiving user and channel,
 * whichever of the user's networking objects reads them. Data must be in direct buffers, as the
 * real library requires.
 */
public class SteamNetworking extends SteamInterface {

    public enum P2PSend {
        Unreliable,
        UnreliableNoDelay,
        Reliable,
        ReliableWithBuffering
    }

    public enum P2PSessionError {
        None,
        NotRunningApp,
        NoRightsToApp,
        DestinationNotLoggedIn,
        Timeout
    }

    final SteamNetworkingCallback callback;

    public SteamNetworking(SteamNetworkingCallback callback) {
        this.callback = callback;
        InProcessSteam.register(this);
    }

    /** Sends data.remaining() bytes from data.position(); the buffer's position is not moved. */
    public boolean sendP2PPacket(SteamID steamIDRemote, ByteBuffer data, P2PSend sendType, int channel)
            throws SteamException {
        if (!data.isDirect()) {
            throw new SteamException("Direct buffer required!");
        }
        int size = data.remaining();
        boolean reliable = sendType == P2PSend.Reliable || sendType == P2PSend.ReliableWithBuffering;
        if (!steamIDRemote.isValid() || size > (reliable ? InProcessSteam.MAX_RELIABLE_SIZE : InProcessSteam.MAX_UNRELIABLE_SIZE)) {
            return false;
        }
        byte[] bytes = new byte[size];
        int start = data.position();
        for (int i = 0; i < size; i++) {
            bytes[i] = data.get(start + i);
        }
        final long remote = steamIDRemote.handle;
        List<SteamNetworking> toTell = new ArrayList<>();
        boolean unknown;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User sender = InProcessSteam.user(user);
            InProcessSteam.User receiver = InProcessSteam.user(remote);
            unknown = receiver == null;
            if (!unknown) {
                sender.sessions.add(remote);
                InProcessSteam.Packet packet = new InProcessSteam.Packet(user, channel, bytes);
                if (receiver.sessions.contains(user)) {
                    receiver.channel(channel).add(packet);
                } else {
                    receiver.pending.computeIfAbsent(user, peer -> new ArrayList<>()).add(packet);
                    if (receiver.requested.add(user)) {
                        toTell.addAll(receiver.networkings);
                    }
                }
            }
        }
        if (unknown) {
            // No such user is logged in: the session fails, as with a user who is offline.
            postConnectFail(user, remote, P2PSessionError.DestinationNotLoggedIn);
            return true;
        }
        for (SteamNetworking target : toTell) {
            target.postSessionRequest(user);
        }
        return true;
    }

    /** True, with the size of the oldest readable packet in msgSize[0], when one is waiting on the channel. */
    public boolean isP2PPacketAvailable(int channel, int[] msgSize) {
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(user);
            ArrayDeque<InProcessSteam.Packet> queue = owner != null ? owner.inbox.get(channel) : null;
            InProcessSteam.Packet head = queue != null ? queue.peek() : null;
            if (head == null) {
                return false;
            }
            msgSize[0] = head.data.length;
            return true;
        }
    }

    /**
     * Takes the oldest packet of the channel into dest from its position (which is not moved),
     * sets steamIDRemote to the sender and returns the bytes copied; 0 when none is waiting.
     */
    public int readP2PPacket(SteamID steamIDRemote, ByteBuffer dest, int channel) throws SteamException {
        if (!dest.isDirect()) {
            throw new SteamException("Direct buffer required!");
        }
        InProcessSteam.Packet packet;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(user);
            ArrayDeque<InProcessSteam.Packet> queue = owner != null ? owner.inbox.get(channel) : null;
            packet = queue != null ? queue.poll() : null;
        }
        if (packet == null) {
            return 0;
        }
        int count = Math.min(packet.data.length, dest.remaining());
        int start = dest.position();
        for (int i = 0; i < count; i++) {
            dest.put(start + i, packet.data[i]);
        }
        steamIDRemote.handle = packet.from;
        return count;
    }

    /** Opens the session with a user; the packets it sent so far become readable. */
    public boolean acceptP2PSessionWithUser(SteamID steamIDRemote) {
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(user);
            if (owner == null || InProcessSteam.user(steamIDRemote.handle) == null) {
                return false;
            }
            long peer = steamIDRemote.handle;
            owner.sessions.add(peer);
            owner.requested.remove(peer);
            List<InProcessSteam.Packet> waiting = owner.pending.remove(peer);
            if (waiting != null) {
                for (InProcessSteam.Packet packet : waiting) {
                    owner.channel(packet.channel).add(packet);
                }
            }
            return true;
        }
    }

    /** Ends the session with a user; a user who still had a session with this one is told it failed. */
    public boolean closeP2PSessionWithUser(SteamID steamIDRemote) {
        final long peer = steamIDRemote.handle;
        boolean peerHadSession;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(user);
            if (owner == null) {
                return false;
            }
            boolean had = owner.sessions.remove(peer) | owner.requested.contains(peer) | owner.pending.containsKey(peer);
            InProcessSteam.dropPacketsFrom(owner, peer);
            InProcessSteam.User other = InProcessSteam.user(peer);
            peerHadSession = other != null && other.sessions.remove(user);
            if (!had && !peerHadSession) {
                return false;
            }
        }
        if (peerHadSession) {
            postConnectFail(peer, user, P2PSessionError.Timeout);
        }
        return true;
    }

    void postSessionRequest(long peer) {
        final SteamID remote = new SteamID(peer);
        InProcessSteam.post(this, () -> callback.onP2PSessionRequest(remote));
    }

    /** Tells every networking object of one user that its session with another failed. */
    private static void postConnectFail(long userId, long peer, P2PSessionError error) {
        List<SteamNetworking> targets;
        synchronized (InProcessSteam.LOCK) {
            InProcessSteam.User owner = InProcessSteam.user(userId);
            if (owner == null) {
                return;
            }
            targets = new ArrayList<>(owner.networkings);
        }
        final SteamID remote = new SteamID(peer);
        for (SteamNetworking target : targets) {
            InProcessSteam.post(target, () -> target.callback.onP2PSessionConnectFail(remote, error));
        }
    }
}
