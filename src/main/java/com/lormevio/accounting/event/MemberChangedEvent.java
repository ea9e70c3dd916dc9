package com.lormevio.accounting.event;

/**
 * 账本成员有变更
 */
public class MemberChangedEvent {
}
