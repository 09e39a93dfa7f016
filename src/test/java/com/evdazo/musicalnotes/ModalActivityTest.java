/*
 * Opens ModalActivity pages through MainActivityTest's bridge and answerYes helpers and checks the
 * intro chain from instruments to level, the store link, both ways of closing, and reminders from
 * scheduling through to AlarmReceiver posting the notification. The static open(Intent) is also
 * used by MainActivityTest to reach the statistics page's playAudio.
 */
package com.evdazo.musicalnotes;

import static com.evdazo.musicalnotes.MainActivityTest.answerYes;
import static com.evdazo.musicalnotes.MainActivityTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModalActivityTest {

    /**
     * The Robolectric application, from which preferences and the alarm and notification managers
     * are read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    static ModalActivity open(Intent intent) {
        return Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
    }

    private ModalActivity open(String source) {
        return open(new Intent(context, ModalActivity.class).putExtra("SRC", source));
    }

    @Test
    public void introRunsInstrumentThenLevelOnceAndStoresLevelShown() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Preferences start with levelShown unset, so MainActivity opens the instruments modal
        // first.
        Intent instruments = shadowOf(main).getNextStartedActivity();
        assertEquals("instruments-pro", instruments.getStringExtra("SRC"));

        ModalActivity instrumentPage = open(instruments);
        // nativeNext on the instruments page finishes it and starts the level page.
        bridge(instrumentPage, "nativeMessage", "nativeNext", "");
        assertTrue(instrumentPage.isFinishing());
        Intent level = shadowOf(instrumentPage).getNextStartedActivity();
        assertEquals("level", level.getStringExtra("SRC"));

        ModalActivity levelPage = open(level);
        assertEquals("file:///android_asset/level.html", shadowOf(levelPage.webView).getLastLoadedUrl());
        // nativeNext on the level page finishes it, starts nothing else and stores levelShown as
        // true.
        bridge(levelPage, "nativeMessage", "nativeNext", "");
        assertTrue(levelPage.isFinishing());
        assertNull(shadowOf(levelPage).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("levelShown", false));

        // With levelShown stored, a later MainActivity starts no intro.
        MainActivity later = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void appStoreOpensOtherAppInNewTask() throws Exception {
        ModalActivity statistics = open("statistics");

        bridge(statistics, "nativeMessage", "nativeAppStore", "");
        answerYes(statistics, R.string.ask_app);

        Intent store = shadowOf(statistics).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.evdazo.hearing", store.getDataString());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking allows other flags, but both NEW_TASK and CLEAR_TASK must be set.
        assertEquals(flags, store.getFlags() & flags);
    }

    @Test
    public void backBridgeAndBackKeyCloseTheModal() throws Exception {
        ModalActivity byBridge = open("statistics");
        bridge(byBridge, "nativeMessage", "nativeBack", "");
        assertTrue(byBridge.isFinishing());

        ModalActivity byKey = open("statistics");
        assertFalse(byKey.isFinishing());
        byKey.onBackPressed();
        assertTrue(byKey.isFinishing());
    }

    @Test
    public void remindersScheduleWellFormedEntriesAndPostOnAlarm() throws Exception {
        ModalActivity statistics = open("statistics");
        long now = SystemClock.elapsedRealtime();

        // Each JSON entry is a title then lines joined by \n; "broken" has no line break and gets
        // no alarm.
        bridge(statistics, "nativeMessage", "nativeNotification",
                "[\"Practise\\nTime to play\\nA few notes a day\",\"broken\",\"Again\\nYour piano\\nwaits\"]");

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        // Sorting puts the alarm for the first entry at index 0 and the third at index 1.
        Collections.sort(scheduled);
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = scheduled.get(0);
        ShadowAlarmManager.ScheduledAlarm third = scheduled.get(1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.getType());
        // 43,200,000 ms is 12 hours; the first entry fires after 12 hours and the third after 36,
        // so the skipped second entry still takes its slot.
        assertEquals(now + 43_200_000L, first.getTriggerAtMs());
        assertEquals(now + 3 * 43_200_000L, third.getTriggerAtMs());

        // The intent saved in the alarm's PendingIntent is what would be delivered, so passing it
        // to onReceive posts the notification directly.
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // The first entry's notification id is 1.
        assertEquals(1, fired.getIntExtra(AlarmReceiver.NOTIFICATION_ID, 0));
        new AlarmReceiver().onReceive(context, fired);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Practise", posted.extras.getString(Notification.EXTRA_TITLE));
        // The title is the first line and the text is the remaining lines joined with \n.
        assertEquals("Time to play\nA few notes a day", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // onReceive created the channel under CHANNEL_ID, and the notification was posted on it.
        assertEquals(AlarmReceiver.CHANNEL_ID, notifications.getNotificationChannel(posted.getChannelId()).getId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
