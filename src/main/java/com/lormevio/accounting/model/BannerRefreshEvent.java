package com.lormevio.accounting.model;

/**
 * 首页广告刷新
 */
public class BannerRefreshEvent {
}
