/*
 * Drives MainActivity from a launcher intent and checks where it routes: to the walkthrough for a
 * new user, to Home when the profile-complete and connected-once preferences are set, and to the
 * profile setup when only a profile row exists. It also checks that a partner launch's extras are
 * kept in a preferences file. setUp creates a real BLEService and makes binding to it return that
 * service's binder. start() builds MainActivity, lets pending work run, checks that MainActivity
 * finished itself and returns the activity it started.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The routes of the first page, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A new phone with the app's service, as the launcher finds it. */
    @Before
    public void setUp() {
        BraceletTesting.clearHistory();
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        // Without this binding the shadow application has no binder to hand back, and the screens
        // could not reach the service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BLEService.class),
                service.onBind(null));
    }

    private Intent start(Intent launch) throws InterruptedException {
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BraceletTesting.settle();
        // MainActivity only routes, so once it has started the next screen it must be finishing.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The height is a parameter so that a test can watch that exact value reach the setup screen.
     */
    private void profile(int height) {
        ContentValues row = new ContentValues();
        row.put("name", "anna");
        row.put("password", "secret");
        row.put("gender", 0);
        row.put("birthday", "1990/05/04");
        row.put("height", height);
        row.put("height_unit", 0);
        row.put("weight", 60);
        row.put("weight_unit", 0);
        mApp.getContentResolver().insert(BraceletInfo.Profile.CONTENT_URI, row);
    }

    @Test
    public void newUserSeesTheWalkthroughThenLogIn() throws Exception {
        Intent next = start(new Intent(mApp, MainActivity.class));
        assertEquals(WalkThroughActivity.class.getName(), next.getComponent().getClassName());
        Activity walkthrough = Robolectric.buildActivity(WalkThroughActivity.class, next).setup().get();
        walkthrough.findViewById(R.id.button_log_in).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(walkthrough).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completeProfileAndPairedBraceletGoHomeAndReconnect() throws Exception {
        BLEService service = BraceletTesting.connect();
        // The bracelet is paired and then dropped, so the connected state asserted at the end can
        // only come from the launch reconnecting it.
        service.disconnect();
        BraceletTesting.idle(1);
        profile(170);
        // The Home route needs both flags; with only the profile row, as in the next test,
        // MainActivity opens the setup instead.
        Utility.setSharedPreferenceValue(mApp, "has_set_profile_complete", true);
        Utility.setSharedPreferenceValue(mApp, "has_connect_wme_once", true);

        Intent next = start(new Intent(mApp, MainActivity.class));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        BraceletTesting.idle(1);
        assertTrue(service.isBTConnected());
    }

    @Test
    public void incompleteProfileOpensTheSetupWithItsFields() throws Exception {
        profile(172);
        Intent next = start(new Intent(mApp, MainActivity.class));
        assertEquals(new ComponentName(mApp, ProfileLoginActivity.class), next.getComponent());
        // The profile's name is passed on as "profilename", and the setup screen fills its height
        // field from the stored 172.
        assertEquals("anna", next.getStringExtra("profilename"));
        Activity setup = Robolectric.buildActivity(ProfileLoginActivity.class, next).setup().get();
        assertEquals("172", ((TextView) setup.findViewById(R.id.login_height_text)).getText().toString());
    }

    @Test
    public void launchFromThePartnerAppKeepsItsExtras() throws Exception {
        // Naming the partner package as "resource" marks a partner launch; the age, token and time
        // are copied into that file, and the defaults used below make any missing value fail.
        Intent launch = new Intent(mApp, MainActivity.class).putExtra("resource", "com.cdfortis.gophar")
                .putExtra("age", 41).putExtra("tokenid", 7).putExtra("time", "2026-12-17 08:00");
        start(launch);
        SharedPreferences partner = mApp.getSharedPreferences("weiwenzhen", 0);
        assertTrue(partner.getBoolean("isweiwenzhenmeasure", false));
        assertEquals(41, partner.getInt("age", -1));
        assertEquals(7, partner.getInt("tokenid", -1));
        assertEquals("2026-12-17 08:00", partner.getString("time", null));
    }
}
