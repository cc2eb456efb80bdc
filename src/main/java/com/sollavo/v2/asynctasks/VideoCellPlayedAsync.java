/*
 * Reads a video's duration off the main thread by preparing a MediaPlayer on the given URI, and
 * releases the player whether or not preparing worked. On the main thread it turns the stored play
 * position into a whole percentage of that duration and shows the progress through the listener.
 * When either value is not positive, it hides the progress unless the show is marked finished.
 */
package com.sollavo.v2.asynctasks;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.math.BigDecimal;

public class VideoCellPlayedAsync extends AsyncTask<String, Void, Integer> {
    private int position;

    private VideoAsyncListener listener;
    private boolean isShowFinished;

    public VideoCellPlayedAsync(int pos, boolean isShowFinished, VideoAsyncListener listener) {
        position = pos;
        this.isShowFinished = isShowFinished;
        this.listener = listener;
    }

    private float roundTo(float f, int d) {
        BigDecimal bd = new BigDecimal(f);
        // Half-up rounding to d decimals, so with d of 0 a value of 12.5 gives 13.
        bd = bd.setScale(d, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    @Override
    protected Integer doInBackground(String[] objects) {
        int dur = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(listener.getExternalContext(), Uri.parse(objects[0]));
            mediaPlayer.prepare();
            dur = mediaPlayer.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
        }
        return dur;
    }

    @Override
    protected void onPostExecute(Integer duration) {
        super.onPostExecute(duration);

        if (duration > 0 && position > 0) {
            // Casting to float before multiplying keeps large positions from overflowing int. A
            // position of 30000 with a duration of 120000 gives 25.0, shown as 25.
            float res = (float) position * 100 / duration;
            int calculatedProgress = (int) roundTo(res, 0);

            listener.setCalculatedProgress(calculatedProgress);
            listener.setProgressVisibility(View.VISIBLE);

        } else if (!isShowFinished) {
            listener.setProgressVisibility(View.INVISIBLE);
        }
    }

    public interface VideoAsyncListener {
        Context getExternalContext();
        void setCalculatedProgress(int progress);
        void setProgressVisibility(int visibility);
    }
}
