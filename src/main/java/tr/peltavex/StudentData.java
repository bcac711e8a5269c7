/*
 * Keeps a JSON store holding an "active" id and up to five students, each with id, name, school
 * and notebook. `cloneObject` deep-copies by serializing and reparsing. `update` edits only such a
 * copy and runs `validate` on it before returning it, so the caller's store is left as it was and
 * an invalid result throws instead. `initial` wraps one existing notebook as the only student.
 */
package tr.peltavex;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudentData {
    static JSONObject cloneObject(JSONObject obj) throws JSONException { return new JSONObject(obj.toString()); }
    public static JSONObject initial(JSONObject legacyNotebook) throws JSONException {
        JSONObject student = new JSONObject();
        student.put("id", "legacy"); student.put("name", "Öğrenci 1"); student.put("school", ""); 
        student.put("notebook", cloneObject(legacyNotebook));
        JSONObject store = new JSONObject(); store.put("active", "legacy");
        store.put("students", new JSONArray().put(student)); return store;
    }
    public static JSONObject find(JSONObject store, String id) throws JSONException {
        JSONArray students = store.getJSONArray("students");
        // Linear search returning the first match. A missing id throws IllegalArgumentException,
        // not JSONException.
        for (int i = 0; i < students.length(); i++) if (students.getJSONObject(i).getString("id").equals(id)) return students.getJSONObject(i);
        throw new IllegalArgumentException("Öğrenci bulunamadı.");
    }
    public static JSONObject active(JSONObject store) throws JSONException { return find(store, store.getString("active")); }
    public static void validate(JSONObject store) throws JSONException {
        // The store must hold 1 to 5 students.
        JSONArray students = store.getJSONArray("students"); if (students.length() < 1 || students.length() > 5) throw new IllegalArgumentException("Öğrenci sayısı 1–5 arasında olmalı.");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < students.length(); i++) {
            // `add` returns false for an id already seen, which flags the duplicate.
            JSONObject student = students.getJSONObject(i); if (!ids.add(student.getString("id"))) throw new IllegalArgumentException("Tekrarlanan öğrenci kimliği.");
            // The results are discarded; each call only throws JSONException if the notebook lacks
            // a "questions" or "subjects" array.
            JSONObject nb = student.getJSONObject("notebook"); nb.getJSONArray("questions"); nb.getJSONArray("subjects");
        }
        // Confirms that "active" names an existing student.
        active(store);
    }
    public static JSONObject update(JSONObject store, String id, String name, String school, JSONObject notebook) throws JSONException {
        String cleanName = name.trim(); String cleanSchool = school.trim();
        // Checked after trimming, so "  Ali\n" becomes "Ali" and passes, while a tab inside the
        // name fails.
        if (cleanName.isEmpty() || cleanName.length() > 80 || cleanSchool.isEmpty() || cleanSchool.length() > 120 || cleanName.matches(".*[\\p{Cntrl}].*") || cleanSchool.matches(".*[\\p{Cntrl}].*"))
            throw new IllegalArgumentException("Öğrenci adı (en fazla 80 karakter) ve okulunu (en fazla 120 karakter) girin.");
        JSONObject next = cloneObject(store); JSONObject student;
        // A null id adds a new student with a random UUID, a copy of `notebook`, and makes it
        // active, once the cap of 5 is checked. An existing id keeps its stored notebook, and the
        // argument is not used.
        if (id == null) {
            if (next.getJSONArray("students").length() >= 5) throw new IllegalArgumentException("En fazla 5 öğrenci kullanılabilir.");
            student = new JSONObject(); String nextId = UUID.randomUUID().toString();
            student.put("id", nextId); student.put("notebook", cloneObject(notebook)); next.getJSONArray("students").put(student); next.put("active", nextId);
        } else student = find(next, id);
        // Runs on the copy, so a failure leaves the caller's store untouched.
        student.put("name", cleanName); student.put("school", cleanSchool); validate(next); return next;
    }
}
