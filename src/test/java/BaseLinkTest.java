/*
 * Unit tests for BaseLink cover parsing and joining directions, equality by direction, labels from
 * the English strings file, and which script a word's letters belong to. They also check that next
 * finds the opposite direction in the stored preferences, and that StoreManager.buildBaseLinks
 * groups a service's bases by direction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The direction rules: names, equality, the language of a word, the opposite direction. */
public class BaseLinkTest {

    /**
     * Runs once before all tests; label needs the English texts loaded.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        Messages.load("en");
    }

    /**
     * The varargs array becomes the link's sequences as given.
     */
    static BaseLink link(String direction, int... sequences) {
        BaseLink link = new BaseLink(direction);
        link.sequences = sequences;
        return link;
    }

    @Test
    public void namesAndComparesDirections() {
        BaseLink enRu = link("0409-0419", 1);
        assertEquals("0409", enRu.fromName());
        assertEquals("0419", enRu.toName());
        assertEquals("0409-0419", new BaseLink("0409", "0419").direction());
        // The links are equal even though this one has null sequences, since equals compares only
        // the direction.
        assertEquals(enRu, new BaseLink("0409", "0419"));
        assertFalse(enRu.equals(new BaseLink("0419-0409")));
        assertEquals("English - Russian", enRu.label());
    }

    @Test
    public void tellsTheLanguageOfAWord() {
        BaseLink enRu = new BaseLink("0409-0419");
        // '-', the space and '2' are not Latin or Cyrillic letters and are ignored, so the word
        // fits 0409 but not 0419.
        assertTrue(enRu.matches("Rail-way 2"));
        assertFalse(enRu.isReachable("Rail-way 2"));
        // 'Ё' is U+0401, inside the 0x400–0x52F range that inAlphabet treats as Cyrillic.
        assertTrue(enRu.isReachable("Ёлка"));
        assertFalse(enRu.matches("Ёлка"));
        // Latin and Cyrillic letters in one word fit neither language.
        assertFalse(enRu.matches("cатм") || enRu.isReachable("cатм"));
    }

    @Test
    public void nextIsTheOppositeDirectionThePreferencesHold() throws Exception {
        BaseLink ruEn = link("0419-0409", 2);
        StoreManager.getPreferences().baseLinks = new BaseLink[] {link("0409-0419", 1), ruEn};
        // The stored link is returned itself, with its sequences, not an equal copy.
        assertSame(ruEn, new BaseLink("0409-0419").next());

        StoreManager.getPreferences().baseLinks = new BaseLink[] {link("0409-0419", 1)};
        BaseLink missing = new BaseLink("0409-0419").next();
        assertEquals("0419-0409", missing.direction());
        // With no stored opposite, next builds a fresh link whose sequences are null.
        assertNull(missing.sequences);
    }

    @Test
    public void buildsOneLinkPerDirectionOfTheService() {
        Article service = new Article();
        service.baseSequences = new int[] {3, 1, 2};
        // Bases 1 to 4 have the titles below; the service names bases 3, 1 and 2.
        RecordData[] bases = new RecordData[4];
        String[] titles = {"0409-0419", "0419-0409", "0409-0419", "0409-0407"};
        for (int i = 0; i < bases.length; i++) {
            bases[i] = new RecordData();
            bases[i].sequence = i + 1;
            bases[i].title = titles[i];
        }
        // Bases 3 and 1 are both "0409-0419" and form the first link, and base 2 forms
        // "0419-0409". Base 4 is not in the service, so there is no "0409-0407" link. Sequences
        // keep the service's order: {3, 1}.
        BaseLink[] links = StoreManager.buildBaseLinks(service, bases);
        assertEquals(2, links.length);
        assertEquals("0409-0419", links[0].direction());
        assertArrayEquals(new int[] {3, 1}, links[0].sequences);
        assertArrayEquals(new int[] {2}, links[1].sequences);
    }
}
