/*
 * Runs a chat screen through a presenter that owns the connection, the message adapter and the
 * user name dialog, and reports back to this activity through listener callbacks. onCreate first
 * makes sure Firebase push is configured and finishes at once if it cannot be. It then wires the
 * views, attaches the presenter's adapter and opens the connection. The input, the message list
 * and the send button are made visible, and the spinner hidden, only when dataLoaded reports the
 * realtime data, which also requests the banner ad. The adapter listens only between onStart and
 * onStop, and the connection is closed on back navigation and on destroy.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.push.FirebasePushRegistrar;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

/**
 * Chat Activity is an Activity that implements the Chat functionality
 **/
public class ChatActivity extends TrackableActivity implements ChatActivityPresenter.ChatActivityListener, View.OnClickListener {

    private static final String TAG = ChatActivity.class.getSimpleName();

    EditText message;
    ViewGroup sendMessage;
    ViewGroup adParent;
    ChatAdapter adapter;
    LinearLayoutManager mManager;
    RecyclerView listOfMessages;
    ProgressBar loadingIndicator;
    /**
     * Assigned in onCreate only after Firebase setup succeeds, so it stays null when the activity
     * finishes early.
     */
    ChatActivityPresenter presenter;

    private void setupProgress() {
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int gray = ContextCompat.getColor(this, R.color.gray11);
            loadingIndicator.getIndeterminateDrawable().setTint(gray);
        }
    }

    @Override
    public void dataLoaded() {
        Logger.logD(TAG + ": Realtime database data loaded");
        // Called by the presenter once the realtime data arrives; only then is the sending UI
        // shown and an ad requested into its container.
        loadingIndicator.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        listOfMessages.setVisibility(View.VISIBLE);
        sendMessage.setVisibility(View.VISIBLE);
        presenter.initAdAndRequest(adParent);
    }

    @Override
    public void failedToLoadData() {
        // Only logged: the views' visibility is left unchanged here.
        Logger.logD(TAG + ": Realtime database data failed to load");
    }

    @Override
    protected boolean isFloatingPage() {

        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeatures != null) {
            PageModel chatPage = SollavoDataStore.getInstance()
                    .getClientFeatures()
                    .getPageModel(PageModel.Type.CHAT);

            // This returns true only when client features are loaded, a chat page model exists and
            // that page has its floating ad flag set.
            return chatPage != null && chatPage.isFloatingAd();
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        //close connection before leaving the page
        presenter.closeConnection();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.send_message_container) {
            // Only a zero-length input is skipped; text made only of spaces is still sent.
            if (!TextUtils.isEmpty(message.getText().toString())) {

                String input = message.getText().toString();
                presenter.sendMessage(this, input);
                message.setText("");
                //Clear input and close keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (!FirebasePushRegistrar.getInstance().isInitialized(this)) {
            // If Firebase is not initialised and configuring it fails, the activity finishes
            // before any view or presenter is set up.
            if (!FirebasePushRegistrar.getInstance().configureFirebase(this)) {
                finish();
                return;
            }
        }

        adParent = findViewById(R.id.chatBannerAdContainer);
        presenter = new ChatActivityPresenter(this);
        sendMessage = findViewById(R.id.send_message_container);
        sendMessage.setOnClickListener(this);
        message = findViewById(R.id.type_message);
        loadingIndicator = findViewById(R.id.database_loading_indicator);
        listOfMessages = findViewById(R.id.list_of_messages);

        mManager = new LinearLayoutManager(this);
        listOfMessages.setLayoutManager(mManager);
        adapter = presenter.getAdapter(this);
        listOfMessages.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Each insertion scrolls toward the end of the list so that new messages come into
                // view.
                mManager.smoothScrollToPosition(listOfMessages, null, adapter.getItemCount());

                // When the insertion lands on the last position, the message just before it is
                // rebound too. For example, with 5 items and an insertion at position 4, item 3 is
                // refreshed.
                if (positionStart == adapter.getItemCount() - 1)
                    adapter.notifyItemChanged(positionStart - 1);
            }
        });
        //open connection once activity is opened
        presenter.openConnection();
        // As on the chart screen, the spinner is tinted gray only in dark mode.
        setupProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is not created when onCreate finishes early
        if (presenter != null) {
            presenter.closeConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Toolbar home goes through onBackPressed, so the connection is closed just as with
            // the back button. Every item returns true, so the superclass is never consulted.
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-checks the user name, refreshes the hint and resumes adapter updates;
        // onStop undoes the listening and dismisses the dialog.
        presenter.checkForUserName();
        presenter.updateMessageHint(message);
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
        presenter.dismissUserNameDialog();
    }

    protected void setToolbarTitle() {
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_chat));
    }

    @Override
    protected void setupStationSpinner() {
        super.setupStationSpinner();
        // The parent still sets up the station spinner, but its container is hidden on this page.
        spinnerParent.setVisibility(View.GONE);
    }

    @Override
    public void userAuthorised(String userId) {
    }

    @Override
    public void userNotExists() {
        // A missing user brings up the name dialog, which onStop dismisses.
        presenter.showUserNameDialog(this);
    }

    @Override
    protected RecyclerView getScrollView() {
        // No scroll view is reported to the base class for this page.
        return null;
    }

    @Override
    protected boolean showStationSpinner() {
        return false;
    }
}
