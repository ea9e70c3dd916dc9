/*
 * Shows a category icon looked up by name and tints it through the ImageView color filter,
 * optionally over a filled and/or stroked circle. All coloring lives in flags and ints. Every
 * setter updates them and then either calls refreshImage, which picks the tint via
 * currentImageTint, or only invalidates when just the stroke changes. onDraw paints the circle
 * first and the icon on top. loadNamedDrawable is static, also serves other views, and shares one
 * asset bitmap cache across all instances. ImageStateBuilder describes a whole state that
 * setImageState applies after a reset.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.skin.core.SkinConfig;
import com.skin.core.observer.SkinObserver;

import java.io.InputStream;

/**
 * 类别图标。图标按名字找：先找 drawable 资源，再找 assets/drawables/名字.png。
 * 图标用 imageColor 着色，背后可以画一个圆（fill 填充色，stroke 描边色）。
 * 圆填充色与图标色相同（或没有图标色）时图标画成白色，否则图标会看不见。
 */
public class JZImageView extends ImageView implements SkinObserver {

    /**
     * Asset icons are read from this folder with a .png suffix.
     */
    private static final String ASSET_DIR = "drawables/";

    /**
     * Shared by all instances and guarded by synchronizing on itself. With no sizeOf override it
     * holds at most 64 bitmaps, whatever their size.
     */
    private static final LruCache<String, Bitmap> assetCache = new LruCache<String, Bitmap>(64);

    /**
     * Name the current image was loaded from; null once an image is set any other way.
     */
    private String imageName;

    private boolean hasImageColor;
    private int imageColor;

    private boolean hasFill;
    private int fillColor;
    /**
     * When false and a fill is shown, the icon is tinted white; it matters only while hasFill is
     * true.
     */
    private boolean keepImageColorOnFill = true;

