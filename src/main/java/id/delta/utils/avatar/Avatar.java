/*
 * Reads avatar and profile display settings from Prefs and turns them into values for views:
 * corner sizes, border width and colour, a circle flag, a grayscale filter, and layout or view ids
 * chosen by stored option strings. Each getter reads Prefs again on every call, so a changed
 * setting applies the next time a caller asks, and the class itself keeps no state.
 */
package id.delta.utils.avatar;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import id.delta.utils.color.Warna;
import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Avatar {

    private Avatar() {
    }

    /**
     * The four corner getters each read their own key and fall back to 10 when the key is unset.
     */
    public static int leftTop() {
        return Prefs.getInt("delta_leftop_key", 10);
    }

    public static int rightTop() {
        return Prefs.getInt("delta_rightop_key", 10);
    }

    public static int leftBottom() {
        return Prefs.getInt("delta_leftbot_key", 10);
    }

    public static int rightBottom() {
        return Prefs.getInt("delta_rightbot_key", 10);
    }

    public static int lebarBorder() {
      return Prefs.getInt("delta_borderwidth_key", 2);
    }

    public static int warnaBorder() {
        return Prefs.getInt("delta_bordercolor_key", Warna.warnaBorder);
    }

    public static boolean setCircleView() {
        return Prefs.getBoolean("delta_circleview_key", false);
    }

  
    /**
     * The filter is applied only when the grayscale preference is on. When it is off, the
     * ImageView's current colour filter is left as it is rather than cleared.
     */
    public static void grayScaleMode(ImageView img) {
        if (Prefs.getBoolean("delta_grayscale_key", false)) {
            setGrayScale(img);
        }
    }

    /**
     * With saturation 0, the colour matrix reduces every pixel to its luminance, so the image
     * shows in gray. Alpha 255 keeps the image fully opaque.
     */
    public static void setGrayScale(ImageView img) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0f);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        img.setColorFilter(cf);
        img.setAlpha(255);
    }


    /**
     * The avatar-type option is stored as a string and parsed here, so a non-numeric value throws
     * NumberFormatException. Option 0 picks the plain layout and 1 the rounded one. Any other
     * number, such as 5, is returned as it is instead of a looked-up id.
     */
    public static int setMultiAvatarView() {
        int position = Integer.parseInt(Prefs.getString("delta_avatartype_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Tools.intLayout("view_multi_avatar");
        } else if(position == 1) {
            resource = Tools.intLayout("view_multi_avatar_rounded");
        }else{
        	resource = position;
        }
        return resource;
    }

    /**
     * Makes the same choice as setMultiAvatarView, on the same key, for the badged avatar layouts.
     */
    public static int setAvatarView() {
        int position = Integer.parseInt(Prefs.getString("delta_avatartype_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Tools.intLayout("view_avatar_badged");
        } else if(position == 1) {
            resource = Tools.intLayout("view_avatar_badged_rounded");
        }else{
			resource = position;
		}
        return resource;
    }

    /**
     * Uses the same 0/1/passthrough rule on the avatar-type key, here for the grid avatar layouts.
     */
    public static int setAvatarGrid() {
        int position = Integer.parseInt(Prefs.getString("delta_avatartype_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Tools.intLayout("view_avatar_grid");
        } else if(position == 1) {
            resource = Tools.intLayout("view_avatar_grid_rounded");
        }else{
        	resource = position;
        }
        return resource;
    }

    /**
     * Profile options 0, 1 and 2 select the normal, big and cover profile layouts, and other
     * numbers pass through unchanged.
     */
    public static int setProfileLayout() {
        int position = Integer.parseInt(Prefs.getString("delta_profilview_key", "0"));
        int resource = 0;

        if (position == 0) {
            resource = Tools.intLayout("activity_view_profile");
        } else if(position == 1) {
            resource = Tools.intLayout("activity_view_profile_big");
        } else if(position == 2) {
            resource = Tools.intLayout("activity_view_profile_cover");
        } else {
        	resource = position;
        }
        return resource;
    }

    /**
     * Only option 2 (the cover layout) uses the *_normal name id. Every other value, including
     * passthrough numbers, gets profile_display_name, so this choice must stay in step with
     * setProfileLayout, as must setIdStatus.
     */
    public static int setIdNama() {
        int position = Integer.parseInt(Prefs.getString("delta_profilview_key", "0"));
        int resource = 0;

        if (position == 2) {
            resource = Tools.intId("profile_name_normal");
        } else {
        	resource = Tools.intId("profile_display_name");
        }
        return resource;
    }

    public static int setIdStatus() {
        int position = Integer.parseInt(Prefs.getString("delta_profilview_key", "0"));
        int resource = 0;

        if (position == 2) {
            resource = Tools.intId("profile_status_normal");
        } else {
        	resource = Tools.intId("profile_status_message");
        }
        return resource;
    }
}
