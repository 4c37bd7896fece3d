package com.welbetia.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stably maps items to ids by looking up previously seen ids.
 *
 * For efficiency, the ids are maintained in a flat array.
 */
public final class StableIdMap<K> {

    private Map<K, Long> idMap = new HashMap<K, Long>();
    long[] stableIds = new long[0];

    /**
     * Items seen in the previous call keep their id, and new items start from their hash code.
     * Items missing from this list lose their id. Ids are stored in list order, so stableIds[i]
     * belongs to items.get(i).
     */
    public final void assignIds(List<K> items) {
        int count = items.size();
        Map<K, Long> newMap = new HashMap<K, Long>();
        long[] stableIds = new long[items.size()];
        for (int i = 0; i < count; i++) {
            K item = items.get(i);
            Long id = this.idMap.get(item);
            if (id == null) {
                long candidateId = item.hashCode();
                while (this.idMap.containsValue(candidateId) || newMap.containsValue(candidateId)) {
                    candidateId++;
                }
                id = candidateId;
            }
            stableIds[i] = id;
            newMap.put(item, id);
        }
        this.idMap = newMap;
        this.stableIds = stableIds;
    }
}
