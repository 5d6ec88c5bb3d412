/*
 * Tests ScreenActivity as TestHost.start opens it with a type and a URL. The type "webview" pushes
 * a WebViewFragment that loads the URL, and "banner" pushes a placeholder. Any other spelling
 * pushes nothing. Further tests cover back-button visibility, full-screen views placed in the
 * overlay, and the clearing of SdkCore's activity references on destroy. The last test drives
 * FragmentStack on a lifecycle of its own, with its own container. Pushes wait until STARTED, and
 * DESTROYED empties the stack.
 */
package app.backstack

import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.widget.PlaceholderView
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import core.SdkCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.TestHost
import sdk.TestHost.start

@RunWith(RobolectricTestRunner::class)
class ScreenActivityTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * The fragment on top of the activity's stack, or null when the stack is empty.
     */
    private fun ScreenActivity.top() = viewStackManager.getTopRecord()?.fragment

    @Test
    fun webviewLoadsTheGivenUrl() {
        val activity = start("webview", "https://a.test/one").get()
        val top = activity.top() as WebViewFragment
        assertEquals("https://a.test/one", shadowOf(top.webView).lastLoadedUrl)
        assertSame(activity.contentView, top.parent)
        assertEquals(View.GONE, activity.backButton.visibility)
        assertSame(activity, SdkCore.currentActivity)
    }

    /**
     * The page's history decides the back button, but the refresh only lands after idle. A click
     * then goes back in the WebView's history instead of finishing the activity.
     */
    @Test
    fun pageEventsRefreshButtonsAndBackGoesThroughHistory() {
        val activity = start("webview", "https://a.test/one").get()
        val web = (activity.top() as WebViewFragment).webView
        shadowOf(web).setCanGoBack(true)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("https://a.test/two")
        // Still hidden: the page event has not been handled until the looper idles.
        assertEquals(View.GONE, activity.backButton.visibility)
        TestHost.idle()
        assertEquals(View.VISIBLE, activity.backButton.visibility)

        activity.backButton.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    /**
     * Showing a custom view puts it in the overlay and attaches the overlay to rootView; hiding
     * detaches both.
     */
    @Test
    fun fullScreenViewGoesIntoTheOverlayUntilReady() {
        val activity = start("webview", "https://a.test/video").get()
        val chrome = shadowOf((activity.top() as WebViewFragment).webView).webChromeClient
        val video = View(activity)
        chrome.onShowCustomView(video, null as WebChromeClient.CustomViewCallback?)
        assertSame(activity.overlay, video.parent)
        assertSame(activity.rootView, activity.overlay!!.parent)

        chrome.onHideCustomView()
        assertNull(video.parent)
        assertNull(activity.overlay!!.parent)
    }

    @Test
    fun bannerShowsAPlaceholder() {
        val top = start("banner").get().top()
        assertTrue(top is PlaceholderView)
        assertEquals(1, top!!.childCount)
    }

    /**
     * "WEBVIEW" does not match "webview", so the type must match exactly.
     */
    @Test
    fun otherOrMissingTypesPushNothing() {
        assertTrue(start("WEBVIEW", "https://a.test/").get().viewStackManager.backStack.isEmpty())
    }

    /**
     * A second page hides the first and shows the back button. The button pops back to the first
     * page and hides again. A system back on the single page finishes the activity.
     */
    @Test
    fun secondScreenThenBackThenBackFinishes() {
        val activity = start("webview", "https://a.test/one").get()
        val first = activity.top()!!
        activity.viewStackManager.transact(FragmentCommitAction(WebViewFactory(activity), activity, "https://a.test/two"))
        assertEquals(2, activity.viewStackManager.backStack.size)
        assertEquals(View.GONE, first.visibility)
        assertEquals(View.VISIBLE, activity.backButton.visibility)

        activity.backButton.performClick()
        assertSame(first, activity.top())
        assertEquals(View.VISIBLE, first.visibility)
        assertEquals(View.GONE, activity.backButton.visibility)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Close finishes the activity, and destroying it leaves SdkCore with no current activity, no
     * reference and no started flag.
     */
    @Test
    fun closeFinishesAndDestroyClearsTheSdkReferences() {
        val controller = start("webview", "https://a.test/one")
        controller.get().closeButton.performClick()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertNull(SdkCore.currentActivity)
        assertNull(SdkCore.activityRef)
        assertFalse(SdkCore.isActivityStarted)
    }

    // FragmentStack, driven by a lifecycle of its own.
    private val owner = object : LifecycleOwner {
        // LifecycleRegistry begins at INITIALIZED; the test moves it by setting currentState.
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    private val container = FrameLayout(RuntimeEnvironment.getApplication())

    /**
     * Each push attaches the view to container under its tag name. The replace flag swaps the top
     * record instead of adding one.
     */
    private fun FragmentStack.push(view: BaseStackView, replace: Boolean = false) {
        val run: FragmentStack.Transaction.() -> Unit = {
            actions.add(AttachViewAction(view, container, this))
            withTag(view.getTagName())
        }
        if (replace) replace(run) else transact(run)
    }

    private fun screen() = PlaceholderView(RuntimeEnvironment.getApplication())

    /**
     * Observer sizes trace the stack. The first push counts +1 and the second +2. The replace pops
     * the second (-1) and pushes the third (+2), and popTop takes the third off (-1), giving +1,
     * +2, -1, +2, -1.
     */
    @Test
    fun stackWaitsForStartThenPushesPopsReplacesAndClearsOnDestroy() {
        val stack = FragmentStack(owner.registry)
        val sizes = mutableListOf<String>()
        stack.addObserver(object : FragmentStack.StackObserver {
            override fun onRecordPushed(record: FragmentStack.BackStackRecord, size: Int) { sizes += "+$size" }
            override fun onRecordPopped(record: FragmentStack.BackStackRecord, size: Int) { sizes += "-$size" }
        })
        owner.registry.currentState = Lifecycle.State.CREATED
        val first = screen()
        stack.push(first, replace = true) // a replace on the empty stack is its first push
        // At CREATED the push is held as a pending task and the back stack stays empty.
        assertEquals(1, stack.pendingTasks.size)
        assertTrue(stack.backStack.isEmpty())

        // Reaching STARTED runs the held push.
        owner.registry.currentState = Lifecycle.State.STARTED
        assertTrue(stack.pendingTasks.isEmpty())
        assertSame(first, stack.getTopRecord()!!.fragment)

        val second = screen()
        stack.push(second)
        assertEquals(View.GONE, first.visibility)

        val third = screen()
        stack.push(third, replace = true)
        assertEquals(2, stack.backStack.size)
        assertSame(third, stack.getTopRecord()!!.fragment)
        // Replacing detached the view it removed.
        assertNull(second.parent)

        stack.popTop()
        assertSame(first, stack.getTopRecord()!!.fragment)
        assertEquals(View.VISIBLE, first.visibility)
        assertNull(third.parent)
        assertEquals(listOf("+1", "+2", "-1", "+2", "-1"), sizes)

        // DESTROYED clears the stack and its fragments and detaches the remaining view.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(stack.backStack.isEmpty())
        assertTrue(stack.fragments.isEmpty())
        assertNull(first.parent)
    }
}
