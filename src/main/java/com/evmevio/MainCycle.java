/*
 * Runs once per second on a Timer thread to poll the last GPS fix, update the activity's status
 * text and, while recording, append IGC B records to the stream the activity opened. A recording
 * passes through two phases driven by shared public fields: MainActivity sets isrunning, then run
 * counts five consecutive ticks with at least 3 m of movement before clearing waitingforspeed and
 * calling setStarted. After that, every tick writes one record. Speed is the distance between this
 * tick's and the previous tick's fix, so it assumes the one-second schedule, and positions come
 * only from getLastKnownLocation.
 */
package com.evmevio;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimerTask;

public class MainCycle extends TimerTask implements LocationListener {

    private Context context;
    private LocationManager gps;
    private Location location;

    private MainActivity mainActivity;
    private double longitude;
    private double latitude;
    private double altitude;
    private double longitude_old;
    private double latitude_old;
    /**
     * Raw degree values kept apart from latitude and longitude, which run overwrites with encoded
     * record values; they become the previous position on the next tick and feed the timezone
     * estimate in setStarted.
     */
    public double longitude_copy;
    public double latitude_copy;
    /**
     * Captured at the start of each tick and read by setStarted for the file name and header.
     */
    public Calendar datetime;
    public FileOutputStream out;
    public boolean isrunning = false;
    /**
     * Stays true from arming until five moving ticks; MainActivity sets it back to true on stop or
     * on a file-creation failure.
     */
    public boolean waitingforspeed = true;
    private String b_line;
    /**
     * Counts consecutive ticks with at least 3 m of movement; any other tick resets it to 0.
     */
    private int speedcounter = 0;
    /**
     * Whole hours east of GMT, estimated in setStarted from longitude; run subtracts it from the
     * local hour for the record times.
     */
    public int timezone = 0;

    public MainCycle (Context context, LocationManager gps, MainActivity mainAct) {
        this.gps = gps;
        this.context = context;
        this.mainActivity = mainAct;
    }

    /**
     * Returns the central angle p between the points times 6371 km, in metres: one degree of
     * longitude along the equator gives p ≈ 0.01745 and about 111 195 m. For identical points,
     * rounding can push the acos argument just past 1 and give NaN, which fails every >=
     * comparison in run.
     */
    public double dist(double a_lat, double a_lon, double b_lat, double b_lon) {
        // Spherical law of cosines, result in meters
        double RadiusEarthKM = 6371.0f; // Radius of earth in Kilometers
        double pigreco = 3.1415927;
        double a_lat_rad = (pigreco * a_lat) / 180.0f;
        double b_lat_rad = (pigreco * b_lat) / 180.0f;
        double a_lon_rad = (pigreco * a_lon) / 180.0f;
        double b_lon_rad = (pigreco * b_lon) / 180.0f;
        double fi = Math.abs(a_lon_rad - b_lon_rad);
        double p = Math.acos( Math.sin(b_lat_rad) * Math.sin(a_lat_rad) + Math.cos(b_lat_rad) * Math.cos(a_lat_rad) * Math.cos( fi ));
        double distance_km = p * RadiusEarthKM;
        return distance_km * 1000;
    }

    @Override
    public void run() {

        // Until the first fix, each tick with the provider enabled reposts the waiting text.
        if (mainActivity.gps_ok == false && mainActivity.gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mainActivity.setWaiting();
        } // end if

        // Time and position update every 1 sec.
            try {
                // This is the provider's cached fix; if it has not changed since the last tick,
                // the distance falls below 3 m and the speed counter resets.
                location = gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                location = null;
            }
            datetime = Calendar.getInstance();
            if (location != null) {

                // Location available....
                longitude_old = longitude_copy;
                latitude_old = latitude_copy;
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                longitude_copy = longitude;
                latitude_copy = latitude;
                altitude = location.getAltitude();
                if (mainActivity.gps_ok == false) {
                    mainActivity.setGps_ok();
                } // end if
                // Metres per one-second tick times 3.6 gives km/h: 3 m between ticks is 10.8,
                // shown as 10 after the int cast.
                mainActivity.setLatLonText("LAT: " + String.format("%.5f",latitude) + "\nLON: " + String.format("%.5f",longitude) + "\nALT: " + (int)altitude + " m\nSPD: " + (int)(dist(latitude, longitude, latitude_old, longitude_old) * 3.6) + " km/h");
            } // end if - else - location

            if (isrunning == true) {
                // Requires five consecutive ticks of 3 m or more, about 10.8 km/h at one tick per
                // second; a null location, a slower tick or an already started recording resets
                // the counter.
                if (location != null && waitingforspeed == true && dist(latitude, longitude, latitude_old, longitude_old) >= 3) {
                    speedcounter++;
                    if (speedcounter >= 5) // Solo al quinto valore accetto che ci troviamo in lancio
                    {
                        waitingforspeed = false;
                        mainActivity.setStarted();
                    } // end if
                } else {
                    speedcounter = 0;
                } // end if - else
                if (waitingforspeed == false) {
                    try {
                        // Local hour minus the longitude zone, wrapped into 0..23: 0 h local with
                        // timezone 1 gives -1, then 23.
                        int hour = datetime.get(Calendar.HOUR_OF_DAY) - timezone; // GMT!
                        if (hour < 0) {hour += 24;}
                        if (hour >= 24) {hour -= 24;}
                        int min = datetime.get(Calendar.MINUTE);
                        int sec = datetime.get(Calendar.SECOND);
                        int n_deg, e_deg;
                        String hh = String.format("%02d", hour);
                        String mm = String.format("%02d", min);
                        String ss = String.format("%02d", sec);
                        String ns = "N";
                        String ew = "E";
                        if (latitude < 0.0f) {ns = "S";}
                        if (longitude < 0.0f) {ew = "W";}
                        latitude = Math.abs(latitude);
                        longitude = Math.abs(longitude);
                        // Encodes degrees and decimal minutes as DDMMmmm: 45.5° gives 4500000 +
                        // 30000 = 4530000, i.e. 45°30.000'; longitude uses the same scheme padded
                        // to eight digits, so 9.25° becomes 00915000.
                        n_deg = (int)latitude * 100000;
                        n_deg += (int)((latitude - (int)latitude) * 60000);
                        e_deg = (int)longitude * 100000;
                        e_deg += (int)((longitude - (int)longitude) * 60000);
                        latitude = n_deg;
                        longitude = e_deg;
                        String latitude_string = String.format("%07d", (int)latitude);
                        String longitude_string = String.format("%08d", (int)longitude);
                        String altitude_string = String.format("%05d", (int)altitude);
                        // "A" marks a valid 3D fix. The altitude is written in both altitude fields.
                        b_line =  "B" + hh + mm + ss + latitude_string + ns + longitude_string + ew + "A" + altitude_string + altitude_string + "\n";
                        // Exceptions are printed and the tick ends; the next tick tries again with
                        // a fresh fix.
                        out.write(b_line.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } // end try catch
                } // end if
            } // end if
    } // end run

    @Override
    public void onLocationChanged(Location location) {
        // Doing notheing here
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
} // end class
