package com.quavavia.missinginformation.api;

import android.content.Context;

import com.quavavia.missinginformation.common.AppPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Insert session id in request header if exists in preferences
 *
 */
public class SessionInterceptor implements Interceptor {
    private final AppPrefs sessionManager;

    /**
     * The session id is read from and written to the shared AppPrefs instance, so every client
     * using this interceptor shares one session.
     */
    SessionInterceptor(Context context) {
        this.sessionManager = AppPrefs.getInstance(context);
    }

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        // The header is added before the session check, so both branches below send it.
        builder.addHeader("x-api-key", "YOUR_API_KEY");
        originalRequest = builder.build();
        // With a stored session, the cookie is attached; either way the response's Set-Cookie is
        // read, so a new id sent by the server replaces the stored one.
        if (sessionManager.hasSessionId()) {
            Request.Builder newRequest = originalRequest.newBuilder();
            newRequest.addHeader("Cookie", "JSESSIONID="+sessionManager.getSessionId());
            originalRequest = newRequest.build();
        }
        Response response = chain.proceed(originalRequest);
        // OkHttp's header() returns only the last Set-Cookie value.
        String cookiesHeader = response.header("Set-Cookie");
        if (cookiesHeader != null) {
            String[] cookies = cookiesHeader.split(";");
            for (String cookie : cookies) {
                String[] token = cookie.split("=");
                if ("JSESSIONID".equals(token[0])) {
                    sessionManager.setSessionId(token[1]);
                }
            }
        }
        return response;
    }
}
