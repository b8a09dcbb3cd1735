/*
 * Robolectric tests for the reading room and store lists, the book detail screen, downloading,
 * choosing a version, updating, removing and reading a book, and how download failures and
 * cancelling reset the screen. setUp logs in user 101 with a fixed device ID and copies the
 * settings databases from the assets. It also clears the static book lists, so each test's home
 * screen loads them again. Helpers put The River Reader on the device as if already downloaded,
 * read its stored version back, list or tap RecyclerView rows, and open home and then the detail
 * screen. Tests change the server's book data, routes or the token beforehand to force each path.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.BookStoreActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import br.tiagohm.markdownview.MarkdownView;
import stubserver.ApiServer;

/** Jobs 16 to 23: reading room, store, book detail, download, versions, update, remove, read. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    static final String RIVER = "The River Reader", NUMBERS = "Numbers at Play";
    /**
     * Set by home and detail. text, shown, tapAndWait and the reset check read detail, so detail
     * must be called first.
     */
    MainActivity main;
    MyDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        PageWerkzApp.setCarrotZFlag("true");
        PageWerkzApp.setUUID("device-1");
        // The user's settings databases come from the bundled assets before every test, and the
        // helpers below read and write them.
        PageWerkzApp.copyFileFromAssets("setting.db", new File(PageWerkzApp.getSyncDir() + "settings/101.db"));
        PageWerkzApp.copyFileFromAssets("setting_carrotz.db", new File(PageWerkzApp.getSyncDir() + "settings/101_carrotz.db"));
        // The static lists are cleared so that a list loaded by an earlier test cannot satisfy the
        // waits in home.
        PageWerkzApp.myBooks = PageWerkzApp.newBooks = PageWerkzApp.updateBooks = null;
        ReadingRoomFragment.catalougeBooks = new JSONArray();
    }

    static SQLiteDatabase db(String name) {
        // Flag 0 opens the database for reading and writing. Callers close it.
        return SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "settings/" + name, null, 0);
    }

    static File river(String file) {
        return new File(PageWerkzApp.getContentsDir() + "river_reader/" + file);
    }

    static String read(String file) throws Exception {
        // trim drops any trailing newline, so a version file compares equal to "1.1".
        return new String(Files.readAllBytes(river(file).toPath())).trim();
    }

    /** The River Reader on the device as a download of that version leaves it. */
    static void riverOnDevice(String version) throws Exception {
        ContentValues row = new ContentValues();
        // Column names and values alternate, so the loop steps by two. The version is stored
        // wrapped in '#', so "1.0" becomes "#1.0#", while version.txt holds it plain.
        String[] columns = {"idBook", "B1", "Book", RIVER, "Version", "#" + version + "#", "Url", "books/B1/river_reader.zip",
                "Color", "2", "NumPages", "3", "size", "580", "Description", "Rivers", "Thumbnail", "river_reader.png",
                "OnlineRequired", "false", "MobileSupport", "true", "idClass", "C1", "ClassName", "Class 5A", "endDate", "2027-06-30T00:00:00"};
        for (int i = 0; i < columns.length; i += 2) {
            row.put(columns[i], columns[i + 1]);
        }
        SQLiteDatabase db = db("101.db");
        db.insert("books", null, row);
        db.close();
        river("").mkdirs();
        Files.write(river("version.txt").toPath(), version.getBytes());
        // index.html holds "old" so that tests can tell whether a download replaced it.
        Files.write(river("index.html").toPath(), "old".getBytes());
    }

    static String storedVersion() {
        try (SQLiteDatabase db = db("101.db")) {
            // stringForQuery throws SQLiteDoneException when there is no row, and that is returned
            // as null, meaning the book is not stored.
            return DatabaseUtils.stringForQuery(db, "SELECT Version FROM books WHERE idBook='B1'", null);
        } catch (SQLiteDoneException e) {
            return null;
        }
    }

    /** The rows' names and states, "name:state|..."; with a name, taps that row and returns the started intent. */
    static Object rows(Activity activity, int id, String tap) {
        RecyclerView list = activity.findViewById(id);
        // The list is measured and laid out at 480 by 1600 so that it has child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtBookRowName), state = list.getChildAt(i).findViewById(R.id.txtBookRowState);
            // A hidden state adds nothing to the text, so a row reads as "Numbers at Play:New|" or
            // "The River Reader|".
            texts.append(name.getText()).append(state.getVisibility() == View.VISIBLE ? ":" + state.getText() : "").append('|');
            // On a match the row is tapped and the intent it started is returned instead of the
            // text. That intent is null if the tap started nothing.
            if (name.getText().toString().equals(tap)) {
                list.getChildAt(i).performClick();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        return texts.toString();
    }

    void home() throws Exception {
        main = StartTest.home();
        // split drops the trailing empty part, so "A|B|" gives two parts and an empty list gives
        // one. The wait therefore ends when exactly two rows are shown.
        TestServer.idleUntil(() -> rows(main, R.id.rvReadingRoom, null).toString().split("\\|").length == 2);
    }

    void detail(String name) throws Exception {
        home();
        // Taps the named row in the reading room and builds the detail screen from the intent that
        // tap started.
        detail = Robolectric.buildActivity(MyDetailActivity.class, (Intent) rows(main, R.id.rvReadingRoom, name)).setup().get();
    }

    String text(int id) {
        return AccountTest.text(detail.findViewById(id));
    }

    boolean shown(int id) {
        return detail.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tapAndWait(int id, BooleanSupplier until) throws Exception {
        detail.findViewById(id).performClick();
        TestServer.idleUntil(until);
    }

    /** Downloads and waits for the snackbar and the screen as before: returns the snackbar's text. */
    String failedDownload() throws Exception {
        // Waits for both the snackbar and the download button, because the failure is expected to
        // bring the button back.
        tapAndWait(R.id.btnDownload, () -> detail.findViewById(R.id.snackbar_text) != null && shown(R.id.btnDownload));
        assertReset();
        return text(R.id.snackbar_text);
    }

    void assertReset() {
        // The reset state is the download caption, the back caption, a hidden download panel and
        // no stored version.
        assertEquals(detail.getString(R.string.str_cap_download) + "|" + detail.getString(R.string.str_back) + "|false|null",
                text(R.id.btnDownload) + "|" + text(R.id.btnbackBook) + "|" + shown(R.id.downloadPanel) + "|" + storedVersion());
    }

    @Test
    public void readingRoomListsNewAndUpdatedBooksAndOpensTheDetail() throws Exception {
        riverOnDevice("1.0");
        home();
        // Version 1.0 on the device marks River as an update. Numbers is not on the device and
        // shows as new.
        assertEquals(NUMBERS + ":New|" + RIVER + ":Update available|", rows(main, R.id.rvReadingRoom, null));
        Intent intent = (Intent) rows(main, R.id.rvReadingRoom, NUMBERS);
        assertEquals(MyDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped book's JSON travels in the "BOOK JSON OBJECT" extra.
        assertEquals("B2", new JSONObject(intent.getStringExtra("BOOK JSON OBJECT")).getString("idBook"));
        assertNull(intent.getStringExtra("isUpdate"));
    }

    @Test
    public void storeListsTheCatalogueAndOpensTheDetail() throws Exception {
        home();
        main.findViewById(R.id.btnStore).performClick();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(RIVER + "|" + NUMBERS + "|", rows(store, R.id.rvStoreBooks, null));
        Intent intent = (Intent) rows(store, R.id.rvStoreBooks, RIVER);
        assertEquals(MyDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("isUpdate"));
    }

    @Test
    public void detailShowsTheBook() throws Exception {
        // 2621440 bytes divided by 1048576 is 2.5, which is expected to be shown as "2.50".
        TestServer.server.find("books", "idBook", "B2").put("Size", 2621440);
        detail(NUMBERS);
        assertEquals(NUMBERS + "|2.0|2|30 Jun 2027", text(R.id.txtBookName) + "|" + text(R.id.txtVersion)
                + "|" + text(R.id.txtPages) + "|" + text(R.id.txtExpDate));
        assertEquals("2.50", text(R.id.txtBookSize));
        assertTrue(((MarkdownView) detail.findViewById(R.id.txtBookDesc)).getHtml().contains("<p>Counting games for class.</p>"));
        assertTrue(shown(R.id.txtOnlineRequired));
        // The screen's background must be the colour PageWerkzApp returns for index 5.
        assertEquals(Color.parseColor(PageWerkzApp.getColorBottom(5)),
                ((ColorDrawable) detail.findViewById(R.id.activity_my_detail).getBackground()).getColor());
        // The book's thumbnail is saved under the data directory once its download completes.
        TestServer.idleUntil(() -> new File(PageWerkzApp.getDataDirectory() + "numbers_play.png").length() > 0);
    }

    @Test
    public void downloadSavesTheBookAndShowsReadRedownloadRemove() throws Exception {
        detail(RIVER);
        tapAndWait(R.id.btnDownload, () -> shown(R.id.btnReadBook));
        assertEquals(detail.getString(R.string.str_redownload), text(R.id.btnDownload));
        assertTrue(shown(R.id.txtRemoveBook));
        // After a download, the database holds the wrapped version and version.txt holds the plain
        // one.
        assertEquals("#1.1#|1.1", storedVersion() + "|" + read("version.txt"));
        assertTrue(read("index.html").contains("Version 1.1"));
        // The server records the download against the fixed device ID set in setUp.
        JSONObject device = TestServer.server.find("users", "idUser", "101").getJSONArray("bookDevices").getJSONObject(0);
        assertEquals("B1|device-1", device.getString("idBook") + "|" + device.getString("idDevice"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db("101_carrotz.db"), "downloads", "idBook='B1'"));
    }

    @Test
    public void longPressDownloadsTheChosenVersion() throws Exception {
        detail(RIVER);
        detail.findViewById(R.id.btnDownload).performLongClick();
        // The dialog is looked up afresh on each call, because the picker fragment and its list
        // fill in only after the server replies.
        Supplier<AlertDialog> picker = () -> (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("book_version_picker_dialog")).getDialog();
        TestServer.idleUntil(() -> picker.get().getListView().getCount() == 2);
        // The first entry is version 1.0, as the assertions below expect.
        picker.get().getListView().performItemClick(null, 0, 0);
        TestServer.idleUntil(() -> shown(R.id.btnReadBook));
        assertEquals("1.0|1.0", storedVersion() + "|" + read("version.txt"));
        assertTrue(read("index.html").contains("Version 1.0"));
    }

    @Test
    public void updateNowDownloadsTheLatestVersion() throws Exception {
        riverOnDevice("1.0");
        detail(RIVER);
        // The older copy on the device makes the reading room pass "1" in the isUpdate extra.
        assertEquals("1", detail.getIntent().getStringExtra("isUpdate"));
        assertEquals(detail.getString(R.string.str_update_now), text(R.id.btnDownload));
        tapAndWait(R.id.btnDownload, () -> shown(R.id.btnReadBook));
        assertEquals("#1.1#|1.1", storedVersion() + "|" + read("version.txt"));
    }

    @Test
    public void removeDeletesTheFilesAndResetsTheButton() throws Exception {
        riverOnDevice("1.1");
        detail(RIVER);
        detail.findViewById(R.id.txtRemoveBook).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing finishes the detail screen. The button text is still read from it afterwards.
        TestServer.idleUntil(() -> detail.isFinishing());
        assertFalse(river("").exists());
        assertNull(storedVersion());
        assertEquals(detail.getString(R.string.str_cap_download), text(R.id.btnDownload));
    }

    @Test
    public void readOpensTheReaderOnTheFirstPage() throws Exception {
        riverOnDevice("1.1");
        detail(RIVER);
        detail.findViewById(R.id.btnReadBook).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("B1", new JSONObject(intent.getStringExtra("book")).getString("idBook"));
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        assertEquals("file://" + river("index.html").getPath(), shadowOf((WebView) reader.findViewById(R.id.wv_book)).getLastLoadedUrl());
    }

    @Test
    public void sameVersionOnTheDeviceSkipsTheDownload() throws Exception {
        riverOnDevice("1.1");
        // Only the database row is removed, while the 1.1 files stay on the device.
        db("101.db").delete("books", null, null);
        detail(RIVER);
        assertEquals(detail.getString(R.string.str_cap_download), text(R.id.btnDownload));
        tapAndWait(R.id.btnDownload, () -> storedVersion() != null);
        // The download is expected to see version 1.1 already present. index.html stays "old", the
        // row is written again, and the server has a single device registration.
        assertEquals("old|#1.1#", read("index.html") + "|" + storedVersion());
        assertEquals(1, TestServer.server.find("users", "idUser", "101").getJSONArray("bookDevices").length());
    }

    @Test
    public void notEnoughSpaceShowsItsMessageAndResets() throws Exception {
        // 1 << 50 bytes is about a pebibyte, more than any device can hold.
        TestServer.server.find("books", "idBook", "B1").put("Size", 1L << 50);
        detail(RIVER);
        assertEquals(detail.getString(R.string.str_not_enough_space), failedDownload());
    }

    @Test
    public void serverErrorShowsItsMessageAndResets() throws Exception {
        detail(RIVER);
        // The server does not know this token, so the download is answered as unauthorized.
        PageWerkzApp.setToken("expired");
        assertEquals(detail.getString(R.string.str_unauthorzed), failedDownload());
    }

    @Test
    public void aFailedDeviceRegistrationShowsItsMessageAndResets() throws Exception {
        // A 500 from the device-registration route is shown with the bad-gateway message.
        TestServer.server.route("POST books", (request, parts) -> ApiServer.Reply.text(500, "Failed"));
        detail(RIVER);
        assertEquals(detail.getString(R.string.str_bad_gateway), failedDownload());
    }

    @Test
    public void cancelResetsTheScreen() throws Exception {
        // A larger size keeps the download running long enough for the progress text to appear
        // before back is tapped.
        TestServer.server.find("books", "idBook", "B1").put("Size", 100000);
        detail(RIVER);
        tapAndWait(R.id.btnDownload, () -> text(R.id.txtPercent).startsWith(detail.getString(R.string.str_downloading)));
        tapAndWait(R.id.btnbackBook, () -> shown(R.id.btnDownload));
        assertReset();
    }

    @Test
    public void failedExtractionDeletesThePartialFolder() throws Exception {
        // With Size set to 300 the test expects extraction to fail. It then checks that the folder
        // is gone and the download button is usable again.
        TestServer.server.find("books", "idBook", "B1").put("Size", 300);
        detail(RIVER);
        tapAndWait(R.id.btnDownload, () -> shown(R.id.txtExtractFail));
        assertFalse(river("").exists());
        assertTrue(shown(R.id.btnDownload) && detail.findViewById(R.id.btnDownload).isEnabled());
        assertReset();
    }
}
