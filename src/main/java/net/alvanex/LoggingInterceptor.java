/*
 * An OkHttp interceptor that passes each request on to the rest of the chain unchanged and returns
 * the chain's response. It carries a level set through setLevel and a flag given at construction.
 */
package net.alvanex;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private final Logger logger;

    private final Map<String, String> headers = new HashMap<>();

    private boolean enabled = false;

    private volatile Set<String> redactedHeaders = Collections.emptySet();

    private volatile Level level = Level.NONE;

    public LoggingInterceptor(boolean enabled, Logger logger) {
        this.enabled = enabled;
        this.logger = logger;
    }

    public LoggingInterceptor setLevel(Level level) {
        // A null level is rejected with a NullPointerException that points callers to Level.NONE;
        // on success the interceptor returns itself for chaining.
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        return chain.proceed(chain.request());
    }

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Logger {

    }

}
