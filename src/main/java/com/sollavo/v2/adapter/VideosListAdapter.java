/*
 * Shows a RecyclerView of video posts and filters it by typed text or by speech-recognition
 * results. onUpdated stores the full PostsModel and a copy of its posts in _sortedVideos, which is
 * what the rows display. onSearchShow rebuilds _sortedVideos from the model's posts by title
 * substring. onShowSearch does not change the rows: it scores each recognized command against all
 * titles and picks the command that matches the fewest posts. It then stores the list in
 * SpeechToTextUtil and names it through setPodcastsResult, opens a single post through
 * onItemClick, or falls back to partial matches or a toast.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.VideosHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideosListAdapter extends RecyclerView.Adapter<VideosHolder> implements VideosFragment.Updatable {
    /**
     * Matches the leading run of characters that are neither Latin letters nor in the Hebrew
     * letter range, so "12. Morning news" is compared as "Morning news".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";
    private final String TAG = getClass().getSimpleName();

    /**
     * Full model from the last onUpdated; searches always filter this, never the already filtered
     * list.
     */
    private PostsModel _videos;
    /**
     * Rows shown; null until a model or text search arrives, which getItemCount reports as zero
     * rows.
     */
    private ArrayList<PostModel> _sortedVideos;
    private Context _context;
    private GenericListAdapter.GenericListListener listener;

    public interface OnPostClickListener {
        void postClicked(PostModel post, View sharedView);
        void showToast(String text);
        void setPodcastsResult(String title);
    }

    public VideosListAdapter(Context context, GenericListAdapter.GenericListListener l) {
        _context = context.getApplicationContext();
        listener = l;
    }

    /**
     * Expects setVideos or onSearchShow to have filled _sortedVideos first.
     */
    public void clearData() {
        _sortedVideos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _sortedVideos != null ? _sortedVideos.size() : 0;
    }

    public View getView() {
        return new VideoCellView(_context);
    }

    @Override
    public void onSearchShow(String newText) {
        Logger.logD("V adapter onSearchShow");
        if (_videos == null) return;

        ArrayList<PostModel> resultPosts = _videos.getPosts();
        if (resultPosts == null) return;

        final ArrayList<PostModel> sorted = new ArrayList<>();

        // Empty text skips filtering, so every post of the model is shown again.
        if (!TextUtils.isEmpty(newText)) {
            for (PostModel post : resultPosts) {
                String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                try {
                    // The stripped title must be strictly longer than the query, so the query
                    // "news" matches "Morning news" but not a title that is exactly "news".
                    if (title.length() > newText.length() && title.toLowerCase().contains(newText.toLowerCase())) {
                        sorted.add(post);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            resultPosts = sorted;
        }

        // A copy, so clearData leaves the model's list untouched.
        _sortedVideos = new ArrayList<>(resultPosts);
        notifyDataSetChanged();
    }

    @Override
    public void onShowSearch(ArrayList<String> recognitionResults) {
        Logger.logD("V adapter onSearchShow");
        if (recognitionResults == null || recognitionResults.isEmpty()) return;
        if (_videos == null) return;

        ArrayList<PostModel> resultPosts = _videos.getPosts();
        if (resultPosts == null) return;

        // key - command, value - matching posts
        Map<String, ArrayList<PostModel>> matches = new HashMap<>();
        // Collected across every command, with duplicates dropped, and used only when no command
        // has an exact match.
        ArrayList<PostModel> partialMatches = new ArrayList<>();

        boolean isCommandRecognized = false;
        for (String command : recognitionResults) {

            // Each entry is one recognizer alternative; those that are not play commands, and
            // play-live commands, add nothing to matches.
            if (!SpeechToTextUtil.getInstance().isPlayableCommand(command)) {
                continue;
            }

            command = SpeechToTextUtil.getInstance().getTrimmedCommand(command);
            if (SpeechToTextUtil.getInstance().isPlayLiveCommand(command)) continue; //pass broadcast commands

            ArrayList<PostModel> container = new ArrayList<>();
            String[] words = command.split("\\s+");
            // A command that splits into nothing is treated as one word, the whole command.
            if (words.length == 0) {
                words = new String[]{command};
            }


            // An empty trimmed command matches every post.
            if (!TextUtils.isEmpty(command)) {
                // strip the non-alphabetic title prefix before matching
                for (PostModel post : resultPosts) {
                    String title = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");

                    try {
                        if (title.length() > command.length() && title.toLowerCase().contains(command.toLowerCase())) {
                            container.add(post);

                        } else {
                            // If the title does not contain the whole phrase, each word is checked
                            // on its own; all words present counts as an exact match.
                            int wordsFound = 0;

                            for (String word : words) {
                                if (title.toLowerCase().contains(word.toLowerCase())) {
                                    wordsFound++;
                                }
                            }

                            int difference = words.length - wordsFound;
                            boolean hasExactMatches = difference == 0;

                            if (!hasExactMatches) {
                                // The division is done on ints before widening, so 3 words with 1
                                // missing gives 100 / 3 = 33, and 4 words with 1 missing gives 25,
                                // which passes the 30 limit.
                                double resultPercent = difference * 100 / words.length;

                                // if no exact matches found, check how many words are matched
                                boolean hasSoftConformity = resultPercent <= 30;

                                // has only one mistake and have less than 4 words
                                if (words.length < 4 && difference == 1) {
                                    hasSoftConformity = true;
                                }

                                if ((hasSoftConformity) && !partialMatches.contains(post)) {
                                    partialMatches.add(post);
                                }

                            } else {
                                container.add(post);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //show all
                container = (ArrayList<PostModel>) resultPosts.clone();
            }

            // Keyed by the trimmed command, so two alternatives that trim to the same text keep
            // only the later result.
            matches.put(command, container);
            isCommandRecognized = true;
        }

        if (isCommandRecognized) {
            String resultName = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);
            ArrayList<PostModel> finalPosts = new ArrayList<>();
            // Starting at the total and comparing with a strict greater-than means a command
            // matching every post is never picked, and on equal sizes the first one in HashMap
            // order wins. With 10 posts, commands matching 3 and 1 posts pick the one with 1.
            int minSize = resultPosts.size();

            if (matches.size() > 0) {
                for (Map.Entry<String, ArrayList<PostModel>> entry : matches.entrySet()) {
                    if (entry == null || entry.getValue().size() == 0) {
                        continue;
                    }

                    if (minSize > entry.getValue().size()) {
                        finalPosts = entry.getValue();
                        minSize = finalPosts.size();
                        resultName = entry.getKey();
                    }
                }
            }

            SpeechToTextUtil.getInstance().clearRecognitionResults();

            // Several posts go to SpeechToTextUtil as a named list, exactly one post is opened
            // directly, and none falls through to the partial matches or the bad-request toast.
            if (finalPosts.size() > 1) {
                SpeechToTextUtil.getInstance().setRecognizedPosts((ArrayList) finalPosts);
                if (listener != null) {
                    listener.setPodcastsResult(resultName);
                }

            } else if (finalPosts.size() > 0) {
                listener.onItemClick(finalPosts.get(0), null, 0);

            } else {
                if (partialMatches.size() > 0) {
                    SpeechToTextUtil.getInstance().setRecognizedPosts((ArrayList) partialMatches);
                    if (listener != null) {
                        String partialMatchName = LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result);
                        listener.setPodcastsResult(partialMatchName);
                    }
                } else {
                    String text = LocaleUtils.getInstance().getString(R.string.voice_command_bad_request);
                    listener.showToast(text);
                }
            }
        }
    }

    @Override
    public void onUpdated(PostsModel model) {
        setVideos(model);
        notifyDataSetChanged();
    }

    void setVideos(PostsModel model) {
        if (model == null) return;

        _videos = model;
        // Copied so that clearData and later filtering replace the shown rows without touching the
        // model's own list.
        _sortedVideos = (ArrayList<PostModel>) model.getPosts().clone();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull VideosHolder holder, int position) {
        // The second argument is true only for the last row.
        holder.onBindView(_sortedVideos.get(position), position == getItemCount() - 1);
    }

    @Override
    @NonNull
    public VideosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder gets a new VideoCellView built with the application context kept by the
        // constructor.
        return new VideosHolder(getView(), listener);
    }
}
