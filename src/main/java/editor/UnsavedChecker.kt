package editor

/**
 * A screen that can hold text the user has not saved; back asks before leaving it.
 */
interface UnsavedChecker {
    fun hasUnsavedText(): Boolean
}
