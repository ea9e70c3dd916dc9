/*
 * Draws a circular budget gauge: a white disc with a coloured ring, filled by two overlapping
 * waves whose level follows progress, plus an optional translucent shadow ring. onSizeChanged
 * builds one wave path two view-widths long and derives a horizontal speed for each layer.
 * drawWave clips a disc to that path, shifted by time-based offsets, and schedules another frame
 * while showAnim is on. When progress is 0 or at least 1, setProgress switches to a fixed image
 * resource, and onDraw skips the wave and the shadow. startTime, set when the attributes are read,
 * is the zero point of the wave motion.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.lormevio.accounting.R;

/**
 * 预算进度条
 */
public class BudgetProgressView extends JZImageView {

    private int shadowColor;
    private boolean showShadow;
    private float ringWidth;
    private float ringPadding;
    private int waveColor;
    private int waveBackColor;
    private float progress;
    private boolean showAnim;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path wavePath = new Path();

    private static final int WAVE_PERIOD_FAST = 1800;
    private static final int WAVE_PERIOD_SLOW = 900;

    /**
     * Horizontal shifts in px; drawWave keeps each one within [0, width).
     */
    private int waveOffsetFast;
    private int waveOffsetSlow;

    private float speedFast;
    private float speedSlow;

    private long startTime = 0;

    public BudgetProgressView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public BudgetProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public BudgetProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Software layer on API 11 to 17, where hardware rendering lacks the path clipping that
        // drawWave relies on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
        }

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.BudgetProgressView);

        float density = context.getResources().getDisplayMetrics().density;

        // Attributes are read by index with these defaults: semi-transparent white shadow, shadow
        // on, 3.5 dp ring, half-dp padding, an opaque wave colour with the same colour at lower
        // alpha behind it, progress 0.5 and animation on.
        shadowColor = attrArray.getColor(
                0,
                0x56FFFFFF);


        showShadow = attrArray.getBoolean(
                1,
                true);

        ringWidth = attrArray.getDimension(
                2,
                3.5f * density);

        ringPadding = attrArray.getDimension(
                8,
                density / 2f);

        waveColor = attrArray.getColor(
                3,
                0xFF00D6BB);

        waveBackColor = attrArray.getColor(
                4,
                0x4C00D6BB);

        progress = attrArray.getFloat(
                6,
                0.5f
        );

        showAnim = attrArray.getBoolean(
                7,
                true
        );
        startTime = System.currentTimeMillis();
        attrArray.recycle();
    }

    @Override
    public void applySkin(com.skin.core.SkinConfig config) {
        int color = config.getColor("skin_color_budget_progress_view_shadow");
        // A result of -1 leaves the current shadow colour in place.
        if (color != -1) {
            shadowColor = color;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Only the open range (0,1) shows the drawn wave, and for it the image is set to resource
        // 0; exactly 0 and any value from 1 up show static images.
        if (progress == 0) {
            resetImage();
            setImageResource(R.drawable.bg_wave_zero);
        } else if (progress >= 1) {
            resetImage();
            setImageResource(R.drawable.bg_wave_over);
        } else {
            resetImage();
            setImageResource(0);
        }
    }

    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    public boolean isShowAnim() {
        return showAnim;
    }

    public void setShowAnim(boolean showAnim) {
        if (this.showAnim != showAnim) {
            this.showAnim = showAnim;
            // Redrawing restarts the frame loop when animation is switched back on.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //constructor the wave path
        wavePath.moveTo(0, h * 2);
        // From the bottom, the path rises to mid-height, runs two cubic humps of one width each
        // across 0 to 2w, then drops and closes. This gives a region under a wave twice the view's
        // width, so a left shift of up to one width still covers the view.
        wavePath.lineTo(0, 0.5f * h);
        wavePath.cubicTo(0.5f * w, 0.4f * h, 0.5f * w, 0.6f * h, w, 0.5f * h);
        wavePath.cubicTo(1.5f * w, 0.4f * h, 1.5f * w, 0.6f * h, 2 * w, 0.5f * h);
        wavePath.lineTo(2 * w, 2 * h);
        wavePath.close();

        //wave speed
        speedFast = (float) w / (float) WAVE_PERIOD_FAST;
        // Speeds are in px per ms, so each layer crosses one width per period; a width of 360
        // gives 0.2 for the 1800 ms period and 0.4 for the 900 ms one.
        speedSlow = (float) w / (float) WAVE_PERIOD_SLOW;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0 && progress < 1) {
            drawWave(canvas);

            // The shadow is drawn after the wave, so it covers the disc's edge.
            if (showShadow) {
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * ringWidth);
                paint.setColor(shadowColor);
                // The stroke is centred on radius min(cx,cy)-ringWidth and is 2*ringWidth wide, so
                // the band runs from the view edge inward by 2*ringWidth.
                canvas.drawCircle(cx, cy, Math.min(cx, cy) - ringWidth, paint);
            }
        }
    }

    private void drawWave(Canvas canvas) {
        int viewWidth = getWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // The disc radius stops at the inner edge of the shadow band when the shadow is shown.
        float outerRadius = Math.min(cx, cy) - (showShadow ? 2 * ringWidth : 0);

        float waveTop = (showShadow ? ringWidth : 0) + ringPadding;
        float waveHeight = getHeight() - 2 * (showShadow ? ringWidth : 0) - 2 * ringPadding;
        // Higher progress puts waveY lower, leaving less of the disc below the wave. Example:
        // height 200, no shadow and 1 px padding give top 1 and range 198, so progress 0.25 gives
        // waveY 50.5.
        float waveY = waveTop + progress * waveHeight;

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, outerRadius, paint);

        paint.setColor(waveColor);
        //绘制外圈圆环
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringPadding * 2);
        canvas.drawCircle(cx, cy, outerRadius, paint);

        //绘制圆形内容区
        canvas.save();
        //将波形移动到合适的位置
        canvas.translate(0, -cy + waveY);

        // After the translation above, the path's mid-height line, built at cy, lies at waveY.
        canvas.save();
        // The modulo keeps the shift below one width, which the two-width path always covers.
        int offset1 = waveOffsetFast % viewWidth;
        canvas.translate(-offset1, 0);
        canvas.clipPath(wavePath);
        paint.setColor(waveColor);
        paint.setStyle(Paint.Style.FILL);
        // These centre offsets undo both translations, so the disc stays at the view centre and
        // only the clipping wave moves: x is offset1+cx-offset1=cx, and y is
        // 2cy-waveY-cy+waveY=cy.
        canvas.drawCircle(offset1 + cx, cy + cy - waveY, outerRadius, paint);
        canvas.restore();

        canvas.save();
        int offset2 = waveOffsetSlow % viewWidth;
        canvas.translate(-offset2, 0);

        canvas.clipPath(wavePath);
        // The second layer is drawn over the first in waveBackColor and moves at its own speed.
        paint.setColor(waveBackColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(offset2 + cx, cy + cy - waveY, outerRadius, paint);
        canvas.restore();

        canvas.restore();

        if (showAnim) {
            long now = System.currentTimeMillis();
            long dt = now - startTime;

            // Precedence gives (dt % period) * speed, a shift in [0, width). Example: width 360
            // and dt 2000 give fast 200*0.2=40 and slow 200*0.4=80. The new offsets apply on the
            // next frame.
            waveOffsetFast = (int) (dt % WAVE_PERIOD_FAST * speedFast);
            waveOffsetSlow = (int) (dt % WAVE_PERIOD_SLOW * speedSlow);

            // Schedules the next frame; the loop runs while showAnim is true and progress stays in
            // (0,1).
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

}
