// Stand-in for the messaging core (BbmCoreService of the native core library), which is not
// served by any public repository. It keeps, in memory and per message type, the lists that the
// app's requests fill (requestListAdd, requestListChange, requestListRemove) and answers the list
// reads (requestListAll, requestListElements, requestListMatching) from what was sent before
// (a change of an element not sent before sets it, one of an element removed is ignored),
// sending the matching events back through Callbacks.msgFromService on its own thread. A message
// added (to a chat or a group chat) is numbered within its conversation, and the conversation (made if new) then names it as
// its last message and counts it, as the core does; the user's own message names the user as its
// sender, and a message deleted keeps its place, marked deleted; a message's context sent with it (a quote)
// becomes a context record that the message names; the user's next text into a chat where the user
// edits a message is that message's new text; a message to a user goes into the chat with
// that user alone (made if new); a channel the user owns, subscribed to or joined
// is kept in the user's channel list; a channel search finds the channels held by name; a post's
// comment is listed under the post's key and known by its comment key; a comment (on a post, a group list or a group picture)
// is timed and names the user as its writer; the reports, likes and comments on a post are counted
// on the post (a comment removed counted off), the reports on a comment on the comment (a post's or comment's report status goes
// with it when it is deleted and is no longer reported once its reports are ignored), a post opened
// is a visit of it, and a channel's statistics are counted from its posts,
// their visits, likes and comments, and its subscribers; an invitation sent gets an id and waits for an
// answer, and one accepted makes its
// user a contact; an invitation to a group sent to a PIN is a sent invitation of the group, one to
// a channel reaches the chat with its invitee; a directory search finds the enterprise users it holds; the users a new
// conversation invites, and those invited into it later, are its participants, and a message's status is its state with each of
// them (the core reports delivery states: a message the user sends is Sent once taken); a timed
// message's content gets a record of its own with how long it may be viewed; a location gets an
// id and is posted, as a message, into the chats the app then names, as a ping is; a new element of the
// groups channel's uri-keyed lists gets a uri; the user who makes a group is its admin, a new
// group gets its first chat (a group chat made for the user is the user's own, ownerUri), and a group's admin password is kept to answer requests for admin
// rights by password; a group chat keeps the history duration set; a group picture gets an id
// and a uri, and a picture to resize is used as it is; a group chat message's kind is its type,
// and a picture sent into a group chat becomes one of the group's pictures, which the message
// names; a channel post's picture file is listed
// as the post's image with its size; a message that carries a file (filePath) gets the file's
// transfer, done, and a file or voice note also the shared file of the same id (a file also the
// transfer's entry); a custom PIN is granted, and becomes the user's PIN and custom PIN, unless
// another user holds it; another user's custom PIN resolves to that user's PIN; an address asked for
// (list "invitee") that is a user's PIN is known as that user's (uri and name); partner
// and web access tokens are made for the user; the services list and a bought sticker pack are
// read from the store's server on this machine (store.base_url), a pack (found by its SKU) with
// its stickers; an ad placed in its list keeps
// its slot (the change's position) in its metadata. Setup is not requested until the account's
// credentials are sent (bbidCredentials, or setupStart with a user PIN): then they count as
// verified, the user of this device is known by the PIN sent (a user PIN is made from the ecoId)
// and by a uri that ends in the user's id, and setup runs to success, with the user's registration id, the contacts' default category, the
// channels ready and the groups channel's limits and the user's uri. A contact gets a registration id too, and is
// in one category: one added or changed to another category leaves the one it was in (a listRemove of its
// old categoryMember record, which the app knows by its categoryId and contactUri); a new
// conversation names its participants (invited by uri, or by the PIN of a user the core knows);
// the user who makes a group is its first member. It has no
// canned content: an empty store answers with empty lists.
// A partner app it knows (list "partnerApp") is authorized for the user once the user allows it
// (and no longer once the user removes the game permissions),
// and its contact information for the app is the user's token with the app; the status chosen
// becomes the user's status; a feed item, a photo to share and the user's new personal message
// become the user's updates, the photo pending until it is uploaded.
// A chat ended is removed, shredded with its messages, or removed with its people blocked; a contact
// deleted with Block is blocked, and one deleted while blocked stays a known user; the chat history
// is deleted from the user's chats (or from the chats named) or backed up; an ad hidden is removed,
// and so are the ads of a sponsor blocked; a received group invitation is known by its id alone, and a wrong passphrase for it fails with one try fewer
// (a group made by joining through it carries its passphrase);
// the recent channel posts are the posts of the channels the user subscribed to and did not hide
// from the updates, and a post marked
// read on the updates screen is read.
package com.rim.bbm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class BbmCoreService {

    public enum MessageType {
        Core,
        Groups,
        Ads
    }

    public interface Callbacks {
        void serviceStopped(boolean fatal);

        void msgFromService(MessageType messageType, byte[] buffer);

        void serviceReady();
    }

    public static final class Options {
        String databaseKey;

        public void setDatabaseKey(String databaseKey) {
            this.databaseKey = databaseKey;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Callbacks callbacks;
    private final String homeDirectory;
    private final Options options;
    private String appVersion;

    private ExecutorService worker;
    private boolean started;
    private final AtomicLong nextId = new AtomicLong(1);

    /**
     * Per message type, per list type ("type" of the request), the elements by key, in order of
     * addition.
     */
    private final EnumMap<MessageType, Map<String, LinkedHashMap<String, JSONObject>>> lists =
            new EnumMap<MessageType, Map<String, LinkedHashMap<String, JSONObject>>>(MessageType.class);

    /** The elements removed, by message type, list type and key: a change of one makes nothing again. */
    private final java.util.Set<String> removedElements = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    public BbmCoreService(Context context, Callbacks callbacks, String homeDirectory, Options options) {
        this.callbacks = callbacks;
        this.homeDirectory = homeDirectory;
        this.options = options;
        // setup is not requested yet; the account uses the device's PIN, not a user PIN
        global("setupState", new JSONObject(java.util.Collections.singletonMap("state", "NotRequested")));
        global("isUpinEnabled", false);
        // the directory the core keeps the users' pictures in, one directory a PIN
        global("avatarBaseDirectory", new java.io.File(homeDirectory.isEmpty() ? System.getProperty("java.io.tmpdir") : homeDirectory, "avatars") + java.io.File.separator);
        // it reports the delivery state of messages, and timed messages can be sent
        global("messageStatusSupported", true);
        global("EPHEMERALFeatureState", new JSONObject(java.util.Collections.singletonMap("enabled", true)));
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Starts the service once; serviceReady follows on the service's thread. A second start while
     * running returns false.
     */
    public synchronized boolean startService() {
        if (started) {
            return false;
        }
        started = true;
        running = this;
        worker = Executors.newSingleThreadExecutor();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.serviceReady();
            }
        });
        return true;
    }

    public synchronized void stopService() {
        if (!started) {
            return;
        }
        started = false;
        final ExecutorService w = worker;
        w.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.serviceStopped(false);
            }
        });
        w.shutdown();
    }

    /**
     * Takes one JSON message, {"name":{...}}. Returns false while the service is not started. An
     * empty message is accepted and does nothing.
     */
    public synchronized boolean msgToService(final MessageType messageType, byte[] buffer) {
        if (!started) {
            return false;
        }
        if (buffer == null || buffer.length == 0) {
            return true;
        }
        final String text = new String(buffer, UTF8);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                handle(messageType, text);
            }
        });
        return true;
    }

    private void handle(MessageType messageType, String text) {
        JSONObject request;
        String name;
        JSONObject body;
        try {
            request = new JSONObject(text);
            if (request.length() == 0) {
                return;
            }
            name = request.names().getString(0);
            body = request.optJSONObject(name);
            if (body == null) {
                body = new JSONObject();
            }
        } catch (JSONException e) {
            return;
        }
        String type = body.optString("type", "");
        LinkedHashMap<String, JSONObject> list = list(messageType, type);
        JSONArray elements = body.optJSONArray("elements");
        if (elements == null) {
            elements = new JSONArray();
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("type", type);
            if (body.has("cookie")) {
                reply.put("cookie", body.get("cookie"));
            }
            JSONArray out = new JSONArray();
            String event;
            JSONObject edited = null;
            if ("requestListAll".equals(name)) {
                for (JSONObject element : list.values()) {
                    out.put(new JSONObject(element.toString()));
                }
                event = "listAll";
            } else if ("requestListElements".equals(name)) {
                for (int i = 0; i < elements.length(); i++) {
                    if ("channelStats".equals(type)) {
                        channelStats(messageType, keyOf(elementOrKey(elements.get(i))));
                    }
                    if ("invitee".equals(type)) {
                        inviteeKnown(messageType, elementOrKey(elements.get(i)).optString("id"));
                    }
                    JSONObject found = list.get(keyOf(type, elementOrKey(elements.get(i))));
                    if (found != null) {
                        out.put(new JSONObject(found.toString()));
                    }
                }
                event = "listElements";
            } else if ("requestListMatching".equals(name)) {
                JSONObject criteria = body.optJSONObject("criteria");
                for (JSONObject element : list.values()) {
                    if (criteria == null || matches(element, criteria)) {
                        out.put(new JSONObject(element.toString()));
                    }
                }
                event = "listMatching";
            } else if ("requestListAdd".equals(name) && messageType == MessageType.Groups && "groupMember".equals(type)
                    && elements.optJSONObject(0) != null && elements.getJSONObject(0).optBoolean("pending")) {
                // members invited by PIN are not members yet: each PIN gets the group's sent invitation
                for (int i = 0; i < elements.length(); i++) {
                    groupInviteSent(messageType, elements.getJSONObject(i));
                }
                return;
            } else if ("requestListAdd".equals(name) && "message".equals(type) && (edited = editing(messageType, elements.optJSONObject(0))) != null) {
                // the user's next text into a chat where the user edits a message is that message's new text
                send(messageType, "listChange", type, edited.put("content", elements.getJSONObject(0).optString("content")).put("editing", false));
                return;
            } else if ("requestListAdd".equals(name)) {
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = new JSONObject(elements.getJSONObject(i).toString());
                    if (("message".equals(type) || "groupChat".equals(type)) && !element.has("messageId")) {
                        if (!element.has("conversationUri") && element.has("userUri")) {
                            // a message to a user goes into the chat with that user
                            element.put("conversationUri", chatWith(messageType, element.optString("userUri")));
                        }
                        // messages are numbered within their conversation, from 1
                        element.put("messageId", String.valueOf(nextMessageNumber(messageType, type, element.optString("conversationUri"))));
                        if (!element.has("timestamp")) {
                            element.put("timestamp", System.currentTimeMillis() / 1000);
                        }
                        if (("message".equals(type) || "groupChat".equals(type)) && !element.optBoolean("incoming") && !element.has("senderUri")) {
                            // the user's own message (in a chat or a group chat) is sent by the user
                            element.put("senderUri", me(MessageType.Core));
                        }
                        if (element.optInt("timebomb") > 0 && !element.has("ephemeralData")) {
                            // a timed message's content is known by an id of its own, with how long it may be viewed
                            JSONObject timed = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())).put("durationSeconds", element.optInt("timebomb"));
                            list(messageType, "ephemeralMetaData").put(timed.getString("id"), timed);
                            send(messageType, "listAdd", "ephemeralMetaData", timed);
                            element.put("ephemeralData", new JSONObject().put("ephemeralMetaDataId", timed.getString("id")));
                        }
                        if ("message".equals(type) && element.optJSONObject("contextData") != null && !element.has("contextId")) {
                            // a message's context (a quote...) is a record of its own, of the kind sent, with the data sent
                            // (its fields by name and as its data); the message is then a text with that context
                            JSONObject context = new JSONObject(element.getJSONObject("contextData").toString()).put("id", String.valueOf(nextId.getAndIncrement()))
                                    .put("type", element.optString("contextType")).put("data", element.getJSONObject("contextData"));
                            list(messageType, "messageContext").put(context.getString("id"), context);
                            send(messageType, "listAdd", "messageContext", context);
                            element.put("contextId", context.getString("id")).put("type", "TextWithContext");
                        }
                        if ("groupChat".equals(type) && !element.has("contentType")) {
                            // a group chat message's kind is its type (a text, a photo, a sticker...)
                            element.put("contentType", element.optString("type", "Text"));
                            if ("Photo".equals(element.optString("type")) && element.optJSONObject("data") != null && !element.has("pictureId")) {
                                groupPictureSent(messageType, element);
                            }
                        }
                    } else if (messageType == MessageType.Groups && "groupPicture".equals(type) && !element.has("id")) {
                        // a group's picture is known by its id within the group, and by its uri
                        String id = String.valueOf(nextId.getAndIncrement());
                        element.put("id", id);
                        element.put("uri", type + ":" + id);
                        if (!element.has("timestamp")) {
                            element.put("timestamp", System.currentTimeMillis() / 1000);
                        }
                    } else if ("channelPostComment".equals(type) && !element.has("key")) {
                        // a comment is listed under the key of its post
                        element.put("key", element.optString("postKey"));
                    } else if (keyOf(element) == null || ("pendingContact".equals(type) || "channelInvite".equals(type) || "location".equals(type)) && !element.has("id")
                            || messageType == MessageType.Groups && URI_KEYED_GROUP_LISTS.contains(type) && !element.has("uri")) {
                        // an invitation sent by PIN (or to a channel), or a location, is numbered by the core, like any element without a key
                        if (messageType == MessageType.Groups && URI_KEYED_GROUP_LISTS.contains(type)) {
                            // the groups channel's own lists know their elements by uri
                            element.put("uri", type + ":" + nextId.getAndIncrement());
                        } else {
                            element.put("id", String.valueOf(nextId.getAndIncrement()));
                        }
                    }
                    if (messageType == MessageType.Groups && "group".equals(type) && !element.has("isAdmin")) {
                        // the user who makes a group is its admin
                        element.put("isAdmin", true);
                    }
                    if (messageType == MessageType.Groups && "groupConversation".equals(type) && !element.has("lastMessage")) {
                        // a new chat of a group has no message yet: messages are numbered from 1; the user who makes it owns it
                        element.put("lastMessage", "0").put("ownerUri", me(MessageType.Core));
                    }
                    if ("groupListComment".equals(type) || "groupPictureComment".equals(type) || "channelPostComment".equals(type) || "groupPicture".equals(type)) {
                        commentWritten(messageType, type, element);
                    }
                    if ("pendingContact".equals(type) && !element.optBoolean("incoming", true) && !element.has("responseStatus")) {
                        // an invitation the user sends is taken for delivery: it waits for the other user's answer
                        element.put("responseStatus", "Accepted");
                        if (element.has("pin") && !element.has("userUri")) {
                            element.put("userUri", invitee(messageType, element.optString("pin")));
                        }
                    }
                    if ("conversation".equals(type) && element.optString("conversationUri").contains("/private_") && !element.has("privateChat")) {
                        // a private chat the user starts (its uri named so) is set up with its contact at once
                        element.put("privateChat", new JSONObject().put("state", "Established"));
                    }
                    if ("channelInvite".equals(type) && !element.has("body")) {
                        // the text sent with the invitation is its body
                        element.put("body", element.optString("message"));
                    }
                    if ("channelPost".equals(type) && element.optString("imagePath").length() > 0 && !element.has("images")) {
                        // the post's picture file is uploaded and listed as the post's image
                        element.put("images", new JSONArray().put(postPicture(element.optString("imagePath"), element.optString("imageMimeType"))));
                    }
                    if ("message".equals(type) && element.optString("filePath").length() > 0 && !element.has("fileTransferId")) {
                        fileTransfer(messageType, element);
                    }
                    held(messageType, type, element);
                    JSONObject held = list.get(keyOf(type, element));
                    categoryLeft(messageType, type, held, element);
                    if (held != null) {
                        // a record held already takes what the add carries and keeps the rest
                        for (Iterator<String> fields = element.keys(); fields.hasNext(); ) {
                            String field = fields.next();
                            held.put(field, element.get(field));
                        }
                        element = held;
                    }
                    list.put(keyOf(type, element), element);
                    out.put(new JSONObject(element.toString()));
                }
                event = "listAdd";
            } else if ("requestListChange".equals(name)) {
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject change = elements.getJSONObject(i);
                    String changeKey = keyOf(type, change);
                    if (changeKey == null) {
                        continue;
                    }
                    JSONObject stored = list.get(changeKey);
                    if (stored == null && removedElements.contains(messageType + "|" + type + "|" + changeKey)) {
                        // a core changes no element that was removed
                        continue;
                    }
                    if (stored == null) {
                        // a change of an element never sent before sets it as it is given
                        stored = new JSONObject();
                        list.put(changeKey, stored);
                    }
                    if ("channelPost".equals(type) && change.has("liked") && change.optBoolean("liked") != stored.optBoolean("liked")) {
                        // the user's like is counted on the post, or taken back
                        stored.put("hypeCount", stored.optInt("hypeCount") + (change.optBoolean("liked") ? 1 : -1));
                    }
                    categoryLeft(messageType, type, stored, change);
                    Iterator<String> keys = change.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        stored.put(key, change.get(key));
                    }
                    held(messageType, type, stored);
                    if ("ad".equals(type) && change.optJSONObject("position") != null) {
                        // an ad placed in its list keeps its slot in its metadata
                        JSONObject metadata = stored.optJSONObject("metadata") != null ? stored.getJSONObject("metadata") : new JSONObject();
                        stored.put("metadata", metadata.put("orderingIndex", change.getJSONObject("position").optString("orderingIndex")));
                    }
                    out.put(new JSONObject(stored.toString()));
                }
                event = "listChange";
            } else if ("requestListRemove".equals(name)) {
                // a message deleted keeps its place in its chat (or group chat), marked deleted
                boolean marked = "message".equals(type) || "groupChat".equals(type);
                // a contact deleted with block, or a user on the blocked list, stays a known user, no longer a contact
                boolean unlisted = "user".equals(type) && elements.optJSONObject(0) != null
                        && (elements.optJSONObject(0).optBoolean("block") || onBlockedList(messageType, elements.optJSONObject(0).optString("uri")));
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject removed = marked || unlisted ? list.get(keyOf(type, elementOrKey(elements.get(i)))) : list.remove(keyOf(type, elementOrKey(elements.get(i))));
                    if (removed != null) {
                        out.put(new JSONObject((marked ? removed.put("deleted", true) : unlisted ? removed.put("isContact", false) : removed).toString()));
                        removedElements.add(messageType + "|" + type + "|" + keyOf(type, elementOrKey(elements.get(i))));
                        if ("pendingContact".equals(type) && elementOrKey(elements.get(i)).optBoolean("report")) {
                            invitationBlocked(messageType, removed);
                        }
                        if ("user".equals(type) && elementOrKey(elements.get(i)).optBoolean("block")) {
                            // a contact deleted with block: its invitations are blocked
                            userBlocked(messageType, removed.optString("uri"), "ContactInvitation");
                        }
                    }
                }
                event = marked || unlisted ? "listChange" : "listRemove";
            } else if ("bbidCredentials".equals(name) || "setupStart".equals(name)) {
                setup(messageType, body);
                return;
            } else if ("conversationsUpdated".equals(name)) {
                locationPosted(messageType, body);
                return;
            } else if ("ping".equals(name)) {
                pinged(messageType, body);
                return;
            } else if ("mpcInvite".equals(name)) {
                // the users invited into a chat join its participants
                participantsInvited(messageType, body);
                return;
            } else if ("getMessageStatus".equals(name)) {
                messageStatus(messageType, body);
                return;
            } else if ("groupPictureResize".equals(name)) {
                // stands in for the resize: a picture file that is there is used as it is, as its
                // own thumbnail
                String picturePath = body.optString("picturePath");
                boolean found = new java.io.File(picturePath).isFile();
                JSONObject result = new JSONObject();
                result.put("groupUri", body.optString("groupUri"));
                result.put("picturePath", picturePath);
                result.put("status", found ? "Succeeded" : "FailedFileDoesNotExist");
                if (found) {
                    result.put("picturePathThumbnail", picturePath);
                }
                callbacks.msgFromService(messageType, new JSONObject().put("groupPictureResizeResult", result).toString().getBytes(UTF8));
                return;
            } else if ("groupConversationClear".equals(name)) {
                groupChatCleared(messageType, body);
                return;
            } else if ("deleteChatHistory".equals(name) || "backupChatHistory".equals(name)) {
                chatHistory(messageType, "deleteChatHistory".equals(name), null);
                return;
            } else if ("clearChatHistory".equals(name)) {
                // the history of the chats named is deleted, as the whole history is by deleteChatHistory
                JSONArray uris = body.getJSONArray("conversationUris");
                List<String> chats = new ArrayList<String>();
                for (int i = 0; i < uris.length(); i++) {
                    chats.add(uris.getString(i));
                }
                chatHistory(messageType, true, chats);
                return;
            } else if ("setGroupChatHistory".equals(name)) {
                // the chat's history is kept for the duration set
                changeField(messageType, "groupConversation", body.optString("groupUri"), "historyDuration", body.optString("duration"));
                return;
            } else if ("setGroupAdminPassword".equals(name) || "requestGroupAdminByPassword".equals(name)) {
                groupAdminPassword(messageType, "setGroupAdminPassword".equals(name), body);
                return;
            } else if ("cloudDsSearch".equals(name)) {
                directorySearch(messageType, body);
                return;
            } else if ("hideAd".equals(name) || "blockSponsor".equals(name)) {
                // an ad hidden is removed, as one whose call to action is used; a sponsor blocked
                // through one of its ads has each of its ads (the same sponsorId) removed
                JSONObject hidden = list(messageType, "ad").get(body.optString("id"));
                for (Iterator<JSONObject> ads = list(messageType, "ad").values().iterator(); hidden != null && ads.hasNext(); ) {
                    JSONObject ad = ads.next();
                    if (ad == hidden || "blockSponsor".equals(name) && hidden.has("sponsorId") && hidden.optString("sponsorId").equals(ad.optString("sponsorId"))) {
                        ads.remove();
                        send(messageType, "listRemove", "ad", ad);
                    }
                }
                return;
            } else if ("groupInviteResponse".equals(name)) {
                groupInviteResponse(messageType, body);
                return;
            } else if ("chatAction".equals(name)) {
                chatAction(messageType, body);
                return;
            } else if ("addUri".equals(name)) {
                // a tap on another device brings that device's PIN: when it is to be added, it is invited as a PIN typed would be
                if (body.optBoolean("add")) {
                    String pin = new String(android.util.Base64.decode(body.optString("uri"), android.util.Base64.NO_WRAP), UTF8);
                    handle(messageType, new JSONObject().put("requestListAdd", new JSONObject().put("type", "pendingContact").put("elements", new JSONArray().put(new JSONObject()
                            .put("pin", pin).put("type", "Pin").put("message", "").put("incoming", false).put("timestamp", System.currentTimeMillis() / 1000)))).toString());
                }
                return;
            } else if ("avatarSet".equals(name)) {
                avatarSet(messageType, body);
                return;
            } else if ("authorizeApp".equals(name)) {
                authorizeApp(messageType, body);
                return;
            } else if ("removeGamePermissions".equals(name)) {
                // every partner app the user allowed is no longer registered: its next connect asks for the grant again
                for (Map.Entry<String, JSONObject> app : list(messageType, "partnerApp").entrySet()) {
                    if (app.getValue().optBoolean("registered")) {
                        changeField(messageType, "partnerApp", app.getKey(), "registered", false);
                    }
                }
                return;
            } else if ("contactInfo".equals(name)) {
                // the contact information a partner app may read is the user's token with the app
                JSONObject info = new JSONObject().put("message", partnerToken(body.optString("appId"), me(messageType)));
                callbacks.msgFromService(messageType, new JSONObject().put("contactInfo", info).toString().getBytes(UTF8));
                return;
            } else if ("shareAssetPhoto".equals(name) || "assetPhotoUploaded".equals(name)) {
                assetPhoto(messageType, "shareAssetPhoto".equals(name), body);
                return;
            } else if ("channelView".equals(name)) {
                if ("Post".equals(body.optString("target"))) {
                    // a post opened is a visit of it, counted in its channel's statistics
                    list(messageType, "postVisit").put(String.valueOf(nextId.getAndIncrement()), new JSONObject().put("channelUri", body.optString("channelUri"))
                            .put("postId", body.optString("postId")).put("timestamp", System.currentTimeMillis()));
                    statsRecounted(messageType);
                }
                return;
            } else if ("channelMarkRead".equals(name)) {
                channelMarkRead(messageType, body.optString("postId"));
                return;
            } else if ("userNotice".equals(name)) {
                // a notice the user posts becomes the user's update
                update(messageType, new JSONObject().put("type", "PersonalMessage").put("text", body.optString("message")));
                return;
            } else if ("setVanityPin".equals(name) || "resolveVanityPin".equals(name) || "webAccessToken".equals(name) || "generatePartnerToken".equals(name)
                    || "requestServicesContent".equals(name) || "requestNewContent".equals(name) || "recordPurchase".equals(name)) {
                userRequest(messageType, name, body);
                return;
            } else {
                // Not a list request: nothing to answer from.
                return;
            }
            reply.put("elements", out);
            JSONObject message = new JSONObject();
            message.put(event, reply);
            callbacks.msgFromService(messageType, message.toString().getBytes(UTF8));
            if (("message".equals(type) || "groupChat".equals(type)) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    conversationChanged(messageType, chatsOf(type), out.getJSONObject(i));
                    if ("Sending".equals(out.getJSONObject(i).optString("state"))) {
                        // the user's message is taken by the server: it is sent
                        changeField(messageType, type, keyOf(out.getJSONObject(i)), "state", "Sent");
                    }
                }
            }
            if ("message".equals(type) && "listChange".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    if ("Pending".equals(out.getJSONObject(i).optString("recall"))) {
                        messageRecalled(messageType, out.getJSONObject(i));
                    }
                }
            }
            if (messageType == MessageType.Groups && "group".equals(type) && "listRemove".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    // a group left takes its chats with it
                    for (Iterator<JSONObject> chats = list(messageType, "groupConversation").values().iterator(); chats.hasNext(); ) {
                        JSONObject chat = chats.next();
                        if (chat.optString("groupUri").equals(out.getJSONObject(i).optString("uri"))) {
                            chats.remove();
                            send(messageType, "listRemove", "groupConversation", chat);
                        }
                    }
                }
            }
            if ("channelInvite".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    channelInviteSent(messageType, out.getJSONObject(i));
                }
            }
            if ("conversation".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    participantsInvited(messageType, out.getJSONObject(i));
                }
            }
            if (messageType == MessageType.Groups && "group".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    defaultChat(messageType, out.getJSONObject(i));
                    creatorJoined(messageType, out.getJSONObject(i));
                }
            }
            if ("channel".equals(type)) {
                for (int i = 0; i < out.length(); i++) {
                    channelChanged(messageType, out.getJSONObject(i), "listRemove".equals(event));
                }
            }
            if ("channelSearchQuery".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    searchChannels(messageType, out.getJSONObject(i));
                }
            }
            if ("global".equals(type) && "listChange".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    if ("statusMessageId".equals(out.getJSONObject(i).optString("name"))) {
                        statusChosen(messageType, out.getJSONObject(i).optJSONObject("value"));
                    }
                    if ("keepChatHistory".equals(out.getJSONObject(i).optString("name")) && out.getJSONObject(i).optBoolean("value")) {
                        // the chat history the user keeps is backed up
                        chatHistory(messageType, false, null);
                    }
                }
            }
            if ("channelPostComment".equals(type) && ("listAdd".equals(event) || "listRemove".equals(event))) {
                for (int i = 0; i < out.length(); i++) {
                    // a comment is counted on its post, and one removed is counted off
                    String postKey = out.getJSONObject(i).optString("postKey");
                    JSONObject post = list(messageType, "channelPost").get(postKey.substring(postKey.lastIndexOf(' ') + 1));
                    if (post != null) {
                        changeField(messageType, "channelPost", keyOf(post), "commentCount", post.optInt("commentCount") + ("listAdd".equals(event) ? 1 : -1));
                    }
                }
            }
            if (java.util.Arrays.asList("channelPost", "channelPostComment", "searchedChannelSubscriber", "channel").contains(type)
                    && java.util.Arrays.asList("listAdd", "listChange", "listRemove").contains(event)) {
                // what the statistics count changed (a post, a like, a comment, a subscriber, a join)
                statsRecounted(messageType);
                recentPostsChanged(messageType);
            }
            if ("user".equals(type) && "listChange".equals(event)) {
                for (int i = 0; i < elements.length(); i++) {
                    // the user's own new personal message becomes the user's update
                    JSONObject change = elements.getJSONObject(i);
                    if (change.has("personalMessage") && me(messageType).equals(change.optString("uri"))) {
                        update(messageType, new JSONObject().put("type", "PersonalMessage").put("text", change.optString("personalMessage")));
                    }
                }
            }
            if ("feedItem".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    update(messageType, new JSONObject().put("type", "PersonalMessage").put("text", out.getJSONObject(i).optString("content")));
                }
            }
            if ("postStatus".equals(type) && !"listRemove".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    postReported(messageType, out.getJSONObject(i));
                }
            }
            if ("commentStatus".equals(type) && !"listRemove".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    commentReported(messageType, out.getJSONObject(i));
                }
            }
            if (("channelPost".equals(type) || "channelPostComment".equals(type)) && ("listRemove".equals(event) || "listChange".equals(event))) {
                // a post or comment deleted takes its report status with it; one whose reports are ignored is no longer reported
                JSONArray items = "listRemove".equals(event) ? out : elements;
                for (int i = 0; i < items.length(); i++) {
                    if ("listRemove".equals(event) || "Ignored".equals(items.getJSONObject(i).optString("flagState"))) {
                        reportStatusSettled(messageType, type, items.getJSONObject(i), "listRemove".equals(event));
                    }
                }
            }
            if (messageType == MessageType.Groups && "groupJoinRequest".equals(type) && "listAdd".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    groupJoinRequest(messageType, out.getJSONObject(i));
                }
            }
            if ("pendingContact".equals(type) && "listChange".equals(event)) {
                for (int i = 0; i < out.length(); i++) {
                    if (out.getJSONObject(i).optBoolean("accepted")) {
                        invitationAccepted(messageType, out.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            // a request the stand-in cannot read gets no answer
        }
    }

    /**
     * The user's own requests. A custom PIN becomes the user's unless another user holds it
     * (Success, else Used); a custom PIN resolved names the PIN of the user who holds it (Success,
     * else NotFound). A partner app's token stands for the user with that app; a web access
     * token for one session of the user. The services list and a bought sticker pack come from the
     * store's server (the store.base_url setting, on this machine): the list is kept in a file the
     * answer names, the custom PIN subscription's SKU entitles the user to a custom PIN
     * ("customPinEntitlement"), and a pack the store sells under the purchase's SKU becomes one of
     * the user's packs, bought and downloaded, with the store's description and picture of it and
     * the stickers the store lists for it, each with its picture.
     */
    private void userRequest(MessageType messageType, String name, JSONObject body) throws JSONException {
        String me = me(messageType);
        JSONObject answer = new JSONObject().put("cookie", body.opt("cookie"));
        String event;
        if ("setVanityPin".equals(name)) {
            String pin = body.optString("pin");
            boolean used = false;
            for (JSONObject user : list(messageType, "user").values()) {
                used |= !me.equals(user.optString("uri"))
                        && (pin.equalsIgnoreCase(user.optString("vanityPin")) || pin.equalsIgnoreCase(user.optString("pin")));
            }
            JSONObject user = list(messageType, "user").get(me);
            if (!used && user != null) {
                // the custom PIN becomes the user's PIN, listed first before the PINs the user had
                JSONArray pins = new JSONArray().put(pin);
                JSONArray had = user.optJSONArray("pins");
                for (int i = 0; had != null && i < had.length(); i++) {
                    if (!pin.equalsIgnoreCase(had.optString(i))) {
                        pins.put(had.optString(i));
                    }
                }
                user.put("pins", pins);
                changeField(messageType, "user", me, "vanityPin", pin);
                send(messageType, "listChange", "global", global("localPin", pin));
                send(messageType, "listChange", "global", global("customPin", pin));
            }
            answer.put("pin", pin).put("result", used ? "Used" : "Success");
            event = "setVanityPinResult";
        } else if ("resolveVanityPin".equals(name)) {
            String vanityPin = body.optString("vanityPin");
            answer.put("vanityPin", vanityPin).put("result", "NotFound");
            for (JSONObject user : list(messageType, "user").values()) {
                if (vanityPin.equalsIgnoreCase(user.optString("vanityPin"))) {
                    answer.put("result", "Success").put("pin", user.optString("pin"));
                }
            }
            event = "resolveVanityPinResult";
        } else if ("webAccessToken".equals(name)) {
            String session = me + "|" + nextId.getAndIncrement();
            answer.put("response", new JSONObject().put("webToken", java.util.UUID.nameUUIDFromBytes(session.getBytes(UTF8)).toString()));
            event = "webAccessTokenResponse";
        } else if ("generatePartnerToken".equals(name)) {
            answer.put("token", partnerToken(body.optString("appId"), me));
            event = "generatePartnerTokenResponse";
        } else if ("requestServicesContent".equals(name) || "requestNewContent".equals(name)) {
            // the store's services list, or its sticker pack listing for the sticker picker's new packs (the shop front)
            boolean shopFront = "requestNewContent".equals(name);
            String services = fromStore(shopFront ? "sticker_packs" : "virtualgoods?platform=android&collectionId=app_services");
            answer.put("type", shopFront ? "ShopFront" : "Services").put("result", services == null ? "Failure" : "Success");
            if (services != null) {
                try {
                    java.io.File file = java.io.File.createTempFile(shopFront ? "shopfront" : "services", ".json", homeDirectory.isEmpty() ? null : new java.io.File(homeDirectory));
                    try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                        out.write(services.getBytes(UTF8));
                    }
                    answer.put("path", file.getAbsolutePath());
                } catch (java.io.IOException e) {
                    answer.put("result", "Failure");
                }
            }
            event = "virtualGoodsContent";
        } else {
            // the store's custom PIN subscription (the item the app's custom PIN links open) entitles the user to a custom PIN
            String pinSubscription = fromStore("subscriptions/custom_pin");
            if (pinSubscription != null && body.optString("sku").equals(new JSONObject(pinSubscription).optString("sku"))) {
                send(messageType, "listChange", "global", global("customPinEntitlement", "Entitled"));
                return;
            }
            JSONObject details = packBySku(body.optString("sku"));
            if (details != null) {
                String packId = details.optString("id", body.optString("sku"));
                JSONObject bought = new JSONObject().put("packId", packId);
                list(messageType, "purchasedPack").put(packId, bought);
                send(messageType, "listAdd", "purchasedPack", bought);
                // the pack is its own collection, which holds its stickers as the store lists them
                JSONArray stickers = details.optJSONArray("stickers");
                for (int i = 0; stickers != null && i < stickers.length(); i++) {
                    JSONObject listed = stickers.getJSONObject(i);
                    // the sticker's picture, downloaded with the pack, is the sticker's picture on the
                    // device and its image (an image is numbered, as the core numbers them)
                    String picture = downloaded(listed.optString("imageUrl"));
                    JSONObject sticker = new JSONObject().put("id", listed.optString("id")).put("stickerId", listed.optString("id"))
                            .put("collectionId", packId).put("imageUrl", listed.optString("imageUrl")).put("imagePath", picture)
                            .put("hidden", listed.optBoolean("hidden")).put("order", i);
                    list(messageType, "sticker").put(listed.optString("id"), sticker);
                    send(messageType, "listAdd", "sticker", sticker);
                    JSONObject image = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())).put("stickerId", listed.optString("id"))
                            .put("imageUrl", listed.optString("imageUrl")).put("imagePath", picture);
                    list(messageType, "stickerImage").put(image.getString("id"), image);
                    send(messageType, "listAdd", "stickerImage", image);
                }
                // the store's description of the pack and its picture, which stands for it as its icon
                JSONObject owned = new JSONObject().put("id", packId).put("name", details.optString("name"))
                        .put("description", details.optString("description")).put("iconUrl", details.optString("imageUrl"))
                        .put("collectionId", packId).put("installed", true).put("downloaded", true);
                // a pack taken comes after those held: its order is the number of packs held (higher order is listed first)
                owned.put("order", list(messageType, "stickerPack").size());
                list(messageType, "stickerPack").put(packId, owned);
                send(messageType, "listAdd", "stickerPack", owned);
            }
            return;
        }
        callbacks.msgFromService(messageType, new JSONObject().put(event, answer).toString().getBytes(UTF8));
    }

    /**
     * The user's token with a partner app: the same for the same app and user.
     */
    private static String partnerToken(String appId, String user) {
        return java.util.UUID.nameUUIDFromBytes((appId + "|" + user).getBytes(UTF8)).toString();
    }

    /**
     * A partner app asks to be authorized for the user: one the core doesn't know is refused; one
     * the user has not allowed yet needs the user's grant (its name and icon shown, and a service
     * id for the app's package and signature); one allowed, or allowed now with that service id,
     * becomes registered and gets a code for the user.
     */
    private void authorizeApp(MessageType messageType, JSONObject body) throws JSONException {
        String appId = body.optString("appId");
        JSONObject app = list(messageType, "partnerApp").get(appId);
        String grant = appId + "|" + body.optString("packageName") + "|" + body.optString("fingerprint");
        String serviceId = java.util.UUID.nameUUIDFromBytes(grant.getBytes(UTF8)).toString();
        JSONObject response = new JSONObject();
        if (app == null || body.has("serviceId") && !serviceId.equals(body.optString("serviceId"))) {
            response.put("error", "AppNotRegistered");
        } else if (app.optBoolean("registered") || body.has("serviceId")) {
            changeField(messageType, "partnerApp", appId, "registered", true);
            String code = grant + "|" + me(messageType);
            response.put("code", java.util.UUID.nameUUIDFromBytes(code.getBytes(UTF8)).toString());
        } else {
            response.put("grantRequired", true).put("serviceId", serviceId).put("appProperties",
                    new JSONObject().put("displayName", app.optString("name")).put("iconUrl", app.optString("iconUrl")));
        }
        JSONObject answer = new JSONObject().put("cookie", body.opt("cookie")).put("response", response);
        callbacks.msgFromService(messageType, new JSONObject().put("authorizeAppResponse", answer).toString().getBytes(UTF8));
    }

    /**
     * The status of the user's list with the id chosen becomes the user's status.
     */
    private void statusChosen(MessageType messageType, JSONObject chosen) throws JSONException {
        JSONObject status = chosen == null ? null : list(messageType, "status").get(chosen.optString("id"));
        if (status != null) {
            changeField(messageType, "user", me(messageType), "status", status.optString("status"));
        }
    }

    /**
     * The uri of the user of this device (the global "localUri"), "" before setup.
     */
    private String me(MessageType messageType) {
        JSONObject localUri = list(messageType, "global").get("localUri");
        return localUri == null ? "" : localUri.optString("value");
    }

    /**
     * A new update of the user's own (list "sharedPhoto"), made on this device now; its add is
     * sent like any other.
     */
    private void update(MessageType messageType, JSONObject update) throws JSONException {
        update.put("id", String.valueOf(nextId.getAndIncrement())).put("local", true)
                .put("contactUri", me(messageType)).put("timestamp", System.currentTimeMillis());
        list(messageType, "sharedPhoto").put(update.getString("id"), update);
        send(messageType, "listAdd", "sharedPhoto", update);
    }

    /**
     * A photo to share becomes the user's update, pending until the app has uploaded it to the
     * asset server; once uploaded (the update named by the feed id), it is no longer pending.
     */
    private void assetPhoto(MessageType messageType, boolean share, JSONObject body) throws JSONException {
        if (share) {
            update(messageType, new JSONObject().put("type", "SharedPhoto").put("status", "Pending").put("path", body.optString("path"))
                    .put("caption", body.optString("caption")).put("md5", body.optString("md5")));
        } else {
            changeField(messageType, "sharedPhoto", body.optString("feedId"), "status", "Sent");
        }
    }

    /**
     * The store's details of the sticker pack sold under this SKU: the pack of that id, else the
     * listed pack whose details name the SKU; null when the store sells none under it.
     */
    private static JSONObject packBySku(String sku) throws JSONException {
        String pack = fromStore("sticker_packs/" + android.net.Uri.encode(sku));
        if (pack != null) {
            return new JSONObject(pack);
        }
        String listing = fromStore("sticker_packs");
        JSONArray packs = listing == null ? null : new JSONObject(listing).optJSONArray("stickerpacks");
        for (int i = 0; packs != null && i < packs.length(); i++) {
            String listed = fromStore("sticker_packs/" + android.net.Uri.encode(packs.getJSONObject(i).optString("id")));
            JSONObject details = listed == null ? null : new JSONObject(listed);
            if (details != null && sku.equals(details.optString("sku"))) {
                return details;
            }
        }
        return null;
    }

    /**
     * The file on the device (its file: uri) that the picture at this address is downloaded to, in
     * the core's home directory; "" when it can't be had.
     */
    private String downloaded(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.io.File file = java.io.File.createTempFile("sticker", ".png", homeDirectory.isEmpty() ? null : new java.io.File(homeDirectory));
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return android.net.Uri.fromFile(file).toString();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * The body of the store server's answer at this path under its base, or null when the store
     * doesn't answer it.
     */
    private static String fromStore(String path) {
        String base = System.getProperty("store.base_url", "http://localhost:8732/goods/api/v1/");
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL((base.endsWith("/") ? base : base + "/") + path).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                java.io.InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), UTF8);
            } finally {
                connection.disconnect();
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * A post's picture (its path or file: url) as the post lists it: where it is, its type (as sent,
     * else read from the file) and its size, read from the file.
     */
    private static JSONObject postPicture(String path, String mimeType) throws JSONException {
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (path.startsWith("file:")) {
            // a picture named by its url (file:///...) is the file at that url's path
            path = android.net.Uri.parse(path).getPath();
        }
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            android.graphics.BitmapFactory.decodeStream(in, null, bounds);
        } catch (java.io.IOException e) {
            // a picture that can't be read has no size
        }
        return new JSONObject().put("url", android.net.Uri.fromFile(new java.io.File(path)).toString())
                .put("mimeType", mimeType.isEmpty() ? bounds.outMimeType : mimeType).put("width", bounds.outWidth).put("height", bounds.outHeight);
    }

    /**
     * A message carries a file (filePath, where it is on the device): the core makes its transfer,
     * done, and names it in the message. A picture (a photo of the chat) shows through its transfer;
     * a file shows through the transfer's entry and opens, and a voice note plays, as the shared file
     * of the same id.
     */
    private void fileTransfer(MessageType messageType, JSONObject message) throws JSONException {
        java.io.File file = new java.io.File(message.optString("filePath"));
        String id = String.valueOf(nextId.getAndIncrement());
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.US);
        String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        JSONObject transfer = new JSONObject().put("id", id).put("path", file.getPath()).put("suggestedFilename", name).put("mimeType", mimeType)
                .put("description", message.optString("caption")).put("totalBytes", file.length()).put("transferredBytes", file.length())
                .put("phase", "Done").put("incoming", message.optBoolean("incoming")).put("senderId", message.optString("senderUri", me(messageType)));
        list(messageType, "fileTransfer").put(id, transfer);
        send(messageType, "listAdd", "fileTransfer", transfer);
        message.put("fileTransferId", id);
        if ("PictureTransfer".equals(message.optString("type"))) {
            message.put("pictureTransferId", id).put("contentType", "Photo");
            return;
        }
        JSONObject shared = new JSONObject().put("uri", id).put("path", file.getPath()).put("fileName", name).put("mimeType", mimeType)
                .put("size", file.length()).put("organizerId", transfer.getString("senderId"));
        list(messageType, "appointment").put(id, shared);
        send(messageType, "listAdd", "appointment", shared);
        if (extension.matches("m4a|amr|aac")) {
            message.put("voiceNoteId", id);
            return;
        }
        JSONObject entry = new JSONObject().put("id", id).put("path", file.getPath()).put("fileName", name).put("description", message.optString("caption"))
                .put("totalSize", file.length()).put("transferred", file.length()).put("status", "Done");
        list(messageType, "fileTransferEntry").put(id, entry);
        send(messageType, "listAdd", "fileTransferEntry", entry);
        message.put("fileTransferEntryId", id).put("appointmentId", id);
    }

    /**
     * Sets a setting of the core (list "global") and returns it as the core holds it.
     */
    private JSONObject global(String name, Object value) {
        try {
            JSONObject setting = new JSONObject().put("name", name).put("value", value);
            list(MessageType.Core, "global").put(name, setting);
            return setting;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The account's credentials arrived: they are verified, the user of this device (known by its
     * ecoId) gets the PIN sent, or one made from the ecoId, and a registration id; the user's
     * contacts get their default category, the channels are ready, the groups channel tells its
     * limits, and setup runs to success; each change is sent like any other.
     */
    private void setup(MessageType messageType, JSONObject body) throws JSONException {
        String ecoId = body.optString("ecoId");
        String pin = body.optString("pin", String.format("%08X", ecoId.hashCode()));
        send(messageType, "listChange", "global", global("setupState", new JSONObject().put("state", "Ongoing")));
        send(messageType, "listChange", "global", global("bbidState", new JSONObject().put("credentials", "Verified")));
        // the user of this device set up before with this ecoId keeps its uri and ids; the uri ends
        // in the user's id, as the app reads a user's id from a uri (its last "/" segment)
        JSONObject known = list(messageType, "user").get(me(messageType));
        known = known != null && ecoId.equals(known.optString("ecoId")) ? known : null;
        long userId = userId(known);
        JSONObject me = new JSONObject().put("uri", "user:id/" + userId).put("ecoId", ecoId).put("pins", new JSONArray().put(pin));
        // the user is registered with the core, and is not one of the user's own contacts
        me.put("regId", registration(known)).put("isContact", false).put("userId", userId);
        held(messageType, "user", me);
        list(messageType, "user").put(me.getString("uri"), me);
        send(messageType, "listAdd", "user", me);
        send(messageType, "listChange", "global", global("localPin", pin));
        send(messageType, "listChange", "global", global("localUri", me.getString("uri")));
        if (!list(messageType, "global").containsKey("defaultCategory")) {
            // the user's contacts are filed under a category of their own, which can't be deleted
            long categoryId = nextId.getAndIncrement();
            JSONObject contacts = new JSONObject().put("id", categoryId).put("name", "Contacts").put("deletable", false);
            list(messageType, "category").put(String.valueOf(categoryId), contacts);
            send(messageType, "listAdd", "category", contacts);
            send(messageType, "listChange", "global", global("defaultCategory", categoryId));
        }
        send(messageType, "listChange", "global", global("channelsState", "Ready"));
        // the groups channel's limits, those the app itself starts from: 30 groups, 50 members a group; and the user's uri
        for (Object[] limit : new Object[][] {{"maxGroups", 30}, {"maxGroupMembers", 50}, {"localUri", me.getString("uri")}}) {
            JSONObject setting = new JSONObject().put("name", limit[0]).put("value", limit[1]);
            list(MessageType.Groups, "global").put((String) limit[0], setting);
            send(MessageType.Groups, "listChange", "global", setting);
        }
        send(messageType, "listChange", "global", global("setupState", new JSONObject().put("state", "Success")));
    }

    /**
     * A user's registration id with the core: the one the user has, or a new one.
     */
    private long registration(JSONObject user) {
        return user != null && user.optLong("regId") != 0 ? user.optLong("regId") : nextId.getAndIncrement();
    }

    /**
     * A user's id with the core: the one the user has, or a new one.
     */
    private long userId(JSONObject user) {
        return user != null && user.optLong("userId") != 0 ? user.optLong("userId") : nextId.getAndIncrement();
    }

    /**
     * The user the core knows by this PIN, or a new user known by it alone (and named by it, as
     * the app expects of a user with no name of its own: MessageFormatter.displayName), whose add
     * is sent like any other; answers the user's uri.
     */
    private String invitee(MessageType messageType, String pin) throws JSONException {
        String uri = userByPin(messageType, pin);
        if (uri.isEmpty()) {
            JSONObject user = new JSONObject().put("uri", "user:" + nextId.getAndIncrement()).put("pin", pin).put("displayName", pin).put("isContact", false);
            uri = user.getString("uri");
            list(messageType, "user").put(uri, user);
            send(messageType, "listAdd", "user", user);
        }
        return uri;
    }

    /**
     * An address (list "invitee", by the address) that is a user's PIN is known as that user's: it
     * names the user's uri and name.
     */
    private void inviteeKnown(MessageType messageType, String address) throws JSONException {
        JSONObject user = list(messageType, "user").get(userByPin(messageType, address));
        if (user != null) {
            list(messageType, "invitee").put(address, new JSONObject().put("id", address).put("userUri", user.optString("uri")).put("displayName", user.optString("displayName")));
        }
    }

    /**
     * The location the app added last under this uiId is posted into each conversation named: a
     * message of the user's naming the location, added like any other.
     */
    private void locationPosted(MessageType messageType, JSONObject body) throws JSONException {
        JSONArray conversationUris = body.optJSONArray("conversationUris");
        JSONObject posted = null;
        for (JSONObject location : list(messageType, "location").values()) {
            if (!body.optString("uiId").isEmpty() && body.optString("uiId").equals(location.optString("uiId"))) {
                posted = location;
            }
        }
        JSONArray messages = new JSONArray();
        for (int i = 0; posted != null && conversationUris != null && i < conversationUris.length(); i++) {
            messages.put(new JSONObject().put("conversationUri", conversationUris.getString(i)).put("type", "Location")
                    .put("locationId", posted.optString("id")).put("incoming", false).put("state", "Sending"));
        }
        if (messages.length() > 0) {
            handle(messageType, new JSONObject().put("requestListAdd", new JSONObject().put("type", "message").put("elements", messages)).toString());
        }
    }

    /**
     * A ping is the user's message into each conversation named, added like any other.
     */
    private void pinged(MessageType messageType, JSONObject body) throws JSONException {
        JSONArray conversationUris = body.optJSONArray("conversationUris");
        JSONArray pings = new JSONArray();
        for (int i = 0; conversationUris != null && i < conversationUris.length(); i++) {
            pings.put(new JSONObject().put("conversationUri", conversationUris.getString(i)).put("type", "Ping").put("incoming", false).put("state", "Sending"));
        }
        handle(messageType, new JSONObject().put("requestListAdd", new JSONObject().put("type", "message").put("elements", pings)).toString());
    }

    /**
     * A message's status with each participant of its conversation: the state the message is in.
     */
    private void messageStatus(MessageType messageType, JSONObject body) throws JSONException {
        String conversationUri = body.optString("conversationUri");
        JSONObject message = list(messageType, "message").get(keyOf(new JSONObject().put("conversationUri", conversationUri).put("messageId", body.optString("messageId"))));
        JSONArray details = new JSONArray();
        if (message != null) {
            for (JSONObject participant : list(messageType, "participant").values()) {
                if (conversationUri.equals(participant.optString("conversationUri"))) {
                    JSONObject detail = new JSONObject();
                    detail.put("userUri", participant.optString("userUri"));
                    detail.put("status", message.optString("state"));
                    detail.put("timestamp", message.optLong("timestamp"));
                    details.put(detail);
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("cookie", body.optString("cookie"));
        result.put("conversationUri", conversationUri);
        result.put("messageId", body.optString("messageId"));
        result.put("statusDetails", details);
        callbacks.msgFromService(messageType, new JSONObject().put("getMessageStatusResult", result).toString().getBytes(UTF8));
    }

    /**
     * The users a new conversation, or an invitation into a conversation, invites (by uri, or by PIN:
     * the user the core knows by it, or a new one) are among its participants, each known within the
     * conversation, and the conversation names them after those it had; their add and the
     * conversation's change are sent like any other.
     */
    private void participantsInvited(MessageType messageType, JSONObject conversation) throws JSONException {
        JSONArray invitees = conversation.optJSONArray("invitees");
        String conversationUri = conversation.optString("conversationUri");
        if (invitees == null || conversationUri.isEmpty()) {
            return;
        }
        JSONArray added = new JSONArray();
        JSONObject held = list(messageType, "conversation").get(conversationUri);
        JSONArray participants = new JSONArray(held == null ? "[]" : held.optString("participants", "[]"));
        for (int i = 0; i < invitees.length(); i++) {
            JSONObject invitee = invitees.optJSONObject(i);
            String userUri = invitee == null ? "" : invitee.optString("userUri");
            if (userUri.isEmpty() && invitee != null && !invitee.optString("pin").isEmpty()) {
                userUri = invitee(messageType, invitee.optString("pin"));
            }
            if (userUri.isEmpty()) {
                continue;
            }
            if (!participants.toString().contains(JSONObject.quote(userUri))) {
                participants.put(userUri);
            }
            JSONObject participant = new JSONObject();
            participant.put("conversationUri", conversationUri);
            participant.put("userUri", userUri);
            participant.put("state", "Active");
            list(messageType, "participant").put(conversationUri + "|" + userUri, participant);
            added.put(new JSONObject(participant.toString()));
        }
        if (added.length() == 0) {
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("type", "participant");
        reply.put("elements", added);
        callbacks.msgFromService(messageType, new JSONObject().put("listAdd", reply).toString().getBytes(UTF8));
        changeField(messageType, "conversation", conversationUri, "participants", participants);
    }

    /**
     * The uri of the user the core knows by this PIN (in any case), or "" when it knows none.
     */
    private String userByPin(MessageType messageType, String pin) {
        for (JSONObject user : list(messageType, "user").values()) {
            if (!pin.isEmpty() && pin.equalsIgnoreCase(user.optString("pin"))) {
                return user.optString("uri");
            }
        }
        return "";
    }

    /**
     * A new group gets its first chat, named as the request named it and owned by the user, and the
     * chat's add is sent like any other.
     */
    private void defaultChat(MessageType messageType, JSONObject group) throws JSONException {
        String chatName = group.optString("defaultChatName");
        if (chatName.isEmpty()) {
            return;
        }
        JSONObject chat = new JSONObject();
        chat.put("uri", "groupConversation:" + nextId.getAndIncrement());
        chat.put("groupUri", group.optString("uri"));
        chat.put("name", chatName);
        chat.put("defaultChat", true);
        chat.put("ownerUri", me(MessageType.Core));
        // no message yet: messages are numbered from 1
        chat.put("lastMessage", "0");
        list(messageType, "groupConversation").put(chat.getString("uri"), chat);
        JSONObject reply = new JSONObject();
        reply.put("type", "groupConversation");
        reply.put("elements", new JSONArray().put(new JSONObject(chat.toString())));
        callbacks.msgFromService(messageType, new JSONObject().put("listAdd", reply).toString().getBytes(UTF8));
    }

    /**
     * The user who makes a group (the user the global "localUri" names) is its first member, an
     * admin; the member's add is sent like any other.
     */
    private void creatorJoined(MessageType messageType, JSONObject group) throws JSONException {
        if (me(MessageType.Core).isEmpty()) {
            return;
        }
        ownGroupContact(messageType);
        JSONObject member = new JSONObject().put("groupUri", group.optString("uri")).put("userUri", me(MessageType.Core)).put("isAdmin", true);
        list(messageType, "groupMember").put(keyOf(member), member);
        send(messageType, "listAdd", "groupMember", member);
    }

    /**
     * A group's admin password, by group uri, as it was set.
     */
    private final Map<String, String> adminPasswords = new java.util.HashMap<String, String>();

    /**
     * Setting a group's admin password marks the group as having one; asking for admin rights by
     * password is answered with whether it is the one set, and an accepted one makes the user an
     * admin of the group. A change of the group is sent like any other.
     */
    private void groupAdminPassword(MessageType messageType, boolean set, JSONObject body) throws JSONException {
        String groupUri = body.optString("groupUri");
        String password = body.optString("password");
        if (set) {
            adminPasswords.put(groupUri, password);
        } else {
            boolean accepted = password.equals(adminPasswords.get(groupUri));
            JSONObject response = new JSONObject().put("groupUri", groupUri).put("isPasswordAccepted", accepted);
            callbacks.msgFromService(messageType, new JSONObject().put("groupAdminRequestByPasswordResponse", response).toString().getBytes(UTF8));
            if (!accepted) {
                return;
            }
        }
        changeField(messageType, "group", groupUri, set ? "hasAdminPassword" : "isAdmin", true);
    }

    /**
     * The user's message recalled from its chat: it is recalled when each participant of the chat
     * can recall messages (the MessageRecall capability), else the recall fails; the message's
     * change and the recall's result are sent like any other.
     */
    private void messageRecalled(MessageType messageType, JSONObject message) throws JSONException {
        JSONObject conversation = list(messageType, "conversation").get(message.optString("conversationUri"));
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        boolean recalled = participants != null && participants.length() > 0;
        for (int i = 0; recalled && i < participants.length(); i++) {
            JSONObject user = list(messageType, "user").get(participants.optString(i));
            recalled = user != null && String.valueOf(user.optJSONArray("capabilities")).contains("\"MessageRecall\"");
        }
        changeField(messageType, "message", keyOf(message), "recall", recalled ? "Recalled" : "Failed");
        JSONObject result = new JSONObject().put("conversationUri", message.optString("conversationUri"))
                .put("messageId", message.optString("messageId")).put("recallStatus", recalled ? "Success" : "Failed");
        callbacks.msgFromService(messageType, new JSONObject().put("messageRecallResult", result).toString().getBytes(UTF8));
    }

    /**
     * A group chat cleared loses its messages on this device, up to and with the one named (all
     * when none is): each removal is sent like any other, and the chat counts the messages left
     * (none left: it is as a new chat, whose messages are numbered from 1).
     */
    private void groupChatCleared(MessageType messageType, JSONObject body) throws JSONException {
        String chatUri = body.optString("conversationUri");
        long until = body.has("untilMessageId") ? body.optLong("untilMessageId") : Long.MAX_VALUE;
        long removed = 0;
        for (Iterator<JSONObject> messages = list(messageType, "groupChat").values().iterator(); messages.hasNext(); ) {
            JSONObject message = messages.next();
            if (chatUri.equals(message.optString("conversationUri")) && message.optLong("messageId") <= until) {
                messages.remove();
                send(messageType, "listRemove", "groupChat", message);
                removed++;
            }
        }
        JSONObject chat = list(messageType, "groupConversation").get(chatUri);
        if (chat != null) {
            chat.put("messageCount", Math.max(0, chat.optLong("messageCount") - removed));
            if (chat.getLong("messageCount") == 0) {
                chat.put("lastMessage", "0");
            }
            send(messageType, "listChange", "groupConversation", chat);
        }
    }

    /**
     * The user's chat history: deleted, the saved messages of the user's chats (of the chats named,
     * when chats are named) go (each removal sent like any other) and each such chat, as a new one,
     * holds none; backed up, the core holds a backup of it (list "chatHistoryBackup"), numbered, and
     * its add is sent like any other.
     */
    private void chatHistory(MessageType messageType, boolean delete, List<String> chats) throws JSONException {
        if (!delete) {
            JSONObject backup = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement()));
            list(messageType, "chatHistoryBackup").put(backup.getString("id"), backup);
            send(messageType, "listAdd", "chatHistoryBackup", backup);
            return;
        }
        for (Iterator<JSONObject> messages = list(messageType, "message").values().iterator(); messages.hasNext(); ) {
            JSONObject message = messages.next();
            if (chats != null && !chats.contains(message.optString("conversationUri"))) {
                continue;
            }
            messages.remove();
            send(messageType, "listRemove", "message", message);
        }
        for (JSONObject chat : list(messageType, "conversation").values()) {
            if (chats != null && !chats.contains(chat.optString("conversationUri"))) {
                continue;
            }
            send(messageType, "listChange", "conversation", chat.put(countOf("conversation"), 0).put("lastMessage", "0").put("unreadCount", 0));
        }
    }

    /**
     * Sets one field of an element that was sent before, and sends the change like any other.
     */
    private void changeField(MessageType messageType, String type, String key, String field, Object value) throws JSONException {
        JSONObject element = list(messageType, type).get(key);
        if (element == null) {
            return;
        }
        element.put(field, value);
        JSONObject reply = new JSONObject();
        reply.put("type", type);
        reply.put("elements", new JSONArray().put(new JSONObject(element.toString())));
        callbacks.msgFromService(messageType, new JSONObject().put("listChange", reply).toString().getBytes(UTF8));
    }

    /**
     * The list of the chats whose messages are of the given type: a group chat's messages are
     * numbered and counted in it like a conversation's.
     */
    private static String chatsOf(String messageListType) {
        return "groupChat".equals(messageListType) ? "groupConversation" : "conversation";
    }

    /**
     * The field the chats of the list count their messages in: a conversation's numMessages, a
     * group chat's messageCount.
     */
    private static String countOf(String chats) {
        return "conversation".equals(chats) ? "numMessages" : "messageCount";
    }

    /**
     * The number of the next message of the conversation: one more than the messages it counts,
     * past those held already (added earlier in the same add, before the conversation counts them).
     */
    private long nextMessageNumber(MessageType messageType, String messages, String conversationUri) throws JSONException {
        JSONObject conversation = list(messageType, chatsOf(messages)).get(conversationUri);
        long number = (conversation == null ? 0 : conversation.optLong(countOf(chatsOf(messages)))) + 1;
        while (list(messageType, messages).containsKey(keyOf(new JSONObject().put("conversationUri", conversationUri).put("messageId", String.valueOf(number))))) {
            number++;
        }
        return number;
    }

    /**
     * The chat with this user alone: the conversation whose participants are the user, or a new
     * one with the user, whose addition is sent like any other.
     */
    private String chatWith(MessageType messageType, String userUri) throws JSONException {
        LinkedHashMap<String, JSONObject> conversations = list(messageType, "conversation");
        for (JSONObject conversation : conversations.values()) {
            JSONArray participants = conversation.optJSONArray("participants");
            if (participants != null && participants.length() == 1 && userUri.equals(participants.optString(0))) {
                return conversation.optString("conversationUri");
            }
        }
        String conversationUri = "bbmpim://conversation/" + nextId.getAndIncrement();
        JSONObject conversation = new JSONObject().put("conversationUri", conversationUri).put("participants", new JSONArray().put(userUri));
        conversations.put(conversationUri, conversation);
        send(messageType, "listAdd", "conversation", conversation);
        return conversationUri;
    }

    /**
     * A message was added: its conversation (made when it is new) now ends with it, and the
     * change is sent like any other.
     */
    private void conversationChanged(MessageType messageType, String chats, JSONObject message) throws JSONException {
        String conversationUri = message.optString("conversationUri");
        if (conversationUri.isEmpty()) {
            return;
        }
        LinkedHashMap<String, JSONObject> conversations = list(messageType, chats);
        JSONObject conversation = conversations.get(conversationUri);
        String event = "listChange";
        if (conversation == null) {
            conversation = new JSONObject();
            conversation.put("groupConversation".equals(chats) ? "uri" : "conversationUri", conversationUri);
            conversations.put(conversationUri, conversation);
            event = "listAdd";
        }
        conversation.put("lastMessage", message.optString("messageId"));
        conversation.put(countOf(chats), conversation.optLong(countOf(chats)) + 1);
        conversation.put("timestamp", message.optLong("timestamp"));
        if (message.optBoolean("incoming")) {
            // an incoming message is unread until the chat is marked read
            conversation.put("unreadCount", conversation.optInt("unreadCount") + 1);
        }
        JSONObject reply = new JSONObject();
        reply.put("type", chats);
        reply.put("elements", new JSONArray().put(new JSONObject(conversation.toString())));
        JSONObject event2 = new JSONObject();
        event2.put(event, reply);
        callbacks.msgFromService(messageType, event2.toString().getBytes(UTF8));
    }

    /**
     * A channel was added, changed or removed: the user's channel list holds the channels the user
     * owns, subscribed to or joined, and the change of that list is sent like any other.
     */
    private void channelChanged(MessageType messageType, JSONObject channel, boolean removed) throws JSONException {
        String uri = channel.optString("uri");
        if (uri.isEmpty()) {
            return;
        }
        boolean mine = !removed && (channel.optBoolean("owned") || channel.optBoolean("subscribed") || channel.optBoolean("joined"));
        LinkedHashMap<String, JSONObject> channelList = list(messageType, "channelList");
        String event;
        JSONObject entry;
        if (mine && !channelList.containsKey(uri)) {
            entry = new JSONObject().put("uri", uri);
            channelList.put(uri, entry);
            event = "listAdd";
        } else if (!mine && channelList.containsKey(uri)) {
            entry = channelList.remove(uri);
            event = "listRemove";
        } else {
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("type", "channelList");
        reply.put("elements", new JSONArray().put(new JSONObject(entry.toString())));
        JSONObject message = new JSONObject();
        message.put(event, reply);
        callbacks.msgFromService(messageType, message.toString().getBytes(UTF8));
    }

    /**
     * A channel search was asked for: the channels held whose name holds the query (in any case)
     * become the search's results, the list "searchedChannel" under the search's id, and their
     * addition is sent like any other.
     */
    private void searchChannels(MessageType messageType, JSONObject search) throws JSONException {
        String query = search.optString("query").toLowerCase();
        String searchId = search.optString("searchId");
        LinkedHashMap<String, JSONObject> results = list(messageType, "searchedChannel");
        JSONArray found = new JSONArray();
        for (JSONObject channel : list(messageType, "channel").values()) {
            if (!query.isEmpty() && channel.optString("name").toLowerCase().contains(query)) {
                JSONObject result = new JSONObject().put("key", searchId).put("channelUri", channel.optString("uri"));
                results.put(searchId + "|" + channel.optString("uri"), result);
                found.put(new JSONObject(result.toString()));
            }
        }
        if (found.length() == 0) {
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("type", "searchedChannel");
        reply.put("elements", found);
        JSONObject message = new JSONObject();
        message.put("listAdd", reply);
        callbacks.msgFromService(messageType, message.toString().getBytes(UTF8));
    }

    /**
     * An invitation was accepted: it is no longer pending, and the user it named (with its PIN and
     * name) is now a contact, registered with the core and trusted; both changes are sent like any
     * other.
     */
    private void invitationAccepted(MessageType messageType, JSONObject invitation) throws JSONException {
        list(messageType, "pendingContact").remove(keyOf(invitation));
        send(messageType, "listRemove", "pendingContact", invitation);
        String uri = invitation.optString("userUri");
        if (uri.isEmpty()) {
            uri = "user:" + nextId.getAndIncrement();
        }
        JSONObject user = list(messageType, "user").get(uri);
        String event = user == null ? "listAdd" : "listChange";
        if (user == null) {
            user = new JSONObject().put("uri", uri);
            list(messageType, "user").put(uri, user);
        }
        user.put("isContact", true).put("trusted", true).put("regId", registration(user)).put("userId", userId(user));
        held(messageType, "user", user);
        for (String name : new String[] {"pin", "displayName"}) {
            if (invitation.has(name)) {
                user.put(name, invitation.get(name));
            }
        }
        send(messageType, event, "user", user);
    }

    /**
     * The enterprise directory holds the users the core knows as enterprise users; a search
     * answers those whose name starts with the query, ignoring case.
     */
    private void directorySearch(MessageType messageType, JSONObject search) throws JSONException {
        String query = search.optString("query").toLowerCase(java.util.Locale.US);
        JSONArray users = new JSONArray();
        for (JSONObject user : list(messageType, "user").values()) {
            if (user.optBoolean("enterprise") && user.optString("displayName").toLowerCase(java.util.Locale.US).startsWith(query)) {
                users.put(new JSONObject().put("userUri", user.optString("uri")).put("regId", user.optLong("regId", -1))
                        .put("displayName", user.optString("displayName")).put("pin", user.optString("pin")));
            }
        }
        JSONObject result = new JSONObject().put("cookie", search.opt("cookie")).put("result", "Success")
                .put("users", users).put("totalCount", users.length());
        callbacks.msgFromService(messageType, new JSONObject().put("cloudDsSearchResult", result).toString().getBytes(UTF8));
    }

    /**
     * The user's answer to a group invitation: an accepted one makes the user a member of the group
     * (or, answered with a password, waits for the password to be checked; the group's passphrase,
     * as the invitation holds it, answered in any case joins, and another answer fails with one
     * try fewer); a declined one is gone. The change
     * of the invitation is sent like any other.
     */
    private void groupInviteResponse(MessageType messageType, JSONObject body) throws JSONException {
        String id = body.optString("id");
        if (!"Accept".equals(body.optString("action"))) {
            JSONObject invite = list(messageType, "groupInvite").remove(id);
            if (invite != null) {
                send(messageType, "listRemove", "groupInvite", invite);
            }
            return;
        }
        JSONObject invite = list(messageType, "groupInvite").get(id);
        if (invite != null && (!body.has("answer") || invite.has("passphrase") && body.optString("answer").equalsIgnoreCase(invite.optString("passphrase")))) {
            groupJoined(messageType, invite);
            return;
        }
        if (invite != null && invite.has("passphrase")) {
            // a wrong passphrase fails to join, with one try fewer, and the invitation waits for the user's answer again
            invite.put("status", "FailedToJoinBadPassword").put("state", "New");
            changeField(messageType, "groupInvite", id, "attemptsRemaining", invite.optInt("attemptsRemaining") - 1);
            return;
        }
        changeField(messageType, "groupInvite", id, "state", "InvitationAcceptedWaitingForPasswordVerification");
    }

    /**
     * The user joins the group an invitation names (one not held is made from the invitation, with its passphrase): the
     * user is a member, the group has its first chat (named as the group asked, else after the
     * group) when it has none, and the invitation is done. Each is sent like any other.
     */
    private void groupJoined(MessageType messageType, JSONObject invite) throws JSONException {
        JSONObject group = list(messageType, "group").get(invite.optString("groupUri"));
        if (group == null) {
            group = new JSONObject().put("uri", invite.optString("groupUri", "group:" + nextId.getAndIncrement())).put("name", invite.optString("groupName"))
                    .putOpt("passphrase", invite.opt("passphrase"));
            list(messageType, "group").put(group.getString("uri"), group);
            send(messageType, "listAdd", "group", group);
        }
        boolean hasChat = false;
        for (JSONObject chat : list(messageType, "groupConversation").values()) {
            hasChat |= group.optString("uri").equals(chat.optString("groupUri"));
        }
        if (!hasChat) {
            defaultChat(messageType, new JSONObject(group.toString()).put("defaultChatName", group.optString("defaultChatName", group.optString("name"))));
        }
        ownGroupContact(messageType);
        JSONObject member = new JSONObject().put("groupUri", group.optString("uri")).put("userUri", me(MessageType.Core));
        list(messageType, "groupMember").put(keyOf(member), member);
        send(messageType, "listAdd", "groupMember", member);
        list(messageType, "groupInvite").remove(invite.optString("id"));
        send(messageType, "listRemove", "groupInvite", invite);
    }

    /**
     * A request to join the group a link or barcode names ("group/" and the group's uri, or the
     * uri's last segment): a member of the group is told so; anyone else gets the group's
     * invitation from its admin, added to the user's invitations and sent as the one the link brought.
     */
    private void groupJoinRequest(MessageType messageType, JSONObject request) throws JSONException {
        String link = request.optString("link");
        String named = link.substring(link.indexOf('/') + 1);
        for (JSONObject group : list(messageType, "group").values()) {
            String uri = group.optString("uri");
            if (!named.equals(uri) && !named.equals(uri.substring(uri.lastIndexOf('/') + 1))) {
                continue;
            }
            if (list(messageType, "groupMember").containsKey(uri + "|" + me(MessageType.Core))) {
                JSONObject response = new JSONObject().put("groupUri", uri).put("status", "AlreadyAMember");
                callbacks.msgFromService(messageType, new JSONObject().put("groupQRCodeScannedResponse", response).toString().getBytes(UTF8));
            } else {
                JSONObject admin = groupAdmin(messageType, uri);
                JSONArray pins = admin.optJSONArray("pins");
                JSONObject invite = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())).put("groupUri", uri)
                        .put("groupName", group.optString("name")).put("state", "New").put("timestamp", System.currentTimeMillis() / 1000)
                        .put("inviterName", admin.optString("displayName")).put("inviterPin", pins != null ? pins.optString(0) : admin.optString("pin"));
                list(messageType, "groupInvite").put(invite.getString("id"), invite);
                send(messageType, "listAdd", "groupInvite", invite);
                send(messageType, "listAdd", "groupInvitation", invite);
            }
            return;
        }
    }

    /**
     * The group's admin as the groups channel knows its contacts (an empty record when it knows
     * none).
     */
    private JSONObject groupAdmin(MessageType messageType, String groupUri) {
        for (JSONObject member : list(messageType, "groupMember").values()) {
            JSONObject contact = list(messageType, "groupContact").get(member.optString("userUri"));
            if (groupUri.equals(member.optString("groupUri")) && member.optBoolean("isAdmin") && contact != null) {
                return contact;
            }
        }
        return new JSONObject();
    }

    /**
     * An action on a chat: Remove (declining or withdrawing a private chat request), Shred and
     * Block remove the conversation, and its removal is sent and kept like any other. Shred also removes
     * its messages; Block also blocks the messages of its participants (list "userBlockedItem").
     * Accept establishes a private chat request; its change is sent like any other.
     */
    private void chatAction(MessageType messageType, JSONObject body) throws JSONException {
        String action = body.optString("action");
        if ("Accept".equals(action)) {
            changeField(messageType, "conversation", body.optString("conversationUri"), "privateChat", new JSONObject().put("state", "Established"));
        }
        if ("Remove".equals(action) || "Shred".equals(action) || "Block".equals(action)) {
            JSONObject conversation = list(messageType, "conversation").remove(body.optString("conversationUri"));
            if (conversation != null) {
                send(messageType, "listRemove", "conversation", conversation);
                removedElements.add(messageType + "|conversation|" + body.optString("conversationUri"));
                for (Iterator<JSONObject> messages = list(messageType, "message").values().iterator(); "Shred".equals(action) && messages.hasNext(); ) {
                    JSONObject message = messages.next();
                    if (conversation.optString("conversationUri").equals(message.optString("conversationUri"))) {
                        messages.remove();
                        send(messageType, "listRemove", "message", message);
                    }
                }
                JSONArray participants = conversation.optJSONArray("participants");
                for (int i = 0; "Block".equals(action) && participants != null && i < participants.length(); i++) {
                    userBlocked(messageType, participants.optString(i), "IncomingMessage");
                }
            }
        }
    }

    /** The user blocks a user's updates of this type: the core lists it among the blocked items, by its PIN. */
    private void userBlocked(MessageType messageType, String uri, String type) throws JSONException {
        JSONObject user = list(messageType, "user").get(uri);
        JSONObject blocked = new JSONObject().put("userUri", uri).put("identifier", user != null ? user.optString("pin", uri) : uri).put("type", type);
        list(messageType, "userBlockedItem").put(keyOf(blocked), blocked);
        send(messageType, "listAdd", "userBlockedItem", blocked);
    }

    /** Whether the user of this uri is among the user's blocked items (list "userBlockedItem"). */
    private boolean onBlockedList(MessageType messageType, String uri) {
        for (JSONObject blocked : list(messageType, "userBlockedItem").values()) {
            if (uri.equals(blocked.optString("userUri"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An invitation declined with a report blocks it: the core lists it among the user's blocked
     * items (list "userBlockedItem"), by its sender, and the add is sent like any other.
     */
    private void invitationBlocked(MessageType messageType, JSONObject invitation) throws JSONException {
        String sender = invitation.optString("senderUri", invitation.optString("userUri"));
        JSONObject blocked = new JSONObject().put("userUri", sender).put("identifier", invitation.optString("pin", sender)).put("type", "ContactInvitation");
        list(messageType, "userBlockedItem").put(keyOf(blocked), blocked);
        send(messageType, "listAdd", "userBlockedItem", blocked);
    }

    /**
     * A comment the user writes (or a group picture the user adds) is timed when the core takes it (a channel comment in
     * milliseconds, a group comment in seconds) and names the user as its writer; the groups
     * channel knows the writer as one of its contacts, whose add is sent like any other.
     */
    private void commentWritten(MessageType messageType, String type, JSONObject comment) throws JSONException {
        boolean channel = "channelPostComment".equals(type);
        if (!comment.has("timestamp")) {
            comment.put("timestamp", channel ? System.currentTimeMillis() : System.currentTimeMillis() / 1000);
        }
        JSONObject me = list(MessageType.Core, "user").get(me(MessageType.Core));
        String writer = channel ? "userUri" : "groupListComment".equals(type) ? "senderUri" : "contactUri";
        if (me == null || comment.has(writer)) {
            return;
        }
        String uri = me.optString("uri");
        comment.put(writer, uri);
        if (channel) {
            comment.put("userName", me.optString("displayName")).put("isOwn", true);
        } else {
            ownGroupContact(messageType);
        }
    }

    /**
     * A picture sent into a group chat (a Photo message, its file, thumbnail, caption and group in
     * its data) becomes one of the group's pictures, added like any other (from the chat, at the
     * message's time); the message names it by its id within the group.
     */
    private void groupPictureSent(MessageType messageType, JSONObject message) throws JSONException {
        JSONObject data = message.getJSONObject("data");
        String id = String.valueOf(nextId.getAndIncrement());
        JSONObject picture = new JSONObject().put("id", id).put("uri", "groupPicture:" + id).put("groupUri", data.optString("groupUri"))
                .put("mediaPath", data.optString("path")).put("thumbnailPath", data.optString("thumbnailPath")).put("caption", data.optString("caption"))
                .put("conversationUri", message.optString("conversationUri")).put("timestamp", message.optLong("timestamp"));
        handle(messageType, new JSONObject().put("requestListAdd", new JSONObject().put("type", "groupPicture").put("elements", new JSONArray().put(picture))).toString());
        message.put("pictureId", id).put("groupId", id);
    }

    /**
     * The groups channel knows the user (the user the global "localUri" names) as one of its
     * contacts, by the user's name and PINs; the contact's add is sent like any other.
     */
    private void ownGroupContact(MessageType messageType) throws JSONException {
        JSONObject me = list(MessageType.Core, "user").get(me(MessageType.Core));
        if (me == null || list(messageType, "groupContact").containsKey(me.optString("uri"))) {
            return;
        }
        JSONObject contact = new JSONObject().put("uri", me.optString("uri")).put("displayName", me.optString("displayName")).put("pins", me.optJSONArray("pins"));
        list(messageType, "groupContact").put(me.optString("uri"), contact);
        send(messageType, "listAdd", "groupContact", contact);
    }

    /**
     * An invitation to a group sent to a PIN is one of the user's sent invitations to the group,
     * numbered, naming the group, the user who sent it and the PIN (with the name of the user the
     * core knows by it); its add is sent like any other.
     */
    private void groupInviteSent(MessageType messageType, JSONObject member) throws JSONException {
        JSONObject group = list(messageType, "group").get(member.optString("groupUri"));
        JSONObject invitee = list(MessageType.Core, "user").get(userByPin(MessageType.Core, member.optString("pin")));
        JSONObject invite = new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())).put("groupUri", member.optString("groupUri"))
                .put("groupName", group == null ? "" : group.optString("name")).put("inviterUri", me(MessageType.Core))
                .put("invitee", member.optString("pin")).put("inviteeName", invitee == null ? "" : invitee.optString("displayName"))
                .put("timestamp", member.optLong("timestamp", System.currentTimeMillis() / 1000));
        list(messageType, "groupSentInvite").put(invite.getString("id"), invite);
        send(messageType, "listAdd", "groupSentInvite", invite);
    }

    /**
     * An invitation to a channel reaches the chat with the user it went to (by uri, or by PIN) as
     * the user's message naming the invitation, added like any other.
     */
    private void channelInviteSent(MessageType messageType, JSONObject invite) throws JSONException {
        if (!invite.has("userUri") && !invite.has("pin")) {
            // an invitation received names no user it goes to
            return;
        }
        String userUri = invite.has("userUri") ? invite.optString("userUri") : invitee(messageType, invite.optString("pin"));
        JSONObject message = new JSONObject().put("userUri", userUri).put("type", "ChannelInvitation").put("incoming", false)
                .put("inviteId", invite.optString("id")).put("channelId", invite.optString("id"));
        handle(messageType, new JSONObject().put("requestListAdd", new JSONObject().put("type", "message").put("elements", new JSONArray().put(message))).toString());
    }

    /**
     * The reports on a post of the user's channel (an element of "postStatus") are counted on the
     * post, which is flagged while it has any; the change of the post is sent like any other.
     */
    private void postReported(MessageType messageType, JSONObject status) throws JSONException {
        for (JSONObject post : list(messageType, "channelPost").values()) {
            if (post.optString("channelUri").equals(status.optString("channelUri")) && post.optString("id").equals(status.optString("postId"))) {
                changeField(messageType, "channelPost", keyOf(post), "reportCount", status.optBoolean("reported", true) ? status.optLong("count") : 0);
            }
        }
    }

    /**
     * The reports on a comment of the user's channel (an element of "commentStatus", naming the comment
     * by its key, or by its id, which is its key) are counted on the comment, which is flagged while it
     * has any; the change of the comment is sent like any other.
     */
    private void commentReported(MessageType messageType, JSONObject status) throws JSONException {
        JSONObject comment = list(messageType, "channelPostComment").get(status.optString("commentKey", status.optString("commentId")));
        if (comment != null) {
            long count = status.optBoolean("reported", true) ? status.optLong("count") : 0;
            comment.put("reported", count > 0);
            changeField(messageType, "channelPostComment", keyOf("channelPostComment", comment), "reportCount", count);
        }
    }

    /**
     * The report status of a post or a comment of the user's channel ("postStatus", "commentStatus")
     * goes with it: removed with the post or comment deleted, no longer reported once the owner
     * ignores its reports; the status's removal or change is sent like any other.
     */
    private void reportStatusSettled(MessageType messageType, String type, JSONObject item, boolean removed) throws JSONException {
        boolean post = "channelPost".equals(type);
        String statusType = post ? "postStatus" : "commentStatus";
        for (Iterator<JSONObject> statuses = list(messageType, statusType).values().iterator(); statuses.hasNext(); ) {
            JSONObject status = statuses.next();
            if (post ? status.optString("channelUri").equals(item.optString("channelUri")) && status.optString("postId").equals(item.optString("id"))
                    : status.optString("commentKey", status.optString("commentId")).equals(keyOf(type, item))) {
                if (removed) {
                    statuses.remove();
                }
                send(messageType, removed ? "listRemove" : "listChange", statusType, removed ? status : status.put("reported", false));
            }
        }
    }

    /**
     * The statistics asked for (by their id, {"timeRange", "channelUri"}) are counted from the
     * channel's posts held, those of the time range (AllTime, LastDay, LastWeek, Last4Weeks,
     * PreviousMonth), with the visits, likes and comments they drew (each kind's share of them as
     * its percentage), and from its subscribers (those listed for the channel, and the user when
     * subscribed to it), those who joined in the time range counted by how they joined; the
     * statistics are kept in the list under that id.
     */
    private void channelStats(MessageType messageType, String id) throws JSONException {
        JSONObject asked;
        try {
            asked = new JSONObject(id);
        } catch (JSONException e) {
            return;
        }
        java.util.Calendar month = java.util.Calendar.getInstance();
        month.set(month.get(java.util.Calendar.YEAR), month.get(java.util.Calendar.MONTH), 1, 0, 0, 0);
        long end = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        long start;
        switch (asked.optString("timeRange")) {
            case "LastDay": start = end - day; break;
            case "LastWeek": start = end - 7 * day; break;
            case "Last4Weeks": start = end - 28 * day; break;
            case "PreviousMonth":
                end = month.getTimeInMillis();
                month.add(java.util.Calendar.MONTH, -1);
                start = month.getTimeInMillis();
                break;
            default: start = Long.MIN_VALUE;
        }
        String channelUri = asked.optString("channelUri");
        java.util.Set<String> posts = new java.util.HashSet<String>();
        int[] engagements = new int[3];
        for (JSONObject post : list(messageType, "channelPost").values()) {
            long time = post.optLong("timestamp");
            if (post.optString("channelUri").equals(channelUri) && time >= start && time <= end) {
                posts.add(post.optString("id"));
                engagements[1] += post.optInt("hypeCount");
                engagements[2] += post.optInt("commentCount");
            }
        }
        for (JSONObject visit : list(messageType, "postVisit").values()) {
            if (visit.optString("channelUri").equals(channelUri) && posts.contains(visit.optString("postId"))) {
                engagements[0]++;
            }
        }
        JSONArray percentages = new JSONArray();
        String[] kinds = {"visit", "hype", "comment"};
        int total = engagements[0] + engagements[1] + engagements[2];
        for (int i = 0; i < kinds.length && total > 0; i++) {
            percentages.put(new JSONObject().put("type", kinds[i]).put("percentage", String.valueOf(Math.round(100f * engagements[i] / total))));
        }
        List<JSONObject> subscribers = new ArrayList<JSONObject>();
        for (JSONObject subscriber : list(messageType, "searchedChannelSubscriber").values()) {
            if (channelUri.equals(subscriber.optString("key"))) {
                subscribers.add(subscriber);
            }
        }
        JSONObject channel = list(messageType, "channel").get(channelUri);
        if (channel != null && channel.optBoolean("subscribed")) {
            subscribers.add(new JSONObject().put("joinReason", channel.optString("joinReason")).put("timestamp", channel.optLong("joinTimestamp")));
        }
        Map<String, Integer> joins = new LinkedHashMap<String, Integer>();
        for (JSONObject subscriber : subscribers) {
            long time = subscriber.optLong("timestamp");
            String method = subscriber.optString("joinReason").isEmpty() ? "Unknown" : subscriber.optString("joinReason");
            if (time >= start && time <= end) {
                joins.put(method, joins.containsKey(method) ? joins.get(method) + 1 : 1);
            }
        }
        JSONArray joinMethods = new JSONArray();
        for (Map.Entry<String, Integer> join : joins.entrySet()) {
            joinMethods.put(new JSONObject().put("method", join.getKey()).put("count", String.valueOf(join.getValue())));
        }
        list(messageType, "channelStats").put(id, new JSONObject().put("id", id).put("posts", String.valueOf(posts.size()))
                .put("visits", String.valueOf(engagements[0])).put("subscribers", String.valueOf(subscribers.size()))
                .put("percentages", percentages).put("joinMethods", joinMethods));
    }

    /**
     * Each channel's statistics held are counted again when what they count changes; the change
     * of those that differ is sent like any other.
     */
    private void statsRecounted(MessageType messageType) throws JSONException {
        for (String id : new ArrayList<String>(list(messageType, "channelStats").keySet())) {
            String before = list(messageType, "channelStats").get(id).toString();
            channelStats(messageType, id);
            if (!before.equals(list(messageType, "channelStats").get(id).toString())) {
                send(messageType, "listChange", "channelStats", list(messageType, "channelStats").get(id));
            }
        }
    }

    /**
     * A post of the updates screen is read: the post of that id is marked read, and its change
     * (and that of the recent posts) is sent.
     */
    private void channelMarkRead(MessageType messageType, String postId) throws JSONException {
        for (JSONObject post : new ArrayList<JSONObject>(list(messageType, "channelPost").values())) {
            if (post.optString("id").equals(postId)) {
                changeField(messageType, "channelPost", keyOf(post), "read", true);
            }
        }
        recentPostsChanged(messageType);
    }

    /**
     * The user's recent channel posts are the posts of the channels the user subscribed to and did
     * not hide from the updates (activitiesHidden): a post that joins the list or changes in it is
     * sent as its change, one that leaves it (its channel left or hidden) as its removal.
     */
    private void recentPostsChanged(MessageType messageType) throws JSONException {
        LinkedHashMap<String, JSONObject> recent = list(messageType, "recentChannelPosts");
        Map<String, JSONObject> before = new LinkedHashMap<String, JSONObject>(recent);
        recent.clear();
        for (Map.Entry<String, JSONObject> post : list(messageType, "channelPost").entrySet()) {
            JSONObject channel = list(messageType, "channel").get(post.getValue().optString("channelUri"));
            if (channel != null && channel.optBoolean("subscribed") && !channel.optBoolean("activitiesHidden")) {
                recent.put(post.getKey(), new JSONObject(post.getValue().toString()));
                if (!post.getValue().toString().equals(String.valueOf(before.get(post.getKey())))) {
                    send(messageType, "listChange", "recentChannelPosts", post.getValue());
                }
            }
        }
        for (Map.Entry<String, JSONObject> post : before.entrySet()) {
            if (!recent.containsKey(post.getKey())) {
                send(messageType, "listRemove", "recentChannelPosts", post.getValue());
            }
        }
    }

    /**
     * The user's own picture (the user the global "localUri" names) becomes the picture file sent,
     * known by the hash of its bytes; an empty path removes it. The change of the user is sent like
     * any other.
     */
    private void avatarSet(MessageType messageType, JSONObject body) throws JSONException {
        JSONObject localUri = list(messageType, "global").get("localUri");
        String path = body.optString("path");
        String hash = "";
        try {
            if (!path.isEmpty()) {
                byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()));
                hash = String.format("%032x", new java.math.BigInteger(1, digest));
            }
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
            // no picture to set
            return;
        }
        if (!hash.isEmpty()) {
            // the picture is known by its hash
            JSONObject avatar = new JSONObject().put("id", hash).put("path", path);
            list(messageType, "avatar").put(hash, avatar);
            send(messageType, "listAdd", "avatar", avatar);
        }
        if (localUri != null) {
            changeField(messageType, "user", localUri.optString("value"), "avatarHash", hash);
        }
    }

    /**
     * What the core adds to an element it holds: a user it holds is present and verified and, as
     * every user here runs this app, can do what this app can; a channel's subscriber is known when
     * the core holds the user or has the subscriber's name, and joined when the core learnt of it;
     * a channel the user joins is joined now; a channel the user creates has its picture file as
     * its avatar's url, and a new name or picture file the user gives it (displayName, imagePath)
     * become its name and its picture as at its creation.
     */
    private void held(MessageType messageType, String type, JSONObject element) throws JSONException {
        if ("channel".equals(type) && element.has("displayName")) {
            element.put("name", element.remove("displayName"));
        }
        if ("channel".equals(type) && element.has("imagePath")) {
            element.put("avatar", element.remove("imagePath")).remove("avatarUrl");
        }
        if ("user".equals(type)) {
            element.put("present", true).put("verified", true).put("capabilities", new JSONArray(java.util.Arrays.asList("EphemeralMessaging",
                    "MessageRecall", "PrivateChat", "VoiceCall", "VideoCall", "LargeMessage", "FileTransferStatus", "Shred")));
        } else if ("searchedChannelSubscriber".equals(type)) {
            element.put("known", list(messageType, "user").containsKey(element.optString("userId")) || element.optString("displayName").length() > 0);
            if (!element.has("timestamp")) {
                element.put("timestamp", System.currentTimeMillis());
            }
        } else if ("channel".equals(type) && element.optBoolean("owned") && element.optString("avatar").length() > 0 && !element.has("avatarUrl")) {
            element.put("avatarUrl", android.net.Uri.fromFile(new java.io.File(element.optString("avatar"))).toString());
        }
        if ("channel".equals(type) && element.optBoolean("subscribed") != element.has("joinTimestamp")) {
            if (element.optBoolean("subscribed")) {
                element.put("joinTimestamp", System.currentTimeMillis());
            } else {
                element.remove("joinTimestamp");
            }
        }
    }

    /**
     * A contact is in one category: a category member given another category leaves the one it was
     * in, which the app (knowing a member by its category and contact) is told of as the old record's removal.
     */
    private void categoryLeft(MessageType messageType, String type, JSONObject held, JSONObject element) throws JSONException {
        if ("categoryMember".equals(type) && held != null && held.has("categoryId") && element.has("categoryId")
                && !held.optString("categoryId").equals(element.optString("categoryId"))) {
            send(messageType, "listRemove", type, held);
        }
    }

    /**
     * The user's message that the user is editing (marked editing) in the chat the user's new text goes to; null if none.
     */
    private JSONObject editing(MessageType messageType, JSONObject message) {
        if (message == null || message.optBoolean("incoming")) {
            return null;
        }
        String chat = message.optString("conversationUri");
        for (JSONObject held : list(messageType, "message").values()) {
            String heldChat = held.optString("conversationUri");
            if (held.optBoolean("editing") && heldChat.substring(heldChat.lastIndexOf('/') + 1).equals(chat.substring(chat.lastIndexOf('/') + 1))) {
                return held;
            }
        }
        return null;
    }

    private void send(MessageType messageType, String event, String type, JSONObject element) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("type", type);
        reply.put("elements", new JSONArray().put(new JSONObject(element.toString())));
        JSONObject message = new JSONObject();
        message.put(event, reply);
        callbacks.msgFromService(messageType, message.toString().getBytes(UTF8));
    }

    private synchronized LinkedHashMap<String, JSONObject> list(MessageType messageType, String type) {
        Map<String, LinkedHashMap<String, JSONObject>> byType = lists.get(messageType);
        if (byType == null) {
            byType = new LinkedHashMap<String, LinkedHashMap<String, JSONObject>>();
            lists.put(messageType, byType);
        }
        LinkedHashMap<String, JSONObject> list = byType.get(type);
        if (list == null) {
            list = new LinkedHashMap<String, JSONObject>();
            byType.put(type, list);
        }
        return list;
    }

    /**
     * An element may be given by its key alone, as a plain value.
     */
    private static JSONObject elementOrKey(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject key = new JSONObject();
        key.put("id", String.valueOf(value));
        return key;
    }

    /**
     * The lists of the groups channel whose elements are known by uri.
     */
    private static final java.util.Set<String> URI_KEYED_GROUP_LISTS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "group", "groupList", "groupConversation", "groupCalendarAppointment", "groupListItem"));

    private static final String[] KEY_NAMES = {"uri", "id", "userUri", "name", "uuid", "conversationUri", "pin", "contactUri"};

    /**
     * A message is known by its conversation's id and its own id; any other element by the first of its
     * key fields present (a category member by its contact, which is in one category), within its
     * group when it names one (a group's member or picture). An element known by a plain value
     * matches on that value.
     */
    static String keyOf(JSONObject element) {
        if (element.has("messageId")) {
            // the conversation may be named by its uri or by its id (the uri's last segment)
            String conversation = element.optString("conversationUri");
            return conversation.substring(conversation.lastIndexOf('/') + 1) + "|" + element.optString("messageId");
        }
        for (String name : KEY_NAMES) {
            if (element.has(name)) {
                boolean inGroup = element.has("groupUri") && ("id".equals(name) || "userUri".equals(name));
                return inGroup ? element.optString("groupUri") + "|" + element.optString(name) : element.optString(name);
            }
        }
        return null;
    }

    /**
     * The key of an element of a list of this type: a received group invitation is known by its id alone, which the app
     * answers it by, though it names its group; a post's comment by its comment key, which the app names it by.
     */
    static String keyOf(String type, JSONObject element) {
        if ("channelPostComment".equals(type) && element.has("commentKey")) {
            return element.optString("commentKey");
        }
        return "groupInvite".equals(type) && element.has("id") ? element.optString("id") : keyOf(element);
    }

    /** The core that started last; the media call service places calls to the users it knows. */
    private static volatile BbmCoreService running;

    static boolean knowsUser(String uri) {
        BbmCoreService core = running;
        return core != null && uri != null && core.list(MessageType.Core, "user").containsKey(uri);
    }

    private static boolean matches(JSONObject element, JSONObject criteria) {
        Iterator<String> keys = criteria.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wanted = criteria.opt(key);
            Object actual = element.opt(key);
            if (actual == null || !String.valueOf(actual).equals(String.valueOf(wanted))) {
                return false;
            }
        }
        return true;
    }
}
