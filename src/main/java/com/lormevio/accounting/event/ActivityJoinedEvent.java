package com.lormevio.accounting.event;

/**
 * 已参加活动
 */
public class ActivityJoinedEvent {
}
