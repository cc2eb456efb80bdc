/*
 * Resolves the shout-out recorder's file paths, icons and captions, and trims the recording. Every
 * file is one base path plus an extension. The trimmed PCM takes precedence whenever it exists, so
 * after applyFileChanges writes it, getFile and every later trim use the trimmed audio until
 * removeTempPCM brings back the untrimmed one. applyFileChanges asks the listener for the trim
 * positions in samples, writes that slice, then calls cut so the listener builds the WAV.
 * Per-state texts come from the context's string arrays, indexed by RecordState ordinal, and
 * single texts come from LocaleUtils.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The shout-out recorder's files, captions and icons. The recording is "shoutout" in the app's
 * files folder: ".pcm" as recorded, "_temp.pcm" once trimmed, ".wav" to play and ".mp3" to send.
 */
public class RecordVoiceModel {

    private static final String PCM = ".pcm";
    private static final String TEMP_PCM = "_temp.pcm";
    /**
     * These are all the files the recorder can leave behind: checkForAnyRecordExists and
     * removeAllRecordedFiles walk this list, so a new output file must be added here to be found
     * and deleted.
     */
    private static final String[] EXTENSIONS = {PCM, TEMP_PCM, ".wav", ".mp3"};

    public interface VoiceModelListener {
        /** Makes the recording's WAV from the trimmed PCM. */
        void cut();

        /** The start (trackPosition 0) or stop of the trim, in samples of a maxPosition-byte recording; 0 is none. */
        int askToCalculatePosition(int maxPosition, int trackPosition);
    }

    /** The texts of the page in one recorder state. */
    public static class StateCaptions {
        private final String header;
        private final String recordButton;

        /**
         * Package-private, so only getStateCaptions builds these, one per recorder state.
         */
        StateCaptions(String header, String recordButton) {
            this.header = header;
            this.recordButton = recordButton;
        }

        public String getHeaderCaption() {
            return header;
        }

        public String getRecordButtonString() {
            return recordButton;
        }

        /**
         * The same caption in every state, unlike the model's getPlayRevertCaption, which follows
         * the PlayRevertState.
         */
        public String getPlayRevertCaption() {
            return text(R.string.shoutout_play);
        }

        public String getEditApplyCaption() {
            return text(R.string.shoutout_trim);
        }
    }

    private final Context context;
    private final VoiceModelListener listener;
    private final String outputPath;

    public RecordVoiceModel(Context context, VoiceModelListener listener) {
        this.context = context;
        this.listener = listener;
        // The path has no extension; each file is this path plus one entry of EXTENSIONS, e.g.
        // files/shoutout_temp.pcm.
        outputPath = new File(context.getFilesDir(), "shoutout").getPath();
    }

    private static String text(int resId) {
        return LocaleUtils.getInstance().getString(resId);
    }

    /** The recording's path without extension. */
    public String getOutputFilePath() {
        return outputPath;
    }

    public String getCorrectPCMExtension() {
        // While the trimmed file exists it wins, so getFile returns the trimmed audio until that
        // file is deleted.
        return new File(outputPath + TEMP_PCM).exists() ? TEMP_PCM : PCM;
    }

    /** The PCM of the recording as it is now, trimmed or not. */
    public File getFile() {
        return new File(outputPath + getCorrectPCMExtension());
    }

    public boolean checkForAnyRecordExists() {
        // Returns on the first file found, so a leftover .wav or .mp3 alone is enough for true.
        for (String extension : EXTENSIONS) {
            if (new File(outputPath + extension).exists()) {
                return true;
            }
        }
        return false;
    }

    public void removeAllRecordedFiles() {
        for (String extension : EXTENSIONS) {
            // File.delete just returns false for a file that is not there, so this can run with
            // any subset of the files present.
            new File(outputPath + extension).delete();
        }
    }

    public void removeTempPCM() {
        new File(outputPath + TEMP_PCM).delete();
    }

