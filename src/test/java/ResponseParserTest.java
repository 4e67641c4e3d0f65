/*
 * Feeds ResponseParser hand-built records, one byte of type plus a payload written with
 * DictionaryServer.Out, and checks the fields each type fills and the AppException code each
 * malformed record raises. record wraps a payload as a BookFile, codeOf runs the parser and hands
 * back the thrown code, and the tests compare both against expected values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ResponseParser on each record type the server sends, and on the faults it reports. */
public class ResponseParserTest {

    /**
     * The type is narrowed to a byte, so only values up to 127 keep their sign.
     */
    static BookFile record(int type, DictionaryServer.Out payload) {
        BookFile record = new BookFile();
        record.type = (byte) type;
        record.data = payload.toByteArray();
        return record;
    }

    /**
     * fail throws when parsing succeeds, so the final return only satisfies the compiler and a
     * passing run always returns the exception's code.
     */
    static int codeOf(BookFile... records) {
        try {
            new ResponseParser().parseRecords(records);
        } catch (AppException e) {
            return e.code;
        }
        fail("no error");
        return 0;
    }

    @Test
    public void readsEachRecordType() throws Exception {
        DictionaryServer.Out key = new DictionaryServer.Out();
        for (int i = 0; i < 16; i++) key.b(i);
        // One service: id 7, paid flag 1, four strings of which the third becomes serviceName and
        // the fourth body, then the 2 that counts the base sequences 3 and 4; after it a base list
        // whose title is "0409-0419" and count 46.
        DictionaryServer.Out entries = new DictionaryServer.Out().i(1)
                .i(7).b(1).chars("Full").chars("").chars("Full service").chars("Buy [url=x]here[/url]").i(2).i(3).i(4)
                .i(1).i(3).ascii("0409-0419").chars("en-ru").chars("English-Russian").i(46);
        BookFile book = record(6, new DictionaryServer.Out().b(0));
        ResponseParser parser = new ResponseParser();
        // Every record type arrives in one call, so one parser instance collects all fields
        // together, and the two type 3 records append to messages in their order.
        parser.parseRecords(new BookFile[] {
            record(2, key),
            record(3, new DictionaryServer.Out().b(1).utf16("first")),
            record(3, new DictionaryServer.Out().b(2).utf16("второе")),
            record(4, new DictionaryServer.Out().bytes("0419-0409".getBytes())),
            record(5, new DictionaryServer.Out().chars("Similar").b(2).chars("house").chars("horse")),
            record(9, entries),
            book});

        assertEquals(16, parser.key.length);
        assertArrayEquals(new String[] {"first", "второе"}, parser.messages);
        assertArrayEquals(new byte[] {1, 2}, parser.messageTypes);
        assertEquals("0419-0409", parser.direction.direction());
        assertEquals("Similar", parser.name);
        assertArrayEquals(new String[] {"house", "horse"}, parser.keys);
        Article service = parser.services[0];
        assertEquals(7, service.id);
        assertEquals(true, service.paid);
        assertEquals("Full service", service.serviceName);
        assertEquals("Buy [url=x]here[/url]", service.body);
        assertArrayEquals(new int[] {3, 4}, service.baseSequences);
        assertEquals("0409-0419", parser.bases[0].title);
        assertEquals(46, parser.bases[0].count);
        assertSame(book, parser.book);

        // reset drops what the last parse gathered, leaving the fields null for the next answer.
        parser.reset();
        assertEquals(null, parser.messages);
        assertEquals(null, parser.book);
    }

    @Test
    public void reportsBadRecords() {
        // A key record holding one int, not the sixteen bytes read above, fails with code 2.
        assertEquals(2, codeOf(record(2, new DictionaryServer.Out().i(0))));
        assertEquals(1, codeOf(record(7, new DictionaryServer.Out())));
        // More names than counted, and a count that the data cannot hold.
        assertEquals(12, codeOf(record(5, new DictionaryServer.Out().chars("t").b(1).chars("a").chars("b"))));
        // A service count of 1000 with no services behind it fails with 6.
        assertEquals(6, codeOf(record(9, new DictionaryServer.Out().i(1000))));
        // One service with four empty strings, then a sequence count of 99 with no numbers after
        // it, also fails with 6.
        assertEquals(6, codeOf(record(9, new DictionaryServer.Out().i(1).i(7).b(0).chars("").chars("").chars("").chars("").i(99))));
    }
}
