/*
 * Stand-in for the skin library (com.skin.loader), which can't be had here.
 */
package com.skin.loader;

import android.graphics.drawable.Drawable;

/**
 * Skin values by resource name, read from the skin in use (see com.skin.core.SkinConfig).
 */
public class SkinConfig {

    private final com.skin.core.SkinConfig config;

    SkinConfig(com.skin.core.SkinConfig config) {
        this.config = config;
    }

    public int getColor(String name) {
        return config.getColor(name);
    }

    public Drawable getDrawable(String name) {
        return config.getDrawable(name);
    }
}
