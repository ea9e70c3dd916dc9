/*
 * Shows one wheel of day numbers in a bottom sheet and reports the chosen day, counted from 1, to
 * an optional listener when OK is tapped.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部日期选择对话框
 */

public class DayPickerDialog extends BaseBottomSheetDialog implements View.OnClickListener{

    private WheelView dayWheel;

    private OnDaySelectListener listener;

    public DayPickerDialog(Context context) {
        super(context);
        setContentView(R.layout.view_credit_bill_date_picker);
        if(getBehavior() != null){
            // 5: hidden state
            getBehavior().setState(5);
        }
        dayWheel = (WheelView) findViewById(R.id.day_wheel);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView text = ((TextView)findViewById(R.id.title));
        text.setText(title);
    }

    /**
     * Builds zero-padded labels from 01 to count; a count of 0 or less gives an empty list, so
     * call this before setSelectedDay.
     */
    public void setDayCount(int count){
        List<String> items = new ArrayList<>(count);
        for (int i = 1; i <= count; i++){
            items.add(i < 10 ? "0" + i : "" + i);
        }
        dayWheel.setItems(items);
    }

    public void setOnDaySelectListener(OnDaySelectListener listener){
        this.listener = listener;
    }

    /**
     * day counts from 1 and wheel positions count from 0, so day 15 selects position 14.
     */
    public void setSelectedDay(int day,boolean isAnim){
        dayWheel.setCurrentPos(day - 1,isAnim);
    }

    public interface OnDaySelectListener{
        void onDaySelected(int day);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close:
                dismiss();
                break;
            case R.id.ok:
                // Converts the position back to a 1-based day; the dialog closes whether or not a
                // listener is set.
                int day = dayWheel.getCurrentPos() + 1;
                if (listener != null){
                    listener.onDaySelected(day);
                }
                dismiss();
                break;
        }
    }
}
