/*
 * Adds no members; every transformation comes unchanged from PicassoTransformations under this
 * class name.
 */
package com.lormevio.accounting.utils;

import com.lormevio.accounting.util.PicassoTransformations;

/**
 * com.lormevio.accounting.util.PicassoTransformations 的另一个包名。
 */
public class ImageTransformations extends PicassoTransformations {

    protected ImageTransformations() {
    }
}
