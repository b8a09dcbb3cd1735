/*
 * Robolectric tests of the teacher's live-book tab, with user 201 logged in by setUp. liveBooks()
 * opens the third tab and waits for its three rows. open() clicks the row whose book and class
 * names match, then builds LiveBookDetailActivity from the intent MainActivity started. The tests
 * then check the detail's fields and the student grid, which leads into BookActivity. They also
 * drive the detail's download, first to success and then through a failed request, a failed
 * extraction, an error after extraction and a refused device registration. The server's state is
 * changed between clicks through TestServer.server.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.LiveBookDetailActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubserver.ApiServer;

/**
 * Job 24: the live-book tab, its detail with the class's students, a student's copy. On a phone of
 * 360x640 dp: Robolectric's default screen leaves the detail's grid no height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LiveBookTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Every test starts logged in as user 201 with token session-201. aFailedDownload… shows
        // that swapping this token for another gets the unauthorized message.
        TestServer.storeLogin("201", "session-201", "4", "true", "true");
    }

    /** Home as the teacher, the live-book tab with its rows of book and class. */
    static RecyclerView liveBooks() throws Exception {
        MainActivity main = StartTest.home();
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(2).select();
        RecyclerView rows = main.findViewById(R.id.rvLiveBooks);
        // Both counts are awaited because open() walks laid-out children, not adapter items: three
        // items with fewer bound views would miss rows.
        TestServer.idleUntil(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() == 3);
        return rows;
    }

    static LiveBookDetailActivity open(RecyclerView rows, String book, String className) {
        // There is no break, so every matching row is clicked; getNextStartedActivity then returns
        // the first intent started. Each name pair is expected to match a single row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text(row, R.id.txtBookRowName).equals(book) && text(row, R.id.txtBookRowState).equals(className)) {
                row.performClick();
            }
        }
        // The activity is read from MainActivity's static reference rather than a local, since
        // liveBooks() does not return it.
        Intent intent = shadowOf(MainActivity.activity).getNextStartedActivity();
        return Robolectric.buildActivity(LiveBookDetailActivity.class, intent).setup().get();
    }

    static String text(View parent, int id) {
        return AccountTest.text(parent.findViewById(id));
    }

    static RecyclerView studentsShown(LiveBookDetailActivity detail) throws Exception {
        RecyclerView students = detail.findViewById(R.id.userRecycler);
        // The adapter is set only after the students load. The wait also needs a view for every
        // item, because cells() reads children.
        TestServer.idleUntil(() -> students.getAdapter() != null
                && students.getChildCount() == students.getAdapter().getItemCount());
        return students;
    }

    @Test
    public void teacherOpensAClassBookAndAStudentsCopy() throws Exception {
        LiveBookDetailActivity detail = open(liveBooks(), "The River Reader", "Class 5A");
        assertEquals("C1", detail.getIntent().getStringExtra("CLASS_ID"));
        assertEquals("The River Reader", text(detail.getWindow().getDecorView(), R.id.txtBookName));
        assertEquals("Class 5A", text(detail.getWindow().getDecorView(), R.id.txtClassName));
        assertEquals("30 Jun 2027", text(detail.getWindow().getDecorView(), R.id.txtExpDate));

        RecyclerView students = studentsShown(detail);
        // The detail lays students out three to a row, on the 360dp-wide screen the class config
        // sets.
        assertEquals(3, ((GridLayoutManager) students.getLayoutManager()).getSpanCount());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.pBar).getVisibility());
        assertEquals("Sam Student|Tess Two|Fay Full|", cells(students));

        // Child 1 is Tess Two. Opening her copy starts BookActivity in live-book mode for class C1
        // and selects user 102.
        students.getChildAt(1).performClick();
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("B1", new JSONObject(reader.getStringExtra("book")).getString("idBook"));
        assertEquals("true", BookActivity.isLiveBook);
        assertEquals("C1", BookActivity.idClass);
        assertEquals("102", PageWerkzApp.getSelectedUserID());
    }

    @Test
    public void downloadFromTheDetailEndsWithClose() throws Exception {
        PageWerkzApp.setUUID("device-201");
        // Gives user 201 a settings database under the sync directory. After the download, the
        // books table of that database records B2 with its version and class.
        PageWerkzApp.copyFileFromAssets("setting.db", new File(PageWerkzApp.getSyncDir() + "settings/201.db"));
        LiveBookDetailActivity detail = open(liveBooks(), "Numbers at Play", "Class 6B");
        View download = detail.findViewById(R.id.btnDownload);
        download.performClick();
        TestServer.idleUntil(() -> download.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnCloseBook).getVisibility());
        assertEquals(detail.getString(R.string.str_close), text(detail.getWindow().getDecorView(), R.id.btnCloseBook));
        assertEquals("2.0", new String(Files.readAllBytes(new File(PageWerkzApp.getContentsDir() + "numbers_play/version.txt").toPath())));
        try (SQLiteDatabase db = BookTest.db("201.db")) {
            assertEquals("2.0|C2|Class 6B", DatabaseUtils.stringForQuery(db, "SELECT Version||'|'||idClass||'|'||ClassName FROM books WHERE idBook='B2'", null));
        }
        // The stub server's record of user 201 must list the book and this device as its first
        // bookDevices entry.
        JSONObject device = TestServer.server.find("users", "idUser", "201").getJSONArray("bookDevices").getJSONObject(0);
        assertEquals("B2|device-201", device.getString("idBook") + "|" + device.getString("idDevice"));
    }

    @Test
    public void aFailedDownloadExtractionOrRegistrationResetsTheDetail() throws Exception {
        PageWerkzApp.setUUID("device-201");
        LiveBookDetailActivity detail = open(liveBooks(), "Numbers at Play", "Class 6B");
        View download = detail.findViewById(R.id.btnDownload);
        // A token the server refuses: the download resets with the unauthorized snackbar and the
        // button enabled again.
        PageWerkzApp.setToken("expired");
        download.performClick();
        TestServer.idleUntil(() -> download.getVisibility() == View.VISIBLE && download.isEnabled());
        assertEquals(detail.getString(R.string.str_unauthorzed), text(detail.getWindow().getDecorView(), R.id.snackbar_text));

        PageWerkzApp.setToken("session-201");
        // With this Size on B2 the extraction fails: txtExtractFail shows, the button is back and
        // enabled, and downFlag is false. The single string checks all three values at once.
        TestServer.server.find("books", "idBook", "B2").put("Size", 60);
        download.performClick();
        TestServer.idleUntil(() -> detail.findViewById(R.id.txtExtractFail).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE + "|true|false", download.getVisibility() + "|" + download.isEnabled() + "|" + LiveBookDetailActivity.downFlag);

        // An error after the extraction (here no CarrotZ database to record the download in).
        detail.findViewById(R.id.txtExtractFail).setVisibility(View.INVISIBLE);
        // txtExtractFail is hidden again above, so the next wait sees a new failure rather than
        // the old one.
        TestServer.server.find("books", "idBook", "B2").remove("Size");
        PageWerkzApp.setCarrotZFlag("true");
        download.performClick();
        TestServer.idleUntil(() -> detail.findViewById(R.id.txtExtractFail).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE + "|true|false", download.getVisibility() + "|" + download.isEnabled() + "|" + LiveBookDetailActivity.downFlag);

        // The device's registration of the download fails.
        PageWerkzApp.setCarrotZFlag("false");
        // Every book registration now answers 500, which the detail reports as a bad gateway and
        // recovers from.
        TestServer.server.route("POST books", (request, parts) -> ApiServer.Reply.text(500, "Failed"));
        download.performClick();
        TestServer.idleUntil(() -> download.getVisibility() == View.VISIBLE && download.isEnabled());
        assertEquals(detail.getString(R.string.str_bad_gateway), AccountTest.snackbar(detail));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    static String cells(RecyclerView students) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < students.getChildCount(); i++) {
            // The cast means each grid child must itself be a TextView; the names are joined with
            // a trailing '|'.
            names.append(((TextView) students.getChildAt(i)).getText()).append('|');
        }
        return names.toString();
    }
}
