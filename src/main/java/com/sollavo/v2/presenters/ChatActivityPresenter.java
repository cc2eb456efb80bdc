/*
 * Presenter for a chat screen backed by a Firebase Realtime Database query. It builds the
 * FirebaseUI options and adapter that turn each snapshot into a ChatMessage whose id is the
 * snapshot key, and it forwards connection, cleanup, hint and send requests to ChatActivityModel.
 * The listener given to the constructor gets both the model's callbacks and this presenter's
 * user-name result: checkForUserName either reports the stored name or asks the view to prompt,
 * and showUserNameDialog then saves the typed name through the model. It also adds one banner,
 * Google or Facebook as the model chooses, and closeConnection destroys it along with closing the
 * database link.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.models.mvp.ChatActivityModel;
import com.bralevio.v2.rc.R;

public class ChatActivityPresenter {

    /**
     * Kept so the click handler can find the name field and dismissUserNameDialog can close the
     * dialog; each showUserNameDialog call replaces it.
     */
    private AlertDialog nameDialog;
    private AdView chatBannerAd;
    private com.facebook.ads.AdView facebookBannerAd;

    private ChatActivityModel model;
    /**
     * Only stored and returned here; the caller decides when to set and check it.
     */
    private boolean loginHasBeenOpened = false;
    private ChatActivityListener listener;

    public ChatActivityPresenter(ChatActivityListener listener) {
        // The model holds the view's listener directly, so its load callbacks reach the view
        // without passing through this presenter.
        model = new ChatActivityModel(listener);
        this.listener = listener;
    }


    /**
     * Binds the model's room query to the parser below; each call builds a new options object.
     */
    private FirebaseRecyclerOptions<ChatMessage> getOptions() {
        return new FirebaseRecyclerOptions.Builder<ChatMessage>()
                .setQuery(model.getFirebaseDatabaseWithRoom(), getParser())
                .build();
    }


    private SnapshotParser<ChatMessage> getParser() {
        return new SnapshotParser<ChatMessage>() {
            @NonNull
            @Override
            public ChatMessage parseSnapshot(DataSnapshot snapshot) {
                // The database key is not part of the stored value, so it is copied in as the
                // message id; when getValue yields null, null is returned unchanged.
                ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                if (chatMessage != null) {
                    chatMessage.setId(snapshot.getKey());
                }
                return chatMessage;
            }
        };
    }

    public void checkForUserName() {
        // The model decides whether a name exists; the view gets either the name or a prompt
        // request, never both.
        if (model.isUserNameExists()) {
            listener.userAuthorised(model.getUserName());
        } else {
            listener.userNotExists();
        }
    }

    public void closeConnection() {
        model.closeDbConnection();
        // Destroys whichever banner is held, so the ad view is released along with the database
        // connection.
        clearAd();
    }

    public void openConnection() {
        model.openDbConnection();
    }

    public ChatAdapter getAdapter(Context context) {
        // Each call returns a new adapter over fresh options.
        return new ChatAdapter(getOptions());
    }

    public void dismissUserNameDialog() {
        if (nameDialog != null && nameDialog.isShowing()) {
            nameDialog.dismiss();
        }
    }

    public void removeItemsLessThan(long chatLifeDuration) {
        model.removeItemsWithTime(chatLifeDuration);
    }

    public void updateMessageHint(EditText message) {
        message.setHint(model.getMessageHint());
    }

    public void setLoginHasBeenOpened(boolean loginHasBeenOpened) {
        this.loginHasBeenOpened = loginHasBeenOpened;
    }

    public boolean isLoginHasBeenOpened() {
        return loginHasBeenOpened;
    }

    public void showUserNameDialog(final Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up through the field, which holds the dialog created in the same call; if
                // the view is not found, the name is not saved.
                TextInputEditText userName = nameDialog.findViewById(R.id.user_name);
                if (userName != null) {
                    model.updateName(userName.getText().toString());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before dismissing so it does not stay open over the chat.
                    imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
                    dialog.dismiss();
                }
            }
        };

        // Not cancelable, so a back press or an outside tap cannot close it and the positive
        // button is the only way out; show() returns the dialog kept for dismissUserNameDialog.
        nameDialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setView(R.layout.user_name_dialog_layout)
                .setTitle(LocaleUtils.getInstance().getString(R.string.enter_user_name))
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button), dialogClickListener)
                .setCancelable(false)
                .show();
    }

    public void sendMessage(Context context, String body) {
        model.sendMessage(context, body);
    }

    private View getAdView(Context context) {
        View adView = null;
        String adUnitId = model.getAdUnitId();
        // A null or empty unit id gives null, so no banner is added.
        if (!TextUtils.isEmpty(adUnitId)) {
            // Google gets the fixed 320x50 BANNER size; otherwise a Facebook banner 50dp high is
            // made with the same unit id.
            if (model.isGoogleAd()) {
                adView = new AdView(context);
                ((AdView)adView).setAdSize(AdSize.BANNER);
                ((AdView)adView).setAdUnitId(model.getAdUnitId());
            } else {
                adView = new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            }
        }
        return adView;
    }

    public void initAdAndRequest(ViewGroup viewGroup) {
        if (model.isGoogleAd()) {
            // The cast fits because this branch and getAdView both test isGoogleAd; a null view
            // skips adding and loading.
            chatBannerAd = (AdView) getAdView(viewGroup.getContext());
            if (chatBannerAd != null) {
                viewGroup.addView(chatBannerAd);
                // A default request with no extra targeting.
                AdRequest adRequest = new AdRequest.Builder().build();
                chatBannerAd.loadAd(adRequest);
            }
        } else {
            facebookBannerAd = (com.facebook.ads.AdView)getAdView(viewGroup.getContext());
            if (facebookBannerAd != null) {
                viewGroup.addView(facebookBannerAd);
                facebookBannerAd.loadAd();
            }
        }
    }

    private void clearAd() {
        // Both types are checked in turn; setting each field to null after destroy prevents a
        // second destroy and lets a later initAdAndRequest start afresh.
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
            facebookBannerAd = null;
        }
        if (chatBannerAd != null) {
            chatBannerAd.destroy();
            chatBannerAd = null;
        }
    }

    /**
     * Implemented by the view; this presenter calls only the two user methods, and dataLoaded and
     * failedToLoadData are left to the model, which holds the same listener.
     */
    public interface ChatActivityListener {
        void dataLoaded();
        void failedToLoadData();
        void userAuthorised(String userName);
        void userNotExists();
    }
}
