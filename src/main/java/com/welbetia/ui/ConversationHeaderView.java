package com.welbetia.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.welbetia.async.BackgroundTask;

/**
 * The header of a chat in the screen's toolbar: its title and subtitle, kept up to date by its
 * update task, and the options menu the screen last created.
 */
public abstract class ConversationHeaderView extends BaseView {

    protected final Activity activity;
    protected final Toolbar toolbar;
    public Menu optionsMenu;
    private BackgroundTask updateTask;

    protected ConversationHeaderView(Activity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
    }

    /**
     * The task that keeps the header up to date: it replaces (and stops) the previous one.
     */
    public void setUpdateTask(BackgroundTask task) {
        if (updateTask != null) {
            updateTask.dispose();
        }
        updateTask = task;
        if (task != null) {
            task.activate();
        }
    }

    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void dismiss() {
        setUpdateTask(null);
        optionsMenu = null;
    }
}
