package com.lormevio.accounting.model;

/**
 * 回收站编辑模式切换
 */
public class EditModeEvent {
}
