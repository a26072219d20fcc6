/*
 * The overlay's jobs (12–19): OverlayService, its frost, grip, slider and buttons, and the Quick
 * Settings tile, run as Android runs them. Each test begins behind the gate: the test itself puts
 * Access in its activated state and grants the overlay permission.
 */
package com.lanlera.blur

import android.app.ActivityThread
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

/**
 * Runs at xhdpi, where density d is 2, so the dp sizes below double: the 60 dp minimum is 120 px
 * and the 220x150 dp default is 440x300 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class OverlayServiceTest {
    /**
     * The application context shares the "access" and "cfg" preferences with the service under
     * test.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Each service controller built here is kept so tearDown destroys it after the test.
     */
    private val ctls = mutableListOf<ServiceController<*>>()
    private var server: Process? = null
    private lateinit var s: OverlayService
    private val d = ctx.resources.displayMetrics.density
    /**
     * The same "cfg" preferences the service reads. Writing them while the service runs reaches it
     * through its change listener.
     */
    private val cfg = cfg(ctx)

    @Before fun behindTheGate() {
        // "enabled" must be true up front, because a start while it is false stops the service at
        // once.
        activated(ctx); ShadowSettings.setCanDrawOverlays(true); cfg.edit().putBoolean("enabled", true).commit()
        // A device's main-thread handler, which Robolectric leaves unset: preference changes made on
        // another thread reach their listeners through it.
        ReflectionHelpers.setStaticField(ActivityThread::class.java, "sMainThreadHandler", Handler(Looper.getMainLooper()))
    }
    /**
     * The server process is ended and waited for, then every service built in the test is
     * destroyed.
     */
    @After fun tearDown() { server?.apply { destroy(); waitFor() }; ctls.forEach { it.destroy() } }

    /**
     * Creates the service and sends one start command (flags 0, start id 1); the controller is
     * recorded for tearDown.
     */
    private fun start(): OverlayService { s = Robolectric.buildService(OverlayService::class.java).also { ctls += it }.create().startCommand(0, 1).get(); return s }
    /**
     * Reads the service's private fields by name, so a renamed field in OverlayService breaks
     * these tests.
     */
    private fun <T> v(name: String) = ReflectionHelpers.getField<T>(s, name)
    /**
     * The overlay window's layout params: x and y give its position and width and height its size,
     * all in pixels.
     */
    private val lp get() = v<WindowManager.LayoutParams>("layoutParams")
    /**
     * The views currently added to the window manager, which is empty once the overlay is gone.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * The full screen size from maximumWindowMetrics. It changes with the orientation qualifiers,
     * and clamping is checked against it.
     */
    private fun screen() = Point().also { val b = ctx.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds; it.set(b.width(), b.height()) }
    /**
     * Missing keys read as -1, so a value that was never saved shows up in the comparisons.
     */
    private fun stored(vararg k: String) = k.map { cfg.getInt(it, -1) }
    /**
     * All events share one downTime, so they form a single gesture. Coordinates are passed as
     * given and moves are measured from the DOWN point.
     */
    private fun touch(view: View, vararg steps: Pair<Int, Pair<Float, Float>>) {
        val t = SystemClock.uptimeMillis()
        for ((action, p) in steps) view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
    }
    /** What the frost draws over the panel's size: its shapes and their paints. */
    private fun frost(): ShadowLegacyCanvas {
        // The canvas matches the panel's pixel size, and the frost is laid out to it before
        // drawing. ShadowLegacyCanvas then records each shape and its paint.
        val c = Canvas(Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888))
        v<View>("inner").background.apply { setBounds(0, 0, lp.width, lp.height) }.draw(c)
        return Shadow.extract(c)
    }

    @Test fun overlayShowsItsNotificationAndTheFrostedPanelFromCfgAndReloadsOnChange() {
        // A 300x200 circle at 100,200 with thickness 10.
        cfg.edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 200).putString("shape", "circle").putInt("blur", 10).commit()
        start()
        // The foreground notification uses id 1 and offers two actions.
        assertEquals(1, shadowOf(s).lastForegroundNotificationId)
        val n = shadowOf(s).lastForegroundNotification
        assertEquals(listOf("Layar penuh", "Matikan"), n.actions.map { it.title.toString() })
        assertEquals(R.drawable.ic_stat_blur, n.smallIcon.resId)
        // Only the outer view is added as a window.
        assertEquals(listOf(v<View>("outer")), windows)
        // A circle keeps w = h.
        assertEquals(listOf(100, 200, 300, 300), listOf(lp.x, lp.y, lp.width, lp.height))
        var f = frost()
        // A circle, 10 thick, with its edge line.
        assertEquals(2, f.ovalPaintHistoryCount); assertEquals(99, Color.alpha(f.getDrawnOval(0).paint.color))
        // The photo view stays GONE while "photo" is false.
        assertEquals(View.GONE, v<ImageView>("photoView").visibility)
        // The cover file is written before "photo" is turned on, so the reload triggered by the
        // change finds it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, File(ctx.filesDir, "cover.jpg").outputStream())
        // No restart is needed: the running service reacts to this commit and redraws.
        cfg.edit().putString("shape", "rect").putBoolean("edge", false).putBoolean("photo", true).putLong("rev", 5).commit()
        // As a rect again, the panel gets back its stored height of 200.
        assertEquals(listOf(100, 200, 300, 200), listOf(lp.x, lp.y, lp.width, lp.height))
        // A rounded rect without edge, covering fully behind the photo.
        f = frost()
        assertEquals(0, f.ovalPaintHistoryCount); assertEquals(1, f.roundRectPaintHistoryCount)
        // Blur is still 10, which alone gives alpha 99. An alpha of 255 needs thickness 50 under
        // the formula, so the frost is drawn at full strength while the photo shows.
        assertEquals(255, Color.alpha(f.getDrawnRoundRect(0).paint.color))
        assertEquals(View.VISIBLE, v<ImageView>("photoView").visibility)
        assertNotNull(v<ImageView>("photoView").drawable)
        assertTrue(OverlayService.running)
    }

    @Test fun withoutPermissionOrActivationTheServiceStopsAtOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission the service stops itself during its first start.
        assertTrue(shadowOf(start()).isStoppedBySelf)
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted but the access state cleared, the service also stops itself.
        ctx.getSharedPreferences("access", Context.MODE_PRIVATE).edit().clear().commit()
        assertTrue(shadowOf(start()).isStoppedBySelf)
        // Neither start leaves a window, and running stays false.
        assertTrue(windows.isEmpty()); assertFalse(OverlayService.running)
    }

    @Test fun theServicesOwnRecheckTurnsTheBlurOffOnRefusal() {
        server = startAccessServer(ctx)
        // The server refuses the stored code. The service's own re-check writes "enabled"=false,
        // and the service stops itself in answer.
        start()
        waitFor("the refusal") { shadowOf(s).isStoppedBySelf }
        assertFalse(cfg.getBoolean("enabled", true)); assertFalse(Access.isActivated(ctx))
    }

    @Test fun dragMovesThePanelAndSavesAndATapTogglesTheBar() {
        cfg.edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 200).commit()
        start()
        val outer = v<View>("outer")
        touch(outer, MotionEvent.ACTION_DOWN to (150f to 60f), MotionEvent.ACTION_MOVE to (200f to 100f))
        // Worked example: the finger moves by (50, 40), so the panel moves from 100,200 to
        // 150,240.
        assertEquals(listOf(150, 240), listOf(lp.x, lp.y))
        // The position is saved only on UP, not on every move.
        touch(outer, MotionEvent.ACTION_UP to (200f to 100f))
        assertEquals(listOf(150, 240), stored("x", "y"))
        // Dragged far off the screen, it stays on it.
        touch(outer, MotionEvent.ACTION_DOWN to (150f to 60f), MotionEvent.ACTION_MOVE to (5000f to 5000f), MotionEvent.ACTION_UP to (5000f to 5000f))
        // Clamped to keep the whole panel on screen: x at most width − 300 and y at most height −
        // 200.
        assertEquals(listOf(screen().x - 300, screen().y - 200), stored("x", "y"))
        // A 1-pixel move still counts as a tap, and a tap toggles the bar.
        touch(outer, MotionEvent.ACTION_DOWN to (150f to 60f), MotionEvent.ACTION_UP to (151f to 60f))
        assertEquals(View.GONE, v<View>("bar").visibility)
        touch(outer, MotionEvent.ACTION_DOWN to (150f to 60f), MotionEvent.ACTION_UP to (150f to 60f))
        assertEquals(View.VISIBLE, v<View>("bar").visibility)
    }

    @Test fun theGripResizesARectAndSaves() {
        cfg.edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 200).commit()
        start()
        val grip = v<View>("grip")
        touch(grip, MotionEvent.ACTION_DOWN to (0f to 0f), MotionEvent.ACTION_MOVE to (40f to 30f))
        // The grip adds its movement to the size: 300 + 40 = 340 and 200 + 30 = 230.
        assertEquals(listOf(340, 230), listOf(lp.width, lp.height))
        touch(grip, MotionEvent.ACTION_MOVE to (-1000f to -1000f), MotionEvent.ACTION_UP to (-1000f to -1000f))
        // Shrinking far past zero stops at the 60 dp minimum (120 px here) and is saved on UP.
        assertEquals(listOf((60 * d).toInt(), (60 * d).toInt()), stored("w", "h"))
    }

    @Test fun theGripKeepsACircleRoundAndLeavesFullScreenForARect() {
        cfg.edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 300).putString("shape", "circle").commit()
        start()
        val grip = v<View>("grip")
        touch(grip, MotionEvent.ACTION_DOWN to (0f to 0f), MotionEvent.ACTION_MOVE to (10f to 50f), MotionEvent.ACTION_UP to (10f to 50f))
        // A circle keeps w = h. Here the larger move of (10, 50) wins: 300 + 50 = 350 on both
        // sides.
        assertEquals(listOf(350, 350), stored("w", "h"))
        OverlayService.setFull(ctx, true)
        // Resizing while full screen leaves full screen, turns the shape into a rect and starts
        // from the screen size: width − 100 and height − 200.
        touch(grip, MotionEvent.ACTION_DOWN to (0f to 0f), MotionEvent.ACTION_MOVE to (-100f to -200f), MotionEvent.ACTION_UP to (-100f to -200f))
        assertFalse(cfg.getBoolean("full", true)); assertEquals("rect", cfg.getString("shape", null))
        assertEquals(listOf(screen().x - 100, screen().y - 200), stored("w", "h"))
    }

    @Test fun theSliderPreviewsLiveAndSavesBlurOnRelease() {
        cfg.edit().putInt("w", 600).putInt("h", 300).putInt("blur", 10).commit()
        start()
        // Laid out 400 px wide by hand, since nothing lays out the overlay's views here.
        val slider = v<GoldSlider>("slider").apply { layout(0, 0, 400, 60) }
        val before = Color.alpha(frost().getDrawnRoundRect(0).paint.color)
        // A touch near the right end sets the maximum. The frost previews it at once (alpha 255),
        // while "blur" still holds 10.
        touch(slider, MotionEvent.ACTION_DOWN to (378f to 30f))
        assertEquals(255, Color.alpha(frost().getDrawnRoundRect(0).paint.color)); assertTrue(before < 255)
        assertEquals(10, cfg.getInt("blur", -1))
        touch(slider, MotionEvent.ACTION_UP to (378f to 30f))
        // Only the release stores the new value, 50.
        assertEquals(50, cfg.getInt("blur", -1))
    }

    @Test fun theFullIconTogglesFullScreenAndPerkecilRestoresOrResets() {
        cfg.edit().putInt("x", 100).putInt("y", 200).putInt("w", 300).putInt("h", 200).commit()
        start()
        v<View>("fullBtn").performClick()
        // The full-screen button saves the frame under pw, ph, px and py, then fills the screen
        // from 0,0.
        assertTrue(cfg.getBoolean("full", false)); assertEquals(listOf(300, 200, 100, 200), stored("pw", "ph", "px", "py"))
        assertEquals(listOf(0, 0, screen().x, screen().y), listOf(lp.x, lp.y, lp.width, lp.height))
        // The top button shows in full screen. Its first press restores the saved frame.
        assertEquals(View.VISIBLE, v<View>("topBtn").visibility)
        v<View>("topBtn").performClick()
        assertFalse(cfg.getBoolean("full", true)); assertEquals(listOf(100, 200, 300, 200), listOf(lp.x, lp.y, lp.width, lp.height))
        // A second press, now out of full screen, resets to the default: 220x150 dp (440x300 px
        // here), centred across the width, with its top at a third of the screen height.
        v<View>("topBtn").performClick()
        val w = (220 * d).toInt()
        assertEquals(listOf((screen().x - w) / 2, screen().y / 3, w, (150 * d).toInt()), listOf(lp.x, lp.y, lp.width, lp.height))
    }

    @Test fun theNotificationStopsTogglesFullAndOpensTheApp() {
        // Only created, without a start command: the foreground notification is already posted in
        // onCreate, and its content intent opens MainActivity.
        val ctl = Robolectric.buildService(OverlayService::class.java).also { ctls += it }.create(); s = ctl.get()
        val n: Notification = shadowOf(s).lastForegroundNotification
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // ACTION_FULL switches to full screen and keeps the service running.
        ctl.withIntent(Intent(ctx, OverlayService::class.java).setAction(OverlayService.ACTION_FULL)).startCommand(0, 1)
        assertTrue(cfg.getBoolean("full", false)); assertFalse(shadowOf(s).isStoppedBySelf)
        // ACTION_STOP stores "enabled"=false and stops the service.
        ctl.withIntent(Intent(ctx, OverlayService::class.java).setAction(OverlayService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(cfg.getBoolean("enabled", true)); assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun aStartWhileDisabledStops() {
        cfg.edit().putBoolean("enabled", false).commit()
        // A start command while "enabled" is false makes the service stop itself.
        val ctl = Robolectric.buildService(OverlayService::class.java).also { ctls += it }.create().startCommand(0, 1)
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
    }

    @Test fun rotationKeepsFullScreenFullAndClampsThePanel() {
        RuntimeEnvironment.setQualifiers("+land")
        cfg.edit().putInt("x", 600).putInt("y", 100).putInt("w", 300).putInt("h", 200).commit()
        start()
        // In landscape the stored x of 600 fits and is kept.
        assertEquals(600, lp.x)
        RuntimeEnvironment.setQualifiers("+port")
        s.onConfigurationChanged(ctx.resources.configuration)
        assertTrue(screen().x < screen().y)
        // After turning to portrait, 600 + 300 no longer fits the width, so x is clamped to width
        // − 300.
        assertEquals(screen().x - 300, lp.x)
        OverlayService.setFull(ctx, true)
        RuntimeEnvironment.setQualifiers("+land")
        s.onConfigurationChanged(ctx.resources.configuration)
        // In full screen a rotation stores the new screen size and applies it to the window, so
        // the panel keeps covering the whole screen.
        assertEquals(listOf(screen().x, screen().y), stored("w", "h"))
        assertEquals(listOf(screen().x, screen().y), listOf(lp.width, lp.height))
    }

    @Test fun theTileFollowsTheServiceAndATapTurnsTheBlurOffOrOn() {
        val tile = Robolectric.buildService(BlurTileService::class.java).create().get()
        tile.onStartListening()
        // The tile reads OverlayService.running each time it starts listening, so it shows
        // inactive before any start.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        start(); tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // A tap while running only writes "enabled"=false. The running service reacts by stopping
        // itself.
        assertFalse(cfg.getBoolean("enabled", true)); assertTrue(shadowOf(s).isStoppedBySelf)
        // The controller is taken out of the list and destroyed, so running drops and tearDown
        // does not destroy it a second time.
        ctls.removeAt(ctls.size - 1).destroy(); tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // With activation and the permission in place, a tap stores "enabled"=true and starts the
        // service.
        assertTrue(cfg.getBoolean("enabled", false))
        assertEquals(OverlayService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test fun theTileOpensTheAppBehindTheGate() {
        ctx.getSharedPreferences("access", Context.MODE_PRIVATE).edit().clear().commit()
        // The access state is cleared and the blur is off, so a tap can only open the app.
        cfg.edit().putBoolean("enabled", false).commit()
        val tile = Robolectric.buildService(BlurTileService::class.java).create().get()
        // The system's tile host, which the tile hands the activity to start.
        var opened: PendingIntent? = null
        // The proxy answers every call with null and keeps the PendingIntent passed as
        // startActivity's second argument, the form the tile uses from API 34.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java))
            { _, m, args -> if (m.name == "startActivity") opened = args[1] as PendingIntent; null })
        tile.onClick()
        // The tile opens MainActivity instead of starting anything: "enabled" stays false and no
        // service is started.
        assertEquals(MainActivity::class.java.name, shadowOf(opened).savedIntent.component!!.className)
        assertFalse(cfg.getBoolean("enabled", true))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }
}
