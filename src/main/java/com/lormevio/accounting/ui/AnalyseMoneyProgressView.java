/*
 * Draws a gauge: a ring of short ticks along an arc, colored from startColor to endColor, and an
 * arrow drawable pointing at the angle given by progress. The setters only store a value and
 * invalidate. onDraw works out the geometry from the current view size on every draw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class AnalyseMoneyProgressView extends View {

    private static final float ARC_CENTER_RATIO = 0.73f;
    /**
     * asin(0.27) is about 15.7°, so the arc runs from -195.7° to +15.7°, about 211°, and dips
     * slightly below horizontal at both ends.
     */
    private static final float ARC_HALF_ANGLE = (float) Math.toDegrees(Math.asin(0.27f / 1.f));

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable arrowDrawable;
    private int stepAngle = 7;
    /**
     * Half of each tick's radial length (2dp); it also sets the gaps around the ring and the
     * arrow.
     */
    private float tickHalfLength;

    private float progress = 0.3f;

    private int startColor = 0xffec3dc5;
    private int endColor = 0xff01d1ff;

    public AnalyseMoneyProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public AnalyseMoneyProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnalyseMoneyProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        paint.setStyle(Paint.Style.STROKE);
        float density = context.getResources().getDisplayMetrics().density;
        tickHalfLength = 2 * density;
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arrowDrawable = getResources().getDrawable(R.drawable.ic_analyse_progress_arrow);
        int h2 = arrowDrawable.getIntrinsicHeight() / 2;
        int width = arrowDrawable.getIntrinsicWidth();
        arrowDrawable.setBounds(0, -h2, width, h2);
    }

    public void setColor(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    public void setStepAngle(int stepAngle) {
        this.stepAngle = stepAngle;
        invalidate();
    }

    public void setProgress(@FloatRange(from = 0.0, to = 1.0) float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ring radius: 73% of the height less half a tick. The center is placed at that radius
        // plus two half-ticks from the top, so the tick at -90° ends one tickHalfLength below the
        // top edge.
        float height = getHeight() * ARC_CENTER_RATIO - tickHalfLength;
        float width = getWidth() / 2;
        float startAngle = -180 - ARC_HALF_ANGLE;
        float endAngle = ARC_HALF_ANGLE;

        canvas.save();
        canvas.translate(width, height + tickHalfLength * 2);
        canvas.rotate(startAngle);
        // Draws one tick every stepAngle degrees, each colored by AppUtils.blendColor with its
        // fraction along the arc. With stepAngle 7, ticks fall at 0, 7, …, 210 degrees from the
        // start, 31 in all.
        for (float angle = startAngle; angle < endAngle; angle += stepAngle) {
            float progress = (angle - startAngle) / (endAngle - startAngle);
            int color = AppUtils.blendColor(this.startColor, this.endColor, progress);
            paint.setColor(color);
            // After each rotate the x axis points along the current angle, so a horizontal line
            // from radius - tick to radius + tick is a radial tick.
            canvas.drawLine(height - tickHalfLength, 0, height + tickHalfLength, 0, paint);
            canvas.rotate(stepAngle);
        }
        canvas.restore();

        // Uses the progress field, since the loop's local is out of scope here. A progress of 0.3
        // points the arrow about 63° past the start.
        float angle = startAngle + (endAngle - startAngle) * progress;
        int h2 = arrowDrawable.getIntrinsicHeight() / 2;
        int width2 = arrowDrawable.getIntrinsicWidth();
        // The arrow lies along the radius, with its right end three half-ticks inside the ring and
        // its vertical center on the axis. These bounds replace the ones set in init on every
        // draw.
        int left = (int) (height - 3 * tickHalfLength - width2);
        canvas.save();
        canvas.translate(width, height + tickHalfLength * 2);
        canvas.rotate(angle);
        arrowDrawable.setBounds(left, -h2, width2 + left, h2);
        arrowDrawable.draw(canvas);
        canvas.restore();
    }
}
