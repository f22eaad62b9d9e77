/*
 * Defines the contract for one HTTP exchange: writing request headers and body, flushing and
 * finishing the request, then reading the response headers and opening the body. Carrier stands
 * for the connection underneath, which can be cancelled, closed to new exchanges or told of a
 * failed call.
 */
package app.http;

import client.Connection;
import client.HttpRequest;
import client.HttpResponse;

import java.io.IOException;
import java.net.ProtocolException;

import connection.Call;

import stream.Sink;
import stream.Source;

/** Encodes HTTP requests and decodes HTTP responses.
 *
 * 编码 HTTP 请求和解码 HTTP 响应。
 */
public interface ExchangeCodec {

    Carrier getCarrier();

    /** 创建请求体输出流 */
    Sink createRequestBody(HttpRequest request, long contentLength) throws ProtocolException;


    /** 写出请求头数据 */
    void writeRequestHeaders(HttpRequest request) throws IOException;

    void flushRequest();

    void finishRequest();

    Source openResponseBody(HttpResponse response);

    /** 读取响应头数据 */
    HttpResponse.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    long reportedContentLength(HttpResponse response);

    boolean isFinished();

    void cancel();

    interface Carrier {

        Connection connection();

        void cancel();

        void noNewExchanges();

        void trackFailure(Call call, IOException ioe);
    }
}
