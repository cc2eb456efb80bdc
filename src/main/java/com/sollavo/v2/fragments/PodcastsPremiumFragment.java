/*
 * Premium-podcast variant of the videos list, using the `PODCASTS_PREMIUM` content type and its
 * own drawer and notification types. A tap opens the premium podcast screen with the post's title,
 * subtitle, image, source, optional air date and a SKU name. Search runs only while this page is
 * actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.bralevio.v2.rc.R;

public class PodcastsPremiumFragment extends VideosFragment {

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS_PREMIUM;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST_PREMIUM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostClicked(PostModel post, View view, int position) {
        // The list position is reported before the screen is opened.
        AnalyticsHelper.ondemandItemSelected(position);
        Log.d(BaseFragment.TAG, "User pressed on premium post. Selected Post name is " + post.getTitle());
        Intent intent = new Intent(getLifecycleActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, post.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, post.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, post.getImageUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, post.getSource());
        // The air date is added only when the post has a calendar, so the receiving screen must
        // handle its absence.
        if (post.getCalendar() != null) {
            intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));
        }
        // Falls back to "sub1" only when the fragment has no arguments at all. If arguments exist
        // but lack "skuName", `getString` yields null.
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, getArguments() != null ?
                getArguments().getString("skuName") : "sub1");
        parent.startActivity(intent, null, true, false, false);
        // Slide-up transition for the new screen, while the current one holds in place.
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void searchProcessing(String query) {
        // Queries are ignored unless this page is the one actually visible, so the same call on a
        // hidden instance does nothing.
        if (isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(query);
        }
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {
    }

    @Override
    protected String getNotificationType() {
        return "PODCAST_PREMIUM_POSTS_NOTIFICATION";
    }
}
