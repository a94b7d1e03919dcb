/*
 * Handles GCM broadcasts in two ways. A registration broadcast goes to SpacesApp, which registers
 * or unregisters with the backend depending on which extra is present. Any other broadcast is
 * parsed as a JSON push message. Its integer act selects MessageReceive or TopCounterUpdate, and a
 * new command is created for each message and given the whole parsed object.
 */
package com.mt.app.spaces.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.GCM.Command.MessageReceive;
import com.mt.app.spaces.GCM.Command.TopCounterUpdate;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes what GCM delivers: the registration id to the site's API, and each push message to the
 * command its act names.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The return below means a registration broadcast is never parsed as a push message.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            if (intent.getStringExtra("registration_id") != null) {
                SpacesApp.INSTANCE.registerGcmToBackend(context);
            } else if (intent.getStringExtra("unregistered") != null) {
                SpacesApp.INSTANCE.unRegisterGcmToBackend(context);
            }
            return;
        }
        try {
            // Malformed JSON, or an act that can't be read as an int, throws JSONException. That
            // is only logged, so no command runs.
            JSONObject data = new JSONObject(intent.getStringExtra("message"));
            Integer act = data.getInt("act");
            CommandInterface command = null;
            // An act that matches neither constant leaves command null, so the message is ignored.
            if (ApiQuery.API_ACT.MAIL_MESSAGE_RECEIVE.equals(act)) {
                command = new MessageReceive();
            } else if (ApiQuery.API_ACT.TOP_COUNTER_UPDATE.equals(act)) {
                command = new TopCounterUpdate();
            }
            if (command != null) {
                command.execute(data);
            }
        } catch (JSONException e) {
            Log.e("GCM", e.toString());
        }
    }
}
