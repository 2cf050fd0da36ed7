package com.esotericsoftware.kryonet;

/**
 * What a LAN host tells the players who look for games: read by {@link CgsServerDiscoveryHandler}
 * each time a discovery packet arrives, so the answer always carries the current values.
 */
public interface DiscoveryInfoProvider {

    String getHostName();

    int getMaxPlayers();

    int getPlayerCount();

    String getScenarioPath();
}
