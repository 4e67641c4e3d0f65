/*
 * Builds the locale list and loads the app texts at construction, then passes preferences,
 * history, bases and key calls on to StoreManager. The constructor keeps only locales whose
 * strings file exists as a resource and defaults the preferred locale to "auto". One
 * ResponseParser is created there and reused: search and searchDefault post a request through
 * ServerClient, reset and refill that parser, then cancel the active task. setTask and cancelTask
 * share a static active listener.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MainApp {
    public final LocaleInfo localeInfo;
    private static RequestListener activeTask;
    public ResponseParser response = null;

    public MainApp(LocaleInfo localeInfo) throws AppException {
        this.localeInfo = localeInfo;

        // Discover locales for which strings files are available
        String[][] availableLocales = new String[2][Locales.table[1].length];
        int foundLocales = 0;
        for (int i = 0; i < Locales.table[1].length; i++) {
            String file = "/strings_" + Locales.table[1][i] + ".txt";
            InputStream stream = getClass().getResourceAsStream(file);
            if (stream != null) {
                try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
                availableLocales[0][foundLocales] = Locales.table[0][i];
                availableLocales[1][foundLocales] = Locales.table[1][i];
                foundLocales++;
            }
        }

        // Reset list of available locales
        String[][] trimmedLocales = new String[2][foundLocales];
        System.arraycopy(availableLocales[0], 0, trimmedLocales[0], 0, foundLocales);
        System.arraycopy(availableLocales[1], 0, trimmedLocales[1], 0, foundLocales);
        localeInfo.locales = trimmedLocales;

        if (StoreManager.getPreferences().locale == null) {
            // Default to auto
            StoreManager.getPreferences().locale = "auto";
        }

        Messages.load(StoreManager.getPreferences().locale); // Init app texts for the chosen locale

        // The same parser is returned by every search, so a later search resets the object an
        // earlier caller holds.
        response = new ResponseParser();
    }

    public static final PreferencesData getSettings() throws AppException {
        return StoreManager.getPreferences();
    }

    public static final RecordData[] getBasesFor(BaseLink link) throws AppException {
        return StoreManager.getBasesFor(link);
    }

    public static final void setDynamicKey(byte[] key) {
        StoreManager.setDynamicKey(key);
    }

    public static final CatalogItem[] getHistory() {
        return StoreManager.getHistory();
    }

    public static final void loadPreferences() throws AppException {
        StoreManager.loadPreferences();
    }

    public static final void addHistory(String word, BaseLink link, byte type) {
        try {
            StoreManager.saveEntry(word, link, type);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    public static final void loadHistory() {
        StoreManager.loadHistory();
    }

    public static final void setDirection(BaseLink direction) throws AppException {
        // This changes the in-memory preferences object only; nothing is saved here.
        getSettings().current = direction;
    }

    public final void setTask(RequestListener task) {
        activeTask = task;
        ServerClient.setListener(task);
    }

    public static final void cancelTask() throws AppException {
        // No task does nothing, and a live task is cancelled. A task already cancelled raises
        // AppException 13, which the search methods swallow.
        if (activeTask != null) {
            if (!activeTask.cancelled) {
                activeTask.cancel();
            } else {
                throw new AppException((byte) 13);
            }
        }
    }

    public final boolean containsDirection(BaseLink direction) throws AppException {
        int i;
        PreferencesData settings = getSettings();
        // Stops at the first equal entry, so i equals the length only when nothing matched.
        // baseLinks and its elements must be non-null.
        for (i = 0; i < settings.baseLinks.length && !settings.baseLinks[i].equals(direction); i++);
        if (i != settings.baseLinks.length) {
            return true;
        } else {
            return false;
        }
    }

    public final ResponseParser search(String word, byte mode) throws AppException {
        PreferencesData settings = getSettings();
        String locale = Messages.localeName(settings.locale);

        BookFile[] records = ServerClient.postRequest(StoreManager.getDynamicKey(), localeInfo.version, localeInfo.clientId, localeInfo.brandId, localeInfo.platformId,
                locale, mode, settings.current, word, settings.fontSize, null, null, localeInfo.width, localeInfo.height, localeInfo.serverPath);

        response.reset();
        response.parseRecords(records);

        // Any AppException from cancelling is ignored, so the parsed response is still returned.
        try {
            MainApp.cancelTask();
        } catch (AppException e) {
        }

        return response;
    }

    /**
     * Uses request mode 4 with no direction, font size 0 and zero screen size. The word goes in
     * the serial slot, together with the demo id.
     */
    public final ResponseParser searchDefault(String word) throws AppException {
        PreferencesData settings = getSettings();
        String locale = Messages.localeName(settings.locale);

        // Request without specifying explicit direction
        BookFile[] records = ServerClient.postRequest(StoreManager.getDynamicKey(), localeInfo.version, localeInfo.clientId, localeInfo.brandId, localeInfo.platformId,
                locale, (byte) 4, null, null, 0, word, localeInfo.demoId, 0, 0, localeInfo.serverPath);

        response.reset();
        response.parseRecords(records);

        try {
            MainApp.cancelTask();
        } catch (AppException e) {
        }

        return response;
    }
}
