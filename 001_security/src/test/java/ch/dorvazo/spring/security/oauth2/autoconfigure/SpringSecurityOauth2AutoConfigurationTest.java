/*
 * Starts SpringSecurityOauth2AutoConfiguration in servlet and reactive web contexts against an
 * in-process mock OAuth2 server. It checks which resolver bean each property set creates, and that
 * resolved managers accept tokens only from the configured issuers. Tokens carry USER for the
 * client app and ADMIN for other, and spring.application.name is app. So an authority set of
 * exactly USER shows that roles are read for the application name. The mock server is started once
 * before all tests and shut down after them.
 */
package ch.dorvazo.spring.security.oauth2.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import ch.dorvazo.spring.security.oauth2.resource.DefaultJwtGrantedAuthoritiesConverter;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.OAuth2ResourceServerMultiTenantProperties;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.web.MultiTenant;
import ch.dorvazo.spring.security.oauth2.service.JWTSecurityService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.web.server.ServerWebExchange;

class SpringSecurityOauth2AutoConfigurationTest {

	/**
	 * One server serves every tenant. Each tenant name gives a distinct issuer URL on the same
	 * server, so a token from an unlisted tenant is still validly signed by a reachable issuer.
	 */
	private static final MockOAuth2Server ISSUER = new MockOAuth2Server();

	/**
	 * The property prefix that MultitenancyConfiguredCondition binds. Entries are set by index, as
	 * in [0].issuer-uri.
	 */
	private static final String MULTITENANT = "spring.security.oauth2.resourceserver.multitenant";

