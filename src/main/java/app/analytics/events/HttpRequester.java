/*
 * Sends HTTP GET and POST requests with HttpURLConnection, giving every connection the timeouts
 * from settings and a client-time header through configureConnection. The three post entry points
 * all funnel into postData. postData may gzip the body, announces it through EventDispatcher,
 * writes it in fixed-length mode, and maps the response status to a return value or an exception.
 * get instead wraps the status and body into an HttpResponse and returns null on any failure. The
 * connectTimeout and overrideTimeout fields are instance state shared across calls:
 * postWithTimeout sets them before posting, and postPlain clears the override.
 */
package app.analytics.events;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

class HttpRequester {
    /**
     * -1 means no override value has been given; postData applies it only when overrideTimeout is
     * also true.
     */
    private int connectTimeout = -1;
    private boolean overrideTimeout;

    /**
     * Base setup shared by GET and POST: millisecond timeouts from settings, input enabled,
     * caching off and the common headers. Callers then set the method and any extra headers.
     */
    private HttpURLConnection configureConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((Integer) SettingKey.HTTP_CONNECT_TIMEOUT_MILLIS.getValue());
        connection.setReadTimeout((Integer) SettingKey.HTTP_READ_TIMEOUT_MILLIS.getValue());
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "*/*");
        // Client clock in epoch milliseconds; postData and get overwrite it with a fresh value
        // just before sending.
        connection.setRequestProperty("WT-Client-Time", String.valueOf(System.currentTimeMillis()));
        connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
        return connection;
    }

    /**
     * Gzips the whole array in memory; if writing or closing fails, the error is only logged and
     * the buffer's current contents are returned, so the result is never null.
     */
    private byte[] compress(byte[] bytes) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzipos = null;
        try {
            gzipos = new GZIPOutputStream(os);
            gzipos.write(bytes);
        } catch (IOException e) {
            DebugLog.error("uncompressed", e);
        } finally {
            try {
                // Closing finishes the gzip stream and writes its trailer, so toByteArray below
                // has to come after this.
                if (gzipos != null) gzipos.close();
            } catch (IOException e) {
                DebugLog.error("uncompressed", e);
            }
        }
        return os.toByteArray();
    }

    /**
     * Returns the response body for a 2xx status (null when empty). A 4xx throws
     * OptimizeException and any other status SendAbortException. Exceptions raised while sending or
     * reading become SendAbortException, except OptimizeException, which passes through unchanged.
     */
    private String postData(URL url, byte[] body, String contentType, boolean isCompress, boolean isKeepAlive) {
        DebugLog.info("Starting POST to: " + url.toString());
        if (isCompress) {
            // Compression happens before the dispatch, so the HTTP_POST event carries the bytes
            // that are actually sent.
            body = compress(body);
        }
        EventDispatcher.getInstance().dispatch(EventDispatcher.EventType.HTTP_POST, body);
        String responseString = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = configureConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode takes the final, possibly compressed, length, so body must not be
            // replaced after this point.
            connection.setFixedLengthStreamingMode(body.length);

            // A value from postWithTimeout replaces the settings-based connect timeout; the read
            // timeout stays as configured.
            if (overrideTimeout && -1 != connectTimeout) {
                connection.setConnectTimeout(connectTimeout);
            }
            connection.setRequestProperty("Connection", isKeepAlive ? "Keep-Alive" : "Close");
            connection.setRequestProperty("Content-Encoding", isCompress ? "gzip" : "identity");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("WT-Client-Time", String.valueOf(new Date().getTime()));

            outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.flush();

            int responseCode = connection.getResponseCode();
            DebugLog.debug("Response code: " + responseCode);

            // Example: a 204 with an empty body makes readBody see total 0, so null is returned.
            if (responseCode >= 200 && responseCode <= 299) {
                inputStream = connection.getInputStream();
                responseString = readBody(inputStream);
                // Bodies longer than 500 characters are logged as their first 500 characters
                // followed by " ...".
                DebugLog.debug(responseString != null && responseString.length() > 500 ? "Response body: " + responseString.substring(0, 500) + " ..." : "Response body: " + responseString);
                return responseString;
            } else {
                String responseErrorString = "<none>";
                if (connection.getErrorStream() != null) {
                    inputStream = connection.getErrorStream();
                    responseErrorString = readBody(inputStream);
                }
                DebugLog.debug("Response body: " + responseErrorString);
                // A 4xx is thrown as OptimizeException (the batch is dropped), any other failure
                // as SendAbortException (the batch is kept for the next window).
                if (responseCode >= 400 && responseCode <= 499) {
                    throw new OptimizeException("http post responseCode:" + responseCode);
                } else {
                    throw new SendAbortException("http post responseCode:" + responseCode);
                }
            }

        } catch (OptimizeException oe) {
            // just throw
            throw oe;
        } catch (Exception e) {
            // Every other exception lands here, including the SendAbortException thrown above for
            // non-4xx statuses, and is rethrown as a new SendAbortException carrying only the
            // message.
            DebugLog.error("Error posting data to " + e.getMessage());
            throw new SendAbortException(e.getMessage());
        } finally {
            // Each close has its own guard, so one failing close neither skips the others nor
            // hides the result or exception already leaving the method.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the collected bytes as UTF-8. An
     * empty stream gives null rather than an empty string, and postData's log line allows for that
     * null.
     */
    private String readBody(InputStream stream) throws IOException {

        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int count = 0;
        int total = 0;
        while (count != -1) {
            count = stream.read(buff);
            if (count == -1) {
                break;
            }

            if (count > 0) {
                ba.write(buff, 0, count);
            }
            total += count;
            buff = new byte[1024];
        }

        String body = null;
        if (total > 0) {
            byte[] bytes = ba.toByteArray();
            body = new String(bytes, "UTF-8");
       }
        ba.flush();
        ba.close();
        return body;
    }

    /**
     * Unlike postData, this never throws: any failure, including a connection that cannot be
     * opened, is logged and null is returned, so callers must check for null. Non-2xx statuses
     * still produce an HttpResponse.
     */
    protected HttpResponse get(URL url) {
        DebugLog.info("Starting GET to: " + url.toString());
        HttpResponse response = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            String responseString = null;
            int responseCode;
            connection = configureConnection(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("WT-Client-Time", String.valueOf(new Date().getTime()));

            responseCode = connection.getResponseCode();
            DebugLog.debug("Response code: " + responseCode);

            // getInputStream throws IOException for error statuses such as 404, which sends
            // control to the error-stream branch.
            try {
                inputStream = connection.getInputStream();
                responseString = readBody(inputStream);
            } catch (IOException e) {
                // Fall back to the error stream when the input stream cannot be read
                inputStream = connection.getErrorStream();
                // An error status may come with no body at all.
                responseString = inputStream == null ? null : readBody(inputStream);
            }

            response = new HttpResponse(responseCode, connection.getResponseMessage(), responseString);
        } catch (Exception e) {
            DebugLog.error("Error getting data from " + url.toString(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }

        return response;
    }

    /**
     * The timeout is stored on the instance and remains set until postPlain clears the override;
     * the body is never compressed here.
     */
    protected String postWithTimeout(URL url, byte[] body, String contentType, boolean isKeepAlive, int timeoutMillis) {
        connectTimeout = timeoutMillis;
        overrideTimeout = true;
        return postData(url, body, contentType, false, isKeepAlive);
    }
    protected void postPlain(URL url, byte[] body, String contentType, boolean isKeepAlive) {
        // Clears any override left by postWithTimeout, so the connect timeout from settings
        // applies.
        overrideTimeout = false;
        postData(url, body, contentType, false, isKeepAlive);
    }
    /**
     * The body is compressed and sent with Content-Encoding gzip. The response body is discarded,
     * but failures still surface as the exceptions thrown by postData.
     */
    protected void postGzip(URL url, byte[] body, String contentType, boolean isKeepAlive) {
        postData(url, body, contentType, true, isKeepAlive);
    }

    /**
     * Holds a status code and body text; the body is null when the response had no content or no
     * error stream was available.
     */
    protected static class HttpResponse {
        private String body;
        private int statusCode;

        protected HttpResponse(int statusCode, String statusMessage, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        protected String getBody() {
            return body;
        }

        protected int getStatusCode() {
            return statusCode;
        }
    }
}
