package com.renlevan.tqwa

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates in its WebView, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts += script.orEmpty()
        super.evaluateJavascript(script, callback)
    }
}

/** The app as the system starts it: MainActivity, with the real MediaPlayerService bound to it. */
class TestApp {
    val app: Application = RuntimeEnvironment.getApplication()
    private val serviceController = Robolectric.buildService(MediaPlayerService::class.java)
    val service: MediaPlayerService get() = serviceController.get()
    // The service is created after the activity's onCreate, as the system does on bindService.
    val controller = run {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), service.onBind(null)
        )
        Robolectric.buildActivity(MainActivity::class.java).setup().also { serviceController.create() }
    }
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webView)
    val bridge: WebAppInterface get() = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    val scripts: List<String> get() = Shadow.extract<RecordingWebView>(webView).scripts

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
