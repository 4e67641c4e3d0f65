import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The interface texts, read from the strings file /strings_CODE.txt that ships in the jar: UTF-8,
 * one key=value a line.
 */
public final class Messages {
    private static Hashtable texts = new Hashtable();

    /**
     * Replaces the texts with those of the locale. A strings file that cannot be read means a
     * broken jar (code 16).
     */
    public static final void load(String locale) throws AppException {
        InputStream in = Messages.class.getResourceAsStream(fileOf(localeName(locale)));
        if (in == null) {
            throw new AppException((byte) 16);
        }
        Hashtable loaded = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = reader.read();
                if (ch == '\n' || ch == -1) {
                    String text = line.toString().trim();
                    int eq = text.indexOf('=');
                    if (eq > 0 && !text.startsWith("#")) {
                        loaded.put(text.substring(0, eq), text.substring(eq + 1));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) ch);
                }
            } while (ch != -1);
            reader.close();
        } catch (IOException e) {
            throw new AppException((byte) 16);
        }
        texts = loaded;
    }

    /**
     * The text of the key, or the key itself where the strings file has none.
     */
    public static final String get(String key) {
        String text = (String) texts.get(key);
        return text != null ? text : key;
    }

    /**
     * The code of a locale setting. "auto" is the phone's language when a strings file ships for
     * it, else English.
     */
    public static final String localeName(String locale) {
        if (!"auto".equals(locale)) {
            return locale;
        }
        String phone = System.getProperty("microedition.locale");
        if (phone != null && phone.length() >= 2) {
            phone = phone.substring(0, 2).toLowerCase();
            if (Messages.class.getResourceAsStream(fileOf(phone)) != null) {
                return phone;
            }
        }
        return "en";
    }

    private static String fileOf(String code) {
        return "/strings_" + code + ".txt";
    }
}
