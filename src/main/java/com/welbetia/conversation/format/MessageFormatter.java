/*
 * Turns contact, message and conversation records into display strings, and finds or creates
 * conversations. A contact's name falls back from nickname through display name, phone name and
 * upper-cased first PIN to its URI, and displayName swaps a PIN-valued name for the matching
 * PykContact name. Two builders switch on message type to produce Spanned text. The chat-bubble
 * builder styles names through a ChatActivityConfig and can highlight a search match. The
 * notification builder HTML-encodes raw names itself and summarises pictures, files and long
 * messages. The conversation helpers wait for the main store's conversation query, then chain
 * SettableFutures so that a lookup decides whether an existing URI is reused or a fresh random one
 * is sent in a request.
 */
package com.welbetia.conversation.format;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.PykContact;
import com.zennonix.app.R;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Appointment;
import com.welbetia.model.Category;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.Conversation2;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.GroupMember;
import com.welbetia.model.GroupMembersQuery;
import com.welbetia.model.InviteeRecord;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.UsersRequest;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.CallEventBubble;
import com.welbetia.ui.messages.EphemeralPictureHint;
import com.welbetia.util.AlertUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import id.delta.utils.chat.Chats;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Formatting and lookup helpers for conversations and messages.
 */
public final class MessageFormatter {

    /**
     * Gives the first entry of contact.pins, or "" when the list is null or empty, so callers can
     * compare it or test it with TextUtils.isEmpty without a null check.
     */
    public static String firstTag(Contact2 contact) {
        List<String> tagList = contact.pins;
        if (tagList != null && tagList.size() > 0) {
            return tagList.get(0);
        }
        return "";
    }

    /**
     * True only for a non-empty URI that is not the local user's own and that the store answers
     * TriState.NO for. A MAYBE answer, meaning not yet known, yields false.
     */
    public static boolean isNonContactAddress(String uri) {
        DataStore dataStore = Alaska.getMainModel();
        return (!TextUtils.isEmpty(uri) && !dataStore.localUri().equals(uri) && dataStore.isContactAddress(uri) == TriState.NO);
    }

    /**
     * A nonzero localContactId decides the lookup on its own. The PIN search runs only when the id
     * is 0, so a contact with an unmatched id is never found by PIN. A null contact gives null.
     */
    public static PykContact findPykContact(Contact2 contact) {
        if (contact == null) return null;

        if (contact.localContactId != 0) {
            return findPykContactById(contact.localContactId);
        } else {
            return findPykContactByPin(firstTag(contact));
        }
    }

