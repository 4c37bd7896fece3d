package com.welbetia.ui.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.LruCache;

import com.zennonix.app.UiLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the text of a large message from its file off the main thread and hands it to the
 * callback. With useCache, texts already read are kept by path and not read again.
 */
public final class MessageTextLoader extends AsyncTask<Void, Void, String> {

    public interface Callback {
        void onTextLoaded(String text, String messageId);
    }

    private static final LruCache<String, String> cache = new LruCache<String, String>(16);

    private final String filePath;
    private final Context context;
    private final Callback callback;
    public boolean useCache = false;

    public MessageTextLoader(String filePath, Context context, Callback callback) {
        this.filePath = filePath;
        this.context = context;
        this.callback = callback;
    }

    public final void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        if (filePath == null) {
            return "";
        }
        if (useCache) {
            String cached = cache.get(filePath);
            if (cached != null) {
                return cached;
            }
        }
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(filePath), Charset.forName("UTF-8"))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
        } catch (IOException e) {
            UiLogger.logError("MessageTextLoader: cannot read " + filePath);
            return "";
        }
        String result = text.toString();
        if (useCache) {
            cache.put(filePath, result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String text) {
        // The file of a large message is named by the message's id.
        String messageId = filePath == null ? null : new File(filePath).getName();
        callback.onTextLoaded(text, messageId);
    }
}
