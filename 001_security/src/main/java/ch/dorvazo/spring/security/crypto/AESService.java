/*
 * Contract for encrypting bytes or text into a string and decrypting it back.
 */
package ch.dorvazo.spring.security.crypto;

public interface AESService {

	String encrypt(byte[] textToEncrypt) throws EncryptionException;

	String encrypt(String textToEncrypt) throws EncryptionException;

	String decrypt(String encryptedText) throws EncryptionException;

}
