/*
 * Runs the app's network jobs against a local SiteServer that is started before each test and
 * stopped after it. The jobs are registering and removing the GCM key, fetching what pushed
 * messages and record events refer to, and uploading a picked file. Pushes arrive as RECEIVE
 * broadcasts and finish later, so tests run the main looper until a condition holds. settle waits
 * a fixed half second where the point is that nothing appears. Server messages 7 and 8 and widget
 * 5 are seeded, and pushes refer to them by id.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import example.site.SiteServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that reach the site's API, answered by the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {
    /**
     * Read before any test changes SDK_INT, so stopSite can put it back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private final SiteServer site = new SiteServer();
    private Context app;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        site.start();
        // Message 7 has an entity and markup in its text, message 8 carries only attachments, and
        // widget 5 is a record event with a link.
        site.messages.put("7", new JSONObject().put("contact", new JSONObject().put("nid", 3).put("name", "Ann")).put("text", "Hi &amp; <b>bye</b>"));
        site.messages.put("8", new JSONObject().put("contact", new JSONObject().put("nid", 3).put("name", "Ann")).put("only_attaches", 1));
        site.widgets.put("5", new JSONObject().put("name", "My <i>post</i>").put("message", "liked").put("event_id", 9).put("link", "https://www.social.example/journal/5"));
    }

    @After
    public void stopSite() {
        site.stop();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private void push(String message) {
        // The broadcast targets this package and carries its category, as GCM delivers, with the
        // JSON in the "message" extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", message));
    }

    /** Pushes the message while the site can't be reached, and waits for the failed fetch to be logged. */
    private void pushWhileSiteIsDown(String message) throws InterruptedException {
        site.stop();
        push(message);
        // The failed fetch is logged under the JSON tag. Waiting for that log shows the push was
        // handled without adding a notification.
        Page.waitFor(() -> !ShadowLog.getLogsForTag("JSON").isEmpty());
    }

    /** Runs the main looper for half a second, time enough for the site to answer what it was asked. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // waitFor only runs the looper between checks, so a time condition turns it into a fixed
        // wait, well under its ten-second limit.
        Page.waitFor(() -> System.currentTimeMillis() > end);
    }

    private List<android.app.Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private android.app.Notification onlyNotification() throws InterruptedException {
        Page.waitFor(() -> !notifications().isEmpty());
        // Exactly one notification must exist, so an extra one from a second push fails here.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    /** Waits for the one notification, then checks its title, its text and the link it opens. */
    private void assertNotified(String title, String text, String url) throws InterruptedException {
        android.app.Notification notification = onlyNotification();
        assertEquals(title, notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(url, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void signInRegistersThePushKeyWithTheSite() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The init prompt with a nid stores the user id and leads to the push key being
        // registered, which the site records.
        Page.prompt(activity, "http://portal.example/", "init", "{\"nid\": 5}");
        assertEquals(5, SpacesApp.INSTANCE.userId);
        Page.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertArrayEquals(new Object[]{GCMRegistrar.getRegistrationId(app)}, site.keys.toArray());
        // No /api/auth/ request may reach the site over plain http.
        assertFalse(site.cleartext.contains("/api/auth/"));
    }

    @Test
    public void removedPushKeyIsRemovedFromTheSite() throws Exception {
        GCMRegistrar.register(app, "sender");
        Page.waitFor(() -> site.keys.contains(GCMRegistrar.getRegistrationId(app)));
        // A REGISTRATION broadcast with "unregistered" makes the app remove its key, and the
        // site's key set shows the removal.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("unregistered", app.getPackageName()));
        Page.waitFor(site.keys::isEmpty);
        assertFalse(site.cleartext.contains("/api/auth/"));
    }

    @Test
    public void newMessageIsNotifiedWithItsSender() throws Exception {
        push("{\"act\": 1, \"data\": {\"nid\": 7, \"contact\": {\"nid\": 3}}}");
        // The title names the sender. The text joins the name and the message, with markup dropped
        // and the entity decoded: "Hi &amp; <b>bye</b>" becomes "Hi & bye". The link opens the
        // thread with contact nid 3.
        assertNotified("Новое сообщение от Ann", "Ann: Hi & bye", "https://www.social.example/mail/message_list/?Contact=3");
        // With the site down the fetch fails, so message 8 adds no second notification.
        pushWhileSiteIsDown("{\"act\": 1, \"data\": {\"nid\": 8, \"contact\": {\"nid\": 3}}}");
        assertEquals(1, notifications().size());
    }

    @Test
    public void attachmentIsUnderlinedAndSpamOrUnknownPushesAreNotNotified() throws Exception {
        // A spam sender, a contact without nid, an act other than 1 and text that isn't JSON each
        // leave no notification.
        push("{\"act\": 1, \"data\": {\"nid\": 7, \"contact\": {\"nid\": 3, \"spam\": 1}}}");
        push("{\"act\": 1, \"data\": {\"nid\": 7, \"contact\": {}}}");
        push("{\"act\": 2, \"data\": {\"nid\": 7, \"contact\": {\"nid\": 3}}}");
        push("not json");
        settle();
        assertTrue(notifications().isEmpty());
        push("{\"act\": 1, \"data\": {\"nid\": 8, \"contact\": {\"nid\": 3}}}");
        Spanned text = (Spanned) onlyNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
        assertEquals("Ann: Вложение", text.toString());
        UnderlineSpan underline = text.getSpans(0, text.length(), UnderlineSpan.class)[0];
        // "Ann: " is five characters, so the underline covers 5 to 13: the eight characters of the
        // attachment label.
        assertEquals(5, text.getSpanStart(underline));
        assertEquals(13, text.getSpanEnd(underline));
    }

    @Test
    public void recordEventIsNotifiedWithItsLinkAndUnknownRecordsAreNot() throws Exception {
        // An unknown record id gives no notification, alone or alongside the known id 5.
        push("{\"act\": 21, \"recordsIds\": [6]}");
        push("{\"act\": 21, \"recordsIds\": [5, 6]}");
        settle();
        assertTrue(notifications().isEmpty());
        push("{\"act\": 21, \"recordsIds\": [5]}");
        // The title is the event's message, the text joins the message with the markup-free name,
        // and the link is the widget's link.
        assertNotified("liked", "liked My post", "https://www.social.example/journal/5");
        pushWhileSiteIsDown("{\"act\": 21, \"recordsIds\": [5]}");
        assertEquals(1, notifications().size());
    }

    @Test
    public void pickedFileIsUploadedToThePagesAction() throws Exception {
        // API 19 takes the selectFile prompt path that Page.pick uses.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "a note to upload".getBytes());
        Page.pick(activity, file);
        // The upload prompt names the form field, the picked file, extra params and the action
        // url. Success reports the field and the byte size: 16 for "a note to upload".
        Page.prompt(activity, "http://portal.example/", "upload", new JSONObject().put("name", "attach").put("file", file.getAbsolutePath())
                .put("params", new JSONObject().put("CK", "abc")).put("action", "http://portal.example/upload/").toString());
        WebView webView = activity.findViewById(R.id.web_view);
        Page.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript().startsWith("SpacesApp.onUploadSuccess("));
        assertEquals("SpacesApp.onUploadSuccess({\"field\":\"attach\",\"size\":16});void(0);", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("a note to upload", new String(site.uploads.get("attach")));
    }
}
