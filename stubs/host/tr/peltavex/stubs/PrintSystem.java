/*
 * Stand-in for Android's print system, another program of the host that Robolectric doesn't run: a
 * shadow of PrintManager.print that lays the document out on A4 and writes all its pages into
 * <cache dir>/printed/<job name>.pdf, which appears once the write has finished.
 */
package tr.peltavex.stubs;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PrintManager.class)
public class PrintSystem {
    @RealObject PrintManager manager;

    /**
     * Unlike PrintManager, which requires an Activity context and hands the job to the system
     * print spooler, this stub ignores the given attributes, lays out and writes the job itself at
     * A4, 300 dpi and no margins, and returns null.
     */
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes ignored) {
        Context context = ReflectionHelpers.getField(manager, "mContext");
        File folder = new File(context.getCacheDir(), "printed");
        folder.mkdirs();
        File part = new File(folder, name + ".part");
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        adapter.onStart();
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    ParcelFileDescriptor output = ParcelFileDescriptor.open(part,
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            part.renameTo(new File(folder, name + ".pdf"));
                            end();
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            part.delete();
                            end();
                        }

                        /** Ends the job, done or failed: the descriptor is closed and the adapter told. */
                        void end() {
                            try { output.close(); } catch (IOException ignored) { }
                            adapter.onFinish();
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
            }
        }, null);
        return null;
    }
}
