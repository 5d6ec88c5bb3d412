// Stand-in for an obfuscated coroutine builder: handed on to kotlinx-coroutines' launch.
package va

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object h_2 {
    @JvmStatic
    fun d(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
