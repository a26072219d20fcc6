/*
 * Hosts a full-screen WebView that loads a bundled HTML page as the app's interface, and connects
 * that page to OverlayService through a JavaScript bridge. Native state reaches the page through
 * pushState and pushGeom, which call optional window functions only after onPageFinished has set
 * pageReady. The page calls back through Bridge methods, and update writes only changed settings
 * to the "cfg" preferences. Geometry is stored in physical screen pixels but exchanged with the
 * page in CSS pixels measured from the WebView's top, so both directions depend on density and
 * cachedTop. Service listeners are attached in onResume and detached in onPause, and access is
 * checked again on every resume.
 */
package com.lanlera.blur

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject
import java.io.File

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the WebView's pending file-chooser callback until onActivityResult answers it with the
     * picked image or with null.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private var immersive = false
    /**
     * Set only when the page finishes loading; evaluateJs drops every script before then, so early
     * pushes are lost rather than queued, and onPageFinished pushes state and geometry again.
     */
    private var pageReady = false
    /**
     * Set when enabling was blocked by the missing overlay permission, so the next onResume
     * retries startOverlay or shows a toast.
     */
    private var pendingOn = false
    /**
     * Screen Y of the WebView's top in pixels. It is volatile because update reads it on the
     * bridge thread, while layout changes and pushGeom write it on the UI thread.
     */
    @Volatile private var cachedTop = 0

    private val ink = Color.parseColor("#050A1C")
    /**
     * A getter, so density is read again on every access instead of being captured once.
     */
    private val density get() = resources.displayMetrics.density

    // Echo-suppress: last value seen in each direction → only real deltas pass through. Locked on
    // itself, as pushGeom writes it on the UI thread and update on the bridge thread.
    private val lastSent = HashMap<String, Any?>()
    private var firstUpdate = true

    /**
     * Both listeners hop to the UI thread so the WebView is only touched there, whichever thread
     * OverlayService calls them from; they are kept as fields so onPause can compare them by
     * identity.
     */
    private val stateListener: (Boolean) -> Unit = { _ -> runOnUiThread { pushState() } }
    private val geomListener: () -> Unit = { runOnUiThread { pushGeom() } }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The overlay settings x, y, w, h, full, shape, blur, edge, enabled, photo and rev all
        // live in this preferences file.
        prefs = getSharedPreferences("cfg", MODE_PRIVATE)

        window.statusBarColor = ink
        window.navigationBarColor = ink

        val root = FrameLayout(this).apply { setBackgroundColor(ink) }
        web = WebView(this).apply { setBackgroundColor(ink) }
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Real screen-Y of the web layer's top (= menu DOM y=0) for coordinate mapping.
        web.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> cachedTop = webTop() }

        // Edge-to-edge: the WebView fills the display; system-bar space is reserved via padding
        // (only the display cutout while immersive).
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 on, immersive mode pads only for the cutout so the page extends
                // under the hidden bars; otherwise both the bars and the cutout are padded.
                val i = if (immersive) ins.getInsets(WindowInsets.Type.displayCutout())
                        else ins.getInsets(
                            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                v.setPadding(i.left, i.top, i.right, i.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom)
            }
            ins
        }
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            setTextZoom(100)   // never let system font-scale re-flow the UI
        }
        // The page reaches this object as window.IdeaBlurNative. Its annotated methods run on a
        // WebView background thread, which is why Bridge wraps its UI work in runOnUiThread.
        web.addJavascriptInterface(Bridge(), "IdeaBlurNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView?, url: String?) {
                pageReady = true
                pushState(); pushGeom()
            }
            override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean {
                // The "http" prefix also matches https. These links are handed to an external app
                // and never loaded in the WebView, and a missing handler is silently ignored.
                if (url?.startsWith("http") == true || url?.startsWith("mailto") == true
                    || url?.startsWith("tel") == true) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                    return true
                }
                return false
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(v: WebView?, cb: ValueCallback<Array<Uri>>?,
                                           p: FileChooserParams?): Boolean {
                // Any earlier unanswered callback is resolved with null before the new one is
                // stored, so every chooser callback gets answered.
                fileCb?.onReceiveValue(null); fileCb = cb
                return try {
                    // Request code 7 must match the check in onActivityResult.
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 7)
                    true
                } catch (e: Exception) { fileCb = null; false }
            }
        }
        web.loadUrl("file:///android_asset/index.html")
    }

    override fun onResume() {
        super.onResume()
        // Registered here and cleared in onPause, so the service only reaches a visible activity.
        OverlayService.stateListener = stateListener
        OverlayService.geomListener = geomListener
        if (pendingOn) {
            pendingOn = false
            if (Settings.canDrawOverlays(this)) startOverlay()
            else Toast.makeText(this, "Izin \"Tampil di atas aplikasi lain\" belum diaktifkan",
                Toast.LENGTH_LONG).show()
        }
        // Resynced on every resume because no listener was attached while the activity was paused.
        pushState(); pushGeom()
        // Re-verify access on every resume: a refusal brings the gate page back.
        Access.check(this) { msg -> runOnUiThread { revokedToPage(msg) } }
    }

    // Access refused → back to the gate page.
    private fun revokedToPage(msg: String) {
        // Both the message and the access code go through JSONObject.quote, so they become valid
        // JavaScript string literals.
        evaluateJs("window.ideablurRevoked&&window.ideablurRevoked(${JSONObject.quote(msg)},${JSONObject.quote(Access.code(this))})")
        pushState()
    }

    override fun onPause() {
        // The identity check keeps onPause from clearing a listener that another instance
        // registered in the meantime.
        if (OverlayService.stateListener === stateListener) OverlayService.stateListener = null
        if (OverlayService.geomListener === geomListener) OverlayService.geomListener = null
        super.onPause()
    }

    // Back navigates the page first, otherwise moves the task to the back.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // evaluateJavascript returns the JSON form of the result, so only the string "true" means
        // the page handled Back. A missing function or any other result sends the task to the back
        // instead of finishing the activity.
        web.evaluateJavascript("(window.ideablurBack&&window.ideablurBack())===true") { r ->
            if (r != "true") moveTaskToBack(true)
        }
    }

    private fun evaluateJs(code: String) {
        if (pageReady) web.evaluateJavascript(code, null)
    }

    // ---- Native → Web -------------------------------------------------------

    private fun pushState() {
        // OverlayService.running is interpolated as the literal true or false.
        evaluateJs("window.ideablurSetOn&&window.ideablurSetOn(${OverlayService.running})")
    }

    private fun pushGeom() {
        if (!pageReady) return
        val d = density; val top = webTop(); cachedTop = top
        val o = JSONObject()
        // Worked example at density 2.75 with top 66 and stored x=80, y=300: the page gets
        // x=round(80/2.75)=29 and y=round(234/2.75)=85. The default w of 220*d pixels comes back
        // as 220.
        val sx = prefs.getInt("x", 80); val sy = prefs.getInt("y", 300)
        val sw = prefs.getInt("w", (220 * d).toInt()); val sh = prefs.getInt("h", (150 * d).toInt())
        val full = prefs.getBoolean("full", false)
        // In full-screen mode no frame coordinates are sent, so the page keeps its own values.
        if (!full) {
            o.put("x", Math.round(sx / d)); o.put("y", Math.round((sy - top) / d))
            o.put("w", Math.round(sw / d)); o.put("h", Math.round(sh / d))
        }
        o.put("shape", prefs.getString("shape", "rect"))
        o.put("blur", prefs.getInt("blur", 30))
        o.put("edge", prefs.getBoolean("edge", true))
        // Records what was sent, so an echo of these same values from the page counts as unchanged
        // in update.
        synchronized(lastSent) { for (k in o.keys()) lastSent[k] = o.get(k) }
        evaluateJs("window.ideablurGeom&&window.ideablurGeom($o)")
    }

    /**
     * The Y includes the root's inset padding, because the WebView sits inside that padded root.
     */
    private fun webTop(): Int { val a = IntArray(2); web.getLocationOnScreen(a); return a[1] }

    // ---- Web → Native (delta re-sync) ---------------------------------------

    inner class Bridge {

        @JavascriptInterface
        fun accessState(): String = Access.stateJson(this@MainActivity)

        @JavascriptInterface
        fun activate(code: String) {
            // res is spliced into the script unquoted, unlike the arguments in revokedToPage.
            Access.activate(this@MainActivity, code) { res ->
                runOnUiThread {
                    evaluateJs("window.ideablurActivateResult&&window.ideablurActivateResult($res)")
                }
            }
        }

        @JavascriptInterface
        fun setEnabled(on: Boolean): Boolean {
            // Returning false tells the page that enabling did not happen.
            if (on && !Access.isActivated(this@MainActivity)) {            // gate enforced natively
                runOnUiThread { revokedToPage(Access.message(this@MainActivity)) }
                return false
            }
            if (!on) {
                prefs.edit().putBoolean("enabled", false).apply()
                runOnUiThread { stopService(Intent(this@MainActivity, OverlayService::class.java)) }
                return true
            }
            // Without the overlay permission the page gets false, and pendingOn lets onResume
            // finish enabling once the user returns from settings.
            if (!Settings.canDrawOverlays(this@MainActivity)) {
                runOnUiThread {
                    pendingOn = true
                    Toast.makeText(this@MainActivity,
                        "Aktifkan \"Tampil di atas aplikasi lain\" untuk IDEA Blur, lalu tekan Kembali",
                        Toast.LENGTH_LONG).show()
                    openOverlaySettings()
                }
                return false
            }
            // Returns true before the service has actually started; a later pushState corrects the
            // page if the start fails.
            runOnUiThread { startOverlay() }
            return true
        }

        // DELTA-ONLY apply: only fields whose value actually changed flow back to disk;
        // untouched fields are never written.
        @JavascriptInterface
        fun update(json: String) {
            // Malformed JSON is ignored without any effect.
            val o = try { JSONObject(json) } catch (_: Exception) { return }
            if (firstUpdate) {                       // page's initial full-state → just record
                firstUpdate = false
                synchronized(lastSent) { for (k in o.keys()) lastSent[k] = o.get(k) }
                runOnUiThread { pushGeom() }
                return
            }
            // Values are compared by their string form, so a key never seen before counts as
            // changed, and 29.0 arriving after 29 was sent counts as changed too.
            val changed = synchronized(lastSent) {
                o.keys().asSequence().filter { k -> lastSent[k]?.toString() != o.get(k).toString() }.toSet()
                    // Every received key is recorded, including keys that are never persisted.
                    .also { for (k in o.keys()) lastSent[k] = o.get(k) }
            }
            if (changed.isEmpty()) return
            // cachedTop is used instead of webTop() because this method runs on the bridge thread,
            // not the UI thread.
            val d = density; val top = cachedTop
            val e = prefs.edit()
            // Writing any numeric geometry means the frame got touched → drop full-screen.
            if (changed.any { it in setOf("x", "y", "w", "h") }) {
                e.putBoolean("full", false)   // move/resize exits full-screen mode
                // Conversion truncates: w=220 at density 2.75 becomes 605 px, and y=85 with top 66
                // becomes 66+233=299. A full round trip can therefore shift a value by one pixel.
                if ("w" in changed) o.num("w")?.let { e.putInt("w", (it * d).toInt()) }
                if ("h" in changed) o.num("h")?.let { e.putInt("h", (it * d).toInt()) }
                if ("x" in changed) o.num("x")?.let { e.putInt("x", (it * d).toInt()) }
                if ("y" in changed) o.num("y")?.let { e.putInt("y", top + (it * d).toInt()) }
            }
            if ("shape" in changed) e.putString("shape", o.optString("shape", "rect"))
            // Blur is clamped to the range 1–50, and a non-numeric value falls back to 30.
            if ("blur" in changed) e.putInt("blur", o.optInt("blur", 30).coerceIn(1, 50))
            if ("edge" in changed) e.putBoolean("edge", o.optBoolean("edge", true))
            e.apply()   // async; geometry is NOT echoed back
        }

        // Android 12+ haptics via the modern VibratorManager API
        @JavascriptInterface
        fun haptic(on: Boolean) {
            // Takes the waveform pattern when on is true and the single short pulse otherwise.
            runOnUiThread { vibrate(on) }
        }

        @JavascriptInterface
        fun setFull(on: Boolean) {
            // Full-screen state is changed through OverlayService rather than written here.
            runOnUiThread { OverlayService.setFull(this@MainActivity, on) }
        }

        // Save / clear the device photo → cover.jpg
        @JavascriptInterface
        fun setPhoto(dataUrl: String) { savePhoto(dataUrl) }

        @JavascriptInterface
        fun immersive() { runOnUiThread { toggleImmersive() } }
    }

    // ---- Helpers -------------------------------------------------------------

    private fun startOverlay() {
        // Notification permission is requested on API 33 and up, but the service start below goes
        // ahead without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        // "enabled" is written before the start, so the catch block can roll it back.
        prefs.edit().putBoolean("enabled", true).apply()
        try {
            startForegroundService(Intent(this, OverlayService::class.java))
        } catch (e: Exception) {
            // Start failed: don't keep a "ghost" ON.
            prefs.edit().putBoolean("enabled", false).apply()
            Toast.makeText(this, "Gagal menyalakan blur: ${e.message}", Toast.LENGTH_LONG).show()
            pushState(); return
        }
        askBatteryOnce()
        // startForegroundService returns before the service runs, so a second pushState 300 ms
        // later picks up the updated running flag.
        web.postDelayed({ pushState() }, 300)
    }

    // One-time, non-repeating request to exempt the app from battery optimization.
    @SuppressLint("BatteryLife")
    private fun askBatteryOnce() {
        // The flag is stored before the request is launched, so a refusal never triggers another
        // prompt.
        if (prefs.getBoolean("askedBattery", false)) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        prefs.edit().putBoolean("askedBattery", true).apply()
        web.postDelayed({
            try {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            } catch (_: Exception) {}
        }, 900)
    }

    private fun openOverlaySettings() {
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            // Falls back to the app's details screen; this second start is not wrapped in a try.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        }
    }

    private fun vibrate(on: Boolean) {
        try {
            val vb: Vibrator = if (Build.VERSION.SDK_INT >= 31) {
                val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // The waveform alternates off and on starting at 0 ms: 25 ms on, 40 off, then 15 on,
            // with no repeat. The one-shot is 20 ms at the default amplitude.
            vb.vibrate(
                if (on) VibrationEffect.createWaveform(longArrayOf(0, 25, 40, 15), -1)
                else VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {
            // Used when no vibrator service or effect is available on the device.
            web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    /**
     * Runs on the bridge thread, so decoding stays off the UI thread; only the failure toast hops
     * over to the UI thread. An empty string clears the photo flag but leaves cover.jpg in place.
     */
    private fun savePhoto(dataUrl: String) {
        if (dataUrl.isEmpty()) { prefs.edit().putBoolean("photo", false).apply(); return }
        try {
            // Drops the data URL header by taking everything after the first comma.
            val b64 = dataUrl.substringAfter(",")
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            val maxDim = 1200
            // inSampleSize doubles until both sides fit in 1200. For a 4000x3000 image: 1 gives
            // 4000, 2 gives 2000, 4 gives 1000x750, which fits, so the image decodes at a quarter
            // of its size.
            while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) sample *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            // An image that can't be decoded is told like a broken data URL; the previous file and
            // the photo flag stay as they were.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2) ?: error("undecodable")
            File(filesDir, "cover.jpg").outputStream().use {
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, it)
            }
            // rev gets a new timestamp on every successful save, so readers can tell that the file
            // has changed.
            prefs.edit().putBoolean("photo", true).putLong("rev", System.currentTimeMillis()).apply()
        } catch (e: Exception) { runOnUiThread { Toast.makeText(this, "Foto gagal dibaca", Toast.LENGTH_SHORT).show() } }
    }

    private fun toggleImmersive() {
        // The insets listener reads this flag, and requestApplyInsets at the end makes it
        // recompute the padding.
        immersive = !immersive
        if (Build.VERSION.SDK_INT >= 30) {
            val c = window.insetsController ?: return
            if (immersive) {
                c.hide(WindowInsets.Type.systemBars())
                c.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else c.show(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (immersive)
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN else View.SYSTEM_UI_FLAG_VISIBLE
        }
        window.decorView.requestApplyInsets()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(rc: Int, res: Int, d: Intent?) {
        super.onActivityResult(rc, res, d)
        if (rc == 7) {
            // A cancelled or empty pick answers the page with null.
            val uri = if (res == RESULT_OK && d != null) d.data else null
            fileCb?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            fileCb = null
        }
    }
}

// Read a number even when JSONObject stored it as Double/Long/String.
private fun JSONObject.num(k: String): Double? =
    optDouble(k, Double.NaN).takeUnless { it.isNaN() }
