/*
 * Renders group update entries inside a chat bubble: new calendar events and picture likes,
 * caption changes and comment posts. bindMessage converts the stored message to a ChatMessage and
 * looks up the appointment or picture by its id together with the group uri saved in senderName.
 * It then toggles the upper, lower, subject and divider sections for each case. Any lookup still
 * in the MAYBE state ends the bind early. The click listener set at the end reads senderName when
 * it fires, so it uses the group of the most recent bind. recycle restores the shared sections and
 * clears the texts before the holder is reused.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.calendar.Appointment;
import com.welbetia.calendar.GroupConversation;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMGroupUpdateView;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageRecycler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Group chat group update view holder. This shows picture updates (caption change, comment post,
 * picture like) and new calendar events.
 */
public final class GroupUpdateViewHolder extends BaseMessageHolder {

    /**
     * Package-private, unlike the cached sections below, which are private.
     */
    BBMGroupUpdateView updateView;
    private final ImageLoader imageLoader;

    /**
     * These sections are cached in createContentView so that bindMessage and recycle can show or
     * hide them without looking them up again.
     */
    private View lowerLayout;
    private LinearLayout upperLayout;
    private LinearLayout subjectLayout;
    private View divider;

    /**
     * Sender's name
     */
    String senderName;

    /**
     * {@inheritDoc}
     */

    @Override
    public View createContentView() {
        updateView = new BBMGroupUpdateView(getActivity());
        upperLayout = updateView.getUpperLayout();
        lowerLayout = updateView.getLowerLayout();
        divider = updateView.getDivider();
        subjectLayout = updateView.getSubjectLayout();
        return updateView;
    }

