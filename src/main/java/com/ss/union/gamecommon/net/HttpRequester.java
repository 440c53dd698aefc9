/*
 * Blocking HTTP POST of URL-encoded form fields, returning the body as UTF-8 text. It must run off
 * the main thread, as GameSdk does.
 */
package com.ss.union.gamecommon.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts a form to the account server and returns the response body.
 */
public class HttpRequester {
    private static final HttpRequester INSTANCE = new HttpRequester();

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Throws IOException when the server can't be reached or answers other than 200.
     */
    public String request(String url, List<NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Builds name=value pairs joined by '&'. For example [app_id=example-game] gives
        // "app_id=example-game"; a null value is sent as "name=", and spaces become '+'.
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.value == null ? "" : pair.value, "UTF-8"));
        }
        // A malformed URL throws MalformedURLException, which is an IOException, so callers see
        // one failure type.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each to connect and to read before a timeout exception.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the output stream finishes the body before the response code is requested.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies 4096-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Always decoded as UTF-8, whatever charset the response header names.
                return body.toString("UTF-8");
            }
        } finally {
            // Disconnects on every path, including exceptions.
            connection.disconnect();
        }
    }
}
