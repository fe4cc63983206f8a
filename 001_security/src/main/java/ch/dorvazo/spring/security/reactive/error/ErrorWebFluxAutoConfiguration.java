/*
 * Registers the reactive CustomErrorAttributes only in reactive web applications that have WebFlux
 * on the classpath. It runs before Spring Boot's own ErrorWebFluxAutoConfiguration, so this
 * ErrorAttributes bean already exists when Boot's default, which is conditional on a missing one,
 * would be created.
 */
package ch.dorvazo.spring.security.reactive.error;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * The type Error web flux auto configuration.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnClass(WebFluxConfigurer.class)
@AutoConfigureBefore(org.springframework.boot.autoconfigure.web.reactive.error.ErrorWebFluxAutoConfiguration.class)
public class ErrorWebFluxAutoConfiguration {

	/**
	 * Custom error attribute CustomErrorAttributes.
	 * @return the custom error attributes
	 */
	@Bean
	@ConditionalOnMissingBean(value = ErrorAttributes.class, search = SearchStrategy.CURRENT)
	CustomErrorAttributes customErrorAttributes() {
		// Created only when the current context has no ErrorAttributes bean yet, so an
		// application's own bean takes precedence; parent contexts are not searched.
		return new CustomErrorAttributes();
	}
}
