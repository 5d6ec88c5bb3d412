/*
 * Invoked as a function, shows ScreenshotDetector's dialog if one is set.
 */
package screenshot

object ScreenshotDialogTask : () -> Unit {
    override fun invoke() {
        ScreenshotDetector.dialog?.show()
    }
}
