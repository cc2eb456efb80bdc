package com.sollavo.v2.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollavo.core.player.PlaybackServiceHelper;

/**
 * Rings the wake-up alarm from the background: it plays the current station live.
 */
public class AlarmWorker extends Worker {

    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        PlaybackServiceHelper.playLive(getApplicationContext());
        return Result.success();
    }
}
