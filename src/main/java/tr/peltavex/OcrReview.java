/*
 * Lets the user rewrite a question photo's printed text as clean black-on-white text while leaving
 * chosen picture areas untouched. The constructor opens a fixed source PNG and, when the question
 * already holds an earlier result, restores the saved lines and protected rectangles. show()
 * builds a dialog whose buttons feed the shared lines and protect lists: picking an area, reading
 * it with offline Tesseract on a worker thread, editing lines by hand, and previewing. apply()
 * then renders the selected lines onto a copy of the source, saves it as a new PNG and stores
 * every line in the question JSON. The source bitmap is recycled when the dialog closes, so render
 * and preview only work while it is open.
 */
package tr.peltavex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Kaynağı sabit tutar; metni doğrulanabilir kutular halinde yeniden yazar. */
public final class OcrReview {
    /**
     * The question object is changed in place by apply, and done runs only after a successful
     * save.
     */
    final MainActivity app; final JSONObject question; final MainActivity.Action done;
    /**
     * Protected rectangles are in source pixel coordinates; no line that overlaps one is ever
     * drawn.
     */
    final String baseFile; final Bitmap source; final ArrayList<Rect> protect = new ArrayList<>();
    final ArrayList<Line> lines = new ArrayList<>();
    MainActivity.PhotoCanvas view; TextView status; AlertDialog dialog; LinearLayout controls;
    /**
     * True while the OCR thread runs; read and apply return early while it is set.
     */
    boolean busy;

    /**
     * One text line: box in source pixels, text to draw, OCR confidence in percent, and whether it
     * will be rewritten.
     */
    static class Line {
        Rect box; String text; float confidence; boolean use;
        /**
         * Lines start selected only at confidence 70 or more, so 69.9 starts unchecked and 70
         * starts checked.
         */
        Line(Rect b, String t, float c) { box = b; text = t; confidence = c; use = c >= 70f; }
    }

