/*
 * Drives the collector through AnalyticsTracker under Robolectric and checks what a MockWebServer
 * receives. Each test gets a new server whose /dc URL is stored in the collector before anything
 * is tracked. flushAndStop makes pending events go out as one gzipped JSON batch, which events()
 * unpacks. Further tests cover a remote config turning sending off, resending after failed sends,
 * saved cookies, parsing a test definition and image downloads.
 */
package app.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.testing.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The event collector as the app starts and uses it (AnalyticsApplication, AnalyticsTracker). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class WebtrendsCollectorTest {
    /**
     * JUnit makes one test instance per test method, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
        AppState.reset();
        // The first test expects batches at this path, so it must be set before anything is
        // tracked.
        WebtrendsCollector.getInstance().sendEventWithFlag("wt_dc_url", server.url("/dc").toString(), true);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void screenViewAndButtonClickAreSentInOneBatchWithSessionFields() throws Exception {
        AnalyticsTracker.DEFAULT.trackScreenView("Dashboard");
        AnalyticsTracker.DEFAULT.trackButtonClick("Dashboard", "Submit", "W2");
        WebtrendsCollector.getInstance().flushAndStop();

        // takeRequest gives null after 10 seconds without a request, and the test then fails at
        // getPath.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/dc", request.getPath());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        // Events come in tracked order with the static fields merged in, so either event can be
        // read for visitor and session fields.
        List<JSONObject> events = events(request);
        assertEquals(2, events.size());
        JSONObject view = events.get(0);
        JSONObject click = events.get(1);
        assertEquals("screen", view.getString("wt.sys"));
        assertEquals("Dashboard", view.getString("wt.ti"));
        assertEquals("button", click.getString("wt.sys"));
        assertEquals("Submit", click.getString("wt.ti"));
        assertEquals("W2", click.getString("document"));
        String visitor = view.getString("wt.vtid");
        assertEquals(visitor, click.getString("wt.co_f"));
        // For a wt.vtid of abc and a wt.vtvs of 123, wt.vt_sid must be abc.123.
        assertEquals(visitor + "." + view.getString("wt.vtvs"), click.getString("wt.vt_sid"));
        assertEquals("1", view.getString("wt.vt_f_s"));
    }

    @Test
    public void remoteConfigTurningCollectionOffStopsSending() throws Exception {
        List<String> batches = new ArrayList<>();
        // A dispatcher replaces queued responses: /rcs gets a config with wt_dc_enabled false, and
        // any other request is recorded and answered with an empty 200.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/rcs")) {
                    return new MockResponse().setBody("{\"version\":\"7\",\"config\":{\"wt_dc_enabled\":\"false\"}}");
                }
                batches.add(request.getPath());
                return new MockResponse();
            }
        });
        WebtrendsCollector collector = WebtrendsCollector.getInstance();
        collector.sendEventWithFlag("wt_rcs_url", server.url("/rcs").toString(), true);
        collector.sendEventWithFlag("wt_rcs_enabled", "true", true);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, as the fetched config may
        // arrive later than the call that enabled it.
        for (int i = 0; i < 100 && !"false".equals(collector.fetchValue("wt_dc_enabled")); i++) {
            Thread.sleep(50);
        }
        assertEquals("false", collector.fetchValue("wt_dc_enabled"));

        AnalyticsTracker.DEFAULT.trackScreenView("Dashboard");
        collector.flushAndStop();
        collector.fetchValue("wt_dc_enabled");
        // Gives any send started by the flush a second to arrive; none may be recorded.
        Thread.sleep(1000);
        assertTrue(batches.isEmpty());
    }

    @Test
    public void failedBatchIsKeptAfterServerErrorAndDroppedAfterBadRequest() throws Exception {
        // Responses go out in this order: A gets 500, A again gets 200, B gets 400 and C gets 200.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(400));
        server.enqueue(new MockResponse().setResponseCode(200));
        WebtrendsCollector collector = WebtrendsCollector.getInstance();

        AnalyticsTracker.DEFAULT.trackScreenView("A");
        collector.flushAndStop();
        assertEquals(List.of("A"), titles(server.takeRequest(10, TimeUnit.SECONDS)));
        collector.flushAndStop();
        // kept after the 500, removed after the empty 200
        assertEquals(List.of("A"), titles(server.takeRequest(10, TimeUnit.SECONDS)));
        AnalyticsTracker.DEFAULT.trackScreenView("B");
        collector.flushAndStop();
        // B goes alone, so A was not sent again after its 200.
        assertEquals(List.of("B"), titles(server.takeRequest(10, TimeUnit.SECONDS)));
        AnalyticsTracker.DEFAULT.trackScreenView("C");
        collector.flushAndStop();
        // dropped after the 400
        assertEquals(List.of("C"), titles(server.takeRequest(10, TimeUnit.SECONDS)));
        // No fifth request within 500 ms: nothing is left pending after C's 200.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void savedCookieIsSentAgainAfterRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        saveUserCookie(app);
        // A new SessionManager over the same app stands for a restart and must read the cookie
        // back with its value.
        Map<?, ?> cookie = (Map<?, ?>) new SessionManager(app).getVariables().get("_wt.user");
        assertEquals("local-user", cookie.get("value"));
    }

    @Test
    public void unreadableSavedCookieIsSkippedAtRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        saveUserCookie(app);
        // A lone brace is not valid JSON; commit stores it synchronously before the next
        // SessionManager reads the store.
        app.getSharedPreferences("WTOptimizeCookieStore", 0).edit()
                .putString("WTCookiePrefixhttp://ots.optimize.com_wt.user", "{").commit();

        // Construction must not throw, and the bad entry must leave no variables.
        assertTrue(new SessionManager(app).getVariables().isEmpty());
    }

    /** A cookie of the A/B-test server's answer, saved as the answer is read, expiring in an hour. */
    private static void saveUserCookie(Context app) throws Exception {
        // The timeout is absolute: now in epoch milliseconds plus 3600000.
        new SessionManager(app).saveCookies(new JSONObject("{\"_wt.user\":{\"timeout\":"
                + (System.currentTimeMillis() + 3600000) + ",\"type\":\"persisted\",\"value\":\"local-user\"}}"), "home");
    }

    @Test
    public void testWithEmptyPreScriptIsKept() {
        String test = "{\"params\":{\"guid\":\"home-banner-1\"},\"body\":{\"preScript\":\"\"}}";
        ProjectData project = ProjectData.parse(test.getBytes(StandardCharsets.UTF_8), "home");
        // The body's preScript is empty, and the definition must still give one experiment.
        assertEquals(1, project.experiments.size());
    }

    @Test
    public void imagesOfOneFileNameInTwoFoldersAreBothDownloaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real encoded PNG serves as each response body.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String folder : new String[] {"/a/", "/b/"}) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
            // One response is queued per download, and waiting on the latch keeps the second
            // download from starting before the first completes.
            CountDownLatch done = new CountDownLatch(1);
            ImageDownloader.downloadImage(server.url(folder + "logo.png").url(), new ImageDownloader().new DownloadCallback(null) {
                @Override
                public void onComplete(boolean success) {
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        // Both requests must reach the server in order, so the shared file name under a second
        // folder is not taken as already downloaded.
        assertEquals("/a/logo.png", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("/b/logo.png", server.takeRequest(1, TimeUnit.SECONDS).getPath());
    }

    /** The batch's events, each with the "static" params shared by all of them, in sent order. */
    private static List<JSONObject> events(RecordedRequest request) throws Exception {
        // The body is gzip-compressed, matching the Content-Encoding the first test asserts.
        byte[] body = new GZIPInputStream(new ByteArrayInputStream(request.getBody().readByteArray())).readAllBytes();
        JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject shared = batch.getJSONObject("static");
        JSONArray sent = batch.getJSONArray("events");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            for (Iterator<String> keys = shared.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // put overwrites a same-named key, so a shared value wins over an event's own.
                event.put(key, shared.get(key));
            }
            events.add(event);
        }
        return events;
    }

    private static List<String> titles(RecordedRequest request) throws Exception {
        List<String> titles = new ArrayList<>();
        for (JSONObject event : events(request)) {
            titles.add(event.getString("wt.ti"));
        }
        return titles;
    }
}
