package com.welbetia.model;

import com.welbetia.util.TriState;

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
        Avatar,
        DisplayName,
        PersonalMessage,
        NowPlayingMessage,
        NewContact,
        Buttons,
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

    /**
     * The text of the context (a display name, a link's title).
     */
    public String value = "";
    /**
     * The context's parts by kind; null when the context has none of that kind.
     */
    public JSONObject link;
    public JSONObject imageInfo;
    public JSONObject quote = new JSONObject();
    public JSONObject largeMessageData;
    /**
     * The local file a large message's text was saved to; null while there is none.
     */
    public String messageFile;
    public TriState hasLargeMessage = TriState.MAYBE;
    /**
     * The context's data under the names the bubbles read it by.
     */
    public JSONObject serviceData = data;
    public JSONObject fileData = data;
    public JSONObject rawData = data;
    public JSONObject payload = data;
    public JSONObject context = data;
    public JSONObject channelPost = data;

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element == null) {
            return;
        }
        value = element.optString("value", data.optString("value"));
        link = data.optJSONObject("link");
        imageInfo = data.optJSONObject("imageInfo");
        JSONObject quoted = data.optJSONObject("quote");
        quote = quoted != null ? quoted : data;
        largeMessageData = type == MessageContextType.LargeMessage ? data : null;
        hasLargeMessage = type == MessageContextType.LargeMessage ? TriState.YES : TriState.NO;
        messageFile = data.has("path") ? data.optString("path") : null;
        serviceData = data;
        fileData = data;
        rawData = data;
        payload = data;
        context = data;
        channelPost = data;
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }
}
