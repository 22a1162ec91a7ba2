/*
 * Shows the alarm screen when an alarm fires. The Alarm comes from the "KEY" extra, and the screen
 * rings, vibrates or does both according to the default shared preferences. A preference listener
 * keeps the ringtone and flags current while the screen is open. Closing or destroying the
 * activity stops the sound, the vibration and MyService, whose teardown saves the alarm as
 * inactive.
 */
package com.selteno.alarme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ScreenActivity extends AppCompatActivity {
    MediaPlayer mediaPlayer;
    Vibrator vibrator;
    Alarm selectedLocationData;
    Alarm_Operations op ;
    String ringtonePath;
    boolean sound_status;
    boolean vib_status;
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        mAdView = findViewById(R.id.map_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        getSupportActionBar().hide();
        // These flags let the alarm show over the lock screen and stop the screen from sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        op=new Alarm_Operations(this);
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            selectedLocationData= (Alarm)b.getSerializable("KEY");
        }
        TextView title=findViewById(R.id.title);
        TextView description=findViewById(R.id.description);

        title.setText(selectedLocationData.getTitle());
        description.setText(selectedLocationData.getDescription());

        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        ringtonePath=sharedPreferences.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
        sound_status=sharedPreferences.getBoolean("notifications_new_message",true);
        vib_status=sharedPreferences.getBoolean("notifications_new_message_vibrate",true);

        // The player must exist before the listener or the ringing code below touch mediaPlayer.
        initSound();

        listener=new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("notifications_new_message")) {
                    sound_status=sharedPreferences.getBoolean("notifications_new_message",true);
                }

                if(key.equals("notifications_new_message_ringtone")){
                    ringtonePath=sharedPreferences.getString(key, Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
                    // A ringtone change replaces the player; the new one rings if the old one did.
                    boolean playing=mediaPlayer.isPlaying();
                    mediaPlayer.release();
                    initSound();
                    if (playing) {
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                    }
                }
                if (key.equals("notifications_new_message_vibrate")) {
                    vib_status=sharedPreferences.getBoolean(key,true);
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // With both flags false, the screen shows silently.
        if(vib_status && sound_status) {
            // Timings: start at once, 300 ms on, 300 off, 300 on, 300 off, 600 on. Repeat index 0
            // loops the pattern until cancel is called.
            long[] pattern = {0, 300, 300, 300, 300, 600};
            vibrator.vibrate(pattern, 0);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        else if (vib_status){
            long[] pattern = {0, 300, 300, 300, 300, 600};
            vibrator.vibrate(pattern, 0);
        }
        else if (sound_status) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }


    @Override
    public void onBackPressed() {
        // do nothing -> disabling back button
    }


    /**
     * Stopping MyService runs its onDestroy, which saves the alarm's status as 0.
     */
    public void Close(View view){
        mediaPlayer.stop();
        vibrator.cancel();
        finish();
        stopService(new Intent(this,MyService.class));
    }


    @Override
    protected void onDestroy() {
        // This repeats Close's teardown, so leaving by any other route still silences the alarm
        // and stops the service.
        mediaPlayer.stop();
        mediaPlayer.release();
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(listener);
        vibrator.cancel();
        finish();
        stopService(new Intent(this,MyService.class));
        super.onDestroy();
    }

    public void initSound(){
        // This replaces mediaPlayer without releasing the old player, so callers must release it
        // first, as the listener does.
        mediaPlayer = MediaPlayer.create(this, Uri.parse(ringtonePath));
    }

}
