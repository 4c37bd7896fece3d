package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a group's list (list "groupListItem"), known by its uri: a task with its assignee,
 * due time, category and priority.
 */
public final class ListItem extends JsonRecord {
    public String uri = "";
    public String listUri = "";
    public String name = "";
    public String title = "";
    public String category = "";
    public String assigneeName = "";
    /**
     * When the item is due, in seconds since the epoch; 0 when it has no due time.
     */
    public long dueSeconds;
    public SyncScheduler.SyncRequests.ListItemEntry.ItemPriority priority =
            SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.Normal;
    /**
     * The same as exists; some screens read it under this name.
     */
    public TriState state = TriState.MAYBE;

    public ListItem() {
    }

    ListItem(String uri) {
        this.uri = uri;
    }

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        state = exists;
    }

    @Override
    public void notifyObservers() {
        state = exists;
        super.notifyObservers();
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", element.optString("id", uri));
        listUri = element.optString("listUri");
        name = element.optString("name");
        title = element.optString("title", name);
        category = element.optString("category");
        assigneeName = element.optString("assigneeName");
        dueSeconds = element.optLong("dueSeconds");
        priority = SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.fromString(element.optString("priority"));
    }

    @Override
    public String getPrimaryKey() {
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }
}
