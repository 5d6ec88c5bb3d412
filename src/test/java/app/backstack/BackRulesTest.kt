package app.backstack

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import app.util.PermissionRequest
import app.util.PermissionRequester
import back.BackHandler
import core.SdkCore
import editor.UnsavedChecker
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import sdk.TestHost
import sdk.TestHost.idle

@RunWith(RobolectricTestRunner::class)
class BackRulesTest {
    private lateinit var activity: ScreenActivity
    private val stack get() = activity.viewStackManager

    // A caller's editor screen.
    class Draft(context: Context) : BaseStackView(context), UnsavedChecker {
        var unsaved = true
        override fun hasUnsavedText() = unsaved
        override fun onInit(savedState: Bundle?) {}
        override fun createView(inflater: LayoutInflater): View? = null
    }

    @Before
    fun setUp() {
        TestHost.reset()
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenActivity::class.java)
            .putExtra("TYPE", "banner")
        activity = Robolectric.buildActivity(ScreenActivity::class.java, intent).setup().get()
    }

    private fun pushDraft() = Draft(activity).also { draft ->
        stack.transact(FragmentCommitAction({ draft }, activity, null))
    }

    private fun answer(button: Int) {
        val asked = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(asked.isShowing)
        asked.getButton(button).performClick()
        idle()
    }

    @Test
    fun activeBackHandlerTakesThePressOnce() {
        var ran = 0
        BackHandler.action = { ran++ }
        activity.onBackPressed()
        assertEquals(1, ran)
        assertFalse(BackHandler.isActive)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unsavedTextAsksBeforePopping() {
        val draft = pushDraft()
        activity.onBackPressed()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertSame(draft, stack.getTopRecord()!!.fragment)

        activity.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, stack.backStack.size)

        pushDraft().unsaved = false
        activity.onBackPressed()
        assertEquals(1, stack.backStack.size)
    }

    @Test
    fun unsavedTextOnTheLastScreenFinishesOnConfirm() {
        stack.popTop()
        stack.backStack.clear()
        pushDraft()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun handleBackWithDialogAsksOnlyForUnsavedText() {
        assertFalse(stack.handleBackWithDialog())
        val draft = pushDraft()
        assertTrue(stack.handleBackWithDialog())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        draft.unsaved = false
        assertFalse(stack.handleBackWithDialog())
    }

    @Test
    fun baseFragmentForwardsLifecycleResultsAndUploads() {
        val game = TestHost.game()
        val fragment = BaseFragment()
        val seen = mutableListOf<String>()
        fragment.observers.add(object : LifecycleListener {
            fun note(event: String) { seen += "$event:${fragment.lifecycle.currentState}" }
            override fun onCreate2(owner: androidx.lifecycle.LifecycleOwner) = note("create")
            override fun onStart(owner: androidx.lifecycle.LifecycleOwner) = note("start")
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) = note("resume")
            override fun onPause(owner: androidx.lifecycle.LifecycleOwner) = note("pause")
            override fun onStop(owner: androidx.lifecycle.LifecycleOwner) = note("stop")
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) = note("destroy")
        })
        game.get().fragmentManager.beginTransaction().add(fragment, "host").commitNow()
        game.pause().stop().destroy()
        assertEquals(listOf("create:CREATED", "start:STARTED", "resume:RESUMED",
            "pause:RESUMED", "stop:STARTED", "destroy:CREATED"), seen)

        SdkCore.currentActivity = activity
        val results = mutableListOf<Boolean>()
        PermissionRequest.PermissionRegistry.requests.put(7, PermissionRequest(7) { results += it })
        fragment.onRequestPermissionsResult(9, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(emptyList<Boolean>(), results)
        fragment.onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), results)
        assertNull(PermissionRequest.PermissionRegistry.requests[7])

        var upload: Intent? = null
        fragment.setFileUploader(object : PermissionRequester.FileUploadCallback {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { upload = data }
        })
        val picked = Intent().putExtra("file", "a.png")
        fragment.onActivityResult(3, Activity.RESULT_OK, picked)
        assertSame(picked, upload)
    }
}
