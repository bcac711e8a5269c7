/*
 * Draws a fixed illustration in a design space 240 units wide and 100 units high: a rounded
 * backing panel, a tilted notebook with ruled lines and a binding strip, and a circle holding a
 * check mark. The design is scaled to the view height, and its centre at x 120 is placed at the
 * view's horizontal centre. Wide views therefore leave space at the sides, and narrow ones clip
 * the edges.
 */
package tr.peltavex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class NotebookArt extends View {
    public NotebookArt(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = getHeight() / 100f;
        canvas.save();
        canvas.translate(getWidth() / 2 - 120 * scale, 0);
        canvas.scale(scale, scale);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        p.setColor(0x22ffffff);
        canvas.drawRoundRect(15, 10, 225, 85, 22, 22, p);

        canvas.save();
        // The rotation of -7 degrees about (80, 48) applies only to the notebook shapes, since the
        // inner save and restore bracket them.
        canvas.rotate(-7, 80, 48);
        p.setColor(0xffa699f1);
        canvas.drawRoundRect(32, 7, 124, 90, 8, 8, p);
        p.setColor(0xfff9f7ff);
        canvas.drawRoundRect(42, 8, 127, 87, 7, 7, p);
        p.setColor(0xffdad3f7);
        p.setStrokeWidth(2);
        // Draws four lines, at y 26, 39, 52 and 65, each with the stroke width of 2 set above.
        for (int y = 26; y < 74; y += 13) {
            canvas.drawLine(60, y, 110, y, p);
        }
        p.setColor(0xff5e4fd3);
        canvas.drawRect(48, 8, 53, 87, p);
        canvas.restore();

        p.setColor(0xffded9fc);
        canvas.drawCircle(175, 45, 23, p);
        p.setColor(0xff5e4fd3);
        // The style only switches to stroke here, so every shape above is filled and the check
        // mark is drawn as a line.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(165, 45, 172, 52, p);
        canvas.drawLine(172, 52, 187, 36, p);
        canvas.restore();
    }
}
