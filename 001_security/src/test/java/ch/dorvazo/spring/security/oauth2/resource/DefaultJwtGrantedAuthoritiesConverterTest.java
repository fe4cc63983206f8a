/*
 * Tests that only the roles under resource_access for the named resource server become
 * authorities. Tokens without that claim, or without an entry for the name, get none.
 */
package ch.dorvazo.spring.security.oauth2.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class DefaultJwtGrantedAuthoritiesConverterTest {

	private final DefaultJwtGrantedAuthoritiesConverter converter = new DefaultJwtGrantedAuthoritiesConverter("app");

	/**
	 * Builds an unsigned Jwt in memory, with subject alice and one extra claim. The alg header is
	 * there only because the builder needs at least one header.
	 */
	private static Jwt jwt(String claim, Object value) {
		return Jwt.withTokenValue("t").header("alg", "none").claim("sub", "alice").claim(claim, value).build();
	}

	@Test
	void rolesOfThisResourceServerBecomeTheAuthorities() {
		Jwt jwt = jwt("resource_access",
				Map.of("app", Map.of("roles", List.of("USER", "ADMIN")), "other", Map.of("roles", List.of("OTHER"))));

		assertThat(converter.convert(jwt)).isInstanceOf(JwtAuthenticationToken.class);
		// Both of app's roles come through, and other's role is dropped.
		assertThat(AuthorityUtils.authorityListToSet(converter.convert(jwt).getAuthorities()))
			.containsExactlyInAnyOrder("USER", "ADMIN");
		// Without resource_access the result is empty, not an error.
		assertThat(converter.convert(jwt("scope", "read")).getAuthorities()).isEmpty();
		// resource_access without an app entry also gives no authorities.
		assertThat(converter.convert(jwt("resource_access", Map.of("other", Map.of("roles", List.of("OTHER")))))
			.getAuthorities()).isEmpty();
	}

}
