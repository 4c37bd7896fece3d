/*
 * Holds one user as the core describes it, read from a JSON element and keyed by its uri.
 * readFields reads the core fields. After super.parse, parse fills a second set of fields, some
 * copied from those core fields under the names the screens use and the rest read straight from
 * the element. The nested enums name entries of the string lists, which the has methods test by
 * exact name. notifyObservers copies exists into two fields before observers are told.
 */
package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user known to the core (list "user"), known by its uri.
 */
public final class Contact2 extends JsonRecord {
    public String uri = "";
    public String displayName = "";
    public String nickname = "";
    public String avatarHash = "";
    public long regId;
    public long userId;
    /**
     * The list is rebuilt on each read, so it is never null after readFields.
     */
    public List<String> pins = new ArrayList<String>();
    /**
     * The first of the PINs; empty when there is none.
     */
    public String pin = "";
    public String status = "";
    public String statusMessage = "";
    public String personalMessage = "";
    public boolean isContact;
    public TriState resolved = TriState.MAYBE;
    public TriState enterpriseState = TriState.MAYBE;

    public Contact2() {
    }

    Contact2(String uri) {
        this.uri = uri;
    }

    /**
     * A copy of another user's record as it stands now.
     */
    public Contact2(Contact2 other) {
        // Only uri and exists are copied directly. The other fields come from re-reading the other
        // record's json, and only when the core holds that user, so a copy of an unconfirmed user
        // keeps this class's defaults for everything else.
        uri = other.uri;
        exists = other.exists;
        if (other.exists == TriState.YES) {
            parse(other.json);
        }
    }

    @Override
    protected void readFields(JSONObject element) {
        uri = element.optString("uri", uri);
        displayName = element.optString("displayName");
        nickname = element.optString("nickname");
        avatarHash = element.optString("avatarHash");
        regId = element.optLong("regId");
        userId = element.optLong("userId");
        // A new list is built on each read, so a list handed out earlier is not changed by a later
        // read.
        pins = new ArrayList<String>();
        // A "pins" array wins over a single "pin": {"pins":["A","B"],"pin":"C"} gives [A, B], and
        // {"pin":"C"} alone gives [C]. When neither is present the list stays empty.
        JSONArray pinArray = element.optJSONArray("pins");
        if (pinArray != null) {
            for (int i = 0; i < pinArray.length(); i++) {
                pins.add(pinArray.optString(i));
            }
        } else if (element.has("pin")) {
            pins.add(element.optString("pin"));
        }
        // With pins [A, B], pin is A; with no pins it is blank.
        pin = pins.isEmpty() ? "" : pins.get(0);
        status = element.optString("status");
        statusMessage = element.optString("statusMessage");
        personalMessage = element.optString("personalMessage");
        // A user the element does not mark otherwise counts as a contact.
        isContact = element.optBoolean("isContact", true);
        // A missing "resolved" counts as YES while a missing "enterprise" counts as NO. A present
        // value maps true to YES and false to NO, so neither field is left at MAYBE after a read.
        resolved = element.has("resolved") ? (element.optBoolean("resolved") ? TriState.YES : TriState.NO) : TriState.YES;
        enterpriseState = element.has("enterprise") ? (element.optBoolean("enterprise") ? TriState.YES : TriState.NO) : TriState.NO;
    }

    @Override
    public String getPrimaryKey() {
        // keyElement sends the same uri, so the store key and the key element always agree.
        return uri;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("uri", uri);
    }

    /**
     * What the user's client can do, from the core's "capabilities" list.
     */
    public enum Capability {
        EphemeralMessaging,
        MessageRecall,
        PrivateChat,
        VoiceCall,
        VideoCall,
        LargeMessage,
        FileTransferStatus,
        Shred
    }

    /**
     * The same capabilities, as the private chat screen names them.
     */
    public enum ContactFeature {
        EphemeralMessaging,
        MessageRecall,
        PrivateChat,
        VoiceCall,
        VideoCall,
        LargeMessage
    }

    /**
     * Badges shown on the user's profile, from the core's "badges" list.
     */
    public enum Badge {
        SubscriberBadge
    }

    /**
     * Settings of the user's chats, from the core's "flags" list.
     */
    public enum Flag {
        Shred,
        Block,
        Mute
    }

    /**
     * These lists are filled by parse, not readFields. Their entries are tested by enum name in
     * hasCapability, hasFeature, hasBadge and hasFlag.
     */
    public List<String> capabilities = new ArrayList<String>();
    public List<String> badges = new ArrayList<String>();
    public List<String> flags = new ArrayList<String>();
    public List<String> aliases = new ArrayList<String>();
    public List<String> emails = new ArrayList<String>();
    public List<String> identities = new ArrayList<String>();
    public List<String> addresses = new ArrayList<String>();
    /**
     * The names the screens read the user's fields by: name and username are the display name,
     * statusText the status message, avatarId the avatar hash, chatKey, userKey and address the
     * uri, registrationId the regId, contactId the userId.
     */
    public String name = "";
    public String username = "";
    public String statusText = "";
    public String avatarId = "";
    public String chatKey = "";
    public String userKey = "";
    public String address = "";
    public long registrationId;
    public long contactId;
    public String customPin = "";
    public String vanityPin = "";
    public String emailAddress = "";
    public String location = "";
    public String timezoneId = "";
    public String dateOfBirth = "";
    public String phoneName = "";
    public String botUri = "";
    public String alternateStatusMessage = "";
    /**
     * The id of the user in the partner ecosystem (analytics).
     */
    public String ecoId = "";
    /**
     * The address and name of who sent an invitation, as the invite rows read them.
     */
    public String senderAddress = "";
    public String senderName = "";
    /**
     * When the user was last seen or changed.
     */
    public long timestamp;
    public long localContactId;
    public long groupId;
    public boolean isBot;
    public boolean isLocalContact;
    public boolean showsLocation;
    public boolean verified;
    public JSONObject protectedInfo = new JSONObject();
    public JSONObject directoryInfo = new JSONObject();
    public TriState trustState = TriState.MAYBE;
    public TriState trustLevel = TriState.MAYBE;
    public TriState bbmEnabled = TriState.MAYBE;
    public TriState present = TriState.MAYBE;
    public TriState registered = TriState.MAYBE;
    public TriState bbmStatus = TriState.MAYBE;
    public TriState screenshotState = TriState.MAYBE;
    public TriState customPinState = TriState.MAYBE;
    public TriState hasAvatar = TriState.MAYBE;
    public TriState hasCustomImage = TriState.MAYBE;
    public TriState userExists = TriState.MAYBE;
    public TriState userDataState = TriState.MAYBE;

