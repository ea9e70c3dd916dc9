/*
 * Stand-in for the skin library (com.skin.core), which can't be had here.
 */
package com.skin.core;

/**
 * The resources of the skin in use; the same lookups as {@link SkinConfig}.
 */
public class SkinResources extends SkinConfig {

    SkinResources() {
    }
}
