/*
 * Drives VideosFragment and PodcastsResultFragment inside a bare AppCompatActivity and compares
 * their rows with the posts of RecentShowsFragmentTest.podcasts(). Each test goes through show(),
 * which attaches the fragment and waits for its list to fill. It then taps or searches rows and
 * reads what Robolectric recorded: the next activity started from the activity field, the
 * adapter's row count, or the stored recent posts. The voice test first puts its recognised posts
 * into the SpeechToTextUtil singleton and expects exactly those rows, in that order.
 */
package com.sollavo.v2.fragments;

import static com.sollavo.v2.fragments.RecentShowsFragmentTest.podcasts;
import static com.sollavo.v2.fragments.RecentShowsFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.adapter.VideosListAdapter;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.SpeechToTextUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast list shows the posts of its source and opens a tapped one, and a search finds them
 * after the list was cleared; the voice results page shows the recognised posts.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /**
     * Set by show(). Tests read the intents that taps start from this activity's shadow, so show()
     * must run before any started activity is checked.
     */
    private AppCompatActivity activity;

    /**
     * rows is the exact item count to wait for, so a source that yields more or fewer items never
     * satisfies the wait.
     */
    private RecyclerView show(VideosFragment fragment, String source, int rows) throws Exception {
        Bundle args = new Bundle();
        args.putString(BaseFragment.SOURCE_ARG, source);
        fragment.setArguments(args);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow runs the transaction at once, so getView() is already non-null on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.videosList);
        StationServerRule.await(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    @Test
    public void podcastListShowsItsSourceAndOpensAPostInThePlayer() throws Exception {
        List<PostModel> posts = podcasts();
        RecyclerView list = show(new VideosFragment(), "podcasts", 4);
        List<String> shown = rows(list);
        for (int i = 0; i < 4; i++) {
            // Rows are matched by containment because a row holds more text than the title. The
            // first four titles must appear in podcasts() order.
            assertTrue(shown.get(i), shown.get(i).contains(posts.get(i).getTitle()));
        }

        // Taps the second row, so every check below uses posts.get(1).
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The default of false makes a missing AUTOPLAY extra fail this check.
        assertTrue(player.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false));
        ShowModel show = player.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY");
        assertEquals(posts.get(1).getShow().getShowID(), show.getShowID());
        // The tapped post must now be stored first among the recent posts.
        assertEquals(posts.get(1).getTitle(), PreferenceSettings.getInstance().getRecentPosts().get(0).getTitle());
    }

    @Test
    public void searchesFindThePostsAgainAfterTheListIsCleared() throws Exception {
        VideosFragment fragment = new VideosFragment();
        RecyclerView list = show(fragment, "podcasts", 4);
        VideosListAdapter adapter = (VideosListAdapter) list.getAdapter();
        fragment.searchProcessing("");
        adapter.clearData();
        assertEquals(0, adapter.getItemCount());

        // This search runs after clearData and must still find the post, so the fragment searches
        // posts it keeps apart from the adapter's emptied rows.
        fragment.searchProcessing("storm");
        // The lower-case "storm" matches only one of the four rows, the one showing "Storm
        // stories".
        assertEquals(1, adapter.getItemCount());
        assertTrue(rows(list).get(0).contains("Storm stories"));
    }

    @Test
    public void videoPostOpensTheWebPageOrTheYouTubeApp() throws Exception {
        RecyclerView list = show(new VideosFragment(), "videos", 1);
        // Without a measure and a layout no holder is bound, and findViewHolderForAdapterPosition
        // would give null for row 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=harbour-night", web.getStringExtra(WebActivity.WEB_URL_KEY));

        // Once the package manager knows this package, the same tap must start an ACTION_VIEW
        // intent aimed at it, with the URL as data, instead of WebActivity.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity removes what it returns, so this reads the second tap's intent,
        // not the first.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://www.youtube.com/watch?v=harbour-night", video.getDataString());
    }

    @Test
    public void voiceResultsPageShowsTheRecognisedPosts() throws Exception {
        List<PostModel> posts = podcasts();
        ArrayList<Model> recognised = new ArrayList<>();
        // The posts are recognised in the order 2, then 0, so the rows must follow this list
        // rather than the source's order.
        recognised.add(posts.get(2));
        recognised.add(posts.get(0));
        SpeechToTextUtil.getInstance().setRecognizedPosts(recognised);
        RecyclerView list = show(new PodcastsResultFragment(), "podcasts", 2);
        List<String> shown = rows(list);
        assertTrue(shown.toString(), shown.get(0).contains(posts.get(2).getTitle()));
        assertTrue(shown.toString(), shown.get(1).contains(posts.get(0).getTitle()));
    }
}
