package service

import network.ApiClient

class SorryApi private constructor(private val client: ApiClient) {

    // The address of the platform's current service notice.
    fun getSorry(platformId: String): ApiClient.Call<String> =
        client.call("GET", "/lounge/$platformId/sorry", null) { it.getString("url") }

    companion object : ApiClient.Api<SorryApi> {
        override fun bind(client: ApiClient) = SorryApi(client)
    }
}
