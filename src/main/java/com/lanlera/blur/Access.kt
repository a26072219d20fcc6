/*
 * The access-code gate in front of the overlay. Its state (code, activated, message) lives in the
 * "access" preferences. activate and check ask the licence server, whose address is the string
 * resource access_server, off the UI thread: only the server's answer changes what is stored, and
 * an unreachable server leaves everything as it was. A refusal on re-check also writes
 * "enabled"=false to "cfg", so a running overlay stops.
 */
package com.lanlera.blur

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object Access {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("access", Context.MODE_PRIVATE)

    fun isActivated(ctx: Context) = prefs(ctx).getBoolean("activated", false)
    fun code(ctx: Context): String = prefs(ctx).getString("code", "") ?: ""
    fun message(ctx: Context): String = prefs(ctx).getString("message", null) ?: "Masukkan kode akses untuk memakai IDEA Blur."

    fun stateJson(ctx: Context): String =
        JSONObject().put("activated", isActivated(ctx)).put("code", code(ctx)).put("message", message(ctx)).toString()

    /** Sends {"code"} to the server and returns its {"ok","msg"} answer, or null when it can't be reached. */
    private fun ask(ctx: Context, code: String): JSONObject? = try {
        val c = URL(ctx.getString(R.string.access_server)).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000; c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
        try { JSONObject(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
    } catch (_: Exception) { null }

    private fun store(ctx: Context, code: String, ok: Boolean, msg: String) =
        prefs(ctx).edit().putString("code", code).putBoolean("activated", ok).putString("message", msg).apply()

    private fun result(ok: Boolean, msg: String) = JSONObject().put("ok", ok).put("msg", msg).toString()

    fun activate(ctx: Context, code: String, cb: (String) -> Unit) {
        val c = code.trim()
        if (c.isEmpty()) { cb(result(false, "Kode akses belum diisi.")); return }
        thread {
            val r = ask(ctx, c)
            if (r == null) { cb(result(false, "Server aktivasi tidak dapat dihubungi. Periksa koneksi lalu coba lagi.")); return@thread }
            val ok = r.optBoolean("ok", false)
            val msg = r.optString("msg", if (ok) "Aktivasi berhasil." else "Kode akses ditolak.")
            store(ctx, c, ok, msg)
            cb(result(ok, msg))
        }
    }

    fun check(ctx: Context, onRevoked: ((String) -> Unit)? = null) {
        val c = code(ctx)
        if (!isActivated(ctx) || c.isEmpty()) return
        thread {
            val r = ask(ctx, c) ?: return@thread
            if (r.optBoolean("ok", false)) return@thread
            val msg = r.optString("msg", "Akses dicabut.")
            store(ctx, c, false, msg)
            ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
            onRevoked?.invoke(msg)
        }
    }
}
