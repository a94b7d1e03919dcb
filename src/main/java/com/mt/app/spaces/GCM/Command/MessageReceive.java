/*
 * Turns a push payload about a new mail message into a system notification. execute unpacks the
 * message and contact objects from JSON strings nested in the payload. It drops the push when
 * either object lacks an id or the contact is flagged as spam, and otherwise posts a
 * getMessagesByIds query for that one message. The success handler finds the message in the
 * returned previews, builds a styled "name: text" line and a link to the conversation, and sends
 * it through Notification. Failed requests and malformed replies are only logged.
 */
package com.mt.app.spaces.GCM.Command;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mt.app.spaces.ApiQuery;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceive implements CommandInterface {
    @Override
    public void execute(JSONObject data) throws JSONException {
        // The payload carries the message as a JSON string, so it is parsed a second time; a
        // missing key here throws JSONException out of execute before any request is made.
        final JSONObject messageData = new JSONObject(data.getString("data"));
        final Integer act = data.getInt("act");
        final JSONObject contactData = new JSONObject(messageData.getString("contact"));
        if(!contactData.has("nid") || !messageData.has("nid")) return;
        // A contact with a non-zero spam flag gets no request and no notification; a missing flag
        // counts as 0.
        if(contactData.optInt("spam", 0) != 0) return;

        RequestParams params = new RequestParams();
        params.put("method", "getMessagesByIds");
        params.put("Contact", contactData.getInt("nid"));
        params.put("MeSsages", messageData.getInt("nid"));
        
        ApiQuery.post("https://social.example/neoapi/mail/", params)
        .onSuccess(new ApiQuery.ApiResponseHandler() {

            @Override
            public void handle(int statusCode, JSONObject received) {
                try {
                	JSONObject previews = new JSONObject(received.getString("messages_preview"));
                	// The previews are keyed by the message id in string form, so a nid of 42 is
                	// looked up as "42". If the reply lacks that key, the JSONException is caught
                	// below and nothing is shown.
                	JSONObject message = previews.getJSONObject(messageData.getString("nid"));
                	JSONObject contact = new JSONObject(message.getString("contact"));
                	
                    // Имя отправителя
                    String name = contact.getString("name");
                    
                    
                    String text;
                    // Attachment-only messages show a fixed label instead of their text, and that
                    // label is underlined further down.
                    if(message.has("only_attaches")) {
                    	text = "Вложение";
                    } else {
                    	text = message.optString("text", "");	
                    }
                    
                    
                    // Подготавливаем контент
                    // The text is replaced by its prepared form before the span offsets are
                    // computed, so the underline fits what is actually shown.
                    text = new com.mt.app.spaces.Text.Object(text).prepare();

                    
                    // Записываем в переменную удобочитаемое текстовое сообщение полностью
                    Spannable notificationText = new SpannableString(name + ": " + text);

                    // Форматируем его: имя выделяем жирным, а текст вложения подчёркиваем
                    notificationText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if(message.has("only_attaches")) {
                    	// The underline covers the last text.length() characters, which is
                    	// everything after "name: ". For the name "Ann" and the label "Вложение",
                    	// the line "Ann: Вложение" has 13 characters, so bold spans 0–3 and the
                    	// underline spans 5–13.
                    	notificationText.setSpan(new UnderlineSpan(), notificationText.length() - text.length(), notificationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    
                    
                    // Строим ссылку на сообщение
                    String redirectURL = "https://www.social.example/mail/message_list/?Contact=" + contact.getString("nid");
                    
                    // Отправляем уведомление.
                    Notification notification = new Notification(SpacesApp.INSTANCE.context, null, act, notificationText, "Новое сообщение от " + name, redirectURL);
                    notification.send();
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
