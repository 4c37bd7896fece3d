package com.zennonix.app.PYK;

import android.content.SharedPreferences;

import com.welbetia.async.Result;
import com.welbetia.async.StateValue;
import com.welbetia.util.ObservableValue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The PYK (people you know) state: the suggestions held (what the PYK service answered the last
 * upload with), whether the user allowed the contact upload ("icerberg_upload_allowed", false
 * until the user allows it), and the uploader.
 */
public class PykConfig {
    private final ObservableValue<List<Contact2>> items = new ObservableValue<List<Contact2>>(Collections.<Contact2>emptyList());
    public final StateValue<Boolean> uploadEnabled;
    public final AtomicReference<PykUploader> uploaderRef = new AtomicReference<>(null);
    public final Flusher flusher = new Flusher();

    public PykConfig(SharedPreferences preferences) {
        uploadEnabled = new StateValue<>(preferences.getBoolean("icerberg_upload_allowed", false));
        uploaderRef.set(new PykUploader(this));
    }

    public Result<List<Contact2>> fetchItems() {
        return items;
    }

    /**
     * The suggestions the PYK service answered an upload with; what reads them is told.
     */
    void setItems(List<Contact2> found) {
        items.set(Collections.unmodifiableList(found));
    }

    /**
     * Drops the suggestions held, so the next upload starts from none.
     */
    public final class Flusher {
        public void flush() {
            items.set(Collections.<Contact2>emptyList());
        }
    }
}
