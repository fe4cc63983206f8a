/*
 * Exposes three endpoints. One returns the caller's id, client id and issuer as read through
 * JWTSecurityService. The other two encrypt and decrypt request bodies with the shared AESService
 * and turn bad input into the library's exception types.
 */
package ch.dorvazo.spring.security.example;

import ch.dorvazo.spring.security.crypto.AESService;
import ch.dorvazo.spring.security.crypto.EncryptionException;
import ch.dorvazo.spring.security.exception.BadRequestException;
import ch.dorvazo.spring.security.exception.BusinessUnprocessableEntityException;
import ch.dorvazo.spring.security.oauth2.service.JWTSecurityService;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Reads the caller's identity through the library and encrypts texts.
 */
@RestController
public class ExampleController {

    private final JWTSecurityService securityService;

    private final AESService aesService;

    public ExampleController(JWTSecurityService securityService, AESService aesService) {
        this.securityService = securityService;
        this.aesService = aesService;
    }

    @GetMapping("/users/{id}")
    public Map<String, String> user(@PathVariable String id, Principal principal) {
        // The path id is passed along with the USER authority. The application test shows that a
        // caller named alice gets 403 for /users/bob.
        if (!securityService.hasAuthority(principal, "USER", id)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        // Map.of rejects null values, so an absent client id or issuer becomes an empty string.
        return Map.of("id", id,
            "clientId", securityService.getClientId(principal).orElse(""),
            "issuer", securityService.getIssuer(principal).orElse(""));
    }

    @PostMapping("/secrets")
    public String encrypt(@RequestBody(required = false) String text) throws EncryptionException {
        if (!StringUtils.hasText(text)) {
            throw new BadRequestException(460, "text is required");
        }
        return aesService.encrypt(text);
    }

    @PostMapping("/secrets/decrypt")
    public String decrypt(@RequestBody String encryptedText) {
        try {
            return aesService.decrypt(encryptedText);
        } catch (EncryptionException ex) {
            // The crypto failure's message becomes the single entry of the business error list.
            throw new BusinessUnprocessableEntityException(List.of(ex.getMessage()));
        }
    }

}
