/*
 * Sets pixels to opaque white in a packed ARGB int array stored row by row, at index y * width +
 * x. One routine whitens along a brush segment with round ends, optionally only where the pixel is
 * coloured; the other whitens a rectangle. Both clip their work to the image bounds.
 */
package tr.peltavex;

public final class InkPixels {
    // True for clearly saturated, not too dark pixels (coloured ink rather than grey or black).
    public static boolean colored(int color) {
        // Alpha is ignored. (200, 40, 40) has spread 160 and max 200, so it counts; (60, 60, 60)
        // has spread 0; and (70, 0, 0) has spread 70 but max only 70, so it does not count.
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 50 && Math.max(r, Math.max(g, b)) > 75;
    }

    public static void stroke(int[] pixels, int width, int height, float x1, float y1, float x2, float y2, float size, boolean colorOnly) {
        float radius = size / 2, dx = x2 - x1, dy = y2 - y1, denominator = dx * dx + dy * dy;
        // Only the segment's bounding box, grown by the radius and clipped to the image, is
        // scanned.
        int left = Math.max(0, (int) Math.floor(Math.min(x1, x2) - radius)), top = Math.max(0, (int) Math.floor(Math.min(y1, y2) - radius));
        int right = Math.min(width, (int) Math.ceil(Math.max(x1, x2) + radius)), bottom = Math.min(height, (int) Math.ceil(Math.max(y1, y2) + radius));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // t is the pixel centre projected onto the segment and clamped to 0..1. The test
                // therefore measures distance to the nearest point on the segment, which rounds
                // the ends. A zero-length segment uses t 0 and erases a disc.
                float t = denominator == 0 ? 0 : Math.max(0, Math.min(1, ((x + .5f - x1) * dx + (y + .5f - y1) * dy) / denominator));
                float px = x + .5f - x1 - t * dx, py = y + .5f - y1 - t * dy, distance = px * px + py * py;
                int index = y * width + x;
                if (distance <= radius * radius && (!colorOnly || colored(pixels[index]))) {
                    pixels[index] = 0xffffffff;
                }
            }
        }
    }

    public static void rectangle(int[] pixels, int width, int height, float x1, float y1, float x2, float y2) {
        // floor and ceil widen the box to every pixel it touches. The clamp keeps the exclusive
        // end bounds within 0..width and 0..height, so corners outside the image or given in
        // either order still work.
        int left = Math.max(0, Math.min(width, (int) Math.floor(Math.min(x1, x2))));
        int right = Math.max(0, Math.min(width, (int) Math.ceil(Math.max(x1, x2))));
        int top = Math.max(0, Math.min(height, (int) Math.floor(Math.min(y1, y2))));
        int bottom = Math.max(0, Math.min(height, (int) Math.ceil(Math.max(y1, y2))));
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                pixels[y * width + x] = 0xffffffff;
            }
        }
    }
}
