// Stand-in for an obfuscated coroutine scope factory: handed on to kotlinx-coroutines' CoroutineScope.
package va

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object o0_2 {
    @JvmStatic
    fun a(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
}
