/*
 * Robolectric tests cover the app's update info. A logged-out start of MainActivity fetches it
 * from the test server and stores it in PageWerkzApp, and the next start shows
 * UpdateCheckerFragment, which cannot be dismissed when the server's minimum version is above the
 * app's. Other tests reopen the dialog from the Account tab, run the WorkManager job that
 * refreshes the info, and check the worker's result on server errors. setUp restarts the server,
 * sets up a test WorkManager and rebuilds the REST adapter's base URL, in that order, before any
 * request is made.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.apiservice.ServiceGenerator;
import com.galnovel.pagewerkz.services.UpdateCheckerWorkManager;
import com.galnovel.pagewerkz.utils.UpdateCheckerFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Jobs 5, 6 and 14: the update dialog on start, the Account tab's update button, the daily check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Expected both as the stored store address and as the data of the VIEW intent the update
     * button starts.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.galnovel.pagewerkz";
    Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Installs a synchronous test WorkManager, so enqueued work runs only when the test driver
        // allows it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Built once a JVM, so possibly for an earlier test's server.
        ServiceGenerator.restAdapter = ServiceGenerator.restAdapter.newBuilder().baseUrl(PageWerkzApp.getApiBaseUrl()).build();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("PageWerkz", Context.MODE_PRIVATE);
    }

    /** Starts home after the intro, logged out, with no update info stored, until the server's reply is stored. */
    void startFetchingUpdateInfo() throws Exception {
        // Only the intro flag is set, so home skips the intro and stays logged out.
        prefs().edit().putString("FirstTimeLunch", "yes").commit();
        MainActivity main = StartTest.home();
        // getUpdateType returns -1 until a reply has been stored; the first start must not show
        // the dialog yet.
        TestServer.idleUntil(() -> PageWerkzApp.getUpdateType() != -1);
        assertNull(dialog(main));
    }

    static UpdateCheckerFragment dialog(MainActivity main) {
        // Runs pending fragment transactions first, so a dialog just shown or dismissed is found
        // or gone; null means none is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (UpdateCheckerFragment) main.getSupportFragmentManager().findFragmentByTag("UpdateCheckerDialog");
    }

    static String text(UpdateCheckerFragment dialog, int id) {
        return AccountTest.text(dialog.requireView().findViewById(id));
    }

    static void assertOpensStore(MainActivity main) {
        // Takes the next activity started by main, which must be a VIEW of the store address.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void startFetchesUpdateInfoAndTheNextStartOffersTheUpdate() throws Exception {
        startFetchingUpdateInfo();
        // Type 2 is an optional update: the next start's dialog can be cancelled, and Update now
        // opens the store and dismisses it.
        assertEquals(2, PageWerkzApp.getUpdateType());
        assertEquals("3.1.0", PageWerkzApp.getLatestVersion());
        assertEquals(STORE, PageWerkzApp.getPlayStoreUrl());
        assertEquals("Faster downloads. Fixes in the reader.", PageWerkzApp.getChangeLog());
        assertEquals("3.0.0", prefs().getString("MinimumVersion", ""));

        MainActivity main = StartTest.home();
        UpdateCheckerFragment update = dialog(main);
        assertTrue(update.isCancelable());
        assertEquals("Version 3.1.0", text(update, R.id.txtUpdateVersion));
        assertEquals("Faster downloads. Fixes in the reader.", text(update, R.id.txtUpdateChangeLog));
        update.requireView().findViewById(R.id.btnUpdateNow).performClick();
        assertOpensStore(main);
        assertNull(dialog(main));
    }

    @Test
    public void belowTheMinimumVersionTheUpdateIsForced() throws Exception {
        // Raising the server's minimum version above the app's gives type 3, a forced update.
        TestServer.server.data.getJSONObject("client").put("minimum", "3.1.0");
        startFetchingUpdateInfo();
        assertEquals(3, PageWerkzApp.getUpdateType());

        MainActivity main = StartTest.home();
        UpdateCheckerFragment update = dialog(main);
        assertFalse(update.isCancelable());
        assertEquals(View.GONE, update.requireView().findViewById(R.id.btnUpdateLater).getVisibility());
        // Back neither dismisses the dialog nor hides it; even after Update now opens the store it
        // stays showing.
        update.requireDialog().onBackPressed();
        update.requireView().findViewById(R.id.btnUpdateNow).performClick();
        assertOpensStore(main);
        assertTrue(dialog(main).requireDialog().isShowing());
    }

    @Test
    public void replyWithoutALaterFieldKeepsTheEarlierOnes() throws Exception {
        // A reply with only type and version leaves the store address and change log at their
        // empty defaults.
        TestServer.server.route("GET update", (request, parts) ->
                ApiServer.Reply.json(new JSONObject().put("updateType", 2).put("version", "3.1.0")));
        startFetchingUpdateInfo();
        assertEquals(2, PageWerkzApp.getUpdateType());
        assertEquals("3.1.0", PageWerkzApp.getLatestVersion());
        assertEquals("", PageWerkzApp.getPlayStoreUrl());
        assertEquals("", PageWerkzApp.getChangeLog());
    }

    @Test
    public void accountTabButtonOpensTheStoredUpdate() throws Exception {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        // The stored values are set directly, so the dialog shows at start without a fetch; Later
        // dismisses it.
        PageWerkzApp.setUpdateType(2);
        PageWerkzApp.setLatestVersion("3.1.0");
        PageWerkzApp.setPlayStoreUrl(STORE);
        PageWerkzApp.setChangeLog("Faster downloads.");
        MainActivity main = StartTest.home();
        dialog(main).requireView().findViewById(R.id.btnUpdateLater).performClick();
        assertNull(dialog(main));

        // With an update stored, the Account tab shows this button, and clicking it reopens the
        // dialog from the same stored values.
        View button = main.findViewById(R.id.tv_update_client_account_fragment);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("Version 3.1.0", text(dialog(main), R.id.txtUpdateVersion));
        assertEquals("Faster downloads.", text(dialog(main), R.id.txtUpdateChangeLog));
    }

    @Test
    public void dailyWorkStoresTheUpdateInfo() throws Exception {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        StartTest.home();
        WorkInfo work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(UpdateCheckerWorkManager.TAG_UPDATE_JOB_SERVICES).get().get(0);
        // The unique daily work waits for a connected network; until then the type stays 0, as
        // storeLogin wrote it.
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
        assertEquals(0, PageWerkzApp.getUpdateType());

        // Meeting the constraints runs the worker at once under the test driver, so the stored
        // values can be checked right after.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        assertEquals(2, PageWerkzApp.getUpdateType());
        assertEquals("3.1.0", PageWerkzApp.getLatestVersion());
        assertEquals(STORE, PageWerkzApp.getPlayStoreUrl());
        assertEquals("Faster downloads. Fixes in the reader.", PageWerkzApp.getChangeLog());
        assertEquals("3.0.0", prefs().getString("MinimumVersion", ""));
        // A direct run of the worker succeeds with "200" as its output.
        assertEquals(ListenableWorker.Result.success(new Data.Builder().putString(UpdateCheckerWorkManager.KEY_OUTPUT, "200").build()),
                TestListenableWorkerBuilder.from(context, UpdateCheckerWorkManager.class).build().startWork().get());
    }

    @Test
    public void workerFailsOnAServerErrorAndWithoutConnection() throws Exception {
        // Without the client section the server cannot answer the update request, and the worker
        // fails; with the server stopped it fails too.
        TestServer.server.data.remove("client");
        assertEquals(ListenableWorker.Result.failure(),
                TestListenableWorkerBuilder.from(context, UpdateCheckerWorkManager.class).build().startWork().get());
        TestServer.server.stop();
        assertEquals(ListenableWorker.Result.failure(),
                TestListenableWorkerBuilder.from(context, UpdateCheckerWorkManager.class).build().startWork().get());
        // Neither failure stored a type, so it is still -1, as no login wrote one in this test.
        assertEquals(-1, PageWerkzApp.getUpdateType());
    }
}
