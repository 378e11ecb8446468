/*
 * Opens the album screen with an albumFlag of 0 and checks that its tab indicator and its view
 * pager stay in step in both directions. Clicking the second tab must move the pager to page 1,
 * and setting the pager to page 2 must move the indicator there. After setup and after each
 * action, the main looper runs for a second so that posted layout, click and scroll work lands
 * before the next step.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.cydalin.vlogit.R;
import com.shizhefei.view.indicator.ScrollIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album's tabs (ViewPagerIndicator over an RtlViewPager) switch its pages, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabsTest {
    @Test
    public void tabsSwitchPagesAndPagesSelectTabs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("albumFlag", 0);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ScrollIndicatorView indicator = activity.findViewById(R.id.album_indicator);
        ViewPager pager = activity.findViewById(R.id.album_view_pager);

        ((ViewGroup) indicator.getChildAt(0)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The click above goes to child 1 of the indicator's first child, which is the second tab,
        // so the pager is expected on page 1.
        assertEquals(1, pager.getCurrentItem());

        // This is the other direction: the pager changes page and the indicator has to follow it.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(2, indicator.getCurrentItem());
    }
}
