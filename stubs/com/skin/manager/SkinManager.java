/*
 * Stand-in for the skin library (com.skin.manager), which can't be had here.
 */
package com.skin.manager;

/**
 * Read-only view of the one skin engine, com.skin.core.SkinManager.
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private SkinConfig config;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public synchronized SkinConfig getConfig() {
        if (config == null) {
            config = new SkinConfig(com.skin.core.SkinManager.getInstance().getSkinConfig());
        }
        return config;
    }

    public SkinConfig getSkinConfig() {
        return getConfig();
    }

    public SkinConfig getCurrentSkin() {
        return getConfig();
    }

    public SkinConfig getResourceManager() {
        return getConfig();
    }
}
