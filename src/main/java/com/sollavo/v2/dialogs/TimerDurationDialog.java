/*
 * Offers fixed timer lengths of 15 to 120 minutes plus a custom choice as radio buttons, and
 * reports the chosen button's view id to an OnGetItemListener. onCreateDialog preselects the
 * button whose id arrives in the "timer_duration" argument and then listens. A fixed choice
 * reports through the checked-change listener and the custom choice through a click listener, and
 * either report closes the dialog. The listener comes from setListener or from a
 * SleepTimerActivity host in onAttach.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.bralevio.v2.rc.R;

public class TimerDurationDialog extends DialogFragment{

    RadioGroup group;
    RadioButton radio_15;
    RadioButton radio_30;
    RadioButton radio_45;
    RadioButton radio_60;
    RadioButton radio_90;
    RadioButton radio_120;
    RadioButton radio_custom;

    TextView dialogTitle;
    private Context context;

    public interface OnGetItemListener{
        void onGetItem(int viewId);
    }

    OnGetItemListener listener;

    private void getLocalisation() {
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));

        // For 15 the label is "15", a space, then the localized radio_text string.
        String minutesLabel = LocaleUtils.getInstance().getString(R.string.radio_text);

        String radio_text = String.valueOf(15) + " " + minutesLabel;
        radio_15.setText(radio_text);

        radio_text = String.valueOf(30) + " " + minutesLabel;
        radio_30.setText(radio_text);

        radio_text = String.valueOf(45) + " " + minutesLabel;
        radio_45.setText(radio_text);

        radio_text = String.valueOf(60) + " " + minutesLabel;
        radio_60.setText(radio_text);

        radio_text = String.valueOf(90) + " " + minutesLabel;
        radio_90.setText(radio_text);

        radio_text = String.valueOf(120) + " " + minutesLabel;
        radio_120.setText(radio_text);

        radio_custom.setText(LocaleUtils.getInstance().getString(radio_custom.getText()));
    }

    private void initControls(View v) {
        dialogTitle = v.findViewById(R.id.duration_dialog_title);

        radio_15 = v.findViewById(R.id.radio_15);
        radio_30 = v.findViewById(R.id.radio_30);
        radio_45 = v.findViewById(R.id.radio_45);
        radio_60 = v.findViewById(R.id.radio_60);
        radio_90 = v.findViewById(R.id.radio_90);
        radio_120 = v.findViewById(R.id.radio_120);
        radio_custom = v.findViewById(R.id.radio_custom);
        getLocalisation();
    }

    /**
     * Returns the index of the group's direct child with this id, or 0 (the first button) when
     * none matches.
     */
    public int getPositionById(int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Because this runs at attach time, a SleepTimerActivity host replaces any listener set
        // earlier.
        if (context instanceof SleepTimerActivity) {
            listener = (SleepTimerActivity) context;
            Log.e("SleepTimerActivity","Dialog listener has been successfully returned");
        }
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.timer_total_duration, null);
        initControls(view);
        // group must be set here, before getPositionById reads it.
        group = view.findViewById(R.id.radio_duration_container);
        // The argument must hold a radio button id; a missing key reads as 0 and selects the first
        // button.
        int pos = getPositionById(getArguments().getInt("timer_duration"));
        ((RadioButton) group.getChildAt(pos)).setChecked(true);
        // Attached after the preselection, so checking the initial button does not report it.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group,int checkedId) {
                // Custom is skipped here and reported by its click listener instead. That listener
                // also fires when custom is already checked, where no check change happens.
                if (R.id.radio_custom != checkedId) {
                    listener.onGetItem(checkedId);
                    TimerDurationDialog.this.dismiss();
                }
            }
        });
        group.findViewById(R.id.radio_custom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGetItem(view.getId());
                TimerDurationDialog.this.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    public void setListener(OnGetItemListener listener) {
        this.listener = listener;
    }
}
