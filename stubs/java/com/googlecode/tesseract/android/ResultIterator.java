/*
 * Stand-in for the Android OCR library's ResultIterator, with only the members that OcrReview calls,
 * reading Tesseract's own result iterator through tess4j's TessAPI1.
 */
package com.googlecode.tesseract.android;

import java.nio.IntBuffer;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI1;

public class ResultIterator {
    final TessResultIterator iterator;
    final TessPageIterator page;

    ResultIterator(TessResultIterator iterator) {
        this.iterator = iterator;
        page = TessAPI1.TessResultIteratorGetPageIterator(iterator);
    }

    static String text(Pointer text) {
        if (text == null) return null;
        try { return text.getString(0, "UTF-8"); } finally { TessAPI1.TessDeleteText(text); }
    }

    public void begin() { TessAPI1.TessPageIteratorBegin(page); }

    /** Left, top, right, bottom in the pixels of the image given to setImage. */
    public int[] getBoundingBox(int level) {
        IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1), right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
        if (TessAPI1.TessPageIteratorBoundingBox(page, level, left, top, right, bottom) == 0) return null;
        return new int[]{left.get(0), top.get(0), right.get(0), bottom.get(0)};
    }

    public String getUTF8Text(int level) { return text(TessAPI1.TessResultIteratorGetUTF8Text(iterator, level)); }

    public float confidence(int level) { return TessAPI1.TessResultIteratorConfidence(iterator, level); }

    public boolean next(int level) { return TessAPI1.TessResultIteratorNext(iterator, level) != 0; }

    public void delete() { TessAPI1.TessResultIteratorDelete(iterator); }
}
