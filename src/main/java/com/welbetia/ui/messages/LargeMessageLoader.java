package com.welbetia.ui.messages;

import android.content.Context;
import android.os.AsyncTask;

import com.zennonix.app.UiLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the file of a large message off the main thread, then hands on either the message's id
 * and file (to forward it) or its text (to copy it).
 */
public final class LargeMessageLoader extends AsyncTask<Void, Void, String> {

    public interface Listener {
        void onLoaded(String messageId, String fileId);
    }

    public interface FileLoadedListener {
        void onFileLoaded(String text, String filePath);
    }

    private final String filePath;
    private final Context context;
    private final Listener listener;
    private final FileLoadedListener fileLoadedListener;
    /** Set when the load was started by the screen itself rather than by a tap. */
    public boolean autoStart = false;

    public LargeMessageLoader(String filePath, Context context, Listener listener) {
        this.filePath = filePath;
        this.context = context;
        this.listener = listener;
        this.fileLoadedListener = null;
    }

    public LargeMessageLoader(String filePath, Context context, FileLoadedListener fileLoadedListener) {
        this.filePath = filePath;
        this.context = context;
        this.listener = null;
        this.fileLoadedListener = fileLoadedListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (filePath == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(filePath), Charset.forName("UTF-8"))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
        } catch (IOException e) {
            UiLogger.logError("LargeMessageLoader: cannot read " + filePath);
            return "";
        }
        return text.toString();
    }

    @Override
    protected void onPostExecute(String text) {
        // An unreadable or empty file hands nothing on.
        if (text.isEmpty()) {
            return;
        }
        if (listener != null) {
            // The file of a large message is named by the message's id.
            listener.onLoaded(new File(filePath).getName(), filePath);
        }
        if (fileLoadedListener != null) {
            fileLoadedListener.onFileLoaded(text, filePath);
        }
    }
}
