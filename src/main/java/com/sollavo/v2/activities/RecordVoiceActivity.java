/*
 * Runs the voice-recording screen as a passive view. Clicks, cut-marker drags, back and home
 * presses and permission results are forwarded to a RecordVoicePresenter. The presenter calls back
 * through the RecordVoiceListener methods to switch button states, hints, visibility and the timer
 * text. The presenter must exist before initControls runs, because setLocalization at its end
 * already uses it. The visualizer and both cut markers are attached only after their views are
 * looked up. Several callbacks wrap their view changes in runOnUiThread, so the presenter can call
 * them from other threads.
 */
package com.sollavo.v2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

public class RecordVoiceActivity extends TrackableActivity implements View.OnClickListener,
        RecordVoicePresenter.RecordVoiceListener, EditMarkerView.EditMarkerListener {

    private static final String TAG = "VoiceRecorder";

    TextView hintText;
    TextView playRevertHint;
    TextView editApplyHint;
    TextView recordHeader;
    TextView recordTime;
    VisualizerView visualizerView;
    AmplitudeSelector leftSelector;
    RecordButton recordButton;
    MaterialButton sendRecordButton;
    ImageView recordPlaceHolder;
    ViewGroup visualizerParent;
    EditMarkerView leftSideCutter;
    EditMarkerView rightSideCutter;
    ImageView playRecordButton;
    ImageView editRecordButton;
    ConstraintLayout mainButtonsContainer;

    private RecordVoicePresenter voicePresenter;

    Handler timeTicker;
    /**
     * These values are set as view tags on the four hint TextViews in initControls, so each view
     * carries its text role (header, footer, play/revert, edit/apply).
     */
    public static final int HEADER_TEXT = 0;
    public static final int FOOTER_TEXT = 1;
    public static final int PLAY_REVERT_TEXT = 2;
    public static final int EDIT_APPLY_TEXT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        // This is created before initControls because setLocalization, called at the end of
        // initControls, reads voicePresenter.
        voicePresenter = new RecordVoicePresenter(this);
        initControls();
        voicePresenter.attachVisualizer(visualizerView);
        voicePresenter.attachEditSelectors(leftSideCutter, rightSideCutter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isFinishing() tells the presenter whether the activity is closing for good or only
        // leaving the screen.
        voicePresenter.stop(isFinishing());
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before super.onDestroy runs.
        voicePresenter.destroy();
        super.onDestroy();
    }

    private void initControls() {

        recordTime = findViewById(R.id.record_header_time);

        recordHeader = findViewById(R.id.record_header);
        recordHeader.setTag(HEADER_TEXT);

        timeTicker = new Handler();

        hintText = findViewById(R.id.start_record_info);
        hintText.setTag(FOOTER_TEXT);

        visualizerView = findViewById(R.id.visualizer);

        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);

        sendRecordButton = findViewById(R.id.sendRecordButton);
        sendRecordButton.setOnClickListener(this);

        playRecordButton = findViewById(R.id.play_revert_recorded);
        playRecordButton.setOnClickListener(this);

        playRevertHint = findViewById(R.id.play_revert_record);
        playRevertHint.setTag(PLAY_REVERT_TEXT);

        editRecordButton = findViewById(R.id.cut_apply_record);
        editRecordButton.setOnClickListener(this);

        editApplyHint = findViewById(R.id.edit_apply_record);
        editApplyHint.setTag(EDIT_APPLY_TEXT);

        mainButtonsContainer = findViewById(R.id.record_buttons_container);
        recordPlaceHolder = findViewById(R.id.default_record_holder);
        visualizerParent = findViewById(R.id.wave_scale_holder);
        leftSideCutter = findViewById(R.id.left_cuter);
        // The activity is not a View.OnTouchListener, so this must be an EditMarkerView overload
        // taking the EditMarkerListener; drags come back through markerTouchStart, markerTouchMove
        // and markerTouchEnd.
        leftSideCutter.setOnTouchListener(this);
        rightSideCutter = findViewById(R.id.right_cuter);
        rightSideCutter.setOnTouchListener(this);
        leftSelector = findViewById(R.id.left_selector);
        // This runs last because it reads recordButton and sendRecordButton, which must already be
        // looked up.
        setLocalization();
    }

    private void setLocalization() {
        voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
        voicePresenter.translateTitle(sendRecordButton);
    }

    /**
     * The send button and the footer hint take turns. VISIBLE shows the send button and hides the
     * hint with INVISIBLE, which keeps its layout space. INVISIBLE or GONE for the button makes
     * the hint VISIBLE.
     */
    private void setSendRecordVisibility(int visibility) {
        sendRecordButton.setVisibility(visibility);
        hintText.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void applyEditCallback(int buttonRes, String buttonCaption, boolean isEditState) {
        editRecordButton.setImageResource(buttonRes);
        editApplyHint.setText(buttonCaption);
        // While editing, the send button is hidden and the footer hint shows in its place.
        setSendRecordVisibility(isEditState ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Activity.requestPermissions exists only from API 23; the annotation silences the lint check
     * but does not guard older devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void callPermissionsRequest(String[] permissions, int code) {
        requestPermissions(permissions, code);
    }

    @Override
    public void closePage() {
        this.finish();
    }

    @Override
    public void displayRecordAmplitude() {
        leftSideCutter.setVisibility(View.INVISIBLE);
        leftSideCutter.setX(0);
        rightSideCutter.setVisibility(View.INVISIBLE);
        rightSideCutter.setX(visualizerView.getWidth() - rightSideCutter.getWidth());
        hintText.setVisibility(View.VISIBLE);
        leftSelector.clear();
        visualizerView.clearOffsets();
    }

    @Override
    public RecordButton.RecordState getButtonState() {
        return recordButton.getButtonState();
    }

    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    @Override
    public Activity getViewActivity() {
        return this;
    }

    /**
     * Releasing a marker needs no work; only start and move reach the presenter.
     */
    @Override
    public void markerTouchEnd(EditMarkerView marker) {

    }

    @Override
    public void markerTouchMove(EditMarkerView marker, float moveEvent) {
        voicePresenter.moveEditRecord(marker, moveEvent);
    }

    @Override
    public void markerTouchStart(EditMarkerView marker, float startEvent) {
        voicePresenter.startEditRecord(marker, startEvent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity stays open unless the presenter
        // closes it.
        voicePresenter.handleHomeButtonClick();
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than these four ids are ignored.
        switch (view.getId()) {
            case R.id.record_button:
                voicePresenter.handleRecordButtonClick(recordButton.getButtonState());
                break;
            case R.id.play_revert_recorded:
                voicePresenter.handlePlayRevertButton();
                break;
            case R.id.sendRecordButton:
                voicePresenter.openMessageDialog();
                break;
            case R.id.cut_apply_record:
                voicePresenter.handleEditApplyButton();
                break;
            default:
                break;
        }
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(getToolbarTitle());

    }

    protected String getToolbarTitle() {
        PageModel.Type drawerItemType = getDrawerItemType();
        // A missing features model, or no page model for RECORD, gives an empty toolbar title.
        PageModel pageModel = SollavoDataStore.getInstance().getFeaturesModel() == null ? null : SollavoDataStore
                .getInstance().getFeaturesModel().getPageModel(drawerItemType);
        if (pageModel != null) {
            return pageModel.getTitle(this);
        } else {
            return "";
        }
    }

    @Override
    public boolean isLiveActivity() {
        return GcmRegisterUtils.checkForLiveActivity(this);
    }

    @Override
    protected boolean isFloatingPage() {
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel == null) {
            return false;
        }
        // This is reached only when the first getClientFeatures() call returned non-null.
        PageModel pageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
        return pageModel != null && pageModel.isFloatingAd();
    }

    @Override
    public void onFailedUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the button state is restored here; the hint texts are not refreshed, unlike
                // in setButtonState.
                recordButton.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            voicePresenter.handleHomeButtonClick();
        }
        // Every item counts as consumed, including those other than home, so none falls through to
        // the superclass.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        voicePresenter.handlePermissionsResponse(requestCode, permissions, grantResults);
    }

    @Override
    public void onSuccessUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(RecordButton.RecordState.UPLOADED);
                visualizerView.clear();
            }
        });
    }

    @Override
    public void permissionsGranted(boolean result) {
        // A false result changes nothing here.
        if (result) {
            // This switches to RECORDING and swaps the placeholder image for the visualizer and
            // the timer.
            setButtonState(RecordButton.RecordState.RECORDING);
            recordButton.downscale();
            recordPlaceHolder.setVisibility(View.GONE);
            visualizerParent.setVisibility(View.VISIBLE);
            recordTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void playRevertCallback(int iconResource, String buttonCaption) {
        playRecordButton.setImageResource(iconResource);
        playRevertHint.setText(buttonCaption);
    }

    @Override
    public void revertToInitial() {
        // setButtonState posts its own runnable first. Off the UI thread, that runnable runs
        // before the layout reset below; on the UI thread, both run at once in this order.
        setButtonState(RecordButton.RecordState.INITIAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setVisibility(View.GONE);
                recordButton.upscale();
                recordPlaceHolder.setVisibility(View.VISIBLE);
                visualizerParent.setVisibility(View.GONE);
                leftSideCutter.setVisibility(View.GONE);
                rightSideCutter.setVisibility(View.GONE);
                mainButtonsContainer.setVisibility(View.VISIBLE);
                leftSelector.clear();
                editRecordButton.setVisibility(View.INVISIBLE);
                playRecordButton.setVisibility(View.INVISIBLE);
                playRevertHint.setVisibility(View.INVISIBLE);
                editApplyHint.setVisibility(View.INVISIBLE);
                setSendRecordVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void setButtonState(final RecordButton.RecordState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(state);
                // Each hint is chosen from the state the button reports after it is set.
                voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
                voicePresenter.setRecordHint(recordHeader, recordButton.getButtonState());
                voicePresenter.setRecordHint(playRevertHint, recordButton.getButtonState());
                voicePresenter.setRecordHint(editApplyHint, recordButton.getButtonState());
                // Only RECORDING and RECORD_PAUSED change visibility; other states, such as
                // INITIAL or UPLOADED, leave the controls as they are.
                switch (state) {
                    case RECORDING:
                        editRecordButton.setVisibility(View.INVISIBLE);
                        playRecordButton.setVisibility(View.INVISIBLE);
                        playRevertHint.setVisibility(View.INVISIBLE);
                        editApplyHint.setVisibility(View.INVISIBLE);
                        setSendRecordVisibility(View.INVISIBLE);
                        break;
                    case RECORD_PAUSED:
                        editRecordButton.setVisibility(View.VISIBLE);
                        playRecordButton.setVisibility(View.VISIBLE);
                        playRevertHint.setVisibility(View.VISIBLE);
                        editApplyHint.setVisibility(View.VISIBLE);
                        setSendRecordVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void showCutScreen() {
        leftSideCutter.setVisibility(View.VISIBLE);
        rightSideCutter.setVisibility(View.VISIBLE);
    }

    @Override
    public void showToast(final String message, final boolean answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordVoiceActivity.this, message, Toast.LENGTH_LONG).show();
                // When answer is true, the page closes right after showing the toast.
                if (answer) {
                    RecordVoiceActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void stopPlayer() {
        // Playback counts as active if the service instance is playing, or the helper reports
        // playing or buffering; the helper is told to stop only then.
        boolean isPlaying = (PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying())
                || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        if (isPlaying) {
            PlaybackServiceHelper.stop(this);
        }
    }

    @Override
    public void updateAmplitudeSelector(float endSelect, int drawCrop) {
        leftSelector.setDrawRect(endSelect, drawCrop);
    }

    @Override
    public void updateTimeText(final String time) {
        // The text is posted to the UI thread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setText(time);
            }
        });
    }
}
