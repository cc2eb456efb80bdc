/*
 * Drives a voice-recording screen as a state machine keyed on the record button's state, which the
 * hosting context reports and receives through RecordVoiceListener. A record-button press goes
 * through handleRecordButtonClick into start, pause, resume or cut-preview handlers. Those
 * handlers call RecordingHelper to capture audio and draw amplitude, a Handler-posted ticker to
 * count seconds, and MediaPlayer to replay the ".wav" result, while cut previews stream bytes
 * through an AudioTrack on a background thread. playRevertState, applyEditState and several flags
 * are shared by button handlers, audio-focus callbacks, MediaPlayer callbacks and that thread. The
 * visualizer and cutters must be attached before recording or editing starts, because the helper
 * setup, the cutter clamps and the byte-offset math all read those views.
 */
package com.sollavo.v2.presenters;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.FilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.RecordingHelper;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * Listens for audio focus changes so recording and playback can pause, and serves the model's
 * callbacks for cut positions and cut file creation.
 */
public class RecordVoicePresenter implements AudioManager.OnAudioFocusChangeListener, RecordVoiceModel.VoiceModelListener {
    private static final String TAG = "RecordVoicePresenter";

    /**
     * State of the secondary button: PLAY means playback is running (a press stops it), PAUSE
     * means idle (a press starts playback), REVERT is used in cut mode (a press asks to discard
     * the cut).
     */
    public enum PlayRevertState {
        PLAY,
        PAUSE,
        REVERT
    }

    /**
     * EDIT means the edit button opens the cut screen; APPLY means the cut screen is open and the
     * button commits the cut.
     */
    public enum ApplyEditState {
        EDIT,
        APPLY
    }

    /**
     * Passed to the listener's permission request and matched again in handlePermissionsResponse
     * to recognise the answer.
     */
    private final static int PERMISSION_REQUEST_CODE = 111222;

    private Context context;

    private RecordVoiceModel voiceModel;
    private RecordingHelper recordingHelper;

    /* Handler and runnable used to tick the record and playback timers */
    private Handler timeTicker;
    /**
     * Seconds counter for the recording timer; it advances only while RecordingHelper reports
     * recorded bytes, and the timer stops recording once it passes 30.
     */
    private long startRecordTime;
    private Runnable ticker;
    /**
     * Checked by the recording ticker on each run; once true the ticker stops re-posting itself.
     */
    private boolean shouldStopTimer;

    /**
     * Set true only when autoplay actually starts the MediaPlayer, and cleared on completion or
     * stopPlay; while true the playback ticker keeps re-posting and the edit button is ignored.
     */
    private boolean isPlayingRecord; //Need to avoid update seeker, when file is loading
    /**
     * Written on the main thread and read by the playEditedFile loop on its background thread
     * after each buffer, so clearing it ends cut playback.
     */
    private boolean isPlayingCut; //Need to stop cutted playing after play button was released
    /**
     * displayRecordedAmplitude clears it so a freshly rendered record is only loaded, and the play
     * button sets it again before preparing the player.
     */
    private boolean autoplay = true; //If set to false, the recorded track doesn't start automatically.

    /**
     * Recreated by preparePlayerToPlay for each playback and set to null by releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Built anew for each cut preview inside playEditedFile and released there when the loop ends.
     */
    private AudioTrack audioTrack;

    private RecordVoiceListener listener;

    private PlayRevertState playRevertState;
    private ApplyEditState applyEditState;

    /* Amplitude views references */
    private VisualizerView mVisualizerView;
    /**
     * Drag handles that mark the start and end of the cut; their x positions feed the byte offsets
     * in calculateStartPlayPosition and calculateStopPlayPosition.
     */
    private EditMarkerView leftSideCutter;
    private EditMarkerView rightSideCutter;

    /* Coordinate for cutter movement */
    private float xLeftDelta;
    /**
     * Delta values hold the gap between the finger and the cutter's x at touch down, so the cutter
     * keeps that gap while dragging instead of jumping under the finger.
     */
    private float xRightDelta;
    /**
     * Stop values are the last clamped cutter positions; each side's clamp reads the other side's
     * stop value.
     */
    private float xLeftStop;
    private float xRightStop;
    /**
     * Start values are the cutter positions captured when a drag begins.
     */
    private float xLeftStart;
    private float xRightStart;

    /* Dialog components */
    private TextInputEditText editText;

    /**
     * Set by getPermissionsToAskWithRationale when a denied permission needs an explanation first;
     * askForPermissions then shows the rationale dialog instead of the system prompt.
     */
    private boolean showRationale = false;

    /**
     * Set only on a transient focus loss during recording, so a later AUDIOFOCUS_GAIN resumes
     * recording; cleared on resume and on a permanent loss.
     */
    private boolean shouldResumeRecording;


    /**
     * The context is the only source of the listener, so it is expected to implement
     * RecordVoiceListener. The MediaPlayer is created up front, and both buttons start in PLAY and
     * EDIT.
     */
    public RecordVoicePresenter(Context context) {
        voiceModel = new RecordVoiceModel(context, this);
        if (context instanceof RecordVoiceListener) {
            listener = (RecordVoiceListener) context;
        }
        this.context = context;
        playRevertState = PlayRevertState.PLAY;
        applyEditState = ApplyEditState.EDIT;
        timeTicker = new Handler();
        shouldResumeRecording = false;
        initPlayer();
    }

