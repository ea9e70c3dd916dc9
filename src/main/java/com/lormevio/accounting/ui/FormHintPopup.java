/*
 * Popup that shows a text bubble next to an anchor view and dismisses on tap. The constructor
 * builds a padded TextView as the content. show() measures it, picks a horizontal offset from the
 * gravity and points the arrow at the anchor's centre. Then, according to style, it adds the arrow
 * strip to the top or bottom padding before calling showAsDropDown. BubbleBackground draws the
 * body and arrow from the same arrowX and arrowSize that show() used, so padding and drawing stay
 * in step.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 报表功能提示气泡。style 0 显示在锚点下方（箭头朝上），1 显示在锚点上方（箭头朝下）。点一下消失。
 */
public class FormHintPopup extends PopupWindow {

    /**
     * Semi-transparent dark grey, in ARGB.
     */
    private static final int BUBBLE_COLOR = 0xE6333333;

    private final TextView textView;
    private final int style;
    private final float density;

    public FormHintPopup(Context context, String text, int style) {
        super(context);
        this.style = style;
        density = context.getResources().getDisplayMetrics().density;
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int h = (int) (12 * density);
        int v = (int) (8 * density);
        textView.setPadding(h, v, h, v);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Transparent window background; the visible bubble comes from the TextView background set
        // in show().
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // Being both focusable and outside-touchable lets a tap outside close the popup, as well
        // as a tap on the text.
        setFocusable(true);
    }

    /**
     * @param gravity Gravity.LEFT 与锚点左对齐，Gravity.RIGHT 右对齐，其它居中
     * @return 自身，便于接着设置 OnDismissListener
     */
    public FormHintPopup show(View anchor, int xOffset, int yOffset, int gravity) {
        // This first measure uses the constructor's padding and only its width is used. The later
        // padding changes are vertical, so the width stays valid.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = textView.getMeasuredWidth();
        int arrowSize = (int) (6 * density);
        int anchorWidth = anchor.getWidth();
        int x;
        int absGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (absGravity == Gravity.LEFT) {
            x = 0;
        } else if (absGravity == Gravity.RIGHT) {
            x = anchorWidth - popupWidth;
        } else {
            // Example: with a 100 px anchor and a 60 px popup, x is 0 for left, 40 for right and
            // 20 centred.
            x = (anchorWidth - popupWidth) / 2;
        }
        // 箭头对准锚点中间
        int arrowX = Math.max(0, anchorWidth / 2 - x);
        int h = (int) (12 * density);
        int v = (int) (8 * density);
        if (style == 1) {
            textView.setBackgroundDrawable(new BubbleBackground(BUBBLE_COLOR, (int) (4 * density), arrowX, arrowSize, false));
            textView.setPadding(h, v, h, v + arrowSize);
            // Measured again so popupHeight includes the extra bottom padding for the arrow.
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popupHeight = textView.getMeasuredHeight();
            // showAsDropDown places the popup at the anchor's bottom. Subtracting the anchor
            // height and the bubble height moves it so the bubble's bottom meets the anchor's top.
            showAsDropDown(anchor, x + xOffset, -anchor.getHeight() - popupHeight + yOffset);
        } else {
            textView.setBackgroundDrawable(new BubbleBackground(BUBBLE_COLOR, (int) (4 * density), arrowX, arrowSize, true));
            textView.setPadding(h, v + arrowSize, h, v);
            // Shown below the anchor, with the arrow strip in the top padding.
            showAsDropDown(anchor, x + xOffset, yOffset);
        }
        return this;
    }

    /**
     * 气泡背景，箭头朝上或朝下。
     */
    private static class BubbleBackground extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final int radius;
        private final int arrowX;
        private final int arrowSize;
        private final boolean arrowUp;
        private final android.graphics.RectF body = new android.graphics.RectF();

        BubbleBackground(int color, int radius, int arrowX, int arrowSize, boolean arrowUp) {
            paint.setColor(color);
            this.radius = radius;
            this.arrowX = arrowX;
            this.arrowSize = arrowSize;
            this.arrowUp = arrowUp;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            // The body rectangle leaves arrowSize pixels free on the arrow side, matching the
            // padding added in show().
            body.set(b.left, b.top + (arrowUp ? arrowSize : 0), b.right, b.bottom - (arrowUp ? 0 : arrowSize));
            canvas.drawPath(BubblePath.build(body, radius, arrowX, arrowSize, arrowUp), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
