/*
 * Hosts the rate-the-app prompt as a DialogFragment while RatingPresenter does the work. The
 * presenter builds the dialog and routes its button clicks back here. Each button handler logs an
 * analytics event, tells the presenter how to reschedule, and dismisses. Store intents come back
 * through handleIntent and are started from the activity captured in onAttach.
 */
package com.sollavo.v2.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;

public class RatingDialog extends DialogFragment implements RatingPresenter.RatingDialogClickListener {

    /**
     * Built when the fragment object is constructed, so canShowRatingDialog can be asked before
     * the fragment is attached.
     */
    RatingPresenter ratingPresenter = new RatingPresenter(this);
    AppCompatActivity parentActivity;

    public boolean canShowRatingDialog() {
        return ratingPresenter.canShowDialog();
    }

    @Override
    public void handleIntent(Intent intent) {
        Logger.logD("RatingDialog: Handling intent");
        // If the fragment was not attached to an AppCompatActivity, parentActivity stays null and
        // the store intent is silently not started.
        if (parentActivity != null) {
            parentActivity.startActivity(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            parentActivity = (AppCompatActivity) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return ratingPresenter.createDialog(getContext());
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside tap lands here, and the presenter records it like "later": shown
        // again after the delay, not marked as rated.
        ratingPresenter.onCancel(dialog);
    }

    @Override
    public void onLaterButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("later");
        // false leaves the dialog eligible again once the new show time passes.
        ratingPresenter.scheduleNextLaunch(false);
        dialog.dismiss();
    }

    @Override
    public void onNeverButtonClick(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("not_thanks");
        // true sets the rated flag, which makes canShowRatingDialog return false from then on.
        ratingPresenter.scheduleNextLaunch(true);
        dialog.dismiss();
    }

    @Override
    public void onRateButtonClicked(DialogInterface dialog) {
        AnalyticsHelper.ratingEvent("rate_now");
        // The presenter marks the app as rated before building the store intent, so the prompt
        // stays off even if no store app opens.
        ratingPresenter.createRateIntent(this.getContext());
        dialog.dismiss();
    }
}
