package com.welbetia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of a profile screen: a title with a count, up to maxItems rows, and "more" when there are
 * more rows than the card shows. Subclasses fill the rows and say what "more" opens.
 */
public abstract class ProfileCardView extends LinearLayout {

    /**
     * How many rows a card shows at most.
     */
    public static final int maxItems = 3;

    protected final TextView titleView;
    protected final TextView countView;
    protected final TextView moreView;
    protected final LinearLayout itemContainer;
    /**
     * Rows posted to itemContainer and not run yet.
     */
    protected final List<Runnable> pendingItems = new ArrayList<Runnable>();

    public ProfileCardView(Context context) {
        this(context, null);
    }

    public ProfileCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.profile_card_view, this, true);
        titleView = (TextView) findViewById(R.id.profile_card_title);
        countView = (TextView) findViewById(R.id.profile_card_count);
        moreView = (TextView) findViewById(R.id.profile_card_more);
        itemContainer = (LinearLayout) findViewById(R.id.profile_card_items);
        moreView.setVisibility(GONE);
        moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClicked();
            }
        });
    }

    /**
     * What tapping "more" opens.
     */
    protected abstract void onMoreClicked();

    /**
     * Whether the row about to be added (after childCount rows) gets a divider below it: every
     * shown row but the last has one.
     */
    public static boolean shouldShowDivider(int totalCount, int childCount) {
        return childCount < Math.min(totalCount, maxItems) - 1;
    }
}
