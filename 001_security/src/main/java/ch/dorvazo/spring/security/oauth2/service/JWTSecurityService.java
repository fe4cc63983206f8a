package ch.dorvazo.spring.security.oauth2.service;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.StringUtils;

/**
 * Object to process security rules within a jwt context.
 *
 */
public class JWTSecurityService {

	private static final Logger LOG = LoggerFactory.getLogger(JWTSecurityService.class);

	/**
	 * validate if a principal has an authority and if hte authentication has the
	 * matching identifier
	 * @param principal the authentication information
	 * @param authority the authority
	 * @param identifier the identifier
	 * @return true if the current user has the authority and the identifier matches.
	 * otherwisee false
	 */
	public boolean hasAuthority(Principal principal, String authority, String identifier) {
		// A null default is passed as FALSE, so a caller without the authority gets false here,
		// the same as the overload's final fallback.
		return this.hasAuthority(principal, authority, identifier, Boolean.FALSE);
	}

	/**
	 * Validate if the current user authenticated has the authority and the given
	 * identifier in his jwt claims.
	 * @param principal authentication token
	 * @param authority an authority (role) to test
	 * @param identifier the identifier representing the user such as it's uuid on the
	 * platform
	 * @param authorityMissingDefaultValue the default value to return if its the current
	 * user don't have the given authority
	 * @return true if the current user has the authority and the identifier is valid.
	 * False otherwise
	 */
	public boolean hasAuthority(Principal principal, String authority, String identifier,
			@Nullable Boolean authorityMissingDefaultValue) {

		if (principal == null) {
			LOG.debug("Couldn't check if user logged has the authority: principal is null.");
			return false;
		}

		// Only JWT-backed authentications carry claims; any other Principal type yields false
		// rather than an exception.
		if (principal instanceof JwtAuthenticationToken token) {
			// An empty or null authority list falls through to false and skips the default value,
			// so authorityMissingDefaultValue applies only when authorities exist but the
			// requested one is absent.
			if (token.getAuthorities() != null && !token.getAuthorities()
					.isEmpty()) {
				if (this.hasAuthority(token.getAuthorities(), authority)) {
					// get the claim from extracting the claim value
					Optional<String> userId = this.getUserId(principal);
					// validate if the claim value is the same as the current id
					// if yes the user is the logged user
					if (userId.isPresent()) {
						// Identifier match is exact and case-sensitive against the first claim
						// found by getUserId; a null identifier never matches.
						return userId.get()
								.equals(identifier);
					}
				} else {
					// With a null default, a missing authority ends in the final false below.
					if (authorityMissingDefaultValue != null) {
						LOG.debug("Current user has not the authority: return default value {}",
								authorityMissingDefaultValue);
						return authorityMissingDefaultValue;
					}
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Couldn't check if user logged has the authority: principal is not "
						+ "JwtAuthenticationToken instance.");
			}
		}
		// Reached when the user has the authority but no user id claim, or when the token has no
		// authorities at all.
		return false;
	}

	/**
	 * Validate if a principal has an authority
	 * @param principal the authentication information
	 * @param authority the authority to check
	 * @return true if the user has the authroity, false otherwise
	 */
	public boolean hasAuthority(Principal principal, String authority) {

		if (principal == null) {
			LOG.debug("Couldn't check if user logged has the authority: principal is null.");
			return false;
		}

		if (principal instanceof JwtAuthenticationToken token) {
			if (token.getAuthorities() != null && !token.getAuthorities()
					.isEmpty()) {
				// Here a null or empty authority list gives false, with no default value to fall
				// back on.
				return this.hasAuthority(token.getAuthorities(), authority);
			}
		} else {
			LOG.debug("Couldn't check if user logged has the authority: principal is not "
					+ "JwtAuthenticationToken instance.");
		}
		return false;
	}

