/*
 * Shows the .igc files of the evmevio folder on external storage and uploads the one tapped.
 * onCreate fills the list from a sorted name array kept in a field, and a tap hands that name to
 * upload. upload reads the stored credentials, posts them with the file's text as a form, and
 * reports the result in a toast.
 */
package com.evmevio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Lists the flights in sdcard/evmevio. Choosing one sends it, with the credentials kept by
 * Credentials, to the upload page: the system property upload.url, else the site's own.
 */
public class FlightsUpload extends AppCompatActivity {

    private File myDir;
    private String[] flights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flights_upload);

        String root = android.os.Environment.getExternalStorageDirectory().toString();
        myDir = new File(root + "/evmevio");
        // list returns null when the folder is missing or is not a directory, hence the empty
        // array below.
        flights = myDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".igc");
            }
        });
        if (flights == null) {flights = new String[0];}
        // The click handler indexes this same array, so list position 0 is the first name in sort
        // order.
        Arrays.sort(flights);

        ListView list = findViewById(R.id.flights);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, flights));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                upload(flights[position]);
            }
        });
    }

    // Runs on the main thread, under the StrictMode policy that MainActivity sets.
    private void upload(String filename) {
        SharedPreferences preferences = getSharedPreferences(Credentials.PREFERENCES, MODE_PRIVATE);
        String user = preferences.getString(Credentials.USERNAME, "");
        String pass = preferences.getString(Credentials.PASSWORD, "");
        // Read at each tap, so credentials saved after this screen opened are used without
        // reopening it.
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(getApplicationContext(), "PLEASE ENTER YOUR CREDENTIALS FIRST (CREDENTIALS BUTTON)", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Scanner in = new Scanner(new File(myDir, filename), "UTF-8");
            // \A matches only at the start of input, so the one token is the whole file.
            String igc = in.useDelimiter("\\A").next();
            in.close();
            // Each value is URL-encoded so an & or = in the password or the flight text cannot
            // split a pair; a space, for one, becomes +.
            String body = "user=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8")
                    + "&file=" + URLEncoder.encode(filename, "UTF-8") + "&text=" + URLEncoder.encode(igc, "UTF-8");
            // The property is read at each upload, so changing it takes effect on the next tap.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("upload.url", "http://skyrecords.example/app_upload.php")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // A non-200 answer such as 403 does not throw; its body is read from the error stream
            // and shown after UPLOAD FAILED.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Toast.makeText(getApplicationContext(), filename + " STORED ON THE SERVER", Toast.LENGTH_LONG).show();
            } else {
                String answer = new Scanner(connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
                Toast.makeText(getApplicationContext(), "UPLOAD FAILED: " + answer, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            // A file that cannot be read also throws an IOException here and gets this same
            // message.
            Toast.makeText(getApplicationContext(), "UPLOAD FAILED: NO CONNECTION TO THE SERVER", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
