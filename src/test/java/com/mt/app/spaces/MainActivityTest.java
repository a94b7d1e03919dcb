/*
 * Drives MainActivity under Robolectric and checks its WebView behaviour: the start page,
 * pull-to-refresh, which links stay in the view, logout, load errors, back navigation, downloads,
 * file picks on old and new APIs, the page's prompt bridge, video and notification links. Every
 * test gets a fresh activity from startAt, which can lower SDK_INT by rewriting the static field.
 * restoreSdk puts the real value back after each test so the change can't leak into the next one.
 * Helpers read the shadow WebView's last loaded url, press back through onKeyDown, answer
 * permission requests and report load errors in the API 23 form.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read once when the class loads, before any test rewrites SDK_INT, so it holds the runner's
     * real level.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Collects, in order, whatever the WebView's file callbacks receive: Uri[] from the newer
     * chooser, and a single Uri or null from the pre-19 one.
     */
    private final List<Object> picked = new ArrayList<>();

    @Before
    public void start() {
        startAt(SDK);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /**
     * SDK_INT is set before the activity is built, so creation sees that level. Calling this again
     * inside a test replaces the activity, view and client that start built.
     */
    private void startAt(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // The client comes from the shadow, so tests call its callbacks directly, as the WebView
        // would.
        client = shadowOf(webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the app's last permission request the way the system's dialog does. */
    private void answerPermissions(int result) {
        // Activity.requestPermissions goes through startActivityForResult. The next started result
        // is therefore the permission request, and its extra lists the requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every requested permission gets the same answer. A request for two is granted or denied
        // as a whole.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A load error as the WebView reports it from API 23, for the page itself or for one of its resources. */
    private void loadFails(String url, boolean mainFrame, int code, String description) {
        // Only the url and the main-frame flag vary. The rest of the request is fixed to a plain
        // GET with no redirect or gesture.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        });
    }

    private File image() throws Exception {
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 320 by 240 image. The 80 by 60 preview checked later is a quarter of each side, so
            // it keeps the 4:3 ratio.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void opensTheSite() {
        assertNotNull(activity.findViewById(R.id.swiperefresh));
        // The activity must load the site's start page on creation.
        assertEquals("http://www.portal.example/", loaded());
        // The test expects the user agent to end with " SpacesApp".
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SpacesApp"));
    }

    @Test
    public void pullToRefreshReloadsThePageAndStopsWhenItFinishes() {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swiperefresh);
        shadowOf(webView).pushEntryToHistory("http://www.portal.example/mail/");
        layout.setRefreshing(true);
        // The refresh listener is read from the layout's mListener field and fired as a swipe
        // would fire it. It is expected to reload the history entry pushed just above.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        assertEquals("http://www.portal.example/mail/", loaded());
        // Finishing the page load is what must stop the refresh spinner.
        client.onPageFinished(webView, loaded());
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void linksOfTheSiteStayOthersOpenOutsideAndPicturesDownload() {
        // Links on the site, and a sign-in page on another host, return false. The WebView loads
        // them itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, loaded() + "mail/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://login.other.example/oauth/authorize"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host is handed to an ACTION_VIEW intent, and the WebView is told not to load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/page", view.getDataString());

        // A picture link on the site is also taken over, and it first asks for write access to
        // storage.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.portal.example/photo.jpg"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void logoutCarriesTheRegistrationId() {
        GCMRegistrar.register(activity, "sender");
        String rid = GCMRegistrar.getRegistrationId(activity);
        // The logout url is loaded with the registration id appended after its own query:
        // ?logout=1&CK=abc becomes ?logout=1&CK=abc&rid=<id>.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/?logout=1&CK=abc"));
        assertEquals("http://portal.example/?logout=1&CK=abc&rid=" + rid, loaded());
    }

    @Test
    public void loadErrorShowsItsReasonAndRefreshBringsThePageBack() {
        // An error for a sub-resource (mainFrame false) must leave the WebView in place.
        loadFails("http://www.portal.example/logo.png", false, -2, "net::ERR_NAME_NOT_RESOLVED");
        assertNotNull(activity.findViewById(R.id.web_view));

        // The older four-argument callback counts as a page failure. The WebView is removed from
        // the layout, and a name lookup failure shows a fixed localized message instead of the raw
        // description.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.portal.example/");
        TextView error = activity.findViewById(R.id.error_text);
        assertEquals("Отсутствует интернет-соединение", error.getText().toString());
        assertNull(activity.findViewById(R.id.web_view));

        // For other main-frame errors, the text must include both the reported description and the
        // failing url.
        loadFails("http://www.portal.example/mail/", true, -8, "net::ERR_TIMED_OUT");
        assertTrue(error.getText().toString().contains("net::ERR_TIMED_OUT"));
        assertTrue(error.getText().toString().contains("http://www.portal.example/mail/"));

        ViewGroup errorLayout = (ViewGroup) error.getParent();
        // The error layout's second child triggers the reload. Once the reload finishes, the
        // WebView is back in the layout.
        errorLayout.getChildAt(1).performClick();
        client.onPageFinished(webView, loaded());
        assertNotNull(activity.findViewById(R.id.web_view));
    }

    @Test
    public void backGoesBackInTheWebViewOrFinishes() {
        shadowOf(webView).pushEntryToHistory("http://www.portal.example/");
        shadowOf(webView).pushEntryToHistory("http://www.portal.example/mail/");
        // With history to go back to, back calls goBack once and the activity keeps running. With
        // no history left, back finishes the activity.
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeApi21WalksTheHistoryPastTheRingsWrap() {
        // Below API 21 the activity tracks history itself from onPageStarted. 150 starts make that
        // history wrap. Pressing back from p150 reaches p149 down to p52, which is 98 presses. The
        // 99th press finishes the activity, so only p52 through p150 stay reachable.
        startAt(18);
        for (int page = 1; page <= 150; page++) {
            client.onPageStarted(webView, "http://www.portal.example/p" + page, null);
        }
        for (int page = 149; page >= 52; page--) {
            pressBack();
            assertEquals("http://www.portal.example/p" + page, loaded());
            // Each back load is finished before the next press, matching the order of callbacks
            // the WebView produces.
            client.onPageFinished(webView, loaded());
        }
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadAsksForStorageAndStartsOnlyWhenGranted() {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage write access is asked for before anything is queued, and a denial queues
        // nothing.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://www.portal.example/files/a.zip", "", "", "application/zip", 10);
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The download is started again because the denied attempt was dropped. Once granted,
        // exactly one request for that url is queued and a toast confirms it.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://www.portal.example/files/a.zip", "", "", "application/zip", 10);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("http://www.portal.example/files/a.zip"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertEquals("Файл скачивается", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formFilePickOffersCameraAndImagesAndHandsTheResult() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        cameraApp.activityInfo.applicationInfo = new ApplicationInfo();
        // Registers an app that answers ACTION_IMAGE_CAPTURE, giving the chooser a camera intent
        // to offer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // PickedFiles is registered under the media authority so that MediaStore calls from the
        // activity reach it. The public Pictures directory is created just above.
        Robolectric.setupContentProvider(Page.PickedFiles.class, MediaStore.AUTHORITY);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        // From API 21 a pick asks for read access and camera together, in that order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Const.ACTIVITY_REQUEST.INPUT_FILE, chooser.requestCode);
        Intent images = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", images.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri photo = Uri.parse("content://media/1");
        // A result for the chooser intent reaches the callback as a one-element Uri array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, (Uri[]) picked.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // A cancelled chooser must still answer the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // This last open is left unanswered and adds nothing. The cancelled and denied picks each
        // added exactly one null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        assertEquals(Arrays.asList(null, null), picked.subList(1, picked.size()));
    }

    @Test
    public void formFilePickBeforeApi19HandsThePickedFileOrNothing() {
        startAt(18);
        MainWebChromeClient chrome = (MainWebChromeClient) shadowOf(webView).getWebChromeClient();
        // Before API 19 the pick goes through openFileChooser under FILE_SELECTED, and the accept
        // type reaches the wrapped intent.
        chrome.openFileChooser(picked::add, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Const.ACTIVITY_REQUEST.FILE_SELECTED, chooser.requestCode);
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Uri file = Uri.parse("content://media/2");
        // The result is passed straight to onActivityResult, which must hand the single Uri to the
        // callback.
        activity.onActivityResult(Const.ACTIVITY_REQUEST.FILE_SELECTED, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0));

        chrome.openFileChooser(picked::add, "image/*", "");
        // A cancel delivers null instead of leaving the callback waiting.
        activity.onActivityResult(Const.ACTIVITY_REQUEST.FILE_SELECTED, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    @Test
    public void pickedFileAndItsPreviewReachThePage() throws Exception {
        startAt(19);
        File file = image();
        // After the selectFile prompt, the page gets onFile with the JSON-quoted path and the size
        // in bytes as a quoted string.
        Page.pick(activity, file);
        String quoted = JSONObject.quote(file.getAbsolutePath());
        assertEquals("SpacesApp.onFile(" + quoted + ", '" + file.length() + "');void(0);", shadowOf(webView).getLastEvaluatedJavascript());

        // getPreview answers with a base64 JPEG between the quote after the path and the next
        // single quote. Decoding it must give 80 by 60 from the 320 by 240 image.
        Page.prompt(activity, "http://portal.example/", "getPreview", new JSONObject().put("file", file.getAbsolutePath()).toString());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "SpacesApp.onPreview(" + quoted + ", '";
        assertTrue(js, js.startsWith(prefix));
        byte[] jpeg = Base64.decode(js.substring(prefix.length(), js.indexOf('\'', prefix.length())), 0);
        Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(80, preview.getWidth());
        assertEquals(60, preview.getHeight());

        // With invalid image data refused, the text file can't be decoded. The prompt is still
        // confirmed, and the last script stays the onFile call, so no preview is sent.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File note = new File(activity.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "not an image".getBytes());
        Page.pick(activity, note);
        Page.prompt(activity, "http://portal.example/", "getPreview", new JSONObject().put("file", note.getAbsolutePath()).toString());
        assertTrue(Page.confirmed);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("SpacesApp.onFile("));
    }

    @Test
    public void promptsFromPagesOffTheSiteDoNothing() throws Exception {
        // A prompt from a page off the site is confirmed, but it starts nothing and runs no
        // script.
        Page.prompt(activity, "https://other.example/", "playVideo", "{\"src\": \"https://other.example/v.mp4\"}");
        assertTrue(Page.confirmed);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void videoPlaysInAViewerAndThePageHearsOfIt() {
        // playVideo tells the page that playback began and opens a viewer for the src, typed
        // video/mp4, under VIDEO_SHOW.
        Page.prompt(activity, "http://portal.example/", "playVideo", "{\"src\": \"https://www.portal.example/v.mp4\"}");
        assertEquals("SpacesApp.onVideoPlay();void(0);", shadowOf(webView).getLastEvaluatedJavascript());
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Const.ACTIVITY_REQUEST.VIDEO_SHOW, viewer.requestCode);
        assertEquals("video/mp4", viewer.intent.getType());
        assertEquals("https://www.portal.example/v.mp4", viewer.intent.getDataString());
        // When the viewer returns, the page is told that the video paused.
        shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        assertEquals("SpacesApp.onVideoPause();void(0);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationLinkIsLoaded() {
        // A new intent carrying "url", as a notification tap delivers one, must be loaded into the
        // running activity.
        controller.newIntent(new Intent().putExtra("url", "https://www.social.example/mail/message_list/?Contact=3"));
        assertEquals("https://www.social.example/mail/message_list/?Contact=3", loaded());
    }
}
