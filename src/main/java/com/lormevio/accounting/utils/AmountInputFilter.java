/*
 * All behavior comes from DecimalInputFilter's no-argument constructor; nothing is overridden
 * here.
 */
package com.lormevio.accounting.utils;

import com.lormevio.accounting.util.DecimalInputFilter;

/**
 * 金额输入: 只能输入数字和一个小数点, 最多两位小数。
 */
public class AmountInputFilter extends DecimalInputFilter {

    public AmountInputFilter() {
        super();
    }
}
