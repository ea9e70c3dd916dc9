/*
 * Offers two ways to settle a difference and reports the chosen index to the listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import java.util.Arrays;

/**
 * 结算差额的类型：0 补贴收入，1 坏账损失。
 */
public class ChargeTypeDialog extends OptionListDialog {

    public interface ChargeTypeListener {
        void onTypeSelected(int which);
    }

    private final ChargeTypeListener listener;

    public ChargeTypeDialog(Context context, ChargeTypeListener listener) {
        super(context);
        this.listener = listener;
        setTitle("差额类型");
        // The list position is the type value itself, 0 or 1, so setSelectedType and the callback
        // pass it through unchanged.
        setOptions(Arrays.asList("补贴收入", "坏账损失"));
    }

    public void setSelectedType(int type) {
        setSelectedOption(type);
    }

    @Override
    void onOptionSelected(int position) {
        if (listener != null) {
            listener.onTypeSelected(position);
        }
    }
}
