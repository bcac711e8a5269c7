/*
 * Plain JUnit tests of the rule classes. Each bad input must throw IllegalArgumentException
 * carrying exactly the Turkish message the app shows, which fails checks. The StudentData tests
 * build a fresh one-student store for each case and break it in one way, or grow it to its limit.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** ExamRules, PrintChoice and StudentData: the rules under the jobs, with their messages. */
public class RulesTest {
    /**
     * assertThrows also fails the test when nothing is thrown or when another exception type is
     * thrown.
     */
    static void fails(String message, ThrowingRunnable call) { assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage()); }

    @Test
    public void answersAreCheckedAgainstTheExamType() {
        // A missing or empty answer becomes "". With no exam type even E passes, while LGS rejects
        // E and the word Belirtilmedi.
        assertEquals("", ExamRules.answer("LGS", null));
        assertEquals("", ExamRules.answer("LGS", ""));
        assertEquals("E", ExamRules.answer(null, "E"));
        fails("Bu sınav türü için geçersiz cevap: E", () -> ExamRules.answer("LGS", "E"));
        fails("Bu sınav türü için geçersiz cevap: Belirtilmedi", () -> ExamRules.answer("LGS", "Belirtilmedi"));
    }

    @Test
    public void countsKeepPagesAndOrder() {
        // The text is trimmed before parsing, and 40 is an inclusive bound. A null count gets the
        // same message as bad text.
        assertEquals(0, ExamRules.count(" 0 ", 40));
        assertEquals(40, ExamRules.count("40", 40));
        for (String bad : new String[]{"41", "-1", "4x", null}) fails("Soru sayısı 0–40 arasında olmalı.", () -> ExamRules.count(bad, 40));
        // 48 answers fit one key page and 49 need two.
        assertEquals(Arrays.asList(0, 1, 1, 2), Arrays.asList(ExamRules.keyPages(0), ExamRules.keyPages(1), ExamRules.keyPages(48), ExamRules.keyPages(49)));
        // Items are grouped by key, with the groups in the order their keys first appear (b, a,
        // c). Input order is kept within each group.
        assertEquals(Arrays.asList("b1", "b2", "a1", "a2", "c1"), ExamRules.ordered(Arrays.asList("b1", "a1", "b2", "c1", "a2"), item -> item.substring(0, 1)));
    }

    @Test
    public void pageChoicesAreSortedFilteredAndReversed() {
        // "3,1-3, 5" over 5 pages names pages 1, 2, 3 and 5, with 3 named twice. The result is
        // sorted, duplicate-free and zero-based: [0, 1, 2, 4].
        assertEquals(Arrays.asList(0, 1, 2, 4), PrintChoice.pages("3,1-3, 5", 5, 0, false));
        // A blank choice means every page. Here filter 1 keeps pages 1, 3 and 5, and filter 2
        // keeps pages 2 and 4, which the reverse flag turns into [3, 1].
        assertEquals(Arrays.asList(0, 2, 4), PrintChoice.pages(" ", 5, 1, false));
        assertEquals(Arrays.asList(3, 1), PrintChoice.pages("", 5, 2, true));
        // Malformed text gets the format message. A page 0, a backwards range or a page past the
        // last one gets the range message.
        for (String bad : new String[]{"1,,3", "1-2-3", "a", "-3", "1,"}) fails("Sayfaları 1,3-5 biçiminde yazın.", () -> PrintChoice.pages(bad, 5, 0, false));
        for (String bad : new String[]{"0", "4-2", "6"}) fails("Sayfalar 1–5 arasında olmalı.", () -> PrintChoice.pages(bad, 5, 0, false));
        // Page 2 under filter 1, or a document with no pages, leaves nothing to print.
        fails("Bu seçimde sayfa yok.", () -> PrintChoice.pages("2", 5, 1, false));
        fails("Bu seçimde sayfa yok.", () -> PrintChoice.pages("", 0, 0, false));
    }

    /**
     * The single student here has the id legacy, which the update test below relies on.
     */
    static JSONObject store() throws JSONException { return StudentData.initial(new JSONObject("{\"questions\":[],\"subjects\":[]}")); }

    @Test
    public void brokenStoresAreRejected() throws Exception {
        StudentData.validate(store());
        // Adding the same student object a second time makes its id repeat.
        JSONObject twin = store(); twin.getJSONArray("students").put(twin.getJSONArray("students").getJSONObject(0));
        fails("Tekrarlanan öğrenci kimliği.", () -> StudentData.validate(twin));
        JSONObject none = store(); none.put("students", new JSONArray());
        fails("Öğrenci sayısı 1–5 arasında olmalı.", () -> StudentData.validate(none));
        JSONObject lost = store(); lost.put("active", "someone");
        fails("Öğrenci bulunamadı.", () -> StudentData.validate(lost));
        JSONObject empty = store(); StudentData.active(empty).getJSONObject("notebook").remove("subjects");
        // A notebook without subjects fails with the JSON library's exception rather than a
        // message.
        assertThrows(JSONException.class, () -> StudentData.validate(empty));
    }

    @Test
    public void updatesAreCappedAtFiveAndLeaveTheStoreAsItWasOnFailure() throws Exception {
        JSONObject store = store(), notebook = new JSONObject("{\"questions\":[],\"subjects\":[]}");
        // Four additions bring the store to the cap of five. Names are trimmed and the newest
        // student is active.
        for (int i = 2; i <= 5; i++) store = StudentData.update(store, null, " Öğrenci " + i + " ", "Okul", notebook);
        assertEquals("Öğrenci 5", StudentData.active(store).getString("name"));
        // The text form is kept so the test can show afterwards that no failed update below
        // changed the store.
        String before = store.toString(); JSONObject full = store;
        fails("En fazla 5 öğrenci kullanılabilir.", () -> StudentData.update(full, null, "Altı", "Okul", notebook));
        fails("Öğrenci bulunamadı.", () -> StudentData.update(full, "nobody", "Ad", "Okul", null));
        String message = "Öğrenci adı (en fazla 80 karakter) ve okulunu (en fazla 120 karakter) girin.";
        // A blank or tab-only field, a name with a line break, an 81-character name and a
        // 121-character school are each rejected. The store is already full, so these edits of
        // legacy must not count as additions.
        for (String[] bad : new String[][]{{" ", "Okul"}, {"Ad", "\t"}, {"A\nB", "Okul"}, {"x".repeat(81), "Okul"}, {"Ad", "y".repeat(121)}})
            fails(message, () -> StudentData.update(full, "legacy", bad[0], bad[1], null));
        assertEquals(before, full.toString());
        // An update with an existing id and a null notebook renames that student, even in a store
        // at the cap.
        assertEquals("Yeni", StudentData.find(StudentData.update(full, "legacy", "Yeni", "Okul", null), "legacy").getString("name"));
    }
}
