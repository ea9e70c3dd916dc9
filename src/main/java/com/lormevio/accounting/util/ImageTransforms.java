/*
 * Subclasses that only rename the PicassoTransformations circle and rounded-corner
 * transformations; the radius is passed straight through.
 */
package com.lormevio.accounting.util;

/**
 * PicassoTransformations 的另一组名字。
 */
public class ImageTransforms {

    protected ImageTransforms() {
    }

    public static class CircleTransform extends PicassoTransformations.CircleTransformation {
    }

    public static class RoundedCornerTransform extends PicassoTransformations.RoundedCornerTransformation {
        public RoundedCornerTransform(int radius) {
            super(radius);
        }
    }
}
