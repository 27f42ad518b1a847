/*
 * Lets the user grant read access to the voice notes folder through the system tree picker, which
 * opens at a fixed content URI. The result handler keeps persistable read access and logs whether
 * the chosen URI ends with the voice-notes folder name. If it does and audio files are found, it
 * saves a folder URI and turns on voice-note playback. onResume closes the screen once
 * Utils.isWhatsAppVoiceNotesVisible reports the notes are reachable.
 */
package com.obnodex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class RequestWhatsAppFolderAccessPermissionActivity extends AppCompatActivity {

    Button buttonAllowAccess;
    /**
     * Ties the picker launch to its result in onActivityResult.
     */
    int requestCodeFileChooser = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_whats_app_folder_access_permission);
        buttonAllowAccess = findViewById(R.id.buttonAllowAccess);

        buttonAllowAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URI only sets where the picker opens; the user can still pick another
                // folder, which is why the result is checked again.
                showFileChooser(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia/document/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2FWhatsApp%20Voice%20Notes"));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker fails the RESULT_OK test, so data is read only for a real selection.
        if (requestCode == requestCodeFileChooser && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Log.i("msgrapp", "File Uri: " + uri.toString());
            // Keep read access to the chosen folder
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The test runs on the encoded URI string, so the space in the folder name has to
            // appear as %20. This event reflects only the folder name; the next test also requires
            // audio files to be present.
            if(uri.toString().endsWith("WhatsApp%20Voice%20Notes")){
                FirebaseAnalytics.getInstance(this).logEvent("WPP_RIGHT_FOLDER", null);
            }else{
                FirebaseAnalytics.getInstance(this).logEvent("WPP_WRONG_FOLDER", null);
            }
            // Short-circuit evaluation means the folder is listed only when its name matches.
            if(uri.toString().endsWith("WhatsApp%20Voice%20Notes") && findWhatsappVoiceNotesDirectory(uri)){
                FirebaseAnalytics.getInstance(this).logEvent("WPP_FILE_CHOOSER_SUCCESS", null);
                SharedPreferencesHandler.setShouldReproduceAudioNotes(this, true);
            }else{
                Toast.makeText(this, R.string.wrong_folder_selected_warning, Toast.LENGTH_LONG).show();
                FirebaseAnalytics.getInstance(this).logEvent("WPP_FILE_CHOOSER_FAILED", null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the folder two levels above the first listed audio file: for a file at A/B/c, the URI
     * of A is stored. An empty listing saves nothing and returns false.
     */
    public boolean findWhatsappVoiceNotesDirectory(Uri mainURI){
        ArrayList<DocumentFile> listOfFiles = Utils.listWhatsappAudioFiles(mainURI, this, true);
        if(listOfFiles.size() > 0){
            Log.i("msgrapp","audio file: "+listOfFiles.get(0).getUri().toString());
            Log.i("msgrapp","audio parentFile: "+listOfFiles.get(0).getParentFile().getParentFile().getUri().toString());
            SharedPreferencesHandler.saveWhatsappUri(getApplicationContext(), listOfFiles.get(0).getParentFile().getParentFile().getUri());
            return true;
        }
        return false;
    }
    /**
     * ACTION_OPEN_DOCUMENT_TREE returns a tree URI. EXTRA_INITIAL_URI suggests the starting
     * folder, and the chooser wrapper titles the selection dialog.
     */
    private void showFileChooser(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);

        startActivityForResult(Intent.createChooser(intent, "Select a Directory"), requestCodeFileChooser);
    }

    @Override
    protected void onResume() {
        // The check runs before super.onResume, so a user who already granted access leaves this
        // screen right away.
        if(Utils.isWhatsAppVoiceNotesVisible(this)){
            Log.i("msgrapp","whatsapp voice notes already acessible");
            finish();
        }
        super.onResume();
    }
}
