/*
 * Builds a map from each entry's key to its value text by walking the pull parser's events once
 * over the defaults resource, storing an entry when its end tag arrives.
 */
package com.welbetia.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zennonix.app.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the remote configuration's defaults (res/xml/remote_config_defaults.xml: entries of a key
 * and a value). Values stay text, as the remote values come: the reader turns them into booleans
 * and numbers.
 */
public final class ConfigDefaultsParser {

    private ConfigDefaultsParser() {
    }

    /**
     * Parse failures propagate instead of yielding a partial map; a key repeated in two entries
     * keeps the later value.
     */
    public static Map<String, Object> parse(Context context) throws IOException, XmlPullParserException {
        Map<String, Object> defaults = new HashMap<String, Object>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.remote_config_defaults);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        // Resetting per entry makes an entry without a value element map to "",
                        // and one without a key get skipped at its end tag.
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value);
                    }
                    // Clearing the tag stops whitespace text between elements, which follows an
                    // end tag, from overwriting key or value.
                    tag = null;
                }
            }
        } finally {
            // Closing in finally releases the parser even when next() throws.
            parser.close();
        }
        return defaults;
    }
}
