/*
 * Checks the client built by ApiClient against a MockWebServer. The base URL is passed in a system
 * property before the client is built, and three queued responses answer three calls in order. The
 * recorded requests then show the path, the x-api-key header and the session cookie that was sent
 * with each.
 */
package com.quavavia.missinginformation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.quavavia.missinginformation.testing.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
        AppState.reset();
        // Set before getApiService builds the client, because the client takes its base URL from
        // this property.
        System.setProperty(ApiClient.BASE_URL_SETTING, server.url("/").toString());
    }

    @After
    public void stop() throws Exception {
        // Cleared so the next test that builds a client does not reach this server after it is
        // shut down.
        System.clearProperty(ApiClient.BASE_URL_SETTING);
        server.shutdown();
    }

    @Test
    public void sendsApiKeyKeepsSessionCookieAndParsesResponses() throws Exception {
        // Responses are served in enqueue order: this one answers the first configuration call,
        // the next answers presubmit, the last answers the second configuration call.
        server.enqueue(new MockResponse()
                .addHeader("Set-Cookie", "JSESSIONID=abc123; Path=/; HttpOnly")
                .setBody("{\"configProperties\":[{\"configKey\":\"SESSION_TIMEOUT\",\"configValue\":\"30\"}]}"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=def456; Path=/")
                .setBody("{\"url\":\"http://upload/1\",\"submissionId\":\"S-1\"}"));
        server.enqueue(new MockResponse().setBody("{\"configProperties\":[]}"));
        MissingInformationApi api = ApiClient.getApiService(RuntimeEnvironment.getApplication());

        ConfigurationResponse configuration = api.configuration().blockingFirst();
        assertEquals("SESSION_TIMEOUT", configuration.getProperties().get(0).getKey());
        assertEquals("30", configuration.getProperties().get(0).getValue());
        RecordedRequest first = server.takeRequest();
        assertEquals("/configuration", first.getPath());
        assertEquals("YOUR_API_KEY", first.getHeader("x-api-key"));
        // No cookie has been received yet, so the first request must go out without one.
        assertNull(first.getHeader("Cookie"));

        ConfigurationResponseS3Url presubmission = api.presubmit().blockingFirst();
        assertEquals("S-1", presubmission.getSubmissionId());
        RecordedRequest second = server.takeRequest();
        assertEquals("/presubmission", second.getPath());
        assertEquals("YOUR_API_KEY", second.getHeader("x-api-key"));
        // Only name=value is sent back; the Path and HttpOnly attributes stay out of the Cookie
        // header.
        assertEquals("JSESSIONID=abc123", second.getHeader("Cookie"));

        // the server's new session replaces the stored one
        api.configuration().blockingFirst();
        // def456 came with the presubmit response, so the stored session was replaced between the
        // second and third calls.
        assertEquals("JSESSIONID=def456", server.takeRequest().getHeader("Cookie"));
    }
}
