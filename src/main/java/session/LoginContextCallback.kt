package session

import android.content.Context
import client.SdkPlatform
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import core.GameIdErrorHandler
import core.GameIdResponseHandler
import network.ApiClient
import service.GameApi

/**
 * Called after each successful login: a game id kept while logged out is sent now, once.
 */
class LoginContextCallback(context: Context) : (Boolean) -> Unit {
    override fun invoke(loggedIn: Boolean) {
        val gameId = SdkState.pendingGameId
        if (!loggedIn || gameId == null) return
        SdkState.pendingGameId = null
        ApiClient.getInstance().create(GameApi)
            .putGameId(SdkState.clientRegistry.getClient(SdkPlatform.NNG).platformId, GameIdParam(gameId))
            ?.enqueue(GameIdResponseHandler(), GameIdErrorHandler())
    }
}
