package com.lormevio.accounting.util;

/**
 * 密码框: 输入的字符立刻显示为 '*'。
 */
public class HidePasswordTransformation extends PasswordMaskTransformationMethod {
}
