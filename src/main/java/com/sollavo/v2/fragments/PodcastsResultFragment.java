/*
 * Shows the same list as `VideosFragment`, except that when speech recognition has produced posts,
 * those posts replace the posts of the model returned by `getCopy` before display. A null model is
 * passed through unchanged.
 */
package com.sollavo.v2.fragments;

import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.utils.SpeechToTextUtil;

import java.util.ArrayList;

public class PodcastsResultFragment extends VideosFragment {
    @Override
    protected void setVideos(PostsModel videos) {
        if (videos != null) {
            videos = videos.getCopy();
            if (SpeechToTextUtil.getInstance().getRecognizedPosts() != null) {
                videos.clearPosts();
                videos.setPosts((ArrayList) SpeechToTextUtil.getInstance().getRecognizedPosts().clone());
            }
        }
        super.setVideos(videos);
    }
}
