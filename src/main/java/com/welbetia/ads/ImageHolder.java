package com.welbetia.ads;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.layout.LayoutDimensions;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.ObservableValue;
import com.welbetia.model.AvatarContent;

import java.lang.ref.WeakReference;

/**
 * A helper class for encapsulating the holding of the async image load task. Holds weak references
 * to the views and the observable to callback when the image is finished loading.
 */
public class ImageHolder {

    /**
     * Created from the main model's default image on first use and shared by every holder
     * afterwards.
     */
    private static AvatarContent sharedBitmap;

    /** Cached maximum image size in pixels, 0 until it has been computed */
    private static int cachedSize = 0;


    public WeakReference<ImageLoadTask> loadTask;
    public WeakReference<ObservingImageView> imageView;
    public WeakReference<ObservableValue<AvatarContent>> imageValue;
    public static final String LOG_TAG = ImageHolder.class.getName() + ": ";

    /**
     * Every call after the first returns the same instance.
     */
    public static AvatarContent placeholderImage() {
        if (sharedBitmap == null) {
            sharedBitmap = new AvatarContent(Alaska.getMainModel().getDefaultImage());
        }
        return sharedBitmap;
    }

    // Cancels the ImageLoadTask and clears the image view reference
    public void cancelLoad() {
        // The task is held weakly and may already be collected. cancel(true) also allows
        // interrupting a load that is running.
        if (loadTask != null && loadTask.get() != null) {
            loadTask.get().cancel(true);
        }
        // Only the view reference is dropped. loadTask and imageValue are left as they are.
        if (imageView != null) {
            imageView = null;
        }
    }

    /**
     * Modifies the element's layout so that it will fit in size
     * It calculates the maximum size of the image and, when the height/width ratio is at least 3/4,
     * limits the height to three quarters of that maximum size
     * @param width image's original width
     * @param height image's original height
     * @param imageView image's view that has layout size to be adjusted
     * @param res Android's Resource object
     */
    public static void applyLayoutSizeToView(final int width, final int height, final ImageView imageView,
                                             final Resources res) {
        if (imageView != null) {
            applyLayoutSize(width, height, imageView.getLayoutParams(), res);
        }
    }

    /**
     * Modifies the element's layout so that it will fit in size
     * It calculates the maximum size of the image and, when the height/width ratio is at least 3/4,
     * limits the height to three quarters of that maximum size
     * @param width image's original width
     * @param height image's original height
     * @param layoutParameters layout parameters of the element to be manipulated
     * @param res Android's Resource object
     */
    public static void applyLayoutSize(final int width, final int height, ViewGroup.LayoutParams layoutParameters,
                                       final Resources res) {

        if (layoutParameters == null) {
            AppLogger.logError("LayoutParams should not be null");
            return;
        }

        // A zero side would divide by zero in the ratio below, so the layout is left untouched
        // instead.
        if (height == 0 || width == 0) {
            AppLogger.logError(
                    "Invalid parameters, width/height: " + width + '/'
                            + height);
            return;
        }
        final float maxImageSize = getMaxImageSize(res);
        AppLogger.logDebug("Original layout size w/h: "
                + layoutParameters.width + '/' + layoutParameters.height);
        // Example with maxImageSize 1000: 400x300 gives ratio 0.75, so height is 750 and width is
        // ceil(750*400/300) = 1000. 1000x500 gives ratio 0.5, so width is 1000 and height is
        // ceil(500*1000/1000) = 500.
        float ratio = (float) height / width;
        if (ratio >= 0.75f) {
            // Tall or square images are capped at 75% of the maximum size, and the width follows
            // from the aspect ratio.
            float heightNew = maxImageSize - ((25 * maxImageSize) / 100);
            layoutParameters.height = (int) Math.ceil(heightNew);
            layoutParameters.width = (int) Math.ceil(heightNew * width / height);
        } else {
            layoutParameters.height = (int) Math.ceil((height * maxImageSize / width));
            layoutParameters.width = (int) maxImageSize;
        }
    }


    /**
     * Get default max possible image size display can show
     * @param res Android's Resource object
     * @return size of the image in pixels
     */
    public static int getMaxImageSize(final Resources res) {
        // cache for this class
        if (cachedSize != 0) {
            return cachedSize;
        }
        // Computed once from the first Resources passed in. Later calls ignore res. A result of 0
        // is never cached, so it is recomputed on each call.
        final DisplayMetrics metrics = res.getDisplayMetrics();
        int offset = res.getDimensionPixelSize(R.dimen.updates_fragment_photo_margin_right);
        offset += LayoutDimensions.getExtraMargin(res);
        // The smaller screen side is used, so the value is the same in both orientations. Example:
        // a 1080x1920 screen with a 40 px offset gives 1080 - 80 = 1000.
        cachedSize = Math.min(metrics.widthPixels, metrics.heightPixels) - offset * 2;

        return cachedSize;
    }

}
