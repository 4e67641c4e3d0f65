import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The request body ServerClient builds, and its answers to a missing server and bad answers. */
public class ServerClientTest {

    @BeforeClass
    public static void chooseService() throws Exception {
        Phone.boot();
        StoreManager.clearCache();
        StoreManager.getPreferences();
        StoresTest.chooseService(1);
    }

    /**
     * Fixed arguments in buildRequestBody's order: a zero 16-byte key, version, client, brand and
     * platform ids, locale "en", mode 0, direction, word "house", font size 10, no serial or demo
     * id, and a 176 by 180 screen.
     */
    static BookFile[] find(String url) throws AppException {
        return ServerClient.postRequest(new byte[16], "1.0.0", "1", "2", "3", "en", (byte) 0, new BaseLink("0409-0419"),
                "house", 10, null, null, 176, 180, url);
    }

    /** The code postRequest fails with when the server answers status and body. */
    static int codeOf(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HttpServer takes -1 as "no body" and 0 as a chunked body of unknown length, so an
            // empty body is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            find("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            fail("no error");
        } catch (AppException e) {
            return e.code;
        } finally {
            server.stop(0);
        }
        return 0;
    }

    @Test
    public void buildsTheRequestBodies() throws Exception {
        // The key bytes 0 to 15 become 32 hex digits, and "дом" is sent as percent-encoded
        // UTF-16LE bytes: д is U+0434, giving %34%04, then о and м likewise.
        assertEquals("sessionKey=000102030405060708090a0b0c0d0e0f&version=1.0.0&clientId=1&brand_id=2&platform_id=3&locale=ru"
                + "&requestMode=2&direction=0419-0409&word=%34%04%3e%04%3c%04&active_service=1&fontSize=12&screenWidth=176&screenHeight=180",
                ServerClient.buildRequestBody(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, "1.0.0", "1", "2", "3", "ru",
                        (byte) 2, new BaseLink("0419-0409"), "дом", 12, null, null, 176, 180));
        // In mode 4, with no direction or word, the body has serial and demoid and puts brand_id
        // and platform_id last, and it carries no direction, word, active_service, font or screen
        // fields.
        assertEquals("sessionKey=00000000000000000000000000000000&version=1.0.0&clientId=1&locale=en&requestMode=4&serial=12-34"
                + "&demoid=demo&brand_id=2&platform_id=3",
                ServerClient.buildRequestBody(new byte[16], "1.0.0", "1", "2", "3", "en", (byte) 4, null, null, 0, "12-34", "demo", 0, 0));
    }

    @Test
    public void readsTheRecordsOfAnAnswer() throws Exception {
        BookFile[] records = find("http://127.0.0.1:" + Phone.server.getAddress().getPort() + "/dictionary");
        assertEquals(2, records.length);
        assertEquals(2, records[0].type);
        assertEquals(6, records[1].type);
    }

    @Test
    public void reportsMissingServersAndBadAnswers() throws Exception {
        // Binding port 0 takes a free port; closing it right away leaves nothing listening there.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        try {
            find("http://127.0.0.1:" + port + "/");
            fail("no error");
        } catch (AppException e) {
            // The phone connects when the request is sent.
            assertEquals(10, e.code);
        }
        // Status 500 with no body fails with 3 before any record is read.
        assertEquals(3, codeOf(500, new byte[0]));
        assertEquals(6, codeOf(200, new byte[] {1, 0}));
        assertEquals(11, codeOf(200, new byte[] {0, 0, 0, 0, 1}));
        assertEquals(6, codeOf(200, new byte[] {10, 0, 0, 0, 0}));
        // A record longer than the bytes that follow, and more records than the head counts.
        assertEquals(6, codeOf(200, new byte[] {10, 0, 0, 0, 1, 9, 0, 0, 0, 3, 0}));
        assertEquals(6, codeOf(200, new byte[] {10, 0, 0, 0, 1, 5, 0, 0, 0, 3, 5, 0, 0, 0, 3}));
    }
}
