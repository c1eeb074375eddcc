/*
 * Turns the hex camera ID string into bytes, takes the first 16 as the CBC IV, and decrypts the
 * rest with AES-256 keyed by the SHA-256 of the key string.
 */
package jp.co.evvilor.hadacamera.AES;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * カスタムURLで渡される暗号化カメラIDの復号.
 * 暗号化カメラIDは「IV(16byte) + 暗号文」の16進文字列、AES/CBC/PKCS5Padding、
 * 鍵は渡された値のSHA-256
 */
public class CameraEncryptionAES {

    public static String decrypt(String encrypted, String key) throws Exception {
        // Two hex digits make one byte; an odd final character is dropped because length / 2
        // rounds down.
        byte[] data = new byte[encrypted.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(encrypted.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        // Example: a 16-character ID encrypts to 32 bytes with its padding block, so the hex
        // string is (16 + 32) × 2 = 96 characters.
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
