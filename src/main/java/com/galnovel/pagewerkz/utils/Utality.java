/*
 * Static helpers used across the app; they share no state besides two public static strings. The
 * reader library lives as main.zip in the library folder, with its MD5 in library.md5 beside it.
 * extract unpacks the zip there, generateMD5forLib hashes it, and readHashforLibrary reads the
 * stored hash back for comparison. The other helpers cover connectivity, moving and sizing files,
 * free space, joining, density conversion, and a server session check that logs out on 401.
 */
package com.galnovel.pagewerkz.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

/**
 * Static helpers: network state, the installed reader library's hash, zip extraction, files and
 * sizes.
 */
public class Utality {

    public static String tmpAPI_key = "";
    public static String tmpToken = "";

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) PageWerkzApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the device counts as offline.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The MD5 that PagerActivity.writeMD5ToLibrary stored for the installed library, "" if none.
     */
    public static String readHashforLibrary() {
        // Trims surrounding whitespace so a trailing newline in the file does not spoil a
        // comparison with a fresh hash.
        return PageWerkzApp.readFile(new File(PageWerkzApp.getLibraryDir() + "/library.md5")).trim();
    }

    public static String generateMD5forLib() throws IOException {
        // Hashes main.zip in the library folder; throws an IOException if that file is missing.
        return generateMD5forLib(new File(PageWerkzApp.getLibraryDir() + "/main.zip"));
    }

    /**
     * The lower-case hex MD5 of the file.
     */
    public static String generateMD5forLib(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is treated as impossible and rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Reads in 8 KB blocks so large archives are hashed without loading them whole.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff turns a negative byte into 0 to 255 before formatting, and %02x
            // pads to two digits, e.g. -1 gives "ff" and 10 gives "0a"; the result is always 32
            // characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Unzips zipFile into destDir. An entry whose path leaves destDir stops the extraction.
     * Returns true when every entry was written.
     */
    public static boolean extract(File zipFile, File destDir) {
        try {
            // The trailing separator keeps a sibling folder such as "lib2" from passing the prefix
            // test for "lib".
            String destPath = destDir.getCanonicalPath() + File.separator;
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(destDir, entry.getName());
                    // Canonical paths resolve ".." and links, so an entry like "../x" lands
                    // outside and ends the extraction; entries written before it remain on disk.
                    if (!out.getCanonicalPath().startsWith(destPath)) {
                        Timber.e("Zip entry outside the target folder: " + entry.getName());
                        return false;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Files may come before their folder entries, or without them, so the parent
                    // folders are created for each file.
                    out.getParentFile().mkdirs();
                    // Writes the current entry only; zis.read returns -1 at the end of each entry,
                    // not of the archive.
                    try (OutputStream os = new FileOutputStream(out)) {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Timber.e(e, "Extraction of " + zipFile + " failed");
            return false;
        }
    }

    public static void moveFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        // renameTo fails across file systems, so the fallback copies and then deletes the source.
        if (from.renameTo(to)) {
            return;
        }
        PageWerkzApp.copyFolder(from, to);
        from.delete();
    }

    /**
     * Bytes of a file, or of everything under a folder; 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        // A folder is summed recursively; a path that does not exist is not a file and lists no
        // children, so it gives 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static boolean checkEnoughSpace(long bytesNeeded) {
        // Compares against the usable space of the app's files folder; a request of 0 bytes is
        // always true.
        return new File(PageWerkzApp.getAppFilesDir()).getUsableSpace() >= bytesNeeded;
    }

    public static String getCSV(String[] items) {
        // Joins with commas and no escaping, e.g. {"a","b"} gives "a,b" and an empty array gives
        // "".
        return TextUtils.join(",", items);
    }

    public static int DptoPX(int dp) {
        // Rounds dp times the screen density, e.g. 3 dp at density 1.5 gives 4.5, rounded to 5 px.
        return Math.round(dp * PageWerkzApp.getAppContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Asks the server whether the stored session is still valid and logs out when it answers 401.
     */
    public static void checkForLogout() {
        PageWerkzApp.client().get(PageWerkzApp.getApiBaseUrl() + "session", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only a 401 logs the user out; other failures, such as status 0 when there is no
                // network, and any success leave the session as it is.
                if (statusCode == 401) {
                    AccountFragment.Logout();
                }
            }
        });
    }
}
