/*
 * Shows one book passed in as JSON through the launching intent, and lets the user download,
 * re-download, update, read or remove it. onCreate binds the views, fills them from the JSON and
 * from what is already on disk and in the database, then attaches click handlers. The text of
 * btnDownload doubles as the screen's state: doDownloadBook branches on it, and the cancel,
 * restore and connectivity paths put it back. Download results come back through this activity's
 * own CallBackAPI methods. There, a DOWNLOAD_BOOK success calls PageWerkzApp.updateBookForDevice
 * with this activity as callback, and an UPDATE_BOOK success saves database rows and writes
 * version.txt.
 */
package com.galnovel.pagewerkz.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import br.tiagohm.markdownview.MarkdownView;
import br.tiagohm.markdownview.css.InternalStyleSheet;
import br.tiagohm.markdownview.css.styles.Github;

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
import com.galnovel.pagewerkz.utils.BookVersionPickerDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements CallBackAPI so the activity can pass itself as the callback, both to its own
 * downloadBook methods and to PageWerkzApp calls; onStart, onSuccess, onFailure and onProgress
 * then switch on the CallBackSource value. It also listens for connectivity changes so that a
 * running download can be torn down when the network drops.
 */
public class MyDetailActivity extends AppCompatActivity implements CallBackAPI,
        ConnectivityReceiver.ConnectivityReceiverListener {
    private ImageView imgBookCover;
    private TextView txtBookName, txtVersion, txtPages, txtBookSize, txtExpDate, txtBookProgress, txtPercent, textExpire;
    private Button txtRemoveBook;
    private MarkdownView txtBookDesc;
    private AppCompatButton btnDownload, btnBack;
    private RecyclerView userList;
    private String book_dir;
    /**
     * Static, so every instance of this activity shares one value. It is set from idBook in
     * initUI, and read by the download calls, RemoveTask, checkforArchive and
     * removeBookinLocalCache.
     */
    private static String bookID = "";
    /**
     * Holds the "position" extra as text. Every download call runs Integer.parseInt on it, so it
     * must hold an integer string by the time a download starts.
     */
    static String bookPosition = "";
    /**
     * Parses the server's timestamp pattern, which carries no time zone, so it is read in the
     * device's default zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats an expiry date for display as day, short month name and four-digit year.
     */
    SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");
    private CallBackAPI callBack;
    /**
     * Static like bookID, so it points at the progress bar of the most recently created instance;
     * registerIDs assigns it.
     */
    private static ProgressBar pDownload;
    /**
     * Replaced by a new client on each downloadBook call. setCancel and playView cancel requests
     * through whichever client was created last.
     */
    private AsyncHttpClient downloadclient;
    private MyDetailActivity myDetailActivity;
    private TextView txtExtracting;
    private JSONObject myBook;
    private RelativeLayout downloadPanel, mydetail;
    private TextView txtExtractFail;
    private Button btnReadBook;
    /**
     * A fresh receiver is created and registered in every onResume, and unregistered in onPause,
     * so the two calls always pair up on the same object.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Null when the activity was started by the launch overload without isUpdate. Null sends the
     * back paths to BookStoreActivity.setAdapter; any other value sends them to
     * ReadingRoomFragment.setAdapter. Only "1" enables the update label and string-typed flag
     * reading.
     */
    private String isUpdate = "";

    private String thumbnailImg = "";
    private String idClass = "";
    private TextView txtOnlineRequired;
    /**
     * Kept as the text "true" or "false", whether the JSON held a string or a boolean. initUI
     * compares it with "true" to show txtOnlineRequired.
     */
    private String OnlineRequired;
    private String MobileSupport;
    /**
     * A non-null value selects the path that reloads the book by id and reads endDate from the
     * book itself. Null reads the expiry from the first entry of Classes instead.
     */
    String localBook = "";
    /**
     * Becomes "true" only when the JSON has an isSample entry equal to true. Samples keep the
     * remove button, expiry date and expiry label hidden.
     */
    String isSample = "";
    /**
     * Set by onSpecificVersionDownload when the user picks a version. When it is non-empty, it
     * replaces the Version written by saveBook and writeVersionToBookContent. setCancel resets it
     * to "", and so does the onCancel handler of the default-version download.
     */
    String bookSpecificVersion = "";
    String reviewDownload = "";
    /**
     * JSON text with the review fields. When it is null, the read button opens the book from
     * myBook; otherwise the read button copies the review fields into the intent.
     */
    String bookContents = "";

    /**
     * Becomes true on the first DOWNLOAD_BOOK progress callback. While it is true, back presses
     * are ignored and playView reacts to network changes. setCancel, the UPDATE_BOOK success path
     * and the equal-version shortcut set it back to false.
     */
    private boolean downFlag = false;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_detail);
        mydetail = (RelativeLayout) findViewById(R.id.activity_my_detail);
        // The reveal runs only on a first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            // Posted so that the code runs after layout; createRevealAnimator needs the measured
            // width and height of mydetail to size its radius.
            mydetail.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Both coordinates default to 0 when the extras are absent, and neither
                        // launch helper in this class sets them. In that case the circle grows
                        // from the top-left corner.
                        final int x = getIntent().getIntExtra("x", 0);
                        final int y = getIntent().getIntExtra("y", 0);
                        createRevealAnimator(false, x, y).start();
                    }
                    mydetail.setVisibility(View.VISIBLE);
                }
            });
        }
        // Phones are held in portrait; tablets may rotate. During a download, OrientationUtils
        // locks rotation in either case.
        if (!PageWerkzApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Both fields point at this activity so that the anonymous listeners and handlers below
        // can reach it without a qualified this.
        callBack = this;
        myDetailActivity = this;
        // Order matters: registerIDs must bind the views before initUI writes into them, and
        // catchEvents attaches listeners to those same views.
        registerIDs();
        initUI();
        catchEvents();
    }

    /**
     * Builds a circular reveal on mydetail centred at (x, y). The forward reveal grows the radius
     * from 0 to the view's diagonal; the reversed one shrinks it back to 0 and attaches
     * animatorListener, which finishes the activity when the animation ends.
     */
    private Animator createRevealAnimator(boolean reversed, int x, int y) {
        // The diagonal is long enough to cover the whole view from any centre point inside it. For
        // example, a 1080 by 1920 view gives hypot(1920, 1080), about 2203.
        float finalRadius = (float) Math.hypot(mydetail.getHeight(), mydetail.getWidth());
        Animator reveal = ViewAnimationUtils.createCircularReveal(mydetail, x, y, reversed ? finalRadius : 0, reversed ? 0 : finalRadius);
        reveal.setDuration(800);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());
        // Only the closing animation ends the activity. The opening one needs no listener.
        if (reversed) {
            reveal.addListener(animatorListener);
        }
        return reveal;
    }

    /**
     * When the reversed reveal ends, the listener hides the view and finishes the activity, so the
     * screen closes only after the circle has shrunk.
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The button text encodes whether the book is downloadable, re-downloadable or updatable,
        // so it is saved to survive recreation.
        savedInstanceState.putString("btnDownload", btnDownload.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the saved label overrides the label that initUI derived from
        // disk and database state. Only the background has to be matched to it again.
        super.onRestoreInstanceState(savedInstanceState);
        String buttonState = savedInstanceState.getString("btnDownload");
        btnDownload.setText(buttonState);
        // Labels that match none of the three strings keep whatever background initUI or the
        // layout set.
        if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_download))) {
            btnDownload.setBackgroundResource(R.drawable.download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_redownload))) {
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_update))) {
            btnDownload.setBackgroundResource(R.drawable.update_selector);
        }
    }

    private void initUI() {
        if (getIntent() != null) {
            // getStringExtra returns null for any extra that is absent. Those nulls steer the
            // isUpdate, localBook and bookContents branches.
            bookPosition = getIntent().getStringExtra("position");
            Timber.e("POSITION " + bookPosition);
            isUpdate = getIntent().getStringExtra("isUpdate");
            localBook = getIntent().getStringExtra("localBook");
            reviewDownload = getIntent().getStringExtra("reviewDownload");
            bookContents = getIntent().getStringExtra("bookContents");
        }

        String bookObject = getIntent().getStringExtra("BOOK JSON OBJECT");
        try {
            // Any missing key read by getString or getBoolean throws JSONException. The catch at
            // the end of initUI then skips every later step, including colours, thumbnail and
            // button state.
            myBook = new JSONObject(bookObject);
            Timber.i("BOOK OBJ" + myBook.toString());
            txtBookName.setText(myBook.getString("Book"));
            // Stored versions are wrapped in '#', so "#3#" is displayed as "3". saveBook wraps the
            // version again with "#%s#".
            txtVersion.setText(myBook.getString("Version").replace("#", ""));
            txtBookDesc.loadMarkdown(myBook.getString("Description"));
            // Keeps only digits and dots. For example, "12.5 MB" becomes "12.5".
            txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));

            txtPages.setText(myBook.getString("NumPages"));
            thumbnailImg = myBook.getString("Thumbnail");
            bookID = myBook.getString("idBook");
            // The Url's file name, passed through getFileNameWithoutExt, names the book's folder
            // under getContentsDir(). The download, read, version and delete paths all build their
            // paths from this value.
            book_dir = PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"));

            if (myBook.has("isSample")) {
                isSample = myBook.getString("isSample");
            }


            // With isUpdate "1" the flags are taken as they are; otherwise they are read as JSON
            // booleans. In both cases OnlineRequired and MobileSupport end up as "true" or
            // "false".
            if (isUpdate != null) {
                if (isUpdate.equals("1")) {
                    OnlineRequired = myBook.getString("OnlineRequired");
                    MobileSupport = myBook.getString("MobileSupport");
                } else {
                    OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                    MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                }

                // A sample hides its download and remove buttons, except when the screen was
                // opened with isUpdate "1".
                if (!isUpdate.equals("1")) {
                    if (myBook.has("isSample")) {
                        if (isSample.equals("true")) {
                            btnDownload.setVisibility(View.GONE);
                            txtRemoveBook.setVisibility(View.GONE);
                        }

                    }
                }

            } else {
                OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
            }

            Timber.i("LOCAL BOOKS" + localBook + myBook.getString("Size").replaceAll("[^\\d.]", ""));

            // getBookByID reports back through onSuccess with GET_BOOK_BY_ID, which replaces
            // myBook and refreshes the header views. The rest of initUI continues with the
            // intent's JSON in the meantime.
            if (localBook != null) {

                PageWerkzApp.getBookByID(bookID, callBack);

                try {

                    // Samples show no expiry. For other books, endDate and idClass are read only
                    // when endDate is present.
                    if (!isSample.equals("true")) {
                        if (myBook.has("endDate")) {
                            Date endDate = sdf.parse(myBook.getString("endDate"));
                            String formattedDate = output.format(endDate);
                            txtExpDate.setText(formattedDate);
                            idClass = myBook.getString("idClass");
                        }

                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                Timber.i("NOT NULLCONDITION");

                try {

                    // Classes is a JSON array stored as text, and only its first entry's endDate
                    // is shown. An empty array throws JSONException, which the outer catch
                    // handles.
                    JSONArray classArray = new JSONArray(myBook.getString("Classes"));
                    JSONObject expiryObj = classArray.getJSONObject(0);
                    Date endDate = sdf.parse(expiryObj.getString("endDate"));
                    String formattedDate = output.format(endDate);
                    Timber.i("END DATE" + formattedDate);
                    txtExpDate.setText(formattedDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }


            // Color is an integer in text form that getColorBottom turns into a string accepted by
            // Color.parseColor. The same colour fills the background and, on API 21 and later, the
            // status bar.
            final String color = myBook.getString("Color");
            mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
            Window window = this.getWindow();
            // Drawing system bar backgrounds and clearing translucent status are both required
            // before setStatusBarColor has any visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
            }


            if (OnlineRequired.equals("true")) {
                txtOnlineRequired.setVisibility(View.VISIBLE);
            } else {
                txtOnlineRequired.setVisibility(View.INVISIBLE);
            }

            // A cover already stored under the data directory is loaded from disk; otherwise Glide
            // fetches it from URL_THUMBNAIL plus the same file name.
            if (new File(PageWerkzApp.getDataDirectory() + thumbnailImg).exists()) {
                Glide.with(MyDetailActivity.this)
                        .load(new File(PageWerkzApp.getDataDirectory() + thumbnailImg))
                        .placeholder(R.drawable.cover_placeholder)
                        .into(imgBookCover);
            } else {
                Glide.with(MyDetailActivity.this)
                        .load(PageWerkzApp.URL_THUMBNAIL + thumbnailImg)
                        .placeholder(R.drawable.cover_placeholder)
                        .into(imgBookCover);
            }
            // Kept as a field because the download handlers' onCancel also checks whether this
            // folder exists.
            bookSource = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")));
            Timber.i("BOOK FOLDER EXIST" + bookSource.exists());

            Timber.e("isUpdate !!!!!!" + isUpdate);

            if (bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                // The book is already on the device, so offer a re-download instead of a download
                btnDownload.setText(getResources().getString(R.string.str_redownload));
                btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                if (!isSample.equals("true")) {
                    txtRemoveBook.setVisibility(View.VISIBLE);
                    txtExpDate.setVisibility(View.VISIBLE);
                    textExpire.setVisibility(View.VISIBLE);
                }

                btnReadBook.setVisibility(View.VISIBLE);

                if (isUpdate != null) {
                    if (isUpdate.equalsIgnoreCase("1") && PageWerkzApp.isBookinDB(bookID)) {
                        Timber.e("isUpdate" + isUpdate);
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                    }
                }
            } else if (!bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                txtRemoveBook.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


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
        txtExpDate.setTypeface(PageWerkzApp.roboRegular);
        textExpire = (TextView) findViewById(R.id.textExpire);
        textExpire.setTypeface(PageWerkzApp.roboRegular);
        txtPercent = (TextView) findViewById(R.id.txtPercent);
        txtPercent.setTypeface(PageWerkzApp.roboRegular);
        txtBookProgress = (TextView) findViewById(R.id.txtDownlaodProgress);
        txtBookProgress.setTypeface(PageWerkzApp.roboRegular);
        btnDownload = (AppCompatButton) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(PageWerkzApp.roboBold);
        imgBookCover = (ImageView) findViewById(R.id.imgThumbnail);
        pDownload = (ProgressBar) findViewById(R.id.pDownloadBar);
        btnBack = (AppCompatButton) findViewById(R.id.btnbackBook);
        btnBack.setTypeface(PageWerkzApp.roboMedium);
        btnReadBook = (Button) findViewById(R.id.btnReadBook);
        btnReadBook.setTypeface(PageWerkzApp.roboBold);
        txtBookDesc = (MarkdownView) findViewById(R.id.txtBookDesc);

        // The Github stylesheet is adjusted to remove body padding and to set an 11px font for
        // body text and tables, so the description fits the panel.
        InternalStyleSheet style = new Github();
        style.addRule("body", "padding: 0px");
        style.addRule("body", "font-size:11px");
        style.addRule("table", "font-size:11px");
        txtBookDesc.addStyleSheet(style);
        // With escaping off, HTML inside the Description is rendered instead of being shown as
        // text.
        txtBookDesc.setEscapeHtml(false);
        txtExtracting = (TextView) findViewById(R.id.txtExtracting);
        txtExtracting.setTypeface(PageWerkzApp.roboRegular);
        downloadPanel = (RelativeLayout) findViewById(R.id.downloadPanel);
        txtRemoveBook = (Button) findViewById(R.id.txtRemoveBook);
        txtExtractFail = (TextView) findViewById(R.id.txtExtractFail);
        txtOnlineRequired = (TextView) findViewById(R.id.txtOnlineRequired);
    }

    private void catchEvents() {
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty version means the latest one; doDownloadBook then picks the
                // downloadBook overload without a version.
                doDownloadBook("");
            }
        });

        // A long press opens the version picker; a chosen version arrives through
        // onSpecificVersionDownload.
        btnDownload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showBookVersionPickerDialog();
                return false;
            }
        });

        // Removal always asks for confirmation first. RemoveTask then archives or deletes the book
        // and closes the screen.
        txtRemoveBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MyDetailActivity.this)
                        .setMessage(getString(R.string.str_comfirm_delete))
                        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Timber.e("ID CLASSSSSSSS" + idClass);
                                new RemoveTask(myDetailActivity).execute();
                            }
                        }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves as both Back and Cancel Download, and its current label
                // decides which one applies.
                if (btnBack.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_back))) {
                    finish();
                    // The list that opened this screen is refreshed: the store when isUpdate is
                    // null, the reading room otherwise.
                    if (isUpdate == null) {
                        BookStoreActivity.setAdapter();
                    } else {
                        ReadingRoomFragment.setAdapter();
                    }
                    // cancel all previous requests when going back
                    if (downFlag && downloadclient != null) {
                        // downFlag is true only once progress has arrived, so a request that has
                        // not reported progress yet is not cancelled here.
                        downloadclient.cancelAllRequests(true);
                    }
                } else if (btnBack.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cancel_download))) {
                    // Cancels the request and resets the download UI; the screen stays open.
                    setCancel();
                }
            }
        });

        btnReadBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.e("CHECKING ZZZ " + bookContents);
                // With no review JSON the reader receives the whole book JSON. With review JSON
                // the reader receives its individual fields, and only when the book folder exists
                // on disk; otherwise the tap does nothing.
                if (bookContents == null) {
                    Intent enterIntent = new Intent(MyDetailActivity.this, BookActivity.class);
                    enterIntent.putExtra("book", myBook.toString());
                    enterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(enterIntent);
                    myDetailActivity.finish();
                } else {
                    File myBook_File = new File(PageWerkzApp.getContentsDir() + book_dir);
                    if (myBook_File.exists()) {
                        try {
                            // A missing field in bookContents throws JSONException, and the reader
                            // is not opened.
                            JSONObject bookObj = new JSONObject(bookContents);
                            Intent i = new Intent(MyDetailActivity.this, BookActivity.class);
                            i.putExtra("idSubmission", bookObj.getString("idSubmission"));
                            i.putExtra("idUser", bookObj.getString("idUser"));
                            i.putExtra("idBook", bookObj.getString("idBook"));
                            i.putExtra("book_dir", bookObj.getString("book_dir"));
                            i.putExtra("Activity", bookObj.getString("Activity"));
                            i.putExtra("isReview", bookObj.getString("isReview"));
                            i.putExtra("bookName", bookObj.getString("bookName"));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            myDetailActivity.finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }


            }
        });
    }


    /**
     * Starts a download according to the current button label. An empty bookVersion requests the
     * default version; any other value is passed to the versioned overload. Without a network
     * connection, only a snackbar is shown.
     */
    private void doDownloadBook(String bookVersion) {
        // check the connection before performing the download and update
        if (Utality.isNetworkAvailable()) {

            // Disabled to stop repeated taps from starting parallel requests. setCancel, the
            // UPDATE_BOOK success path and a network loss in playView enable it again.
            btnDownload.setEnabled(false);

            // check the status of the button

            if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                // Rotation is locked so the activity is not recreated while a download runs;
                // setCancel and the UPDATE_BOOK success path unlock it.
                Timber.i("DOWNLOAD CLICKED111");
                OrientationUtils.lockOrientation(myDetailActivity);

                File bookFolder = new File(PageWerkzApp.getContentsDir() + book_dir);
                // A folder can exist while the label still says Download. The version in
                // version.txt is then compared with the displayed one before anything is fetched.
                if (bookFolder.exists()) {
                    String version_old_content = readVersionfromBook();
                    Timber.i("CURRENT" + txtVersion.getText().toString(), "RECENT" + version_old_content);

                    // Both values are trimmed because readVersionfromBook appends '\n' after each
                    // line. A file containing "3" is read as "3\n", trims to "3" and equals a
                    // displayed "3".
                    String current = txtVersion.getText().toString().trim();
                    String recent = version_old_content.trim();

                    try {
                        int currentINT = Integer.parseInt(txtVersion.getText().toString());
                        int recentINT = Integer.parseInt(recent.trim());
                        Timber.e("CURRENT" + currentINT);
                        Timber.e("RECENT" + recentINT);
                        if (currentINT == recentINT) {
                            System.out.println("The two strings are the same.");
                        } else {
                            System.out.println("The two strings are NOT the same.");
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    /* Check if new and old book versions are equal or not. If they are equal,
                     * do not download the same book again. */
                    if (current.equals(recent)) {
                        Timber.i("ENTER OR NOTCHECK 111");
                        btnReadBook.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                        btnBack.setText(getResources().getString(R.string.str_back));
                        txtRemoveBook.setVisibility(View.VISIBLE);
                        downFlag = false;
                        // Equal versions skip the network. Calling this activity's own onSuccess
                        // with "true" sends it straight to updateBookForDevice, the same step that
                        // follows a real download.
                        callBack.onSuccess("true", CallBackSource.DOWNLOAD_BOOK);

                    } else {
                        // Different versions download again; the old folder is deleted inside the
                        // handler's onSuccess before extraction.
                        Timber.i("ENTER OR NOTCHECK 222");
                        downloadPanel.setVisibility(View.VISIBLE);
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                        txtBookProgress.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.INVISIBLE);
                        btnReadBook.setVisibility(View.GONE);
                        if (bookVersion.equalsIgnoreCase("")) {
                            myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                        } else {
                            myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), bookVersion, callBack);
                        }
                    }

                } else {
                    // A new download switches the back button to Cancel Download so the user can
                    // stop it.
                    downloadPanel.setVisibility(View.VISIBLE);
                    pDownload.setVisibility(View.VISIBLE);
                    txtPercent.setVisibility(View.VISIBLE);
                    txtBookProgress.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    btnBack.setText(getResources().getString(R.string.str_cancel_download));
                    btnReadBook.setVisibility(View.GONE);
                    if (bookVersion.equalsIgnoreCase("")) {
                        myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                    } else {
                        myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), bookVersion, callBack);
                    }
                }


            } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_redownload))) {
                // Re-download always fetches again, without comparing versions.
                Timber.i("RE-DOWNLOAD CLICKED222");
                OrientationUtils.lockOrientation(myDetailActivity);
                downloadPanel.setVisibility(View.VISIBLE);
                btnBack.setText(getResources().getString(R.string.str_cancel_download));
                btnReadBook.setVisibility(View.GONE);
                if (bookVersion.equalsIgnoreCase("")) {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                } else {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), bookVersion, callBack);
                }
            } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                // An update reads idClass again from the current myBook, which may have been
                // replaced by the GET_BOOK_BY_ID result.
                Timber.i("UPDATE NOW CLICKED333");
                OrientationUtils.lockOrientation(myDetailActivity);


                downloadPanel.setVisibility(View.VISIBLE);
                btnBack.setText(getResources().getString(R.string.str_cancel_download));
                btnReadBook.setVisibility(View.GONE);
                pDownload.setVisibility(View.VISIBLE);
                txtPercent.setVisibility(View.VISIBLE);
                txtBookProgress.setVisibility(View.VISIBLE);

                try {
                    idClass = myBook.getString("idClass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (bookVersion.equalsIgnoreCase("")) {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                } else {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), bookVersion, callBack);
                }
            }
        } else {
            // Shown when Utality.isNetworkAvailable() reports no connection; the button stays
            // enabled because the disable step above is skipped.
            Snackbar snackbar = Snackbar
                    .make(mydetail, getString(R.string.str_connection), Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.parseColor("#f12923"));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    private void showBookVersionPickerDialog(){
        FragmentManager fm = getSupportFragmentManager();
        // The dialog gets this book's id. A chosen version is expected to come back through the
        // public onSpecificVersionDownload method.
        BookVersionPickerDialog bookVersionPickerDialog = BookVersionPickerDialog.newInstance("Hello", bookID);
        bookVersionPickerDialog.show(fm, "book_version_picker_dialog");
    }


    private void setCancel() {
        // Requires that a download has been started on this instance, because downloadclient is
        // used without a null check. It is called from the Cancel Download button, from onFailure,
        // and from the handlers' space check.
        downFlag = false;
        // Cancels ongoing download request
        downloadclient.cancelAllRequests(true);

        // Returns the button to a usable state. The onCancel handlers inside downloadBook set its
        // label and background to match.
        btnDownload.setEnabled(true);
        btnDownload.setVisibility(View.VISIBLE);
        // unlocks the screen rotation of downloading
        OrientationUtils.unlockOrientation(myDetailActivity);

        Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
        downloadPanel.setVisibility(View.INVISIBLE);
        btnBack.setText(getResources().getString(R.string.str_back));

        // reseting the download UI after cancellation
        txtExtractFail.setVisibility(View.INVISIBLE);
        // The progress text and bar are cleared so that a later download starts from empty.
        txtPercent.setText("");
        txtBookProgress.setText("");
        pDownload.setProgress(0);

        bookSpecificVersion = "";
    }

    /**
     * Archives the book for the current user, and deletes its files only if no other user's
     * database still lists it. Every .db file in the settings folder except the current user's is
     * checked. The settings folder must exist, because listFiles returns null otherwise.
     */
    private void checkforArchive(String bookId) {

        String path = PageWerkzApp.getSyncDir() + "settings/";
        ArrayList<File> files = null;
        File folder = new File(path);
        // Only files ending in ".db" are listed.
        File[] root_directory = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File folder, String name) {
                return (name.endsWith(".db"));
            }
        });
        files = new ArrayList<File>(root_directory.length);
        files.addAll(Arrays.asList(root_directory));
        /*
        * Remove current user DB from loop for archiving when the book is uninstalled.
        * */
        for (int i = 0; i < files.size(); i++) {
            Timber.e("EQUALLLL" + files.get(i).getName(), "CURRENT" + PageWerkzApp.getUserID() + ".db");
            // The current user's own database is dropped from the list, since the check concerns
            // other users of the device.
            if (files.get(i).getName().equalsIgnoreCase(PageWerkzApp.getUserID() + ".db")) {
                files.remove(i);
            }
        }

        // Counts other databases with at least one row for this book. For example, if two other
        // users' databases list it, delCount is 2 and the files are kept.
        int delCount = 0;
        for (int i = 0; i < files.size(); i++) {
            String dbName = PageWerkzApp.getSyncDir() + "settings/" + files.get(i).getName();
            Timber.e("DB NAME %s", dbName);

            // Databases whose names contain "_carrotz.db" are not opened.
            if (dbName.contains("_carrotz.db")) {
                Timber.d("TEST Contain");
            } else {
                // Opened outside the try, so an open failure is not caught here and propagates out
                // of checkforArchive.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                try {

                    // The id is bound as a parameter, so it is never spliced into the SQL text.
                    Cursor cursor = db.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{bookId});
                    Timber.e("CURSOR COUNT" + cursor.getCount());
                    if (cursor.getCount() > 0) {
                        delCount = delCount + 1;
                    }
                    cursor.close();
                    db.close();


                } catch (Exception e) {
                    e.printStackTrace();
                    db.close();
                }
            }
        }

        Timber.e("DEL COUNT" + delCount);
        // In both branches the book is marked as archived; the files are deleted only when no
        // other database lists it.
        if (delCount > 0) {
            PageWerkzApp.setAsArchieve(bookId);
        } else {
            Timber.e("DEL COUNT IN method" + delCount);
            PageWerkzApp.deleteBook(PageWerkzApp.getBookDir(bookId));
            PageWerkzApp.setAsArchieve(bookId);
        }
    }


    private void copyPreRenderData() {
        try {
            String[] foldernames = {"Grading", "userDB"};
            File updateBookdir = new File(PageWerkzApp.getSyncDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")) + "/" + PageWerkzApp.getUserID());
            for (int i = 0; i < (foldernames.length); i++) {
                File dest_dir = new File(updateBookdir + "/" + foldernames[i]);

                if (!dest_dir.exists()) {
                    dest_dir.mkdir();
                }
                Timber.e("DEST ESXIST" + dest_dir.exists());
                File source_dir = new File(PageWerkzApp.getSyncDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")) + "/" + foldernames[i]);
                try {
                    PageWerkzApp.copyFolder(source_dir, dest_dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Assigned in initUI and null until initUI reaches that step; the download handlers' onCancel
     * reads it.
     */
    File bookSource;

    @Override
    public void onStart(String msg, CallBackSource callFrom) {

        // Called when the book download started by "downloadBook" begins
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            // Makes the progress widgets visible as soon as the request starts, before the first
            // progress callback arrives.
            Timber.e("DOWNLOAD BOOKON START");
            txtBookProgress.setVisibility(View.VISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            pDownload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(String msg, CallBackSource callFrom) {
        // DOWNLOAD_BOOK carries the extraction result as "true" or "false", GET_BOOK_BY_ID carries
        // the stored book as JSON, and UPDATE_BOOK marks the end of the whole download flow.
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {

            Timber.e("GOT NEW OBJJJ" + msg);
            // After a successful download and extraction, register the book for this device
            if (msg.equalsIgnoreCase("true")) {

                // The device registration step comes next; its result arrives back here as
                // UPDATE_BOOK or in onFailure.
                PageWerkzApp.updateBookForDevice(bookID, this);

            } else {
                // setCancel hides txtExtractFail, so it must run before the failure message is
                // shown.
                setCancel();
                // The partly extracted folder is removed so that the next check does not treat it
                // as an installed book.
                PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getContentsDir() + "/" + book_dir));
                txtExtractFail.setVisibility(View.VISIBLE);
                btnReadBook.setVisibility(View.GONE);
                downloadPanel.setVisibility(View.INVISIBLE);
            }
        } else if (callFrom == CallBackSource.GET_BOOK_BY_ID) {
            try {
                // Replaces myBook with the stored copy, so a later saveBook, an update or the read
                // button uses the stored fields.
                myBook = new JSONObject(msg);
                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version").replace("#", ""));
                txtBookDesc.loadMarkdown(myBook.getString("Description"));
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");

                final String color = myBook.getString("Color");
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            Timber.e("YAY U HAVE UPDATEDCHEERS");
            // The download and registration both succeeded, so the screen switches to the
            // installed state with Read, Re-download and Remove.
            btnDownload.setEnabled(true);
            txtBookProgress.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.INVISIBLE);
            pDownload.setVisibility(View.INVISIBLE);
            downloadPanel.setVisibility(View.INVISIBLE);
            btnReadBook.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setText(getResources().getString(R.string.str_redownload));
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
            btnBack.setText(getResources().getString(R.string.str_back));
            txtRemoveBook.setVisibility(View.VISIBLE);
            txtExpDate.setVisibility(View.VISIBLE);
            textExpire.setVisibility(View.VISIBLE);
            downFlag = false;
            // unlocks the screen rotation
            OrientationUtils.unlockOrientation(myDetailActivity);

            // The rows are saved before version.txt is written. A later download click compares
            // version.txt against the displayed version.
            saveBook();

            // A version picked by the user is written as it is; otherwise the displayed version,
            // already stripped of '#', is written.
            if (bookSpecificVersion.equalsIgnoreCase("")) {
                writeVersionToBookContent(txtVersion.getText().toString(), book_dir);
            } else {
                writeVersionToBookContent(bookSpecificVersion, book_dir);
            }

            // The account screen's book count is refreshed unless ONE_TIME_LOGIN is set.
            if (!PageWerkzApp.ONE_TIME_LOGIN) {
                AccountFragment.setBookCount();
            }
        }
    }

    private void writeVersionToBookContent(String version, String book_dir) {
        try {
            String filename = "version.txt";
            // openFileOutput writes into the app's private files folder. The move below builds its
            // source from PageWerkzApp.getAppFilesDir(), so that path has to be the same folder.
            FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            Writer writer = new OutputStreamWriter(outputStream);
            writer.write(version);
            writer.close();

            // The file ends up as version.txt inside the book's content folder, where
            // readVersionfromBook looks for it.
            Utality.moveFile(new File(PageWerkzApp.getAppFilesDir() + "/" + filename), new File(PageWerkzApp.getContentsDir() + book_dir + "/" + filename));


        } catch (IOException e) {
            Timber.e("Fail Unable to write to the version.txt file.");
        }
    }

    @Override
    public void onFailure(String msg, CallBackSource callFrom) {
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {
            // msg is the HTTP status code as text. "0" means no response arrived, and "999" is
            // this activity's own code for lack of storage space.
            Timber.d("STATUS " + msg);
            // Codes not listed show no message but still lead to setCancel below.
            switch (msg) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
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
            // For "999" the handler's onProgress has already called setCancel right after
            // reporting the failure, so it is not called a second time here.
            if (!msg.equals("999")) {
                setCancel();
            }
        } else if (callFrom == CallBackSource.DOWNLOAD_COVER) {
            // If failed download cover. try again
            PageWerkzApp.downloadCover(thumbnailImg, Integer.parseInt(bookPosition), callBack);
        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            // The registration step uses the same status mapping, apart from the space code, and
            // always resets the download UI.
            switch (msg) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

            }
            setCancel();
        }
    }

    @Override
    public void onProgress(long current, long max, String position, CallBackSource callFrom) {
        if (callFrom == CallBackSource.DOWNLOAD_BOOK) {

            // Integer percentage of bytes received. For example, 5,242,880 of 10,485,760 gives 50.
            // A max of 0 would throw ArithmeticException in this long division, so max must be
            // positive.
            final long percentage = (current * 100) / max;
            // Whole kilobytes, because the long division drops the remainder before the conversion
            // to float. Below 2048 KB the text reads like "1000.0 KB/9.77 MB"; above it both sides
            // are in MB, for example "5.00 MB/10.00 MB".
            float currentKB = (current / 1024L);
            float maxMB = max / 1048576.0F;
            String progress = currentKB + " KB" + "/" + String.format("%.2f", maxMB) + " MB";
            if (currentKB > 2048) {
                progress = String.format("%.2f", currentKB / 1024.0F) + " MB" + "/" + String.format("%.2f", maxMB) + " MB";
            }
            btnDownload.setVisibility(View.INVISIBLE);
            btnReadBook.setVisibility(View.GONE);
            txtPercent.setVisibility(View.VISIBLE);
            txtPercent.setText(getResources().getString(R.string.str_downloading) + percentage + "%");
            downFlag = true;
            txtBookProgress.setVisibility(View.VISIBLE);
            txtBookProgress.setText(progress);
            Timber.i("PROGRESS " + progress);
            pDownload.setVisibility(View.VISIBLE);
            // ProgressBar takes int values, so sizes must fit in an int. parseInt throws
            // NumberFormatException for a current value above 2,147,483,647.
            pDownload.setMax((int) max);
            pDownload.setProgress(Integer.parseInt("" + current));
            txtRemoveBook.setVisibility(View.INVISIBLE);

        } else if (callFrom == CallBackSource.UPDATE_BOOK) {
            Timber.i("UPDATING PLZ PLZ");
            // During the registration step the back button is hidden and the extracting label is
            // shown, so the step cannot be cancelled from this screen.
            btnBack.setVisibility(View.INVISIBLE);
            txtExtracting.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Returns the contents of version.txt in the book folder, with '\n' after every line, or ""
     * when the file cannot be read. Callers trim the result before comparing.
     */
    private String readVersionfromBook() {

        File content_book = new File(PageWerkzApp.getContentsDir() + book_dir);
        File versiontxt = new File(content_book, "version.txt");

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(versiontxt));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing version.txt yields "", which never equals a non-empty displayed version,
            // so the download goes ahead.
            return "";
        }

        Timber.i("CHECK L" + text.length());
        Timber.i("CHECK S" + text.toString().length());
        Timber.i("CHECK R" + text.toString().trim().length());


        return text.toString();
    }


    /**
     * Writes one row into the current user's books table for each entry in Classes, with the
     * fields shared and the class name, idClass and endDate varying per entry. It then removes the
     * book from the in-memory new and update lists.
     */
    private void saveBook() {

        Timber.e("INIT BOOK SAVECHECKING");
        Timber.i("MY BOOK" + myBook.toString());

        SQLiteDatabase db = null;
        try {

            String idBook = myBook.getString("idBook");
            String Book = myBook.getString("Book");
            String Version;

            if (bookSpecificVersion.equalsIgnoreCase("")) {
                // For example, a displayed version "3" is stored as "#3#", the format that initUI
                // strips. A picked version is stored exactly as the picker gave it.
                Version = String.format("#%s#", myBook.getString("Version"));
            } else {
                Version = bookSpecificVersion;
            }

            String Url = myBook.getString("Url");
            String Color = myBook.getString("Color");
            String ImageUrl = myBook.getString("ImageUrl");
            String Thumbnail = myBook.getString("Thumbnail");
            String NumPages = myBook.getString("NumPages");
            String Visibality = myBook.getString("Visibality");
            String MD5 = myBook.getString("MD5");

            String ReleaseDate = myBook.getString("ReleaseDate");
            String Size = myBook.getString("Size");
            String Description = myBook.getString("Description");
            String VersionReleaseDate = myBook.getString("VersionReleaseDate");
            String online_Required = myBook.getString("OnlineRequired");
            String mobile_Support = myBook.getString("MobileSupport");

            // getInt accepts a number or numeric text and throws JSONException otherwise, which
            // ends saveBook's database writes.
            int reading_Mode = myBook.getInt("ReadingMode");

            int fullscreen_Mode = myBook.getInt("FullscreenMode");

            String classes = myBook.getString("Classes");

            String shortCode = myBook.getString("ShortCode");


            // Each user has a database file named by user id in the settings folder.
            // checkforArchive reads the other users' files.
            String dbName = PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db";
            Timber.e("DB Path" + dbName + "***");

            db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // An empty Classes array writes no rows, yet the cache removal still runs.
            JSONArray bookClasses = new JSONArray(classes);

            for (int i = 0; i < bookClasses.length(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("idBook", idBook);
                cv.put("Book", Book);
                cv.put("Version", Version);
                cv.put("Url", Url);
                cv.put("Color", Color);
                cv.put("ImageUrl", ImageUrl);
                cv.put("Thumbnail", Thumbnail);
                cv.put("NumPages", NumPages);
                cv.put("Visibality", Visibality);
                cv.put("MD5", MD5);
                // Width, UpdateAvailable, isUpdate and isSample are written as fixed values, so a
                // saved book is stored as current and not a sample.
                cv.put("Width", "150");
                cv.put("ReleaseDate", ReleaseDate);
                cv.put("UpdateAvailable", "0");
                cv.put("size", Size);
                cv.put("Description", Description);
                cv.put("VersionReleaseDate", VersionReleaseDate);
                cv.put("isUpdate", "0");
                cv.put("isSample", "false");
                cv.put("OnlineRequired", online_Required);
                cv.put("MobileSupport", mobile_Support);

                cv.put("ReadingMode", String.valueOf(reading_Mode));
                cv.put("FullscreenMode", fullscreen_Mode);
                cv.put("ShortCode", shortCode);

                String className = bookClasses.getJSONObject(i).getString("name");
                String idClass = bookClasses.getJSONObject(i).getString("idClass");

                // A book-level Expiry, when present, overrides each class's own endDate.
                if (myBook.has("Expiry")) {
                    String endDate = myBook.getString("Expiry");
                    cv.put("endDate", endDate);
                } else {
                    cv.put("endDate", bookClasses.getJSONObject(i).getString("endDate"));
                }


                cv.put("ClassName", className);
                cv.put("idClass", idClass);
                // A row that conflicts under the table's constraints replaces the existing one, so
                // saving again after a re-download overwrites instead of failing.
                db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.e("BOOK INSERTED");
            }
        } catch (JSONException e) {
            // A missing key stops the loop where it fails; rows already inserted stay, and the
            // finally block closes the database.
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

        // Runs after the database write, whether or not the write succeeded.
        removeBookinLocalCache();
    }

    private void removeBookinLocalCache() {
        try {
            // Drops this book from the app-wide newBooks and updateBooks arrays. updateBooks is
            // checked only when newBooks is non-null.
            if (PageWerkzApp.newBooks != null) {
                for (int i = 0; i < PageWerkzApp.newBooks.length(); i++) {
                    if (PageWerkzApp.newBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.newBooks.remove(i);
                    }
                }
                Timber.i("REMOVED BOOKS" + PageWerkzApp.newBooks.toString());

                for (int i = 0; i < PageWerkzApp.updateBooks.length(); i++) {
                    if (PageWerkzApp.updateBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.updateBooks.remove(i);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The reading room adapter is notified only when it exists.
        if (ReadingRoomFragment.newBooksAdapter != null) {
            ReadingRoomFragment.newBooksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the default version of the book as a file and extracts it into the app files
     * folder. Results go to the given callback as DOWNLOAD_BOOK; onSuccess passes on the
     * extraction result as text.
     */
    @SuppressWarnings("deprecation")
    public void downloadBook(String bookID, final int position, final CallBackAPI callback) {

        String url = PageWerkzApp.getUrlBook(bookID);

        downloadclient = new AsyncHttpClient();
        // Requests time out after 60,000 ms; a timeout typically reaches onFailure with status 0.
        downloadclient.setTimeout(60000); // 60 seconds timeout
        RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String password = PageWerkzApp.getToken();
        String apiKey = PageWerkzApp.getApiKey();
        // The account values and the device user agent are sent as request headers on every
        // download.
        Header[] header_content = new Header[]{
                new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", password),
                new BasicHeader("APIKEY", apiKey),
                new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())
        };

        downloadclient.setUserAgent(DeviceInfo.getUserAgent());

        try {

            // FileAsyncHttpResponseHandler writes the response body to a temporary file and passes
            // that file to onSuccess.
            downloadclient.get(MyDetailActivity.this, url, header_content, params, new FileAsyncHttpResponseHandler(
                    PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {
                    callback.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download BookSuccess");

                    File filesDir = new File(PageWerkzApp.getAppFilesDir());
                    Timber.i("DIR" + filesDir.toString());
                    // When the files folder does not exist, no callback is made, and the UI stays
                    // in its downloading state.
                    if (filesDir.exists()) {
                        try {

                            /* Before extracting the book, if the book contents exist, remove them. */
                            String contentBookPath = PageWerkzApp.getContentsDir() + book_dir;
                            File fileBook = new File(contentBookPath);
                            // Old contents are removed first so files dropped from a newer version
                            // do not remain in the folder.
                            if (fileBook.exists()) {
                                PageWerkzApp.recursiveDelete(fileBook);
                            }

                            // The archive is extracted into the files folder; its content is
                            // expected to produce the book_dir folder that the rest of this class
                            // reads.
                            boolean isSuccess = Utality.extract(file, filesDir);
                            Timber.i("DownloadExtract Success");

                            // Delete cache file
                            file.getCanonicalFile().delete();
                            // The downloaded archive is deleted so only the extracted copy takes
                            // space.
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBB SUCCESSFUUULLL");

                            // The download is recorded only when the CarrotZ flag is the text
                            // "true".
                            if (PageWerkzApp.getCarrotZFlag().equals("true")) {
                                PageWerkzApp.insertBookDownload(bookID);
                            }
                            callback.onSuccess(isSuccess + "", CallBackSource.DOWNLOAD_BOOK);
                        } catch (Exception e) {
                            // Any exception during deletion or extraction is reported as "false",
                            // which onSuccess treats as an extraction failure.
                            e.printStackTrace();
                            callback.onSuccess("false", CallBackSource.DOWNLOAD_BOOK);
                        }

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      File file) {
                    // Response failed
                    callback.onFailure(Integer.toString(statusCode),
                            CallBackSource.DOWNLOAD_BOOK);
                }

                // Runs when the request is cancelled, for example by setCancel or playView. It
                // puts back the label and background matching the current label, and the Read
                // button for installed books.
                @Override
                public void onCancel() {
                    // When the download is cancelled, restore the button according to its current label

                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);

                        btnReadBook.setVisibility(View.VISIBLE);
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                    } else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);

                        btnReadBook.setVisibility(View.VISIBLE);
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    // The Remove button returns only when the book folder is still on disk.
                    if (bookSource.exists()) {
                        Timber.d("TESTING SOURCE");
                        txtRemoveBook.setVisibility(View.VISIBLE);
                    }
                    bookSpecificVersion = "";
                    super.onCancel();

                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                    super.onRetry(retryNo);

                }

                @Override
                public void onProgress(long current, long max) {
                    // Free space is checked against the total size on every progress tick. When it
                    // is short, "999" is reported and the request is cancelled.
                    if (Utality.checkEnoughSpace(max)) {
                        callback.onProgress(current, max, Integer.toString(position), CallBackSource.DOWNLOAD_BOOK);
                    } else {
                        callback.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancel();
                    }

                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");

                }

            });
        } catch (Exception ex) {
            Timber.i("Error" + ex.getMessage());
        }
    }

    /**
     * Same flow as the default download; the URL comes from getUrlBookWithVersion, so the server
     * returns the requested version.
     */
    @SuppressWarnings("deprecation")
    public void downloadBook(String bookID, final int position, String version, final CallBackAPI callback) {

        String url = PageWerkzApp.getUrlBookWithVersion(bookID, version);

        downloadclient = new AsyncHttpClient();
        downloadclient.setTimeout(60000); // 60 seconds timeout
        RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String password = PageWerkzApp.getToken();
        String apiKey = PageWerkzApp.getApiKey();
        Timber.d("USERNAME " + username, url);
        Header[] header_content = new Header[]{
                new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", password),
                new BasicHeader("APIKEY", apiKey),
                new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())

        };

        downloadclient.setUserAgent(DeviceInfo.getUserAgent());

        try {

            downloadclient.get(MyDetailActivity.this, url, header_content, params, new FileAsyncHttpResponseHandler(
                    PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {
                    callback.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download BookSuccess");

                    File filesDir = new File(PageWerkzApp.getAppFilesDir());
                    Timber.i("DIR" + filesDir.toString());
                    if (filesDir.exists()) {
                        try {

                            /* Before extracting the book, if the book contents exist, remove them. */
                            String contentBookPath = PageWerkzApp.getContentsDir() + book_dir;
                            File fileBook = new File(contentBookPath);
                            if (fileBook.exists()) {
                                PageWerkzApp.recursiveDelete(fileBook);
                            }

                            boolean isSuccess = Utality.extract(file, filesDir);
                            Timber.i("DownloadExtract Success");

                            // Delete cache file
                            file.getCanonicalFile().delete();
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBB SUCCESSFUUULLL");

                            if (PageWerkzApp.getCarrotZFlag().equals("true")) {
                                PageWerkzApp.insertBookDownload(bookID);
                            }
                            callback.onSuccess(isSuccess + "", CallBackSource.DOWNLOAD_BOOK);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onSuccess("false", CallBackSource.DOWNLOAD_BOOK);
                        }

                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      File file) {
                    // Response failed
                    callback.onFailure(Integer.toString(statusCode),
                            CallBackSource.DOWNLOAD_BOOK);
                }

                // Restores the button like the other overload, but leaves bookSpecificVersion
                // unchanged.
                @Override
                public void onCancel() {
                    // When the download is cancelled, restore the button according to its current label

                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);

                        btnReadBook.setVisibility(View.VISIBLE);
                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                    } else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                        btnReadBook.setVisibility(View.VISIBLE);
                    }

                    btnDownload.setVisibility(View.VISIBLE);
                    if (bookSource.exists()) {
                        Timber.d("TESTING SOURCE");
                        txtRemoveBook.setVisibility(View.VISIBLE);
                    }
                    super.onCancel();

                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                    super.onRetry(retryNo);

                }

                @Override
                public void onProgress(long current, long max) {
                    // The same space check as the default download; a shortfall reports "999" and
                    // cancels.
                    if (Utality.checkEnoughSpace(max)) {
                        callback.onProgress(current, max, Integer.toString(position), CallBackSource.DOWNLOAD_BOOK);
                    } else {
                        callback.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancel();
                    }

                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");

                }

            });
        } catch (Exception ex) {
            Timber.i("Error" + ex.getMessage());
        }
    }


    /**
     * Back presses are ignored while downloadFlag is set; the user must cancel first with the
     * Cancel Download button.
     */
    @Override
    public void onBackPressed() {
        Timber.e("DOWNLOAD FLAG" + downFlag);
        // check for download state
        if (!downFlag) {
            // The list that opened this screen is refreshed, as with the Back button.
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
     * Runs checkforArchive off the main thread while a progress dialog is shown. It then resets
     * the button, refreshes both book lists and closes the screen.
     */
    private class RemoveTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog dialog;

        /**
         * The dialog is built on the calling thread because ProgressDialog needs an activity
         * context.
         */
        public RemoveTask(MyDetailActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Removing Book, Please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The dialog is dismissed before the screen closes so it is not left attached to a
            // finishing window.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (dialog != null) {
                dialog = null;
            }
            myDetailActivity.finish();
        }

        @Override
        protected Void doInBackground(Void... data) {
            // The database and file work runs on the background thread.
            checkforArchive(bookID);


            // View changes and adapter refreshes must run on the main thread, so they are posted
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnDownload.setText(getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                    btnReadBook.setVisibility(View.INVISIBLE);
                    ReadingRoomFragment.setAdapter();
                    BookStoreActivity.setAdapter();
                }
            });
            myDetailActivity.finish();

            return null;
        }

    }


    /**
     * Opens the detail screen for a book, passing its JSON and position. The shared element
     * transition pairs transitionView across both screens by the app name string. Without
     * isUpdate, back navigation refreshes the store list.
     */
    public static void launch(Activity activity, int position, View transitionView, String bookJson) {
        Intent intent = new Intent(activity, MyDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookJson);
        intent.putExtra("position", position + "");
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, transitionView, activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Same as the other launch, but sets isUpdate. That routes back navigation to the reading
     * room, and with "1" it allows the update label.
     */
    public static void launch(Activity activity, int position, View transitionView, String bookJson, String isUpdate) {
        Intent intent = new Intent(activity, MyDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookJson);
        intent.putExtra("position", position + "");
        intent.putExtra("isUpdate", isUpdate);
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, transitionView, activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Called by the registered ConnectivityReceiver when the network state changes.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume and paired with the unregister call in onPause.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unregistered here so that no broadcast reaches the activity while it is paused.
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Reacts to connectivity only during a download. A live connection keeps the download panel
     * up; a lost connection cancels the request and restores the idle UI like setCancel, then
     * shows a failure snackbar.
     */
    private void playView(boolean isConnected) {

        if (downFlag) {
            if (isConnected) {
                downloadPanel.setVisibility(View.VISIBLE);
                btnDownload.setVisibility(View.INVISIBLE);
                btnBack.setText(getString(R.string.str_cancel));
                downFlag = true;
            } else {
                // Cancel all current download requests
                downFlag = false;
                // downFlag is true here, so a download has created downloadclient.
                downloadclient.cancelAllRequests(true);

                btnDownload.setEnabled(true);

                Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
                // The label decides the restored background and whether Read is shown again. Any
                // label other than update or download falls back to Re-download.
                if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_update))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_update));
                    btnDownload.setBackgroundResource(R.drawable.update_selector);

                    btnReadBook.setVisibility(View.VISIBLE);
                } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                } else {
                    btnDownload.setText(getResources().getString(R.string.str_redownload));
                    btnDownload.setBackgroundResource(R.drawable.re_download_selector);

                    btnReadBook.setVisibility(View.VISIBLE);
                }
                btnDownload.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
                btnBack.setText(getResources().getString(R.string.str_back));

                // reseting the download UI after cancellation
                txtExtractFail.setVisibility(View.INVISIBLE);
                txtPercent.setText("");
                txtBookProgress.setText("");
                pDownload.setProgress(0);

                // Tells the user the download stopped because the connection was lost.
                Snackbar snackbar = Snackbar
                        .make(mydetail, getString(R.string.str_download_unsuccessful), Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.parseColor("#f12923"));
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();

            }
        }
    }

    /**
     * Shows a long snackbar stretched across the width and placed at the top.
     */
    public void showSnack(String msg) {
        Snackbar snackbar = Snackbar
                .make(mydetail, msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();

        // The snackbar view's layout params are cast to FrameLayout params, and their width and
        // gravity are changed before the view is shown.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
        sbView.setLayoutParams(params);

        snackbar.show();
    }

    @Override
    public void onScroll(CallBackSource callFrom) {

    }

    @Override
    public void onScrollBottom(CallBackSource callFrom) {

    }

    @Override
    public void onScrollTop(CallBackSource callFrom) {

    }

    /**
     * Entry point for a version picked in the picker dialog. The version is stored before the
     * download starts so that saveBook and version.txt record it.
     */
    public void onSpecificVersionDownload(String bookSpecificVersion) {
        // Shows the picked version briefly as a toast.
        Toast.makeText(myDetailActivity, "VERSION >>> " + bookSpecificVersion, Toast.LENGTH_SHORT).show();

        this.bookSpecificVersion = bookSpecificVersion;
        doDownloadBook(bookSpecificVersion);
    }

}
