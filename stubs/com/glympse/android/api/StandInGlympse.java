// Stand-in for the Glympse SDK's platform object (not on Maven Central): it records whether it runs,
// the invites being viewed and the listeners; without the Glympse service no location or ticket
// ever arrives, so the users seen through invites have no active ticket.
package com.glympse.android.api;

import com.glympse.android.a.af;
import com.glympse.android.a.al;
import com.glympse.android.a.an;
import com.glympse.android.a.j;
import com.glympse.android.a.n;
import com.glympse.android.b.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInGlympse implements GGlympse {
    /** An invite code as Glympse links carry it ("ABCD-1234"). */
    private static final Pattern INVITE_CODE = Pattern.compile("\\b([A-Za-z0-9]{3,4}-[A-Za-z0-9]{3,4})\\b");

    private boolean started;
    private final al self = new al("self");
    private final Map<String, al> viewed = new HashMap<String, al>();
    private final List<j> listeners = new CopyOnWriteArrayList<j>();

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public b_2<String> b(String text) {
        List<String> codes = new ArrayList<String>();
        if (text != null) {
            Matcher matcher = INVITE_CODE.matcher(text);
            while (matcher.find()) {
                codes.add(matcher.group(1).toUpperCase(java.util.Locale.US));
            }
        }
        return new b_2<String>(codes);
    }

    @Override
    public synchronized void a(String inviteCode) {
        if (!viewed.containsKey(inviteCode)) {
            viewed.put(inviteCode, new al(inviteCode));
        }
    }

    @Override
    public Tickets w() {
        return new Tickets() {
            @Override
            public af b(String inviteCode) {
                // The user shares nothing through the stand-in.
                return null;
            }
        };
    }

    @Override
    public Users v() {
        return new Users() {
            @Override
            public al a() {
                return self;
            }

            @Override
            public al b(String inviteCode) {
                synchronized (StandInGlympse.this) {
                    return viewed.get(inviteCode);
                }
            }

            @Override
            public void a(al user) {
                // Following needs the service's locations; nothing to follow here.
            }
        };
    }

    @Override
    public af a(an pair) {
        return pair == null ? null : pair.ticket;
    }

    @Override
    public void a(j listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void b(j listener) {
        listeners.remove(listener);
    }

    @Override
    public long J() {
        return System.currentTimeMillis();
    }
}
