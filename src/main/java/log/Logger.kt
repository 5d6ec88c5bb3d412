package log

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class Logger private constructor(private val tag: String) {

    fun debug(msg: String) {
        if (!logExpired.get()) {
            Log.d(tag, msg)
        }
    }

    companion object {
        // While true nothing is logged; initModule clears it.
        val logExpired = AtomicBoolean(true)

        fun create(tag: String) = Logger(tag)
    }
}
