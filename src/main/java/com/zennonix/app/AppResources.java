package com.zennonix.app;

/**
 * The styleable attribute arrays of the app's custom views, grouped the way the views name them.
 * Each array is the matching R.styleable array from res/values/attrs.xml, so the indices the views
 * read follow the order of the attributes there.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class styleable {
        public static final int[] RatioImageView = R.styleable.RatioImageView;
        public static final int[] SearchEditText = R.styleable.SearchEditText;
        public static final int[] SegmentedControl = R.styleable.SegmentedControl;
        public static final int[] RoundedObservingImageView = R.styleable.RoundedObservingImageView;

        private styleable() {
        }
    }

    public static final class BottomNavStyleables {
        public static final int[] BadgeTextView = R.styleable.BadgeTextView;
        public static final int[] BottomNavigationItemView = R.styleable.BottomNavigationItemView;
        public static final int[] EmoticonInputPanel = R.styleable.EmoticonInputPanel;
        public static final int[] FloatingActionButton = R.styleable.PrimaryFloatingActionButton;
        public static final int[] FrameRangeBar = R.styleable.FrameRangeBar;
        public static final int[] ListHeaderView = R.styleable.ListHeaderView;
        public static final int[] MaxWidthLinearLayout = R.styleable.MaxWidthLinearLayout;

        private BottomNavStyleables() {
        }
    }

    public static final class Styleable {
        public static final int[] WhiteListingView = R.styleable.WhiteListingView;

        private Styleable() {
        }
    }
}