    //region Public methods

    /**
     * Link view from model with amplitude display
     *
     * @param visualizer - view object from model
     */
    public void attachVisualizer(VisualizerView visualizer) {
        // Must be set before the first recording, because initVoiceListener hands this view to
        // RecordingHelper and the cut math divides by its width.
        mVisualizerView = visualizer;
    }

    /**
     * Link edit cutter views from model
     *
     * @param leftSideCutter  - start cutter
     * @param rightSideCutter - stop cutter
     */
    public void attachEditSelectors(EditMarkerView leftSideCutter, EditMarkerView rightSideCutter) {
        this.leftSideCutter = leftSideCutter;
        this.rightSideCutter = rightSideCutter;
    }

    /**
     * Main method. This method use for handling all record button states and apply correct modification.
     *
     * @param currentState - current state of record button
     */
    public void handleRecordButtonClick(RecordButton.RecordState currentState) {
        // The click is reported to analytics before the state is handled, even if handling later
        // fails.
        AnalyticsHelper.shoutoutRecordClick(currentState);

        // Any exception thrown by a handler is logged and swallowed, so the button can be left in
        // whatever state was set before the failure.
        try {
            switch (currentState) {
                case INITIAL:
                    handleInitialState();
                    break;
                case RECORDING:
                    handleRecordingState();
                    break;
                case RECORD_PAUSED:
                    handleRecordPausedState();
                    break;
                case PLAYING_EDIT:
                    handlePlayingEdit();
                    break;
                case PAUSED_EDIT:
                    handlePauseEdit();
                    break;
                // Other states, such as UPLOADING, ignore the press.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Oops, something happened, when record button was pressed", e);
        }
    }

    /**
     * This handle cutter position. When user change cutter position, this position must immediately saved.
     * All changes would apply to the record later, when user click "Done" button.
     *
     * @param currentCutter - current cutter, which need to move.
     * @param currentX      - new cutter position
     */
    public void moveEditRecord(EditMarkerView currentCutter, float currentX) {
        // Requires startEditRecord to have run for this drag, since the clamps use the deltas and
        // the opposite cutter's position captured there. Example: delta -10 and currentX 50 give
        // 40; with the right cutter at 100 and 20 px wide, the left cutter is clamped to at most
        // 80.
        if (currentCutter == leftSideCutter) {
            //Check that current cutter do not reach over the edge
            xLeftStop = currentX + xLeftDelta;
            if (xLeftStop < 0) {
                xLeftStop = 0;
            }
            if (xLeftStop > xRightStop - rightSideCutter.getWidth()) {
                xLeftStop = xRightStop - rightSideCutter.getWidth();
            }

            //Save current cutter's position and update amplitude display
            currentCutter.setX(xLeftStop);
            // Selector id 1 marks the left cutter; the left edge is the position sent for it.
            listener.updateAmplitudeSelector(xLeftStop, 1);
            mVisualizerView.setLeftOffset((int) xLeftStop);
        } else {
            //Check that current cutter do not reach over the edge
            xRightStop = currentX + xRightDelta;
            // The right cutter cannot pass the left cutter's right edge or the visualizer's right
            // bound minus its own width.
            if (xRightStop < xLeftStop + leftSideCutter.getWidth()) {
                xRightStop = xLeftStop + leftSideCutter.getWidth();
            }
            if (xRightStop > mVisualizerView.getRight() - rightSideCutter.getWidth()) {
                xRightStop = mVisualizerView.getRight() - rightSideCutter.getWidth();
            }

            //Save current cutter's position and update amplitude display
            currentCutter.setX(xRightStop);
            // Selector id 2 and the visualizer's right offset both receive the cutter's outer edge.
            float correctRightStop = xRightStop + rightSideCutter.getWidth();
            listener.updateAmplitudeSelector(correctRightStop, 2);
            mVisualizerView.setRightOffset((int) correctRightStop);
        }
    }

    /**
     * This method handle start cutter's move
     *
     * @param currentCutter - current cutter, which need to move.
     * @param currentX      - new cutter position
     */
    public void startEditRecord(EditMarkerView currentCutter, float currentX) {
        // Besides the finger delta, this refreshes the stored position of the opposite cutter, so
        // moveEditRecord clamps against where that cutter really is now.
        if (currentCutter == leftSideCutter) {
            xLeftStart = currentCutter.getX();
            xLeftDelta = xLeftStart - currentX;
            xRightStop = rightSideCutter.getX();
        } else {
            xRightStart = currentCutter.getX();
            xRightDelta = xRightStart - currentX;
            xLeftStop = leftSideCutter.getX();
        }
    }

    /**
     * Toggles between the edit and apply states.
     */
    public void handleEditApplyButton() {
        AnalyticsHelper.shoutoutEditDoneClick(applyEditState);
        switch (applyEditState) {
            case EDIT:
                // Entering cut mode is refused while playback runs; the button captions below are
                // still refreshed either way.
                if (!isPlayingRecord) {
                    listener.showCutScreen();
                    listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
                    // In cut mode the secondary button turns into REVERT, and the record button
                    // shows the paused-preview state.
                    playRevertState = PlayRevertState.REVERT;
                    applyEditState = ApplyEditState.APPLY;
                }
                break;
            case APPLY:
                // Plain playback is stopped before the model rewrites the files.
                if (playRevertState == PlayRevertState.PLAY) {
                    stopPlay();
                }
                voiceModel.applyFileChanges();
                // applyEditState is still APPLY here, so displayRecordedAmplitude also asks the
                // view to show the amplitude before the state flips back to EDIT.
                displayRecordedAmplitude(true);
                listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
                playRevertState = PlayRevertState.PAUSE;
                applyEditState = ApplyEditState.EDIT;
                break;
            default:
                break;
        }

        // Both buttons are refreshed after either branch so their icons and captions match the new
        // states.
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState), voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
    }

