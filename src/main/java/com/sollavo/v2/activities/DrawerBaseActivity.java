package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.MenuFragmentDialog;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the station: its menu of the station's pages (through MenuFragmentDialog), the voice
 * button and the voice commands (through SpeechToTextUtil), and the player's actions.
 */
public abstract class DrawerBaseActivity extends PlayerBaseActivity implements SpeechToTextUtil.SpeechRecognitionListener {

    /** The request code SpeechToTextUtil expects for the recogniser's result. */
    private static final int SPEECH_REQUEST_CODE = 100;
    private static final String MENU_TAG = "page_menu";

    protected boolean isOnDemandOnly;
    private boolean drawerLocked;

    protected abstract PageModel.Type getDrawerItemType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        isOnDemandOnly = features != null && features.isOnDemandOnly();
    }

    /**
     * Listens while started: the recogniser's answer comes after onStart and before onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SpeechToTextUtil.getInstance().addSpeechListener(this);
    }

    @Override
    protected void onStop() {
        SpeechToTextUtil.getInstance().removeSpeechListener(this);
        super.onStop();
    }

    @Override
    protected int getNavigationResId() {
        return 0;
    }

    /**
     * The title the intent gives, else the page's title in the client features; "::key" names a
     * string of the app's locale.
     */
    protected String getToolbarTitle() {
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
            PageModel page = features != null ? features.getPageModel(getDrawerItemType(), "null") : null;
            title = page != null ? page.getTitle(this) : "";
        }
        return title.startsWith("::") ? LocaleUtils.getInstance().getString(title) : title;
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)) {
            onNewCurrentShow((ShowModel) model);
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        Logger.logE("DrawerBaseActivity: " + notificationName + " failed", error);
    }

    /** The show on air changed. */
    protected void onNewCurrentShow(ShowModel show) {
        refreshMiniPlayer();
    }

    /** The show last played on demand, or null. */
    protected ShowModel getLatestPlayedShow() {
        PodcastOnlyModel last = PreferenceSettings.getInstance().getLastPlayedShow();
        return last != null ? last.getPlayedShow() : null;
    }

    protected boolean isDownloadEnabled(boolean defaultValue) {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        return features != null ? features.isDownloadsEnabled(defaultValue) : defaultValue;
    }

    /** Opens a show's external page (its "law" stream) in the app's web page. */
    protected void openSCLink(String url) {
        startActivity(WebActivity.getWebActivityIntent(this, url, null, true, false, false));
    }

    protected void onPlayTapped() {
        if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            PlaybackServiceHelper.playLive(this);
        }
    }

    protected void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
    }

    protected void closeExpandedPlayer() {
        finish();
    }

    /** The page menu stays closed from now on. */
    protected void lockDrawer() {
        drawerLocked = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem more = menu.findItem(R.id.moreMenuItem);
        if (more != null) {
            more.setVisible(!drawerLocked && !getMenuPages().isEmpty());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.moreMenuItem) {
            showPageMenu();
            return true;
        }
        if (item.getItemId() == R.id.voice_menu_item) {
            onVoiceButtonPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The station's pages, as the client features list them. */
    protected List<PageModel> getMenuPages() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        PagesModel pages = features != null ? features.getPagesModel() : null;
        return pages != null ? pages.getPages() : new ArrayList<PageModel>();
    }

    /** The bottom sheet that lists the station's pages; a tap opens the page. */
    protected void showPageMenu() {
        final List<PageModel> pages = getMenuPages();
        Menu menu = new PopupMenu(this, getToolbar()).getMenu();
        for (int i = 0; i < pages.size(); i++) {
            menu.add(Menu.NONE, i, i, pages.get(i).getTitle(this));
        }
        MenuFragmentDialog dialog = new MenuFragmentDialog();
        dialog.attachMenu(menu);
        dialog.attachListener(item -> {
            dialog.dismiss();
            PageModel page = pages.get(item.getItemId());
            openPage(page.getType(), page.isItSidePage());
        });
        dialog.show(getSupportFragmentManager(), MENU_TAG);
    }

    /** The prompt of the voice dialog. */
    protected String getTip() {
        return LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live);
    }

    protected void onVoiceButtonPressed() {
        String locale = LocaleUtils.getInstance().getLocale().toLanguageTag();
        startActivityForResult(SpeechToTextUtil.getInstance().getSpeechIntent(locale, getTip()), SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SpeechToTextUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        return true;
    }

    @Override
    public Context getRequiredContext() {
        return this;
    }

    /** The podcast list on show looks for the titles that were said; without one, nothing is. */
    @Override
    public void playShow(ArrayList<String> command) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideosFragment && fragment.isVisible()) {
                ((VideosFragment) fragment).onShowSearch(command);
                return;
            }
        }
        requestNotRecognized();
    }

    @Override
    public void requestNotRecognized() {
        Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    @Override
    public void playNext() {
        PlaybackServiceHelper.nextButtonPressed(this);
    }

    @Override
    public void playPrevious() {
        PlaybackServiceHelper.previousButtonPressed(this);
    }

    @Override
    public void resumePlaying() {
        PlaybackServiceHelper.resume(this);
    }

    @Override
    public void pauseCommand() {
        PlaybackServiceHelper.pause(this);
    }

    /**
     * Opens the page of that type: a tab of the main screen, or the page's own screen. Pages whose
     * screen is not there yet stay closed.
     */
    @Override
    public void openPage(PageModel.Type type, boolean isSide) {
        Intent intent = new Intent(this, TabsBaseActivity.class)
                .putExtra(TabsBaseActivity.PAGE_TO_OPEN, type.getKey())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void closePage() {
        finish();
    }
}
