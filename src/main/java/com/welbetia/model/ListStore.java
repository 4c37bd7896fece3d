package com.welbetia.model;

import com.welbetia.async.Preconditions;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.model.observers.core.BaseObservable;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.NativeModel;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
/**
 * A copy of the lists of one message channel of the core, kept up to date from the events the core
 * sends.
 *
 * A record asked for that the store does not hold yet is returned at once with exists MAYBE and
 * asked of the core (one pending lookup per key); the core's answer makes it YES, or NO when the
 * answer does not hold it. A whole list is asked for once and stays pending until the core sends
 * it. Every record and list is observable: reading one inside a task or loader makes that task or
 * loader run again when the store changes it.
 */
public abstract class ListStore {

    /**
     * The store's link to the core: what the store sends goes there, and the listeners added to it
     * hear every event the core sends (the store itself is one of them).
     */
    public static final class Connection {
        public final NativeModel model;
        /**
         * The same link as model, under the names the screens give it.
         */
        public final NativeModel eventBus;
        public final NativeModel events;
        public final NativeModel eventSource;
        public final NativeModel eventDispatcher;
        public final NativeModel eventHub;

        Connection(NativeModel model) {
            this.model = model;
            this.eventBus = model;
            this.events = model;
            this.eventSource = model;
            this.eventDispatcher = model;
            this.eventHub = model;
        }
    }

    /**
     * A whole list of the core: pending until the core has sent it.
     */
    public static final class ListResult<R extends JsonRecord> extends BaseObservable implements QueryResult<R>, Result<List<R>> {
        private final List<R> elements = new ArrayList<R>();
        private boolean pending = true;

        @Override
        public List<R> get() {
            Preconditions.onGetterCalled(this);
            return new ArrayList<R>(elements);
        }

        @Override
        public boolean isPending() {
            Preconditions.onGetterCalled(this);
            return pending;
        }

        @Override
        public int size() {
            Preconditions.onGetterCalled(this);
            return elements.size();
        }
    }

    protected interface RecordFactory<R extends JsonRecord> {
        R create(String key);
    }

    /**
     * One list of the core, by its type name.
     */
    protected final class StoreList<R extends JsonRecord> {
        final String type;
        final RecordFactory<R> factory;
        final Map<String, R> records = new HashMap<String, R>();
        /**
         * Keys asked of the core, by the cookie of the request that asked.
         */
        final Map<String, Set<String>> pendingLookups = new HashMap<String, Set<String>>();
        ListResult<R> all;
        /**
         * The queries for the elements that match some values, by their criteria, and the
         * criteria of the requests still unanswered, by cookie.
         */
        final Map<String, ListResult<R>> matching = new HashMap<String, ListResult<R>>();
        final Map<String, JSONObject> matchingCriteria = new HashMap<String, JSONObject>();
        final Map<String, String> matchingCookies = new HashMap<String, String>();

        public StoreList(String type, RecordFactory<R> factory) {
            this.type = type;
            this.factory = factory;
        }

        public synchronized R get(String key) {
            if (key == null) {
                key = "";
            }
            R record = records.get(key);
            if (record == null) {
                record = factory.create(key);
                records.put(key, record);
                if (key.isEmpty()) {
                    // nothing is known by no key: there is nothing to ask
                    record.exists = TriState.NO;
                    record.notifyObservers();
                } else {
                    requestElements(record);
                }
            }
            Preconditions.onGetterCalled(record);
            return record;
        }

        /**
         * Asks the core for the record again; it keeps what it holds until the answer.
         */
        public synchronized void refresh(String key) {
            R record = records.get(key);
            if (record == null) {
                get(key);
            } else {
                requestElements(record);
            }
        }

        private void requestElements(R record) {
            String cookie = type + ":" + (nextCookie++);
            Set<String> keys = new HashSet<String>();
            keys.add(record.getPrimaryKey());
            pendingLookups.put(cookie, keys);
            try {
                JSONArray elements = new JSONArray();
                elements.put(record.keyElement());
                JSONObject data = new JSONObject();
                data.put("type", type);
                data.put("elements", elements);
                data.put("cookie", cookie);
                send(new ServiceMessage("requestListElements", data));
            } catch (JSONException e) {
                pendingLookups.remove(cookie);
            }
        }

