/*
 * Shows on a map the Glympse location shares found in one conversation, named by the
 * EXTRA_CONV_URI intent extra. Once location permission is granted in onResume, refreshTask loads
 * the conversation. If its realtime location setting is YES, the task registers messageListener
 * and sends a RealtimeLocation request for that conversation. Each listChunk reply goes to
 * extractInvites, which turns message text into invite codes through the shared Glympse session,
 * keeps those whose ticket still has time left, and hands the list to the map and the user
 * selector. Session events arriving through a() redraw the map and selector, and the options menu
 * ends the screen with a quick-share result.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.MessageContext;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.ui.GlympseUserSelector;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.glympse.GlympseInfoWindowAdapter;
import com.welbetia.util.glympse.GlympseStore;
import com.welbetia.util.glympse.GlympseUtils;
import com.glympse.android.a.al;
import com.glympse.android.a.an;
import com.glympse.map.lib.Map;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the Glympse locations shared in a conversation on a map
 *
 */
public final class GlympseViewerActivity extends BaliWatchedActivity implements com.glympse.android.a.j {

    /** The Glympse user to show a route for, if any */
    private al glympse;

    /** A model of the contacts in a group */
    private GlympseUserSelector selector;

    /** The map object in which to display the glympse */
    private Map map;

    /** URI of the conversation to extract Glympse invite codes from */
    private String conversationUri;

    /** The conversation to extract Glympse invite codes from */
    private Conversation conversation;

    /** Invites for other to Glympses */
    private List<InviteRef> invites;

    /** Invite code passed in the launching intent */
    private String selectedCode;

    /** A flag indicating whether the map has timed out and shown empty */
    private boolean emptyNotified = false;

    /** A flag indicating whether the current map includes a ticket */
    private boolean hasTicket = false;

    /** Listener to respond to changes in the selector view */
    private final GlympseUserSelector.Listener selectorListener = new GlympseUserSelector.Listener() {

        // Does nothing once onDestroy has cleared map, so a selection that arrives after teardown
        // is dropped.
        @Override
        public final void onUserSelected(final al glympse) {
            if (map != null) {
                map.a(glympse, true);
                Map.a(0);
                map.a(glympse.f());
            }
        }

        @Override
        public final void onAllSelected() {
            if (map != null) {
                Map.a(2);
                map.a(true);
            }
        }
    };

    /**
     * Listener to extract Glympse sharing links
     */
    private final EventListener messageListener = new EventListener() {

        @Override
        public final void onResync() {
            // Nothing to do
        }

        @Override
        public final void onEvent(final ServiceMessage service) {
            // Only listChunk service events whose data has type "message" are used; every other
            // event is ignored.
            if (service == null || service.data == null) {
                return;
            }

            JSONObject json = service.data;
            String type = json.optString("type");

            if (!service.type.equals("listChunk") || !type.equals("message")) {
                return;
            }

            JSONArray elements = json.optJSONArray("elements");

            if (elements != null) {
                extractInvites(elements);
            }

            // The listener removes itself after the chunk marked last, so no further events reach
            // it from then on.
            if (json.optBoolean("last")) {
                Alaska.getMainModel().service.events.removeListener(this);
            }
        }
    };

    /** Asynchronously refreshes the conversation and messages */
    private BackgroundTask refreshTask = new BackgroundTask((byte)0) {

        @Override
        protected final void run() {

            conversation = Alaska.getMainModel().getConversation(conversationUri);

            // Nothing more happens unless the conversation's realtime location is YES and the map
            // still exists.
            if (conversation.realtimeLocationEnabled == TriState.YES && map != null) {
                // The listener is added before the request goes out, so replies that arrive at
                // once are not missed.
                Alaska.getMainModel().service.events.addListener(messageListener);
                Alaska.getMainModel().send(
                        DataStore.AppRequestFactory.newRequest(MessageContext.MessageContextType.RealtimeLocation.toString(), conversationUri, ""));
                map.a(conversation);
                selector.setConversation(conversation);
            }

        }
    };

