/*
 * Builder-made holder for a servlet JWT issuer resolver that trusts every issuer in a multitenant
 * properties object. build validates the properties, takes the issuer URIs once and wraps a
 * TrustedIssuerJwtAuthenticationManagerResolver in Spring Security's issuer resolver.
 */
package ch.dorvazo.spring.security.oauth2.resource.multitenancy.web;

import ch.dorvazo.spring.security.oauth2.resource.multitenancy.OAuth2ResourceServerMultiTenantProperties;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtIssuerAuthenticationManagerResolver;
import org.springframework.util.Assert;

public final class MultiTenant {

    private JwtIssuerAuthenticationManagerResolver authenticationManagerResolver;

    /**
     * The private constructor forces construction through the builder.
     */
    private MultiTenant() {

    }

    public static MultiTenantBuilder builder() {
        return new MultiTenantBuilder();
    }

    public JwtIssuerAuthenticationManagerResolver getAuthenticationManagerResolver() {
        return authenticationManagerResolver;
    }

    public static class MultiTenantBuilder {

        private OAuth2ResourceServerMultiTenantProperties resourceServerMultiTenantProperties;

        private Converter<Jwt, ? extends AbstractAuthenticationToken> converter;

        public MultiTenantBuilder resourceServerMultiTenantProperties(
            OAuth2ResourceServerMultiTenantProperties resourceServerMultiTenantProperties) {
            this.resourceServerMultiTenantProperties = resourceServerMultiTenantProperties;
            return this;
        }

        /**
         * Optional, and when left null the provider keeps Spring Security's default JWT-to-token
         * conversion.
         */
        public MultiTenantBuilder converter(Converter<Jwt, ? extends AbstractAuthenticationToken> converter) {
            this.converter = converter;
            return this;
        }

        /**
         * Each call produces a new instance. An empty issuer list is accepted and leaves no issuer
         * trusted, so no token ever resolves a manager.
         */
        public MultiTenant build() {
            Assert.notNull(resourceServerMultiTenantProperties, "resourceserver multitenant properties cannot be null");
            Assert.notNull(resourceServerMultiTenantProperties.getIssuerUri(),
                "resourceserver multitenant list cannot be null");
            MultiTenant multiTenant = new MultiTenant();
            // The issuer list is fetched once when the method reference is created, so later
            // changes to the properties object do not affect the built resolver.
            multiTenant.authenticationManagerResolver = new JwtIssuerAuthenticationManagerResolver(new TrustedIssuerJwtAuthenticationManagerResolver(resourceServerMultiTenantProperties.getIssuerUri()::contains, converter));
            return multiTenant;
        }

    }

}
