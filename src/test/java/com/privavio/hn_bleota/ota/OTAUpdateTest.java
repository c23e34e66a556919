package com.privavio.hn_bleota.ota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateTest {

    @Test
    public void lowBatteryDialogTitleReadsTheBatteryLevel() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        OTAUpdate.getInstance().setContext(activity, null);

        OTAUpdate.getInstance().showLowBatteryDialog();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Battery: 100%", shadowOf(dialog).getTitle().toString());
    }
}