    /** Collects the Glympse invites found in the given messages and shows them */
    private void extractInvites(final JSONArray elements) {

        // Each call starts a new list in the invites field, replacing the previous one. If the
        // session is gone, the list stays empty and the map and selector are left as they were.
        invites = new ArrayList<InviteRef>();
        com.glympse.android.a.n session = GlympseManager.getInstance().session;

        if (session == null) {
            return;
        }

        for (int i = 0; i < elements.length(); i++) {
            String aSender = elements.optJSONObject(i).optString("senderUri");
            String aMessage = elements.optJSONObject(i).optString("message");

            // Messages without text are skipped. So are messages where no invite or an empty code
            // is found, and those are logged.
            if (TextUtils.isEmpty(aMessage)) {
                continue;
            }

            com.glympse.android.b.b_2<String> invite = GlympseManager.getInstance().session.b(aMessage);

            if (invite == null) {
                AppLogger.logWarning("Glympse unable to extract invite codes, received null");
                continue;
            }

            String inviteCode = invite.a(0);
            if (TextUtils.isEmpty(inviteCode)) {
                AppLogger.logWarning("Glympse invite code was empty");
                continue;
            }

            session.a(inviteCode);
            al ticket;

            if (session.w().b(inviteCode) != null) {
                ticket = session.v().a();
            }
            else {
                ticket = session.v().b(inviteCode);
            }

            if (ticket == null) {
                continue;
            }

            // Tickets whose remaining time is zero or negative are dropped, so only live shares
            // reach the list, each paired with the URI of the sender that posted it.
            if (0L >= GlympseUtils.getRemainingTime(ticket)) {
                continue;
            }

            session.v().a(ticket);
            invites.add(new InviteRef(aSender, inviteCode));
        }

        // The list is pushed only while both map and selector exist, that is after a completed
        // onCreate and before onDestroy. The same list object goes to the map, the info window
        // adapter and the selector.
        if (map != null && selector != null) {
            map.e = invites;
            if (map.a != null) {
                map.a.setInfoWindowAdapter(new GlympseInfoWindowAdapter(map.getActivity(), map.e, map.f));
            }
            else {
                AppLogger.logError("getMap() is null");
            }
            if (map.c != null) {
                map.c.c = invites;
            }
            selector.setInvites(invites);

            map.a(conversation);
            selector.setConversation(conversation);
            // The code from EXTRA_SELECTED_CODE is applied again after every extraction.
            selector.setSelectedCode(selectedCode);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glympse_viewer);

        conversationUri = getIntent().getStringExtra("EXTRA_CONV_URI");
        selectedCode = getIntent().getStringExtra("EXTRA_SELECTED_CODE");

        // If the URI is missing or empty, set-up stops here and map and selector are left
        // unassigned.
        if (UiUtils.checkFailed(this, conversationUri != null && !conversationUri.isEmpty(), "No conversation URI specified in Intent")) {
            /* Error - abort */
            return;
        }

        GlympseManager.getInstance().setActive(true);

        selector = (GlympseUserSelector) findViewById(R.id.glympse_viewer_selector);
        // Both the selector and the map receive the shared session from GlympseManager; onPause
        // and onResume later reach it through selector.session and map.b.
        selector.session = GlympseManager.getInstance().session;
        selector.listener = selectorListener;

        map = (Map) getSupportFragmentManager().findFragmentById(R.id.glympse_viewer_map);
        map.a.setZoomControlsEnabled(false);
        Map.a(0);
        map.a.setCompassEnabled(false);
        map.b = GlympseManager.getInstance().session;

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setToolbarTitle(toolbar, getResources().getString(R.string.glympse));
        Alaska.getEventTracker().glympseViewCount++;
    }

