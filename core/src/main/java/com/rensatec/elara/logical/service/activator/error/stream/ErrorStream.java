/*
 * Turns an error code, a severity and a language into a response object for each supported shape.
 * The SOAP responses share fill, which puts the severity in a new header, while the REST response
 * reuses the request header. Each response carries a single ErrorMessage whose text comes from
 * getText.
 */
package com.rensatec.elara.logical.service.activator.error.stream;

import com.rensatec.elara.domain.transaction.Severity;
import com.rensatec.elara.integration.domain.common.ErrorMessage;
import com.rensatec.elara.integration.domain.common.ResponseHeader;
import com.rensatec.elara.integration.domain.common.ResponseMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.request.OtmaPgApxRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.OtmaPgApxRestRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.response.OtmaPgApxRestResponseMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.response.OtmaPgApxResponseMessage;
import com.rensatec.elara.integration.logical.utilities.parser.xml.response.MessageResponse;

import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Builds the error responses: the error code with its text in the request's language, from
 * errors/messages_LANGUAGE.properties, or errors/messages.properties (English) when there is none.
 */
public class ErrorStream {

    private static final String MESSAGES = "errors.messages";

    public MessageResponse getXmlObjectXaqError(final String code, final String language) {
        // XAQ errors are always of ERROR severity; the other builders take the severity from the
        // caller.
        return fill(new MessageResponse(), Severity.ERROR.getValue(), code, language);
    }

    public OtmaPgApxResponseMessage getXmlObjectOtmaPgApxError(final OtmaPgApxRequestMessage request, final String severity,
            final String code, final String language) {
        return fill(new OtmaPgApxResponseMessage(), severity, code, language);
    }

    /** The request's header goes back with the return code, so that its fields answer as HTTP headers. */
    public OtmaPgApxRestResponseMessage getJSONObjectOtmaPgApxError(final OtmaPgApxRestRequestMessage request,
            final String severity, final String code, final String language) {
        final OtmaPgApxRestResponseMessage response = new OtmaPgApxRestResponseMessage();
        // Changes the request's header in place, so callers see its return code changed
        // afterwards.
        request.getHeader().setReturnCode(severity);
        response.setHeader(request.getHeader());
        response.setMessages(Collections.singletonList(new ErrorMessage(code, severity, getText(code, language))));
        return response;
    }

    private static <T extends ResponseMessage> T fill(final T response, final String severity, final String code,
            final String language) {
        final ResponseHeader header = new ResponseHeader();
        header.setReturnCode(severity);
        response.setHeader(header);
        // singletonList gives an immutable one-element list, so adding to the messages of an error
        // response throws UnsupportedOperationException.
        response.setMessages(Collections.singletonList(new ErrorMessage(code, severity, getText(code, language))));
        return response;
    }

    /** The text of an error code in a language, or in the default language. */
    private static String getText(final String code, final String language) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale; for
        // example, ES becomes es, and a null language goes straight to the base bundle.
        final Locale locale = language == null ? Locale.ROOT : new Locale(language.toLowerCase(Locale.ROOT));
        // The no-fallback control skips the JVM default locale, so the lookup for es tries
        // messages_es and then messages only; getString throws MissingResourceException when the
        // code is in neither.
        return ResourceBundle.getBundle(MESSAGES, locale, ResourceBundle.Control.getNoFallbackControl(
                ResourceBundle.Control.FORMAT_PROPERTIES)).getString(code);
    }
}
