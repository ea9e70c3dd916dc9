/*
 * Clips a text view, background included, to a rounded rectangle with a separate radius for each
 * corner. Radii come from XML through applyAttributes or from setCorner. onSizeChanged records the
 * bounds, updatePath builds the clip path from the bounds and radii, and draw clips the canvas to
 * that path around super.draw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 四角圆角Text
 */
public class RoundCornerTextView extends AppCompatTextView
{
    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	定义
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    private Path cornerPath = new Path();
    /**
     * View-local rectangle from (0, 0) to the current width and height; it stays empty until the
     * first size change, so updatePath skips building until then.
     */
    private RectF bounds = new RectF();

    /**
     * Eight values, an x and a y radius for each corner going clockwise from top-left, in the
     * layout Path.addRoundRect expects.
     */
    private float[] corners;


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	构造函数
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 构造函数
     */
    public RoundCornerTextView(Context context)
    {
        super(context);
        applyAttributes(context, null);
    }

    /**
     * 构造函数
     */
    public RoundCornerTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * 构造函数
     */
    public RoundCornerTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	初始化
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 初始化
     */
    private void applyAttributes(Context context, AttributeSet attrs)
    {
        //加载

        Resources.Theme theme = context.getTheme();

        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.RoundCornerTextView, 0, 0);
        // Index 0 is a shared radius, and indices 1 to 4 override single corners, falling back to
        // it. A shared 8 px with only index 1 set to 0 gives a square top-left corner and 8 px
        // elsewhere.
        float all = a.getDimension(0, 0);
        float topLeft = a.getDimension(1, all);
        float topRight = a.getDimension(2, all);
        float bottomRight = a.getDimension(3, all);
        float bottomLeft = a.getDimension(4, all);
        a.recycle();

        setCorner(topLeft, topRight, bottomRight, bottomLeft);

        // Before API 18, hardware-accelerated canvases do not support clipPath, so the view draws
        // in software there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * 大小变动
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.set(0, 0, w, h);

        //更新圆角区域
        updatePath();
    }

    /**
     * 更新圆角区域
     */
    private void updatePath()
    {
        if(corners != null
                && bounds.width() > 0)
        {
            // Reset first so the previous outline isn't kept alongside the new one.
            cornerPath.reset();
            cornerPath.addRoundRect(bounds, corners, Path.Direction.CW);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	刷新
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 绘制
     */
    @Override
    public void draw(Canvas canvas)
    {
        // Overriding draw rather than onDraw clips the background as well as the text; save and
        // restore keep the clip from reaching what the parent draws afterwards.
        if(corners != null)
        {
            //保存画布
            canvas.save();

            //裁剪
            canvas.clipPath(cornerPath);

            super.draw(canvas);

            //恢复画布
            canvas.restore();
        }
        else
        {
            super.draw(canvas);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	对外操作
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 设置圆角
     */
    public void setCorner(float topLeft, float topRight, float bottomRight, float bottomLeft)
    {
        // Each radius is used for both axes, which gives circular corners; postInvalidate redraws
        // with the new path and may be called off the UI thread.
        corners = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        updatePath();
        postInvalidate();
    }
}
