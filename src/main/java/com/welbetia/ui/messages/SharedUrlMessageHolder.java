/*
 * Shows a chat bubble for a message whose context carries file data: a thumbnail, the file name as
 * label, the formatted size as sublabel and the caption as body. createView inflates the bubble,
 * registers the three text views for styling and installs a click listener that opens the stored
 * URL with an ACTION_VIEW intent. bind reads "size", "url", "filename", "caption" and "thumbnails"
 * from the context's fileData and updates the views, while recycle clears them. The sharedUrl
 * field links bind to the click listener and also decides when the thumbnail is reloaded through
 * Universal Image Loader, which uses one static set of display options.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ThumbnailUtil;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Chat bubble for a shared URL: a thumbnail, the file name, its size and an optional caption.
 * Clicking the bubble opens the URL.
 */
public final class SharedUrlMessageHolder implements BindableItem, BubbleHandler {
    private BubbleHolder bubble;
    private View rootView;
    private LinkifyTextView bodyView;
    private TextView labelView;
    private TextView sublabelView;
    private ImageView dividerView;
    private ImageView photoView;
    private ImageView statusIcon;
    /**
     * Starts empty and is written only by bind when the URL differs, or reset by recycle; the
     * click listener opens whatever it holds.
     */
    private String sharedUrl = "";
    /**
     * Selects the wide or narrow bubble layout in createView.
     */
    private final boolean incoming;
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private final Context context;

    // Display options shared by all thumbnails.
    static {
        final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder displayOptionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        // Loading, an empty URI and a failed load all show the same placeholder drawable, so a
        // missing thumbnail looks the same as one still loading.
        displayOptionsBuilder.showImageOnLoading(R.drawable.quick_share_attachment_dropbox);
        displayOptionsBuilder.showImageForEmptyUri(R.drawable.quick_share_attachment_dropbox);
        displayOptionsBuilder.showImageOnFail(R.drawable.quick_share_attachment_dropbox);
        displayOptions = displayOptionsBuilder.build();
    }

