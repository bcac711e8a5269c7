/*
 * Copies a photo from a content Uri into a private source file, decodes a downsampled preview that
 * is upright after its EXIF orientation, and shows a full-screen dialog where the user frames one
 * question. The preview and the frame in view.pick are in preview coordinates, while width and
 * height stay the source's stored dimensions; region() maps between them using orientation and
 * turns, so these must change together with preview. On apply, a background thread decodes the
 * chosen region from the source at full resolution, writes it as a PNG and hands both files to
 * Result on the UI thread. The dismiss listener recycles the preview and deletes the source unless
 * retained was set by a successful apply.
 */
package tr.peltavex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class PhotoImport {
    /**
     * Receives the PNG crop and the source copy; once it is called, this class no longer deletes
     * the source.
     */
    public interface Result { void ready(File image, File source) throws Exception; }

    final MainActivity app;
    final boolean camera;
    final Result result;
    final File source;
    Bitmap preview;
    int width;
    int height;
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    /**
     * Extra 90° clockwise turns chosen by the user, kept in 0..3 and applied after the EXIF
     * correction.
     */
    int turns;
    /**
     * Largest pixel count a full-resolution crop may have: a sixteenth of the free heap in bytes,
     * so an ARGB_8888 crop of that size takes a quarter of it. Example: 256 MiB free gives
     * 16,777,216 pixels; the floor is one million.
     */
    final long pixelBudget;
    AlertDialog dialog;
    QuestionFrameView view;
    LinearLayout controls;
    TextView status;
    boolean busy;
    /**
     * Set only by a successful apply, so the dismiss listener keeps the source for the Result.
     */
    boolean retained;

    public PhotoImport(MainActivity app, Uri uri, boolean camera, Result result) throws Exception {
        this.app = app;
        this.camera = camera;
        this.result = result;
        // Heap ceiling minus the heap currently in use.
        long available = Runtime.getRuntime().maxMemory()
                - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        pixelBudget = Math.max(1_000_000L, available / 16);
        source = new File(app.getFilesDir(), "source-" + UUID.randomUUID() + ".original");
        try (InputStream in = app.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(source)) {
            // openInputStream can return null; throwing here sends it to the catch below, which
            // removes the empty copy.
            if (in == null) throw new IOException("Fotoğraf okunamadı.");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (Exception e) {
            // Removes a partial copy before rethrowing, so a failed import leaves no file behind.
            source.delete();
            throw e;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the header dimensions without allocating pixels.
            BitmapFactory.decodeFile(source.getPath(), bounds);
            width = bounds.outWidth;
            height = bounds.outHeight;
            // An unreadable format leaves non-positive sizes here.
            if (width <= 0 || height <= 0) throw new IOException("Fotoğraf biçimi desteklenmiyor.");
            // An EXIF read failure is ignored and orientation stays ORIENTATION_NORMAL.
            try {
                orientation = new ExifInterface(source.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
            }
            BitmapFactory.Options sampled = new BitmapFactory.Options();
            // The preview is capped near 1.6 million pixels; width and height keep the full stored
            // size that region() and decode() rely on.
            sampled.inSampleSize = PhotoGeometry.sample(width, height, 1_600_000L);
            sampled.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), sampled);
            if (decoded == null) throw new IOException("Fotoğraf önizlemesi açılamadı.");
            // Turns 0 applies only the EXIF correction.
            preview = orient(decoded, orientation, 0);
        } catch (Exception e) {
            source.delete();
            throw e;
        }
    }

    /**
     * Builds the EXIF correction, then adds turns quarter turns clockwise. Values without a case,
     * such as ORIENTATION_NORMAL, add nothing. Example: ROTATE_90 with turns 1 rotates 180° in
     * total. The input bitmap is recycled whenever a new one is made, so callers must use only the
     * returned bitmap.
     */
    static Bitmap orient(Bitmap source, int value, int turns) {
        Matrix matrix = new Matrix();
        switch (value) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is treated as a 90° rotation followed by a horizontal mirror.
                matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270); matrix.postScale(-1, 1); break;
        }
        matrix.postRotate(turns * 90);
        // With no transform the input is returned as is, and nothing is recycled.
        if (matrix.isIdentity()) return source;
        Bitmap rotated = Bitmap.createBitmap(
                source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap may return its input, which must then stay alive.
        if (rotated != source) source.recycle();
        return rotated;
    }

    /**
     * Replaces each pixel with its luma (0..255) from 299/587/114 weights per thousand, in
     * row-major order; alpha is dropped. Example: pure red gives 255×299/1000 = 76.
     */
    int[] gray(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            pixels[i] = (((pixel >> 16) & 255) * 299 + ((pixel >> 8) & 255) * 587
                    + (pixel & 255) * 114) / 1000;
        }
        return pixels;
    }

    /**
     * Divides the frame by the preview size to get fractions of the upright image, so preview
     * downsampling does not matter. rawRect then returns {left, top, right, bottom} in stored
     * source pixels.
     */
    int[] region() {
        RectF r = view.pick;
        return PhotoGeometry.rawRect(r.left / preview.getWidth(), r.top / preview.getHeight(),
                r.right / preview.getWidth(), r.bottom / preview.getHeight(),
                orientation, turns, width, height);
    }

    /**
     * The second line depends on PhotoGeometry.sample against pixelBudget. Apply never
     * downsamples: decode rejects an oversized selection instead.
     */
    void status() {
        int[] rect = region();
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        int sample = PhotoGeometry.sample(w, h, pixelBudget);
        status.setText("Kaynak: " + width + " × " + height + " px  ·  Seçim: " + w + " × " + h
                + " px\n" + (sample == 1
                ? "Seçilen alan kaynak çözünürlüğünde kaydedilecek."
                : "Tam kalite için daha dar bir soru alanı seçin; çözünürlük düşürülmez."));
    }

    /**
     * The suggestion runs on the grayscale preview; with no result the whole photo is selected and
     * the user is asked to frame it by hand.
     */
    void auto() {
        int[] found = PhotoGeometry.suggest(gray(preview), preview.getWidth(), preview.getHeight());
        if (found == null) {
            view.all();
            app.info("Güvenilir bir sınır bulunamadı. Soru ve tüm şıkları parmağınızla çerçeveleyin.");
        } else view.suggest(found);
    }

    /**
     * view and status must exist before auto() and status() run at the end, because both read
     * view.pick and write to those views.
     */
    public void show() {
        LinearLayout root = app.column();
        controls = root;
        root.addView(app.label("Soru sınırlarını belirle", 23));
        root.addView(app.label("Köşeleri sürükleyin veya tek parmakla yeni çerçeve çizin. İki "
                + "parmakla yakınlaştırın / kaydırın. Otomatik öneri birden fazla soruyu "
                + "kapsayabilir; tüm şıkları kontrol edin.", 14));
        view = new QuestionFrameView(app, preview);
        root.addView(view, new LinearLayout.LayoutParams(-1, app.dp(300)));
        status = app.label("", 12);
        root.addView(status);
        view.changed = this::status;
        LinearLayout zoom = new LinearLayout(app);
        root.addView(zoom);
        String[] labels = {"−", "Sığdır", "+"};
        for (String label : labels) {
            app.button(zoom, label, () -> {
                // All three zoom buttons share one handler that branches on the label; + and −
                // scale by 1.4 and its inverse, so one of each cancels out.
                if (label.equals("Sığdır")) view.fit();
                else view.zoomBy(label.equals("+") ? 1.4f : 1f / 1.4f);
            }).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        }
        app.button(root, "Otomatik çerçeve öner", this::auto);
        app.button(root, "Tüm fotoğrafı seç", view::all);
        app.button(root, "90° döndür", () -> {
            // Rotates the current preview and recycles the old one, so the view must get the new
            // bitmap right away; turns stays mod 4 to keep region() consistent.
            preview = orient(preview, ExifInterface.ORIENTATION_NORMAL, 1);
            turns = (turns + 1) % 4; view.setImage(preview);
        });
        app.button(root, "Netliği kontrol et", this::checkDetail);
        // Dismissing first runs the dismiss listener, which deletes this import's source because
        // retained is still false.
        if (camera) app.button(root, "Yeniden çek", () -> { dialog.dismiss(); app.launchCamera(); });
        ScrollView scroll = new ScrollView(app);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(app).setView(scroll)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Çerçeveyi uygula", null).create();
        dialog.setOnDismissListener(current -> {
            if (!preview.isRecycled()) preview.recycle();
            if (!retained) source.delete();
        });
        dialog.setOnShowListener(current -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> { if (!busy) app.safe(this::apply); }));
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
        auto();
        status();
    }

    /**
     * Takes at most 1000×800 source pixels centred in the selection, decodes them without
     * downsampling (800,000 pixels fits the one-million budget) and shows them with a detail
     * score. Example: selection [0,0,2400,600] gives sample [700,0,1700,600].
     */
    void checkDetail() throws Exception {
        int[] rect = region();
        // Each side must span at least 30 source pixels.
        if (rect[2] - rect[0] < 30 || rect[3] - rect[1] < 30)
            throw new IOException("Önce sorunun tamamını seçin.");
        int centerX = (rect[0] + rect[2]) / 2;
        int centerY = (rect[1] + rect[3]) / 2;
        int sampleWidth = Math.min(1000, rect[2] - rect[0]);
        int sampleHeight = Math.min(800, rect[3] - rect[1]);
        int[] sample = {centerX - sampleWidth / 2, centerY - sampleHeight / 2,
                centerX - sampleWidth / 2 + sampleWidth, centerY - sampleHeight / 2 + sampleHeight};
        Bitmap bitmap = decode(sample, 1_000_000L);
        double detail = PhotoGeometry.detail(gray(bitmap), bitmap.getWidth(), bitmap.getHeight());
        LinearLayout body = app.column();
        body.addView(app.label("Kaynak fotoğraftan netlik kontrolü", 20));
        body.addView(app.label("Seçili alanın merkezinden " + sampleWidth + " × " + sampleHeight
                + " piksel, küçültme uygulanmadan alındı. İki parmakla yakınlaştırın, sürükleyerek "
                + "inceleyin.", 14));
        QuestionFrameView detailView = new QuestionFrameView(app, bitmap);
        detailView.inspectOnly = true;
        body.addView(detailView, new LinearLayout.LayoutParams(-1, app.dp(300)));
        // A detail score below 70 shows the blur warning.
        body.addView(app.label(detail < 70
                ? "Düşük ayrıntı: bulanıklık veya boş alan olabilir. Harfler dağılmış görünüyorsa "
                + "yeniden çekin."
                : "Harfleri ve küçük şekilleri gözle kontrol edin. Ayrıntı ölçümü kesin netlik "
                + "garantisi değildir.", 14));
        ScrollView scroll = new ScrollView(app);
        scroll.addView(body);
        AlertDialog detailDialog = new AlertDialog.Builder(app).setView(scroll)
                .setPositiveButton("Çerçeveye dön", null).create();
        // This dialog owns the sample bitmap and frees it when closed.
        detailDialog.setOnDismissListener(current -> bitmap.recycle());
        detailDialog.show();
    }

    /**
     * Walks the whole view tree, so the zoom row, the frame view and every button change together.
     */
    void enable(View node, boolean value) {
        node.setEnabled(value);
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), value);
        }
    }

    /**
     * The area is computed as a long so large sides do not overflow int. Example: 5000×4000 =
     * 20,000,000 exceeds a 16,777,216 budget and is refused before any pixels are decoded. The
     * crop is taken in stored orientation and then rotated like the preview. The decoder is
     * released in finally on every path.
     */
    Bitmap decode(int[] rect, long budget) throws Exception {
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(source.getPath(), false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            long selected = (long) (rect[2] - rect[0]) * (rect[3] - rect[1]);
            if (selected > budget) throw new IOException(
                    "Tam çözünürlük için daha dar bir soru alanı seçin.");
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap crop = decoder.decodeRegion(
                    new Rect(rect[0], rect[1], rect[2], rect[3]), options);
            if (crop == null) throw new IOException("Bu fotoğraf kırpılamadı. JPEG veya PNG seçin.");
            return orient(crop, orientation, turns);
        } finally {
            if (decoder != null) decoder.recycle();
        }
    }

    /**
     * rect is read on the UI thread before the worker starts, so later frame changes cannot affect
     * the crop.
     */
    void apply() throws Exception {
        int[] rect = region();
        if (rect[2] - rect[0] < 30 || rect[3] - rect[1] < 30)
            throw new IOException("Soru ve şıkları içeren daha geniş bir alan seçin.");
        // Locks every control and both dialog buttons, and blocks cancel, so the source stays in
        // place until the worker ends.
        busy = true;
        enable(controls, false);
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        status.setText("Kaynak fotoğraftan yüksek kaliteli kırpma hazırlanıyor…");
        new Thread(() -> {
            File output = new File(app.getFilesDir(),
                    UUID.randomUUID().toString().replace("-", "") + ".png");
            try {
                Bitmap cropped = decode(rect, pixelBudget);
                try (FileOutputStream out = new FileOutputStream(output)) {
                    // PNG is lossless, so the quality value has no effect.
                    if (!cropped.compress(Bitmap.CompressFormat.PNG, 100, out))
                        throw new IOException("Fotoğraf kaydedilemedi.");
                } finally {
                    // The crop is freed whether or not writing succeeds.
                    cropped.recycle();
                }
                app.runOnUiThread(() -> {
                    // Must be set before dismiss, so the dismiss listener keeps the source.
                    retained = true;
                    dialog.dismiss();
                    app.safe(() -> result.ready(output, source));
                });
            } catch (Exception | OutOfMemoryError exception) {
                output.delete();
                app.runOnUiThread(() -> {
                    busy = false;
                    enable(controls, true);
                    dialog.setCancelable(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    status();
                    app.info(exception instanceof OutOfMemoryError
                            ? "Bellek yetmedi. Daha küçük bir soru alanı seçin."
                            : "Fotoğraf hazırlanamadı: " + exception.getMessage());
                });
            }
        }, "QuestionPhotoCrop").start();
    }
}
