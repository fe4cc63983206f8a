/*
 * Implements the encryption contract with one secret given at construction, passing the cipher
 * work to EncryptorAesGcmPassword and hex-encoding its string output so that the ciphertext
 * travels as hex digits.
 */
package ch.dorvazo.spring.security.crypto;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public abstract class AESServiceAbstract implements AESService {

    private final String secretText;

    public AESServiceAbstract(final String secretText) throws EncryptionException {
        this.secretText = secretText;
    }

    @Override
    public String encrypt(String textToEncrypt) throws EncryptionException {
        // Text is turned into UTF-8 bytes and then takes the same path as raw bytes.
        return encrypt(textToEncrypt.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String encrypt(byte[] textToEncrypt) throws EncryptionException {
        try {
            final String encryptedTextBase64 = EncryptorAesGcmPassword.encrypt(textToEncrypt, secretText);
            // The encryptor's string result is UTF-8 encoded and then hex encoded, and decrypt
            // undoes the hex step first.
            return Hex.encodeHexString(encryptedTextBase64.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new EncryptionException("invalid encrypt", ex);
        }
    }

    @Override
    public String decrypt(String encryptedText) throws EncryptionException {
        try {
            return EncryptorAesGcmPassword.decrypt(new String(Hex.decodeHex(encryptedText)), secretText);
        } catch (Exception ex) {
            // Any failure, including malformed hex or an error from the encryptor, surfaces as
            // EncryptionException with the cause kept.
            throw new EncryptionException("invalid decrypt", ex);
        }
    }

}
