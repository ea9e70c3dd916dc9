/*
 * A bottom sheet with two repayment-day rows. Tapping a row shows its check mark, hides the other,
 * reports the row's view id to the listener and closes the sheet. setSelectedDay presets which row
 * is checked.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

/**
 * 还款日选择
 */

public class RepayDayDialog extends BaseBottomSheetDialog implements View.OnClickListener{
    public RepayDayDialog(Context context) {
        super(context);
        setContentView(R.layout.view_huabei_repayday_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ll_day_one).setOnClickListener(this);
        findViewById(R.id.ll_day_two).setOnClickListener(this);
        day1Check = (ImageView) findViewById(R.id.iv_ok1);
        day2Check = (ImageView) findViewById(R.id.iv_ok2);
    }
    /**
     * These are declared below the constructor but assigned inside it. They have no initializers,
     * so those assignments are kept.
     */
    private ImageView day1Check;
    private ImageView day2Check;
    /**
     * Must be set through setDayListener before a row is tapped, because onClick calls it
     * directly.
     */
    public DaySelectListener listener;

    public void setDayListener(DaySelectListener listener1) {
        listener = listener1;
    }

    public interface DaySelectListener {
        void onDaySelected(int id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_day_one:
                day1Check.setVisibility(View.VISIBLE);
                day2Check.setVisibility(View.GONE);
                // The value reported is the row's view id, not a day number.
                listener.onDaySelected(R.id.ll_day_one);
                dismiss();
                break;
            case R.id.ll_day_two:
                day2Check.setVisibility(View.VISIBLE);
                day1Check.setVisibility(View.GONE);
                listener.onDaySelected(R.id.ll_day_two);
                dismiss();
                break;
        }
    }
    public void setSelectedDay(int day){
        // 9 checks the first row. Any other value, including 0, checks the second, so exactly one
        // mark is always visible.
        day1Check.setVisibility(day==9? View.VISIBLE:View.GONE);
        day2Check.setVisibility(day!=9? View.VISIBLE:View.GONE);
    }

}
