/*
 * Hosts a book page in a bridged web view or a PDF viewer and lets the page's scripts reach the
 * app through named bridge handlers. onCreate reads the intent extras, configures the web view and
 * hands the URL to the ViewModel. It then wires the close button, the drag handle and the bridge.
 * The ViewModel's LiveData results switch the screen between showWebView and showPdf. The handlers
 * read values from PageWerkzApp, drive the book screen through BookActivity, and run SQL against
 * SQLite files kept in the companion map. executeSqlBatch picks an execution path from each
 * query's leading keyword and always answers the page with a JSON array.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.snackbar.Snackbar
import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.library.WerkzWebView
import com.galnovel.pagewerkz.R
import com.galnovel.pagewerkz.activity.BookActivity
import com.galnovel.pagewerkz.activity.SubmissionActivity
import com.galnovel.pagewerkz.utils.Utality

import dagger.android.support.DaggerAppCompatActivity

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.URLDecoder
import java.util.Arrays

import org.apache.commons.text.StringEscapeUtils
import org.apache.cordova.engine.SystemWebChromeClient
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Registers itself as the touch listener of the button group, so dragging that group slides the
 * whole root layout sideways.
 */
class SecondWebViewActivity : DaggerAppCompatActivity(), View.OnTouchListener {

    /**
     * A plain listener with no overrides. prepareWebViewSetting wraps it in a GestureDetector, so
     * it must be assigned before that call, as onCreate does.
     */
    var cgDetector: GestureDetector.SimpleOnGestureListener? = null
    /**
     * Set on ACTION_DOWN to the gap between the finger's raw X and the root layout's x.
     * ACTION_MOVE subtracts it so the layout keeps the same grab point under the finger.
     */
    private var _xDelta: Int = 0
    private var _yDelta: Int = 0
    /**
     * Created in onCreate. PWWebChromeClient and closeWebView dereference it with !!, so it must
     * exist before either runs.
     */
    var prDialog: ProgressDialog? = null
    private lateinit var vm: SecondWebViewViewModel
    /**
     * A dp amount that onTouch passes through Utality.DptoPX and compares with the pixel position
     * of the dragged layout.
     */
    private val MinX = 80// Minimum Move X value

    private val MaxX = 400 // Maximum Move X value
    private var startX: Int = 0
    private var startY: Int = 0

    private val Threshold = 50 // Threshold INT $px

    /**
     * Filled from the KEY_READING_MODE extra in onCreate, and null when that extra is absent.
     */
    var readingMod : String? = ""

