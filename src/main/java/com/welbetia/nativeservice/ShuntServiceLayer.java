/*
 * Joins three ShuntProtocolConnections to one host on separate control, message and stream ports,
 * and answers the AccountState calls around them. start() and stop() just connect and disconnect
 * all three. The identity, connection and connected observables keep the values set at
 * construction, since no method here updates them. The network type is reported as UNKNOWN,
 * metered as false, and the lifecycle hooks do nothing.
 */
package com.welbetia.nativeservice;

import com.zennonix.app.AppLogger;
import com.welbetia.async.Result;
import com.welbetia.util.ObservableValue;

/**
 * A simple implementation of AccountState.
 *
 * This implementation contains only the three basic AdApiClient clients used to communicate with a
 * local server.
 */
public final class ShuntServiceLayer implements AccountState {

    private final ShuntProtocolConnection controlConnection;
    private final ShuntProtocolConnection messageConnection;
    private final ShuntProtocolConnection streamConnection;

    /**
     * The initial values stay as they are; nothing in this class sets them.
     */
    private final Result<IdentityState> stateObservable = new ObservableValue<>(new IdentityState());
    private final Result<ConnectionState> statusObservable = new ObservableValue<>(new ConnectionState());
    private final Result<Boolean> connectedObservable = new ObservableValue<>(false);

    /**
     * Only builds the connections; nothing is opened until start().
     */
    public ShuntServiceLayer(String host, int messagePort, int streamsPort, int controlPort) {
        controlConnection = new ShuntProtocolConnection(host, controlPort);
        messageConnection = new ShuntProtocolConnection(host, messagePort);
        streamConnection = new ShuntProtocolConnection(host, streamsPort);
    }

    @Override
    public final void start() {
        AppLogger.logDebug("ShuntServiceLayer start");

        // Each connect() returns before its socket opens, so the three connections come up
        // independently and in no fixed order.
        controlConnection.connect();
        messageConnection.connect();
        streamConnection.connect();
    }

    @Override
    public final void stop() {
        AppLogger.logDebug("ShuntServiceLayer stop");

        // disconnect() only signals each connection's threads and does not wait, so stop() returns
        // before the sockets close.
        messageConnection.disconnect();
        controlConnection.disconnect();
        streamConnection.disconnect();
    }

    @Override
    public final AdApiClient getControlConnection() {
        return controlConnection;
    }

    /**
     * onDestroy, reset and refresh do nothing here; shutdown goes through stop().
     */
    @Override
    public final void onDestroy() {
    }

    @Override
    public final void reset() {
    }

    @Override
    public final AdApiClient getStreamConnection() {
        return streamConnection;
    }

    @Override
    public final AdApiClient getMessageConnection() {
        return messageConnection;
    }


    @Override
    public final Result<IdentityState> getAuthStateProvider() {
        return stateObservable;
    }

    @Override
    public final Result<ConnectionState> getConnectionStateProvider() {
        return statusObservable;
    }

    @Override
    public final AccountStatus getNetworkType() {
        // Fixed answer: this layer has no way to detect the network type.
        return AccountStatus.UNKNOWN;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final boolean isMetered() {
        return false;
    }

    @Override
    public final Result<Boolean> getConnectedObservable() {
        return connectedObservable;
    }
}
