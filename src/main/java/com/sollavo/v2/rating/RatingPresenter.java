/*
 * Builds the rating AlertDialog and turns its button and cancel events into calls on
 * RatingDialogClickListener and RatingModel. RatingDialog creates it with itself as listener.
 * Clicks are dispatched by button constant to the listener, and the listener calls back into
 * scheduleNextLaunch or createRateIntent. Cancel is recorded here directly.
 */
package com.sollavo.v2.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.bralevio.v2.rc.R;

public class RatingPresenter implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    RatingModel ratingModel;
    RatingDialogClickListener listener;

    public RatingPresenter(RatingDialogClickListener listener) {
        this.listener = listener;
        ratingModel = new RatingModel();
    }

    public boolean canShowDialog() {
        return ratingModel.canShowRatingDialog();
    }

    /**
     * The presenter is both click and cancel listener, so all three buttons end in onClick and
     * back or outside taps end in onCancel. builder.show() shows the dialog as well as returning
     * it.
     */
    public AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        // Rate is positive, never is negative and later is neutral; onClick relies on this
        // mapping.
        builder.setTitle(ratingModel.getRatingTitle())
                .setMessage(ratingModel.getRatingMessage())
                .setPositiveButton(ratingModel.getRateButtonTitle(), this)
                .setNegativeButton(ratingModel.getNeverButtonTitle(), this)
                .setNeutralButton(ratingModel.getLaterButtonTitle(), this)
                .setOnCancelListener(this);
        return builder.show();
    }

    public void createRateIntent(Context context) {
        // The rated state is stored before any activity is resolved or launched.
        ratingModel.updateRating(true);

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Keep the market activity out of the back stack so that back returns to the app.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // When no installed app handles the market scheme, the web store page for the same package
        // is opened instead; this replacement intent has none of the flags added above.
        if (goToMarket.resolveActivity(context.getPackageManager()) == null) {
            goToMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        // The launch goes through the listener, which needs an activity to start it.
        listener.handleIntent(goToMarket);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel counts as "not rated", so the prompt returns after the delay.
        ratingModel.updateRating(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_NEUTRAL:
                // Later
                listener.onLaterButtonClick(dialog);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                // Never
                listener.onNeverButtonClick(dialog);
                break;
            case AlertDialog.BUTTON_POSITIVE:
                // Rate
                listener.onRateButtonClicked(dialog);
                break;
            // Any other button value is ignored.
            default:
                break;
        }
    }

    /**
     * true means the user should not be asked again; false only delays the prompt.
     */
    public void scheduleNextLaunch(boolean wasRate) {
        ratingModel.updateRating(wasRate);
    }

    public interface RatingDialogClickListener {
        void onLaterButtonClick(DialogInterface dialog);

        void onNeverButtonClick(DialogInterface dialog);

        void onRateButtonClicked(DialogInterface dialog);

        void handleIntent(Intent intent);
    }
}
