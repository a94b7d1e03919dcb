/*
 * Sends a POST request to a site API endpoint and reports the JSON reply through callbacks set by
 * the caller. A caller gets an instance from post, chains addHeader and the
 * onSuccess/onFailure/onProgress setters, and then calls execute. execute attaches the cookies the
 * WebView's CookieManager holds for the site domain, so the request shares the browser's session.
 * Above API 8 the request goes asynchronously through one static client shared by every query; on
 * API 8 and below it runs synchronously over HttpURLConnection on the calling thread.
 */
package com.mt.app.spaces;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ApiQuery {
    /**
     * Optional; when it is null, execute passes the context held by SpacesApp.INSTANCE to the
     * client instead.
     */
    Context context;
    ApiResponseHandler successHandler;
    ApiResponseHandler failHandler;
    ApiProgressHandler progressHandler;

    private String action;
    private RequestParams params;
    /**
     * Set only by the asynchronous branch of execute, so getHandle returns null before execute
     * runs or on API 8 and below.
     */
    RequestHandle rHandle;

    /**
     * Copied onto the request by execute after the Cookie header; a key added twice keeps only its
     * last value.
     */
    Map<String, String> headers = new HashMap<String, String>();

    public interface ApiResponseHandler {
        void handle(int code, JSONObject object);
    }

    public interface ApiProgressHandler {
        void handle(long progress, long total);
    }

    /**
     * Shared by every ApiQuery; headers that execute adds here are stored on the client, not on
     * one request, so later requests through it send them too.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Base endpoint addresses; post takes one of these as the request URL.
     */
    public static class API_ACTION {
        public static final String MAIL = "http://spaces.ru/neoapi/mail/";
        public static final String AUTH = "http://spaces.ru/api/auth/";
        public static final String JOURNAL = "http://spaces.ru/neoapi/journal/";
    }

    /**
     * Method names grouped under the endpoint in API_ACTION that serves them.
     */
    public static class API_METHOD {
        public static class MAIL {
            public static final String MESSAGES_BY_IDS = "getMessagesByIds";
        }

        public static class AUTH {
            public static final String GCM_ADD = "addGCMKey";
            public static final String GCM_REMOVE = "removeGCMKey";
            public static final String LOGOUT = "logout";
        }

        public static class JOURNAL {
            public static final String RECORDS_BY_IDS = "getRecordsWidgetsByIds";
        }
    }

    public static class API_ACT {
        public static final Integer NOTIFICATION_SEND = 20;
        public static final Integer TOP_COUNTER_UPDATE = 21;
        public static final Integer MAIL_MESSAGE_RECEIVE = 1;
    }

    /**
     * Only stores the URL and parameters; nothing is sent until execute, so handlers chained in
     * between are in place before the request starts.
     */
    public static ApiQuery post(String url, RequestParams params) {
        ApiQuery query = new ApiQuery();
        query.params = params;
        query.action = url;
        return query;
    }

    public ApiQuery addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Any exception on either path, including a reply body that is not a JSON object, is logged
     * here and neither handler is called.
     */
    public void execute() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(Const.SPACES.DOMAIN);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

                // getCookie can return null when no cookies are stored for the domain.
                client.addHeader("Cookie", cookies);
                for (String headerKey : headers.keySet()) {
                    client.addHeader(headerKey, headers.get(headerKey));
                }
                // Returns at once; the handler's callbacks forward the status and the parsed body
                // or progress to whichever handlers are set and skip the unset ones.
                rHandle = client.post(context == null ? SpacesApp.INSTANCE.context : context, action, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (successHandler != null) {
                            successHandler.handle(statusCode, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                        if (failHandler != null) {
                            failHandler.handle(statusCode, errorResponse);
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        if (progressHandler != null) {
                            progressHandler.handle(bytesWritten, totalSize);
                        }
                    }
                });
            } else {
                URL actionURL = new URL(action);

                HttpURLConnection connection = (HttpURLConnection) actionURL.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Cookie", cookies);
                for (String headerKey : headers.keySet()) {
                    connection.setRequestProperty(headerKey, headers.get(headerKey));
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);

                String stringParams = params.toString();

                // Content-Length must be set before getOutputStream, because HttpURLConnection
                // rejects header changes once the request has started.
                connection.setRequestProperty("Content-Length", Integer.toString(stringParams.getBytes().length));
                OutputStream os = connection.getOutputStream();
                byte[] data = stringParams.getBytes("UTF-8");
                os.write(data);

                connection.connect();
                // For 4xx and 5xx statuses getInputStream throws, so the body of an error reply is
                // read from getErrorStream.
                InputStream is = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                // The \A delimiter matches only at the start of input, so the single token is the
                // whole body; an empty body yields no token and response becomes "".
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String response;
                if (s.hasNext()) {
                    response = s.next();
                } else {
                    response = "";
                }

                // Only 200 counts as success; any other status, including other 2xx codes, goes to
                // failHandler. An empty body makes new JSONObject throw, which ends in the catch
                // below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (successHandler != null) {
                        successHandler.handle(connection.getResponseCode(), new JSONObject(response));
                    }
                } else {
                    if (failHandler != null) {
                        failHandler.handle(connection.getResponseCode(), new JSONObject(response));
                    }
                }

                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Each setter returns this so calls chain after post.
     */
    public ApiQuery onSuccess(ApiResponseHandler handler) {
        successHandler = handler;
        return this;
    }

    public ApiQuery onFailure(ApiResponseHandler handler) {
        failHandler = handler;
        return this;
    }

    public ApiQuery onProgress(ApiProgressHandler handler) {
        progressHandler = handler;
        return this;
    }

    public RequestHandle getHandle() {
        return rHandle;
    }
}
