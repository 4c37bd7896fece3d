// Stand-in for the Glympse map library's map screen (com.glympse.map.lib.Map, not on Maven Central):
// a fragment that would draw the shared locations on a map. Without the map library nothing is drawn;
// it keeps what it is told to show (the platform, the users and tickets, the invites, the follow
// mode) so the viewer runs. Only the members called.
package com.glympse.map.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.glympse.android.a.af;
import com.glympse.android.a.al;
import com.glympse.android.a.j;
import com.glympse.android.a.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Map extends Fragment {

    /** What an info window of a user shows. */
    public interface InfoWindowAdapter {
    }

    /** The map's controls and handlers. */
    public static final class Controls {
        boolean zoomControlsEnabled = true;
        boolean compassEnabled = true;
        Object onMapClickListener;
        Object onMarkerClickListener;
        InfoWindowAdapter infoWindowAdapter;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }

        public void setOnMapClickListener(Object listener) {
            onMapClickListener = listener;
        }

        public void setOnMarkerClickListener(Object listener) {
            onMarkerClickListener = listener;
        }

        public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }
    }

    /** Hears the platform's events for the map; c holds the invites it shows. */
    public static final class Listener implements j {
        public List<?> c = Collections.emptyList();
        int events;

        @Override
        public void a(n glympse, int listener, int events, Object obj) {
            this.events++;
        }
    }

    /** 0 follows the selected user, 2 shows everyone. */
    static int followMode;

    public final Controls a = new Controls();
    /** The platform the map shows. */
    public n b;
    public final Listener c = new Listener();
    /** The invites shown. */
    public List<?> e = Collections.emptyList();
    /** The conversation whose shares are shown. */
    public Object f;

    private final List<af> tickets = new ArrayList<af>();
    private al followed;
    private boolean showAll;

    public static void a(int mode) {
        followMode = mode;
    }

    /** Follows the user (animating the camera when animate). */
    public void a(al user, boolean animate) {
        followed = user;
    }

    /** Shows the ticket. */
    public void a(af ticket) {
        if (ticket != null && !tickets.contains(ticket)) {
            tickets.add(ticket);
        }
    }

    /** Shows everyone (true) or the followed user. */
    public void a(boolean all) {
        showAll = all;
    }

    /** Draws the map again. */
    public void a() {
        if (getView() != null) {
            getView().invalidate();
        }
    }

    /** The conversation whose shares the map shows. */
    public void a(Object conversation) {
        f = conversation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
