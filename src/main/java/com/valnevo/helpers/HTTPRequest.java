/*
 * Performs one HTTP call per instance. The constructor parses the address, doInBackground builds
 * and sends the request and reads the whole reply into memory, and onPostExecute passes the result
 * to the listener. Every exception in the background step becomes a null result, and a null result
 * is what makes the listener's onError run.
 */
package com.valnevo.helpers;

import android.os.AsyncTask;

import com.valnevo.controla2.ReportViewerActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the params form-encoded (POST) or in the query string (GET) off the main thread and hands
 * the JSON reply to the listener on the main thread. With isReport set, a PDF reply becomes
 * ReportViewerActivity.inputStream and the listener gets {"Success":true}.
 */
public class HTTPRequest extends AsyncTask<Void, Void, JSONObject> {
    public enum MethodEnum { GET, POST }

    /**
     * Parsed in the constructor, so a malformed address throws there, before any thread starts.
     */
    private final URL url;
    private final MethodEnum method;
    /**
     * Each value is sent as String.valueOf(value), so a null value goes out as the text "null".
     */
    private final HashMap<String, Object> params;
    private final OnHTTPRequestDoneListener listener;
    private final boolean isReport;

    public HTTPRequest(String url, MethodEnum method, HashMap<String, Object> params,
                       OnHTTPRequestDoneListener listener) throws MalformedURLException {
        // Without isReport, a PDF reply fails JSON parsing and the listener gets onError.
        this(url, method, params, listener, false);
    }

    public HTTPRequest(String url, MethodEnum method, HashMap<String, Object> params,
                       OnHTTPRequestDoneListener listener, boolean isReport) throws MalformedURLException {
        this.url = new URL(url);
        this.method = method;
        this.params = params;
        this.listener = listener;
        this.isReport = isReport;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            StringBuilder query = new StringBuilder();
            // HashMap order is unspecified, so the pairs may be sent in any order; {"user":"a b"}
            // becomes "user=a+b".
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            HttpURLConnection connection;
            if (method == MethodEnum.GET) {
                // With an empty map, the address ends in a bare "?".
                connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Closing the output stream finishes the body before the reply is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection throws here on an error status such as 404, so that reply ends as
            // onError.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            String contentType = connection.getContentType();
            // startsWith also accepts a type with parameters, such as "application/pdf;
            // charset=binary".
            if (isReport && contentType != null && contentType.startsWith("application/pdf")) {
                // Static hand-off: it is set here, on the background thread, before onPostExecute
                // tells the listener.
                ReportViewerActivity.inputStream = new ByteArrayInputStream(body.toByteArray());
                return new JSONObject().put("Success", true);
            }
            // A reply that is not a JSON object throws, and so becomes null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // AsyncTask runs this on the main thread, so listeners may touch views.
        if (result == null)
            listener.onError();
        else
            listener.onTaskDone(result);
    }
}
