/*
 * A headless android.app.Fragment that relays lifecycle events and collects results for SDK
 * screens in an activity. hostOf finds or adds one instance per activity under a fixed tag. On the
 * way up (create, start, resume), each callback moves the fragment's registry first and then
 * notifies every LifecycleListener. On the way down (pause, stop, destroy), listeners run first,
 * so they still observe the earlier state. Activity results go to the single file upload callback,
 * and permission results with registered request codes go to PermissionRequester.
 */
package app.backstack

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import core.SdkCore
import app.util.PermissionRequest
import app.util.PermissionRequester

/**
 * Warn: 상속시키지 말것
 */
class BaseFragment : Fragment(), LifecycleOwner {

    /**
     * Notified in insertion order. The list is cleared after ON_DESTROY, so listeners are not kept
     * past the fragment's end.
     */
    val observers = ArrayList<LifecycleListener>()
    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Only one callback is kept, and setting another replaces it. While it is null, activity
     * results are handled only by super.
     */
    private var fileUploader: PermissionRequester.FileUploadCallback? = null

    fun setFileUploader(fileUploader: PermissionRequester.FileUploadCallback) {
        this.fileUploader = fileUploader
    }

    companion object {
        private const val HOST_TAG = "nng_sdk_host"

        // The headless host that an activity's SDK screens ask through, added to it once.
        fun hostOf(activity: Activity): BaseFragment {
            val manager = activity.fragmentManager
            // commitNow adds the fragment synchronously, so an immediate second call finds it by
            // tag instead of adding a duplicate.
            return manager.findFragmentByTag(HOST_TAG) as? BaseFragment
                ?: BaseFragment().also { manager.beginTransaction().add(it, HOST_TAG).commitNow() }
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fileUploader?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        observers.forEach {
            it.onCreate(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        observers.forEach {
            it.onDestroy(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        observers.clear()
    }

    override fun onPause() {
        super.onPause()
        observers.forEach {
            it.onPause(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Values are copied out to check whether requestCode belongs to a registered request.
        // Unknown codes get default handling. Throws if SdkCore.currentActivity is null.
        val registeredRequests = PermissionRequest.PermissionRegistry.requests
        val requests = ArrayList<PermissionRequest>()
        for (index in 0 until registeredRequests.size()) {
            requests.add(registeredRequests.valueAt(index))
        }
        if (requests.any { it.requestCode == requestCode }) {
            PermissionRequester.handleResult(
                SdkCore.currentActivity!!,
                requestCode,
                grantResults
            )
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        observers.forEach {
            it.onResume(this)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        observers.forEach {
            it.onStart(this)
        }
    }

    override fun onStop() {
        super.onStop()
        observers.forEach {
            it.onStop(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
