/*
 * Auto-configuration that sets up JWT resource-server authentication for servlet or reactive web
 * apps, trusting one issuer or several. It registers an authorities converter named after the
 * application. Each web-stack configuration then defines at most one of two resolver beans: a
 * multitenant one when MultitenancyConfiguredCondition matches, trusting every issuer in the bound
 * list, or a default one trusting only Spring Boot's single issuer-uri. Both wrap a TrustedIssuer
 * resolver in Spring Security's issuer resolver, which reads the token's issuer claim and asks the
 * wrapped resolver for a manager.
 */
package ch.dorvazo.spring.security.oauth2.autoconfigure;

import ch.dorvazo.spring.security.oauth2.resource.DefaultJwtGrantedAuthoritiesConverter;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.MultitenancyConfiguredCondition;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.OAuth2ResourceServerMultiTenantProperties;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.OnMissingMultitenancyConfiguredCondition;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.reactive.TrustedIssuerJwtReactiveAuthenticationManagerResolver;
import ch.dorvazo.spring.security.oauth2.resource.multitenancy.web.TrustedIssuerJwtAuthenticationManagerResolver;
import ch.dorvazo.spring.security.oauth2.service.JWTSecurityService;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.oauth2.resource.IssuerUriCondition;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.boot.autoconfigure.security.oauth2.resource.reactive.ReactiveOAuth2ResourceServerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtIssuerAuthenticationManagerResolver;
import org.springframework.security.oauth2.server.resource.authentication.JwtIssuerReactiveAuthenticationManagerResolver;
import org.springframework.security.oauth2.server.resource.authentication.ReactiveJwtAuthenticationConverterAdapter;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.server.ServerWebExchange;

/**
 * Runs after Boot's own resource-server auto-configurations and is skipped entirely when Spring
 * Security's core classes are absent.
 */
@AutoConfiguration(after = { ReactiveOAuth2ResourceServerAutoConfiguration.class,
		OAuth2ResourceServerAutoConfiguration.class })
@ConditionalOnClass(Authentication.class)
public class SpringSecurityOauth2AutoConfiguration {

	// Registered unconditionally whenever this auto-configuration applies.
	@Bean
	JWTSecurityService securityService() {
		return new JWTSecurityService();
	}

	// The @Value placeholder has no default, so startup fails when spring.application.name is
	// unset.
	@Bean
	DefaultJwtGrantedAuthoritiesConverter defaultJwtGrantedAuthoritiesConverter(
			@Value("${spring.application.name}") String resourceServerName) {
		return new DefaultJwtGrantedAuthoritiesConverter(resourceServerName);
	}

	// Binds entries under spring.security.oauth2.resourceserver.multitenant, since the properties
	// class exposes a multitenant list. It is created only when MultitenancyConfiguredCondition
	// matches, which is the same condition the multitenant resolver beans that depend on it use.
	@Bean
	@Conditional(MultitenancyConfiguredCondition.class)
	@ConfigurationProperties(prefix = "spring.security.oauth2.resourceserver")
	OAuth2ResourceServerMultiTenantProperties defaultOAuth2ResourceServerMultiTenantProperties() {
		return new OAuth2ResourceServerMultiTenantProperties();
	}

	// Active only in reactive web applications that have WebFlux on the classpath.
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
	@ConditionalOnClass(WebFluxConfigurer.class)
	public static class ReactiveOAuth2MultitenancyConfiguration {

		/**
		 * getIssuerUri is read once here, so the trusted set is the list bound at startup, and
		 * membership is an exact string match through List.contains.
		 */
		@Bean
		@Conditional(MultitenancyConfiguredCondition.class)
		ReactiveAuthenticationManagerResolver<ServerWebExchange> jwtIssuerReactiveAuthenticationManagerResolver(
				OAuth2ResourceServerMultiTenantProperties resourceServerMultiTenantProperties,
				DefaultJwtGrantedAuthoritiesConverter converter) {
			// The reactive adapter lets the servlet-style converter be used here.
			return new JwtIssuerReactiveAuthenticationManagerResolver(
					new TrustedIssuerJwtReactiveAuthenticationManagerResolver(
							resourceServerMultiTenantProperties.getIssuerUri()::contains,
							new ReactiveJwtAuthenticationConverterAdapter(converter)));
		}

		/**
		 * Trusts exactly one issuer, Boot's spring.security.oauth2.resourceserver.jwt.issuer-uri,
		 * compared with String.equals.
		 */
		@Bean
		@Conditional(DefaultResourceserverConfigurationCondition.class)
		ReactiveAuthenticationManagerResolver<ServerWebExchange> defaultJwtIssuerReactiveAuthenticationManagerResolver(
				OAuth2ResourceServerProperties properties, DefaultJwtGrantedAuthoritiesConverter converter) {
			return new JwtIssuerReactiveAuthenticationManagerResolver(
					new TrustedIssuerJwtReactiveAuthenticationManagerResolver(
							properties.getJwt().getIssuerUri()::equals,
							new ReactiveJwtAuthenticationConverterAdapter(converter)));
		}

	}

	// Servlet counterpart of the reactive configuration, passing the converter directly because no
	// reactive adapter is needed.
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
	@ConditionalOnClass({ Servlet.class, HttpServletRequest.class })
	public static class OAuth2MultitenancyConfiguration {

		@Bean
		@Conditional(MultitenancyConfiguredCondition.class)
		AuthenticationManagerResolver<HttpServletRequest> jwtIssuerAuthenticationManagerResolver(
				OAuth2ResourceServerMultiTenantProperties resourceServerMultiTenantProperties,
				DefaultJwtGrantedAuthoritiesConverter converter) {
			return new JwtIssuerAuthenticationManagerResolver(
					new TrustedIssuerJwtAuthenticationManagerResolver(
							resourceServerMultiTenantProperties.getIssuerUri()::contains, converter));
		}

		@Bean
		@Conditional(DefaultResourceserverConfigurationCondition.class)
		AuthenticationManagerResolver<HttpServletRequest> defaultJwtIssuerAuthenticationManagerResolver(
				OAuth2ResourceServerProperties properties, DefaultJwtGrantedAuthoritiesConverter converter) {
			return new JwtIssuerAuthenticationManagerResolver(
					new TrustedIssuerJwtAuthenticationManagerResolver(properties.getJwt().getIssuerUri()::equals,
							converter));
		}

	}

	// Matches only when the conditions on both nested marker classes match, IssuerUriCondition and
	// OnMissingMultitenancyConfiguredCondition.
	static class DefaultResourceserverConfigurationCondition extends AllNestedConditions {

		DefaultResourceserverConfigurationCondition() {
			// The REGISTER_BEAN phase evaluates the conditions when beans are registered, after
			// configuration classes have been parsed.
			super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
		}

		/**
		 * These empty classes exist only to carry a condition for AllNestedConditions to evaluate.
		 */
		@Conditional(IssuerUriCondition.class)
		static class DefaultConfig {

		}

		@Conditional(OnMissingMultitenancyConfiguredCondition.class)
		static class NoMultiTenancy {

		}

	}

}
