/*
 * Keeps a JSON store of students, each with a notebook of photographed exam questions, in
 * students.json as UTF-8, and builds every screen in code from LinearLayouts and AlertDialogs.
 * onCreate loads or creates the store and calls home. home draws the dashboard, whose tiles open
 * dialogs; each dialog that changes the store calls save and then home, so the screen is redrawn
 * from what was just written. Photos arrive in onActivityResult and go to PhotoImport, whose
 * callback added opens question with added=true. Clicks run through safe, so a thrown exception
 * becomes a message dialog. The print dialog shares the paper and pageView fields.
 */
package tr.peltavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen and the screens behind it. The store of students (see StudentData) is kept in
 * students.json in the files directory and saved after every change.
 */
public class MainActivity extends Activity {
    /**
     * Callback for buttons and safe. It may throw, so lambdas can do file or JSON work and leave
     * the error handling to safe.
     */
    interface Action { void run() throws Exception; }
    /**
     * Receives the text typed into an ask dialog; it may throw, and safe catches what it throws.
     */
    interface Answer { void take(String text) throws Exception; }

    /**
     * Request codes passed to startActivityForResult; onActivityResult picks its branch by
     * comparing against them.
     */
    static final int PICK_PHOTO = 1, CAMERA = 2;
    /** ShareProvider's files; camera.jpg is the one name that others may write. */
    static final String SHARED = "content://tr.peltavex.share/";
    /**
     * The camera app writes its photo here. The CAMERA branch of onActivityResult reads the photo
     * back from this same Uri, not from the result Intent.
     */
    static final Uri CAMERA_PHOTO = Uri.parse(SHARED + "camera.jpg");
    /**
     * Opaque ARGB colour used for the home banner background and the dashboard icons.
     */
    static final int INK = 0xff3d2fa8;
    /**
     * The whole store. onCreate and student() replace it; other code mutates its nested objects in
     * place. save() always writes all of it.
     */
    JSONObject store;
    /**
     * The print dialog's current layout. build closes the previous one before making a new one,
     * and dismissing the dialog closes it and sets it to null.
     */
    Paper paper;
    /**
     * Preview of paper. The ◀/▶ buttons change its page index.
     */
    Paper.PageView pageView;

    /**
     * Loading runs inside safe, so an unreadable or invalid file shows a message. In that case
     * home is never reached and no content view is set.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        safe(() -> {
            // On first run the initial store, with an LGS notebook, is saved at once. A second
            // start then reads exactly the same JSON, which HomeTest checks.
            if (storeFile().exists()) {
                store = new JSONObject(new String(Files.readAllBytes(storeFile().toPath()), StandardCharsets.UTF_8));
                // StudentData.validate runs on the parsed file before home draws anything from it.
                StudentData.validate(store);
            } else { store = StudentData.initial(notebook("LGS")); save(); }
            home();
        });
    }

    File storeFile() { return new File(getFilesDir(), "students.json"); }
    /**
     * Overwrites the file with the full store every time; there are no partial updates.
     */
    void save() throws IOException { Files.write(storeFile().toPath(), store.toString().getBytes(StandardCharsets.UTF_8)); }
    /**
     * A fresh notebook holds the exam type, an empty question array and the subject list taken
     * from ExamRules.subjects for that type.
     */
    static JSONObject notebook(String examType) throws JSONException {
        return obj(new Object[]{"examType", examType, "questions", new JSONArray(), "subjects", new JSONArray(Arrays.asList(ExamRules.subjects(examType)))});
    }
    /**
     * Returns the live notebook object inside the store, so puts made on it are written by the
     * next save().
     */
    JSONObject notebook() throws JSONException { return StudentData.active(store).getJSONObject("notebook"); }
    /**
     * The list holds the same JSONObjects as the store, so editing an element edits the stored
     * question.
     */
    ArrayList<JSONObject> questionList() throws JSONException {
        JSONArray list = notebook().getJSONArray("questions"); ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        return out;
    }

