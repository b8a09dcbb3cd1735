/*
 * Robolectric tests that tap the Account tab's buttons on the home screen, start the screen each
 * one opens and check what it shows and what it writes back to PageWerkzApp's stored settings or
 * to the server's data. Each test stores a login state with TestServer.storeLogin and builds the
 * home activity through StartTest.home. The open helper turns a button tap into the started
 * activity and checks that it is the expected screen. The send helper types into a field, taps a
 * button and waits until a result text appears. TestServer.start runs before every test, so every
 * screen below talks to a running server.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.ForgetPasswordActivity;
import com.galnovel.pagewerkz.activity.LegacyActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.SettingActivity;
import com.galnovel.pagewerkz.claimcode.QRCodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: the Account tab's settings, legacy, claim, forgot password and quick guide. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() throws Exception {
        // The server must be running before any screen is built, because the home screen and the
        // claim and reset screens all make calls to it.
        TestServer.start();
    }

    /** Taps the Account tab's view and starts the screen it opens, checking which one. */
    static <T extends Activity> T open(MainActivity main, int viewId, Class<T> screen) {
        // getNextStartedActivity returns the intent Robolectric recorded for the tap. If the tap
        // started nothing it is null, and the next line fails with a NullPointerException rather
        // than an assertion message.
        main.findViewById(viewId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Comparing the class name makes a tap that opens the wrong screen fail here, not at some
        // later assertion.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the captured intent hands its extras to the new screen. setup takes the
        // screen through create, start and resume, so its views are ready to use.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Types text into fieldId, taps buttonId and waits until the resultId TextView holds any text,
     * then returns that text. The result view must start empty, or the wait ends at once and
     * returns old text.
     */
    static String send(Activity screen, int fieldId, String text, int buttonId, int resultId) throws Exception {
        ((EditText) screen.findViewById(fieldId)).setText(text);
        screen.findViewById(buttonId).performClick();
        TextView result = screen.findViewById(resultId);
        // Waiting for a non-empty result is how the helper learns that the server's reply has been
        // handled.
        TestServer.idleUntil(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void settingsShowTheStoredFlagsAndStoreChanges() {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        // The flags are stored as the strings "true" and "false", and the switches on the settings
        // screen are expected to mirror them.
        PageWerkzApp.setEgazetteFlag("false");
        PageWerkzApp.setCarrotZFlag("true");
        PageWerkzApp.setSoundingFlag("true");
        PageWerkzApp.setPrefHighLight("true");
        SettingActivity settings = open(StartTest.home(), R.id.btn_Setting, SettingActivity.class);
        Switch egazette = settings.findViewById(R.id.swEgazette);
        Switch highlight = settings.findViewById(R.id.swHighlight);
        assertFalse(egazette.isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.swCarrotz)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.swSoundingBoard)).isChecked());
        assertTrue(highlight.isChecked());

        // Clicking a Switch toggles it, so the stored values flip: egazette goes from "false" to
        // "true" and highlight from "true" to "false", with no save step needed.
        egazette.performClick();
        highlight.performClick();
        assertEquals("true", PageWerkzApp.getEgazetteFlag());
        assertEquals("false", PageWerkzApp.getPrefHighLight());
        settings.findViewById(R.id.btnInfoScreenClose).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void legacyShowsTermsAndLicences() {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        LegacyActivity legacy = open(StartTest.home(), R.id.btn_Legacy, LegacyActivity.class);
        assertTrue(((TextView) legacy.findViewById(R.id.txtLegacy)).getText().toString().contains("Licences"));
    }

    @Test
    public void claimedCodeBringsTheClassBooksToTheReadingRoom() throws Exception {
        TestServer.storeLogin("301", "session-301", "1", "false", "false");
        // myBooks is cleared so that the wait below ends only once the home screen has loaded user
        // 301's list again.
        PageWerkzApp.myBooks = null;
        MainActivity main = StartTest.home();
        TestServer.idleUntil(() -> PageWerkzApp.myBooks != null);
        // User 301 starts with no books, so the two rows checked later can only come from the
        // claim.
        assertEquals(0, PageWerkzApp.myBooks.length());

        QRCodeCaptureActivity claim = open(main, R.id.btnClaim, QRCodeCaptureActivity.class);
        // The server accepts this code, and the success text is expected to be formatted with the
        // class name "Summer Reading".
        String result = send(claim, R.id.etClaimCode, "SUMMER-2027", R.id.btnClaimCode, R.id.txtClaimResult);
        assertEquals(claim.getString(R.string.str_claim_code_done, "Summer Reading"), result);
        // The claim must also refresh PageWerkzApp.myBooks for the home screen that is still open.
        // The reading room adapter is then expected to show both books.
        TestServer.idleUntil(() -> PageWerkzApp.myBooks.length() == 2);
        RecyclerView list = main.findViewById(R.id.rvReadingRoom);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void unknownClaimCodeIsRefusedAndClaimsNothing() throws Exception {
        TestServer.storeLogin("301", "session-301", "1", "false", "false");
        QRCodeCaptureActivity claim = open(StartTest.home(), R.id.btnClaim, QRCodeCaptureActivity.class);
        String result = send(claim, R.id.etClaimCode, "WINTER-2027", R.id.btnClaimCode, R.id.txtClaimResult);
        assertEquals(claim.getString(R.string.str_claim_code_unknown), result);
        // A refused code must leave the server-side user 301 with an empty classes array.
        assertEquals(0, TestServer.server.find("users", "idUser", "301").getJSONArray("classes").length());
    }

    @Test
    public void claimOfflineShowsTheErrorDialogAndOpensNothing() {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        MainActivity main = StartTest.home();
        ConnectivityManager cm = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device looks offline to code that checks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.btnClaim).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.str_internet_problem),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A null result means the claim tap started no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmail() throws Exception {
        // With every login field empty, the test expects the logged-out home screen, which carries
        // the forgot-password link.
        TestServer.storeLogin("", "", "", "", "");
        ForgetPasswordActivity forgot = open(StartTest.home(), R.id.txtForgetPassword, ForgetPasswordActivity.class);
        // The address has surrounding spaces and capitals, while the expected message holds it
        // trimmed and in lower case.
        String result = send(forgot, R.id.etForgetEmail, " Student@GreenHill.test ", R.id.btnSendReset, R.id.txtForgetResult);
        assertEquals(forgot.getString(R.string.str_forget_password_sent, "student@greenhill.test"), result);
        // User 101 owns this address, so that record must carry the reset request.
        assertTrue(TestServer.server.find("users", "idUser", "101").getBoolean("resetRequested"));
    }

    @Test
    public void forgotPasswordForAnUnknownEmailSaysSo() throws Exception {
        TestServer.storeLogin("", "", "", "", "");
        ForgetPasswordActivity forgot = open(StartTest.home(), R.id.txtForgetPassword, ForgetPasswordActivity.class);
        String result = send(forgot, R.id.etForgetEmail, "nobody@greenhill.test", R.id.btnSendReset, R.id.txtForgetResult);
        assertEquals(forgot.getString(R.string.str_forget_password_unknown), result);
    }

    @Test
    public void quickGuideShowsTheBundledGuideAndCloses() throws Exception {
        TestServer.storeLogin("", "", "", "", "");
        MainActivity main = StartTest.home();
        main.findViewById(R.id.btnQuickGuide).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView guide = dialog.findViewById(R.id.eulawebView);
        // The dialog's WebView must have loaded the guide from the app's bundled assets.
        assertEquals("file:///android_asset/quick_guide/index.html", shadowOf(guide).getLastLoadedUrl());
        // Opening the asset throws an IOException if the file is not bundled, so this line fails
        // the test when the guide is missing.
        main.getAssets().open("quick_guide/index.html").close();
        dialog.findViewById(R.id.btnCloseQG).performClick();
        // The close button must dismiss the dialog, not just hide its content.
        assertFalse(dialog.isShowing());
    }
}
