/*
 * Exercises the settings screen under Robolectric by clicking its widgets, then checking what
 * SharedPreferencesHandler returns, which activity or service the screen started, and which
 * dialogs or toasts it showed. Robolectric gives each test a fresh application, so a second
 * start() within one test shows only what the first instance saved. Dialog steps follow a fixed
 * order: click a view, take the latest AlertDialog, press its positive button, then idle the main
 * looper so posted work has run before asserting.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class AppConfigActivityTest extends Host {

    /**
     * Builds a new AppConfigActivity and takes it through create, start and resume; two calls give
     * two separate instances reading the same stored preferences.
     */
    AppConfigActivity start() {
        return Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    }

    static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void checkboxesAreSavedAndShownAgain() {
        AppConfigActivity activity = start();
        // Each click toggles a box from its unchecked default, and the new value is already stored
        // when the asserts below read it, with no idle in between.
        box(activity, R.id.checkBoxAlertDrivingMode).performClick();
        box(activity, R.id.checkBoxIgnoreGroupMessages).performClick();
        box(activity, R.id.checkBoxShakeToStop).performClick();

        assertTrue(SharedPreferencesHandler.getDrivingNotificationStatus(app));
        assertTrue(SharedPreferencesHandler.getIgnoreGroupsMessages(app));
        assertTrue(SharedPreferencesHandler.getShakeToStopStatus(app));
        // A second instance proves the boxes are filled from stored preferences rather than kept
        // in view state.
        AppConfigActivity again = start();
        assertTrue(box(again, R.id.checkBoxAlertDrivingMode).isChecked());
        assertTrue(box(again, R.id.checkBoxIgnoreGroupMessages).isChecked());
        assertTrue(box(again, R.id.checkBoxShakeToStop).isChecked());
        // The audio-notes box was never clicked and stays unchecked.
        assertFalse(box(again, R.id.checkBoxShouldReproduceAudio).isChecked());

        // Clicking a checked box clears the stored flag again, so each box is tied to its
        // preference both ways.
        box(again, R.id.checkBoxShakeToStop).performClick();
        assertFalse(SharedPreferencesHandler.getShakeToStopStatus(app));
    }

    @Test
    public void audioNotesWithoutTheFolderOpenTheFolderScreen() {
        AppConfigActivity activity = start();
        // No voice-notes folder has been stored, so the click is refused: the box falls back to
        // unchecked and the folder-access screen is started instead.
        box(activity, R.id.checkBoxShouldReproduceAudio).performClick();

        assertFalse(box(activity, R.id.checkBoxShouldReproduceAudio).isChecked());
        assertEquals(RequestWhatsAppFolderAccessPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothCheckboxAsksForThePatternAndUncheckingTurnsItOff() {
        AppConfigActivity activity = start();
        CheckBox bluetooth = box(activity, R.id.checkBoxBluetoothStatus);

        // Checking the box opens a dialog for the device-name pattern; confirming it with the
        // field left untouched stores "*" and turns the option on.
        bluetooth.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(bluetooth.isChecked());
        assertTrue(SharedPreferencesHandler.getBluetoothStatus(app));
        assertEquals("*", SharedPreferencesHandler.getAuthorizedBluetoothPattern(app));

        // Unchecking shows no dialog and only clears the on/off flag, leaving the pattern as it
        // was.
        bluetooth.performClick();
        assertFalse(SharedPreferencesHandler.getBluetoothStatus(app));

        bluetooth.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText itself; it opens empty even though "*" is
        // stored, and whatever is typed becomes the new pattern.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("", name.getText().toString());
        name.setText("Car");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Car", SharedPreferencesHandler.getAuthorizedBluetoothPattern(app));
        assertTrue(SharedPreferencesHandler.getBluetoothStatus(app));
    }

    @Test
    public void languageChoiceIsSavedAndReachesTheReader() {
        // The reader service is started first so the later "language" start command has a running
        // service to reach.
        var listener = readerOn();
        // Registers Spanish as available in the shadow engine before the reader is asked to switch
        // to it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", ""));
        AppConfigActivity activity = start();

        activity.findViewById(R.id.txtSelectLanguage).performClick();
        idle();
        // The picker is a DialogFragment added under the tag "dialog"; idle() above lets the
        // fragment transaction commit before this lookup.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        Spinner spinner = fragment.getView().findViewById(R.id.spinnerSelectLanguage);
        // The spinner lists Constants.availableLanguages in order, so an index in that list is
        // also a spinner position.
        assertEquals(Constants.availableLanguages.size(), spinner.getAdapter().getCount());
        spinner.setSelection(Constants.availableLanguages.indexOf(Constants.SPANISH_ES));
        idle();

        assertEquals(Constants.SPANISH_ES, SharedPreferencesHandler.getSelectedLanguageText(app));
        assertEquals(new Locale("es", ""), SharedPreferencesHandler.getLocale(app));
        // Choosing a language also queues a start command with the "language" action; peek leaves
        // it queued for deliverNextServiceStart below.
        Intent language = shadowOf(app).peekNextStartedService();
        assertEquals("language", language.getAction());
        deliverNextServiceStart(listener);
        assertEquals(new Locale("es", ""),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
        // After the switch, message parsers build spoken text in Spanish too, shown here with an
        // SMS key.
        assertEquals("Mensaje de Ana: hola",
                new SMSMessageParser("Ana", "hola", "0|sms|1|null|1", app).textToSpeak);
    }

    @Test
    public void helpTextsOpenWhatTheyName() {
        AppConfigActivity activity = start();
        // Advances the main looper by 300 ms so delayed start-up work has run before the help
        // texts are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        activity.findViewById(R.id.txtPremiumUser).performClick();
        // With no store connection in tests, confirming the premium dialog ends in the billing
        // error toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.error_connecting_to_google_billing), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.txtStoppingHelp).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the stopping help opens a view intent for a fixed link.
        assertEquals("https://bit.ly/2ssLhFZ", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.txtResetNotification).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the reset help opens the system settings for notification-listener access.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void voiceNotesFolderIsPickedAndSaved() throws Exception {
        // Prepares the voice-notes folder on disk with no note in it yet, so the picker results
        // below can be judged against it.
        File notes = VoiceNotesFolder.install();
        var screen = Robolectric.buildActivity(RequestWhatsAppFolderAccessPermissionActivity.class).setup().get();

        screen.findViewById(R.id.buttonAllowAccess).performClick();
        // The button starts a chooser for a result, with the document-tree picker wrapped inside
        // it as EXTRA_INTENT; results are then delivered back against the chooser.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // A tree for the media folder rather than the voice-notes folder is rejected with a
        // warning, and nothing is stored.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", "primary:Android/media/com.whatsapp/WhatsApp/Media")));
        assertEquals(app.getString(R.string.wrong_folder_selected_warning), ShadowToast.getTextOfLatestToast());
        assertNull(SharedPreferencesHandler.getWhatsappUri(app));
        // Clears recorded toasts so the next assertion cannot pass on the earlier warning.
        ShadowToast.reset();
        // Even the right folder is rejected while it holds no note file.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(VoiceNotesFolder.treeUri()));
        assertEquals(app.getString(R.string.wrong_folder_selected_warning), ShadowToast.getTextOfLatestToast());
        assertNull(SharedPreferencesHandler.getWhatsappUri(app));

        // Once one note file sits in a dated subfolder, the same tree is accepted and stored, and
        // audio notes are switched on.
        VoiceNotesFolder.add(notes, "202350/PTT-20231210-WA0001.opus");
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(VoiceNotesFolder.treeUri()));
        // The stored URI ends in the folder name URL-encoded, with its space written as %20.
        assertTrue(SharedPreferencesHandler.getWhatsappUri(app).toString().endsWith("WhatsApp%20Voice%20Notes"));
        assertTrue(SharedPreferencesHandler.getShouldReproduceAudioNotes(app));
        assertTrue(Utils.isWhatsAppVoiceNotesVisible(app));
    }
}
