/*
 * Drives the health-centre screens under Robolectric against a local HealthCenterServer that
 * serves JSON files from a temporary folder, with a cloud account signed in alongside. setUp
 * writes vendors.json and accounts.json, starts the server on port 0 and publishes its base URL
 * through the SERVER_SETTING system property. tearDown stops the server and clears that property.
 * Each test walks the list, detail, permission and vendor-login screens, building each one from
 * its recorded intent and returning its result with receiveResult. It then checks the shared
 * preferences and the files the server rewrites.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.kiicloud.CloudTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.entity.HealthCenterInfo;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.util.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.HealthCenterServer;

/** Health centres through the screens, with the health-centre API's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HealthCenterTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server.
     */
    private HealthCenterServer mServer;
    /**
     * Kept so a test can write links.json before the list loads and read it back afterwards.
     */
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        CloudTesting.signIn(mApp, "Alice", "secret");
        File folder = mFolder = Files.createTempDirectory("healthcenter").toFile();
        // Two centres: h1 has contract text, url and priority, while h2 has only name and
        // introduction; the list is expected to show them in this order.
        write(folder, "vendors.json", "[{\"vendorId\":\"h1\",\"name\":\"Care Clinic\",\"introduction\":\"Heart checks\","
                + "\"contract\":\"We read your measurements.\",\"url\":\"http://127.0.0.1/care\",\"priority\":1},"
                + "{\"vendorId\":\"h2\",\"name\":\"Sport Lab\",\"introduction\":\"Training plans\"}]");
        // The only account h1 accepts is alice-c with pw1; the login test tries a wrong password
        // first.
        write(folder, "accounts.json", "[{\"vendorId\":\"h1\",\"account\":\"alice-c\",\"password\":\"pw1\"}]");
        mServer = new HealthCenterServer(folder, 0);
        // Set before any test builds HealthCenterActivity, because the tests rely on that screen
        // reaching this server through the property.
        System.setProperty(HealthCenterActivity.SERVER_SETTING, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(HealthCenterActivity.SERVER_SETTING);
        CloudTesting.clearRows(mApp);
    }

    private static void write(File folder, String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills the vendor login form with account alice-c, the given password and id A123, then taps
     * Login; after a successful login, A123 is expected under HEALTH_CENTER_ID.
     */
    private static void login(HealthCenterLoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.Username_EditText)).setText("alice-c");
        ((EditText) login.findViewById(R.id.Password_EditText)).setText(password);
        ((EditText) login.findViewById(R.id.ID_EditText)).setText("A123");
        login.findViewById(R.id.btn_Login).performClick();
    }

    @Test
    public void logInToACentreAfterGivingPermission() throws Exception {
        HealthCenterActivity list = Robolectric.buildActivity(HealthCenterActivity.class).setup().get();
        ListView centres = (ListView) list.findViewById(R.id.health_center_listview);
        waitFor(() -> centres.getAdapter().getCount() == 2);
        HealthCenterInfo care = (HealthCenterInfo) centres.getAdapter().getItem(0);
        assertEquals("h1", care.getmId());
        assertEquals("Care Clinic", care.getmName());
        // With no links stored, h1 starts with an empty share label.
        assertEquals("", care.getInShare());

        centres.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        HealthCenterDetailActivity detail = Robolectric.buildActivity(HealthCenterDetailActivity.class, open.intent)
                .setup().get();
        Button login = (Button) detail.findViewById(R.id.Btn_Login);
        assertEquals(mApp.getString(R.string.Health_Center_Loginin), login.getText().toString());
        // Login first opens the permission screen showing h1's contract text; only after its
        // RESULT_OK is handed back does the detail screen start the vendor login.
        login.performClick();
        Intent consent = shadowOf(detail).getNextStartedActivityForResult().intent;
        HealthCenterPermissionActivity permission = Robolectric.buildActivity(HealthCenterPermissionActivity.class,
                consent).setup().get();
        assertEquals("We read your measurements.",
                ((TextView) permission.findViewById(R.id.textview)).getText().toString());
        permission.findViewById(R.id.ok_btn).performClick();
        shadowOf(detail).receiveResult(consent, Activity.RESULT_OK, shadowOf(permission).getResultIntent());

        Intent account = shadowOf(detail).getNextStartedActivityForResult().intent;
        HealthCenterLoginActivity vendorLogin = Robolectric.buildActivity(HealthCenterLoginActivity.class, account)
                .setup().get();
        // A wrong password shows the fail toast and leaves the login screen open, so the same
        // screen takes the second try.
        login(vendorLogin, "wrong");
        waitFor(() -> mApp.getString(R.string.Health_Center_Login_Fail).equals(ShadowToast.getTextOfLatestToast()));
        login(vendorLogin, "pw1");
        // Success finishes the screen and stores the id; handing its result back turns the detail
        // button into the logout label.
        waitFor(vendorLogin::isFinishing);
        assertEquals("A123", Utility.getSharedPreferenceValue(mApp, "HEALTH_CENTER_ID", ""));
        shadowOf(detail).receiveResult(account, Activity.RESULT_OK, shadowOf(vendorLogin).getResultIntent());
        assertEquals(mApp.getString(R.string.Health_Center_Loginout), login.getText().toString());

        // back on the list, the centre is marked as sharing
        detail.onClickLeft();
        // The result code the detail screen set on leaving is passed back to the list, which then
        // records h1 as HEALTH_CENTER_AGREEMENT and labels h1 as sharing while h2 stays empty.
        shadowOf(list).receiveResult(open.intent, shadowOf(detail).getResultCode(), null);
        waitFor(() -> "h1".equals(Utility.getSharedPreferenceValue(mApp, "HEALTH_CENTER_AGREEMENT", "")));
        waitFor(() -> mApp.getString(R.string.Health_Center_inShare).equals(
                ((HealthCenterInfo) centres.getAdapter().getItem(0)).getInShare()));
        assertEquals("", ((HealthCenterInfo) centres.getAdapter().getItem(1)).getInShare());
    }

    @Test
    public void logOutOfALinkedCentre() throws Exception {
        // A link for h1 under the signed-in login name, written before the list starts, makes h1
        // show as sharing at once and sets the agreement preference on load.
        write(mFolder, "links.json", "[{\"vendorId\":\"h1\",\"account\":\"alice-c\",\"loginName\":\"Alice\"}]");
        HealthCenterActivity list = Robolectric.buildActivity(HealthCenterActivity.class).setup().get();
        ListView centres = (ListView) list.findViewById(R.id.health_center_listview);
        waitFor(() -> centres.getAdapter().getCount() == 2);
        assertEquals(mApp.getString(R.string.Health_Center_inShare),
                ((HealthCenterInfo) centres.getAdapter().getItem(0)).getInShare());
        assertEquals("h1", Utility.getSharedPreferenceValue(mApp, "HEALTH_CENTER_AGREEMENT", ""));

        centres.performItemClick(null, 0, 0);
        HealthCenterDetailActivity detail = Robolectric.buildActivity(HealthCenterDetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        Button logout = (Button) detail.findViewById(R.id.Btn_Login);
        assertEquals(mApp.getString(R.string.Health_Center_Loginout), logout.getText().toString());
        // Logging out completes asynchronously: the button returns to the login label, the
        // agreement preference is emptied and the server rewrites links.json as an empty array.
        logout.performClick();
        waitFor(() -> mApp.getString(R.string.Health_Center_Loginin).equals(logout.getText().toString()));
        assertEquals("", Utility.getSharedPreferenceValue(mApp, "HEALTH_CENTER_AGREEMENT", ""));
        assertEquals("[]", new String(Files.readAllBytes(new File(mFolder, "links.json").toPath()), StandardCharsets.UTF_8));
    }
}
