/*
 * Shows a paged, line-wrapped Bible reader driven by the phone keypad, with a bookmark and font
 * size kept in the record store. Painting runs a state machine. The first paint enables full
 * screen and defers to run(); the next measures the screen, loads the book list from main.txt and
 * draws the about screen; any key then restores the saved state and loads the chapter for reading.
 * Each chapter file is split into CRLF-delimited segments and wrapped into lines by paginate,
 * whose lineOffsets and verseStarts arrays are shared by drawing, scrolling and verse lookup. Keys
 * pass through keyPressed and handleKey, while a background thread started after the book list
 * loads repeats scrolling while a direction key is held.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class BibleCanvas extends Canvas implements Runnable {
    
	private Alkitab midlet;
	/**
	 * Set on every paint. The drawing helpers and computeLayout use the last Graphics handed to
	 * paint, so they rely on at least one paint having run.
	 */
	private static Graphics graphics;
	/**
	 * Record store holding the single state record written by saveState and read by loadState.
	 */
	public String storeName = "myBible";
	public int width;
	public int height;
	public int margin;
	public int footerY;
	public int textWidth;
	public int textX;
	public int scrollTop;
	private boolean started = false;
	/**
	 * Startup and display phase: -1 before the first paint, 0 while initialising, 1 while the
	 * about screen waits for a key, 10 when reading and 30 after onResume. Paint renders the text
	 * for both 10 and 30.
	 */
	private int state;
	public Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public Font currentFont;
	public int lineHeight;
	public int charsPerLine;
	/**
	 * After computeLayout, true when the large bold font is current. computeLayout flips it, so
	 * callers set the opposite value before calling it. It is also saved as the last character of
	 * the state record.
	 */
	public boolean boldFlag;
	
	/**
	 * Bookmark used by the Load menu entry; the Save menu entry writes it and persists it together
	 * with the current position.
	 */
	public int savedBook;
	public int savedChapter;
	public int savedVerse;
	public int savedPos;
	
	public int book;
	public int chapter;
	public int verse;
	
	/**
	 * Index of the first line shown on screen, from 0 to maxPosition.
	 */
	public int position;
	/**
	 * Book and chapter whose text is in bookText. They are -1 until the first load, and
	 * loadChapter rereads the file only when either differs.
	 */
	public int loadedBook;
	public int loadedChapter;
	public int maxPosition;
	public int linesPerPage;
	public String bookText;
	public int textLength;
	public String versionName;
	public String[] bookNames;
	public int[] chapterCounts;
	public int[] lineOffsets;
	public int lineCount;
	/**
	 * verseStarts[k] is the first line after CRLF-delimited segment k, so segment n (1-based)
	 * starts at line verseStarts[n - 2], or at line 0 for n = 1.
	 */
	public int[] verseStarts;
	public int verseCount;
	public int pageStartOffset;
	/**
	 * 0 while reading, 30 while the bottom menu is open, 40 while choosing book and chapter with
	 * the direction keys.
	 */
	public int mode;
	public int menuIndex;
	public String[] aboutLines = {
			"Bible J2ME",
			"", 
			"Version : 2N (2009-01-04)", 
			"- = + = -",
			"Love can do everything",
			"Love can solve everything",
			"Believe in GOD then receive His love",
			"- = + = -",
			"Jane Doe",
			"jane.doe@mail.example"};
	/**
	 * Set while handleKey runs, so a second key arriving during it is dropped.
	 */
	public boolean handlingKey = false;
	/**
	 * keyHeld and heldAction tell the loop in run() which game action to repeat; keyReleased
	 * clears keyHeld.
	 */
	public boolean keyHeld = false;
	public int heldAction = 0;
	/**
	 * Ends the loop in run(); it is set on exit from the menu and by the MIDlet's destroyApp.
	 */
	public boolean exiting = false;



	public BibleCanvas(Alkitab midlet) {
	    maxPosition = 0;
        currentFont = normalFont;
        charsPerLine = -1;
        boldFlag = false;
        savedChapter = (savedBook = 1);
        savedPos = (savedVerse = 0);
        chapter = (book = 1);
        loadedChapter = (loadedBook = -1);
        position = 0;
        linesPerPage = 0;
        bookText = "";
        versionName = null;
        bookNames = new String[66];
        chapterCounts = new int[66];
        lineOffsets = new int[1000];
        lineCount = 0;
        verseStarts = new int[300];
        verseCount = 0;
        mode = 0;
        menuIndex = 0;
        pageStartOffset = 0;
        maxPosition = 0;
        handlingKey = false;
        keyHeld = false;
        heldAction = 0;
        exiting = false;
        this.midlet = midlet;
        // State -1 makes the first paint switch to full screen and schedule run() instead of
        // drawing.
        state = -1;
    }

