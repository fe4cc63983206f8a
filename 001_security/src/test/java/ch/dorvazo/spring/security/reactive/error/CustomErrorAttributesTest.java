/*
 * Tests CustomErrorAttributes for WebFlux. It checks that the auto-configuration replaces Boot's
 * ErrorAttributes unless the application defines one, and how the error body is shaped for
 * BadRequestException and BusinessUnprocessableEntityException. It also checks the order of
 * sources used for trace-id. Each body is built by storing the error on a mock exchange and then
 * reading the attributes through a ServerRequest over that same exchange.
 */
package ch.dorvazo.spring.security.reactive.error;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.dorvazo.spring.security.exception.BadRequestException;
import ch.dorvazo.spring.security.exception.BusinessUnprocessableEntityException;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.handler.TracingObservationHandler;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.http.server.reactive.observation.ServerRequestObservationContext;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

class CustomErrorAttributesTest {

	private final CustomErrorAttributes attributes = new CustomErrorAttributes();

	/**
	 * Takes headers as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException at
	 * headers[i + 1].
	 */
	private static MockServerWebExchange exchange(String... headers) {
		MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.post("/secrets");
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return MockServerWebExchange.from(request);
	}

	/**
	 * storeErrorInformation must run first. It records the error on the exchange, and
	 * getErrorAttributes reads it back through the ServerRequest wrapping that exchange.
	 */
	private Map<String, Object> body(Throwable error, ServerWebExchange exchange) {
		attributes.storeErrorInformation(error, exchange);
		return attributes.getErrorAttributes(
				ServerRequest.create(exchange, HandlerStrategies.withDefaults().messageReaders()),
				ErrorAttributeOptions.defaults());
	}

	@Test
	void registeredInPlaceOfBootsUnlessTheAppHasItsOwn() {
		// Boot's own error and WebFlux configurations are included, so the test shows that this
		// configuration wins against them, not just alone.
		ReactiveWebApplicationContextRunner runner = new ReactiveWebApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(ErrorWebFluxAutoConfiguration.class,
					org.springframework.boot.autoconfigure.web.reactive.error.ErrorWebFluxAutoConfiguration.class,
					WebFluxAutoConfiguration.class));

		runner.run(context -> assertThat(context.getBean(ErrorAttributes.class))
			.isInstanceOf(CustomErrorAttributes.class));
		// An application-defined ErrorAttributes bean makes the custom one back off completely.
		runner.withBean(ErrorAttributes.class, DefaultErrorAttributes::new)
			.run(context -> assertThat(context).hasSingleBean(ErrorAttributes.class)
				.doesNotHaveBean(CustomErrorAttributes.class));
	}

	@Test
	void badRequestGivesItsCodeAndNoMessage() {
		// The exception's message is left out and its numeric code added. There is no trace-id key
		// when neither headers nor a tracing context are present.
		assertThat(body(new BadRequestException(460, "text is required"), exchange())).containsEntry("status", 400)
			.containsEntry("error", "Bad Request")
			.containsEntry("path", "/secrets")
			.containsEntry("code", 460)
			.doesNotContainKeys("message", "trace-id", "reasons");
	}

	@Test
	void unprocessableEntityGivesItsReasonsWithoutStackLines() {
		// Only the plain reason survives. The exception and stack-frame lines, with or without a
		// trailing newline, are removed.
		BusinessUnprocessableEntityException error = new BusinessUnprocessableEntityException(List.of("invalid decrypt",
				"java.lang.IllegalStateException: boom\n", "java.lang.IllegalStateException: boom",
				"\tat ch.example.Foo.bar(Foo.java:12)"));

		assertThat(body(error, exchange())).containsEntry("status", 422)
			.containsEntry("reasons", List.of("invalid decrypt"))
			.doesNotContainKeys("message", "code");
	}

	@Test
	void traceIdComesFromHeadersInOrderThenTheTracingContext() {
		BadRequestException error = new BadRequestException(460, "text is required");
		// The traceId header wins over X-B3-TraceId, which wins over traceparent. From traceparent
		// the second dash-separated field, abc123, is taken.
		assertThat(body(error, exchange("traceId", "t1", "X-B3-TraceId", "b3", "traceparent", "00-abc123-def456-01")))
			.containsEntry("trace-id", "t1");
		assertThat(body(error, exchange("X-B3-TraceId", "b3", "traceparent", "00-abc123-def456-01")))
			.containsEntry("trace-id", "b3");
		assertThat(body(error, exchange("traceparent", "00-abc123-def456-01"))).containsEntry("trace-id", "abc123");

		// With no trace headers, the id comes from the tracing context of the current observation.
		// That context is stored on the exchange under CURRENT_OBSERVATION_CONTEXT_ATTRIBUTE.
		MockServerWebExchange exchange = exchange();
		ServerRequestObservationContext observation = new ServerRequestObservationContext(exchange.getRequest(),
				exchange.getResponse(), exchange.getAttributes());
		TracingObservationHandler.TracingContext tracing = new TracingObservationHandler.TracingContext();
		// Deep stubs let span.context().traceId() be stubbed in one chain, without a separate
		// TraceContext mock.
		Span span = mock(Span.class, RETURNS_DEEP_STUBS);
		when(span.context().traceId()).thenReturn("from-context");
		tracing.setSpan(span);
		observation.put(TracingObservationHandler.TracingContext.class, tracing);
		exchange.getAttributes().put(ServerRequestObservationContext.CURRENT_OBSERVATION_CONTEXT_ATTRIBUTE, observation);
		assertThat(body(error, exchange)).containsEntry("trace-id", "from-context");
	}

}
