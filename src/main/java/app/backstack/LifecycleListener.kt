package app.backstack

import androidx.lifecycle.LifecycleOwner

/**
 * Callbacks BaseFragment forwards to its observers; onCreate2 is the create hook.
 */
interface LifecycleListener {
    fun onPause(owner: LifecycleOwner)

    fun onDestroy(owner: LifecycleOwner)

    fun onStart(owner: LifecycleOwner)

    fun onResume(owner: LifecycleOwner)

    fun onStop(owner: LifecycleOwner)

    fun onCreate2(owner: LifecycleOwner)
}
