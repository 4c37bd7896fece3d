/*
 * Builds and fills a chat bubble for a plain text message. createView must run before bind. It
 * picks a wide bubble for incoming messages and a narrow one for outgoing, inflates the text
 * layout, and gives outgoing bubbles a long-press context menu and tap-to-copy. bind styles the
 * body text from a MessageItem. When the message's context is a Link, a single tap on the body
 * opens the link's url. recycle clears the per-item state so the holder can be bound to another
 * item.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.model.MessageContext.MessageContextType;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.activities.BrowserActivity;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.LinkifyUtils;
import com.welbetia.util.PassphraseUtil;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * A text message view holder. Handles binding and recycling.
 */
public final class TextBubbleHolder implements BindableItem<MessageItem>, BubbleHandler {

    /**
     * Fixed at construction. It selects the bubble layout and decides whether the outgoing-only
     * click handlers are installed.
     */
    private final boolean incoming;

    private BubbleHolder bubble;
    private View bubbleView;

    final Context context;
    private LinkifyTextView bodyText;
    /**
     * The copy text of the currently bound message. The tap listener reads it at click time, so it
     * always copies the current item; it is null before bind and after recycle.
     */
    String text;

    public TextBubbleHolder(final Context context, final boolean incoming) {
        this.incoming = incoming;
        this.context = context;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {

        if (incoming) {
            bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        }
        else {
            bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        View view = bubble.inflateContent(inflater, R.layout.chat_bubble_text, true);

        bodyText = (LinkifyTextView) view.findViewById(R.id.message_body);
        bodyText.setPenetrateContextMenuTouchEvent(true);

        bubbleView = view;

        if (!incoming) {
            // Opening a context menu needs an Activity, so with any other context no long-press
            // listener is set.
            if (context instanceof Activity) {
                bubbleView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        if (view == null) {
                            return false;
                        }

                        ((Activity) context).openContextMenu(view);
                        return true;
                    }
                });
            }

            bubbleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Nothing is copied if the bound message had no copy text or the holder has
                    // been recycled.
                    if (text != null) {
                        PassphraseUtil.copyToClipboard(context, text);
                    }
                }
            });
        }

        return bubble.getView();
    }

    @Override
    public void bind(final MessageItem item, final int position) {
        final MessageItem decorated = item;
        if (decorated == null) {
            AppLogger.logError("TextHolder Decorated message not found at index " + position);
            return;
        }

        // This is assigned before the null-message check below, so a missing message leaves text
        // null rather than holding the previous item's text.
        text = decorated.message != null ? decorated.message.getCopyText() : null;

        float scale = decorated.fontScale.get();

        final DataStore model = Alaska.getMainModel();
        final Message2 message = decorated.message;

        if (message == null) {
            AppLogger.logError("TextHolder Message not found at index " + position);
            return;
        }

        // The upgrade marker is replaced in the message before its text is styled onto the body.
        MessageFormatter.replaceUpgradeMarker(context, message);

        bubble.bind(decorated);

        MessageViewHelper.applyTextStyle(decorated.message, bodyText, decorated.searchContext, scale);

        final MessageContext messageContext = model.getMessageContext(message.contextId);

        // Cleared on every bind so a recycled view never keeps a previous item's link handler. A
        // new one is added only for Link contexts.
        bodyText.setOnTouchListener(null);

        if (messageContext != null && messageContext.type == MessageContextType.Link) {
            // A new detector is made on each bind. Through TapConsumer it reports true only for
            // the up event of a single tap.
            final GestureDetector detector = new GestureDetector(context, new TapConsumer());
            bodyText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // A single tap opens the link; all touches are consumed.
                    if (detector.onTouchEvent(motionEvent)) {
                        try {
                            if (messageContext == null || messageContext.link == null) {
                                AppLogger.logError("TextHolder Unable to launch link because link object is missing ");
                            } else {
                                // getString throws JSONException if "url" is absent, which is
                                // logged below. A "target" of "Ext" in any letter case, such as
                                // "ext", sets the new-tab flag.
                                final String url = messageContext.link.getString("url");
                                boolean createNewChromeTab = false;
                                if (!TextUtils.isEmpty(url)) {
                                    if (messageContext.link.has("target") && messageContext.link.getString("target").equalsIgnoreCase("Ext")) {
                                        createNewChromeTab = true;
                                    }

                                    BrowserActivity.openUrl(LinkifyUtils.normalizeUrl(url), createNewChromeTab, context);
                                } else {
                                    AppLogger.logError("TextHolder Unable to launch link because url is empty");
                                }
                            }
                        } catch (JSONException e) {
                            AppLogger.logError("TextHolder Parsing text message link content failed: target ", e);
                        } catch (Exception ex) {
                            AppLogger.logError("TextHolder Unknown exception thrown handling a link click, opening a url ", ex);
                        }
                    }

                    // Returning true for ACTION_DOWN is what keeps the rest of the gesture flowing
                    // to this listener and its detector.
                    return true;
                }
            });
        }
    }

    @Override
    public void recycle() {
        // The body's touch listener is left in place here; the next bind clears or replaces it.
        bubble.recycle();
        text = null;
        bodyText.setText(null);
    }

    @Override
    public List<View> getViews() {
        // Exposes the inflated content view rather than the outer view returned by createView.
        return Collections.singletonList(bubbleView);
    }

    // Reports every single tap as handled.
    private final class TapConsumer extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true here is what makes detector.onTouchEvent true for a completed single tap,
         * which triggers opening the link.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }
}
