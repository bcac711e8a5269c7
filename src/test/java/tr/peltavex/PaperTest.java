/*
 * Tests Paper's A4 layout directly. Each test builds a Paper from the activity and from questions
 * made by Ui.question with plain white photos of a chosen size. The tests check how many zones
 * each layout mode creates and their sizes for a 40% split, how pages break by subject, how
 * answer-key pages are added, how an oversized photo is shrunk onto its own page, and how flow
 * stacks or positions clean blocks. They also check the error raised for image bounds that fall
 * outside the photo.
 */
package tr.peltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Paper lays questions out on A4 pages. */
@RunWith(RobolectricTestRunner.class)
public class PaperTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own activity.
     */
    final MainActivity app = Ui.start();

    /**
     * Adds one question per subject, each with a white width×height photo.
     */
    ArrayList<JSONObject> questions(int width, int height, String... subjects) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (String subject : subjects) out.add(Ui.question(app, Ui.page(width, height, Color.WHITE), subject, ""));
        return out;
    }

    @Test
    public void layoutModesSplitThePageIntoColumns() throws Exception {
        int[] zones = new int[4];
        // The zone counts of a fresh page for modes 0 to 3 are expected to be 2, 1, 3 and 3.
        for (int mode = 0; mode < 4; mode++) zones[mode] = new Paper(app, new ArrayList<>(), mode, 40).newPage("x").zones.size();
        assertEquals("[2, 1, 3, 3]", Arrays.toString(zones));
        Paper.Page page = new Paper(app, new ArrayList<>(), 2, 40).newPage("x");
        // Mode 2 with a 40% split: one full-width top zone of 527.28 over two 254.64-wide columns;
        // the top height is 40% of 711.89, less 9.
        assertEquals(527.28f, page.zones.get(0).r.width(), .01f);
        assertEquals(254.64f, page.zones.get(1).r.width(), .01f);
        assertEquals(40 * 711.89f / 100 - 9, page.zones.get(0).r.height(), .01f);
    }

    @Test
    public void eachSubjectStartsAPageAndTheKeyAddsItsPages() throws Exception {
        // Subjects A, B, A in single-column mode give 2 pages. Both A questions share page 1, and
        // B starts page 2 as number 3.
        Paper paper = new Paper(app, questions(100, 60, "A", "B", "A"), 1, 50);
        assertEquals(2, paper.pages.size());
        assertEquals("A", paper.pages.get(0).subject);
        assertEquals(2, paper.pages.get(0).items.size());
        assertEquals(3, paper.pages.get(1).items.get(0).number);
        String[] many = new String[49]; Arrays.fill(many, "A");
        // 49 small questions with the key on. The last two pages are key pages: the first is
        // titled "Cevap anahtarı", and the second starts at key entry 48.
        Paper keyed = new Paper(app, questions(20, 10, many), 0, 50, "Deneme", true);
        int key = keyed.pages.size() - 2;
        assertEquals(48, keyed.pages.get(key + 1).keyStart);
        assertEquals("Cevap anahtarı", keyed.pages.get(key).subject);
    }

    @Test
    public void aTooTallQuestionIsShrunkOntoItsOwnPage() throws Exception {
        // 3000-pixel-tall photos get a page each, and each is scaled down (factor below 1) to the
        // zone's full height, leaving the zone's cursor at its bottom.
        Paper paper = new Paper(app, questions(100, 3000, "A", "A"), 0, 50);
        assertEquals(2, paper.pages.size());
        Paper.Item item = paper.pages.get(0).items.get(0);
        Paper.Zone zone = paper.pages.get(0).zones.get(0);
        assertEquals(zone.r.height(), item.box.height(), .5f);
        assertTrue(item.factor < 1);
        assertEquals(zone.r.bottom, zone.y, 0);
    }

    @Test
    public void cleanBlocksStackOrTakeTheirPlace() throws Exception {
        Paper paper = new Paper(app, new ArrayList<>(), 0, 50);
        JSONObject q = questions(80, 40, "A").get(0);
        q.put("clean", true).put("blocks", new JSONArray()
                .put(new JSONObject().put("kind", "text").put("text", "Soru metni"))
                .put(new JSONObject().put("kind", "image").put("x", 0).put("y", 0).put("w", 50).put("h", 20).put("percent", 50))
                .put(new JSONObject().put("kind", "text").put("text", "Şık").put("positioned", true).put("boxWidth", 50).put("left", 80).put("top", 10)));
        // Flows the clean blocks into a width of 200.
        ArrayList<Paper.Piece> flow = paper.flow(q, 200);
        assertEquals(0, flow.get(0).y, 0);
        // Stacked blocks are separated by 8.
        assertEquals(flow.get(0).height + 8, flow.get(1).y, 0);
        // The 50×20 crop at 50 percent becomes 100 wide and 40 tall, twice its size, and is
        // centred at x 50 within 200.
        assertEquals(100, flow.get(1).width, 0);
        assertEquals(50, flow.get(1).x, 0);
        assertEquals(40, flow.get(1).height, 0);
        // The positioned text block does not stack. It lands at x 100, y 20.
        assertEquals(100, flow.get(2).x, 0);
        assertEquals(20, flow.get(2).y, 0);
        // At x 31 the 50-wide crop ends at 81, past the 80-pixel photo, so flow rejects the
        // bounds.
        q.getJSONArray("blocks").getJSONObject(1).put("x", 31);
        assertEquals("Şekil sınırları geçersiz.", assertThrows(IOException.class, () -> paper.flow(q, 200)).getMessage());
    }
}
