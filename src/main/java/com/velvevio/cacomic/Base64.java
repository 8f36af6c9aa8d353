package com.velvevio.cacomic;

/**
 * Base64 text of bytes, for the upload form.
 */
public class Base64 {
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
