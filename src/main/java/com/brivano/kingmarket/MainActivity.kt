/*
 * Wraps a web storefront in a full-screen WebView inside Compose and adds native features around
 * it: session-aware start page, file uploads, pull-to-refresh, logout confirmation and a
 * long-press menu for saving, sharing and paying with QR images. Images are pulled out of the page
 * as PNG data URLs by injected JavaScript, then decoded by processBase64 into either a cached file
 * or a gallery entry. Bank payment hands that image to an installed banking app and sets
 * isWaitingForBankReturn, and the stored QR URI is kept in preferences. onResume then deletes the
 * saved QR image, clears the share cache and asks the user to attach a transfer slip.
 */
package com.brivano.kingmarket

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Holds the WebView's pending upload callback and the bank-return state shared between the menu
 * handlers and the lifecycle callbacks.
 */
class MainActivity : ComponentActivity() {
    /**
     * Must match the authority of the FileProvider declared for this app, or getUriForFile throws
     * for the cached images.
     */
    private val FILE_PROVIDER_AUTHORITY = "com.brivano.kingmarket.fileprovider"
    /**
     * Set just before a bank app is started and cleared on the next onResume, so the payment
     * reminder appears once per hand-off.
     */
    private var isWaitingForBankReturn = false
    /**
     * Holds the WebView's upload callback between onShowFileChooser and the launcher result; every
     * path must clear it or report a value so the page can open the chooser again.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Preferences keep the last bank QR URI so it can still be deleted after the process is killed
     * while the bank app is in front.
     */
    private val PREFS_NAME = "KingMarketPrefs"
    private val KEY_QR_URI = "last_qr_uri"

    /**
     * Registered as a property initializer because activity result launchers must exist before the
     * activity is started. Only the first picked URI is passed on, and a cancelled pick sends null
     * so the page sees no file.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = if (result.resultCode == Activity.RESULT_OK) result.data?.data else null
        filePathCallback?.onReceiveValue(if (data != null) arrayOf(data) else null)
        filePathCallback = null
    }

    /**
     * Maps the menu label to the banking app's package; mapOf keeps insertion order, so the
     * payment submenu lists banks in this order.
     */
    private val bankPackages = mapOf(
        "กสิกรไทย" to "com.kasikorn.retail.mbanking.wap",
        "ไทยพาณิชย์" to "com.scb.phone",
        "กรุงไทย" to "ktbcs.netbank",
        "กรุงเทพ" to "com.bbl.mobilebanking",
        "กรุงศรีอยุธยา" to "com.krungsri.kma",
        "ทหารไทยธนชาต" to "com.TMBTOUCH.PRODUCTION",
        "ออมสิน" to "com.mobilife.gsb.mymo",
        "ธอส" to "com.ghb.mobile.personal",
        "ธกส" to "com.baac.amobileplus",
        "UOB" to "com.uob.mightyth2",
        "CIMB" to "com.cimbthai.digital.mycimb",
        "LHB" to "com.lh.lhbu",
        "KKP" to "com.kkp.kkpmobile",
        "TISCO" to "com.tisconet.mba",
        "K Shop" to "com.kasikornbank.kpaymerchant",
        "TrueMoney" to "th.co.truemoney.wallet",
        "เป๋าตัง" to "com.ktb.customer.qr"
    )

