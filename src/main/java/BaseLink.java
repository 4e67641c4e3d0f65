/**
 * One dictionary direction, as the server names it: two language codes joined by '-', e.g.
 * "0409-0419" for English to Russian. sequences holds the bases that serve it.
 */
public final class BaseLink {
    private final String fromName;
    private final String toName;
    public int[] sequences;

    public BaseLink(String direction) {
        int dash = direction.indexOf('-');
        this.fromName = direction.substring(0, dash);
        this.toName = direction.substring(dash + 1);
    }

    public BaseLink(String fromName, String toName) {
        this.fromName = fromName;
        this.toName = toName;
    }

    public final String direction() {
        return fromName + "-" + toName;
    }

    public final String fromName() {
        return fromName;
    }

    public final String toName() {
        return toName;
    }

    /**
     * Only the direction counts, so a link built from names finds the stored one.
     */
    public final boolean equals(Object other) {
        return other instanceof BaseLink && direction().equals(((BaseLink) other).direction());
    }

    public static final String displayOf(String name) {
        return Messages.get("shdd.language." + name);
    }

    public final String label() {
        return displayOf(fromName) + " - " + displayOf(toName);
    }

    public final boolean matches(String word) {
        return inAlphabet(fromName, word);
    }

    public final boolean isReachable(String word) {
        return inAlphabet(toName, word);
    }

    /**
     * The opposite direction as the preferences hold it, with its sequences, or a new link when
     * they hold none.
     */
    public final BaseLink next() throws AppException {
        BaseLink opposite = new BaseLink(toName, fromName);
        BaseLink[] links = MainApp.getSettings().baseLinks;
        for (int i = 0; links != null && i < links.length; i++) {
            if (links[i].equals(opposite)) {
                return links[i];
            }
        }
        return opposite;
    }

    /**
     * True when every Latin or Cyrillic letter of the word is of the language's script. Russian
     * (0419) is written in Cyrillic, the others in Latin; other characters are not counted.
     */
    private static boolean inAlphabet(String name, String word) {
        boolean cyrillic = name.equals("0419");
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            boolean latin = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
            if (cyrillic ? latin : ch >= 0x400 && ch < 0x530) {
                return false;
            }
        }
        return true;
    }
}
