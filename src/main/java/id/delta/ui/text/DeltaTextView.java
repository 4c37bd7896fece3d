/*
 * Gives a plain text view the shared text size, read-style typeface and general color, then
 * restyles it further when its id matches one of many named ids. Each constructor runs initText
 * after the superclass has read the layout attributes, so getId() already holds the id from XML.
 * initText applies the defaults first and then textTanggal, textPing and textPutih, so any per-id
 * color, size or typeface overrides the defaults. The ids are checked only once, so an id assigned
 * later with setId changes nothing.
 */
package id.delta.ui.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import id.delta.utils.chat.Chats;
import id.delta.utils.color.Warna;
import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class DeltaTextView extends TextView {
    /**
     * Holds the view last matched by an id branch. findViewById on a view whose own id matches
     * returns the view itself, so tv is this same instance, not a child.
     */
    TextView tv;
    public DeltaTextView(Context context) {
        super(context);
        initText();
    }

    public DeltaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public DeltaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initText();
    }

    /**
     * Order matters: the three per-id passes run after the defaults so their setTextColor,
     * setTextSize and setTypeface calls win. Running them first would let the defaults overwrite
     * them.
     */
    private void initText(){
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());
        setTextColor(Texts.setGeneralTextColor());
        textTanggal();
        textPing();
        textPutih();
    }
    /**
     * For the ping message body, replaces both the color and the text itself with values from
     * Chats, so whatever text the layout set is discarded.
     */
    private void textPing() {
        if(getId() == Tools.intId("ping_message_body")) {
            tv = findViewById(Tools.intId("ping_message_body"));
            tv.setTextColor(Chats.setPingTextColor());
            tv.setText(Chats.setPingText());
        }
    }
    /**
     * Handles date and time labels. Some ids hand the view to Texts.initTanggal for styling.
     * Others shrink the text to three units below the shared size and set a date color; for
     * example, a shared size of 14 gives 11 sp.
     */
    private void textTanggal() {
        if (getId() == Tools.intId("feeds_list_item_contacts_title_date")) {
            tv = findViewById(Tools.intId("feeds_list_item_contacts_title_date"));
            Texts.initTanggal(tv);
        }

        // Branches are independent ifs, not else-if, so every branch whose resolved id equals
        // getId() runs, and a later one would override an earlier one.
        if (getId() == Tools.intId("ping_message_date")) {
            tv = findViewById(Tools.intId("ping_message_date"));
            tv.setTextSize(Texts.setUkuranTextView() - 3);
            tv.setTextColor(Chats.setDateText());
        }

        // The picture date and the HD request label use the reduced size but the fixed light text
        // color instead of the chat date color.
        if (getId() == Tools.intId("picture_message_date")) {
            tv = findViewById(Tools.intId("picture_message_date"));
            tv.setTextSize(Texts.setUkuranTextView() - 3);
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("request_hd")) {
            tv = findViewById(Tools.intId("request_hd"));
            tv.setTextSize(Texts.setUkuranTextView() - 3);
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("timed_text_time_view")) {
            tv = findViewById(Tools.intId("timed_text_time_view"));
            tv.setTextSize(Texts.setUkuranTextView() - 3);
            tv.setTextColor(Chats.setDateText());
        }

        // Generic id names such as date match any layout that uses this class with that id, so
        // this styling is not limited to one screen.
        if (getId() == Tools.intId("date")) {
            tv = findViewById(Tools.intId("date"));
            Texts.initTanggal(tv);
        }

        if (getId() == Tools.intId("group_chat_date")) {
            tv = findViewById(Tools.intId("group_chat_date"));
            Texts.initTanggal(tv);
        }

        if (getId() == Tools.intId("current_category")) {
            tv = findViewById(Tools.intId("current_category"));
            Texts.initTanggal(tv);
        }

        if (getId() == Tools.intId("message_date")) {
            tv = findViewById(Tools.intId("message_date"));
            tv.setTextSize(Texts.setUkuranTextView() - 3);
            tv.setTextColor(Chats.setDateText());
        }

        if (getId() == Tools.intId("chat_date")) {
            tv = findViewById(Tools.intId("chat_date"));
            Texts.initTanggal(tv);
        }

        if (getId() == Tools.intId("channel_report_pane_comment_time_stamp")) {
            tv = findViewById(Tools.intId("channel_report_pane_comment_time_stamp"));
            Texts.initTanggal(tv);
        }
    }
    /**
     * Mostly forces Warna.warnaTextPutih on specific labels. The exceptions are the comment
     * counter, colored with Warna.setPrimerSolid(), and item_name, which keeps its color but gets
     * the unread-style typeface and a fixed size.
     */
    private void textPutih(){
        if (getId() == Tools.intId("group_pic_comment_count")) {
            tv = findViewById(Tools.intId("group_pic_comment_count"));
            tv.setTextColor(Warna.setPrimerSolid());
        }

        if (getId() == Tools.intId("audio_player_title")) {
            tv = findViewById(Tools.intId("audio_player_title"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("view_channel_removed_overlay_text")) {
            tv = findViewById(Tools.intId("view_channel_removed_overlay_text"));
            tv.setTextColor(Warna.warnaTextPutih);
        }
        
        if (getId() == Tools.intId("profile_overlay_message")) {
            tv = findViewById(Tools.intId("profile_overlay_message"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        // name and details are generic ids as well, so any layout using this class with them gets
        // the fixed color.
        if (getId() == Tools.intId("name")) {
            tv = findViewById(Tools.intId("name"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("details")) {
            tv = findViewById(Tools.intId("details"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("lists_number")) {
            tv = findViewById(Tools.intId("lists_number"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("rowTextView")) {
            tv = findViewById(Tools.intId("rowTextView"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("video_duration_text")) {
            tv = findViewById(Tools.intId("video_duration_text"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("startLabel")) {
            tv = findViewById(Tools.intId("startLabel"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("endLabel")) {
            tv = findViewById(Tools.intId("endLabel"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("view_block_overlay_text")) {
            tv = findViewById(Tools.intId("view_block_overlay_text"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("preview_hint_text")) {
            tv = findViewById(Tools.intId("preview_hint_text"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_info_windows_adapter_expire")) {
            tv = findViewById(Tools.intId("glympse_info_windows_adapter_expire"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_user_selector_item_duration")) {
            tv = findViewById(Tools.intId("glympse_user_selector_item_duration"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_user_selector_item_updated")) {
            tv = findViewById(Tools.intId("glympse_user_selector_item_updated"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("glympse_user_selector_item_speed")) {
            tv = findViewById(Tools.intId("glympse_user_selector_item_speed"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("quick_share_glympse_google_play_services_overlay_info")) {
            tv = findViewById(Tools.intId("quick_share_glympse_google_play_services_overlay_info"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("voice_status")) {
            tv = findViewById(Tools.intId("voice_status"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("album_counter")) {
            tv = findViewById(Tools.intId("album_counter"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        if (getId() == Tools.intId("album_name")) {
            tv = findViewById(Tools.intId("album_name"));
            tv.setTextColor(Warna.warnaTextPutih);
        }

        // A fixed 14 sp replaces the size from Texts.setUkuranTextView(), so this label does not
        // follow that shared size.
        if (getId() == Tools.intId("item_name")) {
            tv = findViewById(Tools.intId("item_name"));
            tv.setTypeface(null, Texts.setTypeFaceUnread());
            tv.setTextSize((float)14);
        }
    }
}
