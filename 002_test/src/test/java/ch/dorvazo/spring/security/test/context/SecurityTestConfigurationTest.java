/*
 * Tests the test-support configuration that replaces real OAuth2 infrastructure. The first test
 * checks that, once an issuer URI is set, a Mockito mock stands in for the JWT decoder of the
 * running web stack, and that no decoder exists without that property. The second checks that a
 * reactive context resolves its client manager to one that hands out a fixed bearer token for
 * registrations the repository knows and nothing for others, even though a failing manager is also
 * registered.
 */
package ch.dorvazo.spring.security.test.context;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;

import reactor.core.publisher.Mono;

class SecurityTestConfigurationTest {

    /**
     * Port 1 on the loopback address is the configured issuer, so the decoder cannot come from a
     * working issuer lookup.
     */
    private static final String ISSUER_URI = "spring.security.oauth2.resourceserver.jwt.issuer-uri=http://127.0.0.1:1/unreachable";

    /**
     * Builds an authorize request for the given registration id with a fixed principal name that
     * no assertion looks at.
     */
    private static OAuth2AuthorizeRequest request(String registrationId) {
        return OAuth2AuthorizeRequest.withClientRegistrationId(registrationId).principal("alice").build();
    }

    @Test
    void mockDecoderStandsInForTheIssuer() {
        new WebApplicationContextRunner().withUserConfiguration(SecurityTestConfiguration.class)
            .withPropertyValues(ISSUER_URI)
            .run(context -> {
                assertThat(Mockito.mockingDetails(context.getBean(JwtDecoder.class)).isMock()).isTrue();
                assertThat(context).doesNotHaveBean(ReactiveJwtDecoder.class);
            });
        new ReactiveWebApplicationContextRunner().withUserConfiguration(SecurityTestConfiguration.class)
            .withPropertyValues(ISSUER_URI)
            .run(context -> {
                assertThat(Mockito.mockingDetails(context.getBean(ReactiveJwtDecoder.class)).isMock()).isTrue();
                assertThat(context).doesNotHaveBean(JwtDecoder.class);
            });
        // Without the issuer property no JwtDecoder is registered at all, mock or real.
        new WebApplicationContextRunner().withUserConfiguration(SecurityTestConfiguration.class)
            .run(context -> assertThat(context).doesNotHaveBean(JwtDecoder.class));
    }

    @Test
    void primaryClientManagerGivesATestTokenForKnownRegistrationsOnly() {
        ClientRegistration registration = ClientRegistration.withRegistrationId("service")
            .clientId("client")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
            .tokenUri("http://127.0.0.1:1/token")
            .build();
        // The registration property uses the same id, service, as the in-memory repository.
        // realManager always fails, so a successful authorize call shows that the bean resolved by
        // type is another, primary manager.
        new ReactiveWebApplicationContextRunner().withUserConfiguration(SecurityTestConfiguration.class)
            .withPropertyValues("spring.security.oauth2.client.registration.service.client-id=client")
            .withBean(ReactiveClientRegistrationRepository.class,
                () -> new InMemoryReactiveClientRegistrationRepository(registration))
            .withBean("realManager", ReactiveOAuth2AuthorizedClientManager.class,
                () -> request -> Mono.error(new IllegalStateException("no server")))
            .run(context -> {
                ReactiveOAuth2AuthorizedClientManager manager = context.getBean(ReactiveOAuth2AuthorizedClientManager.class);
                OAuth2AuthorizedClient client = manager.authorize(request("service")).block();

                // Expected: the fixed token value test== of type Bearer, tied to the exact
                // registration instance from the repository. An id the repository lacks completes
                // empty rather than with an error.
                assertThat(client.getAccessToken().getTokenValue()).isEqualTo("test==");
                assertThat(client.getAccessToken().getTokenType()).isEqualTo(OAuth2AccessToken.TokenType.BEARER);
                assertThat(client.getClientRegistration()).isSameAs(registration);
                assertThat(manager.authorize(request("unknown")).blockOptional()).isEmpty();
            });
    }

}
