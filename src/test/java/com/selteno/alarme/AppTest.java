/*
 * Robolectric tests that drive the whole flow: submitting the form, the service's notification and
 * distance text, arrival opening the alarm screen, its sound and vibration preferences, closing
 * it, reopening the form from the notification, and the image slider. The helpers build on each
 * other. track() grants location, submits the form for (0, 0) within 500 m and starts the service
 * it requested. fix() feeds one location and drains the main looper. arrive() runs track() and
 * then sends a fix inside the radius. Media info is registered before each test so the shadow
 * media player can prepare the sound URIs.
 */
package com.selteno.alarme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.SliderViewAdapter;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode decodes real bitmaps, which slidesShowTheirImages compares pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    /**
     * Field ids listed in the same order as the values track() types. LOCATION is the exact array
     * the form must request.
     */
    private static final int[] FORM = {R.id.title, R.id.description, R.id.latitude, R.id.longitude, R.id.radius};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared system vibrator, whose shadow is checked after the alarm screen starts or closes.
     */
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    private MapsActivity maps;
    private ServiceController<MyService> service;

    /**
     * ShadowMediaPlayer rejects data sources it has no media info for. This covers the default
     * alarm sound and the default ringtone that a test later writes to preferences.
     */
    @Before
    public void registerSounds() {
        for (Uri sound : new Uri[]{Settings.System.DEFAULT_ALARM_ALERT_URI, Settings.System.DEFAULT_RINGTONE_URI}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
        }
    }

    /**
     * Clicks the first view whose text contains the given string, ignoring case. If nothing
     * matches, get(0) throws and the test fails.
     */
    private static void press(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /** Opens the app with location granted, fills the form for (0, 0) within 500 m, presses Start and starts the service it asks for. */
    private MyService track() {
        // Granted before setup, so onCreate finds both permissions already held.
        shadowOf(app).grantPermissions(LOCATION);
        maps = Robolectric.setupActivity(MapsActivity.class);
        String[] form = {"Home", "Front door", "0", "0", "500"};
        for (int i = 0; i < FORM.length; i++) {
            ((EditText) maps.findViewById(FORM[i])).setText(form[i]);
        }
        press(maps, "Start");
        // Takes the intent that Start queued with startService, then runs create and
        // onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Only longitude is set, so latitude stays 0 and the fix lies on the equator east of the alarm
     * at (0, 0). The fix is stamped with the current elapsed realtime, and idling the main looper
     * delivers it to listeners before the helper returns.
     */
    private void fix(String provider, double longitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests expect the tracking notification under id 1. This returns null once it is gone.
     */
    private Notification tracking() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Tracks an alarm, sends a fix inside its radius and returns the intent that opens the alarm screen. */
    private Intent arrive() {
        track();
        // 0.001 degrees of longitude at the equator is about 111 m, well inside the 500 m radius.
        fix(LocationManager.GPS_PROVIDER, 0.001);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads the status column straight from alarms.db through a separate connection, bypassing
     * Alarm_Operations. The assertion fails if the row does not exist.
     */
    private int storedStatus(long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("alarms.db").getPath(), null, 0);
        try (Cursor row = db.rawQuery("SELECT status FROM alarms WHERE id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(row.moveToFirst());
            return row.getInt(0);
        }
    }

    @Test
    public void startShowsFormAndAsksForLocation() {
        maps = Robolectric.setupActivity(MapsActivity.class);
        for (int id : FORM) {
            assertTrue(maps.findViewById(id) instanceof EditText);
        }
        assertSame(maps.findViewById(R.id.distance_sheet), MapsActivity.distance_sheet);
        assertTrue(((ViewPager) maps.findViewById(R.id.slider)).getAdapter() instanceof SliderAdapterExample);
        // No permission is granted in this test, so onCreate must request both, FINE before
        // COARSE.
        assertArrayEquals(LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startStoresTheAlarmAndTracksIt() {
        MyService tracker = track();
        assertEquals("Home", tracker.selectedLocationData.getTitle());
        // The service holds the alarm with the inserted row's id, and that row holds status 1.
        assertEquals(1, storedStatus(tracker.selectedLocationData.getId()));
        Notification notification = shadowOf(tracker).getLastForegroundNotification();
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE));
        // Before any fix arrives, the foreground notification reads "Calculating".
        assertEquals("Calculating", notification.extras.getString(Notification.EXTRA_TEXT));
        // START_REDELIVER_INTENT means the system redelivers the last intent if it kills the
        // service.
        assertEquals(Service.START_REDELIVER_INTENT, tracker.onStartCommand(new Intent(), 0, 2));

        // After one field is cleared, Start must flag that field and start no second service.
        EditText radius = maps.findViewById(R.id.radius);
        radius.setText("");
        press(maps, "Start");
        assertNotNull(radius.getError());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachFixShowsTheDistanceLeft() {
        track();
        fix(LocationManager.GPS_PROVIDER, 0.1);
        // 0.1 degrees of longitude at the equator is about 11.13 km, and minus the 500 m radius
        // that gives 10.63km. Likewise, 0.05 degrees is about 5.57 km, which gives 5.07km.
        assertEquals("Alarm in 10.63km", MapsActivity.distance_sheet.getText().toString());
        // A network-provider fix updates the text too, so both providers must be listened to.
        fix(LocationManager.NETWORK_PROVIDER, 0.05);
        assertEquals("Alarm in 5.07km", MapsActivity.distance_sheet.getText().toString());
        assertEquals("Alarm in 5.07km", tracking().extras.getString(Notification.EXTRA_TEXT));
        // With the static sheet nulled, a fix one second later must still update the notification
        // text.
        MapsActivity.distance_sheet = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(LocationManager.GPS_PROVIDER, 0.1);
        assertEquals("Alarm in 10.63km", tracking().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void arrivalOpensTheAlarmScreen() {
        Intent screen = arrive();
        // Arrival must remove every location listener and the tracking notification, and the form
        // must finish, which MapsActivity does only in its Kill receiver.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertNull(tracking());
        assertTrue(maps.isFinishing());
        assertEquals(ScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Home", ((Alarm) screen.getSerializableExtra("KEY")).getTitle());
    }

    @Test
    public void alarmScreenRingsAndVibratesAsThePreferencesSay() {
        Intent screen = arrive();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Each row is one {sound, vibrate} pair. The ringtone key is removed first, which undoes
        // the ringtone the previous round set.
        for (boolean[] soundAndVibrate : new boolean[][]{{true, true}, {true, false}, {false, true}}) {
            preferences.edit().remove("notifications_new_message_ringtone").putBoolean("notifications_new_message", soundAndVibrate[0])
                    .putBoolean("notifications_new_message_vibrate", soundAndVibrate[1]).commit();
            ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, screen).setup();
            ScreenActivity alarm = controller.get();
            assertEquals("Home", ((TextView) alarm.findViewById(R.id.title)).getText().toString());
            assertEquals("Front door", ((TextView) alarm.findViewById(R.id.description)).getText().toString());
            assertFalse(alarm.getSupportActionBar().isShowing());
            // Sound counts only when the player is both playing and looping.
            assertEquals(soundAndVibrate[0], alarm.mediaPlayer.isPlaying() && alarm.mediaPlayer.isLooping());
            assertEquals(soundAndVibrate[1], shadowOf(vibrator).isVibrating());
            if (soundAndVibrate[1]) {
                // The pattern alternates off and on: 0 ms wait, 300 on, 300 off, 300 on, 300 off,
                // 600 on. Repeat index 0 loops it from the start.
                assertArrayEquals(new long[]{0, 300, 300, 300, 300, 600}, shadowOf(vibrator).getPattern());
                assertEquals(0, shadowOf(vibrator).getRepeat());
            }
            // Back is ignored, so the screen stays open.
            alarm.onBackPressed();
            assertFalse(alarm.isFinishing());

            // Changing the ringtone preference while the screen is open must swap in a new
            // MediaPlayer.
            MediaPlayer before = alarm.mediaPlayer;
            preferences.edit().putString("notifications_new_message_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString()).commit();
            assertNotSame(before, alarm.mediaPlayer);
            // Destroyed each round so the next round builds a fresh screen.
            controller.destroy();
        }
    }

    @Test
    public void closeSilencesAndStopsTracking() {
        ScreenActivity alarm = Robolectric.buildActivity(ScreenActivity.class, arrive()).setup().get();
        MediaPlayer player = alarm.mediaPlayer;
        // Close must stop the player, stop vibrating, finish the screen and stop MyService.
        press(alarm, "Close");
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(alarm.isFinishing());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The stored status reads 0 and MapsActivity starts only after the service is destroyed.
        service.destroy();
        assertEquals(0, storedStatus(service.get().selectedLocationData.getId()));
        assertEquals(MapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationReopensTheFormWithTheAlarm() throws Exception {
        // The notification's content intent must open MapsActivity with the alarm, and the form
        // then shows the radius as "500.0".
        shadowOf(track()).getLastForegroundNotification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        MapsActivity reopened = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
        assertEquals("Home", ((EditText) reopened.findViewById(R.id.title)).getText().toString());
        assertEquals("500.0", ((EditText) reopened.findViewById(R.id.radius)).getText().toString());
    }

    @Test
    public void slidesShowTheirImages() throws Exception {
        maps = Robolectric.setupActivity(MapsActivity.class);
        ViewPager pager = maps.findViewById(R.id.slider);
        assertEquals(4, pager.getAdapter().getCount());
        // Five positions for four pages. Position 4 expects slide1 again, so the adapter must wrap
        // positions.
        int[] slides = {R.drawable.slide1, R.drawable.slide2, R.drawable.slide3, R.drawable.slide4, R.drawable.slide1};
        // Each page is laid out at 64 by 64 pixels, which gives its image view a size before the
        // image loads.
        int size = View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY);
        for (int position = 0; position < slides.length; position++) {
            View page = ((SliderViewAdapter.ViewHolder) pager.getAdapter().instantiateItem(pager, position)).itemView;
            page.measure(size, size);
            page.layout(0, 0, 64, 64);
            ImageView image = page.findViewById(R.id.iv_auto_image_slider);
            // Polls up to 200 times at 10 ms each, about two seconds, sleeping in real time and
            // idling the looper until the image view gets a drawable.
            for (int wait = 0; wait < 200 && image.getDrawable() == null; wait++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // Only the top-left pixel of the decoded resource is compared with the bitmap shown.
            int expected = BitmapFactory.decodeResource(maps.getResources(), slides[position]).getPixel(0, 0);
            assertEquals(expected, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        }
    }
}
