/*
 * Gives the opposite outcome of the tenant-list condition, for beans that must exist only in the
 * single-tenant setup.
 */
package ch.dorvazo.spring.security.oauth2.resource.multitenancy;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches exactly when {@link MultitenancyConfiguredCondition} does not.
 */
public class OnMissingMultitenancyConfiguredCondition extends SpringBootCondition {

    /**
     * Called directly rather than through Spring, so its condition message carries into the
     * inverted outcome.
     */
    private final MultitenancyConfiguredCondition multitenancyConfigured = new MultitenancyConfiguredCondition();

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // inverse flips match and noMatch but keeps the same message.
        return ConditionOutcome.inverse(multitenancyConfigured.getMatchOutcome(context, metadata));
    }

}
