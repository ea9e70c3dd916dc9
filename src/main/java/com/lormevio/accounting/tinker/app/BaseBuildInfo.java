/*
 * Holds fixed build identifiers as static fields. CheckTinkerPatchService sends versionName,
 * tinkerId and flavorName with its patch query.
 */
package com.lormevio.accounting.tinker.app;

public class BaseBuildInfo {
    public static String unchangedTag = "I won't change with tinker patch!";

    public static String tinkerId = "23802d7";

    public static String packageName = "com.geren.jz";

    public static String buildType = "release";

    public static String flavorName = "个人记账";

    public static int versionCode = 51;

    public static String versionName = "2.4.0";

}
