/*
 * Chooses contact-list layouts, grid column counts and view ids from Prefs, and shows or hides a
 * cover image on an activity. contactLayout, contactGrid and idNameGrid all test the same
 * contact-view flag to switch between list and grid mode. Their results therefore agree only if
 * the flag does not change between calls.
 */
package id.delta.utils.avatar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import id.delta.utils.pref.Prefs;
import id.delta.utils.tool.Tools;

public class Contact {

    private Contact() {
    }

    public static int contactLayout() {
        int layout = Tools.intLayout("list_item_contact_list");

        if (Prefs.getBoolean("delta_contactview_key", false)) {
            layout = Tools.intLayout("list_item_contact_grid");
        }
        return layout;
    }

    /**
     * In list mode the single-column integer resource id is returned. Only grid mode consults the
     * column-count preference.
     */
    public static int contactGrid() {
        int grid = Tools.getID("contacts_grid_column_count_1", "integer");

        if (Prefs.getBoolean("delta_contactview_key", false)) {
            grid = columGrid();
        }
        return grid;
    }

    /**
     * Maps options 0 to 5 to column-count resource ids. Option 2, the default, uses
     * contacts_grid_column_count without a suffix. Any other number is returned unchanged, and a
     * non-numeric string throws NumberFormatException.
     */
    public static int columGrid() {
        int position = Integer.parseInt(Prefs.getString("delta_columngrid_key", "2"));
        int resource = 0;

        if (position == 0) {
            resource = Tools.getID("contacts_grid_column_count_1", "integer");
        } else if(position ==1) {
            resource = Tools.getID("contacts_grid_column_count_2", "integer");
        } else if(position == 2) {
            resource = Tools.getID("contacts_grid_column_count", "integer");
        } else if(position == 3) {
        	resource = Tools.getID("contacts_grid_column_count_4", "integer");
        } else if(position == 4) {
            resource = Tools.getID("contacts_grid_column_count_5", "integer");
        } else if(position == 5) {
        	resource = Tools.getID("contacts_grid_column_count_6", "integer");
        } else{
        	resource = position;
        }
        return resource;
    }

    public static int idAvatar() {
        return Tools.intId("contact_avatar");
    }

    public static int idSplat() {
        return Tools.intId("contact_splat");
    }

    public static int idName() {
        return Tools.intId("contact_name_grid");
    }

    public static int idBorder() {
        return Tools.intId("selection_border");
    }

    public static int idMultiBorder() {
        return Tools.intId("multi_selection_border");
    }

    /**
     * List mode gives contact_name and grid mode gives contact_name_grid, matching the layout that
     * contactLayout picks.
     */
    public static int idNameGrid() {
        int res = Tools.intId("contact_name");
        if (Prefs.getBoolean("delta_contactview_key", false)) {
            res = Tools.intId("contact_name_grid");
        }
        return res;
    }

    /**
     * Must be called after the activity's content view is set, because the cover is found by id in
     * that view. The cover is hidden when delta_coverview_key is true and shown otherwise.
     */
    public static void setCover(final Activity ctx) {
        final ImageView cover = (ImageView) ctx.findViewById(Tools.intId("delta_cover"));

        if (Prefs.getBoolean("delta_coverview_key", false)) {
            cover.setVisibility(View.GONE);
        } else {
            cover.setVisibility(View.VISIBLE);
        }
    }
}
