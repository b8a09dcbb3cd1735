/*
 * Holds the process-wide state behind the app's screens. onCreate stores the application context
 * that every static helper relies on. initApp then creates the folders under the files dir, loads
 * the fonts and sets the cover URL. Settings live in the private SharedPreferences file
 * "PageWerkz" and read as "" when missing, unless a method says otherwise. Each server call builds
 * a fresh AsyncHttpClient signed from those preferences and reports back through CallBackAPI with
 * a CallBackSource. The logged-in user's books, assignments and submissions sit in an SQLite file
 * named by the user ID, which is opened and closed on every query.
 */
package com.galnovel.library;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.review.Review;
import com.galnovel.pagewerkz.utils.Utality;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.okta.oidc.clients.web.WebAuthClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import cz.msebera.android.httpclient.Header;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;
import timber.log.Timber;

/**
 * The Application and the static facade the screens call: preferences, paths under the app's
 * files dir, fonts, server calls and the user's settings database.
 */
public class PageWerkzApp extends Application implements Configuration.Provider, HasAndroidInjector {

    public static boolean ONE_TIME_LOGIN = false;
    public static String[] tabs = {"Reading Room", "Account", "Live Book", "Review"};
    public static Typeface roboBold, roboRegular, roboMedium, roboLight;
    public static int showRegister = 0;
    public static boolean isOauthLogin = false;
    public static JSONArray libraries;
    public static String md5 = "";
    public static String libURL = "";
    /**
     * Filled by callChannels. myBooks holds the account's books from the server. newBooks and
     * updateBooks hold the books not yet stored and the books stored with another version. All
     * three are null until the first successful call.
     */
    public static JSONArray myBooks;
    public static JSONArray newBooks;
    public static JSONArray updateBooks;
    public static boolean autoDownlaod = false;
    public static int totalSync = 0;
    public static final int DATABASE_VERSION = 1;
    /**
     * Set by initApp to the API base plus "covers/". downloadCover prepends it, so initApp must
     * run before any cover download.
     */
    public static String URL_THUMBNAIL = "";
    public static WebAuthClient oktaAuthClient;
    /**
     * Sent as the APIKEY header while no key has been saved.
     */
    public static String pageWerkzAPIKey = "pagewerkz-android";

    /**
     * Set in onCreate. Every static helper below dereferences it, so none of them may run before
     * the Application is created.
     */
    private static Context context;
    private static MainActivity mainActivity;
    private static BookActivity bookActivity;
    private static Activity tocActivity;
    private static final String[] BOTTOM_COLORS = {"#3F51B5", "#E91E63", "#009688", "#FF9800", "#795548", "#607D8B", "#8BC34A", "#9C27B0"};

