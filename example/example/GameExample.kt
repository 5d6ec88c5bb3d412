/*
 * Runs the SDK's public NNGLink calls in order against a local SdkServer under Robolectric,
 * printing the SDK dialog's pages, the listener counts, login state and what the server received
 * after each step. ApiClient delivers replies on the main looper, so each step calls settle before
 * report reads state. The order matters: the server URLs and the listener are set before
 * initModule, later steps wait for given back-stack sizes, and OK is clicked on the dialog raised
 * by the back press.
 */
package example

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.backstack.ScreenActivity
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.NNGLink
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import config.ApiConfig
import core.SdkCore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.SdkServer

/**
 * The start example: what a game does with the SDK, with Robolectric as the Android host and the
 * stand-in server from stubs/ as the SDK's server. It prints what the SDK shows after each step.
 * Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    /**
     * A bare activity that NNGLink calls use as the game's host.
     */
    class GameActivity : Activity()

    /**
     * Counts of onSdkDidLoaded and onSdkDidUnloaded calls, printed by report.
     */
    private var loaded = 0
    private var unloaded = 0

    /**
     * Runs queued main-looper work, then sleeps 20 ms so worker threads can post replies, until
     * done holds or three seconds pass. A timeout returns silently. The default condition makes
     * settle() a single idle pass.
     */
    private fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 3000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * The URL last passed to loadUrl, as Robolectric's shadow records it; pages are not rendered.
     */
    private fun WebView.url() = shadowOf(this).lastLoadedUrl

    private fun report(step: String, server: SdkServer) {
        val dialog = SdkCore.dialog
        // Null unless the top record's fragment is a WebViewFragment.
        val top = dialog?.dispatcher?.getTopRecord()?.fragment as? WebViewFragment
        println("== $step")
        println("   SDK dialog: " + if (dialog == null) "closed" else "showing ${dialog.dispatcher.backStack.size} page(s), top ${top?.webView?.url()}, back button ${if (dialog.backButton.visibility == View.VISIBLE) "shown" else "hidden"}")
        // The login state is queried only once checkInitialized() is true.
        println("   listener: loaded $loaded, unloaded $unloaded; logged in: ${NNGLink.checkInitialized() && naverlogin.NaverLogin.isLoggedIn(RuntimeEnvironment.getApplication())}")
        println("   server: game ids ${server.gameIds}, events ${server.events.map { it.getString("event") + " " + it.optString("lounge_id") }}")
    }

    /**
     * use closes the server at the end, even if a step throws.
     */
    @Test
    fun run() = SdkServer().use { server ->
        server.feedIds[9001L] = 77L
        // Lets startSorry open a notice on this server.
        server.sorryUrl = "${server.url}/web/notice/maintenance"
        // ApiClient reads apiBaseUrl on each request, so setting it before initModule sends every
        // request here.
        ApiConfig.apiBaseUrl = server.url
        ApiConfig.webBaseUrl = "${server.url}/web"
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        NNGLink.setSdkLoadListener(object : NNGCallbackListener {
            override fun onSdkDidLoaded() { loaded++ }
            override fun onSdkDidUnloaded() { unloaded++ }
        })

        NNGLink.initModule(game, " lounge-7 ", " client-id ", " client-secret ")
        // Waits until the server has recorded at least one event.
        settle { server.events.isNotEmpty() }
        report("initModule(\" lounge-7 \", …): country ${NNGLink.getCountryCode(game)}", server)

        // Without settle, the report shows the state right after the call.
        NNGLink.putGameId(game, "kept-until-login")
        report("putGameId before login", server)
        NNGLink.startHome(game)
        settle { server.gameIds.isNotEmpty() }
        report("startHome (logs in first, then sends the kept game id)", server)
        NNGLink.startBoard(game, 12)
        settle()
        report("startBoard(12)", server)
        NNGLink.startFeed(game, 345, false)
        settle()
        report("startFeed(345, temp = false)", server)
        NNGLink.startFeed(game, 9001, true)
        // 9001 is looked up on the server, which maps it to 77; the wait ends when the resolved
        // feed is the fourth page, after home, board and feed 345.
        settle { SdkCore.dialog?.dispatcher?.backStack?.size == 4 }
        report("startFeed(9001, temp = true): the server resolves it", server)
        NNGLink.startSorry(game)
        settle { SdkCore.dialog?.dispatcher?.backStack?.size == 5 }
        report("startSorry", server)
        NNGLink.writeFeed(game)
        settle()
        report("writeFeed()", server)
        NNGLink.writeFeed(game, 12, "Hello", null, null)
        settle()
        report("writeFeed(12, \"Hello\", null, null)", server)
        // The top page is now the writer, so back raises an alert dialog instead of closing it.
        SdkCore.dialog?.onBackPressed()
        settle()
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        report("back on the writer: asks \"${shadowOf(asked).message}\"", server)
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        report("OK", server)
        NNGLink.putGameId(game, "game-42")
        // Waits until the server holds "game-42" under any key.
        settle { server.gameIds.containsValue("game-42") }
        report("putGameId(\"game-42\") logged in", server)
        NNGLink.logout(game)
        report("logout", server)
        NNGLink.finishSdk()
        settle()
        report("finishSdk", server)

        // Opens ScreenActivity twice: a web page with a URL and a banner without one. Each prints
        // the class of its top fragment and, for a WebViewFragment, the URL it loaded.
        for (extras in listOf("webview" to "${server.url}/web/event/1", "banner" to null)) {
            val intent = Intent(game, ScreenActivity::class.java).putExtra("TYPE", extras.first).putExtra("URL", extras.second)
            val screen = Robolectric.buildActivity(ScreenActivity::class.java, intent).setup().get()
            val top = screen.viewStackManager.getTopRecord()?.fragment
            println("== ScreenActivity TYPE=${extras.first}: shows ${top?.javaClass?.simpleName}" +
                ((top as? WebViewFragment)?.let { " on ${it.webView.url()}" } ?: ""))
        }
    }
}
