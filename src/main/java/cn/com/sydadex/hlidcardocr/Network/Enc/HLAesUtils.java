/*
 * Instances hold only a SecureRandom, which getRandomKey uses; encrypt and decrypt take the key on
 * each call. A key from getRandomKey is 16 ASCII characters, so it gives 16 key bytes, that is
 * AES-128.
 */
package cn.com.sydadex.hlidcardocr.Network.Enc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NoPadding加解密：明文按16字节补0，密文以Base64传输；密钥为16个字符
 */
public class HLAesUtils {
    private static final String ALGORITHM = "AES/ECB/NoPadding";
    /**
     * 62 characters, each one byte in UTF-8, so a 16-character key is always 16 bytes.
     */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom mRandom = new SecureRandom();

    /** 随机生成16个字符的密钥 */
    public String getRandomKey() {
        StringBuilder key = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(mRandom.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public String encrypt(String content, String key) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // Rounds the length up to a multiple of 16 with zero bytes: 20 bytes become (20+15)/16*16
        // = 32, 16 stay 16, and empty input stays empty.
        data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, data, key), Base64.NO_WRAP);
    }

    /** 解密后去掉末尾补的0 */
    public String decrypt(String content, String key) {
        byte[] data = run(Cipher.DECRYPT_MODE, Base64.decode(content, Base64.DEFAULT), key);
        int end = data.length;
        // Every trailing zero byte is removed, so plaintext that itself ended in NUL characters
        // loses them.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Crypto failures, such as a key that is not 16, 24 or 32 bytes long, surface as an
            // unchecked IllegalStateException.
            throw new IllegalStateException("AES运算失败", e);
        }
    }
}