    /**
     * The keys are the intent extra names that callers use to open this screen.
     */
    companion object {
        const val KEY_URL = "key_url"
        const val KEY_SHOW_HIDE = "key_show_hide"
        const val KEY_READING_MODE = "key_reading_mode"
        /**
         * Lives in the companion, so an opened database stays in it across instances of this
         * activity until the "close" handler removes it. The key is the name string the page
         * passed to "open".
         */
        var dbmap: HashMap<String, SQLiteDatabase> = HashMap<String, SQLiteDatabase>()




        // Method to write content in text file
        fun usingFileWriter(content: String?, filename: String?) {
            try {
                FileWriter(filename).let {
                    it.write(content)
                    it.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
    /**
     * requestWindowFeature has to run before setContentView, or Android rejects the window
     * feature. prDialog is built before anything can load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_second_web_view)
        vm = ViewModelProviders.of(this).get(SecondWebViewViewModel::class.java)
        prDialog = ProgressDialog(this,R.style.MyAlertDialogStyle)

        // The extras are dereferenced with !!, so any intent that starts this screen must carry an
        // extras bundle. KEY_SHOW_HIDE falls back to 0 when missing.
        if (intent != null) {
            val url = intent.extras!!.getString(KEY_URL)
            val isShow = intent.getIntExtra(KEY_SHOW_HIDE,0)
            readingMod = intent.extras!!.getString(KEY_READING_MODE)
            Timber.d("Reading Mode : %s", readingMod)
            // cgDetector is assigned before prepareWebViewSetting wraps it. A null URL shows a
            // Snackbar instead of loading anything, but the button and bridge wiring still runs.
            cgDetector = GestureDetector.SimpleOnGestureListener()
            prepareWebViewSetting()
            if(url != null) vm.loadWebView(url,isShow) else Snackbar.make(findViewById<ConstraintLayout>(R.id.cl_root_layout),"Something went wrong to previous page",Snackbar.LENGTH_LONG).show()
            catchEvent()
            attachJSBridge()
        }

        // Each LiveData result drives one view. A PDF path shows the PDF viewer, a URL shows the
        // web view, and the boolean shows or hides the drag-handle group.
        vm.pdfPathResult.observe(this, Observer {
            showPdf(it)
        })
        vm.urlResult.observe(this, Observer {
            showWebView(it)
        })
        vm.showButtonGroup.observe(this, Observer {
            if(it) findViewById<RelativeLayout>(R.id.rl_button_group).visibility = View.VISIBLE else findViewById<RelativeLayout>(R.id.rl_button_group).visibility = View.GONE
        })
    }


    //load the url relative to the app files directory in web view
    private fun showTools(url: String?) {
        findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
        findViewById<WerkzWebView>(R.id.wv_second).visibility = View.VISIBLE
        val newUrl = url!!.replace("^\\W+".toRegex(), "file://" + PageWerkzApp.getAppFilesDir() + File.separator)
        Timber.d("new url is %s",newUrl)
        findViewById<WerkzWebView>(R.id.wv_second).loadUrl(newUrl)
    }

    //set the visibility property of web view pdf view and load the url
    private fun showWebView(url: String?){
        findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
        findViewById<WerkzWebView>(R.id.wv_second).visibility = View.VISIBLE
        url?.let {
            findViewById<WerkzWebView>(R.id.wv_second).loadUrl(it)
        }
    }

    //set the visibility property of web view pdf view and load the pdf file
    private fun showPdf(url : String){
        findViewById<WerkzWebView>(R.id.wv_second).visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
        findViewById<PDFView>(R.id.pdfView).fromUri(Uri.parse(url)).onLoad { Timber.d("load complete $it") }.onError { Timber.d("error on pdf ${it.localizedMessage}") }.load()
    }

    //set the property of web view
    private fun prepareWebViewSetting(){
        findViewById<WerkzWebView>(R.id.wv_second).settings.setSupportZoom(true)
        findViewById<WerkzWebView>(R.id.wv_second).settings.builtInZoomControls = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.displayZoomControls = false

        findViewById<WerkzWebView>(R.id.wv_second).settings.loadWithOverviewMode = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.useWideViewPort = true

        findViewById<WerkzWebView>(R.id.wv_second).settings.domStorageEnabled = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.databaseEnabled = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.textZoom = 100
        findViewById<WerkzWebView>(R.id.wv_second).settings.allowFileAccessFromFileURLs = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.allowUniversalAccessFromFileURLs = true
        findViewById<WerkzWebView>(R.id.wv_second).settings.javaScriptEnabled = true


        findViewById<WerkzWebView>(R.id.wv_second).setGestureDetector(cgDetector?.let { GestureDetector(this, it) })
    }

    /**
     * Each handler gets the page's payload as data and a callback for the answer. Most getters
     * answer the PageWerkzApp value, or a fixed error string such as "err" when that value is
     * empty. Handlers that never call the callback give the page no reply.
     */
    private fun attachJSBridge(){
        // Expects a JSON object with a "dbPath" field naming the database. A malformed payload is
        // printed and the page gets no reply.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("open"){data, callback ->
            Timber.d("HAH : %s", data.toString())
            try {
                val obj = JSONObject(data.toString())
                openDatabase(obj.getString("dbPath"),null,callback)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // A leading slash is dropped before the lookup, so "/notes" closes the entry stored as
        // "notes". The handler answers "Close Success" whether or not that name was open.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("close"){data, callback ->
            Timber.d("HAH : %s", data.toString())
            try {
                val obj = JSONObject(data.toString())
                var dbPath = obj.getString("dbPath")
                dbPath = dbPath.removePrefix("/") // a leading slash is not part of the name
                closeDatabase(dbPath)
                callback.callback("Close Success")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The query is trimmed, and each '+' becomes %2B before URL decoding, because URLDecoder
        // would otherwise turn a literal plus into a space. For example, "a+b%20c" decodes to "a+b
        // c". JSON escapes such as \" are then unescaped. Any failure is printed and the page gets
        // no reply.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("executeSql"){data, callback ->
            try {
                val msg = JSONObject(data.toString())
                Timber.d("HAH INPUT : %s", msg.toString())
                var query = msg.getString("query")
                query = URLDecoder.decode(query.trim { it <= ' ' }.replace("\\+".toRegex(), "%2B"), "UTF-8")
                Timber.d("HAH DECODED : %s",query)
                query = StringEscapeUtils.unescapeJson(query)
                Timber.d("HAH UNESCAPED : %s",query)
                executeSqlBatch(msg.getString("dbPath"),query,callback)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        // Every getter from here through getAppVersion, apart from getKey, follows one pattern:
        // answer the app value, or an error string when it is empty.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getDeviceID"){data, callback->
            val str = PageWerkzApp.getDeviceID()
            if(str.isNotEmpty())callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getUserID"){data, callback->
            val str = PageWerkzApp.getUserID()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("UserID Error")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getUsername"){data, callback->
            val str = PageWerkzApp.getUsername()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getToken"){data, callback->
            val str = PageWerkzApp.getToken()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        // Answers the API key as is, with no emptiness check.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getKey"){data, callback->
            callback.callback(PageWerkzApp.getApiKey())
        }
        // Maps the stored flag to "1" only when it equals exactly "true". Any other value gives
        // "0".
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("isEnableSoundingBoard"){data, callback->
            val str = if(PageWerkzApp.getSoundingFlag() == "true") "1" else "0"
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getServerTime"){data, callback->
            val str = PageWerkzApp.getTimeDifference()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getBookID"){data, callback->
            val str = PageWerkzApp.getSelectedBookID()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getDirection"){data, callback->
            val str = PageWerkzApp.getDirection()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getSelectedPageID"){data, callback->
            Timber.d("getSelectedPageID : %s", data.toString())
            val str = PageWerkzApp.getSelectedPageID()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getPreviousPageID"){data, callback->
            val str = PageWerkzApp.getPreviousPageID()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        // Only null is treated as missing here, so an empty user ID is passed through as is.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getSelectedUserID"){data, callback->
            val str = PageWerkzApp.getSelectedUserID()
            if(str != null) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getSelectedActivity"){data, callback->
            val str = PageWerkzApp.getSelectedActivity()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getDocumentDirectory"){data, callback->
            val str = PageWerkzApp.getDataDirectory()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getSyncDirectory"){data, callback->
            val str = PageWerkzApp.getSyncDir()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getContentsDirectory"){data, callback->
            val str = PageWerkzApp.getContentsDir()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getApiBaseUrl"){data, callback->
            val str = PageWerkzApp.getApiBaseUrl()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getAppVersion"){data, callback->
            val str = PageWerkzApp.getAppVersion()
            if(str.isNotEmpty()) callback.callback(str) else callback.callback("err")
        }
        // Data must be "bookID,activityID". For example, "B12,A7" gives Book=B12 and
        // ActivityID=A7. A payload without a comma throws on index 1. When online,
        // SubmissionActivity opens; when offline, only a toast is shown. The page is answered with
        // "" in both cases.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("submitActivity"){data, callback->
            if(Utality.isNetworkAvailable()){
                Timber.i("Checking DATA"+data)
                val splitTheData:Array<String> =data.toString().split(",").toTypedArray();
                /* splitTheData[0]=BookID splitTheData[1]=ActivityID*/
                val intentWebview = Intent(this,SubmissionActivity::class.java)
                Timber.e("BookID in Plugin %s", splitTheData[0]);
                Timber.e("ActivityID in Plugin %s", splitTheData[1]);
                intentWebview.putExtra("Book",splitTheData[0])
                intentWebview.putExtra("ActivityID",splitTheData[1])
                startActivity(intentWebview)
            }else{
                /* splitTheData[0]=BookID splitTheData[1]=ActivityID*/
                val splitTheData:Array<String> =data.toString().split(",").toTypedArray();
                val bookID= splitTheData[0];
                val activityID=splitTheData[1];
                val baseURL : String
                baseURL= PageWerkzApp.getSyncDir() + File.separator + PageWerkzApp.getUserID() + File.separator + bookID + File.separator + activityID;
                Toast.makeText(PageWerkzApp.getAppContext(),"Please check your internet connection",Toast.LENGTH_LONG).show()
            }
            callback.callback("")
        }
        // The trimmed payload is the URL. The link opens through the book activity only when the
        // network is available, and the page gets no reply.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("openExternalBrowser"){data, callback->
            val url =  data.toString().trim();
            if(Utality.isNetworkAvailable()){
                PageWerkzApp.getBookActivity().openExternalLink(url)
            }else{
                Toast.makeText(PageWerkzApp.getAppContext(),PageWerkzApp.getAppContext().getString(R.string.str_require_connection),Toast.LENGTH_SHORT).show()
            }
        }
        // The trimmed payload is taken as the book ID whose data is reset.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("clearBookData"){data, callback->
            val bookid= data.toString().trim();
            PageWerkzApp.ResetBookData(bookid)
        }
        // On API 21 and above, finishAfterTransition lets any exit transition play before the
        // activity closes.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("closeBrowser"){_, _->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition()
            } else {
                finish()
            }
        }
        // The raw payload goes straight to BookActivity.refreshPage, untrimmed.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("reloadBrowser"){data, _->
            BookActivity.refreshPage(data.toString())
        }
        // The dictionary is searched in the directory of the currently selected book, not a book
        // named in the payload.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("showDictionary"){data, _->
            val searchWord = data.toString().trim()
            Timber.i("SearchWord"+searchWord)
            val bookDirectory = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID())
            PageWerkzApp.getBookActivity().showDictionaryDialog(bookDirectory, searchWord);
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getUserType"){_,callback->
            val userType=PageWerkzApp.getUserType()
            if(userType.isNotEmpty()) callback.callback(userType) else callback.callback("err")
        }
        // An open table of contents is finished first. The trimmed page string is then resolved to
        // a row ID in the selected book's directory, and that row is selected on the book screen.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("selectPage"){data,_->
            val tocActivity = PageWerkzApp.getTocActivity()
            val isTableOfContentRunning = PageWerkzApp.getTocActivityRunning()
            if (isTableOfContentRunning) {
                Timber.e("Running or not %s",isTableOfContentRunning)
                tocActivity.finish()
            }
            val page = data.toString().trim();
            Timber.i("Page"+page)
            val selectedRowId = PageWerkzApp.getSelectedPageForTOC(page,PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()))
            Timber.i("ROW ID IS"+selectedRowId)
            PageWerkzApp.getBookActivity().setSelectedPage(selectedRowId)
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("writeBasemark"){_,_->
            PageWerkzApp.getBookActivity().calculateBaseMark()
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("writeScoremark"){_,_->
            PageWerkzApp.getBookActivity().calculateScoreMark()
        }
        // When ISCLASSARRAY is 0, a single class ID from BookActivity.idClass is answered.
        // Otherwise, every class of the selected book is answered joined by Utality.getCSV. An
        // empty result in either case gives "err".
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getClassID"){data, callback ->
            if (BookActivity.ISCLASSARRAY == 0) {
                val className = BookActivity.idClass
                if (className != null) {
                    Timber.d("SINGLE CLASS $className")
                    callback.callback(className)
                } else {
                    callback.callback("err")
                }
            }else{
                val classArrayList = PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID())
                val classArray = classArrayList.toTypedArray()
                if (classArray.isNotEmpty()) {
                    Timber.d("MULTIPLE CLASS "+Utality.getCSV(classArray))
                    callback.callback(Utality.getCSV(classArray))
                }else{
                    callback.callback("err")
                }
            }
        }
        // Answers the selected user ID, or "" if it is null, only when isLiveBook is "true" and
        // the user type is "4". Every other case answers "".
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("liveBookUserID"){data,callback ->
            if (BookActivity.isLiveBook != null){
                if (BookActivity.isLiveBook == "true" && PageWerkzApp.getUserType() == "4") {
                    val userID = PageWerkzApp.getSelectedUserID()
                    callback.callback(userID.orEmpty())
                }else{
                    callback.callback("")
                }
            }else{
                callback.callback("")
            }
        }
        // Uses the same isLiveBook and user type "4" condition as liveBookUserID, but answers
        // "true" or "false".
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("isLiveBookView"){data,callback ->
            if (BookActivity.isLiveBook != null) {
                if (BookActivity.isLiveBook == "true" && PageWerkzApp.getUserType() == "4"){
                    callback.callback("true")
                }else{
                    callback.callback("false")
                }
            }else{
                callback.callback("false")
            }
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("checkOnline"){_,callback->
            val str = BookActivity.checkOnline
            if (str != null) callback.callback(str) else callback.callback("checkOnline Error")
        }
        // This handler and the three after it only forward to the book activity and never answer
        // the page.
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("fullscreencloseButton"){data,_->
            PageWerkzApp.getBookActivity().closeBook()
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("navigationButton"){data,_->
            PageWerkzApp.getBookActivity().showTableOfContent()
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("openSoundingBoard"){data,_->
            PageWerkzApp.getBookActivity().openSoundingBoard()
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("closeSoundingBoard"){data,_->
            PageWerkzApp.getBookActivity().closeSoundingBoard()
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("getSearchKeywords"){data,callback->
            val searchKeywords = PageWerkzApp.getSearchKeywords()
            if(searchKeywords.isNotEmpty()){
                Timber.i("Search Word "+searchKeywords)
                callback.callback(searchKeywords)
            }else{
                callback.callback("err")
            }
        }
        // Data must be "<ids joined by ':'>,<book>". For example, "A1:A2:A3,B9" checks the
        // activities [A1, A2, A3] for book B9. A payload without a comma throws on index 1. A
        // result equal to "null", ignoring case, is answered as "err".
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("isAssignOpening"){data,callback->
            Timber.d("HAH : isAssignOpening %s", data.toString())
            val activitiesAndBook: Array<String> =data.toString().split(",").toTypedArray();
            Timber.i("%s%s", "HAH " + activitiesAndBook[0] + "XXXX ", activitiesAndBook[1])
            val activityIDs: Array<String> =activitiesAndBook[0].split(":").toTypedArray();
            Timber.i("HAH %s", activityIDs.size)
            val openingActivity = PageWerkzApp.checkAssignOpening(activityIDs, activitiesAndBook[1])
            Timber.i("HAH $openingActivity")
            if(!openingActivity.equals("null",true)){
                callback.callback(openingActivity)
            }else{
                callback.callback("err")
            }
        }
        findViewById<WerkzWebView>(R.id.wv_second).registerHandler("isHighLight"){_,callback->
            val isHightLight = PageWerkzApp.getPrefHighLight()
            if (isHightLight != null) {
                callback.callback(isHightLight)
            }else{
                callback.callback("err")
            }
        }
    }

    /**
     * The close button ends this screen, and touches on the button group drive the drag in
     * onTouch.
     */
    private fun catchEvent() {
        findViewById<Button>(R.id.btn_close_wv).setOnClickListener {
            closeWebView()
        }
        findViewById<RelativeLayout>(R.id.rl_button_group).setOnTouchListener(this)
    }


    /**
     * The loading dialog is dismissed first, because a dialog still showing when its activity
     * finishes leaks its window.
     */
    private fun closeWebView(){
        Timber.e("CALLING FINISH")
      if (prDialog!!.isShowing) {
            prDialog!!.dismiss()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition()
        } else {
            finish()
        }
    }


    /**
     * Only touches on the button group are handled, and only the horizontal position changes. For
     * example, DOWN at rawX 500 with the layout at x 0 sets _xDelta to 500. A MOVE to rawX 700
     * gives 200, which is applied if it is at least DptoPX(80); otherwise the layout snaps to
     * DptoPX(0). Returning false leaves the event unconsumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if(view == findViewById<RelativeLayout>(R.id.rl_button_group)){
            val x = event.rawX.toInt()
            val y = event.rawY.toInt()

            when (event.action.and(MotionEvent.ACTION_MASK)) {
                MotionEvent.ACTION_DOWN -> {
                    _xDelta = (x - findViewById<ConstraintLayout>(R.id.cl_root_layout).x).toInt()
                    _yDelta = (y - findViewById<ConstraintLayout>(R.id.cl_root_layout).y).toInt()
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()

                }
                MotionEvent.ACTION_UP -> {
                    startX = 0
                    startY = 0
                }
                MotionEvent.ACTION_MOVE -> {
                    val xAxix = x-_xDelta
                    Timber.e("X AXIS MOVE"+xAxix)
                    Timber.e("MIn X"+MinX)
                    Timber.e("REVERSE MOVE"+(_xDelta - x))
                    if (xAxix >= Utality.DptoPX(MinX)) {

                        findViewById<ConstraintLayout>(R.id.cl_root_layout).x = xAxix.toFloat()

                    }else{
                        findViewById<ConstraintLayout>(R.id.cl_root_layout).x = Utality.DptoPX(0).toFloat()
                    }

                }
            }
            findViewById<ConstraintLayout>(R.id.cl_root_layout).invalidate()
        }
        return false
    }



    /**
     * Only logs, then defers to the framework.
     */
    override fun onRestart() {
        Timber.i("Restart")
        super.onRestart()
    }
    /**
     * Shows the loading dialog on every progress report below 100 and dismisses it at 100. The
     * isFinishing check keeps the dialog from being shown on an activity that is already closing.
     */
    private inner class PWWebChromeClient(parentEngine: SystemWebViewEngine) : SystemWebChromeClient(parentEngine){
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            Timber.i("zzzz $newProgress")
            if(newProgress<100){
                if (!isFinishing) {
                    prDialog!!.setMessage(getString(R.string.str_loading))
                    prDialog!!.show()
                }
            }else{
                prDialog!!.dismiss()
            }
        }
    }

    /*
  * jsbrage custom function
  *  */
    private fun openDatabase(dbname: String, password: String?, cb: WVJBWebView.WVJBResponseCallback){

        if (getDatabase(dbname) != null) {
            closeDatabase(dbname)
        }
        var dbfilepath = ""
        try {
            val baseDir = getFilesDir().canonicalFile
            val dbFile = File(baseDir.path + "/" + dbname + ".db").canonicalFile
            // The trailing separator in the check stops a sibling folder such as "files2" from
            // passing as a child of "files".
            if (!dbFile.path.startsWith(baseDir.path + File.separator)) {
                val errorMessage = String.format("DB %s Error", dbname)
                cb.callback(errorMessage)
                return
            }
            dbfilepath = dbFile.path
            Timber.d("HAH DB : %s", dbfilepath)
            // The success answer is sent at this point, before the file is actually opened or
            // created below.
            cb.callback("Open success")
        } catch (e: IOException) {
            e.printStackTrace()
            val errorMessage = String.format("DB %s Error", dbname)
            cb.callback(errorMessage)
        }

        // Open database:
        var mydb = File(dbfilepath)
        // Missing parent folders are created so openOrCreateDatabase can create a new file in a
        // nested path.
        if (!mydb.exists()) {
            // Create the parent directories
            mydb.getParentFile().mkdirs()
        }

        Timber.v("infoOpen sqlite db: " + mydb.absolutePath)

        val database = SQLiteDatabase.openOrCreateDatabase(mydb, null)
        // The handle is stored under the name exactly as the page sent it. "executeSql" must pass
        // the same string to find it.
        dbmap.put(dbname, database)

        Timber.d("HAH : CHECK DB %s", dbmap.get(dbname))
        Timber.d("HAH : CHECK DB SIZE %s", dbmap.size)
        return
    }

    private fun getDatabase(dbname: String): SQLiteDatabase? = dbmap.get(dbname)

    /**
     * Closes the handle and removes it from the shared map. An unknown name does nothing.
     */
    private fun closeDatabase(dbName: String){
        Timber.d("HAH : CALL DB Close")
        var mydb : SQLiteDatabase? = getDatabase(dbName)
        if (mydb != null) {
            mydb.close()
            dbmap.remove(dbName)
        }
    }

    /**
     * The lowercased query prefix picks the path. "update" and "delete" run as compiled statements
     * that report rowsAffected. "insert" also reports insertId. "begin", "commit" and "rollback"
     * drive the transaction by hand. Everything else runs through rawQuery and returns rows. Each
     * call handles one statement, and the answer is sent through cbc.
     */
    private fun executeSqlBatch(dbname: String,queryarr : String, cbc: WVJBWebView.WVJBResponseCallback){

        Timber.d("HAH : CHECK %s", dbname)
        var db = getDatabase(dbname)

        Timber.d("HAH : CHECK 2" + db)
        if (db == null) {
            // With no open handle for the name, the page gets [[]], the same shape as a statement
            // that produced no result.
            cbc.callback(JSONArray().put(JSONArray()))
            return
        }

        Timber.d("HAH : EXCUTE 1 %s", queryarr)
        var result: JSONObject? = null
        try {
            var needRawQuery = true
            // Below API 11, everything falls through to rawQuery, because the update and delete
            // path is not taken.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                needRawQuery = true
            } else if (queryarr.toLowerCase().startsWith("update") || queryarr.toLowerCase().startsWith("delete")) {
                Timber.d("HAH : EXCUTE 2")
                // Execute UPDATE/DELETE operation and get rows affected:

                val myStatement = db.compileStatement(queryarr)
                Timber.d("HAH : Statement %s", myStatement.toString())
                var rowsAffected = -1
                try {
                    rowsAffected = myStatement.executeUpdateDelete()
                    Timber.d("HAH : EXCUTE 3")
                    needRawQuery = false
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteStatement.executeUpdateDelete(): Error=" + (ex.message ?: "Error on :executeSqlBatch"))
                    // An SQLite error skips the rawQuery fallback and leaves result null. Any
                    // other exception sets needRawQuery back to true, so the same text is retried
                    // through rawQuery.
                    needRawQuery = false
                } catch (ex: Exception) {
                    needRawQuery = true
                }
                myStatement.close()

                if (rowsAffected != -1) {
                    result = JSONObject()
                    result.put("rowsAffected", rowsAffected)
                }
            }

            Timber.d("BEFORE INSERT %s", queryarr.toLowerCase())

            if (queryarr.toLowerCase().startsWith("insert")) {

                Timber.d("HAH INSERT %s", queryarr)
                Timber.d("PW INSERT QUERY : %s", queryarr)
                val myStatement = db.compileStatement(queryarr)
                // Use lastInsertRowId wrapper for lastInsertId (insertId)
                var insertId: Long = -1
                try {
                    insertId = myStatement.executeInsert()
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.executeInsert(): Error=" + (ex.message ?: ""))
                }
                myStatement.close()

                // -1 marks a failed insert, which leaves result null. A successful insert reports
                // its row ID plus one affected row, for example {"insertId":5,"rowsAffected":1}.
                if (insertId != -1L) {
                    result = JSONObject()
                    result.put("insertId", insertId)
                    result.put("rowsAffected", 1)
                }
                needRawQuery = false
            }

            Timber.d("BEFORE BEGIN")
            if (queryarr.toLowerCase().startsWith("begin")) {
                try {
                    db.beginTransaction()
                    result = JSONObject()
                    result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.beginTransaction(): Error=" + (ex.message ?: ""))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE COMMIT")
            // Commit marks the transaction successful before ending it. Rollback below only ends
            // it, and Android then discards the changes because the transaction was never marked
            // successful.
            if (queryarr.toLowerCase().startsWith("commit")) {
                try {
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result = JSONObject()
                    result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.setTransactionSuccessful/endTransaction(): Error=" + (ex.message ?: ""))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE ROLLBACK")
            if (queryarr.toLowerCase().startsWith("rollback")) {
                try {
                    db.endTransaction()
                    result = JSONObject()
                    result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.endTransaction(): Error=" + (ex.message ?: ""))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE RAW QUERY")
            if (needRawQuery) {

                // No bind arguments are passed, so the query must carry its values inline and
                // contain no '?' placeholders.
                val paramsAsJson: Array<String> = arrayOf()
                Timber.d("Param Arr %s", Arrays.toString(paramsAsJson))
                val cur = db.rawQuery(queryarr,paramsAsJson);
                result = this.getRowsResultFromQuery(cur)


                cur.close()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + (ex.message ?: ""))
        }

        var batchResultsArray = JSONArray()
        try {
            // A statement answers its insertId and rowsAffected; a query answers its rows.
            if (result != null) batchResultsArray = if (result.has("rowsAffected")) JSONArray().put(result) else result.getJSONArray("rows") else batchResultsArray.put(JSONArray())
        }catch (e:Exception){
            e.printStackTrace()
            Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + e.message)
        }
        Timber.d("EXE SQL SUCCESS : %s", batchResultsArray.toString())
        cbc.callback(batchResultsArray)
        return
    }

    /**
     * Builds {"rows":[...]} with one JSON object per row, keyed by column name. Duplicate column
     * names overwrite each other, so "SELECT a.id, b.id" keeps only the later value. An empty
     * cursor returns {} with no "rows" key.
     */
    private fun getRowsResultFromQuery(cur: Cursor): JSONObject {

        var rowsResult = JSONObject()

        var row: JSONObject
        Timber.d("ROWS COUNT %d", cur.count)
        var colCount = cur.columnCount;
        if (cur.moveToFirst()) {
            var rowsArr = JSONArray()
            while (true) {
                row = JSONObject()
                try {
                    for (i in 0 until colCount) {
                        var columnName = cur.getColumnName(i)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                // Use runtime API levels >= 11 to get type info
                                val curType = cur.getType(i)
                                when (curType) {
                                    Cursor.FIELD_TYPE_NULL ->{
                                        row.put(columnName, JSONObject.NULL)
                                    }
                                    Cursor.FIELD_TYPE_INTEGER ->{
                                        row.put(columnName, cur.getLong(i))
                                    }
                                    Cursor.FIELD_TYPE_FLOAT ->{
                                        row.put(columnName, cur.getDouble(i))
                                    }
                                    Cursor.FIELD_TYPE_STRING ->{
                                        row.put(columnName, cur.getString(i))
                                    }
                                    Cursor.FIELD_TYPE_BLOB ->{
                                        val blobBytes = cur.getBlob(i)
                                        val encodedBytes = Base64.encode(blobBytes, Base64.DEFAULT)
                                        row.put(columnName, String(encodedBytes))
                                    }
                                    else ->{
                                        row.put(columnName, cur.getString(i))
                                    }
                                }
                            } catch (e : Exception) {
                                row.put(columnName, cur.getString(i))
                            }

                        } else {
                            row.put(columnName, cur.getString(i))
                        }
                    }
                    rowsArr.put(row)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // moveToNext returns false after the last row, which ends the loop. moveToFirst
                // already handled the case of zero rows.
                if (!cur.moveToNext()) break
            }

            try {
                rowsResult.put("rows", rowsArr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        Timber.d("ROWS %s", rowsResult)
        return rowsResult
    }
}
