package com.welbetia.nativeservice;

import com.garrobex.ids.IDS;
import com.garrobex.ids.UserAuthState;
import com.rim.bbm.BbmCoreService;
import com.rim.bbm.BbmCoreService.MessageType;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.ObservableValue;
import com.zennonix.ap.PlatformIds;
import com.zennonix.app.Alaska;
import com.zennonix.app.IdsErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.EnumMap;

/**
 * A service layer that needs no platform: the core runs in this process and its channels are up as
 * soon as it is ready. The account's authorization and identity come from the sign-in library and
 * PlatformIds, as with the native layer. Messages from the core reach the listeners on the main
 * thread, as with the native layer.
 */
public final class MockServiceLayer implements AccountState {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final MainThreadScheduler scheduler = HandlerExecutor.getInstance();
    private final ObservableValue<ServiceStatus> status = new ObservableValue<ServiceStatus>(ServiceStatus.DISCONNECTED);
    /** What the sign-in library says of the user, read again whenever PlatformIds reports. */
    private final Loader<UserAuthState.AuthState> authStateSource = new Loader<UserAuthState.AuthState>() {
        @Override
        protected UserAuthState.AuthState compute() {
            return IDS.getCurrentAuthState();
        }
    };
    /** The identity PlatformIds holds (no PIN when pinless), or its error. */
    private final Loader<IdentityState> identity = new Loader<IdentityState>() {
        @Override
        protected IdentityState compute() {
            IdsErrorCode errorCode = IdsErrorCode.fromCode(PlatformIds.getPlatformIdsErrorState().ids_error);
            if (IdsErrorCode.NoError != errorCode) {
                return new IdentityState(errorCode);
            }
            return new IdentityState(PlatformIds.getBbidPropertiesState(), PlatformIds.getBbmTokenState(),
                    Alaska.getMainModel().isPinless() ? null : PlatformIds.getPinState());
        }
    };
    private final PlatformIds.IDSDelegate idsDelegate = new PlatformIds.IDSDelegate() {
        @Override
        public void pinUpdated(PlatformIds.PinState pinState) {
            identityChanged();
        }

        @Override
        public void onIdsErrorStateChange() {
            identityChanged();
        }

        @Override
        public void bbidPropertiesUpdated(PlatformIds.BbidPropertiesState bbidPropertiesState) {
            identityChanged();
        }

        @Override
        public void bbmTokenUpdated(PlatformIds.BbmTokenState bbmTokenState) {
            identityChanged();
        }
    };
    private final ObservableValue<ConnectionState> connection =
            new ObservableValue<ConnectionState>(new ConnectionState(ConnectionStatus.CONNECTED, 0, 0));
    private final ObservableValue<Boolean> fatalError = new ObservableValue<Boolean>(false);
    private final EnumMap<MessageType, Broker> brokers = new EnumMap<MessageType, Broker>(MessageType.class);
    private BbmCoreService core;

    private final class Broker implements AdApiClient {
        final ListenerRegistry listeners = new ListenerRegistry();
        final MessageType type;

        Broker(MessageType type) {
            this.type = type;
        }

        @Override
        public void addListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public ServiceStatus getStatus() {
            return status.get();
        }

        /**
         * Messages sent before start() or after stop() are dropped, as the core is not running.
         */
        @Override
        public void sendMessage(ServiceMessage message) {
            BbmCoreService running = core;
            if (running != null) {
                running.msgToService(type, message.toString().getBytes(UTF8));
            }
        }
    }

    private final BbmCoreService.Callbacks callbacks = new BbmCoreService.Callbacks() {
        @Override
        public void serviceStopped(final boolean fatal) {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    status.set(ServiceStatus.DISCONNECTED);
                    if (fatal) {
                        core = null;
                        fatalError.set(true);
                    }
                }
            });
        }

        @Override
        public void msgFromService(final MessageType messageType, byte[] buffer) {
            final ServiceMessage message;
            try {
                message = new ServiceMessage(new JSONObject(new String(buffer, UTF8)));
            } catch (JSONException e) {
                return;
            }
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    Broker broker = brokers.get(messageType);
                    if (broker != null) {
                        broker.listeners.dispatch(message);
                    }
                }
            });
        }

        @Override
        public void serviceReady() {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    status.set(ServiceStatus.CONNECTED);
                    // As the native layer does once the core is up: the app reads its settings.
                    com.zennonix.app.Alaska.refreshSettings();
                }
            });
        }
    };

    private void identityChanged() {
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                authStateSource.refresh();
                identity.refresh();
            }
        });
    }

    public MockServiceLayer() {
        for (MessageType type : MessageType.values()) {
            brokers.put(type, new Broker(type));
        }
        // As the native layer does when it is made: the sample pictures for the avatar are copied
        // from the assets into the files dir, where the sample pictures screen lists them.
        android.content.Context context = Alaska.getInstance();
        java.io.File avatars = new java.io.File(context.getFilesDir(), "default_avatars");
        avatars.mkdirs();
        try {
            for (String name : context.getAssets().list("default_avatars")) {
                try (java.io.InputStream in = context.getAssets().open("default_avatars/" + name);
                     java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(avatars, name))) {
                    com.welbetia.util.StreamUtils.copy(in, out);
                }
            }
        } catch (java.io.IOException e) {
            com.zennonix.app.AppLogger.logError(e, "Error while copying the default_avatars assets");
        }
    }

    @Override
    public void start() {
        if (core != null) {
            return;
        }
        status.set(ServiceStatus.CONNECTING);
        PlatformIds.start(idsDelegate, "production", false);
        core = new BbmCoreService(null, callbacks, "", new BbmCoreService.Options());
        core.startService();
        // As the native layer does: the media call service reports the calls to the call manager.
        com.rim.bbm.BbmMediaCallService.getInstance().start(com.welbetia.call.CallManager.getCallback(com.zennonix.app.Alaska.getInstance()), "", null);
    }

    @Override
    public void stop() {
        if (core == null) {
            return;
        }
        core.stopService();
        core = null;
    }

    @Override
    public Result<Boolean> getFatalErrorState() {
        return fatalError;
    }

    /**
     * Clears the fatal error and starts the core, as the native layer does.
     */
    @Override
    public void resetFatalError() {
        fatalError.set(false);
        start();
    }

    @Override
    public AdApiClient getCoreBroker() {
        return brokers.get(MessageType.Core);
    }

    @Override
    public AdApiClient getGroupsBroker() {
        return brokers.get(MessageType.Groups);
    }

    @Override
    public AdApiClient getAdsBroker() {
        return brokers.get(MessageType.Ads);
    }

    @Override
    public boolean isPlatformStarted() {
        return core != null;
    }

    @Override
    public Result<IdentityState> getAuthStateProvider() {
        return identity;
    }

    @Override
    public AccountStatus getAuthorizationState() {
        switch (authStateSource.get()) {
            case AUTHENTICATED:
                return AccountStatus.AUTHORIZED;
            case NO_USER_ACC:
                return AccountStatus.NO_USER_ACCOUNT;
            default:
                return AccountStatus.NOT_AUTHORIZED;
        }
    }

    @Override
    public Result<ConnectionState> getConnectionStateProvider() {
        return connection;
    }
}
