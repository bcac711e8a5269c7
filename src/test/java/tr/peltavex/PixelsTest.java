/*
 * Unit tests that build small ARGB pixel arrays by hand, run the ink, enhancement and geometry
 * routines on them, and check single pixels or returned rectangles against hand-worked values.
 * Indexes are row-major, so with width w the pixel at column x, row y is index y * w + x. Each
 * test makes its own buffers with fill, so no state is shared.
 */
package tr.peltavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** InkPixels, PhotoEnhanceCore and PhotoGeometry on pixels made here. */
public class PixelsTest {
    static final int BLACK = 0xff000000, WHITE = 0xffffffff, RED = 0xffff0000, GREY = 0xff808080;

    static int[] fill(int count, int color) { int[] pixels = new int[count]; Arrays.fill(pixels, color); return pixels; }

    @Test
    public void strokesEraseARoundEndedSegmentInsideTheImage() {
        int[] p = fill(100, BLACK);
        // With rows of 10, the segment lies on row 5 from x -5, outside the image, to x 2. Index
        // 51 (column 1) lies on it, while 54 (column 4, past the end) and 81 (three rows below)
        // must stay black.
        InkPixels.stroke(p, 10, 10, -5, 5, 2, 5, 4, false);
        assertEquals(WHITE, p[51]);
        assertEquals(BLACK, p[54]);
        assertEquals(BLACK, p[81]);
        assertTrue(InkPixels.colored(RED));
        assertFalse(InkPixels.colored(GREY));
        // A dark blue with 60 in its blue channel is expected not to count as coloured.
        assertFalse(InkPixels.colored(0xff00003c));
        int[] mixed = {RED, GREY};
        // With the last flag set, only the coloured pixel under the stroke is expected to turn
        // white; the grey one keeps its value.
        InkPixels.stroke(mixed, 2, 1, 0, .5f, 2, .5f, 4, true);
        assertArrayEquals(new int[]{WHITE, GREY}, mixed);
    }

    @Test
    public void rectanglesAreClippedAndTakePartlyCoveredPixels() {
        int[] p = fill(16, BLACK);
        // The first rectangle, (2.5, -3) to (9, 1.2), is clipped to the 4 by 4 image. Because
        // partly covered pixels count, it still takes columns 2 and 3 of rows 0 and 1. The second
        // has no area and changes nothing.
        InkPixels.rectangle(p, 4, 4, 2.5f, -3, 9, 1.2f);
        InkPixels.rectangle(p, 4, 4, 1, 3, 1, 3);
        int[] expected = fill(16, BLACK);
        expected[2] = expected[3] = expected[6] = expected[7] = WHITE;
        assertArrayEquals(expected, p);
    }

    @Test
    public void whiteningLiftsGreyPaperButNotColourOrProtectedRegions() {
        int[] src = fill(256, 0xffb4b4b4);
        src[17] = RED;
        // The first region is clipped to the top-left corner, so out[0] and out[16] keep the
        // source grey. {10, 10, 10, 20} has no width, so (10, 10) is still whitened. src[100]
        // staying grey shows the result is a separate array.
        int[] out = PhotoEnhanceCore.protectedProcess(src, 16, 16, true, false, new int[][]{{-5, -5, 2, 2}, {10, 10, 10, 20}});
        assertEquals(0xffb4b4b4, src[100]);
        assertEquals(WHITE, out[100]);
        assertEquals(WHITE, out[10 * 16 + 10]);
        assertEquals(RED, out[17]);
        assertEquals(0xffb4b4b4, out[0]);
        assertEquals(0xffb4b4b4, out[16]);
    }

    @Test
    public void sharpeningIsBoundedAndLeavesTheBorder() {
        int[] src = fill(25, 0xff646464);
        src[12] = 0xff8c8c8c;
        // A single centre pixel at 140 on a field of 100 is expected to rise to 154. Its upper
        // neighbour, index 7, drops to 97, and the border pixel 0 keeps 100.
        int[] out = PhotoEnhanceCore.process(src, 5, 5, false, true);
        assertEquals(0xff9a9a9a, out[12]);
        assertEquals(0xff616161, out[7]);
        assertEquals(0xff646464, out[0]);
    }

    @Test
    public void rawRectUndoesTurnsThenExifOrientation() {
        assertArrayEquals(new int[]{25, 50, 75, 75}, PhotoGeometry.rawRect(.25, .5, .75, .75, 1, 0, 100, 100));
        // After one quarter turn, the 200 by 100 raw image shows as 100 wide and 200 tall, so the
        // fractions give x 0–50 and y 0–50. Undoing the turn gives raw columns 0–50 and rows
        // 50–100. EXIF orientation 6 (90° clockwise) and -3 turns give the same result.
        assertArrayEquals(new int[]{0, 50, 50, 100}, PhotoGeometry.rawRect(0, 0, .5, .25, 1, 1, 200, 100));
        assertArrayEquals(new int[]{0, 50, 50, 100}, PhotoGeometry.rawRect(0, 0, .5, .25, 6, 0, 200, 100));
        assertArrayEquals(new int[]{0, 50, 50, 100}, PhotoGeometry.rawRect(0, 0, .5, .25, 1, -3, 200, 100));
        // Orientation 8 (270°) plus one turn cancels out. Orientation 3 (180°) maps rows 50–75 to
        // 25–50.
        assertArrayEquals(new int[]{25, 50, 75, 75}, PhotoGeometry.rawRect(.25, .5, .75, .75, 8, 1, 100, 100));
        assertArrayEquals(new int[]{25, 25, 75, 50}, PhotoGeometry.rawRect(.25, .5, .75, .75, 3, 0, 100, 100));
    }

    @Test
    public void samplesFramesAndDetail() {
        // 1001 by 1000 is just over the one-million pixel budget and needs 2, while 1000 by 1000
        // fits exactly and keeps 1.
        assertEquals(4, PhotoGeometry.sample(4000, 3000, 1_000_000));
        assertEquals(1, PhotoGeometry.sample(1000, 1000, 1_000_000));
        assertEquals(2, PhotoGeometry.sample(1001, 1000, 1_000_000));
        int[] page = fill(200 * 100, 255);
        assertNull(PhotoGeometry.suggest(page, 200, 100));
        assertNull(PhotoGeometry.suggest(fill(200 * 100, 60), 200, 100));
        // A black block over columns 50–149 and rows 30–69. The expected frame is its bounds (50,
        // 30, 150, 70) widened by 8 on each side.
        for (int y = 30; y < 70; y++) Arrays.fill(page, y * 200 + 50, y * 200 + 150, 0);
        assertArrayEquals(new int[]{42, 22, 158, 78}, PhotoGeometry.suggest(page, 200, 100));
        assertEquals(0, PhotoGeometry.detail(new int[4], 2, 2), 0);
        assertEquals(0, PhotoGeometry.detail(fill(25, 90), 5, 5), 0);
        int[] dot = fill(25, 0); dot[12] = 100;
        assertTrue(PhotoGeometry.detail(dot, 5, 5) > 0);
    }
}
