/*
 * Immutable event carrying one int state code.
 */
package com.lormevio.accounting.event;

/**
 * 服务页数据状态，state 0 读取成功，1 读取失败
 */
public class ServiceStateEvent {

    public final int state;

    public ServiceStateEvent(int state) {
        this.state = state;
    }
}
