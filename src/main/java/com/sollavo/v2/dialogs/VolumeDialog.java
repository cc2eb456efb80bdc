/*
 * Lets the user set the alarm volume on a SeekBar whose steps match the device's music stream
 * volume steps. The PERCENT argument is turned into a starting step. The positive button saves the
 * raw step to PreferenceSettings and reports it as a percent to an onSaveVolumeListener, taken
 * from setVolumeListener or an AlarmSettingsActivity host.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

public class VolumeDialog extends DialogFragment implements View.OnClickListener {

    public interface onSaveVolumeListener{
        void OnGetVolume(int percent);
    }

    public static final String PERCENT= "percent";

    onSaveVolumeListener listener;

    SeekBar sBar;
    TextView dialogTitle;
    Button positiveButton;
    Button negativeButton;

    /**
     * Set in onCreateDialog and read by onClick to turn the saved step back into a percent.
     */
    int maxVolume;

    private Context context;

    private void getLocalisation() {
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
    }

    private void initControls(View view) {

        positiveButton = view.findViewById(R.id.volume_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = view.findViewById(R.id.volume_dialog_negative);
        negativeButton.setOnClickListener(this);

        sBar = view.findViewById(R.id.volumeSeekBar);
        dialogTitle = view.findViewById(R.id.volume_dialog_title);
        getLocalisation();
    }

    private int percentToVolume(int percent, int max_volume) {
        // With a maximum of 15, 50 percent gives 7.5, which rounds to 8. Anything that rounds to 0
        // becomes 1, so step 0 is never preset.
        int volume = Math.round(max_volume * percent / 100f);
        if (volume == 0) volume=1;
        return volume;
    }

    private int volumeToPercent(int current_value, int max_volume) {
        // Math.round on an int changes nothing and the division truncates: step 8 of 15 gives 800
        // / 15 = 53, so 50 percent comes back as 53.
        return (Math.round(current_value * 100))/max_volume;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // A host of this type replaces any listener set earlier through setVolumeListener.
        if (context instanceof AlarmSettingsActivity)
            listener = (AlarmSettingsActivity) context;

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.volume_dialog_positive) {
            // The preference keeps the step, while the listener gets a percent.
            PreferenceSettings.getInstance().writeAlarmVolume(sBar.getProgress());
            listener.OnGetVolume(volumeToPercent(sBar.getProgress(), maxVolume));
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_volume_control,null);
        initControls(view);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sBar.setMax(maxVolume);


        // Without arguments the bar starts at its default of 0.
        if (getArguments() != null) {
            int percent = getArguments().getInt(PERCENT);
            sBar.setProgress(percentToVolume(percent, maxVolume));
        }
        builder.setView(view);
        return builder.create();
    }

    public void setVolumeListener(onSaveVolumeListener listener) {
        this.listener =listener;
    }


}
