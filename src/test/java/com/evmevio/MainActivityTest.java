/*
 * Drives the app end to end under Robolectric. A FlightsServer process, started once per class on
 * a free port, receives FlightsUpload's posts through the upload.url property. Most tests launch
 * MainActivity, cancel its Timer and advance it by hand: tick injects one GPS fix, runs one
 * MainCycle step and drains the main looper, so steps happen in a fixed order. Checks cover button
 * text and colour, toasts, started intents and services, the .igc files on a temporary sdcard and
 * the files the server stored; setUp and tearDown reset the shared upload.url property and default
 * time zone.
 */
package com.evmevio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs through MainActivity and MainCycle as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder per test serves as external storage, so every test starts with no evmevio
     * folder and no flights.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
    private static Process server;
    private static String serverUrl;
    private static File serverDir;
    private ShadowApplication app;
    private LocationManager gps;
    private MainActivity activity;
    private MainCycle cycle;
    private File myDir;

    @BeforeClass
    public static void startServer() throws Exception {
        serverDir = Files.createTempDirectory("flights").toFile();
        // Runs the server from its source file with port 0, so the server picks a free port; its
        // folder and the one accepted account follow as arguments.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FlightsServer.java", "0",
                serverDir.getPath(), "pilot1:secret").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which carries the URL with the chosen
        // port; the part from "http" on is kept.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverUrl = line.substring(line.indexOf("http"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        gps = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        myDir = new File(sdcard.getRoot(), "evmevio");
        // Set again for each test, since the upload test points the property at a closed port at
        // its end.
        System.setProperty("upload.url", serverUrl);
    }

    @After
    public void tearDown() {
        // null restores the JVM's default zone, so a zone set by one test does not shift the clock
        // of the next.
        TimeZone.setDefault(null);
    }

    /**
     * Reads a private field of the current activity by reflection, so the tests can reach the
     * Timer and the MainCycle that MainActivity keeps.
     */
    private Object field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    // The tests tick MainCycle themselves.
    private void start() throws Exception {
        launch();
        app.getNextStartedActivity(); // the permission request, the last intent of onCreate
        ((Timer) field("timer")).cancel();
        // The Timer was cancelled just above, so this MainCycle runs only when tick calls it.
        cycle = (MainCycle) field("maincycle");
        idle();
    }

    private void tick(double latitude, double longitude) {
        // Altitude stays 1000 m in every fix; it appears as ALT: 1000 m on screen and as 01000
        // twice in each B record.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(1000);
        shadowOf(gps).simulateLocation(fix);
        cycle.run();
        idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color() {
        return ((ColorDrawable) activity.findViewById(R.id.button).getBackground()).getColor();
    }

    // Arms, takes off at latitude and longitude, stops. Returns the file's name, then its lines.
    private String[] fly(double latitude, double longitude) throws Exception {
        // A first fix 0.0005 degree south gives a position before arming; the five ticks after it
        // step 0.0001 degree north, each about 11.1 m, ending at the given point. For 45.5 they
        // run 45.4996 to 45.5.
        tick(latitude - 0.0005, longitude);
        tap(R.id.button);
        for (int i = 4; i >= 0; i--) {
            tick(latitude - i * 0.0001, longitude);
        }
        tap(R.id.button);
        File[] files = myDir.listFiles();
        assertEquals(1, files.length);
        return (files[0].getName() + "\n" + new String(Files.readAllBytes(files[0].toPath()))).split("\n");
    }

    private <T extends Activity> T open(int id, Class<T> screen) {
        tap(id);
        Intent intent = app.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Credentials saveCredentials(String username, String password) {
        Credentials screen = open(R.id.button5, Credentials.class);
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.save).performClick();
        // The screen is returned so callers can check isFinishing, which is true only after a save
        // with both fields filled.
        return screen;
    }

    private static int utcHour() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void startWaitsForAFixAndRunsTheService() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // Real time: this test does not cancel the Timer, so it must fire once before idle runs
        // what it posted.
        Thread.sleep(200); // the Timer's first tick
        idle();
        assertEquals("WAITING...", text(R.id.button));
        assertEquals("GPS ENABLED,\nWAITING FOR SIGNAL...", text(R.id.textView));
        assertEquals(LocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app.getNextStartedActivity().getAction());
        assertNull(app.getNextStartedActivity()); // GPS is on: no location settings

        tap(R.id.button);
        assertEquals("PLEASE WAIT...", text(R.id.button));

        controller.destroy();
        assertEquals(LocationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsOffOpensTheLocationSettings() throws Exception {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        // With GPS off, the first intent after the permission request opens the location settings,
        // and each tap on the button opens them again with a toast.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.getNextStartedActivity().getAction());
        tap(R.id.button);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.getNextStartedActivity().getAction());
        assertEquals("PLEASE ENABLE GPS RECEIVER!", toast());
    }

    @Test
    public void showsTheFixAndOffersRecording() throws Exception {
        start();
        tick(45.5, 9.25);
        tick(45.5001, 9.25); // 11.1 m in one second
        // 0.0001 degree of latitude is about 11.1 m, and 11.1 m/s times 3.6 is 40 km/h; latitude
        // is shown with five decimals.
        assertEquals("LAT: 45.50010\nLON: 9.25000\nALT: 1000 m\nSPD: 40 km/h", text(R.id.textView));
        assertEquals("START RECORDING", text(R.id.button));
        assertEquals(Color.GREEN, color());
    }

    @Test
    public void recordsAFlightAsIgcFile() throws Exception {
        // 9.25 / 15 degrees per hour is about 0.6, which rounds to +1 h, the same offset as this
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+1")); // the zone of longitude 9.25
        start();
        String[] igc = fly(45.5, 9.25);
        // The file name starts with three two-digit date fields; HFDTE must repeat them in the
        // same order.
        Matcher name = Pattern.compile("(\\d\\d)-(\\d\\d)-(\\d\\d)_\\d\\d-\\d\\d\\.igc").matcher(igc[0]);
        assertTrue(igc[0], name.matches());
        assertEquals("HFFTY SkyRecords.example 1.6", igc[1]);
        assertEquals("HFDTE" + name.group(1) + name.group(2) + name.group(3), igc[2]);
        // 45.5 degrees is written 4530000N, 45 degrees and 30.000 minutes, and 9.25 is 00915000E;
        // the hour must be the current UTC hour.
        assertTrue(igc[3], igc[3].matches("B" + String.format("%02d", utcHour()) + "\\d{4}4530000N00915000EA0100001000"));
        // The name and two header lines leave room for just one B record from this flight.
        assertEquals(4, igc.length);
        assertEquals(igc[0] + " created \nin folder /evmevio", toast());
        assertEquals("START RECORDING", text(R.id.button));
    }

    @Test
    public void bRecordsSouthWestWrapTheHourPastMidnight() throws Exception {
        // At 23 local time, longitude -70.25 (rounded to -5 h) gives 04 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (23 - utcHour())));
        start();
        String[] igc = fly(-33.5, -70.25);
        // -33.5 and -70.25 give 3330000S and 07015000W: the signs become S and W, not minus signs.
        assertTrue(igc[3], igc[3].matches("B04\\d{4}3330000S07015000WA0100001000"));
    }

    @Test
    public void takeoffNeedsFiveMovingTicksInARow() throws Exception {
        start();
        tick(45.5, 9.25);
        tap(R.id.button);
        assertEquals("STARTED,\nWAITING FOR SPEED", text(R.id.button));
        assertEquals(Color.YELLOW, color());
        for (int i = 1; i <= 9; i++) {
            // (i < 5 ? i : i - 1) gives 1, 2, 3, 4, 4, 5, 6, 7, 8, so the fifth tick repeats the
            // fourth position and breaks the run; the four moving ticks after it are still not
            // enough.
            tick(45.5 + (i < 5 ? i : i - 1) * 0.0001, 9.25); // 4 moving ticks, a still one, 4 moving
        }
        tap(R.id.button); // stops before takeoff
        assertEquals("START RECORDING", text(R.id.button));
        // No file is written, yet the folder must exist already, since listFiles returns null when
        // there is no such directory.
        assertEquals(0, myDir.listFiles().length);
        assertNull(toast());

        // A plain file now takes the folder's name, so the app can no longer write into it.
        assertTrue(myDir.delete() && myDir.createNewFile()); // no folder
        tap(R.id.button);
        for (int i = 1; i <= 5; i++) {
            tick(45.5 + i * 0.0001, 9.25);
        }
        assertEquals("START RECORDING", text(R.id.button));
        // Five moving ticks in a row reach takeoff; the write then fails and the toast reports the
        // file as not created.
        assertTrue(toast(), toast().endsWith(".igc NOT CREATED"));
    }

    @Test
    public void webLoginOpensTheSiteInABrowser() throws Exception {
        start();
        tap(R.id.button2);
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://skyrecords.example/app_login2.php", browser.getDataString());

        // With checking on, starting an activity that nothing resolves throws, and MainActivity
        // answers with the toast below.
        app.checkActivities(true); // no browser on this phone
        tap(R.id.button2);
        assertEquals("No application can handle this request. Please install a webbrowser", toast());
    }

    @Test
    public void credentialsAreKeptAndEmptyFieldsRefused() throws Exception {
        start();
        assertTrue(saveCredentials("pilot1", "secret").isFinishing());
        assertEquals("CREDENTIALS SAVED", toast());
        // An empty password is refused, so the screen stays open and the first pair is kept, as
        // the reopened screen shows.
        assertFalse(saveCredentials("pilot2", "").isFinishing());
        assertEquals("PLEASE ENTER USERNAME AND PASSWORD", toast());

        Credentials reopened = open(R.id.button5, Credentials.class);
        assertEquals("pilot1", ((EditText) reopened.findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((EditText) reopened.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void uploadsARecordedFlightWithTheCredentials() throws Exception {
        start();
        String name = fly(45.5, 9.25)[0];
        ListView flights = (ListView) open(R.id.button3, FlightsUpload.class).findViewById(R.id.flights);
        assertEquals(1, flights.getCount());
        flights.performItemClick(null, 0, 0);
        assertEquals("PLEASE ENTER YOUR CREDENTIALS FIRST (CREDENTIALS BUTTON)", toast());

        saveCredentials("pilot1", "wrong");
        flights.performItemClick(null, 0, 0);
        assertEquals("UPLOAD FAILED: WRONG USERNAME OR PASSWORD", toast());
        assertFalse(new File(serverDir, "pilot1").exists());

        saveCredentials("pilot1", "secret");
        flights.performItemClick(null, 0, 0);
        assertEquals(name + " STORED ON THE SERVER", toast());
        // The server stores the form's text under the user's folder; byte equality checks that
        // encoding and decoding keep the IGC text intact.
        assertArrayEquals(Files.readAllBytes(new File(myDir, name).toPath()), Files.readAllBytes(new File(serverDir, "pilot1/" + name).toPath()));

        // Binding port 0 and closing it yields a port with no listener, so the connection is
        // refused and the IOException branch runs.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("upload.url", "http://127.0.0.1:" + closed.getLocalPort() + "/app_upload.php");
        flights.performItemClick(null, 0, 0);
        assertEquals("UPLOAD FAILED: NO CONNECTION TO THE SERVER", toast());
    }
}
