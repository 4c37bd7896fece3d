package com.welbetia.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.model.AvatarContent;
import com.welbetia.util.ObservableValue;

/**
 * ImageView that shows an image the store fills in: while it is attached to a window it watches
 * the observable image and shows each new value. Animated images play once for a limited time
 * unless that is turned off, and not at all when animation is not allowed.
 */
public class ObservingImageView extends ImageView {

    /** How long an animated image plays when its animation is limited. */
    static final long LIMITED_ANIMATION_MILLIS = 10000;

    private Result<? extends AvatarContent> observableImage;
    private boolean limitedLengthAnimation = true;
    private boolean animationAllowed = true;
    private boolean cleanupOnDetachedFromWindow = true;

    private final Runnable stopAnimation = new Runnable() {
        @Override
        public void run() {
            final Drawable drawable = getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
        }
    };

    private final BackgroundTask imageMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            final Result<? extends AvatarContent> image = observableImage;
            if (image == null) {
                return;
            }
            // A pending image throws TaskException here, which keeps the picture shown so far.
            showContent(image.get());
        }
    };

    public ObservingImageView(Context context) {
        super(context);
    }

    public ObservingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image the result holds now and each time it changes, while attached.
     */
    public void setObservableImage(Result<? extends AvatarContent> image) {
        imageMonitor.stop();
        observableImage = image;
        if (image != null && isAttachedToWindow()) {
            imageMonitor.start();
        }
    }

    public void setObservableImage(AvatarContent content) {
        setObservableImage(new ObservableValue<>(content));
    }

    public void setObservableImage(int resId) {
        setObservableImage((Result<AvatarContent>) null);
        setImageResource(resId);
    }

    public void setObservableImage(Drawable drawable) {
        setObservableImage((Result<AvatarContent>) null);
        setImageDrawable(drawable);
        startAnimation(drawable);
    }

    /**
     * A file path or URL, loaded in the background; an empty one clears the image.
     */
    public void setObservableImage(String path) {
        setObservableImage((Result<AvatarContent>) null);
        if (TextUtils.isEmpty(path)) {
            setImageDrawable(null);
            return;
        }
        Glide.with(getContext()).load(path).into(this);
    }

    public Result<? extends AvatarContent> getObservableImage() {
        return observableImage;
    }

    public void setLimitedLengthAnimation(boolean limited) {
        limitedLengthAnimation = limited;
    }

    public void setAnimationAllowed(boolean allowed) {
        animationAllowed = allowed;
        if (!allowed) {
            stopAnimation.run();
        }
    }

    /**
     * With false the image stays when the view leaves its window (a recycled row keeps it).
     */
    public void setCleanupOnDetachedFromWindow(boolean cleanup) {
        cleanupOnDetachedFromWindow = cleanup;
    }

    /**
     * Stops watching and drops the image.
     */
    public void cleanup() {
        imageMonitor.stop();
        observableImage = null;
        removeCallbacks(stopAnimation);
        setImageDrawable(null);
    }

    /**
     * An animated primary image is shown as itself, so it plays; anything else as its drawable.
     */
    void showContent(AvatarContent content) {
        final Drawable drawable;
        if (content == null) {
            drawable = null;
        } else if (content.getPrimaryImage() != null && content.getPrimaryImage().isAnimated()) {
            drawable = content.getPrimaryImage();
        } else {
            drawable = content.getDrawable();
        }
        setImageDrawable(drawable);
        startAnimation(drawable);
    }

    private void startAnimation(Drawable drawable) {
        removeCallbacks(stopAnimation);
        if (!(drawable instanceof Animatable) || !animationAllowed) {
            return;
        }
        ((Animatable) drawable).start();
        if (limitedLengthAnimation) {
            postDelayed(stopAnimation, LIMITED_ANIMATION_MILLIS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (observableImage != null) {
            imageMonitor.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cleanupOnDetachedFromWindow) {
            imageMonitor.stop();
        }
        removeCallbacks(stopAnimation);
    }
}
