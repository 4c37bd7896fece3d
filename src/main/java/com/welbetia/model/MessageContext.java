package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a message is about beyond its text (list "messageContext"), known by its id: a quote, a
 * link, a shared picture, a location and so on, with the data of that kind.
 */
public final class MessageContext extends JsonRecord {

    public enum MessageContextType {
        Quote,
        Link,
        Image,
        AssetImage,
        Video,
        Screencap,
        LargeMessage,
        SharedService,
        SharedChannelPost,
        SharedPhoto,
        SharedUrl,
        PartnerAppContent,
        RealtimeLocation,
        RealtimeLocationRequest,
        Unspecified;

        public static MessageContextType parse(String name) {
            for (MessageContextType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public String id = "";
    public MessageContextType type = MessageContextType.Unspecified;
    /**
     * The same as type.
     */
    public MessageContextType contextType = MessageContextType.Unspecified;
    public JSONObject data = new JSONObject();

    public MessageContext() {
    }

    MessageContext(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        type = MessageContextType.parse(element.optString("type"));
        contextType = type;
        JSONObject dataObject = element.optJSONObject("data");
        data = dataObject != null ? dataObject : new JSONObject();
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
