package com.lormevio.accounting.model;

/**
 * ping 实体类
 */
public class Ping {
}
