/*
 * Lets the user pick an hour and minute in a dialog and stores them as a long count of
 * milliseconds since midnight. The constructor holds a Calendar with zeroed seconds,
 * onBindDialogView loads its hour and minute into the picker, and onDialogClosed writes the picked
 * values back.
 */
package moe.obnezo.mangamemo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Настройка выбора времени суток; сохраняется в миллисекундах от полуночи.
 */
public class TimePreference extends DialogPreference {

  private TimePicker timePicker = null;
  private Calendar selectedTime = null;

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    selectedTime = Calendar.getInstance();
    selectedTime.set(Calendar.SECOND, 0);
    selectedTime.set(Calendar.MILLISECOND, 0);
  }

  @Override
  protected View onCreateDialogView() {
    timePicker = new TimePicker(getContext());
    timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

    return timePicker;
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);

    timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      selectedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
      selectedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
      // Example: 7:30 gives (7*60+30)*60*1000L = 27000000; the long factor keeps the final product
      // a long.
      long time = (selectedTime.get(Calendar.HOUR_OF_DAY) * 60 + selectedTime.get(Calendar.MINUTE)) * 60 * 1000L;
      // If the listener rejects the value, nothing is persisted, yet selectedTime already holds
      // the new hour and minute.
      if (callChangeListener(time)) {
        persistLong(time);
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The default stays a raw string and is parsed in onSetInitialValue.
    return(a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) {
    if (restore) {
      // The stored milliseconds since midnight are split back into hour and minute, so a
      // daylight saving change that day does not shift the hour.
      long time = getPersistedLong(0);
      // Example: 27000000 / 3600000 = 7 hours; 27000000 / 60000 = 450, and 450 % 60 = 30 minutes.
      selectedTime.set(Calendar.HOUR_OF_DAY, (int)(time / (60 * 60 * 1000L)));
      selectedTime.set(Calendar.MINUTE, (int)(time / (60 * 1000L) % 60));
    } else {
      // The default must look like "22:05"; without a colon the [1] index throws, and non-numeric
      // parts make Integer.valueOf throw.
      String time = defaultValue.toString();
      String hours = time.split(":")[0];
      String minutes = time.split(":")[1];
      selectedTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hours));
      selectedTime.set(Calendar.MINUTE, Integer.valueOf(minutes));
    }
  }

}
