package com.lormevio.accounting.event;

/**
 * 手势密码设置有变更
 */
public class LockPwdChangeEvent {
}
