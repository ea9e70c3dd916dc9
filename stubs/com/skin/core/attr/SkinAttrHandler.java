/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core.attr;

import android.view.View;

import com.skin.core.SkinConfig;

/**
 * Applies one skinnable view attribute, e.g. "srcCompat" given a drawable name.
 */
public interface SkinAttrHandler {

    String getAttrName();

    void apply(SkinConfig config, View view, String resName);
}
