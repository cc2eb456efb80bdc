/*
 * Works out which show a skip-next or skip-previous should switch to, using the list chosen by the
 * saved SwitchType: sorted shows, podcast posts, or liked favorites. The current show is found in
 * that list by matching stream URLs, and the one beside it is taken. On skip-previous more than
 * 10000 position units in, it asks the listener to seek to 0 instead. The result is then null and
 * onShowChanged is not called. The listener supplies sources and position and receives the chosen
 * show, the seek, or the player state to restore when nothing was found.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowSwitcherAsync extends AsyncTask<Void, Void, ShowModel> {
    private final String TAG = getClass().getSimpleName();

    RegistrationManager manager;
    String action;
    PlayerWrapper.State newState;
    OnShowChangedListener listener;
    /**
     * Set in doInBackground and read in onPostExecute to suppress onShowChanged for a restart.
     */
    private boolean shouldPlayFromStart;

    public ShowSwitcherAsync(RegistrationManager manager, String action, PlayerWrapper.State state, OnShowChangedListener listener) {
        this.action = action;
        this.newState = state;
        this.listener = listener;
        this.manager = manager;
    }

    /*
     * Picks the show to switch to, or restarts the current one when going back past 10 seconds in
     */
    private ShowModel getNextPlayModel() {

        String sourceIds = listener.onGetSources();
        // For example a position of 12000 on skip-previous restarts the current show, while 8000
        // moves to the previous one.
        shouldPlayFromStart = action.equals(PlaybackService.ACTION_SKIP_TO_PREVIOUS)
                && listener.onGetPosition() > 10000;

        SwitchType switchOption = PreferenceSettings.getInstance().getSwitchType();
        ShowModel nextModel = null;
        switch (switchOption) {
            case SHOWS:
                Logger.logE(TAG + "Try to get show from type SHOW");
                nextModel = getNextPlayShow(sourceIds, shouldPlayFromStart);
                break;
            case PODCASTS:
                Logger.logE(TAG + "Try to get show from type PODCASTS");
                nextModel = getNextPlayPost(sourceIds, shouldPlayFromStart);
                break;
            case FAVORITES:
                Logger.logE(TAG + "Try to get show from type FAVORITES");
                nextModel = getNextPlayFavorites(shouldPlayFromStart);
                break;
        }

        // Covers a restart too, since both list lookups return null on that path, so the listener
        // is always told the state to keep.
        if (nextModel == null) {
            Logger.logE(TAG + "Could not get show from type " + typeToString(switchOption));
            listener.onMediaSessionStateChanges(newState);
        }

        return nextModel;
    }

    private boolean isSubscribed() {
        String tokenText = PreferenceSettings.getInstance().getSubsToken();
        // Any saved token counts as a subscription unless it is empty or begins with the
        // not-subscribed message.
        return !TextUtils.isEmpty(tokenText)
                && !tokenText.startsWith("You are not subscribed yet");
    }

    private boolean isRegistered() {
        PageFeatureModel features = SollavoDataStore.getInstance().getClientFeatures();
        boolean isPersonalizedMode = features != null && features.isPersonalizedMode();
        // Registration is required only when the client features enable personalized mode.
        return !isPersonalizedMode || manager.isRegistered();
    }

    private boolean canListenPremium() {
        return isSubscribed() && isRegistered();
    }

    /**
     * Premium status is not checked here. If the current show is not in the list, the index stays
     * -1, so next picks the first show and previous returns null. At the ends of the list the
     * current show itself is returned. With [A, B, C] and C playing, next returns C, and with B
     * playing, previous returns A.
     */
    private ShowModel getShow(ArrayList<ShowModel> shows, boolean shouldPlayFromStart) {
        ShowModel nextModel = null;
        if (shows == null || shows.isEmpty()) return nextModel;

        ShowModel showToDetect = PlaybackDataStore.getInstance().getPlayedShow();

        if (!shouldPlayFromStart) {

            int index = -1;
            for (int i = 0; i < shows.size(); i++) {
                ShowModel show = shows.get(i);
                if (show != null && showToDetect != null
                        && show.getStreamUrl() != null
                        && showToDetect.getStreamUrl() != null
                        && show.getStreamUrl().equals(showToDetect.getStreamUrl())) {

                    index = i;
                    nextModel = show;
                    break;
                }
            }

            if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                index++;
                if (index >= shows.size()) return nextModel;

                nextModel = shows.get(index);
                Logger.logE("INFOLOG: Selected next show from listen again " + nextModel.getName());

            } else {
                index--;
                if (index < 0) return nextModel;

                nextModel = shows.get(index);
            }

        } else {
            listener.onPositionSet(0);
        }

        return nextModel;
    }

    private ShowModel getNextPlayFavorites(boolean shouldPlayFromStart) {
        ArrayList<ShowModel> models = FavoritesManager.getInstance().getLikedShows();
        return getShow(models, shouldPlayFromStart);
    }

    private ShowModel getNextPlayShow(String sourceIds, boolean shouldPlayFromStart) {
        // The list is copied so that sorting and reversing leave the data store's shows model in
        // its own order.
        ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, sourceIds);
        if (showsModel != null) {
            ArrayList<ShowModel> models = new ArrayList<>(showsModel.getAllShows());

            sortList(models);
            if (SollavoDataStore.getInstance().getClientFeatures() != null
                    && SollavoDataStore.getInstance().getClientFeatures().isReversed()) {
                Collections.reverse(models);
            }

            return getShow(models, shouldPlayFromStart);
        }
        return null;
    }

    private ShowModel getNextPlayPost(String sourceIds, boolean shouldPlayFromStart) {
        // Get list from posts

        PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, sourceIds, false);
        ShowModel nextModel = null;

        if (postsModel != null) {
            ArrayList<PostModel> podcasts = postsModel.getPosts();
            int index = -1;
            ShowModel showToDetect = PlaybackDataStore.getInstance().getPlayedShow();

            // Steps in the skip direction from the current post, passing over posts with no show
            // and premium shows the user cannot play. The first playable one is saved to the
            // recent list.
            if (!shouldPlayFromStart) {
                for (int i = 0; i < podcasts.size(); i++) {
                    ShowModel show = podcasts.get(i).getShow();

                    if (show != null
                            && showToDetect != null
                            && show.getStreamUrl() != null
                            && showToDetect.getStreamUrl() != null
                            && show.getStreamUrl().equals(showToDetect.getStreamUrl())) {

                        index = i;
                        break;
                    }
                }

                while (true) {
                    if (action.equals(PlaybackService.ACTION_SKIP_TO_NEXT)) {
                        index++;
                        if (index >= podcasts.size()) break;

                        PostModel post = podcasts.get(index);
                        nextModel = post.getShow();
                        // A post with no show has nothing to play and is stepped over.
                        if (nextModel == null) continue;

                        if (!nextModel.isPremium() || canListenPremium()) {
                            Logger.logE("SHOWSWITCHER: Selected next show from on demand " + nextModel.getName());
                            PreferenceSettings.getInstance().writePostToRecentList(post);
                            break;
                        } else {
                            Logger.logE("SHOWSWITCHER: Next selected show is premium. Check next");
                        }

                    } else {
                        index--;
                        if (index < 0) break;

                        PostModel post = podcasts.get(index);
                        nextModel = post.getShow();
                        // A post with no show has nothing to play and is stepped over.
                        if (nextModel == null) continue;

                        if (!nextModel.isPremium() || canListenPremium()) {
                            Logger.logE("SHOWSWITCHER: Selected previous show from on demand " + nextModel.getName());
                            PreferenceSettings.getInstance().writePostToRecentList(post);
                            break;

                        } else {
                            Logger.logE("SHOWSWITCHER: Previous selected show is premium. Check previous");
                        }
                    }
                }
            } else {
                listener.onPositionSet(0);
            }
        }

        return nextModel;
    }


    /**
     * Sorts by start time, earliest first, with null start times before all others. If a time
     * cannot be parsed, the raw strings are compared instead.
     */
    private void sortList(final List<ShowModel> shows) {
        if (shows == null || shows.isEmpty()) {
            Logger.logD(TAG + "sortList(). List is empty. Cannot continue");
            return;
        }

        Logger.logD(TAG + "sortList(). Start sorting the list");
        Collections.sort(shows, (o1, o2) -> {

            String date1 = o1.getStartTime();
            String date2 = o2.getStartTime();

            if (date1 == null && date2 == null) {
                return 0;

            } else if (date1 == null) {
                return -1;

            } else if (date2 == null) {
                return 1;
            }

            try {
                return DateHelper.Iso8601.getCalendar(date1).compareTo(DateHelper.Iso8601.getCalendar(date2));

            } catch (Exception e) {
                Logger.logE(TAG + ": comparator failed");
                return date1.compareTo(date2);
            }
        });
    }

    @Override
    protected ShowModel doInBackground(Void... voids) {
        return getNextPlayModel();
    }

    @Override
    protected void onPostExecute(ShowModel showModel) {
        super.onPostExecute(showModel);
        // A restart has already been handled through onPositionSet, so only a real switch is
        // reported.
        if(!shouldPlayFromStart){
            listener.onShowChanged(showModel);
        }
    }

    private String typeToString(SwitchType switchType) {
        // Any constant not listed here is logged as "UNKNOWN".
        String result = "UNKNOWN";

        switch (switchType) {
            case SHOWS:
                result = "SHOWS";
                break;
            case PODCASTS:
                result = "PODCASTS";
                break;
            case FAVORITES:
                result = "FAVORITES";
                break;
        }
        return result;
    }

    public interface OnShowChangedListener {
        String onGetSources();
        int onGetPosition();
        void onPositionSet(int newPosition);
        void onMediaSessionStateChanges(PlayerWrapper.State state);
        void onShowChanged(ShowModel model);
    }

    public enum SwitchType {
        SHOWS(0),
        PODCASTS(1),
        FAVORITES(2);

        /**
         * Integer form of each type; fromKey maps it back and returns SHOWS for any key that
         * matches none.
         */
        int key;

        SwitchType(int key) {
            this.key = key;
        }

        public static SwitchType fromKey(int key) {
            for (SwitchType switchType : values()) {
                if (switchType.key == key) {
                    return switchType;
                }
            }

            return SHOWS;
        }

        public int getKey() {
            return key;
        }
    }
}
