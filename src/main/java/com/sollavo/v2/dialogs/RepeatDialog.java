/*
 * Lets the user pick repeat weekdays from a multiple-choice list of day names in the LocaleUtils
 * locale, and hands the picks to an OnRepeatDaysListener as day numbers 1 to 7. onAttach keeps the
 * context, onCreate builds the seven names, and onCreateDialog uses both to bind RepeatDaysAdapter
 * to the ListView. The adapter reports taps back through setChecked, and the positive button reads
 * the ListView's checked positions.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.adapter.RepeatDaysAdapter;
import com.bralevio.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class RepeatDialog extends DialogFragment implements  RepeatDaysAdapter.onSelectDayListener,View.OnClickListener {

    TextView dialogTitle;
    Button positiveButton;
    Button negativeButton;
    ListView holder;
    /**
     * Holds seven names in getWeekdays order, so index 0 is Sunday.
     */
    String[] days;
    private Context context;

    public interface OnRepeatDaysListener {
        void onGetDays(ArrayList<Integer> days);
    }

    OnRepeatDaysListener listener;

    private void getLocalisation() {
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }

    private void initControls(View view) {
        positiveButton = view.findViewById(R.id.repeat_dialog_positive);
        positiveButton.setOnClickListener(this);

        negativeButton = view.findViewById(R.id.repeat_dialog_negative);
        negativeButton.setOnClickListener(this);
        holder = view.findViewById(R.id.days_repeat_holder);
        holder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        dialogTitle = view.findViewById(R.id.repeat_dialog_title);

        getLocalisation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // This runs when the fragment attaches, so with this host it replaces any listener passed
        // earlier to setDaysListener.
        if (context instanceof AlarmSettingsActivity)
            listener = (AlarmSettingsActivity) context;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.repeat_dialog_positive) {
            // The array can hold entries for positions that were checked and then cleared, with
            // false values, hence the test below.
            SparseBooleanArray checked = holder.getCheckedItemPositions();
            ArrayList<Integer> selectedItems = new ArrayList<>(checked.size());
            for (int i = 0; i < checked.size(); i++) {
                int key = checked.keyAt(i);
                boolean value = checked.get(key);
                if (value) {
                    // Position plus one matches Calendar's day constants: Monday and Friday, at
                    // positions 1 and 5, become 2 and 6.
                    selectedItems.add(key + 1);
                }
            }
            listener.onGetDays(selectedItems);
        }
        // The negative button only closes the dialog.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Day names follow the LocaleUtils locale, not the device's.
        DateFormatSymbols symbols = new DateFormatSymbols(LocaleUtils.getInstance().getLocale());
        String[] daysOfTheWeek = symbols.getWeekdays();
        days = new String[7];
        // getWeekdays() leaves index 0 empty, so copying starts at 1
        System.arraycopy(daysOfTheWeek, 1, days, 0, days.length);

    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        View v = View.inflate(context,R.layout.repeat_dialog,null);
        initControls(v);
        RepeatDaysAdapter adapter = new RepeatDaysAdapter(context,R.layout.simple_list_item_multiple_choice,days);
        adapter.setSelectListener(this);
        holder.setAdapter(adapter);
        builder.setView(v);
        return builder.create();
    }

    /**
     * Keeps the ListView's checked set, which onClick reads, in step with the taps the adapter
     * reports.
     */
    @Override public void setChecked(int pos,boolean checked) {
        holder.setItemChecked(pos,checked);
    }

    public void setDaysListener(OnRepeatDaysListener listener) {
        this.listener = listener;
    }
}
