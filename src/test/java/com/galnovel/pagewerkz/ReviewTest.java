/*
 * Robolectric tests drive the teacher's review tab of MainActivity on a tablet-sized screen,
 * against a test server that setUp restarts for each test. setUp also stores a login for user 201
 * with the review and live-book flags set, and copies a settings database from assets. Helpers
 * open the tab, wait on the main looper until ReviewFragment's static submission list turns
 * visible, and press the download-all button to sync again. They also flatten the list's rows into
 * text for comparison. Tests edit the server's JSON between syncs, so openReview must run first:
 * the other helpers read main and the fragment's static views.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.adapter.TabsPagerAdapter;
import com.galnovel.pagewerkz.fragment.ReviewFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.ApiServer;

/** Job 25: the teacher's review tab on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
public class ReviewTest {

    /**
     * Set by openReview or directly by a test; syncAgain finds the download button through it, so
     * it must be assigned before that helper runs.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Replaces any running server with one loaded from the seed data, so JSON edits made by an
        // earlier test do not carry over.
        TestServer.start();
        // User type "4" with review and live book both "true": on this tablet configuration
        // StartTest shows four tabs, with Review at index 3.
        TestServer.storeLogin("201", "session-201", "4", "true", "true");
        // Copied before any activity starts, under a name keyed by the user id stored just above.
        PageWerkzApp.copyFileFromAssets("setting.db", new File(PageWerkzApp.getSyncDir() + "settings/201.db"));
    }

    private void openReview() {
        // Builds home with the stored login; selecting index 3 relies on the live-book tab sitting
        // before Review.
        main = StartTest.home();
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(3).select();
        // Runs the work queued by the tab selection, so the fragment is created and its static
        // views are assigned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitList() throws InterruptedException {
        // The list's visibility is the signal that the sync finished; idleUntil gives up with an
        // AssertionError after about ten seconds.
        TestServer.idleUntil(() -> ReviewFragment.submission.getVisibility() == View.VISIBLE);
    }

    private void syncAgain() throws InterruptedException {
        // Restarts the sync from the fragment's button; awaitList then idles, so the click's
        // queued work runs before the visibility check.
        main.findViewById(R.id.btnDownloadAllSub).performClick();
        awaitList();
    }

    /** The texts of the list's rows as shown, one row a line. */
    private static String rows() {
        RecyclerView list = ReviewFragment.submission;
        // A RecyclerView only creates row views during layout, so an exact 800 by 1200 pass is
        // forced; only rows that fit in that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        // Finishes pending add and remove animations, so rows removed by a collapse are no longer
        // counted as children.
        list.getItemAnimator().endAnimations();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each attached row adds its visible texts, each followed by '|', then a newline; an
            // empty list yields "".
            texts(list.getChildAt(i), rows);
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void texts(View view, StringBuilder into) {
        // Hidden TextViews add nothing, which is why the second assignment's row has no "Closes:"
        // part. Views that are neither text nor groups are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            // Depth-first, so texts come out in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static void tapRow(int row) {
        // The index counts currently attached children, so it depends on the last layout; call
        // rows() after a change that adds rows.
        ReviewFragment.submission.getChildAt(row).performClick();
    }

    private static JSONObject seedSubmission(int assignment, int submission) throws Exception {
        // Returns assignments[assignment].submissions[submission] from the server's data itself,
        // so puts on it change what the next sync serves.
        return TestServer.server.data.getJSONArray("assignments").getJSONObject(assignment)
                .getJSONArray("submissions").getJSONObject(submission);
    }

    @Test
    public void reviewTabDownloadsTheSubmissionsAndListsTheAssignments() throws Exception {
        openReview();
        awaitList();
        // 3 is the total of the per-assignment counts shown in the rows below (2 plus 1).
        assertEquals("ReviewLite(3)", AccountTest.text(main.findViewById(R.id.reviewTitle)));
        assertEquals("2 Active Assignments", AccountTest.text(main.findViewById(R.id.totalCount)));
        // Answers are stored under sync dir, book dir, user 201, Grading, then the submitter's id;
        // three files match the three submissions.
        assertTrue(new File(PageWerkzApp.getSyncDir() + "river_reader/201/Grading/101/Answers_ACT_RIVERS.db").isFile());
        assertTrue(new File(PageWerkzApp.getSyncDir() + "river_reader/201/Grading/102/Answers_ACT_RIVERS.db").isFile());
        assertTrue(new File(PageWerkzApp.getSyncDir() + "numbers_play/201/Grading/101/Answers_ACT_COUNT.db").isFile());
        assertEquals("River quiz|Class 5A|Due: 2026-12-01T00:00:00|Closes: 2026-12-15T00:00:00|2|\n"
                + "Counting game|Class 6B|Due: 2026-12-10T00:00:00|1|\n", rows());

        tapRow(0);
        // Expanding the first assignment adds its two submissions: 2 assignment rows plus 2
        // submission rows give 4 lines.
        assertEquals(4, rows().split("\n").length);
        assertTrue(rows().contains("Sam Student|2026-11-28T10:15:00|Base: 10|Score: 8|"));
        // Row 3 is now the second assignment. Tapping it collapses the first and expands the
        // second, so only its single submission shows, with empty base and score.
        tapRow(3);
        assertEquals("River quiz|Class 5A|Due: 2026-12-01T00:00:00|Closes: 2026-12-15T00:00:00|2|\n"
                + "Counting game|Class 6B|Due: 2026-12-10T00:00:00|1|\n"
                + "Sam Student|2026-12-02T14:30:00|Base: |Score: |\n", rows());
        main.findViewById(R.id.btnCollapse).performClick();
        // The collapse button leaves only the two assignment rows.
        assertEquals(2, rows().split("\n").length);
    }

    @Test
    public void aSubmissionOpensInReviewModeAndReadOpensTheReaderOnIt() throws Exception {
        openReview();
        awaitList();
        // Waits until the app's book list is loaded before tapping, since the extras built by the
        // tap include the book's name.
        TestServer.idleUntil(() -> PageWerkzApp.myBooks != null);
        tapRow(0);
        // Lays out the rows the expansion added, so index 2 refers to the first assignment's
        // second submission (S2 by user 102).
        rows();
        tapRow(2);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("{\"idSubmission\":\"S2\",\"idUser\":\"102\",\"idBook\":\"B1\",\"book_dir\":\"river_reader\","
                + "\"Activity\":\"act_rivers\",\"isReview\":\"true\",\"bookName\":\"The River Reader\"}", detail.getStringExtra("bookContents"));

        // The detail screen is built with the book's contents directory present.
        new File(PageWerkzApp.getContentsDir() + "river_reader").mkdirs();
        MyDetailActivity screen = Robolectric.buildActivity(MyDetailActivity.class, detail).setup().get();
        assertEquals("The River Reader", AccountTest.text(screen.findViewById(R.id.txtBookName)));
        // The read button passes the review fields on as separate extras instead of the single
        // JSON string.
        screen.findViewById(R.id.btnReadBook).performClick();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("S2", reader.getStringExtra("idSubmission"));
        assertEquals("102", reader.getStringExtra("idUser"));
        assertEquals("river_reader", reader.getStringExtra("book_dir"));
        assertEquals("act_rivers", reader.getStringExtra("Activity"));
        assertEquals("true", reader.getStringExtra("isReview"));
    }

    @Test
    public void withoutLiveBooksTheReviewTabAtTwoShowsTheReview() throws Exception {
        // With the live-book flag "false" there are only three tabs, so Review moves to index 2.
        TestServer.storeLogin("201", "session-201", "4", "true", "false");
        main = StartTest.home();
        assertEquals("Reading Room|Account|Review|", StartTest.tabTexts(main));
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TabsPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(2) instanceof ReviewFragment);
        awaitList();
    }

    @Test
    public void anEmptyListShowsItsMessage() throws Exception {
        TestServer.server.data.put("assignments", new JSONArray());
        openReview();
        // With no assignments the list does not become visible, so the wait is on the fragment's
        // message text instead.
        TestServer.idleUntil(() -> ReviewFragment.txtDownloading.getText().toString().equals("No Submissions have been Submitted"));
        assertEquals("0 Active Assignments", AccountTest.text(main.findViewById(R.id.totalCount)));
        assertEquals("", rows());
    }

    @Test
    public void aRefreshThatFindsNoSubmissionsShowsTheListAgain() throws Exception {
        openReview();
        awaitList();
        // Empties the assignments after a sync that found some; passing only needs the list to
        // turn visible again before the timeout.
        TestServer.server.data.put("assignments", new JSONArray());
        syncAgain();
    }

    @Test
    public void failedSubmissionDownloadsAreToldAndTheListStillShows() throws Exception {
        // Every answers download gets a 500 reply; the list must still appear and the fragment
        // shows the failure toast.
        TestServer.server.route("GET answers", (request, parts) -> ApiServer.Reply.text(500, "Failed"));
        openReview();
        awaitList();
        assertEquals("SUBMIT DOWNLOAD UNSUCCESSFUL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileSubmissionsDownloadLetsThemFinish() throws Exception {
        // A static counter that keeps its value between tests in the same JVM, so it is reset
        // before the loop waits for 3.
        ReviewFragment.totalSubmit = 0;
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.tabs_main)).getTabAt(3).select();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One task at a time, up to the read that starts the downloads.
        long end = System.currentTimeMillis() + 10000;
        // Runs looper tasks one at a time and stops once the fragment has counted all three seed
        // submissions, before the downloads finish. Sleeping while idle lets background replies
        // post more tasks.
        while (ReviewFragment.totalSubmit != 3 && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // Destroys the activity mid-download; the wait below passes only if the remaining answer
        // files are still written.
        home.pause().stop().destroy();
        TestServer.idleUntil(() -> new File(PageWerkzApp.getSyncDir() + "numbers_play/201/Grading/101/Answers_ACT_COUNT.db").isFile()
                && new File(PageWerkzApp.getSyncDir() + "river_reader/201/Grading/102/Answers_ACT_RIVERS.db").isFile());
    }

    @Test
    public void storedSubmissionsAreNotFetchedAgainButCountedAndTheirDatesRefreshed() throws Exception {
        openReview();
        awaitList();
        File answers = new File(PageWerkzApp.getSyncDir() + "river_reader/201/Grading/101/Answers_ACT_RIVERS.db");
        // Marks the stored file with a known time; after the sync it must be unchanged, showing
        // the file was not fetched again.
        answers.setLastModified(1000);
        TestServer.server.data.getJSONArray("assignments").getJSONObject(0)
                .put("dueDate", "2026-12-05T00:00:00").put("closeDate", "2026-12-20T00:00:00");

        syncAgain();
        assertEquals(1000, answers.lastModified());
        assertEquals("ReviewLite(3)", AccountTest.text(main.findViewById(R.id.reviewTitle)));
        assertEquals("River quiz|Class 5A|Due: 2026-12-05T00:00:00|Closes: 2026-12-20T00:00:00|2|\n"
                + "Counting game|Class 6B|Due: 2026-12-10T00:00:00|1|\n", rows());
    }

    @Test
    public void feedbackCopiesBaseAndScoreOnlyOnce() throws Exception {
        openReview();
        awaitList();
        // Gives Tess Two's submission feedback with base 10 and score 7; the sync copies these
        // into the stored submission.
        seedSubmission(0, 1).put("feedback", true).put("base", "10").put("score", "7");
        syncAgain();
        // A later score change; the row still showing 7 proves values are copied only on the first
        // sync that sees the feedback.
        seedSubmission(0, 1).put("score", "9");
        syncAgain();
        tapRow(0);
        assertTrue(rows().contains("Tess Two|2026-11-29T09:00:00|Base: 10|Score: 7|"));
    }

    @Test
    public void offlineShowsTheDialogAndFetchesNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) PageWerkzApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tab shows the network error dialog, and no book directory is
        // created under the sync dir.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openReview();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.str_network_error_text), AccountTest.text(dialog.findViewById(android.R.id.message)));
        assertTrue(!new File(PageWerkzApp.getSyncDir() + "river_reader").exists());
    }
}
