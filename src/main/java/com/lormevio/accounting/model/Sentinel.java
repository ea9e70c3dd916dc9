package com.lormevio.accounting.model;

/**
 * 哨兵
 */
public class Sentinel {
}
