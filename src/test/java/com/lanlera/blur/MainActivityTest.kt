/*
 * MainActivity's jobs (1–11), driven through the Bridge as the page calls it and through the
 * WebView's clients as the WebView calls them.
 */
package com.lanlera.blur

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.util.Base64
import android.view.WindowInsetsController
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Runs at xhdpi, where one dp is two pixels, so stored pixel values halve into the page's CSS px
 * and dp sizes pass through unchanged. The ScriptLog shadow records what the activity evaluates in
 * the WebView, and the tests read it through scriptsOf.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class], qualifiers = "xhdpi")
class MainActivityTest {
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * Null unless a test starts the access server. tearDown destroys that process and waits for
     * it, so it cannot outlive its test.
     */
    private var server: Process? = null
    private val a get() = ctl.get()
    /**
     * Read from the activity's private field "web" by reflection, so every use sees the activity's
     * current WebView.
     */
    private val web get() = ReflectionHelpers.getField<WebView>(a, "web")
    /**
     * The object MainActivity registered under "IdeaBlurNative", which is the same one the page's
     * script calls. Calling it here stands for a call from the page.
     */
    private val bridge get() = shadowOf(web).getJavascriptInterface("IdeaBlurNative") as MainActivity.Bridge
    private val scripts get() = scriptsOf(web)
    private val app get() = shadowOf(a.application)

    /**
     * setup() brings the activity up to resumed. The page load is then finished by hand through
     * the WebView's own client, so the scripts that wait for the load are sent before the test
     * starts.
     */
    private fun launch(): MainActivity {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/index.html")
        return a
    }

    /**
     * The guard covers a test that fails before ctl is assigned. The activity is run down in order
     * through pause, stop and destroy.
     */
    @After fun tearDown() { server?.apply { destroy(); waitFor() }; if (::ctl.isInitialized) ctl.pause().stop().destroy() }

    @Test fun launchLoadsThePageAndTellsItStateAndGeometry() {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        // Ties accessState to the page: the shipped index.html really calls N.accessState(), so
        // the JSON checked next is what the page reads.
        assertTrue(a.assets.open("index.html").reader().readText().contains("N.accessState()"))
        assertEquals(false, JSONObject(bridge.accessState()).getBoolean("activated"))
        // Nothing reaches the page before it has loaded.
        assertTrue(scripts.isEmpty())
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/index.html")
        // "enabled" was never written, so the first script tells the page the blur is off.
        assertEquals("window.ideablurSetOn&&window.ideablurSetOn(false)", scripts[0])
        // The JSON is cut out from between "ideablurGeom(" and the closing parenthesis.
        val geom = JSONObject(scripts[1].substringAfter("ideablurGeom(").removeSuffix(")"))
        // Stored defaults: 80,300 px, 220x150 dp; x and y become CSS px from the WebView's top.
        val top = IntArray(2).also { web.getLocationOnScreen(it) }[1]
        // Worked example: x 80 px / 2 = 40 CSS px. y first loses the WebView's top offset and is
        // then halved and rounded; a top of 50 would give (300 - 50) / 2 = 125.
        assertEquals(40, geom.getInt("x")); assertEquals(Math.round((300 - top) / 2f), geom.getInt("y"))
        // 220x150 dp is 440x300 px at this density, which halves back to 220x150 CSS px.
        assertEquals(220, geom.getInt("w")); assertEquals(150, geom.getInt("h"))
        assertEquals("rect", geom.getString("shape")); assertEquals(30, geom.getInt("blur"))
    }

    @Test fun activateRefusesAnEmptyCodeAtOnceAndShowsTheServersRefusal() {
        launch()
        // A code of only spaces trims to empty and is answered on the calling thread, so the
        // refusal is already the last script when the next line runs.
        bridge.activate("   ")
        assertEquals("window.ideablurActivateResult&&window.ideablurActivateResult({\"ok\":false,\"msg\":\"Kode akses belum diisi.\"})", scripts.last())
        // The server is started only after the empty-code case, which shows that case never
        // reaches it.
        server = startAccessServer(a)
        bridge.activate("ABC-123")
        // activate answers from a background thread, so waitFor polls. This server's refusal
        // mentions the code, which tells its answer apart from the earlier empty-code one.
        waitFor("the activation result") { scripts.last().startsWith("window.ideablurActivateResult") && scripts.last().contains("ABC-123") }
        val res = JSONObject(scripts.last().substringAfter("ideablurActivateResult(").removeSuffix(")"))
        assertFalse(res.getBoolean("ok"))
        assertFalse(Access.isActivated(a))
        // A refusal is still stored: the code and the server's message are kept, while activated
        // stays false.
        assertEquals("ABC-123", Access.code(a)); assertEquals(res.getString("msg"), Access.message(a))
    }

