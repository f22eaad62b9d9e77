/*
 * Abstract HTTP response that is both an HTTP message and a coroutine scope; subclasses supply the
 * body channel, request and response data, status, version and owning call, and toString builds a
 * label from the request URL and that status.
 */
package app.http.response;

import io.ktor.http.HttpMessage;
import io.ktor.utils.io.ByteReadChannel;

import kotlinx.coroutines.CoroutineScope;

import http.HttpResponseStatus;
import http.HttpVersion;

import data.MessageData;

import call.ClientCall;

public abstract class AbstractHttpResponse implements HttpMessage, CoroutineScope {
    /**
     * Produces text of the form "HttpResponse[<url>, <status>]", taking the URL from the request
     * that ResponseUtils.getRequest finds for this response and the status from the subclass's
     * getStatus.
     */
    @Override
    public String toString() {
        return "HttpResponse[" + ResponseUtils.getRequest(this).getUrl() + ", " + getStatus() + "]";
    }

    public abstract ByteReadChannel getBody();
    public abstract MessageData getRequestData();
    public abstract MessageData getResponseData();
    public abstract HttpResponseStatus getStatus();
    public abstract HttpVersion getVersion();
    public abstract ClientCall getCall();
}