    public static PykContact findPykContactByPin(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            // A linear scan of the PYK items. Only entries that pass isBbmContact() are tested,
            // each by its first pin, compared case-insensitively with the tag. The first hit wins.
            for (PykContact pykc : Alaska.getPykItems().get()) {
                if (pykc.isBbmContact() && tag.equalsIgnoreCase(pykc.pins.get(0))) {
                    return pykc;
                }
            }
        }
        return null;
    }

    /**
     * An id of 0 is treated as no id and returns null without scanning. Otherwise the first
     * PykContact whose id matches is returned.
     */
    public static PykContact findPykContactById(long localContactId) {
        if (localContactId != 0) {
            for (PykContact pykc : Alaska.getPykItems().get()) {
                if (localContactId == pykc.id) {
                    return pykc;
                }
            }
        }

        return null;
    }

    public static boolean hasGroupId(Contact2 contact) {
        return contact.groupId != 0L;
    }

    /**
     * The replacement happens only when the raw name equals the first PIN exactly, including case.
     * If no PykContact is found, the raw name is kept.
     */
    public static String displayName(Contact2 contact) {
        String displayName = rawDisplayName(contact);
        // If its equal to the PIN it's not really the name, look up in local contact list instead
        if (displayName.equals(firstTag(contact))) {
            PykContact pykContact = findPykContact(contact);
            if (pykContact != null) {
                displayName = pykContact.name;
            }
        }
        return displayName;
    }

    /**
     * Fallback order is nickname, displayName, phoneName, the first PIN upper-cased, then uri. For
     * example, a contact with no names and pins ["abc12345"] shows "ABC12345".
     */
    public static String rawDisplayName(Contact2 contact) {
        String dispName = contact.nickname;
        if (TextUtils.isEmpty(dispName)) {
            dispName = contact.displayName;
        }
        if (TextUtils.isEmpty(dispName)) {
            dispName = contact.phoneName; // custom phone name
        }
        if (dispName == null || dispName.isEmpty()) {
            // Use PIN code for contacts not from address book
            String pin = firstTag(contact);
            if (!TextUtils.isEmpty(pin)) {
                // Locale.US keeps the upper-casing the same whatever the device locale, so letters
                // such as i do not turn into locale-specific forms.
                dispName = pin.toUpperCase(Locale.US);
            } else {
                dispName = contact.uri; // URI as last resort
            }
        }
        return dispName;
    }

    public static String categoryName(Category category) {
        // The default category id comes from the "defaultCategory" global's "value", or 0 when
        // absent. Only a category with that id and the exact name "Contacts" gets the localized
        // label; any other category keeps its stored name.
        long defaultCategoryId = Alaska.getMainModel().getGlobal("defaultCategory").json.optLong("value", 0L);
        if (category.id == defaultCategoryId && "Contacts".equals(category.name)) {
            return Alaska.getInstance().getResources().getString(R.string.outer_circle_category_bbm_contacts);
        }
        return category.name;
    }

    /**
     * Joins a list of recipient names into a single string.
     */
    private static String joinRecipientNames(Context context, DataStore dataStore, List<GroupMember> recipients, ChatActivityConfig chatActivityConfig) throws TaskException {
        String recipientNames;

        if (recipients != null && !recipients.isEmpty()) {
            StringBuilder recipeintNamesBuilder = new StringBuilder();

            for (int i = 0; i < recipients.size(); ++i) {
                // Each member's name goes through buildSenderLabel, so it is HTML-encoded and
                // styled the same way sender names are.
                String recipientName = buildSenderLabel(context,
                    chatActivityConfig,
                    dataStore.getContact(recipients.get(i).userUri));

                // A separator goes before a later name only when that name is non-empty. For
                // example, ["Ann", "", "Bo"] gives "Ann, Bo".
                if (i > 0 && !TextUtils.isEmpty(recipientName)) {
                    recipeintNamesBuilder.append(", ");
                }

                recipeintNamesBuilder.append(recipientName);
            }
            recipientNames = recipeintNamesBuilder.toString();
        } else {
            recipientNames = "";
        }

        return recipientNames;
    }

    /**
     * Returns the textual message from messages.
     */
    public static String messageText(Context context, DataStore dataStore, Message2 message) throws TaskException {
        // No search string and an index of 0, so the text comes back without highlighting.
        return formatMessageText(context, dataStore, message, null, 0);
    }

    /**
     * Chooses the text by recall state. For an ephemeral message in the Unspecified state, a hint
     * replaces its content. Recalled and Pending give fixed strings. Failed keeps a plain text
     * message's own text. Any other state is shown as plain text, highlighted when a search string
     * is given.
     */
    private static String formatMessageText(Context context, DataStore dataStore, Message2 message, String searchString, int startIndex) throws TaskException {
        String text;
        switch (message.recallState) {
        case Unspecified:
            if (isEphemeral(message)) {
                if (!message.incoming) {
                    text = context.getString(R.string.ephemeral_hint_sent);
                } else {
                    // Whether an incoming ephemeral message shows "viewed" or "received" depends
                    // on the read flag of the metadata record named by ephemeralMetaDataId.
                    text = dataStore.getEphemeralMetadata(message.ephemeralData.optString("ephemeralMetaDataId")).read ?
                        context.getString(R.string.ephemeral_hint_viewed) :
                        context.getString(R.string.ephemeral_hint_received);
                }
            } else {
                text = formatPlainText(message, searchString, startIndex);
            }
            break;
        case Recalled:
            text = context.getString(R.string.conversation_message_recalled);
            break;
        case Pending:
            text = context.getString(R.string.conversation_message_recall_pending);
            break;
        case Failed:
            // In the Failed state, only a non-ephemeral Text message keeps its own text. Ephemeral
            // text and every other type show the retraction-failed string.
            if (message.type == Message2.MessageType.Text) {
                text = isEphemeral(message) ? context.getString(R.string.conversation_retraction_failed) : message.text;
            } else {
                text = context.getString(R.string.conversation_retraction_failed);
            }
            break;
        default:
            text = formatPlainText(message, searchString, startIndex);
            break;
        }
        return text;
    }

    private static String formatPlainText(Message2 message, String searchString, int startIndex) {
        String text = message.text;
        // Highlighting needs both a non-empty search string and non-empty text. Otherwise
        // message.text is returned unchanged.
        if (!TextUtils.isEmpty(searchString) && !TextUtils.isEmpty(text)) {
            text = StringUtils.highlight(searchString, text, startIndex);
        }
        return text;
    }

    public static Spanned buildMessageSpanned(Context context, DataStore dataStore, Message2 message) throws TaskException {
        // Takes the app-wide chat configuration, so names are formatted in the style of their
        // chat.
        final ChatActivityConfig chatActivityConfig = Alaska.getAppModels().getChatActivityConfig();
        return MessageFormatter.buildMessageSpannedForUi(context, dataStore, message, chatActivityConfig);
    }

    public static Spanned buildMessageSpannedForUi(Context context, DataStore dataStore, Message2 message, ChatActivityConfig chatActivityConfig) throws TaskException {
        // Passes no search string and occurrence 0, so no highlighting is applied.
        return buildMessageSpannedFull(context, dataStore, message, chatActivityConfig, null, 0);
    }

    /**
     * Optionally highlight results based on a search string.
     */
    public static Spanned buildMessageSpannedFull(Context context, DataStore dataStore, Message2 message, ChatActivityConfig chatActivityConfig, String searchString, int occurrenceIndex)
        throws TaskException {
        Spanned spanned = null;
        // The conversation is found by message.conversationId, its uri. It must exist, since
        // recipientUri and uri are read directly.
        Conversation conversation = dataStore.getConversation(message.conversationId);
        // The sender, recipient and participant lookups all run before the branches below, even
        // for deleted or recalled messages that use none of them.
        Contact2 sender = dataStore.getContact(message.senderUri);
        Contact2 recipient = dataStore.getContact(conversation.recipientUri);
        DataStore mainModel = Alaska.getMainModel();
        // Wraps the participant list for conversation.uri in a GroupMembersQuery. Only the
        // ConfWeJoined case reads these participants.
        List<GroupMember> participants = new GroupMembersQuery(mainModel, mainModel.getParticipantList(conversation.uri)).getMembers();
        // The deleted flag is checked before the recall state here. buildNotificationText checks
        // the recall state first, so a message that is both deleted and recalled reads differently
        // in the two places.
        if (message.deleted) {
            spanned = new SpannedString(Alaska.getInstance().getString(R.string.conversation_message_deleted));
        } else if (message.recallState != Message2.MessageState.Unspecified) {
            spanned = new SpannableString(formatMessageText(context, dataStore, message, searchString, occurrenceIndex));
        } else {
            // buildSenderLabel HTML-encodes both names, which matters because several of the
            // strings below go through Html.fromHtml.
            final String senderName = buildSenderLabel(context,
                chatActivityConfig,
                sender);
            final String recipientName = buildSenderLabel(context,
                chatActivityConfig,
                recipient);

            switch (message.type) {
            case ChannelParticipantLeft:
                spanned = Html.fromHtml(context.getString(R.string.channel_chat_participant_left,
                        senderName));
                break;
            case CallEvent:
                spanned = Html.fromHtml(CallEventBubble.describeCall(context, dataStore, message));
                break;
            case Sticker:
                spanned = Html.fromHtml(message.incoming ?
                                context.getString(R.string.filetransfer_status_stickerreceived) :
                                context.getString(R.string.filetransfer_status_stickersent));
                break;
            case ProtectedMessageRejected:
                spanned = new SpannableString(PassphraseUtil.rejectedText(context));
                break;
            case KeyExchange:
                spanned = Html.fromHtml(PassphraseUtil.keyExchangeText(message, context));
                break;
            case Expired:
                spanned = new SpannableString(PassphraseUtil.expiredText(context));
                break;
                // deleted messages are handled above
            case Text:
                spanned = new SpannableString(formatMessageText(context, dataStore, message, searchString, occurrenceIndex));
                break;
            case Location:
                spanned = new SpannableString(message.incoming ?
                                              context.getString(R.string.conversation_location_received) :
                                              context.getString(R.string.conversation_location_sent));
                break;
            // The message's context record decides the text. SharedService with services disabled
            // is tested first, so it wins over the general SharedService branch further down.
            // AssetImage gets its label only when isAssetImageText accepts the text; otherwise the
            // raw text is shown.
            case TextWithContext: {
                MessageContext messageContext = dataStore.getMessageContext(message.contextId);

                if (messageContext.type == MessageContext.MessageContextType.SharedService && Alaska.getMainModel().areServicesDisabled()) {
                    if (message.incoming) {
                        spanned = Html.fromHtml(context.getString(R.string.bbm_services_disabled_incoming_message, senderName));
                    } else {
                        spanned = new SpannableString(context.getString(R.string.bbm_services_disabled_outgoing_message));
                    }
                } else if (messageContext.type == MessageContext.MessageContextType.RealtimeLocation) {
                    spanned = new SpannableString(message.incoming ?
                                                  context.getString(R.string.glympse_received) :
                                                  context.getString(R.string.glympse_sent));
                }  else if (messageContext.type == MessageContext.MessageContextType.RealtimeLocationRequest) {
                    spanned = new SpannableString(message.incoming ?
                                                  context.getString(R.string.glympse_request_received) :
                                                  context.getString(R.string.glympse_request_sent));
                } else if (messageContext.type == MessageContext.MessageContextType.SharedChannelPost) {
                    spanned = new SpannableString(message.incoming ?
                                    context.getString(R.string.shared_channel_post_received) :
                                    context.getString(R.string.shared_channel_post_sent));
                } else if (messageContext.type == MessageContext.MessageContextType.SharedService) {
                    spanned = new SpannableString(message.incoming ?
                                                  context.getString(R.string.conversation_notification_default_incomming) :
                                                  context.getString(R.string.conversation_notification_default_outgoing));
                } else if (messageContext.type == MessageContext.MessageContextType.Screencap) {
                    spanned = Html.fromHtml(context.getString(R.string.screenshot_detected, senderName));
                } else if (messageContext.type == MessageContext.MessageContextType.PartnerAppContent) {
                    spanned = new SpannableString(AlertUtils.getMessage(messageContext));
                } else if (messageContext.type == MessageContext.MessageContextType.Image) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.filetransfer_status_picturereceived :
                                                                    R.string.filetransfer_status_picturesent)));
                } else if (messageContext.type == MessageContext.MessageContextType.Video) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.conversation_notification_video_received :
                                                                    R.string.conversation_notification_video_sent)));
                } else if (messageContext.type == MessageContext.MessageContextType.AssetImage && StringUtils.isAssetImageText(message.text)) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.conversation_notification_asset_image_received :
                                                                    R.string.conversation_notification_asset_image_sent)));
                } else {
                    spanned = new SpannableString(message.text);
                }
            } break;
            case HighQualityPictureReq:
            case PictureTransfer:
                // Ephemeral pictures take both the transfer id and the metadata id from
                // ephemeralData rather than from pictureTransferId.
                if (isEphemeral(message)) {
                    FileTransfer ft = dataStore.getFileTransfer(message.ephemeralData.optString("pictureTransferId"));
                    Conversation2 metadata = dataStore.getEphemeralMetadata(message.ephemeralData.optString("ephemeralMetaDataId"));
                    spanned = new SpannableString(EphemeralPictureHint.describe(context, ft, metadata));
                } else {
                    FileTransfer ft = dataStore.getFileTransfer(message.pictureTransferId);
                    spanned = new SpannableString(StorageUtil.describePicture(context, ft));
                }
                break;
            case FileTransfer:
                // A file message with no transfer id shows an empty string instead of looking up a
                // transfer.
                if (TextUtils.isEmpty(message.fileTransferId)) {
                    spanned = new SpannableString("");
                } else {
                    FileTransfer fileTransfer = dataStore.getFileTransfer(message.fileTransferId);
                    // Request-kind transfers wrap their status in a sent or received phrase chosen
                    // by the transfer's own incoming flag. Other kinds use describeFile directly.
                    spanned = (fileTransfer.kind == FileTransfer.Kind.Request) ?
                              (fileTransfer.incoming ?
                               new SpannableString(context.getString(R.string.filetransfer_status_received, StorageUtil.describeFileStatus(context, fileTransfer, fileTransfer.status))) :
                               new SpannableString(context.getString(R.string.filetransfer_status_sent, StorageUtil.describeFileStatus(context, fileTransfer, fileTransfer.status)))) :
                              new SpannableString(StorageUtil.describeFile(context, fileTransfer));
                }
                break;
            case Ping:
                spanned = new SpannableString(Chats.setPingText());
                break;
            case ChannelInvitation:
                spanned = new SpannableString(message.incoming ?
                                              context.getString(R.string.channel_invite_received) :
                                              context.getString(R.string.channel_invite_sent));
                break;
            // This type leaves spanned as null, so the method returns null for
            // ConfIncomingInviteReq messages.
            case ConfIncomingInviteReq:
                break;
            case ConfOutgoingInviteReq:
                // Sender comes first and recipient second here. The denied string below takes
                // recipient first and sender second, so any change to either resource must keep
                // its argument order.
                spanned = Html.fromHtml(context.getString(R.string.conversation_outgoing_invite_req,
                                                          senderName,
                                                          recipientName));
                break;
            case ConfOutgoingInviteReqDenied:
                spanned = Html.fromHtml(context.getString(R.string.conversation_outgoing_invite_req_denied,
                                                          recipientName,
                                                          senderName));
                break;
            case ConfWeJoined: {
                // With 0 participants the text is "you joined". With 1 it uses the singular "is
                // already" string, and with 2 or more the plural one, both filled with the
                // comma-joined names.
                final int numParticipants = participants.size();
                if (numParticipants == 0) {
                    spanned = Html.fromHtml(context.getString(R.string.conversation_you_joined_the_chat));
                } else {
                    final String groupNames = joinRecipientNames(context,
                                                                 dataStore,
                                                                 participants,
                                                                 chatActivityConfig);

                    spanned = ((numParticipants == 1) ?
                               Html.fromHtml(context.getString(R.string.conversation_is_already_in_the_chat,
                                                               groupNames)) :
                               Html.fromHtml(context.getString(R.string.conversation_are_already_in_the_chat,
                                                               groupNames)));
                }
            }
            break;
            case ConfUserJoined:
                spanned = Html.fromHtml(context.getString(R.string.conversation_joined_the_chat,
                                                          senderName));
                break;
            case ConfUserLeft:
                spanned = Html.fromHtml(context.getString(R.string.conversation_left_the_chat,
                                                          senderName));
                break;
            case Shred:
                spanned = new SpannableString(context.getString(R.string.conversation_retract_chat_system_msg));
                break;

            case ContactInvite:
                spanned = new SpannableString(
                    context.getString(R.string.phone_contact_reinvite_message,
                                      senderName,
                                      context.getString(R.string.phone_contact_add)));
                break;

            default:
                String rawMsgText = message.text;
                // The raw text is used, highlighted only when a search string is given.
                spanned = new SpannableString(!TextUtils.isEmpty(searchString) ? StringUtils.highlight(searchString, rawMsgText, occurrenceIndex) : rawMsgText);
                break;
            }
        }
        return spanned;
    }

    public static Spanned buildMessageSpannedForSender(Context context, DataStore dataStore, Message2 message, Contact2 sender) throws TaskException {
        // Passes a null PIN, so names come only from the given sender.
        return buildNotificationText(context, dataStore, message, sender, null);
    }

    /**
     * Uses the given sender when present, otherwise the store's contact for senderPIN. The name is
     * raw, with no PykContact swap or chat style, and HTML-encoded because it is inserted into
     * Html.fromHtml strings.
     */
    private static String htmlEncodedName(DataStore dataStore, Contact2 sender, String senderPIN) {
        return sender != null ? TextUtils.htmlEncode(MessageFormatter.rawDisplayName(sender)) : TextUtils.htmlEncode(MessageFormatter.rawDisplayName(dataStore.getContact(senderPIN)));
    }

    /**
     * Notification wording differs from the chat bubble in several ways. Recall is checked before
     * deletion. ConfIncomingInviteReq has text. Pictures and files include the file name.
     * LargeMessage is truncated. Empty text falls back to a generic phrase.
     */
    public static Spanned buildNotificationText(Context context, DataStore dataStore, Message2 message, Contact2 sender, String senderPIN) throws TaskException {
        Spanned spanned;
        if (message.recallState != Message2.MessageState.Unspecified) {
            spanned = new SpannableString(messageText(context, dataStore, message));
        } else if (message.deleted) {
            spanned = new SpannedString(Alaska.getInstance().getString(R.string.conversation_message_deleted));
        } else if (message.text.contains("$CHATBOT_UPGRADE_MESSAGE$")) {
            spanned = new SpannableString(context.getString(R.string.message_content_type_not_found_update_bbm));
        } else {
            switch (message.type) {
            case Shred:
                spanned = new SpannableString(context.getString(R.string.conversation_retract_chat_system_msg));
                break;
            case ConfIncomingInviteReq:
                spanned = Html.fromHtml(context.getString(R.string.conversation_notification_conf_incoming_invite_req,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case ConfOutgoingInviteReq:
                spanned = Html.fromHtml(context.getString(R.string.conversation_notification_conf_outgoing_invite_req,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case ConfOutgoingInviteReqDenied:
                spanned = Html.fromHtml(context.getString(R.string.conversation_notification_conf_outgoing_invite_req_denied,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case ConfWeJoined:
                spanned = Html.fromHtml(context.getString(R.string.conversation_notification_conf_we_joined,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case ConfUserJoined:
                spanned = Html.fromHtml(context.getString(R.string.conversation_joined_the_chat,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case ConfUserLeft:
                spanned = Html.fromHtml(context.getString(R.string.conversation_left_the_chat,
                                                          htmlEncodedName(dataStore, sender, senderPIN)));
                break;
            case CallEvent:
                spanned = new SpannableString(Html.fromHtml(CallEventBubble.describeCall(context, dataStore, message)));
                break;
            case Sticker:
                spanned = Html.fromHtml(message.incoming ?
                                context.getString(R.string.conversation_notification_sticker_received) :
                                context.getString(R.string.conversation_notification_sticker_sent));
                break;
            case KeyExchange:
                spanned = new SpannableString(PassphraseUtil.keyExchangeText(message, context));
                break;
            case Expired:
                spanned = new SpannableString(PassphraseUtil.expiredText(context));
                break;
            case ProtectedMessageRejected:
                spanned = new SpannableString(PassphraseUtil.rejectedText(context));
                break;
            case Location:
                spanned = new SpannableString(message.incoming ? context.getString(R.string.conversation_location_received) :
                                              context.getString(R.string.conversation_location_sent));
                break;
            case HighQualityPictureReq:
            case PictureTransfer:
                if (isEphemeral(message)) {
                    FileTransfer ft = dataStore.getFileTransfer(message.ephemeralData.optString("pictureTransferId"));
                    Conversation2 metadata = dataStore.getEphemeralMetadata(message.ephemeralData.optString("ephemeralMetaDataId"));
                    spanned = new SpannableString(EphemeralPictureHint.describe(context, ft, metadata));
                } else {
                    FileTransfer ft = dataStore.getFileTransfer(message.pictureTransferId);
                    final String fileTransferStatus = StorageUtil.describePicture(context, ft);
                    // With a file name present, one string carries both the name and the status;
                    // without one, the status stands alone.
                    CharSequence description = !TextUtils.isEmpty(ft.fileName) ?
                                               context.getString(R.string.conversation_email_copy_chat_file_picture_description_status, ft.fileName, fileTransferStatus) :
                                               fileTransferStatus;
                    spanned = new SpannableString(description);
                }
                break;
            case FileTransfer:
                // A file message with no transfer id reads as a general failure here, whereas the
                // chat bubble shows an empty string.
                if (TextUtils.isEmpty(message.fileTransferId)) {
                    spanned = new SpannableString(context.getString(R.string.filetransfer_abort_generalfailure));
                } else {
                    FileTransfer fileTransfer = dataStore.getFileTransfer(message.fileTransferId);
                    final String fileTransferStatus = StorageUtil.describeFile(context, fileTransfer);
                    CharSequence description = !TextUtils.isEmpty(fileTransfer.fileName) ?
                                               context.getString(R.string.conversation_email_copy_chat_file_picture_description_status, fileTransfer.fileName, fileTransferStatus) :
                                               fileTransferStatus;
                    spanned = new SpannableString(description);
                }
                break;
            case Text:
                // Ephemeral text is hidden behind a generic phrase, and empty text gets a generic
                // incoming or outgoing phrase. Otherwise messageText returns message.text
                // unchanged, since the recall state is Unspecified at this point.
                spanned = isEphemeral(message) ?
                          new SpannedString(message.incoming ?
                                            context.getString(R.string.conversation_notification_ephemeral_default_received) :
                                            context.getString(R.string.conversation_notification_ephemeral_default_sent)) :
                          message.text.isEmpty() ?
                          new SpannedString(message.incoming ?
                                            context.getString(R.string.conversation_notification_default_incomming) :
                                            context.getString(R.string.conversation_notification_default_outgoing)) :
                          new SpannableString(messageText(context, dataStore, message));
                break;
            case TextWithContext: {
                MessageContext messageContext = dataStore.getMessageContext(message.contextId);

                if (messageContext.type == MessageContext.MessageContextType.SharedService && Alaska.getMainModel().areServicesDisabled()) {
                    spanned = message.incoming ?
                              Html.fromHtml(context.getString(R.string.bbm_services_disabled_incoming_message, htmlEncodedName(dataStore, sender, senderPIN))) :
                              new SpannableString(context.getString(R.string.bbm_services_disabled_outgoing_message));
                } else if (messageContext.type == MessageContext.MessageContextType.RealtimeLocation) {
                    spanned = new SpannableString(message.incoming ?
                                                  context.getString(R.string.glympse_received) :
                                                  context.getString(R.string.glympse_sent));
                }  else if (messageContext.type == MessageContext.MessageContextType.RealtimeLocationRequest) {
                    spanned = new SpannableString(message.incoming ?
                                                  context.getString(R.string.glympse_request_received) :
                                                  context.getString(R.string.glympse_request_sent));
                } else if (messageContext.type == MessageContext.MessageContextType.SharedChannelPost) {
                    spanned = new SpannableString(message.incoming ?
                                    context.getString(R.string.shared_channel_post_received) :
                                    context.getString(R.string.shared_channel_post_sent));
                } else if (messageContext.type == MessageContext.MessageContextType.Screencap) {
                    spanned = Html.fromHtml(context.getString(R.string.screenshot_detected, htmlEncodedName(dataStore, sender, senderPIN)));
                } else if (messageContext.type == MessageContext.MessageContextType.LargeMessage) {
                    // Long messages are cut to the length held in the integer resource. For
                    // example, with a limit of 100, a 250-character text shows its first 100
                    // characters, while an 80-character text is shown whole.
                    int subStringLength = Alaska.getInstance().getResources().getInteger(R.integer.large_message_populate_text);
                    spanned = subStringLength < message.text.length() ?
                              new SpannableString(message.text.substring(0, subStringLength)) :
                              new SpannableString(message.text);
                } else if (messageContext.type == MessageContext.MessageContextType.PartnerAppContent) {
                    // The partner title and the partner message are separated by a blank line.
                    spanned = new SpannableString(AlertUtils.getPartnerTitle(messageContext) + "\n\n" + AlertUtils.getMessage(messageContext));
                } else if (messageContext.type == MessageContext.MessageContextType.Image) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.filetransfer_status_picturereceived :
                                                                    R.string.filetransfer_status_picturesent)));
                } else if (messageContext.type == MessageContext.MessageContextType.Video) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.conversation_notification_video_received :
                                                                    R.string.conversation_notification_video_sent)));
                } else if (messageContext.type == MessageContext.MessageContextType.AssetImage && StringUtils.isAssetImageText(message.text)) {
                    spanned = new SpannableString(context.getString((message.incoming ?
                                                                    R.string.conversation_notification_asset_image_received :
                                                                    R.string.conversation_notification_asset_image_sent)));
                } else {
                    spanned = new SpannableString(message.text);
                }
                break;
            }
            case Ping:
                spanned = new SpannableString(Chats.setPingText());
                break;
            case ChannelInvitation:
                spanned = new SpannableString(message.incoming ?
                                              context.getString(R.string.channel_invite_received) :
                                              context.getString(R.string.channel_invite_sent));
                break;

            default:
                // For any other type, empty text becomes a generic phrase chosen by direction;
                // otherwise the text is used as is.
                spanned = new SpannedString(message.text.isEmpty() ? (message.incoming ?
                                                                   context.getString(R.string.conversation_notification_default_incomming) :
                                                                   context.getString(R.string.conversation_notification_default_outgoing)) : message.text);
            }
        }
        return spanned;
    }

    public static void replaceUpgradeMarker(Context context, Message2 m) {
        // Changes m.text in place. String.replace swaps every occurrence of the marker, not just
        // the first.
        if (m.text.contains("$CHATBOT_UPGRADE_MESSAGE$")) {
            m.text = m.text.replace("$CHATBOT_UPGRADE_MESSAGE$",
                    context.getString(R.string.message_content_type_not_found_update_bbm));
        }
    }

    public static String buildSenderLabel(Context context, ChatActivityConfig chatActivityConfig, Contact2 contact) {
        // The raw name is HTML-encoded before any name format is applied, so the label can be
        // passed safely into Html.fromHtml templates. Without a config, the encoded name is
        // returned as is. The contact must be non-null.
        String senderNameString = TextUtils.htmlEncode((rawDisplayName(contact)));
        return (chatActivityConfig != null) ? StringUtils.applyNameFormat(context, chatActivityConfig.getStyle(contact.chatKey).nameFormat, senderNameString) : senderNameString;
    }

    /**
     * Returns the formatted status for an entity based on its status and state.
     *
     * @return A formatted status message.
     */
    public static String statusText(Context context, Contact2 entity) {
        String status = entity.statusMessage;
        String state = entity.status;

        // statusMessage is passed as the mood and status as the state.
        return formatStatus(context, status, state);
    }

    public static String formatTimestamp(Context context, long rawStamp) {
        String timeString = "";
        // A timestamp of 0 means no time and gives "". Any other value is formatted with the year
        // and an abbreviated month.
        if (rawStamp != 0) {
            final int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
            timeString = TimeFormatter2.format(context, rawStamp, flags);
        }
        return timeString;
    }

    /**
     * Helper method to format the text given a mood status and a state.
     *
     * @param moodStatus The mood status for the contact
     * @param state      The state for the contact
     * @return The formatted status text
     */
    public static String formatStatus(Context context, String moodStatus, String state) {
        // A switch on a String throws NullPointerException when state is null, and isEmpty below
        // needs a non-null moodStatus. For "Busy" and "Available", a non-empty mood replaces the
        // state text. For other states, the format string combines them: state "Away" with mood
        // "Lunch" gives main_mood_status_format("Away", "Lunch").
        switch (state) {
            case "Busy":
                return moodStatus.isEmpty() ? context.getString(R.string.main_status_busy) : moodStatus;
            case "Available":
                return moodStatus.isEmpty()
                        ? context.getString(R.string.main_status_available)
                        : moodStatus;
            default:
                return moodStatus.isEmpty() ? state : String
                        .format(context.getString(R.string.main_mood_status_format), state, moodStatus);
        }
    }

    /**
     * Finds the sender of a calendar invite, if there is one.
     */
    public static com.google.common.base.Optional<Contact2> findSenderOptional(Contact2 invite) throws TaskException {
        DataStore dataStore = Alaska.getMainModel();
        // The lookup goes only as far as the invite's localContactId being nonzero, the invitee
        // record for senderAddress existing as YES, and its contact existing as YES. A MAYBE at
        // either step gives absent.
        if (invite.localContactId != 0) {
            InviteeRecord sender = dataStore.getInviteeRecord(invite.senderAddress);
            if (sender.exists == TriState.YES) {
                Contact2 senderContact = dataStore.getContact(sender.contactId);
                if (senderContact.exists == TriState.YES) {
                    return com.google.common.base.Optional.of(senderContact);
                }
            }
        }
        return com.google.common.base.Optional.absent();
    }

    /**
     * Returns either the sender's name or default provided name, if there is no sender contact available.
     */
    public static String senderNameOrDefault(com.google.common.base.Optional<Contact2> contactOptional, Contact2 invite) {
        String fallback = invite.senderName;
        // The contact's name is used only when it exists, is local, and has the same
        // localContactId as the invite. In every other case the invite's own senderName is used.
        return contactOptional.isPresent() && contactOptional.get().exists == TriState.YES && contactOptional.get().isLocalContact && contactOptional.get().localContactId == invite.localContactId ?
               rawDisplayName(contactOptional.get()) : fallback;
    }

    /**
     * Loads a contact by its local ID.
     */
    public static com.google.common.base.Optional<Contact2> loadContactById(long localId) {
        final DataStore dataStore = Alaska.getMainModel();
        UsersRequest request = new UsersRequest();
        request.localId = com.google.common.base.Optional.of(localId);
        QueryResult<Contact2> query = dataStore.getUsers(request);

        // When nothing is found, a placeholder Contact2 is returned with exists set to MAYBE if
        // the query is pending or NO if it is empty. Callers should therefore test exists rather
        // than isPresent.
        Contact2 sender = new Contact2();
        if (query.isPending()) {
            sender.exists = TriState.MAYBE;
        } else if (query.get().isEmpty()) {
            sender.exists = TriState.NO;
        } else {
            sender = query.get().get(0);
        }
        return com.google.common.base.Optional.fromNullable(sender);
    }

    /**
     * Find contact from the address.
     *
     * @return contact object, or null if none was found.
     */
    public static Contact2 findContactByAddress(String address, DataStore dataStore) {
        InviteeRecord ir = dataStore.getInviteeRecord(address);
        // Only an invitee record that exists as YES leads to a contact. NO and MAYBE both give
        // null.
        if (ir.exists == TriState.YES) {
            return dataStore.getContact(ir.contactId);
        }
        return null;
    }

    public static boolean isEphemeral(Message2 message) {
        // A message counts as ephemeral when its ephemeralData JSON has at least one key.
        // ephemeralData must be non-null.
        return message.ephemeralData.length() > 0;
    }

    /**
     * Returns whether the conversation has no expiry or has not expired yet.
     */
    public static boolean isNotExpired(Conversation conversation) {
        // An expiryTime of -1 means no expiry. Otherwise it is compared with the wall clock in
        // milliseconds, and a time exactly equal to now still counts as not expired.
        return (conversation.expiryTime == -1) || (conversation.expiryTime >= System.currentTimeMillis());
    }

    /**
     * Change conversation setting flags.
     *
     * @param flags Bitmask
     */
    public static void setConversationSetting(String conversationUri, long flags) {
        // An empty URI sends no request.
        if (!TextUtils.isEmpty(conversationUri)) {
            ChannelConstants.ChannelKind.ConversationSettingRequest request = new ChannelConstants.ChannelKind.ConversationSettingRequest(conversationUri).setFlags(flags);
            Alaska.getMainModel().send(request);
        }
    }

    /**
     * Change a setting within a conversation setting flag.
     *
     * @param enable Sets all flags (-1) when true, clears them (0) when false
     */
    public static void setConversationFlag(String conversationUri, boolean enable) {
        // -1L has all 64 bits set, so every flag in the mask is turned on; 0L clears them all.
        setConversationSetting(conversationUri, enable ? -1L : 0L);
    }

    public static String generateRandomId() {
        StringBuilder ret = new StringBuilder();
        // Eight letters drawn from 26 give 26^8, about 2.09 × 10^11, possible ids.
        // java.util.Random is created anew on each call.
        final String az = "abcdefghijklmnopqrstuvwxyz";
        Random rand = new Random();

        for (int i = 0; i < 8; i++) {
            int rNum = rand.nextInt(az.length());
            ret.append(az.charAt(rNum));
        }
        return ret.toString();
    }

    public static String conversationUri(String chatId) {
        // The same prefix is written inline in getOrCreateConversation, createConversation and
        // createChannelConversation.
        return "bbmpim://conversation/" + chatId;
    }

    public static String lastPathSegment(String uri) {
        StringBuilder id = new StringBuilder(uri);
        final int idStartIndex = id.lastIndexOf("/");
        // Only a slash after position 0 splits the string. "a/b/c" gives "c", "/abc" stays "/abc",
        // and a string with no slash comes back unchanged.
        if (idStartIndex > 0) {
            id = new StringBuilder(id.substring(idStartIndex + 1));
        }
        return id.toString();
    }

    /**
     * Given a user's id, get the id of the conversation the user is participating in.
     */
    public static ListenableFuture<String> findConversationForUser(final String userId) {
        // Completes with the URI of the first visible one-to-one conversation whose only
        // participant equals userId, or "" when there is none. If the query throws a
        // TaskException, the future is left incomplete.
        final QueryResult<Conversation> listQueryResult = Alaska.getMainModel().getConversations();
        final SettableFuture<String> result = SettableFuture.create();
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void onChange() {
                try {
                    // Once data is present, the listener removes itself so later list changes do
                    // not rescan. The isDone check stops a second call from scanning again after
                    // the result is set.
                    if (!listQueryResult.isPending()) { // Check if the list has data available from the engine
                        listQueryResult.removeListener(this);
                        if (!result.isDone()) {
                            for (Conversation conversation : listQueryResult.get()) {
                                if (!conversation.isConference && !conversation.isGroup && !ConversationUtil.isHidden(conversation)) {
                                    List<String> participants = conversation.participants;
                                    if (participants != null && participants.size() == 1 && participants.get(0).equals(userId)) {
                                        result.set(conversation.uri);
                                        return;
                                    }
                                }
                            }
                            // We looped through all the available conversations and there was no conversation with the user.
                            result.set("");
                        }
                    }
                } catch (TaskException ex) {
                    // ignore
                }
            }
        };

        // Now check if we can register for a change
        try {
            // A pending query registers the listener; data already present runs it at once, so
            // both paths reach the same scan.
            if (listQueryResult.isPending()) {
                listQueryResult.addListener(changeListener);
            } else { // Data was immediately available, no need to register for a change listener, let's continue our flow.
                changeListener.onChange(); // call the listener directly
            }
        } catch (TaskException ex) {
            // ignore
        }
        return result;
    }

    /**
     * Given a group's id, get the id of the group conversation for it.
     */
    public static ListenableFuture<String> findGroupConversation(final String groupId) {
        // Same flow as findConversationForUser, but it keeps group conversations whose only
        // participant equals groupId, and hidden ones are not skipped.
        final QueryResult<Conversation> listQueryResult = Alaska.getMainModel().getConversations();
        final SettableFuture<String> result = SettableFuture.create();
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void onChange() {
                try {
                    if (!listQueryResult.isPending()) { // Check if the list has data available from the engine
                        listQueryResult.removeListener(this);
                        if (!result.isDone()) {
                            for (Conversation conversation : listQueryResult.get()) {
                                if (conversation.isGroup) {
                                    List<String> participants = conversation.participants;
                                    if (participants != null && participants.size() == 1 && participants.get(0).equals(groupId)) {
                                        result.set(conversation.uri);
                                        return;
                                    }
                                }
                            }
                            // We looped through all the available conversations and there was no conversation with the group.
                            result.set("");
                        }
                    }
                } catch (TaskException ex) {
                    // ignore
                }
            }
        };

        // Now check if we can register for a change
        try {
            if (listQueryResult.isPending()) {
                listQueryResult.addListener(changeListener);
            } else { // Data was immediately available, no need to register for a change listener, let's continue our flow.
                changeListener.onChange(); // call the listener directly
            }
        } catch (TaskException ex) {
            // ignore
        }
        return result;
    }

    public static ListenableFuture<Conversation> findContactConversation(final String userTag) {
        final SettableFuture<Conversation> result = SettableFuture.create();
        // Inside the task, returning false means no result yet: either the list is still pending
        // or a candidate contact's existence is MAYBE. Returning true means the future has been
        // set, to the match or to null.
        TaskRunner.run(new Task2() {
            @Override
            public boolean run() throws TaskException {
                final QueryResult<Conversation> listQueryResult = Alaska.getMainModel().getConversations();
                if (!listQueryResult.isPending()) { // Check if the list has data available from the engine
                    for (int index = 0; index < listQueryResult.get().size(); index++) {
                        final Conversation conversation = listQueryResult.get().get(index);
                        // Skip group conversations
                        if (!conversation.isConference && !conversation.isGroup) {
                            List<String> participants = conversation.participants;
                            if (participants != null && participants.size() == 1) {
                                Contact2 contact = Alaska.getMainModel().getContact(participants.get(0));
                                if (contact.exists == TriState.MAYBE) {
                                    return false; // Contact name not known yet, lets back off and don't look up the name
                                }
                                // The first PIN must equal userTag exactly, including case.
                                // Contacts that exist as NO are passed over.
                                if ( contact.exists == TriState.YES && firstTag(contact).equals(userTag)) {
                                    result.set(conversation);
                                    return true;
                                }
                            }
                        }
                    }
                    result.set(null);
                    return true;
                }
                return false;
            }
        });
        return result;
    }

    /**
     * Given the user's id, get or create a conversation id for a conversation the user is participating in.
     *
     * @return Future of the conversation ID
     */
    public static ListenableFuture<String> getOrCreateConversation(final String userId) {
        // When the lookup gives "", a new random URI is made and the new-conversation event is
        // recorded. Either way, a request carrying the participant URI is sent for that id. On any
        // exception the error is logged and the result never completes.
        final SettableFuture<String> result = SettableFuture.create();
        final ListenableFuture<String> lookup = findConversationForUser(userId);
        lookup.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    String lookedUpConversationId = lookup.get();
                    final String conversationIdToReuse;
                    if (lookedUpConversationId.isEmpty()) {
                        Alaska.getEventTracker().onNewConversation();
                        conversationIdToReuse = "bbmpim://conversation/" + generateRandomId();
                    } else {
                        conversationIdToReuse = lookedUpConversationId;
                    }
                    JsonConverter conversationParams = JsonConverter.create()
                                                       .addParticipantUri(userId);
                    DataStore dataStore = Alaska.getMainModel();
                    dataStore.send(DataStore.AppRequestFactory.create(conversationIdToReuse, conversationParams));
                    result.set(conversationIdToReuse);
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return result;
    }

    /**
     * Create a conversation with participating contact_id
     *
     * @param options Bitmask for the conversation options
     */
    public static ListenableFuture<String> createConversation(final String userTag, final long options, final boolean isListed, final String name) {
        final SettableFuture<String> result = SettableFuture.create();
        // A two-stage chain: the lookup always completes conversationToReuse, with "" on no match
        // or on failure. That in turn triggers the step that builds and sends the request.
        final SettableFuture<String> conversationToReuse = SettableFuture.create();

        // Find a conversation id to reuse
        final ListenableFuture<Conversation> lookup = findContactConversation(userTag);
        lookup.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    Conversation lookedUpConversation = lookup.get();
                    if (lookedUpConversation != null) {
                        conversationToReuse.set(lookedUpConversation.uri);
                    } else {
                        // No conversation to reuse
                        conversationToReuse.set("");
                    }
                } catch (InterruptedException | ExecutionException e) {
                    AppLogger.logError(e);
                    //No conversation to reuse, proceed to creating a new conversation
                    conversationToReuse.set("");
                }
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());

        // if a conversation is available, reuse it
        // if not create a new conversation
        conversationToReuse.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    String lookedUpId = conversationToReuse.get();
                    final String id;
                    if (TextUtils.isEmpty(lookedUpId)) { // check if one was returned
                        Alaska.getEventTracker().onNewConversation();
                        id = "bbmpim://conversation/" + generateRandomId();
                    } else {
                        id = lookedUpId;
                    }
                    JsonConverter conversationParams = JsonConverter.create()
                                                       .addPin(userTag);
                    // Options are added only when nonzero and the name only when non-empty, while
                    // the listed flag is always set.
                    if (options != 0) {
                        conversationParams.setOptions(options);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        conversationParams.setName(name);
                    }
                    conversationParams.setListed(isListed);
                    DataStore dataStore = Alaska.getMainModel();
                    dataStore.send(DataStore.AppRequestFactory.create(id, conversationParams));
                    result.set(id);
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return result;
    }

    /**
     * Reuses a group conversation whose only participant equals name, or makes a new random URI.
     * Unlike the other create paths, no new-conversation event is recorded here.
     */
    public static ListenableFuture<String> createChannelConversation(final String name) {
        final SettableFuture<String> result = SettableFuture.create();

        // Find a conversation id to reuse
        final ListenableFuture<String> lookup = findGroupConversation(name);
        lookup.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    String lookedUpId = lookup.get();
                    final String id;
                    if (lookedUpId.isEmpty()) {
                        id = "bbmpim://conversation/" + generateRandomId();
                    } else {
                        id = lookedUpId;
                    }

                    DataStore dataStore = Alaska.getMainModel();
                    ChannelConstants.ChannelKind.ChannelConversationRequest request =
                            new ChannelConstants.ChannelKind.ChannelConversationRequest(id, name);
                    dataStore.send(request);
                    result.set(id);
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return result;
    }

    public static boolean isVisibleInList(Conversation c) {
        // Hidden conversations are never listed. Others are listed once they have a last message
        // id or a positive last message time.
        if (ConversationUtil.isHidden(c)) {
            return false;
        }

        if (!StringUtils.isEmpty(c.lastMessageId)) {
            return true;
        } else if (c.lastMessageTime > 0) {
            return true;
        }
        return false;
    }

    // ---- The names other screens use for the helpers above

    public static String getUri(Contact2 contact) {
        return contact.uri;
    }

    public static String getPersonalMessage(Context context, Contact2 contact) {
        return contact.personalMessage;
    }

    /** Whether the text is a PIN: eight hexadecimal digits. */
    public static boolean isPin(String text) {
        // matches needs the whole string to fit, so "1a2B3c4D" is true while "1a2b3c4d5" and null
        // are false.
        return text != null && text.matches("[0-9a-fA-F]{8}");
    }

    /** Whether the user with this uri is a bot (the core marks its record "bot"). */
    public static boolean isBotUri(String userUri) {
        // optBoolean gives false when the contact's JSON has no "bot" key.
        return Alaska.getMainModel().getContact(userUri).getJson().optBoolean("bot");
    }

    /** The contact's e-mail address: the one the core names first, "" when it has none. */
    public static String getEmail(Contact2 contact) {
        // The emailAddress field wins when non-empty; otherwise the first of emails, or "" when
        // that list is empty.
        if (!TextUtils.isEmpty(contact.emailAddress)) {
            return contact.emailAddress;
        }
        return contact.emails.isEmpty() ? "" : contact.emails.get(0);
    }

    /** The contact's phone number as the core sent it, "" when it has none. */
    public static String getPhoneNumber(Contact2 contact) {
        // optString gives "" when the JSON has no "phoneNumber" key.
        return contact.getJson().optString("phoneNumber");
    }

    // ---- Group members and the main store's users

    /** The user of the main store with this uri. */
    public static Contact2 getUser(String uri, DataStore dataStore) {
        return dataStore.getContact(uri);
    }

    /** The main store's user for a group member, if the store knows one with its uri. */
    public static com.google.common.base.Optional<Contact2> findUser(Contact2 member) {
        // Gives absent for a null member or an empty URI, and also when the store's answer is not
        // YES, so MAYBE counts as absent.
        if (member == null || TextUtils.isEmpty(member.uri)) {
            return com.google.common.base.Optional.absent();
        }
        Contact2 user = Alaska.getMainModel().getContact(member.uri);
        return user.exists == TriState.YES ? com.google.common.base.Optional.of(user) : com.google.common.base.Optional.<Contact2>absent();
    }

    /** The main store's user with this user id, if one of the user list has it. */
    public static com.google.common.base.Optional<Contact2> findUserById(long userId) {
        QueryResult<Contact2> users = Alaska.getMainModel().getUsers(new UsersRequest());
        // While the user list is still pending, the result is absent even if the user exists.
        // Otherwise the first user with a matching userId wins.
        if (!users.isPending()) {
            for (Contact2 user : users.get()) {
                if (user.userId == userId) {
                    return com.google.common.base.Optional.of(user);
                }
            }
        }
        return com.google.common.base.Optional.absent();
    }

    /** The known user's name, else the name the member record carries. */
    public static String getDisplayName(com.google.common.base.Optional<Contact2> user, Contact2 member) {
        // A known user's name goes through displayName, which may swap in the PykContact name.
        // Otherwise the member's raw name is used.
        return user.isPresent() && user.get().exists == TriState.YES ? displayName(user.get()) : rawDisplayName(member);
    }

    /** A person's entry in a "... is typing" line: the name given, else the contact's own. */
    public static String formatStatus(String name, Contact2 contact) {
        // Unrelated to the mood-and-state overload above: a non-empty given name wins, else the
        // contact's raw name.
        return !TextUtils.isEmpty(name) ? name : rawDisplayName(contact);
    }

    /** Whether the user's display name may not be changed here (the core marks the record so). */
    public static boolean isDisplayNameLocked(String userUri) {
        // optBoolean gives false when the record has no "displayNameLocked" key.
        return Alaska.getMainModel().getContact(userUri).getJson().optBoolean("displayNameLocked");
    }

    /** The contact record the store keeps under a group's key (its name and picture). */
    public static Contact2 groupContact(String groupKey, DataStore dataStore) {
        return dataStore.getContact(groupKey);
    }

    /** The address book contact that has this PIN, or null when none has (or it can't be read). */
    public static com.zennonix.app.PYK.LocalContact findLocalContact(String pin) {
        if (TextUtils.isEmpty(pin)) {
            return null;
        }
        // The address book is read on every call, and each contact's pins are compared
        // case-insensitively; the first match wins.
        for (com.zennonix.app.PYK.LocalContact contact : com.welbetia.contacts.LocalContacts.read(Alaska.getInstance())) {
            for (String contactPin : contact.pins) {
                if (pin.equalsIgnoreCase(contactPin)) {
                    return contact;
                }
            }
        }
        return null;
    }
}
