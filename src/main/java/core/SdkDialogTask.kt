package core

// Shows the SDK dialog again once the game is back in the foreground.
object SdkDialogTask : () -> Unit {
    override fun invoke() {
        SdkCore.dialog?.show()
    }
}
