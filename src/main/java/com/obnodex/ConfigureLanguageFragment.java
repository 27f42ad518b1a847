/*
 * Shows a dialog whose spinner lists the labels in Constants.availableLanguages and turns each
 * pick into a stored locale. onCreateView inflates the layout, lets prepareLanguageSpinner attach
 * the adapter and listener, and then selects the saved label. On each selection the listener maps
 * the label to a language and country code, saves both codes and the label through
 * SharedPreferencesHandler, and starts NotificationListener with an update-language action. The
 * label text is the shared key: it is matched on selection and looked up again on the next open.
 */
package com.obnodex;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Locale;

public class ConfigureLanguageFragment extends DialogFragment {

    Spinner spinnerSelectLanguage;

    public ConfigureLanguageFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.configure_language_fragment, container, false);
        spinnerSelectLanguage = rootView.findViewById(R.id.spinnerSelectLanguage);

        prepareLanguageSpinner();

        // Finds the saved label by exact text match; indexOf gives -1 when that text is not in the
        // list, for example when entry 0, the device language name, has changed since it was
        // saved.
        int selectedLanguage = Constants.availableLanguages.indexOf(SharedPreferencesHandler.getSelectedLanguageText(this.getActivity()));
        this.spinnerSelectLanguage.setSelection(selectedLanguage);

        return rootView;
    }

    private void prepareLanguageSpinner() {

        // The adapter wraps the shared list, so a spinner position is also an index into
        // Constants.availableLanguages in the listener.
        ArrayAdapter adapter =
                new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item,
                        Constants.availableLanguages);

        this.spinnerSelectLanguage.setAdapter(adapter);

        this.spinnerSelectLanguage
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        Context context = getActivity();

                        // Each branch compares the picked label with one fixed label; entry 0, a
                        // device language name such as "English", normally matches none and falls
                        // to the default branch.
                        if (Constants.availableLanguages.get(position).equals(Constants.ENGLISH_US)) {
                            Log.i(Constants.TAG, "Selected English-US");
                            // The Locale constants give "en" and "US" here, and "zh" and "CN" in
                            // the Chinese branch.
                            SharedPreferencesHandler.setLanguage(context, Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
                        } else if (Constants.availableLanguages.get(position).equals(Constants.PORTUGUES_BR)) {
                            Log.i(Constants.TAG, "Selected Portugues-BR");
                            SharedPreferencesHandler.setLanguage(context, "pt", "BR");
                        } // Add more languages here
                        else if (Constants.availableLanguages.get(position).equals(Constants.CHINESE_CN)) {
                            Log.i(Constants.TAG, "Selected Chinese");
                            SharedPreferencesHandler.setLanguage(context, Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.CHINA.getCountry());
                        } else if (Constants.availableLanguages.get(position).equals(Constants.HINDI_IN)) {

                            Log.i(Constants.TAG, "Selected Hindi-IN");
                            SharedPreferencesHandler.setLanguage(context, "hi", "IN");

                        } else if (Constants.availableLanguages.get(position).equals(Constants.SPANISH_ES)) {

                            Log.i(Constants.TAG, "Selected Spanish-ES");
                            SharedPreferencesHandler.setLanguage(context, "es", "");

                        } else {
                            Log.i(Constants.TAG, "Selected Default language");
                            // The same default code is stored as both the language and the
                            // country.
                            SharedPreferencesHandler.setLanguage(context, Constants.DEFAULT_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE_CODE);
                        }

                        Log.i(Constants.TAG, "Updating language");
                        // The label text itself is saved, and onCreateView later looks it up with
                        // indexOf.
                        SharedPreferencesHandler.saveSelectedLanguage(context, Constants.availableLanguages.get(position));

                        // Tell the notification service that the language changed
                        Intent notificationService = new Intent(context, NotificationListener.class);
                        notificationService.setAction(Constants.NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE);
                        Bundle extras = new Bundle();
                        // The extras bundle is empty, so the action alone tells the service what
                        // changed.
                        notificationService.putExtras(extras);
                        context.startService(notificationService);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }
}
