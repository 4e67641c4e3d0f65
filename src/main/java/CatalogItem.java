import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One history entry: the word, the direction it was looked up in with its bases, the lookup mode
 * and the id of the service it was looked up under.
 */
public final class CatalogItem {
    public final String word;
    public final BaseLink link;
    public final byte mode;
    public final int serviceId;

    public CatalogItem(String word, BaseLink link, byte mode, int serviceId) {
        this.word = word;
        this.link = link;
        this.mode = mode;
        this.serviceId = serviceId;
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        dos.writeUTF(word);
        PreferencesData.writeLink(dos, link);
        dos.writeByte(mode);
        dos.writeInt(serviceId);

        return os.toByteArray();
    }

    public static final CatalogItem fromBytes(byte[] data, int offset) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        return new CatalogItem(dis.readUTF(), PreferencesData.readLink(dis), dis.readByte(), dis.readInt());
    }
}