    @Override
    public void parse(JSONObject element) {
        // A null element returns early after super.parse and leaves every field set below as it
        // was.
        super.parse(element);
        if (element == null) {
            return;
        }
        capabilities = strings(element, "capabilities");
        badges = strings(element, "badges");
        flags = strings(element, "flags");
        aliases = strings(element, "aliases");
        emails = strings(element, "emails");
        identities = strings(element, "identities");
        addresses = strings(element, "addresses");
        // These copy fields already on this object, so they hold the values those fields have when
        // parse reaches this point; a later change to displayName or uri does not carry over until
        // the next parse.
        name = displayName;
        username = displayName;
        statusText = statusMessage;
        avatarId = avatarHash;
        chatKey = uri;
        userKey = uri;
        address = uri;
        registrationId = regId;
        contactId = userId;
        customPin = element.optString("customPin");
        vanityPin = element.optString("vanityPin");
        emailAddress = element.optString("emailAddress");
        location = element.optString("location");
        timezoneId = element.optString("timezoneId");
        dateOfBirth = element.optString("dateOfBirth");
        phoneName = element.optString("phoneName");
        botUri = element.optString("botUri");
        alternateStatusMessage = element.optString("alternateStatusMessage");
        ecoId = element.optString("ecoId");
        senderAddress = element.optString("senderAddress");
        senderName = element.optString("senderName");
        timestamp = element.optLong("timestamp");
        localContactId = element.optLong("localContactId");
        groupId = element.optLong("groupId");
        isBot = element.optBoolean("isBot");
        // This is derived, not read: any nonzero localContactId, such as 42, makes it true, while
        // 0 or a missing field makes it false.
        isLocalContact = localContactId != 0;
        showsLocation = element.optBoolean("showsLocation");
        verified = element.optBoolean("verified");
        JSONObject info = element.optJSONObject("protectedInfo");
        // A missing field, or one that is not an object, gives an empty object, so both infos are
        // never null after a parse.
        protectedInfo = info != null ? info : new JSONObject();
        info = element.optJSONObject("directoryInfo");
        directoryInfo = info != null ? info : new JSONObject();
        trustState = Conversation.tri(element, "trusted", TriState.NO);
        // trustLevel always equals trustState, and below bbmStatus equals registered, which is YES
        // for any nonzero regId and NO for 0.
        trustLevel = trustState;
        bbmEnabled = Conversation.tri(element, "bbmEnabled", TriState.YES);
        present = Conversation.tri(element, "present", TriState.NO);
        registered = regId != 0 ? TriState.YES : TriState.NO;
        bbmStatus = registered;
        screenshotState = Conversation.tri(element, "screenshotNotify", TriState.NO);
        // These depend only on whether the text is blank: an avatarHash of "" gives NO, and any
        // other text gives YES.
        customPinState = customPin.isEmpty() ? TriState.NO : TriState.YES;
        hasAvatar = avatarHash.isEmpty() ? TriState.NO : TriState.YES;
        hasCustomImage = Conversation.tri(element, "customImage", TriState.NO);
    }

    /**
     * Collects each entry of the named array as text. A missing field, or one that is not an
     * array, gives an empty list, never null.
     */
    private static List<String> strings(JSONObject element, String name) {
        List<String> values = new ArrayList<String>();
        JSONArray array = element.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.optString(i));
            }
        }
        return values;
    }

    @Override
    public void notifyObservers() {
        // These are set before super.notifyObservers so that observers already read userExists and
        // userDataState matching exists.
        userExists = exists;
        userDataState = exists;
        super.notifyObservers();
    }

    public boolean hasCapability(Capability capability) {
        // This and hasFeature search the same capabilities list by enum name. The match is exact
        // and case-sensitive, so "voicecall" does not count as VoiceCall.
        return capabilities.contains(capability.name());
    }

    public boolean hasFeature(ContactFeature feature) {
        return capabilities.contains(feature.name());
    }

    public boolean hasBadge(Badge badge) {
        return badges.contains(badge.name());
    }

    public boolean hasFlag(Flag flag) {
        return flags.contains(flag.name());
    }

    /**
     * Whether the core holds the user.
     */
    public boolean isValid() {
        // MAYBE and NO both give false.
        return exists == TriState.YES;
    }

    /**
     * The user's PIN; the same as pin.
     */
    public String getPin() {
        return pin;
    }

    /**
     * Whether the user hid this contact (the core's "hidden" field of the user).
     */
    public boolean isHidden() {
        // This reads the record's json field directly rather than a parsed field, and gives false
        // when "hidden" is absent.
        return json.optBoolean("hidden", false);
    }
}
