/*
 * Draws one of several small line icons, picked by a kind string, in a single colour on a design
 * grid of 24 by 24 units. onDraw fits and centres that grid in the view, sets up one stroke-only
 * paint, and then draws the shapes for the matching kind. Any kind not listed falls through to the
 * last branch. The view is hidden from accessibility services, and the canvas transform is saved
 * and restored around all drawing so it does not carry over to later drawing.
 */
package tr.peltavex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class DashboardIcon extends View {
    private final String kind;
    private final int color;

    public DashboardIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid is fitted to the shorter side and centred along the longer one. For a 48 by 96
        // view the scale is 2, and the grid is shifted down by 24 pixels and not at all across.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        canvas.save();
        canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
        canvas.scale(scale, scale);
        // Stroke style makes every shape below an outline. The 1.7 stroke width is in grid units,
        // so it grows with the scale.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        if (kind.equals("home")) {
            Path house = new Path();
            house.moveTo(3, 10); house.lineTo(12, 3); house.lineTo(21, 10);
            house.moveTo(5, 9); house.lineTo(5, 21); house.lineTo(19, 21); house.lineTo(19, 9);
            house.moveTo(10, 21); house.lineTo(10, 14); house.lineTo(14, 14); house.lineTo(14, 21);
            canvas.drawPath(house, paint);
        } else if (kind.equals("user")) {
            canvas.drawCircle(12, 7, 4, paint);
            // The oval spans y 13 to 27, which runs past the grid. Starting at 180 degrees and
            // sweeping 180 draws only its upper half, which ends at y 20.
            canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint);
        } else if (kind.equals("print")) {
            canvas.drawRoundRect(3, 8, 21, 17, 3, 3, paint);
            canvas.drawRect(7, 3, 17, 8, paint); canvas.drawRect(7, 14, 17, 22, paint);
            canvas.drawPoint(17, 11, paint);
        } else if (kind.equals("camera")) {
            Path camera = new Path();
            camera.moveTo(4, 7); camera.lineTo(8, 7); camera.lineTo(10, 4); camera.lineTo(15, 4);
            camera.lineTo(17, 7); camera.lineTo(20, 7); camera.quadTo(22, 7, 22, 10);
            camera.lineTo(22, 19); camera.lineTo(2, 19); camera.lineTo(2, 10);
            camera.quadTo(2, 7, 4, 7); canvas.drawPath(camera, paint);
            canvas.drawCircle(12, 13, 4, paint);
        } else if (kind.equals("image")) {
            canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
            canvas.drawCircle(8, 8, 1.5f, paint);
            Path mountain = new Path();
            mountain.moveTo(3, 18); mountain.lineTo(9, 12); mountain.lineTo(13, 16);
            mountain.lineTo(17, 10); mountain.lineTo(21, 14); canvas.drawPath(mountain, paint);
        } else if (kind.equals("move")) {
            canvas.drawLine(3, 8, 20, 8, paint); canvas.drawLine(16, 4, 20, 8, paint);
            canvas.drawLine(16, 12, 20, 8, paint); canvas.drawLine(21, 17, 4, 17, paint);
            canvas.drawLine(8, 13, 4, 17, paint); canvas.drawLine(8, 21, 4, 17, paint);
        } else if (kind.equals("grid")) {
            // Both loops step from 3 to 13 by 10, so they draw four 7-unit squares at the corners
            // of a 2 by 2 layout.
            for (int top = 3; top <= 13; top += 10) for (int left = 3; left <= 13; left += 10)
                canvas.drawRoundRect(left, top, left + 7, top + 7, 2, 2, paint);
        } else if (kind.equals("plus")) {
            canvas.drawLine(12, 5, 12, 19, paint); canvas.drawLine(5, 12, 19, 12, paint);
        } else if (kind.equals("check")) {
            Path check = new Path();
            check.moveTo(5, 12); check.lineTo(10, 17); check.lineTo(20, 6);
            canvas.drawPath(check, paint);
        } else {
            canvas.drawRoundRect(5, 3, 20, 21, 2, 2, paint);
            canvas.drawLine(8, 3, 8, 21, paint); canvas.drawLine(11, 8, 17, 8, paint);
            canvas.drawLine(11, 12, 17, 12, paint); canvas.drawLine(11, 16, 15, 16, paint);
        }
        canvas.restore();
    }
}
