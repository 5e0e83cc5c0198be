package com.jalvebex.paiku.Upgrader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要算法的实现
 */
public class MD5Digest {
    private MessageDigest     __md5           = null;
    private StringBuffer      __digestBuffer  = null;

    public MD5Digest() throws NoSuchAlgorithmException {
        __md5 = MessageDigest.getInstance("MD5");
        __digestBuffer = new StringBuffer();
    }

    public String md5crypt (String input)  {
        byte[] digest = null;

        __digestBuffer.setLength(0);

        digest = __md5.digest(input.getBytes());

        for (int i=0; i<digest.length; i++) {
            __digestBuffer.append(toHex(digest[i]));
        }

        return __digestBuffer.toString();
    }


    public String toHex (byte one) {
        String HEX = "0123456789abcdef";

        char[] result = new char[2];
        result[0] = HEX.charAt (  (one & 0xf0) >> 4);
        result[1] = HEX.charAt (one & 0x0f);

        return new String (result);
    }

}
