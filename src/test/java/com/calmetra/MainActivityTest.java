package com.calmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.Sport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Harness.portal(null);
    }

    @Test
    public void startLoadsPortalAndShowsMenuAndNews() {
        ActivityController<MainActivity> controller = Harness.launchNews();
        MainActivity activity = controller.get();

        assertEquals("Football", Sport.getSportById(1).getName());
        assertEquals("Game On", PortalSettingsData.getData().getPortalName());
        assertEquals("News", ((TextView) activity.findViewById(R.id.tvMainMenuNews)).getText().toString());
        assertEquals("Scores", ((TextView) activity.findViewById(R.id.tvMainMenuScores)).getText().toString());
        assertEquals("Schedule", ((TextView) activity.findViewById(R.id.tvMainMenuSchedule)).getText().toString());
        assertEquals("Sign In", ((TextView) activity.findViewById(R.id.tvMainMenuSignIn)).getText().toString());
        assertTrue(Harness.shown(activity) instanceof NewsListFragment);
        controller.destroy();
    }
}
