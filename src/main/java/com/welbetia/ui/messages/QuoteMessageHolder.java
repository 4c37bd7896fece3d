/*
 * Shows a text message that quotes an earlier message: one bubble holds the reply body plus an
 * italic label naming the quoted source and its text. createView builds the bubble and its text
 * views once. bind fills them from each message's quoteContext, and recycle clears both texts.
 */
package com.welbetia.ui.messages;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Message2;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

final public class QuoteMessageHolder implements BindableItem, BubbleHandler {

    private final boolean incoming;
    private final ImageLoader imageLoader;

    private LinkifyTextView bodyText;
    private LinkifyTextView contextLabel;
    private BubbleHolder bubble;
    private View rootView;

    public QuoteMessageHolder(boolean incoming, ImageLoader imageLoader) {
        this.incoming = incoming;
        this.imageLoader = imageLoader;
    }

    @Override
    public List<View> getViews() {
        // Returns the inflated bubble content, not the outer bubble view that createView returns.
        return Collections.singletonList(rootView);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        if(incoming) {
            bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        }
        else {
            bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        rootView = bubble.inflateContent(inflater, R.layout.chat_bubble_message_with_context);
        bodyText = (LinkifyTextView)rootView.findViewById(R.id.message_body);
        bodyText.setPenetrateContextMenuTouchEvent(true);

        contextLabel = (LinkifyTextView)rootView.findViewById(R.id.message_context_label);
        contextLabel.setPenetrateContextMenuTouchEvent(true);
        // both text views decline the long-press; the bubble's content takes it and opens the list's message menu
        rootView.setLongClickable(true);
        final View contextImage = rootView.findViewById(R.id.message_context_photo);
        // The context photo is always hidden; only the source and the quote text are shown.
        contextImage.setVisibility(View.GONE);

        final ImageView statusView = (ImageView)rootView.findViewById(R.id.message_status);
        // The status icon is set to the read icon once here, and bind does not change it.
        statusView.setImageResource(R.drawable.ic_item_message_read);
        bubble.registerTextView(bodyText);
        bubble.registerTextView(contextLabel);
        bubble.styleTextViews();

        return bubble.getView();
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        DecoratedMessage item = (DecoratedMessage)object;
        // The same scale is applied to both text views, so the body and the quote keep the same
        // size relative to each other.
        float textra = item.textScale.get();
        MessageViewHelper.setTextScale(bodyText, textra);
        MessageViewHelper.setTextScale(contextLabel, textra);
        bubble.bind(item, imageLoader);

        final Message2 msg = item.message;
        MessageViewHelper.setMessageText(msg, bodyText, item.bubbleSide);

        // optString yields an empty string for a missing key, so a quoteContext without source or
        // text still builds a label, just with empty parts; the quote text passes through
        // ChatLogUtils.formatQuote before it is inserted.
        final String context = rootView.getContext().getString(R.string.message_with_context_quote, msg.quoteContext.optString("source"), ChatLogUtils.formatQuote(rootView.getResources(),msg.quoteContext.optString("text")));
        contextLabel.setTypeface(null, Typeface.ITALIC);
        contextLabel.setText(context);
    }

    @Override
    public void recycle() {
        bubble.recycle();
        // Both texts are cleared, but the italic typeface stays; every bind sets italic again
        // anyway.
        bodyText.setText(null);
        contextLabel.setText(null);
    }
}
