package com.welbetia.util.inlineimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.welbetia.ui.InlineImageSpan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows emoticon codes in text as inline images. Each code stands for an emoji; its image is the
 * emoji drawn at the text's size, kept in a cache by code and size.
 */
public final class InlineImageRenderer {

    /** Code to the emoji it stands for; longer codes come first so ":-)" wins over ":)". */
    private static final Map<String, String> EMOTICONS;

    static {
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(":-)", "\uD83D\uDE42");
        map.put(":-(", "\uD83D\uDE41");
        map.put(":-D", "\uD83D\uDE00");
        map.put(";-)", "\uD83D\uDE09");
        map.put(":-P", "\uD83D\uDE1B");
        map.put(":-O", "\uD83D\uDE2E");
        map.put(":)", "\uD83D\uDE42");
        map.put(":(", "\uD83D\uDE41");
        map.put(":D", "\uD83D\uDE00");
        map.put(";)", "\uD83D\uDE09");
        map.put(":P", "\uD83D\uDE1B");
        map.put(":O", "\uD83D\uDE2E");
        map.put("<3", "\u2764");
        EMOTICONS = Collections.unmodifiableMap(map);
    }

    private static InlineImageRenderer instance;

    /** Emoticon code to the text it can be replaced with. */
    public final Map<String, String> emoticonMap = EMOTICONS;

    /** Images by code and pixel size. */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<>(64);

    private final Context context;

    private InlineImageRenderer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized InlineImageRenderer getInstance(Context context) {
        if (instance == null) {
            instance = new InlineImageRenderer(context);
        }
        return instance;
    }

    public static boolean hasInlineImages(CharSequence text) {
        if (text == null) {
            return false;
        }
        final String s = text.toString();
        for (String code : EMOTICONS.keySet()) {
            if (s.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text with each emoticon code shown as its image, sized to the text size in pixels.
     */
    public Spannable createSpannable(CharSequence text, float textSize) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        addInlineImageSpans(builder.toString(), textSize, builder);
        return builder;
    }

    /**
     * Puts an image span over each emoticon code of the text into the target, which holds the
     * same text. Codes don't overlap: the longest code at a position is taken.
     */
    public void addInlineImageSpans(String text, float textSize, Spannable target) {
        int i = 0;
        while (i < text.length()) {
            String found = null;
            for (String code : EMOTICONS.keySet()) {
                if (text.startsWith(code, i)) {
                    found = code;
                    break;
                }
            }
            if (found == null) {
                i++;
                continue;
            }
            final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), getImage(found, textSize));
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            target.setSpan(new InlineImageSpan(drawable, found), i, i + found.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += found.length();
        }
    }

    private Bitmap getImage(String code, float textSize) {
        final int size = Math.max(1, Math.round(textSize * 1.2f));
        final String key = code + "@" + size;
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            final Paint.FontMetrics metrics = paint.getFontMetrics();
            final float baseline = size / 2f - (metrics.ascent + metrics.descent) / 2f;
            new Canvas(bitmap).drawText(EMOTICONS.get(code), size / 2f, baseline, paint);
            bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }
}
