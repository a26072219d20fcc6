/*
 * Starts the app under Robolectric, the Android host here: the licence stand-in from stubs/, then
 * MainActivity launched as Android launches it, its page load finished, and what the page was
 * told printed. The README's start command runs it; its name keeps it out of the tests.
 */
package com.lanlera.blur

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class Launch {
    @Test fun start() {
        val server = startAccessServer(RuntimeEnvironment.getApplication())
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = ReflectionHelpers.getField<WebView>(a, "web")
            val url = shadowOf(web).lastLoadedUrl
            println("MainActivity loaded $url")
            println("page asks IdeaBlurNative.accessState(): " + (shadowOf(web).getJavascriptInterface("IdeaBlurNative") as MainActivity.Bridge).accessState())
            shadowOf(web).webViewClient.onPageFinished(web, url)
            scriptsOf(web).forEach { println("page told: $it") }
        } finally { server.destroy(); server.waitFor() }
    }
}
