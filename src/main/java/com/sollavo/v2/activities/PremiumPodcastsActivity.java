/*
 * Shows a premium podcast collection: a header with title, subtitle and image, a pull-to-refresh
 * list of posts, and a bottom sheet that offers a subscription or a login. Views are bound once in
 * onCreate. The two presenters and the list adapter are created on the first onStart and reused
 * afterwards, but every onStart re-reads the intent extras, re-requests the posts and reconnects
 * billing, and every onStop destroys the content presenter and disconnects billing.
 * PremiumPodcastPresenter reports content through callbacks such as fetchedPremiumPosts and
 * preparedToLoadImage. SubscriptionPresenter reports through callbacks that move the bottom sheet
 * or set isSubscriptionValid, and item taps combine the state of both presenters.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.models.mvp.PremiumPodcastModel;
import com.sollavo.v2.models.mvp.SubscriptionModelV2;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.sollavo.v2.presenters.SubscriptionPresenter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PremiumPodcastsActivity extends TrackableActivity
    implements  GenericListAdapter.GenericListListener,
                PremiumPodcastPresenter.PremiumPodcastListener,
                SubscriptionPresenter.OnSubscriptionEventsListener,
                View.OnClickListener,
                SwipeRefreshLayout.OnRefreshListener {

  /**
   * Prefix for every log message written here, so this screen's entries can be filtered together.
   */
  private static final String TAG = "PREMIUM_ONDEMAND:";

  ProgressBar premiumLoadingIndicator;
  TextView premiumSubtitle;
  TextView premiumTitle;
  SimpleDraweeView premiumImage;
  ImageView exitPodcasts;
  RecyclerView premiumList;
  GenericListAdapter premiumListAdapter;
  PremiumPodcastPresenter premiumPresenter;

  SubscriptionPresenter subscriptionPresenter;

  View topImageShadow;

  BottomSheetBehavior bottomSubscription;
  TextView subscribeToTitle;
  TextView subscribeToDescription;
  TextView subscribeToStationName;
  MaterialButton subscribeButton;
  MaterialButton logInButton;
  SwipeRefreshLayout premiumRefresh;
  ImageView exitSubscription;

  /**
   * Set to true only by onSubscriptionValid and cleared only in initViews, so once set it stays
   * true for the life of this activity instance.
   */
  boolean isSubscriptionValid;
  /**
   * Guards the global layout listener so the "more" check runs on the first layout pass only;
   * nothing shown here resets it.
   */
  boolean isSubtitleRecalculated;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_premium_podcasts);

    // initViews must run first, because the next three calls dereference views it looks up. The
    // layout listener added last reads premiumPresenter, which is only created later, in onStart.
    initViews();
    setupProgress();
    setupCloseButton();
    setListeners();
    setupGlobalLayoutListener();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, not just the first, to redo the work that onStop undid.
    setupViews();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Destroying the presenter here pairs with setupPremiumPresenter, which reconfigures the same
    // instance on the next onStart.
    if (premiumPresenter != null) {
      premiumPresenter.destroy();
    }

    if (subscriptionPresenter != null) {
      subscriptionPresenter.tryToDisconnectFromBillingService(true);
    }
  }

  @Override
  public void onRegistrationActivityCall(Intent registrationIntent) {
    // The result for this request code comes back through onActivityResult, which forwards it to
    // subscriptionPresenter.
    startActivityForResult(registrationIntent, 152);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result is forwarded before super, whatever its request code, including the purchase
    // flow started in billingServiceCreated and the registration flow started above.
    subscriptionPresenter.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void moreClick() {
    // The presenter's current subtitle is handed back to the presenter along with the click.
    premiumPresenter.onMoreButtonClick(this, premiumPresenter.getSubtitle());
  }

  @Override
  public void setPodcastsResult(String result) {

  }

  @Override
  public void onCloseItemSetup(int resId) {
    exitPodcasts.setImageResource(resId);
  }

  @Override
  public void showToast(String msg) {

  }

  @Override
  public void onSubtitleChanged(CharSequence description) {
    premiumSubtitle.setText(description);
    // LinkMovementMethod makes links in the subtitle respond to taps.
    premiumSubtitle.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void onClick(View item) {
    // Only the four views registered in setListeners reach this switch, and any other id is
    // ignored.
    switch (item.getId()) {
      case R.id.exit_premium_podcasts:
        finish();
        break;
      case R.id.subscribeButton:
        Logger.logD(TAG + "Premium podcasts. Subscribe Button Pressed");
        subscriptionPresenter.handleSubscriptionPressed(getPackageName());
        break;
      case R.id.exitSubscription:
        // Collapsing the sheet dismisses the offer but keeps the user on the list, unlike the top
        // exit button, which finishes the activity.
        bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
        break;
      case R.id.logInButton:
        subscriptionPresenter.handleLogInPressed();
        break;
    }
  }

  @Override
  public void onItemClick(Model item, int position) {
    Logger.logD(TAG + "Premium Item Clicked: (model, position)");
  }

  @Override
  public void subscribeLoginCompleted() {
    Logger.logD(TAG + " subscription token sent to server");
    bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
    // Once login or the token upload completes, the offer sheet is hidden and the presenter is
    // asked to handle the selected item with true.
    premiumPresenter.handleSelectedItem(true);
  }

  @Override
  public void onItemClick(Model item, View view, int position) {
    Logger.logD(TAG + "Premium Item Clicked: (model, view, position)");
    // Access is granted if either source agrees. For example, if billing reports no subscription
    // but onSubscriptionValid fired earlier, true is passed. The cast relies on the adapter
    // holding only the PostModels set by fetchedPremiumPosts.
    premiumPresenter.handleItemPressed(subscriptionPresenter.isUserSubscribed()
        || isSubscriptionValid,
        (PostModel) item);
  }

  @Override
  public void onServiceDisconnected() {

  }

  @Override
  public void onServiceNotFound() {
    showToast("Your Device Doesn't Support In-App billing");
  }

  @Override
  public void bindBillingService(Intent intent, ServiceConnection serviceConnection, int flags) {
    bindService(intent, serviceConnection, flags);
  }

  @Override
  public void unbindBillingService(ServiceConnection serviceConnection) {
    unbindService(serviceConnection);
  }

  @Override
  public void billingServiceCreated(IntentSender intentSender) {
    try {
      // The outcome returns through onActivityResult under this request code and goes on to
      // subscriptionPresenter.
      startIntentSenderForResult(intentSender, 111, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Logger.logE(TAG + ":ERROR to startIntentSenderForResult()", e);
    }
  }

  @Override
  public void onSubscriptionProblem() {
    subscriptionPresenter.createErrorDialog();
  }

  @Override
  public void onTokenIsNotValid() {
    // For an invalid token, the description is reloaded and the subscribe button is swapped for
    // the login button, so the user can sign in again before the dialog appears.
    runOnUiThread(() -> {
      premiumPresenter.fetchHTMLDescription();
      subscribeButton.setVisibility(View.GONE);
      logInButton.setVisibility(View.VISIBLE);
      subscriptionPresenter.createTokenInvalidDialog();
    });
  }

  @Override
  public void onSubscriptionFound(String description) {
    Logger.logD(TAG + " Subscription found. No need to open subscription bottom sheet");
    bottomSubscription.setState(BottomSheetBehavior.STATE_COLLAPSED);
  }

  @Override
  public void userNotSubscribed() {
    // Expanding the sheet puts the subscription offer in front of the list.
    bottomSubscription.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  @Override
  public void onSubscriptionNotFound() {
    // No product is available to buy, so the subscribe button is disabled and the reason is shown
    // instead.
    // The store's check may answer on a background thread, so the views change on the main one.
    runOnUiThread(() -> {
      subscribeToDescription.setText(LocaleUtils.getInstance()
          .getString(R.string.subscription_not_available));
      subscribeButton.setEnabled(false);
    });
  }

  @Override
  public void onSubscriptionValid() {
    // This flag is later combined with isUserSubscribed when an item is tapped.
    isSubscriptionValid = true;
  }

  @Override
  public void onSubscriptionNotExists() {
  }

  @Override
  public void fillTheTitles(String title, String description) {
    premiumTitle.setText(title);
    premiumSubtitle.setText(description);
  }

  @Override
  public void failedToFetchPremiumPosts() {
    // Both the first-load spinner and the swipe spinner are stopped, because either one may be
    // active depending on whether the request came from onStart or from a pull-to-refresh.
    premiumLoadingIndicator.setVisibility(View.GONE);
    premiumRefresh.setRefreshing(false);
    showErrorMessage(premiumPresenter.getErrorMessage());
  }

  @Override
  public void fetchedPremiumPosts(ArrayList<PostModel> posts) {
    // The adapter gets its own shallow copy of the list, so the presenter's list and the adapter's
    // list can change independently while sharing the same elements. The raw clone is what allows
    // the cast to ArrayList<Model>.
    premiumListAdapter.setItems((ArrayList<Model>) posts.clone());
    premiumLoadingIndicator.setVisibility(View.GONE);
    premiumRefresh.setRefreshing(false);
  }

  @Override
  public void failedToLoadImage() {
    premiumPresenter.logD("Image is empty. Hide it");
    // Without an image, the toolbar replaces the header image and its shadow. preparedToLoadImage
    // does the reverse, so only one of the two headers is shown at a time.
    premiumImage.setVisibility(View.GONE);
    topImageShadow.setVisibility(View.GONE);
    getToolbar().setVisibility(View.VISIBLE);
  }

  @Override
  public void preparedToLoadImage(DraweeController controller, GenericDraweeHierarchy hierarchy) {
    premiumPresenter.logD("Image is not empty. Try to load Image");
    premiumImage.setVisibility(View.VISIBLE);
    topImageShadow.setVisibility(View.VISIBLE);
    premiumImage.setHierarchy(hierarchy);
    premiumImage.setController(controller);
    getToolbar().setVisibility(View.GONE);
  }

  @Override
  public void gravityChanged(int gravity) {
    premiumTitle.setGravity(gravity);
    premiumSubtitle.setGravity(gravity);
  }

  @Override
  public void htmlDescriptionFetched(Spanned spanned) {
    subscribeToDescription.setText(spanned);
    subscribeToDescription.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void onRefresh() {
    if (premiumPresenter != null) {
      // The refresh spinner is cleared later by fetchedPremiumPosts or failedToFetchPremiumPosts,
      // not here.
      premiumPresenter.requestPremiumShows();
    }
  }

  @Override
  protected boolean isFloatingPage() {
    // Returns false when client features are not loaded yet, or when they hold no premium podcast
    // page.
    if (SollavoDataStore.getInstance().getClientFeatures() != null) {
      PageModel pageModel =
          SollavoDataStore.getInstance().getClientFeatures()
              .getPageModel(PageModel.Type.PODCAST_PREMIUM);
      return pageModel != null && pageModel.isFloatingAd();
    } else {
      return false;
    }
  }

  @Override
  protected RecyclerView getScrollView() {
    return premiumList;
  }

  @Override
  protected void retryMainModelRequest() {
    if (premiumPresenter != null) {
      premiumPresenter.requestPremiumShows();
    }
  }

  @Override
  public void onServiceDied() {

  }

  @Override
  public void checkSubscription() {
    subscriptionPresenter.checkSubscriptionExists();
  }

  @Override
  public void onSubscribePressed() {
    subscriptionPresenter.handleSubscriptionPressed(getPackageName());
  }

  @Override
  public void pageNotValid() {
    finish();
  }

  @Override
  public void openSelectedPost(Bundle bundle) {
    Intent playIntent = new Intent(this, ExpandedPlayerActivity.class);
    playIntent.putExtras(bundle);
    startActivity(playIntent);
    overridePendingTransition(R.anim.push_up, R.anim.hold);
  }

  @Override
  public void onToastShow(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }


  private Map<String, String> convertIntentToMap() {
    Map<String, String> params = new HashMap<>();
    // Keeps only extras with String values, because Bundle.getString returns null for other types.
    // For example, extras {id:"42", count:5} become {id:"42"}.
    if (getIntent().getExtras() != null) {
      for (String key : getIntent().getExtras().keySet()) {
        String value = getIntent().getExtras().getString(key);
        if (value != null) params.put(key, value);
      }
    }
    return params;
  }

  private void createPremiumListAdapter() {
    // The adapter survives stop/start cycles, so the RecyclerView only gets the same instance
    // reattached.
    if (premiumListAdapter == null) {
      Logger.logD(TAG + " Generic List Adapter is null. Create new instance");
      premiumListAdapter = new GenericListAdapter(this, -1, null, PageModel.Type.PODCAST, this);
    }
  }

  private void initViews() {
    Logger.logD(TAG + " Init all views");
    premiumImage = findViewById(R.id.premium_collection_image);
    premiumTitle = findViewById(R.id.premium_collection_title);
    premiumSubtitle = findViewById(R.id.premium_collection_description);
    premiumList = findViewById(R.id.premium_collection_list);
    exitPodcasts = findViewById(R.id.exit_premium_podcasts);
    premiumLoadingIndicator = findViewById(R.id.premiumLoading);

    subscribeToTitle = findViewById(R.id.subscribeToTitle);
    subscribeToDescription = findViewById(R.id.subscriptionDescription);
    subscribeToStationName = findViewById(R.id.subscribeToStationName);
    subscribeButton = findViewById(R.id.subscribeButton);
    logInButton = findViewById(R.id.logInButton);
    exitSubscription = findViewById(R.id.exitSubscription);
    bottomSubscription = BottomSheetBehavior.from(findViewById(R.id.bottomPremiumSubscription));

    topImageShadow = findViewById(R.id.topImageShadow);
    premiumRefresh = findViewById(R.id.premiumCollectionRefresh);

    // Each new activity instance starts unvalidated until onSubscriptionValid says otherwise.
    isSubscriptionValid = false;
  }

  private void setupViews() {
    createPremiumListAdapter();

    Logger.logD(TAG + " Setup RecyclerView");
    LinearLayoutManager mLayoutManager =
        new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    premiumList.setLayoutManager(mLayoutManager);
    premiumList.setAdapter(premiumListAdapter);

    setupPremiumPresenter();
    // The subscription presenter must come second, because its model is built from
    // premiumPresenter.getSkuName().
    setupSubscriptionPresenter();

    //setup sub views texts;
    subscribeToStationName.setText(SollavoDataStore.getInstance().getCurrentStationName());

    setToolbarTitle(premiumPresenter.getToolbarTitle());
    subscribeToTitle.setText(LocaleUtils.getInstance().getString(R.string.premium_subscription_title));
    logInButton.setText(LocaleUtils.getInstance().getString(R.string.registration_login));
    subscribeButton.setText(LocaleUtils.getInstance().getString(R.string.subscribe_button_title));
  }

  private void setListeners() {
    exitPodcasts.setOnClickListener(this);
    subscribeButton.setOnClickListener(this);
    logInButton.setOnClickListener(this);
    exitSubscription.setOnClickListener(this);
    premiumRefresh.setOnRefreshListener(this);
  }

  private void setupGlobalLayoutListener() {
    // Global layout callbacks fire on every layout pass. The flag limits the check to the first
    // pass, when the subtitle has a measured Layout; later text changes from onSubtitleChanged are
    // not rechecked.
    premiumSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      if (!isSubtitleRecalculated) {
        Logger.logD(TAG + " Global Layout Listener triggered");
        premiumPresenter.checkMoreVisibility(premiumSubtitle.getLayout());
        isSubtitleRecalculated = true;
      }
    });
  }

  private void setupPremiumPresenter() {
    // Created once; the calls below the if block still run on every onStart.
    if (premiumPresenter == null) {
      Logger.logD(TAG + " PremiumPodcast Presenter is null. Create new instance");
      premiumPresenter = new PremiumPodcastPresenter(new PremiumPodcastModel(RegistrationManager.getInstance(this)),
          this);
    }
    Logger.logD(TAG + " PremiumPodcastPresenter. setup view");
    // The current intent extras are passed in before the text, image and list requests that
    // follow.
    premiumPresenter.setParams(convertIntentToMap());
    premiumPresenter.fillText();
    premiumPresenter.loadImage(premiumImage.getController());
    premiumPresenter.requestPremiumShows();
    premiumPresenter.setUpGravity();
    premiumPresenter.fetchHTMLDescription();
  }

  private void setupSubscriptionPresenter() {
    if (subscriptionPresenter == null) {
      Logger.logD(TAG + " Subscription Presenter is null. Create new instance");
      SubscriptionModelV2 subscriptionModel =
          new SubscriptionModelV2(this, RegistrationManager.getInstance(this), premiumPresenter.getSkuName(),
              SubscriptionModelEvent.SubscriptionType.PREMIUM_PODCAST);
      subscriptionPresenter = new SubscriptionPresenter(this, subscriptionModel, this);
    }
    Logger.logD(TAG + " Setup Subscription Presenter");
    // Reconnecting on every start pairs with the disconnect in onStop.
    subscriptionPresenter.tryToConnectToBillingService(true);
  }

  private void setupProgress() {
    // Only dark mode tints the spinner; otherwise it keeps the theme's default color.
    if (PreferenceSettings.getInstance().isDarkMode()) {
      int color = ContextCompat.getColor(this, R.color.gray11);
      premiumLoadingIndicator.getIndeterminateDrawable().setTint(color);
    }
  }

  private void setupCloseButton() {
    // Only the bottom sheet's close icon follows the theme here; the top exit icon is set by the
    // presenter through onCloseItemSetup.
    int resId = PreferenceSettings.getInstance().isDarkMode() ? R.drawable.ic_dialog_close_dark
        : R.drawable.ic_dialog_close_light;
    exitSubscription.setImageResource(resId);
  }
}
