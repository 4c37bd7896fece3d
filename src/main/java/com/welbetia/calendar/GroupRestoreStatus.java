package com.welbetia.calendar;

import com.welbetia.model.JsonRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the restore of one group stands after the account moved to a new device (list
 * "groupRestoreStatus"), known by its id. The chat list shows it as a banner row with its title and
 * an icon for its state.
 */
public final class GroupRestoreStatus extends JsonRecord {

    public enum State {
        NegotiatingReEntryWithDevice,
        SharedGroupRecoveryRequestSent,
        RecoverySuccessful,
        RecoveryFailedSuggestManualRetry,
        RecoveryFailed,
        ProtectedGroupRequiresJoin;

        /**
         * The state of this name, or null for a name the client doesn't know.
         */
        public static State parse(String name) {
            for (State value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    public String id = "";
    /**
     * The group's name, and the title the banner shows.
     */
    public String name = "";
    public String title = "";
    public String groupUri = "";
    public State state;

    public GroupRestoreStatus() {
    }

    GroupRestoreStatus(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        groupUri = element.optString("groupUri");
        name = element.optString("groupName");
        title = element.optString("title", name);
        state = State.parse(element.optString("state"));
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
