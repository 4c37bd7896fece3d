package com.welbetia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Conversation;
import com.welbetia.ui.activities.GlympseViewerActivity;
import com.glympse.android.a.al;
import com.glympse.android.a.j;
import com.glympse.android.a.n;

import java.util.ArrayList;
import java.util.List;

/**
 * The row above the Glympse map that picks whose location to follow: everyone, or the sender of
 * one of the conversation's invites. It is redrawn when the platform reports events.
 */
public final class GlympseUserSelector extends LinearLayout implements j {

    /** Told which location the user picked. */
    public interface Listener {
        void onUserSelected(al user);

        void onAllSelected();
    }

    /** The platform the invites' users come from. */
    public n session;
    public Listener listener;

    private Conversation conversation;
    private List<GlympseViewerActivity.InviteRef> invites = new ArrayList<>();
    private String selectedCode;

    public GlympseUserSelector(Context context) {
        this(context, null);
    }

    public GlympseUserSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        refresh();
    }

    public void setInvites(List<GlympseViewerActivity.InviteRef> invites) {
        this.invites = invites != null ? invites : new ArrayList<GlympseViewerActivity.InviteRef>();
        refresh();
    }

    /** Picks the invite with this code (its sender is followed); null picks everyone. */
    public void setSelectedCode(String code) {
        selectedCode = code;
        refresh();
        select(code);
    }

    /** Redraws the choices: everyone, then each invite's sender. */
    public void refresh() {
        removeAllViews();
        addChoice(getResources().getString(R.string.glympse_selector_all), null);
        for (GlympseViewerActivity.InviteRef invite : invites) {
            addChoice(MessageFormatter.rawDisplayName(Alaska.getMainModel().getContact(invite.senderUri)), invite.inviteCode);
        }
    }

    private void addChoice(String label, final String code) {
        TextView choice = new TextView(getContext());
        choice.setText(label);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        choice.setPadding(padding, padding, padding, padding);
        choice.setTypeface(null, TextUtils.equals(code, selectedCode) ? Typeface.BOLD : Typeface.NORMAL);
        choice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCode = code;
                refresh();
                select(code);
            }
        });
        addView(choice);
    }

    private void select(String code) {
        if (listener == null) {
            return;
        }
        if (code == null) {
            listener.onAllSelected();
            return;
        }
        al user = session != null ? session.v().b(code) : null;
        if (user != null) {
            listener.onUserSelected(user);
        }
    }

    /** The platform's users or tickets changed: the choices are redrawn. */
    @Override
    public void a(n glympse, int listenerKind, int events, Object obj) {
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
}
