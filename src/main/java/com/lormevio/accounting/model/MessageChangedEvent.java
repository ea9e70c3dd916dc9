package com.lormevio.accounting.model;

/**
 * 消息有更新
 */
public class MessageChangedEvent {
}
