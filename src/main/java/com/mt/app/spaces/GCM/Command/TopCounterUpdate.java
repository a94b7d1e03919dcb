/*
 * Turns a push about new activity on a journal record into a notification. execute reads the act
 * code and posts a getRecordsWidgetsByIds query only when the payload lists exactly one record id.
 * A missing list, or a list of any other size, is ignored. The success handler builds and sends a
 * notification from the returned widget, and failed requests are only logged.
 */
package com.mt.app.spaces.GCM.Command;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ответ сервера о том, что появилось новое уведомление к записи
 */
public class TopCounterUpdate implements CommandInterface {

    @Override
    public void execute(JSONObject data) throws JSONException {
        // act is read before the id check, so a payload without it throws JSONException even when
        // it would otherwise be ignored.
        final Integer act = data.getInt("act");
        if(data.has("recordsIds")) {
            final JSONArray recordsIds = data.getJSONArray("recordsIds");
            if(recordsIds.length() == 1) {
                // Если получили пакет с одним обновлением, тогда получаем данные только по нему.
                RequestParams params = new RequestParams();
                params.put("method", "getRecordsWidgetsByIds");
                params.put("RiDs", recordsIds.getInt(0));

                ApiQuery.post("https://social.example/neoapi/journal/", params).onSuccess(new ApiQuery.ApiResponseHandler() {
                    @Override
                    public void handle(int statusCode, JSONObject received) {
                        try {
                            JSONObject widgets = received.getJSONObject("widgets");
                            // Widgets are keyed by the record id as a string. If the reply has no
                            // widget for that id, no notification is sent and nothing is logged.
                            if(widgets.has(recordsIds.getString(0))) {
                                JSONObject widget = widgets.getJSONObject(recordsIds.getString(0));
                                // Заголовок записи
                                String title = widget.optString("name", "");
                                title = new com.mt.app.spaces.Text.Object(title).prepare();
                                // Событие
                                String event = widget.getString("message");
                                event = new com.mt.app.spaces.Text.Object(event).prepare();

                                int eventId = widget.getInt("event_id");
                                // The event id becomes the notification id. The body is the
                                // prepared event followed by the title, and the heading is the
                                // event alone, so an empty name leaves the body ending in a single
                                // trailing space.
                                Notification notification = new Notification(SpacesApp.INSTANCE.context, Integer.toString(eventId), act, event + " " + title, event, widget.getString("link"));
                                notification.send();
                            }
                        } catch (JSONException e) {
                            Log.e("JSON", e.toString());
                        }
                    }
                }).onFailure(new ApiQuery.ApiResponseHandler() {

                    @Override
                    public void handle(int statusCode, JSONObject received) {
                        Log.e("JSON", String.valueOf(received));
                    }

                }).addHeader("x-proxy", "spaces").execute();
            }
        }
    }
}
