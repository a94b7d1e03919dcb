/*
 * Hosts the site in one WebView and bridges it to Android: start page, pull-to-refresh, back
 * navigation, downloads, image picking and camera capture, and JavaScript calls into the page.
 * Below API 21 back navigation uses the History ring buffer instead of the WebView's back stack,
 * so backHistory exists only there. Actions that need a runtime permission park their state in
 * downloadingFileUri or mFilePathCallback and resume in onRequestPermissionsResult; picker and
 * camera results return through onActivityResult keyed by the Const request codes. onPause and
 * onResume keep SpacesApp.INSTANCE.foreground in step with visibility.
 */
package com.mt.app.spaces;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity {

    WebView webview;
    History backHistory;
    /**
     * Set when a back press loads a URL taken from backHistory.
     */
    boolean backLoad = false;
    String prevUrl;

    /**
     * file: URI of the file the camera was last asked to write; used as the result when the picker
     * returns no data.
     */
    private String mCameraPhotoPath;

    SwipeRefreshLayout swipeRefreshLayout;

    View errorView;
    View mainView;

    /**
     * Pending WebView file-chooser callback; it must be resolved once, with results or null, and
     * then cleared.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Held while the storage permission prompt is open, so the download can start once it is
     * granted.
     */
    private Uri downloadingFileUri;

    // Ring buffer of visited URLs, used for back navigation before API 21.
    public class History {
        /**
         * Since addUrl advances beginIndex whenever endIndex catches up with it, at most 99 URLs
         * are kept and the oldest is dropped first.
         */
        private static final int BACK_URLS_LIMIT = 100;

        /**
         * Grows through add until it holds BACK_URLS_LIMIT entries; after that, slots are only
         * overwritten.
         */
        ArrayList<String> urls = new ArrayList<String>(BACK_URLS_LIMIT);
        int endIndex = 0;
        int beginIndex = 0;

        History() {}

        /**
         * Example: on an empty buffer, adding A, B, C fills slots 0 to 2, leaving beginIndex 0 and
         * endIndex 3. With 99 stored (endIndex 99), the next add fills slot 99, endIndex wraps to
         * 0, equals beginIndex, and beginIndex moves to 1.
         */
        public void addUrl(String url) {
            if (endIndex < urls.size()) {
                urls.set(endIndex, url);
            } else {
                urls.add(url);
            }

            endIndex++;
            if (endIndex == BACK_URLS_LIMIT) endIndex = 0;

            if (endIndex == beginIndex) {
                beginIndex++;
                if (beginIndex == BACK_URLS_LIMIT) beginIndex = 0;
            }
        }

        /**
         * Drops the newest entry, the page now shown, and returns the one beneath it without
         * removing it. With A, B, C from beginIndex 0 to endIndex 3, the first call sets endIndex
         * to 2 and returns B, the next sets 1 and returns A, and the third sets 0 and returns null
         * because only one entry was left. On an empty buffer it logs and returns null.
         */
        public String getUrl() {
            String url = null;
            if (beginIndex == endIndex) {
                Log.e("ERRORA", "Try to get unexist back url");
            } else {
                endIndex--;
                if (endIndex < 0) endIndex = BACK_URLS_LIMIT - 1;

                if (beginIndex != endIndex) {
                    url = urls.get((endIndex + BACK_URLS_LIMIT - 1) % BACK_URLS_LIMIT);
                }
            }

            return url;
        }

        public boolean haveUrl() {
            return beginIndex != endIndex;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the WebView's own back stack is used, so backHistory stays null and
        // must not be touched there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            backHistory = new History();
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mainView = layoutInflater.inflate(R.layout.main, null);
        errorView = layoutInflater.inflate(R.layout.error, null);

        setContentView(mainView);
        webview = mainView.findViewById(R.id.web_view);
        // The client is set before the first loadUrl so that load already goes through it.
        webview.setWebViewClient(new MainWebViewClient(this));
        initWebview(webview);
        webview.loadUrl(Const.SPACES.DOMAIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            swipeRefreshLayout = mainView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Pull-to-refresh reloads whatever URL the WebView currently shows.
                            MainActivity.this.webview.loadUrl(MainActivity.this.webview.getUrl());
                        }
                    }
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpacesApp.INSTANCE.foreground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpacesApp.INSTANCE.foreground = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "url" extra on an intent delivered to the running activity navigates the existing
        // WebView there.
        String redirectUrl = intent.getStringExtra("url");
        if (redirectUrl != null) {
            webview.loadUrl(redirectUrl);
        }
    }

    /**
     * Looks up a public method of that name taking one boolean and invokes it with
     * parameterValues; when the method does not exist on the running API level, the exception is
     * printed and ignored. Always returns null.
     */
    private static final Object methodInvoke(Object object, String method, Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            Method thisMethod = object.getClass().getMethod(method, Boolean.TYPE);
            thisMethod.invoke(object, parameterValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initWebview(WebView webview) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Every load bypasses the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setSupportZoom(true);
        // Appends " SpacesApp" to the default user agent sent with every request from this
        // WebView.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " SpacesApp");

        // Called through reflection so these setters, absent on some API levels, neither fail the
        // build nor crash at run time.
        methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(false)});
        methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(false)});
        methodInvoke(webSettings, "setJavaScriptEnabled", new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(true)});

        // Downloads a page starts are passed to downloadFile instead of being handled in the
        // WebView.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                MainActivity.this.downloadFile(Uri.parse(url));
            }
        });

        webview.setWebChromeClient(new MainWebChromeClient(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case Const.ACTIVITY_REQUEST.VIDEO_SHOW: {
                // Calls the page's SpacesApp.onVideoPause hook once the video activity returns.
                evaluateJS(webview, "SpacesApp.onVideoPause();void(0);");
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            case Const.ACTIVITY_REQUEST.INPUT_FILE: {
                // Below Lollipop this request code is consumed without acting on the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, intent);
                        return;
                    }
                    Uri[] results = null;
                    if (resultCode == RESULT_OK) {
                        // A camera capture writes to EXTRA_OUTPUT and returns no data string, so
                        // the stored mCameraPhotoPath is used; a picked file arrives as the data
                        // string. A cancelled result leaves results null.
                        if (intent == null || intent.getDataString() == null) {
                            if (mCameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                            }
                        } else {
                            results = new Uri[]{Uri.parse(intent.getDataString())};
                        }
                    }

                    // Resolved even with null so the WebView can open a chooser again later;
                    // clearing prevents a second resolve.
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
                return;
            }
            case Const.ACTIVITY_REQUEST.FILE_SELECTED: {
                // On KitKat only: resolves the chosen content URI to a file path through the
                // "_data" column, records it in SpacesApp.INSTANCE.filePaths and passes path and
                // "_size" to the page's SpacesApp.onFile; JSONObject.quote turns the path into an
                // escaped JavaScript string literal.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    try {
                        Uri selectedFileUri = intent.getData();
                        if (selectedFileUri != null) {
                            Cursor returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null);
                            if (returnCursor != null) {
                                int col = returnCursor.getColumnIndexOrThrow("_data");
                                int sizeIndex = returnCursor.getColumnIndex("_size");
                                returnCursor.moveToFirst();
                                String filePath = returnCursor.getString(col);
                                if (filePath != null) {
                                    SpacesApp.INSTANCE.filePaths.add(filePath);
                                    webview.evaluateJavascript("SpacesApp.onFile(" + JSONObject.quote(filePath) + ", '" + Long.toString(returnCursor.getLong(sizeIndex)) + "');void(0);", null);
                                }
                                returnCursor.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Below KitKat the result goes to mUploadHandler when one is set.
                    if (mUploadHandler != null) {
                        mUploadHandler.onResult(resultCode, intent);
                    }
                    super.onActivityResult(requestCode, resultCode, intent);
                } else {
                    return;
                }
                return;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
        }
    }

    /**
     * evaluateJavascript exists from KitKat on; older versions run the script by loading a
     * javascript: URL.
     */
    void evaluateJS(WebView webview, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript(js, null);
        } else {
            webview.loadUrl("javascript:" + js);
        }
    }


    UploadHandler mUploadHandler;

    /**
     * Click handler that reloads the current URL and sets errorRefresh.
     */
    public void refreshClick(View view) {
        webview.loadUrl(webview.getUrl());
        errorRefresh = true;
    }

    Boolean errorRefresh = false;

    /**
     * From API 23 the storage permission is checked first; if it is missing, the prompt is shown,
     * the URI is parked and the download resumes in onRequestPermissionsResult. Below Gingerbread
     * the URL goes to an ACTION_VIEW intent instead.
     */
    public void downloadFile(Uri fileUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Const.PERMISSION_CASE.DOWNLOAD_FILE);
                    downloadingFileUri = fileUri;
                    return;
                }
            }
            startDownloadProcess(fileUri);
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, fileUri));
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void startDownloadProcess(Uri fileUri) {
        DownloadManager.Request request = new DownloadManager.Request(fileUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Saved in the public Downloads directory under the URL's last path segment.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileUri.getLastPathSegment());
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(getApplicationContext(), "Файл скачивается", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Below Lollipop a back press loads the previous recorded URL or closes the
                    // activity when none remains; later versions use the WebView's back stack.
                    // Returning true consumes the key in every case.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (backHistory.haveUrl()) {
                            String loadUrl = backHistory.getUrl();
                            if (loadUrl != null) {
                                backLoad = true;
                                webview.loadUrl(loadUrl);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Const.PERMISSION_CASE.SELECT_FILE: {
                // On denial the pending file chooser is resolved with null so the page is not left
                // waiting.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startUploadActivity();
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                return;
            }
            case Const.PERMISSION_CASE.DOWNLOAD_FILE: {
                // Starts only if a URI is still parked; it is cleared either way so a later grant
                // cannot replay it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && downloadingFileUri != null) {
                    startDownloadProcess(downloadingFileUri);
                }
                downloadingFileUri = null;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Opens a chooser over image pickers, with camera capture added as an extra option only when a
     * camera app exists and a target file could be created; the result returns to onActivityResult
     * under INPUT_FILE.
     */
    public void startUploadActivity() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                Log.e("ASD", "Unable to create Image File", ex);
            }
            if (photoFile != null) {
                // The file: prefix lets onActivityResult parse the path straight into a Uri.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, Const.SPACES.CHOOSER_TITLE);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, Const.ACTIVITY_REQUEST.INPUT_FILE);
    }

    private File createImageFile() throws IOException {
        // createTempFile inserts generated characters between prefix and suffix, so two photos
        // taken in the same second still get distinct names in the public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

}
