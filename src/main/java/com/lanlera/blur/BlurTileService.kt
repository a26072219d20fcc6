/*
 * The Quick Settings tile. While the system listens it shows active when OverlayService.running,
 * inactive otherwise; OverlayService asks it to listen again whenever it starts or stops. A tap
 * turns a running blur off through "enabled"=false, or turns it on the way MainActivity does; without
 * activation or the overlay permission it opens MainActivity instead.
 */
package com.lanlera.blur

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class BlurTileService : TileService() {

    override fun onStartListening() { super.onStartListening(); show() }

    private fun show() {
        val t = qsTile ?: return
        t.state = if (OverlayService.running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.updateTile()
    }

    override fun onClick() {
        val cfg = getSharedPreferences("cfg", MODE_PRIVATE)
        if (OverlayService.running) cfg.edit().putBoolean("enabled", false).apply()
        else if (Access.isActivated(this) && Settings.canDrawOverlays(this)) {
            cfg.edit().putBoolean("enabled", true).apply()
            try { startForegroundService(Intent(this, OverlayService::class.java)) }
            catch (_: Exception) { cfg.edit().putBoolean("enabled", false).apply() }
        } else {
            val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 only the PendingIntent form may start an activity from a tile.
            if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE))
            else @Suppress("DEPRECATION") startActivityAndCollapse(i)
        }
        show()
    }
}
