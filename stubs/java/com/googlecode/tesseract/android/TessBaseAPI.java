/*
 * Stand-in for the Android OCR library's TessBaseAPI (its native code can't run on this host), with
 * only the members that OcrReview calls. The work is handed on to Debian's libtesseract through
 * tess4j's TessAPI1.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

public class TessBaseAPI {
    public static final int OEM_LSTM_ONLY = 1;

    public static final class PageSegMode { public static final int PSM_SPARSE_TEXT = 11; }

    public static final class PageIteratorLevel { public static final int RIL_TEXTLINE = 2; }

    final ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();

    /** Like the Android API, dataPath is the folder that holds "tessdata". */
    public boolean init(String dataPath, String language, int engineMode) {
        return TessAPI1.TessBaseAPIInit2(handle, new File(dataPath, "tessdata").getPath(), language, engineMode) == 0;
    }

    public void setPageSegMode(int mode) { TessAPI1.TessBaseAPISetPageSegMode(handle, mode); }

    /** Tesseract takes packed RGB bytes, three a pixel. */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int pixel : pixels) rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        rgb.flip();
        TessAPI1.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
    }

    public String getUTF8Text() { return ResultIterator.text(TessAPI1.TessBaseAPIGetUTF8Text(handle)); }

    public ResultIterator getResultIterator() {
        var iterator = TessAPI1.TessBaseAPIGetIterator(handle);
        return iterator == null ? null : new ResultIterator(iterator);
    }

    public void recycle() { TessAPI1.TessBaseAPIDelete(handle); }
}
