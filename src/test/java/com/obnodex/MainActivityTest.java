package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithSavedState() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesHandler.saveShouldReproduceAppMessage(app, "com.tencent.mm", false);
        SharedPreferencesHandler.setSpeechRate(app, 7);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.obnodex");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertTrue(((CheckBox) activity.findViewById(R.id.checkboxSMS)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxWeChat)).isChecked());
        assertEquals("v4.16 ", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekBarSpeechRate)).getProgress());
        assertEquals(RequestNotificationAccessActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
