/*
 * Builds the error body for reactive requests from Spring Boot's default attributes (with the
 * message requested), then adds a "trace-id", removes "message", and adds exception-specific
 * fields. The trace id is taken from the first non-blank source in this order: the traceId header,
 * the X-B3-TraceId header, the traceparent header, and finally the current tracing span. A "code"
 * is added for BadRequestException, and filtered "reasons" are added for
 * BusinessUnprocessableEntityException.
 */
package ch.dorvazo.spring.security.reactive.error;

import ch.dorvazo.spring.security.exception.BadRequestException;
import ch.dorvazo.spring.security.exception.BusinessUnprocessableEntityException;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.handler.TracingObservationHandler;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.observation.ServerRequestObservationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * The type Custom error attributes.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class CustomErrorAttributes extends DefaultErrorAttributes {

	/**
	 * Use already defined attributes, add the trace id and exception specific
	 * attributes, and remove the message attribute
	 * @param request request information
	 * @param options options
	 * @return attributes Map<String, Object>
	 */
	@Override
	public Map<String, Object> getErrorAttributes(ServerRequest request, ErrorAttributeOptions options) {
		// Call original method to get default attributes without stacktrace
		Map<String, Object> errorAttributes = super.getErrorAttributes(request,
				ErrorAttributeOptions.defaults().including(ErrorAttributeOptions.Include.MESSAGE));

		// Initialize headers
		HttpHeaders httpHeaders = request.headers()
				.asHttpHeaders();
		// Get traceId
		String traceId = httpHeaders.getFirst("traceId");
		if (!StringUtils.hasText(traceId)) {
			traceId = httpHeaders.getFirst("X-B3-TraceId");
		}
		if (!StringUtils.hasText(traceId)) {
			String traceparent = httpHeaders.getFirst("traceparent");
			if (StringUtils.hasText(traceparent)) {
				// A W3C traceparent has the form version-traceid-parentid-flags, so splitting
				// "00-abc-def-01" on "-" puts the trace id "abc" at index 1.
				String[] traceparentArray = traceparent.split("-");
				if (traceparentArray != null && traceparentArray.length > 1) {
					traceId = traceparentArray[1];
				}
			}
		}

		// retrieve trace-id from spring context
		if (!StringUtils.hasText(traceId)) {
			// If no observation context was stored on the request, this is null and the instanceof
			// check below skips the span lookup.
			Object context = request.attribute(ServerRequestObservationContext.CURRENT_OBSERVATION_CONTEXT_ATTRIBUTE)
					.orElse(null);
			if (context instanceof ServerRequestObservationContext observationContext) {
				TracingObservationHandler.TracingContext tracingContext = observationContext.get(
						TracingObservationHandler.TracingContext.class);
				if (tracingContext != null) {
					Span realSpan = tracingContext.getSpan();
					// A missing span or span context leaves traceId null, so no "trace-id" key is
					// added.
					traceId = realSpan != null && realSpan.context() != null ? realSpan.context()
							.traceId() : null;
				}
			}
		}
		if (StringUtils.hasText(traceId)) {
			errorAttributes.put("trace-id", traceId);
		}

		// delete 'message' attribute
		errorAttributes.remove("message");

		Throwable error = getError(request);
		if (error instanceof BadRequestException badRequest) {
			errorAttributes.put("code", badRequest.getCode());
		}
		if (error instanceof BusinessUnprocessableEntityException unprocessableEntity) {
			// The regex must match the whole line, so any line containing "Exception" is dropped,
			// as is a stack frame such as a tab followed by "at a.B.c(B.java:42)"; only plain
			// reason lines reach the client.
			errorAttributes.put("reasons", unprocessableEntity.getReasons()
					.stream()
					.filter(line -> !line.matches("(.*Exception.*\\n?)|(\\t\\bat \\b.*)\\(.*:\\d*\\)"))
					.toList());
		}

		return errorAttributes;
	}
}
