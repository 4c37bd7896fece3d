/*
 * Builds one bottom-bar item: it inflates the layout given by Navigation.setNavigationText into
 * itself, binds the title, icon and badge views, and fills them from styled attributes. The badge
 * is set either from a number or a label, or simply shown and hidden. The owning bar assigns the
 * position and reads it back when the item is clicked.
 */
package com.welbetia.bali.ui.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.AppResources;
import com.zennonix.app.R;

import id.delta.utils.main.Main;
import id.delta.utils.main.Navigation;

public class BottomNavigationItemView extends FrameLayout {

    private final boolean initiallySelected;

    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.icon) ImageView iconView;
    @BindView(R.id.badge_count) TextView badgeCountView;

    /**
     * Logical position assigned by the bar, which can differ from the child index.
     */
    private int position;

    public BottomNavigationItemView(Context context) {
        this(context, null);
    }

    public BottomNavigationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(Navigation.setNavigationText(), this);

        // Binding must follow inflation, since it finds the views just added as children.
        ButterKnife.bind(this);

        // Indices 2, 0 and 3 give the title, icon and initial selection; the TypedArray is
        // recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.BottomNavStyleables.BottomNavigationItemView, defStyleAttr, 0);
        String title = typedArray.getString(2);
        Drawable icon = typedArray.getDrawable(0);
        initiallySelected = typedArray.getBoolean(3, false);
        typedArray.recycle();

        titleView.setText(title);
        iconView.setImageDrawable(icon);
        setSelected(initiallySelected);
    }

    public void setBadgeCount(int count) {
        // Zero hides the badge. Otherwise 150 shows "99+", -3 shows "N" and 7 shows "7", with
        // visibility taken from Main.setBlockRead().
        if (count == 0) {
            badgeCountView.setVisibility(GONE);
        } else {
            String countString = String.valueOf(count);
            if (count > 99) {
                countString = "99+";
            } else if (count < 0) {
                countString = "N";
            }
            badgeCountView.setText(countString);
            badgeCountView.setVisibility(Main.setBlockRead());
        }
    }

    public void setBadgeCount(String label) {
        badgeCountView.setText(label);
        badgeCountView.setVisibility(VISIBLE);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setSplat(boolean visible) {
        badgeCountView.setVisibility(visible ? VISIBLE : GONE);
    }
}
