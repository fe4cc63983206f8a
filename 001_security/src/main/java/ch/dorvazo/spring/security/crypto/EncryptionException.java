package ch.dorvazo.spring.security.crypto;

/**
 * Thrown when a text cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    /**
     * generated serial version id
     */
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as the cause, so callers can see why it failed.
     */
    public EncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
