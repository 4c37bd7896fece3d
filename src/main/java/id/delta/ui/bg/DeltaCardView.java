/*
 * A CardView that takes its elevation and background colour from the Background helper once in
 * each constructor, so cards built in code and cards inflated from XML look the same.
 */
package id.delta.ui.bg;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import id.delta.utils.background.Background;

public class DeltaCardView extends CardView {

	public DeltaCardView(Context context) {
		super(context);
		init();
	}

	public DeltaCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DeltaCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Background.setCardElevations(this);
		setCardBackgroundColor(Background.backgroundCard());
	}
}
