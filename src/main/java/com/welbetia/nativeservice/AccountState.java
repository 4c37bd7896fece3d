package com.welbetia.nativeservice;

import com.welbetia.async.Result;
import com.zennonix.ap.PlatformIds;
import com.zennonix.app.IdsErrorCode;

/**
 * The service layer: starts and stops the service and hands out its message channels and the
 * states of the account's identity and of the connection.
 *
 * The native layer offers one broker per message type; the shunt layer, which talks to a local
 * server, offers three plain connections. What one layer does not offer answers with its default
 * below.
 */
public interface AccountState {

    /**
     * Whether the user is allowed on the service.
     */
    enum AccountStatus {
        AUTHORIZED,
        NOT_AUTHORIZED,
        NO_USER_ACCOUNT,
        UNKNOWN,
        PENDING
    }

    /**
     * How far the platform connection is up.
     */
    enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN
    }

    /**
     * The platform connection: its level and the platform's own status and reason codes.
     */
    class ConnectionState {
        public final ConnectionStatus state;
        public final int status;
        public final int reason;

        /**
         * Before the platform has said anything: unknown, with no failure reason.
         */
        public ConnectionState() {
            this(ConnectionStatus.UNKNOWN, 1, 0);
        }

        public ConnectionState(ConnectionStatus state, int status, int reason) {
            this.state = state;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ConnectionState)) {
                return false;
            }
            ConnectionState other = (ConnectionState) o;
            return state == other.state && status == other.status && reason == other.reason;
        }

        @Override
        public int hashCode() {
            return (state.hashCode() * 31 + status) * 31 + reason;
        }

        @Override
        public String toString() {
            return "ConnectionState{" + state + ", status=" + status + ", reason=" + reason + "}";
        }
    }

    /**
     * The device's connection as the app last heard it from the service; unknown until then.
     */
    final class DeviceState extends ConnectionState {
        public DeviceState() {
            super();
        }

        public DeviceState(ConnectionState state) {
            super(state.state, state.status, state.reason);
        }
    }

    /**
     * The account's identity as the sign-in service reports it: its ids, token and PIN, or the
     * error that prevents reading them.
     */
    final class IdentityState {
        public final String ecoId;
        public final String bbid;
        public final String username;
        public final String firstName;
        public final String lastName;
        public final String token;
        public final String pin;
        public final IdsErrorCode errorCode;
        /**
         * True once the sign-in service has answered (with or without credentials).
         */
        public final boolean synced;
        /**
         * True when the sign-in service asks for the user properties to be read again.
         */
        public final boolean resetNeeded;
        /**
         * The account's email address: its username when that is one, else empty.
         */
        public final String emailAddress;
        /**
         * True when the identity was built without a PIN state (pinless mode).
         */
        private final boolean pinless;

        /**
         * Nothing known yet.
         */
        public IdentityState() {
            this.ecoId = "";
            this.bbid = "";
            this.username = "";
            this.firstName = "";
            this.lastName = "";
            this.token = "";
            this.pin = "";
            this.errorCode = IdsErrorCode.NoError;
            this.pinless = false;
            this.synced = false;
            this.resetNeeded = false;
            this.emailAddress = "";
        }

        /**
         * The sign-in service answered with an error: no credentials.
         */
        public IdentityState(IdsErrorCode errorCode) {
            this.ecoId = "";
            this.bbid = "";
            this.username = "";
            this.firstName = "";
            this.lastName = "";
            this.token = "";
            this.pin = "";
            this.errorCode = errorCode;
            this.pinless = false;
            this.synced = true;
            this.resetNeeded = false;
            this.emailAddress = "";
        }

        /**
         * The PIN state is null in pinless mode: the PIN is then empty.
         */
        public IdentityState(PlatformIds.BbidPropertiesState properties, PlatformIds.BbmTokenState token, PlatformIds.PinState pin) {
            this.ecoId = nonNull(properties.ecoId);
            this.bbid = nonNull(properties.bbid);
            this.username = nonNull(properties.username);
            this.firstName = nonNull(properties.firstName);
            this.lastName = nonNull(properties.lastName);
            this.token = nonNull(token.token);
            this.pin = pin == null ? "" : nonNull(pin.pin);
            this.pinless = pin == null;
            this.errorCode = IdsErrorCode.NoError;
            this.synced = properties.synced && token.synced && (pin == null || pin.synced);
            this.resetNeeded = properties.resetNeeded;
            this.emailAddress = this.username.contains("@") ? this.username : "";
        }

        private static String nonNull(String value) {
            return value == null ? "" : value;
        }

        /**
         * Whether the sign-in service answered with the account's credentials and no error.
         */
        public boolean isValid() {
            return synced && errorCode == IdsErrorCode.NoError && hasCredentials();
        }

        /**
         * An ecoId and a token, and a PIN unless pinless, are all there.
         */
        public boolean hasCredentials() {
            return !ecoId.isEmpty() && !token.isEmpty() && (pinless || !pin.isEmpty());
        }

        /**
         * Whether the credentials the core is told about (ecoId, token, PIN) differ from other's.
         */
        public boolean differsFrom(IdentityState other) {
            return other == null || !ecoId.equals(other.ecoId) || !token.equals(other.token) || !pin.equals(other.pin);
        }

        /**
         * The sign-in service answered without error and the user is known.
         */
        public boolean isAvailable() {
            return synced && errorCode == IdsErrorCode.NoError && !ecoId.isEmpty();
        }

        public boolean isSignedIn() {
            return isAvailable() && !token.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IdentityState)) {
                return false;
            }
            IdentityState other = (IdentityState) o;
            return !differsFrom(other) && bbid.equals(other.bbid) && username.equals(other.username)
                    && firstName.equals(other.firstName) && lastName.equals(other.lastName)
                    && errorCode == other.errorCode && synced == other.synced && resetNeeded == other.resetNeeded;
        }

        @Override
        public int hashCode() {
            return ((ecoId.hashCode() * 31 + token.hashCode()) * 31 + pin.hashCode()) * 31 + errorCode.hashCode();
        }

        /**
         * The token is never written out, only whether there is one.
         */
        @Override
        public String toString() {
            return "IdentityState{ecoId=" + ecoId + ", token=" + (token.isEmpty() ? "empty" : "set")
                    + ", pin=" + pin + ", error=" + errorCode + ", synced=" + synced + "}";
        }
    }

    void start();

    void stop();

    // ---- the native layer ----

    default void refreshIdentity() {
    }

    default void clearIdentity() {
    }

    /**
     * True while a fatal error keeps the service from running.
     */
    default Result<Boolean> getFatalErrorState() {
        return null;
    }

    default void resetFatalError() {
    }

    default AdApiClient getCoreBroker() {
        return null;
    }

    default AdApiClient getGroupsBroker() {
        return null;
    }

    default AdApiClient getAdsBroker() {
        return null;
    }

    default boolean isPlatformStarted() {
        return false;
    }

    default Result<IdentityState> getAuthStateProvider() {
        return null;
    }

    default AccountStatus getAuthorizationState() {
        return AccountStatus.UNKNOWN;
    }

    default Result<ConnectionState> getConnectionStateProvider() {
        return null;
    }

    /**
     * True once the core's channel is up.
     */
    default boolean isReady() {
        AdApiClient core = getCoreBroker();
        return core != null && core.getStatus() == ServiceStatus.CONNECTED;
    }

    // ---- the shunt layer ----

    default AdApiClient getControlConnection() {
        return null;
    }

    default AdApiClient getMessageConnection() {
        return null;
    }

    default AdApiClient getStreamConnection() {
        return null;
    }

    default void onDestroy() {
    }

    default void reset() {
    }

    default AccountStatus getNetworkType() {
        return AccountStatus.UNKNOWN;
    }

    default void refresh() {
    }

    default boolean isMetered() {
        return false;
    }

    default Result<Boolean> getConnectedObservable() {
        return null;
    }

    // ---- content hashes (BbmService keeps the latest of each) ----

    /**
     * The hash of the groups content the layer holds; null when the layer keeps none.
     */
    default String getGroupsHash() {
        return null;
    }

    default String getSetupHash() {
        return null;
    }

    default String getContactsHash() {
        return null;
    }
}
