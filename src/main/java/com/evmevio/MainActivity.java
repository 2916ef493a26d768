/*
 * Drives the flight-logging screen. It starts the location service, schedules a MainCycle task
 * every second and registers it for GPS updates, then turns the main button into a three-state
 * control: waiting for a fix, ready, and recording. MainCycle calls back into setWaiting,
 * setGps_ok and setLatLonText to update the UI, and into setStarted once it detects motion;
 * setStarted opens the .igc file and hands the stream to MainCycle.out. The two classes share
 * isrunning, waitingforspeed, gps_ok and the output stream: the button sets isrunning and closes
 * the stream, while MainCycle clears waitingforspeed and writes records.
 */
package com.evmevio;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {

    public TextView textview1;
    public LocationManager gps;
    public LocationService locationservice;
    /**
     * Set only on the UI thread, by setGps_ok or setStarted, and read by the timer thread in
     * MainCycle.run and by the button handler; until it is true a button press only shows PLEASE
     * WAIT....
     */
    public boolean gps_ok = false;
    private Timer timer;
    private MainCycle maincycle;
    /**
     * Created by setStarted, shared with MainCycle through maincycle.out, and closed here on stop
     * or in onDestroy.
     */
    private FileOutputStream out;
    private Button button;
    /**
     * Assigned when recording is armed from the button, so setStarted only ever creates the file
     * after at least one start press.
     */
    private File myDir;
    private String filename;
    private PowerManager powerManager;
    /**
     * Partial lock acquired when recording is armed and released on stop, on a file-creation
     * failure, or in onDestroy; it keeps the CPU awake so the one-second timer keeps running with
     * the screen off.
     */
    private PowerManager.WakeLock wakeLock;
    public static final int PERMISSION_GPS = 0;
    /**
     * Held in a field so the posted runnable in setLatLonText reads the text from the latest call.
     */
    public String latlontext;

    // Stima il fuso orario (in ore) dalla longitudine: 15° per ora, arrotondato alla fascia più vicina
    private int applyTimezoneToH (double longitudine) {
        // Adding or subtracting 7.5° before the truncating int cast lands on the nearest whole
        // zone: 20° gives 27.5 × 24 / 360 = 1.83 → 1, 5° gives 0.83 → 0, and -20° gives -1.83 → -1
        // because the cast truncates toward zero.
        int fuso_h = 0;
        if (longitudine >= 0.0f) {fuso_h += (int) ((longitudine + 7.5f) * 24.0f / 360.0f);} // Se la lon è >= 0, significa che stiamo ad est del fuso GMT. Ad es. con +20° di longitudine si ottengono 24 * 20 / 360 = +1.333 h di scarto.
        else {fuso_h += (int) ((longitudine - 7.5f) * 24.0f / 360.0f);} // Se la lon è negativa, significa che stiamo ad ovest del fuso GMT. Ad es. con -20° di longitudine si ottengono 24 * -20 / 360 = -1.333 h di scarto.
        return fuso_h;
    }

    /**
     * Called from MainCycle's timer thread; the text is stored first and the view update is posted
     * to the UI thread, since views may only be touched there.
     */
    public void setLatLonText (String stringa) {
        latlontext = stringa;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textview1.setText(latlontext);
            }
        });
    }

    /**
     * Because gps_ok flips only when the UI thread runs this runnable, the timer may post it again
     * on the next tick, which just reapplies the same text and colour.
     */
    public void setGps_ok () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gps_ok = true;
                button.setText("START RECORDING");
                button.setBackgroundColor(Color.GREEN);
            }
        });
    }

    /**
     * Called from MainCycle.run on the timer thread right after it clears waitingforspeed; the
     * button change is posted, but the file is opened synchronously here, so maincycle.out is set
     * before that same run writes its first B record.
     */
    public void setStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gps_ok = true;
                button.setText("STOP RECORDING");
                button.setBackgroundColor(Color.RED);
            }
        });

        // The following data are used in the HFDTE, flight date record: 05 January 2008 would be written: HFDTE050108
        try {
            // Header and filename fields come from the Calendar MainCycle captured on this tick,
            // in local time; MONTH is zero-based, hence the +1, and substring(2) keeps the last
            // two digits of a four-digit year.
            String dd = String.format("%02d", maincycle.datetime.get(Calendar.DAY_OF_MONTH));
            String mm = String.format("%02d", maincycle.datetime.get(Calendar.MONTH) + 1);
            String yy = String.valueOf(maincycle.datetime.get(Calendar.YEAR)).substring(2);
            String hh = String.format("%02d", maincycle.datetime.get(Calendar.HOUR_OF_DAY));
            String min = String.format("%02d", maincycle.datetime.get(Calendar.MINUTE));
            // Yields a name of the form dd-mm-yy_hh-min.igc, which new FileOutputStream opens
            // without append, replacing any file of that name.
            filename = dd + "-" + mm + "-" + yy + "_" + hh + "-" + min + ".igc";
            File file = new File (myDir, filename);
            out = new FileOutputStream(file);
            // The two header records are written before any B record; HFDTE carries the date as
            // ddmmyy.
            String hfdte = "HFFTY SkyRecords.example 1.6\nHFDTE" + dd + mm + yy + "\n";
            out.write(hfdte.getBytes());
            // From here MainCycle.run writes one B record to this stream each second; this
            // activity keeps ownership and closes it.
            maincycle.out = out;

            // Recupero il fuso orario ...
            maincycle.timezone = applyTimezoneToH(maincycle.longitude_copy);

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recording state is rolled back as if stop had been pressed: isrunning
            // false and waitingforspeed true stop MainCycle from writing, the wake lock is freed
            // and the button returns to START RECORDING.
            maincycle.isrunning = false;
            maincycle.waitingforspeed = true;
            if (wakeLock.isHeld()) {wakeLock.release();}
            setGps_ok();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), filename + " NOT CREATED", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posted by MainCycle on each tick while gps_ok is false and the GPS provider is enabled.
     */
    public void setWaiting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText("WAITING...");
                textview1.setText("GPS ENABLED,\nWAITING FOR SIGNAL...");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // permitAll lifts the main-thread disk and network checks, so the flush and close in the
        // button handler, which run on the UI thread, do not trip StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Accendo il servizio/applicazione
        Intent i = new Intent (getApplicationContext(), LocationService.class);
        // LocationService is started here and stopped in onDestroy, tying its lifetime to this
        // activity.
        getApplicationContext().startService(i);

        // Preparo la wakelock
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Inizializzo il TimerTask
        timer = new Timer();
        // The activity is passed both as Context and as MainActivity; MainCycle needs the latter
        // for gps_ok, gps and the UI callbacks.
        maincycle = new MainCycle (MainActivity.this, gps, MainActivity.this);
        // Runs MainCycle.run on the Timer's own thread, immediately and then every 1000 ms; the
        // speed estimate relies on this one-second spacing.
        timer.schedule(maincycle, 0, 1000);

        // Verifico che il GPS sia abilitato. In caso negativo, viene suggerito di abilitarlo.
        boolean enabled = gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

        // Enabe new Android's permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //Android ver Marshmallow 6.0
            // The request is asynchronous, so on a first launch the location calls that follow can
            // still lack permission; the SecurityException below is then ignored and MainCycle
            // catches its own.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        }

        // The registration asks the provider for fixes with a 1000 ms / 10 m minimum, while
        // MainCycle's listener callbacks stay empty and the fixes are read back in MainCycle.run
        // via getLastKnownLocation.
        try {
            // Definisco la possibilità di chiamare la classe maincycle ogni 1 sec.
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, maincycle);
        } catch (SecurityException e) {
            //Do nothing
        }

        // Kept in a field because setGps_ok, setStarted and setWaiting restyle it from posted
        // runnables.
        button = findViewById(R.id.button);
        button.setTextColor(Color.BLACK);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        Button button5 = findViewById(R.id.button5);
        textview1 = findViewById(R.id.textView);

        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://skyrecords.example/app_login2.php"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a webbrowser",  Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, FlightsUpload.class);
                startActivity(i);
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, Credentials.class);
                startActivity(i);
            }
        });

        // With GPS off this handler only opens the location settings; with GPS on but no fix yet
        // it only shows PLEASE WAIT...; otherwise it arms recording if idle, or stops it if armed
        // or recording.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean enabled = gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!enabled) {
                    // GPS NOT AVAILABLE
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    Toast.makeText(getApplicationContext(), "PLEASE ENABLE GPS RECEIVER!", Toast.LENGTH_LONG).show();
                } else {
                    // GPS AVAILABLE
                    button.setText("PLEASE WAIT...");
                    if (gps_ok) {
                        if (maincycle.isrunning == false) {
                            // no rec, start rec
                            String root = android.os.Environment.getExternalStorageDirectory().toString();
                            // The directory goes under the external storage root, and mkdirs
                            // leaves an existing one untouched; the file itself is created later
                            // by setStarted once movement is detected.
                            myDir = new File(root + "/evmevio");
                            myDir.mkdirs();
                            button.setText("STARTED,\nWAITING FOR SPEED");
                            button.setBackgroundColor(Color.YELLOW);
                            // Arming sets isrunning only; MainCycle then needs five consecutive
                            // one-second ticks of 3 m or more before it calls setStarted.
                            maincycle.isrunning = true;
                            wakeLock.acquire();
                        } else {
                            // rec, stop rec
                            button.setText("START RECORDING");
                            button.setBackgroundColor(Color.GREEN);
                            maincycle.isrunning = false;

                            if (maincycle.waitingforspeed == false) // waiting = false significa che la registrazione era stata avviata, varifico dunque se il file di log è stato generato
                            {
                                // Reached only after setStarted has run and opened out, so the
                                // stream is flushed and closed; when still waiting for speed, only
                                // the wake lock needs releasing.
                                try {
                                    wakeLock.release();
                                    out.flush();
                                    out.close();
                                    Toast.makeText(getApplicationContext(), filename + " created \nin folder /evmevio", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }

                            maincycle.waitingforspeed = true; // Mi assicuro che il waiting sia settato su true se manca il GPS o no era stato avviato, così si resetta lo stato...

                        } // end if - else - recording was started
                    } // end if - else - isrecording
                } // end if - else - gpsenabled
            } // end onclick
        }); // end rec

    } // end oncreate

    @Override
    protected void onDestroy() {
        // Undoes onCreate: stops the service, ends the one-second task and the GPS registration,
        // and releases the lock and the stream if a recording is still open.
        super.onDestroy();
        Intent i = new Intent(getApplicationContext(), LocationService.class);
        getApplicationContext().stopService(i);
        timer.cancel();
        gps.removeUpdates(maincycle);
        if (wakeLock.isHeld()) {wakeLock.release();}
        try {
            if (out != null) {out.close();}
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // end ondestroy

} // end mainactivity
