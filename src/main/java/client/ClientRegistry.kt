/*
 * Client ids by platform; getClient throws IllegalStateException until a Client is stored for that
 * platform, and currentClient always asks for NNG.
 */
package client

/**
 * The ids the game registered in initModule, per platform.
 */
class ClientRegistry {
    val clients = HashMap<SdkPlatform, Client>()
    var initialized = false

    fun getClient(platform: SdkPlatform): Client =
        clients[platform] ?: throw IllegalStateException("Not Initialized. Call NNGLink.initModule() first")

    fun currentClient(): Client = getClient(SdkPlatform.NNG)

    data class Client(val platformId: String, val clientId: String, val clientSecret: String)
}
