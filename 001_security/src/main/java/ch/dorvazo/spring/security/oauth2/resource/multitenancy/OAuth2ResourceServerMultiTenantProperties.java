/*
 * Configuration holder for a list of trusted token issuers, each with an id and an issuer URI,
 * which the resolver beans reduce to a list of URI strings through getIssuerUri.
 */
package ch.dorvazo.spring.security.oauth2.resource.multitenancy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;

@Validated
public class OAuth2ResourceServerMultiTenantProperties {

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2ResourceServerMultiTenantProperties.class);

    /**
     * Starts empty, so an absent property yields no tenants.
     */
    private List<OAuth2ResourceServerProperties> multitenant = new ArrayList<>();

    public List<OAuth2ResourceServerProperties> getMultitenant() {
        return multitenant;
    }

    public void setMultitenant(List<OAuth2ResourceServerProperties> multitenant) {
        this.multitenant = multitenant;
    }

    public List<String> getIssuerUri() {
        if (multitenant != null) {
            // Logs each entry, then collects the URIs in configuration order into an unmodifiable
            // list. An entry without an issuer URI makes the collector throw NullPointerException,
            // and a null list gives an empty result.
            return multitenant.stream()
                .peek(property -> LOG.info(property.toString()))
                .map(property -> property.getIssuerUri())
                .collect(Collectors.toUnmodifiableList());

        }
        return Collections.emptyList();
    }

    /**
     * True when at least one tenant is configured.
     */
    public boolean isMultitenantEnabled() {
        return !multitenant.isEmpty();
    }

    public static class OAuth2ResourceServerProperties {

        private String id;

        private String issuerUri;

        public String getId() {
            return id;
        }

        public void setId(String id) {

            this.id = id;
        }

        public String getIssuerUri() {
            return issuerUri;
        }

        public void setIssuerUri(String issuerUri) {
            this.issuerUri = issuerUri;
        }

    }

}
