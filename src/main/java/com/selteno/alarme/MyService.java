/*
 * Tracks the device's position against one Alarm passed in the start intent and fires it on
 * arrival. Each GPS or network fix gives a remaining distance, which is shown in an ongoing
 * notification and in MapsActivity's distance sheet. Once the device is inside the alarm radius,
 * updates stop, a local "Kill" broadcast goes out and ScreenActivity opens with the alarm. When
 * the service is destroyed, the alarm's status is set to 0 and saved through Alarm_Operations, and
 * MapsActivity is reopened.
 */
package com.selteno.alarme;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyService extends Service{

    /**
     * Set on the first start, so later start commands skip setup and the first alarm stays the
     * tracked one.
     */
    private boolean mRunning;
    private static final int NOTIF_ID = 1;

    float alarmRadius;
    /**
     * distance and rem_dis are in metres; km is rem_dis in kilometres, rounded to two decimals.
     */
    double distance;
    double km;
    double rem_dis;

    String text;
    public Alarm selectedLocationData;
    public Alarm_Operations op;
    LocationManager  locationManager;
    LocationListener locationListener;


    @Override
    public void onDestroy() {

        stopLocationRequest();
        super.onDestroy();
    }

    /**
     * Binding throws, so clients must start this service rather than bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRunning = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mRunning){
            mRunning = true;

            op = new Alarm_Operations(this);
            // The alarm comes from the start intent's "data" extra, so callers must put it there.
            selectedLocationData = (Alarm)intent.getExtras().get("data");
            locationManager  = (LocationManager) getSystemService(LOCATION_SERVICE);

            // The foreground notification reads its title from the alarm.
            if (selectedLocationData != null) {
                startForeground();
            }

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("GPS: ", location.getLatitude() + ", " + location.getLongitude());

                    alarmRadius=selectedLocationData.getRadius();
                    distance = distanceBetween(location.getLatitude(), location.getLongitude(), selectedLocationData.getLatitude(), selectedLocationData.getLongitude());
                    rem_dis = distance - selectedLocationData.getRadius();

                    km=rem_dis/1000;
                    // Worked example: at 3456.7 m with a 1000 m radius, rem_dis is 2456.7 and km
                    // is 2.4567, which rounds to 245.67 / 100 = 2.46.
                    km = Math.round(km * 100.0) / 100.0;
                    text="Alarm in "+ km +"km";
                    // Null when the service was restarted in a new process that has not opened the form.
                    if (MapsActivity.distance_sheet != null) {
                        MapsActivity.distance_sheet.setText(text);
                    }
                    Notification notification = addNotificationIcon(text);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIF_ID, notification);

                    // This compares the raw distance with the radius, not rem_dis; an equal
                    // distance also fires.
                    if (distance <= alarmRadius) {
                        // This only stops updates and removes the notification. The status is
                        // saved later, in stopLocationRequest, once ScreenActivity stops the
                        // service.
                        stopLocation();
                        LocalBroadcastManager.getInstance(MyService.this).sendBroadcast(new Intent("Kill"));

                        Intent intent = new Intent(MyService.this, ScreenActivity.class);
                        // A new-task flag is needed because the activity is started from a Service
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("KEY",selectedLocationData);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d("Provider", "Enabled");
                }

                @Override
                public void onProviderDisabled(String provider) {

                    Log.d("Provider", "Disabled");
                }

                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

            } ;

            //checking android permissions

            if (    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                // Both providers feed the same listener every second with no minimum movement, so
                // whichever fix arrives first is checked. Without both permissions nothing is
                // requested and the notification keeps saying "Calculating".
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

            }



        }
        // A restart after the process is killed gets the start intent again, with its alarm.
        return START_REDELIVER_INTENT;

    }

    private void startForeground() {
        // Later notify calls reuse NOTIF_ID, so they replace this placeholder text.
        startForeground(NOTIF_ID, addNotificationIcon("Calculating"));
    }



    /**
     * Builds the alarm notification on channel "my_channel_01"; tapping it opens MapsActivity with
     * the alarm under "KEY".
     */
    public Notification addNotificationIcon(String notificationText) {

        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title= selectedLocationData.getTitle();

        int importance=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            importance = NotificationManager.IMPORTANCE_HIGH;

        Intent myIntent  = new Intent(this, MapsActivity.class);
        Bundle bundle    = new Bundle();

        bundle.putSerializable ("KEY", selectedLocationData);
        myIntent.putExtras(bundle);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse one PendingIntent and
        // refresh its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", title,importance);

            // Configure the notification channel.
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            mManager.createNotificationChannel(notificationChannel);
        }

        // Only-alert-once keeps the per-second updates silent after the first one; ongoing stops
        // the user from swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"my_channel_01")
                .setContentTitle(title)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.BLUE)
                .setContentIntent(pendingIntent);

        return(builder.build());
    }

    /**
     * Called from onDestroy; it removes the listener, then persists status 0 through
     * Alarm_Operations' open, update and close sequence.
     */
    public void stopLocationRequest(){

        locationManager.removeUpdates(locationListener);

        selectedLocationData.setStatus(0);
        op.open();
        op.updateAlarm(selectedLocationData);
        op.close();


        NotificationManager mNotifyManager = (NotificationManager)     getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(NOTIF_ID);
        Intent launchNotifiactionIntent = new Intent(getApplicationContext(),MapsActivity.class);
        launchNotifiactionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchNotifiactionIntent);

    }

    public void stopLocation(){
        locationManager.removeUpdates(locationListener);
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(NOTIF_ID);
    }



    /**
     * Returns the distance in metres.
     */
    double distanceBetween(double lat1, double lng1, double lat2, double lng2) {

        // Location.distanceBetween writes the result into element 0 of the array.
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lng1,lat2, lng2, distance);
        return distance[0];
    }

}
