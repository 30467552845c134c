/*
 * Builds and caches one Retrofit service for the backend. A shared Gson, configured once in the
 * static block, feeds the converter. A lazily built OkHttp builder supplies timeouts, a disk
 * cache, logging, the session interceptor and a TLS socket factory, with configureSsl applied to
 * it last. getApiService creates the SessionInterceptor from the context before it asks
 * getOkHttpClient for the builder, and that method adds the interceptor. Both the service and the
 * builder are kept in static fields, so every later call returns the first ones built, whatever
 * context it is given.
 */
package com.quavavia.missinginformation.api;

import android.content.Context;

import com.quavavia.missinginformation.model2.RealmExclusionStrategy;
import com.quavavia.missinginformation.model2.RealmString;
import com.quavavia.missinginformation.model2.RealmStringTypeAdapter;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
     * Cached service proxy: once it is set, later calls ignore their context argument and return
     * this same object.
     */
    private static MissingInformationApi apiService = null;
    /**
     * Held as a builder rather than a built client; getApiService calls build() on it once, when
     * it creates the service.
     */
    private static OkHttpClient.Builder okHttpClient = null;

    private static final String BASE_PROD_URL = "https://backend.example/";

    /** System property naming the server to call instead (a run or a test points it at this machine). */
    public static final String BASE_URL_SETTING = "nysoh.api.url";

    private static SessionInterceptor sessionManager;
    private static final Gson gson;
    private static final Boolean DEBUG_LOGGING = false;

    static {
        org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // The configured Gson is built here and used by the converter below
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(RealmString.class, new RealmStringTypeAdapter());
        gsonBuilder.setExclusionStrategies(new RealmExclusionStrategy());
        // IDENTITY keeps Java field names as JSON keys, so only fields carrying SerializedName are
        // written and read under other keys.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        gson = gsonBuilder.create();
    }

    public static MissingInformationApi getApiService(final Context context) {
        if (apiService == null) {
            sessionManager = new SessionInterceptor(context);
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            // The system property is used when it is set, and the constant otherwise. Retrofit
            // rejects a base URL whose path does not end in a slash.
            retrofitBuilder.baseUrl(System.getProperty(BASE_URL_SETTING, BASE_PROD_URL));
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofitBuilder.client(getOkHttpClient(context).build());
            apiService = retrofitBuilder.build().create(MissingInformationApi.class);
        }
        return apiService;
    }

    public static OkHttpClient.Builder getOkHttpClient(final Context context) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient().newBuilder();

            okHttpClient.connectTimeout(30000L, TimeUnit.MILLISECONDS);
            okHttpClient.readTimeout(20000L, TimeUnit.MILLISECONDS);

            // 8 MB response cache
            okHttpClient.cache(new Cache(context.getCacheDir(), 8388608L));

            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // With DEBUG_LOGGING false the level is NONE, so the interceptor is installed but logs
            // nothing.
            httpLoggingInterceptor.setLevel(DEBUG_LOGGING ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            okHttpClient.addInterceptor(httpLoggingInterceptor);

            // Added as a network interceptor, so it runs only for requests that go to the network
            // and not for responses served from the cache set above.
            okHttpClient.addNetworkInterceptor(sessionManager);

            okHttpClient = configureSsl(okHttpClient);
        }

        return okHttpClient;
    }

    static OkHttpClient.Builder configureSsl(OkHttpClient.Builder okHttpClient) {

        try {
            // Validate server certificates against the platform's trusted authorities
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // If the first trust manager is not an X509TrustManager, the builder is returned
            // untouched and OkHttp keeps its own default TLS setup.
            if (trustManagers.length == 0 || !(trustManagers[0] instanceof X509TrustManager)) {
                return okHttpClient;
            }

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // OkHttp takes the trust manager together with the socket factory; it is the same one
            // the SSL context was initialised with.
            okHttpClient.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }

        // Also reached after a caught exception, in which case the builder keeps the TLS settings
        // it already had.
        return okHttpClient;
    }
}
