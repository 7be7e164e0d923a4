/*
 * Converts text to uppercase hex and back with Apache Commons Codec through one lazily created
 * shared instance; both directions use the platform default charset.
 */
package kz.welrelio.packages.hex;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DMCHex {

    private static DMCHex ourInstance = null;

    public static DMCHex get() {
        if (ourInstance == null) {
            ourInstance = new DMCHex();
        }
        return ourInstance;
    }

    //Конвертация данных в Hex
    public String encodeString(String text) {
        return Hex.encodeHexString(text.getBytes()).toUpperCase();
    }

    //Обратная конвертация Hex >>> String
    public String decodeString(String hexString) throws DecoderException {
        // Throws DecoderException when the input has odd length or a non-hex character; lower- and
        // uppercase digits both decode.
        return new String(Hex.decodeHex(hexString));
    }

    public String decodeString(char[] hexChars) throws DecoderException {
        return new String(Hex.decodeHex(hexChars));
    }
}
