// Stand-in for steamworks4j 1.9.0 (com.codedisaster.steamworks): the real library needs the Steam client and its native libraries, which these machines lack. This class keeps, in one process, what Steam's client and servers would.
package com.codedisaster.steamworks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-process "Steam": logged-in users, lobbies, each user's P2P packet queues and the
 * callbacks waiting for {@link SteamAPI#runCallbacks()}. Several users may live in one process
 * (one per game instance); every interface object belongs to the user that was current when it was
 * created, and callbacks run with their owner as the current user. All state is guarded by LOCK;
 * callbacks run outside it.
 */
final class InProcessSteam {

    static final Object LOCK = new Object();

    /** Individual account in the public universe: the first one is 76561197960265729. */
    private static final long USER_BASE = 0x0110000100000000L;
    /** Chat account flagged as a matchmaking lobby. */
    private static final long LOBBY_BASE = 0x0186000000000000L;

    /** Steam's size limits for one P2P message. */
    static final int MAX_UNRELIABLE_SIZE = 1200;
    static final int MAX_RELIABLE_SIZE = 1024 * 1024;
    /** Steam lobbies hold at most 250 members. */
    static final int MAX_LOBBY_MEMBERS = 250;

    static final class Packet {
        final long from;
        final int channel;
        final byte[] data;

        Packet(long from, int channel, byte[] data) {
            this.from = from;
            this.channel = channel;
            this.data = data;
        }
    }

    static final class User {
        final long id;
        final List<SteamMatchmaking> matchmakings = new ArrayList<>();
        final List<SteamNetworking> networkings = new ArrayList<>();
        /** Readable packets per channel, oldest first. */
        final Map<Integer, ArrayDeque<Packet>> inbox = new HashMap<>();
        /** Peers this user has a P2P session with: it accepted them or sent to them first. */
        final Set<Long> sessions = new HashSet<>();
        /** Packets from peers whose session request is not accepted yet. */
        final Map<Long, List<Packet>> pending = new LinkedHashMap<>();
        /** Peers whose session request was announced and is still open. */
        final Set<Long> requested = new LinkedHashSet<>();

        User(long id) {
            this.id = id;
        }

        ArrayDeque<Packet> channel(int channel) {
            return inbox.computeIfAbsent(channel, c -> new ArrayDeque<>());
        }
    }

    static final class Lobby {
        final long id;
        final SteamMatchmaking.LobbyType type;
        final int memberLimit;
        final Set<Long> members = new LinkedHashSet<>();
        final Map<String, String> data = new HashMap<>();
        long owner;

        Lobby(long id, long owner, SteamMatchmaking.LobbyType type, int memberLimit) {
            this.id = id;
            this.owner = owner;
            this.type = type;
            this.memberLimit = memberLimit;
            members.add(owner);
        }
    }

    private static final class Delivery {
        final SteamInterface target;
        final Runnable callback;

        Delivery(SteamInterface target, Runnable callback) {
            this.target = target;
            this.callback = callback;
        }
    }

    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<Long, Lobby> lobbies = new LinkedHashMap<>();
    private static final ArrayDeque<Delivery> callbacks = new ArrayDeque<>();
    private static long userCount;
    private static long lobbyCount;
    private static long callCount;
    private static long currentUser;

    private InProcessSteam() {
    }

    static SteamID createUser() {
        synchronized (LOCK) {
            long id = USER_BASE + (++userCount);
            users.put(id, new User(id));
            if (currentUser == 0L) {
                currentUser = id;
            }
            return new SteamID(id);
        }
    }

    /** The current user, logging one in first if there is none yet. */
    static long currentUser() {
        synchronized (LOCK) {
            if (currentUser == 0L || !users.containsKey(currentUser)) {
                currentUser = 0L;
                currentUser = createUser().handle;
            }
            return currentUser;
        }
    }

    static void setCurrentUser(long id) {
        synchronized (LOCK) {
            if (!users.containsKey(id)) {
                throw new IllegalArgumentException("Not a logged-in user: " + Long.toHexString(id));
            }
            currentUser = id;
        }
    }

    static User user(long id) {
        return users.get(id);
    }

    static long newLobbyId() {
        return LOBBY_BASE + (++lobbyCount);
    }

    static SteamAPICall newCall() {
        synchronized (LOCK) {
            return new SteamAPICall(++callCount);
        }
    }

    /** Queues a callback for the target interface; it runs at the next runCallbacks. */
    static void post(SteamInterface target, Runnable callback) {
        synchronized (LOCK) {
            callbacks.add(new Delivery(target, callback));
        }
    }

    static void register(SteamInterface target) {
        synchronized (LOCK) {
            User owner = users.get(target.user);
            if (target instanceof SteamMatchmaking) {
                owner.matchmakings.add((SteamMatchmaking) target);
            } else if (target instanceof SteamNetworking) {
                SteamNetworking networking = (SteamNetworking) target;
                owner.networkings.add(networking);
                // Session requests that arrived while no networking object listened.
                for (long peer : owner.requested) {
                    networking.postSessionRequest(peer);
                }
            }
        }
    }

    static void unregister(SteamInterface target) {
        synchronized (LOCK) {
            User owner = users.get(target.user);
            if (owner != null) {
                owner.matchmakings.remove(target);
                owner.networkings.remove(target);
            }
        }
    }

    /**
     * Runs the callbacks queued so far, each with its interface's owner as the current user.
     * Callbacks queued while these run wait for the next call, as with one Steam pump per frame.
     */
    static void runCallbacks() {
        List<Delivery> batch;
        synchronized (LOCK) {
            batch = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Delivery delivery : batch) {
            if (delivery.target.disposed) {
                continue;
            }
            long previous;
            synchronized (LOCK) {
                previous = currentUser;
                currentUser = delivery.target.user;
            }
            try {
                delivery.callback.run();
            } catch (RuntimeException e) {
                System.err.println("[steamworks stand-in] callback failed: " + e);
                e.printStackTrace();
            } finally {
                synchronized (LOCK) {
                    if (users.containsKey(previous)) {
                        currentUser = previous;
                    }
                }
            }
        }
    }

    /** Forgets every user, lobby, packet and queued callback. */
    static void reset() {
        synchronized (LOCK) {
            users.clear();
            lobbies.clear();
            callbacks.clear();
            currentUser = 0L;
        }
    }

    /** Drops what a user still holds from a peer: readable, pending and announced packets. */
    static void dropPacketsFrom(User user, long peer) {
        user.pending.remove(peer);
        user.requested.remove(peer);
        for (ArrayDeque<Packet> queue : user.inbox.values()) {
            for (Iterator<Packet> it = queue.iterator(); it.hasNext(); ) {
                if (it.next().from == peer) {
                    it.remove();
                }
            }
        }
    }
}
