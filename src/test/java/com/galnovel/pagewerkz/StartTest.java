/*
 * Robolectric tests cover the app's start-up: a first install through the intro pager, a
 * logged-out home, and logged-in homes whose tabs depend on user type, flags and screen width.
 * setUp restarts the test server, and tests store a login in preferences before building
 * MainActivity. ReviewTest and UpdateTest reuse home() and tabTexts(), so changes to these helpers
 * affect those classes too.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.utils.Utality;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Jobs 1 to 3: first launch, home logged out, home logged in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Also points the app's preferences at the new server's base URL, which every test here
        // needs before building an activity.
        TestServer.start();
    }

    static MainActivity home() {
        // setup() takes the activity through create, start, resume and visible, so tabs and
        // fragments exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String tabTexts(MainActivity main) {
        // Each tab uses a custom TextView, and its text is read from there; tabs are joined with
        // '|' in order, e.g. "Reading Room|Account|".
        TabLayout tabs = main.findViewById(R.id.tabs_main);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.append(((TextView) tabs.getTabAt(i).getCustomView()).getText()).append('|');
        }
        return texts.toString();
    }

    /** A new install as a user makes it: the intro's three pages, then home. */
    static MainActivity install() {
        // Without a stored FirstTimeLunch value, home starts the intro PagerActivity and finishes
        // itself.
        MainActivity first = home();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());

        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class, intro).setup().get();
        // Three Next presses go through the intro's three pages; the third leaves the pager and
        // starts home.
        for (int i = 0; i < 3; i++) {
            pager.findViewById(R.id.btnIntroNext).performClick();
        }
        Intent homeIntent = shadowOf(pager).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), homeIntent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, homeIntent).setup().get();
    }

    @Test
    public void newInstallShowsIntroInstallsLibraryThenHome() throws Exception {
        MainActivity main = install();
        // The intro has extracted the reader library, and the stored hash equals a fresh MD5 over
        // it: 32 hex characters.
        assertTrue(new File(PageWerkzApp.getLibraryDir() + "/reader/reader.js").exists());
        assertEquals(Utality.generateMD5forLib(), Utality.readHashforLibrary());
        assertEquals(32, Utality.readHashforLibrary().length());
        assertEquals("3.0.11", PageWerkzApp.getAppVersion());
        assertEquals("Account|", tabTexts(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.et_email).getVisibility());
    }

    @Test
    public void loggedOutHomeShowsTheLoginForm() {
        // Empty strings for every login field count as logged out, leaving only the Account tab
        // with its login form.
        TestServer.storeLogin("", "", "", "", "");
        MainActivity main = home();
        assertEquals("Account|", tabTexts(main));
        assertTrue(main.findViewById(R.id.loginLayout).isShown());
        assertEquals(main.getString(R.string.str_authorize), ((TextView) main.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void loggedInPlainUserGetsReadingAndAccountTabsAndTabsRefresh() throws Exception {
        TestServer.storeLogin("101", "session-101", "1", "false", "false");
        MainActivity main = home();
        assertEquals("Reading Room|Account|", tabTexts(main));

        TabLayout tabs = main.findViewById(R.id.tabs_main);
        // Switches away and back to the Reading Room tab, then waits for the book lists the server
        // returns.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        TestServer.idleUntil(() -> PageWerkzApp.myBooks != null);
        assertEquals(2, PageWerkzApp.myBooks.length());
        assertEquals(2, PageWerkzApp.newBooks.length());
        tabs.getTabAt(1).select();
        // The Account tab shows the library count, matching the two books loaded above.
        assertEquals("2", ((TextView) main.findViewById(R.id.numLibBooks)).getText().toString());
    }

    @Test
    public void teacherOnPhoneGetsLiveBookTab() {
        TestServer.storeLogin("201", "session-201", "4", "true", "true");
        // Without the tablet qualifiers the same teacher gets Live Book but no Review tab.
        assertEquals("Reading Room|Account|Live Book|", tabTexts(home()));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void teacherOnTabletGetsReviewAndLiveBookTabs() {
        TestServer.storeLogin("201", "session-201", "4", "true", "true");
        MainActivity main = home();
        assertEquals("Reading Room|Account|Live Book|Review|", tabTexts(main));
        // The pager adapter holds one page for each tab, four here.
        assertEquals(4, MainActivity.viewPager.getAdapter().getCount());
    }
}
