package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sollavo.v2.utils.AlarmWakeUpManager;

/**
 * The days of the week in the repeat dialog; the days the alarm repeats on come checked.
 */
public class RepeatDaysAdapter extends ArrayAdapter<String> {

    /** Checks a row of the dialog's list. */
    public interface onSelectDayListener {
        void setChecked(int pos, boolean checked);
    }

    private onSelectDayListener selectListener;

    public RepeatDaysAdapter(Context context, int rowLayout, String[] days) {
        super(context, rowLayout, days);
    }

    public void setSelectListener(onSelectDayListener listener) {
        selectListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // the rows are Sunday first, as Calendar numbers the days from 1
        if (convertView == null && selectListener != null
                && AlarmWakeUpManager.getInstance().getDays().contains(position + 1)) {
            selectListener.setChecked(position, true);
        }
        return row;
    }
}
