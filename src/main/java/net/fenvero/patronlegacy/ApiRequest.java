/*
 * Builds a GET URL by appending encoded parameters. execute then fetches that URL on a new thread
 * and posts the body back to the main looper, where it is routed by whether it parses as a JSON
 * object. Both callbacks must be set before execute, since whichever one is chosen is called
 * without a null check.
 */
package net.fenvero.patronlegacy;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * An HTTP GET of an API URL with the added parameters, made off the main thread. A reply that is
 * a JSON object goes to the JSON callback, any other to the text callback on the main thread.
 */
public class ApiRequest {
    public interface TextCallback {
        void onTextResponse(String response, Boolean isError);
    }

    public interface JsonCallback {
        void onJsonResponse(JSONObject jsonObject);
    }

    private final String url;
    private final int timeout;
    private final StringBuilder params = new StringBuilder();
    private TextCallback textCallback;
    private JsonCallback jsonCallback;

    public ApiRequest(String url, int timeout, AppSession session) {
        this.url = url;
        this.timeout = timeout;
    }

    public void addParam(String name, String value) {
        // The first parameter opens the query with '?' and later ones are joined with '&', so url
        // itself must carry no query. For example, addParam("s", "a b") then addParam("f", "x")
        // gives ?s=a%20b&f=x.
        params.append(params.length() == 0 ? "?" : "&").append(Uri.encode(name)).append('=').append(Uri.encode(value));
    }

    public void setTextCallback(TextCallback callback) {
        textCallback = callback;
    }

    public void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String body = "";
                boolean error;
                try {
                    // The same timeout, in milliseconds, bounds both connecting and reading.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + params).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    // Status 400 and above counts as an error, and its body then comes from the
                    // error stream, which can be null and leave the body empty.
                    error = connection.getResponseCode() >= 400;
                    InputStream in = error ? connection.getErrorStream() : connection.getInputStream();
                    if (in != null) {
                        // The \A delimiter makes the scanner return the whole stream as one token;
                        // an empty stream has no token and gives "".
                        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                        body = scanner.hasNext() ? scanner.next() : "";
                    }
                } catch (IOException e) {
                    // A connection failure or timeout reaches the text callback as the exception's
                    // text, with isError true.
                    body = e.toString();
                    error = true;
                }
                final String response = body;
                final boolean isError = error;
                // The callbacks run on the main thread, so they may touch views.
                mainHandler.post(new Runnable() {
                    public void run() {
                        JSONObject json;
                        try {
                            // Any reply that is not a JSON object goes to the text callback,
                            // including "" and plain error bodies. A JSON error body goes to
                            // jsonCallback, which gets no error flag.
                            json = new JSONObject(response);
                        } catch (JSONException notAnObject) {
                            textCallback.onTextResponse(response, isError);
                            return;
                        }
                        jsonCallback.onJsonResponse(json);
                    }
                });
            }
        }).start();
    }
}
