/*
 * Resolves an AuthenticationManager for a token issuer. It accepts only issuers that pass the
 * given predicate and builds one cached JWT manager for each trusted issuer.
 */
package ch.dorvazo.spring.security.oauth2.resource.multitenancy.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoders;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;

public class TrustedIssuerJwtAuthenticationManagerResolver implements AuthenticationManagerResolver<String> {

	/**
	 * Keyed by issuer string, and only trusted issuers are ever added.
	 */
	private final Map<String, AuthenticationManager> authenticationManagers = new ConcurrentHashMap<>();

	private final Predicate<String> trustedIssuer;

	private final Converter<Jwt, ? extends AbstractAuthenticationToken> converter;

	public TrustedIssuerJwtAuthenticationManagerResolver(Predicate<String> trustedIssuer,
			Converter<Jwt, ? extends AbstractAuthenticationToken> converter) {
		this.trustedIssuer = trustedIssuer;
		this.converter = converter;
	}

	@Override
	public AuthenticationManager resolve(String issuer) {
		if (trustedIssuer.test(issuer)) {
			// computeIfAbsent builds each issuer's manager at most once. Building it fetches the
			// issuer's configuration from its location, and if that throws, nothing is cached and
			// the next request retries.
			return this.authenticationManagers.computeIfAbsent(issuer, k -> {
				JwtDecoder jwtDecoder = JwtDecoders.fromIssuerLocation(issuer);
				JwtAuthenticationProvider provider = new JwtAuthenticationProvider(jwtDecoder);
				if (converter != null) {
					provider.setJwtAuthenticationConverter(converter);
				}
				return provider::authenticate;
			});
		}
		// Untrusted issuers get null, which the wrapping issuer resolver treats as an
		// authentication failure.
		return null;
	}

}
