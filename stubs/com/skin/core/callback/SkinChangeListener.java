/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core.callback;

import com.skin.core.SkinResources;

public interface SkinChangeListener {

    void onSkinChanged(SkinResources skinResources);
}
