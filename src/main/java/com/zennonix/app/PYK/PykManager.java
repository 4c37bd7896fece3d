package com.zennonix.app.PYK;

import java.util.Collections;
import java.util.List;

/**
 * The PYK (people you know) results as setup counts them while it waits: source's snapshot holds
 * the suggestions found so far.
 */
public final class PykManager {
    public final Source source;

    public PykManager(PykConfig config) {
        source = config == null ? null : new Source(config);
    }

    public static final class Source {
        private final PykConfig config;

        Source(PykConfig config) {
            this.config = config;
        }

        public Snapshot getSnapshot() {
            return new Snapshot(config.fetchItems().get());
        }
    }

    public static final class Snapshot {
        private final List<Contact2> items;

        Snapshot(List<Contact2> items) {
            this.items = items != null ? items : Collections.<Contact2>emptyList();
        }

        public List<Contact2> getItems() {
            return items;
        }
    }
}
