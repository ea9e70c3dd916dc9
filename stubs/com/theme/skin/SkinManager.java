/*
 * Stand-in for the skin library (com.theme.skin), which can't be had here.
 */
package com.theme.skin;

/**
 * Read-only view of the one skin engine, com.skin.core.SkinManager.
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private SkinResources resources;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public synchronized SkinResources getResourceManager() {
        if (resources == null) {
            resources = new SkinResources(com.skin.core.SkinManager.getInstance().getSkinConfig());
        }
        return resources;
    }
}
