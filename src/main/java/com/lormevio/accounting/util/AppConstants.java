/*
 * Holds one web page address; the private constructor blocks instances.
 */
package com.lormevio.accounting.util;

/**
 * 活动页面地址。
 */
public class AppConstants {

    /** 金豆刮刮乐 (金豆明细里"花金豆"打开的网页) */
    public static final String BEAN_SCRATCH_URL = "https://www.example/app/bean/scratch/index.html";

    private AppConstants() {
    }
}