    public void destroy() {
        // Work only happens if recording was ever set up; then the helper is released, all
        // recorded files are deleted and the views are dropped.
        if (recordingHelper != null) {
            Logger.logD("RecordVoicePresenteronDestroy. Release recordSampler and set it null");
            recordingHelper.release();
            voiceModel.removeAllRecordedFiles();
            detachViews();
        }
        recordingHelper = null;
    }

    public void stop(boolean isFinishing) {
        // Called when the screen stops: an active recording is paused and rendered, audio focus is
        // dropped and the recording timer is halted.
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + listener.getButtonState());

        if (recordingHelper != null) {
            if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();

                Log.d(TAG, "Display amplitude");
                displayRecordedAmplitude(false);
                Log.d(TAG, "Display amplitude - SUCCESS");
            }

            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");
            shouldStopTimer = true;
            // The ticker is left posted while a cut preview plays.
            if (listener.getButtonState() != RecordButton.RecordState.PLAYING_EDIT && ticker != null) {
                Log.d(TAG, "Remove timer's callback");
                timeTicker.removeCallbacks(ticker);
            }

            // Only a finishing screen releases the MediaPlayer and unhooks the visualizer from the
            // helper; a plain stop keeps them for when the screen comes back.
            if (isFinishing) {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
                recordingHelper.detachVisualizer();
            }
        }
    }

    public void resumeRecording() {
        if (recordingHelper != null) {
            try {
                // initFile gets true here, while a fresh recording passes false; a missing file is
                // only logged and recording does not start.
                recordingHelper.initFile(true);
                recordingHelper.startRecording();
            } catch (FileNotFoundException e) {
                Logger.logE("RecordVoicePresenter: Could not resume recording. cannot get file to write");
            }
        }
    }

    @Override
    public int askToCalculatePosition(int maxPosition, int trackPosition) {
        // A track position of 0 asks for the start offset from the left cutter; any other value
        // asks for the stop offset from the right cutter.
        if (trackPosition == 0) {
            return calculateStartPlayPosition(maxPosition);
        } else {
            return calculateStopPlayPosition(maxPosition);
        }
    }

    /**
     * Update record hint, when we click to corresponding main button.
     * In depends on current state, we can choose which hint would be displayed.
     */
    public void setRecordHint(TextView textView, RecordButton.RecordState currentState) {
        // The view's tag must hold an Integer from 0 to 3 that selects which caption it shows;
        // other values leave the text unchanged.
        int hintGroup = (int) textView.getTag();
        switch (hintGroup) {
            case 0:
                textView.setText(voiceModel.getStateCaptions(currentState).getHeaderCaption());
                break;
            case 1:
                textView.setText(voiceModel.getStateCaptions(currentState).getRecordButtonString());
                break;
            case 2:
                // The play/revert and edit/apply captions are only updated in the initial state.
                if (currentState == RecordButton.RecordState.INITIAL) {
                    textView.setText(voiceModel.getStateCaptions(currentState).getPlayRevertCaption());
                }
                break;
            case 3:
                if (currentState == RecordButton.RecordState.INITIAL) {
                    textView.setText(voiceModel.getStateCaptions(currentState).getEditApplyCaption());
                }
                break;
        }
    }

    @TargetApi(23)
    public boolean checkForPermissionsGranted() {
        // Below API 23 permissions are granted at install, so nothing needs checking. Otherwise
        // write storage, read storage and audio recording must all be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return !writePermissionDenied() && !readPermissionDenied() && !audioRecordPermissionDenied();
    }

    @TargetApi(23)
    public void askForPermissions(boolean withRationale) {
        // With withRationale true, permissions that need an explanation are left out of the list
        // and set showRationale, so the dialog wins over the system prompt even when other
        // permissions could be requested. With an empty list and no rationale, nothing happens.
        List<String> permissionList = getPermissionsToAskWithRationale(withRationale);

        if (permissionList.size() > 0 && !showRationale) {
            callPermissionsRequest(listToArray(permissionList));
        } else if (showRationale) {
            showRationaleDialog();
        }
    }

    public void handlePermissionsResponse(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Starts true only if there is at least one result, so an empty result array
                // counts as denied; then every result must be granted.
                boolean grantResultsGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    grantResultsGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                listener.permissionsGranted(grantResultsGranted);
                if (grantResultsGranted) {
                    // On grant the recorder is created and recording starts right away, with no
                    // second tap.
                    initVoiceListener();
                    startRecord();
                }
            } break;
        }
    }

    public void handlePlayRevertButton() {
        AnalyticsHelper.shoutoutPlayRevertClick(playRevertState);
        switch (playRevertState) {
            // Starting playback sets PLAY now, but the button icon is only refreshed in onPrepared
            // once the file is loaded.
            case PAUSE:
                playRevertState = PlayRevertState.PLAY;
                requestAudioFocus();
                autoplay = true;
                preparePlayerToPlay();
                break;
            // In cut mode this asks for confirmation before the cut is discarded.
            case REVERT:
                cancelChanges();
                break;
            case PLAY:
                playRevertState = PlayRevertState.PAUSE;
                stopPlay();
                listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                break;
        }
    }

    public void handleHomeButtonClick() {
        // Outside cut mode, playback is stopped and the user is asked to delete the record (or the
        // page closes if nothing is recorded); in cut mode, only the cut is offered for
        // discarding.
        if (applyEditState != ApplyEditState.APPLY) {
            if (playRevertState == PlayRevertState.PLAY) {
                stopPlay();
            }
            deleteRecordedFile();
        } else {
            cancelChanges();
        }
    }

    public void translateTitle(MaterialButton postButton) {
        postButton.setText(voiceModel.getPostCaption());
    }

    public void openMessageDialog() {
        // Both dialog buttons use this listener: only the positive one uploads, but both hide the
        // keyboard, drop the field reference and dismiss.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        sendRecordToServer(editText.getText().toString());
                        AnalyticsHelper.shoutoutSendItemClick();
                        break;
                }
                hideKeyboard(editText);
                editText = null;
                dialog.dismiss();
            }
        };

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.send_recording, null, false);
        editText = root.findViewById(R.id.message_to_send);
        TextInputLayout layout = root.findViewById(R.id.message_to_send_layout);
        layout.setHint(voiceModel.getSendDialogTitle());
        if (editText.requestFocus()) {
            showKeyboard(editText);
        }

        TextView charactersCounter = root.findViewById(R.id.characters_counter);
        // The counter starts at 0 of a 50 character limit, using the model's format string.
        charactersCounter.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), 0, 50));
        handleEditTextEvent(editText, charactersCounter);

        AlertDialog.Builder sendAlertDialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                .setView(root)
                .setTitle(voiceModel.getTypeYourMessageCaption())
                .setPositiveButton(voiceModel.getSendPositive(), onClickListener)
                .setNegativeButton(voiceModel.getSendNegative(), onClickListener);

        // The dialog is only shown while the activity is alive; otherwise it is built and dropped.
        if (listener.isLiveActivity()) {
            sendAlertDialog.show();
        }
    }

    public void showRationaleDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        alertDialog.setTitle(voiceModel.getRationaleTitle());
        alertDialog.setMessage(voiceModel.getRationaleMessage());
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming asks again without rationale, so every denied permission goes
                // straight to the system prompt.
                if (which == Dialog.BUTTON_POSITIVE) {
                    askForPermissions(false);
                }
                dialog.dismiss();
            }
        };
        alertDialog.setPositiveButton(voiceModel.getPositiveTitle(), onClickListener);

        if (listener != null && listener.isLiveActivity()) {
            alertDialog.show();
        }
    }

    @Override
    public void cut() {
        try {
            // Writes the cut audio to the output path plus "_temp.pcm"; IO errors are only logged.
            recordingHelper.getCutWavAudio(voiceModel.getOutputFilePath() + "_temp.pcm");
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: Cannot cut record.", e);
        }
    }
    //endregion

    //region Callback

    public interface RecordVoiceListener {
        void permissionsGranted(boolean isGranted);

        /**
         * Receives PERMISSION_REQUEST_CODE, and the answer is expected back through
         * handlePermissionsResponse.
         */
        @TargetApi(23)
        void callPermissionsRequest(String[] permissions, int requestCode);

        void applyEditCallback(int drawableResource, String applyEditCaption, boolean isApply);

        void playRevertCallback(int drawableResource, String playRevertCaption);

        /**
         * The presenter reads this as the current recording state in stop and in the audio focus
         * handler instead of keeping its own copy.
         */
        RecordButton.RecordState getButtonState();

        void displayRecordAmplitude();

        void setButtonState(RecordButton.RecordState state);

        void closePage();

        void showCutScreen();

        void showToast(String message, boolean isShort);

        /**
         * selectedButton is 1 for the left cutter with its left edge, and 2 for the right cutter
         * with its right edge.
         */
        void updateAmplitudeSelector(float positionX, int selectedButton);

        void updateTimeText(String formattedTime);

        void onSuccessUpload();

        void onFailedUpload();

        /**
         * Called after restartRecording clears the visualizer, so the screen can return to its
         * first state.
         */
        void revertToInitial();

        /**
         * Called before a new recording so other playback stops first.
         */
        void stopPlayer();

        /**
         * Gates every dialog this presenter shows.
         */
        boolean isLiveActivity();

        /**
         * Used as the activity for the permission rationale checks.
         */
        Activity getViewActivity();
    }

    //endregion

    //region Private methods

    /**
     * Helper to construct array from List<String>
     */
    private String[] listToArray(List<String> permissionList) {
        // Copies the list in order into a new array of the same size.
        String[] permissions = new String[permissionList.size()];
        for (int i = 0; i < permissionList.size(); i++) {
            permissions[i] = permissionList.get(i);
        }
        return permissions;
    }

    private int calculateStartPlayPosition(int duration) {
        // Maps the left cutter's share of the visualizer width onto duration, then halves it to
        // match the halved counter in playEditedFile. Example: width 1000, xLeftStop 250, duration
        // 88200 gives 25%, then 22050, then 11025. A cutter at 0 or never moved returns 0.
        if (xLeftStop > 0) {
            float startPercent = xLeftStop * 100.f / mVisualizerView.getWidth();
            return Math.round(duration * startPercent / 100 / 2);
        }
        return 0;
    }

    private int calculateStopPlayPosition(int duration) {
        int played = 0;
        if (xRightStop > 0) {
            // The padding is the space between the right cutter's outer edge and the visualizer's
            // end.
            int rightPaddingPx = mVisualizerView.getWidth() - ((int) xRightStop + rightSideCutter.getWidth());
            // rightPaddingPx * 100 / width is integer division, so the percentage is truncated to
            // a whole number before it becomes a float.
            float rightPaddingPercent = rightPaddingPx * 100 / mVisualizerView.getWidth();
            int bufferCutSize = Math.round(duration * rightPaddingPercent / 100);
            if (bufferCutSize > 0) {
                // Example: width 1000, cutter at 730 and 20 px wide give 250 px, which is 25%. On
                // duration 88200 that cuts 22050, and (88200 - 22050) / 2 = 33075. A cutter at the
                // very end gives 0, which playEditedFile treats as no stop point.
                played = (duration - bufferCutSize) / 2;
            }
        }
        return played;
    }

    private void initPlayer() {
        // Creates a player only if none exists; the partial wake lock keeps the CPU running during
        // playback.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    /**
     * Initialize voice record. This set all needed parameters in right way.
     */
    private void initVoiceListener() {
        // The helper is created once; later calls do nothing while it exists, even if the earlier
        // one reported it was not initialized.
        if (recordingHelper == null) {
            Logger.logD("RecordVoicePresenter initVoiceListener. init recordingSampler");
            recordingHelper = new RecordingHelper();
            if (recordingHelper.isInitialized()) {
                // Sets the amplitude sampling interval, hooks up the visualizer and output path,
                // and opens a fresh file (initFile(false)); a missing file is only logged.
                recordingHelper.setSamplingInterval(100);
                recordingHelper.attachVisualizer(mVisualizerView);
                recordingHelper.setPath(voiceModel.getOutputFilePath());
                try {
                    recordingHelper.initFile(false);
                } catch (FileNotFoundException e) {
                    String msg = "RecordVoicePresenter: Could not get file to write with path = " + voiceModel.getOutputFilePath();
                    Logger.logE(msg, e);
                }
            } else {
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                listener.showToast(LocaleUtils.getInstance().getString(R.string.shoutout_not_available), true);
            }
        }
    }

    private void deleteRecordedFile() {
        // The confirmation dialog appears only when a record exists; otherwise the page closes at
        // once.
        if (voiceModel.checkForAnyRecordExists()) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only the positive button clears the visualizer, deletes every recorded file
                    // and closes the page.
                    if (which == Dialog.BUTTON_POSITIVE) {
                        mVisualizerView.clear();
                        voiceModel.removeAllRecordedFiles();
                        listener.closePage();
                    }
                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme)
                    .setMessage(voiceModel.getDeleteMessage())
                    .setPositiveButton(voiceModel.getDeletePositive(), onClickListener)
                    .setNegativeButton(voiceModel.getDeleteNegative(), onClickListener);

            if (listener.isLiveActivity()) {
                alertDialog.show();
            }
        } else {
            listener.closePage();
        }
    }

    private void detachViews() {
        mVisualizerView = null;
        leftSideCutter = null;
        rightSideCutter = null;
    }

    @TargetApi(23)
    private boolean shouldShowWriteExternalRationale() {
        // True when the user has denied the permission before and the system suggests explaining
        // it.
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    private boolean shouldShowReadExternalRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(23)
    private boolean shouldShowRecordAudioRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(listener.getViewActivity(), Manifest.permission.RECORD_AUDIO);
    }

    @TargetApi(23)
    private void callPermissionsRequest(String[] permissions) {
        // Guard for the API 23 runtime-permission call; on older versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listener.callPermissionsRequest(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    private List<String> getPermissionsToAskWithRationale(boolean withRationale) {
        // Reset on each call so an earlier rationale decision does not carry over. Example: write
        // denied with rationale and withRationale true, read denied without rationale: the result
        // is [READ] with showRationale true, and askForPermissions shows the dialog instead.
        showRationale = false;
        List<String> permissionList = new ArrayList<>();
        if (writePermissionDenied()) {
            if (shouldShowWriteExternalRationale() && withRationale) {
                showRationale = true;
            } else {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (readPermissionDenied()) {
            if (shouldShowReadExternalRationale() && withRationale) {
                showRationale = true;
            } else {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (audioRecordPermissionDenied()) {
            if (shouldShowRecordAudioRationale() && withRationale) {
                showRationale = true;
            } else {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return permissionList;
    }

    private boolean writePermissionDenied() {
        return checkPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean readPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean audioRecordPermissionDenied() {
        return checkPermissionDenied(Manifest.permission.RECORD_AUDIO);
    }

    private boolean checkPermissionDenied(String permission) {
        // Denied means anything other than PERMISSION_GRANTED for this context.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Puts the screen into paused state, rebuilds the waveform and preloads the player without
     * starting it. isPcm true reads the ".wav" recording; false uses the model's PCM extension.
     */
    private void displayRecordedAmplitude(boolean isPcm) {
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        playRevertState = PlayRevertState.PAUSE;
        listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
        // Only in cut mode is the view asked to switch back to the amplitude display.
        if (applyEditState == ApplyEditState.APPLY) {
            listener.displayRecordAmplitude();
        }

        try {
            if (isPcm) {
                recordingHelper.generateWaveFromRecorded(".wav");
            } else {
                recordingHelper.generateWaveFromRecorded(voiceModel.getCorrectPCMExtension());
            }
            // autoplay false makes onPrepared only show the time instead of starting playback; an
            // IOException skips preloading entirely.
            autoplay = false;
            preparePlayerToPlay();
        } catch (IOException e) {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        // The paused state is set again after wave generation and player setup.
        listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
    }

    private void startRecord() {
        // Focus is requested first so the focus callbacks can pause this recording. A failing
        // initFile is only printed, and recording is started anyway.
        requestAudioFocus();
        try {
            recordingHelper.initFile(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingHelper.startRecording();
        shouldStopTimer = false;
        // A new recording restarts the counter at zero; resuming keeps the count.
        startRecordTime = 0;
        startTimer(true, 1000);
    }

    private void stopPlay() {
        // Clearing isPlayingRecord makes the playback ticker stop re-posting on its next run.
        abandonAudioFocus();
        isPlayingRecord = false;
        releasePlayer();
    }

    private void cancelChanges() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Discarding re-renders the uncut record while applyEditState is still APPLY,
                    // so the view returns to the amplitude display; then cut mode ends and the
                    // edit button is refreshed.
                    case Dialog.BUTTON_POSITIVE:
                        displayRecordedAmplitude(false);
                        applyEditState = ApplyEditState.EDIT;
                        listener.applyEditCallback(voiceModel.getApplyEditSource(applyEditState), voiceModel.getApplyEditCaption(applyEditState), applyEditState == ApplyEditState.APPLY);
                        dialog.dismiss();
                        break;
                    // Cancel leaves cut mode and its state untouched.
                    case Dialog.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        deleteAlertDialog.setTitle(voiceModel.cancelChangesMessage());
        deleteAlertDialog.setPositiveButton(voiceModel.getDeletePositive(), onClickListener);
        deleteAlertDialog.setNegativeButton(voiceModel.getDeleteNegative(), onClickListener);
        if (listener.isLiveActivity()) {
            deleteAlertDialog.show();
        }
    }

    private void preparePlayerToPlay() {
        File file = new File(voiceModel.getOutputFilePath() + ".wav");
        // Nothing is played if the ".wav" file is missing or unreadable; the old player is kept in
        // that case.
        if (!file.exists() || !file.canRead()) {
            Logger.logE("Cannot read recorded file. File is not exists");
            return;
        }

        // The old player is released and a new one made, because a MediaPlayer cannot take a
        // second data source without a reset.
        releasePlayer();
        try {
            initPlayer();
            mediaPlayer.setDataSource(voiceModel.getOutputFilePath() + ".wav");
            // Preparation runs asynchronously; onPreparedListener decides whether to start playing
            // or only show the time.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
        } catch (IOException e) {
            Logger.logE("RecordVoicePresenter: preparePlayerToPlay(). Could not open recorded file", e);
        }
    }
    //endregion

    //region Handlers
    private void handleRecordingState() {
        // Pauses the recording and its timer, then renders what was recorded.
        pauseRecording();
        // A transient loss keeps the request, so that the gain ending it comes back here.
        if (!shouldResumeRecording) {
            abandonAudioFocus();
        }
        shouldStopTimer = true;
        if (ticker != null) {
            timeTicker.removeCallbacks(ticker);
        }
        displayRecordedAmplitude(false);
        // If the helper has no output file, nothing usable was captured, so the files are removed
        // and the screen returns to initial.
        if (recordingHelper.outputRecordExists()) {
            listener.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
        } else {
            voiceModel.removeAllRecordedFiles();
            restartRecording();
        }
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordingState() - stop recording");
    }

    private void handleRecordPausedState() {
        // Recording continues into the existing file and focus is requested again.
        resumeRecording();
        requestAudioFocus();
        // Cleared so a later focus gain does not trigger a second resume.
        shouldResumeRecording = false;
        shouldStopTimer = false;
        // The timer restarts, but startRecordTime is not reset, so the 30 second limit counts the
        // whole recording.
        startTimer(true, 1000);
        listener.setButtonState(RecordButton.RecordState.RECORDING);
        // Resuming drops any temporary cut PCM from an earlier edit.
        voiceModel.removeTempPCM();
        Logger.logD("RecordVoicePresenter:RecordButton.handleRecordPausedState() - resume recording");
    }

    private void handleInitialState() {
        // Other audio playback is stopped before the permission check, even if permissions then
        // have to be requested.
        stopStreamPlayback();
        if (checkForPermissionsGranted()) {
            listener.permissionsGranted(true);
            initVoiceListener();
            startRecord();
            Logger.logD("RecordVoicePresenter:RecordButton.handleInitialState() - start recording");
        } else {
            askForPermissions(true);
        }

    }

    private void handlePlayingEdit() {
        // Clearing the flag ends the playEditedFile loop after its current buffer; that thread
        // also resets the button when it exits.
        isPlayingCut = false;
        listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
        Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - pause edit");
    }

    private void handlePauseEdit() {
        // The flag is set before the thread starts so the loop does not end on its first pass.
        isPlayingCut = true;
        listener.setButtonState(RecordButton.RecordState.PLAYING_EDIT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Logger.logD("RecordVoicePresenter:RecordButton.handlePlayingEdit() - play edit");
                playEditedFile();
            }
        }).start();
    }

    //endregion

    //region Listeners
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // In cut mode a prepared player is ignored; the cut preview uses AudioTrack instead.
            if (applyEditState != ApplyEditState.APPLY) {
                if (autoplay) {
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                    isPlayingRecord = true;
                    // The playback ticker re-posts every second while isPlayingRecord is true.
                    startTimer(false, 1000);
                    mp.start();
                }
                // Runs even without autoplay, so a freshly loaded record shows 0 out of its
                // length.
                playerPositionUpdater();
            }
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Focus is dropped and the button returns to PAUSE, so the next press replays from a
            // fresh player.
            abandonAudioFocus();
            playRevertState = PlayRevertState.PAUSE;
            listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
            isPlayingRecord = false;
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logD("RecordVoicePresenterAudio focus changed. New focus is " + PlaybackService.audioFocusChangeToString(focusChange));
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Recording resumes only if it was paused by a transient loss, which is the only
                // case that sets shouldResumeRecording.
                if (listener.getButtonState() == RecordButton.RecordState.RECORD_PAUSED) {
                    if (shouldResumeRecording) {
                        handleRecordPausedState();
                    }
                }
                break;
            // Both transient losses act the same way: recording pauses but keeps focus, a cut
            // preview stops, and plain playback stops with the icon reset.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = true;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            // A permanent loss pauses without the resume flag, so handleRecordingState also gives
            // up focus.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (listener.getButtonState() == RecordButton.RecordState.RECORDING) {
                    shouldResumeRecording = false;
                    handleRecordingState();
                } else if (listener.getButtonState() == RecordButton.RecordState.PLAYING_EDIT) {
                    handlePlayingEdit();
                }
                if (playRevertState == PlayRevertState.PLAY) {
                    playRevertState = PlayRevertState.PAUSE;
                    stopPlay();
                    listener.playRevertCallback(voiceModel.getPlayRevertSource(playRevertState), voiceModel.getPlayRevertCaption(playRevertState));
                }
                break;
            default:
                break;
        }
    }

    private void sendRecordToServer(final String shoutoutMessage) {
        // Conversion and upload run on a worker thread so the main thread is not blocked; the
        // button shows UPLOADING meanwhile.
        listener.setButtonState(RecordButton.RecordState.UPLOADING);
        Thread send = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Converts from the ".pcm" path, then uploads the ".mp3" beside it together
                    // with the typed message; if conversion fails the upload is skipped.
                    recordingHelper.wavToMp3(voiceModel.getOutputFilePath() + ".pcm");
                } catch (IOException e) {
                    Logger.logE("RecordVoicePresenter: sendEditedFileToServer. Error convert Wav to Mp3");
                    return;
                }

                FilesUploader filesUploader = new FilesUploader(FilesUploader.Type.RECORD, new FilesUploader.OnResponseListener() {
                    @Override
                    public void onFailure() {
                        listener.showToast(voiceModel.getUploadFailedMessage(), false);
                        listener.onFailedUpload();
                    }

                    @Override
                    public void onSuccess(Response response) {
                        listener.showToast(voiceModel.getUploadSuccessMessage(), false);
                        listener.onSuccessUpload();
                        // The success callback waits two seconds on its own thread before the
                        // files are deleted and the screen returns to initial.
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Logger.logE("RecordVoicePresenter:sendRecordToServer().  cannot sleep thread", e);
                        }
                        voiceModel.removeAllRecordedFiles();
                        restartRecording();
                    }
                });
                filesUploader.sendRecord(voiceModel.getOutputFilePath() + ".mp3", shoutoutMessage);
            }
        });
        send.start();
    }

    private void handleEditTextEvent(TextInputEditText message, final TextView charactersCounter) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is only refreshed up to 50 characters; longer text leaves it showing
                // the last value.
                if (s.length() > 50 || s.length() < 0) {
                    return;
                }

                charactersCounter.setText(String.format(Locale.getDefault(), voiceModel.getSendFormat(), s.length(), 50));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        message.addTextChangedListener(textWatcher);
    }

    private void showKeyboard(View root) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(root, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View root) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS keeps the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(root.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void playerPositionUpdater() {
        if (mediaPlayer != null) {
            String timeFormat = voiceModel.getTimeFormat();
            // Positions are rounded from milliseconds to whole seconds.
            int currentTime = Math.round(mediaPlayer.getCurrentPosition() / 1000.f);
            int totalTime = Math.round(mediaPlayer.getDuration() / 1000.f);
            // Single-digit values get a fixed zero-padded format. Example: current 3, total 12
            // gives "00:03 / 00:12"; current and total of 10 or more use the model's format.
            if (totalTime < 10) {
                timeFormat = "00:0%1$d / 00:0%2$d";
            } else if (currentTime < 10) {
                timeFormat = "00:0%1$d / 00:%2$d";
            }
            listener.updateTimeText(String.format(Locale.getDefault(), timeFormat, currentTime, totalTime));
        }
    }

    private void startTimer(final boolean infinity, final int delay) {
        // Each call replaces ticker with a new runnable, so later removeCallbacks calls reach only
        // the latest one.
        ticker = new Runnable() {
            public void run() {
                if (infinity) {
                    // Recording mode: each second the display is updated from the counter
                    // formatted as a time. Once the counter passes 30, a simulated press on the
                    // recording button stops the recording.
                    if (startRecordTime <= 30) {
                        if (!shouldStopTimer) {
                            if (recordingHelper.recordedBytesExists) {
                                startRecordTime++;
                                listener.updateTimeText(new SimpleDateFormat(voiceModel.getRecordTimeFormat(), Locale.getDefault()).format(new Date(startRecordTime * 1000)));
                            }
                            timeTicker.postDelayed(this, 1000);
                        }
                    } else {
                        handleRecordButtonClick(RecordButton.RecordState.RECORDING);
                    }
                } else {
                    // Playback mode refreshes the shown position and re-posts only while the
                    // player is marked as playing.
                    if (isPlayingRecord) {
                        playerPositionUpdater();
                        timeTicker.postDelayed(this, delay);
                    }
                }
            }
        };
        timeTicker.postDelayed(ticker, delay);
    }
    //endregion

    //region Audio play

    private void playEditedFile() {
        try {
            // Uses the smallest buffer AudioTrack accepts for the recorder's sample rate and
            // encoding, in mono.
            int bufferSize = AudioTrack.getMinBufferSize(recordingHelper.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO, recordingHelper.getAudioEncoder());
            FileInputStream in = new FileInputStream(voiceModel.getFile());
            int filesize = (int) in.getChannel().size();

            // Start and stop offsets are worked out from the file size on the same halved scale as
            // totalBytesReaded below.
            int skipLeftSize = calculateStartPlayPosition(filesize);
            // The start is rounded up and the stop rounded down to even values so both fall on
            // two-byte boundaries.
            if (skipLeftSize % 2 == 1) {
                skipLeftSize++;
            }

            int skipStoppedSize = calculateStopPlayPosition(filesize);
            if (skipStoppedSize % 2 == 1) {
                skipStoppedSize--;
            }

            audioTrack = new
                    AudioTrack
                    (AudioManager.STREAM_MUSIC,
                            recordingHelper.getSamplerate(),
                            AudioFormat.CHANNEL_OUT_MONO,
                            recordingHelper.getAudioEncoder(),
                            bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();

            byte[] b = new byte[bufferSize];
            int totalBytesReaded = 0;
            boolean isWriteAllowed = false;
            boolean isWriteStopped = false;
            int read;
            while ((read = in.read(b)) != -1) {
                // Each read adds half a buffer to the counter, whatever the actual read length,
                // which is why the offsets are halved and the differences below are doubled back
                // into bytes.
                totalBytesReaded += bufferSize / 2;

                int correctBufferSize = bufferSize;
                int offset = 0;

                // The first buffer that reaches the start point skips its bytes before that point.
                // Example: bufferSize 4000, skipLeftSize 3000: the second read brings the counter
                // to 4000, so offset = 4000 - 1000 * 2 = 2000 and only the buffer's last 2000
                // bytes play.
                if (totalBytesReaded >= skipLeftSize && !isWriteAllowed) {
                    if (skipLeftSize > 0) {
                        offset = bufferSize - (totalBytesReaded - skipLeftSize) * 2;
                    }
                    correctBufferSize = bufferSize - offset;
                    isWriteAllowed = true;
                } else if (skipStoppedSize > 0 && totalBytesReaded >= skipStoppedSize) {
                    correctBufferSize = bufferSize - (totalBytesReaded - skipStoppedSize) * 2;
                    isWriteStopped = true;
                }

                if (isWriteAllowed) {
                    // A short final read is never written past its actual length.
                    audioTrack.write(b, offset, Math.min(correctBufferSize, read - offset));
                }

                if (isWriteStopped) {
                    break;
                }

                // Ends early when the record button cleared isPlayingCut.
                if (!isPlayingCut) {
                    break;
                }
            }
            // The track is stopped and released, and the button returns to paused preview, on
            // every normal exit from the loop.
            audioTrack.stop();
            audioTrack.release();
            isPlayingCut = false;
            listener.setButtonState(RecordButton.RecordState.PAUSED_EDIT);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestAudioFocus() {
        AudioManager am = getAudioManager();
        // On KitKat and later, exclusive transient focus is requested; older versions ask for
        // plain focus on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        AudioManager am = getAudioManager();
        am.abandonAudioFocus(this);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void stopStreamPlayback() {
        listener.stopPlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // The callbacks are cleared first so the player being released cannot report
            // preparation or completion to this presenter.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Set to null so initPlayer creates a fresh player next time.
            mediaPlayer = null;
        }
    }

    private void restartRecording() {
        if (recordingHelper == null) {
            Logger.logE("RecordVoicePresenter restartRecording. recordingHelper is null for some reason");
            return;
        }

        // The waveform is cleared and the helper is pointed at the model's output path again
        // before the screen goes back to initial.
        mVisualizerView.clear();
        recordingHelper.setPath(voiceModel.getOutputFilePath());
        listener.revertToInitial();
    }

    private void pauseRecording() {
        if (recordingHelper != null) {
            // Does nothing if recording was never set up.
            recordingHelper.stopRecording();
        }
    }
    //endregion
}
