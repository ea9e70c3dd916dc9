/*
 * Bottom-sheet picker with one wheel for either a day of the month or a day of the week, fixed by
 * the constructor's pickerType. The constructor fills the wheel, and selectDay moves it to a
 * zero-based position. The confirm button turns the wheel position into a one-based value, reports
 * it through the listener and closes the sheet; the close button only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class EndDateWeekMonthPickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private OnEndDateWeekMonthPickListener listener;
    private String[] weekNames;
    private ArrayList<String> dayItems;
    private int pickerType;
    private WheelView dayWheel;

    public EndDateWeekMonthPickerDialog(Context context, OnEndDateWeekMonthPickListener listener,int pickerType) {
        super(context);
        this.listener = listener;
        this.pickerType = pickerType;
        setContentView(R.layout.view_end_date_week_month_picker);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);
        // type 1 picks a day of the month, otherwise a day of the week
        if (pickerType == 1)  {
            // Capacity 29 holds the 28 numbered days plus the trailing last-day entry, so in month
            // mode the wheel always has exactly 29 items.
            dayItems = new ArrayList<>(29);
            for (int i = 1; i <= 28; i++) {
                dayItems.add(i + "日");
            }
            dayItems.add("每月最后一天");
            dayWheel.setData(dayItems);
        } else {
            weekNames = context.getResources().getStringArray(R.array.week);
            dayWheel.setData(Arrays.asList(weekNames));
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }


    /**
     * Takes a zero-based wheel index: in month mode, day 27 selects the "28日" row, while day 30 is
     * past the 29 items and lands on index 28, the last-day row.
     */
    public void selectDay(int day) {
        int size = dayWheel.getWhellData().size();
        //当前月不够day条数据 选最后一天
        if (day >= size) {
            dayWheel.setCurrentPos(size - 1);
        } else {
            dayWheel.setCurrentPos(day);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                if (listener != null) {
                    if (pickerType == 1) {
                        int day = dayWheel.getCurrentPos() + 1;
                        boolean isLastMonth = false;
                        // The last-day flag is set only when the last row is chosen: index 28
                        // gives day 29, which equals the wheel size of 29.
                        if (day == dayWheel.getWhellData().size()) {
                            isLastMonth = true;
                        }
                        listener.onPicked(day, isLastMonth);
                    } else {
                        // Week positions are reported one-based, so the first name in the week
                        // string array yields 1.
                        int week = dayWheel.getCurrentPos() + 1;
                        listener.onWeekPicked(week);
                    }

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

    public interface OnEndDateWeekMonthPickListener {
        void onPicked(int day, boolean isLastDay);
        void onWeekPicked(int pos);
    }
}
