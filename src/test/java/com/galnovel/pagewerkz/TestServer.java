package com.galnovel.pagewerkz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Starts a fresh server stand-in for each test and points the app at it. */
public final class TestServer {

    public static ApiServer server;

    public static ApiServer start() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ApiServer(new File("stubs/server/data"));
        String baseUrl = server.start();
        ApplicationProvider.getApplicationContext().getSharedPreferences("PageWerkz", Context.MODE_PRIVATE)
                .edit().putString("ApiBaseUrl", baseUrl).commit();
        return server;
    }

    /** A stored login of a seed user with a live session, as the login flow leaves it. */
    public static void storeLogin(String idUser, String token, String userType, String review, String liveBook) {
        ApplicationProvider.getApplicationContext().getSharedPreferences("PageWerkz", Context.MODE_PRIVATE).edit()
                .putString("FirstTimeLunch", "yes").putString("Token", token).putString("UserID", idUser)
                .putString("UserType", userType).putString("ReviewFlag", review).putString("LiveBookFlag", liveBook)
                .putInt("UpdateType", 0).commit();
    }

    /** Runs the main looper until the condition holds (replies of the server arrive there). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
