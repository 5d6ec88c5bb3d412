package naverlogin

import android.content.Context
import s9.a_2
import v9.h_2

/**
 * NaverLogin은 사용자가 Naver 계정을 통해 로그인할 수 있도록 도와주는 클래스입니다.
 * 네이버 SDK를 이용하여 로그인, 로그아웃 및 접근 토큰 관리 기능을 제공합니다.
 */
class NaverLogin {

    /**
     * Every call except isLoggedIn goes through NaverLoginManager.getInstance(). That throws
     * IllegalStateException until the setup posted by initialize has run.
     */
    companion object {

        /**
         * Naver 로그인 SDK를 초기화합니다.
         * 이 메소드는 클라이언트 값, 시크릿 값 등의 설정을 통해 SDK를 초기화합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @param client 네이버 클라이언트 값
         * @param secret 네이버 시크릿 값
         * @param afterProcess 로그인 후 처리할 콜백
         * @param onLoggedInListener 로그인 후 실행할 리스너
         */
        fun initialize(
            context: Context,
            client: String,
            secret: String,
            afterProcess: AfterLoginProcessor,
            onLoggedInListener: ((Boolean) -> Unit)?
        ) {
            // Setup is posted to the main looper. A call made on the main thread right after this,
            // before the post runs, still fails in getInstance.
            NaverLoginManager.initialize(context, client, secret, afterProcess, onLoggedInListener)
        }

        /**
         * 사용자가 Naver 계정으로 로그인한 상태인지 확인합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @return 로그인 상태가 참이면 true, 그렇지 않으면 false
         */
        fun isLoggedIn(context: Context) = a_2.h() == h_2.OK  // OK는 SDK 상에서 로그인된 상태를 의미함

        /**
         * 사용자가 Naver 계정으로 로그인 요청을 보냅니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @param listener 로그인 결과를 받는 리스너
         */
        fun login(context: Context, listener: ((Boolean) -> Unit)?) {
            // The listener is queued and called only after a successful login and the after-login
            // processor's callback. A failed login never calls it.
            NaverLoginManager.getInstance().login(context, listener)
        }

        /**
         * 사용자가 로그인한 Naver 계정을 로그아웃합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         */
        fun logout(context: Context) {
            NaverLoginManager.getInstance().logout(context) // 로그아웃 처리
        }

        /**
         * 로그인 후 처리를 요청합니다.
         *
         * @param callback 처리 결과를 받는 콜백
         */
        fun addLoginCallback(callback: (Boolean) -> Unit) {
            // This runs the after-login processor with the callback. It requests no token.
            NaverLoginManager.getInstance().requestAccessToken(callback)
        }

        /**
         * 로그인 상태가 아닌 경우에만 로그인 요청을 처리합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @param listener 로그인 성공 여부를 받는 리스너
         */
        fun loginIfNeeded(context: Context, listener: ((Boolean) -> Unit)?) {
            // 이미 로그인 되어 있다면 성공했음을 알림
            NaverLoginManager.getInstance().loginIfNeeded(context, listener)
        }

        /**
         * 사용자가 저장한 액세스 토큰을 갱신합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @param callback 토큰 갱신 결과를 받는 콜백
         */
        fun refreshAccessToken(context: Context, callback: (Boolean) -> Unit) {
            // 액세스 토큰을 갱신 요청
            NaverLoginManager.getInstance().refreshAccessToken(context, callback)
        }

        /**
         * 사용자가 저장한 액세스 토큰을 반환합니다.
         *
         * @param context 애플리케이션의 컨텍스트
         * @return 사용자의 액세스 토큰
         */
        fun getAccessToken(context: Context): String {
            // Returns an empty string when the SDK has no token.
            return NaverLoginManager.getInstance().getAccessToken()
        }
    }
}
