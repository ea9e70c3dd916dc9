/*
 * Shows a bottom sheet with an hour wheel and a minute wheel, starting at 08:00, and passes the
 * picked pair to a TimeListener when OK is pressed. The constructor fills both wheels and leaves
 * the sheet hidden, so the base class's show() expands it. setTime moves both wheels, and onClick
 * reads their positions. Because each list starts at zero, a wheel's position equals its hour or
 * minute.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TimeListener listener;

    public AlarmClockDialog(Context context, TimeListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_alarm_clock);
        // Starting hidden lets the base show() switch the sheet to expanded once it has appeared.
        BottomSheetBehavior behavior = getBehavior();
        if (behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        hourWheel = (WheelView) findViewById(R.id.dayHour);
        minuteWheel = (WheelView) findViewById(R.id.dayMinute);
        List<String> hourList = new ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            // Pads to two digits, so position 7 reads "07" and position 13 reads "13".
            hourList.add(i < 10 ? "0" + i : "" + i);
        }
        hourWheel.setItems(hourList);
        List<String> minList = new ArrayList<>(60);
        for (int i = 0; i < 60; i++) {
            minList.add(i < 10 ? "0" + i : "" + i);
        }
        minuteWheel.setItems(minList);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        // Positions map straight to values, so (8, 0) selects the rows 08 and 00.
        setTime(8, 0, false);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setTime(int hour, int minute, boolean smooth) {
        hourWheel.setCurrentPos(hour, smooth);
        minuteWheel.setCurrentPos(minute, smooth);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                int hour = hourWheel.getCurrentPos();
                int minute = minuteWheel.getCurrentPos();
                if (listener != null) {
                    listener.onTimeSelected(hour, minute);
                }
            // The OK case has no break and falls through to here, so both buttons dismiss the
            // dialog.
            case R.id.close:
                dismiss();
                break;
        }

    }

    public interface TimeListener {
        void onTimeSelected(int hour, int minute);
    }
}
