/*
 * Robolectric tests of the book reader and the second web view it opens, for reader 104 with a
 * fresh install. setUp goes through install, login, the reading room, MyDetailActivity's download
 * and its read button, then builds BookActivity from the intent it started. Links are tapped by
 * handing URLs to the reader web view's WebViewClient; each intent started is built into a
 * SecondWebViewActivity whose web view becomes the target of call(). call() invokes handlers
 * through the injected WVJBInterface object and reads the answer out of the last JavaScript the
 * web view evaluated. The calls counter gives each answer a distinct callback id.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity.KEY_SHOW_HIDE;
import static com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity.KEY_URL;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.*;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import com.gzsll.jsbridge.WVJBWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

/** Jobs 26 to 30: reader 104 opens the downloaded Story Lab; its links and its quiz page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The dbPath the quiz page's bridge calls pass. The tests expect its file at
     * getAnswersDB("B3", "quiz1").
     */
    static final String DB = "sync/104/B3/quiz1";
    private BookActivity reader;
    private SecondWebViewActivity second;
    private WebView web;
    /**
     * Incremented on every call() so each response prefix carries a fresh callback id.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Set before install so the getDeviceID handler answers android-104.
        Settings.Secure.putString(PageWerkzApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "android-104");
        MainActivity main = StartTest.install();
        AccountTest.submit(main, "reader@greenhill.test", "reading4");
        // A successful login finishes this MainActivity; AccountTest.next then gives the activity
        // that follows.
        TestServer.idleUntil(main::isFinishing);
        main = AccountTest.next(main);
        RecyclerView list = main.findViewById(R.id.rvReadingRoom);
        // The reader has one book in the reading room, Story Lab, which is downloaded and opened
        // next.
        TestServer.idleUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        MyDetailActivity detail = Robolectric.buildActivity(MyDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.btnDownload).performClick();
        TestServer.idleUntil(() -> detail.findViewById(R.id.btnReadBook).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnReadBook).performClick();
        reader = Robolectric.buildActivity(BookActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /** Taps the link of the reader's page, resolved as the web view resolves it, and opens what it starts. */
    private SecondWebViewActivity tapLink(String href, int mode) {
        WebView page = reader.findViewById(R.id.wv_book);
        String shown = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                href.startsWith("http") ? href : shown.substring(0, shown.lastIndexOf('/') + 1) + href);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // A mode of 0 or more replaces the KEY_SHOW_HIDE extra the reader chose; -1 keeps the
        // reader's own choice.
        if (mode >= 0) {
            intent.putExtra(KEY_SHOW_HIDE, mode);
        }
        second = Robolectric.buildActivity(SecondWebViewActivity.class, intent).setup().get();
        web = second.findViewById(R.id.wv_second);
        return second;
    }

    private String shown(SecondWebViewActivity view) {
        // One string holds the mode, the URL extra, what the web view loaded, and whether the
        // button group and PDF view are visible, so a single assertEquals checks them all.
        return view.getIntent().getIntExtra(KEY_SHOW_HIDE, -1) + " " + view.getIntent().getStringExtra(KEY_URL) + " -> " + shadowOf(web).getLastLoadedUrl()
                + (view.findViewById(R.id.rl_button_group).getVisibility() == View.VISIBLE ? " buttons" : "")
                + (view.findViewById(R.id.pdfView).getVisibility() == View.VISIBLE ? " pdf" : "");
    }

    @Test
    public void readerShowsTheBookAndEachLinkOpensTheSecondWebViewInItsMode() {
        String files = PageWerkzApp.getAppFilesDir();
        assertEquals("file://" + files + "/contents/story_lab/index.html", shadowOf((WebView) reader.findViewById(R.id.wv_book)).getLastLoadedUrl());
        assertEquals("1 http://www.example.com/rivers.html -> http://www.example.com/rivers.html buttons",
                shown(tapLink("http://www.example.com/rivers.html", -1)));
        assertEquals("0 /contents/story_lab/quiz1.html -> file://" + files + "/contents/story_lab/quiz1.html", shown(tapLink("quiz1.html", -1)));
        assertEquals("2 file://" + files + "/contents/story_lab/map.pdf -> null buttons pdf", shown(tapLink("map.pdf", -1)));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("load complete 2")));
        assertEquals("1 http://www.example.com/atlas.pdf -> http://www.example.com/atlas.pdf buttons",
                shown(tapLink("http://www.example.com/atlas.pdf", -1)));
    }

    @Test
    public void aFilePathInWebPageModeLoadsAsAFileAndAnUnknownModeLoadsNothing() {
        assertEquals("1 /contents/story_lab/quiz1.html -> file://" + PageWerkzApp.getAppFilesDir() + "/contents/story_lab/quiz1.html buttons",
                shown(tapLink("quiz1.html", 1)));
        // Mode 5 leaves the web view empty, but the buttons still show.
        assertEquals("5 /contents/story_lab/quiz1.html -> null buttons", shown(tapLink("quiz1.html", 5)));
    }

    @Test
    public void secondWebViewDragsItsButtonsAndCloses() {
        SecondWebViewActivity view = tapLink("map.pdf", -1);
        View window = view.getWindow().getDecorView(), root = view.findViewById(R.id.cl_root_layout);
        // Each row holds the action, the touch x and the root layout's expected x. The down at 10
        // leaves the root at 0, and the move to 310 shifts it by 300; the last move expects it
        // back at 0.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10, 0}, {MotionEvent.ACTION_MOVE, 310, 300}, {MotionEvent.ACTION_MOVE, 40, 0}}) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], move[1], 10, 0));
            assertEquals(move[2], root.getX(), 0.5f);
        }
        view.findViewById(R.id.btn_close_wv).performClick();
        assertTrue(view.isFinishing());
    }

    /** Calls a handler as the page's bridge script does: the value it answers as JSON, null if none. */
    private String call(String handler, Object data) {
        // String data is sent as a JSON string literal and anything else as "{}". The id lets the
        // response be matched below.
        String id = "cb_" + (++calls);
        ((WVJBWebView.BridgeInterface) shadowOf(web).getJavascriptInterface("WVJBInterface"))
                .callHandler(handler, data instanceof String ? JSONObject.quote((String) data) : "{}", id);
        // Idling the looper runs the handler, which answers by evaluating _handleResponse on the
        // web view.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript(), prefix = "WebViewJavascriptBridge._handleResponse(\"" + id + "\", ";
        // The prefix and the closing parenthesis are cut away, leaving the JSON value. For
        // example, _handleResponse("cb_3", "Open success") gives "Open success". The result is
        // null if the last script was not this call's answer.
        return js != null && js.startsWith(prefix) ? js.substring(prefix.length(), js.length() - 1) : null;
    }

    private String call(String handler, String key, String value) throws Exception {
        // Builds {"dbPath": DB, key: value} and passes its text, which call() then quotes as a
        // string.
        return call(handler, new JSONObject().put("dbPath", DB).put(key, value).toString());
    }

    private String sql(String query) throws Exception {
        // URLEncoder turns spaces into '+', so those are rewritten to %20 before the query is
        // sent.
        return call("executeSql", "query", URLEncoder.encode(query, "UTF-8").replace("+", "%20"));
    }

    private void openQuizAndSaveAnswers() throws Exception {
        tapLink("quiz1.html", -1);
        assertEquals("\"Open success\"", call("open", "dbPath", DB));
        // CREATE answers an empty list, and BEGIN and COMMIT answer rowsAffected 0. Each INSERT
        // reports its new rowid as insertId.
        assertEquals("[]", sql("CREATE TABLE answers (question TEXT PRIMARY KEY, answer TEXT, mark INTEGER, score INTEGER)"));
        assertEquals("[{\"rowsAffected\":0}]", sql("BEGIN"));
        assertEquals("[{\"insertId\":1,\"rowsAffected\":1}]", sql("INSERT INTO answers VALUES ('q1', 'nile', 1, 1)"));
        assertEquals("[{\"insertId\":2,\"rowsAffected\":1}]", sql("INSERT INTO answers VALUES ('q2', 'sea', 1, 0)"));
        assertEquals("[{\"rowsAffected\":0}]", sql("COMMIT"));
    }

    @Test
    public void quizPageKeepsItsAnswersInADatabaseUnderTheAppFiles() throws Exception {
        openQuizAndSaveAnswers();
        // The UPDATE changes q2's answer, while the DELETE of both rows is undone by ROLLBACK. The
        // SELECT after it still finds both rows, with "lake".
        String[] queries = {"UPDATE answers SET answer = 'lake' WHERE question = 'q2'", "BEGIN", "DELETE FROM answers", "ROLLBACK"};
        String[] answers = {"[{\"rowsAffected\":1}]", "[{\"rowsAffected\":0}]", "[{\"rowsAffected\":2}]", "[{\"rowsAffected\":0}]"};
        for (int i = 0; i < queries.length; i++) {
            assertEquals(answers[i], sql(queries[i]));
        }
        assertEquals("[{\"question\":\"q1\",\"answer\":\"nile\",\"score\":1},{\"question\":\"q2\",\"answer\":\"lake\",\"score\":0}]",
                sql("SELECT question, answer, score FROM answers ORDER BY question"));
        assertTrue(PageWerkzApp.getAnswersDB("B3", "quiz1").exists());
        assertEquals("\"Close Success\"", call("close", "dbPath", DB));
        // After close, queries on the path answer [[]] instead of rows.
        assertEquals("[[]]", sql("SELECT * FROM answers"));
        // A dbPath that climbs out of the directory is refused with an error, and no database file
        // is created outside.
        assertEquals("\"DB ..\\/outside Error\"", call("open", "dbPath", "../outside"));
        assertFalse(new File(PageWerkzApp.getAppFilesDir(), "../outside.db").exists());
    }

    @Test
    public void statementsTheDatabaseRefusesAnswerAnEmptyResultAndChangeNothing() throws Exception {
        openQuizAndSaveAnswers();
        // A duplicate primary key, a missing table and a misspelt keyword each answer [[]]. The
        // SELECT after them proves the saved rows are unchanged.
        assertEquals("[[]]", sql("INSERT INTO answers VALUES ('q1', 'again', 1, 0)"));
        assertEquals("[[]]", sql("INSERT INTO missing VALUES (1)"));
        assertEquals("[[]]", sql("SELEC answer FROM answers"));
        assertEquals("[{\"answer\":\"nile\"},{\"answer\":\"sea\"}]", sql("SELECT answer FROM answers ORDER BY question"));
        assertEquals("[[]]", call("executeSql", new JSONObject().put("dbPath", "sync/never_opened").put("query", "SELECT%201").toString()));
    }

    @Test
    public void gettersAnswerFromTheStoredLoginAndTheOpenBook() throws Exception {
        tapLink("quiz1.html", -1);
        // Selecting P2 from the first page makes P2 the selected page and P1 the previous one, as
        // the getters below expect.
        call("selectPage", "P2");
        String[] answers = {"getDeviceID", "android-104", "getUserID", "104", "getUsername", "reader@greenhill.test",
                "getToken", PageWerkzApp.getToken(), "getKey", "pagewerkz-android", "isEnableSoundingBoard", "1",
                "getBookID", "B3", "getDirection", "ltr", "getSelectedPageID", "P2", "getPreviousPageID", "P1",
                "getSelectedUserID", "err", "getSelectedActivity", "quiz1", "getDocumentDirectory", PageWerkzApp.getDataDirectory(),
                "getSyncDirectory", PageWerkzApp.getSyncDir(), "getContentsDirectory", PageWerkzApp.getContentsDir(),
                "getApiBaseUrl", PageWerkzApp.getApiBaseUrl(), "getAppVersion", "3.0.11", "getUserType", "1",
                "getSearchKeywords", "err", "getClassID", "C4", "liveBookUserID", "", "isLiveBookView", "false",
                "checkOnline", "true", "isHighLight", "true"};
        // Entries alternate handler name and expected answer; the name doubles as the assertion
        // message.
        for (int i = 0; i < answers.length; i += 2) {
            assertEquals(answers[i], JSONObject.quote(answers[i + 1]), call(answers[i], null));
        }
        // The stub server ties the current token to user 104, the same user getUserID reports.
        assertEquals("104", TestServer.server.sessions.get(PageWerkzApp.getToken()));
        // The answer is parsed as a number and must lie within one of zero.
        assertTrue(Math.abs(Long.parseLong(call("getServerTime", null).replace("\"", ""))) <= 1);
        // "quiz2:quiz1,B3" answers quiz1, while the same text without a ':' answers err.
        assertEquals("\"quiz1\"", call("isAssignOpening", "quiz2:quiz1,B3"));
        assertEquals("\"err\"", call("isAssignOpening", "quiz2,B3"));
        PageWerkzApp.setServerTime("");
        assertEquals("\"err\"", call("getServerTime", null));

        // Reopening the book as a live-book view of user 101 switches the three getters to that
        // student. Once that activity is destroyed, they answer false and err again.
        PageWerkzApp.setUserType("4");
        PageWerkzApp.setSelectedUserID("101");
        BookActivity.isLiveBook = "true";
        ActivityController<BookActivity> studentCopy = Robolectric.buildActivity(BookActivity.class, reader.getIntent()).setup();
        assertEquals("\"101\" \"true\" \"101\"", call("liveBookUserID", null) + " " + call("isLiveBookView", null) + " " + call("getSelectedUserID", null));
        studentCopy.destroy();
        assertEquals("\"false\" \"err\"", call("isLiveBookView", null) + " " + call("getSelectedUserID", null));
    }

    @Test
    public void quizPageSubmitsSelectsAPageLooksUpAWordAndClosesTheBook() throws Exception {
        openQuizAndSaveAnswers();
        // Both marks are written before the submission. The record sent matches the two saved
        // rows: marks 1 and 1 give base 2, and scores 1 and 0 give score 1.
        call("writeBasemark", null);
        call("writeScoremark", null);
        call("submitActivity", "B3,quiz1");
        SubmissionActivity submission = Robolectric.buildActivity(SubmissionActivity.class, shadowOf(second).getNextStartedActivity()).setup().get();
        TextView status = submission.findViewById(R.id.txtSubmissionStatus);
        TestServer.idleUntil(() -> status.getText().toString().equals(submission.getString(R.string.str_submission_sent)));
        JSONObject sent = TestServer.server.data.getJSONArray("activitySubmissions").getJSONObject(0);
        assertEquals("104 B3 quiz1 2 1 [{\"question\":\"q1\",\"answer\":\"nile\"},{\"question\":\"q2\",\"answer\":\"sea\"}]", String.join(" ",
                sent.getString("idUser"), sent.getString("idBook"), sent.getString("idActivity"), sent.getString("base"), sent.getString("score"), sent.getString("answers")));

        call("openExternalBrowser", "http://www.example.com/nile.html");
        assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
        call("openSoundingBoard", null);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.soundingBoard).getVisibility());
        call("clearBookData", "B3");
        assertFalse(PageWerkzApp.getAnswersDB("B3", "quiz1").exists());

        // Without a network, a second submission shows only the connection toast.
        shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("submitActivity", "B3,quiz1");
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());

        call("navigationButton", null);
        TocActivity toc = Robolectric.buildActivity(TocActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ((EditText) toc.findViewById(R.id.etTocSearch)).setText("longest");
        ListView rows = toc.findViewById(R.id.lvToc);
        assertEquals("1 The Nile", rows.getAdapter().getCount() + " " + rows.getAdapter().getItem(0));
        // Selecting a page while the table of contents is open finishes it and loads that page
        // into the reader.
        call("selectPage", "P2");
        assertTrue(toc.isFinishing());
        assertEquals("file://" + PageWerkzApp.getContentsDir() + "story_lab/page2.html", shadowOf((WebView) reader.findViewById(R.id.wv_book)).getLastLoadedUrl());
        assertEquals("\"longest\"", call("getSearchKeywords", null));

        call("showDictionary", "Delta");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Land at the mouth"));
        call("fullscreencloseButton", null);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void submissionWithoutAnswersSendsNothingAndAnUnknownSessionIsRefused() throws Exception {
        // Opened before any answers are saved, so SubmissionActivity reports that there are no
        // answers.
        Intent send = new Intent(reader, SubmissionActivity.class).putExtra("Book", "B3").putExtra("ActivityID", "quiz1");
        SubmissionActivity empty = Robolectric.buildActivity(SubmissionActivity.class, send).setup().get();
        assertEquals(empty.getString(R.string.str_submission_no_answers), ((TextView) empty.findViewById(R.id.txtSubmissionStatus)).getText().toString());

        openQuizAndSaveAnswers();
        // A token the server does not know: the submission is refused as unauthorized, and the
        // server records no activitySubmissions.
        PageWerkzApp.setToken("session-ended");
        SubmissionActivity refused = Robolectric.buildActivity(SubmissionActivity.class, send).setup().get();
        TextView status = refused.findViewById(R.id.txtSubmissionStatus);
        TestServer.idleUntil(() -> status.getText().toString().equals(refused.getString(R.string.str_unauthorzed)));
        assertFalse(TestServer.server.data.has("activitySubmissions"));
    }
}
