// Stand-in for the platform's identity library (the sign-in service), a native component that is
// not part of this source tree. It holds the identity states in memory and reports them to the
// registered delegate; nothing is signed in until a state is set.
package com.zennonix.ap;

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

    public static synchronized void start(IDSDelegate idsDelegate, String environment, boolean managedDevice) {
        delegate = idsDelegate;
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
