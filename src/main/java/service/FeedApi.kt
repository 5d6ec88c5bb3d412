package service

import network.ApiClient

class FeedApi private constructor(private val client: ApiClient) {

    // Resolves a temporary feed id into the feed's id.
    fun getFeedId(platformId: String, tempFeedId: Long): ApiClient.Call<Long>? =
        client.call("GET", "/lounge/$platformId/feeds/temp/$tempFeedId", null) { it.getLong("feedId") }

    companion object : ApiClient.Api<FeedApi> {
        override fun bind(client: ApiClient) = FeedApi(client)
    }
}