        /**
         * The whole list sorted in this order, kept sorted as the core changes it.
         */
        final Map<ListResult<R>, java.util.Comparator<? super R>> sortedViews = new LinkedHashMap<ListResult<R>, java.util.Comparator<? super R>>();

        public synchronized ListResult<R> getSorted(java.util.Comparator<? super R> order) {
            ListResult<R> view = new ListResult<R>();
            sortedViews.put(view, order);
            getAll();
            sort(view, order);
            return view;
        }

        private void sort(ListResult<R> view, java.util.Comparator<? super R> order) {
            view.elements.clear();
            view.elements.addAll(all.elements);
            java.util.Collections.sort(view.elements, order);
            view.pending = all.pending;
        }

        /**
         * The whole list without the elements the filter refuses, kept up to date as the core
         * changes it; refilter applies the filters again when what they read besides changes.
         */
        final Map<ListResult<R>, com.google.common.base.Predicate<? super R>> filteredViews = new LinkedHashMap<ListResult<R>, com.google.common.base.Predicate<? super R>>();

        public synchronized ListResult<R> getFiltered(com.google.common.base.Predicate<? super R> filter) {
            ListResult<R> view = new ListResult<R>();
            filteredViews.put(view, filter);
            getAll();
            refilter();
            return view;
        }

        public synchronized void refilter() {
            for (Map.Entry<ListResult<R>, com.google.common.base.Predicate<? super R>> view : filteredViews.entrySet()) {
                view.getKey().elements.clear();
                view.getKey().elements.addAll(com.google.common.collect.Collections2.filter(all.elements, view.getValue()));
                view.getKey().pending = all.pending;
                view.getKey().notifyObservers();
            }
        }

        public synchronized ListResult<R> getAll() {
            if (all == null) {
                all = new ListResult<R>();
                requestAll();
            }
            Preconditions.onGetterCalled(all);
            return all;
        }

        /**
         * The elements whose fields have the values of criteria: pending until the core has
         * answered, then kept up to date with what the core adds, changes and removes.
         */
        public synchronized ListResult<R> getMatching(JSONObject criteria) {
            String key = criteria.toString();
            ListResult<R> result = matching.get(key);
            if (result == null) {
                result = new ListResult<R>();
                matching.put(key, result);
                matchingCriteria.put(key, criteria);
                requestMatching(key);
            }
            Preconditions.onGetterCalled(result);
            return result;
        }

        private void requestMatching(String key) {
            String cookie = type + ":" + (nextCookie++);
            matchingCookies.put(cookie, key);
            try {
                JSONObject data = new JSONObject();
                data.put("type", type);
                data.put("criteria", matchingCriteria.get(key));
                data.put("cookie", cookie);
                send(new ServiceMessage("requestListMatching", data));
            } catch (JSONException e) {
                matchingCookies.remove(cookie);
            }
        }

