/*
 * Builds one system notification and posts it. It clears itself when tapped, and the tap opens
 * MainActivity with the stored url in a "url" extra. The constructor only stores its arguments and
 * send reads them all. Posting again with the same tag and id replaces the earlier notification
 * instead of adding a second one.
 */
package com.mt.app.spaces;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * A system notification that, when tapped, opens MainActivity on its link.
 */
public class Notification {
    private final Context context;
    private final String tag;
    private final Integer id;
    private final CharSequence text;
    private final String title;
    private final String url;

    public Notification(Context context, String tag, Integer id, CharSequence text, String title, String url) {
        this.context = context;
        this.tag = tag;
        this.id = id;
        this.text = text;
        this.title = title;
        this.url = url;
    }

    public void send() {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the url's hash, so notifications with different links get their own
        // PendingIntents. FLAG_UPDATE_CURRENT lets a repeat of the same link refresh the extras. A
        // null url throws NullPointerException here.
        PendingIntent contentIntent = PendingIntent.getActivity(context, url.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, id, notification);
    }
}
