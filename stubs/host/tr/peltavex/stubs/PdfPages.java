/*
 * Stand-in for the native half of android.graphics.pdf.PdfDocument, which this host (Robolectric)
 * lacks: a Robolectric shadow that lets each page's canvas draw for real on a bitmap of the page's
 * size and writes the finished pages as a PDF with Apache PDFBox.
 */
package tr.peltavex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfPages {
    @RealObject PdfDocument document;
    final ArrayList<Bitmap> pages = new ArrayList<>();

    /**
     * Unlike PdfDocument, which throws if the document is closed or the previous page is
     * unfinished, this stub starts a page without checks and counts it at once.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        page.eraseColor(0xffffffff);
        pages.add(page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Empty here, whereas PdfDocument checks that this is the current page and finishes it.
     * Unfinished pages are still written.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Bitmap page : pages) {
                int width = page.getWidth(), height = page.getHeight();
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[width * height];
                page.getPixels(pixels, 0, width, 0, 0, width, height);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage pdfPage = new PDPage(new PDRectangle(width, height));
                document.addPage(pdfPage);
                PDImageXObject picture = LosslessFactory.createFromImage(document, image);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.drawImage(picture, 0, 0, width, height);
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close() {
        for (Bitmap page : pages) page.recycle();
        pages.clear();
        ((CloseGuard) ReflectionHelpers.getField(document, "mCloseGuard")).close();
    }
}
