/*
 * Checks that LoggingInterceptor at BODY level leaves an OkHttp call intact. A local MockWebServer
 * returns a canned body, and the test confirms both that the body reaches the client and that the
 * path reaches the server.
 */
package net.alvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class LoggingInterceptorTest {

    @Test
    public void passesRequestOnAndReturnsResponse() throws Exception {
        // The Logger is an anonymous subclass with no overrides.
        LoggingInterceptor interceptor = new LoggingInterceptor(true, new LoggingInterceptor.Logger() {
        }).setLevel(LoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello"));
            server.start();
            try (Response response = client.newCall(new Request.Builder().url(server.url("/ads")).build()).execute()) {
                assertEquals("hello", response.body().string());
            }
            assertEquals("/ads", server.takeRequest().getPath());
        }

        // setLevel throws NullPointerException when given null.
        assertThrows(NullPointerException.class, () -> interceptor.setLevel(null));
    }
}
