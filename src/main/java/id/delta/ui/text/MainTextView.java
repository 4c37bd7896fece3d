/*
 * Styles chat and contact list rows on an inline-image text view. Every row gets the shared size
 * and read-style typeface; title and name ids then get a primary color and message ids a secondary
 * color. No general color is set, so other ids keep the color from the layout or base class.
 */
package id.delta.ui.text;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welbetia.ui.InlineImageTextView;

import id.delta.utils.text.Texts;
import id.delta.utils.tool.Tools;

public class MainTextView extends InlineImageTextView {
    TextView tv;
    public MainTextView(Context context) {
        super(context);
        init();
    }

    public MainTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextSize(Texts.setUkuranTextView());
        setTypeface(null, Texts.setTypeFaceRead());

        if (getId() == Tools.intId("chat_title")) {
            tv = findViewById(Tools.intId("chat_title"));
            tv.setTextColor(Texts.setPrimerTextColor());
        }

        // Chat preview text also goes through Texts.setRunningTextChat. The typeface is reapplied
        // afterward, so it is set again after that helper runs.
        if (getId() == Tools.intId("chat_message")) {
            tv = findViewById(Tools.intId("chat_message"));
            tv.setTextColor(Texts.setSecondTextColor());
            Texts.setRunningTextChat(tv);
            setTypeface(null, Texts.setTypeFaceRead());
        }

        if (getId() == Tools.intId("contact_name")) {
            tv = findViewById(Tools.intId("contact_name"));
            tv.setTextColor(Texts.setPrimerTextColor());
        }

        if (getId() == Tools.intId("contact_message")) {
            tv = findViewById(Tools.intId("contact_message"));
            tv.setTextColor(Texts.setSecondTextColor());
        }

    }
}