    public OcrReview(MainActivity app, JSONObject question, MainActivity.Action done) throws Exception {
        this.app = app;
        this.question = question; this.done = done;
        // When the current file is the earlier OCR output and a base is recorded, the review
        // reopens the base so that rewrites do not pile up on a rendered image.
        boolean already = question.optString("file").equals(question.optString("ocrOutput"))
                && question.has("ocrBase");
        baseFile = already ? question.getString("ocrBase") : question.getString("file");
        // Only a name of 32 to 36 hex digits or hyphens plus .png is accepted, the form apply
        // produces; any other name stops here before a file is opened.
        if (!baseFile.matches("[a-fA-F0-9-]{32,36}\\.png")) throw new IOException("Kaynak dosya geçersiz."); // NON-NLS
        File file = new File(app.getFilesDir(), baseFile);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // outWidth stays below 1 when the file cannot be decoded. The long product avoids int
        // overflow, and the limit is a sixteenth of the maximum heap: with 256 MB that is
        // 16,777,216 pixels, so 4096 × 4096 passes and 4097 × 4096 fails.
        if (bounds.outWidth < 1 || (long) bounds.outWidth * bounds.outHeight
                > Runtime.getRuntime().maxMemory() / 16) {
            throw new IOException("Bu görüntü belleğe sığmıyor. Önce yalnız soruyu " // NON-NLS
                    + "içeren alanı kırpın; tam kaynak saklanır.");
        }
        source = BitmapFactory.decodeFile(file.getPath());
        if (source == null) throw new IOException("OCR kaynağı açılamadı."); // NON-NLS
        // Saved boxes fit the base image because the output is always rendered at the same pixel
        // size.
        if (already) {
            JSONArray old = question.optJSONArray("ocrLines"); // NON-NLS
            if (old != null) for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                Line line = new Line(new Rect(item.getInt("l"), item.getInt("t"),
                        item.getInt("r"), item.getInt("b")), item.getString("text"), // NON-NLS
                        (float) item.optDouble("confidence", 100)); // NON-NLS
                // The saved choice replaces the 70 percent default; a missing flag means
                // unselected.
                line.use = item.optBoolean("use"); // NON-NLS
                lines.add(line);
            }
            JSONArray safe = question.optJSONArray("ocrProtect"); // NON-NLS
            if (safe != null) for (int i = 0; i < safe.length(); i++) {
                JSONArray r = safe.getJSONArray(i);
                // Each entry is [left, top, right, bottom], as written by apply.
                protect.add(new Rect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3)));
            }
        }
    }

    public void show() {
        controls = app.column();
        controls.addView(app.label("OCR • Görseller sabit", 23)); // NON-NLS
        controls.addView(app.label("Önce şekil ve resimleri çerçeveleyip koruyun. Sonra yazı alanını seçip OCR okuyun. " +                // NON-NLS
                "Metinleri kontrol ederek aynı yerlerine yeniden yazın. Formül, üs, kesir ve şıkları mutlaka doğrulayın.", 14)); // NON-NLS
        view = app.new PhotoCanvas(source);
        controls.addView(view, new LinearLayout.LayoutParams(-1, app.dp(285)));
        status = app.label("Kaynak: " + source.getWidth() + " × " + source.getHeight() + " px. " +     // NON-NLS
                "PNG çıkış aynı piksel boyutunda; yapay büyütme yok.", 13); // NON-NLS
        controls.addView(status);
        // Protecting an area unchecks every overlapping line; the lines stay in the list.
        app.button(controls, "Seçili görseli koru", () -> {     // NON-NLS
            Rect r = selection(); protect.add(r);
            for (Line l : lines) if (Rect.intersects(l.box, r)) l.use = false;
            status.setText(protect.size() + " görsel alanı korundu. Bu alanlara yazı çizilmez.");
        });
        app.button(controls, "Korunan alanları göster / kaldır", this::protectedList); // NON-NLS
        app.button(controls, "Tüm fotoğrafı seç / sığdır", () -> view.reset()); // NON-NLS
        app.button(controls, "Seçili yazı alanını OCR oku", () -> read(selection())); // NON-NLS
        app.button(controls, "Seçili alana elle metin ekle", () -> {       // NON-NLS
            Rect r = selection();
            // Hand-added text is refused where it would cover a protected picture.
            if (protectedLine(r)) { app.info("Bu alan korunan görselle kesişiyor."); return; }
            app.ask("Aynı yere yazılacak metin", "", text -> { if (!text.trim().isEmpty()) { // NON-NLS
                // Hand-written lines get confidence 100, so they start selected.
                lines.add(new Line(r, text.trim(), 100)); status.setText("Elle metin eklendi. Önizlemede kontrol edin."); } }); // NON-NLS
        });
        app.button(controls, "Bulunan metinleri kontrol et / düzelt", this::editLines); // NON-NLS
        app.button(controls, "Temiz sonucu önizle", this::preview);           // NON-NLS
        ScrollView scroll = new ScrollView(app);
        scroll.addView(controls);
        // The positive button gets no listener here; the one set in onShow replaces it so a tap
        // does not close the dialog, and apply dismisses it itself after a successful save.
        dialog = new AlertDialog.Builder(app).setView(scroll).setNegativeButton("Vazgeç", null) // NON-NLS
                .setPositiveButton("Onaylanan yazıları uygula", null).create();      // NON-NLS
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> app.safe(this::apply)));
        // Recycling here ends the session; render and preview need the source, so they cannot run
        // after dismissal.
        dialog.setOnDismissListener(d -> { if (!source.isRecycled()) source.recycle(); });
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * The canvas selection is clipped to the bitmap, and anything under 12 px wide or high is
     * rejected with a message.
     */
    Rect selection() throws IOException { Rect r = view.selection();
        r.intersect(0, 0, source.getWidth(), source.getHeight());
        if (r.width() < 12 || r.height() < 12) throw new IOException("Yazı veya görseli içeren daha geniş bir alan seçin."); // NON-NLS
        return r; }
    /**
     * Rect.intersects needs real overlap, so rectangles that only share an edge do not count as
     * protected.
     */
    boolean protectedLine(Rect r) { for (Rect p : protect) if (Rect.intersects(p, r)) return true; return false; }
    void protectedList() {
        String[] names = new String[protect.size()];
        for (int i = 0; i < names.length; i++) {
            Rect r = protect.get(i); names[i] = (i + 1) + ". görsel · " + r.width() + " × " + r.height() + " px"; // NON-NLS
        }
        if (names.length == 0) { app.info("Henüz görsel korunmadı. Fotoğrafta şeklin çevresini seçip Görseli koru'ya dokunun."); return; } // NON-NLS
        // The tapped index matches protect because the names were built from it in order; removing
        // a protection does not reselect any lines.
        new AlertDialog.Builder(app).setTitle("Korumayı kaldırmak için seçin").setItems(names, (d, which) -> {      // NON-NLS
            protect.remove(which); status.setText(protect.size() + " görsel korunuyor."); }) // NON-NLS
            .setNegativeButton("Kapat", null).show();
    }

    /**
     * Recurses so nested layouts and their buttons are disabled as well.
     */
    void enable(View v, boolean on) { v.setEnabled(on); if (v instanceof ViewGroup) {
        ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) enable(g.getChildAt(i), on); } }
    /**
     * While busy, the controls and both dialog buttons are off and back or outside taps cannot
     * close the dialog.
     */
    void setBusy(boolean on) { busy = on; enable(controls, !on); dialog.setCancelable(!on);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!on);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!on); }

    /**
     * Copies the Turkish and English models from assets on first use. A file of 1,000,000 bytes or
     * less is treated as incomplete and copied again; writing to .part and renaming means a
     * half-copied file never gets the final name.
     */
    void models() throws IOException {
        File dir = new File(app.getFilesDir(), "ocr/tessdata"); dir.mkdirs(); // NON-NLS
        for (String language : new String[] {"tur", "eng"}) { // NON-NLS
            File file = new File(dir, language + ".traineddata"); // NON-NLS
            if (file.exists() && file.length() > 1_000_000L) continue;
            File part = new File(dir, language + ".part"); // NON-NLS
            try (InputStream input = app.getAssets().open("tessdata/" + language + ".traineddata"); // NON-NLS
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            if (!part.renameTo(file)) throw new IOException("OCR dil dosyası hazırlanamadı."); // NON-NLS
        }
    }

    void read(Rect selected) {
        // Checked and set on the UI thread before the worker starts, so a second tap cannot start
        // a second read.
        if (busy) return; setBusy(true); status.setText("Türkçe / İngilizce çevrimdışı OCR okunuyor…"); // NON-NLS
        new Thread(() -> {
            TessBaseAPI tess = null; ResultIterator result = null; Bitmap crop = null, image = null;
            try {
                models(); tess = new TessBaseAPI();
                // Tesseract is given the parent directory and looks in its tessdata folder.
                if (!tess.init(new File(app.getFilesDir(), "ocr").getPath(), "tur+eng", TessBaseAPI.OEM_LSTM_ONLY)) // NON-NLS
                    throw new IOException("OCR modeli başlatılamadı."); // NON-NLS
                crop = Bitmap.createBitmap(source, selected.left, selected.top,
                        selected.width(), selected.height());
                // Shrinks so the longer side is at most 2200 px and never enlarges; a 4400 × 1100
                // crop gets scale 0.5 and becomes 2200 × 550.
                float scale = Math.min(1f, 2200f / Math.max(crop.getWidth(), crop.getHeight()));
                image = scale < 1f ? Bitmap.createScaledBitmap(crop,
                        Math.max(1, Math.round(crop.getWidth() * scale)),
                        Math.max(1, Math.round(crop.getHeight() * scale)), true) : crop;
                tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                // getUTF8Text runs recognition; the result iterator is only filled after it.
                tess.setImage(image); tess.getUTF8Text(); result = tess.getResultIterator();
                ArrayList<Line> found = new ArrayList<>();
                if (result != null) { result.begin(); do {
                    int[] b = result.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                    String text = result.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                    if (b != null && text != null && !text.trim().isEmpty()) {
                        // Boxes are mapped back to source pixels by dividing by scale and adding
                        // the selection origin; with scale 0.5, b[0] = 100 and left = 300 the line
                        // starts at 500.
                        Rect line = new Rect(selected.left + Math.round(b[0] / scale),
                                selected.top + Math.round(b[1] / scale),
                                selected.left + Math.round(b[2] / scale),
                                selected.top + Math.round(b[3] / scale));
                        // Boxes are clipped to the image, and ones left under 2 px on a side are
                        // dropped.
                        if (line.intersect(0, 0, source.getWidth(), source.getHeight())
                                && line.width() >= 2 && line.height() >= 2)
                            found.add(new Line(line, text.trim().replace('\n', ' '), result.confidence(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)));
                    }
                } while (result.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)); }
                // New results replace all existing lines, hand-added and edited ones included;
                // lines over protected areas are unchecked.
                app.runOnUiThread(() -> { lines.clear(); for (Line l : found) {
                    if (protectedLine(l.box)) l.use = false; lines.add(l); }
                    setBusy(false); status.setText(lines.size() + " satır bulundu. Düşük güvenli satırlar seçilmedi. Metinleri kontrol edin; resim etiketlerini seçmeyin."); editLines(); }); // NON-NLS
            } catch (Exception | LinkageError | OutOfMemoryError e) {
                app.runOnUiThread(() -> { setBusy(false); status.setText("OCR tamamlanamadı; fotoğraf korunuyor."); // NON-NLS
                    app.info("OCR: " + (e.getMessage() == null ? "Bellek veya cihaz uyumluluğu hatası" : e.getMessage())); }); // NON-NLS
            } finally {
                // Native OCR objects are freed. A bitmap is recycled only when it is not the
                // source or one already handled, since createBitmap may return the source itself
                // and image may be the crop.
                if (result != null) result.delete(); if (tess != null) tess.recycle();
                if (image != null && image != source && image != crop) image.recycle();
                if (crop != null && crop != source) crop.recycle();
            }
        }, "OfflineQuestionOCR").start(); // NON-NLS
    }

    /**
     * Each row shows a check mark or circle, its number, rounded confidence and text.
     */
    void editLines() {
        if (lines.isEmpty()) { app.info("Henüz yazı bulunmadı. Yazı alanını seçerek OCR okuyun."); return; } // NON-NLS
        String[] labels = new String[lines.size()];
        for (int i = 0; i < labels.length; i++) { Line l = lines.get(i);
            labels[i] = (l.use ? "✓ " : "○ ") + (i + 1) + " · %" + Math.round(l.confidence) + " · " + l.text; } // NON-NLS
        new AlertDialog.Builder(app).setTitle("Metni düzelt / yeniden yazmayı seç") // NON-NLS
                .setItems(labels, (d, which) -> editLine(lines.get(which)))
                .setPositiveButton("Önizle", (d, which) -> app.safe(this::preview)).setNegativeButton("Kapat", null).show(); // NON-NLS
    }

    /**
     * Lines over protected areas cannot be selected here.
     */
    void editLine(Line line) {
        LinearLayout box = app.column(); EditText text = app.input(box, "OCR metni", line.text); text.setMinLines(3); // NON-NLS
        CheckBox use = new CheckBox(app); use.setText("Bu yazıyı aynı yerine yeniden yaz"); use.setChecked(line.use); box.addView(use); // NON-NLS
        if (protectedLine(line.box)) { use.setChecked(false); use.setEnabled(false);
            box.addView(app.label("Bu satır korunan görselle kesişiyor; resim korunacak.", 14)); } // NON-NLS
        new AlertDialog.Builder(app).setTitle("OCR metnini doğrulayın").setView(box) // NON-NLS
                .setNegativeButton("Vazgeç", null).setPositiveButton("Kaydet", (d, w) -> { // NON-NLS
                    // Newlines become spaces, empty text is always unselected, and the list opens
                    // again with the new state.
                    line.text = text.getText().toString().trim().replace('\n', ' '); line.use = use.isChecked() && !line.text.isEmpty(); editLines(); }).show();
    }

    /**
     * Draws onto a mutable copy, so the source stays unchanged between previews.
     */
    Bitmap render() throws IOException {
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) throw new IOException("Görüntü için bellek yetmedi.");
        Canvas canvas = new Canvas(out); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); // NON-NLS
        for (Line line : lines) {
            if (!line.use || line.text.isEmpty() || protectedLine(line.box)) continue;
            // The font starts at 80 percent of box height and shrinks to fit the width: a 400 × 50
            // box starts at 40, and text measuring 500 drops it to 32.
            Rect b = line.box; paint.setTextSize(Math.max(1, b.height() * .8f));
            float width = paint.measureText(line.text);
            if (width > b.width()) paint.setTextSize(Math.max(1, paint.getTextSize() * b.width() / width));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // If ascent plus descent is still taller than the box, the size is scaled down again
            // to fit.
            if (metrics.descent - metrics.ascent > b.height())
                paint.setTextSize(paint.getTextSize() * b.height() / (metrics.descent - metrics.ascent));
            // The clip keeps the white fill and any overhanging glyphs inside the line's box.
            metrics = paint.getFontMetrics(); canvas.save(); canvas.clipRect(b); canvas.drawColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            // The baseline centres the ascent-to-descent band in the box; ascent is negative, so
            // subtracting it moves the baseline down.
            canvas.drawText(line.text, b.left, b.top + (b.height() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent, paint);
            canvas.restore();
        }
        return out;
    }
    /**
     * Each preview renders a new bitmap and recycles it when its dialog closes.
     */
    void preview() throws Exception { if (lines.isEmpty()) { app.info("Önce OCR okuyun."); return; } // NON-NLS
        Bitmap preview = render(); QuestionFrameView frame = new QuestionFrameView(app, preview); frame.inspectOnly = true;
        AlertDialog d = new AlertDialog.Builder(app).setTitle("Kaynak boyutunda OCR önizlemesi").setView(frame).setPositiveButton("Kapat", null).create(); // NON-NLS
        d.setOnDismissListener(x -> preview.recycle()); d.show(); d.getWindow().setLayout(-1, -1);
    }

    void apply() throws Exception {
        if (busy) return;
        // Counts exactly the lines render would draw.
        int accepted = 0; for (Line l : lines) if (l.use && !protectedLine(l.box)) accepted++;
        if (accepted == 0) { app.info("Önce OCR okuyup yeniden yazılacak metinleri seçin."); return; }
        Bitmap image = render();
        // A UUID without hyphens is 32 hex digits, which the constructor's name check accepts
        // later.
        String name = UUID.randomUUID().toString().replace("-", "") + ".png"; // NON-NLS
        File file = new File(app.getFilesDir(), name);
        try (OutputStream output = new FileOutputStream(file)) {
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("PNG kaydedilemedi."); // NON-NLS
        } catch (Exception e) { file.delete(); throw e; } finally { image.recycle(); }
        JSONArray saved = new JSONArray(); JSONArray protectedAreas = new JSONArray(); StringBuilder text = new StringBuilder();
        // All lines are stored, unselected ones too, so reopening restores the full list, while
        // ocrText holds only the lines that were drawn.
        for (Line line : lines) {
            saved.put(MainActivity.obj(new Object[] {"l", line.box.left, "t", line.box.top, "r", line.box.right, "b", line.box.bottom, // NON-NLS
                    "text", line.text, "confidence", line.confidence, "use", line.use})); // NON-NLS
            if (line.use && !protectedLine(line.box)) { text.append(line.text).append('\n'); }
        }
        for (Rect r : protect) protectedAreas.put(new JSONArray(Arrays.asList(r.left, r.top, r.right, r.bottom)));
        // file moves to the new output and ocrBase keeps the source, which is what makes the
        // constructor reopen the base next time.
        question.put("file", name); question.put("ocrBase", baseFile); question.put("ocrOutput", name); // NON-NLS
        question.put("ocrLines", saved); question.put("ocrProtect", protectedAreas); question.put("ocrText", text.toString()); // NON-NLS
        app.preserveOriginal(question); dialog.dismiss(); done.run();
    }
}
