/*
 * Starts the example application and supplies the AESService it encrypts with.
 */
package ch.dorvazo.spring.security.example;

import ch.dorvazo.spring.security.crypto.AESService;
import ch.dorvazo.spring.security.crypto.AESServiceAbstract;
import ch.dorvazo.spring.security.crypto.EncryptionException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example app that uses the security library.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The empty anonymous subclass makes the abstract service usable as it is. The secret comes
     * from example.aes-secret, and a missing property or an EncryptionException from the
     * constructor stops the context from starting.
     */
    @Bean
    AESService aesService(@Value("${example.aes-secret}") String secret) throws EncryptionException {
        return new AESServiceAbstract(secret) {
        };
    }

}
