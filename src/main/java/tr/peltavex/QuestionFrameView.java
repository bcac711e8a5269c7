/*
 * Shows a bitmap scaled to fit the view and lets the user drag a rectangular selection over it,
 * kept in `pick` in image-pixel coordinates. `scale`, `ox` and `oy` map image pixels to the
 * screen, and `x` and `y` invert that mapping with clamping, so every touch edits `pick` in image
 * space. A pinch, fed through the ScaleGestureDetector, changes `zoom` between 1 and 8. One finger
 * either moves the nearest corner or draws a new rectangle. With `inspectOnly` set, dragging pans
 * the image and the selection overlay is hidden. `notifyChange` runs the optional `changed`
 * callback and redraws.
 */
package tr.peltavex;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class QuestionFrameView extends View {
    Bitmap bitmap;
    final RectF pick = new RectF();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    float zoom = 1f, panX, panY, downX, downY;
    /**
     * -1 means no corner is grabbed, and a drag then draws a new rectangle; 0 to 3 index the
     * corners found on ACTION_DOWN.
     */
    int handle = -1;
    boolean inspectOnly;
    float lastX, lastY;
    final ScaleGestureDetector detector;
    /**
     * Stays true from the first multi-pointer event until the next ACTION_DOWN, so moves after a
     * pinch never edit the selection.
     */
    boolean pinch;
    float focusX, focusY;
    Runnable changed;

    public QuestionFrameView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { pinch = true; focusX = d.getFocusX(); focusY = d.getFocusY(); return true; }
            @Override public boolean onScale(ScaleGestureDetector d) {
                // keep the image point under the previous focus under the new focus
                float ix = (focusX - ox()) / scale();
                float iy = (focusY - oy()) / scale();
                // Example: zoom 7 with factor 1.5 gives 10.5, which is clamped to 8.
                zoom = max(1f, min(8f, zoom * d.getScaleFactor()));
                // Solves ox() + ix * scale() = new focus for panX, since ox() is the centring
                // offset plus panX.
                panX = d.getFocusX() - (getWidth() - bitmap.getWidth() * scale()) / 2f - ix * scale();
                panY = d.getFocusY() - (getHeight() - bitmap.getHeight() * scale()) / 2f - iy * scale();
                focusX = d.getFocusX(); focusY = d.getFocusY(); invalidate(); return true;
            }
        });
        all();
    }

    void notifyChange() { if (changed != null) changed.run(); invalidate(); }
    /**
     * Resets the selection to the whole bitmap.
     */
    public void all() { pick.set(0, 0, bitmap.getWidth(), bitmap.getHeight()); fit(); notifyChange(); }
    public void fit() { zoom = 1f; panX = panY = 0; invalidate(); }
    public void setImage(Bitmap b) { bitmap = b; all(); }
    /**
     * `b` is read as left, top, right, bottom in image pixels. A null array is ignored.
     */
    public void suggest(int[] b) { if (b == null) return; pick.set(b[0], b[1], b[2], b[3]); fit(); notifyChange(); }
    public void zoomBy(float f) { zoom = max(1f, min(8f, zoom * f)); invalidate(); }
    /**
     * Fit factor is the smaller of the width and height ratios, e.g. view 1080x1920 and bitmap
     * 2160x2160 give min(0.5, 0.889) = 0.5, then times zoom. The floor keeps `x` and `y` from
     * dividing by zero before layout, when width is 0.
     */
    float scale() { return max(0.0001f, min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom); }
    /**
     * Centres the scaled bitmap, then adds the pan; in the example above 1080 - 2160*0.5 = 0, so
     * ox equals panX.
     */
    float ox() { return (getWidth() - bitmap.getWidth() * scale()) / 2f + panX; }
    float oy() { return (getHeight() - bitmap.getHeight() * scale()) / 2f + panY; }
    /**
     * Clamped to [0, bitmap width], so a touch outside the image still lands on its edge.
     */
    float x(float v) { return max(0, min(bitmap.getWidth(), (v - ox()) / scale())); }
    float y(float v) { return max(0, min(bitmap.getHeight(), (v - oy()) / scale())); }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF171C30);
        float s = scale();
        canvas.save();
        canvas.translate(ox(), oy());
        // After translate and scale, the canvas draws in image pixels, so `pick` is used directly.
        canvas.scale(s, s);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (inspectOnly) { canvas.restore(); return; }
        // Four strips darken everything outside `pick` while leaving the selection clear.
        paint.setColor(0x990B1024);
        canvas.drawRect(0, 0, bitmap.getWidth(), pick.top, paint);
        canvas.drawRect(0, pick.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, pick.top, pick.left, pick.bottom, paint);
        canvas.drawRect(pick.right, pick.top, bitmap.getWidth(), pick.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Dividing by the scale keeps the outline about 3 screen pixels wide at any zoom.
        paint.setStrokeWidth(3f / s);
        paint.setColor(0xFF6CE4C3);
        canvas.drawRect(pick, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float px : new float[]{pick.left, pick.right})
            for (float py : new float[]{pick.top, pick.bottom}) {
                // Radii are in dp, converted to pixels and divided by the scale so handles keep
                // their screen size.
                paint.setColor(Color.WHITE); canvas.drawCircle(px, py, 9 * getResources().getDisplayMetrics().density / s, paint);
                paint.setColor(0xFF6366F1); canvas.drawCircle(px, py, 5 * getResources().getDisplayMetrics().density / s, paint);
            }
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        // Stops a parent, such as a scroll container, from taking over drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Every event reaches the detector first so it can start a pinch.
        detector.onTouchEvent(e);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            pinch = false; lastX = e.getX(); lastY = e.getY(); downX = x(e.getX()); downY = y(e.getY()); handle = -1;
            // pick the nearest corner within reach: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left
            double best = 30 * getResources().getDisplayMetrics().density / scale();
            float[][] pts = {{pick.left, pick.top}, {pick.right, pick.top}, {pick.right, pick.bottom}, {pick.left, pick.bottom}};
            for (int i = 0; i < 4; i++) {
                double d = Math.hypot(downX - pts[i][0], downY - pts[i][1]);
                if (d < best) { best = d; handle = i; }
            }
        }
        if (e.getPointerCount() > 1) pinch = true;
        if (a == MotionEvent.ACTION_MOVE && !pinch) {
            // Pans by the screen-pixel movement since the previous event.
            if (inspectOnly) { panX += e.getX() - lastX; panY += e.getY() - lastY; lastX = e.getX(); lastY = e.getY(); invalidate(); return true; }
            float tx = x(e.getX()), ty = y(e.getY());
            // Up to 8 image pixels, but smaller if the selection already is, so a tiny selection
            // is not forced to grow.
            float minSize = min(8f, min(pick.width(), pick.height()));
            // A dragged corner stops minSize short of the opposite edge. With no handle, the
            // rectangle spans the down point and the current point, ordered with min and max.
            if (handle == 0) { pick.left = min(tx, pick.right - minSize); pick.top = min(ty, pick.bottom - minSize); }
            else if (handle == 1) { pick.right = max(tx, pick.left + minSize); pick.top = min(ty, pick.bottom - minSize); }
            else if (handle == 2) { pick.right = max(tx, pick.left + minSize); pick.bottom = max(ty, pick.top + minSize); }
            else if (handle == 3) { pick.left = min(tx, pick.right - minSize); pick.bottom = max(ty, pick.top + minSize); }
            else pick.set(min(downX, tx), min(downY, ty), max(downX, tx), max(downY, ty));
            notifyChange();
        }
        // Release fires the click for accessibility and notifies once more.
        if (a == MotionEvent.ACTION_UP) { performClick(); notifyChange(); }
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
