/*
 * Stand-in for the Meiqia customer-service SDK, which can't be had here.
 */
package com.meiqia.core;

/**
 * Holds the SDK's debug-mode switch.
 */
public class MQManager {

    private static volatile boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
}
