/*
 * Draws a one-line horizontal band: leftColor from x = 0 to splitX, then rightColor to the right
 * edge. Each segment is a stroke as thick as the view, centred on half its height, so together
 * they fill the view. Colours come from XML attributes, with theme colours as defaults, and
 * applySkin can replace them.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.observer.SkinObserver;

public class DividerView extends View implements SkinObserver {

    private Paint paint;
    private float splitX;
    private int leftColor;
    private int rightColor;

    public DividerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public DividerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DividerView);
        // Defaults to 14 dp when the attribute is absent; a splitX wider than the view leaves only
        // the left colour visible.
        splitX = typedArray.getDimension(0, Utility2.dpToPx(context, 14.0F));
        leftColor = typedArray.getColor(1,
                ContextCompat.getColor(context, R.color.skin_color_bg_white));
        rightColor = typedArray.getColor(2, ContextCompat.getColor(context, R.color.skin_color_divider));
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float h = getHeight();
        float c = h / 2;
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width equal to the height, drawn on the middle line, covers the whole height.
        paint.setStrokeWidth(h);

        paint.setColor(leftColor);
        canvas.drawLine(0, c, splitX, c, paint);

        paint.setColor(rightColor);
        canvas.drawLine(splitX, c, getWidth(), c, paint);
    }

    @Override
    public void applySkin(SkinConfig skinConfig) {
        int skin_color_bg_white = skinConfig.getColor("skin_color_bg_white");
        int skin_color_divider = skinConfig.getColor("skin_color_divider");

        // A colour of -1 from the config leaves that side unchanged; each change triggers a
        // redraw.
        if (skin_color_bg_white != -1) {
            leftColor = skin_color_bg_white;
            invalidate();
        }
        if (skin_color_divider != -1) {
            rightColor = skin_color_divider;
            invalidate();
        }
    }
}
