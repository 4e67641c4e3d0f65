/*
 * Holds one service's id, paid flag, title, service name, linked body text and base sequence
 * numbers, and turns them into bytes and back with DataOutputStream and DataInputStream. serialize
 * and deserialize must handle the same fields in the same order, or every field after a mismatch
 * is read wrongly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One service of the server's services list, kept in "ServicesInfoStorage" once chosen.
 */
public final class Article {
    public int id;
    public boolean paid;
    public String title;
    public String serviceName;
    /** Text with [url=TARGET]label[/url] links. */
    public String body;
    public int[] baseSequences;

    /**
     * Field order here must match deserialize.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        dos.writeInt(id);
        dos.writeBoolean(paid);
        // writeUTF throws on a null string, so title, serviceName and body must be set before
        // saving.
        dos.writeUTF(title);
        dos.writeUTF(serviceName);
        dos.writeUTF(body);
        // The count goes before the ints so that deserialize knows how many to read; {3, 1, 2}
        // becomes 4 + 3 × 4 = 16 bytes.
        dos.writeInt(baseSequences.length);
        for (int i = 0; i < baseSequences.length; i++) {
            dos.writeInt(baseSequences[i]);
        }

        return os.toByteArray();
    }

    public final void deserialize(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        id = dis.readInt();
        paid = dis.readBoolean();
        title = dis.readUTF();
        serviceName = dis.readUTF();
        body = dis.readUTF();
        // The array is sized from the stored count, so a negative count throws
        // NegativeArraySizeException.
        baseSequences = new int[dis.readInt()];
        for (int i = 0; i < baseSequences.length; i++) {
            baseSequences[i] = dis.readInt();
        }

        dis.close();
    }
}
