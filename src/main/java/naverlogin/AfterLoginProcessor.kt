package naverlogin

/**
 * LoginHandler calls processLogin after a successful login and calls release on logout.
 */
interface AfterLoginProcessor {
    /**
     * 로그인 후 처리를 진행한다.
     *
     * @param callback 로그인 여부
     */
    fun processLogin(callback: (Boolean) -> Unit)

    /**
     * 로그아웃 후 처리를 진행한다.
     */
    fun release()
}