    /**
     * The splash screen must be installed before super.onCreate. A stored PHPSESSID cookie is
     * taken as a live session: with one the app opens myaccount.php, without one it opens
     * login.php.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val existingCookie = cookieManager.getCookie("https://shop.example")
        val startUrl = if (existingCookie?.contains("PHPSESSID") == true) "https://shop.example/login/myaccount.php" else "https://shop.example/login/login.php"
        cookieManager.flush()
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { KingMarketApp(startUrl) } } }
    }

    /**
     * Flushing persists the session cookies to disk so the start-page check in onCreate still
     * finds them after the process is restarted.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    private fun showAboutDialog(context: Context) {
        AlertDialog.Builder(context).setTitle("เกี่ยวกับ King Market")
            .setMessage("เวอร์ชัน: ${BuildConfig.VERSION_NAME}\nBuild: ${BuildConfig.VERSION_CODE}\n\n© 2026 Example Studio")
            .setPositiveButton("ตกลง") { d, _ -> d.dismiss() }.show()
    }

    /**
     * Runs on every return to the screen, including the return from a bank app. The stored
     * preference URI takes priority over the in-memory one. If a FileProvider payment left no
     * stored URI, uriToDelete is null and only the cache cleanup and reminder run.
     */
    override fun onResume() {
        super.onResume()
        cleanupCache()
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastUriString = prefs.getString(KEY_QR_URI, null)
        if (isWaitingForBankReturn || lastUriString != null) {
            isWaitingForBankReturn = false
            // The preference copy survives process death, while lastSavedQrUri only covers the
            // case where a launch was flagged but nothing was written to preferences.
            val uriToDelete = if (lastUriString != null) Uri.parse(lastUriString) else lastSavedQrUri
            if (uriToDelete != null) {
                try {
                    contentResolver.delete(uriToDelete, null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Cleared in finally so a failed delete never leaves a stale URI that would
                    // bring the reminder back on the next resume.
                    lastSavedQrUri = null
                    prefs.edit().remove(KEY_QR_URI).apply()
                }
            }
            showReturnFeedback()
        }
    }

    /**
     * Removes the folder that processBase64 writes shared and bank images into. Those files only
     * need to live until the receiving app has read them.
     */
    private fun cleanupCache() {
        try {
            File(cacheDir, "shared_images").deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showReturnFeedback() {
        AlertDialog.Builder(this).setTitle("ตรวจสอบการชำระเงิน").setMessage("หากคุณชำระเงินเสร็จสิ้นแล้ว กรุณาแนบสลิปการโอนเงิน").setPositiveButton("ตกลง") { d, _ -> d.dismiss() }.show()
    }

    /**
     * Returns a File when saveToGallery is false and a MediaStore Uri when it is true, so callers
     * cast to whichever they asked for; any exception shows a toast and returns null. For
     * "data:image/png;base64,AAAA" the format is PNG, ext is "png" and only the text after the
     * first comma is decoded.
     */
    private fun processBase64(context: Context, dataUrl: String, fileName: String, saveToGallery: Boolean = false, forBank: Boolean = false): Any? {
        return try {
            val format = if (dataUrl.contains("image/png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val ext = if (dataUrl.contains("image/png")) "png" else "jpg"
            val pureBase64 = dataUrl.substringAfter(",")
            val bytes = Base64.decode(pureBase64, Base64.DEFAULT)
            // If the bytes are not a decodable image this yields null, and the later compress call
            // fails into the catch below.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val finalFileName = "$fileName.$ext"
            if (saveToGallery) {
                // Deletes earlier rows with the same display name first, so saving "QR_Pay.png"
                // repeatedly replaces the entry instead of piling up copies.
                context.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${MediaStore.Images.Media.DISPLAY_NAME} = ?", arrayOf(finalFileName))
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, finalFileName)
                    put(MediaStore.Images.Media.MIME_TYPE, if (ext == "png") "image/png" else "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/KingMarket")
                        // IS_PENDING keeps the entry hidden from other apps until the bytes are
                        // written; it is reset to 0 right after the stream closes.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
                context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(format, 100, it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); context.contentResolver.update(uri, values, null, null) }
                // Bank saves record the URI in memory and in preferences so onResume can delete it
                // later; ordinary saves only confirm with a toast.
                if (forBank) {
                    lastSavedQrUri = uri
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    prefs.edit().putString(KEY_QR_URI, uri.toString()).apply()
                } else Toast.makeText(context, "บันทึกรูปภาพเรียบร้อย", Toast.LENGTH_SHORT).show()
                uri
            } else {
                val imagePath = File(context.cacheDir, "shared_images")
                if (!imagePath.exists()) imagePath.mkdirs()
                // Uses one fixed name per extension, so each share or bank hand-off overwrites the
                // previous cached image.
                val tempFile = File(imagePath, "temp_image.$ext")
                if (tempFile.exists()) tempFile.delete()
                FileOutputStream(tempFile).use { bitmap.compress(format, 100, it) }
                tempFile
            }
        } catch (e: Exception) { Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show(); null }
    }

    /**
     * Exposes the cached file through the FileProvider with a read grant so the chosen app can
     * open it without storage permission.
     */
    private fun shareImage(context: Context, file: File) {
        val contentUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "แชร์รูปภาพไปยัง..."))
    }

    private var lastSavedQrUri: Uri? = null

    private fun launchBankWithFile(context: Context, file: File, pkg: String) {
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        launchBankIntent(context, uri, pkg)
    }

    /**
     * With a package the intent goes straight to that app; without one the user picks from a
     * chooser. Setting clipData as well as EXTRA_STREAM carries the read grant to the receiver.
     */
    private fun launchBankIntent(context: Context, uri: Uri, pkg: String? = null) {
        try {
            val bankIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newRawUri("", uri)
                if (pkg != null) setPackage(pkg)
            }
            // Set before startActivity so the reminder in onResume fires even if the bank app
            // opens instantly.
            isWaitingForBankReturn = true
            context.startActivity(if (pkg != null) bankIntent else Intent.createChooser(bankIntent, "เลือกธนาคาร"))
        } catch (_: Exception) { pkg?.let { launchBankApp(context, it) } }
    }

