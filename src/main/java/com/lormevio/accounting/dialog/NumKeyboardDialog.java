/*
 * Transparent-styled bottom sheet holding a single NumKeyboardView at full width and content
 * height; callers set up and listen to the keyboard through getKeyboardView.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.NumKeyboardView;

public class NumKeyboardDialog extends BaseBottomSheetDialog {
    private NumKeyboardView keyboardView;

    public NumKeyboardDialog(Context context) {
        super(context, R.style.bottom_dialog_transparent);
        // The keyboard is built in code rather than inflated, so the params given to
        // setContentView decide its size.
        keyboardView = new NumKeyboardView(context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(keyboardView, layoutParams);
    }

    public NumKeyboardView getKeyboardView() {
        return keyboardView;
    }

    public void bindEditText(@android.support.annotation.NonNull EditText editText) {
    }
}
