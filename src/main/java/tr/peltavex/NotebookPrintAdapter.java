/*
 * Prints chosen notebook pages through the Android print framework by rendering them into a PDF.
 * The constructor builds its own Paper from the source's questions and settings and fixes which
 * pages to print. onLayout stores the print attributes and reports the page count. onWrite draws
 * the requested pages on a single background thread and posts its results back to the UI thread.
 * onFinish queues the paper's close on that same thread.
 */
package tr.peltavex;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NotebookPrintAdapter extends PrintDocumentAdapter {
    final MainActivity app;
    final Paper paper;
    final ArrayList<Integer> chosen;
    final float margin;
    final float scale;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    PrintAttributes attributes;

    NotebookPrintAdapter(MainActivity app, Paper source, ArrayList<Integer> pages, float margin, float scale) throws Exception {
        this.app = app;
        this.chosen = new ArrayList<>(pages);
        this.margin = margin;
        this.scale = scale;
        ArrayList<JSONObject> copy = new ArrayList<>();
        for (JSONObject q : source.sourceQuestions) copy.add(StudentData.cloneObject(q));
        this.paper = new Paper(app, copy, source.mode, source.split, source.documentTitle, source.answerKey);
        // An empty selection means every page of the paper, in order, so three pages give chosen =
        // [0, 1, 2].
        if (chosen.isEmpty()) for (int i = 0; i < paper.pages.size(); i++) chosen.add(i);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        attributes = newAttributes;
        if (cancellationSignal.isCanceled()) { callback.onLayoutCancelled(); return; }
        // Passing true when the attributes changed tells the framework that the layout changed and
        // the content must be written again.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("NetDefteri.pdf").setPageCount(chosen.size()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Copies the field so a later onLayout cannot change the attributes while the worker is
        // drawing.
        PrintAttributes attributes = this.attributes;
        executor.execute(() -> {
            PrintedPdfDocument pdf = new PrintedPdfDocument(app, attributes);
            try {
                ArrayList<PageRange> written = new ArrayList<>();
                for (int i = 0; i < chosen.size(); i++) {
                    boolean requested = false;
                    // PageRange bounds are inclusive: with ranges [0-1] and [4-4], only positions
                    // 0, 1 and 4 are drawn.
                    for (PageRange range : ranges) if (i >= range.getStart() && i <= range.getEnd()) requested = true;
                    if (!requested) continue;
                    if (cancellationSignal.isCanceled()) { app.runOnUiThread(callback::onWriteCancelled); return; }
                    // The PDF page number is the position in chosen, while chosen.get(i) picks
                    // which paper page is drawn there.
                    PdfDocument.Page page = pdf.startPage(i);
                    try {
                        Rect bounds = pdf.getPageContentRect();
                        paper.drawOutput(page.getCanvas(), chosen.get(i), printArea(pdf, bounds), 0f, scale);
                    } finally {
                        // Each page must be finished, even when drawing throws, before another
                        // page can start or the document can be written.
                        pdf.finishPage(page);
                    }
                    written.add(new PageRange(i, i));
                }
                if (cancellationSignal.isCanceled()) { app.runOnUiThread(callback::onWriteCancelled); return; }
                try (OutputStream output = new FileOutputStream(destination.getFileDescriptor())) { pdf.writeTo(output); }
                if (cancellationSignal.isCanceled()) { app.runOnUiThread(callback::onWriteCancelled); return; }
                app.runOnUiThread(() -> callback.onWriteFinished(written.toArray(new PageRange[0])));
            } catch (Exception exception) {
                app.runOnUiThread(() -> callback.onWriteFailed(exception.getMessage()));
            } finally {
                pdf.close();
            }
        });
    }

    RectF printArea(PrintedPdfDocument pdf, Rect bounds) {
        // Converts the margin from millimetres to PDF points, so 10 mm gives about 28.35 pt.
        float marginPt = margin * 72f / 25.4f;
        RectF area = new RectF(bounds);
        // The area is narrowed to the content rectangle inset by the margin on every edge; if the
        // two do not overlap, the area stays unchanged.
        area.intersect(marginPt, marginPt, pdf.getPageWidth() - marginPt, pdf.getPageHeight() - marginPt);
        return area;
    }

    @Override
    public void onFinish() {
        // Queuing close on the single worker lets any pending write finish first; shutdown still
        // runs the queued tasks but rejects new ones.
        executor.execute(paper::close);
        executor.shutdown();
    }
}
