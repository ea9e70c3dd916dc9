/*
 * Bottom-sheet year-and-month picker covering fifty years from 2001. The constructor fills both
 * wheels and preselects the current month, and setDate moves them to a given month. Confirming
 * reports the year and a zero-based month through the listener, then closes the sheet.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthPickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private OnMonthPickListener listener;
    private WheelView yearWheel;
    private WheelView monthWheel;

    private final int baseYear = 2001;

    public MonthPickerDialog(Context context, OnMonthPickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_month_picker);
        if (getBehavior() != null) {
            getBehavior().setState(5);
        }
        yearWheel = (WheelView) findViewById(R.id.wheel_year);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);

        // Labels show the year minus 2000, zero-padded below 10: index 0 shows "01" and stands for
        // 2001, and index 49 shows "50". With baseYear at 2001, the term i + baseYear - 2001 is
        // just i.
        ArrayList<String> years = new ArrayList<>(50);
        for (int i = 1; i <= 50; i++) {
            if (i < 10) {
                years.add(String.valueOf("0" + (i + baseYear - 2001)));
            } else {
                years.add(String.valueOf(i + baseYear - 2001));
            }
        }

        yearWheel.setData(years);
        ArrayList<String> months = new ArrayList<>(12);
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }

        monthWheel.setData(months);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        selectToday();
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    private void selectToday() {
        Calendar calendar = Calendar.getInstance();
        // Subtracting 2001 turns the year into a wheel index. Calendar's zero-based month is used
        // as the index directly, since labels 1 to 12 sit at indices 0 to 11.
        int year = calendar.get(Calendar.YEAR) - 2001;
        int month = calendar.get(Calendar.MONTH);
        yearWheel.setCurrentPos(year, true);
        monthWheel.setCurrentPos(month, true);
    }

    /**
     * Expects a full year and a zero-based month, the same form that onPicked reports.
     */
    public void setDate(int year, int month) {
        yearWheel.setCurrentPos(year - 2001, true);
        monthWheel.setCurrentPos(month, true);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                int year = yearWheel.getCurrentPos() + 2001;
                // The month is read from its label and shifted to zero-based, so label "3" gives
                // 2; the year comes from the position, so index 5 gives 2006.
                int month = Integer.valueOf(monthWheel.getCurrentText()) - 1;
                if (listener != null) {
                    listener.onPicked(year, month);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface OnMonthPickListener {
        void onPicked(int year, int month);
    }
}
