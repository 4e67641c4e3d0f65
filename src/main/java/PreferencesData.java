/*
 * Writes the preferences with DataOutputStream and reads them back in the same order. Nullable
 * strings go behind a boolean flag. A link is a flagged direction string followed by a counted int
 * array, and the link array is a count in which -1 stands for null. CatalogItem reuses writeLink
 * and readLink, so changing the link format also changes history records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The stored preferences, one record in "PreferencesStorage". Strings and links may be null before
 * the first save, so each is written behind a flag.
 */
public final class PreferencesData {
    /** The active direction. */
    public BaseLink current;
    /** The directions of the chosen service, each with its base sequences. */
    public BaseLink[] baseLinks;
    /**
     * "auto" is turned into a real code by Messages.localeName.
     */
    public String locale = "auto";
    public String version;
    public int fontSize = 10;
    public boolean cursorVisible;
    public boolean demoAccepted;
    public boolean initialFormSearch = true;
    public boolean variantsSearch = true;
    /** True while the chosen service is not paid, so buying is offered. */
    public boolean buyEnabled;

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        writeLink(dos, current);
        // Writing -1 for null and 0 for empty lets deserialize restore null and empty arrays as
        // they were.
        dos.writeInt(baseLinks == null ? -1 : baseLinks.length);
        for (int i = 0; baseLinks != null && i < baseLinks.length; i++) {
            writeLink(dos, baseLinks[i]);
        }
        writeString(dos, locale);
        writeString(dos, version);
        dos.writeInt(fontSize);
        dos.writeBoolean(cursorVisible);
        dos.writeBoolean(demoAccepted);
        dos.writeBoolean(initialFormSearch);
        dos.writeBoolean(variantsSearch);
        dos.writeBoolean(buyEnabled);

        return os.toByteArray();
    }

    /**
     * Reads in the order serialize writes.
     */
    public final void deserialize(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        current = readLink(dis);
        int count = dis.readInt();
        // When count is -1, baseLinks stays null and the loop below does not run.
        baseLinks = count < 0 ? null : new BaseLink[count];
        for (int i = 0; i < count; i++) {
            baseLinks[i] = readLink(dis);
        }
        locale = readString(dis);
        version = readString(dis);
        fontSize = dis.readInt();
        cursorVisible = dis.readBoolean();
        demoAccepted = dis.readBoolean();
        initialFormSearch = dis.readBoolean();
        variantsSearch = dis.readBoolean();
        buyEnabled = dis.readBoolean();

        dis.close();
    }

    private static void writeString(DataOutputStream dos, String s) throws IOException {
        // The flag lets readString return null without reading a UTF string.
        dos.writeBoolean(s != null);
        if (s != null) dos.writeUTF(s);
    }

    private static String readString(DataInputStream dis) throws IOException {
        return dis.readBoolean() ? dis.readUTF() : null;
    }

    static void writeLink(DataOutputStream dos, BaseLink link) throws IOException {
        writeString(dos, link == null ? null : link.direction());
        if (link == null) return;
        // Null sequences are written as a zero count, so readLink returns an empty array rather
        // than null.
        int[] sequences = link.sequences == null ? new int[0] : link.sequences;
        // For example, "0409-0419" with {3, 1} is written as true, the UTF string, then 2, 3 and
        // 1.
        dos.writeInt(sequences.length);
        for (int i = 0; i < sequences.length; i++) {
            dos.writeInt(sequences[i]);
        }
    }

    static BaseLink readLink(DataInputStream dis) throws IOException {
        String direction = readString(dis);
        if (direction == null) return null;
        // The constructor splits at the first '-', which direction() always puts between the two
        // names.
        BaseLink link = new BaseLink(direction);
        link.sequences = new int[dis.readInt()];
        for (int i = 0; i < link.sequences.length; i++) {
            link.sequences[i] = dis.readInt();
        }
        return link;
    }
}
