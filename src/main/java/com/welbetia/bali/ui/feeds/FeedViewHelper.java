package com.welbetia.bali.ui.feeds;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.feed.ExpandHelper;
import com.welbetia.bali.ui.feed.FeedViewCache;
import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.ui.activities.GroupListsCommentActivity;
import com.welbetia.ui.activities.GroupPictureCommentsActivity;

/**
 * Layout and texts shared by the rows of the updates screen.
 */
public final class FeedViewHelper {
    private FeedViewHelper() {
    }

    /**
     * Shows a row's picture at its whole height.
     */
    public static void expandImage(ImageView imageView, Context context, boolean animate) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        ExpandHelper.setHeight(imageView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, animate);
    }

    /**
     * Shows a strip of a row's picture, cropped to the collapsed height.
     */
    public static void collapseImage(ImageView imageView, Context context, boolean animate) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(false);
        ExpandHelper.setHeight(imageView, FeedViewCache.getCollapsedImageHeight(context), animate);
    }

    /**
     * The space left and right of a row's card.
     */
    public static int getItemHorizontalMargin(Context context) {
        return FeedViewCache.getItemHorizontalMargin(context);
    }

    /**
     * Opens the comments of what a group update is about: a picture's comments, or a list's.
     * Other updates have no comments and open nothing.
     */
    public static void openGroupComments(Context context, String groupUri, GroupUpdate update) {
        Intent intent;
        switch (update.type) {
            case PicturePost:
            case PictureCommentPost:
                intent = new Intent(context, GroupPictureCommentsActivity.class);
                intent.putExtra("groupUri", groupUri);
                intent.putExtra("pictureUri", update.pictureId);
                break;
            case ListItemNew:
            case ListCommentPost:
                intent = new Intent(context, GroupListsCommentActivity.class);
                intent.putExtra("groupUri", groupUri);
                intent.putExtra("listUri", update.listId);
                break;
            default:
                return;
        }
        context.startActivity(intent);
    }

    /**
     * The texts of a group update's row: {title, body, subtitle}. The title is the group's name;
     * the subtitle says what happened; the body is empty (the row shows the picture, comment or
     * event itself).
     */
    public static String[] buildGroupUpdateTexts(GroupUpdate.Type type, Context context, GroupUpdate update, Group group) {
        int subtitle;
        switch (type) {
            case MemberJoined:
                subtitle = R.string.feeds_group_update_member_joined;
                break;
            case MemberLeft:
                subtitle = R.string.feeds_group_update_member_left;
                break;
            case PicturePost:
                subtitle = R.string.feeds_group_update_picture;
                break;
            case PictureCommentPost:
                subtitle = R.string.feeds_group_update_picture_comment;
                break;
            case ListItemNew:
                subtitle = R.string.feeds_group_update_list_item;
                break;
            case ListCommentPost:
                subtitle = R.string.feeds_group_update_list_comment;
                break;
            case CalendarEventNew:
                subtitle = R.string.feeds_group_update_event;
                break;
            default:
                subtitle = 0;
                break;
        }
        return new String[]{group.name, "", subtitle == 0 ? "" : context.getString(subtitle)};
    }
}
