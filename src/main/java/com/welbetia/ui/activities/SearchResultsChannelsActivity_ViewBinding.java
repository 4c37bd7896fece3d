/*
 * Binds the channel search screen's views to a SearchResultsChannelsActivity and routes list item
 * clicks to its onItemClick. The constructor looks up eight required views by id; it keeps the
 * list view both on the target and in listViewRef, and installs an item listener that passes every
 * argument through unchanged. unbind may run only once: it nulls the target's view fields, removes
 * the listener from the kept list view and then drops the target, so a second call throws.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class SearchResultsChannelsActivity_ViewBinding<T extends SearchResultsChannelsActivity> implements Unbinder {
    protected T target;

    /**
     * Holds the list view apart from target.searchResultListView, which unbind nulls first, so the
     * listener can still be removed afterwards.
     */
    private View listViewRef;

    public SearchResultsChannelsActivity_ViewBinding(T target, View source) {
        this.target = target;

        View view;
        // One required lookup feeds both the field and the click wiring, so its failure message
        // names the field and the method together.
        target.searchResultListView = Utils.castView(view = Utils.findRequiredView(source, R.id.search_results_listView, "field 'searchResultListView' and method 'onItemClick'"), R.id.search_results_listView, "field 'searchResultListView'",
                ListView.class);
        listViewRef = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                target.onItemClick(parent, itemView, position, id);
            }
        });
        target.numberOfMatches = Utils.findRequiredViewAsType(source, R.id.search_results_number_of_matches, "field 'numberOfMatches'", TextView.class);
        target.rCountHeader = Utils.findRequiredViewAsType(source, R.id.search_results_count_header, "field 'rCountHeader'", ViewGroup.class);
        target.rMessageBar = Utils.findRequiredViewAsType(source, R.id.search_results_message_bar, "field 'rMessageBar'", ViewGroup.class);
        target.rMessageBarText = Utils.findRequiredViewAsType(source, R.id.search_results_message_text, "field 'rMessageBarText'", TextView.class);
        target.rMessageBarImage = Utils.findRequiredViewAsType(source, R.id.search_results_message_image, "field 'rMessageBarImage'", ImageView.class);
        target.rMessageBarProgress = Utils.findRequiredViewAsType(source, R.id.search_channel_progress_bar, "field 'rMessageBarProgress'", ProgressBar.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public final void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.searchResultListView = null;
        target.numberOfMatches = null;
        target.rCountHeader = null;
        target.rMessageBar = null;
        target.rMessageBarText = null;
        target.rMessageBarImage = null;
        target.rMessageBarProgress = null;
        target.toolbar = null;

        ((AdapterView<?>) listViewRef).setOnItemClickListener(null);
        listViewRef = null;

        this.target = null;
    }
}