    private boolean hasStroke;
    private int strokeColor;
    private float strokeWidth;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JZImageView(Context context) {
        super(context);
        init(context, null);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Starting at 1dp means a stroke set later without a width is one density-independent
        // pixel wide.
        strokeWidth = context.getResources().getDisplayMetrics().density;
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JZImageView);
        String name = a.getString(R.styleable.JZImageView_jzImageName);
        if (a.hasValue(R.styleable.JZImageView_jzImageColor)) {
            hasImageColor = true;
            imageColor = a.getColor(R.styleable.JZImageView_jzImageColor, Color.BLACK);
        }
        if (a.hasValue(R.styleable.JZImageView_jzFillColor)) {
            hasFill = true;
            fillColor = a.getColor(R.styleable.JZImageView_jzFillColor, Color.TRANSPARENT);
            // Image color is read first so this comparison sees it. A fill with no image color, or
            // one equal to it, turns the icon white.
            keepImageColorOnFill = hasImageColor && imageColor != fillColor;
        }
        if (a.hasValue(R.styleable.JZImageView_jzStrokeColor)) {
            hasStroke = true;
            strokeColor = a.getColor(R.styleable.JZImageView_jzStrokeColor, Color.TRANSPARENT);
        }
        // Falls back to the 1dp default when the attribute is absent.
        strokeWidth = a.getDimension(R.styleable.JZImageView_jzStrokeWidth, strokeWidth);
        // Returns the TypedArray for reuse; nothing is read from it afterwards.
        a.recycle();
        if (!TextUtils.isEmpty(name)) {
            setImageName(name);
        } else {
            // Without a name, the tint is still applied to any image set from the layout's src.
            refreshImage();
        }
    }

    /**
     * 按名字找图标：drawable 资源优先，其次 assets/drawables 下的 png。找不到返回 null。
     */
    public static Drawable loadNamedDrawable(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Names with or without .png resolve alike: food.png and food both look up resource food
        // and asset drawables/food.png.
        String resName = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        if (resId != 0) {
            // A resource that fails to load falls through to the asset lookup instead of throwing.
            try {
                Drawable d = ContextCompat.getDrawable(context, resId);
                if (d != null) {
                    // Mutated so later tinting stays on this copy and not on other users of the
                    // same resource.
                    return d.mutate();
                }
            } catch (RuntimeException ignored) {
            }
        }
        Bitmap bitmap;
        // The cache key is the stripped name, so both spellings share one bitmap.
        synchronized (assetCache) {
            bitmap = assetCache.get(resName);
        }
        // Failed opens or decodes are not cached, so a missing asset is retried on every call.
        if (bitmap == null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(ASSET_DIR + resName + ".png");
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            if (bitmap == null) {
                return null;
            }
            synchronized (assetCache) {
                assetCache.put(resName, bitmap);
            }
        }
        // Wraps the shared cached Bitmap in a new BitmapDrawable on every call.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Accepts colors with or without the leading #, e.g. FF0000 becomes #FF0000; empty or
     * unparsable text returns def.
     */
    static int parseColor(String color, int def) {
        if (TextUtils.isEmpty(color)) {
            return def;
        }
        String c = color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String name) {
        imageName = name;
        // Calls super directly because the override clears imageName, which was just set. A name
        // that loads nothing leaves the view with no image.
        super.setImageDrawable(loadNamedDrawable(getContext(), name));
        refreshImage();
    }

    public void setImageName(String name, String color) {
        if (!TextUtils.isEmpty(color)) {
            hasImageColor = true;
            // An unparsable color keeps the previous imageColor but still turns tinting on; an
            // empty one changes nothing about the color.
            imageColor = parseColor(color, imageColor);
        }
        setImageName(name);
    }

    public void setImageName(String name, int color) {
        hasImageColor = true;
        imageColor = color;
        setImageName(name);
    }

    public void setImageColor(int color) {
        hasImageColor = true;
        imageColor = color;
        refreshImage();
    }

    public void setImageColor(String color) {
        // Unlike the two-argument setImageName, an empty string here turns tinting off.
        if (TextUtils.isEmpty(color)) {
            hasImageColor = false;
        } else {
            hasImageColor = true;
            imageColor = parseColor(color, imageColor);
        }
        refreshImage();
    }

    public int getImageColor() {
        return imageColor;
    }

    public void setStroke(int color) {
        hasStroke = true;
        strokeColor = color;
        // Stroke does not affect the tint, so a redraw is enough.
        invalidate();
    }

    public void setStroke(int color, float width) {
        strokeWidth = width;
        setStroke(color);
    }

    public void clearStroke() {
        hasStroke = false;
        invalidate();
    }

    public void setFill(int color) {
        // Keeps the icon in its own color over the fill.
        setFill(color, true);
    }

    /**
     * @param keepImageColor false 时图标画成白色（例如拖动中的灰色圆底）
     */
    public void setFill(int color, boolean keepImageColor) {
        hasFill = true;
        fillColor = color;
        keepImageColorOnFill = keepImageColor;
        refreshImage();
    }

    public void clearFill() {
        hasFill = false;
        keepImageColorOnFill = true;
        refreshImage();
    }

    public void setImageState(ImageStateBuilder builder) {
        // Starts from a cleared state, so anything the builder leaves unset ends up off rather
        // than inherited. The image and stroke width survive the reset.
        resetState();
        if (builder == null) {
            refreshImage();
            return;
        }
        // A width of 0 or less keeps the current stroke width.
        if (builder.strokeWidth > 0) {
            strokeWidth = builder.strokeWidth;
        }
        if (builder.imageColor != null) {
            hasImageColor = true;
            imageColor = builder.imageColor;
        }
        if (builder.fillColor != null) {
            hasFill = true;
            fillColor = builder.fillColor;
            // A fill paired with no image color, or with the same color, makes the icon white.
            // Example: a blue icon on a blue fill would vanish, so it is drawn white.
            keepImageColorOnFill = builder.imageColor != null && builder.imageColor.intValue() != builder.fillColor.intValue();
        }
        if (builder.strokeColor != null) {
            hasStroke = true;
            strokeColor = builder.strokeColor;
        }
        // Checked after fillColor so a selected color overrides it and always forces a white icon;
        // -1 means not selected.
        if (builder.selectedColor != null && builder.selectedColor != -1) {
            hasFill = true;
            fillColor = builder.selectedColor;
            keepImageColorOnFill = false;
        }
        // A null name keeps whatever image is already shown.
        if (builder.imageName != null) {
            setImageName(builder.imageName);
        } else {
            refreshImage();
        }
    }

    /**
     * 重新给当前图片着色并重绘。
     */
    public void refreshImage() {
        Integer tint = currentImageTint();
        if (tint != null) {
            // SRC_IN keeps the image's alpha and replaces its colors with the tint, so icons act
            // as single-color masks.
            setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
        invalidate();
    }

    /**
     * White wins whenever a fill is shown and the icon must contrast with it. Otherwise the image
     * color is used, or null for no filter.
     */
    private Integer currentImageTint() {
        if (hasFill && !keepImageColorOnFill) {
            return Color.WHITE;
        }
        if (hasImageColor) {
            return imageColor;
        }
        return null;
    }

    /**
     * 清掉颜色、圆底和描边，图片保留。
     */
    public void resetState() {
        // strokeWidth is kept, so a later stroke reuses the last width.
        hasImageColor = false;
        hasFill = false;
        hasStroke = false;
        keepImageColorOnFill = true;
        clearColorFilter();
        invalidate();
    }

    /**
     * 清掉图片和着色，之后可以直接 setImageResource。
     */
    public void resetImage() {
        // Fill and stroke flags are left as they are; reset clears both.
        imageName = null;
        hasImageColor = false;
        keepImageColorOnFill = true;
        clearColorFilter();
        super.setImageDrawable(null);
    }

    public void reset() {
        // Clears colors, circle and stroke, then the image and its name.
        resetState();
        resetImage();
    }

    @Override
    public void setImageResource(int resId) {
        // An image not loaded by name clears imageName, so getImageName returns null afterward.
        imageName = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        imageName = null;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if ((hasFill || hasStroke) && w > 0 && h > 0) {
            float cx = w / 2f;
            float cy = h / 2f;
            // The circle fits the smaller side. Example: a 48x40 view gives radius 20. With a 2px
            // stroke, the stroke is drawn at 19 and covers 18 to 20, and the fill radius is also
            // 19, so the fill meets the stroke's center line.
            float radius = Math.min(cx, cy);
            if (hasFill) {
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(fillColor);
                canvas.drawCircle(cx, cy, radius - (hasStroke ? strokeWidth / 2f : 0), circlePaint);
            }
            if (hasStroke) {
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(strokeWidth);
                circlePaint.setColor(strokeColor);
                canvas.drawCircle(cx, cy, radius - strokeWidth / 2f, circlePaint);
            }
        }
        // Drawn last so the icon sits on top of the circle.
        super.onDraw(canvas);
    }

    @Override
    public void applySkin(SkinConfig config) {
        // Re-applies the current tint and redraws when the skin changes.
        refreshImage();
    }

    /**
     * 图标状态：名字、图标色、圆底填充色、描边色。颜色可以是 int 或 "#RRGGBB" 字符串。
     */
    public static class ImageStateBuilder {
        /**
         * Null Integer fields mean not set, which setImageState treats as off; a strokeWidth of 0
         * means keep the view's width.
         */
        String imageName;
        Integer imageColor;
        Integer fillColor;
        Integer strokeColor;
        Integer selectedColor;
        float strokeWidth;

        /**
         * Parses with Integer.MIN_VALUE as the failure marker, so empty or invalid text yields
         * null and leaves the field unset.
         */
        private static Integer colorOf(String color) {
            if (TextUtils.isEmpty(color)) {
                return null;
            }
            int c = parseColor(color, Integer.MIN_VALUE);
            return c == Integer.MIN_VALUE ? null : c;
        }

        /**
         * All name aliases below write this one field, so the last call wins.
         */
        public ImageStateBuilder imageName(String name) {
            this.imageName = name;
            return this;
        }

        public ImageStateBuilder setImageName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder icon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setIcon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder name(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder image(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setImage(String name) {
            return imageName(name);
        }

        /**
         * All image color aliases below set this field; a later int or string call replaces an
         * earlier one.
         */
        public ImageStateBuilder imageColor(int color) {
            this.imageColor = color;
            return this;
        }

        public ImageStateBuilder imageColor(String color) {
            this.imageColor = colorOf(color);
            return this;
        }

        public ImageStateBuilder setImageColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setImageColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder color(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder color(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder setIconColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setIconColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder tintColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder tintColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder setTintColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setTintColor(String color) {
            return imageColor(color);
        }

        /**
         * Fill aliases below share this field. A fill without an image color makes the icon white
         * in setImageState.
         */
        public ImageStateBuilder fillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public ImageStateBuilder fillColor(String color) {
            this.fillColor = colorOf(color);
            return this;
        }

        public ImageStateBuilder backgroundColor(int color) {
            return fillColor(color);
        }

        public ImageStateBuilder backgroundColor(String color) {
            return fillColor(color);
        }

        public ImageStateBuilder setBgColor(int color) {
            return fillColor(color);
        }

        public ImageStateBuilder setBgColor(String color) {
            return fillColor(color);
        }

        public ImageStateBuilder setCircleFillColor(int color) {
            return fillColor(color);
        }

        /**
         * Stroke aliases share this field, including secondaryColor.
         */
        public ImageStateBuilder strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public ImageStateBuilder strokeColor(String color) {
            this.strokeColor = colorOf(color);
            return this;
        }

        public ImageStateBuilder setCircleStrokeColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder secondaryColor(int color) {
            return strokeColor(color);
        }

        public ImageStateBuilder secondaryColor(String color) {
            return strokeColor(color);
        }

        public ImageStateBuilder strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }

        /**
         * 选中色：圆底填充这个颜色，图标画成白色。-1 表示没有。
         */
        public ImageStateBuilder setSelectedColor(int color) {
            // setImageState ignores -1 and null alike.
            this.selectedColor = color;
            return this;
        }
    }

    /**
     * 只有图标名和颜色的简写。
     */
    public static class Builder extends ImageStateBuilder {

        /**
         * Overrides return Builder so chained calls keep the subclass type; methods not overridden
         * here still return ImageStateBuilder.
         */
        @Override
        public Builder icon(String name) {
            super.icon(name);
            return this;
        }

        @Override
        public Builder setIcon(String name) {
            super.setIcon(name);
            return this;
        }

        @Override
        public Builder color(int color) {
            super.color(color);
            return this;
        }

        @Override
        public Builder color(String color) {
            super.color(color);
            return this;
        }

        @Override
        public Builder setColor(int color) {
            super.setColor(color);
            return this;
        }

        @Override
        public Builder setColor(String color) {
            super.setColor(color);
            return this;
        }
    }
}
