package ch.dorvazo.spring.security.test.user;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is used in {@link WithJwtUser#claims()} to specify some JWT claims.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JwtClaim {

    /**
     * The claim key, to be used with Jwt#builder#claim,
     *
     * @return the key
     */
    String key();

    /**
     * The claim value to consider. Note that this claim won't be considered if claim key is blank (<B>not null</B>).
     *
     * @return the value
     */
    String value();
}
