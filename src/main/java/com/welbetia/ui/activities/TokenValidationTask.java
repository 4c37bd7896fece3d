package com.welbetia.ui.activities;

import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.util.ObservableValue;

import java.util.Map;

final class TokenValidationTask extends TaskRunner {
    final MainActivity activity;
    final ObservableValue valueHolder;
    final Map params;
    final EventListener listener;
    final TaskRunner nextTask;
    
    TokenValidationTask(final MainActivity activity, final ObservableValue valueHolder, final Map params, final EventListener listener, final TaskRunner nextTask) {
        this.activity = activity;
        this.valueHolder = valueHolder;
        this.params = params;
        this.listener = listener;
        this.nextTask = nextTask;
    }
    
    /**
     * Waits until the observed value holds a non-empty string. Null or "" returns false and keeps
     * waiting.
     */
    @Override
    protected final boolean runUntilTrue() throws TaskException {
        final String value = (String)this.valueHolder.get();
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Stores the value as "valid" and drops the event listener. Only after that does the
        // follow-up task run, so the listener is gone before it starts.
        this.params.put("valid", value);
        Alaska.getMainNativeModel().removeListener(this.listener);
        this.nextTask.start();
        return true;
    }
}
