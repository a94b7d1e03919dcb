/*
 * Bridges the embedded web page to native features: picking files for upload, tracking the
 * signed-in user for push registration, image previews, video playback and multipart uploads.
 * WebView file-chooser callbacks are parked in state on MainActivity (mUploadHandler,
 * mFilePathCallback), and the activity finishes the pick after a permission result or an activity
 * result. The page sends commands through prompt(): onJsPrompt reads the message as a command name
 * and defaultValue as a JSON payload, then answers by evaluating SpacesApp.* JavaScript callbacks
 * in activity.webview. SpacesApp.INSTANCE.filePaths is shared state: getPreview and upload act
 * only on paths listed there, and upload removes the requested path once it has been checked.
 */
package com.mt.app.spaces;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity for its whole lifetime; every handler reads or writes fields on it rather
 * than keeping state of its own.
 */
public class MainWebChromeClient extends WebChromeClient {

    MainActivity activity;


    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.openFileChooser(uploadMsg, "");
    }

    /**
     * Ignores the given acceptType and forwards an empty type with capture "filesystem".
     */
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        this.openFileChooser(uploadMsg, "", "filesystem");
    }

    /**
     * Stores a new UploadHandler on the activity on each call, replacing any earlier one, and lets
     * it start the chooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        activity.mUploadHandler = new UploadHandler(activity);
        activity.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
    }

    /**
     * The Lollipop-and-later chooser entry point, used instead of the openFileChooser overloads.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {


        // A callback left over from an earlier chooser is answered with null first, because
        // WebView expects each callback to receive exactly one value and will not open a new
        // chooser while one is pending.
        if (activity.mFilePathCallback != null) {
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePathCallback;

        // From Marshmallow on, storage and camera are runtime permissions. If either one is
        // missing, both are requested under SELECT_FILE and the chooser waits for the permission
        // result; otherwise the upload activity starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA")
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                        Const.PERMISSION_CASE.SELECT_FILE);
            } else {
                activity.startUploadActivity();
            }
        } else {
            activity.startUploadActivity();
        }

        // Returning true tells WebView that this code now owns filePathCallback and will answer it
        // later.
        return true;
    }





    /**
     * Only prompts from a page whose URL host is exactly the portal host are acted on; prompts
     * from any other host fall through to the empty confirm at the end.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

        Uri uri = Uri.parse(url);

        if (uri != null && uri.getHost() != null && uri.getHost().equals("portal.example")) {

            // init
            if (message.equals("init")) {
                try {
                    // nid is the user id from the page; optInt yields 0 when it is missing or not
                    // a number.
                    JSONObject JSON = new JSONObject(defaultValue);
                    int jsonUserId = JSON.optInt("nid", 0);

                    // Work happens only when the user changes: the new id is stored and, if it is
                    // non-zero, GCM registration is queued on the background thread. A change to 0
                    // only clears the stored id.
                    if (jsonUserId != SpacesApp.INSTANCE.userId) {
                        Log.e("GCM", "HERE " + SpacesApp.INSTANCE.userId + "," + jsonUserId);
                        SpacesApp.INSTANCE.userId = jsonUserId;
                        if (jsonUserId !=0) {
                            SpacesApp.registerGCM(activity);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSON",e.toString());
                }
            }
            // выбор файла средствами андроида
            else if (message.equals("selectFile")){
                // Opens a system picker for any MIME type; the chosen file comes back through the
                // activity under FILE_SELECTED.
                Intent filePickerIntent = new Intent(
                        Intent.ACTION_PICK);
                filePickerIntent.setType("*/*");
                activity.startActivityForResult(Intent.createChooser(filePickerIntent,"Выбрать файл"), Const.ACTIVITY_REQUEST.FILE_SELECTED);
            }

            // получить превью
            else if (message.equals("getPreview")) {
                try {
                    JSONObject JSON = new JSONObject(defaultValue);
                    String filePath = JSON.getString("file");

                    // Paths not recorded in filePaths are ignored, and nothing is sent back to the
                    // page for them.
                    if (SpacesApp.INSTANCE.filePaths.contains(filePath)) {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // The first pass decodes only the image size into outWidth and outHeight,
                        // without allocating pixels.
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, bmOptions);

                        int targetW = 80;
                        int targetH = 80;

                        int scale = 1;

                        float ratioW = (float)bmOptions.outWidth/(float)targetW;
                        float ratioH = (float)bmOptions.outHeight/(float)targetH;
                        // Scaling by the smaller ratio keeps both sides at or above the target
                        // before rounding. For a 1000x600 image the ratios are 12.5 and 7.5, and
                        // the loop doubles scale 1, 2, 4, 8, stopping at 8, which gives about
                        // 125x75. Images of 80 px or less on a side keep scale 1.
                        float bestRatio = Math.min(ratioW, ratioH);

                        while(scale < bestRatio) {
                            scale *= 2;
                        }

                        // inSampleSize is a power of two, so the decoder can subsample directly in
                        // the second pass.
                        bmOptions.inSampleSize = scale;
                        bmOptions.inJustDecodeBounds = false;


                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

                        if (bitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Encoded as JPEG at quality 90, then as Base64. DEFAULT Base64
                            // inserts line breaks, which must be removed because the string is
                            // placed inside a single-quoted JavaScript literal.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            byte[] imageByte = stream.toByteArray();
                            String base64 = Base64.encodeToString(imageByte, Base64.DEFAULT);
                            base64 = base64.replaceAll("\\s+", ""); // на всякий пожарный

                            // The preview is sent only when the SDK level is exactly KitKat, API
                            // 19; on any other level nothing reaches the page. JSONObject.quote
                            // escapes the path as a JavaScript string.
                            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                                activity.webview.evaluateJavascript("SpacesApp.onPreview(" + JSONObject.quote(filePath) + ", '" + base64 + "');void(0);", null);
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("JSON",e.toString());
                }
            }

            // отмена закачки
            else if (message.equals("cancelUpload")) {
                // Cancels every in-flight request tagged UPLOAD, the tag set on upload requests
                // below. Passing true also interrupts requests that are already running.
                ApiQuery.client.cancelRequestsByTAG("UPLOAD", true);
            }

            // включить видео
            else if (message.equals("playVideo")){

                try {
                    JSONObject JSON = new JSONObject(defaultValue);
                    String src = JSON.getString("src");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(src), "video/mp4");
                    // The page is told that playback started before the external player opens.
                    // evaluateJavascript exists only from KitKat on, so older versions use a
                    // javascript: URL instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        activity.webview.evaluateJavascript("SpacesApp.onVideoPlay();void(0);", null);
                    } else {
                        activity.webview.loadUrl("javascript:SpacesApp.onVideoPlay();void(0);");
                    }
                    // src is handed to an external app as MP4 video; the return is reported to the
                    // activity under VIDEO_SHOW.
                    activity.startActivityForResult(intent, Const.ACTIVITY_REQUEST.VIDEO_SHOW);

                } catch (JSONException e) {
                    Log.e("JSON",e.toString());
                }
            }

            // закачка файла
            else if (message.equals("upload") && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                try {
                    JSONObject JSON = new JSONObject(defaultValue);
                    RequestParams params = new RequestParams();

                    String fieldName = JSON.getString("name");
                    String fileName = JSON.getString("file");

                    // isLegal becomes true only when the requested path is listed in filePaths and
                    // names an existing regular file. That file is then attached under the field
                    // name sent by the page.
                    boolean isLegal = false;

                    if (!SpacesApp.INSTANCE.filePaths.isEmpty()) {
                        for (String path : SpacesApp.INSTANCE.filePaths) {
                            if (path.equals(fileName)) {
                                File file = new File(fileName);
                                if (file.exists() && !file.isDirectory()) {
                                    try {
                                        params.put(fieldName, file);
                                        isLegal = true;
                                    } catch (FileNotFoundException ignored) {}

                                }
                            }
                        }
                        // The path is removed once checked, whether or not it could be attached,
                        // so each listed path allows one upload attempt. List.remove drops only
                        // its first occurrence.
                        SpacesApp.INSTANCE.filePaths.remove(fileName);
                    }

                    if (isLegal) {
                        // Each entry of the required params object is copied into the form as-is.
                        // A missing params or action key throws JSONException, and the upload is
                        // not started.
                        JSONObject paramsHash = JSON.getJSONObject("params");
                        Iterator<String> keys = paramsHash.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            params.put(key, paramsHash.get(key));
                        }

                        String action = JSON.getString("action");

                        // Results are reported to the page: on success the response JSON is
                        // inlined as a JavaScript object literal, on failure only the status code
                        // is sent, and progress sends bytes written and total size.
                        ApiQuery uploadQuery = ApiQuery.post(action, params)
                        .onSuccess(new ApiQuery.ApiResponseHandler() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void handle(int statusCode, JSONObject response) {
                                activity.webview.evaluateJavascript("SpacesApp.onUploadSuccess(" + response + ");void(0);", null);
                            }
                        })
                        .onFailure(new ApiQuery.ApiResponseHandler() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void handle(int statusCode, JSONObject response) {
                                activity.webview.evaluateJavascript("SpacesApp.onUploadError(" + statusCode + ");void(0);", null);
                            }
                        })
                        .onProgress(new ApiQuery.ApiProgressHandler() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void handle(long bytesWritten, long totalSize) {
                                activity.webview.evaluateJavascript("SpacesApp.onUploadProgress(" + bytesWritten + ", " + totalSize + ");void(0);", null);
                            }
                        });

                        uploadQuery.execute();
                        // The handle is read after execute and may be null. In that case the
                        // request carries no UPLOAD tag, and cancelUpload cannot reach it.
                        RequestHandle rHandle = uploadQuery.getHandle();
                        if (rHandle != null) {
                            rHandle.setTag("UPLOAD");
                        }


                    }

                } catch (JSONException e) {
                    Log.e("JSON",e.toString());
                }
            }

        }

        // Every prompt, including one that failed to parse, is confirmed with an empty string and
        // returns true. WebView then shows no dialog of its own, and the page's prompt() returns
        // an empty string.
        result.confirm("");

        return true;
    }





}
