/*
 * Declares only the operations a setup view offers, through the nested View2 interface; it holds
 * no state or logic, and implementers supply all behavior.
 */
package com.welbetia.setup;

/**
 * Contract for the views of the setup flow.
 */
public final class SetupContract {

    /**
     * Operations offered by a setup view.
     */
    public interface View2 {

        /**
         * Progress, the panel, visibility and the active state each have setters and, for most, a
         * query, as with showProgress, hideProgress and isProgressShown; the interface does not
         * say how these interact or which index range titleForIndex and labelForIndex accept.
         */
        void showProgress();

        boolean isProgressShown();

        void hideProgress();

        void refresh();

        float scaleValue(float value);

        void showMessage(String title, String message);

        float unscaleValue(float value);

        void setActive(boolean active);

        String titleForIndex(int index);

        void setOpacity(float opacity);

        void setVisible(boolean visible);

        String labelForIndex(int index);

        void setScale(float scale);

        void showPanel();

        void hidePanel();

        void notifyChanged();

        void scrollToTop();

        boolean isActive();

        void onRetry();

        void start();

        void submit();

        void stop();

        int getItemCount();

        boolean isVisible();

        boolean isFinished();

        int getSelectedIndex();

        CharSequence getTitle();

        void reset();

        void updateInformation();

        void saveState();

        void restoreState();

        void changeOrientation();

    }
}
