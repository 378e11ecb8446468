/*
 * Opens the settings editor under Robolectric with a chosen intent flag and checks that each
 * change is saved in PreferenceStore and also reaches the engine. Each test builds a fresh screen,
 * changes one control, then reads the stored value and the engine value.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEInterface;
import com.cydalin.vlogit.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingEditActivityTest {

    /**
     * Passes the flag as the "intentFlag" extra and runs setup from create to resume. It then
     * drains the main looper so work posted during setup has run before the test touches any view.
     */
    private static SettingEditActivity open(int intentFlag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingEditActivity.class);
        intent.putExtra("intentFlag", intentFlag);
        SettingEditActivity activity = Robolectric.buildActivity(SettingEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void photoDurationIsStoredAndReachesEngine() {
        SettingEditActivity activity = open(0);

        ((SeekBar) activity.findViewById(R.id.duration_seekbar)).setProgress(19);

        // Progress 19 should be stored as 2,000,000 and passed unchanged to the engine, with the
        // label reading 2.0 seconds.
        assertEquals(2_000_000, PreferenceStore.getInt("photo_duration", 0));
        assertEquals(2_000_000L, NLEConfig.getImageDuration());
        assertEquals(activity.getString(R.string.seconds, 2.0),
                ((TextView) activity.findViewById(R.id.duration_time)).getText().toString());
    }

    @Test
    public void backgroundChoiceIsStoredAndReachesEngine() {
        SettingEditActivity activity = open(3);
        RecyclerView list = activity.findViewById(R.id.setting_edit_recycler);

        // Rows: Blur, Black.
        list.getChildAt(1).performClick();

        // The second row stores "Black" and sets engine background mode 1.
        assertEquals("Black", PreferenceStore.getString("background", "Blur"));
        assertEquals(1, NLEInterface.getBackgroundMode());
    }
}
