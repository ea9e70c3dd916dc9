/*
 * Holds build metadata in mutable static fields: commit, build type, flavor, and version code and
 * name.
 */
package com.lormevio.accounting;

public class BaseBuildInfo {
    public static String commitHash = "4a56dda";
    public static String buildType = "release";
    public static String flavor = "sdjz";
    public static int versionCode = 110;
    public static String versionName = "3.5.0";
}
