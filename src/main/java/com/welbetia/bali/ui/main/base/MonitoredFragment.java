package com.welbetia.bali.ui.main.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.messages.validation.SafeValidator;

import java.lang.reflect.Field;

/**
 * Base fragment that starts and stops its monitors as its visibility hint changes. It also records
 * spinner selections in a static field shared by every instance.
 */
public abstract class MonitoredFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private Handler handler;
    private boolean userVisible;

    protected SafeValidator messageRepository;
    /**
     * Static, so one selected position is shared by all instances and by the dropdown adapter that
     * marks the checked row.
     */
    protected static int selectedPosition;

    public MonitoredFragment() {
        // Bound to the constructing thread's looper, so posted enable/disable calls run on that
        // thread.
        handler = new Handler(Looper.myLooper());
    }

    /**
     * Call this method when entering the fragment
     */
    public abstract void enableMonitors();

    /**
     * Call this method when leaving the fragment
     */
    public abstract void disableMonitors();

    public abstract void refreshData();

    // enabling and disabling monitors is posted to the handler and only runs while the fragment is added
    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);

        // Kept so isVisibleToUser still reports the last hint passed in here.
        userVisible = visible;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // isAdded is checked when the runnable runs, not when the hint is set, so a
                // fragment detached in between gets neither call.
                if (MonitoredFragment.this.isAdded()) {
                    if (visible) {
                        MonitoredFragment.this.enableMonitors();
                        AppLogger.logDebug("enableMonitors in " + MonitoredFragment.this.getClass().getName());
                    } else {
                        MonitoredFragment.this.disableMonitors();
                        AppLogger.logDebug("disableMonitors in " + MonitoredFragment.this.getClass().getName());
                    }
                }
            }
        });
    }

    /*
     * true if either getUserVisibleHint or the last hint set on this fragment says it is visible.
     */
    public final boolean isVisibleToUser() {
        return this.getUserVisibleHint() || this.userVisible;
    }

    protected final void setActionBarTitle(final String title) {
        // Does nothing unless the activity is an AppCompatActivity.
        if (this.getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            final android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) this.getActivity()).getDelegate().getSupportActionBar();
            // When no action bar is returned, the title is silently left unchanged.
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(title);
            }
        }
    }

    protected final void resetToolbar(final String title) {
        if (this.getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            final Toolbar toolbar = (Toolbar) ((android.support.v7.app.AppCompatActivity) this.getActivity())
                    .findViewById(R.id.main_toolbar);

            final View bbmToolbar = toolbar.findViewById(R.id.bbm_toolbar);
            if (bbmToolbar != null) {
                // The spinner's listener is cleared before removal so a detached spinner no longer
                // calls back into this fragment.
                if (bbmToolbar instanceof Spinner) {
                    ((Spinner)bbmToolbar).setOnItemSelectedListener(null);
                }
                toolbar.removeView(bbmToolbar);
            }

            final TextView titleTextView = findTitleTextView(toolbar);
            // The title view comes from reflection and may be null, in which case its click
            // listener is left as is.
            if (titleTextView != null) {
                titleTextView.setOnClickListener(null);
            }

            setActionBarTitle(title);
        }
    }

    /**
     * Marks each view in the spinner dropdown list with its selected state.
     */
    protected static final class SpinnerAdapter2 extends ArrayAdapter<Object> {

        public SpinnerAdapter2(final Context context, final Object[] objects) {
            super(context, R.layout.nav_spinner_item, objects);
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            ((TextView) v.findViewById(android.R.id.text1)).setText("");
            return v;
        }

        @Override
        public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final View v = super.getDropDownView(position, convertView, parent);

            // Only rows of type j can be checked; the checked row is the one equal to the shared
            // selectedPosition.
            if (v instanceof android.support.v7.widget.AppCompatCheckedTextView) {
                ((android.support.v7.widget.AppCompatCheckedTextView) v).setChecked(position == selectedPosition);
            }

            return v;
        }

    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        selectedPosition = position;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }


    /**
     * returns the textview containing the title of the toolbar.
     */
    protected static TextView findTitleTextView(Toolbar toolbar) {
        // return the textview, or null if an exception occurs
        TextView titleTextView = null;
        // Every failure yields null instead of propagating, so callers must handle a null result.
        try {
            // get the private field mTitleTextView object
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");

            // Required because the field is private; without it, get throws
            // IllegalAccessException.
            f.setAccessible(true);

            // get the object belonging to this field
            titleTextView = (TextView) f.get(toolbar);

        } catch (NoSuchFieldException e) {
            // the field does not exist
            // titleTextView should remain null.

        } catch (IllegalAccessException e) {
            AppLogger.logError("ToolBar Title View IllegalAccessException", e);
            titleTextView = null;

        } catch (Exception e) {
            // also catch anything that aint NoSuchField or IllegalAccess..
            AppLogger.logError(e);
            titleTextView = null;
        }

        return titleTextView;
    }

}
