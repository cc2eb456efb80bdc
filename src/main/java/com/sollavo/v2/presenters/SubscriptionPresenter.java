/*
 * Sits between a subscription model and the host screen. Most public methods forward requests to
 * the SubscriptionModelEvent, and the model's callbacks come back here because the constructor
 * registers this object as the model's listener; they are relayed to OnSubscriptionEventsListener.
 * subscriptionStateChanged turns the two validity flags into a SubscriptionState, saves validity
 * and dialog snooze counters in PreferenceSettings, and clears ads when the user is subscribed.
 * Three alert dialogs share the single `dialog` field: an error dialog and an invalid-token
 * dialog, each gated by snooze data in preferences, and a promotional dialog that a Timer fires
 * after a random delay and that is built on the main thread.
 */
package com.sollavo.v2.presenters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.interfaces.SubscriptionModelEvent;
import com.sollavo.v2.interfaces.SubscriptionModelListener;
import com.bralevio.v2.rc.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SubscriptionPresenter implements SubscriptionModelListener {

	private static final String TAG = "SubscriptionActivity";

	public final static int BILLING_REQUEST_CODE = 111;

	private SubscriptionModelEvent model;
	private OnSubscriptionEventsListener listener;
	/**
	 * Click handler for the promotional dialog; createDialogListener replaces it every time
	 * createDialog builds a new dialog.
	 */
	private DialogInterface.OnClickListener dialogListener;

	private Context context;
	/**
	 * One slot shared by all three dialogs. The error and token dialogs refuse to open while
	 * whatever it holds is showing, and onActivityStopped and abortFiringTheDialog dismiss it.
	 */
	private AlertDialog dialog;
	private TimerTask timerTask;
	/**
	 * A cancelled Timer cannot schedule again, so abortFiringTheDialog nulls this field and the
	 * next request creates a fresh one.
	 */
	private Timer fireDialogTimer;

	/**
	 * Cleared by onActivityStopped and set to true only at construction. While false, no dialog is
	 * scheduled, created or shown.
	 */
	private boolean activityVisible = true;
	/**
	 * Stays null until the model first calls subscriptionStateChanged.
	 */
	private SubscriptionState status;
	private String skuId;

	/**
	 * Mapping from subscriptionStateChanged(validSubscriptionExists, validToken): (true,true)
	 * gives SUBSCRIBED, (true,false) gives TOKEN_INVALID, (false,true) gives ERROR, and
	 * (false,false) gives UNSUBSCRIBED.
	 */
	public enum SubscriptionState {SUBSCRIBED, TOKEN_INVALID, ERROR, UNSUBSCRIBED}

	public SubscriptionPresenter(Context context, SubscriptionModelEvent modelEvent, OnSubscriptionEventsListener listener) {
		this.model = modelEvent;
		this.model.setListener(this);
		this.listener = listener;
		this.context = context;
		this.activityVisible = true;

	}

	public Spanned fetchSubscriptionDescription() {
		return model.fetchSubscriptionDescription();
	}

	public SubscriptionState getStatus() {
		return status;
	}

	public boolean isSubscriptionAvailable() {
		return model.isSubscriptionExists();
	}

	public void putSKUId(String id) {
		skuId = id;
		model.setSKU(id);
	}

	public boolean isUserSubscribed() {
		return model.isSubscribed();
	}

	public void restoreSubscription() {
		model.restoreSubscription();
	}

	public void handleSubscriptionPressed(String currentLocale) {
		model.subscribePressed(currentLocale);
	}

	public void handleLogInPressed() {
		model.logInPressed();
	}

	public void startBuillingRequest(String locale) {
		model.makeBillingRequest(locale);
	}

	/**
	 * Runs model.checkSubscription on a new background-priority thread. Anything that method calls
	 * back synchronously, such as subscriptionStateChanged, runs on that worker thread as well.
	 */
	public void checkSubscriptionExists() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				model.checkSubscription();
			}
		});
		thread.start();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		model.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onServiceNotFound() {
		listener.onServiceNotFound();
	}

	@Override
	public void onServiceDied() {
		listener.onServiceDied();
	}

	@Override
	public void onSubscriptionNotFound() {
		// Notifies the host first, then marks the stored subscription as invalid.
		listener.onSubscriptionNotFound();
		PreferenceSettings.getInstance().setSubscriptionValid(false);
	}

	@Override
	public void onSubscriptionFound(String purc) {
		listener.onSubscriptionFound(purc);
	}

	@Override
	public void subscribeLoginCompleted() {
		listener.subscribeLoginCompleted();
	}

	@Override
	public void onToastShow(String toast_text) {
		listener.onToastShow(toast_text);
	}

	@Override
	public void onServiceDisconnected() {
		listener.onServiceDisconnected();
	}

	@Override
	public void billingServiceCreated(IntentSender sender) {
		listener.billingServiceCreated(sender);
	}

	@Override
	public void onRegistrationActivityCall(Intent intent) {
		listener.onRegistrationActivityCall(intent);
	}

	@Override
	public void subscriptionStateChanged(boolean validSubscriptionExists, boolean validToken) {

		// The combined flag is saved before any listener callback, so handlers that read
		// PreferenceSettings see the new value.
		PreferenceSettings.getInstance().setSubscriptionValid(validSubscriptionExists && validToken);

		if (validSubscriptionExists && validToken) {
			status = SubscriptionState.SUBSCRIBED;
			Logger.logD(TAG + "Subscription is valid. Clear ad");

			listener.onSubscriptionValid();
			// Resetting the snooze times to 0 makes the next strict now > stored check pass.
			// Resetting attempts to 0 lifts the three-attempt cap on the error dialog.
			PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
			PreferenceSettings.getInstance().setErrorDialogAttempts(0);
			PreferenceSettings.getInstance().setErrorDialogTime(0);
			// Clears the ad feature from the cached client features when they and their ad model
			// exist, then clears AdsManager.
			ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
			if (clientFeaturesModel != null) {
				AdsModel adsModel = clientFeaturesModel.getFeatureAds();
				if (adsModel != null) {
					adsModel.clearAd();
				}
			}
			AdsManager.getInstance(context).clear();
		} else if (validSubscriptionExists) {
			status = SubscriptionState.TOKEN_INVALID;
			Logger.logD(TAG + "Subscription exist, but token has been lost for some reason");
			// The TOKEN_INVALID and ERROR branches only notify the host and leave the stored
			// snooze data untouched, so earlier snoozes keep gating the dialogs.
			listener.onTokenIsNotValid();
		} else if (validToken) {
			status = SubscriptionState.ERROR;
			Logger.logD(TAG + "Subscription ERROR. Token exists, but no valid subscriptions found");

			listener.onSubscriptionProblem();
		} else {
			status = SubscriptionState.UNSUBSCRIBED;

			Logger.logD(TAG + "Subscription doesn't exist");
			PreferenceSettings.getInstance().setInvalidTokenDialogTime(0);
			PreferenceSettings.getInstance().setErrorDialogAttempts(0);
			PreferenceSettings.getInstance().setErrorDialogTime(0);
			listener.onSubscriptionNotExists();
			// Only the unsubscribed case schedules the promotional dialog.
			requestToShowDialogIfNeeded();
		}
	}

	@Override
	public void onActivityStopped() {
		removeDialogIfExists();
		activityVisible = false;
	}

	/**
	 * On an application restart nothing is unbound, which matches tryToConnectToBillingService
	 * skipping the bind in that case.
	 */
	public void tryToDisconnectFromBillingService(boolean applicationRestart) {
		if (!applicationRestart) {
			listener.unbindBillingService(model.getConnectionService());
		}
	}

	/**
	 * If the vending app is missing, the host is told the service was not found whatever
	 * applicationRestart is. If the app is installed and this is a restart, nothing happens.
	 */
	public void tryToConnectToBillingService(boolean applicationRestart) {
		if (model.isVendingAppInstalled()) {
			if (!applicationRestart) {
				// Builds an explicit intent for the model's billing action, limited to its billing
				// package, and asks the host to bind with BIND_AUTO_CREATE.
				Intent serviceIntent = new Intent(model.getBillingAction());
				serviceIntent.setPackage(model.getBillingPackage());
				listener.bindBillingService(serviceIntent, model.getConnectionService(), Context.BIND_AUTO_CREATE);
			}
		} else {
			listener.onServiceNotFound();
		}
	}

	public void createErrorDialog() {
		// Short-circuit order matters: canShowErrorDialog writes the subscription token as a side
		// effect, and it is only evaluated when the app is in the foreground.
		if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowErrorDialog() || !activityVisible) {
			Logger.logD(TAG + ": Cannot create Error dialog.");
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			Logger.logD(TAG + "SUBSCRIPTION ERROR Dialog is already visible to user. No need to show new one");
			return;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive asks the host to re-check. Neutral ("never") sets attempts to 5, and
				// the snooze below raises it to 6, so the dialog stays blocked until a SUBSCRIBED
				// or UNSUBSCRIBED state resets the counter.
				if (Dialog.BUTTON_POSITIVE == which) {
					if (SubscriptionPresenter.this.listener != null) {
						SubscriptionPresenter.this.listener.checkSubscription();
					}
				} else if (Dialog.BUTTON_NEUTRAL == which) {
					PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
					PreferenceSettings.getInstance().setErrorDialogAttempts(5);
				}
				// Every button, negative included, snoozes for five days and adds one attempt.
				// Starting from 0 attempts, the dialog can therefore appear at most three times:
				// at counts 0, 1 and 2.
				snoozeSubsErrorTime();
				// Dismisses through the field rather than the callback parameter, so it closes
				// whatever dialog the shared field holds at click time.
				SubscriptionPresenter.this.dialog.dismiss();
			}
		};
		String title = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_title);
		String message = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_message);
		String yes = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
		String no = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
		String neverAsk = LocaleUtils.getInstance().getString(R.string.subscription_error_dialog_never_button);
		dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme).setTitle(title).setMessage(message)
				.setPositiveButton(yes, listener)
				.setNeutralButton(neverAsk, listener)
				.setNegativeButton(no, listener).setCancelable(false)
				.setOnCancelListener(DialogInterface::dismiss)
				.show();
	}

	public void createTokenInvalidDialog() {
		if (!GcmRegisterUtils.checkAppInForeground(context) || !canShowTokenDialog() || !activityVisible) {
			Logger.logD(TAG + ": Cannot create Invalid token dialog.");
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			Logger.logD(TAG + "SUBSCRIPTION INVALID TOKEN Dialog is already visible to user. No need to show new one");
			return;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Dialog.BUTTON_POSITIVE == which && SubscriptionPresenter.this.listener != null) {
					SubscriptionPresenter.this.listener.onSubscribePressed();
				}
				// Any button snoozes the token dialog for one day.
				snoozeTokenTime();
				dialog.dismiss();
			}
		};
		String title = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_title);
		String message = LocaleUtils.getInstance().getString(R.string.subscription_token_invalid_dialog_message);
		String yes = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
		String no = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
		dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme).setTitle(title).setMessage(message)
				.setPositiveButton(yes, listener).setNegativeButton(no, listener).setCancelable(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Cancels any pending promotional dialog and dismisses the current one, then lets the model
	 * reschedule with the given timeout.
	 */
	public void rescheduleDialog(int timeout) {
		abortFiringTheDialog();
		model.reScheduleDialog(timeout);
	}

	public void requestToShowDialogIfNeeded() {
		if (!activityVisible) {
			return;
		}
		abortFiringTheDialog();
		if (fireDialogTimer == null) {
			fireDialogTimer = new Timer();
		}
		// The TimerTask runs on the Timer's own thread, so it only checks foreground state and the
		// model's permission there. Building and showing the dialog is posted to the main looper.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (!GcmRegisterUtils.checkAppInForeground(context)) {
					return;
				}
				if (!canBeShown()) {
					return;
				}
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(() -> {
					// Foreground is checked again because the app may have left the foreground
					// between the post and its execution. createDialog only builds the dialog, and
					// it is shown here only while the activity is visible.
					if (GcmRegisterUtils.checkAppInForeground(context)) {
						createDialog(context);
						if (dialog != null) {
							if (activityVisible) {
								dialog.show();
							}
						}
					}
				});
			}
		};

		// The delay comes from generateRandomTime; for example, an offset of 12000 gives a first
		// run after 27000 ms.
		fireDialogTimer.schedule(timerTask, generateRandomTime());

	}

	public boolean canBeShown() {
		return model.canShowSubscriptionDialog();
	}

	/**
	 * Replaces the view's text with the model's translation. For login strings, String.format
	 * fills the placeholder with an empty string, so "Log in %s" becomes "Log in ".
	 */
	public void getTranslation(TextView textView, boolean loginString) {
		String text = textView.getText().toString();
		text = model.translateString(text);
		if (loginString) {
			text = String.format(text, "");
		}
		textView.setText(text);
	}

	private void removeDialogIfExists() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Implemented by the host screen. Service binding is delegated to it as well, because this
	 * class only prepares the intent and the connection.
	 */
	public interface OnSubscriptionEventsListener {

		void onServiceNotFound();

		void onServiceDisconnected();

		void onServiceDied();

		void onSubscribePressed();

		void subscribeLoginCompleted();

		void onSubscriptionNotExists();

		void onSubscriptionNotFound();

		void onSubscriptionValid();

		void onSubscriptionProblem();

		void onSubscriptionFound(String purchaseToken);

		void onTokenIsNotValid();

		void bindBillingService(Intent billingService, ServiceConnection connection, int flag);

		void unbindBillingService(ServiceConnection connection);

		void onToastShow(String text);

		void onRegistrationActivityCall(Intent intent);

		void checkSubscription();

		void billingServiceCreated(IntentSender sender);
	}

	private void createDialogListener() {
		dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive triggers onSubscribePressed. Any button then has the model reschedule
				// the dialog before it closes.
				if (Dialog.BUTTON_POSITIVE == which && listener != null) {
					listener.onSubscribePressed();
				}

				model.reScheduleDialog();
				dialog.dismiss();
			}
		};
	}

	private void createDialog(Context context) {
		if (activityVisible) {
			createDialogListener();
			// Uses create() rather than show(): the posted runnable in requestToShowDialogIfNeeded
			// decides whether to display it. Cancelling also reschedules.
			dialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
					.setTitle(model.getDialogTitle())
					.setMessage(model.getMessage())
					.setPositiveButton(model.getPositiveButtonTitle(), dialogListener)
					.setNegativeButton(model.getNegativeButtonTitle(), dialogListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							model.reScheduleDialog();
							dialog.dismiss();
						}
					})
					.create();
		} else {
			Logger.logD("SubscriptionActivity: Activity is not visible. Avoid crating dialog");
		}

	}

	private int generateRandomTime() {

		/** return random time in range [15 ... 60) seconds */
		Random random = new Random();
		// nextInt(45000) returns 0 to 44999, so the result ranges from 15000 to 59999 ms.
		int offset = random.nextInt(45000);
		int result = 15000 + offset;
		return result;
	}

	public void abortFiringTheDialog() {
		removeDialogIfExists();
		if (fireDialogTimer != null) {
			fireDialogTimer.cancel();
			// Purges cancelled tasks from the queue before the timer is dropped.
			fireDialogTimer.purge();
			fireDialogTimer = null;
		}
	}

	private void snoozeSubsErrorTime() {
		// Five days, that is 432,000,000 ms. A press at time T allows the error dialog again only
		// after T plus that amount.
		long dayInMillis = TimeUnit.DAYS.toMillis(5);
		PreferenceSettings.getInstance().setErrorDialogTime(System.currentTimeMillis() + dayInMillis);
		int attempts = PreferenceSettings.getInstance().getErrorDialogAttempts();
		PreferenceSettings.getInstance().setErrorDialogAttempts(attempts + 1);
	}

	private void snoozeTokenTime() {
		// One day is 86,400,000 ms added to the current time.
		long dayInMillis = TimeUnit.DAYS.toMillis(1);
		PreferenceSettings.getInstance().setInvalidTokenDialogTime(System.currentTimeMillis() + dayInMillis);
	}

	private boolean canShowTokenDialog() {
		long invalidTimeSnooze = PreferenceSettings.getInstance().getInvalidTokenDialogTime();
		long currentTime = System.currentTimeMillis();
		// The comparison is strict, so a stored value equal to the current millisecond still
		// blocks the dialog, while a stored 0 lets it through.
		return currentTime > invalidTimeSnooze;

	}

	private boolean canShowErrorDialog() {
		long errorTimeSnooze = PreferenceSettings.getInstance().getErrorDialogTime();
		long currentTime = System.currentTimeMillis();
		int errorAttempts = PreferenceSettings.getInstance().getErrorDialogAttempts();
		// Once three or more attempts are recorded, the stored token is overwritten on every
		// check, and the method returns false whatever the snooze time is.
		if (errorAttempts >= 3) {
			PreferenceSettings.getInstance().setSubsToken("You are not subscribed yet");
		}
		return currentTime > errorTimeSnooze && errorAttempts < 3;

	}


}
