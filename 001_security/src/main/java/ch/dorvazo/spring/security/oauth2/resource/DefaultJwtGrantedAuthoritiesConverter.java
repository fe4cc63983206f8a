/*
 * Builds the authentication token from one nested claim path. Each entry found there becomes one
 * authority, and the token's name comes from the JWT subject. A missing claim, or any level of the
 * wrong shape, gives an empty authority list rather than an error.
 */
package ch.dorvazo.spring.security.oauth2.resource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Turns a JWT into a {@link JwtAuthenticationToken} whose authorities are the roles the token
 * grants on this resource server, read from {@code resource_access.<resource server name>.roles}
 * as they are.
 */
public class DefaultJwtGrantedAuthoritiesConverter implements Converter<Jwt, AbstractAuthenticationToken> {

	private static final String RESOURCE_ACCESS_CLAIM = "resource_access";

	private static final String ROLES = "roles";

	/**
	 * This is the key looked up inside resource_access. Roles listed under any other key are
	 * ignored.
	 */
	private final String resourceServerName;

	public DefaultJwtGrantedAuthoritiesConverter(String resourceServerName) {
		this.resourceServerName = resourceServerName;
	}

	@Override
	public AbstractAuthenticationToken convert(Jwt jwt) {
		return new JwtAuthenticationToken(jwt, extractAuthorities(jwt));
	}

	private Collection<? extends GrantedAuthority> extractAuthorities(Jwt jwt) {
		Map<String, Object> resourceAccess = jwt.getClaimAsMap(RESOURCE_ACCESS_CLAIM);
		// Pattern matching checks the type at each level before casting. For example,
		// {app:{roles:[USER]}, other:{roles:[ADMIN]}} with the name app yields only USER. A roles
		// value that is a string rather than a collection yields nothing.
		if (resourceAccess != null && resourceAccess.get(resourceServerName) instanceof Map<?, ?> resource
				&& resource.get(ROLES) instanceof Collection<?> roles) {
			// String.valueOf turns non-string entries into their text and a null entry into
			// "null". Order and duplicates are kept as they appear in the claim.
			return roles.stream()
					.map(role -> new SimpleGrantedAuthority(String.valueOf(role)))
					.toList();
		}
		return List.of();
	}

}
