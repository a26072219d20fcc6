/*
 * Shows a movable, resizable frosted panel over all other apps from a foreground service, with its
 * size, position, shape, blur strength and photo read from the "cfg" SharedPreferences. onCreate
 * starts the foreground notification, checks the overlay permission and activation, builds the
 * view tree once and then calls layout, which places and adds the window. After that, any
 * preference change except "enabled" runs layout again with a reload, unless a drag or slider
 * touch has set busy. The drag and resize handlers change the x, y, width and height fields
 * directly and then save() writes them back. The companion's setFull, geomListener, stateListener
 * and running let other code switch full screen and follow geometry and lifecycle.
 */
package com.lanlera.blur

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.service.quicksettings.TileService
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.math.abs
import kotlin.math.max

class OverlayService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var prefs: SharedPreferences
    /**
     * outer is the window root. inner sits under bar, grip and topBtn because it is added first,
     * and it holds the frost background and the photo.
     */
    private lateinit var outer: FrameLayout
    private lateinit var inner: FrameLayout
    /**
     * The same instance is used for the first addView and for every later updateViewLayout, so its
     * x, y, width and height always hold the last values applied.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams
    private lateinit var grip: TextView
    private lateinit var fullBtn: FullIcon
    private lateinit var slider: GoldSlider
    private lateinit var fullLbl: TextView
    private lateinit var bar: LinearLayout
    private lateinit var photoView: ImageView
    private lateinit var topBtn: LinearLayout

    /**
     * The starting position in pixels. layout(true) reads "x" and "y" with these fields as
     * fallbacks, so they apply until values are stored.
     */
    private var x = 80
    private var y = 300
    /**
     * Zero until the first layout(true) loads "w" and "h" from preferences (default 220x150 dp).
     */
    private var width = 0
    private var height = 0
    /**
     * Raw screen coordinates and geometry captured on ACTION_DOWN. Moves are computed as deltas
     * from these, not from the previous event.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var originalX = 0
    private var originalY = 0
    private var originalWidth = 0
    private var originalHeight = 0
    /**
     * Becomes true once the finger passes the touch slop and stays true until the next
     * ACTION_DOWN. On release it separates a drag from a tap.
     */
    private var moved = false
    /**
     * Chooses addView or updateViewLayout in layout and guards removeView in onDestroy.
     */
    private var added = false
    private var busy = false   // jangan rebuild saat drag/slider sedang disentuh
    private val gold = Color.parseColor("#F5C542")
    private var barVisible = true   // panel blur: tampil atau disembunyikan (ketuk area blur)
    private val frost: FrostDrawable by lazy { FrostDrawable(resources.displayMetrics.density) }
    /**
     * Starts at -1 while "rev" defaults to 0, so the first photo display always decodes the file.
     */
    private var shownRev = -1L   // rev foto yang sedang tampil

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        prefs = getSharedPreferences("cfg", MODE_PRIVATE)
        // Runs before the permission and activation checks, so the notification is posted even
        // when the service stops right after.
        startFg()
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return }
        // Tanpa aktivasi layanan overlay tidak boleh berjalan.
        if (!Access.isActivated(this)) { stopSelf(); return }
        // Set only after both checks pass. onDestroy uses this to skip the off notification for a
        // service that never really started.
        running = true
        Access.check(this)
        // build must come first because layout reads the lateinit views. safeLayout(true) then
        // loads geometry from preferences and adds the window.
        build()
        safeLayout(true)
        // Registered only on the successful path. onDestroy wraps the unregister in try because an
        // early stop never registers it.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        notifyState(this, true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        when (intent?.action) {
            // Stores enabled=false, so MainActivity-side readers and the listener see the blur as
            // off, then stops with START_NOT_STICKY so the system does not restart it.
            ACTION_STOP -> { prefs.edit().putBoolean("enabled", false).apply(); stopSelf(); return START_NOT_STICKY }
            // After toggling it falls through to the checks below, so a full-screen request while
            // the blur is disabled still stops the service.
            ACTION_FULL -> toggleFull()
        }
        // Berhenti bila blur dimatikan, izin overlay hilang, atau aktivasi tidak berlaku.
        if (!prefs.getBoolean("enabled", false) || !Settings.canDrawOverlays(this) || !Access.isActivated(this)) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    /**
     * Any key other than "enabled" triggers a full reload, including the writes from save(),
     * shrink and setFull. That is how stored geometry turns into window geometry.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "enabled" -> if (!prefs.getBoolean("enabled", false)) stopSelf()
            else -> if (!busy) safeLayout(true)   // jangan ganggu saat slider/drag dipakai
        }
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        // Nothing to resize before the window exists.
        if (!added) return
        // Layar penuh mengikuti ukuran layar setelah rotasi.
        if (prefs.getBoolean("full", false)) {
            // Writing the new size fires the listener as well. The explicit safeLayout below also
            // covers the non-full case, where stored geometry is only clamped to the new screen.
            val sz = screen(); prefs.edit().putInt("w", sz.x).putInt("h", sz.y).apply()
        }
        safeLayout(true)
    }

    /**
     * Full display size in pixels including system bars. The same logic is repeated in setFull,
     * which has no service instance.
     */
    private fun screen(): Point {
        val p = Point()
        if (Build.VERSION.SDK_INT >= 30) { val b = windowManager.maximumWindowMetrics.bounds; p.set(b.width(), b.height()) } else windowManager.defaultDisplay.getRealSize(p)
        return p
    }
    private fun startFg() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("blur", "IDEA Blur", NotificationManager.IMPORTANCE_LOW))
        // Each PendingIntent has its own request code (0 stop, 2 full, 1 activity).
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val off = PendingIntent.getService(this, 0, Intent(this, OverlayService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val full = PendingIntent.getService(this, 2, Intent(this, OverlayService::class.java).setAction(ACTION_FULL), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(this, "blur")
            .setContentTitle("IDEA Blur menyala").setContentText("Blur tampil di atas semua aplikasi · ketuk untuk pengaturan")
            .setSmallIcon(R.drawable.ic_stat_blur).setColor(gold).setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Layar penuh", full).build())
            .addAction(Notification.Action.Builder(null, "Matikan", off).build())
            .build()
        // From API 34 the foreground type must be passed explicitly. Notification id 1 stays the
        // same for the whole service lifetime.
        if (Build.VERSION.SDK_INT >= 34) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification)
    }

    /**
     * Truncates toward zero. For example, at density 2.75 dp(60) is 165 and dp(34) is 93.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun build() {
        inner = FrameLayout(this)
        // Children are clipped to the background outline. layout calls invalidateOutline after the
        // shape may have changed, so the photo follows the frost shape.
        inner.background = frost; inner.clipToOutline = true
        photoView = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
        inner.addView(photoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        grip = TextView(this).apply {
            text = "⤡"; gravity = Gravity.CENTER; textSize = 15f; setTextColor(Color.parseColor("#050A1C"))
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(gold); setStroke(dp(2), Color.parseColor("#050A1C")) }
        }

        // tombol layar penuh
        fullBtn = FullIcon(this).apply {
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                toggleFull()
            }
        }
        slider = GoldSlider(this).apply {
            // Live preview only: it changes thickness and redraws without touching preferences.
            // busy keeps the listener and layout from resetting the slider mid-drag.
            onChange = { v -> busy = true; frost.setThickness(v); frost.invalidateSelf(); inner.invalidate() }
            // busy is cleared before "blur" is persisted, so the listener's reload applies the stored
            // value (or photo mode's forced thickness), and geomListener lets outside UI refresh.
            onRelease = { v -> busy = false; prefs.edit().putInt("blur", v).apply(); geomListener?.invoke() }
        }
        fullLbl = TextView(this).apply {
            text = "Layar tertutup penuh"; setTextColor(gold); textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; setPadding(dp(10), 0, dp(6), 0)
        }
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(3), dp(4), dp(3))
            background = GradientDrawable().apply { cornerRadius = dp(22).toFloat(); setColor(Color.parseColor("#E6050A1C")); setStroke(dp(1), Color.parseColor("#AAF5C542")) }
            addView(fullBtn, LinearLayout.LayoutParams(dp(34), dp(34)))
            addView(slider, LinearLayout.LayoutParams(0, dp(34), 1f))
            addView(fullLbl, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Tombol perkecil terpisah di kiri atas, tampil saat area blur (hampir) menutup layar.
        topBtn = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(3), dp(14), dp(3))
            isClickable = true
            contentDescription = "Perkecil blur"
            background = GradientDrawable().apply { cornerRadius = dp(22).toFloat(); setColor(Color.parseColor("#F0050A1C")); setStroke(dp(1), Color.parseColor("#CCF5C542")) }
            addView(FullIcon(context).apply {
                setCollapse(true)
                isClickable = false
            }, LinearLayout.LayoutParams(dp(34), dp(34)))
            addView(TextView(context).apply {
                text = "Perkecil"; setTextColor(gold); textSize = 13f
                typeface = Typeface.DEFAULT_BOLD; setPadding(dp(8), 0, 0, 0)
            })
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                shrink()
            }
        }

        outer = FrameLayout(this)
        outer.addView(inner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        outer.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)))
        outer.addView(grip, FrameLayout.LayoutParams(dp(36), dp(36)))
        outer.addView(topBtn, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)))
        // The initial 200x140 dp size is replaced by layout before addView. NOT_FOCUSABLE with
        // NOT_TOUCH_MODAL passes touches outside the window to the apps below, and
        // LAYOUT_NO_LIMITS lets it reach the screen edges.
        layoutParams = WindowManager.LayoutParams(dp(200), dp(140), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            // Boleh menempati area cutout layar.
            if (Build.VERSION.SDK_INT >= 28) layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            title = "IDEA Blur"
        }
        val ts = ViewConfiguration.get(this).scaledTouchSlop   // ambang scaled (bukan konstanta)
        // Consumes every event. Touches on grip and topBtn are handled by those views, and the
        // rest of the window is drag or tap.
        outer.setOnTouchListener { _, evt ->
            when (evt.action) {
                MotionEvent.ACTION_DOWN -> { busy = true; moved = false; touchX = evt.rawX; touchY = evt.rawY; originalX = x; originalY = y }
                MotionEvent.ACTION_MOVE -> {
                    // Example: with a slop of 24 px, a 10 px wobble is still a tap, and a 30 px
                    // move starts dragging.
                    if (abs(evt.rawX - touchX) > ts || abs(evt.rawY - touchY) > ts) moved = true
                    if (moved && !prefs.getBoolean("full", false)) {   // layar penuh tidak bisa digeser
                        val sz = screen()
                        // Kept inside the screen. For example, screen width 1080 and width 400
                        // clamp x to 0..680, and max(0, …) stops the range from inverting when the
                        // window is wider than the screen.
                        x = (originalX + (evt.rawX - touchX)).toInt().coerceIn(0, max(0, sz.x - width))
                        y = (originalY + (evt.rawY - touchY)).toInt().coerceIn(0, max(0, sz.y - height))
                        layoutParams.x = x; layoutParams.y = y
                        try { windowManager.updateViewLayout(outer, layoutParams) } catch (_: Exception) {}
                    }
                }
                // A tap toggles the bar and calls layout(false), which keeps the in-memory
                // geometry instead of reloading it. A drag persists the position through save().
                MotionEvent.ACTION_UP -> { busy = false; if (moved) save() else { barVisible = !barVisible; safeLayout(false) } }   // tap = tampil/sembunyi panel
                MotionEvent.ACTION_CANCEL -> { if (moved) save(); busy = false }
            }
            true
        }
        grip.setOnTouchListener { _, evt ->
            when (evt.action) {
                // busy is set before the "full" write, so the listener skips its reload and
                // resizing continues from the current in-memory size.
                MotionEvent.ACTION_DOWN -> { busy = true; touchX = evt.rawX; touchY = evt.rawY; originalWidth = width; originalHeight = height
                    // Mulai ubah ukuran manual → keluar dari layar penuh, bentuk kembali kotak.
                    if (prefs.getBoolean("full", false)) prefs.edit().putBoolean("full", false).putString("shape", "rect").apply() }
                MotionEvent.ACTION_MOVE -> { val sz = screen(); val circle = prefs.getString("shape", "rect") == "circle"
                    val dx = evt.rawX - touchX; val dy = evt.rawY - touchY
                    // Lingkaran tetap bulat: ukuran mengikuti sumbu geser yang dominan.
                    val nw0 = if (circle) (originalWidth + (if (abs(dx) > abs(dy)) dx else dy)).toInt() else (originalWidth + dx).toInt()
                    val nh0 = if (circle) nw0 else (originalHeight + dy).toInt()
                    // Minimal 60dp, maksimal sampai tepi layar.
                    width = nw0.coerceIn(dp(60), max(dp(60), sz.x - x)); height = nh0.coerceIn(dp(60), max(dp(60), sz.y - y))
                    // Applied live without reload. Nothing is written until ACTION_UP or CANCEL
                    // calls save().
                    if (circle) { width = minOf(width, height); height = width }; safeLayout(false) }
                MotionEvent.ACTION_UP -> { save(); busy = false }
                MotionEvent.ACTION_CANCEL -> { save(); busy = false }
            }
            true
        }
    }

    /* === layar penuh (toggle) === */
    private fun toggleFull() {
        // Only writes preferences. The window redraws through the preference listener.
        setFull(this, !prefs.getBoolean("full", false))
    }

    /**
     * In full mode it restores the stored geometry. Otherwise it resets to 220x150 dp, centered
     * horizontally at one third of the height. Example: 1080x2400 at density 3 gives width 660, x
     * 210, y 800.
     */
    private fun shrink() {
        if (prefs.getBoolean("full", false)) {
            setFull(this, false)   // memulihkan ukuran & posisi sebelum layar penuh
            return
        }
        val sz = screen()
        width = dp(220); height = dp(150)
        x = (sz.x - width) / 2; y = sz.y / 3
        prefs.edit().putBoolean("full", false).putInt("w", width).putInt("h", height)
            .putInt("x", x).putInt("y", y).apply()
        geomListener?.invoke()
    }

    /** Zona status/navigasi/cutout atas-bawah, agar tombol melayang tidak bentrok dgn UI sistem. */
    private fun sysInsets(): IntArray {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                val ins = windowManager.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                return intArrayOf(ins.top, ins.bottom)
            } catch (_: Exception) {}
        }
        return intArrayOf(sysInsetsDim("status_bar_height"), sysInsetsDim("navigation_bar_height"))
    }
    private fun sysInsetsDim(n: String): Int { val id = resources.getIdentifier(n, "dimen", "android"); return if (id > 0) resources.getDimensionPixelSize(id) else 0 }

    /**
     * The writes fire the listener, which reloads this same geometry, so the window and
     * preferences stay in step.
     */
    private fun save() {
        prefs.edit().putInt("w", width).putInt("h", height).putInt("x", x).putInt("y", y).apply()
        geomListener?.invoke()
    }

    // Pelindung: bila overlay gagal dibuat/di-refresh, jangan crash —
    // matikan blur lalu berhenti bersih.
    private fun safeLayout(reload: Boolean) {
        try { layout(reload) } catch (_: Exception) {
            // enabled=false also reaches the listener, which calls stopSelf again. A second call
            // has no further effect.
            prefs.edit().putBoolean("enabled", false).apply(); stopSelf()
        }
    }

    private fun layout(reload: Boolean) {
        val sz = screen()
        // With reload, x and y fall back to the current fields and size falls back to 220x150 dp.
        // Without it, the fields set by the touch handlers are used as they are.
        if (reload) { width = prefs.getInt("w", dp(220)); height = prefs.getInt("h", dp(150)); x = prefs.getInt("x", x); y = prefs.getInt("y", y) }
        val full = prefs.getBoolean("full", false)
        val circle = prefs.getString("shape", "rect") == "circle" && !full
        val min = dp(60); val maxW = if (circle) minOf(sz.x, sz.y) else sz.x
        // Example: a circle on 1080x2400 caps width at 1080 and forces height equal to width. A
        // rect 2000 wide is cut to 1080, and 50 px is raised to dp(60).
        width = width.coerceIn(min, maxW); height = if (circle) width else height.coerceIn(min, sz.y)
        x = x.coerceIn(0, max(0, sz.x - width)); y = y.coerceIn(0, max(0, sz.y - height))
        val photoFile = File(filesDir, "cover.jpg")
        val usePhoto = prefs.getBoolean("photo", false) && photoFile.exists()
        val blur = prefs.getInt("blur", 30)
        val edge = prefs.getBoolean("edge", true)
        layoutParams.width = width; layoutParams.height = height; layoutParams.x = x; layoutParams.y = y
        // Photo or full mode always uses thickness 50. Only the plain frosted mode uses the stored
        // slider value (default 30).
        frost.setCircle(circle); frost.setSquare(full); frost.setThickness(if (!usePhoto && !full) blur else 50); frost.setEdge(edge)
        frost.invalidateSelf(); inner.invalidate(); inner.invalidateOutline()
        if (usePhoto) {
            // Decode foto hanya bila cover.jpg berganti (rev); resize cukup pakai bitmap yang sudah tampil.
            val rev = prefs.getLong("rev", 0L)
            // Decoding happens only when "rev" differs from the last shown value. Resizes reuse
            // the bitmap already set.
            if (rev != shownRev) { photoView.setImageBitmap(BitmapFactory.decodeFile(photoFile.path)); shownRev = rev }
            photoView.visibility = View.VISIBLE
        } else photoView.visibility = View.GONE
        // Zona aman: tombol di bawah tidak masuk zona navigasi/gestur, di atas tidak masuk
        // zona status bar + cutout.
        val insets = sysInsets()
        // safeTop is how far the top inset reaches into the window, for example inset 80 and y 30
        // give 50. safeBot is the window-local y where the bottom inset begins, capped at height:
        // screen 2400, inset 48, y 2000 and height 500 give 352.
        val safeTop = max(0, insets[0] - y)
        val safeBot = minOf(height, sz.y - insets[1] - y)
        // roomy means full mode, or at least 90% of the width and 80% of the height. It moves the
        // grip and bar inward and shows topBtn.
        val roomy = full || (width >= sz.x * 0.90f && height >= sz.y * 0.80f)
        val g = dp(36)
        val gripLp = grip.layoutParams as FrameLayout.LayoutParams
        if (circle) {
            val c = width / 2f
            // Example at density 1 with width 400: c=200 and pos = 200 + 178×0.7071 − 18 ≈ 307, so
            // the grip sits inside the circle toward the lower right.
            val pos = c + ((c - g / 2f - dp(4)) * 0.7071f) - g / 2f
            gripLp.leftMargin = pos.toInt()
            // Capped so the grip stays above the bottom inset even when the circle extends past
            // it.
            gripLp.topMargin = minOf(pos.toInt(), safeBot - g - dp(4))
        } else if (roomy) {
            gripLp.leftMargin = width - g - dp(14)
            gripLp.topMargin = safeBot - g - dp(14)
        } else {
            // kotak biasa: sudut kanan-bawah, tepat di atas zona navigasi
            gripLp.leftMargin = width - g - dp(4)
            // maxOf keeps the grip below the top inset when the window is so short that safeBot−g
            // would reach into it.
            gripLp.topMargin = maxOf(safeTop, safeBot - g - dp(4))
        }
        grip.layoutParams = gripLp; grip.visibility = View.VISIBLE
        // Ruang sempit: slider disembunyikan, hanya ikon utama yang tampil.
        val narrow = !full && (if (circle) width < dp(170) else (width < dp(150) || height < dp(96)))
        fullBtn.setCollapse(full)
        slider.visibility = if (full || narrow) View.GONE else View.VISIBLE
        fullLbl.visibility = if (full) View.VISIBLE else View.GONE
        // Skipped while busy so an in-progress slider drag is not reset to the stored value.
        if (!busy) slider.value = blur

        // panel blur (ikon + slider) bisa disembunyikan/ditampilkan dengan ketuk area blur
        bar.visibility = if (barVisible) View.VISIBLE else View.GONE
        val bl = bar.layoutParams as FrameLayout.LayoutParams
        bl.gravity = Gravity.TOP or Gravity.START
        val barH = dp(40)
        if (full) {
            // Centered horizontally, 14 dp above the bottom inset.
            bl.width = ViewGroup.LayoutParams.WRAP_CONTENT; bl.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; bl.leftMargin = 0; bl.topMargin = safeBot - barH - dp(14); bl.bottomMargin = 0
        } else if (narrow) {
            // ikon saja, ditempel di sudut kiri atas (di dalam lingkaran bila bulat)
            bl.width = ViewGroup.LayoutParams.WRAP_CONTENT
            // Example: a circle 400 px wide gives 200×(1 − 0.7071) ≈ 58 px from the top and left.
            val corner = if (circle) (width / 2f * (1 - 0.7071f)).toInt() else dp(6)
            bl.leftMargin = corner; bl.topMargin = corner; bl.bottomMargin = 0
        } else if (!circle) {
            // kotak biasa: panel selebar kotak (tanpa grip), di tepi bawah ruang aman
            bl.width = minOf(width - g - dp(18), dp(280)); bl.leftMargin = dp(8)
            val minTop = dp(4) + safeTop      // jaga 4dp + zona status bar
            val normalTop = maxOf(minTop, safeBot - barH - dp(8))
            bl.topMargin = if (roomy) safeBot - barH - dp(14) else normalTop
            bl.bottomMargin = 0
        } else {
            // The bar is 68% of the diameter (at most 260 dp), centered, with its top at 40% of
            // the height.
            val cw = minOf((width * 0.68f).toInt(), dp(260))
            bl.width = cw; bl.leftMargin = (width - cw) / 2; bl.topMargin = (height * 0.40f).toInt(); bl.bottomMargin = 0
        }
        bar.layoutParams = bl
        // Saat area blur (hampir) menutup layar, tampilkan tombol perkecil di kiri atas.
        topBtn.visibility = if (roomy) View.VISIBLE else View.GONE
        val tl = topBtn.layoutParams as FrameLayout.LayoutParams
        tl.gravity = Gravity.TOP or Gravity.START
        tl.leftMargin = dp(14)
        // Placed 10 dp below the top inset so it stays out of the status bar and cutout area.
        tl.topMargin = safeTop + dp(10)
        topBtn.layoutParams = tl
        // addView runs once. Every later layout only updates, so the window keeps its identity.
        if (added) windowManager.updateViewLayout(outer, layoutParams)
        else { windowManager.addView(outer, layoutParams); added = true }
    }

    override fun onDestroy() {
        // Cleared first so readers stop seeing the service as running while teardown proceeds.
        val wasRunning = running
        running = false
        try { prefs.unregisterOnSharedPreferenceChangeListener(listener) } catch (_: Exception) {}
        // added guards against removing a window that was never attached. The try covers a removal
        // that fails anyway.
        try { if (added) windowManager.removeView(outer) } catch (_: Exception) {}
        added = false
        if (wasRunning) notifyState(this, false)
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Intent actions handled by onStartCommand. They are also used by the notification
         * buttons.
         */
        const val ACTION_STOP = "STOP"
        const val ACTION_FULL = "FULL"
        /**
         * Invoked after geometry or blur is written. It is volatile because it is set from outside
         * the service and read on the main thread here.
         */
        @Volatile var geomListener: (() -> Unit)? = null
        /**
         * Receives true from onCreate after a full start and false from onDestroy.
         */
        @Volatile var stateListener: ((Boolean) -> Unit)? = null
        // Diset di onCreate, dihapus di onDestroy.
        @Volatile var running = false
            private set

        // Toggle layar penuh terpusat: menyimpan lalu memulihkan ukuran & posisi sebelumnya.
        fun setFull(ctx: Context, on: Boolean) {
            val p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
            // Doing nothing when the state already matches keeps the saved pw/ph/px/py from being
            // overwritten with the full-screen size.
            if (p.getBoolean("full", false) == on) return
            val wmx = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val sz = Point()
            if (Build.VERSION.SDK_INT >= 30) { val b = wmx.maximumWindowMetrics.bounds; sz.set(b.width(), b.height()) } else wmx.defaultDisplay.getRealSize(sz)
            val d = ctx.resources.displayMetrics.density
            val e = p.edit()
            if (on) {
                // Turning on stores the current geometry under pw/ph/px/py and sets the window to
                // 0,0 at screen size. Turning off copies them back, using the same defaults as
                // layout.
                e.putInt("pw", p.getInt("w", (220 * d).toInt())).putInt("ph", p.getInt("h", (150 * d).toInt()))
                    .putInt("px", p.getInt("x", 80)).putInt("py", p.getInt("y", 300))
                    .putBoolean("full", true).putInt("w", sz.x).putInt("h", sz.y).putInt("x", 0).putInt("y", 0)
            } else {
                e.putBoolean("full", false).putInt("w", p.getInt("pw", (220 * d).toInt())).putInt("h", p.getInt("ph", (150 * d).toInt()))
                    .putInt("x", p.getInt("px", 80)).putInt("y", p.getInt("py", 300))
            }
            // One apply for all keys, so a listening service runs a single reload with consistent
            // values.
            e.apply()
            geomListener?.invoke()
        }

        // Beri tahu listener status dan tile Quick Settings bahwa layanan menyala/mati.
        private fun notifyState(ctx: Context, on: Boolean) {
            stateListener?.invoke(on)
            // Asks the system to bind the Quick Settings tile so it re-reads the state. Any
            // exception from the request is ignored.
            try { TileService.requestListeningState(ctx, ComponentName(ctx, BlurTileService::class.java)) } catch (_: Exception) {}
        }
    }
}
