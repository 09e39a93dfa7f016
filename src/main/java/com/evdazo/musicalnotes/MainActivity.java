/*
 * Hosts the game as a bundled web page in a full-screen WebView and exposes a JavaScript bridge
 * named Android, through which the page plays asset sounds and sends action messages. Each message
 * is routed to analytics logging, to another activity (settings, statistics, or the first-run
 * instrument page), or to a yes/no dialog on the UI thread that opens a store listing. A boolean
 * preference read once in onCreate decides whether interstitial ads are loaded and shown at all.
 * The statistics flag and the levelShown preference, both checked in onResume, tie each ad to
 * coming back from the statistics screen after the level page has been completed.
 */
package com.evdazo.musicalnotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;
    /**
     * Read from preferences in onCreate and not changed afterwards; when true, initAD and
     * actionAds return at once, so no ad is loaded or shown.
     */
    private Boolean isHappyUser;
    /**
     * Set when SettingsActivity is launched and cleared in onResume, so repeated settings messages
     * before the user returns start it only once.
     */
    private Boolean moduleSettingsShown = false;
    /**
     * Set after the statistics screen is opened; onResume uses it to decide on an ad when the user
     * comes back, then clears it.
     */
    private Boolean moduleStatisticsShown = false;
    /**
     * Mirrors the levelShown preference, which ModalActivity writes; it is re-read in onCreate and
     * onResume because the other activity changes it.
     */
    private Boolean moduleLevelShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the preference read below, so that on a first launch happyUser has
        // already been written as false.
        initFirstStart();

        isHappyUser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("happyUser", false);

        if(isHappyUser){
            Log.d("USER", "Happy user here!");
        }

        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // No cache, plus the cleared cache below, makes each load read the bundled page afresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setTextZoom(100);
        webView.clearCache(true);
        webView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorBackground, null));

        // The WebView calls bridge methods on its own background thread, not the UI thread; the
        // page reaches this object as window.Android.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void playAudio(final String absolutePath){

                Log.d("AUDIO","Try to playAudio");

                final AssetManager aManager = getAssets();
                // Page paths such as ./sounds/a.mp3 become sounds/a.mp3, the form that openFd
                // expects; every "./" in the string is removed, not only a leading one.
                final String relativePath = absolutePath.replace("./","");

                try {
                    AssetFileDescriptor aDescriptor = aManager.openFd(relativePath);
                    // Each call creates its own player and keeps no reference to it, so sounds can
                    // overlap; the completion listener stops and releases it.
                    MediaPlayer mPlayer = new MediaPlayer();

                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(aDescriptor.getFileDescriptor(),
                            aDescriptor.getStartOffset(),
                            aDescriptor.getLength());

                    aDescriptor.close();

                    mPlayer.setVolume(1.0f,1.0f);

                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });

                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.stop();
                            player.release();
                        }
                    });

                    // Failures in opening, setting up or preparing are printed and swallowed, so
                    // the page is not told and nothing plays.
                    mPlayer.prepare();

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @JavascriptInterface
            public void nativeMessage(final String action, final String data) {

                Log.d("MESSAGE", "ACTION: " + action);

                // Unknown actions fall through the switch and are ignored; data is parsed only for
                // nativeStartGame.
                switch(action){
                    case "nativeStartGame":
                        // data is expected in the form gameNumber:5;instrument:violin.
                        Map<String, String> argsMap = deserOBJ(data);
                        double gameNumber = Double.parseDouble(argsMap.get("gameNumber"));
                        // Game numbers below 2, such as the first game, are not logged.
                        if(gameNumber < 2){
                            return;
                        }

                        // Largest power of two not above the game number
                        long gameWeek = Math.round(Math.pow(2, Math.floor(Math.log(gameNumber)/Math.log(2))));

                        // Example: gameNumber 5 gives a log2 of about 2.32, floored to 2, so
                        // gameWeek is 4 and gameName is GAMES - 4; game 6 lands in the same
                        // bucket.
                        String instrument = argsMap.get("instrument");
                        String gameName = "GAMES - " + gameWeek;

                        // Two SELECT_CONTENT events are logged. This one uses the bucket as item
                        // id and the instrument as type, and the next swaps the two.
                        Bundle gameParams = new Bundle();
                        gameParams.putString(FirebaseAnalytics.Param.ITEM_ID, gameName);
                        gameParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, instrument);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, gameParams);

                        Bundle instrumentParams = new Bundle();
                        instrumentParams.putString(FirebaseAnalytics.Param.ITEM_ID, instrument);
                        instrumentParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, gameName);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, instrumentParams);

                        break;
                    case "nativeSettings":
                        actionSettings();
                        break;
                    case "nativeStatistics":
                        // The flag is set after the statistics screen is opened, so the next
                        // onResume, when the user comes back, can show an ad.
                        actionStatistics();
                        moduleStatisticsShown = true;
                        break;
                    case "nativeCart":
                        // Dialogs need the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionCart();
                            }
                        });
                        break;
                    // This action also opens a dialog, so it is posted to the UI thread as well.
                    case "nativeHeart":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionHeart();
                            }
                        });
                        break;
                }
            }

        }, "Android");

        // Until ModalActivity records that the level page was completed, every launch opens the
        // instrument page over the game.
        moduleLevelShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("levelShown", false);

        if(!moduleLevelShown){
            actionInstrument();
        }

        // Loading starts at creation, so an ad may be ready by the first return from statistics.
        initAD();
    }

    /**
     * Does its work only while firstStart is absent or true: it writes happyUser and firstStart as
     * false, so later launches return at once. commit writes synchronously, so the read in
     * onCreate sees the values.
     */
    public void initFirstStart(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Boolean isFirstStart = prefs.getBoolean("firstStart", true);

        if(!isFirstStart){
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("happyUser", false);
        editor.putBoolean("firstStart", false);
        editor.commit();
    }

    /**
     * Starts an asynchronous load, and the callback stores the ad or clears it on failure. Each
     * call starts a new load, and whichever callback fires last decides mInterstitialAd.
     */
    public void initAD(){
        if(isHappyUser){
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i("ADMOB", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("ADMOB", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Splits on ';' into entries, then each entry on ':' into a key and a value. For example,
     * "gameNumber:5;instrument:violin" yields gameNumber=5 and instrument=violin. A repeated key
     * keeps its last value, and text after a second ':' is dropped.
     */
    public Map<String, String> deserOBJ(String rawString) {
        Map<String, String> result = new HashMap<String, String>();

        String[] variables = rawString.split(";");

        for(String variable: variables){
            String[] keyValue = variable.split(":");
            result.put(keyValue[0],keyValue[1]);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read because ModalActivity may have set levelShown while this activity was paused.
        moduleLevelShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("levelShown", false);

        // An ad is shown only on return from statistics, and only once the level page has been
        // completed.
        if(moduleStatisticsShown && moduleLevelShown) {
            actionAds();
        }

        // Both flags are cleared on every resume, so settings can be opened again and a later
        // resume without statistics shows no ad.
        moduleSettingsShown = false;
        moduleStatisticsShown = false;

        // The game page is reloaded on every resume, including the first one after onCreate, which
        // restarts its scripts.
        webView.loadUrl("file:///android_asset/game.html");

        // Stays 0 if the package lookup fails, in which case timePass becomes the full epoch time;
        // the value is only logged.
        Long timeInstalled = 0L;
        Context context = getApplicationContext();
        try {
            timeInstalled = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
        }
        Long timePass = Calendar.getInstance().getTimeInMillis() - timeInstalled;
        Log.d("TIME PASS: ", "TIME PASS" + timePass);
    }

    public void actionSettings() {
        if(moduleSettingsShown){
            return;
        }

        moduleSettingsShown = true;

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Asks using the ask_pro message. On yes, it opens the listing for the package id below, using
     * the market: scheme when the store app package is installed and the web listing otherwise. No
     * does nothing.
     */
    public void actionAppStore() {
        final Context context = this;

        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.ask_pro))
            .setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String intentURL = "https://play.google.com/store/apps/details?id=";

                    try {
                        context.getPackageManager().getPackageInfo("com.android.vending", 0);
                        intentURL = "market://details?id=";
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentURL + "com.evdazo.solfapro")));
                }
            })
            .setNegativeButton(getString(android.R.string.no),null)
            .show();
    }

    /**
     * ModalActivity loads the asset page named by SRC, here statistics.html.
     */
    public void actionStatistics() {
        Intent intent = new Intent(this, ModalActivity.class);
        intent.putExtra("SRC", "statistics");
        startActivity(intent);
    }

    /**
     * Opens the first-run instrument page; its next action leads on to the level page.
     */
    public void actionInstrument() {
        Intent intent = new Intent(this, ModalActivity.class);
        intent.putExtra("SRC", "instruments-pro");
        startActivity(intent);
    }

    /**
     * Shows a loaded ad and immediately starts loading another. When none is ready yet, it only
     * starts a load, so this call shows nothing.
     */
    public void actionAds(){
        if(isHappyUser){
            return;
        }

        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
            // An ad shows only once, so the next one is loaded now.
            mInterstitialAd = null;
            initAD();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
            initAD();
        }
    }
    /**
     * Reached from the page's cart message, already on the UI thread.
     */
    public void actionCart(){
        actionAppStore();
    }
    public void actionHeart(){
        actionRate();
    }
    /**
     * Same store-opening logic as actionAppStore, but for this app's own package and with the
     * ask_rate message.
     */
    public void actionRate(){
        final Context context = this;
        new AlertDialog.Builder(this)
        .setMessage(getString(R.string.ask_rate))
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String intentURL = "https://play.google.com/store/apps/details?id=";

                if(context != null) {
                    try {
                        context.getPackageManager().getPackageInfo("com.android.vending", 0);
                        intentURL = "market://details?id=";
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentURL + getPackageName())));
                }
            }
        })
        .setNegativeButton(android.R.string.no,  null)
        .show();
    }
}
