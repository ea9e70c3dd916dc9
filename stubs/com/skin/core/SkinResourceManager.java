/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core;

/**
 * The one resource lookup {@link SkinManager} keeps; it follows every skin change.
 */
public class SkinResourceManager extends SkinResources {

    SkinResourceManager() {
    }
}
