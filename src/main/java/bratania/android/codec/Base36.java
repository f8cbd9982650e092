package bratania.android.codec;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Converts bytes to and from a base-36 string through a BigInteger.
 */
public final class Base36 {

    public static String toBase36(byte[] data){
        if(data.length == 0)
            return new String();
        // A leading 1 byte keeps the number positive and the data's leading 0x00 and 0xFF bytes.
        byte[] marked = new byte[data.length + 1];
        marked[0] = 1;
        System.arraycopy(data, 0, marked, 1, data.length);
        BigInteger bigInt = new BigInteger(marked);
        return bigInt.toString(36);
    }//toBase36()


    public static byte[] fromBase36(String data){
        if(data.trim().length() == 0)
            return new byte[0];
        BigInteger bigInt = new BigInteger(data, 36);
        byte[] marked = bigInt.toByteArray();
        return Arrays.copyOfRange(marked, 1, marked.length);
    }//fromBase36()


}
