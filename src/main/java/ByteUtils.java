/*
 * Static helpers for hex text, little-endian integer reads and byte-to-string decoding. Stream
 * readers take a DataInputStream that the caller has already positioned. Array readers take an
 * offset and read upward from it. readLeInt and readLeShort turn an IOException into 0, so a
 * stream that runs out gives 0 instead of an error.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteUtils {
    public static final void appendHexByte(byte value, StringBuffer sb) {
        char hex[]="0123456789abcdef".toCharArray();
        // Masking after the shift drops sign-extended bits. Byte -1 (0xff) gives high 15 and low
        // 15, written as "ff".
        int high=value>>4&0x0f;
        int low=value&0x0f;
        
        sb.append(hex[high]);
        sb.append(hex[low]);
    }

    public static final String toHex(byte[] bytes) {
        if (bytes==null) return null;
        StringBuffer sb=new StringBuffer(bytes.length*2);
        for(int i=0;i<bytes.length;i++) appendHexByte(bytes[i],sb);
        return sb.toString();
    }

    public static final String percentEncode(String str) {
        if (str==null) return null;
        StringBuffer sb=new StringBuffer(str.length()*3);
        for(int i=0;i<str.length();i++) {
            char ch=str.charAt(i);
            // A NUL character ends encoding, and any characters after it are dropped.
            if (ch==0) break;
            byte low,high;
            // Each UTF-16 unit becomes two escapes, low byte first: 'A' (0x0041) gives "%41%00".
            low=(byte)(ch&255);
            high=(byte)((ch>>8)&255);    
            sb.append('%');
            appendHexByte(low,sb);
            sb.append('%');
            appendHexByte(high,sb);
        }
        
        return sb.toString();
    }

    public static final int readLeInt(DataInputStream dis) {
        int a=-1;
        try {
            // The least significant byte comes first. Bytes 01 02 00 00 give 0x0201 = 513, and a
            // top byte of 0x80 or more makes the result negative.
            a=dis.readByte()&255;
            a|=(dis.readByte()&255)<<8;
            a|=(dis.readByte()&255)<<16;
            a|=(dis.readByte()&255)<<24;
        } catch (IOException e) {a=0;}
        
        return a;
    }

    public static final int readLeIntAt(byte[] bytes, int offset) {
        return (bytes[offset]&255)|
               ((bytes[offset+1]&255)<<8)|
               ((bytes[offset+2]&255)<<16)|
               ((bytes[offset+3]&255)<<24);
    }

    public static final int readLeShort(DataInputStream dis) {
        int a=-1;
        try {
            a=dis.readByte()&255;
            a|=(dis.readByte()&255)<<8;
        } catch (IOException e) {a=0;}
        
        // The cast sign-extends, so bytes ff ff give -1, not 65535.
        return (short)a;
    }
    public static final int readUnsignedByteAt(byte[] bytes, int offset) {
        return bytes[offset]&255;
    }

    /**
     * Unlike readLeShort, the result is unsigned: bytes ff ff give 65535.
     */
    public static final int readUnsignedShortAt(byte[] bytes, int offset) {
        int a;
        a=bytes[offset]&255;
        a|=(bytes[offset+1]&255)<<8;
        
        return a;
    }

    /**
     * One char per byte, with no charset decoding; stops early where the stream ends.
     */
    public static final String readCharString(DataInputStream dis,int length) {
        StringBuffer res=new StringBuffer(length);
        int c;
        try {
            while (--length>=0) {
                c=dis.read();
                if (c<0) break;
                res.append((char)c);
            }
        } catch (IOException e) {e.printStackTrace();}
        return res.toString();
    }

    public static final String decodeUtf16(byte[] bytes,int offset,int length) {
        StringBuffer res=new StringBuffer(length);
        // length counts bytes and is taken as even. Each pair, low byte first, gives one char.
        for(int i=offset;i<offset+length;i+=2) {
            int r=256*(bytes[i+1]&255)+(bytes[i]&255);
            res.append((char)r);
        }
        return res.toString();
    }

    public static final String readChars(DataInputStream dis,int length) {
        StringBuffer res=new StringBuffer(length/2);
        // length is in bytes. With length 5, the loop runs at i=0, 2 and 4, reading three chars
        // from six bytes.
        for(int i=0;i<length;i+=2) {
            int r=readLeShort(dis);
            res.append((char)r);
        }
        return res.toString();
    }

    /**
     * Returns a new array one longer, with e at the end. a is left unchanged, so the caller must
     * keep the result.
     */
    public static final int[] appendInt(int e,int[] a) {
        int[] res=new int[a.length+1];
        System.arraycopy(a,0,res,0,a.length);
        res[a.length]=e;
        
        return res;
    }
}
