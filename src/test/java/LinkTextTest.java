/*
 * Checks how RichTextParser splits text around [url=...] links into StringItems, and that
 * LinkForm.showText swaps out the items of an earlier text; the emulator is booted before each
 * test so these lcdui items can be built.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** Texts with [url=...] links: the about and details texts, and the form of the server's messages. */
public class LinkTextTest {

    @Before
    public void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void oneCharacterAfterTheLastLinkIsKept() {
        // "See ", the link and "." give three items, so the single character after the closing tag
        // survives as its own item.
        StringItem[] items = RichTextParser.parse("See [url=http://host/]the site[/url].");
        assertEquals(3, items.length);
        assertEquals("http://host/", RichTextParser.urlOf(items[1]));
        assertEquals(".", items[2].getText());
    }

    @Test
    public void showingTextAgainReplacesTheOldText() {
        LinkForm form = new LinkForm(null);
        Command ok = new Command("OK", Command.OK, 1);
        form.showText("Information", "First, [url=http://host/]a link[/url]", ok, null);
        // The first text built several items; only the one plain item of the second may remain.
        form.showText("Warning", "Second", ok, null);
        assertEquals(1, form.size());
        assertEquals("Second", ((StringItem) form.get(0)).getText());
    }
}
