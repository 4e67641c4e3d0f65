import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** BookCanvas's cursor, scroll and chapter moves on a small book of known rows. */
public class BookCanvasTest {
    static final int HEADING = 3, SOURCE = 0, TARGET = 1, PLAIN = 2, GOES_ON = 4;

    /** Lines of a book, each a list of row statuses; rows of two glyphs, items 10 pixels high. */
    static final int[][] LINES = {
        {HEADING},
        {SOURCE, PLAIN, SOURCE},
        {HEADING},
        {TARGET, PLAIN, GOES_ON},
        {TARGET, PLAIN, TARGET},
        {HEADING},
        {TARGET}, {TARGET}, {TARGET}, {TARGET},
    };
    static final int[] CHAPTERS = {0, 2, 5};

    BookCanvas canvas;

    static BookFile book() {
        return book(CHAPTERS);
    }

    /** The book of LINES, items 10 pixels high, with these chapters. */
    static BookFile book(int[] chapters) {
        int[] heights = new int[LINES.length];
        java.util.Arrays.fill(heights, 10);
        return book(LINES, heights, chapters);
    }

    static BookFile book(int[][] lines, int[] heights, int[] chapters) {
        DictionaryServer.Out text = new DictionaryServer.Out();
        int[] starts = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            starts[i] = text.size();
            for (int status : lines[i]) text.b(0xFF).b(status).b(0).b(0).b(0).b(0).b(0);
        }
        DictionaryServer.Out o = new DictionaryServer.Out().b(0).i(1).s('x').s(0).b(4).b(8).b(2).i(4).i(4).i(-1);
        o.i(java.util.Arrays.stream(heights).sum()).s(lines.length);
        for (int height : heights) o.b(height);
        for (int[] line : lines) o.b(2);
        for (int start : starts) o.i(start);
        for (int[] line : lines) o.b(line.length);
        o.b(chapters.length);
        for (int chapter : chapters) o.s(chapter);
        o.i(text.size()).bytes(text.toByteArray());
        BookFile book = new BookFile();
        book.type = 6;
        book.data = o.toByteArray();
        return book;
    }

    @Before
    public void open() throws Exception {
        open(book());
    }

    void open(BookFile book) throws Exception {
        Phone.boot();
        PreferencesData options = new PreferencesData();
        options.cursorVisible = true;
        LocaleInfo screen = new LocaleInfo();
        screen.width = 60;
        screen.height = 40;
        canvas = new BookCanvas(null);
        canvas.openBook(book, options, screen, new Command("Back", Command.BACK, 1), new Command("Translate", Command.SCREEN, 1));
        canvas.paint(Image.createImage(60, 40).getGraphics());
    }

    void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    void assertCursor(int item, int row) {
        assertEquals("item", item, canvas.state.cursorItem);
        assertEquals("row", row, canvas.state.cursorRow);
    }

    @Test
    public void cursorStopsOnWordsOnlyAndTakesSplitWordsWhole() {
        // The cursor leaves the heading it starts on for the first word.
        assertCursor(1, 0);
        press(Canvas.RIGHT);
        assertCursor(1, 2);
        press(Canvas.RIGHT);
        assertCursor(3, 0);
        press(Canvas.RIGHT);
        assertCursor(3, 2);
        // The next item's first row goes on from the split word, so it is passed over.
        press(Canvas.RIGHT);
        assertCursor(4, 2);
        press(Canvas.LEFT);
        assertCursor(3, 2);
        press(Canvas.LEFT);
        assertCursor(3, 0);
        press(Canvas.LEFT);
        assertCursor(1, 2);
    }

    @Test
    public void upAndDownMoveTheCursorByLineAndScroll() {
        press(Canvas.DOWN);
        assertCursor(3, 0);
        // The first row of item 4 goes on from the split word: the line's first stop is after it.
        press(Canvas.DOWN);
        assertCursor(4, 2);
        press(Canvas.DOWN);
        assertCursor(6, 0);
        assertEquals(4, canvas.state.top);
        press(Canvas.UP);
        assertCursor(4, 2);
        press(Canvas.UP);
        assertCursor(3, 0);
        // Scrolling up a page puts the old top at the bottom of the screen.
        assertEquals(2, canvas.state.top);
    }

    @Test
    public void keysScrollAndJumpBetweenChapters() {
        canvas.keyPressed('9');
        assertEquals(2, canvas.state.top);
        canvas.keyPressed('3');
        assertEquals(0, canvas.state.top);
        canvas.keyPressed('7');
        assertEquals(2, canvas.state.top);
        assertCursor(2, 0);
        canvas.keyPressed('7');
        assertEquals(5, canvas.state.top);
        canvas.keyPressed('7');
        assertEquals(0, canvas.state.top);
        canvas.keyPressed('1');
        assertEquals(5, canvas.state.top);
        canvas.keyPressed('1');
        assertEquals(2, canvas.state.top);
    }

    @Test
    public void chapterKeysKeepTheTopInABookWithoutChapters() throws Exception {
        open(book(new int[0]));
        canvas.keyPressed('1');
        assertEquals(0, canvas.state.top);
        canvas.keyPressed('7');
        assertEquals(0, canvas.state.top);
    }

    @Test
    public void scrollingUpOverItemsOfOtherHeightsKeepsThePlace() throws Exception {
        int[][] lines = {{TARGET}, {TARGET}, {TARGET}, {TARGET}, {TARGET}, {TARGET}};
        open(book(lines, new int[] {10, 25, 5, 10, 10, 20}, new int[] {0, 3}));
        canvas.keyPressed('7');
        assertEquals(3, canvas.state.top);
        // The screen from item 2 ends below item 3 and the one from item 1 above it: the top stops
        // at item 1, not at item 0.
        canvas.keyPressed('3');
        assertEquals(1, canvas.state.top);
    }
}