	/**
	 * Validate if the authenticated user is allowed to reach a ressource depending of
	 * it's authorities and jwt claims.
	 * @param principal authentication information for the current user
	 * @param authority an authority such as ADMIN or USER to valid according to the
	 * jwt.
	 * @param identifier the identifier of the user to verify within the jwt claims
	 * @param claim the claim to use to validate the identifier
	 * @return true if the identifier is identical to the extracted claim of the jwt,
	 * false otherwise
	 */
	public boolean hasAuthority(Principal principal, @NonNull String authority, @NonNull String identifier,
			@NonNull String claim) {
		// Delegates with FALSE as the default, so a missing authority returns false.
		return this.hasAuthority(principal, authority, identifier, claim, Boolean.FALSE);
	}

	/**
	 * Validate if the authenticated user is allowed to reach a ressource depending of
	 * it's authorities and jwt claims.
	 * @param principal authentication information for the current user
	 * @param authority an authority such as ADMIN or USER to valid according to the
	 * jwt.
	 * @param identifier the identifier of the user to verify within the jwt claims
	 * @param claim the claim to use to validate the identifier
	 * @param authorityMissingDefaultValue the default value for the authority
	 * @return true if the identifier is identical to the extracted claim of the jwt,
	 * false otherwise
	 */
	public boolean hasAuthority(Principal principal, @NonNull String authority, @NonNull String identifier,
			@NonNull String claim, @Nullable Boolean authorityMissingDefaultValue) {

		if (principal == null) {
			LOG.debug("Couldn't check if user logged has the authority: principal is null.");
			return false;
		}

		if (principal instanceof JwtAuthenticationToken token) {
			if (token.getAuthorities() != null && !token.getAuthorities()
					.isEmpty()) {
				if (this.hasAuthority(token.getAuthorities(), authority)) {
					// compareTo == 0 gives the same result as equals for Strings, but throws
					// NullPointerException if identifier is null, despite the NonNull contract not
					// being enforced.
					return (
							// extract the claim value from the jwt token
							this.extractClaimFromPrincipal(principal, claim)
									// filter the value to only keep the value identical
									// to the current id
									.filter(c -> c.compareTo(identifier) == 0)
									// if found, means the user is logged
									.map(c -> Boolean.TRUE)
									// otherwise user is not logged as the username is
									// distinct from the logged username
									.orElse(Boolean.FALSE));
				} else {
					// The default is used only when the token has at least one authority; an empty
					// authority list still returns false.
					if (authorityMissingDefaultValue != null) {
						LOG.debug("Current user has not the authority: return default value {}",
								authorityMissingDefaultValue);
						return authorityMissingDefaultValue;
					}
				}
			}
		} else {
			LOG.debug("Couldn't check if user logged has the authority: principal is not JwtAuthenticationToken "
					+ "instance.");
		}
		return false;
	}

	/**
	 * Validate if a jwt contains a claim.
	 * @param principal the authenticated user
	 * @param claim the claim to check
	 * @return true if the claim has been found. False otherwise.
	 */
	public boolean hasClaim(@Nullable Principal principal, @Nullable String claim) {
		// A claim that is present with a null value counts as absent, because extraction wraps it
		// with Optional.ofNullable.
		return this.extractClaimFromPrincipal(principal, claim)
				.isPresent();
	}

	/**
	 * Read the claim corresponding to the current user identifier within the
	 * preferred_username claim, falling back to the name and then the sub claim
	 * @param principal jwt auth information
	 * @return The userId if found. Otherwise empty.
	 */
	public Optional<String> getUserId(Principal principal) {
		// Order matters: preferred_username wins over name, and sub is used only if neither is
		// present, so the same token always resolves to the same id.
		return this.extractClaimFromPrincipal(principal, "preferred_username")
				.or(() -> this.extractClaimFromPrincipal(principal, "name"))
				.or(() -> this.extractClaimFromPrincipal(principal, "sub"));
	}

