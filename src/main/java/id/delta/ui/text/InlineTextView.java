/*
 * Applies the shared size, read-style typeface and general text color to an inline-image text
 * view. It then overrides color, size or typeface for profile, action bar, feed, comment, caption
 * and map-label ids. Both constructors call textInline after the superclass has read the layout
 * attributes, so getId() already returns the XML id. Each override comes after the defaults, so it
 * wins over them, and ids are checked only at construction.
 */
package id.delta.ui.text;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welbetia.ui.InlineImageTextView;

import id.delta.utils.color.Warna;
import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class InlineTextView extends InlineImageTextView {
    /**
     * Set to this view when an id matches, since findViewById on a matching view returns the view
     * itself; it only serves as a local handle.
     */
    TextView tv;
    public InlineTextView(Context context) {
        super(context);
        textInline();
    }

    public InlineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textInline();
    }

    /**
     * Each if is independent, so a view gets the defaults plus the settings from whichever
     * branches match its id. Fixed sizes such as 20, 16 or 12 are in sp and replace the shared
     * size entirely.
     */
    private void textInline() {
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());
        setTextColor(Texts.setGeneralTextColor());

        // The username gets the fixed light color and a 20 sp size in place of the shared one.
        if (getId() == Tools.intId("item_username")) {
            tv = findViewById(Tools.intId("item_username"));
            tv.setTextColor(Warna.warnaTextPutih);
            tv.setTextSize((float)20);
        }

        // Status-type lines use Warna.warnaStatus rather than the general text color.
        if (getId() == Tools.intId("item_status")) {
            tv = findViewById(Tools.intId("item_status"));
            tv.setTextColor(Warna.warnaStatus);
        }

        if (getId() == Tools.intId("profile_display_name")) {
            tv = findViewById(Tools.intId("profile_display_name"));
            tv.setTextColor(Warna.warnaTextPutih);
            tv.setTypeface(null, Texts.setTypeFaceUnread());
            tv.setTextSize((float)20);
        }

        // Unlike profile_display_name, this keeps the general text color and only changes typeface
        // and size.
        if (getId() == Tools.intId("profile_name_normal")) {
            tv = findViewById(Tools.intId("profile_name_normal"));
            tv.setTypeface(null, Texts.setTypeFaceUnread());
            tv.setTextSize((float)20);
        }

        if (getId() == Tools.intId("profile_status_message")) {
            tv = findViewById(Tools.intId("profile_status_message"));
            tv.setTextColor(Warna.warnaStatus);
        }

        if (getId() == Tools.intId("profile_display_description")) {
            tv = findViewById(Tools.intId("profile_display_description"));
            tv.setTextColor(Warna.warnaStatus);
        }

        if (getId() == Tools.intId("location_timezone")) {
            tv = findViewById(Tools.intId("location_timezone"));
            tv.setTextColor(Texts.setPrimerTextColor());
        }

        if (getId() == Tools.intId("group_name")) {
            tv = findViewById(Tools.intId("group_name"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("actionbar_name")) {
            tv = findViewById(Tools.intId("actionbar_name"));
            tv.setTextColor(Warna.warnaTextPutih);
            tv.setTextSize((float)16);
        }

        // The action-bar status gets the status color and is passed to Texts.setRunningTextPM. It
        // then gets a fixed 12 sp size, which is applied last.
        if (getId() == Tools.intId("actionbar_status_message")) {
            tv = findViewById(Tools.intId("actionbar_status_message"));
            tv.setTextColor(Warna.warnaStatus);
            Texts.setRunningTextPM(tv);
            tv.setTextSize((float)12);
        }

        if (getId() == Tools.intId("contact_name_grid")) {
            tv = findViewById(Tools.intId("contact_name_grid"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        // Feed items split into a title in the primary color and body, image text and quote in the
        // secondary color. The channel comment name and text below follow the same split.
        if (getId() == Tools.intId("feeds_list_item_contacts_title_title")) {
            tv = findViewById(Tools.intId("feeds_list_item_contacts_title_title"));
            tv.setTextColor(Texts.setPrimerTextColor());
        }

        if (getId() == Tools.intId("feeds_list_item_contacts_pre_body_image_text")) {
            tv = findViewById(Tools.intId("feeds_list_item_contacts_pre_body_image_text"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

        if (getId() == Tools.intId("feeds_list_item_contacts_body_title")) {
            tv = findViewById(Tools.intId("feeds_list_item_contacts_body_title"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

        if (getId() == Tools.intId("feeds_list_item_contacts_body_message")) {
            tv = findViewById(Tools.intId("feeds_list_item_contacts_body_message"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

        if (getId() == Tools.intId("feeds_list_item_quote_text")) {
            tv = findViewById(Tools.intId("feeds_list_item_quote_text"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

        if (getId() == Tools.intId("channel_post_commentor_name")) {
            tv = findViewById(Tools.intId("channel_post_commentor_name"));
            tv.setTextColor(Texts.setPrimerTextColor());
        }

        if (getId() == Tools.intId("channel_post_commentor_text")) {
            tv = findViewById(Tools.intId("channel_post_commentor_text"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

        // Caption, list label and map labels use the fixed light color regardless of the general
        // text color.
        if (getId() == Tools.intId("pic_caption_text")) {
            tv = findViewById(Tools.intId("pic_caption_text"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("ephemeral_caption_field")) {
            tv = findViewById(Tools.intId("ephemeral_caption_field"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("lists_label")) {
            tv = findViewById(Tools.intId("lists_label"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_info_windows_adapter_name")) {
            tv = findViewById(Tools.intId("glympse_info_windows_adapter_name"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_user_selector_item_display_name")) {
            tv = findViewById(Tools.intId("glympse_user_selector_item_display_name"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

    }
}
