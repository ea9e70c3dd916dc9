/*
 * On-screen keypad that edits an amount shown in an attached NumInputView. Key presses become a
 * list of KeyItem values, where numbers alternate with plus or minus signs. Each edit first pulls
 * any text written elsewhere into the list and applies the key. It then rewrites the input field,
 * tells the listener the new equation and relabels the confirm key. Confirm evaluates the sum left
 * to right and rounds it to two decimals; if the equation had an operator it only shows the
 * result, otherwise it also calls onConfirm. Key presses are ignored until setInputView has been
 * called.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 记账数字键盘：数字、小数点、加减、删除、完成。
 * 输入是一串 KeyItem（数字和加减号）；有运算时“完成”键显示为“=”，先算出结果。
 */
public class NumKeyboardView extends LinearLayout implements View.OnClickListener {

    /**
     * Numbers are capped at nine integer digits and two decimal digits.
     */
    private static final int MAX_INTEGER_DIGITS = 9;
    private static final int MAX_DECIMAL_DIGITS = 2;

    private static final String KEY_DELETE = "删除";
    private static final String KEY_OK = "完成";
    private static final String KEY_EQUAL = "=";

    private static final String[][] KEYS = {
            {"1", "2", "3", KEY_DELETE},
            {"4", "5", "6", "+"},
            {"7", "8", "9", "-"},
            {".", "0", "00", KEY_OK},
    };

    /**
     * The equation being edited. Number items are changed in place as digits are typed, and
     * operator items are replaced.
     */
    private final List<KeyItem> items = new ArrayList<>();
    private NumInputView inputView;
    private KeyboardListener listener;
    private TextView okKey;

