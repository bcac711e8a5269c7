/*
 * Robolectric tests of adding questions: from a photo picked through GET_CONTENT, from one taken
 * through IMAGE_CAPTURE, and by editing one from the subject-grouped list. Results of the started
 * activities are fed back through Robolectric's activity shadow, and framedPhoto supplies a real
 * JPEG. The filed questions are checked in the stored JSON. file idles the looper and waits for
 * the save dialog before choosing a subject and an answer by spinner position.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A question from a picked photo, one from the camera, and the question list. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    /** White paper with a black frame from (200, 150) to (600, 450). */
    static void framedPhoto(OutputStream out) {
        // Paint's default colour is black, so the stroke draws a 6-pixel black frame around a 400
        // by 300 area of white paper.
        Bitmap photo = Ui.page(800, 600, Color.WHITE);
        Paint ink = new Paint(); ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(6);
        new Canvas(photo).drawRect(200, 150, 600, 450, ink);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    /**
     * Reads students[0].notebook.questions from the JSON that HomeTest.stored returns.
     */
    static JSONArray questions(MainActivity app) throws Exception { return HomeTest.stored(app).getJSONArray("students").getJSONObject(0).getJSONObject("notebook").getJSONArray("questions"); }

    /** Applies the frame and files the question under the given subject and answer choices. */
    static void file(MainActivity app, int subject, int answer) throws Exception {
        // The save dialog appears only after the frame has been applied, so the wait polls for its
        // text before the spinners are read.
        Ui.idle(); Ui.tap(app, "Çerçeveyi uygula");
        Ui.waitFor(() -> Ui.shows(app, "Soruyu kaydet"));
        List<Spinner> choices = Ui.all(app, Spinner.class);
        // In these tests, subject 1 is Matematik and subject 2 is Fen Bilimleri. Answer 2 is B and
        // answer 4 is D.
        choices.get(0).setSelection(subject); choices.get(1).setSelection(answer);
        Ui.tap(app, "Kaydet");
    }

    @Test
    public void aPickedPhotoIsFramedCroppedAtFullSizeAndFiled() throws Exception {
        MainActivity app = Ui.start();
        File text = new File(app.getCacheDir(), "note.txt");
        // A text file is picked first to check the unsupported-format message.
        try (FileOutputStream out = new FileOutputStream(text)) { out.write("not a photo".getBytes()); }
        Ui.tap(app, "Fotoğraftan soru ekle");
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // No activity runs; the shadow hands the file URI straight back as the pick's result.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("Fotoğraf biçimi desteklenmiyor.", Ui.message());

        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) { framedPhoto(out); }
        Ui.tap(app, "Fotoğraftan soru ekle");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // These taps run the full-photo, automatic-frame and sharpness-check paths and then return
        // to the frame screen before filing.
        Ui.tap(app, "Tüm fotoğrafı seç"); Ui.tap(app, "Otomatik çerçeve öner");
        Ui.tap(app, "Netliği kontrol et"); Ui.tap(app, "Çerçeveye dön");
        file(app, 1, 2);
        JSONObject q = questions(app).getJSONObject(0);
        assertEquals("Matematik", q.getString("subject"));
        assertEquals("B", q.getString("answer"));
        // The stored source is expected to have the picked file's exact length.
        assertEquals(picked.length(), new File(app.getFilesDir(), q.getString("source")).length());
        Bitmap crop = BitmapFactory.decodeFile(app.imageFile(q).getPath());
        // The crop must be a little larger than the 400 by 300 frame it surrounds.
        assertTrue(crop.getWidth() > 400 && crop.getWidth() < 450 && crop.getHeight() > 300 && crop.getHeight() < 350);
        // OR-ing 0x0f0f0f masks the low four bits of each channel. The corner therefore passes
        // when every channel is at least 0xf0, which tolerates JPEG noise on white.
        assertEquals(Color.WHITE, crop.getPixel(2, 2) | 0x0f0f0f);
        // Eighteen pixels down the middle column, the frame's dark top edge is expected, with red
        // under 80.
        assertTrue(Color.red(crop.getPixel(crop.getWidth() / 2, 18)) < 80);
    }

    @Test
    public void theCameraPhotoIsFiledAndCanBeRetaken() throws Exception {
        MainActivity app = Ui.start();
        Ui.tap(app, "Kamerayla soru ekle");
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture carries no data and must leave the frame screen unopened.
        shadowOf(app).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(Ui.shows(app, "Çerçeveyi uygula"));
        // Shot 0 starts the camera from home and shot 1 from the retake button. Each writes the
        // photo to the EXTRA_OUTPUT URI the app supplied, then returns OK with no data.
        for (int shot = 0; shot < 2; shot++) {
            if (shot == 0) Ui.tap(app, "Kamerayla soru ekle"); else Ui.tap(app, "Yeniden çek");
            camera = shadowOf(app).getNextStartedActivityForResult().intent;
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) { framedPhoto(out); }
            shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        }
        file(app, 2, 0);
        // Only one question is expected, because the retaken photo does not file a second one.
        assertEquals(1, questions(app).length());
        assertEquals("Fen Bilimleri", questions(app).getJSONObject(0).getString("subject"));
    }

    @Test
    public void theListGroupsBySubjectAndAChangedQuestionIsKept() throws Exception {
        MainActivity app = Ui.start();
        Bitmap photo = Ui.page(60, 40, Color.WHITE);
        Ui.question(app, photo, "Fen Bilimleri", "A"); Ui.question(app, photo, "Türkçe", ""); Ui.question(app, photo, "Fen Bilimleri", "C");
        Ui.tap(app, "Sorular");
        List<Button> listed = Ui.all(app, Button.class);
        // Rows are grouped by subject and numbered in list order, so the Türkçe question comes
        // third. Its empty answer shows as —.
        assertEquals("1. Fen Bilimleri · A", listed.get(0).getText().toString());
        assertEquals("2. Fen Bilimleri · C", listed.get(1).getText().toString());
        assertEquals("3. Türkçe · —", listed.get(2).getText().toString());
        Ui.tap(app, "3. Türkçe");
        List<Spinner> choices = Ui.all(app, Spinner.class);
        choices.get(0).setSelection(1); choices.get(1).setSelection(4);
        Ui.tap(app, "Kaydet");
        // A fresh activity reloads the store. The edited question is still at stored index 1
        // (stored order Fen, Türkçe, Fen), although the list showed it third.
        JSONObject changed = Ui.start().notebook().getJSONArray("questions").getJSONObject(1);
        assertEquals("Matematik", changed.getString("subject"));
        assertEquals("D", changed.getString("answer"));
    }
}
