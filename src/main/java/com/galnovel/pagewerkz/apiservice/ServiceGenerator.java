package com.galnovel.pagewerkz.apiservice;

import com.galnovel.library.PageWerkzApp;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

/**
 * The Retrofit instance for the API base URL; null when that URL is not usable.
 */
public class ServiceGenerator {

    public static Retrofit restAdapter = createAdapter();

    private static Retrofit createAdapter() {
        try {
            return new Retrofit.Builder()
                    .baseUrl(PageWerkzApp.getApiBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Bad API base URL");
            return null;
        }
    }
}
