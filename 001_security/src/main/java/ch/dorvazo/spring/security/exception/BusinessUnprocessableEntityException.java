/*
 * Exception that maps to HTTP 422 and carries a list of business-rule reasons instead of a single
 * reason text.
 */
package ch.dorvazo.spring.security.exception;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class BusinessUnprocessableEntityException extends ResponseStatusException {

    /**
     * generated serial version id
     */
    private static final long serialVersionUID = 1L;

    private final List<String> reasons;

    public BusinessUnprocessableEntityException(@NotNull List<@NotEmpty String> reasons) {
        // No reason string goes to the superclass, so the messages live only in the list, which is
        // stored as given and not copied.
        super(HttpStatus.UNPROCESSABLE_ENTITY);
        this.reasons = reasons;
    }

    public List<String> getReasons() {
        return reasons;
    }

}
