package back

/**
 * A one-shot back action that takes the next back press before any screen does.
 */
object BackHandler {
    var action: (() -> Unit)? = null

    val isActive: Boolean
        get() = action != null

    fun consume() {
        val registered = action
        action = null
        registered?.invoke()
    }
}
