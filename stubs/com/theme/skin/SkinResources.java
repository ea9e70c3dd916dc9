/*
 * Stand-in for the skin library (com.theme.skin), which can't be had here.
 */
package com.theme.skin;

import android.graphics.drawable.Drawable;

/**
 * Skin values by resource name, read from the skin in use (see com.skin.core.SkinConfig).
 */
public class SkinResources {

    private final com.skin.core.SkinConfig config;

    SkinResources(com.skin.core.SkinConfig config) {
        this.config = config;
    }

    public int getColor(String name) {
        return config.getColor(name);
    }

    public Drawable getDrawable(String name) {
        return config.getDrawable(name);
    }
}
