/*
 * Declares a single Retrofit GET to "update" that sends the API key and a user-agent string as
 * headers and the platform and app version as query parameters. The reply is parsed into
 * UpdateInfo.
 */
package com.galnovel.pagewerkz.apiservice;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * The server calls made through Retrofit (the background update check).
 */
public interface ApiService {

    @GET("update")
    Call<UpdateInfo> checkUpdate(@Header("APIKEY") String apiKey,
                                 @Header("x-user-agent") String userAgent,
                                 @Query("platform") String platform,
                                 @Query("version") String version);
}
