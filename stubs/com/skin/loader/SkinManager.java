/*
 * Stand-in for the skin library (com.skin.loader), which can't be had here.
 */
package com.skin.loader;

import com.skin.loader.listener.SkinLoaderListener;

/**
 * The loader's view of the one skin engine, com.skin.core.SkinManager: applying a skin here
 * changes it for the whole app.
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private SkinConfig config;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    private com.skin.core.SkinManager core() {
        return com.skin.core.SkinManager.getInstance();
    }

    public void apply(String path, SkinLoaderListener listener) {
        core().loadSkin(path, listener);
    }

    public void loadSkin(String path, SkinLoaderListener listener) {
        core().loadSkin(path, listener);
    }

    public synchronized SkinConfig getConfig() {
        if (config == null) {
            config = new SkinConfig(core().getSkinConfig());
        }
        return config;
    }

    public SkinConfig getSkinConfig() {
        return getConfig();
    }

    public SkinConfig getResourceManager() {
        return getConfig();
    }

    public boolean isSkinEnabled() {
        return core().isExternalSkin();
    }

    public boolean isExternalSkin() {
        return core().isExternalSkin();
    }

    public boolean isUsingCustomSkin() {
        return core().isExternalSkin();
    }

    public String getSkinPath() {
        return core().getSkinPath();
    }

    public void reset() {
        core().restoreDefaultSkin();
    }

    public void restoreDefaultSkin() {
        core().restoreDefaultSkin();
    }
}
