/*
 * Six callbacks, one per lifecycle event, each given the owner whose lifecycle moved. BaseDialog
 * implements them to follow its host.
 */
package app.backstack

import androidx.lifecycle.LifecycleOwner

/**
 * Callbacks BaseFragment forwards to its observers.
 */
interface LifecycleListener {
    fun onPause(owner: LifecycleOwner)

    fun onDestroy(owner: LifecycleOwner)

    fun onStart(owner: LifecycleOwner)

    fun onResume(owner: LifecycleOwner)

    fun onStop(owner: LifecycleOwner)

    fun onCreate(owner: LifecycleOwner)
}
