/*
 * Shows a screen that asks for notification-listener access. The button opens the system listener
 * settings. Each resume, including the return from those settings, checks
 * MainActivity.isNotificationListenerServiceEnabled and finishes the screen once access exists.
 */
package com.obnodex;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class RequestNotificationAccessActivity extends AppCompatActivity {

    Button buttonAllowAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_notification_access);
        buttonAllowAccess = findViewById(R.id.buttonAllowAccess);
        buttonAllowAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndRedirectToMainActivity();
    }

    /**
     * Finishing returns to whatever screen started this one; no activity is launched here.
     */
    protected void checkAndRedirectToMainActivity(){
        if(MainActivity.isNotificationListenerServiceEnabled(getApplicationContext())) {
            Log.i("msgrapp", "Permission already given, redirecting to MainActivity");
            finish();
        }
    }
}
