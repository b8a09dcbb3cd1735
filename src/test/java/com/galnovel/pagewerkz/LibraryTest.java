/*
 * Robolectric tests of how the reader library under the library directory is replaced, either from
 * the bundled main.zip at start-up or from the server from the Account tab. Each test seeds an
 * earlier install with installed(), stores a login through TestServer and opens home with
 * StartTest.home(). It then idles the main looper until a visible condition holds. Finally it
 * checks reader/version.txt and the hash that Utality.readHashforLibrary returns. Server-side
 * cases change the stub server's behaviour before the click: a replacement route for "GET files",
 * or the holdBodies latch that stalls response bodies.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.utils.Utality;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ApiServer;

/** Jobs 4 and 12: the reader library synced from main.zip after a version change, updated from the Account tab. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Hash stored as the earlier install's MD5 in the tests that expect the bundled zip to be
     * extracted, or the library to be left alone.
     */
    static final String OLD_MD5 = "0123456789abcdef0123456789abcdef";
    /**
     * Recomputed before each test from the asset zip, resolved against the working directory.
     * Tests compare the stored hash with it after a bundled extraction.
     */
    String bundledMd5;

    @Before
    public void setUp() throws Exception {
        // Every test reaches the stub server through TestServer, so it is started before any login
        // is stored or activity is opened.
        TestServer.start();
        bundledMd5 = Utality.generateMD5forLib(new File("src/main/assets/main.zip"));
    }

    /** A library as an earlier install left it: its version file and stored MD5. */
    static void installed(String version, String md5) throws IOException {
        // The same file libraryVersion() reads back. mkdirs is needed because reader/ may not
        // exist yet in a fresh test sandbox.
        File file = new File(PageWerkzApp.getLibraryDir(), "reader/version.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), version.getBytes());
        // The tests expect the value stored here to be what Utality.readHashforLibrary returns
        // until a sync replaces it.
        PagerActivity.writeMD5ToLibrary(md5);
    }

    static String libraryVersion() throws IOException {
        // Trimmed so trailing whitespace in the file cannot break equality with expectations such
        // as "1.0.0".
        return new String(Files.readAllBytes(new File(PageWerkzApp.getLibraryDir(), "reader/version.txt").toPath())).trim();
    }

    static View updateButtonShown(MainActivity main) throws Exception {
        View update = main.findViewById(R.id.tv_update_plugin_account_fragment);
        // The button turns visible only after the server's library list arrives off the main
        // thread, so the looper is idled until then.
        TestServer.idleUntil(() -> update.getVisibility() == View.VISIBLE);
        return update;
    }

    @Test
    public void appVersionChangeExtractsTheBundledLibrary() throws Exception {
        installed("0.9.0", OLD_MD5);
        // Empty strings in every login field, so home opens with no logged-in user.
        TestServer.storeLogin("", "", "", "", "");
        // A stored app version that is set but older makes home run the bundled sync; the test
        // below shows it is then advanced to 3.0.11.
        PageWerkzApp.setAppVersion("3.0.10");
        StartTest.home();
        // The sync shows a ProgressDialog while extracting, and the test waits for it to close
        // before reading the results.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestServer.idleUntil(() -> !progress.isShowing());
        assertEquals("1.0.0", libraryVersion());
        assertEquals(bundledMd5, Utality.readHashforLibrary());
        assertEquals("3.0.11", PageWerkzApp.getAppVersion());
    }

    @Test
    public void sameMd5AsTheBundledLibraryExtractsNothing() throws Exception {
        // The stored hash equals the bundled one, so no extraction is expected: no dialog, and
        // version.txt keeps "kept", while the app version is still advanced.
        installed("kept", bundledMd5);
        TestServer.storeLogin("", "", "", "", "");
        PageWerkzApp.setAppVersion("3.0.10");
        StartTest.home();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("kept", libraryVersion());
        assertEquals("3.0.11", PageWerkzApp.getAppVersion());
    }

    @Test
    public void emptyStoredVersionSkipsTheSync() throws Exception {
        // No app version is stored, so it stays "": the sync is skipped, main.zip is never copied
        // into the library directory, and the old hash survives.
        installed("0.9.0", OLD_MD5);
        TestServer.storeLogin("", "", "", "", "");
        StartTest.home();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(PageWerkzApp.getLibraryDir(), "main.zip").exists());
        assertEquals(OLD_MD5, Utality.readHashforLibrary());
        assertEquals("", PageWerkzApp.getAppVersion());
    }

    @Test
    public void accountTabUpdatesTheLibraryFromTheServer() throws Exception {
        installed("1.0.0", bundledMd5);
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        MainActivity main = StartTest.home();
        View update = updateButtonShown(main);
        // The MD5 the server lists for its first library. The wait below ends only once that hash
        // has been stored locally.
        String serverMd5 = PageWerkzApp.libraries.getJSONObject(0).getString("MD5Android");

        update.performClick();
        TestServer.idleUntil(() -> serverMd5.equals(Utality.readHashforLibrary()));
        assertEquals("3.1.0", libraryVersion());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.progressBar2);
        // A finished download leaves the dialog's bar at its maximum.
        assertEquals(bar.getMax(), bar.getProgress());

        // Clearing the static list makes home fetch it again. With the stored hash now matching
        // the server's, the update button must stay GONE.
        PageWerkzApp.libraries = null; // a new process
        MainActivity again = StartTest.home();
        TestServer.idleUntil(() -> PageWerkzApp.libraries != null);
        assertEquals(View.GONE, again.findViewById(R.id.tv_update_plugin_account_fragment).getVisibility());
    }

    @Test
    public void zipWithAnotherMd5IsDeletedAndTheLibraryKept() throws Exception {
        installed("1.0.0", bundledMd5);
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory into bytes before
        // toByteArray is read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("reader/version.txt"));
            zip.write("9.9.9".getBytes());
        }
        // Every file download now answers with this hand-made zip, whose contents are not the
        // library the server lists under MD5Android.
        TestServer.server.route("GET files", (request, parts) -> new ApiServer.Reply(200, bytes.toByteArray(), "application/zip"));
        MainActivity main = StartTest.home();

        updateButtonShown(main).performClick();
        TestServer.idleUntil(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.str_library_download_failed),
                AccountTest.text(main.findViewById(R.id.snackbar_text)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The rejected download must also leave no temp_ file behind in the cache directory.
        assertEquals(0, main.getCacheDir().list((dir, name) -> name.startsWith("temp_")).length);
        assertEquals("1.0.0", libraryVersion());
        assertEquals(bundledMd5, Utality.readHashforLibrary());
    }

    @Test
    public void connectivityChangeCancelsARunningDownload() throws Exception {
        installed("1.0.0", bundledMd5);
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        MainActivity main = StartTest.home();
        View update = updateButtonShown(main);
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Response bodies are held until the latch counts down, so the download is still running
        // when connectivity drops.
        TestServer.server.holdBodies = slowNetwork;

        update.performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With no active network, the CONNECTIVITY_ACTION broadcast must close the dialog and hide
        // the update button.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, update.getVisibility());

        // The sleeps let the held body reach the download thread after cancellation. The checks
        // after them prove that a late body does not install the library.
        Thread.sleep(300);
        slowNetwork.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0.0", libraryVersion());
        assertEquals(bundledMd5, Utality.readHashforLibrary());
    }
}
