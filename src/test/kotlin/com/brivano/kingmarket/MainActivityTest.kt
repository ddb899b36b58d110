/*
 * Drives MainActivity under Robolectric and checks each of its jobs against shadows that stand in
 * for the WebView, the media store, the package manager and other apps. The activity is launched
 * through the launcher intent. launch() builds it with the Choreographer paused and the main
 * looper advanced by hand, then finds its WebView. finishPage() reports the page as finished after
 * each test. Helpers play the page's side: menu() fills the long-press context menu for a hit-test
 * type, answer() feeds the image JavaScript callback a data URL, and chosen() unwraps a chooser.
 * Results are read from shadow records (started intents, resolver statements, toasts, dialogs,
 * prefs), so the order of calls within a test matters.
 */
package com.brivano.kingmarket

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.view.Menu
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import androidx.core.content.FileProvider
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.ViewCompat
import com.android.internal.view.menu.ContextMenuBuilder
import com.android.internal.view.menu.MenuItemImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Each job of MainActivity, launched from the manifest's launcher intent; Robolectric's shadows play the page, the gallery and the other apps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Read on each use, so it always gives the Application that Robolectric built for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * A getter rather than a stored value, so it follows `web` when launch() runs again inside a
     * test and replaces it.
     */
    private val client get() = shadowOf(web).webViewClient
    /**
     * The shadow keeps every insert, update and delete made through the activity's resolver; the
     * tests below read those lists in order.
     */
    private val resolver get() = shadowOf(activity.contentResolver)
    /**
     * The name and mode 0 (private) must match the store the activity writes last_qr_uri to, or
     * the assertions on it would read an empty file.
     */
    private val prefs get() = activity.getSharedPreferences("KingMarketPrefs", 0)
    /**
     * The origin of every URL the activity loads and the domain its session cookie is set on.
     */
    private val shop = "https://shop.example"

    @Before fun launch() {
        // With no provider under that authority, the shadow resolver itself records inserts and
        // hands out row URIs numbered 1, 2, … within a test; the gallery assertions rely on that
        // numbering.
        ShadowContentResolver.registerProviderInternal("media", null) // a phone's gallery, not Robolectric's fake one, which refuses deletes that match nothing
        // FileProvider caches its roots statically, and each test has a data folder of its own
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // While paused, frame callbacks run only when idle() moves the looper clock forward, so
        // layout and page work happen at points each test chooses.
        ShadowChoreographer.setPaused(true)
        // Using the launcher intent also checks that the manifest declares the activity as the
        // launcher entry; setup() takes it through create, start and resume to visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        activity = controller.get()
        // Lets the work and frames that setup posted run before the view tree is searched.
        idle(100)
        // The !! fails the test at once if no WebView is in the window.
        web = findWebView(activity.window.decorView)!!
        (1..4).forEach { resolver.registerOutputStreamSupplier(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/$it")) { ByteArrayOutputStream() } }
    }

    /**
     * Runs after every test, and by hand before a relaunch, so that whatever the activity does on
     * page finish runs before the next activity or teardown.
     */
    @After fun finishPage() {
        client.onPageFinished(web, web.url)
        idle(1000)
    }

    /**
     * Moves the paused main-looper clock forward by ms and runs every task that has come due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The proxy answers every method with the Uri, so only getUrl() may be called on it; any
     * method with another return type would fail on the cast.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
    /**
     * Null when no dialog has been shown since the last reset.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    /** Long-press on the page where the hit test finds [type], as the WebView opens its context menu. */
    private fun menu(type: Int, extra: String? = null): Menu {
        // The activity's context-menu code reads this through getHitTestResult() to decide which
        // items to offer.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        // createContextMenu runs the view's context-menu listeners into a real builder, so its
        // items can be invoked as a tap would.
        return ContextMenuBuilder(activity).also { web.createContextMenu(it) }
    }
    /**
     * Also lists items that only hold a submenu.
     */
    private fun Menu.items() = (0 until size()).map { getItem(it) }
    /**
     * first{} throws if no item has that title, which fails the test; invoke() runs the item's
     * handler as a tap does.
     */
    private fun Menu.pick(title: String) { (items().first { it.title == title } as MenuItemImpl).invoke() }

    /** The page's answer to the image JavaScript: a data URL of a 2x2 image. */
    private fun answer(format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, mime: String = "image/png") {
        // A 2x2 bitmap is compressed at quality 100 in the requested format, so the MIME type
        // named in the data URL can disagree with the bytes if a caller passes mismatched
        // arguments.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(format, 100, it) }.toByteArray()
        // evaluateJavascript results arrive JSON-encoded, hence the surrounding quotes. The
        // callback is the one from the latest script, so answer() must follow the menu pick that
        // started it.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"")
    }
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call consumes one
     * started intent; the real intent sits inside the chooser's EXTRA_INTENT.
     */
    private fun chosen(): Intent = shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_CHOOSER, it.action); it.getParcelableExtra(Intent.EXTRA_INTENT)!! }

    /**
     * The first launch has no session cookie and lands on the login page. After PHPSESSID is set,
     * a fresh activity opens the account page instead.
     */
    @Test fun launchLoadsLoginOrMyAccountBySessionCookie() {
        assertEquals("$shop/login/login.php", shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        finishPage()
        CookieManager.getInstance().setCookie(shop, "PHPSESSID=abc")
        launch()
        assertEquals("$shop/login/myaccount.php", shadowOf(web).lastLoadedUrl)
    }

    /**
     * With history, back is routed to the WebView once and the activity stays; without it, back
     * finishes the activity.
     */
    @Test fun backGoesBackInWebViewOrFinishes() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Ten steps of 60 px each leave 600 px of upward drag unconsumed at the page's top. A
     * zero-velocity fling and a stop then end the gesture as a finger lift would, and the
     * following second lets the refresh run exactly one reload.
     */
    @Test fun pullDownReloads() {
        web.isNestedScrollingEnabled = true
        val holder = web.parent as NestedScrollingParent3 // the page scrolls its holder in the composition, as a drag at the page's top does
        holder.onStartNestedScroll(web, web, View.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
        repeat(10) {
            holder.onNestedScroll(web, 0, 0, 0, -60, ViewCompat.TYPE_TOUCH, IntArray(2))
            idle(100)
        }
        holder.onNestedPreFling(web, 0f, 0f)
        holder.onStopNestedScroll(web, ViewCompat.TYPE_TOUCH)
        idle(1000)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test fun fileChooserAsksForAcceptedTypeAndAnswersThePage() {
        val answers = mutableListOf<Array<Uri>?>()
        fun choose(vararg accept: String): Intent {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            }
            // Returning true means the activity keeps the callback and must answer it later.
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val image = choose("image/*")
        assertEquals("image/*", image.type)
        // receiveResult matches the intent to route the result back to the pending chooser.
        shadowOf(activity).receiveResult(image, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        val any = choose()
        assertEquals("*/*", any.type)
        shadowOf(activity).receiveResult(any, Activity.RESULT_CANCELED, null)
        assertEquals(Uri.parse("content://picked/1"), answers[0]!!.single())
        assertNull(answers[1])
    }

    /**
     * Web URLs return false so the WebView loads them itself. tel: is handed to ACTION_VIEW. Once
     * checkActivities(true) makes unresolved starts throw, a line: URL is still claimed, but
     * nothing is started.
     */
    @Test fun webLinksStayOtherSchemesOpenTheirApp() {
        assertFalse(client.shouldOverrideUrlLoading(web, request("$shop/product.php?id=1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:021234567")))
        shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("tel:021234567", it.dataString) }
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("line://ti/p/shop")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * The negative button keeps the cookie and returns to the login page. The positive one clears
     * cookies and then loads the logout URL. idle() lets the posted load and cookie removal run.
     */
    @Test fun logoutAsksFirstThenClearsCookiesAndLoads() {
        val cookies = CookieManager.getInstance().apply { setCookie(shop, "PHPSESSID=abc") }
        val logout = "$shop/login/logout.php"
        assertTrue(client.shouldOverrideUrlLoading(web, request(logout)))
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(100)
        assertNotNull(cookies.getCookie(shop))
        assertEquals("$shop/login/login.php", shadowOf(web).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(web, request(logout)))
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertNull(cookies.getCookie(shop))
        assertEquals(logout, shadowOf(web).lastLoadedUrl)
    }

    @Test fun sslErrorCancelsTheLoad() {
        var cancelled = false
        // The error argument is null, so the activity cancels without needing any certificate
        // details.
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
    }

    @Test fun reloadItemClearsCacheAndReloads() {
        // An unknown hit type offers only the page-wide items.
        menu(HitTestResult.UNKNOWN_TYPE).pick("รีโหลดและล้างแคช")
        assertTrue(shadowOf(web).wasClearCacheCalled())
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertEquals("ล้างแคชและกำลังรีโหลด...", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aboutItemShowsVersionAndBuild() {
        menu(HitTestResult.UNKNOWN_TYPE).pick("เกี่ยวกับ King Market")
        val message = shadowOf(dialog()).message.toString()
        // The expected version name and build number come from the app's build settings, so this
        // test changes with them.
        assertTrue(message, "2569.9.19" in message && "Build: 11" in message)
    }

    @Test fun shareLinkItemSendsTheLink() {
        // An anchor hit carries its link as the extra, and that link becomes the shared text.
        menu(HitTestResult.SRC_ANCHOR_TYPE, "$shop/product.php?id=7").pick("แชร์ลิงก์")
        val send = chosen()
        assertEquals("text/plain", send.type)
        assertEquals("$shop/product.php?id=7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Traced saves: cake.png?v=2 with PNG data becomes cake.png in row 1. The same URL with JPEG
     * data becomes cake.jpg, named by the MIME type. An empty answer inserts nothing, leaving two
     * rows. shop_QR.png lands in row 3, and a pause and resume neither deletes it nor asks about
     * payment.
     */
    @Test fun saveImageWritesThePagesImageToTheGallery() {
        val png = ByteArrayOutputStream()
        // Replaces the supplier from launch() for row 1 so the written bytes can be read back.
        resolver.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1"), png)
        fun save() = menu(HitTestResult.IMAGE_TYPE, "$shop/img/cake.png?v=2").pick("บันทึกรูปลงเครื่อง")
        save()
        answer()
        val values = resolver.insertStatements.single().contentValues
        assertEquals("cake.png", values.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(Media.MIME_TYPE))
        assertEquals("Pictures/KingMarket", values.getAsString(Media.RELATIVE_PATH))
        // The row is marked pending on insert and released by this single update once writing is
        // done.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
        // A PNG file begins with byte 0x89 followed by ASCII "PNG", so bytes 1 to 3 show the PNG
        // data reached the gallery stream.
        assertEquals("PNG", String(png.toByteArray(), 1, 3))
        assertEquals("บันทึกรูปภาพเรียบร้อย", ShadowToast.getTextOfLatestToast())
        save()
        answer(Bitmap.CompressFormat.JPEG, "image/jpeg")
        assertEquals("cake.jpg", resolver.insertStatements.last().contentValues.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/jpeg", resolver.insertStatements.last().contentValues.getAsString(Media.MIME_TYPE))
        save()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        assertEquals(2, resolver.insertStatements.size)
        menu(HitTestResult.IMAGE_TYPE, "$shop/img/shop_QR.png").pick("บันทึกรูปลงเครื่อง") // a QR picture that the user keeps
        answer()
        assertEquals("shop_QR.png", resolver.insertStatements.last().contentValues.getAsString(Media.DISPLAY_NAME))
        controller.pause().resume()
        assertFalse(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/3") in resolver.deletedUris)
        assertNull(dialog())
    }

    @Test fun shareImageStreamsTheCachedFile() {
        // The image goes to a fixed cache name, so each share overwrites the last; the stream URI
        // uses the app's FileProvider authority.
        menu(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "$shop/img/cake.png").pick("แชร์รูปภาพ")
        answer()
        assertTrue(File(activity.cacheDir, "shared_images/temp_image.png").exists())
        val send = chosen()
        assertEquals("image/*", send.type)
        assertEquals("content://com.brivano.kingmarket.fileprovider/shared_images/temp_image.png", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test fun qrPaysThroughAnInstalledBankApp() {
        val kbank = "com.kasikorn.retail.mbanking.wap"
        val scb = "com.scb.phone"
        val pm = shadowOf(activity.packageManager)
        // Once installed, these packages appear in the bank submenu in this order.
        listOf(kbank, scb).forEach { pm.installPackage(PackageInfo().apply { packageName = it }) }
        val qr = "$shop/img/qr_order.png"
        fun banks() = menu(HitTestResult.IMAGE_TYPE, qr).items().first { it.hasSubMenu() }.subMenu!!
        // Each payment reopens the menu, since a pick is made on a freshly built menu.
        fun pay(bank: String) { banks().pick(bank); answer() }
        assertEquals(listOf("กสิกรไทย", "ไทยพาณิชย์"), banks().items().map { it.title })

        // The first bank gets the cached file straight through ACTION_SEND, with no gallery copy.
        pay("กสิกรไทย")
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals(kbank, it.`package`)
            assertEquals("content://com.brivano.kingmarket.fileprovider/shared_images/temp_image.png", it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        }

        // Row 1, because the first payment inserted nothing.
        val saved = "${Media.EXTERNAL_CONTENT_URI}/1"
        // The second bank gets a gallery copy named QR_Pay.png, and its URI is remembered in prefs
        // for cleanup on return.
        pay("ไทยพาณิชย์")
        assertEquals("QR_Pay.png", resolver.insertStatements.last().contentValues.getAsString(Media.DISPLAY_NAME))
        assertEquals(saved, prefs.getString("last_qr_uri", null))
        shadowOf(activity).nextStartedActivity.let { assertEquals(scb, it.`package`); assertEquals(saved, it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString()) }

        // From here, ACTION_SEND to a package with no matching activity throws, so the activity
        // falls back to the bank's launcher component.
        shadowOf(app).checkActivities(true) // the bank takes no ACTION_SEND: its launch intent is used
        val launcher = ComponentName(scb, "$scb.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pay("ไทยพาณิชย์")
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(kbank) // a launcher entry whose activity can't start
        pm.addResolveInfoForIntent(launch, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = kbank; name = "$kbank.Gone" } })
        pay("กสิกรไทย")
        assertEquals("ไม่พบแอปธนาคาร", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("last_qr_uri", null))
        assertTrue(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/2") in resolver.deletedUris) // the copy that the launch fallback kept
    }

    /**
     * On resume, the remembered QR row is deleted and its pref cleared, the check-payment dialog
     * is shown and the shared_images cache folder is removed. A second resume with nothing
     * remembered shows no dialog.
     */
    @Test fun backFromTheBankDeletesTheSavedQrAndAsksToCheckPayment() {
        // commit() writes synchronously, so the value is stored before the resume reads it.
        prefs.edit().putString("last_qr_uri", "${Media.EXTERNAL_CONTENT_URI}/9").commit()
        File(activity.cacheDir, "shared_images").mkdirs()
        controller.pause().resume()
        assertEquals(listOf(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/9")), resolver.deletedUris)
        assertNull(prefs.getString("last_qr_uri", null))
        assertEquals("ตรวจสอบการชำระเงิน", shadowOf(dialog()).title)
        assertFalse(File(activity.cacheDir, "shared_images").exists())
        ShadowAlertDialog.reset()
        controller.pause().resume()
        assertNull(dialog())
    }
}
