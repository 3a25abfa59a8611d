// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP(S) requests over HttpURLConnection in two steps: an open... method builds the connection
 * (method, headers and the body to send), then connectUseHttpURLConnectionOutputString sends it
 * and reads the answer into a ConnectionResult.
 */
public final class NetworkAccess {

    private static final String TAG = "NetworkAccess";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /** No network is available; nothing was sent. */
    private static final int STATUS_NETWORK_NOT_AVAILABLE = 100;
    /** The server answered with a status outside 2xx; the body is the error message. */
    private static final int STATUS_RESPONSE_ERROR = 101;
    /** The server answered 2xx with a body. */
    private static final int STATUS_SUCCESS = 102;
    /** The request could not be sent or the answer could not be read. */
    private static final int STATUS_LOAD_FAILED = 103;
    /** The server answered 2xx without a body. */
    private static final int STATUS_SUCCESS_NO_CONTENT = 104;

    private static boolean sPrintConnectionUrl;
    private static boolean sPrintConnectException;
    private static boolean sPrintConnectRequest;
    private static boolean sPrintConnectResponse;

    /** Bodies built by the open... methods, written when the connection is used. */
    private static final Map<HttpURLConnection, byte[]> PENDING_BODIES =
            Collections.synchronizedMap(new WeakHashMap<HttpURLConnection, byte[]>());

    private NetworkAccess() {
    }

    /** What a request ended with. */
    public static final class ConnectionResult {
        private final int statusCode;
        private final String statusMessage;
        private final String contentString;
        private final String errorMessage;

        ConnectionResult(int statusCode, String statusMessage, String contentString, String errorMessage) {
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.contentString = contentString;
            this.errorMessage = errorMessage;
        }

        /**
         * 100 no network, 101 the server answered outside 2xx, 102 answered 2xx with a body,
         * 103 sending or reading failed, 104 answered 2xx without a body.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /** Never null. For an HTTP answer it is the reason phrase followed by the HTTP code, e.g. "Not Found 404". */
        public String getStatusMessage() {
            return statusMessage;
        }

        /** The answer body of a 2xx response ("" without body), else null. */
        public String getContentString() {
            return contentString;
        }

