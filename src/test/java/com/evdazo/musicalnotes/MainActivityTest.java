/*
 * Drives MainActivity under Robolectric through the same JavaScript bridge its page calls, then
 * checks what the activity leaves behind: default SharedPreferences, started intents, dialogs,
 * media players and log lines. Ad and analytics effects are seen only as ShadowLog entries under
 * the tags "ADMOB", "InterstitialAd" and "FirebaseAnalytics". Most tests first call introDone so
 * that MainActivity does not start the intro modal, which would otherwise be the next started
 * activity. The static helpers bridge and answerYes are shared with ModalActivityTest.
 */
package com.evdazo.musicalnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same default preferences MainActivity and SettingsActivity read, so values written here
     * before an activity is built change how it starts.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Calls the page's bridge as JavaScript would, on a background thread, then runs what it posted. */
    static void bridge(Activity activity, String method, String... args) throws Exception {
        WebView webView = activity.findViewById(R.id.webView);
        // The object registered under the name "Android" is what the page's JavaScript calls into.
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        // Every bridge method is looked up with all-String parameters, so the number of args picks
        // the method; for example two args find nativeMessage(String, String).
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // WebView calls JavaScript interfaces off the main thread, so the call runs on its own
        // thread to match.
        java.util.concurrent.FutureTask<Object> call = new java.util.concurrent.FutureTask<>(
                () -> android.getClass().getMethod(method, types).invoke(android, (Object[]) args));
        new Thread(call).start();
        // get() waits for the call and rethrows anything the bridge method threw, wrapped in
        // ExecutionException, so a failing call fails the test.
        call.get();
        // Runs whatever the bridge method posted to the main thread, so its effects exist before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the question that the latest dialog asks and answers yes. */
    static void answerYes(Activity activity, int question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing against the string resource makes the test fail if a different dialog was the
        // latest one shown.
        assertEquals(activity.getString(question), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Flushes what the positive button's listener posted, such as starting the store activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void introDone() {
        // commit writes synchronously, so the value is stored before the activity is built and
        // reads it.
        prefs.edit().putBoolean("levelShown", true).commit();
    }

    /**
     * Keeps only the message text for one tag, in logging order, so tests can compare it with
     * List.of.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void returnTo(ActivityController<MainActivity> controller) {
        // Pausing then resuming is how a return from another activity reaches MainActivity; the
        // tests rely on this to trigger what it does on return.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensGameFullScreenAndWritesFirstStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Building from the manifest's launcher intent also checks that the launcher resolves to
        // MainActivity, since the cast below fails otherwise.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The defaults are true, so a key left unwritten fails these checks; a first start must
        // store both as false.
        assertFalse(prefs.getBoolean("firstStart", true));
        assertFalse(prefs.getBoolean("happyUser", true));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/game.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
    }

    @Test
    public void playAudioPlaysBundledSoundFromEitherActivityAndOnlyLogsMissingOne() throws Exception {
        // Every source reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player is recorded, so the list size counts the players the bridge made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        introDone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        bridge(activity, "playAudio", "./sounds/note.wav");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A missing asset leaves the count at 1, and since bridge rethrows failures, it also
        // throws nothing.
        bridge(activity, "playAudio", "./sounds/missing.wav");
        assertEquals(1, players.size());

        Intent statistics = new Intent(activity, ModalActivity.class).putExtra("SRC", "statistics");
        // The statistics modal exposes the same playAudio bridge; its player is the second one
        // created.
        bridge(ModalActivityTest.open(statistics), "playAudio", "./sounds/note.wav");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void startGameLogsGameBucketAndInstrumentFromGameTwoOn() throws Exception {
        introDone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        bridge(activity, "nativeMessage", "nativeStartGame", "gameNumber:1;instrument:piano");
        // Game 1 logs no event.
        assertTrue(logs("FirebaseAnalytics").isEmpty());

        bridge(activity, "nativeMessage", "nativeStartGame", "gameNumber:5;instrument:piano");
        // FirebaseAnalytics.logEvent prints parameters sorted by key, so content_type always
        // precedes item_id; the two events carry the same values with their roles swapped.
        assertEquals(List.of(
                "select_content {content_type=piano, item_id=GAMES - 4}",
                "select_content {content_type=GAMES - 4, item_id=piano}"), logs("FirebaseAnalytics"));
    }

    @Test
    public void settingsOpenOnceUntilResumeAndHoldLevelShown() throws Exception {
        introDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Two calls before any return start only one SettingsActivity; the second
        // getNextStartedActivity is null.
        bridge(activity, "nativeMessage", "nativeSettings", "");
        bridge(activity, "nativeMessage", "nativeSettings", "");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a return, the same bridge call opens settings again.
        returnTo(controller);
        bridge(activity, "nativeMessage", "nativeSettings", "");
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Built from the captured intent, the settings screen shows levelShown checked because
        // introDone stored true under that key.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        CheckBoxPreference levelShown = (CheckBoxPreference) screen.findPreference("levelShown");
        assertTrue(levelShown.isChecked());
    }

    @Test
    public void returnFromStatisticsShowsLoadedAdOnceIntroIsDone() throws Exception {
        // No introDone here, so setup also starts the intro modal; it is cleared below so the
        // statistics intent comes next.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The ad load answers through a post to the main looper, so nothing is logged until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdLoaded"), logs("ADMOB"));
        shadowOf(activity).clearNextStartedActivities();

        bridge(activity, "nativeMessage", "nativeStatistics", "");
        assertEquals("statistics", shadowOf(activity).getNextStartedActivity().getStringExtra("SRC"));
        returnTo(controller);
        // While levelShown is unset, returning shows no ad.
        assertTrue(logs("InterstitialAd").isEmpty());

        introDone();
        bridge(activity, "nativeMessage", "nativeStatistics", "");
        returnTo(controller);
        // InterstitialAd.show logs once per instance, so a second line after the next return means
        // a fresh ad was loaded after the first was shown.
        assertEquals(1, logs("InterstitialAd").size());

        bridge(activity, "nativeMessage", "nativeStatistics", "");
        returnTo(controller);
        assertEquals(2, logs("InterstitialAd").size());
    }

    @Test
    public void failedAdLoadLeavesNoneAndNextShowLoadsAgain() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, InterstitialAd.load answers through onAdFailedToLoad.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        introDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("ADMOB").size());
        assertFalse(logs("ADMOB").contains("onAdLoaded"));

        bridge(controller.get(), "nativeMessage", "nativeStatistics", "");
        returnTo(controller);
        assertTrue(logs("InterstitialAd").isEmpty());
        // The second ADMOB line shows another load was attempted on return, while still no ad was
        // shown.
        assertEquals(2, logs("ADMOB").size());
    }

    @Test
    public void happyUserGetsNoAds() throws Exception {
        // firstStart false marks a later start, so happyUser stays true and no ad is loaded or
        // shown.
        prefs.edit().putBoolean("firstStart", false).putBoolean("happyUser", true).commit();
        introDone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        bridge(controller.get(), "nativeMessage", "nativeStatistics", "");
        returnTo(controller);
        assertTrue(logs("ADMOB").isEmpty());
        assertTrue(logs("InterstitialAd").isEmpty());
    }

    @Test
    public void cartOffersProOnTheWebStore() throws Exception {
        introDone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        bridge(activity, "nativeMessage", "nativeCart", "");
        answerYes(activity, R.string.ask_pro);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Answering yes opens the web store page of the paid app with ACTION_VIEW.
        assertEquals("https://play.google.com/store/apps/details?id=com.evdazo.solfapro", store.getDataString());
    }

    @Test
    public void heartAsksToRateThisAppInThePlayStore() throws Exception {
        // With a package of the Play Store's name installed, the rating intent is expected with
        // the market: scheme for this app's id.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        introDone();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        bridge(activity, "nativeMessage", "nativeHeart", "");
        answerYes(activity, R.string.ask_rate);

        assertEquals("market://details?id=com.evdazo.musicalnotes",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
