/*
 * Runs the native core service, the platform and identity libraries and the media-call service,
 * and passes messages between them and the rest of the app. The constructor sets first-run
 * preferences and copies config assets into the home directory. Services are created lazily by
 * ensureServicesInitialized, which start, stop and each broker's sendMessage go through. Outgoing
 * messages leave through one MessageBroker per MessageType; incoming bytes are queued by the core
 * callbacks, decoded on one decoder thread (which also reassembles base64 streams split into
 * chunks) and posted to the scheduler for dispatch to that type's listeners. An unrequested core
 * shutdown or a failed start schedules a restart with growing backoff, a fatal error blocks every
 * start until reset, and a requested stop ends the process once the core reports it has stopped.
 */
package com.welbetia.nativeservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zennonix.ap.Platform;
import com.zennonix.ap.PlatformIds;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.IdsErrorCode;
import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.call.CallManager;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.ByteDecoder;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.UiUtils;
import com.welbetia.util.security.SecureStorageProvider;
import com.garrobex.ids.IDS;
import com.garrobex.ids.INotificationCallback;
import com.garrobex.ids.UserAuthState;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.rim.bbm.BbmCoreService;
import com.rim.bbm.BbmCoreService.MessageType;
import com.rim.bbm.BbmMediaCallService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeServiceLayer implements AccountState {
    /**
     * Passed to Platform.start, SecureStorageProvider and the core service, and used for event
     * tracking on service start.
     */
    private final Context context;
    
    // scheduling queue for UI work
    private final MainThreadScheduler scheduler;
    
    /**
     * Root for the copied config files, logs, certs and avatars; resolvePath, createDirectory,
     * copyAssetFile and deleteFile all build their paths by appending a relative name to it.
     */
    private final File homeDirectory;

    /**
     * Source of the bundled files that setupFiles copies into homeDirectory.
     */
    private final AssetManager assetManager;
    
    /**
     * The four holders stay absent until ensureServicesInitialized fills them, and nothing shown
     * clears them again, so each service object is created at most once per instance.
     */
    private Optional<BbmCoreService> bbmCoreHolder = Optional.absent();
    private Optional<Platform> platformHolder = Optional.absent();
    private Optional<PlatformIds> platformIdsHolder = Optional.absent();
    private Optional<BbmMediaCallService> mediaCallHolder = Optional.absent();
    
    /**
     * Static, so the started flags are shared by every instance in the process; a second instance
     * sees the platform as started and skips Platform.start.
     */
    private static boolean platformStarted = false;
    private static boolean mediaCallStarted = false;
    
    /**
     * Set by start() once the core accepts a start or answers an empty probe message, and cleared
     * on the scheduler when the core reports it stopped; stop() does nothing while it is false.
     */
    private boolean serviceStarted = false;
    
    /**
     * Set only by stop() and never cleared in this class, so after a stop request start() refuses
     * to run and the decoder loop ends; the process is killed once the core confirms the stop.
     */
    private boolean serviceStopping = false;
    
    // causes serviceLayer to not even try to restart while a scheduled restart exists
    private boolean restartScheduled = false;
    
    // true when and onlyWhen there is a fatal error preventing the app from running
    private ObservableValue<Boolean> fatalErrorState = new ObservableValue<Boolean>(false);
    
    /**
     * Backoff timer for service restarts.
     */
    private static long backoffMs = 100;
    private static long lastRestartDelay = -1;
    
    /**
     * Invoked after the backoff timer has expired
     */
    private final Runnable restartRunnable = new Runnable() {
        
        @Override
        public void run() {
            // Cleared before start() so that the restartScheduled guard inside start() lets this
            // attempt through.
            restartScheduled = false;
            AppLogger.logServiceInfo("Restarting NativeServiceLayer");
            start();
        }
    };
    
    /**
     * Increases the delay before the next service restart ten-fold, capped at 5 minutes.
     * 
     * @return The delay in ms before restarting the service.
     */
    private static long nextRestartBackoff() {
        // Each call multiplies the shared delay by ten before returning it, so from the reset
        // value of 100 the delays run 1000, 10000, 100000 ms and then 300000 ms (1000000 capped)
        // for every later failure, until a successful start() puts 100 back.
        backoffMs *= 10;
        if (backoffMs > 5 * 60000) {
            backoffMs = 5 * 60000;
        }

        AppLogger.logServiceInfo("Service layer restart backoff now %d ms", backoffMs);
        return backoffMs;
    }
    
    /**
     * False until the first serviceReady, so the first connection does no resync and every later
     * reconnection does.
     */
    private boolean resyncNeeded = false;
    
    /**
     * One broker per MessageType, filled by registerBroker in the constructor for Core, Groups and
     * Ads; incoming messages of any other type are dropped with a warning.
     */
    private final EnumMap<MessageType, MessageBroker> brokers = new EnumMap<MessageType, NativeServiceLayer.MessageBroker>(MessageType.class);
    /**
     * Per-type state for reassembling chunked stream messages; used only by the decoder thread
     * after the constructor fills it.
     */
    private final EnumMap<MessageType, ByteStreamScanner> chunkAssemblers = new EnumMap<MessageType, ByteStreamScanner>(MessageType.class);
    
    /**
     * Moves through CONNECTING in start(), CONNECTED on serviceReady, FAILED when start fails and
     * DISCONNECTED when the core stops; each broker's getStatus reads it.
     */
    private final ObservableValue<ServiceStatus> serviceStatus = new ObservableValue<ServiceStatus>(ServiceStatus.DISCONNECTED);
    
    /**
     * Unbounded, so put() in msgFromService does not wait for the decoder; the decoder thread
     * blocks in take() until a message arrives.
     */
    private final LinkedBlockingQueue<QueuedMessage> messageQueue = new LinkedBlockingQueue<QueuedMessage>(); 
    
    /**
     * Pairs the raw bytes from the core with their MessageType so the decoder can pick the chunk
     * assembler and the broker.
     */
    private static final class QueuedMessage {
        final MessageType messageType;
        final byte[] payload;
        public QueuedMessage(MessageType msgtype, byte[] payload) {
            this.messageType = msgtype;
            this.payload = payload;
        }
    }
    
    /**
     * Callbacks given to the core service when it is created; serviceStopped and serviceReady move
     * their state changes onto the scheduler, while msgFromService only enqueues.
     */
    private final BbmCoreService.Callbacks bbmCoreCallbacks = new BbmCoreService.Callbacks() {
        @Override
        public void serviceStopped(boolean fatal) {
            // The earlier fatal state is read before this report is handled, so a non-fatal stop
            // that follows a fatal one is still treated as fatal.
            boolean fatalVal = NativeServiceLayer.this.fatalErrorState.get();

            String errorText = "Core reporting fatal error: " + fatal + " value of fatal error in core  " + fatalVal;
            //Also logging fatal error in crash analytics to keep track of them.
            AppLogger.logError(errorText);
            if (fatal) {
                Crashlytics.logException(new Exception(errorText));
            } else {
                Crashlytics.logException(new IllegalStateException(errorText));
            }

            // A fatal stop schedules neither a restart nor the process kill; start() then refuses
            // to run until resetFatalError clears the flag.
            if(fatal || fatalVal) {
                fatalErrorState.set(true);
                AppLogger.logWarning("Stopping the service as fatal error exists");
                return;
            }
            AppLogger.logServiceInfo("BbmCoreService serviceStopped received.");
            // State is changed on the scheduler, the same place start() and the restart runnable
            // run, so the flags are not changed mid-start.
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    serviceStarted = false;
                    serviceStatus.set(ServiceStatus.DISCONNECTED);
                    AppLogger.logServiceInfo("Service layer status: disconnected");
                    
                    // Set by stop(): the stop was requested, so the platform and media-call
                    // services are shut down too, each only if its static started flag says it is
                    // running.
                    if (serviceStopping) {
                        if (platformStarted) {
                            AppLogger.logServiceInfo("Stopping Platform");
                            Platform.stop();
                            Platform.setPlatformDelegate(null);
                            PlatformIds.stop();
                            AppLogger.logServiceInfo("StopPlatform returned.");
                            platformStarted = false;
                        }
                        if (mediaCallStarted && mediaCallHolder.isPresent()) {   
                            AppLogger.logServiceInfo("Stopping MediaCallService");
                            if (mediaCallHolder.get().stop()) {
                                AppLogger.logServiceInfo("MediaCallService stopped successfully.");
                            } else {
                                AppLogger.logServiceInfo("Fatal error stopping MediaCallService");
                            }
                            mediaCallStarted = false;
                        }
                        // The process is ended right after this log, so nothing after a requested
                        // stop runs in this process.
                        AppLogger.logServiceInfo("NativeServiceLayer Stopped");
                        // the requested stop is complete, end the process
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        // Unrequested shutdown: restartScheduled makes start() ignore other
                        // callers until restartRunnable fires after the backoff delay.
                        long delay = NativeServiceLayer.nextRestartBackoff();
                        AppLogger.logServiceError(null, "Unsolicited shutdown of bbmcore attempting to restart in %d ms", delay);
                        restartScheduled = true;
                        scheduler.postDelayed(restartRunnable, delay);
                    }
                }
            });
        }
        
        @Override
        public void msgFromService(MessageType messageType, byte buffer[]) {
            AppLogger.logServiceInfo("BBMCore incoming msgFromService received type: %s", messageType);
            try {
                // The payload is only enqueued here; decoding and dispatch happen on the decoder
                // thread and the scheduler.
                messageQueue.put(new QueuedMessage(messageType, buffer));
            } catch (InterruptedException e) {
                AppLogger.logServiceError(e, "Thread interrupted. This shouldn't happen");
            }
        }
        
        @Override
        public void serviceReady() {
            AppLogger.logServiceInfo("BBMCore service ready received");
            scheduler.post(new Runnable() {
                @Override
                public void run() {
                    serviceStatus.set(ServiceStatus.CONNECTED);
                    AppLogger.logServiceInfo("Service layer status: connected");
                    
                    // Listeners of each broker are asked to resync only when the core comes up
                    // again after an earlier ready, so state they hold can be rebuilt.
                    if (resyncNeeded) {
                        // bbmcore came up again: let the listeners of every broker resync
                        AppLogger.logServiceInfo("Resynch with bbmcore");
                        for (MessageBroker broker : brokers.values()) {
                            broker.listeners.resync();
                        }
                    }
                    
                    // Set after the check so that only the first ready in this instance skips the
                    // resync.
                    resyncNeeded = true;
                    
                    Alaska.getInstance().refreshSettings();
                }
            });
        }
    };
    
    /**
     * Body of the decoder thread: takes queued payloads in arrival order, turns each into a
     * ServiceMessage and posts it to the scheduler for its type's broker.
     */
    private final class JsonDecoder implements Runnable {
        @Override
        public void run() {
            ByteDecoder decoder = new ByteDecoder();
            // Checked before each take(); a blocked take() is ended by the interrupt from stop(),
            // which returns through the InterruptedException handler.
            while (!serviceStopping) {
                try {
                    QueuedMessage entry = messageQueue.take();
                    final ServiceMessage msg;
                    // Stream payloads are chunks of a larger body and are reassembled here;
                    // everything else is decoded as a single JSON message.
                    if (ByteStreamScanner.startsWithStreamPrefix(entry.payload)) {
                        ByteStreamScanner scanner = chunkAssemblers.get(entry.messageType);
                        // No assembler is registered for this type, so the chunk is dropped and
                        // nothing is dispatched.
                        if (scanner == null) {
                            msg = null;
                        } else {
                            byte[] payload = entry.payload;
                            // Chunk objects are reused: the list only grows, and count says how
                            // many slots hold chunks of the current stream.
                            scanner.count++;
                            while (scanner.chunks.size() < scanner.count) {
                                scanner.chunks.add(new ByteStreamScanner.Chunk());
                            }
                            ByteStreamScanner.Chunk chunk = scanner.chunks.get(scanner.count - 1);
                            chunk.data = payload;
                            // scan the quoted keys of the chunk and record where their values are
                            int pos = 0;
                            // A light scan rather than a JSON parse: at each quote it looks at the
                            // first byte of the key and jumps over the rest of that key by a fixed
                            // length.
                            while (pos < payload.length) {
                                if (payload[pos] == '"') {
                                    pos++;
                                    if (pos < payload.length) {
                                        switch (payload[pos]) {
                                            case 'i':
                                                // Skips three bytes past the key's first letter;
                                                // indexAfterQuote from there gives idStart, the next
                                                // call from idStart gives the new pos, and idEnd is
                                                // the byte before it, so the id spans idStart up to
                                                // but not including idEnd.
                                                pos += 3;
                                                chunk.idStart = ByteStreamScanner.indexAfterQuote(payload, pos);
                                                pos = ByteStreamScanner.indexAfterQuote(payload, chunk.idStart);
                                                chunk.idEnd = pos - 1;
                                                break;
                                            case 'l': {
                                                // Skips five bytes past the key's first letter, then
                                                // spaces and colons, then reads the literal: a
                                                // leading t sets last and skips the four bytes of
                                                // true, a leading f clears it and skips the five of
                                                // false.
                                                pos += 5;
                                                int colon;
                                                for (colon = ByteStreamScanner.skipWhitespace(payload, pos); payload[colon] == ':' && colon < payload.length; colon++) {}
                                                pos = ByteStreamScanner.skipWhitespace(payload, colon);
                                                if (payload[pos] == 't') {
                                                    chunk.last = true;
                                                    pos += 4;
                                                } else if (payload[pos] == 'f') {
                                                    chunk.last = false;
                                                    pos += 5;
                                                }
                                                break;
                                            }
                                            case 's':
                                                // This key's value is not recorded; pos only moves
                                                // eight bytes past the first letter and the scan
                                                // goes on.
                                                pos += 8;
                                                break;
                                            case 'v':
                                                // Same bounding as for the id: dataStart and dataEnd
                                                // frame the encoded data between the quotes that
                                                // follow the key.
                                                pos += 6;
                                                chunk.dataStart = ByteStreamScanner.indexAfterQuote(payload, pos);
                                                pos = ByteStreamScanner.indexAfterQuote(payload, chunk.dataStart);
                                                chunk.dataEnd = pos - 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Continues from the new pos without the increment below,
                                    // since each case has already moved pos past what it read.
                                    continue;
                                }
                                pos++;
                            }
                            // Only the latest chunk's flag counts, so a stream is complete when
                            // the chunk marked last arrives.
                            scanner.lastReceived = chunk.last;
                            ByteStreamScanner.Chunk first = scanner.chunks.get(0);
                            // Each chunk after the first must carry the same id bytes as the
                            // first; ids of different lengths never match.
                            if (scanner.count > 1) {
                                int idLength = chunk.idEnd - chunk.idStart;
                                boolean sameId;
                                if (first.idEnd - first.idStart == idLength) {
                                    sameId = true;
                                    for (int index = 0; index < idLength; index++) {
                                        if (chunk.data[chunk.idStart + index] != first.data[first.idStart + index]) {
                                            sameId = false;
                                            break;
                                        }
                                    }
                                } else {
                                    sameId = false;
                                }
                                if (!sameId) {
                                    // chunk of another stream: start assembling anew with it
                                    scanner.chunks.set(0, chunk);
                                    // The old first chunk object is moved into the last used slot
                                    // before the reset loop below clears it, so no Chunk object is
                                    // lost from the list.
                                    scanner.chunks.set(scanner.count - 1, first);
                                    for (int index = 1; index < scanner.count; index++) {
                                        scanner.chunks.get(index).reset();
                                    }
                                    scanner.count = 1;
                                }
                            }
                            // For example, three chunks with one id whose data decodes to 4, 4 and
                            // 2 bytes give totalLength 10, copied at offsets 0, 4 and 8.
                            if (scanner.lastReceived) {
                                byte[][] parts = new byte[scanner.count][];
                                int totalLength = 0;
                                for (int index = 0; index < scanner.count; index++) {
                                    ByteStreamScanner.Chunk part = scanner.chunks.get(index);
                                    // Only the base64 range between dataStart and dataEnd of each
                                    // chunk is decoded, not the whole chunk.
                                    parts[index] = Base64.decode(part.data, part.dataStart, part.dataEnd - part.dataStart, Base64.DEFAULT);
                                    totalLength += parts[index].length;
                                }
                                byte[] data;
                                // A single chunk needs no copy; its decoded bytes are used
                                // directly.
                                if (parts.length == 1) {
                                    data = parts[0];
                                } else {
                                    data = new byte[totalLength];
                                    int offset = 0;
                                    for (byte[] part : parts) {
                                        System.arraycopy(part, 0, data, offset, part.length);
                                        offset += part.length;
                                    }
                                }
                                String id;
                                if (scanner.count == 0) {
                                    id = "";
                                } else {
                                    ByteStreamScanner.Chunk head = scanner.chunks.get(0);
                                    // The id is read from the first chunk's id range with the
                                    // default charset, before reset() clears the chunks.
                                    id = new String(head.data, head.idStart, head.idEnd - head.idStart);
                                }
                                // Clears the assembler so the next chunk of this type starts a new
                                // stream.
                                scanner.reset();
                                AppLogger.logDirection(true, "Stream Assembled");
                                msg = new ServiceMessage(id, data);
                            } else {
                                msg = null;
                            }
                        }
                    } else {
                        // The decoder object is reused across messages on this thread; invalid
                        // JSON is logged and skipped by the continue below.
                        String message = decoder.decode(entry.payload);
                        try {
                            JSONObject json = new JSONObject(message);
                            AppLogger.logDirection(true, AppLogger.buildRequestSummary(json));
                            msg = new ServiceMessage(json);
                        } catch (JSONException e) {
                            AppLogger.logError("Invalid JSON message returned from bbmcore: %1$s", message);
                            continue;
                        }
                    }
                    if (msg != null) {
                        // Dispatch runs on the scheduler, so listeners get messages on the same
                        // thread as status changes, in the order they were queued.
                        scheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageBroker broker = brokers.get(entry.messageType);
                                if (broker == null) {
                                    AppLogger.logWarning("Unknown broker type for message type: %s, message discarded.", entry.messageType);
                                } else {
                                    broker.listeners.dispatch(msg);
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts this thread, which ends it; stop() also drops the holder,
                    // so a later start() would create a new thread.
                    AppLogger.logServiceInfo("JSON Decoder interrupted");
                    return;
                }
            }
            if (serviceStopping) {
                AppLogger.logServiceInfo("ignore protocolMessages because serviceLayer is stopping");
            }
        }
    }
    
    private Optional<Thread> decoderThreadHolder = Optional.absent();
    
    private final Platform.PlatformDelegate platformDelegate = new Platform.PlatformDelegate() {
        @Override
        public void connectionStatusChanged(Platform.ConnectionStatus connectionStatus) {
            AppLogger.logDebug("ServiceLayer - connection state changed");
            connectionStatusHolder.set(connectionStatus);
            ConfigEntries configEntries = Alaska.getEventTracker();
            // Status 0 resets the count of non-zero reports in a row; any other status adds one,
            // which connectionStateProvider uses to ignore a single bad report.
            if (connectionStatus.status == 0) {
        	connectionCount.set(0);
        	//event for measuring number of connection history
        	if (configEntries != null) {
        	    // Counted only when an event tracker is available.
        	    configEntries.trackCount(Alaska.getInstance(), "mixpanel_platform_connected_count");
        	}
            } else {
        	int newCnt = connectionCount.get() + 1;
        	connectionCount.set(newCnt);
        	//event for measuring number of connection history
        	if (configEntries != null) {
        	    configEntries.trackCount(Alaska.getInstance(), "mixpanel_platform_disconnected_count");
        	}
            }
            // Recomputes the connection state from the two values just set.
            connectionStateProvider.refresh();
        }
    };
    
    /**
     * Refreshes the identity state whenever BBID reports a change
     */
    private final PlatformIds.IDSDelegate idsDelegate = new PlatformIds.IDSDelegate() {
        // Each of the four identity callbacks only refreshes authStateProvider, which rereads pin,
        // properties, token and error state together.
        @Override
        public void pinUpdated(PlatformIds.PinState pinState) {
            refreshAuthProvider();
        }
        
        @Override
        public void onIdsErrorStateChange() {
            refreshAuthProvider();
        }
        
        @Override
        public void bbidPropertiesUpdated(PlatformIds.BbidPropertiesState bbidPropertiesState) {
            refreshAuthProvider();
        }
        
        @Override
        public void bbmTokenUpdated(PlatformIds.BbmTokenState bbmTokenState) {
            refreshAuthProvider();
        }
        
        private void refreshAuthProvider() {
            authStateProvider.refresh();
        }
    };
    
    /**
     * Reads the identity library's current auth state; the constructor sets failOnLoadFailure to
     * false on it, and the notifier registered in ensureServicesInitialized refreshes it.
     */
    private final Loader<UserAuthState.AuthState> authStateSource = new Loader<UserAuthState.AuthState>() {
        @Override
        protected UserAuthState.AuthState compute() throws TaskException {
            UserAuthState.AuthState state = IDS.getCurrentAuthState();
            AppLogger.logServiceInfo("BBID reports authentication state " + state.toString());
            return state;
        }
        
    };
    
    /**
     * Builds the identity state from PlatformIds; checks run in order, so an identity error hides
     * the property, token and pin states.
     */
    private final Loader<IdentityState> authStateProvider = new Loader<IdentityState>() {
        @Override
        protected IdentityState compute() throws TaskException {
            // Before ensureServicesInitialized has created PlatformIds, an empty state is
            // returned.
            if (!platformIdsHolder.isPresent()) {
                return new IdentityState();
            }
            IdsErrorCode errorCode = IdsErrorCode.fromCode(PlatformIds.getPlatformIdsErrorState().ids_error);
            if (IdsErrorCode.NoError != errorCode) {
                return new IdentityState(errorCode);
            }
            // In the pinless mode no pin state is passed, so the pin argument is null.
            if(Alaska.getMainModel().isPinless()) {
                return new IdentityState(PlatformIds.getBbidPropertiesState(),
                                         PlatformIds.getBbmTokenState(),
                                         null);
            } else {
                return new IdentityState(PlatformIds.getBbidPropertiesState(),
                                         PlatformIds.getBbmTokenState(),
                                         PlatformIds.getPinState());
            }
        }
    };
    
    /**
     * Number of non-zero connection statuses reported in a row since the last status 0.
     */
    private final ObservableValue<Integer> connectionCount = new ObservableValue<Integer>(0);
    
    /**
     * Latest status from the platform delegate; starts as a default ConnectionStatus.
     */
    private final ObservableValue<Platform.ConnectionStatus> connectionStatusHolder = new ObservableValue<Platform.ConnectionStatus>(new Platform.ConnectionStatus());
    
    /**
     * Maps the latest status to a ConnectionState; it reports CONNECTED until two non-zero
     * statuses arrive in a row.
     */
    private final Loader<ConnectionState> connectionStateProvider = new Loader<ConnectionState>() {
        @Override
        protected ConnectionState compute() throws TaskException {
            if (!platformHolder.isPresent()) {
                return new ConnectionState();
            }
            Platform.ConnectionStatus connectionStatus = connectionStatusHolder.get();
            AppLogger.logServiceInfo("ServiceLayer - notified connection %s, reason %s - received %s", connectionStatus.status, connectionStatus.reason, connectionCount.get());
            
            // For example, statuses 0, 2 leave the count at 1 and still give CONNECTED; a second 2
            // makes it 2 and gives DISCONNECTED, while a status of 1 at that point gives UNKNOWN.
            if (connectionCount.get() >= 2) {
                ConnectionStatus state = connectionStatus.status == 1
                        ? ConnectionStatus.UNKNOWN
                        : ConnectionStatus.DISCONNECTED;
                AppLogger.logDebug("ServiceLayer is disconnected");
                return new ConnectionState(state, connectionStatus.status, connectionStatus.reason);
            } 
            else {
                AppLogger.logDebug("ServiceLayer is connected");
                return new ConnectionState(ConnectionStatus.CONNECTED, connectionStatus.status, connectionStatus.reason);
            }
        }
    };
    
    /**
     * Registered with the identity library in ensureServicesInitialized; every notification
     * rereads the auth state, whatever the filter or error code.
     */
    private final INotificationCallback idsNotificationCallback = new INotificationCallback() {
        @Override
        public void call(int filter, String callbackInfo, int error_code) {
            AppLogger.logServiceInfo("IDS reports that the auth state has changed");
            authStateSource.refresh();
        }
    };
    
    public NativeServiceLayer(Context context, File homeDirectory, AssetManager assetManager) {
        // Lets authStateSource carry on when its read fails instead of failing the load.
        authStateSource.failOnLoadFailure = false;

        this.context = context;
        scheduler = HandlerExecutor.getInstance();
        this.homeDirectory = homeDirectory;
        this.assetManager = assetManager;
        // Brokers and chunk assemblers are registered for the same three types, so each type that
        // can be dispatched also has a stream assembler.
        registerBroker(new MessageBroker(MessageType.Core));
        registerBroker(new MessageBroker(MessageType.Groups));
        registerBroker(new MessageBroker(MessageType.Ads));
        chunkAssemblers.put(MessageType.Core, new ByteStreamScanner());
        chunkAssemblers.put(MessageType.Groups, new ByteStreamScanner());
        chunkAssemblers.put(MessageType.Ads, new ByteStreamScanner());

        //Read and set app startup values : STARTS
        Context bbmContext = Alaska.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(bbmContext);
        // If either key is missing, both are written again, so new_install becomes true and
        // whats_new_version 0 even when one of them was already set.
        if (!pref.contains("new_install") || !pref.contains("whats_new_version")) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("new_install", true);
            editor.putInt("whats_new_version", 0);
            editor.apply();
        }
        //Read and set app startup values : ENDS

        setupFiles();
    }
    
    /**
     * Creates the platform, core and media-call objects on first use and returns the core service;
     * start, stop and sendMessage all call it, so sending a message can bring the services up.
     * Each part is guarded by its holder, so later calls only return the existing core.
     */
    private BbmCoreService ensureServicesInitialized() {
        String logs = resolvePath("logs");
        // The secure store is used both for the platform key and for the database key of the core
        // service.
        SecureStorageProvider sec = new SecureStorageProvider(context);
        if (!platformHolder.isPresent()) {
            AppLogger.logServiceInfo("Getting instance of Platform");
            platformHolder = Optional.of(Platform.getInstance());
            platformIdsHolder = Optional.of(PlatformIds.getInstance());
            AppLogger.logServiceInfo("Got instance of Platform");
            // The static flag keeps the platform from being started twice in a process, and no
            // start happens once a stop was requested; the instance is still taken so the holders
            // are present.
            if (!platformStarted && !serviceStopping) {
                String transportConfig = resolvePath("transport/transport.cfg");
                String tlsFile         = resolvePath("certs/ca.pem");
                String key = sec.read("pfrm_key_1");
                AppLogger.logServiceInfo("Starting platform. Config path: %s, Log dir: %s, Tls file: %s", transportConfig, logs, tlsFile);
                Platform.start(context, transportConfig, logs, tlsFile, key);
                
                AppLogger.logServiceInfo("StartPlatform returned.");
                
                // start platform before starting platformIds
                AppLogger.logServiceInfo("Starting BBID now...");
                boolean isManagedDevice = UiUtils.isManagedDevice(context);
                if (isManagedDevice) {
                	AppLogger.logServiceInfo("Initializing BBID from managed device.");
                }
                PlatformIds.start(idsDelegate, "production", isManagedDevice);
                AppLogger.logServiceInfo("StartBBID returned.");
                
                AppLogger.logServiceInfo("Adding platform connection monitor");
                Platform.setPlatformDelegate(platformDelegate);
                AppLogger.logServiceInfo("Add platform connection monitor returned");

                // Makes identity-library auth changes refresh authStateSource through
                // idsNotificationCallback.
                IDS.ids_register_notifier(null, "ids_client_test", 0, 0, null, idsNotificationCallback);
                
                // Set only after platform, identity library, delegate and notifier are all in
                // place.
                platformStarted = true;
                
                NetworkUtils.refresh(context, false);
            }
            authStateProvider.refresh();  // "prime" the pump with one read at startup
        }
        // The core service needs its database key at creation, so the key migration below must run
        // before the constructor call.
        if (!bbmCoreHolder.isPresent()) {
            AppLogger.logServiceInfo("Creating new BbmCoreService now. Home dir: %s", homeDirectory.getAbsolutePath());
            BbmCoreService.Options options = new BbmCoreService.Options();
            
            //if old sql key is present, migrate to sql_cipher_key
            if (sec.preferences.contains("sql_key") && !sec.preferences.contains("sql_cipher_key")) {
                // The old key is encrypted before it is stored under the new name; if its value is
                // null, nothing is written and only the old entry is removed.
                if (sec.preferences.getString("sql_key", null) != null) {
                    sec.write("sql_cipher_key", sec.encrypt(sec.preferences.getString("sql_key", null)));
                }
                // commit() writes the removal synchronously, so the old key is gone before the
                // core service is created.
                sec.preferences.edit().remove("sql_key").commit();
            }
            // Reads the migrated key back from the secure store.
            options.setDatabaseKey(sec.read("sql_cipher_key"));
            bbmCoreHolder = Optional.of(new BbmCoreService(context, bbmCoreCallbacks, homeDirectory.getAbsolutePath(), options));
            AppLogger.logServiceInfo("Creating BbmCoreService returned.");

            String appVersion = Alaska.getInstance().getVersionName();
            AppLogger.logServiceInfo("Setting BbmCore app version as %s", appVersion);
            bbmCoreHolder.get().setAppVersion(appVersion);
            AppLogger.logServiceInfo("BbmCore setAppVersion returned.");
        }
        // A failed media-call start only clears the flag; the instance stays in the holder, so no
        // later call retries the start.
        if (!mediaCallHolder.isPresent()) {
            AppLogger.logServiceInfo("Starting MediaCallService...");
            mediaCallHolder = Optional.of(BbmMediaCallService.getInstance());
            if (mediaCallHolder.get().start(CallManager.getCallback(Alaska.getInstance().getApplicationContext()), logs, context.getApplicationContext())) {
                mediaCallStarted = true;
                AppLogger.logServiceInfo("MediaCallService started successfully.");
            } else {
                mediaCallStarted = false;
                AppLogger.logServiceInfo("Fatal error starting MediaCallService");
            }
        }
        // The same core instance is returned on every call once created.
        return bbmCoreHolder.get();
    }
    
    /**
     * Invoked exactly once for each broker during startup
     */
    private void registerBroker(MessageBroker broker) {
        // A second broker of the same type would replace the first in the map.
        brokers.put(broker.messageType, broker);
    }
    
    /**
     * Sending side of one MessageType; listener add and remove, and dispatch from the decoder, go
     * through its registry, while status is the layer's shared serviceStatus.
     */
    private final class MessageBroker implements AdApiClient {
        /**
         * Receives decoded messages for this type on the scheduler, and a resync whenever the core
         * becomes ready again.
         */
        final ListenerRegistry listeners = new ListenerRegistry();
        final MessageType messageType;
        
        public MessageBroker(MessageType type) {
            this.messageType = type;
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
            return serviceStatus.get();
        }

        @Override
        public void sendMessage(ServiceMessage message) {
            // The message is sent as its string form encoded as UTF-8 bytes, tagged with this
            // broker's type.
            String m = message.toString();
            AppLogger.logDirection(false, AppLogger.buildRequestSummary(message.getJson()));
            try {
                AppLogger.logServiceVerbose("Message to service. type: %s", messageType);
                // Sends through the lazily created core service, which is created here if it does
                // not exist yet.
                ensureServicesInitialized().msgToService(messageType, m.getBytes("UTF-8"));
                AppLogger.logServiceVerbose("Message to service. type: %s complete", messageType);
            } catch (UnsupportedEncodingException e) {
                AppLogger.logServiceError(e, "Apparently UTF-8 isn't supported on this platform. This should never happen.");
            }
        }
    }
    
    /**
     * Deletes outdated config files if requested and copies the assets into the home directory
     */
    private void setupFiles() {
        // Deleting the config files first makes copyAssetFile copy them again, since an existing
        // file that passes its time check would otherwise be kept.
        if (Alaska.getSettings().isConfigResetPending()) {
            // Delete away bbmcore, bbgroups, bbmads, and transport config files, if any exists. They will get copied from assets dir.
            deleteFile("bbmcore/bbmcore.cfg");
            deleteFile("bbgroups/bbgroups.cfg");
    		deleteFile("bbmcore/bbmads.cfg");
    		deleteFile("transport/transport.cfg");
    		Alaska.getSettings().clearConfigResetPending();
        }
        
        AppLogger.logServiceInfo("Setting up files for bbmcore...");
        // Directories are created before copying so the asset paths below have somewhere to go;
        // copyStream also creates parent directories itself.
        createDirectory("bbgroups");
        createDirectory("bbmcore");
        createDirectory("logs");
        createDirectory("certs");
        copyAssetFile("bbmcore/bbmcore.cfg");
        copyAssetFile("bbgroups/bbgroups.cfg");
        copyAssetFile("bbmcore/bbmads.cfg");
        copyAssetFile("transport/transport.cfg");
        copyAssetFile("certs/ca.pem");
        
        copyAssetFile("certs/adImage.pem");
        
        createDirectory("default_avatars");
        try {
            // Copies each file listed under the asset folder; an error listing it is logged and
            // the other setup stays in place.
            for (String s : assetManager.list("default_avatars")) {
                copyAssetFile("default_avatars" + File.separator + s);
            }
        } catch (IOException e) {
            AppLogger.logError("Error while reading default_avatars folder");
        }
    }

    private void createDirectory(String name) {
        AppLogger.logServiceInfo("Create %s", name);
        // mkdirs also creates missing parents and its result is ignored, so an existing directory
        // is not an error.
        new File(homeDirectory.getPath() + File.separator + name).mkdirs();
    }
    
    /**
     * Copies one asset to the same relative path under homeDirectory unless the existing copy is
     * new enough.
     */
    private void copyAssetFile(String filename) {
        final File targetFile = new File(homeDirectory.getPath() + File.separator + filename);
        final long targetFileModifiedTime = targetFile.lastModified();

        // A target that exists and was modified at or after the fixed time in this check is kept;
        // a missing or older file is overwritten from assets.
        if (targetFile.exists() && targetFileModifiedTime >= 1502994782781L) {
            AppLogger.logServiceInfo("%1$s is already up-to-date, skipping...", targetFile.getName());
        } else {
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open(filename);
                copyStream(inputStream, targetFile);
            }
            catch (IOException e) {
                // An asset that cannot be opened is logged and skipped; the target is left as it
                // was.
                AppLogger.logServiceInfo("Tried to copy non existing file %s", filename);
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }
        }
    }

    private boolean deleteFile(String filename) {
    	File file = new File(homeDirectory.getPath() + File.separator + filename);
    	// Returns true only when the file existed and was deleted; a missing file gives false.
    	if (file.exists()) {
    		return file.delete();
    	}
		return false;
    }

    private static void copyStream(InputStream inputStream, File targetFile) {
        AppLogger.logServiceInfo("copying %1$s from assetManager...", targetFile.getName());
        // Creates parent directories so nested targets such as default_avatars entries can be
        // written.
        targetFile.getParentFile().mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            int read;
            // Copies in 10 KiB blocks until read returns -1; a failure is logged, so the target
            // may be left partly written.
            byte[] buffer = new byte[10 * 1024];
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            AppLogger.logError(e, "Error while copying %1$s", targetFile.getName());
        } finally {
             // Only the output stream is closed here; the caller closes the input.
             StreamUtils.closeQuietly(outputStream);
        }
    }
     
    /**
     * Builds the same absolute paths that setupFiles wrote, for the platform and logging settings.
     */
    private String resolvePath(String filename) {
        return homeDirectory.getPath() + File.separator + filename;
    }


    @Override
    public void refreshIdentity() {
        // Does nothing until ensureServicesInitialized has created PlatformIds.
        if (platformIdsHolder.isPresent()) {
            PlatformIds platformIds = platformIdsHolder.get();
            PlatformIds.refreshProperties();            
        }
    }
    
    @Override
    public void clearIdentity() {
        AppLogger.logServiceInfo("Clearing identity");
        // Called without checking whether PlatformIds was created.
        PlatformIds.clearIdentity();            
    }

    @Override
    public Result<Boolean> getFatalErrorState() {
        return fatalErrorState;
    }

    @Override
    public void resetFatalError() {
        // The flag must be cleared first, because start() returns early while a fatal error is
        // set.
        fatalErrorState.set(false);
        start();
    }

    @Override
    public void start() {
        
        AppLogger.logServiceInfo("NativeServiceLayer start");
        
        // The guards run in order: already started, stop pending, restart pending, fatal error;
        // any of them ends the call before a status change.
        if (serviceStarted) {
            AppLogger.logServiceInfo("NativeServiceLayer.start() already started. decoderThread is " + (decoderThreadHolder.isPresent() ? ("alive: " + decoderThreadHolder.get().isAlive()) : "Not present"));
            return;
        }
        if (serviceStopping) {
            AppLogger.logServiceInfo("NativeServiceLayer cannot start the service while waiting for it to stop.");
            return;
        }
        if (restartScheduled) {
            AppLogger.logServiceInfo("NativeServiceLayer already has a restart scheduled waiting for the restart");
            return;
        }
        if (fatalErrorState.get()) {
            AppLogger.logServiceInfo("NativeServiceLayer has fatal error, cannot start");
            return;
        }
        
        // CONNECTED is set later by serviceReady, not by this method.
        serviceStatus.set(ServiceStatus.CONNECTING);
        AppLogger.logServiceInfo("Service layer status: connecting");
        // A successful start resets the backoff to its initial 100 ms and counts the start as a
        // tracked event.
        if (ensureServicesInitialized().startService()) {
            serviceStarted = true;
            backoffMs = 100;
            ConfigEntries configEntries = Alaska.getEventTracker();
            //event for measuring number of starting service
            if (configEntries != null) {
        	configEntries.trackEvent(context, "mixpanel_number_of_service_starts");
            }
        } else if (ensureServicesInitialized().msgToService(MessageType.Core, new byte[0])) {
            // already started. move along
            AppLogger.logServiceInfo("Service layer status: already running, update status");
            // The core refused to start but accepted an empty Core message, which is taken as
            // already running; the backoff is reset but no start event is tracked.
            serviceStarted = true;
            backoffMs = 100;
        } else {
            // Neither start nor probe worked, so the status is FAILED and a restart is scheduled
            // with the next backoff delay.
            serviceStatus.set(ServiceStatus.FAILED);
            AppLogger.logServiceInfo("Service layer status: failed");
            long delay = nextRestartBackoff();
            AppLogger.logServiceError(null, "Unable to start BbmCoreService. Attempting restart in %d ms.", delay);
            restartScheduled = true;
            scheduler.postDelayed(restartRunnable, delay);
        }
        // The decoder thread is created even when the start failed, so it is already waiting when
        // a scheduled restart succeeds; it is not created twice while the holder is present.
        if (!decoderThreadHolder.isPresent()) {
            AppLogger.logServiceInfo("JSON decoding thread started.");
            decoderThreadHolder = Optional.of(new Thread(new JsonDecoder()));
            decoderThreadHolder.get().setName("JSON decoder");
            decoderThreadHolder.get().start();
        }
        AppLogger.logServiceInfo("Done starting NativeServiceLayer");
    }
    
    @Override
    public void stop() {
        AppLogger.logServiceInfo("NativeServiceLayer stop");
        // A layer that is not started, including one waiting on a scheduled restart, ignores the
        // stop.
        if (!serviceStarted) {
            AppLogger.logServiceInfo("NativeServiceLayer is not started.");
            return;
        }
        
        AppLogger.logServiceInfo("Stopping NativeServiceLayer");
        // Set before the core is stopped so that the serviceStopped callback shuts down the
        // platform and ends the process instead of restarting.
        serviceStopping = true;
        
        // Removes any pending restart so it cannot run during the stop.
        if (restartScheduled) {
            restartScheduled = false;
            AppLogger.logServiceInfo("A scheduled NativeServiceLayer restart is now cancelled.");
            scheduler.cancel(restartRunnable);
        }
        AppLogger.logServiceInfo("Interrupting JSON decoder thread");
        
        // Interrupting ends the decoder's blocked take(), and the holder is cleared.
        decoderThreadHolder.get().interrupt();
        decoderThreadHolder = Optional.absent();
        
        AppLogger.logServiceInfo("Stopping BbmCore service");
        // The actual shutdown finishes in the serviceStopped callback, which ends the process.
        ensureServicesInitialized().stopService();
        AppLogger.logServiceInfo("BbmCore StopService returned");
    }

    @Override
    public AdApiClient getAdsBroker() {
        // The three getters return the brokers registered in the constructor.
        return brokers.get(MessageType.Ads);
    }

    @Override
    public AdApiClient getGroupsBroker() {
        return brokers.get(MessageType.Groups);
    }

    @Override
    public AdApiClient getCoreBroker() {
        return brokers.get(MessageType.Core);
    }

    @Override
    public boolean isPlatformStarted() {
        // Reads the static flag, so it reflects a platform started by any instance in the process.
        return platformStarted;
    }

    @Override
    public Result<IdentityState> getAuthStateProvider() {
        return authStateProvider;
    }

    @Override
    public AccountStatus getAuthorizationState() {
        // Reads the current auth state from authStateSource: AUTHENTICATED and NO_USER_ACC map to
        // their own statuses, and every other state gives NOT_AUTHORIZED.
        switch(authStateSource.get()) {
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
        return connectionStateProvider;
    }
}