    @Override
    public final void onPause() {
        // Mirrors onResume step by step, in the same order: the refresh task, the active flag, the
        // map and selector session calls, and this activity as a GlympseManager listener.
        refreshTask.stop();
        GlympseManager.getInstance().setActive(false);
        if (map.c != null && map.b != null) {
            map.b.b(map.c);
        }
        if (selector.session != null) {
            selector.session.b(selector);
        }
        GlympseManager.getInstance().removeListener((com.glympse.android.a.j) this);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Nothing starts unless ACCESS_FINE_LOCATION is granted; otherwise the call asks for it
        // with request code 31 and the location rationale string.
        if (PermissionUtils.checkOrRequestPermission(this, "android.permission.ACCESS_FINE_LOCATION", 31, R.string.rationale_access_location)) {

            refreshTask.start();
            GlympseManager.getInstance().setActive(true);

            if (map.c != null && map.b != null) {
                map.b.a(map.c);
            }
            if (selector.session != null) {
                selector.session.a(selector);
            }

            GlympseManager.getInstance().addListener((com.glympse.android.a.j) this);
            // hasTicket is set by a() once a ticket has been drawn, so returning to the screen
            // redraws the map.
            if (hasTicket) {
                map.a();
                map.a(false);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Clears the map's click listeners and drops map, selector and refreshTask, so
        // selectorListener and a() find map null and skip their work.
        if (map != null) {
            map.a.setOnMapClickListener(null);
            map.a.setOnMarkerClickListener(null);
        }

        map = null;
        selector = null;
        refreshTask = null;
        // messageListener is removed here as well, since it removes itself only after a chunk
        // marked last.
        Alaska.getMainModel().service.events.removeListener(messageListener);

        super.onDestroy();
    }

    @Override
    public final void a(final com.glympse.android.a.n session, final int evt, final int extra, final Object data) {

        // Only event 1 is handled. Its extra value is tested bit by bit against 0x200, 0x400000
        // and 0x8000, and the 0x8000 branch runs only when 0x400000 is not set.
        if (evt == 1) {
            if ((extra & 0x200) != 0) {
                // Bit 0x200 clears the shared session held by GlympseManager.
                GlympseManager.getInstance().session = null;
            }
            if ((extra & 0x400000) != 0) {
                an pair = (an) data;
                com.glympse.android.a.af ticket = GlympseManager.getInstance().session.a(pair);
                // The user's own ticket is the share of the user's location in this conversation.
                if (pair.user == GlympseManager.getInstance().session.v().a()) {
                    // The ticket is recorded under this conversation URI in both GlympseManager
                    // stores, and onPrepareOptionsMenu later reads it back through store.
                    GlympseManager.getInstance().store.add(conversationUri, ticket);
                    GlympseManager.getInstance().ticketStore.add(conversationUri, ticket);
                }

                if (map != null) {
                    // hasTicket is set only while the map exists, and it tells onResume to redraw
                    // the map when the screen comes back.
                    hasTicket = true;

                    map.a();

                    if (glympse != null) {
                        map.a(glympse, true);
                    }
                    else {
                        map.a(false);
                    }
                    map.a(ticket);

                    map.a();
                    selector.refresh();
                }
            }
            else if ((extra & 0x8000) != 0) {
                /* Only handled the first time */
                if (!emptyNotified && map != null) {
                    map.a();
                    selector.refresh();
                    map.a(false);
                }
                // The flag is set even when map is null, so this timeout branch does its work at
                // most once per activity.
                emptyNotified = true;
            }
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {

        // Exactly one of the two items shows: modify when this conversation has a stored ticket
        // that is non-null and passes i(), and reply otherwise, including when store is null or
        // has no entry.
        boolean active = false;
        GlympseStore store = GlympseManager.getInstance().store;

        if (store != null && store.hasConversation(conversationUri)) {
            com.glympse.android.a.af ticket = store.getTicket(store.getEntry(conversationUri));
            active = ticket != null && ticket.i();
        }

        if (menu != null) {
            MenuItem modify = menu.findItem(R.id.glympse_modify);
            MenuItem reply = menu.findItem(R.id.glympse_reply);

            if (modify != null) {
                modify.setVisible(active);
                modify.setEnabled(active);
            }
            if (reply != null) {
                reply.setVisible(!active);
                reply.setEnabled(!active);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_glympse_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            // Both items end the screen with RESULT_OK and OPEN_QUICK_SHARE_COMPONENT set to true
            // in the result intent.
            case R.id.glympse_modify:
                /* Fall through */
            case R.id.glympse_reply: {
                Intent intent = new Intent();
                intent.putExtra("OPEN_QUICK_SHARE_COMPONENT", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * An invite to view a Glympse
     */
    public final class InviteRef {

        /** URI of the invite's sender */
        public final String senderUri;

        /** Encoded invitation code from this invite */
        public final String inviteCode;

        /**
         * Constructor for an invite
         *
         * @param sender
         *            The URI of the sender
         * @param code
         *            The invite code
         */
        public InviteRef(final String sender, final String code) {

            // Both values are stored as given with no checks here, though extractInvites only
            // passes non-empty codes.
            senderUri = sender;
            inviteCode = code;
        }
    }
}
