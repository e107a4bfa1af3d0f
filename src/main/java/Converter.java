/*
 * Writes and reads big-endian ints and longs in byte arrays and converts strings to and from UTF-8
 * bytes. packLong and unpackLong split a long into two ints, high word first. Both string methods
 * fall back to the platform default encoding if UTF-8 is not supported.
 */
import java.io.UnsupportedEncodingException;

public class Converter {   
    final static String ENCODING = "UTF-8";

    static void packInt(byte[] arr, int offs, int val) 
    { 
        arr[offs]   = (byte)(val >> 24);
        arr[offs+1] = (byte)(val >> 16);
        arr[offs+2] = (byte)(val >>  8);
        arr[offs+3] = (byte)val;
    }

    static int unpackInt(byte[] arr, int offs) 
    {
        // Only the top byte keeps its sign when widened, giving the result its sign; the other
        // bytes are masked to 0..255 so they add no ones above their position, e.g. bytes FF FF FF
        // FE give -2.
        return (arr[offs] << 24) | ((arr[offs+1] & 0xFF) << 16) 
            | ((arr[offs+2] & 0xFF) << 8) | (arr[offs+3] & 0xFF);
    }

    static void packLong(byte[] arr, int offs, long val) 
    { 
        packInt(arr, offs, (int)(val >> 32));
        packInt(arr, offs+4, (int)val);
    }
    
    static long unpackLong(byte[] arr, int offs) 
    { 
        // The low word is masked to 32 bits so a negative low int doesn't fill the high half with
        // ones.
        return ((long)Converter.unpackInt(arr, offs) << 32) | (Converter.unpackInt(arr, offs+4) & 0xFFFFFFFFL);
    }
    
    static byte[] packString(String str) 
    {
        try { 
            return str.getBytes(ENCODING);
        } catch (UnsupportedEncodingException x) { 
            return str.getBytes();
        }
    }
    
    static String unpackString(byte[] arr, int offs, int len)
    {
        try { 
            return new String(arr, offs, len, ENCODING);
        } catch (UnsupportedEncodingException x) { 
            return new String(arr, offs, len);
        }
    }
}
