package com.galnovel.pagewerkz.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.util.AuthorizationException;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.ForgetPasswordActivity;
import com.galnovel.pagewerkz.activity.LegacyActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.activity.SettingActivity;
import com.galnovel.pagewerkz.adapter.DeviceAdapter;
import com.galnovel.pagewerkz.adapter.OrganizationRVAdapter;
import com.galnovel.pagewerkz.claimcode.QRCodeCaptureActivity;
import com.galnovel.pagewerkz.oauth.OAuthWebViewActivity;
import com.galnovel.pagewerkz.ui.account.AccountViewModel;
import com.galnovel.pagewerkz.utils.UpdateCheckerFragment;
import com.galnovel.pagewerkz.utils.Utality;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The fragment acts as its own CallBackAPI for every PageWerkzApp request it starts and as the
 * listener for connectivity broadcasts. Its behaviour depends on the host being a MainActivity,
 * because several methods cast getActivity() to that type.
 */
public class AccountFragment extends Fragment implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Request code that onActivityResult matches to recognise the result of the
     * OAuthWebViewActivity started by goOAuthLogin.
     */
    private static final int REQ_OAUTH = 123;
    /**
     * Created only when a DEVICES reply lists at least one device. The INACTIVE success branch
     * calls setFirstTime on it, so it must exist by the time a device release succeeds.
     */
    DeviceAdapter deviceAdapter;
    /**
     * Formats the login date that saveDataToSharePref stores as a two-digit day, an abbreviated
     * month name and a two-digit year, using the default locale.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");
    /**
     * dialog is shared. It starts as a plain Dialog that the update click fills with the download
     * layout, and it is later replaced by the full-screen device and organization dialogs.
     * openDialog holds only the quick guide.
     */
    Dialog dialog, openDialog;
    /**
     * Holds -1 until an organization row is tapped. Continue in the organization chooser reads it,
     * and so does the INACTIVE success branch when the LOGIN reply was an array.
     */
    int organizationIndex = -1;
    ProgressDialog progressDialog;
    CallBackAPI callBackAPI;
    /**
     * These views are static so that the static methods can reach them. Each call to onCreateView
     * overwrites them with the views of the newly inflated layout.
     */
    private static EditText et_username;
    private static EditText et_password;
    private static EditText etSchool;
    private static Button btn_login, guestButton;
    private static Button btnClaim;
    private static Button btnSettings;
    private static Button btn_Legacy;
    /**
     * Progress bar in the dialog_library layout, looked up right after each download starts.
     * onProgress sets its maximum and its position.
     */
    public static ProgressBar libBar;
    /**
     * Spinner shared by sign-in, device listing and device release. The success and failure
     * branches for those sources dismiss it.
     */
    private ProgressDialog pdLogin;
    /**
     * Replaced on every downloadLibrary call, so playView can cancel only the requests of the most
     * recent client.
     */
    public static AsyncHttpClient libclient;
    public static TextView numLibBooks, numLocalBooks;
    private TextView txtAccName, txtForgetPwd, txtLastCheck, txtAppVersion, txtAPIVersion, tilUserName, tilPassword, tilSchool,
            txtAuthorizeDate, txtDetails, txtBookCount, txtLogo, txtAuthorizedTo, txtForgetPasswordOauth;
    private static Button btnChangePwd, btnForgotPwd;
    /**
     * True from the first download progress event until the download succeeds or fails.
     */
    public static boolean libFlag = false;
    /**
     * Label for the on-device book count plus its approximate size in megabytes, written by
     * setBookCount and initIDs.
     */
    public static TextView txtLocalBooks;
    private ProgressBar progress;
    private static ImageView orgLogo, orgBanner;
    /**
     * onResume replaces this initial instance before registering it, so the object that is
     * registered and later unregistered is always the one created there.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Raw body of the last LOGIN reply. The INACTIVE branch parses it again after a device is
     * released so that it can save the same account.
     */
    private String loginResponse = "";
    private AccountViewModel vm;
    /**
     * Set when a row in the device dialog is tapped and used by the remove confirmation. The
     * Remove button stays disabled until a row has been tapped.
     */
    String deviceID = "", deviceName = "";
    private boolean isFirstTime;
    private View rootView;
    private ImageButton btnQuickGuide;
    /**
     * True while the quick guide dialog is open. onConfigurationChanged reads it to rebuild the
     * dialog at the new screen size.
     */
    private boolean qGShowing = false;

    private static TextView appVersionTextView;
    /**
     * The latest instance, set in onCreateView. Static helpers dereference it or check it, so
     * onCreateView has to run before they are used.
     */
    private static AccountFragment accFragment;
    public static RelativeLayout loginLayout;
    public static RelativeLayout infoLayout;
    public static RelativeLayout orLayout;
    public static RelativeLayout toolbarAccount;
    private static LinearLayout box;
    private static LinearLayout originalAccLayout;
    private static RelativeLayout oauthAccLayout;
    private static Button btnOAuthGuest;
    private static Button oauthLogInButton;
    private static TextView appVersionOauthTextView;
    private TextView oAuthOrTextView;
    private ImageButton updateClientImageButton, updatePluginImageButton;
    /**
     * Set to true once a LIBRARIES reply shows a checksum that differs from the stored hash, and
     * never reset in this class. playView uses it to show the update button again when the network
     * comes back.
     */
    public boolean updatePluginAvailable = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Inflates the layout, finds the views, wires the listeners, and then picks visibility by
     * token. An empty token shows the sign-in form, with guest options only when showRegister is
     * 1. Any other token shows the account panel and, when online, requests the library list.
     * ShowHideControl runs last and overrides part of this visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before initIDs, which builds pdLogin from accFragment's activity, and before
        // any static helper reads it.
        accFragment = this;
        callBackAPI = this;
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        if (Build.VERSION.SDK_INT >= 21) {
            // The listener removes itself on the first layout change and does nothing else.
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    v.removeOnLayoutChangeListener(this);

                }
            });
        }

        // Phones are locked to portrait, while tablets keep whatever orientation the activity had.
        if (!PageWerkzApp.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // initIDs must come first: catchEvents attaches listeners to the views it finds, and the
        // visibility block below uses its layouts.
        initIDs();

        catchEvents();


        Timber.d("Device name %s", PageWerkzApp.isTablet());

        // An empty token means nobody is signed in.
        if (PageWerkzApp.getToken().equals("")) {

            loginLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            toolbarAccount.setVisibility(View.GONE);
            orLayout.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            txtForgetPwd.setVisibility(View.VISIBLE);
            // A showRegister value of 1 shows the guest options on both the password layout and
            // the OAuth layout, and any other value hides them.
            if (PageWerkzApp.showRegister == 1) {
                orLayout.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
                btnOAuthGuest.setVisibility(View.VISIBLE);
                oAuthOrTextView.setVisibility(View.VISIBLE);
            } else {
                orLayout.setVisibility(View.GONE);
                guestButton.setVisibility(View.GONE);
                btnOAuthGuest.setVisibility(View.GONE);
                oAuthOrTextView.setVisibility(View.GONE);
            }

        } else {
            // The change-user label matters for behaviour, because btn_login's click handler
            // compares its text with string resources to choose between signing in and logging
            // out.
            btn_login.setText(getResources().getString(R.string.str_chagne_user));
            loginLayout.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            originalAccLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            orLayout.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            txtForgetPwd.setVisibility(View.GONE);

            // The library list is requested only when online, and the reply arrives in onSuccess
            // as LIBRARIES.
            if (Utality.isNetworkAvailable()) {

                PageWerkzApp.readLibraries(this);
            }
        }

        ShowHideControl();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment and is obtained after the view exists.
        vm = ViewModelProviders.of(this).get(AccountViewModel.class);
    }

    /**
     * Refreshes the library and on-device counts from PageWerkzApp. It returns early when no
     * instance exists yet or the latest one is not attached. The local count is forced to "0" when
     * signed out. The size label uses the singular wording only when the count text is exactly "0"
     * or "1", and the plural wording otherwise.
     */
    public static void setBookCount() {


        if (accFragment == null)
            return;

        if (!accFragment.isAdded())
            return;

        numLibBooks.setText(PageWerkzApp.getBookCount());
        if (!PageWerkzApp.getToken().equals("")) {
            String local_count = PageWerkzApp.getAllBooksCount();
            numLocalBooks.setText(local_count);

        } else {
            numLocalBooks.setText("0");
        }

        // Integer division floors; for example, 5,500,000 bytes shows as [~5MB].
        int local_book_size = (int) (Utality.getFileSize(new File(PageWerkzApp.getContentsDir())) / (1024 * 1024));
        // The comparison is on the label text, so a count such as "01" would take the plural
        // wording.
        if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {

            txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R.string
                    .str_book_on_device) + "[~" + local_book_size +
                    "MB]");
        } else {

            txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R
                    .string.str_books_on_device) + "[~" + local_book_size +
                    "MB]");
        }
    }

    /**
     * Reads the current state from ConnectivityReceiver and applies it exactly as a broadcast
     * would.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        playView(isConnected);
    }

    /**
     * With either result, a running library download, marked by libFlag, has its requests
     * cancelled and its dialog closed. When online, the update button shows again only if an
     * update was found earlier. When offline, the button is always hidden.
     */
    private void playView(boolean isConnected) {
        if (isConnected) {

            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }
            if (updatePluginAvailable) {
                updatePluginImageButton.setVisibility(View.VISIBLE);
            }

        } else {
            updatePluginImageButton.setVisibility(View.GONE);
            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }

        }

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A fresh receiver is created and registered on each resume and unregistered in onPause, so
     * registration and unregistration stay paired one to one.
     */
    @Override
    public void onResume() {
        super.onResume();


        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must unregister the same instance that onResume registered, or the system throws an
        // IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);

    }

    //Catch buttons event
    private void catchEvents() {

        // Guest sign-in requires the network. It shows pdLogin, hides the keyboard, moves focus
        // off the form fields, and marks the session as guest before the request. The reply
        // returns to onSuccess or onFailure as LOGIN, and a LOGIN failure sets the guest flag back
        // to false.
        guestButton.setOnClickListener(view -> {

            Timber.d("guestbuttonlistener");

            if (Utality.isNetworkAvailable()) {

                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                etSchool.clearFocus();
                btn_login.requestFocus();
                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(accFragment);
            } else {
                AccountFragment.this.showNoInternetConnection(view);
            }
        });
        // Same guest flow as the button above, wired to the guest button on the OAuth layout.
        btnOAuthGuest.setOnClickListener(view -> {

            Timber.d("guestbuttonlistener");

            if (Utality.isNetworkAvailable()) {

                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                etSchool.clearFocus();
                btn_login.requestFocus();
                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(accFragment);
            } else {
                AccountFragment.this.showNoInternetConnection(view);
            }
        });

        //For plugin download
        updatePluginImageButton.setOnClickListener(view -> {

            // When online and the library list is already loaded, one download starts per listed
            // entry. When the list is not loaded, this tap only requests it, because the LIBRARIES
            // handler does not start a download, so the user has to tap again.
            if (Utality.isNetworkAvailable()) {

                if (PageWerkzApp.libraries != null)
                    try {
                        if (PageWerkzApp.libraries.length() > 0) {

                            // The shared dialog gets the library layout again after each start,
                            // and libBar is re-read from it. The progress callbacks that arrive
                            // later therefore write to the bar of the last layout that was set.
                            for (int d = 0; d < PageWerkzApp.libraries.length(); d++) {
                                JSONObject l = PageWerkzApp.libraries.getJSONObject(d);
                                downloadLibrary(l.getString("UrlAndroid"), accFragment);
                                dialog.setContentView(R.layout.dialog_library);
                                libBar = dialog.findViewById(R.id.progressBar2);

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                else
                    PageWerkzApp.readLibraries(accFragment);

            } else {
                // When offline, a short snackbar appears and no request is made.
                String str_check_library = getString(R.string.str_check_internet_library);
                Snackbar snackbar = Snackbar.make(view, str_check_library, Snackbar.LENGTH_SHORT);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
                snackbar.show();
            }


        });


        // Every edit is pushed to PageWerkzApp.setUsername, so the stored username follows the
        // field as it changes, including when the field is emptied.
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                String str_username = text.toString();
                PageWerkzApp.setUsername(str_username);
            }
        });


        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountFragment.this.getActivity(), SettingActivity.class);
                startActivity(intent);

            }
        });

        btn_Legacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountFragment.this.getActivity(), LegacyActivity.class);
                startActivity(intent);
            }
        });

        // The QR claim screen opens only when online. When offline, this button shows an error
        // dialog rather than a snackbar.
        btnClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (Utality.isNetworkAvailable()) {
                    Intent intent = new Intent(AccountFragment.this.getActivity(), QRCodeCaptureActivity.class);
                    startActivity(intent);

                } else {
                    showErrorDialog(getResources().getString(R.string
                            .str_internet_problem));
                }

            }
        });


        btnQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showQGPage();
            }
        });

    }

    /**
     * Builds a new untitled dialog on each call and sizes it to the screen minus a margin: 20 px
     * on tablets and 10 px on phones. For example, a 1080 by 1920 phone screen gives a 1070 by
     * 1910 window. It loads the bundled quick guide page with JavaScript enabled, and qGShowing
     * stays set until the close button is pressed.
     */
    private void showQGPage() {

        qGShowing = true;
        openDialog = new Dialog(getActivity());
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.layout_quickguide);
        Display display = openDialog.getWindow().getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        WindowManager.LayoutParams params = openDialog.getWindow().getAttributes();
        if (PageWerkzApp.isTablet()) {
            params.height = height - 20;
            params.width = width - 20;
        } else {
            Timber.e("WIDTH QG " + width);
            params.height = height - 10;
            params.width = width - 10;

        }

        openDialog.getWindow().setAttributes(params);
        openDialog.getWindow().setGravity(Gravity.CENTER);

        WebView webView = openDialog.findViewById(R.id.eulawebView);

        webView.getSettings().setJavaScriptEnabled(true);
        // Zoom support is turned off, and the built-in zoom buttons are not displayed.
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl("file:///android_asset/quick_guide/index.html");

        openDialog.show();
        // The close button is looked up after show(). Dismissing through it also clears qGShowing.
        Button closeButton = openDialog.findViewById(R.id.btnCloseQG);
        closeButton.setOnClickListener(v -> {

            openDialog.dismiss();
            qGShowing = false;
        });
    }

    /**
     * Both orientations take the same path: an open quick guide is dismissed and rebuilt so that
     * its window size is recomputed from the new screen dimensions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        } else {

            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        }

    }

    /**
     * Pins the snackbar to the top of its parent. The cast assumes the parent supplies
     * FrameLayout.LayoutParams.
     */
    void showNoInternetConnection(View view) {
        String str_check_library = getString(R.string.str_check_internet_library);
        Snackbar snackbar = Snackbar.make(view, str_check_library, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }

    //Library Download Method
    public static void downloadLibrary(String url, CallBackAPI callback) {

        // Results go to the given callback, tagged DOWNLOAD_LIBRARY, and not necessarily to this
        // fragment. A new client replaces libclient on each call so that playView can cancel the
        // latest download.
        libclient = new AsyncHttpClient();
        // The user agent is sent both in a custom header and as the standard User-Agent.
        libclient.addHeader("x-user-agent", DeviceInfo.getUserAgent());
        libclient.setUserAgent(DeviceInfo.getUserAgent());
        // The response body is written to a file, which is handed to onSuccess.
        libclient.get(PageWerkzApp.getAppContext(), url, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

            @Override
            public void onStart() {
                // called before request is started
                callback.onStart("Start", CallBackSource.DOWNLOAD_LIBRARY);
                Timber.i("Download LibraryStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Successfully got a response
                Timber.i("Download LibrarySuccess");
                // Processing continues only when the library directory already exists. When it
                // does not, the callback receives neither success nor failure from this method.
                final File libraryDir = new File(PageWerkzApp.getLibraryDir());

                if (libraryDir.exists()) {
                    try {
                        // The downloaded file's MD5 must match the value listed for this URL,
                        // ignoring case and surrounding spaces. A null on either side counts as a
                        // mismatch, in which case the file is deleted and onFailure reports the
                        // mismatch.
                        String downloadedMD5 = Utality.generateMD5forLib(file);
                        String expectedMD5 = expectedLibraryMD5(url);
                        if (expectedMD5 == null || downloadedMD5 == null
                                || !expectedMD5.equalsIgnoreCase(downloadedMD5.trim())) {
                            Timber.e("Download Library checksum mismatch");
                            file.delete();
                            callback.onFailure("Checksum mismatch", CallBackSource.DOWNLOAD_LIBRARY);
                            return;
                        }
                        // Extraction happens only after the checksum has passed. The hash is then
                        // recorded so that the next LIBRARIES comparison sees this library as
                        // current, and the downloaded file is removed.
                        Utality.extract(file, libraryDir);
                        Timber.i("Download LibraryExtract Success");
                        PagerActivity.writeMD5ToLibrary(downloadedMD5);
                        File deleteFile = file.getCanonicalFile();
                        deleteFile.delete();
                        Timber.i("Download LibraryDeleted cache file");
                        callback.onSuccess("Success", CallBackSource.DOWNLOAD_LIBRARY);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.toString(), CallBackSource.DOWNLOAD_LIBRARY);
                    }
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The HTTP status is passed on as text. The fragment's DOWNLOAD_LIBRARY failure
                // branch ignores that text and shows a fixed message.
                callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                super.onRetry(retryNo);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

                // Every progress event is forwarded. The fragment's onProgress shows the dialog
                // and sets libFlag.
                callback.onProgress(bytesWritten, totalSize, "", CallBackSource.DOWNLOAD_LIBRARY);
            }

            @Override
            public void onFinish() {
                // Called always if request succeed or not
                Timber.i("Download LibraryFinish");
            }

        });

    }

    /**
     * Returns the trimmed MD5Android of the entry whose UrlAndroid equals url. When the list is
     * null or no entry matches, it falls back to PageWerkzApp.md5, which the LIBRARIES handler
     * leaves holding the last entry's checksum.
     */
    private static String expectedLibraryMD5(String url) {
        if (PageWerkzApp.libraries != null) {
            for (int d = 0; d < PageWerkzApp.libraries.length(); d++) {
                JSONObject l = PageWerkzApp.libraries.optJSONObject(d);
                if (l != null && url != null && url.equals(l.optString("UrlAndroid"))) {
                    return l.optString("MD5Android").trim();
                }
            }
        }
        return PageWerkzApp.md5;
    }

    //Initialize UI IDs

    private void initIDs() {

        // getContext() is used here, while pdLogin and progressDialog are built from the activity.
        dialog = new Dialog(getContext());

        // accFragment is already set by onCreateView, so this resolves to this fragment's own
        // activity.
        pdLogin = new ProgressDialog(accFragment.getActivity());

        btn_login = rootView.findViewById(R.id.btn_login);
        btn_login.setTypeface(PageWerkzApp.roboMedium);


        guestButton = rootView.findViewById(R.id.btn_guest);
        guestButton.setTypeface(PageWerkzApp.roboMedium);

        oauthLogInButton = rootView.findViewById(R.id.btn_oauth_login);
        oauthLogInButton.setTypeface(PageWerkzApp.roboMedium);
        btnOAuthGuest = rootView.findViewById(R.id.btn_oauth_guest);
        btnOAuthGuest.setTypeface(PageWerkzApp.roboMedium);

        oAuthOrTextView = rootView.findViewById(R.id.txtOauthOR);
        oAuthOrTextView.setTypeface(PageWerkzApp.roboRegular);

        orgLogo = rootView.findViewById(R.id.org_logo);

        orgBanner = rootView.findViewById(R.id.org_banner);

        toolbarAccount = rootView.findViewById(R.id.toolbar_account);


        et_username = rootView.findViewById(R.id.et_email);
        et_username.setTypeface(PageWerkzApp.roboRegular);

        etSchool = rootView.findViewById(R.id.et_school);
        etSchool.setTypeface(PageWerkzApp.roboRegular);

        et_password = rootView.findViewById(R.id.et_password);
        et_password.setTypeface(PageWerkzApp.roboRegular);


        txtDetails = rootView.findViewById(R.id.txtdetails);
        txtDetails.setTypeface(PageWerkzApp.roboRegular);

        updateClientImageButton = rootView.findViewById(R.id.tv_update_client_account_fragment);
        updatePluginImageButton = rootView.findViewById(R.id.tv_update_plugin_account_fragment);
        appVersionTextView = rootView.findViewById(R.id.tv_app_version_account_fragment);
        appVersionTextView.setTypeface(PageWerkzApp.roboRegular);

        appVersionOauthTextView = rootView.findViewById(R.id.tv_app_version_account_oauth);
        appVersionOauthTextView.setTypeface(PageWerkzApp.roboRegular);

        originalAccLayout = rootView.findViewById(R.id.origin_account_layout);

        oauthAccLayout = rootView.findViewById(R.id.oauth_account_layout);

        txtLastCheck = rootView.findViewById(R.id.txtLastCheck);
        txtLastCheck.setTypeface(PageWerkzApp.roboRegular);

        txtAppVersion = rootView.findViewById(R.id.txtAppVersion);
        txtAppVersion.setTypeface(PageWerkzApp.roboRegular);

        txtAPIVersion = rootView.findViewById(R.id.txtAPIVersion);
        txtAPIVersion.setTypeface(PageWerkzApp.roboRegular);

        // Shows at most the first six characters of the stored library hash. For example, a
        // 32-character hash shows its first six, and a four-character hash shows all four.
        String libraryHash = Utality.readHashforLibrary();
        int maxLength = (libraryHash.length() < 6) //If hash length is less than 6
                ? libraryHash.length()
                : 6;
        libraryHash = libraryHash.substring(0, maxLength);


        txtAPIVersion.setText(getString(R.string.str_library_version) + " :" + libraryHash);


        txtBookCount = rootView.findViewById(R.id.txtBooksCount);
        txtBookCount.setTypeface(PageWerkzApp.roboRegular);

        txtLocalBooks = rootView.findViewById(R.id.txtLocalBooks);
        txtLocalBooks.setTypeface(PageWerkzApp.roboRegular);

        btnSettings = rootView.findViewById(R.id.btn_Setting);
        btnSettings.setTypeface(PageWerkzApp.roboRegular);

        btn_Legacy = rootView.findViewById(R.id.btn_Legacy);
        btn_Legacy.setTypeface(PageWerkzApp.roboRegular);

        btnClaim = rootView.findViewById(R.id.btnClaim);
        btnClaim.setTypeface(PageWerkzApp.roboRegular);

        // The same version text goes to three labels, one on the account panel, one on the sign-in
        // form and one on the OAuth layout.
        txtAppVersion.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());

        appVersionTextView.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());

        appVersionOauthTextView.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());


        txtLastCheck.setText(getResources().getString(R.string.str_last_check_on) + " " + PageWerkzApp.getLastAPICall());

        txtAccName = rootView.findViewById(R.id.tv_user_email);
        txtAccName.setTypeface(PageWerkzApp.roboRegular);
        txtAccName.setText(PageWerkzApp.getUsername());

        txtAuthorizeDate = rootView.findViewById(R.id.txtAuthorizeDate);
        txtAuthorizeDate.setTypeface(PageWerkzApp.roboRegular);
        txtAuthorizeDate.setText(getResources().getString(R.string.str_authorized_on) + " " + PageWerkzApp.getLoginDate());

        numLibBooks = rootView.findViewById(R.id.numLibBooks);
        numLibBooks.setTypeface(PageWerkzApp.roboRegular);

        // The same book count logic as setBookCount, run here with this fragment's own resources.
        numLibBooks.setText(PageWerkzApp.getBookCount());

        numLocalBooks = rootView.findViewById(R.id.numLocalBooks);
        numLocalBooks.setTypeface(PageWerkzApp.roboRegular);

        txtAuthorizedTo = rootView.findViewById(R.id.txtAuthorizedTo);
        txtAuthorizedTo.setTypeface(PageWerkzApp.roboLight);
        if (!PageWerkzApp.getToken().equals("")) {
            String local_count = PageWerkzApp.getAllBooksCount();
            numLocalBooks.setText(local_count);

        } else {
            numLocalBooks.setText("0");
        }

        // The label shows whole megabytes rounded down. For example, 3,200,000 bytes shows as
        // [~3MB].
        int local_book_size = (int) Utality.getFileSize(new File(PageWerkzApp.getContentsDir())) / (1024 * 1024);
        if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {
            txtLocalBooks.setText(getResources().getString(R.string
                    .str_book_on_device) + "[~" + local_book_size +
                    "MB]");
        } else {
            txtLocalBooks.setText(getResources().getString(R.string.str_books_on_device) + "[~" + local_book_size +
                    "MB]");
        }

        btnChangePwd = rootView.findViewById(R.id.btn_logout);
        btnChangePwd.setTypeface(PageWerkzApp.roboMedium);

        btnForgotPwd = rootView.findViewById(R.id.btn_forgot);
        btnForgotPwd.setTypeface(PageWerkzApp.roboMedium);
        tilUserName = rootView.findViewById(R.id.tilUsername);
        tilUserName.setTypeface(PageWerkzApp.roboRegular);

        tilPassword = rootView.findViewById(R.id.tilPassword);
        tilPassword.setTypeface(PageWerkzApp.roboRegular);
        tilSchool = rootView.findViewById(R.id.tilSchool);
        tilSchool.setTypeface(PageWerkzApp.roboRegular);

        txtForgetPwd = rootView.findViewById(R.id.txtForgetPassword);
        txtForgetPasswordOauth = rootView.findViewById(R.id.txtForgetPasswordOauth);
        btnQuickGuide = rootView.findViewById(R.id.btnQuickGuide);

        LinearLayout tblSchool = rootView.findViewById(R.id.school_layout);

        // The client update button appears for any update type above 0, but checkClientUpdate acts
        // only on types 2 and 3.
        if (PageWerkzApp.getUpdateType() > 0) {

            updateClientImageButton.setVisibility(View.VISIBLE);
        }
        progressDialog = new ProgressDialog(getActivity());


        updateClientImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClientUpdate();
            }
        });


        txtForgetPwd.setOnClickListener(view -> {
            Intent intent = new Intent(AccountFragment.this.getActivity(), ForgetPasswordActivity.class);
            startActivity(intent);

        });

        txtForgetPasswordOauth.setOnClickListener(view -> {
            Intent intent = new Intent(AccountFragment.this.getActivity(), ForgetPasswordActivity.class);
            startActivity(intent);

        });


        // The school row is always hidden.
        tblSchool.setVisibility(View.GONE);
        // One button serves two roles, chosen by comparing its label with string resources. The
        // authorize label starts a sign-in, and the change-user label asks whether to log out. Any
        // other label does nothing.
        btn_login.setOnClickListener(view -> {

            if (btn_login.getText().toString().equals(getResources().getString(R
                    .string.str_authorize))) {
                if (Utality.isNetworkAvailable()) {
                    // The email is trimmed and lowercased, while the password is only trimmed.
                    // Both must be non-empty after trimming, or a snackbar asks for them.
                    final String email = et_username.getText().toString().trim().toLowerCase();
                    final String password = et_password.getText().toString().trim();

                    // Check for empty data in the form
                    if (!email.isEmpty() && !password.isEmpty()) {
                        pdLogin.setMessage(getString(R.string.str_logging_in));
                        pdLogin.show();
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                        et_username.clearFocus();
                        et_password.clearFocus();
                        etSchool.clearFocus();
                        btn_login.requestFocus();
                        PageWerkzApp.getMainActivity().getIdlingResource().increment(); //Espresso Test
                        // The session is marked as non-guest before the request is sent.
                        PageWerkzApp.setIsGuest(false);
                        PageWerkzApp.login(email, password, accFragment);
                        // The password field is cleared as soon as the request has been sent. The
                        // reply arrives in onSuccess or onFailure as LOGIN.
                        et_password.setText("");
                    } else {
                        // Prompt user to enter credentials
                        String str_fields_empty = getString(R.string.str_fields_empty);
                        Snackbar snackbar = Snackbar.make(view, str_fields_empty, Snackbar.LENGTH_LONG);

                        View snackbarView = snackbar.getView();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
                        snackbarView.setLayoutParams(params);
                        snackbar.show();
                    }
                } else {
                    showNoInternetConnection(view);
                }

            } else if (btn_login.getText().toString().equals(getResources().getString(R
                    .string.str_chagne_user))) {
                // Confirming calls the static Logout, and Cancel only closes the dialog.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(accFragment.getActivity())
                                .setTitle(getString(R.string.str_logout_title))
                                .setMessage(getString(R.string.str_logout_confirm))
                                .setPositiveButton(getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Logout();
                                    }
                                })
                                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();

                                    }
                                });

                builder.show();


            }

        });


        // These layouts are found after the listeners above are wired. onCreateView and
        // ShowHideControl need them, so initIDs must finish before either of them reads the
        // layouts.
        loginLayout = rootView.findViewById(R.id.loginLayout);

        infoLayout = rootView.findViewById(R.id.infoLayout);
        orLayout = rootView.findViewById(R.id.orLayout);


        // Each focus listener colours its field's label: the login_bg colour while the field has
        // focus and the unselected colour otherwise.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tilUserName.setTextColor(getResources().getColor(R.color.login_bg));
                } else {
                    tilUserName.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });

        etSchool.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tilSchool.setTextColor(getResources().getColor(R.color.login_bg));
                } else {
                    tilSchool.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });

        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tilPassword.setTextColor(getResources().getColor(R.color.login_bg));
                } else {
                    tilPassword.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });


        // The OAuth button only writes a log entry.
        oauthLogInButton.setOnClickListener(view -> {

            Timber.d("CALL OAUTH");
        });


    }

    /**
     * Registers one callback on the Okta client for the current activity. AUTHORIZED marks the
     * user as logged in, stores the session's access token with the Bearer type, and calls
     * callOAuthLogin with "true". SIGNED_OUT clears the Okta session and runs Logout. Cancel only
     * logs. An error whose code equals the no-browser code shows the browser install dialog, and
     * any other error only logs.
     */
    private void attacheOktaCallback() {


        SessionClient sessionClient = PageWerkzApp.oktaAuthClient.getSessionClient();
        PageWerkzApp.oktaAuthClient.registerCallback(new ResultCallback<AuthorizationStatus, AuthorizationException>() {

            @Override
            public void onSuccess(AuthorizationStatus status) {
                Timber.d("okta auth status %s", status);
                if (status == AuthorizationStatus.AUTHORIZED) {
                    Timber.d("auth success");

                    try {
                        Timber.d("token received");
                        PageWerkzApp.setPrefIsLogin("true");
                        PageWerkzApp.setPrefToken(sessionClient.getTokens().getAccessToken());
                        PageWerkzApp.setPrefTokenType("Bearer");

                        callOAuthLogin("true");


                    } catch (AuthorizationException e) {
                        e.printStackTrace();
                    }

                } else if (status == AuthorizationStatus.SIGNED_OUT) {
                    Timber.d("auth sign out ");
                    PageWerkzApp.oktaAuthClient.getSessionClient()
                            .clear();
                    Logout();

                }
            }

            @Override
            public void onCancel() {
                Timber.d("auth cancel");
            }

            @Override
            public void onError(String msg, AuthorizationException exception) {
                Timber.d("on error at okat %s", exception.errorDescription);
                Timber.d("error code %s ", exception.code);

                if (exception.code == AuthorizationException.GeneralErrors.NO_BROWSER_FOUND.code) {
                    showChromeRequestDialog();
                }
            }
        }, requireActivity());
    }

    /**
     * The Install button opens the browser's store listing and then closes the dialog, while Close
     * only dismisses it.
     */
    private void showChromeRequestDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Require Google Chrome")
                .setMessage("We highly recommend to use Google Chrome for better experiences")
                .setPositiveButton("Install", (di, i) -> {
                    goToChromeDownloadPage();
                    di.dismiss();
                })
                .setNegativeButton("Close", (di, i) -> {
                    di.dismiss();
                })
                .create()
                .show();
    }

    /**
     * Tries the store app's market link first. If no activity can handle it, the
     * ActivityNotFoundException is caught and the same listing opens as a web page.
     */
    private void goToChromeDownloadPage() {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.android.chrome"));
            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
            startActivity(intent);
        }
    }

    /**
     * Starts the Okta browser sign-in, whose outcome reaches the callback that attacheOktaCallback
     * registers.
     */
    private void makeOktaAuth() {
        Timber.d("okta start");
        PageWerkzApp.oktaAuthClient.signIn(requireActivity(), null);
    }

    /**
     * Opens OAuthWebViewActivity with an authorize URL in the "URL" extra. The result returns to
     * onActivityResult under REQ_OAUTH.
     */
    private void goOAuthLogin() {

        Timber.e("URL %s", "https://auth.example/dialog/authorize/YOUR_APP_ID?redirect_uri=com.galnovel.android.store.classwerkz://callback&client_id=YOUR_CLIENT_ID&response_type=code");
        Intent intent = new Intent(getActivity(), OAuthWebViewActivity.class);
        intent.putExtra("URL", "https://auth.example/dialog/authorize/YOUR_APP_ID?redirect_uri=com.galnovel.android.store.classwerkz://callback&client_id=YOUR_CLIENT_ID&response_type=code");
        startActivityForResult(intent, REQ_OAUTH);
    }

    /**
     * Only a RESULT_OK for REQ_OAUTH continues the sign-in, and it sends the stored token with the
     * flag "false". super is called for every result, matching or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {


        Timber.e("LOGIN FRAG " + resultCode);
        if (requestCode == REQ_OAUTH && resultCode == Activity.RESULT_OK) {
            Timber.e("OAUTH SUCCESS");
            callOAuthLogin("false");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * flag is passed through to oauthLogin unchanged. It is "true" after Okta sign-in, "false" after
     * the web view flow, or the FIRST_PRIORITY_TOKEN message.
     */
    private void callOAuthLogin(String flag) {

        // Shows pdLogin and sends the stored preference token with a "Bearer " prefix, with this
        // fragment as the callback.
        Timber.d("Login to PW OAuth");
        pdLogin.setMessage(getString(R.string.str_logging_in));
        pdLogin.show();
        PageWerkzApp.oauthLogin("Bearer " + PageWerkzApp.getPrefToken(), accFragment, flag);
    }

    /**
     * Type 2 opens an optional update dialog and type 3 a mandatory one. Any other value,
     * including 1 or anything at or below 0, does nothing.
     */
    private void checkClientUpdate() {

        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String latestVersion = PageWerkzApp.getLatestVersion();
        String playStoreURL = PageWerkzApp.getPlayStoreUrl();

        if (updateType > 0) {
            switch (updateType) {
                case 2://non mandatory
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreURL, false);
                    break;

                case 3: //mandatory
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreURL, true);
                    break;

            }

        }
    }


    /**
     * Reports an on-screen navigation bar when the device lacks either the hardware back key or
     * the home key. For example, back present and home absent returns true, while both present
     * returns false.
     */
    public static boolean isNavigationBarAvailable() {

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        if (!hasBackKey || !hasHomeKey) {

            return true;
        } else {
            return false;
        }
    }


    /**
     * Prefers the platform's config_showNavigationBar boolean when the identifier lookup finds it,
     * meaning an id above 0. Otherwise it assumes a bar only when the device has neither a
     * permanent menu key nor a back key.
     */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            // Check for keys
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }


    /**
     * Static, so it works on the views saved by the latest initIDs and on a host cast to
     * MainActivity. Signed out with isOauthLogin set, it disables tabs and shows only the OAuth
     * layout. Signed out without it, it enables tabs, shows the password form and hides the
     * account buttons. Signed in, it shows the account panel, settings, legacy and claim buttons.
     */
    public static void ShowHideControl() {

        MainActivity mainActivity = (MainActivity) accFragment.getActivity();

        if (PageWerkzApp.getToken().equals("")) {
            if (PageWerkzApp.isOauthLogin) {
                mainActivity.disableTabs();
                oauthAccLayout.setVisibility(View.VISIBLE);
                originalAccLayout.setVisibility(View.GONE);

            } else {
                mainActivity.enableTabs();
                oauthAccLayout.setVisibility(View.GONE);
                originalAccLayout.setVisibility(View.VISIBLE);

                loginLayout.setVisibility(View.VISIBLE);
                orgBanner.setVisibility(View.VISIBLE);
                appVersionTextView.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                toolbarAccount.setVisibility(View.GONE);

                btn_login.setBackgroundResource(R.drawable.authorize_selector);
                // INVISIBLE keeps each button's space in the layout, so the form does not shift
                // when the buttons appear.
                btnChangePwd.setVisibility(View.INVISIBLE);
                btnSettings.setVisibility(View.INVISIBLE);
                btn_Legacy.setVisibility(View.INVISIBLE);
                btnClaim.setVisibility(View.INVISIBLE);

            }


        } else {
            btn_login.setBackgroundResource(R.drawable.change_user_selector);
            btnChangePwd.setVisibility(View.INVISIBLE);
            btnChangePwd.setBackgroundResource(R.drawable.btn_black_bg);

            btnForgotPwd.setVisibility(View.INVISIBLE);
            btnForgotPwd.setBackgroundColor(Color.parseColor("#e8eaec"));
            btnForgotPwd.setBackgroundResource(R.drawable.btn_grey_bg);

            btnSettings.setVisibility(View.VISIBLE);
            btn_Legacy.setVisibility(View.VISIBLE);
            btnClaim.setVisibility(View.VISIBLE);

            loginLayout.setVisibility(View.GONE);
            orgBanner.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);

            infoLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);

            appVersionTextView.setVisibility(View.GONE);
        }

    }


    /**
     * Branches on source. LOGIN keeps the raw reply and treats an object as one account and an
     * array as an organization list. INACTIVE finishes sign-in after a device release. DEVICES
     * opens the device-release dialog. LIBRARIES stores the list and decides whether to offer an
     * update. DOWNLOAD_LIBRARY closes the progress dialog. FIRST_PRIORITY_TOKEN passes the message
     * on as the OAuth flag.
     */
    @Override
    public void onSuccess(String message, CallBackSource source) {
        if (source == CallBackSource.LOGIN) {
            // Kept so that the INACTIVE branch can parse the same account again after a device
            // release.
            loginResponse = message;
            Timber.i("result received");
            pdLogin.dismiss();

            // For an object reply, ApiKey and Token go to temporary storage first. Status 1 leads
            // to the device list, and Status 0 saves the account and prepares the databases. Any
            // other status does nothing beyond dismissing the spinner.
            if (message.startsWith("{")) {
                try {
                    JSONObject jsonObj = new JSONObject(message);
                    saveApiKeyToTemp(jsonObj);
                    int status = jsonObj.getInt("Status");
                    if (status == 1) {
                        showDeviceChooseDialog();
                    } else if (status == 0) {
                        saveDataToSharePref(jsonObj);
                        prepareDatabases();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (message.startsWith("[")) {
                try {
                    JSONArray jsonArray = new JSONArray(message);
                    // More than one organization opens the chooser. A single entry is saved at
                    // index 0 directly, without checking its Status.
                    if (jsonArray.length() > 1) {

                        showOrganizationChooseDialog(jsonArray);
                    } else {
                        saveDataToSharePref(jsonArray, 0);
                        ShowHideControl();
                        prepareDatabases();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When online, channels are requested after every LOGIN reply, whichever branch ran
            // above.
            if (Utality.isNetworkAvailable()) {
                PageWerkzApp.callChannels(accFragment);
            }

        } else if (source == CallBackSource.INACTIVE) {
            Timber.e("INACTIVE SUCCESSZZZZZ");
            // Closes the device dialog, resets the adapter's first-time flag, and releases the
            // orientation lock that the DEVICES branch set. For an array reply, it saves the
            // organization selected in organizationIndex.
            dialog.dismiss();
            deviceAdapter.setFirstTime(true);
            accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            pdLogin.dismiss();
            Timber.i("INACTIVE OK RESPONSE" + message);

            if (loginResponse.startsWith("{")) {
                try {
                    JSONObject jsonObj = new JSONObject(loginResponse);
                    saveDataToSharePref(jsonObj);
                    prepareDatabases();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (loginResponse.startsWith("[")) {
                try {
                    JSONArray jsonArray = new JSONArray(loginResponse);
                    saveDataToSharePref(jsonArray, organizationIndex);
                    prepareDatabases();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (source == CallBackSource.DEVICES) {
            pdLogin.dismiss();


            // Locks the current orientation while the device dialog is open. Return and a
            // successful release set it back to unspecified.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }


            try {
                final JSONArray deviceArr = new JSONArray(message);

                dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.custom_release_device);

                final AppCompatButton btnRemoveDevice = dialog.findViewById(R.id.btn_device_continue);
                AppCompatButton returnButton = dialog.findViewById(R.id.btnReturn);
                // Remove starts disabled and is enabled by the first tap on a row.
                btnRemoveDevice.setEnabled(false);
                btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_disable);

                final TextView txtUserEmail = dialog.findViewById(R.id.tv_user_email);
                TextView txtDeviceCount = dialog.findViewById(R.id.deviceCount);
                // The count label prefixes the number of listed devices to a fixed string.
                txtDeviceCount.setText(deviceArr.length() + " " +
                        getString(R.string.str_allow_num_device));
                txtUserEmail.setText(PageWerkzApp.getUsername());

                RecyclerView recyclerView = dialog.findViewById(R.id.rv_device_list);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false);

                recyclerView.setLayoutManager(mLayoutManager);

                // An adapter is created only when the reply lists at least one device.
                if (deviceArr.length() > 0) {

                    deviceAdapter = new DeviceAdapter(PageWerkzApp.getAppContext(), deviceArr);
                    recyclerView.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();
                }


                // A tap records the device's idDevice and name for the confirmation, marks the row
                // as selected, and enables Remove. It then recolours the tapped row's name, date
                // and check mark before refreshing the adapter.
                recyclerView.addOnItemTouchListener(new RecyclerTouchListener(PageWerkzApp.getAppContext(), recyclerView, new ClickListener() {
                    @Override
                    public void onClick(final View view, final int position) {

                        try {
                            JSONObject deviceObj = deviceArr.getJSONObject(position);

                            TextView txtDeviceName;
                            TextView txtDeviceDate;
                            ImageView ivCheck;
                            deviceID = deviceObj.getString("idDevice");
                            deviceName = deviceObj.getString("name");
                            Timber.i("OPERATING SYSTEM" + deviceObj.getString("os"));
                            deviceAdapter.setSelected(position);
                            btnRemoveDevice.setEnabled(true);
                            btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_bg);
                            deviceAdapter.setFirstTime(false);

                            txtDeviceName = view.findViewById(R.id.txtDeviceName);
                            txtDeviceDate = view.findViewById(R.id.txtLoginDate);
                            ivCheck = view.findViewById(R.id.iv_check_image);
                            txtDeviceName.setTextColor(Color.parseColor("#3878de"));
                            txtDeviceDate.setTextColor(Color.parseColor("#3878de"));
                            ivCheck.setBackgroundResource(0);
                            ivCheck.setBackgroundResource(R.drawable.ic_checked);


                            deviceAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
                btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Utality.isNetworkAvailable()) {
                            // The confirmation text has deviceName inserted by String.format.
                            // Confirming shows pdLogin and asks the server to deactivate deviceID,
                            // and the reply arrives as INACTIVE.
                            AlertDialog.Builder builder = new AlertDialog.Builder(accFragment.getActivity()).setMessage(String.format(getString(R.string.str_remove_device_confirm), deviceName))
                                    .setPositiveButton(getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Timber.i("DEV ID 222" + deviceID);

                                            pdLogin.setMessage(getString(R.string.str_deactivating));
                                            pdLogin.show();
                                            PageWerkzApp.setInactiveDevice(accFragment, deviceID);

                                        }
                                    })
                                    .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();

                                        }
                                    });

                            builder.show();
                        } else {
                            // When offline, Remove shows a short snackbar and sends nothing.
                            String str_check_library = getString(R.string.str_check_internet_library);
                            Snackbar snackbar = Snackbar.make(view, str_check_library, Snackbar.LENGTH_SHORT);

                            View snackbarView = snackbar.getView();
                            snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
                            snackbar.show();
                        }

                    }
                });
                returnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        dialog.dismiss();
                    }
                });


                dialog.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (source == CallBackSource.LIBRARIES) {

            try {
                // Each entry overwrites md5 and libURL, so after the loop they hold the last
                // entry's values. Visibility is set per entry, so the last entry decides it, while
                // updatePluginAvailable stays true once any entry has differed. For example, if
                // the first entry differs and the second matches, the button is hidden but the
                // flag stays true.
                PageWerkzApp.libraries = new JSONArray(message);
                Timber.e("LIBBBBBBBBBB" + PageWerkzApp.libraries.length());
                for (int d = 0; d < PageWerkzApp.libraries.length(); d++) {
                    JSONObject l = PageWerkzApp.libraries.getJSONObject(d);
                    PageWerkzApp.md5 = l.getString("MD5Android").trim();
                    PageWerkzApp.libURL = l.getString("UrlAndroid");
                    Timber.i("SERVER MD5" + PageWerkzApp.md5);
                    Timber.i("LOCAL MD5" + Utality.readHashforLibrary());
                    // Compares the server checksum with the stored library hash, ignoring case.
                    // The button shows only when they differ and the network is available.
                    if (!PageWerkzApp.md5.equalsIgnoreCase(Utality.readHashforLibrary())) {
                        if (Utality.isNetworkAvailable()) {
                            Timber.e("updatePluginImageButtonCHECK 777");
                            updatePluginImageButton.setVisibility(View.VISIBLE);
                            updatePluginAvailable = true;
                        } else {
                            updatePluginImageButton.setVisibility(View.GONE);
                        }

                    } else {
                        updatePluginImageButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {

            // A finished download closes the progress dialog and clears libFlag, which stops
            // playView from cancelling anything.
            dialog.dismiss();
            libFlag = false;

        } else if (source == CallBackSource.FIRST_PRIORITY_TOKEN) {

            Timber.w("OAUth 1st Priority token received");
            // The message itself becomes the flag passed to oauthLogin.
            callOAuthLogin(message);
        }
    }

    /**
     * Copies ApiKey and Token into Utality's temporary fields. When ApiKey is missing, neither
     * field changes. When only Token is missing, only the key is updated. The exception is logged
     * and not passed on.
     */
    private void saveApiKeyToTemp(JSONObject jObj) {

        try {
            Utality.tmpAPI_key = jObj.getString("ApiKey");
            Utality.tmpToken = jObj.getString("Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Array form: saves the temporary key and token of the entry at index. An index outside the
     * array is logged and leaves both fields unchanged.
     */
    private void saveApiKeyToTemp(JSONArray jArr, int index) {

        try {
            JSONObject jObj = jArr.getJSONObject(index);
            saveApiKeyToTemp(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * pdLogin is made non-cancelable here, and later uses in this fragment keep that setting. The
     * device list comes back as DEVICES.
     */
    private void showDeviceChooseDialog() {
        pdLogin.setMessage(getString(R.string.str_get_device_list));

        pdLogin.setCancelable(false);
        pdLogin.show();
        PageWerkzApp.getAllDevices(accFragment);
    }


    /**
     * Replaces dialog with a full-screen organization list. Continue is disabled until a row is
     * tapped. On Continue, the chosen entry's key and token go to temporary storage, and its
     * Status leads to the device list (1) or a saved account (0). The dialog closes whatever the
     * Status is.
     */
    private void showOrganizationChooseDialog(JSONArray jsonArray) {

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_multi_organization);
        final AppCompatButton organizationContinueButton = dialog.findViewById(R.id.btn_organization_continue);
        AppCompatButton returnButton = dialog.findViewById(R.id.btn_return_auth);
        organizationContinueButton.setBackgroundResource(R.drawable.btn_remove_disable);
        organizationContinueButton.setEnabled(false);

        final TextView txtUserEmail = dialog.findViewById(R.id.tv_user_email);

        txtUserEmail.setText(PageWerkzApp.getUsername());
        RecyclerView recyclerView = dialog.findViewById(R.id.rv_organization_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        OrganizationRVAdapter organizationRVAdapter = new OrganizationRVAdapter(jsonArray);
        recyclerView.setAdapter(organizationRVAdapter);

        organizationRVAdapter.setOnImageClickListener(new OrganizationRVAdapter.OnImageClickListener() {
            @Override
            public void onClick(int index) {
                // The first tap enables Continue; each tap records its organization.
                if (!organizationContinueButton.isEnabled()) {
                    organizationContinueButton.setEnabled(true);
                }
                setOrganizationIndex(index);
            }
        });


        organizationContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (organizationIndex != -1) {
                    saveApiKeyToTemp(jsonArray, organizationIndex);
                    // A Status of -1, returned when the entry or its Status is missing, matches
                    // neither branch, so only the dialog closes.
                    final int status = checkStatusCode(organizationIndex, jsonArray);
                    if (status == 1) {
                        showDeviceChooseDialog();
                    } else if (status == 0) {
                        saveDataToSharePref(jsonArray, organizationIndex);
                        prepareDatabases();
                    }
                }
                dialog.dismiss();

            }
        });


        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases any orientation lock before closing without choosing an organization.
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Row callback used by RecyclerTouchListener, which fires only onClick.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }


    /**
     * Returns the Status of the entry at index, or -1 when index is negative or the lookup throws,
     * as it does for an index past the end or a missing or non-numeric Status.
     */
    private int checkStatusCode(int index, JSONArray jsonArray) {
        int status = -1;

        try {
            if (index > -1) {
                status = jsonArray.getJSONObject(index)
                        .getInt("Status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    private void setOrganizationIndex(int organizationIndex) {
        this.organizationIndex = organizationIndex;
    }

    /**
     * For LOGIN, DEVICES and INACTIVE, error is a status code as text, and each known code maps to
     * a snackbar message. 0 shows the socket-timeout text, and 500, 502 and 504 share one message.
     * LOGIN also clears the guest flag and shows a generic failure for unknown codes, while
     * DEVICES and INACTIVE stay silent for them. Each of these three branches dismisses pdLogin.
     */
    @Override
    public void onFailure(String error, CallBackSource source) {

        if (source == CallBackSource.LOGIN) {
            PageWerkzApp.setIsGuest(false);
            if (error.startsWith("{")) {
                try {
                    JSONObject jsonObj = new JSONObject(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            switch (error) {
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;

                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;

                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;

                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;

                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));

                    break;

                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));

                    break;

                default:
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_auth_unsuccessful));

            }

        } else if (source == CallBackSource.DEVICES) {

            switch (error) {
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;

                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;

                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;

                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;

                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                default:
                    pdLogin.dismiss();
                    break;

            }


        } else if (source == CallBackSource.INACTIVE) {
            // Dismissed before the switch, so every INACTIVE failure, known or not, closes the
            // spinner.
            pdLogin.dismiss();
            switch (error) {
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

                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                default:
                    break;

            }


        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
            // A failed download closes the progress dialog, clears libFlag, and shows one fixed
            // message whatever the error text says.
            dialog.dismiss();
            libFlag = false;
            showSnack(getString(R.string.str_library_download_failed));
        }
    }

    @Override
    public void onScroll(CallBackSource source) {
    }

    @Override
    public void onScrollTop(CallBackSource source) {
    }

    @Override
    public void onScrollBottom(CallBackSource source) {
    }

    @Override
    public void onProgress(long progress, long total, String status, CallBackSource source) {
        // LOGIN progress is only logged.
        if (source == CallBackSource.LOGIN) {
            Timber.e("LOGGING IN######");
        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
            // The first progress event marks a download as running and shows the dialog as
            // non-cancelable. The flag and the dialog are cleared in the DOWNLOAD_LIBRARY success
            // and failure branches.
            libFlag = true;
            // The bar's maximum is the total size cast to int. For example, 2,000,000 written of
            // 8,000,000 bytes fills a quarter of the bar. The progress value is converted by
            // parsing its decimal text, which throws NumberFormatException when it exceeds the int
            // range.
            libBar.setMax((int) total);
            libBar.setProgress(Integer.parseInt("" + progress));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onStart(String message, CallBackSource source) {

    }

    /**
     * Shows UpdateCheckerFragment as a dialog, tagged "UpdateCheckerDialog", on the activity's
     * support fragment manager. isMandatory comes from checkClientUpdate, where type 3 means
     * mandatory.
     */
    public void showUpdateCheckerDialog(String latestVersion, String changeLog, String playstoreURL, boolean isMandatory) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        UpdateCheckerFragment updateCheckerFragment = UpdateCheckerFragment.getInstance(latestVersion, changeLog, playstoreURL, isMandatory);
        updateCheckerFragment.show(fm, "UpdateCheckerDialog");
    }

    //Show Errors by snack bar
    public void showSnack(String message) {

        // Anchored to rootView, stretched to full width and placed at the top. All failure
        // branches use it.
        Snackbar snackBar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        View view = snackBar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        view.setBackgroundColor(Color.parseColor("#fe003c"));

        view.setLayoutParams(params);
        snackBar.show();
    }

    private void showErrorDialog(String message) {
        // The OK button has no action of its own, and tapping it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getActivity().getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create()
                .show();
    }

    //Logout Device Function
    public static void Logout() {


        // Clears the session through PageWerkzApp and clears the guest flag. It then replaces the
        // book lists with empty arrays and turns off auto download. It relabels btn_login to
        // authorize so that its next tap signs in, updates visibility, resets the tabs, and
        // restarts MainActivity. It needs accFragment to be attached to a MainActivity.
        PageWerkzApp.logout();
        PageWerkzApp.setIsGuest(false);
        ReadingRoomFragment rf = new ReadingRoomFragment();
        rf.ClearLibrary();
        PageWerkzApp.myBooks = new JSONArray();
        PageWerkzApp.newBooks = new JSONArray();
        PageWerkzApp.updateBooks = new JSONArray();
        ReadingRoomFragment.catalougeBooks = new JSONArray();

        PageWerkzApp.autoDownlaod = false;
        MainActivity mainActivity = (MainActivity) accFragment.getActivity();
        mainActivity.tabAdapter.notifyDataSetChanged();
        btn_login.setText(PageWerkzApp.getAppContext().getResources().getString(R.string
                .str_authorize));
        ShowHideControl();

        mainActivity.resetTabs();
        MainActivity.viewPager.setCurrentItem(0);
        mainActivity.tabAdapter.notifyDataSetChanged();
        mainActivity.setupTabIcons();


        // Starts a new MainActivity from the fragment and then finishes the current one.
        accFragment.startActivity(new Intent(accFragment.getActivity(), MainActivity.class));
        mainActivity.finish();

    }

    //Save Login Data in Preference
    protected void saveDataToSharePref(JSONArray jsonArray, int index) {

        // An index outside the array throws, which is logged, and nothing is saved.
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(index);
            saveDataToSharePref(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Saves fields in order, and the first missing or mistyped field throws and stops the rest,
     * leaving the earlier fields saved. Token, TokenExpiryDate, idUser, Key, ServerTime, UserType,
     * ApiKey and Settings are required, and Username is optional.
     */
    protected void saveDataToSharePref(JSONObject jsonObj) {

        try {

            PageWerkzApp.setToken(jsonObj.getString("Token"));
            if (jsonObj.has("Username")) {

                PageWerkzApp.setUsername(jsonObj.getString("Username"));
            }


            PageWerkzApp.setTokenExpiryDate(jsonObj.getString("TokenExpiryDate"));

            // Resets the last update time on each new sign-in.
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(jsonObj.getString("idUser"));
            PageWerkzApp.setKey(jsonObj.getString("Key"));
            // Stores the device clock minus the server time, in seconds. For example, a device
            // time of 5,000 and a ServerTime of 4,940 store "60".
            String timestamp = jsonObj.getString("ServerTime");
            long currenttimestamp = System.currentTimeMillis() / 1000;
            long calculatedtimestamp = Long.parseLong(timestamp);
            long difference = currenttimestamp - calculatedtimestamp;
            PageWerkzApp.setServerTime(Long.toString(difference));
            PageWerkzApp.setUserType(jsonObj.getString("UserType"));

            PageWerkzApp.setApiKey(jsonObj.getString("ApiKey"));
            Date date = Calendar.getInstance().getTime();


            // Display a date in day, month, year format
            String today = formatter.format(date);
            PageWerkzApp.setLoginDate(today);
            // Settings arrives as a JSON string and is parsed again. Each flag is stored as the
            // text "true" or "false", and a missing flag throws and skips the flags after it.
            JSONObject settingsJsonObject = new JSONObject(jsonObj.getString("Settings"));
            PageWerkzApp.setEgazetteFlag(String.valueOf(settingsJsonObject.getBoolean("eGazette")));

            PageWerkzApp.setCarrotZFlag(String.valueOf(settingsJsonObject.getBoolean("carrotz")));

            PageWerkzApp.setCarrotProfileFlag(String.valueOf(settingsJsonObject.getBoolean("carrotzProfile")));

            PageWerkzApp.setSoundingFlag(String.valueOf(settingsJsonObject.getBoolean("soundingBoard")));

            PageWerkzApp.setReviewFlag(String.valueOf(settingsJsonObject.getBoolean("review")));

            PageWerkzApp.setLiveBookFlag(String.valueOf(settingsJsonObject.getBoolean("liveBook")));


            PageWerkzApp.setPrefHighLight(String.valueOf(settingsJsonObject.getBoolean("highlight")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the per-user settings databases exist. It copies the bundled setting.db and
     * setting_carrotz.db when they are absent, then renames them to the user ID plus .db and plus
     * _carrotz.db; for example, user 42 gets 42.db and 42_carrotz.db. After that it refreshes the
     * counts, resets the tabs, shows the account panel, and restarts MainActivity.
     */
    private void prepareDatabases() {
        setBookCount();

        File settingDB = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting.db");

        if (!settingDB.exists())
            PageWerkzApp.copyFileFromAssets("setting.db", settingDB);

        File folder = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (folder.exists()) {
            File fileFrom = new File(folder, "setting.db");
            File fileTo = new File(folder, PageWerkzApp.getUserID() + ".db");
            // When the user's file already exists, the template stays under its template name, so
            // it is not copied again on the next sign-in.
            if (!fileTo.exists()) {
                if (fileFrom.exists()) {
                    fileFrom.renameTo(fileTo);
                }
            }
        }

        // Records the database version constant with the new user's settings.
        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);

        File settingDBCarrot = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting_carrotz.db");
        if (!settingDBCarrot.exists()) {

            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", settingDBCarrot);

        }

        File folder2 = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (folder2.exists()) {
            File fileFrom = new File(folder2, "setting_carrotz.db");
            File fileTo = new File(folder2, PageWerkzApp.getUserID() + "_carrotz.db");
            if (!fileTo.exists()) {
                if (fileFrom.exists()) {
                    fileFrom.renameTo(fileTo);
                }
            }
        }
        Timber.e("USER TYPECHECK PHONE" + PageWerkzApp.getUserType());


        // Casts the host to MainActivity and dereferences it, so the fragment must still be
        // attached here.
        MainActivity mainActivity = (MainActivity) accFragment.getActivity();
        mainActivity.tabAdapter.notifyDataSetChanged();


        MainActivity.viewPager.setCurrentItem(0);
        mainActivity.resetTabs();
        mainActivity.tabAdapter.notifyDataSetChanged();
        mainActivity.setupTabIcons();


        loginLayout.setVisibility(View.GONE);
        orgBanner.setVisibility(View.GONE);
        originalAccLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        toolbarAccount.setVisibility(View.VISIBLE);

        ShowHideControl();


        Intent intent = new Intent(getActivity(), MainActivity.class);
        // The new MainActivity starts with FLAG_ACTIVITY_NEW_TASK before the current one finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        mainActivity.finish();
    }

    /**
     * Turns single taps on RecyclerView rows into ClickListener.onClick with the row's position.
     * onInterceptTouchEvent always returns false, so scrolling and child views still receive every
     * event.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private ClickListener clickListener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // onSingleTapUp returning true is what makes the detector report a completed single
            // tap.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector returns true only on the up event of a single tap, so a scroll or a
            // long press produces no click. A touch that starts outside any row is ignored.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
