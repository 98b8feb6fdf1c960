/*
 * Builds and runs blocking HTTP calls with OkHttp against a base URL and wraps some of them in
 * RxJava Observables. Text GET and POST calls all go through sendRequest, which merges caller
 * headers, picks a User-Agent and turns every failure into ApiException; getObject and postObject
 * then hand the text to ResponseParser. Ad requests take a separate path: fetchAdResponse posts
 * protobuf bytes and turns error fields of the decoded reply into exceptions carrying a
 * TrackBackData. postBytes posts raw bytes and reports only the status code. Instances are made
 * only through ClientBuilder.
 */
package app.net;

import android.text.TextUtils;

import app.config.ConfigCenter;
import app.net.error.ApiException;
import app.net.type.ResponseType;
import app.util.AgentProvider;

import errors.CodedException;

import httputil.ResponseParser;
import httputil.UrlBuilder;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.e0_2;
import com.tapsdk.tapad.model.entities.j_2;
import com.tapsdk.tapad.model.entities.o_2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Every endpoint is appended to this prefix before UrlBuilder adds the query parameters.
     * ClientBuilder.build rejects a null value.
     */
    private final String baseUrl;
    /**
     * Appended after the browser or header User-Agent in sendRequest. postBytes and
     * fetchAdResponse do not use it.
     */
    private final String userAgent;
    /**
     * Each request runs synchronously on the calling thread. For the Observable methods, that is
     * the thread that subscribes.
     */
    private final OkHttpClient httpClient;

    private ApiClient(ClientBuilder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgent = builder.userAgent;
        this.httpClient = builder.httpClient;
    }

    /**
     * The result is sent as the space id in every TrackBackData. It is -1 when F() is not
     * positive or X(0).L() is negative.
     */
    private long getSpaceId(j_2 adRequest) {
        // X(0) is read only when F() is positive.
        if (adRequest.F() <= 0) {
            return -1;
        }
        o_2 item = adRequest.X(0);
        return item.L() < 0 ? -1 : item.L();
    }

    /**
     * Used by every text and object GET and POST method here. It returns the body text for a 2xx
     * status and throws ApiException for any other outcome, including I/O failures.
     */
    private String sendRequest(String endpoint, Map<String, String> params, Map<String, String> headers, String method, String body) throws IOException, ApiException {
        String urlStr = UrlBuilder.build(this.baseUrl + endpoint, params);
        Request.Builder okHttpRequestBuilder = new Request.Builder().url(urlStr);
        // The caller's User-Agent is held aside for merging rather than added. The key match is
        // case-sensitive, so a lowercase "user-agent" entry is added as an ordinary header.
        String headerUserAgent = "";
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equals("User-Agent")) {
                    headerUserAgent = header.getValue();
                } else {
                    okHttpRequestBuilder.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        String browserUserAgent = AgentProvider.getInstance().getBrowserUserAgent();
        // The value defaults to -1 when unset. Only exactly 1 takes the first branch; any other
        // value always appends the SDK User-Agent.
        Integer browserUaEnabled = ConfigCenter.getInstance().get("browser_ua_enable", Integer.class, -1);
        // 优先使用浏览器 UA，其次使用请求头中的 UA，按配置决定是否追加 SDK 的 UA
        String mergedUserAgent = "";
        // Example with browser UA "B" and SDK UA "S": with the flag at 1 and shouldAppendUserAgent
        // false, the result is "B"; with the flag at 0, it is "B S". The header UA is used only
        // when the browser UA is null or empty.
        if (browserUaEnabled == 1) {
            if (browserUserAgent != null && browserUserAgent.length() > 0) {
                if (AgentProvider.getInstance().shouldAppendUserAgent(urlStr)) {
                    mergedUserAgent = browserUserAgent + " " + this.userAgent;
                } else {
                    mergedUserAgent = browserUserAgent;
                }
            } else if (headerUserAgent != null && headerUserAgent.length() > 0) {
                if (AgentProvider.getInstance().shouldAppendUserAgent(urlStr)) {
                    mergedUserAgent = headerUserAgent + " " + this.userAgent;
                } else {
                    mergedUserAgent = headerUserAgent;
                }
            }
        } else {
            if (browserUserAgent != null && browserUserAgent.length() > 0) {
                mergedUserAgent = browserUserAgent + " " + this.userAgent;
            } else if (headerUserAgent != null && headerUserAgent.length() > 0) {
                mergedUserAgent = headerUserAgent + " " + this.userAgent;
            }
        }
        // An empty result means neither source had a value, so this method sets no User-Agent.
        // Otherwise, removing first leaves exactly one User-Agent header.
        if (mergedUserAgent.length() > 0) {
            okHttpRequestBuilder.removeHeader("User-Agent");
            okHttpRequestBuilder.addHeader("User-Agent", mergedUserAgent);
        }
        if (body == null) {
            okHttpRequestBuilder.method(method, null);
        } else {
            // The caller's Content-Type was already added as a header in the loop above; here it
            // only chooses the body's media type. A missing, null or empty value falls back to
            // application/json.
            boolean hasContentType = headers != null
                    && headers.containsKey("Content-Type")
                    && headers.get("Content-Type") != null;
            String contentType = hasContentType ? headers.get("Content-Type") : null;

            if (contentType == null || contentType.length() == 0) {
                contentType = "application/json";
            }
            okHttpRequestBuilder.method(method, RequestBody.create(MediaType.parse(contentType), body));
        }

        Response response = null;
        try {
            response = this.httpClient.newCall(okHttpRequestBuilder.build()).execute();
            // isSuccessful covers status codes 200 to 299. A missing body yields an empty string.
            if (response.isSuccessful()) {
                return response.body() != null ? response.body().string() : "";
            } else {
                // This is thrown inside the try block, so the catch below closes the response and
                // rethrows it unchanged.
                throw new ApiException(response.code(), response.message(), response.body() != null ? response.body().string() : "");
            }
        } catch (Exception e) {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            }
            // Every other failure, such as a connection error or a failed body read, becomes an
            // ApiException with code 9999, the original message and an empty body.
            if (!(e instanceof ApiException)) {
                throw new ApiException(9999, e.getMessage(), "");
            }
            throw e;
        }
    }

    /**
     * Caller headers are added verbatim, with no User-Agent merging. Try-with-resources closes the
     * response, and IOException propagates without being wrapped.
     */
    public int postBytes(String endpoint, Map<String, String> params, Map<String, String> headers, byte[] body) throws IOException {
        String urlStr = UrlBuilder.build(this.baseUrl + endpoint, params);
        Request.Builder requestBuilder = new Request.Builder().url(urlStr);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
        requestBuilder.method("POST", body == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), body));
        try (Response response = this.httpClient.newCall(requestBuilder.build()).execute()) {
            return response.code();
        }
    }


    /**
     * This is a cold source: each subscription sends a new request, then emits one item and
     * completes. Errors, including Error, are forwarded only while the subscriber is not disposed.
     */
    public Observable<e0_2> fetchAd(final String endpoint, final Map<String, String> params, final Map<String, String> headers, final j_2 adRequest) {
        return Observable.create(new ObservableOnSubscribe<e0_2>() {
            @Override
            public void subscribe(ObservableEmitter<e0_2> emitter) throws Exception {
                try {
                    emitter.onNext(fetchAdResponse(endpoint, params, headers, adRequest));
                    emitter.onComplete();
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Performs a GET through sendRequest and parses the text with responseType.
     */
    public <T> T getObject(ResponseType<T> responseType, String endpoint, Map<String, String> params, Map<String, String> headers) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(this.getTextWithHeaders(endpoint, params, headers), responseType);
    }

    public <T> T postObject(ResponseType<T> responseType, String endpoint, Map<String, String> params, Map<String, String> headers, JSONObject body) throws IOException, JSONException, ApiException {
        return ResponseParser.parse(postText(endpoint, params, headers, body), responseType);
    }

    /**
     * getText, getTextWithParams and getTextWithHeaders pass null for any missing params and
     * headers down to sendRequest as a bodyless GET.
     */
    public String getText(String endpoint) throws IOException, ApiException {
        return this.getTextWithParams(endpoint, null);
    }

    public String getTextWithParams(String endpoint, Map<String, String> params) throws IOException, ApiException {
        return getTextWithHeaders(endpoint, params, null);
    }

    public String getTextWithHeaders(String endpoint, Map<String, String> params, Map<String, String> headers) throws IOException, ApiException {
        return this.sendRequest(endpoint, params, headers, "GET", null);
    }

    /**
     * body must be non-null, since it is serialized with toString. Without a caller Content-Type,
     * it is sent as application/json.
     */
    public String postText(String endpoint, Map<String, String> params, Map<String, String> headers, JSONObject body) throws IOException, ApiException {
        return this.sendRequest(endpoint, params, headers, "POST", body.toString());
    }

    /**
     * Unlike sendRequest, the User-Agent here comes from AgentProvider.getUserAgent(baseUrl). It
     * is added with addHeader, so it sits alongside any User-Agent the caller passed rather than
     * replacing it.
     */
    public e0_2 fetchAdResponse(String endpoint, Map<String, String> params, Map<String, String> headers, j_2 adRequest) throws Exception {
        e0_2 adResponse;
        // The request bytes and spaceId are computed before the network call so that the spaceId
        // is available for the TrackBackData on a network error.
        byte[] requestBody = adRequest.j();
        long spaceId = getSpaceId(adRequest);
        String urlStr = UrlBuilder.build(this.baseUrl + endpoint, params);
        String userAgentHeader = AgentProvider.getInstance().getUserAgent(this.baseUrl);
        Request.Builder requestBuilder = new Request.Builder().url(urlStr);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }
        if (!TextUtils.isEmpty(userAgentHeader)) {
            requestBuilder.addHeader("User-Agent", userAgentHeader);
        }
        requestBuilder.method("POST", requestBody == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), requestBody));
        // Only IOException is converted here. Any other exception thrown while reading the body or
        // calling e0_2.H propagates as is.
        try {
            Response response = this.httpClient.newCall(requestBuilder.build()).execute();
            adResponse = e0_2.H(response.body().bytes());
        } catch (IOException e) {
            // No response fields exist yet, so TrackBackData carries only spaceId.
            throw new ApiException(ErrorCodeEnum.COMMON_NET_ERROR.getCode(), e.getMessage(), ErrorCodeEnum.COMMON_NET_ERROR.getDesc(), new TrackBackData("", "", spaceId));
        }
        // The checks run in order and the first match throws. A nonzero L() uses its own code, a
        // non-empty K() uses the param-error code, and a G() below 1 throws CodedException. For
        // example, L()=0, K()="" and G()=0 reach the CodedException. A null adResponse skips every
        // check and is returned.
        if (adResponse != null) {
            if (adResponse.L() != 0) {
                String errorMsg = TextUtils.isEmpty(adResponse.K()) ? "未获取到广告素材:未知错误" : adResponse.K();
                throw new ApiException(adResponse.L(), errorMsg, errorMsg, new TrackBackData(adResponse.J(), adResponse.M(), spaceId));
            } else if (!TextUtils.isEmpty(adResponse.K())) {
                throw new ApiException(ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(), adResponse.K(), adResponse.K(), new TrackBackData(adResponse.J(), adResponse.M(), spaceId));
            } else if (adResponse.G() < 1) {
                // CodedException receives M() before J(), the reverse of the argument order given
                // to TrackBackData above.
                throw new CodedException(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), ErrorCodeEnum.COMMON_UNKOWN_ERROR.getDesc(), adResponse.M(), adResponse.J());
            }
        }
        return adResponse;
    }

    /**
     * getObservable and getObservableWithParams fill the missing arguments with null and delegate
     * to getObservableWithHeaders.
     */
    public <T> Observable<T> getObservable(final ResponseType<T> responseType, final String endpoint) {
        return getObservableWithParams(responseType, endpoint, null);
    }

    public <T> Observable<T> getObservableWithParams(final ResponseType<T> responseType, final String endpoint, final Map<String, String> params) {
        return getObservableWithHeaders(responseType, endpoint, params, null);
    }

    /**
     * The finally block calls onComplete on both paths, including after onError has been sent.
     */
    public <T> Observable<T> getObservableWithHeaders(final ResponseType<T> responseType, final String endpoint, final Map<String, String> params, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    emitter.onNext(getObject(responseType, endpoint, params, headers));
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Same flow as getObservableWithHeaders, except onComplete is sent only when the emitter is
     * not disposed.
     */
    public <T> Observable<T> postObservable(final ResponseType<T> responseType, final String endpoint, final Map<String, String> params, final Map<String, String> headers, final JSONObject body) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                try {
                    emitter.onNext(postObject(responseType, endpoint, params, headers, body));
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        });
    }

    /**
     * Passing null headers means the body always goes out as application/json.
     */
    public <T> Observable<T> postObservableJson(final ResponseType<T> responseType, final String endpoint, final JSONObject body) {
        return postObservable(responseType, endpoint, null, null, body);
    }


    /**
     * Setters return the builder for chaining. build checks only baseUrl, so userAgent and
     * httpClient may stay null and are used as given.
     */
    public static class ClientBuilder {
        private String baseUrl;
        private String userAgent;
        private OkHttpClient httpClient;

        public ClientBuilder setBaseUrl(String url) {
            this.baseUrl = url;
            return this;
        }

        public ClientBuilder setHttpClient(OkHttpClient client) {
            this.httpClient = client;
            return this;
        }

        /**
         * Each call creates a new ApiClient that copies the builder's current values.
         */
        public ApiClient build() {
            if (this.baseUrl == null) {
                throw new IllegalStateException("baseUrl required");
            }
            return new ApiClient(this);
        }

        public ClientBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }
}
