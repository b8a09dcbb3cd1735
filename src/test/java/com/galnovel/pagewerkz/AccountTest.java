/*
 * Robolectric tests for the login form, the organization chooser, the device-limit dialog, guest
 * login, log out, the account info panel and the message shown for each server error. Static
 * helpers fill and submit the form, and wait for the home activity to finish after a login. Others
 * build the MainActivity it restarted with, wait for the progress dialog to close, and find the
 * newest snackbar text or a dialog holding a given view. Every test starts with the server running
 * and an empty stored login. Several tests change the server's users or routes before submitting,
 * so that the reply takes the path under test.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.ApiServer;

/** Jobs 7 to 11 and 13: the Account tab's login flows, log out and the account info. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Each test starts from the same empty stored login, whatever an earlier test left behind.
        TestServer.storeLogin("", "", "", "", "");
    }

    /**
     * Only fills and taps and does not wait. Callers wait for the reply themselves, for example
     * with waitForReply or by waiting for the activity to finish.
     */
    static void submit(Activity main, String email, String password) {
        ((EditText) main.findViewById(R.id.et_email)).setText(email);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
    }

    /**
     * A successful login finishes the home activity, so waiting for isFinishing is how this helper
     * knows the login completed.
     */
    static MainActivity loggedIn(String email, String password) throws Exception {
        MainActivity main = StartTest.home();
        submit(main, email, password);
        TestServer.idleUntil(main::isFinishing);
        return main;
    }

    static MainActivity next(Activity activity) {
        // A finishing home activity starts its replacement, and this builds that recorded intent
        // into a fresh MainActivity.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static void waitForReply() throws Exception {
        // Assumes a progress dialog has been shown; if none has, getLatestDialog is null and this
        // throws. The dialog closing is taken as the reply having been handled.
        TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of the newest snackbar, once an earlier one has moved out for it. */
    static String snackbar(Activity activity) {
        // Advancing the main looper clock by 500 ms lets queued snackbar changes run before the
        // view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return snackbar(activity.getWindow().getDecorView());
    }

    static String snackbar(View view) {
        // A depth-first search over the whole tree.
        String text = view.getId() == com.google.android.material.R.id.snackbar_text ? text(view) : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = snackbar(((ViewGroup) view).getChildAt(i));
            // A later match overrides an earlier one, so when two snackbar texts are in the tree
            // the one later in child order, the newer one, is returned.
            text = child == null ? text : child;
        }
        return text;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String rowText(RecyclerView list, int position, int id) {
        // getChildAt counts laid-out child views, not adapter positions, so this matches rows only
        // while all rows are on screen.
        return text(list.getChildAt(position).findViewById(id));
    }

    static Dialog dialogWith(int id) throws Exception {
        // Waits until the newest dialog contains the wanted view, because the progress dialog may
        // still be the latest one when the reply arrives.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        // Advances the looper another 100 ms before returning the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void emailLoginWithOneOrganizationSavesAccountAndRestartsHomeLoggedIn() throws Exception {
        MainActivity main = StartTest.home();
        submit(main, "student@greenhill.test", "");
        // An empty password is refused locally.
        assertEquals(main.getString(R.string.str_fields_empty), snackbar(main));
        // No dialog appears, which shows the check happens before any request's progress dialog is
        // opened.
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password with an untidy address reaches the server and is answered with the
        // unauthorized message.
        submit(main, " Student@GreenHill.test", "wrong");
        waitForReply();
        assertEquals(main.getString(R.string.str_unauthorzed), snackbar(main));

        // The same untidy address with the right password logs in as user 101.
        submit(main, " Student@GreenHill.test", "reading1");
        TestServer.idleUntil(main::isFinishing);
        assertEquals("101", PageWerkzApp.getUserID());
        // The server's session map must link the stored token to user 101.
        assertEquals("101", TestServer.server.sessions.get(PageWerkzApp.getToken()));
        // The flags are joined in this order: review, live book, sounding, carrotZ, highlight.
        assertEquals("false|false|true|true|true", PageWerkzApp.getReviewFlag() + "|" + PageWerkzApp.getLiveBookFlag() + "|"
                + PageWerkzApp.getSoundingFlag() + "|" + PageWerkzApp.getCarrotZFlag() + "|" + PageWerkzApp.getPrefHighLight());
        // Both per-user settings databases are named after the user ID under the sync directory.
        assertTrue(new File(PageWerkzApp.getSyncDir() + "settings/101.db").exists());
        assertTrue(new File(PageWerkzApp.getSyncDir() + "settings/101_carrotz.db").exists());
        // The restarted home screen of a logged-in user has both tabs.
        assertEquals("Reading Room|Account|", StartTest.tabTexts(next(main)));
    }

    @Test
    public void accountInTwoOrganizationsChoosesOneThenContinues() throws Exception {
        MainActivity main = StartTest.home();
        submit(main, "two@schools.test", "reading2");
        // An account in two organizations is shown the chooser dialog instead of being logged in.
        Dialog chooser = dialogWith(R.id.rv_organization_list);
        RecyclerView list = chooser.findViewById(R.id.rv_organization_list);
        assertEquals("Green Hill School", rowText(list, 0, R.id.txtOrganizationName));
        assertEquals("River Side Academy", rowText(list, 1, R.id.txtOrganizationName));
        View next = chooser.findViewById(R.id.btn_organization_continue);
        // Continue stays disabled until a row is chosen.
        assertFalse(next.isEnabled());

        // Both rows are tapped, and the assertions below expect the outcome after the second tap.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        // isFinishing is checked straight after the click, with no wait.
        assertTrue(main.isFinishing());
        assertEquals("102-2", main.getSharedPreferences("PageWerkz", 0).getString("Key", ""));
        assertEquals("102", TestServer.server.sessions.get(PageWerkzApp.getToken()));
    }

    @Test
    public void loginAtDeviceLimitReleasesAChosenDeviceThenCompletes() throws Exception {
        MainActivity main = StartTest.home();
        submit(main, "full@greenhill.test", "reading3");
        Dialog devices = dialogWith(R.id.rv_device_list);
        // No token is stored while the device limit blocks the login.
        assertEquals("", PageWerkzApp.getToken());
        assertEquals("2 " + main.getString(R.string.str_allow_num_device), text(devices.findViewById(R.id.deviceCount)));
        RecyclerView list = devices.findViewById(R.id.rv_device_list);
        assertEquals("Fay's tablet", rowText(list, 0, R.id.txtDeviceName));
        // Each row shows the platform and the last login date in this one text.
        assertEquals("Android 12, last login 2026-11-02", rowText(list, 0, R.id.txtLoginDate));
        assertEquals("Fay's phone", rowText(list, 1, R.id.txtDeviceName));
        assertFalse(devices.findViewById(R.id.btn_device_continue).isEnabled());
        releaseFirstDevice(main, devices);

        TestServer.idleUntil(main::isFinishing);
        assertEquals("103", TestServer.server.sessions.get(PageWerkzApp.getToken()));
        JSONArray left = TestServer.server.find("users", "idUser", "103").getJSONArray("devices");
        // After the release and the completed login, the user's device list holds two entries and
        // starts with D2.
        assertEquals(2, left.length());
        assertEquals("D2", left.getJSONObject(0).getString("idDevice"));
    }

    /** Chooses the first device, removes it and confirms. */
    static void releaseFirstDevice(MainActivity main, Dialog devices) {
        RecyclerView list = devices.findViewById(R.id.rv_device_list);
        View remove = devices.findViewById(R.id.btn_device_continue);
        // A real down and up touch pair is sent at point (10, 10), which lands in the first row.
        // The up comes 50 ms after the down, with both using the current uptime as their down
        // time.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(remove.isEnabled());
        remove.performClick();
        // The remove click opens a confirmation AlertDialog that names the chosen device.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.str_remove_device_confirm, "Fay's tablet"),
                text(confirm.findViewById(android.R.id.message)));
        // Confirming starts the release. Callers wait for its outcome.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFailedDeviceReleaseClosesItsProgressAndKeepsTheList() throws Exception {
        MainActivity main = StartTest.home();
        submit(main, "full@greenhill.test", "reading3");
        Dialog devices = dialogWith(R.id.rv_device_list);
        // The DELETE route is replaced before the release is confirmed, so that call is answered
        // with a 500.
        TestServer.server.route("DELETE devices", (request, parts) -> ApiServer.Reply.text(500, "Failed"));
        releaseFirstDevice(main, devices);
        waitForReply();
        // A 500 is shown with the bad-gateway message.
        assertEquals(main.getString(R.string.str_bad_gateway), snackbar(main));
        // The device dialog stays open, so the user can try again.
        assertTrue(devices.isShowing());
    }

    @Test
    public void guestLoginWhenTheServerShowsRegistration() throws Exception {
        StartTest.home();
        // The first home screen is only used to fetch the server setting. btn_guest is checked on
        // a second screen built after showRegister has become 1.
        TestServer.idleUntil(() -> PageWerkzApp.showRegister == 1);
        MainActivity main = StartTest.home();
        assertTrue(main.findViewById(R.id.btn_guest).isShown());

        main.findViewById(R.id.btn_guest).performClick();
        TestServer.idleUntil(main::isFinishing);
        // The server maps the stored token to a guest user whose ID is the one the app stored.
        String guest = TestServer.server.sessions.get(PageWerkzApp.getToken());
        assertEquals(PageWerkzApp.getUserID(), guest);
        assertEquals("Guest", TestServer.server.find("users", "idUser", guest).getString("Username"));
        assertEquals("Reading Room|Account|", StartTest.tabTexts(next(main)));
    }

    @Test
    public void logOutAfterConfirmingShowsTheLoginForm() throws Exception {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        MainActivity main = StartTest.home();
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        // For a logged-in user, the login button reads as a change-user button.
        assertEquals(main.getString(R.string.str_chagne_user), text(main.findViewById(R.id.btn_login)));
        main.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirmation posted before the token is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", PageWerkzApp.getToken());
        MainActivity home = next(main);
        // The logged-out home screen has only the Account tab.
        assertEquals("Account|", StartTest.tabTexts(home));
        assertTrue(home.findViewById(R.id.loginLayout).isShown());
    }

    @Test
    public void accountTabShowsVersionsDatesAndBookCounts() throws Exception {
        MainActivity main = loggedIn("student@greenhill.test", "reading1");
        // Waits until a last API call has been recorded before the account panel is built.
        TestServer.idleUntil(() -> !PageWerkzApp.getLastAPICall().equals(""));
        // Only the first six characters of this hash, "9f86d0", are expected in the Library
        // Version text.
        PagerActivity.writeMD5ToLibrary("9f86d081884c7d659a2feaa0c55ad015");
        SQLiteDatabase db = BookTest.db("101.db");
        // A book row is inserted straight into the user's database. It is expected to count as the
        // one book on this device.
        db.execSQL("INSERT INTO books (idBook, Book, Version, idClass) VALUES ('B1', 'The River Reader', '#1.1#', 'C1')");
        db.close();
        new File(PageWerkzApp.getContentsDir() + "river_reader").mkdirs();
        try (RandomAccessFile page = new RandomAccessFile(PageWerkzApp.getContentsDir() + "river_reader/page.bin", "rw")) {
            // A file of 3 MiB plus 100 bytes is expected to be shown as "~3MB".
            page.setLength(3 * 1024 * 1024 + 100);
        }

        MainActivity home = next(main);
        ((TabLayout) home.findViewById(R.id.tabs_main)).getTabAt(1).select();
        // The date pattern uses the default locale, matching what the screen is expected to print.
        String today = new SimpleDateFormat("dd MMM yy").format(new Date());
        String[] expected = {"App Version " + DeviceInfo.getAppVersion(), "Library Version :9f86d0",
                "Authorized on " + today, "2", "1", "Book on this device [~3MB]"};
        // ids and expected are parallel arrays that are checked pair by pair.
        int[] ids = {R.id.txtAppVersion, R.id.txtAPIVersion, R.id.txtAuthorizeDate, R.id.numLibBooks,
                R.id.numLocalBooks, R.id.txtLocalBooks};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(home.findViewById(ids[i])));
        }
        String lastCheck = text(home.findViewById(R.id.txtLastCheck));
        // The last-check text must end with the current date and a two-digit hour and minute.
        assertTrue(lastCheck, lastCheck.matches("Last checked on " + today + " \\d\\d:\\d\\d"));
    }

    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        MainActivity main = StartTest.home();
        int[] codes = {400, 404, 500, 502, 504, 403};
        int[] messages = {R.string.str_bad_request, R.string.str_url_not_found, R.string.str_bad_gateway,
                R.string.str_bad_gateway, R.string.str_bad_gateway, R.string.str_auth_unsuccessful};
        // The loop runs one more time than there are codes. That last round stops the server and
        // expects the socket-timeout message.
        for (int i = 0; i <= codes.length; i++) {
            if (i < codes.length) {
                // The code is copied into a local so the lambda can capture it.
                int code = codes[i];
                TestServer.server.route("POST login", (request, parts) -> ApiServer.Reply.text(code, "Failed"));
            } else {
                TestServer.server.stop();
            }
            submit(main, "student@greenhill.test", "reading1");
            waitForReply();
            // 500, 502 and 504 all map to the bad-gateway message, and 403 maps to the
            // authentication message.
            int message = i < codes.length ? messages[i] : R.string.str_socket_timeout;
            assertEquals(main.getString(message), snackbar(main));
        }
    }

    @Test
    public void statusOtherThanZeroOrOneStaysLoggedOut() throws Exception {
        // User 101 is marked suspended before logging in. The login must then store no token and
        // leave the form open.
        TestServer.server.find("users", "idUser", "101").put("suspended", true);
        MainActivity main = StartTest.home();
        submit(main, "student@greenhill.test", "reading1");
        waitForReply();
        assertEquals("", PageWerkzApp.getToken());
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.loginLayout).isShown());
    }

    @Test
    public void replyMissingALaterFieldKeepsTheEarlierOnes() throws Exception {
        // Without UserType in the reply, the asserts expect the user ID, which is read before that
        // field, to be kept. The user type, API key and review flag stay empty.
        TestServer.server.find("users", "idUser", "101").remove("UserType");
        loggedIn("student@greenhill.test", "reading1");
        assertEquals("101", TestServer.server.sessions.get(PageWerkzApp.getToken()));
        assertEquals("101", PageWerkzApp.getUserID());
        assertEquals("", PageWerkzApp.getUserType());
        assertEquals("", PageWerkzApp.getApiKey());
        assertEquals("", PageWerkzApp.getReviewFlag());
    }
}
