/*
 * Robolectric tests that put three questions straight into the store, open the print screen and
 * drive its preview, print and share buttons by their Turkish labels. Printed and shared PDFs are
 * opened with PDFBox to count their pages.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Print preview, printing and sharing the PDF, from the print screen. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /** Three questions in two subjects, then the print screen. */
    static MainActivity printScreen() throws Exception {
        // Ui.question saves each question and returns to home, so the print button is tapped from
        // the home screen.
        MainActivity app = Ui.start();
        Ui.question(app, Ui.page(300, 200, Color.LTGRAY), "Türkçe", "A");
        Ui.question(app, Ui.page(300, 200, Color.GRAY), "Matematik", "");
        Ui.question(app, Ui.page(300, 200, Color.LTGRAY), "Türkçe", "C");
        Ui.tap(app, "Yazdır / PDF");
        return app;
    }

    static String page(MainActivity app) { return Ui.find(app, TextView.class, "Sayfa").getText().toString(); }

    @Test
    public void thePreviewFollowsTheLayoutAndTheAnswerKey() throws Exception {
        MainActivity app = printScreen();
        assertEquals("Sayfa 1 / 2", page(app));
        Ui.find(app, CheckBox.class, "Cevap anahtarı").setChecked(true);
        // The empty title field is found by its hint. The first spinner of the newest window picks
        // layout 2, which the preview reads back as paper.mode.
        Ui.type(app, "NetDefteri", "Deneme"); Ui.all(app, Spinner.class).get(0).setSelection(2);
        Ui.tap(app, "Önizle");
        assertEquals("Sayfa 1 / 3", page(app));
        assertEquals("Deneme", app.paper.documentTitle);
        assertEquals(2, app.paper.mode);
        // Three forward taps from page 1 of 3 stop at the last page; pageView.page counts from 0,
        // so it holds 2.
        Ui.tap(app, "▶"); Ui.tap(app, "▶"); Ui.tap(app, "▶");
        assertEquals("Sayfa 3 / 3", page(app));
        assertEquals(2, app.pageView.page);
        // The first field whose text starts with 0 is set to 400. The test expects this to leave
        // no printable area, so sharing stops with that message.
        Ui.type(app, "0", "400"); Ui.tap(app, "Önizle"); Ui.tap(app, "PDF paylaş");
        assertEquals("Yazdırılabilir alan yok.", Ui.message());
    }

    @Test
    public void theChosenPagesArePrinted() throws Exception {
        MainActivity app = printScreen();
        // Page 3 of two pages is rejected before any print job starts.
        Ui.type(app, "Sayfalar", "3"); Ui.tap(app, "Yazdır");
        assertEquals("Sayfalar 1–2 arasında olmalı.", Ui.message());
        // The page field now holds "3", so it is found by that text and set to 2.
        Ui.type(app, "3", "2"); Ui.tap(app, "Yazdır");
        File printed = new File(app.getCacheDir(), "printed/NetDefteri.pdf");
        // The PrintSystem stub renames its .part file to NetDefteri.pdf only when the write
        // finishes, so the test polls for it.
        Ui.waitFor(printed::exists);
        try (PDDocument pdf = Loader.loadPDF(printed)) { assertEquals(1, pdf.getNumberOfPages()); }
    }

    @Test
    public void theSharedPdfOpensThroughTheProvider() throws Exception {
        MainActivity app = printScreen();
        Ui.find(app, CheckBox.class, "Ters").setChecked(true);
        Ui.tap(app, "PDF paylaş");
        // The share goes through a chooser, and the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] bytes;
        // The bytes are read back through the content provider. The SIZE column of its row must
        // equal the number of bytes actually served.
        try (InputStream in = app.getContentResolver().openInputStream(shared)) { bytes = in.readAllBytes(); }
        try (PDDocument pdf = Loader.loadPDF(bytes)) { assertEquals(2, pdf.getNumberOfPages()); }
        try (Cursor row = app.getContentResolver().query(shared, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(bytes.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
