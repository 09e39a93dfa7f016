/*
 * Shows one bundled page, chosen by the SRC extra (SRC plus .html), in a full-screen WebView and
 * gives it the same Android bridge for sounds and action messages. The first-run chain runs
 * through here: the instruments-pro page's next action replaces this screen with the level page,
 * and the level page's next action sets the levelShown preference that MainActivity reads, then
 * closes. Other messages close the screen, open a store dialog on the UI thread, or schedule
 * reminder notifications through AlarmManager as broadcasts to AlarmReceiver.
 */
package com.evdazo.musicalnotes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;

public class ModalActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Page name taken from the SRC extra; it picks both the asset that is loaded and which
     * nativeNext branch runs.
     */
    String modalSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        modalSource = getIntent().getStringExtra("SRC");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_modal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        webView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorBackground, null));

        // Same sound bridge as in MainActivity; calls arrive on the WebView's bridge thread, not
        // the UI thread.
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void playAudio(final String absolutePath){

                Log.d("AUDIO","Try to playAudio");

                final AssetManager aManager = getAssets();
                // Every "./" is removed to turn page paths into asset paths.
                final String relativePath = absolutePath.replace("./","");

                try {
                    AssetFileDescriptor aDescriptor = aManager.openFd(relativePath);
                    // A new, unreferenced player is created per call and released by the
                    // completion listener; errors below are printed and swallowed.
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
                // Unrecognised actions, and nativeNext sent from any other page, do nothing.
                if(action.equals("nativeNotification")){
                    // data is split on commas, so a comma inside a text starts a new piece.
                    String[] notificationTexts = data.split(",");
                    actionNotifications(notificationTexts);
                }else if(action.equals("nativeBack")){
                    actionBack();
                }else if(action.equals("nativeAppStore")){
                    // Dialogs need the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionAppStore();
                        }
                    });
                }else if(action.equals("nativeNext") && modalSource.equals("instruments-pro")){
                    actionLevel();
                }else if(action.equals("nativeNext") && modalSource.equals("level")){
                    actionLevelShown();
                }
            }

        }, "Android");

        // Loaded last, after the bridge is registered, because an added interface is exposed only
        // to pages loaded after the call.
        webView.loadUrl("file:///android_asset/" + modalSource + ".html");
    }

    /**
     * Same yes/no store prompt as MainActivity's, but with the ask_app message and a different
     * target package. The view intent starts in a new task and clears any existing task for it.
     */
    public void actionAppStore(){
        final Context context = this;

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ask_app))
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

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentURL + "com.evdazo.hearing"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(getString(android.R.string.no),null)
                .show();
    }

    /**
     * finish comes after startActivity so the level screen takes this one's place, and pressing
     * back from it does not return to the instrument page.
     */
    public void actionLevel(){
        Intent intent = new Intent(this, ModalActivity.class);
        intent.putExtra("SRC", "level");
        startActivity(intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        actionBack();
        return;
    }

    public void actionBack(){
        finish();
    }

    /**
     * commit writes synchronously, so MainActivity's onResume, which runs after this finish, reads
     * true.
     */
    public void actionLevelShown(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("levelShown", true);
        editor.commit();

        finish();
    }

    /**
     * Each piece i, counted from 1, has its quotes and brackets stripped and literal backslash-n
     * escapes turned into newlines. It must then split into exactly three lines: a title and two
     * lines joined as the body. Other pieces are skipped but still use up their index, so later
     * delays do not shift. Example: ["A\nB\nC","D\nE\nF"] schedules id 1 titled A after 12 hours
     * and id 2 titled D after 24.
     */
    public void actionNotifications(String[] notificationTexts){

        for(int i = 1; i <= notificationTexts.length; i+=1){
            String notificationStr = notificationTexts[i-1].replace("\"","").replace("\\n", "\n").replace("[","").replace("]","");
            String[] values = notificationStr.split("\n");

            if(values.length == 3){
                Log.d("NOTIFICATION",notificationStr);
                // One notification every 12 hours
                scheduleNotification(i, getNotification(values[0], values[1] + "\n" + values[2]), AlarmManager.INTERVAL_HALF_DAY * i);
            }
        }

        Log.d("NOTIFICATION","Notification: try to launch");
    }

    /**
     * The request code is the id, so scheduling the same id again updates that PendingIntent's
     * extras, and the new alarm replaces the earlier one. ELAPSED_REALTIME_WAKEUP counts from
     * boot, including sleep, and wakes the device when due.
     */
    private void scheduleNotification(int id, Notification notification, long delay) {

        Intent notificationIntent = new Intent(this, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Built now and carried inside the alarm intent. It is ongoing, so the user cannot swipe it
     * away, and tapping it opens MainActivity. Big text style shows both body lines when the
     * notification is expanded.
     */
    private Notification getNotification(String title, String content) {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getBaseContext().getResources(), R.mipmap.ic_launcher));
        builder.setOngoing(true);
        builder.setStyle(new Notification.BigTextStyle()
                .bigText(content));

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Notification channels exist only from API 26 onwards; the channel id comes from
        // AlarmReceiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(AlarmReceiver.CHANNEL_ID);
        }

        return builder.build();
    }
}
