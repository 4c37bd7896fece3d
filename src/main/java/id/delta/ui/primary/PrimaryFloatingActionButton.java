/*
 * Draws a round button from layout attributes: a filled circle with an optional border and shadow,
 * and a bitmap centered on top. Paints are only built in onSizeChanged, so onDraw skips the circle
 * until the view has been measured. Pressing dims the view through its alpha.
 */
package id.delta.ui.primary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.zennonix.app.AppResources;

import id.delta.utils.color.Warna;

public class PrimaryFloatingActionButton extends View {

	static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
	static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	
    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint backgroundPaint;
    /**
     * The fields animating, selectedColor and selected are not read by onDraw, so changing them
     * does not alter what is drawn.
     */
    private boolean animating = false;

    private int color = 0;
    private int selectedColor;
    private float borderWidth;
    private int borderColor;

    private boolean hasShadow;
    private boolean useShadowOffset = true;
    private int shadowColor = 0;

    private boolean hasBorder;

    private boolean selected;
    private Context context;

    public PrimaryFloatingActionButton(Context context) {
        super(context);
        this.context = context;

        setButtonColor(Color.WHITE);
    }

    public PrimaryFloatingActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        // The numeric indexes below are positions within this styleable array, so they have to
        // stay in step with its order.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, AppResources.BottomNavStyleables.FloatingActionButton, 0, 0);
        try {

            hasShadow = typedArray.getBoolean(12, true);
            color = typedArray.getColor(6, Color.WHITE);
            selectedColor = typedArray.getColor(7, color);
            useShadowOffset = typedArray.getBoolean(14, true);
            shadowColor = typedArray.getColor(13, Color.argb(100, 0, 0, 0));
            hasBorder = typedArray.getBoolean(9, false);
            borderColor = typedArray.getColor(10, color);
            borderWidth = typedArray.getDimension(11, 0);

            // The drawable is passed to setFloatingActionButtonDrawable, so it has to be a
            // BitmapDrawable.
            Drawable drawable = typedArray.getDrawable(8);
            setButtonColor(color);
            if (drawable != null) {
                setFloatingActionButtonDrawable(drawable);
            }

        } finally {
            // Recycling in finally releases the TypedArray even when reading an attribute throws.
            typedArray.recycle();
        }
    }

    public void setFloatingActionButtonColor(int color) {
        setButtonColor(color);
        invalidate();
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        // The cast throws ClassCastException for any drawable that is not a BitmapDrawable, for
        // example a vector or shape drawable.
        bitmap = ((BitmapDrawable) drawable).getBitmap();
        invalidate();
    }

    public void setFloatingActionButtonShadowColor(int color) {
        // No invalidate and no paint update here: the shadow layer is built in onSizeChanged, so
        // the new color only takes effect at the next size change.
        this.shadowColor = color;
    }

    private void setButtonColor(int color) {
        this.color = color;
        setWillNotDraw(false);
        // A software layer is used so that setShadowLayer on the circle paint is rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundPaint != null) {
        	// The fill is taken from Warna.setWarnaPrimer() on every draw, replacing the color
        	// given at construction or by setFloatingActionButtonColor.
        	backgroundPaint.setColor(Warna.setWarnaPrimer());
            int smallest = Math.min(getWidth(), getHeight());
            // The radius is the shorter side divided by 2.6: for 130x100, smallest is 100 and the
            // radius is about 38.5, which leaves room for the shadow.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float)(smallest / 2.6), backgroundPaint);

            if (hasBorder) {
            	Paint.Style prevStyle = backgroundPaint.getStyle();
            	backgroundPaint.setStyle(Paint.Style.STROKE);
            	backgroundPaint.setStrokeWidth(borderWidth);
            	backgroundPaint.setColor(borderColor);
            	canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float)(smallest / 2.6), backgroundPaint);
            	// Only the style is restored; the border color is replaced by the primary color at
            	// the start of the next draw.
            	backgroundPaint.setStyle(prevStyle);
            }
        }
        if (bitmap != null) {
            // Integer centering: a 48 px bitmap in a 100 px view is drawn at (100 - 48) / 2 = 26.
            canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(color);
        backgroundPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Shadow size scales with the shorter side: for size 130 the blur radius is 130 / 23 ≈
            // 5.65 and the downward offset is 130 / 65 = 2.
            int size = Math.min(w, h);
            float radius = size / 23.0F;
            float offset = useShadowOffset ? size / 65.0F : 0;

            if (hasShadow) backgroundPaint.setShadowLayer(radius, 0, offset, shadowColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setAlpha(1F);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setAlpha(0.6F);
            }
        }
        // Alpha only changes when enabled, and the result of super is returned, so normal click
        // handling is kept.
        return super.onTouchEvent(event);
    }

    public void setButtonSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            invalidate();
        }
    }

    public boolean getButtonSelected() {
        return this.selected;
    }
}
