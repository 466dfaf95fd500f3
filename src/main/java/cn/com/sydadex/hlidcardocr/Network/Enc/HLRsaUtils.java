/*
 * The constructor reads the certificate once. Both public methods go through run, which returns
 * null on any failure, so callers get an empty string instead of an exception.
 */
package cn.com.sydadex.hlidcardocr.Network.Enc;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * 使用应用assets中证书的公钥做RSA加解密（RSA/ECB/PKCS1Padding，密文以Base64传输）
 */
public class HLRsaUtils {
    private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";
    private PublicKey mPublicKey;

    public HLRsaUtils(Context context, String cerFileName) {
        try (InputStream in = context.getAssets().open(cerFileName)) {
            mPublicKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        } catch (IOException | GeneralSecurityException e) {
            // 证书缺失时加解密返回空串，请求会被服务器拒绝
            mPublicKey = null;
        }
    }

    /** 公钥加密 */
    public String encryptByPublicKey(String data) {
        // PKCS#1 padding limits one call to the key size in bytes minus 11, for example 117 bytes
        // for a 1024-bit key; longer input fails and gives "".
        byte[] result = run(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8));
        return result == null ? "" : Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /** 公钥解密服务器用私钥加密的数据 */
    public String decryptByPublicKey(String data) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException here, before run is
        // entered.
        byte[] result = run(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.DEFAULT));
        return result == null ? "" : new String(result, StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] data) {
        if (mPublicKey == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, mPublicKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
