/*
 * Wraps an AlertDialog with an hours picker and a minutes picker, and reports the chosen span in
 * milliseconds. The constructor inflates the view, binds and localizes it and sets up both
 * pickers, so the setters work right away. start() then builds and shows the dialog, and it must
 * come before any button click, since onClick dismisses that dialog. The minutes picker counts
 * steps from 1 to minutesDivider, each worth 60 / minutesDivider minutes.
 */
package com.sollavo.v2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener
{
 
  public interface OnTimeSelectedListener
  {
    void onCancel();
    void onTimeSelected(long time);
  }
 
  /**
   * With the default of 6 minute steps, each step is 10 minutes.
   */
  private static final int NUM_MINUTES = 6;
  private static final int MAX_HOURS = 6;
 
  private NumberPicker npHours;
  private NumberPicker npMinutes;
  private Button positiveButton;
  private Button negativeButton;
 
  private View dialogView;
  private TextView dialogTitle;
  private TextView dialogSubtitle;
  private AlertDialog dialog;
 
  private OnTimeSelectedListener listener;
  private int minutesDivider;

  Context context;
 
  public SleepTimerDialog(final Context context, final OnTimeSelectedListener listener)
  {
    this(context, listener, MAX_HOURS, NUM_MINUTES);
  }


 
  public SleepTimerDialog(final Context context, final OnTimeSelectedListener listener, final int maxHours,
      final int minutesDivider)
  {
    super();
 
    dialogView = View.inflate(context, R.layout.dialog_sleep_timer, null);
    this.context = context;
    this.minutesDivider = minutesDivider;
    this.listener = listener;
 
    initControls(dialogView);
 
    npHours.setMinValue(0);
    npHours.setMaxValue(maxHours);

    // Labels are padded to two characters, for example " 3".
    String[] hourValues = new String[maxHours + 1];
    for (int i = 0; i <= maxHours; i++)
    {
      hourValues[i] = String.format("%2d", i);
    }
    npHours.setDisplayedValues(hourValues);
    npHours.setValue(0);
 
    // Starting at 1 keeps the shortest span at one step.
    npMinutes.setMinValue(1);
    npMinutes.setMaxValue(minutesDivider);

    String[] minuteValues = new String[minutesDivider];
    for (int i = 0; i < minutesDivider; i++)
    {
      // Labels show step numbers, not minutes: with 6 steps they read 1 to 6.
      minuteValues[i] = String.format(Locale.getDefault(), "%2d", i + 1);
    }
    npMinutes.setDisplayedValues(minuteValues);
    // Preselects step minutesDivider / 4, which is step 1 for a divider of 6.
    npMinutes.setValue(minutesDivider / 4);
 
  }

  private void getLocalisation() {
    dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
    dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
    positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
  }

  private void initControls(View view) {
    npHours = view.findViewById(R.id.npHours);
    npMinutes = view.findViewById(R.id.npMinutes);
    // The buttons are looked up on the dialogView field, which the constructor sets before calling
    // this and also passes in as view.
    positiveButton = dialogView.findViewById(R.id.time_dialog_positive);
    positiveButton.setOnClickListener(this);
    negativeButton = dialogView.findViewById(R.id.time_dialog_negative);
    negativeButton.setOnClickListener(this);
    dialogTitle = view.findViewById(R.id.repeat_dialog_title);
    dialogSubtitle = view.findViewById(R.id.repeat_dialog_subtitle);
    getLocalisation();
  }
 
  public void setHoursValue(final int value)
  {
    npHours.setValue(value);
  }
 
  public void setMinutesValue(final int value)
  {
    npMinutes.setValue(value);
  }
 
  /**
   * Hours 1 and step 3 with a divider of 6 give 3600000 + 3 × 10 × 60000 = 5400000 ms. 60 /
   * minutesDivider is integer division, so a divider of 7 gives 8-minute steps.
   */
  private long toMillis(final int hours, final int minutes)
  {
    long millis = TimeUnit.HOURS.toMillis(hours);
    millis += TimeUnit.MINUTES.toMillis((minutes * (60 / minutesDivider)));
    return millis;
  }
 
  public void start()
  {
    // Each call builds a new dialog, and a back press or an outside touch reports onCancel.
    dialog = new AlertDialog.Builder(context).setView(dialogView)
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (SleepTimerDialog.this.listener != null)
            {
              SleepTimerDialog.this.listener.onCancel();
            }
          }
        }).create();
    // Outside a live Activity the show call is wrapped, so a failure there is printed instead of
    // thrown.
    if (context instanceof Activity && !((Activity) context).isFinishing())
    {
      dialog.show();
    }
    else
    {
      try
      {
        dialog.show();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
 
    }
  }
 
  /**
   * Does nothing before start() or once the dialog is closed.
   */
  public void stop()
  {
    if (dialog != null && dialog.isShowing())
    {
      dialog.dismiss();
    }
  }
 
  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.time_dialog_positive:
        if (listener != null)
        {
          long time = toMillis(npHours.getValue(), npMinutes.getValue());
          listener.onTimeSelected(time);
        }
        break;
      case R.id.time_dialog_negative:
        if (listener != null)
        {
          listener.onCancel();
        }
        break;
    }
    // dismiss() does not raise the cancel listener, so the negative button reports onCancel only
    // once.
    dialog.dismiss();
  }

  public void setDialogSubtitle(final String subtitle)
  {
    dialogSubtitle.setText(LocaleUtils.getInstance().getString(subtitle));
  }
 
  public void setDialogTitle(final String title)
  {
    dialogTitle.setText(LocaleUtils.getInstance().getString(title));
  }

  /**
   * The int overloads look the text up by resource id instead of by string.
   */
  public void setDialogSubtitle(final int subtitle)
  {
    dialogSubtitle.setText(LocaleUtils.getInstance().getString(subtitle));
  }

  public void setDialogTitle(final int title)
  {
    dialogTitle.setText(LocaleUtils.getInstance().getString(title));
  }
}
