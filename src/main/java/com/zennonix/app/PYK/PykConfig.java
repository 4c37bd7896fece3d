package com.zennonix.app.PYK;

import android.content.SharedPreferences;

import com.welbetia.async.Result;
import com.welbetia.async.StateValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The PYK (people you know) state: the suggestions held, whether the user allowed the contact
 * upload ("icerberg_upload_allowed", false until the user allows it), and the uploader once one
 * is set.
 */
public class PykConfig {
    private final List<Contact2> items = new ArrayList<>();
    public final StateValue<Boolean> uploadEnabled;
    public final AtomicReference<PykUploader> uploaderRef = new AtomicReference<>(null);
    public final Flusher flusher = new Flusher();

    private final Result<List<Contact2>> itemsResult = new Result<List<Contact2>>() {
        @Override
        public List<Contact2> get() {
            synchronized (items) {
                return Collections.unmodifiableList(new ArrayList<>(items));
            }
        }

        @Override
        public void addListener(com.welbetia.async.ChangeListener listener) {
        }

        @Override
        public void removeListener(com.welbetia.async.ChangeListener listener) {
        }
    };

    public PykConfig(SharedPreferences preferences) {
        uploadEnabled = new StateValue<>(preferences.getBoolean("icerberg_upload_allowed", false));
    }

    public Result<List<Contact2>> fetchItems() {
        return itemsResult;
    }

    public Result<List<Contact2>> getCore() {
        return itemsResult;
    }

    /**
     * Drops the suggestions held, so the next upload starts from none.
     */
    public final class Flusher {
        public void flush() {
            synchronized (items) {
                items.clear();
            }
        }
    }
}
