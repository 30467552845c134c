package com.quavavia.missinginformation.api;

import android.content.Context;

import com.quavavia.missinginformation.model2.RealmExclusionStrategy;
import com.quavavia.missinginformation.model2.RealmString;
import com.quavavia.missinginformation.model2.RealmStringTypeAdapter;

import g.x;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the Retrofit service for the missing information API.
 * Note: uses the RxJava call adapter
 */
public class ApiClient {

    /**
     * Both fields are cached on the first call and kept for the life of the process. Contexts
     * passed in later calls are ignored.
     */
    private static MissingInformationApi apiService = null;
    private static x.b_2 okHttpClient = null;

    private static final String BASE_PROD_URL = "https://backend.example/";

    private static SessionInterceptor sessionManager;
    private static final Boolean DEBUG_LOGGING = false;

    static {
        i.c.a.p.b_2.i("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // The configured Gson is built here but the converter below uses its own default instance
        c.d.c.g_2 gsonBuilder = new c.d.c.g_2();
        gsonBuilder.c(RealmString.class, new RealmStringTypeAdapter());
        gsonBuilder.e(new RealmExclusionStrategy());
        gsonBuilder.f(c.d.c.d_2.IDENTITY);
        gsonBuilder.d("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        gsonBuilder.b();
    }

    public static MissingInformationApi getApiService(final Context context) {
        if (apiService == null) {
            // This must be assigned before getOkHttpClient runs, because that method reads the
            // field when it registers the interceptor.
            sessionManager = new SessionInterceptor(context);
            j.n.b_2 retrofitBuilder = new j.n.b_2();
            retrofitBuilder.c(BASE_PROD_URL);
            retrofitBuilder.b(j.r.a.a_2.d());
            retrofitBuilder.a(j.q.a.h_2.d());
            // The builder is finished here, so changes made to okHttpClient afterwards do not
            // reach this service.
            retrofitBuilder.g(getOkHttpClient(context).c());
            apiService = retrofitBuilder.e().d(MissingInformationApi.class);
        }
        return apiService;
    }

    public static x.b_2 getOkHttpClient(final Context context) {
        if (okHttpClient == null) {
            okHttpClient = new x().y();

            // 30000 ms is 30 s and 20000 ms is 20 s.
            okHttpClient.e(30000L, TimeUnit.MILLISECONDS);
            okHttpClient.g(20000L, TimeUnit.MILLISECONDS);

            // 8 MB response cache
            okHttpClient.d(new g.c_2(context.getCacheDir(), 8388608L));

            g.h0.a_2 httpLoggingInterceptor = new g.h0.a_2();
            // DEBUG_LOGGING is a constant false, so the level is always NONE here.
            httpLoggingInterceptor.d(DEBUG_LOGGING ? g.h0.a_2.a_3.BODY : g.h0.a_2.a_3.NONE);
            okHttpClient.a(httpLoggingInterceptor);

            // This registers whatever sessionManager holds at this point. That is null if
            // getOkHttpClient is called before getApiService.
            okHttpClient.b(sessionManager);

            // configureSsl returns the builder it was given, changed or not, so this reassignment
            // keeps the same builder.
            okHttpClient = configureSsl(okHttpClient);
        }

        return okHttpClient;
    }

    /**
     * On any failure or unusable trust manager, this returns the builder with its socket settings
     * untouched.
     */
    static x.b_2 configureSsl(x.b_2 okHttpClient) {

        try {
            // Validate server certificates against the platform's trusted authorities
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Only the first trust manager is passed on below, and it must be an X509TrustManager
            // for the cast.
            if (trustManagers.length == 0 || !(trustManagers[0] instanceof X509TrustManager)) {
                return okHttpClient;
            }

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            okHttpClient.h(sslSocketFactory, (X509TrustManager)trustManagers[0]);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            // The error is only printed and the builder is still returned, so the client is built
            // with its default socket settings.
            e.printStackTrace();
        }

        return okHttpClient;
    }
}
