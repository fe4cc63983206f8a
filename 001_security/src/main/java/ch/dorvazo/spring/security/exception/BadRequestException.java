/*
 * Bad-request exception that keeps HTTP status 400 but also carries an application code from 457
 * to 499 that Spring's HttpStatus does not define.
 */
package ch.dorvazo.spring.security.exception;

import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;
import org.springframework.web.server.ResponseStatusException;

public class BadRequestException extends ResponseStatusException {

    /**
     * generated serial version id
     */
    private static final long serialVersionUID = 1L;

    private final int code;

    public BadRequestException(final int code, final String reason) {
        super(HttpStatus.BAD_REQUEST, reason, null);
        // Both checks run after the superclass is built and throw IllegalArgumentException, so
        // accepted codes are 457 to 499 inclusive, minus any that HttpStatus resolves.
        Assert.isTrue(code > 456 && code < 500, "code must be greater than 456 and lower than 500");
        Assert.isTrue(HttpStatus.resolve(code) == null, "code must be a non standard http code");
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
