package com.welbetia.nativeservice;

import com.rim.bbm.BbmCoreService;
import com.rim.bbm.BbmCoreService.MessageType;
import com.welbetia.async.Result;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.ObservableValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.EnumMap;

/**
 * A service layer that needs no platform: the core runs in this process, its channels are up as
 * soon as it is ready, and the account counts as authorized. Messages from the core reach the
 * listeners on the main thread, as with the native layer.
 */
public final class MockServiceLayer implements AccountState {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final MainThreadScheduler scheduler = HandlerExecutor.getInstance();
    private final ObservableValue<ServiceStatus> status = new ObservableValue<ServiceStatus>(ServiceStatus.DISCONNECTED);
    private final ObservableValue<IdentityState> identity = new ObservableValue<IdentityState>(new IdentityState());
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
        public void serviceStopped(boolean fatal) {
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    status.set(ServiceStatus.DISCONNECTED);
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

    public MockServiceLayer() {
        for (MessageType type : MessageType.values()) {
            brokers.put(type, new Broker(type));
        }
    }

    @Override
    public void start() {
        if (core != null) {
            return;
        }
        status.set(ServiceStatus.CONNECTING);
        core = new BbmCoreService(null, callbacks, "", new BbmCoreService.Options());
        core.startService();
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
        return AccountStatus.AUTHORIZED;
    }

    @Override
    public Result<ConnectionState> getConnectionStateProvider() {
        return connection;
    }
}
