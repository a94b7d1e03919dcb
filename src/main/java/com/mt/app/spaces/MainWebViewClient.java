/*
 * Steers navigation and load errors for the main WebView. handleUri sorts each link: picture URLs
 * go to the activity's downloader, links on the portal's own hosts or containing "oauth" stay in
 * the WebView, and everything else opens in an external app. Page and resource events keep shared
 * activity state in step. backHistory, prevUrl and backLoad track history on pre-Lollipop devices,
 * errorView and errorRefresh swap the content between the error screen and mainView, and the
 * pull-to-refresh spinner is stopped when a load ends or fails.
 */
package com.mt.app.spaces;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MainWebViewClient extends WebViewClient {
    private MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Both overloads feed handleUri; the request-based one is called from API 24 on.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(request.getUrl());
    }

    /**
     * Returns true when the app took over the link itself, by downloading it or opening an
     * external app, and false to let the WebView load it.
     */
    private boolean handleUri(Uri uri) {

        boolean result = true;
        String url = uri.toString();

        // скачивание картинок
        for (String ext : Const.EXT.PICTURE) {
            // Matched against the end of the whole URL, so a picture URL followed by a query or
            // fragment is not downloaded here.
            if (url.endsWith(ext)) {
                activity.downloadFile(uri);
                return result;
            }
        }


        String uriHost = uri.getHost();
        if (uriHost != null && uriHost.startsWith("www.")) {
            uriHost = uriHost.substring(4);
        }
        // A null host stops the check before isOurLink, which calls methods on the host. Host-less
        // links such as mailto: therefore go to the external-app branch.
        if (uri != null && uriHost != null
                && (isOurLink(uri) || isOAuthLink(uri))) {

            // A logout link with a CK value but no rid is rebuilt with the GCM registration id
            // appended. For example, the query logout=1&CK=abc becomes logout=1&CK=abc&rid=<id>,
            // and the rebuilt URL is loaded into the WebView.
            if (uri.getQueryParameter("logout") != null &&
                    uri.getQueryParameter("rid") == null) {
                String CK = uri.getQueryParameter("CK");
                if (CK != null) {
                    try {
                        GCMRegistrar.checkDevice(SpacesApp.INSTANCE.context);
                        GCMRegistrar.checkManifest(SpacesApp.INSTANCE.context);
                        String regId = GCMRegistrar.getRegistrationId(SpacesApp.INSTANCE.context);

                        URI newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery() + "&rid=" + regId, uri.getFragment());
                        activity.webview.loadUrl(newUri.toString());
                        return false;
                    } catch (URISyntaxException e) {
                        Log.e("ERRORA",e.toString());
                    }
                }



            }
            result = false;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
        return result;
    }

    private boolean isOurLink(Uri uri) {
        String uriHost = uri.getHost();

        return uriHost.equals("portal.example")
                || uriHost.endsWith(".portal.example")
                || uriHost.endsWith(".play.example")
                || uriHost.endsWith(".short.example")
                || uriHost.contains(".pics.example")
                || uriHost.contains(".uploads.example")
                || uriHost.contains(".storage.example");
    }

    private boolean isOAuthLink(Uri uri) {
        // A URL containing "oauth" in any letter case, anywhere including its query, stays in the
        // app.
        return uri.toString().toLowerCase().contains("oauth");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        showError(errorCode, description, failingUrl);
    }

    /**
     * Only main-frame failures replace the page, so a failing image or script request leaves the
     * current page on screen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) showError(error.getErrorCode(), error.getDescription(), request.getUrl().toString());
    }

    /**
     * Failures on about:blank are ignored. Otherwise errorRefresh is cleared, so onPageFinished
     * does not switch back to mainView until something sets the flag again.
     */
    private void showError(int errorCode, CharSequence  description, String url) {
        if (!url.equals("about:blank")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (activity.swipeRefreshLayout.isRefreshing()) {
                    activity.swipeRefreshLayout.setRefreshing(false);
                }
            }
            TextView errorTV = activity.errorView.findViewById(R.id.error_text);
            errorTV.setText(getErrorDescription(errorCode, description, url));
            activity.setContentView(activity.errorView);
            activity.errorRefresh = false;
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!activity.backLoad) {
                Pattern p = Pattern.compile("ajax(\\d+)/");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    activity.backHistory.addUrl(url.replaceAll("ajax(\\d+)/", ""));
                }
            }
        }
        super.onLoadResource(view, url);
    }

    /**
     * Connection and DNS-lookup failures get a short no-connection message; any other code shows
     * the WebView's description together with the failing URL.
     */
    private String getErrorDescription(int errorCode, CharSequence  description, String url) {


        // будем заменять ошибочное описание на более понятное
        String resultDescription;

        switch (errorCode) {
            case ERROR_CONNECT:
            case ERROR_HOST_LOOKUP:
                resultDescription = "Отсутствует интернет-соединение";
                break;
            default: {
                resultDescription = "Произошла ошибка.\n Описание: " + description + "\n Ссылка: " + url;
            }
        }
        return resultDescription;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Before Lollipop, a page start is added to backHistory unless it is a back navigation or
        // repeats prevUrl, and super is skipped in both of those cases. From Lollipop on, super is
        // always called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // если не возврат назад
            if (!activity.backLoad) {
                // на случай перехода на одну страницу
                if (activity.prevUrl == null || !activity.prevUrl.equals(url)) {
                    activity.backHistory.addUrl(url);
                    super.onPageStarted(view, url, favicon);
                }
            }
        } else {
            super.onPageStarted(view, url, favicon);
        }

        // этот фрагмент кода нужен только до honeycomb, чтоб переходы всегда шли в webview, а не в браузер
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && shouldOverrideUrlLoading(view, url)) {
            view.stopLoading();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Ends a load cycle: returns to mainView after an error retry, clears backLoad so the next
        // start is recorded, and stops the spinner.
        super.onPageFinished(view, url);

        if (activity.errorRefresh) {
            activity.setContentView(activity.mainView);
            activity.errorRefresh = false;
        }

        if (activity.backLoad) {
            activity.backLoad = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (activity.swipeRefreshLayout.isRefreshing()) {
                activity.swipeRefreshLayout.setRefreshing(false);
            }
        }

        // Saved for the repeat-URL check in onPageStarted.
        activity.prevUrl = url;
    }
}
