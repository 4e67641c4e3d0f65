/*
 * Decodes an array of typed records into public fields: a 16-byte key, a growing list of typed
 * messages, a direction header, a name with its key strings, services and bases, and one record
 * kept raw. parseRecords dispatches each record by type in order, so a later record of the same
 * type overwrites the fields of an earlier one. Messages are the exception, because they
 * accumulate. Decoding failures become AppException with a numeric code.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResponseParser {
    /**
     * Set only by readKey, which keeps the record's own array.
     */
    public byte[] key = null;
    public byte[] messageTypes;
    public String[] messages;
    /**
     * Set by readHeader.
     */
    public BaseLink direction;
        
    public String name = null;
    /**
     * Sized by the count byte in the names record.
     */
    public String[] keys = null;
    public Article[] services = null;
    public RecordData[] bases = null;
   
    /**
     * The type 6 record is stored whole and not decoded.
     */
    public BookFile book;
    
    public ResponseParser() {
    }
    
    /**
     * Any length other than 16 fails with error 2 and leaves key unchanged.
     */
    public final void readKey(BookFile r) throws AppException{
        if (r.data.length == 16) {
            key = r.data;
        }else{
            throw new AppException((byte) 2);
        }
    }
    
    public final void appendMessage(BookFile r) {
        // Both arrays grow by one per record, keeping messageTypes[i] as the type of messages[i], as
        // showNextMessage expects. data must hold at least one byte.
        if (messageTypes == null) {
            messageTypes = new byte[1];
        } else {
            byte[] b = new byte[messageTypes.length + 1];
            System.arraycopy(messageTypes, 0, b, 0, messageTypes.length);
            messageTypes = b;
        }
        messageTypes[messageTypes.length - 1] = r.data[0];
	
        if (messages == null) {
            messages = new String[1];
        }else{
            String[] strs = new String[messages.length + 1];
            System.arraycopy(messages, 0, strs, 0, messages.length);
            messages = strs;
        }
        // The text is UTF-16 from byte 1 to the end, after the single type byte.
        messages[messages.length - 1] = ByteUtils.decodeUtf16(r.data, 1, r.data.length - 1);
    }
    
    public final void readHeader(BookFile r) {
        ByteArrayInputStream bis = new ByteArrayInputStream(r.data);
        DataInputStream dis = new DataInputStream(bis);
        // The direction is built from a fixed 9-unit string read from the start of the record.
        direction = new BaseLink(ByteUtils.readCharString(dis, 9));        
    }
    
    public final void readNames(BookFile r) throws AppException{
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(r.data);
            DataInputStream dis = new DataInputStream(bis);
        
            // Layout: a little-endian short length and the name, a count byte, then
            // length-prefixed keys until the data ends.
            this.name = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
            
            // The count byte is signed. A negative count, or more keys than counted, throws, and
            // the catch below turns that into error 12.
            keys = new String[dis.readByte()];
            int len = 0;
            int index = 0;
            
            // Reading stops at the end of the data, so fewer keys than counted leave null slots.
            while (bis.available() > 0) {
                len = ByteUtils.readLeShort(dis);
                keys[index++] = ByteUtils.readChars(dis, len);
            }
        }catch(Exception e){
            throw new AppException((byte) 12);
        }    
    }
    
    public final void readServices(BookFile r) throws AppException{
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(r.data, 0, r.data.length);
            DataInputStream dis = new DataInputStream(bis);
            int count = ByteUtils.readLeInt(dis);
            // Negative counts, or counts above the bytes left, fail before allocating. For
            // example, a count of 100 with 40 bytes left is rejected.
            if (count < 0 || count > bis.available()) {
                throw new AppException((byte) 6);
            }
            services = new Article[count];
            for(int i = 0; i < count; i++){
                services[i] = readService(dis);
            }
        
            // Bases follow the services in the same record and are checked the same way.
            count = ByteUtils.readLeInt(dis);
            if (count < 0 || count > bis.available()) {
                throw new AppException((byte) 6);
            }
            bases = new RecordData[count];
            for(int i = 0; i < count; i++){
                bases[i] = readBase(dis);
            }
        }catch(IOException e){
            // IOException from reading, including readService's sequence count check, becomes
            // error 6.
            throw new AppException((byte) 6); 
        }
    }
    
    /**
     * Types: 2 key, 3 message, 4 header, 5 names, 6 kept raw, 9 services and bases. Any other
     * type aborts with error 1.
     */
    public final void parseRecords(BookFile[] recs) throws AppException {      
        try {
            for(int i = 0; i < recs.length; i++){
                BookFile record;
                // Records are handled in array order; an exception stops at that record and keeps
                // the fields set by earlier ones.
                switch ((record = recs[i]).type) {
                    case 2:            
                        readKey(record);
                        break;
                        
                    case 3:     
                        appendMessage(record);     
                        break;
                      
                    case 4:         
                        readHeader(record);            
                        break;
                        
                    case 5: 
                        readNames(record);
                        break;
                        
                    case 6:
                        book = record;
                        break;

                    case 9:
                        readServices(record);
                        break;
            
                    default:
                        throw new AppException((byte) 1);
                }
            }
        } catch(OutOfMemoryError e){
            // Running out of memory while decoding becomes error 12; AppExceptions from the
            // readers pass through unchanged.
            throw new AppException((byte) 12);
        }
    }
    
    /**
     * Layout: an int sequence; title, path and description, each after a little-endian short
     * length; then an int count.
     */
    private static RecordData readBase(DataInputStream dis){
        RecordData r = new RecordData();
        r.sequence = ByteUtils.readLeInt(dis);
        r.title = ByteUtils.readCharString(dis, ByteUtils.readLeShort(dis));
        r.path = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
        r.description = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
        r.count = ByteUtils.readLeInt(dis);
        return r;	
    }
    
    /**
     * Layout: an int id; a paid byte where only 1 means paid; four short-length strings, of which
     * the second is skipped; then an int count of int sequences.
     */
    private static Article readService(DataInputStream dis) throws IOException{
        Article entry = new Article();
        entry.id = ByteUtils.readLeInt(dis);
        entry.paid = (dis.readByte() == 1);
        entry.title = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
        ByteUtils.readChars(dis, ByteUtils.readLeShort(dis)); // value not used
        entry.serviceName = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
        entry.body = ByteUtils.readChars(dis, ByteUtils.readLeShort(dis));
        int count = ByteUtils.readLeInt(dis);
        // Each sequence is a 4-byte int, so 20 bytes left allows at most 5.
        if (count < 0 || count > dis.available() / 4) {
            throw new IOException();
        }
        int[] sequences = new int[count];
        for(int i = 0; i < count; i++){
            sequences[i] = ByteUtils.readLeInt(dis);
        }
        entry.baseSequences = sequences;
        return entry;	
    }

    /**
     * Clears every decoded field, so one parser can be reused for the next response.
     */
    public final void reset(){
        bases = null;
        direction = null;
        key = null;
        name = null;
        messages = null;
        messageTypes = null;
        services = null;
        keys = null;         
        book = null;        
    }      
}
