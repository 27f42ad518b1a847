/*
 * Settings screen that shows stored preferences as checkboxes, writes each change back through
 * SharedPreferencesHandler and logs several of the changes as Firebase Analytics events. onCreate
 * binds views and listeners first, then restores saved values, then schedules the billing helper,
 * then loads a banner ad for non-premium users. The Bluetooth option asks for a device-name
 * pattern in a dialog before it is enabled. The audio option may send the user to a
 * folder-permission screen first. Text links open dialogs for language, the premium purchase, help
 * and notification-access settings.
 */
package com.obnodex;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AppConfigActivity extends AppCompatActivity {

    private AdView mAdView;
    /**
     * Created 300 ms after onCreate by startBillingUtils and null until then; the premium dialog's
     * purchase button calls buyAdFree on it.
     */
    private BillingUtils billingUtils;

    /* UI views */
    private CheckBox checkBoxRemindDrivingMode,
            checkBoxIgnoreGroupMessages,
            checkBoxShakeToStop,
            checkBoxBluetoothStatus,
            checkBoxShouldReproduceAudio;

    /*ANALYTICS*/
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Creates the analytics instance on first use and reuses it for every later event logged from
     * this activity.
     */
    public FirebaseAnalytics getFirebaseInstance(){
        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        return mFirebaseAnalytics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);

        // Listeners are attached before setPreviousValues runs, so restoring a stored true value
        // through setChecked fires the CheckedChange listeners. Those write the same value back
        // and, for driving mode and shake, log an event. The Bluetooth box uses a click listener,
        // which setChecked does not trigger, so restoring it opens no dialog.
        initializeResources();
        setPreviousValues();
        startBillingUtils();
        showBanner();
    }

    void showBanner() {
        // Premium users get no ad request, and mAdView then stays null.
        if (! SharedPreferencesHandler.getIsPremium(this.getApplicationContext())) {
            mAdView = findViewById(R.id.configAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, not only in onCreate, so the box matches the stored value after
        // returning from the folder-permission screen that its listener can open.
        checkBoxShouldReproduceAudio.setChecked( SharedPreferencesHandler.getShouldReproduceAudioNotes(AppConfigActivity.this) );
    }

    private void initializeResources() {
        this.checkBoxRemindDrivingMode = findViewById(R.id.checkBoxAlertDrivingMode);
        this.checkBoxRemindDrivingMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("msgrapp", "Updating drivingAlert to: " + Boolean.toString(isChecked));
                SharedPreferencesHandler.setDrivingNotificationStatus(getApplicationContext(), isChecked);

                Bundle bundle = new Bundle();
                bundle.putString("STATUS", Boolean.toString(isChecked));
                getFirebaseInstance().logEvent("CHECKBOX_ALERT_DRIVING", bundle);
            }
        });

        this.checkBoxShakeToStop = findViewById(R.id.checkBoxShakeToStop);
        this.checkBoxShakeToStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferencesHandler.setShakeToStopStatus(getApplicationContext(), isChecked);

                if (!isChecked)
                    getFirebaseInstance().logEvent("CHECKBOX_SHAKE_DISABLE", null);
                else
                    getFirebaseInstance().logEvent("CHECKBOX_SHAKE_ACTIVE", null);

            }
        });

        this.checkBoxBluetoothStatus = findViewById(R.id.checkBoxBluetoothStatus);
        // Uses a click listener, so the dialog opens only on user taps; setChecked calls from
        // setPreviousValues do not reach it.
        this.checkBoxBluetoothStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CheckBox checkBox = (CheckBox) view;
                // By the time onClick runs the box has already toggled, so checked here means the
                // user just ticked it. It is unticked again at once and only re-ticked if the
                // dialog's activate button is pressed. Cancelling or dismissing therefore leaves
                // it off, with the stored status unchanged.
                if ( checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppConfigActivity.this);
                    builder.setTitle(R.string.dialog_bluetooth_title);
                    builder.setMessage(R.string.dialog_input_bluetooth_name);

                    String pattern = SharedPreferencesHandler.getAuthorizedBluetoothPattern(getApplicationContext());
                    // The wildcard "*" is shown as an empty field, the reverse of the mapping in
                    // the activate handler.
                    if (pattern.equals("*"))
                        pattern = "";

                    final EditText input = new EditText(AppConfigActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
                    input.setText(pattern);
                    input.setHint(R.string.dialog_bluetooth_hint);

                    builder.setView(input);

                    builder.setPositiveButton(R.string.dialog_bluetooth_activate_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String pattern = input.getText().toString();
                            // An empty entry is saved as "*", which BluetoothReceiver treats as
                            // matching any device name; for example, clearing the field and
                            // pressing activate stores "*" and enables the feature.
                            if (pattern.isEmpty()) {
                                pattern = "*";
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("PATTERN", pattern);
                            getFirebaseInstance().logEvent("CHECKBOX_BLUETOOTH_ACTIVE", bundle);

                            Log.d("msgrapp", "Bluetooth pattern: " + pattern);
                            checkBox.setChecked(true);
                            SharedPreferencesHandler.setAuthorizedBluetoothPattern(getApplicationContext(), pattern);
                            SharedPreferencesHandler.setBluetoothStatus(getApplicationContext(), true);
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_bluetooth_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    builder.show();
                } else {
                    // Unticking disables the feature right away but keeps the saved pattern, which
                    // the dialog prefills the next time it opens.
                    SharedPreferencesHandler.setBluetoothStatus(getApplicationContext(), false);
                    getFirebaseInstance().logEvent("CHECKBOX_BLUETOOTH_DISABLED", null);
                }
            }
        });

        this.checkBoxIgnoreGroupMessages = findViewById(R.id.checkBoxIgnoreGroupMessages);
        this.checkBoxIgnoreGroupMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferencesHandler.setIgnoreGroups(getApplicationContext(), isChecked);
            }
        });

        checkBoxShouldReproduceAudio = findViewById(R.id.checkBoxShouldReproduceAudio);
        this.checkBoxShouldReproduceAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning audio on is blocked only when Utils reports Android 11 or higher and
                // isWhatsAppVoiceNotesVisible is false; in that case the box is reset and the
                // permission screen opened instead of saving true.
                if (isChecked && !Utils.isWhatsAppVoiceNotesVisible(getApplicationContext()) && Utils.isAndroid11OrHigher()) {
                    // This setChecked(false) re-enters the listener with isChecked false, which
                    // takes the else branch and stores false.
                    checkBoxShouldReproduceAudio.setChecked(false);
                    getFirebaseInstance().logEvent("WPP_FILE_CHOOSER", null);
                    Intent i =  new Intent(getApplicationContext(),
                            RequestWhatsAppFolderAccessPermissionActivity.class);
                    startActivity(i);
                } else {
                    SharedPreferencesHandler.setShouldReproduceAudioNotes(getApplicationContext(), isChecked);
                }
            }
        });

        TextView txtSelectLanguage = findViewById(R.id.txtSelectLanguage);
        txtSelectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment configureLanguageFragment = new ConfigureLanguageFragment();
                // Shown through the framework fragment manager, since the variable has the
                // platform android.app.DialogFragment type rather than an AndroidX one.
                configureLanguageFragment.show(AppConfigActivity.this.getFragmentManager(), "dialog");
            }
        });

        TextView txtPremiumUser = findViewById(R.id.txtPremiumUser);
        txtPremiumUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFirebaseInstance().logEvent("BECOME_PREMIUM_DIALOG", null);
                Log.d("msgrapp", "Action remove ads clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(AppConfigActivity.this);
                builder.setMessage(R.string.dialog_premium_user_promote)
                        .setPositiveButton(R.string.dialog_premium_user_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // BillingUtils checks the connection and the stored premium flag
                                // before it queries the product.
                                billingUtils.buyAdFree();
                            }
                        });
                builder.show();
            }
        });

        TextView txtStoppingHelp = findViewById(R.id.txtStoppingHelp);
        txtStoppingHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFirebaseInstance().logEvent("APP_STOPPED_WORKING_HELP", null);
                AlertDialog.Builder builder = new AlertDialog.Builder(AppConfigActivity.this);
                builder.setMessage(R.string.faq_redirect)
                        .setPositiveButton(R.string.dialog_premium_user_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens the help page in whichever app handles ACTION_VIEW for
                                // that address.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://bit.ly/2ssLhFZ"));
                                startActivity(browserIntent);

                            }
                        });
                builder.show();
            }
        });

        findViewById(R.id.txtResetNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFirebaseInstance().logEvent("RESET_NOTIFICATION_HELP", null);

                AlertDialog.Builder builder = new AlertDialog.Builder(AppConfigActivity.this);
                builder.setMessage(R.string.dialog_restore_notification_access_msg)
                        .setPositiveButton(R.string.dialog_restore_not_access_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens the system screen where notification listener access is
                                // granted or revoked for apps.
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                startActivity(intent);
                            }
                        });
                builder.show();
            }
        });

    }

    void startBillingUtils() {
        // new Handler() binds to the calling thread's looper, here the main thread, so
        // BillingUtils is built on the UI thread 300 ms after onCreate; until then billingUtils is
        // null.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.d("msgrapp", "starting billing utils");
                billingUtils = new BillingUtils(getApplicationContext(),
                        AppConfigActivity.this);
            }
        }, 300);
    }

    /**
     * Only four boxes are restored here; the audio box is set in onResume.
     */
    private void setPreviousValues() {
        this.checkBoxRemindDrivingMode.setChecked(SharedPreferencesHandler.getDrivingNotificationStatus(getApplicationContext()));
        this.checkBoxIgnoreGroupMessages.setChecked(SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext()));
        this.checkBoxShakeToStop.setChecked(SharedPreferencesHandler.getShakeToStopStatus(getApplicationContext()));
        this.checkBoxBluetoothStatus.setChecked(SharedPreferencesHandler.getBluetoothStatus(getApplicationContext()));
    }
}