        /** The answer body of a non-2xx response, or the failure of a request that got no answer. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public static void setPrintConnectionUrl(boolean print) {
        sPrintConnectionUrl = print;
    }

    public static void setPrintConnectException(boolean print) {
        sPrintConnectException = print;
    }

    public static void setPrintConnectRequest(boolean print) {
        sPrintConnectRequest = print;
    }

    public static void setPrintConnectResponse(boolean print) {
        sPrintConnectResponse = print;
    }

    /**
     * Opens (without connecting) a connection to url. For https, socketFactory and hostnameVerifier
     * replace the defaults when not null. Returns null for a malformed url.
     */
    public static HttpURLConnection openHttpURLConnectionWithHttps(String url, SSLSocketFactory socketFactory,
                                                                   HostnameVerifier hostnameVerifier) {
        if (sPrintConnectionUrl) {
            Log.d(TAG, url);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                if (socketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            return connection;
        } catch (IOException e) {
            printException(e);
            return null;
        }
    }

    /** Sets the request method, the stream and cache switches, the content type and the header pairs. */
    public static void setHttpURLConnectionFields(HttpURLConnection connection, String method, boolean doInput,
                                                  boolean doOutput, boolean useCaches, boolean followRedirects,
                                                  String contentType, String[][] headers) {
        if (connection == null) {
            return;
        }
        try {
            connection.setRequestMethod(method);
        } catch (IOException e) {
            printException(e);
        }
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
        connection.setUseCaches(useCaches);
        connection.setInstanceFollowRedirects(followRedirects);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (headers != null) {
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
        }
    }

    /** The pairs whose value is not null. */
    public static String[][] filterNotNullContentArrays(String[][] contentArrays) {
        if (contentArrays == null) {
            return null;
        }
        List<String[]> pairs = new ArrayList<>();
        for (String[] pair : contentArrays) {
            if (pair[1] != null) {
                pairs.add(pair);
            }
        }
        return pairs.toArray(new String[0][]);
    }

    /**
     * A request with the {key, value} pairs of contentArrays as "key=value&..." (values are sent as
     * given, so callers URL-encode them; a null value is sent empty): in the query string for GET
     * and DELETE, as a form body (empty when contentArrays is null) otherwise.
     */
    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(String url, String method,
                                                                                                String[][] headers,
                                                                                                String[][] contentArrays) {
        String content = joinContentArrays(contentArrays);
        boolean inQuery = "GET".equals(method) || "DELETE".equals(method);
        if (inQuery && content.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + content;
        }
        HttpURLConnection connection = openHttpURLConnectionWithHttps(url, null, null);
        boolean hasBody = !inQuery;
        setHttpURLConnectionFields(connection, method, true, hasBody, false, true,
                hasBody ? "application/x-www-form-urlencoded; charset=UTF-8" : null, headers);
        if (connection != null && hasBody) {
            setBody(connection, content);
        }
        return connection;
    }

    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysGet(String url, String[][] headers,
                                                                                                   String[][] contentArrays) {
        return openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(url, "GET", headers, contentArrays);
    }

    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPost(String url, String[][] headers,
                                                                                                    String[][] contentArrays) {
        return openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(url, "POST", headers, contentArrays);
    }

    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysPut(String url, String[][] headers,
                                                                                                   String[][] contentArrays) {
        return openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(url, "PUT", headers, contentArrays);
    }

    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentArraysDelete(String url, String[][] headers,
                                                                                                      String[][] contentArrays) {
        return openHttpURLConnectionWithHttpsAndSetFieldsWithContentArrays(url, "DELETE", headers, contentArrays);
    }

    /** A POST whose body is the JSON text json (UTF-8). */
    public static HttpURLConnection openHttpURLConnectionWithHttpsAndSetFieldsWithContentJSONPost(String url, String[][] headers,
                                                                                                  String json) {
        HttpURLConnection connection = openHttpURLConnectionWithHttps(url, null, null);
        setHttpURLConnectionFields(connection, "POST", true, true, false, true,
                "application/json; charset=UTF-8", headers);
        if (connection != null && json != null) {
            setBody(connection, json);
        }
        return connection;
    }

    /**
     * Sends the request (first checking that a network is available), writes the body an open...
     * method prepared, and reads the answer as UTF-8 text.
     */
    public static ConnectionResult connectUseHttpURLConnectionOutputString(Context context, HttpURLConnection connection) {
        if (!NetworkUtils.isAvailable(context)) {
            if (connection != null) {
                PENDING_BODIES.remove(connection);
            }
            return new ConnectionResult(STATUS_NETWORK_NOT_AVAILABLE, "Network not available", null, null);
        }
        if (connection == null) {
            return new ConnectionResult(STATUS_LOAD_FAILED, "No connection", null, null);
        }
        try {
            byte[] body = PENDING_BODIES.remove(connection);
            if (body != null) {
                if (sPrintConnectRequest) {
                    Log.d(TAG, new String(body, StandardCharsets.UTF_8));
                }
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            String statusMessage = (reason == null || reason.length() == 0 ? "HTTP" : reason) + " " + code;
            ConnectionResult result;
            if (code / 100 == 2) {
                String content = readText(connection.getInputStream());
                result = new ConnectionResult(content.length() > 0 ? STATUS_SUCCESS : STATUS_SUCCESS_NO_CONTENT,
                        statusMessage, content, null);
            } else {
                result = new ConnectionResult(STATUS_RESPONSE_ERROR, statusMessage, null,
                        readText(connection.getErrorStream()));
            }
            if (sPrintConnectResponse) {
                Log.d(TAG, statusMessage + " " + (result.contentString != null ? result.contentString : result.errorMessage));
            }
            return result;
        } catch (IOException e) {
            printException(e);
            return new ConnectionResult(STATUS_LOAD_FAILED, e.getClass().getSimpleName(), null, String.valueOf(e.getMessage()));
        } finally {
            connection.disconnect();
        }
    }

    private static void setBody(HttpURLConnection connection, String content) {
        PENDING_BODIES.put(connection, content.getBytes(StandardCharsets.UTF_8));
    }

    private static String joinContentArrays(String[][] contentArrays) {
        StringBuilder builder = new StringBuilder();
        if (contentArrays != null) {
            for (String[] pair : contentArrays) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(pair[0]).append('=').append(pair[1] == null ? "" : pair[1]);
            }
        }
        return builder.toString();
    }

    private static String readText(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void printException(Exception e) {
        if (sPrintConnectException) {
            Log.w(TAG, e);
        }
    }
}
