/*
 * Talks to one local server over a TCP socket. connect() opens the socket on an AsyncTask, then
 * starts a reading thread and a writing thread that share it. Each frame is the decimal byte
 * length, a newline, then that many JSON bytes. Outgoing messages wait in a queue that the writer
 * drains in order. Incoming JSON is parsed on the reader, then turned into a ServiceMessage and
 * dispatched to listeners through the handler. Apart from CONNECTING, which connect() sets on the
 * caller's thread, status changes are posted through the handler. Listeners and sends can be
 * registered before connect().
 */
package com.welbetia.nativeservice;

import android.os.AsyncTask;

import com.zennonix.app.AppLogger;
import com.welbetia.util.HandlerExecutor;
import com.welbetia.util.MainThreadScheduler;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.Utf8Decoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple implementation of AdApiClient, connecting to some local server.
 */
public final class ShuntProtocolConnection implements AdApiClient {

    final String host;
    final MainThreadScheduler handler;

    /**
     * Moves DISCONNECTED to CONNECTING in connect(), to CONNECTED once the writer has its stream,
     * and back to DISCONNECTED on failure or shutdown.
     */
    final ObservableValue<ServiceStatus> state = new ObservableValue<>(ServiceStatus.DISCONNECTED);

    final ListenerRegistry listeners = new ListenerRegistry();

    /**
     * Unbounded, so sendMessage never blocks. Messages queued before the writer starts stay here
     * until it does.
     */
    final BlockingQueue<ServiceMessage> outgoing = new LinkedBlockingQueue<>();

    /**
     * Null until connect's background task has opened the socket; disconnect skips them while
     * null.
     */
    ReadingThread reader;
    WritingThread writer;

    final int port;

    final Utf8Decoder framer = new Utf8Decoder();

    private ShuntProtocolConnection(String host, int port, MainThreadScheduler handler) {
        com.google.common.base.Preconditions.checkNotNull(host);
        this.host = host;
        this.port = port;
        this.handler = handler;
    }

    public ShuntProtocolConnection(String host, int port) {
        // Defaults the scheduler that receives state changes and listener dispatch to
        // HandlerExecutor's shared instance.
        this(host, port, HandlerExecutor.getInstance());
    }

    @Override
    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void sendMessage(ServiceMessage msg) {
        outgoing.add(msg);
    }

    @Override
    public final ServiceStatus getStatus() {
        return state.get();
    }

