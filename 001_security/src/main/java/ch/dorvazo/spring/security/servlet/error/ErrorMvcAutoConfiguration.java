/*
 * Offers CustomErrorAttributes as the ErrorAttributes bean in servlet applications that have
 * DispatcherServlet on the classpath. It is ordered before Boot's own error MVC configuration.
 * Boot's default ErrorAttributes bean is conditional on no such bean existing, so this one is
 * registered first and Boot's steps aside.
 */
package ch.dorvazo.spring.security.servlet.error;

import jakarta.servlet.Servlet;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The type Error mvc auto configuration.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass({ Servlet.class, DispatcherServlet.class })
@AutoConfigureBefore(org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration.class)
public class ErrorMvcAutoConfiguration {

	/**
	 * Custom error attribute CustomErrorAttributes.
	 * @return the custom error attributes
	 */
	@Bean
	@ConditionalOnMissingBean(value = ErrorAttributes.class, search = SearchStrategy.CURRENT)
	CustomErrorAttributes customErrorAttributes() {
		// Created only when the current context has no ErrorAttributes bean.
		// SearchStrategy.CURRENT means a bean in a parent context does not suppress it, but an
		// application's own bean in this context does.
		return new CustomErrorAttributes();
	}
}
