/*
 * Tests the three photo tools opened from a filed question: whitening, OCR rewrite and ink erase.
 * Each test files a question with a generated photo, taps through to the tool with open, works the
 * tool's controls, and then checks the saved image through photo(). It also reads the question
 * back through a fresh start. Across the three tests the tool must produce a new file, while
 * photoOriginal, and for OCR ocrBase, keep the first file's name.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Whitening and sharpening, OCR rewrite and ink erase, each opened from the question list. */
@RunWith(RobolectricTestRunner.class)
public class PhotoToolsTest {
    /**
     * Files the question as Türkçe / A, opens it from the list and taps the tool. It returns the
     * live stored question object.
     */
    static JSONObject open(MainActivity app, Bitmap photo, String tool) throws Exception {
        Ui.question(app, photo, "Türkçe", "A");
        Ui.tap(app, "Sorular"); Ui.tap(app, "1. "); Ui.tap(app, tool);
        return app.notebook().getJSONArray("questions").getJSONObject(0);
    }

    static Bitmap photo(MainActivity app) throws Exception {
        // Decodes the first question's current file as seen by a fresh start, which is the image
        // that was actually saved.
        return BitmapFactory.decodeFile(app.imageFile(Ui.start().notebook().getJSONArray("questions").getJSONObject(0)).getPath());
    }

    @Test
    public void whiteningLightensThePaperButNotAProtectedArea() throws Exception {
        MainActivity app = Ui.start();
        // A flat grey page, so lightening can be measured pixel by pixel.
        JSONObject q = open(app, Ui.page(300, 200, 0xffb4b4b4), "Beyazlat / netleştir");
        String first = q.getString("file");
        // "Uygula" is enabled only once the preview is ready, so the test waits for it before
        // going on.
        Ui.waitFor(() -> Ui.find(app, Button.class, "Uygula").isEnabled());
        // A zoom asked for while a new preview is made must not be left with a recycled one.
        Ui.find(app, CheckBox.class, "Korunan alan").setChecked(true);
        // Turning on the protected area starts a new preview, and the zoom is requested while that
        // preview is still being made.
        Ui.find(app, Button.class, "Yakınlaştırarak incele").performClick();
        Ui.waitFor(() -> Ui.find(app, Button.class, "Uygula").isEnabled());
        Ui.tap(app, "Yakınlaştırarak incele");
        // Draws every open viewer to prove none is holding a recycled bitmap.
        for (View window : Ui.windows(app)) {
            QuestionFrameView viewer = Ui.find(window, QuestionFrameView.class, null);
            if (viewer != null) viewer.draw(new Canvas(Ui.page(10, 10, Color.WHITE)));
        }
        Ui.tap(app, "Kapat");
        Ui.tap(app, "Resim alanını koru");
        // Protects the 100×100 top-left corner.
        Ui.find(app, QuestionFrameView.class, null).pick.set(0, 0, 100, 100);
        Ui.tap(app, "Bu alanı koru");
        Ui.waitFor(() -> Ui.find(app, Button.class, "Uygula").isEnabled());
        Ui.tap(app, "Uygula");
        Bitmap result = photo(app);
        // Inside the protected corner the grey is unchanged; outside it, red rises above 240.
        assertEquals(0xffb4b4b4, result.getPixel(50, 50));
        assertTrue(Color.red(result.getPixel(200, 150)) > 240);
        JSONObject saved = Ui.start().notebook().getJSONArray("questions").getJSONObject(0);
        // photoOriginal keeps the name of the first file.
        assertEquals(first, saved.getString("photoOriginal"));
    }

