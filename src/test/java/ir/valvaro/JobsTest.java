/*
 * Runs the app's user flows under Robolectric against a local ApiServer. Before each test a server
 * on a free port is started from a JSON seed and app.api_url is pointed at it; after each test it
 * is stopped. The helpers act as the host, starting each activity the app asks for and answering
 * the storage permission by hand. Server answers come back on another thread and are posted to the
 * main looper, so checks that depend on them go through waitFor, which sleeps and idles that
 * looper.
 */
package ir.valvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiServer;

import com.gun0912.tedpermission.TedPermissionActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, run from the launcher as a user runs them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String SEED = "stubs/api/seed.json";
    private final Application context = RuntimeEnvironment.getApplication();
    private ApiServer api;

    @Before
    public void serve() throws Exception {
        serve(SEED);
    }

    private void serve(String seed) throws Exception {
        // Port 0 lets the system pick a free port, which only url() reveals, so api_url is set
        // after the server starts. Tests that switch seeds stop the running server first.
        api = new ApiServer(0, seed);
        app.api_url = api.url();
    }

    @After
    public void stop() {
        // Stops only the server held in api, which is the last one started; a test that replaced
        // it has already stopped the first one itself.
        api.stop();
    }

    // What the host does: start the activity that the app asked for, answer the permission request, run the main looper.

    private Activity next() throws Exception {
        // peek leaves the started intent queued while waiting; get then removes it, so the
        // following next() sees the activity started after this one.
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        return open(shadowOf(context).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        // Resolving through the package manager handles both explicit intents and the launcher
        // intent. setup() takes the activity through create, start and resume, then makes it
        // visible.
        String name = intent.resolveActivity(context.getPackageManager()).getClassName();
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each sleep lets the request thread
        // finish, and idling the main looper runs the response it posted there. The final assert
        // fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog alert() throws InterruptedException {
        // The latest dialog may be one shown earlier in the same test, until a newer one appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private StartActivity launch(String mobile, String pass) throws Exception {
        app.setMeta(context, "mobile", mobile);
        app.setMeta(context, "pass", pass);
        return (StartActivity) open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private void answerPermission(boolean grant) throws Exception {
        // The app's request first opens TedPermissionActivity, which in turn asks the host. The
        // intent for that system dialog is dropped and the answer is delivered by hand, with 0 and
        // -1 being PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        TedPermissionActivity ask = (TedPermissionActivity) next();
        shadowOf(ask).getNextStartedActivity(); // the host's permission dialog
        PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            shadowOf(context).grantPermissions(request.requestedPermissions);
        }
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant ? 0 : -1});
    }

    private MainActivity home() throws Exception {
        launch("09120000001", "1234");
        answerPermission(true);
        return (MainActivity) next();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launchLogsInWithSavedCredentialsAndOpensHome() throws Exception {
        StartActivity start = launch("09120000001", "1234");
        assertFalse(start.getSupportActionBar().isShowing());
        assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        answerPermission(true);
        assertTrue(next() instanceof MainActivity);
        assertTrue(start.isFinishing());
        // The name and new_version come from the login answer, which holds the client's profile,
        // the prices and the seed's new_version.
        assertEquals("علی رضایی", app.user("name"));
        assertEquals(5, app.new_version);
    }

    @Test
    public void refusedPermissionAsksAgainOrExits() throws Exception {
        StartActivity start = launch("09120000001", "1234");
        answerPermission(false);
        // Refusal brings up a question dialog. Yes asks again through a second
        // TedPermissionActivity, and no after the second refusal finishes the launch screen.
        AlertDialog dialog = alert();
        assertEquals("این برنامه بدون دسترسی به کارت حافظه نمی تواند کار کند", ((TextView) dialog.findViewById(R.id.lbl_question)).getText());
        dialog.findViewById(R.id.btn_yes).performClick();
        answerPermission(false);
        alert().findViewById(R.id.btn_no).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void newerVersionForcesUpdate() throws Exception {
        api.stop();
        Path seed = Files.createTempFile("seed", ".json");
        // Makes a temporary copy of the seed with new_version raised from 5 to 6. The plain text
        // replace needs the key written with exactly one space after the colon, or nothing
        // changes.
        Files.writeString(seed, Files.readString(Paths.get(SEED)).replace("\"new_version\": 5", "\"new_version\": 6"));
        serve(seed.toString());
        StartActivity start = launch("09120000001", "1234");
        answerPermission(true);
        AlertDialog dialog = alert();
        // The update dialog can't be cancelled. Yes starts a view intent for the download address,
        // carrying the new version as its query, and the launch screen finishes.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_yes).performClick();
        Intent download = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/latest.apk?6", download.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void loginShowsServerMessageOrSavesCredentialsAndOpensHome() throws Exception {
        // These credentials match no client, so the server answers with its no-match error and the
        // app falls back to LoginActivity. The same pair typed in fails again, while password 5678
        // logs in and is saved to meta.
        StartActivity start = launch("09120000002", "0000");
        answerPermission(true);
        LoginActivity login = (LoginActivity) next();
        assertTrue(start.isFinishing());
        type(login, R.id.txt_mobile, "09120000002");
        type(login, R.id.txt_pass, "0000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("شماره موبایل یا رمز عبور اشتباه است", shadowOf(alert()).getMessage());
        assertFalse(login.isFinishing());
        type(login, R.id.txt_pass, "5678");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(next() instanceof MainActivity);
        assertTrue(login.isFinishing());
        assertEquals("5678", app.getMeta(context, "pass"));
        assertEquals("مریم احمدی", app.user("name"));
    }

    @Test
    public void unreachableServerShowsAlerts() throws Exception {
        api.stop();
        launch("09120000001", "1234");
        answerPermission(true);
        assertTrue(shadowOf(alert()).getMessage().length() > 0);
        Activity login = open(new Intent(context, LoginActivity.class));
        login.findViewById(R.id.btn_login).performClick();
        // The earlier alert stays latest until the new one shows, so this waits for text from
        // app.disconnectMessage rather than for any dialog.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("سرور"));
    }

    @Test
    public void homeShowsPricesThatLoginStored() throws Exception {
        ListView prices = home().findViewById(R.id.list_prices);
        assertEquals(3, prices.getAdapter().getCount());
        assertEquals("شیر آب: 120000 تومان", prices.getAdapter().getItem(0));
    }

    @Test
    public void invoicesListTheClientsOwnWithTotalDebitAndShowDetails() throws Exception {
        home().findViewById(R.id.btn_invoices).performClick();
        InvoicesActivity invoices = (InvoicesActivity) next();
        // The label fills in when the invoices answer arrives. The total is the sum of the
        // client's invoice debits, each debit being its lines' total minus discount minus payment.
        waitFor(() -> text(invoices, R.id.lbl_debit).length() > 0);
        assertEquals("مجموع بدهی: 295000تومان", text(invoices, R.id.lbl_debit));
        RecyclerView list = invoices.findViewById(R.id.list_invoices);
        // Robolectric lays nothing out on its own, so the list is measured and laid out by hand at
        // 1000 by 2000 pixels to create its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("مانده 90000 تومان", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_debit)).getText());
        int spacing = invoices.getResources().getDimensionPixelSize(R.dimen.spacing);
        // With SpacesItemDecoration the gap between rows is one spacing. It is the first row's
        // bottom offset, because only the first row gets a top offset.
        assertEquals(spacing, list.getChildAt(1).getTop() - list.getChildAt(0).getBottom());

        // A row click asks the server for that invoice's text, one line per item as title: count ×
        // price = product, e.g. 4 × 15000 = 60000.
        list.getChildAt(0).performClick();
        String details = shadowOf(alert()).getMessage().toString();
        assertTrue(details, details.contains("زانویی: 4 × 15000 = 60000 تومان") && details.contains("مانده: 90000"));

        shadowOf(invoices).clickMenuItem(android.R.id.home);
        assertTrue(invoices.isFinishing());
    }

    @Test
    public void profileSaveShowsServerMessageOrUpdatesUserAndCloses() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.btn_profile).performClick();
        ProfileActivity profile = (ProfileActivity) next();
        assertEquals("تهران، خیابان آزادی", text(profile, R.id.txt_address));
        type(profile, R.id.txt_name, "");
        // An empty name fails the server's name and mobile check; its message is shown and the
        // screen stays open.
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals("نام و شماره موبایل را وارد کنید", shadowOf(alert()).getMessage());
        assertFalse(profile.isFinishing());
        type(profile, R.id.txt_name, "علی محمدی");
        type(profile, R.id.txt_mobile, "09120000009");
        type(profile, R.id.txt_pass, "4321");
        profile.findViewById(R.id.btn_save).performClick();
        // Success closes the screen and replaces the stored user with the server's answer.
        waitFor(profile::isFinishing);
        assertEquals("علی محمدی", app.user("name"));
        // the next request logs in with the new mobile and password; an empty password keeps it
        home.findViewById(R.id.btn_profile).performClick();
        ProfileActivity again = (ProfileActivity) next();
        again.findViewById(R.id.btn_save).performClick();
        waitFor(again::isFinishing);
        assertEquals("4321", app.getMeta(context, "pass"));
    }
}
