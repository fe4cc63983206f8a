/*
 * Supplies test-only OAuth2 beans so that tests can run without a real identity provider. When the
 * issuer URI condition matches, a Mockito mock JWT decoder is registered. The reactive or servlet
 * variant is chosen by web application type, and only when the application defines no decoder of
 * its own. When OAuth2 clients are configured in a reactive application, a primary authorized
 * client manager looks up the client registration and returns a fixed bearer token without calling
 * any token endpoint. Each bean prints a marker line to standard output when it is created.
 */
package ch.dorvazo.spring.security.test.context;

import java.time.Duration;
import java.time.Instant;

import org.mockito.Mockito;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.oauth2.client.ClientsConfiguredCondition;
import org.springframework.boot.autoconfigure.security.oauth2.resource.IssuerUriCondition;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;

import reactor.core.publisher.Mono;

/**
 * With proxyBeanMethods false, bean methods are not intercepted, so calling one directly would
 * build a new instance; none of them call each other here.
 */
@TestConfiguration(proxyBeanMethods = false)
public class SecurityTestConfiguration {

    /**
     * The whole nested group is skipped unless IssuerUriCondition matches.
     */
    @Configuration(proxyBeanMethods = false)
    @Conditional(IssuerUriCondition.class)
    static class OAUTH2ResourceServerSecurityConfiguration {

        /**
         * ConditionalOnMissingBean lets a decoder defined by the application win over this mock.
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
        @ConditionalOnClass({ReactiveJwtDecoder.class})
        ReactiveJwtDecoder reactiveJwtDecoder() {
            System.out.println("*** mock ReactiveJwtDecoder");
            // The mock has no stubbing, so a test must stub decode itself to get a Jwt back.
            return Mockito.mock(ReactiveJwtDecoder.class);
        }

        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
        @ConditionalOnClass({JwtDecoder.class})
        JwtDecoder jwtDecoder() {
            System.out.println("*** mock JwtDecoder");
            return Mockito.mock(JwtDecoder.class);
        }
    }

    /**
     * The group is only considered when ClientsConfiguredCondition matches.
     */
    @Configuration(proxyBeanMethods = false)
    @Conditional(ClientsConfiguredCondition.class)
    static class OAUTH2ClientSecurityConfiguration {

        /**
         * Primary makes this manager the one injected when several managers exist; there is no
         * missing-bean guard, so it is registered alongside any application manager.
         */
        @Bean
        @Primary
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
        @ConditionalOnClass({ReactiveClientRegistrationRepository.class})
        ReactiveOAuth2AuthorizedClientManager reactiveOAuth2AuthorizedClientManager(
            ReactiveClientRegistrationRepository clientRegistrationRepository) {
            System.out.println("*** mock ReactiveClientRegistrationRepository");
            return new ReactiveOAuth2AuthorizedClientManagerMock(clientRegistrationRepository);
        }

        static class ReactiveOAuth2AuthorizedClientManagerMock implements ReactiveOAuth2AuthorizedClientManager {

            private final ReactiveClientRegistrationRepository clientRegistrationRepository;

            ReactiveOAuth2AuthorizedClientManagerMock(final ReactiveClientRegistrationRepository clientRegistrationRepository) {
                this.clientRegistrationRepository = clientRegistrationRepository;
            }

            @Override
            public Mono<OAuth2AuthorizedClient> authorize(final OAuth2AuthorizeRequest authorizeRequest) {
                final String clientRegistrationId = authorizeRequest.getClientRegistrationId();
                // The result is empty whenever the repository lookup emits nothing, so an unknown
                // registration id yields no authorized client rather than an error from here.
                // Otherwise the principal name is always principal-test. The token was issued one
                // minute before now and expires ten minutes after now, so it is valid for 11
                // minutes from the moment of authorization. The two Instant.now calls are separate
                // clock reads.
                return clientRegistrationRepository.findByRegistrationId(clientRegistrationId)
                    .doOnNext(c -> System.out.println("mock access_token for " + c.getClientId()))
                    .map(r -> new OAuth2AuthorizedClient(
                        r,
                        "principal-test",
                        new OAuth2AccessToken(
                            OAuth2AccessToken.TokenType.BEARER,
                            "test==",
                            Instant.now().minus(Duration.ofMinutes(1L)),
                            Instant.now().plus(Duration.ofMinutes(10L))
                        )

                    ));
            }
        }

    }

}
