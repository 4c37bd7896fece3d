// Stand-in for the platform's identity library (the sign-in service), a native component that is not part of this
// source tree. It holds the identity states in memory and reports them to the registered delegate;
// nothing is signed in until the sign-in library (com.garrobex.ids) says the user is: then the
// identity is the library's app token and the account's properties (uid as ecoId, username), and
// the device PIN is made from the uid.
package com.zennonix.ap;

import com.garrobex.ids.IDS;
import com.garrobex.ids.RequestId;
import com.garrobex.ids.UserAuthState;

public final class PlatformIds {

    public static final class PlatformIdsErrorState {
        public int ids_error = 0;
    }

    public static final class BbidPropertiesState {
        public String ecoId = "";
        public String bbid = "";
        public String username = "";
        public String firstName = "";
        public String lastName = "";
        public boolean synced = false;
        public boolean resetNeeded = false;
    }

    public static final class BbmTokenState {
        public String token = "";
        public boolean synced = false;
    }

    public static final class PinState {
        public String pin = "";
        public boolean synced = false;
    }

    public interface IDSDelegate {
        void pinUpdated(PinState pinState);

        void onIdsErrorStateChange();

        void bbidPropertiesUpdated(BbidPropertiesState bbidPropertiesState);

        void bbmTokenUpdated(BbmTokenState bbmTokenState);
    }

    private static final PlatformIds instance = new PlatformIds();
    private static IDSDelegate delegate;
    private static PlatformIdsErrorState errorState = new PlatformIdsErrorState();
    private static BbidPropertiesState propertiesState = new BbidPropertiesState();
    private static BbmTokenState tokenState = new BbmTokenState();
    private static PinState pinState = new PinState();

    private PlatformIds() {
    }

    public static PlatformIds getInstance() {
        return instance;
    }

    private static boolean listening;

    /**
     * Starts with no identity and reads it from the sign-in library, now and whenever its state
     * changes.
     */
    public static synchronized void start(IDSDelegate idsDelegate, String environment, boolean managedDevice) {
        delegate = idsDelegate;
        if (!listening) {
            listening = true;
            IDS.ids_register_notifier(null, "platform_ids", 0, 0, null, (type, info, notification) -> readIdentity());
        }
        readIdentity();
    }

    /**
     * A signed-in user's app token and properties, fetched through the sign-in library; a user
     * signed out has none. Either is reported to the delegate.
     */
    private static void readIdentity() {
        clearIdentity();
        if (IDS.getCurrentAuthState() != UserAuthState.AuthState.AUTHENTICATED) {
            return;
        }
        IDS.ids_get_token(null, "BBIDAuthN_1", "urn:bbid:v1:bbmalaska", (id, token, params) -> IDS.ids_get_properties(null,
                new String[] {"urn:bbid:uid", "urn:bbid:username"}, (id2, properties) -> {
                    BbidPropertiesState p = new BbidPropertiesState();
                    p.ecoId = properties[0].value;
                    p.bbid = properties[1].value;
                    p.username = properties[1].value;
                    p.synced = true;
                    BbmTokenState t = new BbmTokenState();
                    t.token = token;
                    t.synced = true;
                    PinState pin = new PinState();
                    pin.pin = String.format("%08X", p.ecoId.hashCode());
                    pin.synced = true;
                    synchronized (PlatformIds.class) {
                        propertiesState = p;
                        tokenState = t;
                        pinState = pin;
                    }
                    IDSDelegate d = delegate;
                    if (d != null) {
                        d.bbidPropertiesUpdated(p);
                        d.bbmTokenUpdated(t);
                        d.pinUpdated(pin);
                    }
                }, (id2, result, info) -> { }, new RequestId()), (id, result, info) -> { }, new RequestId());
    }

    public static synchronized void stop() {
        delegate = null;
    }

    /**
     * Reports the current properties to the delegate again.
     */
    public static void refreshProperties() {
        IDSDelegate d = delegate;
        if (d != null) {
            d.bbidPropertiesUpdated(propertiesState);
        }
    }

    public static void clearIdentity() {
        synchronized (PlatformIds.class) {
            propertiesState = new BbidPropertiesState();
            tokenState = new BbmTokenState();
            pinState = new PinState();
        }
        IDSDelegate d = delegate;
        if (d != null) {
            d.bbidPropertiesUpdated(propertiesState);
            d.bbmTokenUpdated(tokenState);
            d.pinUpdated(pinState);
        }
    }

    public static synchronized PlatformIdsErrorState getPlatformIdsErrorState() {
        return errorState;
    }

    public static synchronized BbidPropertiesState getBbidPropertiesState() {
        return propertiesState;
    }

    public static synchronized BbmTokenState getBbmTokenState() {
        return tokenState;
    }

    public static synchronized PinState getPinState() {
        return pinState;
    }
}
