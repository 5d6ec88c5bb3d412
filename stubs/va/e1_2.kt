// Stand-in for an obfuscated dispatcher accessor: handed on to kotlinx-coroutines' IO dispatcher.
package va

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object e1_2 {
    @JvmStatic
    fun c(): CoroutineDispatcher = Dispatchers.IO
}
