/*
 * The values are mutable static fields, so every reader sees whatever was assigned last.
 */
package com.lormevio.accounting.tinker.app;

/**
 * 热修复补丁的配置：补丁下载任务在 DownloadService 队列里的标签，以及当前已打上的补丁 id（没有时为空）
 */
public class TinkerPatchConfig {

    public static String downloadTag = "tinker_patch";

    public static String patchId = "";
}