    public SharedUrlMessageHolder(Context context, boolean isIncoming) {
        this.incoming = isIncoming;
        this.context = context;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        if (this.incoming) {
            this.bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        } else {
            this.bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }
        // Unlike the service holder, this uses the two-argument inflateContent.
        this.rootView = this.bubble.inflateContent(inflater, R.layout.chat_bubble_sharedurl);

        this.bodyView = (LinkifyTextView) this.rootView.findViewById(R.id.message_body);
        // Let context menu touches on the body text pass through to the bubble.
        this.bodyView.setPenetrateContextMenuTouchEvent(true);
        this.photoView = (ImageView) this.rootView.findViewById(R.id.message_context_photo);
        this.labelView = (TextView)this.rootView.findViewById(R.id.message_context_label);
        this.sublabelView = (TextView)this.rootView.findViewById(R.id.message_context_sublabel);
        this.statusIcon = (ImageView) this.rootView.findViewById(R.id.message_status_icon);
        this.dividerView = (ImageView) this.rootView.findViewById(R.id.message_context_divider);

        // The text views are registered before styleTextViews so the styling reaches all three.
        this.bubble.registerTextView(bodyView);
        this.bubble.registerTextView(labelView);
        this.bubble.registerTextView(sublabelView);
        this.bubble.styleTextViews();

        this.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens whatever the last bind stored. Before any bind, or after recycle, that is
                // an empty string, and nothing is opened.
                if (TextUtils.isEmpty(sharedUrl)) {
                    return;
                }
                // ACTION_VIEW lets the system choose an app for the URL's scheme, started from the
                // holder's context.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharedUrl));
                context.startActivity(browserIntent);
            }
        });

        this.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // let the bubble's long click event take hold
                return false;
            }
        });
        return this.bubble.getView();
    }

    @Override
    public final void bind(final Object object, final int position) throws TaskException {
        MessageItem item = (MessageItem) object;
        Message2 message = item.message;
        // A message that does not exist is logged and skipped, leaving the views as the last bind
        // or recycle left them.
        if (message.exists != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }

        float scale = item.fontScale.get();
        this.bubble.bind(item);
        final MessageContext context = Alaska.getMainModel().getMessageContext(message.contextId);

        // Styles the body from the message first; a caption below then replaces its text.
        MessageViewHelper.applyTextStyle(message, this.bodyView, item.side, scale);
        boolean messageFailed = message.state == Message2.MessageState.Failed;

        // When the layout has no label view, all file data handling and view updates are skipped.
        if (null != this.labelView) {
            // Get all the data for display.
            JSONObject jsonObjectBody = context.fileData;
            // These locals hold the parsed values; sharedUrl shadows the field, which is reached
            // as this.sharedUrl below.
            String sharedUrl = "";
            long longSize = 0;
            String sharedThumbUrl = "";
            String sharedBody = "";
            String sharedTitle = "";
            // Each key is checked with has, so missing keys keep their defaults; a present key of
            // the wrong type throws and keeps only the values read before it, in the order size,
            // url, filename, caption, thumbnails.
            try {
                if (jsonObjectBody.has("size")) {
                    longSize = jsonObjectBody.getLong("size");
                }
                if (jsonObjectBody.has("url")) {
                    sharedUrl = jsonObjectBody.getString("url");
                }
                if (jsonObjectBody.has("filename")) {
                    sharedTitle = jsonObjectBody.getString("filename");
                }
                if (jsonObjectBody.has("caption")) {
                    sharedBody = jsonObjectBody.getString("caption");
                }
                if (jsonObjectBody.has("thumbnails")) {
                    // The thumbnail is chosen for a square of the context avatar size.
                    final int width = this.context.getResources().getDimensionPixelSize(R.dimen.conversation_chat_bubble_context_avatar_size);
                    final int height = width;

                    sharedThumbUrl = ThumbnailUtil.selectThumbnail(jsonObjectBody.getJSONArray("thumbnails"), width, height);
                }

            } catch (JSONException ex) {
                // On a parse error the thumbnail URL is cleared, which also blanks the size
                // sublabel below.
                sharedThumbUrl = "";
                AppLogger.logError(ex);
            }

            // Update the views.
            if (messageFailed) {
                // A failed message always shows the body, whatever the caption says.
                this.bodyView.setVisibility(View.VISIBLE);
            } else if (jsonObjectBody.has("caption")) {
                // Set the text and hide the box if it's empty.
                this.bodyView.setText(sharedBody);
                this.bodyView.setVisibility(TextUtils.isEmpty(sharedBody) ? View.GONE : View.VISIBLE);
            } else {
                // Hide a body that is empty or starts with an https URL.
                this.bodyView.setVisibility((TextUtils.isEmpty(message.content) || message.content.startsWith("https://")) ? View.GONE : View.VISIBLE);
            }


            // The divider is shown exactly when the body is visible or the message failed.
            if ((bodyView != null && bodyView.getVisibility() != View.GONE) || messageFailed) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }

            // The thumbnail is requested only when the file URL changes; if both the new URL and
            // the field are empty, no request is made and the photo keeps its current drawable.
            if (!TextUtils.equals(sharedUrl, this.sharedUrl)) {
                this.sharedUrl = sharedUrl;
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sharedThumbUrl, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.photoView), displayOptions, null);
            }

            MessageViewHelper.updateStatusIcon(item.statusInfo, message, this.statusIcon);
            this.labelView.setText(sharedTitle);
            if (null != this.sublabelView) {
                this.sublabelView.setVisibility(View.VISIBLE);
                // Example: with a thumbnail and a size of 0 the sublabel shows the formatted zero
                // size; with no thumbnail or a size of -1 it is blank.
                if (TextUtils.isEmpty(sharedThumbUrl) || longSize < 0) {
                    this.sublabelView.setText("");
                } else {
                    this.sublabelView.setText(FileUtils.formatFileSize(this.context, longSize));
                }
            }
        }
    }

    @Override
    public void recycle() {
        // Unlike bind, this dereferences every view directly, so it requires createView to have
        // run.
        this.bubble.recycle();
        this.bodyView.setText(null);
        this.labelView.setText(null);
        this.sublabelView.setText(null);
        // Clearing the URL makes the next bind reload the thumbnail even for the same file.
        this.sharedUrl = "";
        this.photoView.setImageDrawable(null);
    }

    @Override
    public List<View> getViews() {
        // Returns the content view rather than the bubble frame.
        return Collections.singletonList(rootView);
    }
}
