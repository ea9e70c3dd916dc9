/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core.listener;

import com.skin.core.SkinResources;

public interface SkinUpdateListener {

    void applySkin(SkinResources skinResources);
}
