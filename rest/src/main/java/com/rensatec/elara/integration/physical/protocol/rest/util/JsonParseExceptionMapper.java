/*
 * Turns a Jackson JsonParseException into an HTTP 400 response. When addMessageToResponse is true,
 * the exception text is built into a JSON error document, flattened to one line, logged and set as
 * the response entity. The text is also built when a FaultListener is registered on the current
 * CXF message.
 */
package com.rensatec.elara.integration.physical.protocol.rest.util;

import com.rensatec.elara.utility.customLog.LogsApxUtils;
import com.rensatec.elara.utility.customLog.types.LoggerLevelType;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.cxf.logging.FaultListener;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.codehaus.jackson.JsonParseException;
import org.json.JSONObject;

public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

	private LogsApxUtils logsApxUtils;

	private boolean addMessageToResponse;

	public Response toResponse(JsonParseException ex) {

		Response r = Response.status(Status.BAD_REQUEST).build();
		// A freshly built response has no entity, so this always equals the configured flag.
		boolean doAddMessage = r.getEntity() != null ? false : addMessageToResponse;
		// This is null outside a CXF interceptor chain, which the next check guards against.
		Message msg = PhaseInterceptorChain.getCurrentMessage();

		String errorMessage = null;
		FaultListener flogger = null;
		if (msg != null) {
			flogger = (FaultListener) PhaseInterceptorChain.getCurrentMessage()
					.getContextualProperty(FaultListener.class.getName());
		}
		if (doAddMessage || flogger != null) {
			errorMessage = buildErrorMessage(r, ex);
		}
		if (errorMessage != null) {
			// Raw line breaks are not allowed inside a JSON string value, so they become spaces
			// before parsing.
			errorMessage = errorMessage.replaceAll("\\r\\n|\\r|\\n", " ");
		}
		if (doAddMessage) {
			JSONObject json = new JSONObject(errorMessage);
			logsApxUtils.writeLog(LoggerLevelType.ERROR, "Error " + json.toString());
			r = Response.fromResponse(r).entity(json.toString()).type("application/json").build();
		}
		return r;
	}

	protected String buildErrorMessage(Response r, JsonParseException ex) {

		StringBuilder sb = new StringBuilder();
		// For status 400 this starts the text as {"messages":[{ "code": "400", "type":"ERROR" ,
		// "adviceUuaa":"QWPO".
		sb.append("{\"messages\":[{ " + "\"code\": \"").append(r.getStatus())
				.append("\", \"type\":\"ERROR\" , \"adviceUuaa\":\"QWPO\"");
		Throwable cause = ex.getCause();

		// The cause's message is preferred, since it usually names the underlying parse failure.
		String message = cause == null ? ex.getMessage() : cause.getMessage();

		if (message == null && cause != null) {

			// Used only when a cause exists but carries no message.
			message = "\"" + "JsonParseException has been caught, status: " + "exception cause class: "
					+ cause.getClass().getName() + "\"";

		}
		if (message != null) {
			// Backslashes and quotes are escaped so the text stays inside the JSON string value.
			sb.append(", \"message\": \"").append(message.replace("\\", "\\\\").replaceAll("\\\"", "\\\\\\\"")).append("\"}]}");
		}

		return sb.toString();
	}

	public void setAddMessageToResponse(boolean addMessageToResponse) {
		this.addMessageToResponse = addMessageToResponse;
	}

	public void setLogsApxUtils(LogsApxUtils logsApxUtils) {
		this.logsApxUtils = logsApxUtils;
	}

}
