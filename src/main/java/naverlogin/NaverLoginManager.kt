package naverlogin

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import s9.a_2
import v9.g_2
import v9.h_2
import v9.l_2

/**
 * The instance and its LoginHandler live in the companion, so all callers share one login state.
 */
class NaverLoginManager {
    private val tag = "NaverLoginHelper"

    private fun clearCookies(context: Context) {
        // Below API 22, clearing goes through CookieSyncManager: start, remove, stop, then sync,
        // so the removal is written out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // 5.1 이상에서 처리
            CookieManager.getInstance().removeAllCookies(null)
            // flush writes the cleared cookie store to disk now rather than at some later point.
            CookieManager.getInstance().flush()
        } else {
            // 5.1 미만에서 처리
            val cookieSync = CookieSyncManager.createInstance(context)
            cookieSync.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie() // 쿠키 삭제
            cookieManager.removeSessionCookie() // 세션 쿠키 삭제
            cookieSync.stopSync()
            cookieSync.sync()
        }
    }

    /**
     * Exceptions from the processor or listeners are only logged, so they never escape into the
     * SDK callback.
     */
    private fun handleResult(success: Boolean) {
        try {
            naverLoginHandler.retryOnSuccess(success)
        } catch (e: Exception) {
            Log.d(tag, e.toString())
        }
    }

    companion object {
        private var instance: NaverLoginManager? = null
        private lateinit var naverLoginHandler: LoginHandler

        // NaverLoginManager 인스턴스를 반환. 초기화되지 않았다면 예외 발생.
        fun getInstance(): NaverLoginManager {
            // instance is set only at the end of setupLogin, so this throws until the posted setup
            // has finished.
            return if (instance == null) {
                // 초기화 되지 않음, 예외 처리
                throw IllegalStateException("Not Initialized NaverLogin")
            } else {
                // 인스턴스 반환
                return instance!!
            }
        }

        /**
         * NaverLoginManager 인스턴스를 생성하고 설정하는 메소드.
         * Naver SDK의 초기화 및 콜백 설정을 포함.
         *
         * @param afterLoginProcessor 로그인 후 처리할 프로세서
         * @param pendingCallback 로그인 후 처리할 콜백
         * @param app 애플리케이션 컨텍스트
         * @param client 네이버 클라이언트 ID
         * @param secret 네이버 클라이언트 Secret
         */
        private fun setupLogin(
            afterLoginProcessor: AfterLoginProcessor,
            pendingCallback: ((Boolean) -> Unit)?,
            app: Context,
            client: String,
            secret: String
        ) {
            // 로그인 관리 인스턴스 생성 및 설정
            val manager = NaverLoginManager()
            // Each setup creates a new handler, and listeners queued on the previous one are lost.
            naverLoginHandler = LoginHandler()
            naverLoginHandler.setProcessor(afterLoginProcessor)  // 후처리 설정
            naverLoginHandler.setPendingCallback(pendingCallback)  // 보류중인 콜백 설정

            // 네이버 SDK 초기화
            a_2.k(app, client, secret, "nng")  // 클라이언트 정보로 SDK 초기화
            // Assigned last, so getInstance succeeds only once the handler is configured and the
            // SDK is initialized.
            instance = manager
        }

        /**
         * NaverLoginManager를 초기화하고 로그인 후 처리할 콜백을 설정하는 메소드.
         * 이 메소드는 Main Looper에서 실행된다.
         *
         * @param app 애플리케이션 컨텍스트
         * @param client 네이버 클라이언트 ID
         * @param secret 네이버 클라이언트 Secret
         * @param afterLoginProcessor 로그인 후 처리할 프로세서
         * @param onLoggedInListener 로그인 후 처리할 콜백
         */
        fun initialize(
            app: Context,
            client: String,
            secret: String,
            afterLoginProcessor: AfterLoginProcessor,
            onLoggedInListener: ((Boolean) -> Unit)?
        ) {
            // 메인 스레드에서 초기화 작업을 실행
            Handler(Looper.getMainLooper()).post {
                // The argument order differs from initialize; the listener becomes the handler's
                // pendingCallback.
                setupLogin(afterLoginProcessor, onLoggedInListener, app, client, secret)
            }
        }

    }

    // 로그인 여부 확인
    fun isLoggedIn(context: Context): Boolean =
        a_2.h() == h_2.OK        // OK 상태인 경우 로그인 상태로 판단

    /**
     * Always true, so refreshAccessToken never takes its failure branch.
     */
    fun isRefreshable(context: Context): Boolean = true // 갱신 가능 여부 (항상 true)

    fun login(context: Context, listener: ((Boolean) -> Unit)?) {
        // 로그인 시작 상태 확인
        val state = a_2.h()
        when(state){
            h_2.NEED_LOGIN, h_2.NEED_INIT ->
                a_2.o(true)
            else ->
                a_2.o(false)
        }

        // 로그인 리스너 추가
        naverLoginHandler.addListener(listener)

        // 네이버 SDK를 통해 로그인 요청
        a_2.a(context, object : l_2 {
            // Both failure paths report false, which retryOnSuccess ignores, so queued listeners
            // are not called.
            override fun a(errorCode: Int, errorDesc: String) { // 오류 처리
                handleResult(false)
            }
            override fun b(httpStatus: Int, responseBody: String) { // 실패 처리
                handleResult(false)
            }

            // Success runs the after-login processor. Listeners are notified only when it calls
            // back.
            override fun onSuccess() { // 로그인 성공
                handleResult(true)
            }
        })
    }

    /**
     * The SDK logs out first, then cookies are cleared, then the processor's release runs.
     */
    fun logout(context: Context) { // 로그아웃 처리
        // 네이버 SDK 로그아웃
        a_2.n()
        clearCookies(context) // 쿠키 삭제
        naverLoginHandler.release() // 로그아웃 후 리소스 해제
        naverLoginHandler.retryOnSuccess(false)
    }

    // 로그인 후 처리 요청
    fun requestAccessToken(callback: (Boolean) -> Unit) {
        // 로그인 후 처리
        naverLoginHandler.requestProcess(callback)
    }

    /**
     * 네이버에서 액세스 토큰을 비동기적으로 갱신하는 메소드.
     * 이 함수는 코루틴을 사용하여 갱신을 요청하고, 작업이 끝나면 콜백을 호출한다.
     *
     * @param context 애플리케이션의 컨텍스트
     * @param callback 작업 완료 시 호출되는 콜백
     */
    fun refreshTokenAsync(context: Context, callback: (Boolean) -> Unit) {
        // 액세스 토큰을 비동기적으로 요청

        Log.d("TEST", "requestRefreshToken")

        // The callback receives what g() returned, as handleResult does.
        CoroutineScope(Dispatchers.IO).launch { // 코루틴 실행
            val success = g_2().g()
            // 로그인 결과 처리
            handleResult(success)
            callback(success)  // 콜백 호출
        }
    }

    /**
     * 사용자가 로그인했는지 확인하고 로그인되어 있지 않으면 로그인을 요청하는 메소드.
     * 이미 로그인 되어 있으면 성공 여부를 즉시 알린다.
     *
     * @param context 애플리케이션의 컨텍스트
     * @param listener 로그인 성공 여부를 받는 리스너
     */
    fun loginIfNeeded(context: Context, listener: ((Boolean) -> Unit)?) {
        // When already logged in, the listener is called at once, is never queued, and the
        // after-login processor does not run.
        if (isLoggedIn(context)) {
            // 이미 로그인 되어 있다면 성공했음을 알림
            listener?.invoke(true)
        } else {
            // 로그인되지 않았다면 로그인 요청
            login(context, listener)
        }
    }

    /**
     * 사용자가 저장한 액세스 토큰을 갱신하는 메소드.
     * 갱신이 가능하면 갱신을 시도하고, 그렇지 않으면 실패 결과를 반환한다.
     *
     * @param context 애플리케이션의 컨텍스트
     * @param callback 토큰 갱신 결과를 받는 콜백
     */
    fun refreshAccessToken(context: Context, callback: (Boolean) -> Unit) {
        if (isRefreshable(context)) {
            // 액세스 토큰 갱신 가능 시 갱신 요청
            refreshTokenAsync(context, CallbackWrapper(callback))
        } else {
            // 갱신 불가능한 경우 실패 콜백 호출
            callback(false)
        }
    }

    /**
     * 사용자가 저장한 액세스 토큰을 반환하는 메소드.
     * 토큰이 없다면 빈 문자열을 반환한다.
     *
     * @return 사용자의 액세스 토큰
     */
    fun getAccessToken(): String {
        // 로그인된 사용자의 액세스 토큰을 반환
        return a_2.b() ?: ""
    }
}
