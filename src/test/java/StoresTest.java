/*
 * Exercises persistence through StoreManager and MainApp by writing state, dropping the in-memory
 * copy and asserting on what is read back. Before each test, the stores are emptied so every test
 * starts from defaults, which is why the first test can expect locale "auto" and a null version.
 * The chooseService helper builds a paid service with two bases and passes them to relinkServices.
 * The last three tests read state that comes from that call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Preferences, the chosen service with its bases, and the history, through the record stores. */
public class StoresTest {

    @Before
    public void emptyStores() throws Exception {
        // Besides deleting the stores, this releases the history store and clears the cache, so
        // nothing read in a test comes from an earlier test's in-memory state.
        Phone.boot();
        HistoryStore.release();
        StoreManager.clearCache();
        StoreManager.deleteAllStores();
    }

    /**
     * Builds a link from a direction code and the base sequences it points to; the tests compare
     * these sequences after a reload.
     */
    static BaseLink link(String direction, int... sequences) {
        BaseLink link = new BaseLink(direction);
        link.sequences = sequences;
        return link;
    }

    static void chooseService(int id) {
        Article service = new Article();
        service.id = id;
        service.paid = true;
        service.title = "Full";
        service.serviceName = "Full service";
        service.body = "Buy [url=http://host/buy]here[/url]";
        service.baseSequences = new int[] {1, 2};
        RecordData[] bases = new RecordData[2];
        // Base i gets sequence i + 1, so the English-Russian base is 1 and the Russian-English
        // base is 2, matching baseSequences; count 40 + i tells which base came back (41 is the
        // second).
        for (int i = 0; i < 2; i++) {
            bases[i] = new RecordData();
            bases[i].sequence = i + 1;
            bases[i].title = i == 0 ? "0409-0419" : "0419-0409";
            bases[i].path = "p" + i;
            bases[i].description = "d" + i;
            bases[i].count = 40 + i;
        }
        StoreManager.relinkServices(service, bases);
    }

    @Test
    public void preferencesComeBackAsSaved() throws Exception {
        PreferencesData saved = StoreManager.getPreferences();
        assertEquals("auto", saved.locale);
        assertNull(saved.version);
        // Saving the untouched defaults and reloading must still give a null version, so a null
        // field has to survive the round trip.
        StoreManager.savePreferences();
        StoreManager.clearCache();
        assertNull(StoreManager.getPreferences().version);

        saved = StoreManager.getPreferences();
        // The current link is also the second baseLinks entry, so the reload checks both a
        // one-sequence link and a two-sequence link.
        saved.current = link("0419-0409", 2);
        saved.baseLinks = new BaseLink[] {link("0409-0419", 1, 3), saved.current};
        saved.locale = "ru";
        saved.version = "1.0.0";
        saved.fontSize = 14;
        saved.cursorVisible = true;
        saved.initialFormSearch = false;
        saved.buyEnabled = true;
        StoreManager.savePreferences();
        StoreManager.clearCache();

        PreferencesData loaded = StoreManager.getPreferences();
        assertEquals("0419-0409", loaded.current.direction());
        assertArrayEquals(new int[] {2}, loaded.current.sequences);
        assertArrayEquals(new int[] {1, 3}, loaded.baseLinks[0].sequences);
        assertEquals("ru", loaded.locale);
        assertEquals("1.0.0", loaded.version);
        assertEquals(14, loaded.fontSize);
        // The test never sets variantsSearch or demoAccepted, so after the reload it expects
        // variantsSearch true and demoAccepted false.
        assertTrue(loaded.cursorVisible && !loaded.initialFormSearch && loaded.variantsSearch && loaded.buyEnabled && !loaded.demoAccepted);
    }

    @Test
    public void theChosenServiceComesBackWithItsBases() throws Exception {
        StoreManager.getPreferences();
        chooseService(2);
        StoreManager.saveServicesInfo();
        // The service and its bases are both saved before the cache is cleared; getBasesFor then
        // finds direction 0419-0409 with sequence 2, which chooseService gave description d1 and
        // count 41.
        StoreManager.saveBasesInfo();
        StoreManager.clearCache();

        Article service = StoreManager.getServicesInfo();
        assertEquals(2, service.id);
        assertTrue(service.paid);
        assertEquals("Full service", service.serviceName);
        assertEquals("Buy [url=http://host/buy]here[/url]", service.body);
        assertArrayEquals(new int[] {1, 2}, service.baseSequences);
        RecordData[] bases = StoreManager.getBasesFor(link("0419-0409", 2));
        assertEquals("d1", bases[0].description);
        assertEquals(41, bases[0].count);
    }

    @Test
    public void aServiceWithNoBasesOfItsOwnLeavesNoDirections() throws Exception {
        StoreManager.getPreferences();
        chooseService(1);
        // Current now points at a link to the first service's bases; relinking to a service whose
        // only base sequence, 9, has no record must empty baseLinks and also clear current.
        StoreManager.getPreferences().current = StoreManager.getPreferences().baseLinks[0];
        Article other = new Article();
        other.baseSequences = new int[] {9};
        StoreManager.relinkServices(other, new RecordData[0]);
        assertEquals(0, StoreManager.getPreferences().baseLinks.length);
        assertNull(StoreManager.getPreferences().current);
    }

    @Test
    public void historyKeepsTheNewestFirstOnceEach() throws Exception {
        StoreManager.getPreferences();
        chooseService(1);
        MainApp.loadHistory();
        // Twenty-two distinct words with modes cycling 0, 1, 2; word20 gets 20 % 3 = 2, which
        // history[2] checks.
        for (int i = 0; i < 22; i++) {
            MainApp.addHistory("word" + i, link("0409-0419", 1), (byte) (i % 3));
        }
        // Re-adding word21 with the same link must not add a duplicate, while the same word with
        // the other direction must become a separate, newest entry.
        MainApp.addHistory("word21", link("0409-0419", 1), (byte) 0);
        MainApp.addHistory("word21", link("0419-0409", 2), (byte) 0);
        // Releasing and reloading checks that the order and the cap survive the store, not just
        // the in-memory list.
        HistoryStore.release();
        MainApp.loadHistory();

        CatalogItem[] history = MainApp.getHistory();
        // The cap is 20: the two word21 entries plus word20 down to word3 fill it, so word0 to
        // word2 are dropped as the oldest.
        assertEquals(20, history.length);
        assertEquals("word21", history[0].word);
        assertEquals("0419-0409", history[0].link.direction());
        assertArrayEquals(new int[] {2}, history[0].link.sequences);
        assertEquals("word21", history[1].word);
        assertEquals(0, history[1].mode);
        assertEquals(1, history[1].serviceId);
        assertEquals("word20", history[2].word);
        assertEquals(2, history[2].mode);
        assertEquals("word3", history[19].word);
    }
}
