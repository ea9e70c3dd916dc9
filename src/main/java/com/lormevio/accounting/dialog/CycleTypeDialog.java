/*
 * Lists the given names and reports the matching value and name when one is tapped.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import java.util.Arrays;

/**
 * 周期选择：names 与 values 一一对应，选中后回调值和名称。
 */
public class CycleTypeDialog extends OptionListDialog {

    public interface CycleTypeListener {
        void onCycleTypeSelected(int value, String name);
    }

    private final CycleTypeListener listener;
    private final int[] values;
    private final String[] names;

    /**
     * The arrays are kept by reference, and position i in one belongs with position i in the
     * other.
     */
    public CycleTypeDialog(Context context, CycleTypeListener listener, int[] values, String[] names) {
        super(context);
        this.listener = listener;
        this.values = values;
        this.names = names;
        setOptions(Arrays.asList(names));
    }

    public void setSelectedValue(int value) {
        // Finds the first index holding the value. If there is none, no row is checked.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                setSelectedOption(i);
                return;
            }
        }
        setSelectedOption(-1);
    }

    @Override
    void onOptionSelected(int position) {
        // Skips the callback when the arrays differ in length and the tapped row has no partner.
        if (listener != null && position < values.length && position < names.length) {
            listener.onCycleTypeSelected(values[position], names[position]);
        }
    }
}
