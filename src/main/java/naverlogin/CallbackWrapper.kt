package naverlogin

/**
 *  콜백의 결과를 전달하는 클래스
 *
 * @param callback 결과 콜백
 */
internal class CallbackWrapper(private val callback: (Boolean) -> Unit) : (Boolean) -> Unit {
    /**
     * Passes the flag on unchanged and adds nothing beyond the wrapped callback.
     */
    override fun invoke(success: Boolean) {
        // 결과를 callback 함수에 전달
        callback(success)
    }
}
