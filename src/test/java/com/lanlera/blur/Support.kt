/*
 * What the tests share: a WebView shadow that keeps every script the app evaluates, the licence
 * stand-in from stubs/ started on the port the app's access_server setting names, the gate put in
 * its activated state (test code only), and a wait for work the app does off the UI thread.
 */
package com.lanlera.blur

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.net.Socket
import java.net.URL

@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    val scripts = mutableListOf<String>()
    @Implementation
    override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) { scripts += script; super.evaluateJavascript(script, cb) }
}

fun scriptsOf(web: WebView): MutableList<String> = Shadow.extract<ScriptLog>(web).scripts

fun waitFor(what: String, cond: () -> Boolean) {
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
    throw AssertionError("timed out waiting for $what")
}

fun activated(ctx: Context, code: String = "IDEA-2024") =
    ctx.getSharedPreferences("access", Context.MODE_PRIVATE).edit().putBoolean("activated", true).putString("code", code).commit()

fun cfg(ctx: Context) = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)

/** Starts `java stubs/AccessServer.java PORT` and waits until it listens. */
fun startAccessServer(ctx: Context): Process {
    val port = URL(ctx.getString(R.string.access_server)).port
    val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AccessServer.java", "$port")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    repeat(400) {
        try { Socket("localhost", port).close(); return p } catch (_: Exception) { Thread.sleep(25) }
        if (!p.isAlive) throw IllegalStateException("AccessServer ended: ${p.exitValue()}")
    }
    p.destroy(); throw IllegalStateException("AccessServer did not listen on $port")
}
