package org.sytavik.wbpalmstar.platform.mam;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The server sends the access token encrypted with the password the user typed: AES/CTR with the
// MD5 of the password as key, as Base64 text. A wrong password gives garbage, which the p2 check
// then refuses.
final class PasswordCipher {
    static String decrypt(String p1, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // MD5 gives 16 bytes, so the key is AES-128.
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // CTR adds no padding: the text has as many bytes as the decoded Base64, e.g. 24 give 24.
        return new String(cipher.doFinal(Base64.decode(p1, Base64.DEFAULT)), "UTF-8");
    }
}
