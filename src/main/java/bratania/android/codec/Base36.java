package bratania.android.codec;

import java.math.BigInteger;

/**
 * Converts bytes to and from a base-36 string through a signed BigInteger.
 */
public final class Base36 {

    public static String toBase36(byte[] data){
        if(data.length == 0)
            return new String();
        // The bytes are read as a signed two's-complement number, so a leading byte of 0x80 or
        // above gives a negative value and a leading "-" in the text.
        BigInteger bigInt = new BigInteger(data);
        return bigInt.toString(36);
    }//toBase36()


    public static byte[] fromBase36(String data){
        if(data.trim().length() == 0)
            return new byte[0];
        BigInteger bigInt = new BigInteger(data, 36);
        // toByteArray returns the minimal form, so leading zero bytes of the input are lost; for
        // example {0, 5} encodes to "5" and decodes to {5}.
        return bigInt.toByteArray();
    }//fromBase36()


}
