/*
 * Lets the user whiten marks on an editable copy of an image, either by dragging a round brush or
 * by dragging out a rectangle. It also supports pinch zoom, one-finger panning and a bounded undo
 * stack. Edits are made in the int array pixels and then pushed into bitmap with setPixels, so the
 * two hold the same content between calls. Touch positions are mapped to bitmap coordinates
 * through factor, ox and oy. Each gesture stores at most one snapshot of pixels in history, and
 * saved records whether it has done so.
 */
package tr.peltavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class InkEraseView extends View implements AutoCloseable {
    public Bitmap bitmap;
    public boolean colorsOnly = true, panMode = false, rectangleMode = false;
    public float diameter = 24;
    final ArrayList<int[]> history = new ArrayList<>();
    int[] pixels;
    ScaleGestureDetector detector;
    final int maxUndo;
    /**
     * While painting, ax and ay hold the previous brush point. While selecting a rectangle, they
     * hold its first corner, and endX and endY hold the opposite corner.
     */
    float zoom = 1, panX, panY, ax, ay, endX, endY, lastX, lastY;
    boolean saved, pinched, selecting;

    public InkEraseView(Context context, Bitmap source) {
        super(context);
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Keep undo snapshots within roughly 48 MB, between 1 and 12 steps.
        maxUndo = Math.max(1, Math.min(12, 48_000_000 / (pixels.length * 4)));
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                // At zoom 1 the whole image already fits, so the pan offset is cleared to
                // re-centre it.
                if (zoom == 1) panX = panY = 0;
                invalidate();
                return true;
            }
        });
    }

    /**
     * This is the fit-to-view scale times zoom. For a 1000 by 500 view showing a 2000 by 1000
     * bitmap at zoom 1, it is 0.5.
     */
    float factor() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom;
    }

    float ox() {
        return (getWidth() - bitmap.getWidth() * factor()) / 2 + panX;
    }

    float oy() {
        return (getHeight() - bitmap.getHeight() * factor()) / 2 + panY;
    }

    /**
     * Reverses the drawing transform. In the example above, with no pan, view x 250 maps to bitmap
     * x 500.
     */
    float x(float value) {
        return (value - ox()) / factor();
    }

    float y(float value) {
        return (value - oy()) / factor();
    }

    void paint(float x, float y) {
        // Only the first paint of a gesture stores a snapshot, so one undo removes the whole
        // stroke. When the cap is reached, the oldest snapshot is dropped first.
        if (!saved) {
            if (history.size() >= maxUndo) {
                history.remove(0);
            }
            history.add(pixels.clone());
            saved = true;
        }
        // Erases the segment from the previous point to this one. The anchor then moves to this
        // point, so the next call continues the line without gaps.
        InkPixels.stroke(pixels, bitmap.getWidth(), bitmap.getHeight(), ax, ay, x, y, diameter, colorsOnly);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        ax = x;
        ay = y;
        invalidate();
    }

    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        pixels = history.remove(history.size() - 1);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        saved = false;
        invalidate();
    }

    /**
     * source must be the same size as the edited bitmap, because its pixels are read into the
     * existing array. Clearing history means the reset itself cannot be undone.
     */
    public void reset(Bitmap source) {
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        history.clear();
        saved = false;
        zoom = 1;
        panX = panY = 0;
        invalidate();
    }

    /**
     * Unlike paint, this always takes a snapshot and leaves saved untouched, because it runs once
     * per gesture, on release.
     */
    void eraseRectangle() {
        if (history.size() >= maxUndo) {
            history.remove(0);
        }
        history.add(pixels.clone());
        InkPixels.rectangle(pixels, bitmap.getWidth(), bitmap.getHeight(), ax, ay, endX, endY);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffcccccc);
        canvas.drawBitmap(bitmap, null, new RectF(ox(), oy(), ox() + bitmap.getWidth() * factor(), oy() + bitmap.getHeight() * factor()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (selecting && rectangleMode) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.rgb(16, 150, 145));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // min and max order the corners, so dragging in any direction gives the same
            // rectangle.
            canvas.drawRect(ox() + Math.min(ax, endX) * factor(), oy() + Math.min(ay, endY) * factor(), ox() + Math.max(ax, endX) * factor(), oy() + Math.max(ay, endY) * factor(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parent views such as scroll containers from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Every event goes to the scale detector first, so pinch zoom works in every mode.
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                saved = false;
                pinched = false;
                lastX = event.getX();
                lastY = event.getY();
                ax = endX = x(event.getX());
                ay = endY = y(event.getY());
                selecting = true;
            }
            case MotionEvent.ACTION_MOVE -> {
                // Once pinched is set, single-finger moves are ignored until the next ACTION_DOWN
                // clears it.
                if (event.getPointerCount() == 1 && !pinched) {
                    if (panMode) {
                        panX += event.getX() - lastX;
                        panY += event.getY() - lastY;
                        invalidate();
                    } else if (!rectangleMode) {
                        paint(x(event.getX()), y(event.getY()));
                    } else {
                        endX = x(event.getX());
                        endY = y(event.getY());
                        invalidate();
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
            }
            case MotionEvent.ACTION_UP -> {
                if (!pinched && !panMode) {
                    if (rectangleMode) {
                        endX = x(event.getX());
                        endY = y(event.getY());
                        eraseRectangle();
                    } else {
                        // A tap with no move paints from the down point to that same point, which
                        // leaves a single round dot.
                        paint(x(event.getX()), y(event.getY()));
                    }
                }
                selecting = false;
                invalidate();
                saved = false;
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger starts a pinch; drop the stroke begun by the first one.
                if (saved) {
                    undo();
                }
                pinched = true;
                selecting = false;
                invalidate();
            }
            case MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture rolls back any stroke it had already painted.
                if (saved) {
                    undo();
                }
                selecting = false;
                invalidate();
                saved = false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        // onDraw reads bitmap, so close is only to be called once the view will no longer draw.
        bitmap.recycle();
        pixels = null;
        history.clear();
    }
}
