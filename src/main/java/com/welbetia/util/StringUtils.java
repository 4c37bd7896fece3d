package com.welbetia.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;

/**
 * Helpers for strings: emptiness, trimming of what is sent, number formatting, HTML, encodings.
 */
public final class StringUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Whether s is null or holds only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** s, or "null" for null, so that it can go into a log line. */
    public static String nullSafe(String s) {
        return s == null ? "null" : s;
    }

    /** Text to send: white space around it removed; null gives "". */
    public static String trimForSend(String text) {
        return text == null ? "" : text.trim();
    }

    /** Text typed in a notification reply: control characters other than new lines dropped, trimmed. */
    public static String sanitize(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\n' || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** count (a number as text) formatted by format; text that isn't a number is returned as is. */
    public static String formatNumber(String count, NumberFormat format) {
        if (isBlank(count)) {
            return format.format(0L);
        }
        try {
            return format.format(Long.parseLong(count.trim()));
        } catch (NumberFormatException e) {
            return count;
        }
    }

    /**
     * text with the occurrence number occurrence (0 the first) of search, ignoring case, in bold
     * (HTML); text is HTML-escaped. Without that occurrence only the escaping is done.
     */
    public static String highlight(String search, String text, int occurrence) {
        if (isEmpty(text)) {
            return text;
        }
        if (isEmpty(search)) {
            return TextUtils.htmlEncode(text);
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerSearch = search.toLowerCase(Locale.getDefault());
        int index = -1;
        int from = 0;
        for (int i = 0; i <= Math.max(0, occurrence); i++) {
            index = lowerText.indexOf(lowerSearch, from);
            if (index < 0) {
                break;
            }
            from = index + lowerSearch.length();
        }
        if (index < 0) {
            return TextUtils.htmlEncode(text);
        }
        int end = index + search.length();
        return TextUtils.htmlEncode(text.substring(0, index)) + "<b>" + TextUtils.htmlEncode(text.substring(index, end))
                + "</b>" + TextUtils.htmlEncode(text.substring(end));
    }

    /** The name (HTML-encoded already) put into nameFormat ("%s" where the name goes); no format gives the name. */
    public static String applyNameFormat(Context context, String nameFormat, String name) {
        if (isEmpty(nameFormat)) {
            return name;
        }
        return String.format(Locale.getDefault(), nameFormat, name);
    }

    /** A text with HTML markup as styled text. */
    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String html) {
        return Html.fromHtml(nullToEmpty(html));
    }

    /** Plain text in HTML: its new lines become line breaks. */
    public static String formatForHtml(String text) {
        return nullToEmpty(text).replace("\n", "<br/>");
    }

    /** A text resource with markup as the plain text sent to clients that show no markup. */
    public static String prepareLegacyText(String html) {
        return toSpanned(html).toString().trim();
    }

    /** Whether a message's text is only the link of a shared picture (or nothing). */
    public static boolean isAssetImageText(String text) {
        return isBlank(text) || Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /** A Uri for a log line. */
    public static String describeUri(Uri uri) {
        return uri == null ? "null" : uri.toString();
    }

    /** A path or file: Uri as a file path. */
    public static String toFilePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /** bytes in Base64, on one line. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** A Base64 text back as UTF-8 text; text that isn't Base64 is returned as is. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** A URL-encoded (form) text decoded. */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static byte[] toBytes(String text) {
        return nullToEmpty(text).getBytes(UTF_8);
    }

    /** The items' texts joined with separator. */
    public static String join(Collection<?> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static String join(Object[] items, String separator) {
        return TextUtils.join(separator, items);
    }
}
