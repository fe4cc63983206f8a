/*
 * Tests JWTSecurityService against JwtAuthenticationToken values built in memory, with no
 * signature checks. The tests cover authority checks with an optional identifier, claim name and
 * default flag. They also cover user-id fallbacks, impersonator and other identity reads, and the
 * refusal of null or non-JWT authentications.
 */
package ch.dorvazo.spring.security.oauth2.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class JWTSecurityServiceTest {

	private final JWTSecurityService service = new JWTSecurityService();

	/**
	 * The raw token value "raw-token" is what getAccessToken is expected to return. The
	 * authorities are given directly rather than derived from claims.
	 */
	private static JwtAuthenticationToken token(Map<String, Object> claims, String... authorities) {
		Jwt jwt = Jwt.withTokenValue("raw-token").header("alg", "none").claims(c -> c.putAll(claims)).build();
		return new JwtAuthenticationToken(jwt, AuthorityUtils.createAuthorityList(authorities));
	}

	@Test
	void hasAuthorityNeedsTheAuthorityAndTheMatchingIdentifier() {
		JwtAuthenticationToken alice = token(Map.of("preferred_username", "alice", "tenant", "t1"), "USER");

		assertThat(service.hasAuthority(alice, "USER")).isTrue();
		assertThat(service.hasAuthority(alice, "ADMIN")).isFalse();
		// Without a claim name, the identifier is checked against the token's user, alice here.
		// With a claim name, it is checked against that claim's value, as the tenant lines show.
		assertThat(service.hasAuthority(alice, "USER", "alice")).isTrue();
		assertThat(service.hasAuthority(alice, "USER", "bob")).isFalse();
		assertThat(service.hasAuthority(alice, "USER", "t1", "tenant")).isTrue();
		assertThat(service.hasAuthority(alice, "USER", "t2", "tenant")).isFalse();
	}

	@Test
	void defaultValueAppliesOnlyWhenTheTokenHasOtherAuthorities() {
		JwtAuthenticationToken user = token(Map.of("sub", "alice"), "USER");
		JwtAuthenticationToken none = token(Map.of("sub", "alice"));

		// With Boolean.TRUE, a token lacking ADMIN still passes when the identifier matches and
		// the token holds some other authority. Without the flag the same call fails.
		assertThat(service.hasAuthority(user, "ADMIN", "alice", Boolean.TRUE)).isTrue();
		assertThat(service.hasAuthority(user, "ADMIN", "alice")).isFalse();
		assertThat(service.hasAuthority(user, "ADMIN", "alice", "sub", Boolean.TRUE)).isTrue();
		// A token with no authorities at all is refused even with the flag, with or without a
		// claim name.
		assertThat(service.hasAuthority(none, "ADMIN", "alice", Boolean.TRUE)).isFalse();
		assertThat(service.hasAuthority(none, "ADMIN", "alice", "sub", Boolean.TRUE)).isFalse();
	}

	@Test
	void nonJwtOrMissingPrincipalIsRefused() {
		TestingAuthenticationToken other = new TestingAuthenticationToken("alice", "pw", "USER");

		// The test token holds USER, but it is not a JWT authentication, so every check is false
		// and every read is empty.
		assertThat(service.hasAuthority(other, "USER")).isFalse();
		assertThat(service.hasAuthority(other, "USER", "alice", Boolean.TRUE)).isFalse();
		// A null authentication gives false rather than an exception.
		assertThat(service.hasAuthority(null, "USER", "alice")).isFalse();
		assertThat(service.getUserId(other)).isEmpty();
		assertThat(service.getAccessToken(other)).isEmpty();
		assertThat(service.hasClaim(other, "sub")).isFalse();
	}

	@Test
	void readsIdentityFromTheToken() {
		JwtAuthenticationToken full = token(Map.of("preferred_username", "alice", "name", "Alice", "sub", "uuid-1",
				"azp", "client-1", "iss", "https://issuer.example",
				"impersonator", Map.of("username", "admin", "id", "admin-id")));

		// The user id falls back from preferred_username to name to sub, as the three tokens show:
		// alice, then Alice, then uuid-1.
		assertThat(service.getUserId(full)).contains("alice");
		assertThat(service.getUserId(token(Map.of("name", "Alice", "sub", "uuid-1")))).contains("Alice");
		assertThat(service.getUserId(token(Map.of("sub", "uuid-1")))).contains("uuid-1");
		// The impersonator's username is preferred over its id. A token with no impersonator claim
		// gives empty.
		assertThat(service.getImpersonatorUserId(full)).contains("admin");
		assertThat(service.getImpersonatorUserId(token(Map.of("sub", "s", "impersonator", Map.of("id", "admin-id")))))
			.contains("admin-id");
		assertThat(service.getImpersonatorUserId(token(Map.of("sub", "s")))).isEmpty();
		assertThat(service.getClientId(full)).contains("client-1");
		assertThat(service.getSub(full)).contains("uuid-1");
		assertThat(service.getIssuer(full)).contains("https://issuer.example");
		assertThat(service.getAccessToken(full)).contains("raw-token");
		assertThat(service.hasClaim(full, "azp")).isTrue();
		assertThat(service.hasClaim(full, "email")).isFalse();
		// A blank claim name counts as absent.
		assertThat(service.hasClaim(full, " ")).isFalse();
	}

}
