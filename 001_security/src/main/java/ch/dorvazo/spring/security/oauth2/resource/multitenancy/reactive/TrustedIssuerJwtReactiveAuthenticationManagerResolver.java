package ch.dorvazo.spring.security.oauth2.resource.multitenancy.reactive;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.ReactiveAuthenticationManagerResolver;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoders;
import org.springframework.security.oauth2.server.resource.authentication.JwtReactiveAuthenticationManager;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Reactive twin of the servlet trusted issuer resolver: creates one authentication manager per
 * trusted issuer on first use and caches it for later calls.
 */
public class TrustedIssuerJwtReactiveAuthenticationManagerResolver
		implements ReactiveAuthenticationManagerResolver<String> {

	/**
	 * One cached Mono per trusted issuer. Entries are never removed, so the map grows with the
	 * number of distinct trusted issuers seen.
	 */
	private final Map<String, Mono<ReactiveAuthenticationManager>> authenticationManagers = new ConcurrentHashMap<>();

	private final Predicate<String> trustedIssuer;

	private final Converter<Jwt, ? extends Mono<? extends AbstractAuthenticationToken>> converter;

	/**
	 * converter may be null; the managers then keep their default converter.
	 */
	public TrustedIssuerJwtReactiveAuthenticationManagerResolver(Predicate<String> trustedIssuer,
			Converter<Jwt, ? extends Mono<? extends AbstractAuthenticationToken>> converter) {
		this.trustedIssuer = trustedIssuer;
		this.converter = converter;
	}

	@Override
	public Mono<ReactiveAuthenticationManager> resolve(String issuer) {
		// Untrusted issuers give an empty Mono and are never cached.
		if (!trustedIssuer.test(issuer)) {
			return Mono.empty();
		}
		// The discovery look-up blocks, so it runs off the event loop; a failed look-up is kept
		// for no time, so the next request tries again.
		return this.authenticationManagers.computeIfAbsent(issuer,
				k -> Mono.<ReactiveAuthenticationManager>fromCallable(() -> {
					// Issuer discovery runs only when the Mono is first subscribed, not inside
					// computeIfAbsent, so the map lock is not held during it.
					JwtReactiveAuthenticationManager manager = new JwtReactiveAuthenticationManager(
							ReactiveJwtDecoders.fromIssuerLocation(k));
					if (converter != null) {
						manager.setJwtAuthenticationConverter(converter);
					}
					return manager;
				})
					.subscribeOn(Schedulers.boundedElastic())
					.cache(manager -> Duration.ofMillis(Long.MAX_VALUE), ex -> Duration.ZERO, () -> Duration.ZERO));
	}

}
