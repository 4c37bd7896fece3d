package com.welbetia.model.api;

import com.welbetia.ads.AdRequest2;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.config.AdServiceConfig;
import com.welbetia.model.JsonRecord;
import com.welbetia.model.ListStore;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A store of the lists a schema declares, on one channel of the core (the ads channel): elements
 * are known by the key properties of their spec and read as objects of the class a query asks for.
 */
public class ApiRequestManager extends ListStore {
    /**
     * The channel the manager sends on; messages sent through it directly bypass the store.
     */
    public final AdApiClient client;
    public final ApiSchema schema;
    public final AdServiceConfig config;

    public ApiRequestManager(AdApiClient client, ApiSchema schema, AdServiceConfig config) {
        super(client);
        this.client = client;
        this.schema = schema;
        this.config = config;
    }

    @Override
    protected List<String> keyProperties(String type) {
        ApiObjectSpec spec = schema.getSpec(type);
        return spec != null ? spec.keyProperties : super.keyProperties(type);
    }

    @Override
    protected ApiObjectSpec specOf(String type) {
        return schema.getSpec(type);
    }

    /**
     * The element of the query's list with this id: null while the core has not answered; a
     * TaskException when the core does not hold it.
     */
    public <T> T getObject(ApiQuery query, String id, Class<T> kind) throws TaskException {
        JsonRecord record = lookup(query.type, id);
        com.welbetia.async.Preconditions.onGetterCalled(record);
        if (record.exists == TriState.NO) {
            throw new TaskException("No " + query.type + " " + id);
        }
        return record.exists == TriState.YES ? ApiObjectCache.convert(record, kind) : null;
    }

    /**
     * The elements of the query's list for the request: those of its placement.
     */
    public <T> QueryResult<T> getQueryResult(ApiQuery query, Class<T> kind, AdRequest2 request) {
        JSONObject criteria = null;
        if (request != null && request.placement != null) {
            try {
                criteria = new JSONObject().put("placement", request.placement.name());
            } catch (JSONException e) {
                // a fixed name never fails
            }
        }
        final JSONObject matching = criteria;
        return new ApiCollection<T>(this, query, kind) {
            @Override
            ListStore.ListResult<? extends JsonRecord> result() {
                return store.select(query.type, matching);
            }
        };
    }
}