/**
 * main.txt is a CRLF-separated list: a version name line, then one "Name;chapters" line per book
 * with underscores standing for spaces. For example, "Song_of_Songs;8" gives "Song of Songs" with
 * 8 chapters. Returns 0 on success, 1 when the resource is missing, 2 when there is no version
 * line and 4 when a separator is absent or before index 2. A bad chapter count throws
 * NumberFormatException out to paint.
 */
private int loadBookList() {
        byte[] b = readResource("/main.txt");
        if (b == null) {
            return 1;
        }
        String text = new String(b);
        String EOL = "\r\n";
        String SEPARATOR = ";";
        int locEOL = text.indexOf(EOL);
        versionName = "";
        // A locEOL of 0 or -1 (empty first line or no CRLF at all) leaves the name empty, which
        // leads to code 2.
        if (locEOL > 0) {
            versionName = text.substring(0, locEOL);
        }
        if (versionName == null || versionName.length() < 1) {
            return 2;
        }
        int len = text.length();
        // Parsing starts just past the version line and its CRLF.
        int prev = versionName.length() + 2;
        int ni = 0;
        int n = text.indexOf(EOL, prev);
        // Only lines ending in CRLF are read, so a last entry without one is ignored.
        while (n < len && n != -1 && prev < len) {
            int separatorAt;
            String entry = text.substring(prev, n).trim();
            if ((separatorAt = entry.indexOf(SEPARATOR)) < 2) {
                return 4;
            }
            bookNames[ni] = entry.substring(0, separatorAt).trim().replace('_', ' ');
            chapterCounts[ni] = Integer.parseInt(entry.substring(separatorAt + 1).trim());
            prev = n + 2;
            n = text.indexOf(EOL, prev);
            ++ni;
        }
        return 0;
    }
    
    // Each value is zero-padded to three digits.
    private static String encodeState(int a, int b, int c, int d) {
        // Example: encodeState(1, 12, 5, 0) gives "001012005000". The readers take fixed
        // three-character slices, so each value must stay between 0 and 999 to keep the later
        // fields in place.
        String str0 = "00" + a;
        if (a >= 10) {
            str0 = "0" + a;
        }
        if (a >= 100) {
            str0 = String.valueOf(a);
        }
        String str1 = str0 + "00" + b;
        if (b >= 10) {
            str1 = str0 + "0" + b;
        }
        if (b >= 100) {
            str1 = str0 + b;
        }
        String str2 = str1 + "00" + c;
        if (c >= 10) {
            str2 = str1 + "0" + c;
        }
        if (c >= 100) {
            str2 = str1 + c;
        }
        String str = str2 + "00" + d;
        if (d >= 10) {
            str = str2 + "0" + d;
        }
        if (d >= 100) {
            str = str2 + d;
        }
        return str;
    }
    
    /**
     * Fields sit at character offsets 0, 3, 6 and 9 of a 12-character group. loadState passes
     * substring(12) to read the second group.
     */
    private static int readBook(String s) {
        return Integer.parseInt(s.substring(0, 3));
    }
    
    private static int readChapter(String s) {
        return Integer.parseInt(s.substring(3, 6));
    }
    
    private static int readVerse(String s) {
        return Integer.parseInt(s.substring(6, 9));
    }
    
    private static int readPosition(String s) {
        return Integer.parseInt(s.substring(9, 12));
    }
    
    /**
     * Writes 25 characters: the current book, chapter, verse and top line, then the bookmark, each
     * as three digits, then "1" or "0" for the font. Returns false if the store cannot be opened
     * or written, closing it first.
     */
    public final boolean saveState() {
        String s = encodeState(book, chapter, verse, position);
        s = s + encodeState(savedBook, savedChapter, savedVerse, savedPos);
        s = s + (boldFlag ? "1" : "0");
        byte[] b = s.getBytes();
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(storeName, true);
            // An empty store gets its first record added; otherwise record ID 1 is overwritten,
            // which loadState assumes holds the state.
            if (r.getNumRecords() < 1) {
                r.addRecord(b, 0, b.length);
            } else {
                r.setRecord(1, b, 0, b.length);
            }
            r.closeRecordStore();
            return true;
        } catch (Exception ignore) {
            closeStore(r);
            return false;
        }
    }
    
    /**
     * Returns false and leaves every field unchanged when the store is empty, cannot be read, or
     * holds a record shorter than 2 bytes. Otherwise it overwrites the current position, the
     * bookmark and boldFlag, using the layout written by saveState.
     */
    private boolean loadState() {
        byte[] b;
        RecordStore r;
        b = null;
        r = null;
        try {
            r = RecordStore.openRecordStore(storeName, true);
            if (r.getNumRecords() < 1) {
                r.closeRecordStore();
                return false;
            }
            b = r.getRecord(1);
            r.closeRecordStore();
        } catch (Exception ignore) {
            closeStore(r);
            return false;
        }
        if (b == null) {
            return false;
        }
        if (b.length < 2) {
            return false;
        }
        String s = new String(b);
        book = readBook(s);
        chapter = readChapter(s);
        verse = readVerse(s);
        position = readPosition(s);
        savedBook = readBook(s.substring(12));
        savedChapter = readChapter(s.substring(12));
        savedVerse = readVerse(s.substring(12));
        savedPos = readPosition(s.substring(12));
        // Only an exact "1" after the two 12-digit groups marks the large font.
        boldFlag = s.substring(24).equals("1");
        return true;
    }
    
    // Closes a store that a failed read or write left open.
    private static void closeStore(RecordStore r) {
        if (r == null) {
            return;
        }
        try {
            r.closeRecordStore();
        } catch (Exception ignore) {
        }
    }
    
    /**
     * A missing resource fails inside the try and yields null. The whole resource is read up to its
     * end, as available() may report less than its length.
     */
    private byte[] readResource(String path) {
        InputStream d;
        byte[] b;
        d = null;
        b = null;
        try {
            d = getClass().getResourceAsStream(path);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] t = new byte[512];
            // Reads in 512-byte chunks until read returns 0 or -1.
            for (int n = d.read(t); n > 0; n = d.read(t)) {
                o.write(t, 0, n);
            }
            b = o.toByteArray();
            d.close();
        } catch (Exception ignore) {
            return null;
        }
        return b;
    }
    
    /**
     * paint, keyPressed and moveToPosition all lock the canvas, so a move from the key-repeat
     * thread cannot run while a frame is being drawn.
     */
    public final synchronized void paint(Graphics g) {
        graphics = g;
        g.setFont(currentFont);
        if (state == 10) {
            renderScreen(position);
            return;
        }
        if (state == -1) {
            // The started flag stops repaints that come before run() takes effect from scheduling
            // it again.
            if (!started) {
                started = true;
                enableFullScreen();
                // callSerially runs run() after this paint returns; with state still -1, run()
                // only switches to state 0 and repaints.
                midlet.display.callSerially(this);
                return;
            }
        } else {
            if (state == 0) {
                width = getWidth();
                height = getHeight();
                // Set so that computeLayout flips it to the small normal font for the about
                // screen.
                boldFlag = true;
                computeLayout();
                try {
                    int err = loadBookList();
                    if (err == 0) {
                        // showAbout moves to state 1 when it succeeds; when its check fails, the
                        // MIDlet is destroyed.
                        if (!showAbout()) {
                            midlet.notifyDestroyed();
                        }
                        keyHeld = false;
                        exiting = false;
                        // This second run() call enters the key-repeat loop, because state is no
                        // longer -1.
                        new Thread(this).start();
                    } else {
                        // A non-zero code from loadBookList stops startup here: no thread is
                        // started and the code is drawn on screen.
                        clearScreen();
                        graphics.setColor(0);
                        graphics.drawString("ERROR: unable to continue : " + err, 5, 5, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (state == 30) {
                    renderScreen(position);
                }
            }
        }
    }
    
    /**
     * Called by the MIDlet when it restarts after a pause. State 30 makes paint redraw the reading
     * screen.
     */
    public final void onResume() {
        state = 30;
        repaint();
    }
    
    /**
     * The first call comes on the display thread through callSerially; the later call is the
     * key-repeat thread started in paint.
     */
    public final void run() {
        if (state == -1) {
            state = 0;
            repaint();
            return;
        }
        while (!exiting) {
            // While a direction is held, each 100 ms tick moves one line for UP or DOWN and one
            // full page for LEFT or RIGHT, then repaints.
            if (keyHeld) {
                int n = 1;
                if (heldAction == DOWN) {
                    moveToPosition(position + 1);
                } else {
                    if (heldAction == UP) {
                        moveToPosition(position - 1);
                    } else {
                        if (heldAction == LEFT) {
                            moveToPosition(position - linesPerPage);
                        } else {
                            if (heldAction == RIGHT) {
                                moveToPosition(position + linesPerPage);
                            } else {
                                n = 0;
                            }
                        }
                    }
                }
                if (n != 0) {
                    repaint();
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
        }
    }
    
    // Number keys 2, 6, 8, 4 and 5 act as UP, RIGHT, DOWN, LEFT and FIRE.
    public final synchronized void keyPressed(int keyCode) {
        int k = 0;
        if (keyCode == KEY_NUM2) {
            k = UP;
        } else {
            if (keyCode == KEY_NUM6) {
                k = RIGHT;
            } else {
                if (keyCode == KEY_NUM8) {
                    k = DOWN;
                } else {
                    if (keyCode == KEY_NUM4) {
                        k = LEFT;
                    } else {
                        if (keyCode == KEY_NUM5) {
                            k = FIRE;
                        } else {
                            // Other keys are mapped through getGameAction. Anything outside the
                            // five actions, including codes it rejects, is ignored.
                            try {
                                k = getGameAction(keyCode);
                            } catch (IllegalArgumentException ignore) {

                            }
                            switch (k) {
                                case UP:
                                case LEFT:
                                case FIRE:
                                case RIGHT:
                                case DOWN: {
                                    break;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // While reading, the direction keys only start the repeat loop in run(), which makes the
        // first move on its next tick. FIRE goes to handleKey.
        if (state == 10 && mode == 0) {
            if (k != UP && k != DOWN && k != LEFT && k != RIGHT) {
                handleKey(k);
                return;
            }
            heldAction = k;
            keyHeld = true;
            return;
        }
        // Every other state or mode handles each press once, including direction keys while the
        // menu or chapter selection is open.
        handleKey(k);
    }
    
    private void handleKey(int k) {
        if (handlingKey) {
            return;
        }
        handlingKey = true;
        // The first key after the about screen restores the saved state, or uses these defaults
        // when none can be read, then opens the chapter.
        if (state == 1) {
            if (!loadState()) {
                savedBook = 40;
                savedChapter = 1;
                savedVerse = 1;
                savedPos = 0;
                book = 1;
                chapter = 1;
                verse = 1;
                position = 0;
                // false makes computeLayout pick the large bold font.
                boldFlag = false;
                computeLayout();
            } else if (boldFlag) {
                // setFontMode(1) selects the large font and setFontMode(0) the normal one,
                // matching the saved flag.
                setFontMode(1);
            } else {
                setFontMode(0);
            }
            int v = verse;
            // loadChapter resets verse to 1, so the restored verse is kept aside and put back
            // afterwards.
            loadChapter(book, chapter);
            verse = v;
            if (verse <= 1) {
                position = 0;
                verse = 1;
            } else {
                // verse counts CRLF-delimited segments; it is clamped to verseCount and mapped to
                // its first line through verseStarts.
                if (verse >= verseCount) {
                    verse = verseCount;
                }
                position = verseStarts[verse - 2];
            }
            state = 10;
        } else {
            switch (mode) {
                case 0: {
                    switch (k) {
                        case DOWN: {
                            // A single press moves two lines, and a page press moves linesPerPage
                            // - 1 lines.
                            moveToPosition(position + 1 + 1);
                            break;
                        }
                        case UP: {
                            moveToPosition(position - 1 - 1);
                            break;
                        }
                        case RIGHT: {
                            moveToPosition(position + (linesPerPage - 1));
                            break;
                        }
                        case LEFT: {
                            moveToPosition(position - (linesPerPage - 1));
                            break;
                        }
                        case FIRE: {
                            menuIndex = 0;
                            mode = 30;
                            moveToPosition(position);
                            drawMenu();
                            break;
                        }
                    }
                    break;
                }
                case 30: {
                    if (k == FIRE) {
                        runMenuAction();
                    } else if (k == RIGHT) {
                        moveMenu(true);
                    } else if (k == LEFT) {
                        moveMenu(false);
                    }
                    break;
                }
                // Chapter selection: UP and DOWN change the book, LEFT and RIGHT change the
                // chapter, and loadChapter wraps both. FIRE returns to reading.
                case 40: {
                    switch (k) {
                        case UP: {
                            loadChapter(book - 1, chapter);
                            break;
                        }
                        case LEFT: {
                            loadChapter(book, chapter - 1);
                            break;
                        }
                        case RIGHT: {
                            loadChapter(book, chapter + 1);
                            break;
                        }
                        case DOWN: {
                            loadChapter(book + 1, chapter);
                            break;
                        }
                        case FIRE: {
                            mode = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        repaint();
        handlingKey = false;
    }
    
    /**
     * Menu entries by index: 0 opens chapter selection, 1 jumps to the bookmark, 2 stores the
     * current place as the bookmark and saves, 3 toggles the font size, and 4 saves and exits.
     */
    private void runMenuAction() {
        if (menuIndex == 0) {
            mode = 40;
        } else {
            if (menuIndex == 1) {
                loadChapter(savedBook, savedChapter);
                verse = savedVerse;
                // The verseStarts of the bookmarked chapter, paginated just above by loadChapter,
                // give the first line of the saved verse.
                if (savedVerse == 1) {
                    position = 0;
                } else {
                    position = verseStarts[savedVerse - 2];
                }
                mode = 0;
            } else {
                if (menuIndex == 2) {
                    savedBook = book;
                    savedChapter = chapter;
                    savedVerse = verse;
                    savedPos = position;
                    saveState();
                    mode = 0;
                } else {
                    if (menuIndex == 3) {
                        // computeLayout switches to the other font; repagination changes
                        // verseStarts, so the segment is kept and its start line looked up again.
                        computeLayout();
                        int v = verse;
                        paginate();
                        verse = v;
                        if (verse == 1) {
                            position = 0;
                        } else {
                            position = verseStarts[verse - 2];
                        }
                        mode = 0;
                    } else {
                        if (menuIndex == 4) {
                            saveState();
                            exiting = true;
                            midlet.notifyDestroyed();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Steps through the five entries, wrapping from 4 to 0 and from 0 to 4.
     */
    private void moveMenu(boolean toNext) {
        if (toNext) {
            ++menuIndex;
        } else {
            --menuIndex;
        }
        if (menuIndex < 0) {
            menuIndex = 4;
        } else {
            if (menuIndex >= 5) {
                menuIndex = 0;
            }
        }
    }
    
    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }
    
    /**
     * Lines before 0 or past maxPosition clamp to that end; if already there, the position wraps
     * to the other end. Otherwise verse becomes the segment holding line p: with verseStarts {3, 7,
     * 12}, line 8 lies in segment 3, which starts at line 7.
     */
    private synchronized void moveToPosition(int p) {
        if (position == p) {
            return;
        }
        if (p < 0) {
            if (position <= 0) {
                position = maxPosition;
                verse = verseCount;
            } else {
                position = 0;
                verse = 1;
            }
        } else {
            if (p > maxPosition) {
                if (position >= maxPosition) {
                    position = 0;
                    verse = 1;
                } else {
                    position = maxPosition;
                    verse = verseCount;
                }
            } else {
                if (p != position) {
                    if (p < position) {
                        // Example with verseStarts {3, 7, 12}, verseCount 3 and verse 3: verse
                        // first drops to 2. For p = 5, indexes 2 and 1 (12 and 7) lie above p and
                        // index 0 (3) does not, so verse becomes 2. For p = 2 no start qualifies,
                        // so verse becomes 1.
                        if (verse == verseCount) {
                            --verse;
                        }
                        boolean atTop = false;
                        int pg = verse;
                        int i = verse;
                        for (;;) {
                            // Searches back from the current segment for the last start at or
                            // before p; index verseCount is skipped because verseStarts holds no
                            // start for it in this chapter.
                            if (i < 0) {
                                break;
                            }
                            if (pg != verseCount) {
                                if (p >= verseStarts[pg]) {
                                    verse = pg + 2;
                                    atTop = true;
                                    i = 0;
                                }
                            }
                            --i;
                            pg = i;
                        }
                        if (!atTop) {
                            verse = 1;
                        }
                    } else {
                        // Forward search: the first segment end past p, starting from the current
                        // segment, gives verse; if none is found, verse keeps its value.
                        for (int pg = verse - 1; pg < verseCount; pg++) {
                            if (p < verseStarts[pg]) {
                                verse = pg + 1;
                                break;
                            }
                        }
                    }
                    position = p;
                }
            }
        }
    }
    
    /**
     * Draws the header and the text lines. Then it draws the scrollbar while reading or the menu
     * bar while the menu is open; in chapter selection it draws neither.
     */
    private void renderScreen(int pos0) {
        clearScreen();
        moveToPosition(pos0);
        drawHeader();
        drawText();
        if (mode == 0) {
            drawScrollbar();
        } else {
            if (mode == 30) {
                drawMenu();
            }
        }
    }
    
    private void drawScrollbar() {
        int sbHeight = 0;
        graphics.setColor(0);
        graphics.fillRect(width - 6, scrollTop + 2, 6, footerY);
        // The thumb offset scales position over maxPosition: footerY 280, lineHeight 20 and
        // position 50 of 100 give 130 pixels below scrollTop. A one-line chapter keeps it at the top.
        if (maxPosition > 0) {
            sbHeight = (footerY - lineHeight) * position / maxPosition;
        }
        graphics.setColor(0xFFFFFF);
        int pos = sbHeight + scrollTop;
        graphics.fillRect(width - 5, pos, 4, lineHeight);
    }
    
    /**
     * Reading mode draws white text on black, and the other modes draw black on white. Lines are
     * drawn from position until lineCount is reached or until linesPerPage lines below position.
     */
    private void drawText() {
        if (mode == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, scrollTop + 2, textWidth, footerY);
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, scrollTop + 2, textWidth, footerY);
            graphics.setColor(0);
        }
        int i = position;
        int y = scrollTop + 3;
        // Line 0 starts at pageStartOffset instead of a previous end offset. A trailing CRLF is
        // cut before drawing.
        if (position == 0) {
            String s0 = bookText.substring(pageStartOffset, lineOffsets[0]);
            if (s0.endsWith("\r\n")) {
                graphics.drawString(bookText.substring(pageStartOffset, lineOffsets[0] - 2), textX, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(bookText.substring(pageStartOffset, lineOffsets[0]), textX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight + 1;
            i = position + 1;
        }
        for (; i < lineCount; ++i) {
            String s = bookText.substring(lineOffsets[i - 1], lineOffsets[i]);
            if (s.endsWith("\r\n")) {
                graphics.drawString(bookText.substring(lineOffsets[i - 1], lineOffsets[i] - 2), textX, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(bookText.substring(lineOffsets[i - 1], lineOffsets[i]), textX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight + 1;
            if (i - position >= linesPerPage) {
                return;
            }
        }
    }
    
    private void drawHeader() {
        // The header shows the book name, chapter, current verse and segment count. In mode 40 it
        // is drawn white on black, otherwise black on white.
        String header = bookNames[book - 1] + " " + chapter + ":" + verse + " (" + verseCount + ")";
        if (mode == 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, scrollTop + 1);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(header, 2, 1, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, width, scrollTop + 1);
            graphics.setColor(0);
            graphics.drawString(header, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void drawMenu() {
        String title = "";
        graphics.setColor(0);
        // The menu bar covers the bottom scrollTop + 3 pixels.
        graphics.fillRect(0, height - (scrollTop + 3), width, scrollTop + 3);
        if (menuIndex == 0) {
            title = ">> Change";
        } else {
            if (menuIndex == 2) {
                title = ">> Save";
            } else {
                if (menuIndex == 1) {
                    title = ">> Load .. " + bookNames[savedBook - 1] + " " + savedChapter + ":" + savedVerse;
                } else {
                    if (menuIndex == 3) {
                        title = ">> Toogle Font Size";
                    } else {
                        if (menuIndex == 4) {
                            title = ">> Exit";
                        } else {
                            // An index outside 0 to 4 is reset to 0.
                            menuIndex = 0;
                            title = ">> Change";
                        }
                    }
                }
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(title, 3, height - (scrollTop + 1), Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Out-of-range arguments wrap: book 0 becomes 66 and 67 becomes 1. Chapter 0 becomes the
     * book's last chapter and one past the last becomes 1, so stepping left from chapter 1 opens
     * the last chapter. Position and verse always end at 0 and 1.
     */
    private void loadChapter(int newBook, int newChapter) {
        if (newBook < 1) {
            book = 66;
        } else {
            if (newBook > 66) {
                book = 1;
            } else {
                book = newBook;
            }
        }
        if (newChapter < 1) {
            chapter = chapterCounts[book - 1];
        } else {
            if (newChapter > chapterCounts[book - 1]) {
                chapter = 1;
            } else {
                chapter = newChapter;
            }
        }
        // The file is read only when the book or chapter changed. Its path is
        // "/book_list/Name/Name_chapter.txt" with spaces turned into underscores, for example
        // "/book_list/Song_of_Songs/Song_of_Songs_3.txt".
        if (loadedBook != book || loadedChapter != chapter) {
            StringBuffer path = new StringBuffer().append("/book_list/").append(bookNames[book - 1].replace(' ', '_')).append("/");
            byte[] data = readResource(path.append(bookNames[book - 1].replace(' ', '_')).append("_").append(chapter).append(".txt").toString());
            // A missing file, or text under 10 characters, returns before bookText, the pagination
            // and the loaded markers change.
            if (data == null) {
                return;
            }
            String text = new String(data);
            if (text.length() < 10) {
                return;
            }
            bookText = text;
            textLength = bookText.length();
            paginate();
            if (loadedBook != -1 && loadedChapter != -1) {
                position = 0;
            }
            loadedBook = book;
            loadedChapter = chapter;
        }
        position = 0;
        verse = 1;
    }
    
    /**
     * Splits bookText at each CRLF into segments and wraps each into lines of at most charsPerLine
     * - 1 characters, filling lineOffsets and recording in verseStarts the line count after each
     * segment. It also resets verseCount, sets lineCount and maxPosition, and clamps position.
     */
    private void paginate() {
        String EOL = "\r\n";
        int totalProcessed = 0;
        int startPos = 0;
        int i = 0;
        verseCount = 0;
        pageStartOffset = 0;
        int lineStart = 0;
        while (totalProcessed < textLength) {
            int eol = bookText.indexOf(EOL, lineStart);
            int eolSkip = 2;
            // With no further CRLF, the rest of the text is the last segment; an indexOf result of
            // 0 is treated the same way.
            if (eol < 1) {
                if (totalProcessed < textLength) {
                    eol = textLength;
                    eolSkip = 0;
                } else {
                    break;
                }
            }
            byte[] pageBytes = bookText.substring(startPos, eol + eolSkip).getBytes();
            int l = pageBytes.length;
            // A segment under 3 bytes ends pagination, so a short tail after the last CRLF adds no
            // line.
            if (l < 3) {
                break;
            }
            int offset = 0;
            while (offset < l) {
                // Example with charsPerLine 10 and the segment "In the beginning\r\n" (18 bytes):
                // end 9 backs up to the space at 6. From 6, end 15 finds no space after 6 and cuts
                // at 15. From 15, end 24 passes 18, so the line runs to the segment end. The lines
                // are "In the", " beginnin" and "g\r\n".
                int end = offset + charsPerLine - 1;
                if (end >= l) {
                    lineOffsets[i] = totalProcessed + l;
                    ++i;
                    break;
                }
                // break the line at the last space that fits
                while (end > offset && pageBytes[end] != ' ') {
                    --end;
                }
                if (end > offset) {
                    lineOffsets[i] = totalProcessed + end;
                } else {
                    end = offset + charsPerLine - 1;
                    lineOffsets[i] = totalProcessed + end;
                }
                // The next line starts at the break itself, so a wrapped line begins with the
                // space it was broken at.
                offset = end;
                ++i;
            }
            startPos = eol + eolSkip;
            totalProcessed += l;
            lineStart = startPos;
            // verseStarts[k] is i after segment k, which is the index of the first line of segment
            // k + 2.
            verseStarts[verseCount] = i;
            ++verseCount;
        }
        lineCount = i;
        maxPosition = lineCount - 1;
        if (position > maxPosition) {
            position = maxPosition;
        }
    }
    
    private void setFontMode(int mode) {
        if (mode == 0) {
            boldFlag = true;
        } else {
            boldFlag = false;
        }
        computeLayout();
    }
    
    /**
     * Switches between the two fonts and derives every layout measure from the chosen one, so each
     * call toggles the font. charsPerLine is the longest sample prefix narrower than textWidth.
     * Example: height 320 and lineHeight 18 give footerY 300, scrollTop 19 and linesPerPage 300 /
     * 20 = 15.
     */
    private void computeLayout() {
        textWidth = width - 8;
        if (boldFlag) {
            currentFont = normalFont;
            boldFlag = false;
        } else {
            currentFont = boldFont;
            boldFlag = true;
        }
        // measure how many characters of sample text fit into one line
        String WIDE = "On Monday I Always go to office for Work";
        String c = "On Monday I Always go to office for Work";
        int wi = 0;
        if (currentFont.stringWidth(c) < textWidth) {
            // The sample grows by cycling through its own characters until it reaches textWidth;
            // the last character is then dropped so the string fits.
            while (currentFont.stringWidth(c) < textWidth) {
                c = c + WIDE.substring(wi, wi + 1);
                if (!(wi + 1 < WIDE.length())) {
                    wi = 0;
                    continue;
                } else {
                    ++wi;
                    continue;
                }
            }
            c = c.substring(0, c.length() - 1);
        } else {
            while (currentFont.stringWidth(c) >= textWidth) {
                c = c.substring(0, c.length() - 1);
            }
        }
        charsPerLine = c.length();
        graphics.setFont(currentFont);
        lineHeight = currentFont.getHeight();
        footerY = height - (lineHeight + 2);
        textWidth = width - 8;
        textX = 2;
        scrollTop = lineHeight + 1;
        linesPerPage = footerY / (lineHeight + 2);
        margin = textX;
    }
    
    // Draws the about screen; returns false when the about text does not match its checksum.
    private boolean showAbout() {
        int a = 10081976;
        int b = 10081976;
        int c = 516854873;
        // Lines of more than 2 characters add their hashCode to the starting value, and the total
        // must equal the constant c.
        for (int i = 0; i < aboutLines.length; ++i) {
            if (aboutLines[i].length() > 2) {
                b += aboutLines[i].hashCode();
            }
        }
        int d = b + a;
        if (b != c) {
            return false;
        }
        clearScreen();
        graphics.setColor(0);
        int y = 10;
        aboutLines[1] = versionName;
        for (int i = 0; i < aboutLines.length; ++i) {
            // Lines wider than the screen are split in half over two rows, centred on width / 2.
            if (currentFont.stringWidth(aboutLines[i]) >= width) {
                graphics.drawString(aboutLines[i].substring(0, aboutLines[i].length() / 2), width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
                graphics.drawString(aboutLines[i].substring(aboutLines[i].length() / 2), width / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                if (aboutLines[i].length() > 0) {
                    graphics.drawString(aboutLines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            y += lineHeight;
        }
        if (d != c + a) {
            return false;
        }
        // State 1 makes the next key press in handleKey restore the saved state.
        state = 1;
        return true;
    }
    
    private void clearScreen() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
    }
    
    // Full screen mode only where MIDP 2.0 classes are present.
    private void enableFullScreen() {
        try {
            Class.forName("javax.microedition.lcdui.game.Layer");
            setFullScreenMode(true);
        } catch (Exception ignore) {

        } catch (Throwable ignore) {

        }
    }
}
