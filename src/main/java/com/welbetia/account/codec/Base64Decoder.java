/*
 * Decodes a Base64 string and reads the resulting bytes as UTF-8 text.
 */
package com.welbetia.account.codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Provides methods to decode Base64 Strings
 */
public class Base64Decoder {

    public static String decodeBase64(String encodedString) {
        // Stays empty if building the text throws; malformed Base64 throws from Base64.decode,
        // which is outside the try.
        String decodeStr = "";
        byte[] dataDec  = Base64.decode(encodedString, Base64.DEFAULT);
        try {
           decodeStr  = new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Throwable e) {
            //Let's not throw exceptions
        }
        return decodeStr;

    }

}
