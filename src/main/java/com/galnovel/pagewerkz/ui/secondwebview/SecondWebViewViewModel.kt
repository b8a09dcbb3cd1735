/*
 * Turns an address and a type code into what the second web view should load and whether its
 * button group shows, through read-only LiveData over private mutable holders. Type 0, and type 1
 * without an http prefix, become local file URLs; type 2 passes a PDF path through; other codes
 * change nothing.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galnovel.library.PageWerkzApp
import java.io.File

class SecondWebViewViewModel : ViewModel() {

    //live data to update webView that load from url
    private val urlResultMutable = MutableLiveData<String>()
    private val pdfResultMutable = MutableLiveData<String>()
    private val showButtonGroupMutable = MutableLiveData(true)
    val urlResult: LiveData<String> = urlResultMutable
    val pdfPathResult: LiveData<String> = pdfResultMutable
    val showButtonGroup: LiveData<Boolean> = showButtonGroupMutable


    fun loadWebView(url: String, type: Int) {
        when(type) {
            0 -> {
                parseUrl(url)
                showButtonGroupMutable.value = false
            }
            1 -> {
                showButtonGroupMutable.value = true
                if (url.startsWith("http")) {
                    urlResultMutable.value = url
                } else {
                    parseUrl(url)
                }
            }
            2 -> {
                pdfResultMutable.value = url
                showButtonGroupMutable.value = true
            }
        }
    }

    private fun parseUrl(url: String) {
        val relativeUrl = Regex("^\\W+").replace(url, "file://${PageWerkzApp.getAppFilesDir()}${File.separator}")
        urlResultMutable.value = relativeUrl
    }
}
