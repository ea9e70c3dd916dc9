/*
 * Shows a month calendar in a bottom sheet, with previous and next month buttons and a header
 * showing the year and month. The arrows move the CalendarPicker, which reports back through
 * onMonthChanged so the header is refreshed. Tapping a day passes the year, month and day to the
 * listener and closes the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CalendarPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 从底部弹出的日历对话框
 */

public class CalendarDialog extends BaseBottomSheetDialog implements View.OnClickListener,CalendarPicker.CalendarListener{

    private CalendarPicker calendar;

    private TextView monthText;

    private OnDateSelectListener listener;

    public CalendarDialog(Context context,OnDateSelectListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_date_picker_dialog);
        if(getBehavior() != null)
            // 5: hidden state
            getBehavior().setState(5);
        calendar = (CalendarPicker) findViewById(R.id.calendar);
        monthText = (TextView) findViewById(R.id.month_now);
        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        calendar.setCalendarListener(this);
        // Only days of the shown month are drawn; days from the neighbouring months are hidden.
        calendar.setShowNextMonthDays(false);
        calendar.setShowPrevMonthDays(false);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0 and showMonth takes months from 1, hence the + 1.
        showMonth(c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1);
    }

    public void setPickedDate(Date date){
        calendar.setUserPickedDate(date,true);
    }

    /**
     * Sets the picker and the header together; the header zero-pads the month, so month 3 prints
     * as 03.
     */
    public void showMonth(int year,int month){
        calendar.setShowMonth(year,month);
        monthText.setText(String.format(Locale.CHINA,"%d年%02d月",year,month));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.month_before:
                calendar.showPreviousMonth();
                break;
            case R.id.month_after:
                calendar.showNextMonth();
                break;
            case R.id.close:
                dismiss();
                break;
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        monthText.setText(String.format(Locale.CHINA,"%d年%02d月",year,month));
    }

    @Override
    public void onDaySelected(int year, int month, int day) {
        // The listener may be null; the dialog closes after a day pick either way.
        if (listener != null)
            listener.onDateSelected(year,month,day);
        dismiss();
    }

    public interface OnDateSelectListener{
        void onDateSelected(int year,int month,int day);
    }

    /**
     * Forwards the flag unchanged to CalendarPicker.setDisableFutureDays.
     */
    public void setDisableFutureDays2(boolean disableFutureDays2) {
        calendar.setDisableFutureDays(disableFutureDays2);
    }
}
