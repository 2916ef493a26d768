/*
 * Edits and stores the upload login: onCreate fills both fields from the private "credentials"
 * preferences, and the save button writes them back only when neither is empty, then closes the
 * screen. FlightsUpload reads the same file and keys, so these constants must stay in step with
 * it.
 */
package com.evmevio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Keeps the username and password of the flights web site, which FlightsUpload sends with each
 * flight.
 */
public class Credentials extends AppCompatActivity {

    public static final String PREFERENCES = "credentials";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);

        // Missing keys read as "", so the first opening shows empty fields.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        final EditText username = findViewById(R.id.username);
        final EditText password = findViewById(R.id.password);
        username.setText(preferences.getString(USERNAME, ""));
        password.setText(preferences.getString(PASSWORD, ""));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String user = username.getText().toString();
                String pass = password.getText().toString();
                // A refused save keeps the screen open and leaves the stored pair unchanged.
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "PLEASE ENTER USERNAME AND PASSWORD", Toast.LENGTH_LONG).show();
                } else {
                    // apply() writes in the background; both keys go in one edit, so they change
                    // together.
                    preferences.edit().putString(USERNAME, user).putString(PASSWORD, pass).apply();
                    Toast.makeText(getApplicationContext(), "CREDENTIALS SAVED", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }
}
