package io.codef.cfcertmanager.util;

/**
 * BASE64 decoding for the DER files that CFCertTransfer writes. Line breaks in the text are passed
 * over.
 */
public class Base64 {
    public static byte[] decode(char[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }
}
