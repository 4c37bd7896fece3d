package com.welbetia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.Result;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;

/**
 * A contact's, group's or channel's picture: an {@link ObservingImageView} filling the view, and
 * a busy mark in the corner that shows, when asked for, while the contact's status is "Busy".
 * Callers may lay more views over it (cancelView).
 */
public class AvatarView extends FrameLayout {

    static final String BUSY_STATUS = "Busy";

    private final ObservingImageView imageView;
    private final ImageView busyView;
    private boolean showBusy;

    /** An overlay a caller put on the avatar, or null. */
    public ImageView cancelView;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ObservingImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        busyView = new ImageView(context);
        busyView.setImageResource(R.drawable.avatar_busy);
        busyView.setVisibility(GONE);
        addView(busyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public ObservingImageView getImageView() {
        return imageView;
    }

    /**
     * The contact's avatar as the store has it; the busy mark follows the contact's status.
     */
    public void setContent(Contact2 contact) {
        busyView.setVisibility(showBusy && contact != null && BUSY_STATUS.equals(contact.status) ? VISIBLE : GONE);
        if (contact == null) {
            setContent(R.drawable.default_avatar);
            return;
        }
        imageView.setObservableImage(Alaska.getMainModel().getAvatar(contact));
    }

    public void setContent(Result<? extends AvatarContent> avatar) {
        imageView.setObservableImage(avatar);
    }

    public void setContent(AvatarContent avatar) {
        imageView.setObservableImage(avatar);
    }

    public void setContent(int resId) {
        imageView.setObservableImage(resId);
    }

    /** A null bitmap shows the default avatar. */
    public void setContent(Bitmap bitmap) {
        if (bitmap == null) {
            setContent(R.drawable.default_avatar);
            return;
        }
        imageView.setObservableImage(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Whether the busy mark shows for a busy contact; applies from the next setContent.
     */
    public void setShowBusy(boolean show) {
        showBusy = show;
        if (!show) {
            busyView.setVisibility(GONE);
        }
    }

    public void setLimitedLengthAnimation(boolean limited) {
        imageView.setLimitedLengthAnimation(limited);
    }

    public void setAnimationAllowed(boolean allowed) {
        imageView.setAnimationAllowed(allowed);
    }

    /**
     * Drops the picture and the busy mark, for a recycled row.
     */
    public void clear() {
        imageView.cleanup();
        busyView.setVisibility(GONE);
    }

    /** A channel's avatar: the picture at its avatar path. */
    public void setContent(com.welbetia.model.Channel channel) {
        busyView.setVisibility(GONE);
        imageView.setObservableImage(channel.avatarPath);
    }
    // a group's picture

    /**
     * The group's picture: its own picture file when it has one, else the default group picture.
     */
    public void setContent(com.welbetia.calendar.Group group) {
        busyView.setVisibility(GONE);
        imageView.setAlpha(1f);
        android.graphics.Bitmap bitmap = group == null || android.text.TextUtils.isEmpty(group.avatarPath)
                ? null : android.graphics.BitmapFactory.decodeFile(group.avatarPath);
        if (bitmap == null) {
            setContent(R.drawable.default_avatar_group);
        } else {
            setContent(bitmap);
        }
    }

    /**
     * The picture of one of the group's chats when it has one (avatarUri, a file), else the
     * group's picture.
     */
    public void setContent(com.welbetia.calendar.Group group, String avatarUri) {
        android.graphics.Bitmap bitmap = android.text.TextUtils.isEmpty(avatarUri) ? null : android.graphics.BitmapFactory.decodeFile(avatarUri);
        if (bitmap == null) {
            setContent(group);
        } else {
            busyView.setVisibility(GONE);
            imageView.setAlpha(1f);
            setContent(bitmap);
        }
    }

    /**
     * The group's picture, dimmed while the group chat it stands for is not active (status NO).
     */
    public void setContentWithStatus(com.welbetia.calendar.Group group, com.welbetia.util.TriState status) {
        setContent(group);
        imageView.setAlpha(status == com.welbetia.util.TriState.NO ? 0.5f : 1f);
    }

    /**
     * Shows the avatar at this address, loaded by the screen's image loader (nothing for none).
     */
    public void setAvatar(String avatarUrl, com.welbetia.util.image.ImageLoader loader) {
        if (avatarUrl != null && !avatarUrl.isEmpty() && loader != null) {
            loader.loadImage(avatarUrl, imageView);
        }
    }
    /**
     * The sender of a group message: the contact's avatar as the store has it (the loader is not
     * needed for it).
     */
    public void loadSenderPhoto(com.welbetia.model.Contact2 contact, com.welbetia.util.image.ImageLoader loader) {
        setContent(contact);
    }
    // ---- people who aren't messenger users

    /**
     * An address book contact: its photo from the contacts provider, else the default avatar.
     */
    public void setContent(com.zennonix.app.PYK.LocalContact contact) {
        busyView.setVisibility(GONE);
        Bitmap photo = null;
        if (contact != null) {
            java.io.InputStream in = null;
            try {
                in = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(),
                        android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contact.contactId));
                if (in != null) {
                    photo = android.graphics.BitmapFactory.decodeStream(in);
                }
            } catch (RuntimeException e) {
                photo = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (java.io.IOException e) {
                        // nothing left to read
                    }
                }
            }
        }
        setContent(photo);
    }

    /**
     * A suggested person (PYK) has no picture of their own: the default avatar.
     */
    public void setContent(com.zennonix.app.PYK.PykContact contact) {
        busyView.setVisibility(GONE);
        setContent(R.drawable.default_avatar);
    }
    /**
     * The contact's avatar; the loader is the screen's, the store gives the picture.
     */
    public void setContent(Contact2 contact, com.welbetia.util.image.ImageLoader loader) {
        setContent(contact);
    }
}
