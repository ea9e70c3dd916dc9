/*
 * Edit text for amounts that never brings up the system keyboard; its text is written by a custom
 * keypad view. TYPE_NULL blocks the soft keyboard, while the raw input type still marks the
 * content as a decimal number. A one-shot flag tells that keypad to discard the current text on
 * its next key press.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

/**
 * 金额输入框：只接受自带数字键盘（NumKeyboardView / SimplifiedNumKeyboard）的输入，不弹系统键盘。
 */
public class NumInputView extends AppCompatEditText {

    // 为 true 时，下一次按键先清空原有内容（例如编辑已有记录时显示的金额）
    private boolean clearTextOnNextChange;

    public NumInputView(Context context) {
        super(context);
        init();
    }

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        // Long press is turned off, so the selection and paste menu do not appear.
        setLongClickable(false);
        setInputType(InputType.TYPE_NULL);
        setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, focusing the field also skips showing the soft keyboard; older
            // releases rely on TYPE_NULL alone.
            setShowSoftInputOnFocus(false);
        }
        setCursorVisible(true);
    }

    public void setClearTextOnNextChange() {
        clearTextOnNextChange = true;
    }

    public boolean isClearTextOnNextChange() {
        return clearTextOnNextChange;
    }

    /**
     * 取出并清掉“下次清空”的标记。
     */
    public boolean consumeClearTextOnNextChange() {
        boolean clear = clearTextOnNextChange;
        clearTextOnNextChange = false;
        return clear;
    }

    /**
     * 光标放到末尾，收起系统键盘。
     */
    public void resetState() {
        setSelection(length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
