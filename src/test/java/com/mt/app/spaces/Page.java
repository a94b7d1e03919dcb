package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the site's pages do to the app in the tests: prompts to its bridge, and a picked file. */
class Page {
    static boolean confirmed;

    static void prompt(MainActivity activity, String pageUrl, String message, String value) {
        confirmed = false;
        WebView webView = activity.findViewById(R.id.web_view);
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, pageUrl, message, value, new JsPromptResult(result -> confirmed = true));
    }

    /** Picks the file through the "selectFile" prompt of a page on the site (API 19). */
    static void pick(MainActivity activity, File file) {
        PickedFiles.file = file;
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        prompt(activity, "http://portal.example/", "selectFile", "");
        assertEquals(Const.ACTIVITY_REQUEST.FILE_SELECTED, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(Const.ACTIVITY_REQUEST.FILE_SELECTED, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (tries == 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A picker's content provider that holds one file, with its path and size; as "media", the device's media scanner. */
    public static class PickedFiles extends ContentProvider {
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_size"});
            cursor.addRow(new Object[]{file.getAbsolutePath(), file.length()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
