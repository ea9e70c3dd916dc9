/*
 * Unchecked exception that carries, besides its message, the UserBill it concerns in a public
 * final field.
 */
package com.lormevio.accounting.error;

import com.lormevio.accounting.db.UserBill;

/**
 * 业务异常：同名类别已存在，userBill 为已存在的类别
 */
public class BizException extends RuntimeException {

    public final UserBill userBill;

    public BizException(String message, UserBill userBill) {
        super(message);
        this.userBill = userBill;
    }
}
