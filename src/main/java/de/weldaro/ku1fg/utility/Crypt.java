/*
 * Turns a prefixed Base64 string back into text, returning null when the input has 12 or fewer
 * characters or the remainder fails to decode.
 */
package de.weldaro.ku1fg.utility;

import android.util.Base64;

public class Crypt {
    // The first 12 characters are skipped; the rest is Base64-decoded
    public static String decrypt(String code) {
        if(code.length() > 12) {
            String inp = code.substring(12);
            try {
                byte[] inp2 = Base64.decode(inp, Base64.DEFAULT);
                // The decoded bytes become text using the platform default charset.
                return new String(inp2);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
