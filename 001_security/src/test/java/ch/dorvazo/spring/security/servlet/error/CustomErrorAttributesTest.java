/*
 * Tests the servlet error attributes that replace Spring Boot's default error body. Each body()
 * call first hands a BadRequestException to resolveException and then reads the attributes for the
 * same request, so what the first step records is what the second reports. The tests fix three
 * things: the custom bean appears only when the application has no ErrorAttributes of its own, the
 * body carries the exception's code but no message, and trace ids are looked up in a set order.
 */
package ch.dorvazo.spring.security.servlet.error;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.dorvazo.spring.security.exception.BadRequestException;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.handler.TracingObservationHandler;

import jakarta.servlet.RequestDispatcher;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.server.observation.ServerRequestObservationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.filter.ServerHttpObservationFilter;

class CustomErrorAttributesTest {

	private final CustomErrorAttributes attributes = new CustomErrorAttributes();

	/**
	 * Takes header names and values as alternating pairs, so an odd count would index past the end
	 * of the array. The error status attribute is set to 400, which is why the body reports status
	 * 400 while the exception's own code is 460.
	 */
	private static MockHttpServletRequest request(String... headers) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/secrets");
		for (int i = 0; i < headers.length; i += 2) {
			request.addHeader(headers[i], headers[i + 1]);
		}
		request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, 400);
		return request;
	}

	private Map<String, Object> body(MockHttpServletRequest request) {
		// The handler is null because the exception is resolved outside any controller. MESSAGE is
		// requested on purpose, so the test shows the message is still left out.
		attributes.resolveException(request, new MockHttpServletResponse(), null,
				new BadRequestException(460, "text is required"));
		return attributes.getErrorAttributes(new ServletWebRequest(request),
				ErrorAttributeOptions.of(ErrorAttributeOptions.Include.MESSAGE));
	}

	@Test
	void registeredInPlaceOfBootsUnlessTheAppHasItsOwn() {
		// The package's own ErrorMvcAutoConfiguration is loaded next to Boot's class of the same
		// name and the dispatcher servlet setup. The second run adds an application
		// ErrorAttributes bean, after which only that bean may remain.
		WebApplicationContextRunner runner = new WebApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(ErrorMvcAutoConfiguration.class,
					org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration.class,
					DispatcherServletAutoConfiguration.class));

		runner.run(context -> assertThat(context.getBean(ErrorAttributes.class))
			.isInstanceOf(CustomErrorAttributes.class));
		runner.withBean(ErrorAttributes.class, DefaultErrorAttributes::new)
			.run(context -> assertThat(context).hasSingleBean(ErrorAttributes.class)
				.doesNotHaveBean(CustomErrorAttributes.class));
	}

	@Test
	void badRequestGivesItsCodeAndNoMessage() {
		assertThat(body(request())).containsEntry("status", 400)
			.containsEntry("code", 460)
			.doesNotContainKeys("message", "trace-id");
	}

	@Test
	void traceIdComesFromHeadersInOrderThenTheTracingContext() {
		// Header precedence is traceId, then X-B3-TraceId, then traceparent. From traceparent
		// 00-abc123-def456-01 the second dash-separated field, abc123, is taken.
		assertThat(body(request("traceId", "t1", "X-B3-TraceId", "b3", "traceparent", "00-abc123-def456-01")))
			.containsEntry("trace-id", "t1");
		assertThat(body(request("X-B3-TraceId", "b3", "traceparent", "00-abc123-def456-01")))
			.containsEntry("trace-id", "b3");
		assertThat(body(request("traceparent", "00-abc123-def456-01"))).containsEntry("trace-id", "abc123");

		// With no trace headers at all, the id must come from the tracing context inside the
		// observation stored under the observation filter's request attribute. Deep stubs let
		// span.context().traceId() be stubbed in one chain.
		MockHttpServletRequest request = request();
		ServerRequestObservationContext observation = new ServerRequestObservationContext(request,
				new MockHttpServletResponse());
		TracingObservationHandler.TracingContext tracing = new TracingObservationHandler.TracingContext();
		Span span = mock(Span.class, RETURNS_DEEP_STUBS);
		when(span.context().traceId()).thenReturn("from-context");
		tracing.setSpan(span);
		observation.put(TracingObservationHandler.TracingContext.class, tracing);
		request.setAttribute(ServerHttpObservationFilter.CURRENT_OBSERVATION_CONTEXT_ATTRIBUTE, observation);
		assertThat(body(request)).containsEntry("trace-id", "from-context");
	}

}
