/*
 * A bottom-sheet picker for a date plus hour and minute wheels. It opens at the current time. The
 * year label follows the date wheel. On OK, the chosen date, hour and minute go to the
 * DateTimeListener and the sheet closes. Close just dismisses it.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelDatePickerView;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DetailTimePickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private final DateTimeListener listener;
    private WheelDatePickerView datePicker;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    public DetailTimePickerDialog(Context context, DateTimeListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_detail_time_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }
        initViews();
    }

    /**
     * Each wheel position is the same as its value, because the items start at 0. For example,
     * hour 7 is position 7, which shows "07".
     */
    public void setDateTime(Date currentDate, int hour, int minute) {
        datePicker.setCurrentDate(currentDate, false);
        hourWheel.setCurrentPos(hour, false);
        minuteWheel.setCurrentPos(minute, false);
    }

    private void initViews() {
        datePicker = (WheelDatePickerView) findViewById(R.id.wheel_date);
        hourWheel = (WheelView) findViewById(R.id.wheel_hour);
        minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
        final TextView yearText = (TextView) findViewById(R.id.tv_year);

        datePicker.setOnDateSelectListener(new WheelDatePickerView.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // Date.getYear counts years since 1900, so a value of 100 becomes 2000 before it
                // is shown with the year suffix.
                int year = date.getYear() + 1900;
                yearText.setText(year + "年");
            }
        });

        List<String> datas = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Values below 10 get a leading zero, so 5 becomes "05" while 10 stays "10". The hour
            // wheel gets 24 items and the minute wheel 60.
            datas.add(i > 9 ? i + "" : "0" + i);
        }
        hourWheel.setItems(datas);

        datas = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            datas.add(i > 9 ? i + "" : "0" + i);
        }
        minuteWheel.setItems(datas);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        // This runs last, after both wheels have items, so positions 0 to 23 and 0 to 59 exist
        // when the current time is applied.
        setCurrentTimeNow();
    }

    private void setCurrentTimeNow() {
        Calendar now = Calendar.getInstance();
        setDateTime(now.getTime(), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                Date date = datePicker.getCurrentDate();
                int hour = hourWheel.getCurrentPos();
                // The positions are passed on as the hour and minute values, relying on the
                // zero-based item lists built in initViews.
                int minute = minuteWheel.getCurrentPos();
                if (listener != null) {
                    listener.onDateTimeSelected(date, hour, minute);
                }
                dismiss();
                break;
        }

    }

    public interface DateTimeListener {
        void onDateTimeSelected(Date date, int hour, int minute);
    }
}
