/*
 * Robolectric tests of the full player screen. A setup step loads the client features, the current
 * show and the podcast posts. A helper opens the screen with the same extras a podcast list would
 * pass, and further helpers press buttons, move the seek bar and answer speech requests. Playback
 * is checked through PlaybackServiceHelper's state and position, and the playing show is read from
 * PlaybackDataStore, while ServiceHost runs PlaybackService. Next and previous move through the
 * post list, or through the liked shows when a switch type is given. Voice phrases are answered as
 * results of the recogniser request the screen started.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.audiomonster.AudioMonster;
import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.testing.FreshProcess;
import com.sollavo.testing.ServiceHost;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The full player of a show: its controls, live shows, favourites and voice commands. */
@RunWith(RobolectricTestRunner.class)
public class ExpandedPlayerActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * The application context, used to build explicit intents for the screens under test.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Hosts the playback service; its await is used wherever the service must act before a check.
     */
    private final ServiceHost<PlaybackService> host = new ServiceHost<>(PlaybackService.class);
    /**
     * The podcast posts in list order. The tests use indexes 0 to 2, so the list needs at least
     * three posts.
     */
    private List<PostModel> posts;

    /**
     * Fetches the features, then waits for the current show and the podcast posts. The favourites
     * test calls this again after FreshProcess.start, so it reassigns posts each time it runs.
     */
    @Before
    public void loadPodcasts() throws Exception {
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.getClientFeatures(true);
        StationServerRule.await(() -> store.getClientFeatures() != null && store.getCurrentShow() != null
                && store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false) != null);
        posts = store.getPosts(PostsModel.Type.PODCASTS, "podcasts", false).getPosts();
    }

    @After
    public void stopService() {
        host.destroy();
    }

    /** The player as a podcast list opens it for the post. */
    private ActivityController<ExpandedPlayerActivity> open(PostModel post, boolean autoplay, Integer switchType) {
        // The extras copy what a podcast list passes: the post's show, whether it plays
        // continuously, the source name "podcasts", and the post's date formatted by DateHelper.
        Intent intent = new Intent(context, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, post.getShow())
                .putExtra("continuousPlay", post.isContinuousPlay())
                .putExtra("source", "podcasts")
                .putExtra(ExpandedPlayerActivity.ADD_DATE_KEY, DateHelper.getPlayerTime(post.getCalendar()));
        // When the argument is null, the switch type is left out and next and previous follow the
        // post list. The favourites test passes the FAVORITES key so they move through the liked
        // shows instead.
        if (switchType != null) {
            intent.putExtra(ExpandedPlayerActivity.BY_SHOWS_KEY, switchType);
        }
        return Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
    }

    /**
     * Both conditions are needed. After a skip, the state alone would already be PLAYING while the
     * previous show is still playing.
     */
    private void awaitPlaying(ShowModel show) throws InterruptedException {
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING
                && show.equals(PlaybackDataStore.getInstance().getPlayedShow()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void release(View button) {
        // Forward and rewind are driven by raw touch events rather than clicks. This sends a press
        // at time 0 and a lift at 10 ms, both at point (1, 1).
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The recogniser's answer, as Android gives it: to the screen it covered, before that resumes. */
    private static void say(ActivityController<? extends Activity> screen, String... phrases) {
        Activity activity = screen.get();
        // Takes the request the screen started for a result and checks that it is a speech request
        // before answering it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // The screen is paused before the result arrives and resumed after it, in the order a real
        // return from the recogniser follows.
        screen.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases))));
        screen.resume();
    }

    @Test
    public void aDragBackOnTheSeekBarStaysBeforeTheStoredPosition() throws Exception {
        PostModel post = posts.get(0);
        ExpandedPlayerActivity player = open(post, true, null).get();
        awaitPlaying(post.getShow());
        release(player.findViewById(R.id.expanded_forward));
        // One forward press from the start must reach at least 15 s.
        host.await(() -> PlaybackServiceHelper.getPosition() >= 15_000);
        // leaving the episode stores where it was, and coming back resumes there
        player.findViewById(R.id.expanded_next).performClick();
        awaitPlaying(posts.get(1).getShow());
        player.findViewById(R.id.expanded_previous).performClick();
        awaitPlaying(post.getShow());
        host.await(() -> PlaybackServiceHelper.getPosition() >= 15_000);

        SeekBar seek = player.findViewById(R.id.expanded_seek_bar);
        // The true flag marks the change as coming from the user, as a drag does.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2_000, true);
        // The seek to 2 s keeps playing, so the test waits past 3 s; a position still under 10 s
        // shows the seek was not replaced by the stored 15 s.
        host.await(() -> PlaybackServiceHelper.getPosition() >= 3_000);
        assertTrue(PlaybackServiceHelper.getPosition() < 10_000);
    }

    @Test
    public void aDragInSeveralMovesLandsWhereItWasLetGo() throws Exception {
        PostModel post = posts.get(0);
        ExpandedPlayerActivity player = open(post, true, null).get();
        awaitPlaying(post.getShow());
        SeekBar seek = player.findViewById(R.id.expanded_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        // A first seek to 14 s gives the backward drag a known starting point.
        listener.onProgressChanged(seek, 14_000, true);
        host.await(() -> PlaybackServiceHelper.getPosition() >= 14_000);

        // a finger's drag sends a change for each move, all before the player is ready again
        for (int second = 13; second >= 3; second--) {
            listener.onProgressChanged(seek, second * 1_000, true);
        }
        host.await(() -> PlaybackServiceHelper.getPosition() >= 3_000);
        // A position under 6 s shows that the final 3 s target won, not an earlier step such as 13
        // s.
        assertTrue(PlaybackServiceHelper.getPosition() < 6_000);
    }

    @Test
    public void episodeFromAListPlaysAndItsControlsWork() throws Exception {
        PostModel post = posts.get(0);
        ActivityController<ExpandedPlayerActivity> controller = open(post, true, null);
        ExpandedPlayerActivity player = controller.get();
        awaitPlaying(post.getShow());
        assertEquals(post.getShow().getName(), text(player, R.id.hero_title));
        // The times label shows the same formatted date that was passed in the intent.
        assertEquals(DateHelper.getPlayerTime(post.getCalendar()), text(player, R.id.expanded_show_times));
        // The live label is INVISIBLE rather than GONE for a podcast episode.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.expanded_live_label).getVisibility());

        SeekBar seek = player.findViewById(R.id.expanded_seek_bar);
        // The maximum is the episode length in milliseconds once it is known. At least 39 s leaves
        // room for a seek to 10 s plus a forward press.
        host.await(() -> seek.getMax() >= 39_000);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 10_000, true);
        host.await(() -> PlaybackServiceHelper.getPosition() >= 10_000);
        release(player.findViewById(R.id.expanded_forward));
        // A forward press moves at least 15 s ahead: from 10_000 ms the position must reach 25_000
        // ms or more.
        host.await(() -> PlaybackServiceHelper.getPosition() >= 25_000);
        release(player.findViewById(R.id.expanded_rewind));
        // A rewind press from 25 s or more must take the position below 20 s.
        host.await(() -> PlaybackServiceHelper.getPosition() < 20_000);

        player.findViewById(R.id.expanded_speed).performClick();
        // One tap changes the speed from 1x to 1.25x. The label writes it as 1.25x, while the
        // latest data logged through AudioMonster writes it as x1.25.
        assertEquals("1.25x", text(player, R.id.expanded_speed));
        assertEquals("x1.25", AudioMonster.getInstance().getLatestData().get("PLAYER_SPEED"));

        awaitPlaying(post.getShow());
        // The same button pauses and then resumes; each press is followed by a wait for the
        // matching state.
        player.findViewById(R.id.expanded_play_pause).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        player.findViewById(R.id.expanded_play_pause).performClick();
        awaitPlaying(post.getShow());

        // a continuous post moves through the posts of its list
        player.findViewById(R.id.expanded_next).performClick();
        awaitPlaying(posts.get(1).getShow());
        // The title updates separately from playback, so it is awaited on its own.
        host.await(() -> posts.get(1).getShow().getName().equals(text(player, R.id.hero_title)));
        player.findViewById(R.id.expanded_previous).performClick();
        awaitPlaying(post.getShow());

        // leaving keeps what plays
        player.findViewById(R.id.expanded_close).performClick();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // An await on a condition that is already true gives the host one call before the state is
        // read, after the lifecycle has been run down.
        host.await(() -> true);
        assertEquals(PlaybackService.PlaybackState.PLAYING, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void liveShowShowsLiveAndLeavingWithNothingPlayingStopsTheService() throws Exception {
        // Built without extras, so the screen takes the live station.
        ActivityController<ExpandedPlayerActivity> controller = Robolectric.buildActivity(ExpandedPlayerActivity.class).setup();
        ExpandedPlayerActivity player = controller.get();
        // the hero shows the show on air, and the song on air once it is known
        StationServerRule.await(() -> SollavoDataStore.getInstance().getPlayingSongs() != null);
        // The hero title may be either the show name or the song title. Both are joined with a
        // pipe and split again so the title can be checked against either one.
        String onAir = SollavoDataStore.getInstance().getCurrentShow().getName() + "|"
                + SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong().getTitle();
        assertTrue(Arrays.asList(onAir.split("\\|")).contains(text(player, R.id.hero_title)));
        assertEquals(View.VISIBLE, player.findViewById(R.id.expanded_live_label).getVisibility());
        // Live playback has no seek bar, so its container is GONE.
        assertEquals(View.GONE, player.findViewById(R.id.expanded_seek_container).getVisibility());

        player.findViewById(R.id.expanded_play_pause).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);
        player.findViewById(R.id.expanded_play_pause).performClick();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);

        // Back while paused, followed by pause, must return the service to INITIAL. This differs
        // from the close test, where leaving while playing keeps playback going.
        player.onBackPressed();
        controller.pause();
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL);
    }

    @Test
    public void likedShowsAreKeptAndNextMovesThroughThem() throws Exception {
        // Opened without autoplay, only to reach the like button for post 2.
        ExpandedPlayerActivity player = open(posts.get(2), false, null).get();
        ViewGroup like = player.findViewById(R.id.hero_like_view);
        like.getChildAt(0).performClick();
        assertTrue(FavoritesManager.getInstance().isLiked(posts.get(2).getShow()));
        // Post 0 is liked through the manager directly, after post 2, so the expected order is
        // post 2 and then post 0.
        FavoritesManager.getInstance().like(posts.get(0).getShow());

        // The liked list is checked after FreshProcess.start and a fresh load of the posts, so it
        // must survive that restart in the order the shows were liked.
        FreshProcess.start();
        loadPodcasts();
        assertEquals(Arrays.asList(posts.get(2).getShow(), posts.get(0).getShow()), FavoritesManager.getInstance().getLikedShows());

        // With the FAVORITES switch type, next from post 2 must go to post 0, the next liked show,
        // and previous must come back to post 2.
        ExpandedPlayerActivity favourites = open(posts.get(2), true, ShowSwitcherAsync.SwitchType.FAVORITES.getKey()).get();
        awaitPlaying(posts.get(2).getShow());
        favourites.findViewById(R.id.expanded_next).performClick();
        awaitPlaying(posts.get(0).getShow());
        favourites.findViewById(R.id.expanded_previous).performClick();
        awaitPlaying(posts.get(2).getShow());
    }

    @Test
    public void voiceCommandsDoTheirActions() throws Exception {
        PostModel post = posts.get(0);
        ActivityController<ExpandedPlayerActivity> screen = open(post, true, null);
        ExpandedPlayerActivity player = screen.get();
        awaitPlaying(post.getShow());
        View voice = player.findViewById(R.id.voice_recognition_button);

        // Every command starts with a new tap, because the tap starts the recogniser request that
        // say then answers.
        voice.performClick();
        say(screen, "stop");
        host.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        voice.performClick();
        say(screen, "resume");
        awaitPlaying(post.getShow());
        voice.performClick();
        say(screen, "next");
        awaitPlaying(posts.get(1).getShow());
        voice.performClick();
        say(screen, "previous");
        awaitPlaying(post.getShow());
        voice.performClick();
        // This phrase switches playback to the station's current live show.
        say(screen, "play the station live");
        awaitPlaying(SollavoDataStore.getInstance().getCurrentShow());

        voice.performClick();
        // An unrecognised phrase plays nothing new and shows the bad-request toast.
        say(screen, "sing me a song");
        assertEquals(player.getString(R.string.voice_command_bad_request), ShadowToast.getTextOfLatestToast());
        voice.performClick();
        // The page command starts the tabs screen, with the page name passed in PAGE_TO_OPEN.
        say(screen, "open page chart");
        Intent page = shadowOf(player).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("chart", page.getStringExtra(TabsBaseActivity.PAGE_TO_OPEN));
        voice.performClick();
        // The close command finishes the player.
        say(screen, "close page");
        assertTrue(player.isFinishing());
    }

    @Test
    public void playingATitleByVoiceOpensItsPostFromTheList() throws Exception {
        // Opens the tabs screen on the podcast page, where the voice menu item handles play
        // commands.
        ActivityController<TabsBaseActivity> screen = Robolectric.buildActivity(TabsBaseActivity.class,
                new Intent(context, TabsBaseActivity.class).putExtra(TabsBaseActivity.PAGE_TO_OPEN, "podcast")).setup();
        TabsBaseActivity tabs = screen.get();
        StationServerRule.await(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content) != null);
        RecyclerView list = tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content).getView().findViewById(R.id.videosList);
        // Waits for more than one item, so the command must pick the matching post rather than the
        // only row.
        StationServerRule.await(() -> list.getAdapter().getItemCount() > 1);
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.voice_menu_item));
        // Two alternatives are returned, as a recogniser may give them. The first is the post's
        // title in lower case after "play", so it must still match the title.
        say(screen, "play fishing at dawn", "play fishing a dorm");
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false));
        // The expected show is taken from the post whose title matches exactly, and it is compared
        // with the show passed to the player.
        PostModel fishing = posts.stream().filter(p -> p.getTitle().equals("Fishing at dawn")).findFirst().get();
        assertEquals(fishing.getShow(), opened.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY));
        // The tabs screen stays open after it starts the player.
        assertFalse(tabs.isFinishing());
    }
}
