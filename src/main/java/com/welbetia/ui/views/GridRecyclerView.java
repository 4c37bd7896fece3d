package com.welbetia.ui.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p>
 * Extends {@link RecyclerView} with specialization around handling grid-like layouts, and more specifically
 * around handling width-sizeable grid layouts, where the number of columns of the grid depends on the width
 * of this view.
 * </p>
 * <p>
 * The number of columns is computed from this recycler's width and the desired column width, which needs
 * to be set through {@link #setDesiredColumnWidth(int)}.
 * </p>
 */
public class GridRecyclerView extends RecyclerView {

	/**
	 * Layout manager is currently always a grid layout manager.
	 */
	private final GridLayoutManager gridLayoutManager;

	/**
	 * The desired width of columns. The number of columns is computed from this width and the width
	 * of this recycler when measuring.
	 */
	private int desiredColumnWidth = -1;

	/**
	 * Creates a recycler with the given context, attribute set, and defStyleAttr.
	 */
	public GridRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Starts with 3 columns, which stay in effect until a measure runs with a positive desired
		// column width.
		gridLayoutManager = new GridLayoutManager(context, 3);
		setLayoutManager(gridLayoutManager);
	}

	/**
	 * Creates a recycler with the given context.
	 */
	public GridRecyclerView(Context context) {
		this(context, null);
	}

	/**
	 * Creates a recycler with the given context and attribute set.
	 */
	public GridRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Allows changing the desired column width used by this recycler in order to compute its number of columns.
	 */
	public void setDesiredColumnWidth(int desiredColumnWidth) {
		this.desiredColumnWidth = desiredColumnWidth;
	}

	/**
	 * Updates the number of columns that the grid layout manager will have based on this recycler's width
	 * and its desired column width.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		// With the default of -1 (or any value of 0 or less) the column count is left unchanged.
		if (desiredColumnWidth > 0) {
			// Integer division drops the remainder, e.g. 1080 / 300 = 3 columns.
			int columnCount = Math.max(1, width / desiredColumnWidth);
			gridLayoutManager.setSpanCount(columnCount);
		}
		// The column count is updated before the superclass measures, so this layout pass uses the
		// new count.
		super.onMeasure(widthSpec, heightSpec);
	}

	/**
	 * Returns the layout managers for this recycler, which is always a grid layout.
	 */
	public GridLayoutManager getGridLayoutManager() {
		return gridLayoutManager;
	}
}
