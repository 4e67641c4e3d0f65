/**
 * Interface languages the program knows: row 0 their names, row 1 their codes, paired by column.
 * MainApp keeps those whose strings file ships.
 */
public final class Locales {
    public static final String[][] table = {
        {"English", "Русский"},
        {"en", "ru"}
    };
}
