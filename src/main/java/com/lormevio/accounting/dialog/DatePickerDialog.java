/*
 * Lets the user pick a year, month and day on three wheels in a bottom sheet, with a weekday label
 * below. Wheel positions map to values this way: the year is startYear plus the position, the
 * month is the position counted from 0 as in Calendar, and the day is the position plus 1.
 * Changing the year or month rebuilds the day list for that month's length, then the weekday;
 * changing the day only updates the weekday. OK reports the three values to the listener, with the
 * month still 0-based.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    /**
     * Position 0 of the year wheel is this year, and the wheel holds 50 years from it.
     */
    private final int startYear = 2001;

    private WheelView yearWheel;

    private WheelView monthWheel;

    private WheelView dayWheel;

    private TextView weekText;

    private OnDateSetListener listener;

    public DatePickerDialog(Context context, OnDateSetListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_date_picker);
        if(getBehavior() != null)
            // 5: hidden state
            getBehavior().setState(5);
        yearWheel = (WheelView) findViewById(R.id.wheel_year);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);
        weekText = (TextView) findViewById(R.id.week_text);

        List<String> datas = new ArrayList<>(50);
        for (int i = 1; i <= 50; i++){
            if (i < 10){
                // Labels are the year's last two digits: position 0 is labelled 01 for 2001, and
                // position 49 is labelled 50.
                datas.add(String.valueOf("0" + (i + startYear - 2001)));
            } else {
                datas.add(String.valueOf(i + startYear - 2001));
            }
        }
        yearWheel.setItems(datas);

        List<String> months = new ArrayList<>(12);
        for (int i = 1; i <= 12; i++){
            months.add(i < 10 ? "0" + i : ""+i);
        }
        monthWheel.setItems(months);

        // The day wheel must hold items before setToday positions it.
        updateDays();

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        setToday();

        yearWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateDays();
                updateWeekText();
            }
        });

        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateDays();
                updateWeekText();
            }
        });

        dayWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelected() {
                updateWeekText();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView text = ((TextView)findViewById(R.id.title));
        text.setText(title);
    }

    /**
     * Calendar.MONTH is already 0-based, matching the month wheel, and DATE is the 1-based day
     * that setDate expects.
     */
    private void setToday(){
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                false);
    }

    /**
     * 更新当月天数
     */
    private void updateDays(){
        Calendar calendar = Calendar.getInstance();
        int year = startYear + yearWheel.getCurrentPos();
        int month = monthWheel.getCurrentPos();
        // Day 1 exists in every month, so the date never rolls into the next month before the
        // length is read. February of a leap year gives 29 entries.
        calendar.set(year,month,1);
        int max = calendar.getActualMaximum(Calendar.DATE);
        List<String> days = new ArrayList<String>(max);
        for (int i = 1; i <= max; i++){
            days.add(i < 10 ? "0" + i : "" + i);
        }
        dayWheel.setItems(days);
    }

    private void updateWeekText(){
        int year = startYear + yearWheel.getCurrentPos();
        int month = monthWheel.getCurrentPos();
        int day = dayWheel.getCurrentPos() + 1;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year,month,day);
        String[] weeks = getContext().getResources().getStringArray(R.array.week);
        // Calendar numbers Sunday 1 through Saturday 7; adding 5 and taking mod 7 maps Monday to 0
        // and Sunday to 6, so the week array is read Monday first.
        int week = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        weekText.setText(weeks[week]);
    }

    /**
     * month is 0-based and day is 1-based, the same forms that onDateSet reports.
     */
    public void setDate(int year, int month, int day,boolean isAnim){
        yearWheel.setCurrentPos(year - startYear,isAnim);
        // The day list is rebuilt for the new month here, so the day wheel matches its length.
        monthWheel.setCurrentPos(month,isAnim);
        updateDays();
        dayWheel.setCurrentPos(day - 1,isAnim);
        updateWeekText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ok:
                int year = startYear + yearWheel.getCurrentPos();
                int month = monthWheel.getCurrentPos();
                int day = dayWheel.getCurrentPos() + 1;
                if (listener != null){
                    listener.onDateSet(year,month,day);
                }
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
        }
    }

    public interface OnDateSetListener{
        void onDateSet(int year,int month,int day);
    }

    public interface DatePickerListener extends OnDateSetListener {
    }
}
