/*
 * Tests the screen dialog that the SDK opens over the game activity. Each test resets shared
 * state, builds a game activity and registers a counting load listener. A board is opened by
 * loading a BoardLoader through SdkCore's controller and idling the main looper. The tests check
 * where the dialog attaches and which URL it loads, then every way of closing it. They also check
 * how background and foreground hide and re-show it, and how the keyboard detector resizes the top
 * web view.
 */
package sdk

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.backstack.BaseFragment
import app.backstack.LifecycleAware
import app.backstack.ScreenActivity
import com.navercorp.nng.android.sdk.NNGLink
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import core.BoardLoader
import core.SdkCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import sdk.TestHost.dialog
import sdk.TestHost.idle
import sdk.TestHost.topPage

@RunWith(RobolectricTestRunner::class)
class SdkDialogTest {
    /**
     * JUnit makes a new test instance per test, so both counts start at zero in each one.
     */
    private val listener = TestHost.Listener()
    private lateinit var game: Activity

    @Before
    fun setUp() {
        TestHost.reset()
        game = TestHost.game().get()
        NNGLink.setSdkLoadListener(listener)
    }

    private fun openBoard(boardId: Int) {
        SdkCore.controller.load(BoardLoader(game, boardId))
        idle()
    }

    @Test
    fun aPageOpensInTheDialogOverTheGame() {
        openBoard(7)
        assertTrue(dialog.isShowing)
        assertSame(game, dialog.getActivity())
        assertEquals("${TestHost.WEB}/lounge/p1/board/7", topPage())
        assertEquals(1, listener.loaded)
        // The dialog must be registered as an observer of a BaseFragment in the game's fragment
        // manager.
        assertTrue(game.fragmentManager.fragments.any { it is BaseFragment && dialog in it.observers })
        // The keyboard popup is a panel of the dialog's own window, not of the game's.
        val popup = dialog.keyboardDetector.contentView.rootView.layoutParams as WindowManager.LayoutParams
        assertSame(dialog.window!!.decorView.windowToken, popup.token)
    }

    @Test
    fun closeButtonFinishSdkFinishTaskAndLastPopCloseTheDialog() {
        val screen = Robolectric.buildActivity(ScreenActivity::class.java).setup().get()
        // Four ways to close, each run against a freshly opened board. After the closer at index
        // count, exactly count + 1 unloads are expected, so each close fires the unload callback
        // once.
        val closers = listOf<() -> Unit>(
            { dialog.closeButton.performClick() },
            { NNGLink.finishSdk() },
            { SdkCore.finishTask(true) },
            { dialog.popOrDismiss() })
        for ((count, close) in closers.withIndex()) {
            openBoard(1)
            val shown = dialog
            close()
            idle()
            assertFalse(shown.isShowing)
            assertFalse(shown.keyboardDetector.isShowing)
            assertNull(SdkCore.dialog)
            assertEquals(count + 1, listener.unloaded)
        }
        // The ScreenActivity built before the loop ends up finishing by the time all closers have
        // run.
        assertTrue(screen.isFinishing)
    }

    /**
     * Records the order of the lifecycle callbacks that the SDK gives a game activity implementing
     * LifecycleAware.
     */
    class AwareActivity : Activity(), LifecycleAware {
        val events = mutableListOf<String>()
        override fun onForeground() { events += "foreground" }
        override fun onBackground() { events += "background" }
    }

    @Test
    fun backgroundHidesTheDialogAndForegroundShowsItAgain() {
        val controller = Robolectric.buildActivity(AwareActivity::class.java).setup()
        game = controller.get()
        NNGLink.initLifecycleTracker(game)
        // The repeated call must not double anything: events below hold just one background and
        // one foreground.
        NNGLink.initLifecycleTracker(game)
        openBoard(3)
        val decor = dialog.window!!.decorView

        controller.pause().stop()
        assertEquals(View.GONE, decor.visibility)
        controller.start()
        // Right after start the decor is still GONE. It turns VISIBLE only once the looper
        // advances 100 ms.
        assertEquals(View.GONE, decor.visibility)
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, decor.visibility)
        assertEquals(listOf("background", "foreground"), controller.get().events)
    }

    @Test
    fun keyboardAwareScreenFollowsTheKeyboard() {
        openBoard(5)
        System.gc() // the detector holds its listeners weakly; the screen must keep its own
        val detector = dialog.keyboardDetector
        val anchor = (dialog.dispatcher.getTopRecord()!!.fragment as WebViewFragment).webView
        // Robolectric's visible frame is the display: shrinking it is what a keyboard does to the frame.
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val fullHeight = Rect().also { detector.contentView.getWindowVisibleDisplayFrame(it) }.bottom
        // Gives the detector a layout pass at full height before the frame changes.
        detector.layoutListener.onGlobalLayout()

        display.setHeight(fullHeight / 2)
        detector.layoutListener.onGlobalLayout()
        val location = IntArray(2).also { anchor.getLocationInWindow(it) }
        // With the frame halved, the web view's height is the visible bottom minus its top in the
        // window. For example, a 1000 px frame and a top at 100 give 500 - 100 = 400.
        assertEquals(fullHeight / 2 - location[1], anchor.layoutParams.height)

        display.setHeight(fullHeight)
        detector.layoutListener.onGlobalLayout()
        // Restoring the full frame puts MATCH_PARENT back rather than a pixel height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, anchor.layoutParams.height)
    }
}