    @Test
    public void ocrReadsPrintedLinesAndApplyRewritesThem() throws Exception {
        MainActivity app = Ui.start();
        Bitmap page = Ui.page(900, 160, Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); ink.setTextSize(48);
        // Draws printed text for the OCR to read.
        new Canvas(page).drawText("HELLO WORLD 2024", 40, 100, ink);
        JSONObject q = open(app, page, "OCR ile yeniden yaz");
        String first = q.getString("file");
        // Applying before any OCR read shows the hint message.
        Ui.find(app, Button.class, "Onaylanan yazıları uygula").performClick(); Ui.idle();
        assertEquals("Önce OCR okuyup yeniden yazılacak metinleri seçin.", Ui.message());
        Ui.tap(app, "Tüm fotoğrafı seç"); Ui.tap(app, "Seçili yazı alanını OCR oku");
        Ui.waitFor(() -> Ui.shows(app, "Metni düzelt"));
        // Opens the first text found, which should contain "HELLO WORLD".
        Ui.item(0);
        assertTrue(Ui.find(app, android.widget.EditText.class, null).getText().toString().contains("HELLO WORLD"));
        // Replaces the "HELLO" text, saves that correction, closes the list and then applies it.
        Ui.type(app, "HELLO", "Merhaba dünya"); Ui.tap(app, "Kaydet"); Ui.tap(app, "Kapat");
        Ui.tap(app, "Onaylanan yazıları uygula");
        JSONObject saved = Ui.start().notebook().getJSONArray("questions").getJSONObject(0);
        assertEquals("Merhaba dünya\n", saved.getString("ocrText"));
        // After the rewrite, ocrBase and photoOriginal both keep the first file, while "file"
        // points to a newly made image.
        assertEquals(first, saved.getString("ocrBase"));
        assertEquals(first, saved.getString("photoOriginal"));
        assertNotEquals(first, saved.getString("file"));
        Ui.tap(app, "Sorular"); Ui.tap(app, "1. "); Ui.tap(app, "OCR ile yeniden yaz"); Ui.tap(app, "Bulunan metinleri");
        // Reopening OCR lists the confirmed entry, marked "✓ 1 · %" and ending in the new text.
        assertTrue(Ui.shows(app, "✓ 1 · %") && Ui.find(app, android.widget.TextView.class, "✓ 1 · %").getText().toString().endsWith("Merhaba dünya"));
    }

    /**
     * Converts bitmap points to view coordinates with ox, oy and factor. It sends DOWN for the
     * first point, UP for the last and MOVE in between, 10 ms apart, then waits for the main
     * thread to go idle.
     */
    static void drag(InkEraseView view, float[]... points) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, view.ox() + points[i][0] * view.factor(), view.oy() + points[i][1] * view.factor(), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        Ui.idle();
    }

    @Test
    public void inkEraseTakesColouredInkOnlyUndoesAndSavesANewPhoto() throws Exception {
        MainActivity app = Ui.start();
        Bitmap page = Ui.page(200, 100, Color.WHITE);
        Canvas canvas = new Canvas(page);
        Paint ink = new Paint(); ink.setStrokeWidth(10);
        // The default paint is black: a horizontal black line at y 30, crossed by a vertical red
        // line at x 100.
        canvas.drawLine(20, 30, 180, 30, ink);
        ink.setColor(Color.RED); canvas.drawLine(100, 0, 100, 100, ink);
        JSONObject q = open(app, page, "Mürekkep sil");
        String first = q.getString("file");
        InkEraseView view = Ui.find(app, InkEraseView.class, null);
        assertTrue(view.getWidth() > 0);
        // With colours-only on, as the view starts, a stroke down the red line erases the red but
        // leaves the black crossing at (92, 30).
        drag(view, new float[]{100, 10}, new float[]{100, 50}, new float[]{100, 90});
        assertEquals(Color.WHITE, view.bitmap.getPixel(100, 70));
        assertEquals(Color.BLACK, view.bitmap.getPixel(92, 30));
        // Undo brings the red back.
        Ui.tap(app, "Geri al");
        assertEquals(Color.RED, view.bitmap.getPixel(100, 70));
        // With colours-only off, the same stroke also erases the black where the brush passes.
        Ui.find(app, CheckBox.class, "Yalnız renkli").setChecked(false);
        drag(view, new float[]{100, 10}, new float[]{100, 90});
        assertEquals(Color.WHITE, view.bitmap.getPixel(92, 30));
        Ui.tap(app, "Kaydet");
        Bitmap result = photo(app);
        // The saved file keeps these edits. Black at x 40 is outside the brush and stays.
        assertEquals(Color.WHITE, result.getPixel(92, 30));
        assertEquals(Color.BLACK, result.getPixel(40, 30));
        JSONObject saved = Ui.start().notebook().getJSONArray("questions").getJSONObject(0);
        assertNotEquals(first, saved.getString("file"));
        assertEquals(first, saved.getString("photoOriginal"));
        // Dismissing after "Kaydet" closes the view, which recycles its bitmap.
        assertTrue(view.bitmap.isRecycled());
    }
}
