/*
 * Looks up the app's resources by name through the context held in Alaska.ctx, so the utilities
 * reach ids, drawables, layouts, strings and colours without a context of their own. getID returns
 * 0 when no resource of that name and type exists; getters that then load the resource throw
 * Resources.NotFoundException.
 */
package id.delta.utils.tool;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.zennonix.app.Alaska;

import id.delta.utils.color.Warna;

public class Tools {

    public static Context getContext() {
        return Alaska.ctx;
    }

    public static int getID(String name, String type) {
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    public static int intId(String name) {
        return getID(name, "id");
    }

    public static int intDrawable(String name) {
        return getID(name, "drawable");
    }

    public static int intLayout(String name) {
        return getID(name, "layout");
    }

    public static int intXml(String name) {
        return getID(name, "xml");
    }

    public static int getColor(String name) {
        return getContext().getResources().getColor(getID(name, "color"));
    }

    public static String getString(String name) {
        return getContext().getResources().getString(getID(name, "string"));
    }

    public static Drawable getDrawable(String name) {
        return getContext().getResources().getDrawable(intDrawable(name));
    }

    public static Drawable colorDrawable(String name, int color, PorterDuff.Mode mode) {
        // mutate gives this drawable its own state, so the colour filter doesn't tint other
        // drawables loaded from the same resource.
        Drawable drawable = getDrawable(name).mutate();
        drawable.setColorFilter(color, mode);
        return drawable;
    }

    public static Drawable accentDrawable(String name) {
        return colorDrawable(name, Warna.setWarnaAccent(), PorterDuff.Mode.SRC_ATOP);
    }
}
