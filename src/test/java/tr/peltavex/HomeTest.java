/*
 * Robolectric tests that drive MainActivity through the Ui helper by tapping, typing, finding
 * views and picking list items. They check both what the screen shows and what students.json
 * holds, read straight from disk by stored. A second Ui.start within a test reads back what the
 * first activity saved, which proves persistence. The tests cover the first start, adding,
 * switching and editing students, a rejected entry, and how the exam type drives the subject and
 * answer spinners.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start screen, and the students and the exam type reached from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Reads the file itself rather than app.store, so assertions see only what was actually saved.
     */
    static JSONObject stored(MainActivity app) throws Exception { return new JSONObject(new String(Files.readAllBytes(app.storeFile().toPath()), "UTF-8")); }

    @Test
    public void startShowsTheActiveStudentAndKeepsTheStore() throws Exception {
        // A fresh start creates the default store with one student, "Öğrenci 1", and an empty LGS
        // notebook.
        MainActivity app = Ui.start();
        assertNotNull(Ui.find(app, NotebookArt.class, null));
        assertNotNull(Ui.find(app, DashboardIcon.class, null));
        Ui.find(app, TextView.class, "Öğrenci 1");
        Ui.find(app, TextView.class, "LGS · 0 soru");
        JSONObject store = stored(app);
        assertEquals(0, StudentData.active(store).getJSONObject("notebook").getJSONArray("questions").length());
        MainActivity again = Ui.start();
        // The restarted activity's store must match the saved file exactly.
        assertEquals(store.toString(), again.store.toString());
        Ui.find(again, TextView.class, "Öğrenci 1");
    }

    @Test
    public void studentsAreAddedSwitchedAndEditedAndABadEntryChangesNothing() throws Exception {
        MainActivity app = Ui.start();
        Ui.tap(app, "Öğrenciler"); Ui.tap(app, "Öğrenci ekle");
        Ui.type(app, "Ad soyad", "Ayşe Yılmaz"); Ui.type(app, "Okul", "Atatürk Ortaokulu"); Ui.tap(app, "Kaydet");
        Ui.find(app, TextView.class, "Ayşe Yılmaz");
        assertEquals(2, stored(app).getJSONArray("students").length());
        // Tapping the existing student's row makes it active again.
        Ui.tap(app, "Öğrenciler"); Ui.tap(app, "Öğrenci 1");
        Ui.find(app, TextView.class, "Öğrenci 1");
        Ui.tap(app, "Öğrenciler"); Ui.tap(app, "Aktif öğrenciyi düzenle");
        Ui.type(app, "Okul", "Fen Lisesi"); Ui.tap(app, "Kaydet");
        assertEquals("Fen Lisesi", StudentData.active(stored(app)).getString("school"));
        String before = stored(app).toString();
        Ui.tap(app, "Öğrenciler"); Ui.tap(app, "Öğrenci ekle");
        // A name with no school is rejected. The message, the file and a fresh start all show that
        // nothing changed.
        Ui.type(app, "Ad soyad", "Ali"); Ui.tap(app, "Kaydet");
        assertEquals("Öğrenci adı (en fazla 80 karakter) ve okulunu (en fazla 120 karakter) girin.", Ui.message());
        assertEquals(before, stored(app).toString());
        assertEquals(before, Ui.start().store.toString());
    }

    @Test
    public void theExamTypeSetsTheSubjectsAndAnswersOffered() throws Exception {
        MainActivity app = Ui.start();
        // Adds one blank 100×100 question with no subject or answer.
        Ui.question(app, Ui.page(100, 100, Color.WHITE), "", "");
        // Item 1 of the type list is YKS.
        Ui.tap(app, "Sınav türü"); Ui.item(1);
        Ui.find(app, TextView.class, "YKS · 1 soru");
        Ui.tap(app, "Sorular"); Ui.tap(app, "1. ");
        List<Spinner> choices = Ui.all(app, Spinner.class);
        // YKS offers 23 subjects, and its answer list has "E" at position 5.
        assertEquals(23, choices.get(0).getCount());
        assertEquals("E", choices.get(1).getItemAtPosition(5));
        // Subject position 7 is "TYT Fizik", the value the following assertion checks.
        choices.get(0).setSelection(7); choices.get(1).setSelection(5); Ui.tap(app, "Kaydet");
        JSONObject q = StudentData.active(stored(app)).getJSONObject("notebook").getJSONArray("questions").getJSONObject(0);
        assertEquals("TYT Fizik", q.getString("subject"));
        assertEquals("E", q.getString("answer"));
        Ui.tap(app, "Sınav türü"); Ui.item(0);
        Ui.tap(app, "Sorular"); Ui.tap(app, "1. ");
        choices = Ui.all(app, Spinner.class);
        // "TYT Fizik" is not in the LGS list, so the spinner falls back to its first entry.
        assertEquals("Türkçe", choices.get(0).getItemAtPosition(0));
        assertEquals(5, choices.get(1).getCount());
        // Position 0 stores an empty answer.
        choices.get(1).setSelection(0); Ui.tap(app, "Kaydet");
        assertEquals("", StudentData.active(stored(app)).getJSONObject("notebook").getJSONArray("questions").getJSONObject(0).getString("answer"));
    }
}
