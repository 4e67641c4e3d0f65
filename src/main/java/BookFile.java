/**
 * One record of a server response: its type byte and its payload.
 */
public final class BookFile {
    public byte type;
    public byte[] data;
}