    /**
     * No server is started here, so the request fails and activate reports the connection error.
     */
    @Test fun anUnreachableServerChangesNothingOnActivateOrRecheck() {
        launch()
        bridge.activate("XYZ")
        waitFor("the activation result") { scripts.last().startsWith("window.ideablurActivateResult") }
        assertTrue(scripts.last().contains("tidak dapat dihubungi"))
        // The code is still empty because nothing is stored when the server gives no answer.
        assertEquals("", Access.code(a))
        activated(a); cfg(a).edit().putBoolean("enabled", true).commit()
        // Resuming runs the re-check. The sleep gives its thread time for the failed request, and
        // idling runs anything it posted to the main thread.
        ctl.pause().resume(); Thread.sleep(300); shadowOf(a.mainLooper).idle()
        // An unreachable server is not taken as a refusal, so both flags keep their values.
        assertTrue(Access.isActivated(a)); assertTrue(cfg(a).getBoolean("enabled", false))
        assertFalse(scripts.any { it.startsWith("window.ideablurRevoked") })
    }

    @Test fun recheckOnResumeRevokesARefusedCodeAndTurnsTheBlurOff() {
        launch()
        activated(a, "OLD-1"); cfg(a).edit().putBoolean("enabled", true).commit()
        server = startAccessServer(a)
        // Resuming re-checks the stored code OLD-1 against the server, which refuses it.
        ctl.pause().resume()
        waitFor("the revocation") { scripts.any { it.startsWith("window.ideablurRevoked") } }
        val s = scripts.first { it.startsWith("window.ideablurRevoked") }
        // The revocation script's last argument is the code as a JSON string.
        assertTrue(s.contains("OLD-1")); assertTrue(s.endsWith(",\"OLD-1\")"))
        // The refusal clears activation and also writes "enabled"=false to "cfg".
        assertFalse(Access.isActivated(a)); assertFalse(cfg(a).getBoolean("enabled", true))
    }

    @Test fun setEnabledWaitsForTheOverlayPermissionThenStartsTheServiceAndOffStopsIt() {
        launch(); activated(a)
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission, setEnabled returns false, names the setting in a toast and opens
        // the system screen where it is granted.
        assertFalse(bridge.setEnabled(true))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tampil di atas aplikasi lain"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // After the permission is granted, resuming carries the waiting request through: the
        // service starts and "enabled" is stored.
        ctl.pause().resume()
        assertEquals(OverlayService::class.java.name, app.nextStartedService.component!!.className)
        assertTrue(cfg(a).getBoolean("enabled", false))
        // A one-second delay passes before the battery-optimisation exemption is requested, so the
        // looper is advanced by that much.
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.nextStartedActivity.action)
        assertEquals("window.ideablurSetOn&&window.ideablurSetOn(false)", scripts.last { it.contains("SetOn") })
        // Turning off needs neither the gate nor the permission. It returns true, stores false and
        // stops the service.
        assertTrue(bridge.setEnabled(false))
        assertFalse(cfg(a).getBoolean("enabled", true))
        assertEquals(OverlayService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test fun setEnabledBehindTheGateIsRefusedAndSendsThePageToTheGate() {
        // The permission is granted but Access is not activated, so only the gate can refuse.
        launch(); ShadowSettings.setCanDrawOverlays(true)
        assertFalse(bridge.setEnabled(true))
        // The refusal sends the page back to the gate through ideablurRevoked, and no service is
        // started.
        assertTrue(scripts.last { it.startsWith("window.ideablurRevoked") }.contains("kode akses"))
        assertNull(app.nextStartedService)
    }

    @Test fun updateRecordsTheFirstCallThenWritesOnlyChangedKeysInPixels() {
        launch()
        val top = IntArray(2).also { web.getLocationOnScreen(it) }[1]
        // "full" is preset to true, which shows that a real change clears it.
        cfg(a).edit().putBoolean("full", true).commit()
        // The first call only records a baseline: nothing is written, so "full" is still the only
        // key.
        bridge.update("""{"x":40,"y":100,"w":220,"h":150,"shape":"rect","blur":30,"edge":true}""")
        assertEquals(setOf("full"), cfg(a).all.keys)
        // Worked example: x 50 CSS becomes 100 px, y 120 becomes top + 240, and blur 99 is clamped
        // to 50. w, h, shape and edge match the baseline, so they are not written, while "full" is
        // written as false.
        bridge.update("""{"x":50,"y":120,"w":220,"h":150,"shape":"rect","blur":99,"edge":true}""")
        assertEquals(100, cfg(a).getInt("x", 0)); assertEquals(top + 240, cfg(a).getInt("y", 0))
        assertEquals(50, cfg(a).getInt("blur", 0)); assertFalse(cfg(a).getBoolean("full", true))
        assertEquals(setOf("full", "x", "y", "blur"), cfg(a).all.keys)
        // Resuming sends the geometry again: 100 px halves to 50, and top + 240 gives back 120.
        ctl.pause().resume()
        val geom = JSONObject(scripts.last().substringAfter("ideablurGeom(").removeSuffix(")"))
        assertEquals(50, geom.getInt("x")); assertEquals(120, geom.getInt("y")); assertEquals(50, geom.getInt("blur"))
    }

    @Test fun setFullStoresTheFrameAndRestoresIt() {
        launch()
        cfg(a).edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 250).commit()
        // Entering full screen saves the frame under pw, ph, px and py, then sets the frame to the
        // whole display at 0,0.
        bridge.setFull(true)
        val dm = a.resources.displayMetrics
        assertTrue(cfg(a).getBoolean("full", false))
        assertEquals(listOf(300, 250, 100, 200), listOf("pw", "ph", "px", "py").map { cfg(a).getInt(it, 0) })
        assertEquals(listOf(dm.widthPixels, dm.heightPixels, 0, 0), listOf("w", "h", "x", "y").map { cfg(a).getInt(it, -1) })
        // After the switch, the last script sent to the page carries no "x" key.
        assertFalse(scripts.last().contains("\"x\""))
        // Leaving full screen copies the saved frame back and clears "full".
        bridge.setFull(false)
        assertEquals(listOf(300, 250, 100, 200), listOf("w", "h", "x", "y").map { cfg(a).getInt(it, 0) })
        assertFalse(cfg(a).getBoolean("full", true))
    }

