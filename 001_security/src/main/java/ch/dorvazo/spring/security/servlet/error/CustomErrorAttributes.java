package ch.dorvazo.spring.security.servlet.error;

import ch.dorvazo.spring.security.exception.BadRequestException;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.handler.TracingObservationHandler;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.observation.ServerRequestObservationContext;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.filter.ServerHttpObservationFilter;

/**
 * The type Custom error attributes.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CustomErrorAttributes extends DefaultErrorAttributes {

	/**
	 * Use already defined attributes, add the trace id and the bad request code, and
	 * remove the message attribute
	 * @param webRequest server request information
	 * @param options options
	 * @return attributes Map<String, Object>
	 */
	@Override
	public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
		// The caller's options are ignored; defaults never include the stack trace, and the
		// message entry is removed below anyway.
		Map<String, Object> errorAttributes = super.getErrorAttributes(webRequest, ErrorAttributeOptions.defaults());

		// Get traceId
		String traceId = webRequest.getHeader("traceId");
		if (!StringUtils.hasText(traceId)) {
			traceId = webRequest.getHeader("X-B3-TraceId");
		}
		if (!StringUtils.hasText(traceId)) {
			String traceparent = webRequest.getHeader("traceparent");
			if (StringUtils.hasText(traceparent)) {
				// Index 1 of a traceparent value like "00-abc123-def456-01" is the trace id
				// "abc123".
				String[] traceparentArray = traceparent.split("-");
				if (traceparentArray != null && traceparentArray.length > 1) {
					traceId = traceparentArray[1];
				}
			}
		}
		// retrieve trace-id from spring context
		if (!StringUtils.hasText(traceId)) {
			// The servlet variant looks up the attribute that ServerHttpObservationFilter sets
			// directly in request scope, with no Optional wrapper.
			Object context = webRequest.getAttribute(ServerHttpObservationFilter.CURRENT_OBSERVATION_CONTEXT_ATTRIBUTE,
					RequestAttributes.SCOPE_REQUEST);
			// instanceof is false for null, so a missing attribute skips the context lookup.
			if (context instanceof ServerRequestObservationContext observationContext) {
				TracingObservationHandler.TracingContext tracingContext = observationContext.get(
						TracingObservationHandler.TracingContext.class);
				if (tracingContext != null) {
					Span realSpan = tracingContext.getSpan();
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

		// Unlike the reactive variant, only BadRequestException is given an extra attribute here.
		Throwable error = getError(webRequest);
		if (error instanceof BadRequestException badRequest) {
			errorAttributes.put("code", badRequest.getCode());
		}
		return errorAttributes;
	}
}
