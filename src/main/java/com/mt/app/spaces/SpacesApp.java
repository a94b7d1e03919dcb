/*
 * Keeps process-wide app state and drives GCM push registration. A static HandlerThread runs the
 * registration checks and retries device registration with growing delays, while sending the id to
 * the portal API is posted to the main thread. Other classes reach this state through the static
 * INSTANCE: onCreate fills in context, filePaths lists the files the page may preview or upload,
 * and userId gates backend registration.
 */
package com.mt.app.spaces;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpacesApp extends Application {

    /**
     * INSTANCE is built by the class itself. The Application object that Android creates copies
     * its context into INSTANCE in onCreate, so callers read context from INSTANCE.
     */
    public static final SpacesApp INSTANCE = new SpacesApp();


    /**
     * Counts failed register calls; retry n waits 1000·2^n ms, giving 1 s, 2 s, 4 s, 8 s and so
     * on.
     */
    private static int sGcmRegTries = 0;

    public static HandlerThread mBackgroundThread = new HandlerThread("BackgroundHandler");
    public static Handler mBackgroundHandler;

    static {
        // Started when the class loads, so mBackgroundHandler exists before any registerGCM call.
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }



    // Handler on the main thread
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public Context context;

    // массив filePath, выданных js'ой из формы
    public List<String> filePaths = new ArrayList<>();

    Boolean foreground = false;

    public int userId = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE.context = getApplicationContext();
    }


    /**
     * Returns at once; the check runs on the background thread.
     */
    public static void registerGCM(final Context context) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                _registerGCM(context);
            }
        });
    }


    /**
     * Exceptions from checkDevice or checkManifest reach the outer catch and are only logged, with
     * no retry.
     */
    private static void _registerGCM(final Context context) {

        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            if (!GCMRegistrar.isRegistered(context)) {
                // The flag is cleared so that, for the new id, the backend step in the else branch
                // runs again.
                GCMRegistrar.setRegisteredOnServer(context, false);
                try {
                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                }
                catch (Exception ex) {
                    // retry with exponential backoff
                    mBackgroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           _registerGCM(context);
                        }
                    }, (long) (1000.0 * Math.pow(2, sGcmRegTries++)));
                }
            } else {
                // Sending the id to the backend waits until a user id is known; it runs on the
                // main thread.
                if (!GCMRegistrar.isRegisteredOnServer(context) && INSTANCE.userId > 0) {
                    INSTANCE.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            INSTANCE.registerGcmToBackend(context);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Sends the current registration id to the auth API with method addGCMKey. Only a success
     * response marks it as registered on the server, so after a failure a later _registerGCM tries
     * again. An empty id sends nothing.
     */
    public synchronized void registerGcmToBackend(final Context context)
    {
        final String rid = GCMRegistrar.getRegistrationId(context);
        if (!TextUtils.isEmpty(rid))
        {
            RequestParams params = new RequestParams();
            params.put("method", "addGCMKey");
            params.put("rid", rid);

            ApiQuery.post("https://portal.example/api/auth/", params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int statusCode, JSONObject response) {
                    Log.e("GCM", "SUCCESS");
                    GCMRegistrar.setRegisteredOnServer(context, true);
                }
            }).execute();
        }
    }

    /**
     * Asks the auth API to remove the id. The response is not checked, and the on-server flag is
     * left unchanged.
     */
    public synchronized void unRegisterGcmToBackend(final Context context)
    {
        final String rid = GCMRegistrar.getRegistrationId(context);

        if (!TextUtils.isEmpty(rid))
        {
            RequestParams params = new RequestParams();
            params.put("method", "removeGCMKey");
            params.put("rid", rid);

            ApiQuery.post("https://portal.example/api/auth/", params).execute();
        }
    }

}