	/**
	 * Read the claim corresponding to the impersonator user identifier
	 * @param principal jwt auth information
	 * @return The impersonatorUserId if found. Otherwise empty.
	 */
	public Optional<String> getImpersonatorUserId(Principal principal) {

		Optional<Map<String, Object>> impersonator = this.extractComplexClaimFromPrincipal(principal, "impersonator");

		if(impersonator.isPresent()) {
			// username is preferred over id; if the username key exists with a null value, the
			// result is empty and id is not consulted.
			if(impersonator.get().containsKey("username")) {
				// The cast throws ClassCastException if the impersonator entry holds a non-string
				// value.
				return Optional.ofNullable((String)impersonator.get().get("username"));
			}
			if(impersonator.get().containsKey("id")) {
				return Optional.ofNullable((String)impersonator.get().get("id"));
			}
		}

		return Optional.empty();
	}

	/**
	 * Read the claim corresponding to the current user identifier within the azp claim
	 * (Authorized party - the party to which the ID Token was issued)
	 * @param principal jwt auth information
	 * @return The client id if found. Otherwise empty.
	 */
	public Optional<String> getClientId(Principal principal) {
		return this.extractClaimFromPrincipal(principal, "azp");
	}

	/**
	 * Read the claim corresponding to the Subject - ID of the user
	 * @param principal jwt auth information
	 * @return The subId if found. Otherwise empty.
	 */
	public Optional<String> getSub(Principal principal) {
		return this.extractClaimFromPrincipal(principal, "sub");
	}

	/**
	 * Read the claim corresponding to the Issuer Identifier
	 * @param principal jwt auth information
	 * @return The Issuer effective ID. Otherwise empty.
	 */
	public Optional<String> getIssuer(Principal principal) {
		return this.extractClaimFromPrincipal(principal, "iss");
	}

	public Optional<String> getAccessToken(Principal principal) {

		if (principal == null) {
			LOG.debug("principal is null.");
			return Optional.empty();
		}

		if (principal instanceof JwtAuthenticationToken token) {
			// Returns the raw encoded token string, not a parsed claim.
			return Optional.ofNullable(token.getToken().getTokenValue());
		}

		LOG.debug("principal is not JwtAuthenticationToken instance.");
		return Optional.empty();
	}

	/**
	 * From a spring security authentication object, return an optional value for the
	 * given claim passed in argument.
	 * @param principal the spring security authentication
	 * @param claim the claim to extract
	 * @return the extracted claim. Otherwise empty.
	 */
	public Optional<String> extractClaimFromPrincipal(Principal principal, String claim) {

		// Blank claim names such as "" or "  " return empty before the principal is inspected.
		if (!StringUtils.hasText(claim)) {
			LOG.debug("claim is null.");
			return Optional.empty();
		}

		if (principal == null) {
			LOG.debug("principal is null.");
			return Optional.empty();
		}

		if (principal instanceof JwtAuthenticationToken token) {
			Jwt jwt = token.getToken();
			// getClaimAsString converts non-string claim values to their string form, so numeric
			// ids are compared as text.
			return Optional.ofNullable(jwt.getClaimAsString(claim));
		}

		LOG.debug("principal is not JwtAuthenticationToken instance.");
		return Optional.empty();
	}

	public Optional<Map<String, Object>> extractComplexClaimFromPrincipal(Principal principal, String claim) {

		if (!StringUtils.hasText(claim)) {
			LOG.debug("claim is null.");
			return Optional.empty();
		}

		if (principal == null) {
			LOG.debug("principal is null.");
			return Optional.empty();
		}

		if (principal instanceof JwtAuthenticationToken token) {
			Jwt jwt = token.getToken();
			// Empty when the claim is absent; a claim that exists but is not an object cannot be
			// converted to a map.
			return Optional.ofNullable(jwt.getClaimAsMap(claim));
		}

		LOG.debug("principal is not JwtAuthenticationToken instance.");
		return Optional.empty();
	}

	/**
	 * Authorities are compared by exact string equality, so any prefix like ROLE_ must be part of
	 * authorityToFind.
	 */
	private boolean hasAuthority(Collection<? extends GrantedAuthority> authorities, String authorityToFind) {
		if (authorities != null && authorityToFind != null) {
			return authorities.stream()
					.anyMatch(e -> authorityToFind.equals(
							e.getAuthority()));
		}
		// This warning also fires when authorityToFind is null, not only when authorities are
		// missing.
		LOG.warn("no authorities");
		return false;
	}
}
