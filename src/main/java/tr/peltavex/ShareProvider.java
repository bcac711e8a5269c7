/*
 * Serves files from the app's private "share" folder through content URIs, taking the file name
 * from the last path segment. `file()` admits only simple names ending in jpg, png or pdf.
 * `openFile` allows read mode for any such file and other modes only for camera.jpg. `query`
 * reports display name and size. Insert, delete and update throw.
 */
package tr.peltavex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The pattern allows no slash and no dot before the extension, so the name is a single
        // entry in "share"; e.g. report_1.pdf passes and a.b.pdf fails.
        if (name == null || !name.matches("[a-zA-Z0-9_-]+\\.(jpg|png|pdf)")) throw new FileNotFoundException();
        File dir = new File(getContext().getFilesDir(), "share");
        // Created on demand so that a write-mode open of camera.jpg has a folder to create the
        // file in.
        dir.mkdirs();
        return new File(dir, name);
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Any other name, including one without an extension, is reported as image/jpeg.
        return name != null && name.endsWith(".pdf") ? "application/pdf" : (name != null && name.endsWith(".png") ? "image/png" : "image/jpeg");
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Example: mode "rw" on camera.jpg passes; "w" on x.png throws.
        if (!"r".equals(mode) && !"camera.jpg".equals(uri.getLastPathSegment())) throw new FileNotFoundException("Salt okunur");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Any failure, including a rejected name, returns a null cursor instead of throwing.
        try {
            File file = file(uri);
            // A null projection defaults to name and size.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Unknown columns get null.
                row[i] = OpenableColumns.SIZE.equals(projection[i]) ? file.length()
                    : OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
