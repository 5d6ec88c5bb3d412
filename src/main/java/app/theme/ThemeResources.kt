package app.theme

object ThemeResources {
    // The SDK dialog opens and closes with the platform's dialog animation.
    val dialogAnimations: Int = android.R.style.Animation_Dialog
}
