package com.welbetia.ui.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.zennonix.app.UiLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Writes the text of a message too long to send as is into a file of its own off the main thread,
 * then hands on the text's start (the new large message's text) and the file's path (the message
 * is sent with the file). The file is named by a new id, as the readers of large messages expect.
 */
public final class LargeMessageTask extends AsyncTask<Void, Void, File> {

    public interface Listener {
        void onLoaded(String largeMessageId, String blobId);
    }

    public interface Callback {
        void onSend(String guid, String file);
    }

    private final Context context;
    private final String text;
    private final Listener listener;
    private final Callback callback;
    private final String id = UUID.randomUUID().toString();

    public LargeMessageTask(Context context, String text, Listener listener) {
        this.context = context;
        this.text = text;
        this.listener = listener;
        this.callback = null;
    }

    public LargeMessageTask(Context context, String text, Callback callback) {
        this.context = context;
        this.text = text;
        this.listener = null;
        this.callback = callback;
    }

    public final void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected File doInBackground(Void... params) {
        File dir = new File(context.getFilesDir(), "large_messages");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            UiLogger.logError("LargeMessageTask: cannot create " + dir);
            return null;
        }
        File file = new File(dir, id);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"))) {
            writer.write(text);
        } catch (IOException e) {
            UiLogger.logError("LargeMessageTask: cannot write " + file);
            return null;
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        // A file that couldn't be written sends nothing.
        if (file == null) {
            return;
        }
        // The message itself carries the text's start (what fits in a message); the file holds all of it.
        String start = text.substring(0, Math.min(text.length(), 2000));
        if (listener != null) {
            listener.onLoaded(start, file.getAbsolutePath());
        }
        if (callback != null) {
            callback.onSend(start, file.getAbsolutePath());
        }
    }
}
