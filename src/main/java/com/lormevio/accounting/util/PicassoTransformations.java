/*
 * Supplies Picasso Transformation implementations that reshape a decoded bitmap: a circular crop,
 * rounded corners, proportional down-scaling and a centered aspect-ratio crop. Picasso passes the
 * decoded source to transform. Each implementation recycles the source whenever it returns a
 * different bitmap, and returns the source itself when no change is needed. key() becomes part of
 * Picasso's cache key, so each key embeds every constructor parameter. That way, instances with
 * different settings never share cached results.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso 的图片变换: 圆形、圆角、缩放、正方形裁剪。
 */
public class PicassoTransformations {

    protected PicassoTransformations() {
    }

    private static Bitmap.Config configOf(Bitmap source) {
        return source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
    }

    /** 居中裁成正方形后画成圆形。 */
    public static class CircleTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Center-crop box. For a 300x200 source, size is 200, x is 50 and y is 0, so the
            // middle 200x200 region is kept.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            // createBitmap may return the source itself when the crop covers the whole image, so
            // the source is recycled only when a separate copy came back.
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            if (squared != source) {
                source.recycle();
            }
            // ARGB_8888 is used regardless of the source config, so the area outside the circle
            // can stay transparent.
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader maps squared pixel-for-pixel onto result because both are size x size.
            // CLAMP only matters at the edges.
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The circle's center and radius are both half the side. For size 200 the circle is
            // centered at (100, 100) with radius 100.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // Drawing has already copied the pixels into result, so squared can be freed here.
            // When squared is the source itself, this also recycles the source.
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            // The key is constant because this transformation takes no parameters.
            return "circle";
        }
    }

    /** 圆角, radius 以像素计。 */
    public static class RoundedCornerTransformation implements Transformation {
        /**
         * Corner radius in pixels, used for both the x and y radius of every corner.
         */
        private final int radius;

        public RoundedCornerTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // A new ARGB_8888 bitmap of the same size is created, so the cut-off corners are
            // transparent. Because result is always new, the source is always recycled below.
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The rounded rectangle covers the whole bitmap, so only the four corner areas outside
            // the arcs stay empty.
            canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // For example, radius 12 gives "rounded(12)", so different radii are cached
            // separately.
            return "rounded(" + radius + ")";
        }
    }

    /** 按比例缩小到不超过 maxWidth x maxHeight。 */
    public static class ScaleTransformation implements Transformation {
        /**
         * Upper bounds in pixels. The image keeps its aspect ratio and fits within both.
         */
        private final int maxWidth;
        private final int maxHeight;

        public ScaleTransformation(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // The smaller of the two ratios wins. For 2000x1000 into 500x500, the ratios are 0.25
            // and 0.5, so scale is 0.25 and the output is 500x250.
            float scale = Math.min(maxWidth / (float) source.getWidth(), maxHeight / (float) source.getHeight());
            // The image is never enlarged. A zero or negative limit also yields a non-positive
            // scale, and the source is returned unchanged.
            if (scale >= 1f || scale <= 0f) {
                return source;
            }
            // Each side is kept at 1 pixel or more. For 1000x5 at scale 0.25, the height rounds to
            // 1 instead of 0.
            int w = Math.max(1, Math.round(source.getWidth() * scale));
            int h = Math.max(1, Math.round(source.getHeight() * scale));
            // The true flag turns on bilinear filtering for a smoother result.
            Bitmap result = Bitmap.createScaledBitmap(source, w, h, true);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // For example, 500 by 500 gives "scale(500x500)".
            return "scale(" + maxWidth + "x" + maxHeight + ")";
        }
    }

    /** 居中裁成 宽:高 = ratio 的图片, 默认正方形。 */
    public static class SquareTransformation implements Transformation {
        /**
         * Width divided by height of the output. A constructor argument of zero or below is
         * replaced by 1, a square.
         */
        private final float ratio;

        public SquareTransformation() {
            this(1f);
        }

        public SquareTransformation(float ratio) {
            this.ratio = ratio <= 0 ? 1f : ratio;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int w = source.getWidth();
            int h = source.getHeight();
            // The code first tries the full width. If the matching height doesn't fit, it uses the
            // full height instead. For 400x300 at ratio 1, targetH 400 exceeds 300, so the target
            // becomes 300x300.
            int targetW = w;
            int targetH = Math.round(w / ratio);
            if (targetH > h) {
                targetH = h;
                targetW = Math.round(h * ratio);
            }
            // When the source already has the ratio, no crop is made and the source is returned as
            // is.
            if (targetW == w && targetH == h) {
                return source;
            }
            // The crop is centered. In the 400x300 example the offsets are x 50 and y 0.
            Bitmap result = Bitmap.createBitmap(source, (w - targetW) / 2, (h - targetH) / 2, targetW, targetH);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // The float ratio is printed as is, for example "square(1.0)" for the default.
            return "square(" + ratio + ")";
        }
    }
}