    /**
     * Rebuilds the whole content view from the store each time it is called. Every change path
     * calls it after save, so the screen matches the file.
     */
    void home() throws JSONException {
        JSONObject student = StudentData.active(store), notebook = student.getJSONObject("notebook");
        LinearLayout root = column();
        NotebookArt art = new NotebookArt(this); art.setBackgroundColor(INK);
        root.addView(art, new LinearLayout.LayoutParams(-1, dp(120)));
        root.addView(label(student.getString("name"), 24));
        root.addView(label(student.getString("school"), 16));
        // For a new store this reads "LGS · 0 soru", the text HomeTest looks for.
        root.addView(label(notebook.optString("examType") + " · " + notebook.getJSONArray("questions").length() + " soru", 16));
        tile(root, "user", "Öğrenciler", this::students);
        tile(root, "check", "Sınav türü", this::examType);
        tile(root, "camera", "Kamerayla soru ekle", this::launchCamera);
        // Gallery pick of any image type; the result comes back as PICK_PHOTO.
        tile(root, "image", "Fotoğraftan soru ekle", () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO));
        tile(root, "grid", "Sorular", this::questions);
        tile(root, "print", "Yazdır / PDF", this::print);
        setContentView(scroll(root));
    }

    /**
     * Each row is a 36dp icon followed by a button that fills the rest of the width.
     */
    void tile(ViewGroup group, String kind, String text, Action action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new DashboardIcon(this, kind, INK), new LinearLayout.LayoutParams(dp(36), dp(36)));
        // A width of 0 with weight 1 lets the button take all the space the icon leaves.
        button(row, text, action).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        group.addView(row);
    }

    /**
     * Shows one button per student and marks the active one with "✓ ". Tapping a student stores
     * its id as "active", saves and redraws home.
     */
    void students() throws JSONException {
        LinearLayout box = column();
        // The dialog is created before the buttons so their lambdas can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Öğrenciler").setView(scroll(box)).setNegativeButton("Kapat", null).create();
        JSONArray students = store.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i); String id = student.getString("id");
            button(box, (id.equals(store.getString("active")) ? "✓ " : "") + student.getString("name") + " · " + student.getString("school"),
                    () -> { store.put("active", id); save(); dialog.dismiss(); home(); });
        }
        // Each option dismisses this list first, so only the form dialog stays open.
        button(box, "Öğrenci ekle", () -> { dialog.dismiss(); student(null); });
        button(box, "Aktif öğrenciyi düzenle", () -> { dialog.dismiss(); student(StudentData.active(store)); });
        dialog.show();
    }

    /** A null student adds a new one with an empty notebook; update makes it the active one. */
    void student(JSONObject student) {
        // The fields start empty when adding and hold the current values when editing.
        LinearLayout box = column();
        EditText name = input(box, "Ad soyad", student == null ? "" : student.optString("name"));
        EditText school = input(box, "Okul", student == null ? "" : student.optString("school"));
        new AlertDialog.Builder(this).setTitle(student == null ? "Öğrenci ekle" : "Öğrenciyi düzenle").setView(box).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Kaydet", (d, w) -> safe(() -> {
                    // The store is replaced only when StudentData.update returns. If it throws, on
                    // a bad name or school for example, the assignment, save and home are skipped,
                    // so students.json stays as it was; HomeTest relies on this.
                    store = StudentData.update(store, student == null ? null : student.getString("id"), name.getText().toString(),
                            school.getText().toString(), student == null ? notebook("LGS") : null);
                    save(); home();
                })).show();
    }

    /**
     * Switching type rewrites only the notebook's type and subject list. Filed questions keep
     * their subject strings, even ones the new list lacks.
     */
    void examType() {
        String[] types = {"LGS", "YKS"};
        // which is the tapped index into types, so 1 selects YKS.
        new AlertDialog.Builder(this).setTitle("Sınav türü").setItems(types, (d, which) -> safe(() -> {
            JSONObject notebook = notebook(); notebook.put("examType", types[which]);
            notebook.put("subjects", new JSONArray(Arrays.asList(ExamRules.subjects(types[which])))); save(); home();
        })).show();
    }

    /**
     * Grants the camera app read and write access to CAMERA_PHOTO for this capture.
     */
    void launchCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, CAMERA_PHOTO)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION), CAMERA);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Cancelled or failed picks are ignored. A gallery result also needs its data Intent,
        // because that is where the picked Uri comes from.
        if (result != RESULT_OK) return;
        if (request == PICK_PHOTO && data != null) safe(() -> new PhotoImport(this, data.getData(), false, this::added).show());
        else if (request == CAMERA) safe(() -> new PhotoImport(this, CAMERA_PHOTO, true, this::added).show());
    }

    /** The cropped photo becomes a question; the full source is kept with it. */
    void added(File image, File source) throws JSONException {
        // The new question records only the file names. The files live in the files directory,
        // where imageFile resolves them. It is stored only if "Kaydet" is pressed in question().
        question(obj(new Object[]{"id", UUID.randomUUID().toString(), "file", image.getName(), "source", source.getName()}), true);
    }

    /**
     * Lists questions in the order ExamRules.ordered returns for their subjects. A heading is
     * added whenever a row's subject differs from the previous row's, and rows are numbered by
     * display position, for example "1. Türkçe · A".
     */
    void questions() throws JSONException {
        ArrayList<JSONObject> ordered = ExamRules.ordered(questionList(), q -> q.optString("subject"));
        LinearLayout box = column();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Sorular").setView(scroll(box)).setNegativeButton("Kapat", null).create();
        if (ordered.isEmpty()) box.addView(label("Henüz soru yok.", 16));
        for (int i = 0; i < ordered.size(); i++) {
            JSONObject q = ordered.get(i); String subject = q.optString("subject"), answer = q.optString("answer");
            if (i == 0 || !subject.equals(ordered.get(i - 1).optString("subject"))) box.addView(label(subject, 18));
            // An empty answer shows as "—". Each row's label starts with its number and ". ",
            // which is how the tests tap the first question.
            button(box, (i + 1) + ". " + subject + " · " + (answer.isEmpty() ? "—" : answer), () -> { dialog.dismiss(); question(q, false); });
        }
        dialog.show();
    }

    /** Files a new question, or changes a filed one's subject and answer and opens its photo tools. */
    void question(JSONObject q, boolean added) throws JSONException {
        JSONObject notebook = notebook(); String exam = notebook.optString("examType");
        LinearLayout box = column();
        ImageView photo = new ImageView(this); photo.setAdjustViewBounds(true);
        // decodeFile yields null for a missing or unreadable file, and the ImageView then shows
        // nothing.
        photo.setImageBitmap(BitmapFactory.decodeFile(imageFile(q).getPath()));
        box.addView(photo, new LinearLayout.LayoutParams(-1, dp(240)));
        JSONArray list = notebook.getJSONArray("subjects"); String[] subjects = new String[list.length()];
        for (int i = 0; i < subjects.length; i++) subjects[i] = list.getString(i);
        // A stored subject missing from the current list falls back to the first entry through
        // spinner(), as happens after the exam type changes.
        Spinner subject = spinner(box, subjects, q.optString("subject"));
        String[] answers = ExamRules.answers(exam); Spinner answer = spinner(box, answers, q.optString("answer"));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(added ? "Soruyu kaydet" : "Soru").setView(scroll(box)).setNegativeButton("Kapat", null)
                .setPositiveButton("Kaydet", (d, w) -> safe(() -> {
                    q.put("subject", subjects[subject.getSelectedItemPosition()]);
                    // Answer position 0 is stored as ExamRules.answer(exam, ""), so the first item
                    // means no answer. In HomeTest, YKS position 5 stores "E".
                    q.put("answer", ExamRules.answer(exam, answer.getSelectedItemPosition() == 0 ? "" : answers[answer.getSelectedItemPosition()]));
                    // Only a new question is appended. A filed one is already in the array and has
                    // just been changed in place. "Kapat" on a new one discards it.
                    if (added) notebook.getJSONArray("questions").put(q);
                    save(); home();
                })).create();
        // The photo tools are offered only for filed questions. Each dismisses this dialog and
        // reports back through saved(), which persists their changes to q.
        if (!added) {
            button(box, "Beyazlat / netleştir", () -> { dialog.dismiss(); new PhotoEnhance(this, q, this::saved).show(); });
            button(box, "OCR ile yeniden yaz", () -> { dialog.dismiss(); new OcrReview(this, q, this::saved).show(); });
            button(box, "Mürekkep sil", () -> { dialog.dismiss(); erase(q); });
        }
        dialog.show();
    }

    /**
     * Tools change q in place; this writes the store and redraws home.
     */
    void saved() { safe(() -> { save(); home(); }); }

    /**
     * A full-screen ink eraser. Saving writes the edited bitmap as a new PNG and repoints "file"
     * to it; the earlier file is not deleted here.
     */
    void erase(JSONObject q) throws Exception {
        Bitmap photo = BitmapFactory.decodeFile(imageFile(q).getPath());
        // Thrown inside the button's safe call, so the message is shown and no dialog opens.
        if (photo == null) throw new IOException("Fotoğraf açılamadı.");
        InkEraseView view = new InkEraseView(this, photo);
        LinearLayout box = column();
        box.addView(view, new LinearLayout.LayoutParams(-1, dp(380)));
        TextView size = label("", 14); box.addView(size);
        SeekBar brush = new SeekBar(this); brush.setMax(120); box.addView(brush);
        brush.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The diameter never drops below 2 px, even at progress 0; the bar goes up to 120.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { view.diameter = Math.max(2, value); size.setText("Fırça: " + Math.round(view.diameter) + " px"); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        // Set after the listener is attached, so the bar starts at the view's own starting
        // diameter.
        brush.setProgress(Math.round(view.diameter));
        check(box, "Yalnız renkli mürekkebi sil", view.colorsOnly).setOnCheckedChangeListener((b, on) -> view.colorsOnly = on);
        check(box, "Dikdörtgenle sil", view.rectangleMode).setOnCheckedChangeListener((b, on) -> view.rectangleMode = on);
        check(box, "Kaydır", view.panMode).setOnCheckedChangeListener((b, on) -> view.panMode = on);
        LinearLayout row = new LinearLayout(this); box.addView(row);
        // "Sıfırla" passes the bitmap decoded when the dialog opened, so reset goes back to the
        // file as it was then.
        button(row, "Geri al", view::undo); button(row, "Sıfırla", () -> view.reset(photo));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(scroll(box)).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Kaydet", (d, w) -> safe(() -> {
                    // Random dash-free hex name, so earlier photos are never overwritten.
                    File out = new File(getFilesDir(), UUID.randomUUID().toString().replace("-", "") + ".png");
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        // A failed compress throws before q is touched, so the question keeps its
                        // old file.
                        if (!view.bitmap.compress(Bitmap.CompressFormat.PNG, 100, o)) throw new IOException("Kaydedilemedi.");
                    }
                    // preserveOriginal must run before "file" changes, so photoOriginal receives
                    // the name from before this edit.
                    preserveOriginal(q); q.put("file", out.getName()); save(); home();
                })).create();
        // Runs on every dismissal, whether saved or cancelled, and recycles the source photo, so
        // nothing may use photo after the dialog closes.
        dialog.setOnDismissListener(d -> { view.close(); photo.recycle(); });
        // The full-screen size is set after show(), once the dialog's window exists.
        dialog.show(); dialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Print and PDF options. build turns the form into a Paper and a preview. The arrows page
     * through it, and "Yazdır" and "PDF paylaş" send the chosen pages of that same Paper.
     */
    void print() throws Exception {
        ArrayList<JSONObject> questions = questionList();
        LinearLayout box = column();
        Spinner mode = spinner(box, new String[]{"İki sütun", "Tek sütun", "Üstte tek, altta iki sütun", "Üstte iki, altta tek sütun"}, "");
        // The split percentage only matters for spinner positions 2 and 3. It is parsed with
        // parseInt, so text that is not a number ends build with a message.
        EditText split = field(box, "Üst bölüm yüzdesi (düzen 3 ve 4)", "50"), title = field(box, "Başlık", "NetDefteri");
        CheckBox key = check(box, "Cevap anahtarı", false);
        EditText margin = field(box, "Kenar boşluğu (mm)", "0"), scale = field(box, "Ölçek (%)", "100");
        FrameLayout preview = new FrameLayout(this); box.addView(preview, new LinearLayout.LayoutParams(-1, dp(420)));
        TextView page = label("", 14);
        // Closes the old paper and nulls it before constructing the new one. If the constructor
        // throws, paper is left null rather than pointing at a closed object.
        Action build = () -> {
            if (paper != null) paper.close();
            paper = null; preview.removeAllViews();
            paper = new Paper(this, questions, mode.getSelectedItemPosition(), Integer.parseInt(split.getText().toString().trim()), title.getText().toString(), key.isChecked());
            // Margin and scale are parsed again on every build; a bad number stops the build
            // there.
            pageView = paper.new PageView(this); pageView.printMargin = number(margin); pageView.printScale = number(scale);
            preview.addView(pageView); page.setText("Sayfa 1 / " + paper.pages.size());
        };
        LinearLayout row = new LinearLayout(this); box.addView(row);
        button(row, "Önizle", build);
        // One loop makes both arrows, with steps −1 and +1. The page is clamped to [0, pages−1],
        // so with 3 pages, ▶ on the last page stays on page 3.
        for (int step : new int[]{-1, 1}) button(row, step < 0 ? "◀" : "▶", () -> {
            pageView.page = Math.max(0, Math.min(paper.pages.size() - 1, pageView.page + step)); pageView.invalidate();
            page.setText("Sayfa " + (pageView.page + 1) + " / " + paper.pages.size());
        });
        row.addView(page);
        EditText pages = input(box, "Sayfalar (ör. 1,3-5; boş: tümü)", "");
        Spinner side = spinner(box, new String[]{"Tüm sayfalar", "Tek sayfalar", "Çift sayfalar"}, "");
        CheckBox reverse = check(box, "Ters sırada", false);
        // Evaluated at tap time, so it uses the current page text, side index and reverse flag
        // against the current paper's page count.
        Callable<ArrayList<Integer>> chosen = () -> PrintChoice.pages(pages.getText().toString(), paper.pages.size(), side.getSelectedItemPosition(), reverse.isChecked());
        button(box, "Yazdır", () -> ((PrintManager) getSystemService(PRINT_SERVICE))
                .print("NetDefteri", new NotebookPrintAdapter(this, paper, chosen.call(), number(margin), number(scale)), null));
        button(box, "PDF paylaş", () -> {
            // The PDF file is written by paper. It is shared by appending its file name to SHARED,
            // with read-only permission for the receiver.
            File pdf = paper.pdf(chosen.call(), number(margin), number(scale));
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse(SHARED + pdf.getName()))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "PDF paylaş"));
        });
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Yazdır / PDF").setView(scroll(box)).setNegativeButton("Kapat", null).create();
        // Releases the layout however the dialog closes.
        dialog.setOnDismissListener(d -> { if (paper != null) paper.close(); paper = null; });
        dialog.show(); dialog.getWindow().setLayout(-1, -1);
        // Builds the first preview right after the dialog shows; with safe, a failure shows a
        // message and leaves the dialog open.
        safe(build);
    }

    /**
     * Throws NumberFormatException for text that is not a number, which the surrounding safe call
     * reports.
     */
    static float number(EditText field) { return Float.parseFloat(field.getText().toString().trim()); }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(12), dp(16), dp(12)); return column;
    }
    ScrollView scroll(LinearLayout content) { ScrollView scroll = new ScrollView(this); scroll.addView(content); return scroll; }
    TextView label(String text, int size) { TextView label = new TextView(this); label.setText(text); label.setTextSize(size); return label; }
    /**
     * Converts dp to pixels with rounding; at density 2, dp(16) is 32.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    Button button(ViewGroup group, String text, Action action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        // Every click goes through safe, so an action's exception shows a message instead of
        // ending the app.
        button.setOnClickListener(v -> safe(action)); group.addView(button); return button;
    }
    CheckBox check(ViewGroup group, String text, boolean checked) {
        CheckBox box = new CheckBox(this); box.setText(text); box.setChecked(checked); group.addView(box); return box;
    }
    EditText input(ViewGroup group, String hint, String value) {
        EditText input = new EditText(this); input.setHint(hint); input.setText(value); group.addView(input); return input;
    }
    /** An input with its name shown above it. */
    EditText field(ViewGroup group, String name, String value) { group.addView(label(name, 14)); return input(group, name, value); }
    Spinner spinner(ViewGroup group, String[] items, String value) {
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        // indexOf gives −1 for a value not in the list, which is clamped to 0. The print spinners
        // pass "" and so start on their first item.
        spinner.setSelection(Math.max(0, Arrays.asList(items).indexOf(value))); group.addView(spinner); return spinner;
    }
    void info(String text) { new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Tamam", null).show(); }
    /** Runs the action; a failure shows its message instead of ending the app. */
    void safe(Action action) {
        // Some exceptions carry no message, so toString() stands in and the dialog is never empty.
        try { action.run(); } catch (Exception e) { info(e.getMessage() == null ? e.toString() : e.getMessage()); }
    }
    /**
     * One-field text prompt. answer runs on "Tamam" inside safe, and "Vazgeç" does nothing.
     */
    void ask(String title, String value, Answer answer) {
        LinearLayout box = column(); EditText text = input(box, title, value);
        new AlertDialog.Builder(this).setTitle(title).setView(box).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Tamam", (d, w) -> safe(() -> answer.take(text.getText().toString()))).show();
    }

    /**
     * Takes alternating keys and values, so {"a", 1, "b", 2} gives a:1, b:2. Keys must be Strings,
     * and an odd-length array fails at i + 1.
     */
    static JSONObject obj(Object[] keysAndValues) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }
    /**
     * Question photos are stored by bare name in the files directory.
     */
    File imageFile(JSONObject question) throws JSONException { return new File(getFilesDir(), question.getString("file")); }
    /** Records once the photo that the question had before its first edit (OCR's base, if it has one). */
    void preserveOriginal(JSONObject question) throws JSONException {
        // The has() check makes this write-once. After an OCR rewrite, ocrBase already holds the
        // first file, and that name is kept as photoOriginal.
        if (!question.has("photoOriginal")) question.put("photoOriginal", question.has("ocrBase") ? question.getString("ocrBase") : question.getString("file"));
    }

    /** QuestionFrameView as OcrReview calls it: the selection in bitmap pixels, and reset to the whole photo. */
    class PhotoCanvas extends QuestionFrameView {
        /**
         * Uses the enclosing activity as the view's context.
         */
        PhotoCanvas(Bitmap bitmap) { super(MainActivity.this, bitmap); }
        /**
         * roundOut floors the left and top edges and ceils the right and bottom edges of the float
         * pick, so the Rect covers every pixel touched.
         */
        Rect selection() { Rect out = new Rect(); pick.roundOut(out); return out; }
        void reset() { all(); }
    }
}
