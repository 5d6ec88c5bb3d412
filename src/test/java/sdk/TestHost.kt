/*
 * Shared helpers for the Robolectric tests. reset returns the SDK's static state to a known start,
 * and tests call it before building their activity. idle and awaitMain drain the main looper,
 * while dialog, topPage and Listener read what the SDK showed or called back.
 */
package sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.backstack.ScreenActivity
import app.backstack.ScreenDialog
import back.BackHandler
import client.ClientRegistry
import client.SdkPlatform
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.NNGLink
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import config.ApiConfig
import core.SdkCore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import s9.a_2
import screenshot.ScreenshotDetector
import session.SdkState

// What the tests share: a game activity, the main looper and the SDK's state between tests.
object TestHost {
    const val WEB = "http://localhost/web"

    /**
     * setup takes the activity through create, start and resume, so it is in the foreground on
     * return.
     */
    fun game(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

    fun start(type: String?, url: String? = null) = Robolectric.buildActivity(ScreenActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ScreenActivity::class.java).putExtra("TYPE", type).putExtra("URL", url)
    ).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Idles the main looper until condition holds, for answers that come from another thread.
    fun awaitMain(condition: () -> Boolean) {
        // Gives up after five seconds. Each check follows an idle, and checks are about 10 ms
        // apart.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun reset(platformId: String = "p1") {
        SdkCore.dialog = null
        SdkCore.sdkLoadListener = null
        SdkCore.currentActivity = null
        SdkCore.activityRef = null
        SdkState.pendingGameId = null
        SdkState.clientRegistry.initialized = false
        // The default platform id p1 is the p1 segment in the expected web URLs.
        SdkState.clientRegistry.clients[SdkPlatform.NNG] = ClientRegistry.Client(platformId, "c", "s")
        ScreenshotDetector.enabled = false
        ScreenshotDetector.contentObserver = null
        ScreenshotDetector.dialog = null
        BackHandler.action = null
        ApiConfig.webBaseUrl = WEB
        // Clears the sign-in token, so each test starts signed out.
        a_2.n()
        // The tracker is built once per process, for the first main activity; each test has its own.
        ReflectionHelpers.setStaticField(NNGLink::class.java, "lifeCycleTracker", null)
    }

    /**
     * Throws when no dialog is open; use SdkCore.dialog where none is expected.
     */
    val dialog: ScreenDialog get() = SdkCore.dialog!!

    fun topPage(): String? =
        (SdkCore.dialog?.dispatcher?.getTopRecord()?.fragment as? WebViewFragment)?.let { shadowOf(it.webView).lastLoadedUrl }

    class Listener : NNGCallbackListener {
        var loaded = 0
        var unloaded = 0
        override fun onSdkDidLoaded() { loaded++ }
        override fun onSdkDidUnloaded() { unloaded++ }
    }
}
