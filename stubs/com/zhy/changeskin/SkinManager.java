/*
 * Stand-in for the skin library (com.zhy.changeskin), which can't be had here.
 */
package com.zhy.changeskin;

import com.skin.core.SkinResourceManager;

/**
 * Read-only view of the one skin engine, com.skin.core.SkinManager.
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public SkinResourceManager getResourceManager() {
        return com.skin.core.SkinManager.getInstance().getResourceManager();
    }
}
