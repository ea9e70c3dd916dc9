/*
 * Draws a rounded swatch in the chosen color and, when checked, a white check stroked on top. Each
 * setter stores its value and redraws, and onDraw sizes both shapes from the current bounds minus
 * padding.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 卡片颜色选择的一格：圆角色块，选中时中间画一个白色对勾。
 */
public class CardColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path checkPath = new Path();
    private int color = 0xFFCCCCCC;
    private boolean checked;

    public CardColorView(Context context) {
        this(context, null);
    }

    public CardColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(Integer color) {
        // A null color falls back to the field's initial value.
        this.color = color == null ? 0xFFCCCCCC : color;
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // The style is set back to FILL on every draw because the checked branch leaves the shared
        // paint in STROKE mode.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(rect, 6 * density, 6 * density, paint);
        if (checked) {
            float cx = rect.centerX();
            float cy = rect.centerY();
            // The check scales with the swatch. For example, a 60 px square gives s = 12 and
            // points (cx-12, cy), (cx-4, cy+8), (cx+12, cy-8).
            float s = Math.min(rect.width(), rect.height()) / 5f;
            checkPath.reset();
            checkPath.moveTo(cx - s, cy);
            checkPath.lineTo(cx - s / 3f, cy + s * 2 / 3f);
            checkPath.lineTo(cx + s, cy - s * 2 / 3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(checkPath, paint);
        }
    }
}
