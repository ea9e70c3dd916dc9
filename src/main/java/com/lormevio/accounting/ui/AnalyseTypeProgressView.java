/*
 * Draws a horizontal gradient bar split into stages by stop fractions. Each stop after the first
 * gets a dashed tick, interior ticks get a percent label above, and each segment gets a stage
 * label below. An icon is drawn at the progress position. init installs four stops with three
 * icons and labels, and setProgressStyle can replace any of them as long as the lengths still fit
 * together. The shader depends on the view width, so it is rebuilt by onSizeChanged and
 * setProgressStyle before onDraw uses it.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class AnalyseTypeProgressView extends View {
    /**
     * One Paint serves the bar, ticks and text, so each drawing step in onDraw sets again the
     * shader, style, stroke width, path effect and alignment it needs.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors;
    /**
     * Fractions along the bar, starting at the left end; stops i-1 and i bound segment i-1, which
     * owns icons[i-1] and labels[i-1].
     */
    private float[] stops;
    private Drawable[] icons;
    private String[] labels;

    /**
     * Fraction of the bar, compared against stops to pick the icon; the default 0.3 falls between
     * 0.2 and 0.7, so icon index 1 is shown.
     */
    private float progress = 0.3F;

    /**
     * Stays null until the view has a non-zero width.
     */
    private Shader shader;

    private int strokeWidth;
    private int tickHeight;

    private PathEffect dashEffect;

    private int secondTextColor;

    /**
     * Only the first stage label reads this flag.
     */
    private boolean firstTextRight = false;
    public AnalyseTypeProgressView(Context context) {
        super(context);
        init(context,null);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    private void init(Context context, @Nullable AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setTextSize(12 * density);
        stops = new float[]{0, 0.2f, 0.7f, 1};
        // The two middle colors are blends of the end colors at the same fractions as the middle
        // stops.
        colors = new int[]{0xFFFFE956, AppUtils.blendColor(0xFFFFE956, 0xFFFF9900, stops[1]), AppUtils.blendColor(0xFFFFE956, 0xFFFF9900, stops[2]), 0xFFFF9900};
        icons = new Drawable[]{context.getResources().getDrawable(R.drawable.ic_face_kewu1),context.getResources().getDrawable(R.drawable.ic_face_kewu2),context.getResources().getDrawable(R.drawable.ic_face_kewu3)};
        labels = new String[]{"注意","警惕","高度警惕"};
        strokeWidth = (int) (8*density);
        tickHeight = (int) (18*density);

        secondTextColor = context.getResources().getColor(R.color.skin_color_text_second);

        // Tick lines are dashed with 2 dp dashes and 2 dp gaps.
        dashEffect = new DashPathEffect(new float[]{2*density,2*density},0);

        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    private void updateShader() {
        // Before layout the width is 0 and no gradient can span it; onSizeChanged calls this again
        // once a width is known.
        if (getWidth() == 0) return;
        shader = new LinearGradient(0, 0, getWidth(), 0, colors, stops, Shader.TileMode.CLAMP);
    }

    /**
     * A null argument keeps the current array, so callers can replace only some parts. The check
     * runs on the merged arrays, e.g. 4 stops, 4 colors, 3 icons and 3 labels pass; on failure the
     * arrays already assigned stay in place.
     */
    public void setProgressStyle(float stops[], int[] colors, Drawable[] icons, String[] labels) {
        if (stops != null) {
            this.stops = stops;
        }
        if (colors != null) {
            this.colors = colors;
        }
        if (icons != null) {
            this.icons = icons;
        }
        if (labels != null) {
            this.labels = labels;
        }

        if (this.stops.length != this.colors.length || this.icons.length != this.labels.length || (this.stops.length != (this.icons.length + 1))) {
            throw new IllegalArgumentException();
        }

        updateShader();

        invalidate();
    }

    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    public void setFirstTextGravityRight(boolean gravityRight){
        firstTextRight = gravityRight;
    }

    /**
     * The value is stored as given, with no clamping.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // Inset by half the stroke so the round caps stay inside the view; integer division drops
        // odd halves.
        float marginWidth = strokeWidth/2;

        // Usable span between the insets: fraction f maps to x = marginWidth + contentWidth * f.
        float contentWidth = width - strokeWidth;

        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(marginWidth, height / 2, width - marginWidth, height / 2, paint);

        paint.setShader(null);
        paint.setColor(secondTextColor);
        paint.setStrokeWidth(2);
        // Ticks are raised by half the stroke above centre, e.g. height 100, stroke 16, tick 36
        // gives top 24 and bottom 60.
        float ticksTop = (height / 2) - (strokeWidth/2 + tickHeight/2);
        float ticksBottom = ticksTop + tickHeight;
        int selectedIndex = -1;
        // Starts at 1, so the left end gets no tick. The first stop at or above progress picks the
        // segment: with 0.2 then 0.7 and progress 0.3, i = 2 matches and the index is 1.
        for (int i=1;i<stops.length;i++) {
            if (selectedIndex == -1 && stops[i] >= progress) {
                selectedIndex = i - 1;
            }
            paint.setPathEffect(dashEffect);
            paint.setStyle(Paint.Style.STROKE);
            float left = (int)(contentWidth * stops[i] + marginWidth);
            canvas.drawLine(left, ticksTop, left, ticksBottom, paint);

            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);

            // The last tick gets no percent label.
            if (i != stops.length - 1) {
                paint.setTextAlign(Paint.Align.CENTER);
                // Truncates toward zero, e.g. 0.2 becomes "20%".
                String score = ((int) (stops[i] * 100)) + "%";
                // Baseline sits one text height above the tick tops.
                canvas.drawText(score, left, (int)(ticksTop - paint.getTextSize()), paint);
            }

            // Baseline is below the bar centre by the tick height plus one text height.
            int textY = (int) (tickHeight + height / 2 + paint.getTextSize());
            String stageText = labels[i-1];
            // The first label is either left-aligned at the bar start or right-aligned ending at
            // the first interior tick.
            if (i == 1) {
                if (firstTextRight) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(stageText, contentWidth * stops[i] + marginWidth, textY, paint);
                }else{
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(stageText, marginWidth, textY, paint);
                }
            } else if (i == stops.length - 1) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(stageText, width - marginWidth, textY, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                // Midpoint of the segment, in content units.
                float centerLeft = (contentWidth * (stops[i] + stops[i-1])/2);
                canvas.drawText(stageText, (int)centerLeft, textY, paint);
            }
        }

        // Uses the segment chosen inside the loop.
        Drawable drawable = this.icons[selectedIndex];
        int centerX = (int) (marginWidth + contentWidth*progress);
        int centerY = height/2;
        int halfWidth = drawable.getIntrinsicWidth()/2;
        int halfHeight = drawable.getIntrinsicHeight()/2;
        // Keeps the icon fully inside horizontally, e.g. intrinsic width 40 at progress 0 moves
        // the centre from the inset to 20.
        if (centerX < halfWidth) {
            centerX = halfWidth;
        } else if (centerX > width - halfWidth) {
            centerX = width - halfWidth;
        }
        drawable.setBounds(centerX -halfWidth , centerY -halfHeight,centerX+halfWidth,centerY +halfHeight);
        drawable.draw(canvas);

    }
}
