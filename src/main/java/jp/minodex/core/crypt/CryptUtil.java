package jp.minodex.core.crypt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 保存する設定値の暗号化 (AES-256, CBC, PKCS5 padding).
 *
 * Keys and cipher texts are Base64 text, so they can be stored in SharedPreferences. Each
 * encryption uses a new random IV, which is stored in front of the cipher text; the same plain
 * text therefore gives a different cipher text every time.
 */
public class CryptUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The key is derived from this value, so it is the same on every launch and the stored values
     * stay readable across launches and updates.
     */
    private static final String KEY_SEED = "jp.minodex.core.crypt.CryptUtil:37bc3f1340cc4acf12c1eef824f79d07";

    /**
     * @return the key: the SHA-256 digest of KEY_SEED (256 bits) as Base64 text, or null when the
     *         platform has no SHA-256 (then every encryption fails)
     */
    public static String generateKeyString() {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param key   key from generateKeyString
     * @param plain text to encrypt
     * @return Base64 of IV followed by the cipher text; null for a null plain text, so that storing
     *         the result removes the value
     */
    public static String AESEncrypt(String key, String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * @param key        key from generateKeyString
     * @param cipherText text from AESEncrypt with the same key
     * @return the plain text
     * @throws Exception when cipherText is null, not Base64 or not encrypted with this key
     */
    public static String AESDecrypt(String key, String cipherText) throws Exception {
        if (cipherText == null) {
            throw new IllegalArgumentException("cipherText is null.");
        }
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("cipherText is too short.");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, UTF8);
    }

    private static SecretKeySpec secretKey(String key) {
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), ALGORITHM);
    }
}
