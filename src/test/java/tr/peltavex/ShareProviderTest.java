/*
 * Robolectric tests that reach the app's content provider only through a ContentResolver, using
 * URIs built from MainActivity.SHARED and an encoded file name.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What ShareProvider serves, to whom, and as what. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own activity and
     * resolver.
     */
    final ContentResolver files = Ui.start().getContentResolver();

    static Uri uri(String name) { return Uri.parse(MainActivity.SHARED + Uri.encode(name)); }

    @Test
    public void onlyBareNamesAreServedAndOnlyCameraJpgWritten() throws Exception {
        // A parent path, another extension, a space, and a name with nothing before .pdf are each
        // refused for both reading and querying.
        for (String bad : new String[]{"../students.json", "a.txt", "x y.png", ".pdf"}) {
            assertThrows(FileNotFoundException.class, () -> files.openInputStream(uri(bad)));
            assertNull(files.query(uri(bad), null, null, null, null));
        }
        // Only camera.jpg may be opened for writing, and the byte written to it reads back through
        // the same URI.
        assertThrows(FileNotFoundException.class, () -> files.openOutputStream(uri("note.png")));
        try (OutputStream out = files.openOutputStream(uri("camera.jpg"))) { out.write(1); }
        assertEquals(1, files.openInputStream(uri("camera.jpg")).read());
    }

    @Test
    public void typesFollowTheExtension() {
        assertEquals("application/pdf", files.getType(uri("a.pdf")));
        assertEquals("image/png", files.getType(uri("a.png")));
        assertEquals("image/jpeg", files.getType(uri("a.jpg")));
        // A name with no extension is typed as JPEG.
        assertEquals("image/jpeg", files.getType(uri("a")));
    }
}
