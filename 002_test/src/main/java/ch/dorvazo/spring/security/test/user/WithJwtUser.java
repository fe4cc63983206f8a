package ch.dorvazo.spring.security.test.user;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.security.test.context.support.TestExecutionEvent;
import org.springframework.security.test.context.support.WithSecurityContext;

/**
 * This annotation is used by test method to "inject" a valid JWT definition. This is shortcut of
 * {@link WithSecurityContext @WithSecurityContext(factory = WithJwtUserSecurityContextFactory.class)}
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@WithSecurityContext(factory = WithJwtUserSecurityContextFactory.class)
public @interface WithJwtUser {

    /**
     * The JWT issuer to consider.
     *
     * @return the issuer, default is https://issuer-test.example
     */
    String issuer() default "https://issuer-test.example";

    /**
     * The JWT preferred_username claims to consider.
     *
     * @return the preferred_username, default is my-user-for-test
     */
    String preferredUsername() default "my-user-for-test";

    /**
     * The JWT email claims to consider.
     *
     * @return the email, default is my-user-for-test@mail.example
     */
    String email() default "my-user-for-test@mail.example";

    /**
     * The JWT sub claims to consider.
     *
     * @return the sub, default is my-uuid
     */
    String sub() default "my-uuid";

    /**
     * The JWT azp (authorized party) claims to consider.
     *
     * @return the azp (authorized party), default is application-testing
     */
    String azp() default "application-testing";

    /**
     * The JWT authorities to consider.
     *
     * @return the jwt authorities to test
     */
    String[] authorities() default {};

    /**
     * The additional JWT claims to use. Defaults to none.
     *
     * @return the claims
     */
    JwtClaim[] claims() default {};

    /**
     * When the security context is set up, default is before the test method.
     *
     * @return the test execution event
     */
    @AliasFor(annotation = WithSecurityContext.class)
    TestExecutionEvent setupBefore() default TestExecutionEvent.TEST_METHOD;
}
