/*
 * Turns a WithJwtUser annotation into a security context that holds an authenticated JWT. Issuer
 * and standard claims come from annotation attributes, extra key/value claims are layered on top,
 * and the authority strings become granted authorities.
 */
package ch.dorvazo.spring.security.test.user;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.test.context.support.WithSecurityContextFactory;
import org.springframework.util.StringUtils;

/**
 * The WithSecurityContextFactory to use to create consistent JWT and so on.
 */
public final class WithJwtUserSecurityContextFactory implements WithSecurityContextFactory<WithJwtUser> {

    @Override
    public SecurityContext createSecurityContext(final WithJwtUser withUser) {
        // The token value and the none algorithm header are fixed strings. Nothing signs or
        // verifies this token.
        final Jwt.Builder jwtBuilder = Jwt.withTokenValue("token")
            .header("alg", "none")
            .issuer(withUser.issuer())
            .claim("preferred_username", withUser.preferredUsername())
            .claim("email", withUser.email())
            .claim("sub", withUser.sub())
            .claim("azp", withUser.azp());

        // Extra claims are applied after the standard ones, so a JwtClaim keyed sub replaces the
        // value from sub().
        if (withUser.claims() != null && withUser.claims().length > 0) {
            for (final JwtClaim claim : withUser.claims()) {
                // A null, empty or whitespace-only key is skipped silently.
                if (StringUtils.hasText(claim.key())) {
                    jwtBuilder.claim(claim.key(), claim.value());
                }
            }
        }

        // Each string is used verbatim with no prefix added. An empty array gives an empty
        // authority list.
        final Collection<GrantedAuthority> authorities = AuthorityUtils.createAuthorityList(withUser.authorities());

        final SecurityContext context = SecurityContextHolder.createEmptyContext();
        // This constructor marks the token authenticated.
        context.setAuthentication(new JwtAuthenticationToken(jwtBuilder.build(), authorities));
        return context;
    }
}
