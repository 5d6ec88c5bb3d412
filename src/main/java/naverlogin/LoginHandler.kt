package naverlogin

/**
 * 로그인 처리 및 결과 관리
 */
class LoginHandler {
    private var processor: AfterLoginProcessor? = null // 로그인 후 처리를 위한 인터페이스
    private var pendingCallback: ((Boolean) -> Unit)? = null // 결과 처리 콜백
    /**
     * Listeners are one-shot: every successful notifyResult delivers to them once and then clears
     * them.
     */
    private val listeners = mutableListOf<((Boolean) -> Unit)>() // 리스너 목록

    /**
     * 로그인 후 추가 처리를 위한 리스너를 추가
     * @param listener 로그인 결과 리스너
     */
    fun addListener(listener: ((Boolean) -> Unit)?) { // 리스너 추가 메소드 (로그인 결과를 받을 수 있음)
        if (listener != null) listeners.add(listener)
    }

    /**
     * 로그인 후 추가 처리 과정
     * @param callback 로그인 결과 콜백
     */
    fun requestProcess(callback: (Boolean) -> Unit) {
        // 로그인 후 추가 처리를 위한 요청을 보냄
        processor?.processLogin(callback)
    }

    /**
     * 로그아웃 시, 리소스를 해제
     */
    fun release() {
        // 로그아웃 시 리소스 해제 작업을 처리할 수 있음
        processor?.release()
    }

    /**
     * 로그인 성공 여부에 따라 추가 처리를 요청하는 메소드
     * @param success 로그인 성공 여부
     */
    fun retryOnSuccess(success: Boolean) {
        // A failed login does nothing here, so queued listeners wait for a later success. With no
        // processor set, no one is notified at all.
        if (success) {
            // 로그인 성공 시 추가 처리 요청 (처리 결과와 무관하게 성공 여부를 통지)
            requestProcess { notifyResult(success) }
        }
    }

    /**
     * 로그인 후 결과를 처리하고, 각 콜백을 호출
     * @param success 로그인 성공 여부
     */
    fun notifyResult(success: Boolean) {
        // 로그인 결과를 각 리스너로 통지
        (pendingCallback)?.let { it(success) }
        // pendingCallback runs first and stays set. The listeners below are dropped after this
        // single delivery.
        for (listener in listeners) {
            listener(success)
        }
        listeners.clear() // 결과 처리 후 리스너 목록을 비움
    }

    /**
     * 로그인 후 결과를 처리할 콜백을 설정
     * @param callback 로그인 후 결과를 처리할 콜백
     */
    fun setPendingCallback(callback: ((Boolean) -> Unit)?) { // 로그인 후 결과를 처리할 콜백을 설정하는 메소드
        pendingCallback = callback
    }

    /**
     * 로그인 후 처리할 프로세서를 설정
     * @param processor 로그인 후 처리할 프로세서
     */
    fun setProcessor(processor: AfterLoginProcessor?) { // 로그인 후 처리할 프로세서를 설정하는 메소드
        // Passing null turns requestProcess and release into no-ops.
        this.processor = processor
    }
}
