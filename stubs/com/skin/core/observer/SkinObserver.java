/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core.observer;

import com.skin.core.SkinConfig;

public interface SkinObserver {

    void applySkin(SkinConfig config);
}
