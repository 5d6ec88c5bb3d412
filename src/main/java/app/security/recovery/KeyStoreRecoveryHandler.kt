package app.security.recovery

import android.content.Context
import android.os.Build
import java.security.KeyStore

/**
 * KeyStore 오류 발생 시 마스터키를 삭제하고 저장소를 초기화하는 핸들러
 */
class KeyStoreRecoveryHandler : RecoveryHandler {

    // 복구 진행 여부 추적
    private val recoveredFiles = mutableMapOf<String, Boolean>()

    /**
     * Returns true only after both the master key and the file are cleared; false leaves the error
     * to the caller.
     */
    override fun recover(
        context: Context,
        fileName: String,
        throwable: Throwable
    ): Boolean {
        // 이미 복구를 시도했다면 중단
        if (recoveredFiles[fileName] == true) return false

        // 복구 가능한 오류인지 확인
        if (!isKeyStoreError(throwable)) return false

        // 이 핸들러에서 처리함을 기록
        recoveredFiles[fileName] = true

        // AndroidKeyStore에서 마스터키와 관련된 엔트리 삭제
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        keyStore.deleteEntry("_androidx_security_master_key_")

        // API 24 이상에서는 deleteSharedPreferences 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(fileName)
        } else {
            // API 24 미만에서는 내용만 삭제
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }

        return true
    }

    private fun isKeyStoreError(throwable: Throwable): Boolean {
        // KeyStoreException 포함 여부 확인
        val message = throwable.toString()
        // Matches only the throwable's own class name or message, so a KeyStoreException present
        // only as a cause is not detected.
        return message.contains("KeyStoreException")
    }
}
