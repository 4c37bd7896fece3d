package com.welbetia.calendar;

import org.json.JSONObject;

/**
 * An item of a group's list (list "groupListItem"), known by its id: what to do, whether it is
 * done, how urgent it is, who it is assigned to and when it is due (dueDate, in seconds; 0 for
 * none). A deleted item stays in the list, marked isDeleted, until it is removed for good.
 */
public final class GroupListItem extends ListItem {

    public enum Status {
        Pending,
        Completed
    }

    public enum Priority {
        Low,
        Normal,
        High
    }

    public String itemId = "";
    public Status status = Status.Pending;
    public Priority priority = Priority.Normal;
    public String assigneeUri = "";
    public long dueDate;
    public boolean isDeleted;
    /**
     * Whether the user has not seen the item since it was added or changed.
     */
    public boolean isBold;

    public GroupListItem() {
    }

    GroupListItem(String id) {
        super(id);
        this.itemId = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        super.readFields(element);
        itemId = uri;
        status = "Completed".equals(element.optString("status")) ? Status.Completed : Status.Pending;
        Priority parsed = Priority.Normal;
        for (Priority value : Priority.values()) {
            if (value.name().equalsIgnoreCase(element.optString("priority"))) {
                parsed = value;
            }
        }
        priority = parsed;
        assigneeUri = assigneeId;
        dueDate = dueSeconds;
        isDeleted = element.optBoolean("deleted");
        isBold = !element.optBoolean("read");
    }
}
