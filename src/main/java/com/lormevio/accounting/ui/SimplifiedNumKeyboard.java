/*
 * On-screen number pad that edits the text of a NumInputView: digit keys insert at the cursor, the
 * dot and minus keys add a decimal point or a leading sign, delete removes characters, and OK
 * notifies a KeyboardListener. The inputItems list mirrors the entry and never holds more than one
 * item, either a lone minus marker or the full current text, so hasInput tells whether anything
 * has been typed. setInputView must be called before key presses do anything, since onClick
 * returns early while inputView is null.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SimplifiedNumKeyboard extends PercentRelativeLayout implements View.OnClickListener {
    private static final int NO_VALUE = -1;
    private static final int MINUS_TYPE = 1;

    /**
     * Holds at most one element; index 0 is replaced on each edit rather than appended to.
     */
    private List<KeyboardInput> inputItems = new ArrayList<>();
    private KeyboardListener listener;
    private NumInputView inputView;

    public SimplifiedNumKeyboard(Context context) {
        super(context);
        initView(context);
    }

    public SimplifiedNumKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimplifiedNumKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void setInputView(@NonNull NumInputView inputView) {
        this.inputView = inputView;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_simplified_keyboard, this, true);
        bindKeys();
    }

    private void bindKeys() {
        findViewById(R.id.account_kb_0).setOnClickListener(this);
        findViewById(R.id.account_kb_1).setOnClickListener(this);
        findViewById(R.id.account_kb_2).setOnClickListener(this);
        findViewById(R.id.account_kb_3).setOnClickListener(this);
        findViewById(R.id.account_kb_4).setOnClickListener(this);
        findViewById(R.id.account_kb_5).setOnClickListener(this);
        findViewById(R.id.account_kb_6).setOnClickListener(this);
        findViewById(R.id.account_kb_7).setOnClickListener(this);
        findViewById(R.id.account_kb_8).setOnClickListener(this);
        findViewById(R.id.account_kb_9).setOnClickListener(this);
        findViewById(R.id.account_kb_dot).setOnClickListener(this);
        findViewById(R.id.account_kb_minus).setOnClickListener(this);
        findViewById(R.id.account_kb_OK).setOnClickListener(this);
        View deleteKey = findViewById(R.id.account_kb_delete);
        deleteKey.setOnClickListener(this);
        deleteKey.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on delete wipes both the mirrored list and the field text in one
                // step.
                inputItems.clear();
                inputView.getText().clear();
                return true;
            }
        });
    }

    private boolean isLastItemSign() {
        // True only right after minus was pressed on an empty entry, before any digit or dot
        // replaced the marker.
        return inputItems.size() > 0 && inputItems.get(inputItems.size() - 1).isSign;
    }

    @Override
    public void onClick(View v) {
        if (inputView == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.account_kb_0:
            case R.id.account_kb_1:
            case R.id.account_kb_2:
            case R.id.account_kb_3:
            case R.id.account_kb_4:
            case R.id.account_kb_5:
            case R.id.account_kb_6:
            case R.id.account_kb_7:
            case R.id.account_kb_8:
            case R.id.account_kb_9:
                TextView textView = (TextView) v;
                appendDigit(textView.getText().toString());
                break;
            case R.id.account_kb_minus:
                appendSign(MINUS_TYPE);
                break;
            case R.id.account_kb_dot:
                appendDot();
                break;
            case R.id.account_kb_delete:
                deleteChar();
                break;
            case R.id.account_kb_OK:
                getResultAndSave();
                break;
            default:
                break;
        }
    }

    public boolean hasInput() {
        return inputItems.size() > 0;
    }

    private void getResultAndSave() {
        if (listener != null) {
            listener.onOkClicked();
        }
    }

    private void appendDigit(String digit) {
        Editable editable = inputView.getText();
        // The digit goes in at the cursor position, which is not always the end of the text.
        editable.insert(inputView.getSelectionStart(), digit);
        String text = editable.toString();
        // keep at most two decimal places
        if (text.contains(".")) {
            int pointPos = text.lastIndexOf(".");
            if (pointPos != -1) {
                if (text.length() > pointPos + 2) {
                    // The text is cut to two decimals, for example "1.234" to "1.23".
                    text = text.substring(0, pointPos + 3);
                    // Trimming always drops characters from the end. Typing 9 with the cursor
                    // right after the point in 1.23 gives 1.923, which is cut to 1.92.
                    editable.delete(pointPos + 3, editable.length());
                }
            }
        }

        if (inputItems.size() > 0) {
            // The stored text already includes any leading minus, since it is read back from the
            // edited field.
            inputItems.set(0, new KeyboardInput(text));
        } else {
            inputItems.add(new KeyboardInput(text));
        }
    }

    private boolean isIntegerValue(BigDecimal bd) {
        // Zero, a value with no fraction digits, or one whose fraction is all zeros counts as
        // whole; 2.50 strips to 2.5 with scale 1 and does not.
        return bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
    }

    private void deleteChar() {
        Editable editable = inputView.getText();
        if (TextUtils.isEmpty(editable)) {
            return;
        }
        int selectionStart = inputView.getSelectionStart();
        int selectionEnd = inputView.getSelectionEnd();
        if (selectionStart == selectionEnd) {
            // With the cursor just after a leading point, the point is first swapped for 0 and
            // then that 0 is deleted, so .5 becomes 05 and then 5.
            if (editable.toString().startsWith(".")) {
                if (selectionStart == 1) {
                    editable.replace(selectionStart - 1, selectionStart, "0");
                }
            }
            if (selectionStart > 0)
                editable.delete(selectionStart - 1, selectionStart);
        } else {
            editable.delete(selectionStart, selectionEnd);
        }
        if (TextUtils.isEmpty(editable.toString())) {
            // Emptying the field clears the list too, which lets minus be entered again.
            inputItems.clear();
            return;
        }
        if (inputItems.size() > 0) {
            inputItems.set(0, new KeyboardInput(editable.toString()));
        }
    }

    private boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Only digits and points pass; the number of points is not checked, and an empty
            // string returns true.
            if ((ch < '0' || ch > '9') && ch != '.') {
                return false;
            }
        }
        return true;
    }

    private void appendDot() {
        Editable s = inputView.getText();
        // After a lone minus the text becomes "-0.", which keeps the sign.
        if (isLastItemSign()) {
            s.replace(0, s.length(), "-0.");
            // The cursor goes after all three characters so the next digit follows the point.
            inputView.setSelection(3);
        } else {
            String str = s.toString();
            if (str.length() == 0) {
                // A dot on an empty field becomes 0. so the value never starts with a bare point.
                s.append("0.");
            } else {
                if (!str.contains(".")) {
                    // The point is appended at the end of the text, not at the cursor.
                    s.append('.');
                } else {
                    // When a point is already present no second one is added; the cursor only
                    // jumps to just after it.
                    inputView.setSelection(str.indexOf('.') + 1);
                }
            }
        }

        if (inputItems.size() > 0) {
            inputItems.set(0, new KeyboardInput(s.toString()));
        } else {
            inputItems.add(new KeyboardInput(s.toString()));
        }
    }

    private void appendSign(int sign) {
        // The sign is accepted only as the very first input, so a minus can never appear after
        // digits.
        if (!inputItems.isEmpty()) {
            return;
        }
        inputItems.add(new KeyboardInput(sign));
        // With only the sign item in the list this writes - and puts the cursor after it.
        inputView.setText(getNumString());
        inputView.setSelection(inputView.length());
    }

    private String getNumString() {
        StringBuilder builder = new StringBuilder();
        for (KeyboardInput item : inputItems) {
            // A sign item adds a minus only for MINUS_TYPE and other sign values add nothing; a
            // text item adds its full text.
            if (item.isSign) {
                if (item.signValue == MINUS_TYPE) {
                    builder.append("-");
                }
            } else {
                builder.append(item.text);
            }
        }
        return builder.toString();
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface KeyboardInputSource {
    }

    public static class KeyboardInput {
        final boolean isSign;
        final int signValue;
        final String text;

        /**
         * Marks a sign entry; its text is fixed to 0 and is never appended when the string is
         * built.
         */
        KeyboardInput(int sign) {
            isSign = true;
            signValue = sign;
            text = "0";
        }

        KeyboardInput(String text) {
            isSign = false;
            signValue = NO_VALUE;
            this.text = text;
        }
    }

    public interface KeyboardListener {
        void onOkClicked();
    }
}
