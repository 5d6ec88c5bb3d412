/*
 * Wraps the PUT that stores a game id for one platform; the companion turns any ApiClient into
 * this API.
 */
package service

import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import network.ApiClient
import org.json.JSONObject

class GameApi private constructor(private val client: ApiClient) {

    // Stores the game's id for the platform.
    fun putGameId(platformId: String, param: GameIdParam): ApiClient.Call<Unit>? =
        client.call("PUT", "/lounge/$platformId/game-id", JSONObject().put("gameId", param.gameId)) {}

    /**
     * Passing GameApi to ApiClient.create reaches bind, the only way to construct the API.
     */
    companion object : ApiClient.Api<GameApi> {
        override fun bind(client: ApiClient) = GameApi(client)
    }
}
