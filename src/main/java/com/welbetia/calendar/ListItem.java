package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a group's list (list "groupListItem"), known by its uri: a task with its assignee,
 * due time, category and priority.
 */
public class ListItem extends JsonRecord {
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
     * Whether the list or item is still there (not deleted): MAYBE until the core has sent it.
     */
    public TriState active = TriState.MAYBE;
    /**
     * Whether the user may delete it: MAYBE until the core has sent it.
     */
    public TriState deletable = TriState.MAYBE;
    /**
     * Who added it and who changed it last (uris, and names for those not in the group), and who
     * it is assigned to (uri).
     */
    public String addedById = "";
    public String addedByName = "";
    public String lastEditedById = "";
    public String lastEditedByName = "";
    public String assigneeId = "";

    public ListItem() {
    }

    protected ListItem(String uri) {
        this.uri = uri;
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", element.optString("id", uri));
        listUri = element.optString("listUri");
        name = element.optString("name", element.optString("title"));
        title = element.optString("title", name);
        category = element.optString("category");
        assigneeName = element.optString("assigneeName");
        dueSeconds = element.optLong("dueSeconds");
        priority = SyncScheduler.SyncRequests.ListItemEntry.ItemPriority.fromString(element.optString("priority"));
        active = element.optBoolean("deleted") ? TriState.NO : TriState.YES;
        deletable = element.optBoolean("deletable", true) ? TriState.YES : TriState.NO;
        addedById = element.optString("addedBy");
        addedByName = element.optString("addedByName");
        lastEditedById = element.optString("lastEditedBy");
        lastEditedByName = element.optString("lastEditedByName");
        assigneeId = element.optString("assigneeUri");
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
