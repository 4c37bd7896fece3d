/*
 * Handles a choice in the rate prompt list by its position: it updates the prompt state and may
 * start feedback or a problem report.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.welbetia.util.FeedbackUtils;

final class RatePromptItemClickListener implements AdapterView.OnItemClickListener {
    final long contactId;
    final android.support.v7.app.AlertDialog dialog;
    final MainActivity activity;
    
    RatePromptItemClickListener(final MainActivity activity, final long contactId, final android.support.v7.app.AlertDialog dialog) {
        this.activity = activity;
        this.contactId = contactId;
        this.dialog = dialog;
    }
    
    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Position 2 passes true with contactId. Positions 3, 1 and 0 pass false and 0; position 1
        // also opens ReportProblemActivity, and position 0 launches feedback.
        if (position == 3) {
            this.activity.updateRatePrompt(false, 0L);
        }
        else if (position == 2) {
            this.activity.updateRatePrompt(true, this.contactId);
        }
        else if (position == 1) {
            this.activity.updateRatePrompt(false, 0L);
            this.activity.startActivity(new Intent(this.activity, ReportProblemActivity.class));
        }
        else if (position == 0) {
            this.activity.updateRatePrompt(false, 0L);
            FeedbackUtils.launchFeedback(this.activity, false);
        }
        // Runs for every position, including ones that match no branch. Such positions only
        // dismiss the dialog and set mResumed.
        this.dialog.dismiss();
        this.activity.mResumed = true;
    }
}
