/*
 * Acts as the main screen: it reads one alarm from five text fields, saves it as tracked, hands it
 * to MyService, and refills the fields when an intent brings an alarm back. It exposes
 * distance_sheet as a static field so code outside the activity can write the remaining distance
 * into it. It also listens for a local "Kill" broadcast and closes itself when one arrives.
 * onCreate binds the views, installs a four-page slider, registers that receiver and requests both
 * location permissions if either is missing.
 */
package com.selteno.alarme;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

/**
 * Launcher: the form for one alarm, the distance sheet MyService writes to, and the slides.
 */
public class MapsActivity extends AppCompatActivity {

    /**
     * Reassigned by every onCreate, so it points at the view of the most recently created activity
     * and can outlive that activity.
     */
    public static TextView distance_sheet;

    EditText title;
    EditText description;
    EditText latitude;
    EditText longitude;
    EditText radius;

    /**
     * This receiver is the activity's only call to finish(). The arrival test relies on it to see
     * the form finishing.
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        distance_sheet = findViewById(R.id.distance_sheet);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        radius = findViewById(R.id.radius);

        SliderAdapterExample adapter = new SliderAdapterExample(this);
        adapter.setCount(4);
        ViewPager slider = findViewById(R.id.slider);
        slider.setAdapter(adapter);

        LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("Kill"));

        // If either permission is missing, both are requested together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        // Handles an alarm carried by the launch intent. Later intents delivered to this instance
        // come through onNewIntent instead.
        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showAlarm(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
        super.onDestroy();
    }

    /**
     * Fills the form with the alarm under "KEY", as the tracking notification sends it.
     */
    private void showAlarm(Intent intent) {
        // Null when the intent has no "KEY" extra, as on a plain launch, and then the fields keep
        // their text. Numbers are shown with String.valueOf, so a radius of 500 appears as
        // "500.0".
        Alarm alarm = (Alarm) intent.getSerializableExtra("KEY");
        if (alarm != null) {
            title.setText(alarm.getTitle());
            description.setText(alarm.getDescription());
            latitude.setText(String.valueOf(alarm.getLatitude()));
            longitude.setText(String.valueOf(alarm.getLongitude()));
            radius.setText(String.valueOf(alarm.getRadius()));
        }
    }

    /**
     * Button handler: stores the alarm as tracked and starts MyService with it.
     */
    public void Start(View view) {
        // Stops at the first field that is blank after trimming, flags only that field, and saves
        // and starts nothing.
        for (EditText field : new EditText[]{title, description, latitude, longitude, radius}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Required");
                return;
            }
        }
        Alarm alarm = new Alarm(title.getText().toString(), description.getText().toString(),
                Double.parseDouble(latitude.getText().toString()), Double.parseDouble(longitude.getText().toString()),
                Float.parseFloat(radius.getText().toString()));
        // Set before the insert so the new row starts as tracked.
        alarm.setStatus(1);
        // The database is opened and closed around this one insert. addAlarm sets the id before
        // startService, so the service receives the alarm with its row id.
        Alarm_Operations op = new Alarm_Operations(this);
        op.open();
        op.addAlarm(alarm);
        op.close();
        startService(new Intent(this, MyService.class).putExtra("data", alarm));
    }
}