    /**
     * Filled by the Dagger component in onCreate and handed out through androidInjector() to the
     * activities bound in ActivityBindingModule.
     */
    @Inject
    DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the injection below and all the static helpers read this field.
        context = getApplicationContext();
        // Prevents planting a second DebugTree, which would log every message twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        DaggerAppComponent.create().inject(this);
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager takes its configuration from this method; here it is the default
        // configuration.
        return new Configuration.Builder().build();
    }

    /**
     * Each call fetches the same private file by name; Android keeps one instance per name, so
     * repeated calls do not reload it.
     */
    private static SharedPreferences prefs() {
        return context.getSharedPreferences("PageWerkz", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", so callers test for "" rather than null.
     */
    private static String getPref(String key) {
        return prefs().getString(key, "");
    }

    private static void setPref(String key, String value) {
        // apply writes to disk in the background, but the next read in this process sees the new
        // value at once.
        prefs().edit().putString(key, value).apply();
    }

    // App, state and paths

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void initApp() {
        // mkdirs leaves existing folders as they are, so a repeat call changes nothing. The
        // settings folder must exist before any user database under it can be opened.
        new File(getContentsDir()).mkdirs();
        new File(getSyncDir() + "settings").mkdirs();
        new File(getDataDirectory()).mkdirs();
        new File(getLibraryDir()).mkdirs();
        // Fixed from the base URL at this moment; a later change of ApiBaseUrl takes effect only
        // when initApp runs again.
        URL_THUMBNAIL = getApiBaseUrl() + "covers/";
        roboBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        roboRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        roboMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        roboLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        // The stored answer applies now; the server's reply updates it for the screens that follow.
        showRegister = prefs().getInt("ShowRegister", 0);
        client().get(getApiBaseUrl() + "registration", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A missing key or a non-JSON body throws JSONException, and showRegister
                    // keeps the stored value.
                    showRegister = new JSONObject(responseString).getInt("showRegister");
                    prefs().edit().putInt("ShowRegister", showRegister).apply();
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed check keeps the stored answer.
                Timber.w("registration check failed: %d", statusCode);
            }
        });
    }

    public static boolean isTablet() {
        // A smallest width of 600dp is the usual tablet threshold; this width stays the same when
        // the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getFirstTimeLunch() {
        return getPref("FirstTimeLunch");
    }

    public static void setFirstTimeLunch(String value) {
        setPref("FirstTimeLunch", value);
    }

    public static void setUUID(String uuid) {
        setPref("UUID", uuid);
    }

    public static String getDeviceID() {
        return getPref("UUID");
    }

    public static void setNewBooksSaveTime(String time) {
        setPref("NewBooksSaveTime", time);
    }

    public static void setReadBooksSaveTime(String time) {
        setPref("ReadBooksSaveTime", time);
    }

    public static String getAppVersion() {
        return getPref("AppVersion");
    }

    public static void setAppVersion(String version) {
        setPref("AppVersion", version);
    }

    public static String getApiBaseUrl() {
        // The stored ApiBaseUrl overrides the build's api_base_url resource. No method in this
        // class writes that key.
        return prefs().getString("ApiBaseUrl", context.getString(R.string.api_base_url));
    }

    public static String getAppFilesDir() {
        return context.getFilesDir().getPath();
    }

    public static String getContentsDir() {
        return getAppFilesDir() + "/contents/";
    }

    public static String getSyncDir() {
        return getAppFilesDir() + "/sync/";
    }

    public static String getDataDirectory() {
        return getAppFilesDir() + "/data/";
    }

    /**
     * Unlike the other folders this path has no trailing slash, so callers must add one before a
     * file name.
     */
    public static String getLibraryDir() {
        return getAppFilesDir() + "/library";
    }

    public static String getFileNameWithoutExt(String url) {
        // Takes the part after the last slash and cuts at its last dot. "books/story.v2.zip" gives
        // "story.v2". A name without a slash starts at index 0. ".zip" has its dot at 0 and is
        // returned whole.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void copyFileFromAssets(String assetName, File dest) {
        // Creates the destination folder first. A failed copy is logged, not thrown.
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException e) {
            Timber.e(e, "copy of asset %s failed", assetName);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty folder. listFiles is null for
     * a plain file or an unreadable folder, which is then deleted directly. Failed deletes are
     * ignored.
     */
    public static void recursiveDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        file.delete();
    }

    /**
     * Mirrors src into dst recursively and overwrites existing files in dst. The first IOException
     * stops the copy and leaves what was already copied.
     */
    public static void copyFolder(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    copyFolder(new File(src, child), new File(dst, child));
                }
            }
        } else {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                copy(in, out);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses an 8 KB buffer and writes only the bytes actually read, so a short last chunk is
        // written as it is.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // Server calls

    public static AsyncHttpClient client() {
        // Builds a new client per call, so headers added by one caller, such as oauthLogin or
        // tmpClient, never reach other requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        client.setUserAgent(DeviceInfo.getUserAgent());
        // APIKEY falls back to the built-in key until login saves one. USERNAME and PASSWORD carry
        // the saved username and token, both "" when logged out.
        client.addHeader("APIKEY", getApiKey().equals("") ? pageWerkzAPIKey : getApiKey());
        client.addHeader("USERNAME", getUsername());
        client.addHeader("PASSWORD", getToken());
        return client;
    }

    /** A client that signs with the login reply's key and token, before they are saved. */
    private static AsyncHttpClient tmpClient() {
        AsyncHttpClient client = client();
        client.addHeader("APIKEY", Utality.tmpAPI_key);
        client.addHeader("PASSWORD", Utality.tmpToken);
        return client;
    }

    /** This device as the server registers it for the account. */
    private static RequestParams deviceParams() {
        RequestParams params = new RequestParams();
        // The device ID is the UUID saved by setUUID, "" before that.
        params.put("device", getDeviceID());
        params.put("name", Build.MODEL);
        params.put("os", "Android " + Build.VERSION.RELEASE);
        return params;
    }

    /**
     * Adapts a text handler to CallBackAPI. On success it passes the body. On failure it passes
     * only the status code as text and drops the body and the error. Callers that pass a null
     * source get null back in the callback.
     */
    private static TextHttpResponseHandler reply(final CallBackAPI cb, final CallBackSource source) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                cb.onSuccess(responseString, source);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cb.onFailure(Integer.toString(statusCode), source);
            }
        };
    }

    public static void checkClientUpdate(String currentVersion, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("platform", "android");
        params.put("version", currentVersion);
        // The reply reaches the callback with a null source.
        client().get(getApiBaseUrl() + "update", params, reply(cb, null));
    }

    /**
     * Fetches the account's books and the catalogue; new books are those not in the user's
     * database, updates those stored with another version.
     */
    public static void callChannels(final CallBackAPI cb) {
        client().get(getApiBaseUrl() + "channels", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject channels = new JSONObject(responseString);
                    myBooks = channels.getJSONArray("books");
                    ReadingRoomFragment.catalougeBooks = channels.getJSONArray("catalogue");
                    newBooks = new JSONArray();
                    updateBooks = new JSONArray();
                    for (int i = 0; i < myBooks.length(); i++) {
                        JSONObject book = myBooks.getJSONObject(i);
                        // Opens and closes the user database once per book. Without a database
                        // every book counts as new. A book stored as "#3#" and listed with Version
                        // "3" is unchanged; listed as "4" it goes to updateBooks.
                        String stored = getStoredVersion(book.getString("idBook"));
                        if (stored == null) {
                            newBooks.put(book);
                        } else if (!stored.equals(book.getString("Version"))) {
                            updateBooks.put(book);
                        }
                    }
                    // BookCount counts the server's list, not the stored books; getAllBooksCount
                    // gives the stored count.
                    setPref("BookCount", Integer.toString(myBooks.length()));
                    setPref("LastAPICall", new SimpleDateFormat("dd MMM yy HH:mm", Locale.US).format(new Date()));
                    cb.onSuccess(responseString, null);
                } catch (JSONException e) {
                    Timber.e(e);
                    // "0" marks a reply that arrived but could not be parsed; by then myBooks may
                    // already hold the new list.
                    cb.onFailure("0", null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cb.onFailure(Integer.toString(statusCode), null);
            }
        });
    }

    // Client update info

    public static int getUpdateType() {
        // Returns -1 when no update answer was ever stored.
        return prefs().getInt("UpdateType", -1);
    }

    public static void setUpdateType(int type) {
        prefs().edit().putInt("UpdateType", type).apply();
    }

    public static String getLatestVersion() {
        return getPref("LatestVersion");
    }

    public static void setLatestVersion(String version) {
        setPref("LatestVersion", version);
    }

    public static String getPlayStoreUrl() {
        return getPref("PlayStoreUrl");
    }

    public static void setPlayStoreUrl(String url) {
        setPref("PlayStoreUrl", url);
    }

    public static String getChangeLog() {
        return getPref("ChangeLog");
    }

    public static void setChangeLog(String changeLog) {
        setPref("ChangeLog", changeLog);
    }

    public static void setMinimumVersion(String version) {
        setPref("MinimumVersion", version);
    }

    // Login and account

    public static String getToken() {
        return getPref("Token");
    }

    public static void setToken(String token) {
        setPref("Token", token);
    }

    public static String getUsername() {
        return getPref("Username");
    }

    public static void setUsername(String username) {
        setPref("Username", username);
    }

    public static String getUserType() {
        return getPref("UserType");
    }

    public static void setUserType(String userType) {
        setPref("UserType", userType);
    }

    public static String getUserID() {
        return getPref("UserID");
    }

    public static void setUserID(String userID) {
        setPref("UserID", userID);
    }

    public static String getApiKey() {
        return getPref("ApiKey");
    }

    public static void setApiKey(String apiKey) {
        setPref("ApiKey", apiKey);
    }

    public static void setTokenExpiryDate(String date) {
        setPref("TokenExpiryDate", date);
    }

    public static void setLastUpdateTime(String time) {
        setPref("LastUpdateTime", time);
    }

    public static void setKey(String key) {
        setPref("Key", key);
    }

    public static void setServerTime(String difference) {
        setPref("ServerTime", difference);
    }

    public static String getTimeDifference() {
        return getPref("ServerTime");
    }

    public static void setLoginDate(String date) {
        setPref("LoginDate", date);
    }

    public static String getLoginDate() {
        return getPref("LoginDate");
    }

    public static String getLastAPICall() {
        return getPref("LastAPICall");
    }

    public static void setEgazetteFlag(String flag) {
        setPref("EgazetteFlag", flag);
    }

    public static void setCarrotZFlag(String flag) {
        setPref("CarrotZFlag", flag);
    }

    public static String getCarrotZFlag() {
        return getPref("CarrotZFlag");
    }

    public static void setCarrotProfileFlag(String flag) {
        setPref("CarrotProfileFlag", flag);
    }

    public static void setSoundingFlag(String flag) {
        setPref("SoundingFlag", flag);
    }

    public static String getSoundingFlag() {
        return getPref("SoundingFlag");
    }

    public static void setReviewFlag(String flag) {
        setPref("ReviewFlag", flag);
    }

    public static String getReviewFlag() {
        return getPref("ReviewFlag");
    }

    public static void setLiveBookFlag(String flag) {
        setPref("LiveBookFlag", flag);
    }

    public static String getLiveBookFlag() {
        return getPref("LiveBookFlag");
    }

    public static void setPrefHighLight(String flag) {
        setPref("HighLight", flag);
    }

    public static String getPrefHighLight() {
        // Unlike most getters, returns null when the value was never set.
        return prefs().getString("HighLight", null);
    }

    public static void setIsGuest(boolean guest) {
        prefs().edit().putBoolean("IsGuest", guest).apply();
    }

    public static String getPrefToken() {
        return getPref("PrefToken");
    }

    public static void setPrefToken(String token) {
        setPref("PrefToken", token);
    }

    public static void setPrefTokenType(String type) {
        setPref("PrefTokenType", type);
    }

    public static void setPrefIsLogin(String isLogin) {
        setPref("PrefIsLogin", isLogin);
    }

    public static void setDBVersion(int version) {
        prefs().edit().putInt("DBVersion", version).apply();
    }

    public static String getBookCount() {
        // Defaults to "0" so the count can be shown or parsed before the first channels call.
        return prefs().getString("BookCount", "0");
    }

    public static void login(String email, String password, CallBackAPI cb) {
        // Email and password go in the form body alongside the device fields.
        RequestParams params = deviceParams();
        params.put("email", email);
        params.put("password", password);
        client().post(getApiBaseUrl() + "login", params, reply(cb, CallBackSource.LOGIN));
    }

    public static void loginAsGuest(CallBackAPI cb) {
        client().post(getApiBaseUrl() + "guest", deviceParams(), reply(cb, CallBackSource.LOGIN));
    }

    public static void oauthLogin(String authorization, CallBackAPI cb, String flag) {
        // The Authorization header is added only to this call's own client.
        AsyncHttpClient client = client();
        client.addHeader("Authorization", authorization);
        RequestParams params = deviceParams();
        params.put("okta", flag);
        client.post(getApiBaseUrl() + "oauth", params, reply(cb, CallBackSource.LOGIN));
    }

    public static void getAllDevices(CallBackAPI cb) {
        // Signed with the temporary key and token, so the devices can be listed before the login
        // is saved.
        tmpClient().get(getApiBaseUrl() + "devices", reply(cb, CallBackSource.DEVICES));
    }

    public static void setInactiveDevice(CallBackAPI cb, String idDevice) {
        // Uri.encode keeps the device ID a single path segment.
        tmpClient().delete(getApiBaseUrl() + "devices/" + Uri.encode(idDevice), reply(cb, CallBackSource.INACTIVE));
    }

    public static void readLibraries(CallBackAPI cb) {
        client().get(getApiBaseUrl() + "libraries", reply(cb, CallBackSource.LIBRARIES));
    }

    /** Forgets the session and what the login and the channels stored for the account. */
    public static void logout() {
        SharedPreferences.Editor editor = prefs().edit();
        // Keys not listed here survive logout, among them UUID, AppVersion, FirstTimeLunch,
        // ShowRegister and the reader's selected book and page.
        for (String key : new String[]{"Token", "Username", "TokenExpiryDate", "UserID", "Key", "ServerTime", "UserType",
                "ApiKey", "LoginDate", "EgazetteFlag", "CarrotZFlag", "CarrotProfileFlag", "SoundingFlag", "ReviewFlag",
                "LiveBookFlag", "HighLight", "BookCount", "LastAPICall"}) {
            editor.remove(key);
        }
        editor.apply();
    }

    // The user's settings database

    private static SQLiteDatabase openUserDB() {
        // Opened without CREATE_IF_NECESSARY, so openDatabase throws when the file is missing.
        // Callers either check hasUserDB first or need the file to exist.
        return SQLiteDatabase.openDatabase(getSyncDir() + "settings/" + getUserID() + ".db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    private static boolean hasUserDB() {
        // An empty user ID means nobody is logged in and returns false before the file check.
        return !getUserID().equals("") && new File(getSyncDir() + "settings/" + getUserID() + ".db").exists();
    }

    /** The version stored for the book without its "#" marks, or null when it is not stored. */
    private static String getStoredVersion(String idBook) {
        if (!hasUserDB()) {
            return null;
        }
        SQLiteDatabase db = openUserDB();
        try (Cursor cursor = db.rawQuery("SELECT Version FROM books WHERE idBook=?", new String[]{idBook})) {
            // A book with several rows, one per class, yields the first row's version.
            return cursor.moveToFirst() ? cursor.getString(0).replace("#", "") : null;
        } finally {
            db.close();
        }
    }

    public static boolean isBookinDB(String idBook) {
        return getStoredVersion(idBook) != null;
    }

    /** The user's downloaded books, one JSON object a book with the columns of books. */
    public static JSONArray getLocalBooks() {
        return storedBooks(null);
    }

    /**
     * The stored books (all, or the one idBook) as the detail screen reads a book: the columns,
     * Version without "#", Size, and Classes (a JSON-array string) from the book's rows.
     */
    private static JSONArray storedBooks(String idBook) {
        JSONArray books = new JSONArray();
        if (!hasUserDB()) {
            return books;
        }
        // Rows come one per book and class. The LinkedHashMap merges them by idBook and keeps the
        // order of the query.
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        SQLiteDatabase db = openUserDB();
        try (Cursor cursor = idBook == null ? db.rawQuery("SELECT * FROM books", null)
                : db.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{idBook})) {
            while (cursor.moveToNext()) {
                // The first row of a book supplies its columns, and every row, including the
                // first, adds one class entry.
                JSONObject book = byId.get(cursor.getString(cursor.getColumnIndexOrThrow("idBook")));
                if (book == null) {
                    book = rowJson(cursor);
                    book.put("Version", book.optString("Version").replace("#", ""));
                    // Copies the lowercase size column under the capitalized key.
                    book.put("Size", book.optString("size"));
                    book.put("Classes", new JSONArray());
                    byId.put(book.getString("idBook"), book);
                }
                book.getJSONArray("Classes").put(new JSONObject().put("name", cursor.getString(cursor.getColumnIndexOrThrow("ClassName")))
                        .put("idClass", cursor.getString(cursor.getColumnIndexOrThrow("idClass")))
                        .put("endDate", cursor.getString(cursor.getColumnIndexOrThrow("endDate"))));
            }
            for (JSONObject book : byId.values()) {
                // Classes becomes text only after all rows are merged. A book with classes A and B
                // ends as one object whose Classes is the text of a two-element array.
                books.put(book.put("Classes", book.getJSONArray("Classes").toString()));
            }
        } catch (JSONException e) {
            Timber.e(e);
        } finally {
            db.close();
        }
        return books;
    }

    public static String getAllBooksCount() {
        // Counts distinct books, because storedBooks merges their class rows.
        return Integer.toString(getLocalBooks().length());
    }

    // Books

    public static String getColorBottom(int colorIndex) {
        // The index wraps over the eight colors, and its sign is dropped. 10 gives 10 % 8 = 2,
        // "#009688"; -3 gives 3, "#FF9800".
        return BOTTOM_COLORS[Math.abs(colorIndex) % BOTTOM_COLORS.length];
    }

    public static void getBookByID(String idBook, CallBackAPI cb) {
        JSONArray books = storedBooks(idBook);
        if (books.length() > 0) {
            // Answers synchronously from the database with no server call, and reports "404" when
            // the book is not stored.
            cb.onSuccess(books.optJSONObject(0).toString(), CallBackSource.GET_BOOK_BY_ID);
        } else {
            cb.onFailure("404", CallBackSource.GET_BOOK_BY_ID);
        }
    }

    /** Tells the server that this device has the book. */
    public static void updateBookForDevice(String idBook, CallBackAPI cb) {
        // onProgress with zeros signals the start before the request goes out.
        cb.onProgress(0, 0, idBook, CallBackSource.UPDATE_BOOK);
        client().post(getApiBaseUrl() + "books/" + idBook + "/device", new RequestParams("idDevice", getDeviceID()),
                reply(cb, CallBackSource.UPDATE_BOOK));
    }

    /** Saves the cover as getDataDirectory() + thumbnail. */
    public static void downloadCover(String thumbnail, final int position, final CallBackAPI cb) {
        // The handler writes into this same file, so a failed download is deleted rather than left
        // behind as a broken cover.
        final File cover = new File(getDataDirectory() + thumbnail);
        client().get(URL_THUMBNAIL + thumbnail, new FileAsyncHttpResponseHandler(cover) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Passes back the list position instead of the body, so the caller can refresh
                // that row.
                cb.onSuccess(Integer.toString(position), CallBackSource.DOWNLOAD_COVER);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                cover.delete();
                cb.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_COVER);
            }
        });
    }

    public static String getUrlBook(String idBook) {
        return getApiBaseUrl() + "books/" + idBook + "/zip";
    }

    public static String getUrlBookWithVersion(String idBook, String version) {
        // Uri.encode escapes the version, so "1.2 beta" becomes "1.2%20beta".
        return getUrlBook(idBook) + "?version=" + Uri.encode(version);
    }

    /** The book's versions from the server, a JSON array of {Version, ReleaseDate}. */
    public static void getBookVersions(String idBook, TextHttpResponseHandler handler) {
        client().get(getApiBaseUrl() + "books/" + idBook + "/versions", handler);
    }

    /** Records the download in the user's CarrotZ database. */
    public static void insertBookDownload(String idBook) {
        // A separate per-user file, userID_carrotz.db, opened without create; it must already
        // exist with a downloads table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getSyncDir() + "settings/" + getUserID() + "_carrotz.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            ContentValues values = new ContentValues();
            values.put("idBook", idBook);
            // Local time, written without a time zone.
            values.put("downloadDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
            db.insert("downloads", null, values);
        } finally {
            db.close();
        }
    }

    /** Takes the book off the current user's list. */
    public static void setAsArchieve(String idBook) {
        if (!hasUserDB()) {
            return;
        }
        SQLiteDatabase db = openUserDB();
        try {
            // Removes every class row of the book at once.
            db.delete("books", "idBook=?", new String[]{idBook});
        } finally {
            db.close();
        }
    }

    /** Deletes a book's contents, given its folder (getBookDir). */
    public static void deleteBook(String bookDir) {
        // Skips the "" that getBookDir returns for an unknown book.
        if (!bookDir.equals("")) {
            recursiveDelete(new File(bookDir));
        }
    }

    /**
     * The book's folder under the contents dir, named by its Url as stored or as the server
     * lists it; "" for an unknown book.
     */
    public static String getBookDir(String idBook) {
        // Looks the book up in order: the user's database, then the server's book list, then the
        // catalogue, skipping null lists. A Url of "books/story.zip" gives the contents dir plus
        // "story".
        for (JSONArray books : new JSONArray[]{storedBooks(idBook), myBooks, ReadingRoomFragment.catalougeBooks}) {
            for (int i = 0; books != null && i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                if (book != null && book.optString("idBook").equals(idBook)) {
                    return getContentsDir() + getFileNameWithoutExt(book.optString("Url"));
                }
            }
        }
        return "";
    }

    public static void getLiveBooksStudents(String classId, CallBackAPI cb) {
        // onProgress with empty values signals the start of the request.
        cb.onProgress(0, 0, "", CallBackSource.STUDENTS);
        client().get(getApiBaseUrl() + "students/" + classId, reply(cb, CallBackSource.STUDENTS));
    }

    // Review

    /** Asks for the teacher's students awaiting feedback; a reply passes on its HTTP status. */
    public static void getAwaitingStudents(final CallBackAPI cb) {
        client().get(getApiBaseUrl() + "awaiting", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                cb.onSuccess(Integer.toString(statusCode), CallBackSource.AWAITING);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cb.onFailure(Integer.toString(statusCode), CallBackSource.AWAITING);
            }
        });
    }

    /** The assignments of the teacher's classes with their submissions; stores when they were checked. */
    public static void readSubmissions(final CallBackAPI cb) {
        client().get(getApiBaseUrl() + "submissions", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Uses a 12-hour clock with an AM/PM marker, in the device's time zone.
                setPref("SubmissionSaveTime", new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa", Locale.US).format(new Date()));
                cb.onSuccess(responseString, CallBackSource.READ_SUBMISSIONS);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cb.onFailure(Integer.toString(statusCode), CallBackSource.READ_SUBMISSIONS);
            }
        });
    }

    /** The stored assignments, each with its stored submissions. */
    public static ArrayList<Review> readSubmissionsOffline() {
        ArrayList<Review> reviews = new ArrayList<>();
        if (!hasUserDB()) {
            return reviews;
        }
        SQLiteDatabase db = openUserDB();
        // Opens a second cursor per assignment on the same database, which closes only after the
        // outer loop ends.
        try (Cursor assignments = db.rawQuery("SELECT * FROM assignments ORDER BY idAssignment", null)) {
            while (assignments.moveToNext()) {
                JSONObject assignment = rowJson(assignments);
                ArrayList<JSONObject> submissions = new ArrayList<>();
                try (Cursor rows = db.rawQuery("SELECT * FROM submissions WHERE idAssignment=? ORDER BY submittedDate",
                        new String[]{assignment.getString("idAssignment")})) {
                    while (rows.moveToNext()) {
                        submissions.add(rowJson(rows));
                    }
                }
                reviews.add(new Review(assignment, submissions));
            }
        } catch (JSONException e) {
            Timber.e(e);
        } finally {
            db.close();
        }
        return reviews;
    }

    /**
     * Every column is read as text. A NULL column yields null, and JSONObject.put with null
     * removes the key, so such columns are absent from the row.
     */
    private static JSONObject rowJson(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return row;
    }

    public static String getSubmissionSaveTime() {
        return getPref("SubmissionSaveTime");
    }

    public static int isSubmitinDB(String idSubmission, String idActivity) {
        // Returns 1 when a row with both IDs is stored, whatever its feedback value.
        return getStoredFeedback(idSubmission, idActivity) == null ? 0 : 1;
    }

    /**
     * Fetches the submission's zipped answers database into
     * syncDir/zip/userID/Grading/idUser/ and stores the submission with its assignment.
     */
    public static void downloadSubmission(final JSONObject submission, final CallBackAPI cb, int index) {
        // Each index gives its own zip file, so concurrent downloads do not share a file.
        File zip = new File(getSyncDir() + "submission" + index + ".zip");
        client().get(getApiBaseUrl() + submission.optString("url"), new FileAsyncHttpResponseHandler(zip) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The target is syncDir, then the submission's zip, then userID/Grading/idUser;
                // zip "z1" for user 5 gives sync/z1/<userID>/Grading/5.
                File dir = new File(getSyncDir() + submission.optString("zip") + "/" + getUserID() + "/Grading/" + submission.optString("idUser"));
                boolean extracted = Utality.extract(file, dir);
                // The zip is removed whether or not the extraction worked.
                file.delete();
                if (extracted) {
                    // The submission is recorded only after its files are in place.
                    storeSubmission(submission);
                    cb.onSuccess("true", CallBackSource.DOWNLOAD_SUBMISSION);
                } else {
                    cb.onFailure("0", CallBackSource.DOWNLOAD_SUBMISSION);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Removes whatever part of the zip was written.
                file.delete();
                cb.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_SUBMISSION);
            }
        });
    }

    private static void storeSubmission(JSONObject submission) {
        ContentValues assignment = new ContentValues();
        // One submission object carries its assignment's fields as well as its own; any missing
        // key is stored as "" through optString.
        for (String key : new String[]{"idAssignment", "idClass", "classname", "color", "idActivity", "activityName",
                "dueDate", "closeDate", "idBook", "zip", "bookname"}) {
            assignment.put(key, submission.optString(key));
        }
        ContentValues row = new ContentValues();
        for (String key : new String[]{"idSubmission", "idActivity", "idAssignment", "idUser", "studentname",
                "submittedDate", "base", "score", "feedback"}) {
            row.put(key, submission.optString(key));
        }
        SQLiteDatabase db = openUserDB();
        try {
            // CONFLICT_REPLACE replaces a row that clashes on a unique or primary key, so a
            // repeated download refreshes the row instead of failing.
            db.insertWithOnConflict("assignments", null, assignment, SQLiteDatabase.CONFLICT_REPLACE);
            db.insertWithOnConflict("submissions", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /**
     * Each entry needs idAssignment and dueDate. A missing one throws JSONException after the
     * earlier entries are already updated.
     */
    public static void updateDueDate(JSONArray downloadList) throws JSONException {
        for (int i = 0; i < downloadList.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("dueDate", downloadList.getJSONObject(i).getString("dueDate"));
            updateUserDB("assignments", values, "idAssignment=?", downloadList.getJSONObject(i).getString("idAssignment"));
        }
    }

    /** The stored feedback flag, "true" or "false"; "" when the submission is not stored. */
    public static String getFeedbackFlag(String idSubmission, String idActivity) {
        String feedback = getStoredFeedback(idSubmission, idActivity);
        return feedback == null ? "" : feedback;
    }

    private static String getStoredFeedback(String idSubmission, String idActivity) {
        if (!hasUserDB()) {
            return null;
        }
        SQLiteDatabase db = openUserDB();
        try (Cursor cursor = db.rawQuery("SELECT feedback FROM submissions WHERE idSubmission=? AND idActivity=?",
                new String[]{idSubmission, idActivity})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Stores the server's base and score and marks the submission's feedback as copied. */
    public static void updateBaseScore(String idSubmission, String base, String score) {
        ContentValues values = new ContentValues();
        values.put("base", base);
        values.put("score", score);
        // Setting feedback to "true" also makes getFeedbackFlag report "true" for this submission.
        values.put("feedback", "true");
        updateUserDB("submissions", values, "idSubmission=?", idSubmission);
    }

    public static void updateCloseDate(String idAssignment, String closeDate) {
        ContentValues values = new ContentValues();
        values.put("closeDate", closeDate);
        updateUserDB("assignments", values, "idAssignment=?", idAssignment);
    }

    private static void updateUserDB(String table, ContentValues values, String where, String arg) {
        // Opens the database for each update without a hasUserDB check, so the file must exist.
        SQLiteDatabase db = openUserDB();
        try {
            db.update(table, values, where, new String[]{arg});
        } finally {
            db.close();
        }
    }

    // The reader and its bridge

    public static void setBookActivity(BookActivity activity) {
        bookActivity = activity;
    }

    public static BookActivity getBookActivity() {
        return bookActivity;
    }

    /** The table of contents registers itself while it shows and passes null when it stops. */
    public static void setTocActivity(Activity activity) {
        tocActivity = activity;
    }

    public static Activity getTocActivity() {
        return tocActivity;
    }

    /**
     * True from the table of contents' registration until it passes null.
     */
    public static boolean getTocActivityRunning() {
        return tocActivity != null;
    }

    /** The text of a file, "" when it cannot be read. */
    public static String readFile(File file) {
        // Reads the whole file into memory and decodes it as UTF-8; a missing file gives "".
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** The pages of the book in bookDir, from its book.json; empty when it has none. */
    public static JSONArray getBookPages(String bookDir) {
        try {
            // A missing book.json reads as "", which new JSONObject rejects, so the result is an
            // empty array.
            return new JSONObject(readFile(new File(bookDir, "book.json"))).getJSONArray("pages");
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The row of the page with this id in the book's table of contents, -1 when it has none. */
    public static int getSelectedPageForTOC(String page, String bookDir) {
        JSONArray pages = getBookPages(bookDir);
        for (int i = 0; i < pages.length(); i++) {
            // Matches on the page's id field; the returned row is the page's position in pages.
            if (pages.optJSONObject(i).optString("id").equals(page)) {
                return i;
            }
        }
        return -1;
    }

    public static String getSelectedBookID() {
        return getPref("SelectedBookID");
    }

    public static void setSelectedBookID(String idBook) {
        setPref("SelectedBookID", idBook);
    }

    public static String getDirection() {
        return getPref("Direction");
    }

    public static void setDirection(String direction) {
        setPref("Direction", direction);
    }

    public static String getSelectedPageID() {
        return getPref("SelectedPageID");
    }

    public static void setSelectedPageID(String pageID) {
        setPref("SelectedPageID", pageID);
    }

    public static String getPreviousPageID() {
        return getPref("PreviousPageID");
    }

    public static void setPreviousPageID(String pageID) {
        setPref("PreviousPageID", pageID);
    }

    public static String getSelectedUserID() {
        // Returns null when never set, unlike most getters.
        return prefs().getString("SelectedUserID", null);
    }

    public static void setSelectedUserID(String idUser) {
        setPref("SelectedUserID", idUser);
    }

    public static String getSelectedActivity() {
        return getPref("SelectedActivity");
    }

    public static void setSelectedActivity(String idActivity) {
        setPref("SelectedActivity", idActivity);
    }

    public static String getSearchKeywords() {
        return getPref("SearchKeywords");
    }

    public static void setSearchKeywords(String words) {
        setPref("SearchKeywords", words);
    }

    /**
     * The activity the reader was opened on when it is one of parts and bookID is the open book,
     * else "null".
     */
    public static String checkAssignOpening(String[] parts, String bookID) {
        String activity = getSelectedActivity();
        // The open book is the one stored by setSelectedBookID. The book ID is trimmed, and parts
        // are trimmed and compared without case. Parts {" A1 ", "b2"} with activity "a1" return
        // "a1". A miss returns the text "null", not null.
        if (!activity.equals("") && bookID.trim().equals(getSelectedBookID())) {
            for (String part : parts) {
                if (part.trim().equalsIgnoreCase(activity)) {
                    return activity;
                }
            }
        }
        return "null";
    }

    /** The ids of the user's classes that have the book. */
    public static ArrayList<String> getClass(String idBook) {
        ArrayList<String> classes = new ArrayList<>();
        if (!hasUserDB()) {
            return classes;
        }
        SQLiteDatabase db = openUserDB();
        // Adds one class ID per row, one row for each class that lists the book.
        try (Cursor cursor = db.rawQuery("SELECT idClass FROM books WHERE idBook=?", new String[]{idBook})) {
            while (cursor.moveToNext()) {
                classes.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return classes;
    }

    /** The database in which a book's page keeps the user's answers to one of its activities. */
    public static File getAnswersDB(String idBook, String idActivity) {
        // The path is sync/<userID>/<idBook>/<idActivity>.db; ResetBookData removes the whole
        // idBook folder that holds these files.
        return new File(getSyncDir() + getUserID() + "/" + idBook + "/" + idActivity + ".db");
    }

    /** Deletes the user's data of the book: the answers of its activities. */
    public static void ResetBookData(String idBook) {
        recursiveDelete(new File(getSyncDir() + getUserID() + "/" + idBook));
    }

    /** Sends the answers and marks of an activity (its answers database) to the server. */
    public static void sendSubmission(String idBook, String idActivity, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("idActivity", idActivity);
        // Opened read-only, so the answers file must already exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getAnswersDB(idBook, idActivity).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor answers = db.rawQuery("SELECT question, answer FROM answers", null)) {
            JSONArray rows = new JSONArray();
            while (answers.moveToNext()) {
                // All answers go as one JSON-array text in the answers field.
                rows.put(new JSONObject().put("question", answers.getString(0)).put("answer", answers.getString(1)));
            }
            params.put("answers", rows.toString());
            try (Cursor marks = db.rawQuery("SELECT name, value FROM marks", null)) {
                while (marks.moveToNext()) {
                    // Each marks row becomes its own form field named by its name column; a row
                    // (score, 8) sends score=8.
                    params.put(marks.getString(0), marks.getString(1));
                }
            }
        } catch (JSONException | android.database.sqlite.SQLiteException e) {
            Timber.e(e, "Reading the answers failed");
        } finally {
            db.close();
        }
        // The post goes out after the database is closed, with whatever fields were gathered
        // before any read error.
        client().post(getApiBaseUrl() + "submissions", params, reply(cb, null));
    }

    // Account screens

    public static String getEgazetteFlag() {
        return getPref("EgazetteFlag");
    }

    public static void claimCode(String code, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        // The reply reaches the callback with a null source.
        client().post(getApiBaseUrl() + "claim", params, reply(cb, null));
    }

    public static void forgotPassword(String email, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        client().post(getApiBaseUrl() + "password", params, reply(cb, null));
    }

    // Live books

    /** The books of the classes the teacher teaches, one entry a book and class. */
    public static void getLiveBooks(CallBackAPI cb) {
        client().get(getApiBaseUrl() + "livebooks", reply(cb, null));
    }

}
