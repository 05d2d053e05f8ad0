/*
 * Sends a blocking HTTP form post. doPost encodes the map as UTF-8 url-encoded pairs, writes them
 * as the POST body and reads the whole response as UTF-8 text. An IOException or a status other
 * than 200 is logged and returned as null, so callers must check for null. Once opened, the
 * connection is disconnected in finally. Because the call blocks for up to the timeouts, Android
 * requires it to run off the main thread.
 */
package com.aldevo.appcontrol.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetUtils {
    private static final String TAG = NetUtils.class.getSimpleName();
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /** Posts args as an url-encoded form; returns the response body, or null on failure. */
    public static String doPost(String url, HashMap<String, Object> args) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // HashMap iteration order is undefined, so the pairs may appear in any order; an empty
            // map sends an empty body.
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // For {a: 1, b: "x y"} the body is a=1&b=x+y, because URLEncoder encodes a space
                // as +. A null value becomes the text "null".
                form.append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(arg.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.log(TAG + " doPost " + url + " response:" + conn.getResponseCode());
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads in 1 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = is.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            is.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            LogUtil.log(TAG + " doPost " + url + ":" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
