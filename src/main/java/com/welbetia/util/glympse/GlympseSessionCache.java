package com.welbetia.util.glympse;

import com.glympse.android.a.af;
import com.glympse.android.a.al;
import com.glympse.android.a.n;
import com.welbetia.util.TriState;
import com.zennonix.app.GlympseManager;

/**
 * The state of the Glympse shares the chat's location messages show, looked up by invite code
 * through the platform.
 */
public final class GlympseSessionCache {

    /** A share as a location message shows it. */
    public static final class Entry {
        public final String selectionCode;
        /** YES once the share is known, NO once it has ended for good, MAYBE while looked up. */
        public final TriState state;
        public final boolean closed;
        public final boolean ended;
        /** When the share ends, on the platform's clock (ms); 0 for a real-time share. */
        public final long expireTimeMs;
        public final long durationMs;

        Entry(String selectionCode, TriState state, boolean closed, boolean ended, long expireTimeMs, long durationMs) {
            this.selectionCode = selectionCode;
            this.state = state;
            this.closed = closed;
            this.ended = ended;
            this.expireTimeMs = expireTimeMs;
            this.durationMs = durationMs;
        }
    }

    /** The result of a lookup: the entry, or null when there is no share to show. */
    public static final class Lookup {
        private final Entry entry;

        Lookup(Entry entry) {
            this.entry = entry;
        }

        public Entry getEntry() {
            return entry;
        }
    }

    private GlympseSessionCache() {
    }

    /**
     * The share behind the invite code: none without a code or a platform; MAYBE while the
     * platform has not reached its user yet; then its ticket's end, or NO when it has none left.
     */
    public static Lookup lookup(String inviteCode) {
        n platform = GlympseManager.getInstance().glympse;
        if (inviteCode == null || inviteCode.isEmpty() || platform == null) {
            return new Lookup(null);
        }
        platform.a(inviteCode);
        al user = platform.v().b(inviteCode);
        if (user == null) {
            return new Lookup(new Entry(inviteCode, TriState.MAYBE, false, false, 0L, 0L));
        }
        af ticket = user.f();
        if (ticket == null) {
            return new Lookup(new Entry(inviteCode, TriState.NO, false, true, 0L, 0L));
        }
        long now = platform.J();
        return new Lookup(new Entry(inviteCode, TriState.YES, false, !ticket.i(), ticket.expireTime,
                Math.max(0L, ticket.expireTime - now)));
    }
}
