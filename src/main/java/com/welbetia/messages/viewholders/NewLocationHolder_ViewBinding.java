/*
 * Connects a NewLocationHolder to its inflated layout: finds the location image, assigns it to
 * messagePicture, and forwards taps to onMapClicked and long presses to onMapLongClicked. unbind
 * reverses all of this and may be called only once.
 */
package com.welbetia.messages.viewholders;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class NewLocationHolder_ViewBinding<T extends NewLocationHolder> implements Unbinder {
    protected T target;

    private View locationImage;

    public NewLocationHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Throws if the layout lacks this id; the description lists every member that depends on
        // the view, so the error points at them.
        view = Utils.findRequiredView(source, R.id.location_image, "field 'messagePicture', method 'onMapClicked', and method 'onMapLongClicked'");
        target.messagePicture = Utils.castView(view, R.id.location_image, "field 'messagePicture'", ImageView.class);
        locationImage = view;
        // The debouncing listener drops rapid repeat taps, so one burst of taps starts the map app
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMapClicked();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onMapLongClicked();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails at once, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.messagePicture = null;

        locationImage.setOnClickListener(null);
        locationImage.setOnLongClickListener(null);
        locationImage = null;

        this.target = null;
    }
}
