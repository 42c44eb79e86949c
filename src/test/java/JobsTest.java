/*
 * Tests that each job of the Bible-reading MIDlet works, by starting it in the emulator through
 * Phone, driving it with key presses, held keys and menu choices, and then checking BibleCanvas
 * fields, pixels of the painted screen, or the "myBible" record store. Most tests start from
 * Phone.reading(), which has an empty memory store and has already had its first key. The two
 * file-store tests start a second MIDlet that keeps the store, so they can check what the first
 * one saved. The error test builds its own JAR, so it can vary main.txt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each job of the MIDlet, in the order of the job list.
 */
public class JobsTest {

    /**
     * Gives each test a fresh directory that is removed after the test; assertError writes its
     * JARs here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsTheAboutScreenFullScreen() throws Exception {
        BibleCanvas c = new Phone("memory", false).aboutScreen();
        // the size is read after the canvas turned full screen
        assertEquals(176, c.width);
        assertEquals(220, c.height);
        assertEquals("KJV", c.versionName);
        // Index 21 holds the 22nd book and index 65 the 66th, so these arrays count from 0, while
        // c.book counts from 1.
        assertEquals("Song of Solomon", c.bookNames[21]);
        assertEquals(22, c.chapterCounts[65]);
    }

    @Test
    public void aMissingOrMalformedBookListShowsItsError() throws Exception {
        // With no main.txt the code is 1, with an empty first line it is 2, and with a book line
        // that lacks ";count" it is 4.
        assertError(null, 1);
        assertError("\r\nGenesis;50\r\n", 2);
        assertError("KJV\r\nGenesis;50\r\nExodus\r\n", 4);
    }

    /** Starts the MIDlet from a JAR that holds the given main.txt, or none, and reads its screen. */
    private void assertError(String mainTxt, int code) throws Exception {
        // Finds the directory of the compiled classes, so the JAR carries the freshly built
        // Alkitab and BibleCanvas class files; this needs the classes to be plain files rather
        // than entries in a JAR.
        File classes = new File(BibleCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Headless reads MIDlet-1 to find the MIDlet's name and class; the icon field is left
        // empty.
        manifest.getMainAttributes().putValue("MIDlet-1", "Alkitab,,Alkitab");
        // Putting the code in the name keeps the three JARs of one test apart.
        File jar = tmp.newFile("error" + code + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (String name : new String[] {"Alkitab.class", "BibleCanvas.class"}) {
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(new File(classes, name).toPath()));
            }
            // A null mainTxt leaves the entry out entirely, which gives error code 1.
            if (mainTxt != null) {
                out.putNextEntry(new JarEntry("main.txt"));
                out.write(mainTxt.getBytes("US-ASCII"));
            }
        }
        // Leaves out "--appclassloader system", so the classes load from the JAR; this constructor
        // also does not delete the record store.
        Phone phone = new Phone(new String[] {"--rms", "memory", jar.getPath()});
        // the first paint may be the one that turns full screen
        phone.paint();
        phone.paint();
        // Expects the small plain proportional font at 5,5, white on black, over rows 0 to 220,
        // which is the whole full-screen height.
        phone.assertShows("ERROR: unable to continue : " + code, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 5, 5, 0, 220, 0xFFFFFF, 0);
    }

    @Test
    public void firstKeyWithNothingStoredOpensGenesisInBold() throws Exception {
        BibleCanvas c = Phone.reading().canvas();
        assertEquals(1, c.book);
        assertEquals(1, c.chapter);
        assertEquals(1, c.verse);
        assertEquals(0, c.position);
        assertEquals(31, c.verseCount);
        // With nothing stored, reading opens Genesis 1 (31 verses), while the bookmark defaults to
        // Matthew 1:1, book 40.
        assertEquals(40, c.savedBook);
        assertEquals(1, c.savedChapter);
        assertEquals(1, c.savedVerse);
        assertTrue(c.boldFlag);
        assertSame(c.boldFont, c.currentFont);
        assertEquals(0, c.mode);
    }

