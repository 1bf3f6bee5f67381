/*
 * Decrypts Base64 AES text, reading the key from a JVM system property and turning any failure
 * into one localized business exception.
 */
package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * AES 解密（Base64 密文）；密钥取系统参数 eb.aes.key（16/24/32 字节），未设置时解密失败
 */
public class EncryptUtils {

    private static final String KEY_PROPERTY = "eb.aes.key";

    /**
     * Text that StringUtils.isEmpty accepts is returned as is. The property is read on every call,
     * so setting or clearing it takes effect at once. A key of the wrong length, bad padding or
     * malformed Base64 all end in the catch below.
     */
    public static String aesDecrypt(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] key = System.getProperty(KEY_PROPERTY, "").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(ResManager.loadKDString("解密失败，请检查数据源的用户名和密码。", "EncryptUtils_0", "epm-eb-common"));
        }
    }
}
