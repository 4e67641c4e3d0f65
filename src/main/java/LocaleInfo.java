/**
 * What startApp reads from the descriptor and the screen, and the interface languages that ship.
 */
public final class LocaleInfo {
    public String version;
    public String serverPath;
    public String demoId;
    public String brandId;
    public String platformId;
    public String clientId;
    public String serial;
    public int height;
    public int width;
    /**
     * Row 0 the languages' names, row 1 their codes, paired by column.
     */
    public String[][] locales;
}
