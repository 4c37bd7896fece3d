package com.welbetia.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.Locale;

/**
 * Links in text: web addresses, e-mail addresses and phone numbers made clickable.
 */
public final class LinkifyUtils {

    private static final int MASK = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;

    private LinkifyUtils() {
    }

    /** text with its links as clickable spans. */
    public static SpannableString linkify(Context context, CharSequence text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(spannable, MASK);
        return spannable;
    }

    /** Makes the links in view's text clickable. */
    public static void linkify(TextView view) {
        Linkify.addLinks(view, MASK);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** A web address with a scheme: "www.example.com" becomes "http://www.example.com". */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.contains("://")) {
            return trimmed;
        }
        return "http://" + trimmed;
    }
}
