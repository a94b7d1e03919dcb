/*
 * Handles file picks before API 19. openFileChooser keeps the WebView's callback and opens a
 * system chooser under FILE_SELECTED. onResult answers that callback once and then clears it.
 */
package com.mt.app.spaces;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * Picks a file for a page's form before API 19, when the WebView asks through openFileChooser.
 */
public class UploadHandler {
    private final MainActivity activity;
    private ValueCallback<Uri> callback;

    public UploadHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        callback = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type lets the picker offer any MIME type.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, Const.SPACES.CHOOSER_TITLE), Const.ACTIVITY_REQUEST.FILE_SELECTED);
    }

    public void onResult(int resultCode, Intent intent) {
        if (callback == null) {
            return;
        }
        // A cancelled pick or a missing intent still answers with null, so the WebView always gets
        // a reply. Clearing the callback afterwards makes a second result a no-op.
        callback.onReceiveValue(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
        callback = null;
    }
}
