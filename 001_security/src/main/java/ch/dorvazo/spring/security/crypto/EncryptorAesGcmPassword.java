/*
 * Encrypt and decrypt form one round trip. Encrypt puts a random IV and salt in front of the GCM
 * output. Decrypt reads them back at fixed offsets to rebuild the same key and cipher parameters.
 * Both share one SecureRandom and the private key derivation, so the constants below fix the byte
 * layout on both sides, and changing any of them makes earlier outputs unreadable.
 */
package ch.dorvazo.spring.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES/GCM: each call draws a fresh salt and IV, derives the key from the password
 * and salt with PBKDF2, and returns Base64 of IV, salt and ciphertext (with its tag).
 */
public final class EncryptorAesGcmPassword {

    private static final String ENCRYPT_ALGO = "AES/GCM/NoPadding";

    /**
     * The tag is 16 bytes. doFinal appends it to the ciphertext on encrypt and checks it on
     * decrypt.
     */
    private static final int TAG_LENGTH_BIT = 128;

    /**
     * Decrypt slices exactly this many leading bytes off as the IV, so it must match what encrypt
     * wrote.
     */
    private static final int IV_LENGTH_BYTE = 12;

    private static final int SALT_LENGTH_BYTE = 16;

    /**
     * Each encrypt and each decrypt pays for a full PBKDF2 run of 65536 rounds, because the key is
     * derived afresh on every call.
     */
    private static final int ITERATION_COUNT = 65536;

    private static final int KEY_LENGTH_BIT = 256;

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptorAesGcmPassword() {

    }

    public static String encrypt(byte[] plain, String password) throws GeneralSecurityException {
        byte[] salt = randomBytes(SALT_LENGTH_BYTE);
        byte[] iv = randomBytes(IV_LENGTH_BYTE);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(password, salt), new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        // For a 5-byte input the ciphertext is 5 + 16 tag bytes = 21, the packed buffer is 12 + 16
        // + 21 = 49 bytes, and the Base64 text is 68 characters.
        byte[] cipherText = cipher.doFinal(plain);
        return Base64.getEncoder()
            .encodeToString(ByteBuffer.allocate(iv.length + salt.length + cipherText.length)
                .put(iv)
                .put(salt)
                .put(cipherText)
                .array());
    }

    /**
     * Expects IV at bytes 0 to 11, salt at 12 to 27 and the rest as ciphertext plus tag. A wrong
     * password or any changed byte fails the tag check in doFinal with AEADBadTagException. Fewer
     * than 28 decoded bytes make buffer.get throw BufferUnderflowException. Non-Base64 text makes
     * decode throw IllegalArgumentException.
     */
    public static String decrypt(String base64, String password) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(base64));
        byte[] iv = new byte[IV_LENGTH_BYTE];
        byte[] salt = new byte[SALT_LENGTH_BYTE];
        buffer.get(iv).get(salt);
        byte[] cipherText = new byte[buffer.remaining()];
        buffer.get(cipherText);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(password, salt), new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The same password and salt always derive the same 256-bit key, which is why decrypt can
     * rebuild the key from the stored salt alone.
     */
    private static SecretKey secretKey(String password, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH_BIT))
            .getEncoded();
        return new SecretKeySpec(key, "AES");
    }

}