	/**
	 * Context runners are immutable, and withPropertyValues returns a new runner, so each test
	 * adds its properties without affecting the others. ResourceServerProperties is registered so
	 * that the Boot resource server properties bind without Boot's own resource server
	 * auto-configuration.
	 */
	private final WebApplicationContextRunner servlet = new WebApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(SpringSecurityOauth2AutoConfiguration.class))
		.withUserConfiguration(ResourceServerProperties.class)
		.withPropertyValues("spring.application.name=app");

	private final ReactiveWebApplicationContextRunner reactive = new ReactiveWebApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(SpringSecurityOauth2AutoConfiguration.class))
		.withUserConfiguration(ResourceServerProperties.class)
		.withPropertyValues("spring.application.name=app");

	/**
	 * Binds the resource server properties as Boot's resource server auto-configuration does in an
	 * app.
	 */
	@EnableConfigurationProperties(OAuth2ResourceServerProperties.class)
	static class ResourceServerProperties {

	}

	@BeforeAll
	static void startIssuer() {
		ISSUER.start();
	}

	@AfterAll
	static void stopIssuer() {
		ISSUER.shutdown();
	}

	/**
	 * The same string is used in properties and is embedded in tokens, so configured and token
	 * issuers compare equal.
	 */
	private static String issuer(String tenant) {
		return ISSUER.issuerUrl(tenant).toString();
	}

	/**
	 * Issues a token from the tenant's issuer with subject uuid-1 and audience aud.
	 * resource_access gives different roles to app and other, which lets tests see which client's
	 * roles were picked.
	 */
	private static String token(String tenant) {
		return ISSUER.issueToken(tenant, "uuid-1", "aud", Map.of("preferred_username", "alice", "resource_access",
				Map.of("app", Map.of("roles", List.of("USER")), "other", Map.of("roles", List.of("ADMIN")))))
			.serialize();
	}

	/**
	 * The resolver sees only the request, so the token goes in the Authorization header. The
	 * chosen manager then authenticates the same token as a BearerTokenAuthenticationToken.
	 */
	private static Authentication authenticate(AuthenticationManagerResolver<HttpServletRequest> resolver,
			String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Bearer " + token);
		return resolver.resolve(request).authenticate(new BearerTokenAuthenticationToken(token));
	}

	/**
	 * Reactive version. block waits for the result so the assertions run on the test thread. If
	 * resolve emits nothing, flatMap stays empty and block returns null.
	 */
	private static Authentication authenticate(ReactiveAuthenticationManagerResolver<ServerWebExchange> resolver,
			String token) {
		ServerWebExchange exchange = MockServerWebExchange
			.from(MockServerHttpRequest.get("/").header("Authorization", "Bearer " + token));
		return resolver.resolve(exchange)
			.flatMap(manager -> manager.authenticate(new BearerTokenAuthenticationToken(token)))
			.block();
	}

	@Test
	void autoConfigurationsAreRegistered() {
		// Reads the auto-configuration import files on the classpath. The test fails if any of the
		// three class names is not registered there.
		assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader()).getCandidates())
			.contains(SpringSecurityOauth2AutoConfiguration.class.getName(),
					"ch.dorvazo.spring.security.reactive.error.ErrorWebFluxAutoConfiguration",
					"ch.dorvazo.spring.security.servlet.error.ErrorMvcAutoConfiguration");
	}

	@Test
	void exactlyOneResolverMatchesTheIssuerProperties() {
		// With no issuer properties, the security service and converter beans exist but no
		// resolver is created.
		servlet.run(context -> assertThat(context).hasSingleBean(JWTSecurityService.class)
			.hasSingleBean(DefaultJwtGrantedAuthoritiesConverter.class)
			.doesNotHaveBean(AuthenticationManagerResolver.class));
		// A single issuer-uri gives only the default single-issuer resolver.
		servlet.withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=" + issuer("a"))
			.run(context -> assertThat(context.getBeansOfType(AuthenticationManagerResolver.class))
				.containsOnlyKeys("defaultJwtIssuerAuthenticationManagerResolver"));
		// When both the single issuer and the multitenant list are set, only the multitenant
		// resolver exists. The two conditions exclude each other.
		servlet.withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=" + issuer("a"),
				MULTITENANT + "[0].issuer-uri=" + issuer("a"))
			.run(context -> assertThat(context.getBeansOfType(AuthenticationManagerResolver.class))
				.containsOnlyKeys("jwtIssuerAuthenticationManagerResolver"));
		// The reactive context mirrors the servlet one with reactive bean names.
		reactive.withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=" + issuer("a"))
			.run(context -> assertThat(context.getBeansOfType(ReactiveAuthenticationManagerResolver.class))
				.containsOnlyKeys("defaultJwtIssuerReactiveAuthenticationManagerResolver"));
		reactive.withPropertyValues(MULTITENANT + "[0].issuer-uri=" + issuer("a"))
			.run(context -> assertThat(context.getBeansOfType(ReactiveAuthenticationManagerResolver.class))
				.containsOnlyKeys("jwtIssuerReactiveAuthenticationManagerResolver"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void servletMultiTenantResolverTrustsOnlyTheListedIssuers() {
		servlet.withPropertyValues(MULTITENANT + "[0].issuer-uri=" + issuer("a"),
				MULTITENANT + "[1].issuer-uri=" + issuer("b"))
			.run(context -> {
				AuthenticationManagerResolver<HttpServletRequest> resolver = context
					.getBean("jwtIssuerAuthenticationManagerResolver", AuthenticationManagerResolver.class);
				// Tenant b is the second list entry, so trust covers the whole list, not only the
				// first entry.
				Authentication authentication = authenticate(resolver, token("b"));
				// ADMIN from the other client is absent, so only the app client's roles became
				// authorities.
				assertThat(AuthorityUtils.authorityListToSet(authentication.getAuthorities())).containsExactly("USER");
				// The name comes from the subject claim, not from preferred_username alice.
				assertThat(authentication.getName()).isEqualTo("uuid-1");
				// Tenant c is served by the same mock server but is not listed, so its token is
				// refused.
				assertThatExceptionOfType(InvalidBearerTokenException.class)
					.isThrownBy(() -> authenticate(resolver, token("c")));
			});
	}

	@Test
	@SuppressWarnings("unchecked")
	void servletSingleIssuerResolverTrustsOnlyThatIssuer() {
		servlet.withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=" + issuer("a"))
			.run(context -> {
				AuthenticationManagerResolver<HttpServletRequest> resolver = context
					.getBean(AuthenticationManagerResolver.class);
				// The single role USER is the only authority.
				assertThat(authenticate(resolver, token("a")).getAuthorities()).hasSize(1);
				assertThatExceptionOfType(InvalidBearerTokenException.class)
					.isThrownBy(() -> authenticate(resolver, token("b")));
			});
	}

	@Test
	@SuppressWarnings("unchecked")
	void reactiveMultiTenantResolverTrustsOnlyTheListedIssuers() {
		reactive.withPropertyValues(MULTITENANT + "[0].issuer-uri=" + issuer("a"),
				MULTITENANT + "[1].issuer-uri=" + issuer("b"))
			.run(context -> {
				// Fetching the bean by type is enough here, because only one reactive resolver
				// exists when just the list is set.
				ReactiveAuthenticationManagerResolver<ServerWebExchange> resolver = context
					.getBean(ReactiveAuthenticationManagerResolver.class);
				assertThat(AuthorityUtils.authorityListToSet(authenticate(resolver, token("b")).getAuthorities()))
					.containsExactly("USER");
				assertThatExceptionOfType(InvalidBearerTokenException.class)
					.isThrownBy(() -> authenticate(resolver, token("c")));
			});
	}

	@Test
	@SuppressWarnings("unchecked")
	void reactiveSingleIssuerResolverTrustsOnlyThatIssuer() {
		reactive.withPropertyValues("spring.security.oauth2.resourceserver.jwt.issuer-uri=" + issuer("a"))
			.run(context -> {
				ReactiveAuthenticationManagerResolver<ServerWebExchange> resolver = context
					.getBean(ReactiveAuthenticationManagerResolver.class);
				assertThat(AuthorityUtils.authorityListToSet(authenticate(resolver, token("a")).getAuthorities()))
					.containsExactly("USER");
				assertThatExceptionOfType(InvalidBearerTokenException.class)
					.isThrownBy(() -> authenticate(resolver, token("b")));
			});
	}

	@Test
	void handWiredMultiTenantResolverTrustsOnlyTheListedIssuers() {
		// Wires the multitenant resolver by hand with the builder, with no Spring context, to
		// check that it behaves like the auto-configured one.
		OAuth2ResourceServerMultiTenantProperties.OAuth2ResourceServerProperties tenant = new OAuth2ResourceServerMultiTenantProperties.OAuth2ResourceServerProperties();
		tenant.setIssuerUri(issuer("a"));
		OAuth2ResourceServerMultiTenantProperties properties = new OAuth2ResourceServerMultiTenantProperties();
		properties.setMultitenant(List.of(tenant));

		AuthenticationManagerResolver<HttpServletRequest> resolver = MultiTenant.builder()
			.resourceServerMultiTenantProperties(properties)
			.converter(new DefaultJwtGrantedAuthoritiesConverter("app"))
			.build()
			.getAuthenticationManagerResolver();

		assertThat(AuthorityUtils.authorityListToSet(authenticate(resolver, token("a")).getAuthorities()))
			.containsExactly("USER");
		assertThatExceptionOfType(InvalidBearerTokenException.class)
			.isThrownBy(() -> authenticate(resolver, token("b")));
		// A builder given no tenant properties refuses to build.
		assertThatIllegalArgumentException().isThrownBy(() -> MultiTenant.builder().build());
	}

}
