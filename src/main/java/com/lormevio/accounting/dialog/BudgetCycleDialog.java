/*
 * Lets the user pick a budget cycle of week, month or year from three rows, each with its own
 * check icon. A row tap shows only that row's icon, passes the cycle code (0 week, 1 month, 2
 * year) to the listener and dismisses. selectCycle sets the icons without calling the listener, to
 * show a choice made earlier.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class BudgetCycleDialog extends BaseBottomSheetDialog implements View.OnClickListener{

    /**
     * Every branch below sets all three icons, so exactly one of them is left visible after a tap
     * or a selectCycle call.
     */
    private ImageView weekOk;
    private ImageView monthOk;
    private ImageView yearOk;
    private OnCycleSelectListener listener;

    public BudgetCycleDialog(Context context, OnCycleSelectListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_budget_cycle_dialog);
        // A tap outside closes the sheet without calling the listener, since the listener is only
        // called from onClick.
        setCanceledOnTouchOutside(true);

        findViewById(R.id.ll_week).setOnClickListener(this);
        findViewById(R.id.ll_month).setOnClickListener(this);
        findViewById(R.id.ll_year).setOnClickListener(this);

        weekOk = (ImageView) findViewById(R.id.week_ok);
        monthOk = (ImageView) findViewById(R.id.month_ok);
        yearOk = (ImageView) findViewById(R.id.year_ok);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_week:
                weekOk.setVisibility(View.VISIBLE);
                monthOk.setVisibility(View.GONE);
                yearOk.setVisibility(View.GONE);
                // These codes are the same values that selectCycle accepts.
                listener.onCycleSelected(0);
                dismiss();
                break;
            case R.id.ll_month:
                weekOk.setVisibility(View.GONE);
                monthOk.setVisibility(View.VISIBLE);
                yearOk.setVisibility(View.GONE);
                listener.onCycleSelected(1);
                dismiss();
                break;
            case R.id.ll_year:
                weekOk.setVisibility(View.GONE);
                monthOk.setVisibility(View.GONE);
                yearOk.setVisibility(View.VISIBLE);
                listener.onCycleSelected(2);
                dismiss();
                break;
        }
    }

    /**
     * Any value other than 0 or 1 falls to the last branch and marks year, so 5, for example,
     * shows the year icon.
     */
    public void selectCycle(int cycle){
        if (cycle == 0){
            weekOk.setVisibility(View.VISIBLE);
            monthOk.setVisibility(View.GONE);
            yearOk.setVisibility(View.GONE);
        } else if (cycle == 1){
            weekOk.setVisibility(View.GONE);
            monthOk.setVisibility(View.VISIBLE);
            yearOk.setVisibility(View.GONE);
        } else {
            weekOk.setVisibility(View.GONE);
            monthOk.setVisibility(View.GONE);
            yearOk.setVisibility(View.VISIBLE);
        }
    }

    public interface OnCycleSelectListener{
        void onCycleSelected(int cycle);
    }

}
