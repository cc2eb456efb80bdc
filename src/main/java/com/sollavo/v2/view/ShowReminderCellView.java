/*
 * Renders one show reminder into the shared list cell layout. It blanks every field the reminder's
 * show lacks and turns the show's ISO start time into a local weekday and time.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.DateHelper;

import java.text.ParseException;

/**
 * A row of the reminders list: the reminded show's image, name and start time.
 */
public class ShowReminderCellView extends LinearLayout {

    private final SimpleDraweeView image;
    private final TextView name;
    private final TextView startTime;

    public ShowReminderCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // list_cell is inflated into this row; its image, title and subtitle slots hold the show's
        // picture, name and start time.
        inflate(context, R.layout.list_cell, this);
        image = findViewById(R.id.cell_image);
        name = findViewById(R.id.cell_title);
        startTime = findViewById(R.id.cell_subtitle);
    }

    public void configure(ShowReminderModel reminder) {
        // A reminder without a show clears all three fields, so a reused row keeps nothing from
        // its last use.
        ShowModel show = reminder.getShow();
        name.setText(show != null ? show.getName() : null);
        startTime.setText(show != null ? formatStart(show.getStartTime()) : null);
        String url = show != null ? show.getImageUrl() : null;
        image.setImageURI(TextUtils.isEmpty(url) ? null : url);
    }

    /**
     * Returns null, leaving the line blank, for an empty string or one DateHelper cannot parse.
     * Otherwise it formats the instant in the device's locale and time zone as an abbreviated
     * weekday plus the time.
     */
    private String formatStart(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return null;
        }
        try {
            long millis = DateHelper.calendar(iso).getTimeInMillis();
            return DateUtils.formatDateTime(getContext(), millis,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
        } catch (ParseException e) {
            return null;
        }
    }
}
