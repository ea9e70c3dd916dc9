/*
 * Builds one outline for a speech bubble by joining a rounded rectangle and a triangular arrow
 * into a single Path. The arrow is kept clear of the rounded corners, and its base overlaps the
 * body by 1 pixel so the union forms one shape with no seam.
 */
package com.lormevio.accounting.ui;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * 气泡形状：圆角矩形加一个三角箭头（箭头在上边或下边）。
 */
final class BubblePath {

    private BubblePath() {
    }

    /**
     * @param body      圆角矩形部分
     * @param radius    圆角半径
     * @param arrowX    箭头中心距矩形左边的距离，&lt; 0 时居中
     * @param arrowSize 箭头高度（底边为两倍）
     * @param arrowUp   true 箭头在上边朝上，false 在下边朝下
     */
    static Path build(RectF body, float radius, float arrowX, float arrowSize, boolean arrowUp) {
        Path path = new Path();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        // With no arrow size, the plain rounded rectangle is returned.
        if (arrowSize <= 0) {
            return path;
        }
        float minX = body.left + radius + arrowSize;
        float maxX = body.right - radius - arrowSize;
        float cx = arrowX < 0 ? body.centerX() : body.left + arrowX;
        // Keeps the arrow's base off the corners. For example, with left 0, right 100, radius 8
        // and size 6, the center is kept between 14 and 86, so arrowX 5 becomes 14; a body too
        // narrow for that range centers the arrow.
        if (minX <= maxX) {
            cx = Math.max(minX, Math.min(maxX, cx));
        } else {
            cx = body.centerX();
        }
        Path arrow = new Path();
        if (arrowUp) {
            arrow.moveTo(cx - arrowSize, body.top + 1);
            arrow.lineTo(cx, body.top - arrowSize);
            arrow.lineTo(cx + arrowSize, body.top + 1);
        } else {
            arrow.moveTo(cx - arrowSize, body.bottom - 1);
            arrow.lineTo(cx, body.bottom + arrowSize);
            arrow.lineTo(cx + arrowSize, body.bottom - 1);
        }
        arrow.close();
        path.op(arrow, Path.Op.UNION);
        return path;
    }
}
