/*
 * Immutable event carrying a name, an amount and a date, all set once by the constructor.
 */
package com.lormevio.accounting.event;

import java.util.Date;

/**
 * 修改资金账户某条账单的金额
 */
public class AmountChangeEvent {

    public final String name;
    public final double money;
    public final Date date;

    public AmountChangeEvent(String name, double money, Date date) {
        this.name = name;
        this.money = money;
        this.date = date;
    }
}
