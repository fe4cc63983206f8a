/*
 * Decides at condition-evaluation time whether the multitenant tenant list is set. It binds the
 * property straight from the environment, so it needs no properties bean. An absent or empty list
 * gives noMatch with a message for the condition report. OnMissingMultitenancyConfiguredCondition
 * reuses it and inverts the outcome.
 */
package ch.dorvazo.spring.security.oauth2.resource.multitenancy;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when {@code spring.security.oauth2.resourceserver.multitenant} holds at least one
 * tenant.
 */
public class MultitenancyConfiguredCondition extends SpringBootCondition {

    /**
     * Built once and reused on every evaluation. Indexed properties such as
     * multitenant[0].issuer-uri bind into one list element each.
     */
    private static final Bindable<List<OAuth2ResourceServerMultiTenantProperties.OAuth2ResourceServerProperties>> MULTITENANT = Bindable
        .listOf(OAuth2ResourceServerMultiTenantProperties.OAuth2ResourceServerProperties.class);

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        ConditionMessage.Builder message = ConditionMessage.forCondition("OAuth2 resource server multitenancy");
        // bind returns an empty result when nothing is set under the prefix, and orElse turns that
        // into an empty list, so isEmpty below never sees null.
        List<OAuth2ResourceServerMultiTenantProperties.OAuth2ResourceServerProperties> tenants = Binder
            .get(context.getEnvironment())
            .bind("spring.security.oauth2.resourceserver.multitenant", MULTITENANT)
            .orElse(List.of());
        // One bound entry is enough to match, whatever its fields hold.
        if (!tenants.isEmpty()) {
            return ConditionOutcome.match(message.foundExactly("multitenant list"));
        }
        return ConditionOutcome.noMatch(message.didNotFind("multitenant list").atAll());
    }

}