        private boolean matches(R record, JSONObject criteria) {
            for (java.util.Iterator<String> names = criteria.keys(); names.hasNext(); ) {
                String name = names.next();
                Object actual = record.getJson().opt(name);
                if (actual == null || !String.valueOf(actual).equals(String.valueOf(criteria.opt(name)))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Puts the record in, or takes it out of, each answered query it now matches or not;
         * returns the queries that changed.
         */
        private Set<ListResult<R>> updateMatching(R record, boolean removed) {
            Set<ListResult<R>> changedResults = new HashSet<ListResult<R>>();
            for (Map.Entry<String, ListResult<R>> entry : matching.entrySet()) {
                ListResult<R> result = entry.getValue();
                if (result.pending) {
                    continue;
                }
                boolean belongs = !removed && matches(record, matchingCriteria.get(entry.getKey()));
                boolean contained = result.elements.contains(record);
                if (belongs && !contained) {
                    result.elements.add(placeOf(result.elements, record), record);
                    changedResults.add(result);
                } else if (!belongs && contained) {
                    result.elements.remove(record);
                    changedResults.add(result);
                } else if (belongs) {
                    changedResults.add(result);
                }
            }
            return changedResults;
        }

        /**
         * Where a record goes in a query's answer: right after the record whose key its key extends
         * (a reply's key is its comment's key and more) and those that extend that key too; else last.
         */
        private int placeOf(List<R> elements, R record) {
            int place = elements.size();
            for (int i = 0; i < elements.size(); i++) {
                String parent = elements.get(i).getPrimaryKey() + " ";
                if (record.getPrimaryKey().startsWith(parent)) {
                    place = i + 1;
                    while (place < elements.size() && elements.get(place).getPrimaryKey().startsWith(parent)) {
                        place++;
                    }
                }
            }
            return place;
        }

        private void requestAll() {
            try {
                JSONObject data = new JSONObject();
                data.put("type", type);
                send(new ServiceMessage("requestListAll", data));
            } catch (JSONException e) {
                // a fixed name never fails
            }
        }

        /**
         * Whether the last put changed what the store held of its record.
         */
        private boolean putChanged;

        /**
         * Reads one element the core sent into its record; returns the record.
         */
        private R put(JSONObject element, boolean merge) {
            R probe = factory.create("");
            probe.parse(element);
            String key = probe.getPrimaryKey();
            R record = records.get(key);
            putChanged = true;
            if (record == null) {
                records.put(key, probe);
                return probe;
            }
            String before = record.exists + " " + record.json;
            JSONObject json = element;
            if (merge) {
                json = record.getJson();
                for (java.util.Iterator<String> names = element.keys(); names.hasNext(); ) {
                    String name = names.next();
                    try {
                        json.put(name, element.get(name));
                    } catch (JSONException e) {
                        // the name came from the element itself
                    }
                }
            }
            record.parse(json);
            putChanged = !before.equals(record.exists + " " + record.json);
            return record;
        }

        synchronized void onEvent(String event, JSONObject data) {
            JSONArray elements = data.optJSONArray("elements");
            if (elements == null) {
                elements = new JSONArray();
            }
            List<JsonRecord> changed = new ArrayList<JsonRecord>();
            Set<ListResult<R>> changedResults = new HashSet<ListResult<R>>();
            boolean listChanged = false;
            if ("listMatching".equals(event)) {
                String key = matchingCookies.remove(data.optString("cookie"));
                ListResult<R> result = key == null ? null : matching.get(key);
                if (result != null) {
                    result.elements.clear();
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject element = elements.optJSONObject(i);
                        if (element != null) {
                            R record = put(element, false);
                            changed.add(record);
                            result.elements.add(placeOf(result.elements, record), record);
                        }
                    }
                    result.pending = false;
                    changedResults.add(result);
                }
            } else if ("listAll".equals(event)) {
                Set<String> present = new LinkedHashSet<String>();
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.optJSONObject(i);
                    if (element != null) {
                        R record = put(element, false);
                        present.add(record.getPrimaryKey());
                        changed.add(record);
                        changedResults.addAll(updateMatching(record, false));
                    }
                }
                for (R record : records.values()) {
                    if (!present.contains(record.getPrimaryKey()) && record.exists != TriState.NO) {
                        record.exists = TriState.NO;
                        changed.add(record);
                        changedResults.addAll(updateMatching(record, true));
                    }
                }
                if (all == null) {
                    all = new ListResult<R>();
                }
                all.elements.clear();
                for (String key : present) {
                    all.elements.add(records.get(key));
                }
                all.pending = false;
                listChanged = true;
            } else if ("listElements".equals(event) || "listAdd".equals(event) || "listChange".equals(event)) {
                boolean merge = "listChange".equals(event);
                Set<String> returned = new HashSet<String>();
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.optJSONObject(i);
                    if (element != null) {
                        R record = put(element, merge);
                        returned.add(record.getPrimaryKey());
                        // a lookup answered with the record as the store holds it is no change: an
                        // observer that asks for it each time it runs would run again without end
                        boolean recordChanged = putChanged || !"listElements".equals(event);
                        if (recordChanged) {
                            changed.add(record);
                            changedResults.addAll(updateMatching(record, false));
                        }
                        if (all != null && !all.pending && !all.elements.contains(record)) {
                            all.elements.add(record);
                            listChanged = true;
                        } else if (recordChanged && all != null && all.elements.contains(record)) {
                            listChanged = true;
                        }
                    }
                }
                // the keys a lookup asked for that the answer does not hold do not exist
                Set<String> asked = pendingLookups.remove(data.optString("cookie"));
                if (asked != null) {
                    for (String key : asked) {
                        R record = records.get(key);
                        if (!returned.contains(key) && record != null && record.exists == TriState.MAYBE) {
                            record.exists = TriState.NO;
                            changed.add(record);
                        }
                    }
                }
            } else if ("listRemove".equals(event)) {
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.optJSONObject(i);
                    if (element == null) {
                        continue;
                    }
                    R probe = factory.create("");
                    probe.parse(element);
                    R record = records.get(probe.getPrimaryKey());
                    if (record != null) {
                        record.exists = TriState.NO;
                        changed.add(record);
                        changedResults.addAll(updateMatching(record, true));
                        if (all != null && all.elements.remove(record)) {
                            listChanged = true;
                        }
                    }
                }
            }
            for (JsonRecord record : changed) {
                record.notifyObservers();
            }
            if (listChanged) {
                all.notifyObservers();
            }
            if ((listChanged || !changed.isEmpty()) && all != null) {
                for (Map.Entry<ListResult<R>, java.util.Comparator<? super R>> view : sortedViews.entrySet()) {
                    sort(view.getKey(), view.getValue());
                    view.getKey().notifyObservers();
                }
                refilter();
            }
            for (ListResult<R> result : changedResults) {
                result.notifyObservers();
            }
        }

