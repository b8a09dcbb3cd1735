/*
 * Shows the details of one class book (cover, metadata, expiry date and the class's students) and
 * lets the user download, redownload or update its contents. The book arrives as a JSON string in
 * the launching intent. initUI fills the views from it. The activity is its own CallBackAPI, so
 * PageWerkzApp lookups and downloadBook report back through onStart, onProgress, onSuccess and
 * onFailure, each branching on CallBackSource. A download streams the archive to a file, extracts
 * it and then calls PageWerkzApp.updateBookForDevice; the UPDATE_BOOK success saves database rows,
 * writes version.txt and prunes the cached book lists. The download client and the static downFlag
 * are shared state read by the cancel, close, back and connectivity handlers.
 */
package com.galnovel.pagewerkz.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.livebook.livebookfragment.UserAdapter;
import com.galnovel.pagewerkz.utils.GridSpacingItemDecoration;
import com.galnovel.pagewerkz.utils.OrientationUtils;
import com.galnovel.pagewerkz.utils.Utality;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements CallBackAPI so that PageWerkzApp helpers and this activity's own downloadBook can
 * report results back here. Also listens for connectivity changes so that playView can react when
 * the network drops during a download.
 */
public class LiveBookDetailActivity extends AppCompatActivity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Set in initUI to the contents folder named after the book's Url. If that folder exists and
     * the book is also in the database, the download button is hidden.
     */
    File bookSource;
    Drawable customDrawable;
    TextView txtClassName, txtBookInfo;
    GridLayoutManager manager;
    /**
     * Parses server timestamps of the form year-month-dayThour:minute:second. The pattern has no
     * zone, so parsing uses the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats the parsed expiry date for txtExpDate as day, short month name and four-digit year.
     */
    SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Kept as the text "true" or "false". initUI reads it as a string when isUpdate is "1" and
     * through getBoolean otherwise.
     */
    private String OnlineRequired;
    private String MobileSupport;
    /**
     * Always this activity. It is handed to PageWerkzApp lookups and downloadBook so that their
     * replies arrive in this class's CallBackAPI methods.
     */
    private CallBackAPI callBack;
    private LiveBookDetailActivity liveBookDetailActivity;
    private ImageView imgBookCover;
    private RelativeLayout mydetail;
    private TextView txtBookName, txtVersion, txtBookSize, txtPages;
    private TextView txtPercent, txtBookProgress, txtExtractFail;
    private AppCompatButton btnDownload;
    /**
     * Static, so it holds the bar bound by the most recent registerIDs call. That call happens
     * once per onCreate.
     */
    private static ProgressBar pDownload;
    private AppCompatButton btnCancel, btnCloseBook;
    private TextView txtExpDate, textExpire;
    /**
     * Comes from the intent. It is null when the first launch overload was used, and then leaving
     * the screen refreshes BookStoreActivity; any other value refreshes ReadingRoomFragment
     * instead.
     */
    private String isUpdate = "";
    /**
     * The Url's file name without its extension. Under PageWerkzApp.getContentsDir() it names the
     * folder that holds the extracted book and its version.txt.
     */
    private String book_dir;
    private String thumbnailImg = "";
    private static String bookID = "";
    /**
     * Parsed from the intent in initUI and replaced by the GET_BOOK_BY_ID reply when that arrives.
     * saveBook reads every column value from it.
     */
    private JSONObject myBook;
    private String idClass = "";
    private Button txtRemoveBook;
    private RelativeLayout downloadPanel, descContainer;
    /**
     * The position extra, kept as a string. Each download and cover retry runs it through
     * Integer.parseInt, so a missing or non-numeric extra throws there.
     */
    static String bookPosition = "";
    /**
     * Non-null only when the intent carries a localBook extra. In initUI it selects the
     * database-lookup path over the Classes-array path for the expiry date.
     */
    String localBook = "", isSample = "";
    String reviewDownload = "", bookContents = "";
    ProgressBar pBar;
    private RecyclerView userList;
    /**
     * This is static, so it is shared by every instance of this activity. It turns true on the
     * first download progress tick and false on cancel, failure, network loss or a finished
     * update. Back presses are ignored while it is true.
     */
    public static boolean downFlag = false;
    UserAdapter userAdapter;
    private long mLastClickTime = 0;
    /**
     * A new client is built on every downloadBook call. It is null until the first download, which
     * is why setCancelDownload and the close button check it first.
     */
    private AsyncHttpClient downloadclient;
    /**
     * Replaced by a new instance in every onResume and unregistered in onPause, so each
     * registration pairs with exactly one unregister.
     */
    private ConnectivityReceiver connectivityReceiver=new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before registerIDs and the reveal code look up their
        // views.
        setContentView(R.layout.activity_livebook_detail);
        mydetail = findViewById(R.id.activity_my_detail);
        // The reveal runs when the screen is first created; a recreated screen (after a rotation)
        // keeps its layout visibility and no animation runs.
        if (savedInstanceState == null) {
            // Posting defers the reveal until after layout. Before then mydetail reports zero
            // width and height, which would give the reveal a zero radius.
            mydetail.post(new Runnable() {
                @Override
                public void run() {
                    // Circular reveal exists only from API 21. Older devices just get the view
                    // made visible below.
                    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // The launch overloads in this class never put x or y. Through them both
                        // default to 0, so the circle grows from the view's top-left corner.
                        int cx = getIntent().getIntExtra("x", 0);
                        int cy = getIntent().getIntExtra("y", 0);

                        // With reverse false the circle grows from radius 0 to the full diagonal
                        // and no listener is attached, so the screen stays open when it ends.
                        Animator a = createRevealAnimator(false, cx, cy);
                        a.start();
                    }
                    // Runs on every API level, so the content appears even where no animation
                    // played.
                    mydetail.setVisibility(View.VISIBLE);
                }
            });
        }
        // Phones are locked to portrait. Only tablets can rotate, which is when the saved
        // download-button label is restored.
        if (!PageWerkzApp.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        callBack = this;
        liveBookDetailActivity = this;
        // Order matters here. registerIDs must bind the views before initUI writes to them and
        // before catchEvents attaches listeners.
        registerIDs();
        initUI();
        catchEvents();
        // Asks for the class's students. The STUDENTS progress callback shows pBar, and the
        // STUDENTS success hides it and fills the grid.
        PageWerkzApp.getLiveBooksStudents(getIntent().getStringExtra("CLASS_ID"), callBack);
    }

    /**
     * Attached only to reverse reveals. When the shrinking circle ends it hides the content and
     * finishes the activity.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mydetail.setVisibility(View.INVISIBLE);
            finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * The end radius is the view's diagonal, so a circle from any point inside the view covers all
     * of it. For a 1080 by 1920 view, hypot gives about 2202.9 pixels. With reverse true the radii
     * swap, so the circle shrinks to zero over 800 ms, and the finishing listener is added.
     */
    private Animator createRevealAnimator(boolean reverse ,int x, int y) {
        float startRadius = 0;
        float endRadius = (float) Math.hypot(mydetail.getHeight(), mydetail.getWidth());
        if (reverse) {
            float temp = startRadius;
            startRadius = endRadius;
            endRadius = temp;
        }
        android.animation.Animator reveal = ViewAnimationUtils.createCircularReveal(mydetail, x, y, startRadius, endRadius);
        reveal.setDuration(800L);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());
        if (reverse)
            reveal.addListener(animatorListener);
        return reveal;
    }

    /**
     * Only the download button's label survives recreation. Everything else is rebuilt by initUI
     * from the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("btnDownload", btnDownload.getText().toString());
    }

    /**
     * Runs after onCreate, so the saved label overrides whatever initUI chose. The background is
     * picked by matching the label case-insensitively against three string resources; any other
     * label keeps the current background.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String str_btnDownload = savedInstanceState.getString("btnDownload");
        btnDownload.setText(str_btnDownload);
        if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_download))) {
            btnDownload.setBackgroundResource(R.drawable.download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_redownload))) {
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_update))) {
            btnDownload.setBackgroundResource(R.drawable.update_selector);
        }
    }

    /**
     * Every JSON read shares one try block. A missing or mistyped key therefore stops the method
     * at that point, leaving color, cover and button state unset.
     */
    private void initUI() {
        if (getIntent() != null) {
            bookPosition = getIntent().getStringExtra("position");
            Timber.e("POSITION " + bookPosition);
            isUpdate = getIntent().getStringExtra("isUpdate");
            localBook = getIntent().getStringExtra("localBook");
            reviewDownload = getIntent().getStringExtra("reviewDownload");
            bookContents = getIntent().getStringExtra("bookContents");
        }
        String jsonObj = getIntent().getStringExtra("BOOK JSON OBJECT");
        Timber.i("MY OBJ" + jsonObj);

        try {
            myBook = new JSONObject(jsonObj);
            Timber.i("BOOK OBJ" + myBook.toString());
            txtBookName.setText(myBook.getString("Book"));
            txtVersion.setText(myBook.getString("Version"));
            // Keeps only digits and dots, so a size such as "12.5 MB" is shown as "12.5".
            txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
            txtPages.setText(myBook.getString("NumPages"));
            thumbnailImg = myBook.getString("Thumbnail");
            bookID = myBook.getString("idBook");
            book_dir = PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"));
            txtClassName.setText(getIntent().getStringExtra("className"));
            // When isUpdate is "1" the flags are read as strings. Otherwise getBoolean requires a
            // boolean or the text true or false, and anything else raises JSONException, which
            // ends initUI early.
            if (isUpdate != null) {
                if (isUpdate.equals("1")) {
                    OnlineRequired = myBook.getString("OnlineRequired");
                    MobileSupport = myBook.getString("MobileSupport");
                } else {
                    OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                    MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                }
                // Only outside an update does a book whose isSample is "true" lose its download
                // button. In every other case isSample stays an empty string.
                if (!isUpdate.equals("1")) {
                    if (myBook.has("isSample")) {
                        isSample = myBook.getString("isSample");
                        if (isSample.equals("true"))
                            btnDownload.setVisibility(View.GONE);
                    }
                }
            } else {
                OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
            }


            Timber.i("LOCAL BOOKS" + localBook + myBook.getString("Size").replaceAll("[^\\d.]", ""));
            // With a localBook extra, the database copy is requested by id. Its GET_BOOK_BY_ID
            // reply later overwrites myBook and the text views. The expiry date and idClass are
            // taken from endDate only for non-sample books that carry that key.
            if (localBook != null) {
                PageWerkzApp.getBookByID(bookID, callBack);
                try {
                    if (!isSample.equals("true")) {
                        if (myBook.has("endDate")) {
                            Date endDate = sdf.parse(myBook.getString("endDate"));
                            String output_date = output.format(endDate);
                            txtExpDate.setText(output_date);
                            idClass = myBook.getString("idClass");
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Timber.i("NOT NULLCONDITION");

                try {
                    // Classes is a JSON array held as a string, and only its first entry's endDate
                    // is shown. An empty array throws JSONException, which is caught by the outer
                    // handler and skips the rest of initUI.
                    String classes = myBook.getString("Classes");
                    JSONArray classArray = new JSONArray(classes);
                    String endDate = classArray.getJSONObject(0).getString("endDate");
                    Date date = sdf.parse(endDate);
                    String dateTime = output.format(date);
                    Timber.i("END DATE" + dateTime);
                    txtExpDate.setText(dateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Color holds an integer code. getColorBottom maps it to a color string for
            // Color.parseColor. A non-numeric code throws NumberFormatException, which this block
            // does not catch.
            String colorCode = myBook.getString("Color");
            mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
            Window window = this.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Drawing system bar backgrounds and clearing translucency are both needed for
            // setStatusBarColor to have a visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
            }
            // Prefers a cover already saved under the data directory and otherwise loads it from
            // URL_THUMBNAIL plus the same name. The placeholder shows while Glide loads.
            File f = new File(PageWerkzApp.getDataDirectory() + thumbnailImg);
            Timber.i("COVER EXIST" + f.exists());
            if (f.exists()) {
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + thumbnailImg)).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            } else {
                Glide.with(this).load(PageWerkzApp.URL_THUMBNAIL + thumbnailImg).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            }
            bookSource = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")));
            Timber.i("BOOK FOLDER EXIST" + bookSource.exists());
            Timber.e("isUpdate !!!!!!" + isUpdate);
            // The book counts as installed only when its folder exists and the database has it. In
            // that case the download button is hidden and the cancel button reads Close.
            if (bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                btnDownload.setVisibility(View.GONE);
                btnCancel.setText(getString(R.string.str_close));
            } else if (!bookSource.exists()) {
                PageWerkzApp.isBookinDB(bookID);
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view and applies PageWerkzApp's fonts. It must run before any other method
     * touches these fields.
     */
    private void registerIDs() {
        txtBookName = (TextView) findViewById(R.id.txtBookName);
        txtBookName.setTypeface(PageWerkzApp.roboBold);
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setTypeface(PageWerkzApp.roboRegular);
        txtBookSize = (TextView) findViewById(R.id.txtBookSize);
        txtBookSize.setTypeface(PageWerkzApp.roboRegular);
        txtPages = (TextView) findViewById(R.id.txtPages);
        txtPages.setTypeface(PageWerkzApp.roboRegular);
        txtExpDate = (TextView) findViewById(R.id.txtExpDate);
        txtPercent = (TextView) findViewById(R.id.txtPercent);
        txtPercent.setTypeface(PageWerkzApp.roboRegular);
        txtBookProgress = (TextView) findViewById(R.id.txtDownlaodProgress);
        txtBookProgress.setTypeface(PageWerkzApp.roboRegular);
        btnDownload = (AppCompatButton) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(PageWerkzApp.roboBold);
        imgBookCover = (ImageView) findViewById(R.id.imgThumbnail);
        pDownload = (ProgressBar) findViewById(R.id.pDownloadBar);
        btnCancel = (AppCompatButton) findViewById(R.id.btnbackBook);
        btnCancel.setTypeface(PageWerkzApp.roboMedium);
        btnCloseBook = (AppCompatButton) findViewById(R.id.btnCloseBook);
        btnCloseBook.setTypeface(PageWerkzApp.roboMedium);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        downloadPanel = (RelativeLayout) findViewById(R.id.downloadPanel);
        descContainer = (RelativeLayout) findViewById(R.id.descContainer);
        userList = (RecyclerView) findViewById(R.id.userRecycler);
        txtExtractFail = (TextView) findViewById(R.id.txtExtractFail);
        txtClassName = (TextView) findViewById(R.id.txtClassName);
        txtBookInfo = (TextView) findViewById(R.id.txtBookInfo);

    }

    /**
     * The download button's current label decides what a click does: Download, Redownload or
     * Update now. Each path locks orientation, and setCancelDownload or the UPDATE_BOOK success
     * later unlocks it.
     */
    private void catchEvents() {
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network a red snackbar appears and the button stays enabled.
                if (Utality.isNetworkAvailable()) {
                    // Disabled at once so a second tap cannot start another request.
                    // setCancelDownload, the UPDATE_BOOK success and playView on network loss
                    // enable it again.
                    btnDownload.setEnabled(false);
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        Timber.i("DOWNLOAD CLICKED111");
                        OrientationUtils.lockOrientation(liveBookDetailActivity);
                        File file = new File(PageWerkzApp.getContentsDir() + book_dir);
                        // If the book folder already exists, the version shown on screen is
                        // compared with the version.txt saved in that folder.
                        if (file.exists()) {

                            Timber.i("CURRENT" + txtVersion.getText().toString(), "RECENT" + readVersionfromBook());
                            String currentVersion = txtVersion.getText().toString().trim();
                            // readVersionfromBook ends every line with a newline and returns an
                            // empty string when the file is missing. Trimming turns "3\n" into
                            // "3", which then matches the displayed "3".
                            String recentVersion = readVersionfromBook().trim();

                            // The integer comparison only prints its result. The branch below
                            // decides on the trimmed strings.
                            try {
                                int currentVersionNumber = Integer.parseInt(txtVersion.getText().toString());
                                int recentVersionNumber = Integer.parseInt(recentVersion.trim());
                                Timber.e("CURRENT" + currentVersionNumber);
                                Timber.e("RECENT" + recentVersionNumber);
                                if (currentVersionNumber == recentVersionNumber)
                                    System.out.println("The two strings are the same.");
                                else
                                    System.out.println("The two strings are NOT the same.");
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Equal versions skip the network. The label becomes Redownload, and
                            // onSuccess("true", DOWNLOAD_BOOK) is called directly, which goes on
                            // to updateBookForDevice as though an extraction had succeeded.
                            if (currentVersion.equals(recentVersion)) {
                                Timber.i("ENTER OR NOTCHECK 111");
                                btnDownload.setVisibility(View.VISIBLE);
                                btnDownload.setText(getResources().getString(R.string.str_redownload));
                                btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                                btnCancel.setText(getResources().getString(R.string.str_back));
                                downFlag = false;
                                callBack.onSuccess("true", CallBackSource.DOWNLOAD_BOOK);
                            } else {
                                Timber.i("ENTER OR NOTCHECK 222");
                                downloadPanel.setVisibility(View.VISIBLE);
                                pDownload.setVisibility(View.VISIBLE);
                                txtPercent.setVisibility(View.VISIBLE);
                                txtBookProgress.setVisibility(View.VISIBLE);
                                btnDownload.setVisibility(View.INVISIBLE);
                                liveBookDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                            }
                        } else {

                            downloadPanel.setVisibility(View.VISIBLE);
                            pDownload.setVisibility(View.VISIBLE);
                            txtPercent.setVisibility(View.VISIBLE);
                            txtBookProgress.setVisibility(View.VISIBLE);
                            btnDownload.setVisibility(View.INVISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                            liveBookDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                        }
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_redownload))) {
                        Timber.i("RE-DOWNLOAD CLICKED222");
                        OrientationUtils.lockOrientation(liveBookDetailActivity);
                        downloadPanel.setVisibility(View.VISIBLE);
                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        liveBookDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        Timber.i("UPDATE NOW CLICKED333");
                        OrientationUtils.lockOrientation(liveBookDetailActivity);
                        downloadPanel.setVisibility(View.VISIBLE);
                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                        txtBookProgress.setVisibility(View.VISIBLE);
                        try {
                            // idClass is read again from the current myBook, which may be the
                            // database copy loaded by GET_BOOK_BY_ID.
                            idClass = myBook.getString("idClass");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        liveBookDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_connection), Snackbar.LENGTH_LONG);
                    View view = snackbar.getView();
                    view.setBackgroundColor(Color.parseColor("#f12923"));
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCancelDownload();
            }
        });
        // Finishes the screen and refreshes the list it came from: the book store when isUpdate is
        // null, the reading room otherwise.
        btnCloseBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (isUpdate == null) {
                    BookStoreActivity.setAdapter();
                } else {
                    ReadingRoomFragment.setAdapter();
                }
                // downFlag turns true only on the first progress tick. A request is therefore
                // cancelled here only after it has reported progress.
                if (downFlag && downloadclient != null) {
                    downloadclient.cancelAllRequests(true);
                }
            }
        });
    }

    /**
     * This resets the screen to the idle state. It is used by the cancel button, when a progress
     * tick finds too little free space, and after a failed download, extraction or device
     * registration.
     */
    private void setCancelDownload() {
        // Cleared first so that back presses work again and playView stops treating a download as
        // running.
        downFlag = false;
        if (downloadclient != null) {
            downloadclient.cancelAllRequests(true);
        }
        btnDownload.setEnabled(true);
        OrientationUtils.unlockOrientation(liveBookDetailActivity);
        Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
        downloadPanel.setVisibility(View.INVISIBLE);
        // The cancel button is hidden but its label is left as it was. Later download paths set
        // the label again.
        btnCancel.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        txtExtractFail.setVisibility(View.INVISIBLE);
        txtPercent.setText("");
        txtBookProgress.setText("");
        pDownload.setProgress(0);

    }

    /**
     * Marks the book as archived. The book folder is deleted only when no other user's .db file in
     * the settings folder lists the book, so a copy still listed for another user stays on disk.
     */
    private void checkforArchive(String idBook) {
        String path = PageWerkzApp.getSyncDir() + "settings/";
        FilenameFilter filenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".db");
            }
        };

        // The settings folder must exist. listFiles returns null otherwise, and lFiles.length then
        // throws.
        File[] lFiles = new File(path).listFiles(filenameFilter);

        // Convert to a List.
        List<File> pList = new ArrayList<File>(lFiles.length);
        pList.addAll(Arrays.asList(lFiles));

        for (int loop = 0; loop < pList.size(); loop++) {
            Timber.e("EQUALLLL" + pList.get(loop).getName(), "CURRENT" + PageWerkzApp.getUserID() + ".db");
            // The current user's own database is excluded by a case-insensitive name match on the
            // user id plus .db.
            if (pList.get(loop).getName().equalsIgnoreCase(PageWerkzApp.getUserID() + ".db")) {
                pList.remove(loop);
            }
        }
        int delCount = 0;
        for (int i = 0; i < pList.size(); i++) {
            String dbName = PageWerkzApp.getSyncDir() + "settings/" + pList.get(i).getName();
            Timber.e("DB NAME" + dbName);
            SQLiteDatabase database = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            try {
                // The id is bound as a query argument, and any row for the book in that database
                // counts once toward delCount.
                Cursor c = database.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{idBook});
                Timber.e("CURSOR COUNT" + c.getCount());
                if (c.getCount() > 0) {
                    delCount++;
                }
                c.close();
                database.close();
            } catch (Exception e) {
                e.printStackTrace();
                database.close();
            }
        }
        Timber.e("DEL COUNT" + delCount);
        if (delCount > 0) {
            PageWerkzApp.setAsArchieve(idBook);
        } else {
            Timber.e("DEL COUNT IN method" + delCount);
            PageWerkzApp.setAsArchieve(idBook);
            PageWerkzApp.deleteBook(PageWerkzApp.getBookDir(idBook));
        }
    }

    @Override
    public void onStart(String msg, CallBackSource callFrom) {
        // Only DOWNLOAD_BOOK reacts here, showing the progress widgets as soon as the request
        // starts and before any bytes arrive.
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("DOWNLOAD BOOKON START");
            txtBookProgress.setVisibility(View.VISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            pDownload.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onSuccess(String success, CallBackSource callFrom) {
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("GOT NEW OBJJJ" + success);
            // Here success carries the extraction result as "true" or "false" ("false" also when
            // an error broke off the extraction). On "false" the screen is reset, the partial
            // content folder is deleted and the extract-failure text is shown.
            if (success.equalsIgnoreCase("true")) {
                // This activity is passed as the callback, so the device update's replies come
                // back through the CallBackAPI methods of this class.
                PageWerkzApp.updateBookForDevice(bookID, this);
            } else {
                setCancelDownload();
                // Removing the partial folder means the next Download click finds no folder and
                // downloads without a version check.
                PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getContentsDir() + "/" + book_dir));
                txtExtractFail.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
            }
        } else if (callFrom == CallBackSource.GET_BOOK_BY_ID) {
            // Replaces myBook with the database copy and refreshes names, numbers and colors. The
            // expiry date, flags and cover image keep the values initUI set.
            try {
                myBook = new JSONObject(success);
                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version"));
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");
                String colorCode = myBook.getString("Color");
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
                Window window = this.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(colorCode))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            // The last step of a download: the screen switches to a finished state in which Close
            // book is the only action left.
            Timber.e("YAY U HAVE UPDATEDCHEERS");
            btnDownload.setEnabled(true);

            txtBookProgress.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.INVISIBLE);
            pDownload.setVisibility(View.INVISIBLE);
            downloadPanel.setVisibility(View.INVISIBLE);
            btnDownload.setText(getResources().getString(R.string.str_redownload));
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
            btnDownload.setVisibility(View.GONE);
            btnCancel.setText(getResources().getString(R.string.str_close));
            btnCancel.setVisibility(View.INVISIBLE);
            btnCloseBook.setVisibility(View.VISIBLE);
            downFlag = false;
            OrientationUtils.unlockOrientation(liveBookDetailActivity);
            // saveBook runs before the version is written. The version comes from txtVersion, so
            // the next Download click compares equal and offers Redownload.
            saveBook();
            writeVersionToBookContent(txtVersion.getText().toString(), book_dir);
            AccountFragment.setBookCount();

        } else if (callFrom == CallBackSource.STUDENTS) {
            try {
                pBar.setVisibility(View.INVISIBLE);
                // Malformed student JSON is only logged, leaving the spinner hidden and the grid
                // empty.
                showUsers(new JSONArray(success));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Tablets get five columns with spacing 10 and phones three columns with spacing 5. The
     * adapter receives the raw book JSON and the class id from the intent.
     */
    public void showUsers(JSONArray classDetail) {
        int spanCount = PageWerkzApp.isTablet() ? 5 : 3;
        int spaceing = PageWerkzApp.isTablet() ? 10 : 5;
        manager = new GridLayoutManager(PageWerkzApp.getAppContext(), spanCount, GridLayoutManager.VERTICAL, false);
        userList.addItemDecoration(new GridSpacingItemDecoration(spanCount, spaceing, true));
        userList.setLayoutManager(manager);
        userAdapter = new UserAdapter(this, classDetail, getIntent().getStringExtra("BOOK JSON OBJECT"));
        userAdapter.setClassID(getIntent().getStringExtra("CLASS_ID"));
        userList.setAdapter(userAdapter);

    }

    /**
     * The scrolling callbacks are required by CallBackAPI and do nothing on this screen.
     */
    @Override
    public void onScroll(CallBackSource callFrom) {

    }

    @Override
    public void onScrollTop(CallBackSource callFrom) {


    }

    @Override
    public void onScrollBottom(CallBackSource callFrom) {

    }

    /**
     * For downloads, error is the HTTP status code as text. "0" is shown as a socket timeout and
     * "999" means too little free space. Codes without a case get no snackbar but still reset the
     * screen.
     */
    @Override
    public void onFailure(String error, CallBackSource callFrom) {
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            switch (error) {
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "999":
                    showSnack(getString(R.string.str_not_enough_space));
                    break;
            }
            // "999" has already reset the screen where it was raised.
            if (!error.equals("999")) {
                setCancelDownload();
            }
        } else if (callFrom == CallBackSource.DOWNLOAD_COVER) {
            // A failed cover download is simply started again with the same thumbnail name and
            // position.
            PageWerkzApp.downloadCover(thumbnailImg, Integer.parseInt(bookPosition), callBack);
        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            // Update failures use the same messages, without the space case, and always reset the
            // screen.
            switch (error) {
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
            setCancelDownload();
        }

    }

    /**
     * Pins the snackbar to the top at full width instead of its default place at the bottom.
     */
    public void showSnack(String msg) {
        Snackbar snackbar = Snackbar.make(mydetail, msg, Snackbar.LENGTH_LONG);

        View view = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Worked example: done 3,145,728 and total 10,485,760 give progress 30. done/1024 is integer
     * division, giving 3072. That is over 2048, so the text is "3.00 MB/10.00 MB". For done
     * 1,000,000 the value is 976 and the text is "976.0 KB/10.00 MB". total must be nonzero, or
     * the percentage divides by zero.
     */
    @Override
    public void onProgress(long done, long total, String progress_message, CallBackSource callFrom) {
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            long progress = (100 * done / total);
            float valueCurrent = done / 1024;
            String strCurrent = " KB";
            float valueMBtotal = total / (1024f * 1024f);
            String progressMsg = "";
            if (valueCurrent > 2048) {
                progressMsg = String.format("%.2f", valueCurrent / 1024) + " MB" + "/" + String.format("%.2f", valueMBtotal) + " MB";
            } else {
                progressMsg = String.valueOf(valueCurrent) + strCurrent + "/" + String.format("%.2f", valueMBtotal) + " MB";
            }

            btnDownload.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            txtPercent.setText(getResources().getString(R.string.str_downloading) + progress + "%");
            // The first tick marks a download as running. From then on back presses are ignored
            // and playView reacts to network loss.
            downFlag = true;
            txtBookProgress.setVisibility(View.VISIBLE);
            txtBookProgress.setText(progressMsg);
            Timber.i("PROGRESS" + progressMsg);
            pDownload.setVisibility(View.VISIBLE);
            // The bar's maximum and progress are byte counts cast to int. They hold only up to
            // Integer.MAX_VALUE, and parseInt on a larger done throws.
            pDownload.setMax((int) total);
            pDownload.setProgress(Integer.parseInt("" + done));

            btnCloseBook.setVisibility(View.INVISIBLE);
        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            Timber.i("UPDATINGPLZ PLZ");
            // During the device update the cancel button is hidden, so that step cannot be
            // interrupted.
            btnCancel.setVisibility(View.INVISIBLE);
        } else if (callFrom == CallBackSource.STUDENTS) {
            pBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the version into version.txt in the app's private files through openFileOutput, then
     * moves that file into the book's content folder. That copy is what readVersionfromBook
     * compares on the next Download click. An IOException is only logged.
     */
    private void writeVersionToBookContent(String version, String book_dir) {
        try {
            FileOutputStream outputStream;
            outputStream = openFileOutput("version.txt", Context.MODE_PRIVATE);
            Writer writer = new OutputStreamWriter(outputStream);
            writer.write(version);
            writer.close();
            Utality.moveFile(new File(PageWerkzApp.getAppFilesDir() + "/version" + ".txt"), new File(PageWerkzApp.getContentsDir() + book_dir + "/version.txt"));
        } catch (IOException e) {
            Timber.e("Fail " + "Unable to write to the version.txt file.");
        }
    }

    /**
     * Returns the file's lines, each followed by a newline, or an empty string when the file is
     * missing or unreadable. Callers trim the result before comparing.
     */
    private String readVersionfromBook() {
        String fName = PageWerkzApp.getContentsDir() + book_dir;
        File myFile = new File(fName, "version.txt");

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        Timber.i("CHECK L" + text.length());
        Timber.i("CHECK S" + text.toString().length());
        Timber.i("CHECK R" + text.toString().trim().length());
        return text.toString();
    }

    /**
     * All book fields are read before the database opens. A missing key therefore raises
     * JSONException before any row is written, and the finally block still closes the database if
     * it was opened.
     */
    private void saveBook() {
        Timber.e("INIT BOOK SAVECHECKING");
        Timber.i("MY BOOK" + myBook.toString());
        SQLiteDatabase database = null;
        try {
            String idBook = myBook.getString("idBook");
            String bookName = myBook.getString("Book");
            String version = myBook.getString("Version");
            String url = myBook.getString("Url");
            String color = myBook.getString("Color");
            String imgUrl = myBook.getString("ImageUrl");
            String thumbnail = myBook.getString("Thumbnail");
            String numPages = myBook.getString("NumPages");
            String visibality = myBook.getString("Visibality");
            String md5 = myBook.getString("MD5");
            String releaseDate = myBook.getString("ReleaseDate");
            String size = myBook.getString("Size");
            String description = myBook.getString("Description");
            String versionReleasedDate = myBook.getString("VersionReleaseDate");

            String OnlineRequired = myBook.getString("OnlineRequired");
            String MobileSupport = myBook.getString("MobileSupport");
            int readingMode = myBook.getInt("ReadingMode");
            int fullscreenMode = myBook.getInt("FullscreenMode");
            String classesJson = myBook.getString("Classes");

            String dbName = PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db";
            Timber.e("TipTap");
            Timber.e("DB Path" + dbName + "***");
            database = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            JSONArray classes = new JSONArray(classesJson);
            // One row per class the book belongs to
            for (int i = 0; i < classes.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("idBook", idBook);
                values.put("Book", bookName);
                values.put("Version", version);
                values.put("Url", url);
                values.put("Color", color);
                values.put("ImageUrl", imgUrl);
                values.put("Thumbnail", thumbnail);
                values.put("NumPages", numPages);
                values.put("Visibality", visibality);
                values.put("MD5", md5);
                values.put("Width", "150");
                values.put("ReleaseDate", releaseDate);
                // Fixed values mark the row as a full, current, non-sample copy.
                values.put("UpdateAvailable", "0");
                values.put("size", size);
                values.put("Description", description);
                values.put("VersionReleaseDate", versionReleasedDate);
                values.put("isUpdate", "0");
                values.put("isSample", "false");
                values.put("OnlineRequired", OnlineRequired);
                values.put("MobileSupport", MobileSupport);
                values.put("ReadingMode", String.valueOf(readingMode));
                values.put("FullscreenMode", fullscreenMode);
                String className = classes.getJSONObject(i).getString("name");
                String idClass = classes.getJSONObject(i).getString("idClass");

                // A book-level Expiry, when present, is used for every class row. Otherwise each
                // row takes its own class's endDate.
                if (myBook.has("Expiry")) {
                    values.put("endDate", myBook.getString("Expiry"));
                } else {
                    values.put("endDate", classes.getJSONObject(i).getString("endDate"));
                }
                values.put("ClassName", className);
                values.put("idClass", idClass);
                database.insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.e("BOOK INSERTED");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (database != null && database.isOpen())
                database.close();
        }
        // Runs even when saving failed, so the cached lists drop the book either way.
        removeBookinLocalCache();
    }

    /**
     * Drops entries with this book id from the cached new-book and update-book arrays, then
     * refreshes the reading room adapter. updateBooks is scanned only when newBooks is non-null,
     * and any exception is only logged.
     */
    private void removeBookinLocalCache() {
        try {
            if (PageWerkzApp.newBooks != null) {
                for (int i = 0; i < PageWerkzApp.newBooks.length(); i++) {
                    JSONObject obj = PageWerkzApp.newBooks.getJSONObject(i);
                    if (obj.getString("idBook").equalsIgnoreCase(bookID))
                        PageWerkzApp.newBooks.remove(i);
                }
                Timber.i("REMOVED BOOKS" + PageWerkzApp.newBooks.toString());
                for (int i = 0; i < PageWerkzApp.updateBooks.length(); i++) {
                    JSONObject obj = PageWerkzApp.updateBooks.getJSONObject(i);
                    if (obj.getString("idBook").equalsIgnoreCase(bookID))
                        PageWerkzApp.updateBooks.remove(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ReadingRoomFragment.newBooksAdapter != null) {
            ReadingRoomFragment.newBooksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a fresh client, keeps it in downloadclient so that cancel paths can reach it, and
     * sends the user name, token, API key and user agent as headers. The response is streamed to a
     * file by FileAsyncHttpResponseHandler, and every outcome goes to callback under
     * DOWNLOAD_BOOK.
     */
    public void downloadBook(final String idBook, int pos, final CallBackAPI callback) {
        String NEW_BOOK_URL = PageWerkzApp.getUrlBook(idBook);
        downloadclient = new AsyncHttpClient();
        // Connection and response timeout of 60,000 ms, that is 60 seconds.
        downloadclient.setTimeout(60000);
        RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String password = PageWerkzApp.getToken();
        String apikey = PageWerkzApp.getApiKey();

        Header[] headers = {new BasicHeader("USERNAME", username), new BasicHeader("PASSWORD", password), new BasicHeader("APIKEY", apikey), new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())};
        downloadclient.setUserAgent(DeviceInfo.getUserAgent());
        try {
            downloadclient.get(this, NEW_BOOK_URL, headers, params, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {
                    callback.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    boolean extractSuccess = false;
                    Timber.i("Download BookSuccess");

                    File appfiledir = new File(PageWerkzApp.getAppFilesDir());
                    Timber.i("DIR" + appfiledir.toString());
                    if (appfiledir.exists()) {
                        try {
                            String tempPath = PageWerkzApp.getContentsDir() + book_dir;
                            File bookContentsDir = new File(tempPath);
                            // Old content is deleted before extracting, so no files from an
                            // earlier version remain.
                            if (bookContentsDir.exists())
                                PageWerkzApp.recursiveDelete(bookContentsDir);
                            extractSuccess = Utality.extract(file, appfiledir);
                            Timber.i("DownloadExtract Success");
                            // The downloaded archive is deleted once extraction has returned.
                            file.getCanonicalFile().delete();
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBBSUCCESSFUUULLL");
                            // The download is recorded through insertBookDownload only when
                            // getCarrotZFlag returns "true".
                            if (PageWerkzApp.getCarrotZFlag().equals("true")) {
                                PageWerkzApp.insertBookDownload(idBook);
                            }
                            // The extraction result is sent as the text "true" or "false" to the
                            // DOWNLOAD_BOOK branch of onSuccess.
                            callback.onSuccess(extractSuccess + "", CallBackSource.DOWNLOAD_BOOK);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception during delete, extract or record is reported as
                            // "false", so the failure reset runs.
                            callback.onSuccess("false", CallBackSource.DOWNLOAD_BOOK);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // The status code becomes the string that onFailure switches on.
                    callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_BOOK);
                }

                @Override
                public void onCancel() {

                    Timber.e("ON CANCELCALLED");
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                        btnCloseBook.setVisibility(View.VISIBLE);
                    } else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    super.onCancel();
                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

                @Override
                public void onProgress(long done, long total) {
                    // Every tick checks free space for the whole total. A shortfall reports "999"
                    // and then resets the screen, which also cancels the request.
                    boolean storage = Utality.checkEnoughSpace(total);

                    if (storage)
                        callback.onProgress(done, total, Integer.toString(pos), CallBackSource.DOWNLOAD_BOOK);
                    else {
                        callback.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancelDownload();
                    }
                }
            });
        } catch (Exception e) {
            Timber.i("Error" + e.getMessage());
        }
    }

    /**
     * While a download has reported progress, back presses do nothing. Otherwise the screen
     * finishes and refreshes the list it came from.
     */
    @Override
    public void onBackPressed() {
        Timber.e("DOWNLOAD FLAG" + downFlag);
        if (!downFlag) {
            finish();
            if (isUpdate == null) {
                BookStoreActivity.setAdapter();
            } else {
                ReadingRoomFragment.setAdapter();
            }
            super.onBackPressed();
        }
    }

    /**
     * Only the book JSON and position are set, so isUpdate, localBook and CLASS_ID read as null
     * and the reveal origin as 0,0. The app name string is used as the shared-element transition
     * name, so transitionView must carry the same name.
     */
    public static void launch(Activity activity, int position, View transitionView, String bookObject) {
        Intent intent = new Intent(activity, LiveBookDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookObject);
        intent.putExtra("position", "" + position);
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                        transitionView,
                        activity.getString(R.string.str_app_name));
        activity.startActivity(intent, options.toBundle());
    }

    /**
     * Also passes isUpdate. "1" selects the string-typed flag path in initUI, and any non-null
     * value sends the refresh to the reading room.
     */
    public static void launch(Activity activity, int position, View transitionView, String bookObject, String isUpdate) {
        Intent intent = new Intent(activity, LiveBookDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookObject);
        intent.putExtra("position", "" + position);
        intent.putExtra("isUpdate", isUpdate);
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                        transitionView,
                        activity.getString(R.string.str_app_name));
        activity.startActivity(intent, options.toBundle());
    }

    /**
     * Shows a progress dialog while checkforArchive runs on a background thread, then resets the
     * download button on the UI thread and finishes the activity.
     */
    private class RemoveTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog dialog;

        public RemoveTask(LiveBookDetailActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Removing Book, Please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The dialog reference is dropped after dismissal.
            if (dialog != null) {
                dialog = null;
            }
            liveBookDetailActivity.finish();
        }

        @Override
        protected Void doInBackground(final Void... args) {
            // checkforArchive does file and database work, which is why it runs in doInBackground.
            checkforArchive(bookID);
            // Views and adapters may be touched only on the main thread, so those updates are
            // posted through runOnUiThread.
            liveBookDetailActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnDownload.setText(getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                    ReadingRoomFragment.setAdapter();
                    BookStoreActivity.setAdapter();
                }
            });
            liveBookDetailActivity.finish();

            return null;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    /**
     * Registers for connectivity broadcasts while the screen is in the foreground, with a new
     * receiver that reports to this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver registered in onResume. While paused, network changes are not seen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Acts only while a download has reported progress. On reconnect it shows the panel again. On
     * loss it cancels the request and resets the screen much like setCancelDownload. downFlag
     * turns true only in a progress callback from a request, so downloadclient is already set by
     * then.
     */
    private void playView(boolean isConnected) {
            if (downFlag) {
                if (isConnected) {
                    downloadPanel.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    btnCancel.setText(getString(R.string.str_cancel));
                    downFlag = true;
                } else {
                    downFlag = false;
                    downloadclient.cancelAllRequests(true);
                    btnDownload.setEnabled(true);
                    Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
                    // Picks the label the same way onCancel does, but matches str_cap_update
                    // instead of str_update_now. Any unmatched label becomes Redownload.
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_update))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_update));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                    } else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    downloadPanel.setVisibility(View.INVISIBLE);
                    btnCancel.setText(getResources().getString(R.string.str_back));
                    txtExtractFail.setVisibility(View.INVISIBLE);
                    txtPercent.setText("");
                    txtBookProgress.setText("");
                    pDownload.setProgress(0);
                    Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_download_unsuccessful), Snackbar.LENGTH_LONG);
                    View view = snackbar.getView();
                    view.setBackgroundColor(Color.parseColor("#f12923"));
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
    }
}