    @Test fun aPickedImageReachesThePageAndBecomesTheCover() {
        launch()
        var picked: Array<Uri>? = null
        // The chooser's callback is captured so the test can check what the WebView receives.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, null)
        val req = shadowOf(a).nextStartedActivityForResult
        // The activity answers the page's chooser with a GET_CONTENT request for images under
        // request code 7.
        assertEquals(7, req.requestCode); assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action); assertEquals("image/*", req.intent.type)
        val uri = Uri.parse("content://media/external/images/1")
        // The picked uri reaches the page's callback as a one-element array.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked)
        // A 2400x1800 PNG is stored as filesDir/cover.jpg at 1200x900: both sides are halved, so
        // the 4:3 ratio holds.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        bridge.setPhoto("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
        val cover = BitmapFactory.decodeFile(File(a.filesDir, "cover.jpg").path)
        assertEquals(1200, cover.width); assertEquals(900, cover.height)
        // "photo" is set and "rev" gets a positive value, so the stored preference changes
        // whenever a new cover is saved.
        assertTrue(cfg(a).getBoolean("photo", false)); assertTrue(cfg(a).getLong("rev", 0) > 0)
        // An empty string clears the photo flag.
        bridge.setPhoto("")
        assertFalse(cfg(a).getBoolean("photo", true))
    }

    @Test fun anUnreadableImageIsToldAndLeavesThePhotoAlone() {
        launch()
        cfg(a).edit().putBoolean("photo", true).commit()
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        bridge.setPhoto("data:image/png;base64," + Base64.encodeToString("bukan gambar".toByteArray(), Base64.NO_WRAP))
        // A failed decode is reported in a toast and returns before any preference is written, so
        // "photo" keeps its earlier value.
        assertEquals("Foto gagal dibaca", ShadowToast.getTextOfLatestToast())
        assertTrue(cfg(a).getBoolean("photo", false))
    }

    @Test fun hapticVibratesAWaveformOrAPulse() {
        launch()
        val v = shadowOf(a.getSystemService(Vibrator::class.java))
        // true plays a waveform: wait 0, buzz 25 ms, pause 40 ms, buzz 15 ms. false plays a single
        // 20 ms pulse.
        bridge.haptic(true)
        assertArrayEquals(longArrayOf(0, 25, 40, 15), v.pattern)
        bridge.haptic(false)
        assertEquals(20L, v.milliseconds)
    }

    @Test fun immersiveHidesTheSystemBarsAndShowsThemAgain() {
        launch()
        bridge.immersive()
        // The bars hide with swipe-to-show-transient behaviour. Each call flips the activity's
        // "immersive" field, so a second call shows the bars again.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a.window.insetsController!!.systemBarsBehavior)
        assertTrue(ReflectionHelpers.getField<Boolean>(a, "immersive"))
        bridge.immersive()
        assertFalse(ReflectionHelpers.getField<Boolean>(a, "immersive"))
    }

    @Test fun backIsThePagesFirstThenTheTaskGoesBack() {
        launch()
        // Back is offered to the page first. Its script returns true only when window.ideablurBack
        // exists and reports that it handled the step.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals("(window.ideablurBack&&window.ideablurBack())===true", scripts.last())
        // "true" means the page handled back, so the task stays.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        @Suppress("DEPRECATION") a.onBackPressed()
        // "false" means the page had nothing to go back to, so the whole task moves to the back
        // instead of the activity finishing.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun outsideLinksOpenInAnotherAppAndPageFilesStay() {
        launch()
        val client = shadowOf(web).webViewClient
        // http(s), mailto and tel links are refused inside the WebView and handed to another app
        // as ACTION_VIEW with the same data.
        for (url in listOf("https://example.com/a", "mailto:?subject=x", "tel:123")) {
            @Suppress("DEPRECATION") assertTrue(client.shouldOverrideUrlLoading(web, url))
            val i = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(url, i.dataString)
        }
        // The page's own asset URL returns false, so the WebView loads it and no activity is
        // started.
        @Suppress("DEPRECATION") assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html"))
        assertNull(app.nextStartedActivity)
    }
}
