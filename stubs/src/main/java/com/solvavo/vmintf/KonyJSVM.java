/*
 * Stand-in for the script runtime's data cipher: mode 1 encodes, and mode 0 gives back what mode 1
 * was given. A small reversible AES cipher on the JDK's own classes, with the stand-in's own key.
 */
package com.solvavo.vmintf;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KonyJSVM {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("stand-in data ky".getBytes(StandardCharsets.US_ASCII), "AES");

    private KonyJSVM() {}

    public static byte[] parseData(byte[] data, int mode, int type) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
