package com.brivano.kingmarket

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): Pair<MainActivity, WebView> {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity to find(activity.window.decorView)!!
    }

    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun launchLoadsLoginOrMyAccountBySessionCookie() {
        assertEquals("https://shop.example/login/login.php", shadowOf(launch().second).lastLoadedUrl)
        CookieManager.getInstance().setCookie("https://shop.example", "PHPSESSID=abc")
        assertEquals("https://shop.example/login/myaccount.php", shadowOf(launch().second).lastLoadedUrl)
    }
}
