import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: wrapping of book, chapter and position, the header verse, and
 * chapter files that once broke the paint.
 */
public class RulesTest {

    @Test
    public void selectionWrapsTheBookAndTheChapter() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.menu(0);
        // below chapter 1 goes to the book's last chapter, which ships no text
        phone.press(Phone.LEFT);
        assertEquals(1, c.book);
        assertEquals(50, c.chapter);
        assertTrue(c.bookText.startsWith("1 In the beginning"));
        // below book 1 goes to 66, whose 22 chapters put chapter 50 back to 1
        phone.press(Phone.UP);
        assertEquals(66, c.book);
        assertEquals(1, c.chapter);
        phone.press(Phone.DOWN);
        assertEquals(1, c.book);
        assertEquals(1, c.chapter);
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertEquals(1, c.chapter);
        assertEquals(0, c.position);
    }

    @Test
    public void thePositionStopsAtAnEndBeforeItWraps() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.pauseAndResume();
        phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(0, c.position);
        assertEquals(1, c.verse);
        phone.press(Phone.LEFT);
        assertEquals(c.maxPosition, c.position);
        assertEquals(c.verseCount, c.verse);
        phone.press(Phone.UP, Phone.RIGHT);
        assertEquals(c.maxPosition, c.position);
        assertEquals(c.verseCount, c.verse);
        phone.press(Phone.RIGHT);
        assertEquals(0, c.position);
        assertEquals(1, c.verse);
    }

    @Test
    public void theHeaderVerseHoldsTheTopLineBothWays() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.pauseAndResume();
        for (int key : new int[] {Phone.DOWN, Phone.UP}) {
            do {
                phone.press(key);
                assertEquals("line " + c.position, Phone.verseAt(c, c.position), c.verse);
            } while (c.position != 0 && c.position != c.maxPosition);
        }
    }

    @Test
    public void aWordLongerThanALineStaysInItsVerse() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        // Exodus 2 (a test file) holds a 36-letter word in its second verse
        phone.menu(0);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(2, c.book);
        assertEquals(2, c.chapter);
        for (int i = 1; i < c.lineCount; i++) {
            assertTrue("line " + i, c.lineOffsets[i] > c.lineOffsets[i - 1]);
        }
        phone.paint();
    }

    @Test
    public void aShortChapterKeepsTheTextOrPaintsOnOneLine() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.hold(Phone.DOWN, 250);
        // Exodus 1 (a test file) holds only "1 Hi"
        phone.menu(0);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, c.book);
        assertTrue(c.bookText.startsWith("1 In the beginning"));
        assertEquals(c.bookText.length(), c.textLength);
        phone.paint();
        // Exodus 3 (a test file) wraps to a single line
        phone.menu(0);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(3, c.chapter);
        assertEquals(0, c.maxPosition);
        phone.paint();
    }
}
