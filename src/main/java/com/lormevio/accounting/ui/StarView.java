/*
 * Custom view that rebuilds a set of SparkleParticle objects whenever its width or height changes,
 * passing each one the view size and one anti-aliased fill Paint in the theme's tertiary text
 * colour; onDraw only calls the superclass, so the particles are held but not painted here.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

public class StarView extends View {

    /**
     * Number of particles created on each size change.
     */
    private static final int STAR_COUNT = 10;

    private static final int STAR_POINTS = 5;

    private SparkleParticle[] stars;

    public StarView(Context context) {
        super(context);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old size is 0×0 on first layout, so the first real size also builds the particles;
        // an unchanged size keeps the existing array.
        if (w != oldw || h != oldh) {
            createStars(w, h);
        }
    }

    // 创建星星
    private void createStars(int w, int h) {

        // The same Paint instance is passed to every create call in the loop below.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContext().getColor(R.color.skin_color_text_third));
        paint.setStyle(Paint.Style.FILL);

        // The array is allocated and every slot holds the particle that create returns.
        stars = new SparkleParticle[STAR_COUNT];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = SparkleParticle.create(w, h, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
