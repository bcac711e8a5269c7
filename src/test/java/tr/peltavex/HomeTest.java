package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 start, J2 students and J3 exam type, from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static JSONObject stored(MainActivity app) throws Exception { return new JSONObject(new String(Files.readAllBytes(app.storeFile().toPath()), "UTF-8")); }

    @Test
    public void startShowsTheActiveStudentAndKeepsTheStore() throws Exception {
        MainActivity app = Ui.start();
        assertNotNull(Ui.find(app, NotebookArt.class, null));
        assertNotNull(Ui.find(app, DashboardIcon.class, null));
        Ui.find(app, TextView.class, "Öğrenci 1");
        Ui.find(app, TextView.class, "LGS · 0 soru");
        JSONObject store = stored(app);
        assertEquals(0, StudentData.active(store).getJSONObject("notebook").getJSONArray("questions").length());
        MainActivity again = Ui.start();
        assertEquals(store.toString(), again.store.toString());
        Ui.find(again, TextView.class, "Öğrenci 1");
    }
}
