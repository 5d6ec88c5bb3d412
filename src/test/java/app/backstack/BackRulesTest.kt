/*
 * Robolectric tests of what a back press does and of the host fragment around the SDK's pages. One
 * test checks that a BackHandler action takes a single press. Others check that leaving the feed
 * writer asks first, both in the SDK dialog and in ScreenActivity, and that BaseFragment reports
 * lifecycle events in order. The last checks that a page's file input goes through the host
 * fragment's permission and activity-result callbacks. Each test starts from TestHost.reset, and
 * answer clicks a button on the newest alert dialog, then calls idle.
 */
package app.backstack

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.lifecycle.LifecycleOwner
import back.BackHandler
import com.navercorp.nng.android.sdk.NNGLink
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import config.ApiConfig
import core.BoardLoader
import core.SdkCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import sdk.TestHost
import sdk.TestHost.idle
import sdk.TestHost.start
import sdk.TestHost.topPage
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BackRulesTest {
    /**
     * A getter, so each use reads ApiConfig as it stands when the assertion runs, after setUp has
     * reset the host.
     */
    private val writer get() = ApiConfig.loungePage("write")

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Requires the newest alert to be showing; idle afterwards lets the click's effects run before
     * the caller asserts.
     */
    private fun answer(button: Int) {
        val asked = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(asked.isShowing)
        asked.getButton(button).performClick()
        idle()
    }

    /**
     * The action runs once, BackHandler is no longer active afterwards, and the press does not
     * finish the activity.
     */
    @Test
    fun activeBackHandlerTakesThePressOnce() {
        val activity = start("banner").get()
        var ran = 0
        BackHandler.action = { ran++ }
        activity.onBackPressed()
        assertEquals(1, ran)
        assertFalse(BackHandler.isActive)
        assertFalse(activity.isFinishing)
    }

    /**
     * The dialog holds board 3 with the writer above it. Back on the writer asks first: No keeps
     * the writer, and Yes pops back to board 3. Back on board 3 then dismisses the dialog without
     * asking. A fresh writer opened alone leaves no dialog once Yes is clicked.
     */
    @Test
    fun backAsksBeforeLeavingTheWriterInTheDialog() {
        val game = TestHost.game().get()
        SdkCore.controller.load(BoardLoader(game, 3))
        // Two pages are now stacked, so the dialog's back button shows.
        NNGLink.writeFeed(game, 8, "My title", "two words", "content://media/external/images/media/5")
        idle()
        val shown = TestHost.dialog
        assertEquals(View.VISIBLE, shown.backButton.visibility)
        shown.onBackPressed()
        // Declining the question keeps the writer, with its query string, on top.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(topPage()!!.startsWith("$writer?boardId=8"))

        shown.onBackPressed()
        // Accepting pops to board 3; with one page left the back button hides.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("${TestHost.WEB}/lounge/p1/board/3", topPage())
        assertEquals(View.GONE, shown.backButton.visibility)

        // Not the writer: back leaves with no question.
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        shown.onBackPressed()
        idle()
        // The newest alert is still the old one, so this press asked nothing.
        assertTrue(asked === ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(shown.isShowing)

        // The earlier dialog was dismissed, so this opens a new one holding only the writer.
        // Accepting dismisses it and clears SdkCore.dialog.
        NNGLink.writeFeed(game)
        idle()
        TestHost.dialog.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertNull(SdkCore.dialog)
    }

    /**
     * In ScreenActivity the writer holds the press until Yes, and only then does the activity
     * finish. A writer URL carrying a query string is still recognised: handleBackWithDialog
     * returns true, taking the press.
     */
    @Test
    fun backAsksBeforeLeavingTheWriterInScreenActivity() {
        val activity = start("webview", writer).get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        val exiting = start("webview", "$writer?boardId=2").get()
        assertTrue(exiting.viewStackManager.handleBackWithDialog())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(exiting.isFinishing)
    }

    /**
     * Each event is recorded together with the state the lifecycle holds at that moment. Rising
     * events arrive after the state has risen: create is seen at CREATED and resume at RESUMED.
     * Falling events arrive before it falls: pause is still seen at RESUMED and destroy at
     * CREATED.
     */
    @Test
    fun baseFragmentForwardsLifecycleInOrder() {
        val game = TestHost.game()
        val fragment = BaseFragment()
        val seen = mutableListOf<String>()
        fragment.observers.add(object : LifecycleListener {
            fun note(event: String) { seen += "$event:${fragment.lifecycle.currentState}" }
            override fun onCreate(owner: LifecycleOwner) = note("create")
            override fun onStart(owner: LifecycleOwner) = note("start")
            override fun onResume(owner: LifecycleOwner) = note("resume")
            override fun onPause(owner: LifecycleOwner) = note("pause")
            override fun onStop(owner: LifecycleOwner) = note("stop")
            override fun onDestroy(owner: LifecycleOwner) = note("destroy")
        })
        // Adding the fragment with no view to the game activity drives create, start and resume at
        // once.
        game.get().fragmentManager.beginTransaction().add(fragment, "host").commitNow()
        game.pause().stop().destroy()
        assertEquals(listOf("create:CREATED", "start:STARTED", "resume:RESUMED",
            "pause:RESUMED", "stop:STARTED", "destroy:CREATED"), seen)
    }

    /**
     * The first pick asks for READ_MEDIA_IMAGES. A result under another request code is ignored,
     * and a denial hands the page null. The second pick is granted, so it launches a GET_CONTENT
     * chooser. Its result reaches the page as a one-item list after the earlier null.
     */
    @Test
    fun aPageFileInputAsksThroughTheHostFragment() {
        val game = TestHost.game().get()
        NNGLink.writeFeed(game)
        idle()
        val page = (TestHost.dialog.dispatcher.getTopRecord()!!.fragment as WebViewFragment).webView
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = mutableListOf<List<Uri>?>()
        val choose = { assertTrue(page.webChromeClient!!.onShowFileChooser(page, { picked += it?.toList() }, params)) }
        val host = BaseFragment.hostOf(game)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val image = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)

        choose()
        // Robolectric records a permission request as a started activity whose extras name the
        // permissions asked for.
        val asked = shadowOf(game).nextStartedActivity.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertEquals(image.toList(), asked!!.toList())
        // Request code 9 is not the image request, so the page's callback stays unanswered.
        host.onRequestPermissionsResult(9, image, granted)
        assertEquals(emptyList<List<Uri>?>(), picked)
        // A denial answers the pending chooser with null.
        host.onRequestPermissionsResult(WebViewFragment.IMAGE_PERMISSION_REQUEST, image, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(null), picked)

        choose()
        host.onRequestPermissionsResult(WebViewFragment.IMAGE_PERMISSION_REQUEST, image, granted)
        // With the permission granted, the chooser starts for a result under FILE_CHOOSER_REQUEST.
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(WebViewFragment.FILE_CHOOSER_REQUEST, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The device's WebView parses the chooser's result; Robolectric has none, so the test plays
        // it: one proxy is the provider (getStatics hands itself) and its statics (the picked URI).
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebViewFactoryProvider::class.java, WebViewFactoryProvider.Statics::class.java)
        ) { proxy, _, args -> if (args == null) proxy else (args[1] as Intent?)?.data?.let { arrayOf(it) } })
        val uri = Uri.parse("content://media/external/images/media/5")
        // The chooser's OK result, routed through the host fragment, ends with the picked URI
        // delivered to the page.
        host.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(null, listOf(uri)), picked)
    }
}
