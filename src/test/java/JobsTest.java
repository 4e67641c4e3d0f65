import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * One test a job of the program, each from the MIDlet's start in the emulator against the server
 * stand-in, driven through the screens' own commands.
 */
public class JobsTest {

    /** Job 1: startApp reads the descriptor and the strings file, and wipes the stores of another version once. */
    @Test
    public void startWipesTheStoresOfAnotherVersion() throws Exception {
        Phone.openDemo();
        Phone.press("Exit");
        RecordStore prefs = RecordStore.openRecordStore("PreferencesStorage", false);
        PreferencesData old = new PreferencesData();
        old.deserialize(prefs.getRecord(1));
        assertEquals("1.0.0", old.version);
        old.version = "1.0.1";
        byte[] data = old.serialize();
        prefs.setRecord(1, data, 0, data.length);
        prefs.closeRecordStore();

        Phone.start(false);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("ServicesInfoStorage"));
        Phone.chooseDemo();
        // The new version is kept, so the next start wipes nothing.
        Phone.press("Exit");
        Phone.start(false);
        Phone.await("SearchBox", "English - Russian");
    }

    /** Job 2: with no session key or services, the connect question, then the action menu. */
    @Test
    public void firstStartAsksToConnectThenOffersTheActions() throws Exception {
        Phone.start(true);
        Phone.await("ItemListForm", "Internet");
        Phone.press("OK");
        assertEquals("Choose an action|Registration|Buy|Demo", Phone.text(Phone.await("ActionMenu", null)));
        assertEquals("|Exit", Phone.commands());
    }

    /** Job 3: the services list, paid first, opens the service chosen on the direction chosen. */
    @Test
    public void demoOpensTheChosenServiceOnTheChosenDirection() throws Exception {
        Phone.openDemo();
        // The demo service is listed after the paid one; buying is offered only for a free service.
        assertTrue(Phone.commands().contains("|Buy"));
        Phone.press("Services");
        assertEquals("Services|$ Full dictionary|Demo dictionary", Phone.text(Phone.await("ArticleList", null)));
        Phone.choose("Demo dictionary");
        Phone.await("SimpleList", "Translate from");
        Phone.choose("Russian");
        Phone.await("SimpleList", "Translate to");
        Phone.choose("English");
        Phone.await("SearchBox", "Russian - English");
        Phone.lookup("дом", "Find");
        Phone.await("BookCanvas", null);
        // The paid service's lookups stay refused until it is bought.
        Phone.press("Back");
        Phone.press("Services");
        Phone.choose("$ Full dictionary");
        Phone.choose("English");
        Phone.await("SimpleList", "Translate to");
        Phone.choose("Russian");
        Phone.lookup("house", "Find");
        Phone.await("LinkForm", "This service must be bought first.");
        Phone.press("OK");
        Phone.await("SearchBox", "English - Russian");
        assertFalse(Phone.commands().contains("|Buy"));
    }

    /** Job 4: buy lists the services in details mode; one shows its text with its link. */
    @Test
    public void buyShowsTheServiceDetails() throws Exception {
        Phone.start(true);
        Phone.await("ItemListForm", "Internet");
        Phone.press("OK");
        Phone.await("ActionMenu", null);
        Phone.choose("Buy");
        Phone.await("ArticleList", "Full dictionary");
        Phone.choose("Full dictionary");
        Phone.await("ItemListForm", "Every word, after purchase.");
        Phone.follow("Buy");
        assertTrue(Phone.requested.get(Phone.requested.size() - 1).endsWith("/buy?service=2"));
    }

    /** Job 5: an empty serial is refused on the phone; the server's licence check refuses a serial. */
    @Test
    public void registrationRefusesTheSerial() throws Exception {
        Phone.start(true);
        Phone.await("ItemListForm", "Internet");
        Phone.press("OK");
        Phone.await("ActionMenu", null);
        Phone.choose("Registration");
        Phone.await("ConfigTask", "Serial number");
        Phone.press("OK");
        Phone.await("Alert", "Please enter the serial number.");
        Phone.press("OK");
        ((TextField) ((Form) Phone.await("ConfigTask", null)).get(0)).setString("1234-5678");
        Phone.press("OK");
        Phone.await("LinkForm", "The serial number was not accepted.");
        Phone.press("OK");
        Phone.await("ConfigTask", "Serial number");
    }

    /** Job 6: the article comes from the server and is drawn with its bitmap font. */
    @Test
    public void findShowsTheArticle() throws Exception {
        Phone.openDemo();
        Phone.lookup("house", "Find");
        Canvas book = (Canvas) Phone.await("BookCanvas", null);
        assertEquals(3, Phone.field(book, "chapterCount"));
        int[] pixels = new int[book.getWidth() * book.getHeight()];
        Image image = Image.createImage(book.getWidth(), book.getHeight());
        Phone.display().paint(image.getGraphics());
        image.getRGB(pixels, 0, book.getWidth(), 0, 0, book.getWidth(), book.getHeight());
        int heading = 0, ink = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == 0x0000FF) heading++;
            if ((pixel & 0xFFFFFF) == 0) ink++;
        }
        assertTrue(heading > 0 && ink > 0);
    }

    /** Job 7: initial-form find, fuzzy find and its list, and the empty word. */
    @Test
    public void initialFormAndFuzzyFind() throws Exception {
        Phone.openDemo();
        Phone.lookup("housing", "Find initial form");
        Phone.await("BookCanvas", null);
        Phone.press("Back");
        Phone.lookup("hose", "Find similar words");
        Phone.await("DetailScreen", "Similar words|horse|house");
        Phone.choose("house");
        Phone.await("BookCanvas", null);
        Phone.press("Back");
        Phone.await("DetailScreen", null);
        Phone.press("Back");
        Phone.lookup("", "Find");
        Phone.await("Alert", "No word entered.");
    }

    /** Job 8: a word of the other language switches the direction, or is looked up here. */
    @Test
    public void wordOfTheOtherLanguage() throws Exception {
        Phone.openDemo();
        Phone.lookup("дом", "Find");
        Phone.await("DirectionWarning", "opposite direction");
        Phone.press("No");
        Phone.await("DetailScreen", "Not found: дом");
        Phone.press("Back");
        // Yes keeps the mode asked for: similar words in the switched direction.
        Phone.lookup("дом", "Find similar words");
        Phone.await("DirectionWarning", "opposite direction");
        Phone.press("Yes");
        Phone.await("DetailScreen", "Similar words|дом");
        Phone.choose("дом");
        Phone.await("BookCanvas", null);
        Phone.press("Back");
        Phone.await("DetailScreen", null);
        Phone.press("Back");
        // The word screen keeps the direction the word was asked in.
        Phone.await("SearchBox", "English - Russian");
        Phone.press("History");
        Phone.await("HistoryList", "дом (Russian - English)");
        Phone.press("Back");
        // Mixed letters fit neither language: the directions menu is offered.
        Phone.lookup("cатм", "Find");
        Phone.await("ItemListForm", "does not fit the current direction");
        Phone.press("Yes");
        Phone.await("SimpleList", "Translate from");
    }

    /** Job 9: chapters, the cursor, looking up the word under it, help and back. */
    @Test
    public void articleViewMovesAndLooksUp() throws Exception {
        Phone.openDemo();
        Phone.lookup("house", "Find");
        Canvas book = (Canvas) Phone.await("BookCanvas", null);
        Object state = Phone.field(book, "state");
        Phone.key('7');
        assertEquals(2, Phone.field(state, "top"));
        Phone.press("Next chapter");
        assertEquals(4, Phone.field(state, "top"));
        Phone.key('1');
        assertEquals(2, Phone.field(state, "top"));
        Phone.press("Show cursor");
        // The cursor starts on the first translation of the chapter: "дом".
        Phone.key(book.getKeyCode(Canvas.DOWN));
        Phone.key(book.getKeyCode(Canvas.UP));
        assertEquals(3, Phone.field(state, "cursorItem"));
        Phone.key(book.getKeyCode(Canvas.RIGHT));
        assertEquals(2, Phone.field(state, "cursorRow"));
        Phone.key(book.getKeyCode(Canvas.LEFT));
        // "дом" is a Russian word: looking it up switches the direction.
        Phone.press("Translate");
        Phone.until(() -> Phone.field(book, "chapterCount").equals(2));
        Phone.press("Help");
        Phone.await("LinkForm", "Keys:");
        Phone.press("OK");
        Phone.await("BookCanvas", null);
        Phone.press("Hide cursor");
        Phone.press("Back");
        Phone.await("SearchBox", null);
    }

    /** Job 10: history lists earlier lookups; choosing one looks it up again. */
    @Test
    public void historyLooksUpAgain() throws Exception {
        Phone.openDemo();
        Phone.lookup("house", "Find");
        Phone.await("BookCanvas", null);
        Phone.press("Back");
        Phone.lookup("cat", "Find");
        Phone.await("BookCanvas", null);
        Phone.press("Back");
        Phone.await("SearchBox", null);
        Phone.press("History");
        assertEquals("History|cat (English - Russian)|house (English - Russian)", Phone.text(Phone.await("HistoryList", null)));
        Phone.choose("house");
        Object book = Phone.await("BookCanvas", null);
        assertEquals(3, Phone.field(book, "chapterCount"));
    }

    /** Job 11: the direction is changed from the word screen. */
    @Test
    public void directionsChangeTheDirection() throws Exception {
        Phone.openDemo();
        Phone.press("Directions");
        Phone.await("SimpleList", "Translate from");
        Phone.choose("Russian");
        Phone.await("SimpleList", "Translate to");
        Phone.choose("English");
        Phone.await("SearchBox", "Russian - English");
    }

    /** Job 12: interface language, font size and advanced options, saved and applied at once. */
    @Test
    public void settingsApplyAtOnceAndAreKept() throws Exception {
        Phone.openDemo();
        Phone.lookup("house", "Find");
        Object book = Phone.await("BookCanvas", null);
        int height = (Integer) Phone.field(book, "totalHeight");
        Phone.press("Back");
        Phone.press("Settings");
        Phone.await("SettingsList", null);
        Phone.choose("Advanced options");
        Form advanced = (Form) Phone.await("Form", "Initial form search");
        ((ChoiceGroup) advanced.get(0)).setSelectedFlags(new boolean[] {false, true});
        Phone.press("OK");
        Phone.await("SearchBox", null);
        Phone.until(() -> !Phone.commands().contains("Find initial form") && Phone.commands().contains("Find similar words"));
        Phone.press("Settings");
        Phone.choose("Font size");
        Phone.choose("Very large (14)");
        Phone.await("SearchBox", null);
        Phone.lookup("house", "Find");
        Phone.until(() -> (Integer) Phone.field(book, "totalHeight") > height);
        Phone.press("Back");
        Phone.press("Settings");
        Phone.await("SettingsList", null);
        Phone.choose("Interface language");
        Phone.choose("Русский");
        Phone.await("SearchBox", "Английский - Русский");
        assertTrue(Phone.commands().contains("|Найти|Найти похожие слова"));
        Locale phone = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            Phone.press("Выход");
            Phone.start(false);
            Phone.await("SearchBox", "Английский - Русский");
            Phone.press("Настройки");
            Phone.choose("Язык интерфейса");
            Phone.choose("Автоматически");
            Phone.await("SearchBox", "English - Russian");
            assertTrue(Phone.commands().contains("|Find"));
        } finally {
            Locale.setDefault(phone);
        }
    }

    /** Job 13: about shows the version, the direction, its article count and the service. */
    @Test
    public void aboutDescribesTheService() throws Exception {
        Phone.openDemo();
        Phone.press("About");
        String about = Phone.text(Phone.await("AboutScreen", null));
        assertTrue(about, about.contains("version 1.0.0"));
        assertTrue(about, about.contains("Active direction: English - Russian"));
        assertTrue(about, about.contains("Articles: 46"));
        assertTrue(about, about.contains("Service: demo"));
    }

    /** Job 14: the server's messages are shown before the next screen. */
    @Test
    public void serverMessagesComeFirst() throws Exception {
        Phone.openDemo();
        Phone.lookup("qqqqqqq", "Find similar words");
        Phone.await("LinkForm", "Information|No similar words found.");
        Phone.press("OK");
        Phone.await("SearchBox", "English - Russian");
    }

    /** Job 15: a running request is cancelled from the wait screen. */
    @Test
    public void cancelStopsARunningRequest() throws Exception {
        Phone.openDemo();
        Phone.press("Exit");
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Phone.start(false, "http://127.0.0.1:" + slow.getLocalPort() + "/dictionary");
            Phone.lookup("house", "Find");
            Socket request = slow.accept();
            Phone.read(request);
            Phone.await("RequestListener", "Please wait...");
            Phone.press("Cancel");
            Phone.await("ItemListForm", "Cancelling");
            Phone.answer(request, "HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n");
            Phone.await("SearchBox", "English - Russian");
        }
    }

    /** Job 16: a bad answer and a missing server give the retry dialog, and retry works. */
    @Test
    public void retryAfterFailures() throws Exception {
        Phone.openDemo();
        Phone.press("Exit");
        ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = bad.getLocalPort();
        Phone.start(false, "http://127.0.0.1:" + port + "/dictionary");
        Phone.lookup("house", "Find");
        Socket request = bad.accept();
        Phone.read(request);
        Phone.answer(request, "HTTP/1.0 200 OK\r\n\r\nbad");
        bad.close();
        Displayable failed = Phone.await("ItemListForm", "The server's answer could not be read.");
        Phone.press("Retry");
        Phone.until(() -> Phone.display().getCurrent() != failed && Phone.text(Phone.display().getCurrent()).startsWith("Error"));
        assertEquals("|Retry|Back", Phone.commands());
        HttpServer server = DictionaryServer.start(port);
        try {
            Phone.press("Retry");
            Phone.await("BookCanvas", null);
        } finally {
            server.stop(0);
        }
    }

    /** Job 17: a link of the about text goes to the phone's browser. */
    @Test
    public void linksGoToTheBrowser() throws Exception {
        Phone.openDemo();
        Phone.press("About");
        Phone.await("AboutScreen", null);
        Phone.follow("Web site");
        assertEquals("http://www.example.com/", Phone.requested.get(Phone.requested.size() - 1));
    }

    /** Job 18: exit saves preferences and history, pause the preferences; a resume goes on, a restart finds them. */
    @Test
    public void restartFindsWhatWasSaved() throws Exception {
        Phone.openDemo();
        Phone.lookup("house", "Find");
        Phone.await("BookCanvas", null);
        Phone.press("Show cursor");
        Phone.press("Back");
        Phone.await("SearchBox", null);
        Phone.press("Exit");
        Phone.start(false);
        Phone.await("SearchBox", "English - Russian");
        Phone.press("History");
        Phone.await("HistoryList", "house (English - Russian)");
        Phone.choose("house");
        Phone.await("BookCanvas", null);
        assertTrue(Phone.commands().contains("|Hide cursor"));
        Phone.press("Hide cursor");
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // Resumed, the app goes on where it was paused.
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertEquals("BookCanvas", Phone.display().getCurrent().getClass().getSimpleName());
        Phone.start(false);
        Phone.lookup("house", "Find");
        Phone.await("BookCanvas", null);
        assertTrue(Phone.commands().contains("|Show cursor"));
    }
}