    public NumKeyboardView(Context context) {
        this(context, null);
    }

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeys(context);
    }

    public NumKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initKeys(context);
    }

    private void initKeys(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.skin_color_divider));
        float density = context.getResources().getDisplayMetrics().density;
        int keyHeight = (int) (52 * density);
        // Keys are separated by margins of half a dp, at least 1 px. The divider-colored
        // background shows through these margins as grid lines.
        int gap = Math.max(1, (int) (density / 2));
        int textColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        int keyColor = ContextCompat.getColor(context, R.color.skin_color_bg_white);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight);
            lineParams.topMargin = gap;
            addView(line, lineParams);
            for (String key : row) {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(key);
                tv.setTag(key);
                tv.setTextColor(textColor);
                tv.setBackgroundColor(keyColor);
                // Multi-character labels other than "00" are the text keys, so they get the
                // smaller size.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.length() > 1 && !"00".equals(key) ? 16 : 22);
                tv.setOnClickListener(this);
                if (KEY_DELETE.equals(key)) {
                    tv.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press on delete empties the whole equation.
                            clearInput();
                            return true;
                        }
                    });
                }
                if (KEY_OK.equals(key)) {
                    okKey = tv;
                }
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                params.leftMargin = gap;
                line.addView(tv, params);
            }
        }
    }

    public void setInputView(NumInputView inputView) {
        this.inputView = inputView;
        // Switching input fields drops any equation built for the previous one.
        items.clear();
        updateOkKey();
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (inputView == null) {
            return;
        }
        String key = (String) v.getTag();
        if (KEY_OK.equals(key)) {
            // Both paths evaluate, but only a press with no operator, while the key reads 完成
            // rather than "=", also confirms. So with an equation, the first press shows the
            // result and a second press confirms.
            if (hasOperator()) {
                finishInput();
            } else {
                finishInput();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
            return;
        }
        syncFromInput();
        if (KEY_DELETE.equals(key)) {
            deleteLast();
        } else if ("+".equals(key)) {
            appendOperator(KeyItem.TYPE_PLUS);
        } else if ("-".equals(key)) {
            appendOperator(KeyItem.TYPE_MINUS);
        } else if (".".equals(key)) {
            appendDot();
        } else {
            // Digit keys are fed one character at a time, so "00" counts as two zero presses and
            // obeys the same limits.
            for (int i = 0; i < key.length(); i++) {
                appendDigit(key.charAt(i));
            }
        }
        onItemsChanged();
    }

    /**
     * 算出当前算式，把结果写入输入框，清掉算式。
     */
    public void finishInput() {
        if (inputView == null) {
            return;
        }
        syncFromInput();
        BigDecimal result = evaluate();
        items.clear();
        String text = "";
        // A zero or missing result clears the field and leaves no items. Otherwise the formatted
        // result becomes the single starting number; for example, 12 + 3.5 gives "15.5".
        if (result != null && result.signum() != 0) {
            text = format(result);
            items.add(KeyItem.number(text));
        }
        setInputText(text);
        notifyEquation();
        updateOkKey();
    }

    public List<KeyItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    private void clearInput() {
        items.clear();
        if (inputView != null) {
            // Also drops any pending clear-on-next-change flag, since the text is being emptied
            // here anyway.
            inputView.consumeClearTextOnNextChange();
        }
        onItemsChanged();
    }

    /**
     * 输入框有别处写入的内容（如编辑记录时的金额）时，以它为第一个数；若标记了下次清空则从空开始。
     */
    private void syncFromInput() {
        // A flagged field holds a preset that should be overwritten, so the equation starts empty
        // instead of from that text.
        if (inputView.consumeClearTextOnNextChange()) {
            items.clear();
            return;
        }
        // The field's text is used as the first number only when no equation exists, so text
        // already mirrored from the items is not added twice.
        if (items.isEmpty()) {
            String text = inputView.getText() == null ? "" : inputView.getText().toString().trim();
            if (text.length() > 0 && isNumber(text)) {
                items.add(KeyItem.number(text));
            }
        }
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private KeyItem lastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    private boolean hasOperator() {
        for (KeyItem item : items) {
            if (item.isOperator()) {
                return true;
            }
        }
        return false;
    }

    private void appendDigit(char c) {
        KeyItem last = lastItem();
        if (last == null || last.isOperator()) {
            items.add(KeyItem.number(String.valueOf(c)));
            return;
        }
        String text = last.text;
        int dot = text.indexOf('.');
        if (dot >= 0) {
            // Once two decimals exist, further digits are ignored; for example, "3.14" stays the
            // same when 5 is pressed.
            if (text.length() - dot - 1 >= MAX_DECIMAL_DIGITS) {
                return;
            }
        } else {
            // A leading minus, which can come from a negative result, is not counted as a digit.
            String digits = text.startsWith("-") ? text.substring(1) : text;
            // For example, "0" followed by 7 gives "7", and "00" on an empty field leaves "0".
            if ("0".equals(digits)) {
                // 开头的 0 被新数字替换
                last.text = text.substring(0, text.length() - 1) + c;
                return;
            }
            // The integer part is capped at nine digits, so 123456789 takes no more digits until a
            // dot is added.
            if (digits.length() >= MAX_INTEGER_DIGITS) {
                return;
            }
        }
        last.text = text + c;
    }

    private void appendDot() {
        KeyItem last = lastItem();
        if (last == null || last.isOperator()) {
            // A dot with no number started begins with "0.", so the item can still be parsed.
            items.add(KeyItem.number("0."));
        } else if (last.text.indexOf('.') < 0) {
            last.text = last.text + ".";
        }
    }

    private void appendOperator(int type) {
        KeyItem last = lastItem();
        // An operator cannot start an equation, so with nothing typed the press is ignored.
        if (last == null) {
            return;
        }
        if (last.isOperator()) {
            // 连按运算符时替换上一个
            items.set(items.size() - 1, KeyItem.operator(type));
        } else {
            items.add(KeyItem.operator(type));
        }
    }

    private void deleteLast() {
        KeyItem last = lastItem();
        if (last == null) {
            return;
        }
        // Operators and one-character numbers are removed whole; longer numbers lose their last
        // character.
        if (last.isOperator() || last.text.length() <= 1) {
            items.remove(items.size() - 1);
        } else {
            last.text = last.text.substring(0, last.text.length() - 1);
            // Deleting "-5" down to "-" removes the whole item, since a lone minus cannot be
            // parsed as a number.
            if ("-".equals(last.text)) {
                items.remove(items.size() - 1);
            }
        }
    }

    private void onItemsChanged() {
        KeyItem last = lastItem();
        String text;
        if (last == null) {
            text = "";
        } else if (!last.isOperator()) {
            text = last.text;
        } else {
            BigDecimal value = evaluate();
            text = value == null ? "" : format(value);
        }
        setInputText(text);
        notifyEquation();
        updateOkKey();
    }

    private void setInputText(String text) {
        inputView.setText(text);
        inputView.setSelection(inputView.length());
    }

    private void notifyEquation() {
        if (listener != null) {
            // The equation string is empty when there is no operator, so a lone number is not
            // reported as an equation.
            listener.onEquationChanged(getItems(), hasOperator() ? getEquationString() : "");
        }
    }

    private void updateOkKey() {
        if (okKey != null) {
            okKey.setText(hasOperator() ? KEY_EQUAL : KEY_OK);
        }
    }

    public String getEquationString() {
        StringBuilder builder = new StringBuilder();
        for (KeyItem item : items) {
            // Joins the item texts with no spaces, e.g. "12+3.5-2".
            builder.append(item.toString());
        }
        return builder.toString();
    }

    /**
     * 从左到右计算加减；末尾的运算符忽略。没有数字时返回 null。
     */
    private BigDecimal evaluate() {
        BigDecimal result = null;
        int pendingOp = KeyItem.TYPE_PLUS;
        for (KeyItem item : items) {
            if (item.isOperator()) {
                pendingOp = item.type;
                continue;
            }
            BigDecimal value;
            try {
                // A number ending in a dot, such as "3.", is read as 3.0. Items that still fail to
                // parse are skipped.
                value = new BigDecimal(item.text.endsWith(".") ? item.text + "0" : item.text);
            } catch (NumberFormatException e) {
                continue;
            }
            if (result == null) {
                result = value;
            } else {
                // The first number seeds the result regardless of pendingOp. Each later number is
                // added or subtracted according to the most recent operator before it.
                result = pendingOp == KeyItem.TYPE_MINUS ? result.subtract(value) : result.add(value);
            }
        }
        return result;
    }

    private static String format(BigDecimal value) {
        // Rounds half-up to two places, then strips trailing zeros. For example, 15.50 becomes
        // 15.5, 2.345 becomes 2.35, and 100 becomes 1E+2, which setScale(0) below turns back into
        // a plain 100.
        BigDecimal scaled = value.setScale(MAX_DECIMAL_DIGITS, RoundingMode.HALF_UP).stripTrailingZeros();
        if (scaled.scale() < 0) {
            scaled = scaled.setScale(0);
        }
        return scaled.toPlainString();
    }

    public static class KeyItem {
        public static final int TYPE_NUMBER = 0;
        public static final int TYPE_PLUS = 1;
        public static final int TYPE_MINUS = 2;

        public final int type;
        /**
         * Mutable so that digit and delete keys can edit the last number in place.
         */
        public String text;

        private KeyItem(int type, String text) {
            this.type = type;
            this.text = text;
        }

        static KeyItem number(String text) {
            return new KeyItem(TYPE_NUMBER, text);
        }

        static KeyItem operator(int type) {
            // An operator's text is its sign, which getEquationString relies on.
            return new KeyItem(type, type == TYPE_PLUS ? "+" : "-");
        }

        public boolean isOperator() {
            return type != TYPE_NUMBER;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public interface KeyboardListener {
        void onConfirm();

        void onEquationChanged(List<KeyItem> list, String equationString);
    }
}