    /**
     * Constructor
     */
    public GroupUpdateViewHolder(Activity activity, boolean isIncoming, ImageLoader imageLoader) {
        super(activity, isIncoming, imageLoader);
        this.imageLoader = imageLoader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recycle() {
        // The image is cleared first so that a picture load still running for the previous message
        // does not land on the next one.
        ImageRecycler.clear(updateView.getImage());
        updateView.getImage().setImageDrawable(null);

        // unset the visibility
        divider.setVisibility(View.VISIBLE);
        lowerLayout.setVisibility(View.VISIBLE);

        // wipe the data
        updateView.getSubject().setText(null);
        updateView.getSubtitle().setText(null);
        updateView.getComment().setText(null);
        updateView.setOnClickListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindMessage(DecoratedMessage msg) {
        final Message2 message = msg.message;
        final ChatMessage chatMsg = ChatLogUtils.toChatMessage(message);
        final Resources resources = getActivity().getResources();

        // A message whose existence is still MAYBE is left blank. NO falls through, so it is still
        // drawn with its stored content.
        if (message.exists == TriState.MAYBE) {
            return;
        } else {
            senderName = msg.groupUri;
        }

        // Subject and comment both start out with the raw message content; the branches below hide
        // one of them or replace its text.
        updateView.getSubject().setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.chat_bubble_text_incoming));
        updateView.getSubject().setText(message.content);

        updateView.getSubtitle().setTextColor(ContextCompat.getColor(getActivity(), ChatActivityConfig.BubbleSide.INCOMING.statusColorRes));

        updateView.getComment().setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.chat_bubble_text_incoming));
        updateView.getComment().setText(message.content);

        // Types not listed here return after the texts above are set and get no click or
        // long-click listener.
        switch (chatMsg.type) {
            case CalendarEventNew:
                ChatMessage chatMessage = chatMsg;
                // The appointment is keyed by the event id and the group uri, so the same event id
                // in another group is a different lookup.
                final Appointment appointment = Alaska.getBbidModel().getAppointment(chatMessage.eventId, senderName);
                if (appointment.exists == TriState.MAYBE) {
                    return;
                }
                subjectLayout.setVisibility(View.VISIBLE);
                upperLayout.setVisibility(View.GONE);
                updateView.getImage().setImageResource(R.drawable.bubble_events);
                updateView.getSubtitle().setVisibility(View.VISIBLE);

                final Date currentDate = new Date(System.currentTimeMillis());

                // the end time is given in seconds
                final Date endTime = new Date(appointment.endTime * 1000l);
                final String timeline = chatMessage.title;

                // An empty title hides the subject; otherwise the title replaces the message
                // content set earlier.
                if (TextUtils.isEmpty(timeline)) {
                    updateView.getSubject().setVisibility(View.GONE);
                } else {
                    updateView.getSubject().setVisibility(View.VISIBLE);
                    updateView.getSubject().setText(timeline);
                }

                // Order matters here: a deleted event wins over a past one, and only an event that
                // still exists and has not ended gets the formatted time text.
                if (appointment.exists == TriState.NO) {
                    updateView.getSubtitle().setText(R.string.group_update_event_deleted);
                } else if (endTime.before(currentDate)) {
                    // If endTime is before the currentDate shows a passed event message
                    updateView.getSubtitle().setText(R.string.group_update_event_past);
                } else {
                    // Start and end are stored in seconds and converted to milliseconds. All-day
                    // events use the all-day formatter wrapped in its own string; others show a
                    // start-to-end range.
                    updateView.getSubtitle().setHtmlText(getActivity().getString(R.string.group_update_message_appointment_add, appointment.allDay ? resources.getString(R.string.group_event_all_day_feeds_preview, TimeFormatter.formatAllDay(getActivity(), TimeUnit.SECONDS.toMillis(appointment.startTime), TimeUnit.SECONDS.toMillis(appointment.endTime))) : TimeFormatter.formatRange(getActivity(), TimeUnit.SECONDS.toMillis(appointment.startTime), TimeUnit.SECONDS.toMillis(appointment.endTime))));
                }
                break;

            case PictureLike:
            case PictureCaptionChange:
            case PictureCommentPost:
                Alaska.getAppModels();
                final GroupConversation conversation = Alaska.getBbidModel().getGroupPicture(chatMsg.pictureId, senderName);
                if (conversation.exists == TriState.MAYBE) {
                    return;
                } else if (conversation.exists == TriState.NO) {
                    // 1 - the picture has disappeared so show the picture not available message gray text
                    int comment_text;
                    // A caption change whose picture is gone says the picture is not available; a
                    // like or comment post says the comment is unavailable.
                    if (chatMsg.type != ChatMessage.ChatMessageType.PictureCaptionChange) {
                        comment_text = R.string.group_update_picture_comment_unavailable;
                    } else {
                        comment_text = R.string.group_conversation_picture_not_available;
                    }

                    updateView.getComment().setTextColor(ContextCompat.getColor(getActivity(), ChatActivityConfig.BubbleSide.INCOMING.statusColorRes));
                    updateView.getComment().setText(comment_text);

                    // Only the upper section with the grey notice remains visible. The early
                    // return leaves the click listener that recycle cleared unset.
                    upperLayout.setVisibility(View.VISIBLE);
                    lowerLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);

                    return;
                } else {
                    // 2 - we have the picture so give a picture preview
                    subjectLayout.setVisibility(View.VISIBLE);
                    updateView.getSubject().setVisibility(View.GONE);
                    upperLayout.setVisibility(View.GONE);

                    // prefer picUrl, fall back to pictureUrl
                    final String url = TextUtils.isEmpty(conversation.picUrl) ? conversation.pictureUrl : conversation.picUrl;

                    // The preview loads through the loader passed to the constructor.
                    imageLoader.loadImage(url, updateView.getImage());

                    // The subtitle is built as HTML describing the update from the incoming side,
                    // then parsed into styled text.
                    updateView.getSubtitle().setText(Html.fromHtml(ChatLogUtils.buildLogText(getActivity(), chatMsg, ChatActivityConfig.BubbleSide.INCOMING)));
                }
                break;
            default:
                return;
        }
        // Post and caption-change updates open the picture, and new or changed events open the
        // event; any other type only logs an error.
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ChatMessage.ChatMessageType updateType = chatMsg.type;
                switch (updateType) {
                    case PicturePost:
                    case PictureCaptionChange:
                        ChatLogUtils.openPicture(getActivity(), senderName, chatMsg.pictureId);
                        break;
                    case CalendarEventNew:
                    case CalendarEventChange:
                        ChatLogUtils.openEvent(getActivity(), senderName, chatMsg.eventId);
                        break;
                    default:
                        AppLogger.logError("cannot start update activity, type is unknown");
                }
            }
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        updateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (view.getContext() != null) {
                    getActivity().openContextMenu(updateView);
                }
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<TextView> getTextViews() {
        // Exposes the three text views that this holder fills.
        List<TextView> list = new ArrayList<TextView>();
        list.add(updateView.getComment());
        list.add(updateView.getSubject());
        list.add(updateView.getSubtitle());
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBodyHidden() {
        // Always true, because the update view shows the content instead of the bubble's body
        // text.
        return true;
    }
}