    /**
     * If the package has no launcher activity, nothing starts and no toast is shown. Only an
     * exception from startActivity cancels the wait, deletes the stored QR image and reports that
     * the app was not found.
     */
    private fun launchBankApp(context: Context, packageName: String) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) { isWaitingForBankReturn = true; context.startActivity(launchIntent) }
        } catch (_: Exception) {
            isWaitingForBankReturn = false
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.getString(KEY_QR_URI, null)?.let { 
                try {
                    contentResolver.delete(Uri.parse(it), null, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    lastSavedQrUri = null
                    prefs.edit().remove(KEY_QR_URI).apply()
                }
            }
            Toast.makeText(context, "ไม่พบแอปธนาคาร", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * getPackageInfo throws when the package is not visible to this app, which hides that bank
     * from the payment submenu.
     */
    private fun isAppInstalled(context: Context, pkg: String): Boolean = try { context.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false }

    @OptIn(ExperimentalMaterial3Api::class)
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    fun KingMarketApp(url: String) {
        // Both the factory and update store the WebView here so back handling and pull-to-refresh
        // can reach it.
        val webViewState = remember { mutableStateOf<WebView?>(null) }
        val isLoading = remember { mutableStateOf(true) }
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()
        val isRefreshing = remember { mutableStateOf(false) }
        val pullToRefreshState = rememberPullToRefreshState()
        // Back navigates through the WebView history first and only closes the activity when there
        // is nothing left to go back to.
        BackHandler(onBack = { if (webViewState.value?.canGoBack() == true) webViewState.value?.goBack() else (context as? Activity)?.finish() })
        Box(Modifier.fillMaxSize()) {
            PullToRefreshBox(
                isRefreshing = isRefreshing.value,
                onRefresh = {
                    coroutineScope.launch {
                        // isRefreshing stays true until onPageFinished, which keeps the pull
                        // indicator up and the centre spinner hidden during the reload.
                        isRefreshing.value = true
                        webViewState.value?.reload()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                state = pullToRefreshState
            ) {
                AndroidView(
                    factory = { ctx -> WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            loadWithOverviewMode = true
                            useWideViewPort = true
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                                filePathCallback = callback
                                val accept = params?.acceptTypes; val intent = params?.createIntent(); intent?.type = if (accept != null && accept.isNotEmpty() && accept[0].isNotEmpty()) accept[0] else "*/*"
                                return try { if (intent != null) { fileChooserLauncher.launch(intent); true } else { filePathCallback = null; false } } catch (_: Exception) { filePathCallback = null; false }
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            // Skipped during a pull-to-refresh so the centre spinner does not
                            // appear on top of the refresh indicator.
                            override fun onPageStarted(v: WebView?, u: String?, b: Bitmap?) { if (!isRefreshing.value) isLoading.value = true }
                            override fun onPageFinished(v: WebView?, u: String?) { 
                                isLoading.value = false
                                isRefreshing.value = false
                                // Flushing after each page saves a new login cookie right away, so
                                // the start-page check sees it next launch.
                                CookieManager.getInstance().flush()
                            }
                            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel() }
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val urlString = request?.url.toString()
                                // Any link containing logout.php waits for confirmation; on OK all
                                // cookies are removed first, so the next launch opens the login
                                // page.
                                if (urlString.contains("logout.php")) {
                                    AlertDialog.Builder(context).setTitle("ยืนยันการออกจากระบบ").setMessage("คุณต้องการออกจากระบบใช่หรือไม่?")
                                        .setPositiveButton("ตกลง") { _, _ -> 
                                            val cm = CookieManager.getInstance()
                                            cm.removeAllCookies(null)
                                            cm.flush()
                                            view?.loadUrl(urlString) 
                                        }
                                        .setNegativeButton("ยกเลิก", null).show()
                                    return true
                                }
                                // This covers both http and https, which stay in the WebView;
                                // every other scheme goes to an external app, and true is returned
                                // even when no app handles it, so the WebView never tries to load
                                // it.
                                if (urlString.startsWith("http")) return false
                                return try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString))); true } catch (_: Exception) { true }
                            }
                        }
                        // Builds the long-press menu fresh each time from the hit test, so link
                        // and image items only appear for those targets.
                        setOnCreateContextMenuListener { menu, v, _ ->
                            val wv = v as WebView
                            val result = wv.hitTestResult
                            menu.add("รีโหลดและล้างแคช").setOnMenuItemClickListener {
                                wv.clearCache(true)
                                wv.reload()
                                Toast.makeText(context, "ล้างแคชและกำลังรีโหลด...", Toast.LENGTH_SHORT).show()
                                true
                            }
                            menu.add("เกี่ยวกับ King Market").setOnMenuItemClickListener { showAboutDialog(context); true }
                            if (result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                val linkUrl = result.extra ?: ""
                                if (linkUrl.isNotEmpty()) {
                                    menu.add("แชร์ลิงก์").setOnMenuItemClickListener {
                                        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, linkUrl) }
                                        context.startActivity(Intent.createChooser(intent, "แชร์ลิงก์ไปยัง..."))
                                        true
                                    }
                                }
                            }
                            if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                val imageUrl = result.extra ?: ""
                                val fileName = imageUrl.substringAfterLast("/").substringBefore("?").substringBefore(".")
                                // Looks the image up by exact src attribute first, then by a
                                // substring of the resolved src. It redraws the image at natural
                                // size on a canvas and returns a PNG data URL, or an empty string
                                // when no image matches.
                                fun getCleanBase64(imgUrl: String, callback: (String) -> Unit) {
                                    val js = """
                                        (function(){
                                            var targetSrc = ${JSONObject.quote(imgUrl)};
                                            var img = document.querySelector('img[src="' + targetSrc + '"]');
                                            if (!img) {
                                                var images = document.getElementsByTagName('img');
                                                for (var i = 0; i < images.length; i++) {
                                                    if (images[i].src.indexOf(targetSrc) !== -1) {
                                                        img = images[i];
                                                        break;
                                                    }
                                                }
                                            }
                                            if (img) {
                                                var canvas = document.createElement('canvas');
                                                canvas.width = img.naturalWidth;
                                                canvas.height = img.naturalHeight;
                                                var ctx = canvas.getContext('2d');
                                                ctx.drawImage(img, 0, 0);
                                                return canvas.toDataURL('image/png');
                                            }
                                            return '';
                                        })();
                                    """
                                    wv.evaluateJavascript(js.trimIndent()) { jsResult ->
                                        // ลบเครื่องหมายคำพูดที่ Android เพิ่มให้ออก
                                        val cleanResult = jsResult?.replace("\"", "") ?: ""
                                        callback(cleanResult)
                                    }
                                }
                                // Empty results are ignored, so a missing image quietly does
                                // nothing instead of reaching the decoder.
                                menu.add("บันทึกรูปลงเครื่อง").setOnMenuItemClickListener { getCleanBase64(imageUrl) { if (it.isNotEmpty()) processBase64(context, it, fileName, true) }; true }
                                menu.add("แชร์รูปภาพ").setOnMenuItemClickListener { getCleanBase64(imageUrl) { if (it.isNotEmpty()) (processBase64(context, it, fileName, false) as File?)?.let { f -> shareImage(context, f) } }; true }
                                // The payment submenu is shown only when the image URL contains
                                // "qr", compared case-insensitively.
                                if (imageUrl.lowercase().contains("qr")) {
                                    val bankSub = menu.addSubMenu("ชำระเงินผ่านแอปธนาคาร")
                                    // Two of the banks get the cached file through the FileProvider, the rest get the gallery copy
                                    bankPackages.forEach { (name, pkg) -> if (isAppInstalled(context, pkg)) bankSub.add(name).setOnMenuItemClickListener { getCleanBase64(imageUrl) { if (it.isNotEmpty()) if (name == "กสิกรไทย" || name == "ทหารไทยธนชาต") (processBase64(context, it, "QR_Pay", false) as File?)?.let { f -> launchBankWithFile(context, f, pkg) } else (processBase64(context, it, "QR_Pay", true, true) as Uri?)?.let { u -> launchBankIntent(context, u, pkg) } }; true } }
                                }
                            }
                        }
                        // The start URL is loaded once in the factory; later recompositions reuse
                        // the same WebView and do not reload it.
                        webViewState.value = this; loadUrl(url)
                    } },
                    modifier = Modifier.fillMaxSize(),
                    update = { webViewState.value = it }
                )
            }
            // The spinner shows only for ordinary page loads; a pull-to-refresh uses the pull
            // indicator instead.
            if (isLoading.value && !isRefreshing.value) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color(0xFFE91E63))
            }
        }
    }
}
