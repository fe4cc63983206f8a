/*
 * Checks that WithJwtUser puts a JwtAuthenticationToken into the security context, built from the
 * annotation's issuer, username, extra claims and authorities, plus default sub and azp claims.
 */
package ch.dorvazo.spring.security.test.user;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig
class WithJwtUserTest {

    /**
     * Empty on purpose: the test needs only a Spring test context, not any beans.
     */
    @Configuration
    static class Config {

    }

    @Test
    @WithJwtUser(issuer = "https://issuer.example", preferredUsername = "alice", authorities = { "USER", "ADMIN" },
        claims = { @JwtClaim(key = "tenant", value = "t1"), @JwtClaim(key = "email", value = "alice@mail.example"),
            @JwtClaim(key = " ", value = "skipped") })
    void runsAsTheGivenJwtUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        assertThat(authentication).isInstanceOf(JwtAuthenticationToken.class);
        Jwt jwt = ((JwtAuthenticationToken) authentication).getToken();
        // A claim whose key is blank, here a single space, must be dropped. sub my-uuid and azp
        // application-testing come from defaults, since the annotation sets neither.
        assertThat(jwt.getClaims()).containsEntry("iss", "https://issuer.example")
            .containsEntry("preferred_username", "alice")
            .containsEntry("sub", "my-uuid")
            .containsEntry("azp", "application-testing")
            .containsEntry("tenant", "t1")
            .containsEntry("email", "alice@mail.example")
            .doesNotContainKey(" ");
        // Authorities appear exactly as given, with no prefix added.
        assertThat(AuthorityUtils.authorityListToSet(authentication.getAuthorities()))
            .containsExactlyInAnyOrder("USER", "ADMIN");
    }

}