    public final void connect() {

        // Set synchronously, before the socket attempt, so getStatus reports CONNECTING as soon as
        // connect() returns.
        state.set(ServiceStatus.CONNECTING);

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected final Void doInBackground(Void... params) {
                try {
                    Socket socket = new Socket();
                    // Blocks the background thread until the socket opens or throws.
                    socket.connect(new InetSocketAddress(host, port));

                    // Start worker threads
                    reader = new ReadingThread(socket);
                    // Reader starts first; the writer is what reports CONNECTED.
                    reader.start();
                    writer = new WritingThread(socket);
                    writer.start();

                } catch (IOException e) {
                    AppLogger.logError(e);
                    // On failure no threads were started, so only the state needs resetting.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            state.set(ServiceStatus.DISCONNECTED);
                        }
                    });
                }

                return null;
            }
        }.execute();
    }

    private final class ReadingThread extends Thread {

        private final Socket socket;
        boolean stopRequested = false;

        public ReadingThread(Socket socket) {
            super("ShuntProtocolConnection ReadingThread");
            this.socket = socket;
        }

        /**
         * Reads one frame. For the bytes 7, newline, {"a":1}: '7' is appended, the newline parses
         * size 7, then exactly 7 bytes are read and decoded.
         */
        private String readMessage(InputStream is) throws IOException {
            int size = 0;
            StringBuilder sb = new StringBuilder(5);
            while (size == 0) { // Loop until we read the size prefix
                int ch = is.read();

                if (ch == -1) {
                    throw new IOException();
                }

                if ((char) ch == '\n') {
                    // Integer.valueOf throws NumberFormatException for an empty or non-numeric
                    // prefix; run() catches it and skips only that message.
                    size = Integer.valueOf(sb.toString());
                    if (size < 0) {
                        throw new NumberFormatException("Negative size prefix: " + sb.toString());
                    }
                    continue;
                }

                // No message is expected to have size prefix that has more than 20 digits
                if (sb.length() >= 20) {
                    throw new IOException("Size prefix too long: " + sb.toString());
                }

                sb.append((char) ch);
            }
            AppLogger.logDebug("Expecting %d (%s) bytes...", size, sb.toString());

            // Now read "size" bytes (retrying to read, since we might read fewer bytes
            // at a time)
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Caps the buffer at 8192 bytes; a 20000-byte message is read as 8192, 8192, then
            // 3616.
            byte[] chunk = new byte[Math.min(size, 8192)];
            int offset = 0;
            while (offset < size) {
                // The min with size - offset stops the read at the frame's end, so the next
                // frame's prefix stays in the stream.
                int len = is.read(chunk, 0, Math.min(chunk.length, size - offset));
                if (len > 0) {
                    out.write(chunk, 0, len);
                    offset += len;
                } else {
                    // read returns -1 at end of stream; that becomes an IOException and ends the
                    // reader.
                    throw new IOException();
                }
            }
            byte[] bytes = out.toByteArray();

            String message = framer.decode(bytes);
            return message;
        }

        @Override
        public final void run() {
            try {
                // Buffering keeps the byte-by-byte prefix reads from each hitting the socket.
                BufferedInputStream b = new BufferedInputStream(socket.getInputStream());

                while (true) {
                    if (stopRequested) {
                        break;
                    }

                    // A non-numeric prefix or bad JSON drops only that message. Only an
                    // IOException (also a prefix longer than 20 characters) ends the loop.
                    try {
                        String message = readMessage(b);
                        // Parsing here lets bad JSON be logged and skipped without touching
                        // listeners.
                        final JSONObject json = new JSONObject(message);

                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    final ServiceMessage msg = new ServiceMessage(json);
                                    // Listeners are called on the handler's thread, never on the
                                    // reader thread.
                                    listeners.dispatch(msg);
                                } catch (JSONException e) {
                                    AppLogger.logError(e);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        AppLogger.logWarning(e);
                    } catch (NumberFormatException e) {
                        AppLogger.logWarning(e);
                    }
                }

                // We're exiting the main loop without an exception, so close cleanly
                b.close();

            } catch (IOException e) {
                // Any IOException tears down the whole connection: socket closed, writer stopped,
                // state reset.
                AppLogger.logError(e);
                try {
                    socket.close();
                } catch (IOException closeError) {
                    AppLogger.logError(closeError);
                }
                // A local copy keeps the null check and the calls on the same object.
                WritingThread w = writer;
                if (w != null) {
                    w.stopRequested = true;
                    // The interrupt wakes the writer if it is blocked in outgoing.take().
                    w.interrupt();
                }
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        state.set(ServiceStatus.DISCONNECTED);
                    }
                });
            }
        }
    }

    private final class WritingThread extends Thread {
        private final Socket socket;
        boolean stopRequested = false;

        public WritingThread(Socket socket) {
            super("ShuntProtocolConnection WritingThread");
            this.socket = socket;
        }

        @Override
        public final void run() {
            try {
                OutputStream os = socket.getOutputStream();

                // CONNECTED is posted only once the output stream is obtained, after the socket
                // has connected.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        state.set(ServiceStatus.CONNECTED);
                    }
                });

                while (true) {
                    if (stopRequested) {
                        break;
                    }

                    try {
                        // Blocks until a message arrives; an interrupt from disconnect or the
                        // reader ends the wait.
                        ServiceMessage msg = outgoing.take();
                        String json = msg.getJson().toString();

                        // check for json containing "\n" in JSON string,
                        // which is used as message separator
                        com.google.common.base.Preconditions.checkArgument(!(json.indexOf("\n") != -1));
                        // The prefix counts bytes, not characters: {"a":"é"} is 9 characters but
                        // 10 UTF-8 bytes, so it goes out as 10, newline, then the JSON.
                        byte[] data = json.getBytes();
                        byte[] prefix = (Integer.toString(data.length) + "\n").getBytes();
                        // Prefix and body go out in one write, so no other frame can fall between
                        // them.
                        byte[] ref = new byte[prefix.length + data.length];

                        System.arraycopy(prefix, 0, ref, 0, prefix.length);
                        System.arraycopy(data, 0, ref, prefix.length, data.length);
                        os.write(ref);
                        os.flush();
                        yield();
                    } catch (InterruptedException e) {
                        // After breaking, the stream is closed; closing a socket's output stream
                        // closes the socket, so a read blocked in the reader then fails.
                        break;
                    }

                }

                // We're exiting the main loop without an exception, so close cleanly
                os.close();

            } catch (IOException e) {
                AppLogger.logError(e);
            }

            // Posted whether the loop ended by request or by an IOException.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    state.set(ServiceStatus.DISCONNECTED);
                }
            });
        }
    }

    /**
     * Only signals both threads and returns at once; it does not wait for them to finish.
     */
    public final void disconnect() {
        // Stop the reader and writer threads.
        if (reader != null) {
            reader.stopRequested = true;
            reader.interrupt();
        }

        if (writer != null) {
            writer.stopRequested = true;
            writer.interrupt();
        }
    }

    @Override
    public final void removeListener(EventListener listener) {
        // Stops future dispatches to this listener; a message already posted to the handler may
        // still reach it.
        listeners.remove(listener);
    }
}
