/*
 * Parses page-selection text into sorted, duplicate-free zero-based indexes, filters them by
 * parity and can reverse them; any bad input raises IllegalArgumentException with a message for
 * the user.
 */
package tr.peltavex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

public final class PrintChoice {
    // Turns a "1,3-5" style selection into zero-based page indexes. side 0 keeps
    // every page, 1 keeps odd pages and any other value keeps even pages.
    public static ArrayList<Integer> pages(String pages, int pageCount, int side, boolean reverse) {
        // A sorted set orders and merges overlaps, so "3,1-3" gives 0, 1, 2.
        TreeSet<Integer> output = new TreeSet<>();
        if (pages.trim().isEmpty()) {
            for (int i = 0; i < pageCount; i++) output.add(i);
        } else {
            // Limit -1 keeps empty parts, so "1,,2" or a trailing comma fails to parse instead of
            // being skipped.
            for (String part : pages.split(",", -1)) {
                String[] range = part.trim().split("-", -1);
                int start;
                int end;
                if (range.length < 1 || range.length > 2) {
                    throw new IllegalArgumentException("Sayfaları 1,3-5 biçiminde yazın.");
                }
                try {
                    start = Integer.parseInt(range[0].trim());
                    end = range.length == 2 ? Integer.parseInt(range[1].trim()) : start;
                } catch (Exception ignored) {
                    throw new IllegalArgumentException("Sayfaları 1,3-5 biçiminde yazın.");
                }
                // Reversed ranges such as "5-3" and pages beyond pageCount are rejected.
                if (start < 1 || end < start || end > pageCount) {
                    throw new IllegalArgumentException("Sayfalar 1–" + pageCount + " arasında olmalı.");
                }
                for (int page = start; page <= end; page++) output.add(page - 1);
            }
        }
        ArrayList<Integer> result = new ArrayList<>();
        for (Integer page : output) {
            // Parity is checked on the one-based number: side 1 keeps indexes 0, 2, 4.
            if (side != 0 && ((page + 1) % 2 != (side == 1 ? 1 : 0))) continue;
            result.add(page);
        }
        if (reverse) Collections.reverse(result);
        // A selection emptied by the filter is an error, for example "2" with side 1.
        if (result.isEmpty()) throw new IllegalArgumentException("Bu seçimde sayfa yok.");
        return result;
    }
}