    /** Keeps the part of the recording between the trim markers, and makes its WAV. */
    public void applyFileChanges() {
        // After one trim this is the _temp.pcm file itself, so a second trim cuts the already
        // trimmed audio.
        File source = getFile();
        byte[] pcm = new byte[(int) source.length()];
        // The whole file is read into memory before the output stream opens; that order matters
        // when source is _temp.pcm, because FileOutputStream truncates that file on open.
        try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
            in.readFully(pcm);
            // 16-bit samples: two bytes each
            int start = Math.min(listener.askToCalculatePosition(pcm.length, 0) * 2, pcm.length);
            int stop = listener.askToCalculatePosition(pcm.length, 1) * 2;
            // A stop of 0 (none), one at or before start, or one past the end all keep the audio
            // through to the end; e.g. stop 0 with start 22050 writes bytes 22050 to 88200.
            if (stop <= start || stop > pcm.length) {
                stop = pcm.length;
            }
            try (OutputStream out = new FileOutputStream(outputPath + TEMP_PCM)) {
                out.write(pcm, start, stop - start);
            }
        } catch (IOException e) {
            // On a read or write failure cut is not called, so no WAV is made.
            Logger.logE("RecordVoiceModel: cannot trim the recording", e);
            return;
        }
        // Runs only after try-with-resources has closed the output, so the listener reads a
        // complete trimmed PCM.
        listener.cut();
    }

    /**
     * Both arrays are indexed by ordinal, so each needs an entry for every RecordState in enum
     * order, or this throws ArrayIndexOutOfBoundsException.
     */
    public StateCaptions getStateCaptions(RecordButton.RecordState state) {
        return new StateCaptions(context.getResources().getStringArray(R.array.shoutout_headers)[state.ordinal()],
                context.getResources().getStringArray(R.array.shoutout_hints)[state.ordinal()]);
    }

    /**
     * The icon shows what a tap will do: pause while PLAY, delete while REVERT, and play in any
     * other state.
     */
    public int getPlayRevertSource(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
                return R.drawable.ic_record_pause;
            case REVERT:
                return R.drawable.ic_delete;
            default:
                return R.drawable.ic_record_play;
        }
    }

    /** PLAY is the state while the recording plays, so its button stops it. */
    public String getPlayRevertCaption(RecordVoicePresenter.PlayRevertState state) {
        switch (state) {
            case PLAY:
                return text(R.string.shoutout_stop);
            case REVERT:
                return text(R.string.shoutout_revert);
            default:
                return text(R.string.shoutout_play);
        }
    }

    public int getApplyEditSource(RecordVoicePresenter.ApplyEditState state) {
        // Every state other than APPLY gets the trim icon.
        return state == RecordVoicePresenter.ApplyEditState.APPLY ? R.drawable.ic_record_apply : R.drawable.ic_record_trim;
    }

    public String getApplyEditCaption(RecordVoicePresenter.ApplyEditState state) {
        return text(state == RecordVoicePresenter.ApplyEditState.APPLY ? R.string.shoutout_apply : R.string.shoutout_trim);
    }

    public String getPostCaption() {
        return text(R.string.shoutout_send);
    }

    public String getSendDialogTitle() {
        return text(R.string.shoutout_message_hint);
    }

    public String getSendFormat() {
        return text(R.string.shoutout_message_counter);
    }

    public String getTypeYourMessageCaption() {
        return text(R.string.shoutout_message_title);
    }

    public String getSendPositive() {
        return text(R.string.shoutout_send);
    }

    public String getSendNegative() {
        return text(R.string.shoutout_cancel);
    }

    public String getRationaleTitle() {
        return text(R.string.shoutout_rationale_title);
    }

    public String getRationaleMessage() {
        return text(R.string.shoutout_rationale_message);
    }

    public String getPositiveTitle() {
        return text(R.string.shoutout_rationale_allow);
    }

    public String getDeleteMessage() {
        return text(R.string.shoutout_delete_message);
    }

    public String getDeletePositive() {
        return text(R.string.shoutout_delete);
    }

    public String getDeleteNegative() {
        return text(R.string.shoutout_cancel);
    }

    public String cancelChangesMessage() {
        return text(R.string.shoutout_cancel_trim);
    }

    public String getUploadFailedMessage() {
        return text(R.string.shoutout_upload_failed);
    }

    public String getUploadSuccessMessage() {
        return text(R.string.shoutout_upload_done);
    }

    /**
     * Both arguments are plain integers after a fixed minutes part, with no padding; e.g. 7 and 30
     * give 00:7 / 00:30.
     */
    public String getTimeFormat() {
        return "00:%1$d / 00:%2$d";
    }

    public String getRecordTimeFormat() {
        return "mm:ss";
    }
}
