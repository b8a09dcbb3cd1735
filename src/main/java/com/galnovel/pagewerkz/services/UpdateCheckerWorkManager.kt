/*
 * Runs a background job that asks the server whether a newer app version exists and keeps the
 * answer in app-wide settings. doWork builds the API service from the shared Retrofit adapter and
 * sends the API key, user agent, platform name and current version in one blocking call. A
 * successful response with a body stores the update type, latest version, store URL, changelog and
 * minimum version, then returns the HTTP status as output data. Anything else returns failure.
 */
package com.galnovel.pagewerkz.services

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galnovel.library.DeviceInfo
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.apiservice.ApiService
import com.galnovel.pagewerkz.apiservice.ServiceGenerator

/**
This class to handle the backgroung process
 */
class UpdateCheckerWorkManager(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        const val TAG_UPDATE_JOB_SERVICES: String = "com.galnovel.services.tag.update_checker_services"
        const val EXTRA_CLIENT_CURRENT_VERSION: String = "com.galnovel.services.extra.client_current_version"

        ///the key of result output from the job
        const val KEY_OUTPUT: String = "key_worker_output"
    }

    override fun doWork(): Result {

        val currentClientVersion = DeviceInfo.getAppVersion()
        val retrofit = ServiceGenerator.restAdapter
        // If the shared adapter is null, the call stays null and the resulting null body leads to
        // failure.
        val apiService = retrofit?.create(ApiService::class.java)
        val call = apiService?.checkUpdate(
            PageWerkzApp.pageWerkzAPIKey,
            DeviceInfo.getUserAgent(),
            "android",
            currentClientVersion
        )

        return try {
            val response = call?.execute()
            val body = response?.body()
            if (body != null && response.isSuccessful) {
                PageWerkzApp.setUpdateType(body.updateType)
                PageWerkzApp.setLatestVersion(body.version)
                PageWerkzApp.setPlayStoreUrl(body.url)
                PageWerkzApp.setChangeLog(body.changelog)
                PageWerkzApp.setMinimumVersion(body.minimum)
                val data = Data.Builder().apply {
                    // Status 200 is output as the string "200".
                    putString(KEY_OUTPUT, response.code().toString())
                }
                Result.success(data.build())
            } else {
                Result.failure()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        }

    }
}
