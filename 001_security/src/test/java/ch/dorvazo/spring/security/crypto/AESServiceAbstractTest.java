/*
 * Tests AESServiceAbstract through an empty anonymous subclass. It checks that the output is
 * lowercase hex, that encryption varies per call, and that the text survives a round trip. It also
 * checks that a wrong secret or malformed input is refused with EncryptionException.
 */
package ch.dorvazo.spring.security.crypto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;

import org.junit.jupiter.api.Test;

class AESServiceAbstractTest {

    /**
     * The constructor can throw EncryptionException, so every caller declares it.
     */
    private static AESService service(String secret) throws EncryptionException {
        return new AESServiceAbstract(secret) {
        };
    }

    @Test
    void encryptGivesHexThatDecryptsBackWithTheSameSecret() throws EncryptionException {
        AESService service = service("secret-1");

        String encrypted = service.encrypt("hello wörld");

        // Encrypting the same text twice gives different output, so each call adds randomness. The
        // non-ASCII character checks that the text survives the round trip intact.
        assertThat(encrypted).matches("[0-9a-f]+").isNotEqualTo(service.encrypt("hello wörld"));
        assertThat(service.decrypt(encrypted)).isEqualTo("hello wörld");
        // The byte-array overload decrypts to the same String as the bytes read as text.
        assertThat(service.decrypt(service.encrypt(new byte[] { 'a', 'b' }))).isEqualTo("ab");
    }

    @Test
    void badHexOrAnotherSecretIsRefused() throws EncryptionException {
        String encrypted = service("secret-1").encrypt("hello");

        assertThatExceptionOfType(EncryptionException.class).isThrownBy(() -> service("secret-2").decrypt(encrypted));
        // "zz" is not hex. "abcd" is valid hex, yet it is still refused.
        assertThatExceptionOfType(EncryptionException.class).isThrownBy(() -> service("secret-1").decrypt("zz"));
        assertThatExceptionOfType(EncryptionException.class).isThrownBy(() -> service("secret-1").decrypt("abcd"));
    }

}
