/*
 * Fetches text over HTTP or HTTPS and returns the response body as one String. The GET variants
 * open an HttpURLConnection, apply a timeout if one is given, and hand off to readAndDisconnect,
 * which collects the bytes. The POST variant form-encodes a parameter map, writes it as the
 * request body, and reads either the normal or the error response. getHtml uses the Apache
 * HttpClient instead, with an optional User-Agent.
 */
package com.fendario.android.lib.common.helpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class URLConnectionHelper {

    /**
     * Uses the connection's default timeouts; any I/O error reaches the caller.
     */
    public static String request(URL url) throws Exception {
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        return readAndDisconnect(urlConnection);
    }

    public static String request(URL url, int readTimeout) throws SocketTimeoutException, Exception {
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The same millisecond value bounds both connecting and each read; for example, 5000
        // allows 5 s for each.
        urlConnection.setConnectTimeout(readTimeout);
        urlConnection.setReadTimeout(readTimeout);

        return readAndDisconnect(urlConnection);
    }

    /** The server's certificate and host name are checked as for any HTTPS connection. */
    public static String requestSSLNoCertificateCheck(URL url, int readTimeout) throws SocketTimeoutException, Exception {
        // The cast throws ClassCastException for an http: URL, so the URL must be https.
        final HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setConnectTimeout(readTimeout);
        https.setReadTimeout(readTimeout);

        return readAndDisconnect(https);
    }

    /** The server's certificate and host name are checked as for any HTTPS connection. */
    public static String requestPostSSLNoCertificateCheck(URL url, Map<String, String> pParams, int readTimeout) throws SocketTimeoutException, Exception {
        final HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setConnectTimeout(readTimeout);
        https.setReadTimeout(readTimeout);

        String postParams = new String();
        // Builds a form-urlencoded body: {q="a b", n="1"} becomes "q=a+b&n=1", in the map's
        // iteration order, with & only between pairs.
        for (Map.Entry<String, String> entry : pParams.entrySet()) {
            String pKey = entry.getKey();
            String pValue = entry.getValue();

            if (postParams.length() > 0) {
                postParams += "&";
            }
            postParams += URLEncoder.encode(pKey, "UTF-8") + "=" + URLEncoder.encode(pValue, "UTF-8");
        }

        // Must be set before getOutputStream so that the connection sends a request body, which
        // makes the request a POST.
        https.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(https.getOutputStream());
        wr.write(postParams);
        wr.flush();

        BufferedReader rd = null;
        String result = new String();
        try {
            rd = new BufferedReader(new InputStreamReader(https.getInputStream()), 8192);
            result = readAll(rd);

            wr.close();
            rd.close();
        } catch (FileNotFoundException e) {
            rd = new BufferedReader(new InputStreamReader(https.getErrorStream()), 8192);
            result = readAll(rd);

            wr.close();
            rd.close();
        } finally {
            // Runs on success as well, so the writer and reader are closed a second time; closing
            // an already closed stream has no effect.
            wr.close();
            if (rd != null) {
                rd.close();
            }
            https.disconnect();
        }

        return result;
    }

    public static String getHtml(String url) throws Exception {
        return getHtml(url, null);
    }
    
    public static String getHtml(String url, String userAgent) throws Exception { 
        HttpClient client = new DefaultHttpClient();
        try {
            if (userAgent != null) {
            	client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            }
            HttpGet request = new HttpGet(url);
            // The whole entity is read whatever the status code, so an error page comes back like
            // a normal page.
            InputStream in = client.execute(request).getEntity().getContent();
            try {
                return readAll(new BufferedReader(new InputStreamReader(in)));
            } finally {
                in.close();
            }
        } finally {
            // A new client is built for each call, and shutting down its connection manager
            // releases that client's connections.
            client.getConnectionManager().shutdown();
        }
    }

    /** Reads the connection's whole body as text, then closes it and disconnects, also on an error. */
    private static String readAndDisconnect(HttpURLConnection connection) throws IOException {
        byte[] byteBuffer = new byte[1024];
        int bytesReaded;
        final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        BufferedInputStream bufferedInput = null;
        try {
            bufferedInput = new BufferedInputStream(connection.getInputStream(), 8192);
            while ((bytesReaded = bufferedInput.read(byteBuffer)) != -1) {
                byteOutput.write(byteBuffer, 0, bytesReaded);
            }
            // Decodes the bytes with the platform's default charset.
            return byteOutput.toString();
        } finally {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
            connection.disconnect();
        }
    }

    /** Reads every character the reader gives, line separators included. */
    private static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] chars = new char[1024];
        int charsRead;
        while ((charsRead = reader.read(chars)) != -1) {
            builder.append(chars, 0, charsRead);
        }
        return builder.toString();
    }
}
