/*
 * Bottom-sheet picker with a month wheel and a day wheel for choosing a month and day within a
 * year. Whenever the month wheel reports a selection, updateDays rebuilds the day wheel, so the
 * day list always follows the month position. Confirming reports the one-based month and day plus
 * a February month-end flag, and either button closes the sheet.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class EndDateYearPickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private OnEndDatePickListener listener;
    private WheelView monthWheel;
    private WheelView dayWheel;

    public EndDateYearPickerDialog(Context context, OnEndDatePickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_end_date_year_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }

        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);

        ArrayList<String> months = new ArrayList<>(12);
        for (int i = 0; i < 12; i++) {
            months.add(String.valueOf(i + 1));
        }
        monthWheel.setData(months);

        // Fills the day wheel for the initially selected month; otherwise it would get no data
        // from this dialog until the month wheel reports a selection.
        updateDays();

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelect() {
                //监听月份
                updateDays();
            }
        });
    }


    /**
     * Both arguments are zero-based wheel positions, so setDate(1, 0) selects February and its
     * first day. The day index applies to whatever day list the wheel holds at that moment.
     */
    public void setDate(int month, int day) {
        monthWheel.setCurrentPos(month);
        dayWheel.setCurrentPos(day);
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        // The month length is taken from the current calendar year, so February's list depends on
        // whether that year is a leap year.
        calendar.set(year, monthWheel.getCurrentPos(), 1);
        int month = monthWheel.getCurrentPos() + 1;
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // In a leap year February's 29 becomes 28 numbered days plus the "月末" row, so the row
        // count stays 29.
        if (month == 2) {
            //2月最后一天是月末
            maxDay = maxDay - 1;
        }

        ArrayList<String> days = new ArrayList<>();
        for (int i = 1; i <= maxDay; i++) {
            days.add(i + "日");
        }
        if (month == 2) {
            days.add("月末");
        }
        dayWheel.setData(days);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                int month = monthWheel.getCurrentPos() + 1;
                int day = dayWheel.getCurrentPos() + 1;
                boolean isLastMonth = false;
                if (month == 2) {
                    // Only February can set the flag: in a non-leap year its wheel holds 27 days
                    // plus the month-end row, so index 27 gives day 28, equal to the size 28.
                    if (day == dayWheel.getWhellData().size()) {
                        isLastMonth = true;
                    }
                }
                if (listener != null) {
                    listener.onPicked(month, day, isLastMonth);
                }
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnEndDatePickListener {
        void onPicked(int month, int day, boolean isLastDay);
    }
}