        /**
         * The lookups still unanswered are asked again (their earlier requests are forgotten).
         */
        synchronized void reaskPending() {
            Set<String> keys = new HashSet<String>();
            for (Set<String> asked : pendingLookups.values()) {
                keys.addAll(asked);
            }
            pendingLookups.clear();
            for (String key : keys) {
                R record = records.get(key);
                if (record != null) {
                    requestElements(record);
                }
            }
        }

        /**
         * The core came up again: what was asked is asked again.
         */
        synchronized void resync() {
            pendingLookups.clear();
            for (Map.Entry<String, R> entry : records.entrySet()) {
                if (!entry.getKey().isEmpty()) {
                    requestElements(entry.getValue());
                }
            }
            if (all != null) {
                requestAll();
            }
            matchingCookies.clear();
            for (String key : matching.keySet()) {
                requestMatching(key);
            }
        }
    }

    public final Connection service;

    /**
     * The store's link itself (service.model), under the names the screens give it.
     */
    public final NativeModel events;
    public final NativeModel eventSource;

    private int nextCookie = 1;

    private final Map<String, StoreList<?>> lists = new LinkedHashMap<String, StoreList<?>>();

    private final EventListener storeListener = new EventListener() {
        @Override
        public void onEvent(ServiceMessage message) {
            StoreList<?> list = lists.get(message.data.optString("type"));
            if (list != null) {
                list.onEvent(message.type, message.data);
            }
        }

        @Override
        public void onResync() {
            for (StoreList<?> list : lists.values()) {
                list.resync();
            }
        }
    };

    protected ListStore(AdApiClient client) {
        service = new Connection(client instanceof NativeModel ? (NativeModel) client : new NativeModel(client));
        events = service.model;
        eventSource = service.model;
        service.model.addListener(storeListener);
    }

    protected <R extends JsonRecord> StoreList<R> addList(StoreList<R> list) {
        lists.put(list.type, list);
        return list;
    }

    public void send(ServiceMessage message) {
        service.model.sendMessage(message);
    }

    /**
     * The key properties of the elements of a list the store has no record class of: "id" unless
     * a subclass knows better (ApiRequestManager reads them from its schema).
     */
    protected List<String> keyProperties(String type) {
        return java.util.Collections.singletonList("id");
    }

    /**
     * The spec of such a list (its defaults), or null.
     */
    protected com.welbetia.model.api.ApiObjectSpec specOf(String type) {
        return null;
    }

    /**
     * The store's list of this type; a list of ApiObjects is made for a type the store has no
     * record class of.
     */
    private synchronized StoreList<?> listOf(final String type) {
        StoreList<?> list = lists.get(type);
        if (list == null) {
            final List<String> keys = keyProperties(type);
            final com.welbetia.model.api.ApiObjectSpec spec = specOf(type);
            list = addList(new StoreList<com.welbetia.model.api.ApiObject>(type, new RecordFactory<com.welbetia.model.api.ApiObject>() {
                @Override
                public com.welbetia.model.api.ApiObject create(String key) {
                    return new com.welbetia.model.api.ApiObject(type, keys, spec, key);
                }
            }));
        }
        return list;
    }

    /**
     * The element of the list of this type with this key; exists is MAYBE until the core has
     * answered.
     */
    public JsonRecord lookup(String type, String key) {
        return listOf(type).get(key);
    }

    /**
     * The elements of the list of this type that have the values of criteria (all of them without
     * criteria); pending until the core has answered.
     */
    public ListResult<? extends JsonRecord> select(String type, JSONObject criteria) {
        StoreList<?> list = listOf(type);
        return criteria == null ? list.getAll() : list.getMatching(criteria);
    }

    /**
     * The elements of the list the query names, read as objects of this class.
     */
    public <T> com.welbetia.model.api.ApiCollection<T> getCollection(com.welbetia.model.query.ApiQuery query, Class<T> kind) {
        return new com.welbetia.model.api.ApiCollection<T>(this, query, kind);
    }

    /**
     * The elements of the list the query names as a list loaded on demand: with load, at once.
     */
    public <T> com.welbetia.async.ChannelCommentList<T> queryList(com.welbetia.model.query.ApiQuery query, boolean load, Class<T> kind) {
        com.welbetia.model.api.PagedCollection<T> list = new com.welbetia.model.api.PagedCollection<T>(this, query, kind);
        if (load) {
            list.load(false);
        }
        return list;
    }

    /**
     * Asks the core again for the list of this type (or its elements with the values of criteria).
     */
    public void refreshList(String type, JSONObject criteria) {
        StoreList<?> list = listOf(type);
        synchronized (list) {
            if (criteria == null) {
                list.getAll();
                list.requestAll();
            } else {
                list.getMatching(criteria);
                list.requestMatching(criteria.toString());
            }
        }
    }

    /**
     * The listeners of the store's link, as the screens reach them (messageBus.listeners.add...).
     */
    public final class Listeners {
        public void add(EventListener listener) {
            service.model.addListener(listener);
        }

        public void remove(EventListener listener) {
            service.model.removeListener(listener);
        }
    }

    /**
     * The store's link to the core with its listeners.
     */
    public final class Link {
        public final Listeners listeners = new Listeners();
        /**
         * The same listeners, as the lookup screens name them.
         */
        public final Listeners lookupListeners = listeners;

        /**
         * The listener hears the core's messages of this type while its owner (a screen) is alive.
         */
        public void register(final String type, final com.welbetia.ui.listeners.MessageListener listener, Object owner) {
            final java.lang.ref.WeakReference<Object> ownerRef = new java.lang.ref.WeakReference<Object>(owner);
            service.model.addListener(new EventListener() {
                @Override
                public void onEvent(ServiceMessage message) {
                    if (ownerRef.get() == null) {
                        service.model.removeListener(this);
                    } else if (type.equals(message.type)) {
                        listener.onMessage(message);
                    }
                }

                @Override
                public void onResync() {
                }
            });
        }
    }

    /**
     * The link under the names the screens give it.
     */
    public final Link messageBus = new Link();
    public final Link messaging = messageBus;
    public final Link protocol = messageBus;
    public final Link recallState = messageBus;
    public final Link session = messageBus;
    public final Link notificationManager = messageBus;

    /**
     * The store's answers to what the screens read. Clearing them makes the store read the core
     * afresh: every record, list and query read so far is asked again (each keeps what it holds
     * until the answer).
     */
    public final class QueryResults {
        public void clear() {
            for (StoreList<?> list : lists.values()) {
                list.resync();
            }
        }
    }

    /**
     * The lookups the store asked and the core has not answered yet. Clearing them asks them again.
     */
    public final class PendingLookups {
        public void clear() {
            for (StoreList<?> list : lists.values()) {
                list.reaskPending();
            }
        }
    }

    public final class Caches {
        public final QueryResults store = new QueryResults();
    }

    /**
     * The store's caches as the chat screen clears them when it resumes (cache.store.clear(),
     * pendingCache.clear()).
     */
    public final Caches cache = new Caches();
    public final PendingLookups pendingCache = new PendingLookups();
}
