/*
 * Holds one record's fields and converts them to and from bytes through Data streams. deserialize
 * reads in the same order that serialize writes: an int, three modified-UTF-8 strings, then an
 * int. The two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordData {
    public int sequence;
    public String title;
    public String path;
    public String description;
    public int count;
    
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(os);
        
        dos.writeInt(sequence);
        // writeUTF throws on a null string, or on one whose encoding exceeds 65535 bytes.
        dos.writeUTF(title);
        dos.writeUTF(path);
        dos.writeUTF(description);
        dos.writeInt(count);
        
        return os.toByteArray();
    }

    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream is=new ByteArrayInputStream(data);
        DataInputStream dis=new DataInputStream(is);
        
        sequence=dis.readInt();
        title=dis.readUTF();
        path=dis.readUTF();
        description=dis.readUTF();
        count=dis.readInt();
                
        dis.close();
        is.close();
    }
}
