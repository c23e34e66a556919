/*
 * Stand-in for the AES part of Realtek's Realsil DFU library, which no registry serves. The
 * vendor's key is not to be had: mSecretkey is a placeholder of 16 zero bytes.
 */
package com.realsil.android.blehub.dfu;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DfuService {

    public static byte[] mSecretkey = new byte[16];

    private static Cipher sCipher;

    /**
     * Sets up AES/ECB/NoPadding encryption with the key; the stand-in does not use the mode.
     * Returns false for a key it cannot use.
     */
    public static boolean aesInit(int mode, byte[] key) {
        try {
            sCipher = Cipher.getInstance("AES/ECB/NoPadding");
            sCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sCipher = null;
            return false;
        }
    }

    /**
     * Encrypts the 16-byte block in into out.
     */
    public static void aes_encrypt(byte[] in, byte[] out) {
        try {
            sCipher.doFinal(in, 0, 16, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
