package com.mt.app.spaces.GCM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command run for a push message, picked by the message's act.
 */
public interface CommandInterface {
    void execute(JSONObject data) throws JSONException;
}