    @Test
    public void heldKeysScrollAndTheHeaderFollowsTheTopLine() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        // Uses the game-action key code here and the number keys below, so both kinds of key are
        // shown to scroll.
        phone.hold(c.getKeyCode(Canvas.DOWN), 450);
        int down = c.position;
        assertTrue(down > 0);
        assertEquals(Phone.verseAt(c, down), c.verse);
        phone.hold(Phone.RIGHT, 350);
        int right = c.position;
        // Right moves by pages, so 350 ms of holding carries the position at least two pages
        // further.
        assertTrue(right >= down + 2 * c.linesPerPage);
        assertEquals(Phone.verseAt(c, right), c.verse);
        phone.hold(c.getKeyCode(Canvas.UP), 250);
        // Up steps back by lines, so a short hold stays within one page of where it started.
        assertTrue(c.position < right && c.position > right - c.linesPerPage);
        assertEquals(Phone.verseAt(c, c.position), c.verse);
        int up = c.position;
        phone.hold(Phone.LEFT, 150);
        assertTrue(c.position <= up - c.linesPerPage);
        assertEquals(Phone.verseAt(c, c.position), c.verse);
        phone.paint();
        phone.assertHeader("Genesis 1:" + c.verse + " (31)", false);
        // white text on black: most of the text area stays dark
        int dark = 0;
        // The strip runs from just below the header to the footer and across the text width; a
        // pixel counts as dark when its low (blue) byte is under 0x80, and over 3/4 must be dark,
        // so 1000 pixels need more than 750.
        int[] text = phone.pixels(0, c.scrollTop + 3, c.textWidth, c.footerY - c.scrollTop - 3);
        for (int rgb : text) {
            dark += (rgb & 0xFF) < 0x80 ? 1 : 0;
        }
        assertTrue(dark > text.length * 3 / 4);
    }

    @Test
    public void fireOpensTheMenuAndLeftRightStepThroughItWrapping() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.press(Phone.FIRE);
        // Mode 30 is the menu; the last entry repeats the first, because five steps right wrap
        // from Exit back to Change.
        assertEquals(30, c.mode);
        String[] entries = {">> Change", ">> Load .. Matthew 1:1", ">> Save", ">> Toogle Font Size", ">> Exit",
                ">> Change"};
        for (int i = 0; i < entries.length; i++) {
            if (i > 0) {
                phone.press(Phone.RIGHT);
            }
            phone.paint();
            // The bar covers the bottom scrollTop + 3 rows, and the text sits two rows below the
            // bar's top, white on black.
            int bar = c.height - (c.scrollTop + 3);
            phone.assertShows(entries[i], c.currentFont, 3, c.height - (c.scrollTop + 1), bar, c.height, 0, 0xFFFFFF);
        }
        // After the wrap the index is 0, so left wraps the other way to Exit (4), and the menu
        // stays open.
        phone.press(Phone.LEFT);
        assertEquals(4, c.menuIndex);
        phone.press(Phone.LEFT);
        assertEquals(3, c.menuIndex);
        assertEquals(30, c.mode);
    }

    @Test
    public void changeLoadsAChapterFromItsTopAndKeepsTheTextWithoutAFile() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        // Scrolls first so the position is not 0, which shows that changing the chapter resets it
        // to the top.
        phone.hold(Phone.DOWN, 250);
        phone.menu(0);
        assertEquals(40, c.mode);
        phone.press(Phone.RIGHT);
        assertEquals(2, c.chapter);
        assertEquals(25, c.verseCount);
        assertEquals(0, c.position);
        assertEquals(1, c.verse);
        assertTrue(c.bookText.startsWith("1 Thus the heavens and the earth were finished"));
        phone.paint();
        // While selecting (mode 40) the header is drawn light on dark.
        phone.assertHeader("Genesis 2:1 (25)", true);
        // Genesis 3 ships no text
        phone.press(Phone.RIGHT);
        assertEquals(3, c.chapter);
        // The chapter number moves on, but the text of Genesis 2 stays.
        assertTrue(c.bookText.startsWith("1 Thus the heavens"));
        phone.press(Phone.FIRE);
        assertEquals(0, c.mode);
    }

    @Test
    public void loadGoesToTheBookmark() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        // Load with no saved bookmark goes to Matthew 1:1 and goes back to reading.
        phone.menu(1);
        assertEquals(0, c.mode);
        assertEquals(40, c.book);
        assertEquals(1, c.chapter);
        assertEquals(1, c.verse);
        assertEquals(0, c.position);
        assertTrue(c.bookText.startsWith("1 The book of the generation of Jesus Christ"));
        phone.paint();
        phone.assertHeader("Matthew 1:1 (25)", false);
    }

    @Test
    public void saveSetsTheBookmarkAndWritesTheRecord() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.hold(Phone.DOWN, 650);
        int verse = c.verse;
        int position = c.position;
        assertTrue(verse > 1);
        phone.menu(2);
        assertEquals(1, c.savedBook);
        assertEquals(1, c.savedChapter);
        assertEquals(verse, c.savedVerse);
        String place = String.format("001001%03d%03d", verse, position);
        assertEquals(place + place + "1", record());
        // going back to the bookmark from another chapter finds the verse's first line
        phone.menu(0);
        // Goes to Genesis 2 and leaves selecting, so that Load has to change chapter.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.menu(1);
        assertEquals(1, c.chapter);
        assertEquals(verse, c.verse);
        // verseStarts[k] is the first line of verse k + 2 (see Phone.verseAt), so Load goes to the
        // top of the saved verse, not to the saved position; verse 3 gives verseStarts[1].
        assertEquals(c.verseStarts[verse - 2], c.position);
    }

    private static String record() throws Exception {
        // Passing false opens the store without creating it, so a missing store throws instead of
        // giving an empty record.
        RecordStore store = RecordStore.openRecordStore("myBible", false);
        String record = new String(store.getRecord(1), "US-ASCII");
        store.closeRecordStore();
        return record;
    }

    @Test
    public void toggleFontRewrapsAndKeepsTheVerse() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.hold(Phone.DOWN, 650);
        int verse = c.verse;
        int boldLines = c.lineCount;
        assertTrue(verse > 1);
        phone.menu(3);
        assertFalse(c.boldFlag);
        assertSame(c.normalFont, c.currentFont);
        // The normal font fits more on a line, so the chapter wraps into fewer lines.
        assertTrue(c.lineCount < boldLines);
        assertEquals(verse, c.verse);
        assertEquals(c.verseStarts[verse - 2], c.position);
        // Painting between the toggles checks that a paint works after the rewrap.
        phone.paint();
        phone.menu(3);
        assertTrue(c.boldFlag);
        assertEquals(boldLines, c.lineCount);
        assertEquals(c.verseStarts[verse - 2], c.position);
    }

    /** Starts the MIDlet on a file record store, which outlives it, and presses the first key. */
    private static Phone startOnFileStore(boolean keepStore) throws Exception {
        // keepStore false deletes "myBible" before this start; true keeps what an earlier start
        // saved.
        Phone phone = new Phone("file", keepStore);
        phone.aboutScreen();
        phone.press(Phone.FIRE);
        return phone;
    }

    @Test
    public void exitSavesAndTheNextStartComesBack() throws Exception {
        Phone phone = startOnFileStore(false);
        BibleCanvas c = phone.canvas();
        // bookmark Genesis 1:1, the normal font, then Genesis 2 a few lines down
        phone.menu(2);
        phone.menu(3);
        phone.menu(0);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.hold(Phone.DOWN, 450);
        int verse = c.verse;
        assertTrue(verse > 1);
        // Opens the menu and steps left from Change, wrapping to Exit.
        phone.press(Phone.FIRE, Phone.LEFT);
        // Exit ends the MIDlet, so no release follows
        phone.onPhone(() -> c.keyPressed(Phone.FIRE));
        assertTrue(c.exiting);

        // The next start comes back to Genesis 2 at the first line of the verse, in the normal
        // font, while the bookmark stays at Genesis 1:1.
        BibleCanvas next = startOnFileStore(true).canvas();
        assertEquals(1, next.book);
        assertEquals(2, next.chapter);
        assertEquals(verse, next.verse);
        assertEquals(next.verseStarts[verse - 2], next.position);
        assertFalse(next.boldFlag);
        assertSame(next.normalFont, next.currentFont);
        assertEquals(1, next.savedBook);
        assertEquals(1, next.savedChapter);
        assertEquals(1, next.savedVerse);
    }

    @Test
    public void afterPauseAndResumeSinglePressesMove() throws Exception {
        Phone phone = Phone.reading();
        BibleCanvas c = phone.canvas();
        phone.hold(Phone.DOWN, 450);
        int position = c.position;
        int verse = c.verse;
        // After resuming, single presses are checked; if linesPerPage were 10 and position 20, the
        // presses would give 22, 31, 29, 20.
        phone.pauseAndResume();
        phone.paint();
        assertEquals(position, c.position);
        phone.assertHeader("Genesis 1:" + verse + " (31)", false);
        phone.press(Phone.DOWN);
        assertEquals(position + 2, c.position);
        phone.press(Phone.RIGHT);
        assertEquals(position + 2 + c.linesPerPage - 1, c.position);
        phone.press(Phone.UP);
        assertEquals(position + c.linesPerPage - 1, c.position);
        phone.press(Phone.LEFT);
        assertEquals(position, c.position);
        assertEquals(verse, c.verse);
    }

    @Test
    public void destroyAppSavesSoTheNextStartComesBack() throws Exception {
        Phone phone = startOnFileStore(false);
        phone.menu(0);
        phone.press(Phone.RIGHT, Phone.FIRE);
        // Calls destroyApp directly, not on the event thread; its save is what the next start
        // reads.
        phone.access().destroyApp(true);

        BibleCanvas next = startOnFileStore(true).canvas();
        assertEquals(1, next.book);
        assertEquals(2, next.chapter);
        assertTrue(next.bookText.startsWith("1 Thus the heavens"));
    }
}
