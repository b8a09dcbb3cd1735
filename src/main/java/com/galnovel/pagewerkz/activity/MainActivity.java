/*
 * Hosts the app's main tabbed screen and runs the start-up checks around it. onCreate registers
 * the activity with PageWerkzApp and shows any update prompt that is already stored. It schedules
 * a daily background update check and requests update info when the stored update type is -1. It
 * sends first-run users to PagerActivity, then builds the four fragments, the pager and the tab
 * strip. Which tabs appear depends on PageWerkzApp state read at build time: the token,
 * ONE_TIME_LOGIN, the user type, the tablet check and the review and live book flags, so
 * setupViewPager, resetTabs and setupTabIcons must agree on one layout. checkLibSync then compares
 * the bundled library zip with the installed one and extracts it through a loader behind a
 * progress dialog.
 */
package com.galnovel.pagewerkz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.test.espresso.idling.CountingIdlingResource;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.TabsPagerAdapter;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.fragment.ReviewFragment;
import com.galnovel.pagewerkz.livebook.livebookfragment.LiveBookFragment;
import com.galnovel.pagewerkz.services.UpdateCheckerWorkManager;
import com.galnovel.pagewerkz.utils.ExtractAsyncTask;
import com.galnovel.pagewerkz.utils.NonSwipeableViewPager;
import com.galnovel.pagewerkz.utils.UpdateCheckerFragment;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and kept in fragmentList; every adapter built here holds these same
     * instances.
     */
    private ReadingRoomFragment readingRoomFragment;
    private AccountFragment accountFragment;
    private LiveBookFragment liveBookFragment;
    private ReviewFragment reviewFragment;
    private TabLayout tabLayout;
    /**
     * Id of the extraction loader; initLoader reuses an existing loader with this id instead of
     * creating a new one.
     */
    private final int EXTRACT_LOADER_ID = 100;
    LoaderManager.LoaderCallbacks<Boolean> loaderCallbacks;
    /**
     * Set in onCreate and read by the static setStatusBarColor; it is null until the first
     * onCreate runs, and afterwards it points at the most recently created instance.
     */
    public static MainActivity activity;
    private final List<Fragment> fragmentList = new ArrayList<Fragment>();
    /**
     * Static, so it holds the pager of the most recently created instance.
     */
    public static ViewPager viewPager;
    public TabsPagerAdapter tabAdapter;
    /**
     * Espresso waits while this counter is above zero; nothing in this class increments or
     * decrements it, and setIdlingResource swaps in another counter.
     */
    CountingIdlingResource idlingResource = new CountingIdlingResource("LOGIN_DATA");

    public CountingIdlingResource getIdlingResource(){
        return idlingResource;
    }

    public void setIdlingResource(CountingIdlingResource idlingResource){
        this.idlingResource = idlingResource;
    }

    /**
     * Asks tabAdapter for the page at the pager's current position, so it relies on tabAdapter
     * holding the same fragments that viewPager shows.
     */
    public Fragment getCurrentFragment(){
        return tabAdapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before any other step so that setStatusBarColor can reach this instance from here
        // on.
        activity = this;

        PageWerkzApp.setMainActivity(this);
        PageWerkzApp.initApp();

        // Lock phones to portrait orientation
        if (!PageWerkzApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Uses update info stored earlier: a stored type of 2 or 3 opens the dialog before any new
        // request is made.
        checkClientUpdate();
        prepareWorkManager();
        if (PageWerkzApp.getUpdateType() == -1) {
            // The other callback methods do nothing, so a failed request leaves the stored update
            // values as they were.
            PageWerkzApp.checkClientUpdate(DeviceInfo.getAppVersion(), new CallBackAPI() {
                @Override
                public void onProgress(long pos, long total, String content, CallBackSource callBackSource) {
                }

                @Override
                public void onSuccess(String content, CallBackSource callBackSource) {
                    // The response body arrives in content and is parsed only when it starts like
                    // a JSON object. Fields are stored in order, so a missing key throws partway
                    // and leaves the earlier ones set and the later ones unchanged.
                    if (content != null && content.startsWith("{")) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            PageWerkzApp.setUpdateType(jsonObject.getInt("updateType"));
                            PageWerkzApp.setLatestVersion(jsonObject.getString("version"));
                            PageWerkzApp.setPlayStoreUrl(jsonObject.getString("url"));
                            PageWerkzApp.setChangeLog(jsonObject.getString("changelog"));
                            PageWerkzApp.setMinimumVersion(jsonObject.getString("minimum"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStart(String content, CallBackSource callBackSource) {

                }

                @Override
                public void onFailure(String content, CallBackSource callBackSource) {

                }

                @Override
                public void onScroll(CallBackSource callBackSource) {
                }

                @Override
                public void onScrollTop(CallBackSource callBackSource) {

                }

                @Override
                public void onScrollBottom(CallBackSource callBackSource) {
                }
            });
            // Reads the stored values again; these include the new reply only if onSuccess has
            // already run by this point.
            checkClientUpdate();
        }
        // finish() does not return from onCreate, so the steps below still run for this instance
        // before it is destroyed.
        if (!PageWerkzApp.getFirstTimeLunch().equalsIgnoreCase("yes")) {
            PageWerkzApp.setUUID(DeviceInfo.getAndroidID());
            startActivity(new Intent(MainActivity.this, PagerActivity.class));
            finish();

        }
        // Both save times are cleared each time this screen is created.
        PageWerkzApp.setNewBooksSaveTime("");
        PageWerkzApp.setReadBooksSaveTime("");

        readingRoomFragment = new ReadingRoomFragment();
        accountFragment = new AccountFragment();
        reviewFragment = new ReviewFragment();
        liveBookFragment = new LiveBookFragment();

        // List order is the contract with PageWerkzApp.tabs: 0 reading, 1 account, 2 live book, 3
        // review. setupViewPager and resetTabs take both at the same number (see fragmentIndex).
        fragmentList.add(readingRoomFragment);
        fragmentList.add(accountFragment);
        fragmentList.add(liveBookFragment);
        fragmentList.add(reviewFragment);

        // The cast requires the layout's view to be a NonSwipeableViewPager, otherwise a
        // ClassCastException is thrown here.
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        // Must follow the filling of fragmentList, since setupViewPager reads that list by index.
        setupViewPager(viewPager);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        tabLayout = findViewById(R.id.tabs_main);
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // setupWithViewPager creates the tabs from the pager's adapter, so setupTabIcons has to
        // run after it to dress tabs that already exist.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#3F51B5"));
        tabLayout.setSelectedTabIndicatorHeight(0);
        viewPager.setCurrentItem(0);

        setupTabIcons();
        tabLayout.invalidate();
        tabAdapter.notifyDataSetChanged();

        // Runs last, once the tabs exist; it may open the extraction dialog over them.
        checkLibSync();
    }

    /**
     * Runs the library check once per stored version. Example: stored version "3.0.10" with an
     * existing hash that differs from the copied zip's hash starts extraction and then stores
     * "3.0.11". A stored "3.0.11" or an empty version skips the whole block.
     */
    private void checkLibSync() {
        String current_version = PageWerkzApp.getAppVersion();
        if(!current_version.equals("3.0.11") && !current_version.equals("") ){
            String hashForExistingZip = Utality.readHashforLibrary();
            String copiedZipHash = "";
            try {
                // If the copy or the hashing throws, copiedZipHash stays empty, which differs from
                // any non-empty existing hash and so triggers extraction.
                PageWerkzApp.copyFileFromAssets("main.zip", new File(PageWerkzApp.getLibraryDir() + "/" + "main.zip"));
                copiedZipHash = Utality.generateMD5forLib();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty existing hash means there is nothing to compare against, so extraction is
            // skipped even though the zip was copied.
            if(!hashForExistingZip.equals(copiedZipHash) && !hashForExistingZip.equals("")){
                extractLibAysncLoader();
            }
            // Written right after the loader is started, without waiting for extraction to finish,
            // so later starts skip this check.
            PageWerkzApp.setAppVersion("3.0.11");
        }
    }

    private void extractLibAysncLoader(){
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
            // One dialog is made per call of this method, together with the callbacks object; all
            // three callbacks act on this same dialog.
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                progressDialog.setTitle("Extracting..");
                progressDialog.setMessage("Extracting library");
                progressDialog.show();
                progressDialog.setCancelable(false);
                // The Boolean result reaches onLoadFinished, which only dismisses the dialog and
                // does not read the value.
                return new ExtractAsyncTask(MainActivity.this);
            }
            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                progressDialog.dismiss();
            }
            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                progressDialog.dismiss();
            }
        };
        // When a loader with this id already exists, LoaderManager reuses it and does not call
        // onCreateLoader, so no dialog is shown for it.
        getSupportLoaderManager().initLoader(EXTRACT_LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Maps the stored update type to a prompt: 2 opens a dismissible dialog and 3 opens a forced
     * one. Example: type 1, 0 or -1 shows nothing.
     */
    private void checkClientUpdate() {
        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String latestVersion = PageWerkzApp.getLatestVersion();
        String playStoreUrl = PageWerkzApp.getPlayStoreUrl();

        if (updateType > 0) {
            switch (updateType) {
                case 2:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreUrl, false);
                    break;
                case 3:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreUrl, true);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Schedules UpdateCheckerWorkManager to run about every 24 hours, but only while a network is
     * connected and the battery is not low. The app's current version is passed in as input data.
     */
    private void prepareWorkManager() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
                .build();

        Data inputData = new Data.Builder()
                .putString("com.galnovel.services.extra.client_current_version", DeviceInfo.getAppVersion())
                .build();

        // WorkManager may run each period late within its window, and only once the constraints
        // hold.
        PeriodicWorkRequest updateCheckerWorkRequest = new PeriodicWorkRequest.Builder(UpdateCheckerWorkManager.class, 24L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag("com.galnovel.services.tag.update_checker_services")
                .build();

        WorkManager workManager = WorkManager.getInstance(this);
        // KEEP leaves already scheduled work with this unique name in place and drops this
        // request, so the input version stays the one from the first enqueue.
        workManager.enqueueUniquePeriodicWork("com.galnovel.services.tag.update_checker_services", ExistingPeriodicWorkPolicy.KEEP, updateCheckerWorkRequest);
    }

    /**
     * Needs onCreate to have set activity. Color.parseColor throws IllegalArgumentException on a
     * string it cannot parse. Below Lollipop, only the translucent flag is cleared.
     */
    public static void setStatusBarColor(String colorStr) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.parseColor(colorStr));
        }
    }

    /**
     * Puts a custom icon view on each tab that the adapter created, following the same branches as
     * setupViewPager. The tab positions used must already exist, because getTabAt returns null for
     * a missing position and the setCustomView call would then throw.
     */
    public void setupTabIcons() {
        // Without a token there is one tab at position 0: reading with ONE_TIME_LOGIN, otherwise
        // account.
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                readingTabView.setText(PageWerkzApp.tabs[0]);
                readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(readingTabView);
            } else {
                Timber.e("CHECKINGONE");
                TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                accountTabView.setText(PageWerkzApp.tabs[1]);
                accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(accountTabView);
            }

        } else {
            // User type "4" gets the widest layouts; tablets may also show review, and live book
            // depends on its flag.
            if (PageWerkzApp.getUserType().equals("4")) {
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    readingTabView.setText(PageWerkzApp.tabs[0]);
                    readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(readingTabView);
                } else if (PageWerkzApp.isTablet()) {
                    Timber.e("CHECKINGSUCCESS");
                    if (PageWerkzApp.getReviewFlag().equals("true")) {
                        if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                            TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            readingTabView.setText(PageWerkzApp.tabs[0]);
                            readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(readingTabView);

                            TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            accountTabView.setText(PageWerkzApp.tabs[1]);
                            accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(accountTabView);

                            TextView liveBookTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            liveBookTabView.setText(PageWerkzApp.tabs[2]);
                            liveBookTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(liveBookTabView);

                            TextView reviewTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            reviewTabView.setText(PageWerkzApp.tabs[3]);
                            reviewTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                            tabLayout.getTabAt(3).setCustomView(reviewTabView);
                        } else {
                            TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            readingTabView.setText(PageWerkzApp.tabs[0]);
                            readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(readingTabView);

                            TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            accountTabView.setText(PageWerkzApp.tabs[1]);
                            accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(accountTabView);

                            // Without live book, review sits at position 2, matching the index
                            // that fragmentIndex maps for that slot.
                            TextView reviewTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            reviewTabView.setText(PageWerkzApp.tabs[3]);
                            reviewTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(reviewTabView);
                        }
                    } else {
                        if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                            TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            readingTabView.setText(PageWerkzApp.tabs[0]);
                            readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(readingTabView);

                            TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            accountTabView.setText(PageWerkzApp.tabs[1]);
                            accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(accountTabView);

                            TextView liveBookTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            liveBookTabView.setText(PageWerkzApp.tabs[2]);
                            liveBookTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(liveBookTabView);
                        } else {
                            TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            readingTabView.setText(PageWerkzApp.tabs[0]);
                            readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(readingTabView);

                            TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            accountTabView.setText(PageWerkzApp.tabs[1]);
                            accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(accountTabView);
                        }
                    }
                } else {
                    // Phones in this branch never get the review tab, only reading, account and,
                    // with the live book flag, live book.
                    if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                        TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        readingTabView.setText(PageWerkzApp.tabs[0]);
                        readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                        tabLayout.getTabAt(0).setCustomView(readingTabView);

                        TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        accountTabView.setText(PageWerkzApp.tabs[1]);
                        accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                        tabLayout.getTabAt(1).setCustomView(accountTabView);

                        TextView liveBookTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        liveBookTabView.setText(PageWerkzApp.tabs[2]);
                        liveBookTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                        tabLayout.getTabAt(2).setCustomView(liveBookTabView);
                    } else {
                        TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        readingTabView.setText(PageWerkzApp.tabs[0]);
                        readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                        tabLayout.getTabAt(0).setCustomView(readingTabView);

                        TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        accountTabView.setText(PageWerkzApp.tabs[1]);
                        accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                        tabLayout.getTabAt(1).setCustomView(accountTabView);
                    }
                }
            } else {
                // Other user types get reading only with ONE_TIME_LOGIN, otherwise reading and
                // account.
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    readingTabView.setText(PageWerkzApp.tabs[0]);
                    readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(readingTabView);
                } else {
                    TextView readingTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    readingTabView.setText(PageWerkzApp.tabs[0]);
                    readingTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(readingTabView);

                    TextView accountTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    accountTabView.setText(PageWerkzApp.tabs[1]);
                    accountTabView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                    tabLayout.getTabAt(1).setCustomView(accountTabView);
                }
            }
            // Registered only when a token is present; each such call adds one more listener, and
            // TabLayout keeps them all.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Timber.e("TAB SELECTEDDDDDD" + tab.getPosition());
                    // The token is checked again when a tab is selected, so these refresh calls
                    // stop once the token is cleared.
                    if (!PageWerkzApp.getToken().equals("")) {
                        // Only positions 0 and 1 trigger a refresh; the tabs at positions 2 and 3
                        // do nothing here.
                        if (tab.getPosition() == 1){
                            AccountFragment.setBookCount();
                        } else if(tab.getPosition() == 0) {
                            ReadingRoomFragment.callChannels();

                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Timber.e("TAB RESELECTED" + tab.getPosition());

                }

            });
        }
    }

    /**
     * Each pass pairs fragmentList and tabs at the same index (fragmentIndex). Without a token
     * only the reading fragment (one time login) or the account fragment is added.
     */
    private void setupViewPager(ViewPager viewPager) {
        // A fresh adapter is made, and fragments are added from fragmentList according to the
        // current login state.
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // getCount() is read again on every pass.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
                } else {
                    tabAdapter.addFragment(fragmentList.get(1), PageWerkzApp.tabs[1]);
                }
            } else {
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
                } else {
                    tabAdapter.addFragment(fragmentList.get(fragmentIndex(i)), PageWerkzApp.tabs[fragmentIndex(i)]);
                }
            }
        }
        viewPager.setAdapter(tabAdapter);
    }

    /**
     * The fragmentList index shown at tab position i: without the live book tab, setupTabIcons
     * puts the review tab at position 2.
     */
    private static int fragmentIndex(int i) {
        // Example: with the live book flag "false", 0 maps to 0, 1 to 1 and 2 to 3; with the flag
        // "true", 2 maps to 2.
        return i == 2 && !PageWerkzApp.getLiveBookFlag().equals("true") ? 3 : i;
    }

    /**
     * Rebuilds the adapter and tabs from current state with the same choice as setupViewPager. It
     * does not call setupTabIcons, so the rebuilt tabs are the plain ones that setupWithViewPager
     * creates from the adapter.
     */
    public void resetTabs() {
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // Old tabs are removed before the new adapter is set, so tabs from the previous layout do
        // not remain.
        tabLayout.removeAllTabs();
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
            } else {
                Timber.e("CHECKING LOGOUT");
                tabAdapter.addFragment(fragmentList.get(1), PageWerkzApp.tabs[1]);
            }
        } else {
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
            } else {
                // Same index mapping as setupViewPager, so review lands at position 2 when live
                // book is off.
                for (int i = 0; i < tabAdapter.getCount(); i++)
                    tabAdapter.addFragment(fragmentList.get(fragmentIndex(i)), PageWerkzApp.tabs[fragmentIndex(i)]);
            }
        }
        viewPager.setAdapter(tabAdapter);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        // Creates the tabs again from the new adapter, which is why removeAllTabs above is needed
        // first.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.invalidate();
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Makes pages cross-fade in place instead of sliding. The pager scrolls each page by width ×
     * position, and the translation below cancels that scroll while alpha follows the distance
     * from the centre.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Pages a full width or more away are made invisible.
            if (position <= -1.0F || position >= 1.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0.0F);
            } else if (position == 0.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0F);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setTranslationX(view.getWidth() * -position);
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    /**
     * Removes the tabs as well as hiding the strip; enableTabs only shows the strip again, and
     * resetTabs is what recreates the tabs.
     */
    public void disableTabs() {
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);
    }

    public void enableTabs() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Kills the current process immediately, so no further lifecycle callbacks such as onPause or
     * onDestroy run.
     */
    public static void ExitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The forced flag is passed straight to the dialog; checkClientUpdate sets it to true only for
     * update type 3.
     */
    public void showUpdateCheckerDialog(String latestVersion, String changeLog, String playStoreUrl, boolean forced) {
        UpdateCheckerFragment updateCheckerFragment = UpdateCheckerFragment.getInstance(latestVersion, changeLog, playStoreUrl, forced);
        updateCheckerFragment.show(getSupportFragmentManager(), "UpdateCheckerDialog");
    }

    @Override
    public void onBackPressed() {
        // super may finish the activity, and the adapter count is logged after that.
        super.onBackPressed();
        Timber.d("TAB ADAPTER %d", tabAdapter.getCount());
    }

    /**
     * Opens BookActivity after an 1800 ms delay, passing the book as its JSON text in the "book"
     * extra.
     */
    public void openBookJump(final JSONObject bookObj) {
        Timber.e("MAIN BOOK JUMP");
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, BookActivity.class);
                intent.putExtra("book", bookObj.toString());
                startActivity(intent);
            }
        }, 1800);
    }
}
