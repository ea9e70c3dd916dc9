/*
 * Expands a sheet that was left hidden once the dialog shows, and runs one delayed re-layout of
 * the sheet after it appears. setContentView captures the sheet behavior and prepares the
 * re-layout task. show() finds the sheet view and schedules both steps on it, and dismiss()
 * cancels the re-layout if it is still pending.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.lormevio.accounting.R;

public class BaseBottomSheetDialog extends BottomSheetDialog {

    /**
     * Null when the layout has no design_bottom_sheet view, so callers of getBehavior check for
     * null.
     */
    BottomSheetBehavior behavior;
    View bottomSheetView;
    private Runnable pendingLayout;

    public BaseBottomSheetDialog(Context context) {
        super(context);
    }

    public BaseBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        View sheetView = findViewById(R.id.design_bottom_sheet);
        behavior = sheetView != null ? BottomSheetBehavior.from(sheetView) : null;
        // Only this overload prepares the task. The task clears itself once it has requested a
        // layout, so later shows skip it.
        pendingLayout = new Runnable() {
            @Override
            public void run() {
                if (bottomSheetView != null && isShowing()) {
                    bottomSheetView.requestLayout();
                    pendingLayout = null;
                }
            }
        };
    }

    @Nullable
    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    @Override
    public void show() {
        super.show();
        if (bottomSheetView == null) {
            bottomSheetView = findViewById(R.id.design_bottom_sheet);
        }
        if (bottomSheetView != null) {
            // Posted so the state is checked after the sheet is attached.
            bottomSheetView.post(new Runnable() {
                @Override
                public void run() {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetView);
                    if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            if (pendingLayout != null) {
                bottomSheetView.postDelayed(pendingLayout, 500);
            }
        }
    }

    @Override
    public void dismiss() {
        if (pendingLayout != null && bottomSheetView != null) {
            // Keeps a pending re-layout from running after the dialog is gone.
            bottomSheetView.removeCallbacks(pendingLayout);
        }
        super.dismiss();
    }
}
